/*
 * Drives the copy-trading section through real views. Each test builds MainRDActivity, opens the
 * section from the drawer, and then clicks, types and reads in the activity window or in the
 * latest dialog, which the helpers treat as the current sheet. Work that reaches ExchangeStandIn
 * finishes off the main thread, so waitFor polls until the expected text appears. State also lives
 * outside the activity: OrdersRepository's singleton is cleared before each test, and
 * AppSettings2's broker slot 1 and trading mode are reset after it.
 */
package com.zalvelio.forbittrex.modules.copytrading

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit
import settings.AppSettings2
import stubs.exchange.ExchangeStandIn

/**
 * The My copies section, opened from MainRDActivity's drawer and worked through its views against
 * the exchange stand-in (alice's keys) and the copy-trading database's seed (masters alice, bob).
 */
@RunWith(RobolectricTestRunner::class)
class MyCopiesSectionTest {

    private lateinit var activity: MainRDActivity
    private lateinit var controller: ActivityController<MainRDActivity>

    @Before
    fun openMyCopies() {
        ExchangeStandIn.start()
        ExchangeStandIn.reset()
        // Sets the private static instance field to null by reflection, so a repository singleton
        // made during an earlier test is not reused here.
        OrdersRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        controller = Robolectric.buildActivity(MainRDActivity::class.java).setup()
        activity = controller.get()
        // Finds the drawer row by its label. first throws NoSuchElementException if no row reads
        // My copies, and the cast expects every drawer child to be a TextView.
        val rows = activity.findViewById<ViewGroup>(R.id.drawerItems)!!
        (0 until rows.childCount).map { rows.getChildAt(it) as TextView }.first { it.text == "My copies" }.performClick()
        idle()
    }

    /** The main screen leaves the front, which stops its repository's timers before the next test; the settings outlive it, so a copier saved is forgotten and the mode an order row stored goes back to spot. */
    @After
    fun pauseMainScreen() {
        controller.pause()
        // Slot 1 is the account id that the tests read the copier's key pair back from.
        AppSettings2.getInstance().removeBrokerAccount(1)
        AppSettings2.getInstance().setTradingMode("EXCHANGE")
    }

    @Test
    fun addsACopierWithAlicesKeysAndListsIt() {
        addCopier("Alice copier", SECRET)
        // The main screen's loading indicator (beside the section container) is gone.
        assertEquals(View.GONE, (screen.find<View>(R.id.sectionContainer).parent as ViewGroup).getChildAt(1).visibility)
        assertEquals("(1)", text(screen, R.id.copiersNumLabel))
        assertEquals("Alice copier", text(row(0), R.id.copierAlias))
        // Kept as a broker account, with its key pair in the account's slot.
        assertEquals(KEY, AppSettings2.getInstance().getBrokerApiKey(1))
        assertEquals(SECRET, AppSettings2.getInstance().getBrokerApiSecret(1))
    }

    @Test
    fun checksCredentialsShowingPermissionsAndFailingAWrongSecret() {
        click(screen, R.id.addCopierButton)
        click(sheet(), R.id.setApiKeysButton)
        val credentials = sheet()
        type(credentials, R.id.apiKeyTextField, KEY)
        type(credentials, R.id.apiSecretTextField, "notAliceSecret")
        click(credentials, R.id.saveButton)
        // The wrong secret is still sent for checking, and the answer comes back asynchronously.
        // waitFor polls for the status text before the error container is read.
        waitFor { text(credentials, R.id.apiKeyGeneralStatus) == "The API keys are not valid" }
        assertTrue(visible(credentials, R.id.apiErrorContainer))
        assertTrue(text(credentials, R.id.apiErrorMessage).contains("Signature"))

        type(credentials, R.id.apiSecretTextField, SECRET)
        click(credentials, R.id.saveButton)
        waitFor { text(credentials, R.id.apiKeyGeneralStatus) == "Valid API keys" }
        val permissions = credentials.find<ViewGroup>(R.id.apiPermissionsValuesContainer)
        // Reads each permission row's value in display order, so the assertion checks both which
        // permissions appear and their order.
        val shown = (0 until permissions.childCount).map { text(permissions.getChildAt(it), R.id.apiPermissionValue) }
        assertEquals(listOf("Reading", "Spot and margin trading", "Futures", "Margin", "Internal transfer", "Withdrawals"), shown)
        // The copier sheet behind shows the key checked for both markets.
        assertEquals("standinA...", text(ShadowDialog.getShownDialogs()[0].window!!.decorView, R.id.apiKeyText))
    }

    @Test
    fun readsACopiersKeysFromAQrCode() {
        click(screen, R.id.addCopierButton)
        click(sheet(), R.id.setApiKeysButton)
        val credentials = sheet()
        assertTrue(visible(credentials, R.id.scanQRContainer))
        // Each scan clicks the QR entry, takes the intent the activity started for a result, and
        // answers it with RESULT_OK and a SCAN_RESULT extra. idle then lets the activity handle
        // that result.
        val scan = { code: String ->
            click(credentials, R.id.scanQRContainer)
            val main = shadowOf(activity)
            main.receiveResult(main.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", code))
            idle()
        }
        // JSON without key fields is rejected: the error title shows and the key field stays
        // empty.
        scan("{\"comment\": \"qr_web\"}")
        assertEquals("The API keys are not valid", text(credentials, R.id.errorTitleLabel))
        assertEquals("", text(credentials, R.id.apiKeyTextField))

        // A code with both fields fills both inputs, and the check then runs without a save click,
        // which is why the test waits for the valid status.
        scan("{\"apiKey\": \"standinBobApiKey\", \"secretKey\": \"standinBobSecretKey\"}")
        assertEquals("standinBobApiKey", text(credentials, R.id.apiKeyTextField))
        assertEquals("standinBobSecretKey", text(credentials, R.id.apiSecretTextField))
        waitFor { text(credentials, R.id.apiKeyGeneralStatus) == "Valid API keys" }
    }

    @Test
    fun changesSettingsSavesThemAndShowsThemAgain() {
        addCopier("Alice copier", SECRET)
        click(row(0), R.id.copierEditButton)
        val copier = sheet()
        type(copier, R.id.maxOpenPositionsField, "3")
        // The custom percentage button shows the custom balance field, which takes 25 next.
        click(copier, R.id.balanceCustomPercButton)
        type(copier, R.id.customBalanceField, "25")
        click(copier, R.id.copyOnFillCheckBox)
        // Virtual copies are paid: unpaid, the box is turned back and the product is asked for.
        copier.find<CheckBox>(R.id.isVirtualEnabledCheckBox).isChecked = true
        assertFalse(copier.find<CheckBox>(R.id.isVirtualEnabledCheckBox).isChecked)
        assertEquals("Virtual copies and loss limits per position come with the copy trading subscription", ShadowToast.getTextOfLatestToast())
        click(copier, R.id.saveButton)

        // Reopening the edit sheet reads the saved copier back, so each value set above must have
        // survived the save.
        click(row(0), R.id.copierEditButton)
        val again = sheet()
        assertEquals("3", text(again, R.id.maxOpenPositionsField))
        assertTrue(visible(again, R.id.customBalanceValueContainer))
        assertEquals("25", text(again, R.id.customBalanceField))
        assertTrue(again.find<CheckBox>(R.id.copyOnFillCheckBox).isChecked)
    }

    @Test
    fun searchesAMasterByAliasWithStatsOrdersAndPositions() {
        click(screen, R.id.addCopierButton)
        click(sheet(), R.id.searchContainer)
        val search = sheet()
        // The search is typed as Alice and finds the master shown as alice.
        type(search, R.id.searchFilter, "Alice")
        click(search, R.id.searchButton)
        assertEquals("alice", text(search, R.id.alias))
        assertEquals("Premium", text(search, R.id.premiumMasterView))
        // Spot figures show first; the futures button below switches the same master's figures.
        assertEquals("+12.50%", text(search, R.id.nROEValue))
        assertEquals("60.00% (42)", text(search, R.id.winRateValue))

        click(search, R.id.futuresButton)
        assertEquals("-3.40%", text(search, R.id.nROEValue))
        click(search, R.id.seeOrdersButton)
        val orders = sheet().find<RecyclerView>(R.id.ordersRecyclerView)
        assertEquals(1, orders.adapter!!.itemCount)
        // The orders sheet is closed before the positions are opened, so the search sheet is in
        // front again.
        click(sheet(), R.id.closeButton)
        click(search, R.id.seePositionsButton)
        val positions = sheet().find<RecyclerView>(R.id.positionsRecyclerView)
        assertEquals(1, positions.adapter!!.itemCount)

        // An alias with no master shows the not-found view in the same sheet.
        type(search, R.id.searchFilter, "nobody")
        click(search, R.id.searchButton)
        assertTrue(visible(search, R.id.notFoundContainerView))
    }

    @Test
    fun showsACopiersMasterAndOrdersAndOpensAnOrdersMarket() {
        // Alice's USD-M account: a market buy filled (a long at 20x) and a limit buy open on BTCUSDT; the main screen stays in spot mode.
        val settings = AppSettings2.getInstance()
        // The main account's keys and FUTURES mode are set only to place orders through the
        // repository; they are cleared and spot is restored before the copier is added.
        settings.setApiKey(KEY)
        settings.setApiSecret(SECRET)
        settings.setTradingMode("FUTURES")
        val repository = OrdersRepository.getInstance(activity)
        // Waits until BTCUSDT's FUTURES exchange info has loaded before ordering.
        waitFor { repository.getExchangeInfo("BTCUSDT", "FUTURES") != null }
        // toBlocking().first() waits on the RxJava result, and the 20-second timeout makes a
        // missing reply fail the test instead of hanging it. The 0.006 market buy fills, and the
        // 0.02 limit buy at 60000 stays open.
        repository.placeBuyOrder("USDT", "BTC", 0.006, 0.0, false, "MARKET", "", null).timeout(20, TimeUnit.SECONDS).toBlocking().first()
        repository.placeBuyOrder("USDT", "BTC", 0.02, 60000.0, false, "LIMIT", "GTC", null).timeout(20, TimeUnit.SECONDS).toBlocking().first()
        settings.setTradingMode("EXCHANGE")
        settings.setApiKey("")
        settings.setApiSecret("")
        // These steps run after the keys are checked and before the copier is saved, so the master
        // is chosen inside the copier sheet: search alice, switch to futures, copy.
        addCopier("Alice copier", SECRET) { copier ->
            click(copier, R.id.searchContainer)
            val search = sheet()
            type(search, R.id.searchFilter, "alice")
            click(search, R.id.searchButton)
            click(search, R.id.futuresButton)
            click(search, R.id.copyUserButton)
        }
        // Reopened, the copier shows its master.
        click(row(0), R.id.copierEditButton)
        assertTrue(visible(sheet(), R.id.masterUserValueView))
        assertEquals("alice", text(sheet(), R.id.masterAlias))
        click(sheet(), R.id.saveButton)

        // Tapping the copier row opens its details sheet, which holds the last-orders button.
        row(0).performClick()
        idle()
        click(sheet(), R.id.ctmeLastOrdersButton)
        // The orders sheet fills asynchronously, so the test waits until the latest dialog holds
        // the status tabs.
        waitFor { ShadowDialog.getLatestDialog().findViewById<View>(R.id.orderStatusTabLayout) != null }
        val orders = sheet()
        val list = orders.find<RecyclerView>(R.id.ordersRecyclerView)
        // The first tab lists the filled market order. row lays the list out each time so that its
        // holders exist.
        assertEquals(listOf("BTCUSDT FILLED"), (0 until list.adapter!!.itemCount).map { text(row(it, list), R.id.orderSymbol) + " " + text(row(it, list), R.id.orderStatus) })
        // The second tab lists the open limit order at 60000.
        orders.find<TabLayout>(R.id.orderStatusTabLayout).getTabAt(1)!!.select()
        assertEquals(listOf("60000 OPEN"), (0 until list.adapter!!.itemCount).map { text(row(it, list), R.id.orderPrice) + " " + text(row(it, list), R.id.orderStatus) })

        // A tap on the order opens its market in Trading in the order's mode, stored: the main screen restarts in it, with the account's position and leverage.
        settings.setApiKey(KEY)
        // The main account's keys are restored before the tap, so the reopened Trading screen can
        // load the account's position and leverage.
        settings.setApiSecret(SECRET)
        row(0, list).performClick()
        idle()
        // Reads the activity from the controller again, so that screen and later lookups use the
        // one it now holds.
        activity = controller.get()
        // Waits for a single position row and a leverage label starting at 20, both loaded for the
        // order's mode.
        waitFor { activity.findViewById<ViewGroup>(R.id.positionsList)?.childCount == 1 && text(screen, R.id.leverageLabel).startsWith("Leverage: 20") }
        // Joins the title, leverage and position texts so that one assertion checks all three.
        assertEquals("BTCUSDT · USDⓈ-M Futures Leverage: 20.00 · CROSS Long 0.006 BTCUSDT", listOf(R.id.tradingTitle, R.id.leverageLabel, R.id.positionText).joinToString(" ") { text(screen, it) })
    }

    @Test
    fun deletesACopier() {
        addCopier("Alice copier", SECRET)
        click(row(0), R.id.copierDeleteButton)
        click(sheet(), R.id.confirmButton)
        // With no copiers the count label is empty rather than (0), the empty view shows, and
        // broker slot 1 no longer holds a key.
        assertEquals("", text(screen, R.id.copiersNumLabel))
        assertTrue(visible(screen, R.id.notFoundContainerView))
        assertEquals("", AppSettings2.getInstance().getBrokerApiKey(1))
    }

    @Test
    fun refusesACopierWithoutAlias() {
        click(screen, R.id.addCopierButton)
        val copier = sheet()
        click(copier, R.id.saveButton)
        assertTrue(visible(copier, R.id.bottomSheetErrorView))
        assertEquals("Give the copier an alias", text(copier, R.id.errorDescriptionLabel))
        // Nothing is stored for slot 1 under the master account id.
        assertEquals(null, AppSettings2.getInstance().getBrokerAccountInfo(AppSettings2.getInstance().masterAccountId, 1))
    }

    /** Adds a copier with alice's key and the given secret, checked before it is saved, after the sheet's other steps. */
    private fun addCopier(alias: String, secret: String, steps: (View) -> Unit = {}) {
        click(screen, R.id.addCopierButton)
        val copier = sheet()
        type(copier, R.id.accountAliasTextField, alias)
        click(copier, R.id.setApiKeysButton)
        val credentials = sheet()
        type(credentials, R.id.apiKeyTextField, KEY)
        type(credentials, R.id.apiSecretTextField, secret)
        click(credentials, R.id.saveButton)
        // The check must report valid keys before the credentials sheet is closed, so the copier
        // is saved with keys already checked.
        waitFor { text(credentials, R.id.apiKeyGeneralStatus) == "Valid API keys" }
        click(credentials, R.id.closeButton)
        steps(copier)
        click(copier, R.id.saveButton)
    }

    /** The latest sheet shown, as its window's views. */
    private fun sheet(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * A getter rather than a stored value, so it follows the activity after it is read again from
     * the controller.
     */
    private val screen: View
        get() = activity.window.decorView

    /**
     * Measures and lays the list out at 1000 by 1000 before each lookup, because
     * findViewHolderForAdapterPosition only finds holders that have been laid out. An index beyond
     * the rows that fit gives null, and !! then throws.
     */
    private fun row(index: Int, list: RecyclerView = screen.find(R.id.copiersRecyclerView)): View {
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        return list.findViewHolderForAdapterPosition(index)!!.itemView
    }

    /**
     * The !! turns a missing id into a NullPointerException at the lookup itself.
     */
    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!

    private fun click(view: View, id: Int) {
        view.find<View>(id).performClick()
        idle()
    }

    /**
     * setText fires the field's text watchers, and idle lets any work they post run before the
     * next step.
     */
    private fun type(view: View, id: Int, text: String) {
        view.find<EditText>(id).setText(text)
        idle()
    }

    private fun text(view: View, id: Int) = view.find<TextView>(id).text.toString()

    private fun visible(view: View, id: Int) = view.find<View>(id).visibility == View.VISIBLE

    /**
     * Runs the tasks already due on the main looper without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The key check answers from the exchange stand-in on another thread. */
    private fun waitFor(condition: () -> Boolean) {
        // Up to 1000 tries 20 ms apart (about 20 seconds), idling first each time so that posted
        // results reach the views. It throws AssertionError if the condition never holds.
        repeat(1000) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /**
     * The key pair the tests type as alice's keys and later expect to find saved in slot 1.
     */
    private companion object {
        const val KEY = "standinAliceApiKey"
        const val SECRET = "standinAliceSecretKey"
    }
}
