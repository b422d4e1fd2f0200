package com.zalvelio.forbittrex.modules.copytrading.presentation.presenter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model.CopierRowItem
import app.orders.OrdersInteractor
import app.orders2.OrderEnums
import app.orders2.ResourceStrings
import app.ui.SelectorItem
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMECopierBalanceType
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMECopierInfoItem
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMECopierLeverageType
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMEPositionItem
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMEUserItem
import com.zalvelio.forbittrex.modules.network.domain.ExchangeResponseMapper
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoAccountItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAPIPermissionsItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTCheckAPICredentialsRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTClosedOrdersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSide
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderStatus
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderType
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import settings.AppSettings2

/**
 * The presenter of the My copies section, kept as a ViewModel across the fragment's views. The
 * user's copiers are kept as broker accounts (AppSettings2), each in its slot with its own key
 * pair, which BrokerRepository trades a master's share with. A copier's keys are checked against
 * the exchange (its key rules and its permissions), masters with their stats, orders and positions
 * are read from the copy-trading Realtime Database, and a copier's own balances, open orders and
 * positions are read from the exchange with its keys. Copy trading is a paid product: virtual
 * copies and the loss limit per position need its subscription.
 */
class CopyTradingMEMyCopiesPresenter : ViewModel() {

    /** The copier sheets and their confirmations. */
    interface CopierSettingsListener {
        fun setupViews()
        fun showLoading()
        fun hideLoading()
        fun showDialogError(title: String, description: String)
        fun showCopierConfig(copierItem: CopierRowItem)
        fun refreshCopier(copier: CopierRowItem)
        fun showCopier(copier: CopierRowItem)
        fun showDeleteConfirm(copierItem: CopierRowItem)
        fun showResetConfirmation(item: CopierRowItem)
        fun showCredentialsDialog(item: CopierRowItem)
        fun showCopierOptions(infoItem: CTMECopierInfoItem)
        fun showIgnorePositionDialog(viewData: CopierRowItem, position: CTMEPositionItem)
        fun showPositions(viewData: CopierRowItem, tradingMode: String, userItem: CTMEUserItem)
        fun notifyProductSelected(productId: String, showReason: String)
    }

    /** The copier list, the masters' sheets, the key checks and the sheets' state. */
    interface MyCopiesView : CopierSettingsListener {
        fun renderCopiers(item: CopierRowItem)
        fun showLoading(loadingText: String?)
        fun showLoading2()
        fun hideErrorView()
        fun dismissDialogs(clear: Boolean)
        fun showSearchUser(viewData: CopierRowItem)
        fun showStats(viewData: CopierRowItem)
        fun showSearchResult(infoItem: CTMEUserItem, tradingMode: String)
        fun showOrders(viewData: CopierRowItem, tradingMode: String, userItem: CTMEUserItem)
        fun refreshPositions(userItem: CTMEUserItem, tradingMode: String)
        fun fillCredentials(apiCredentials: APICredentials)
        fun showApiStatus(item: CopierRowItem)
        fun showDeleteConfirmation(item: CopierRowItem)
        fun showOptionSelector(title: String, options: ArrayList<SelectorItem?>, selectedIndex: Int, callback: ((option: SelectorItem?) -> Unit)?)
        fun openSymbol(symbol: String, tradingMode: String)
        fun openApiKeysGuide()
        fun openWebPage(url: String)
    }

    companion object {
        /** The Realtime Database of the copy-trading masters. */
        const val COPY_TRADING_DATABASE = "https://copy-trading.example/"
        const val COPY_TRADING_PRODUCT = "copy_trading_subscription"
        private const val EXCHANGE = "EXCHANGE"
        private const val FUTURES = "FUTURES"
    }

    private var view: MyCopiesView? = null
    private val settings: AppSettings2
        get() = AppSettings2.getInstance()
    private val mapper by lazy { ExchangeResponseMapper() }

    // The copier whose sheet is open, and the key pair typed in its credentials sheet.
    private var editing: CopierRowItem? = null
    private val typed = APICredentials()

    // The row whose master (or account) the stats, orders and positions sheets show.
    private var shownRow: CopierRowItem? = null

    fun attachView(view: MyCopiesView, lifecycle: Lifecycle) {
        this.view = view
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY && this.view === view) this.view = null
        })
        view.setupViews()
        refreshCopiers()
    }

    fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) refreshCopiers()
    }

    fun refresh() = refreshCopiers()

    /** Lists the copiers kept as broker accounts of the stored master account. */
    fun refreshCopiers() {
        val copiers = ArrayList<CTMECopierInfoItem>()
        for (account in settings.getSubAccountsFor(settings.masterAccountId)) {
            account.copierInfo?.let { copiers.add(it) }
        }
        view?.renderCopiers(CopierRowItem(CTMECopierInfoItem(), copiers))
    }

    // ---- the copier sheet ----

    /** Opens the sheet of a new copier: 10 USDT a trade at the account's current leverage. */
    fun onAddCopierClicked() {
        val info = CTMECopierInfoItem()
        resetSettings(info)
        openCopier(rowFor(info))
    }

    fun onAddExchangeClicked() = onAddCopierClicked()

    fun onCopierEditClicked(item: CTMECopierInfoItem) = openCopier(rowFor(item))

    fun onDetailsClicked(item: CTMECopierInfoItem) = onCopierEditClicked(item)

    /** The value rows of a copier (leverage, balance, limits, modes) open its sheet. */
    fun onLeverageInfoClicked(item: CTMECopierInfoItem) = onCopierEditClicked(item)
    fun onLeverageValueClicked(item: CTMECopierInfoItem) = onCopierEditClicked(item)
    fun onBalanceInfoClicked(item: CTMECopierInfoItem) = onCopierEditClicked(item)
    fun onPercentageInfoClicked(item: CTMECopierInfoItem) = onCopierEditClicked(item)
    fun onFiatInfoClicked(item: CTMECopierInfoItem) = onCopierEditClicked(item)
    fun onPausedInfoClicked(item: CTMECopierInfoItem) = onCopierEditClicked(item)
    fun onCopyModeInfoClicked(item: CTMECopierInfoItem) = onCopierEditClicked(item)
    fun onVirtualInfoClicked(item: CTMECopierInfoItem) = onCopierEditClicked(item)
    fun onTakeProfitInfoClicked(item: CTMECopierInfoItem) = onCopierEditClicked(item)
    fun onStopLossInfoClicked(item: CTMECopierInfoItem) = onCopierEditClicked(item)

    private fun openCopier(row: CopierRowItem) {
        editing = row
        view?.showCopierConfig(row)
    }

    fun onCopierDialogDismissed() {
        editing = null
    }

    fun onSettingsClicked() {
        editing?.let { view?.refreshCopier(it) }
    }

    fun onStatusClicked() = refreshCopiers()

    /** Saves the copier in edit: refused without an alias; a new one takes the first free broker account slot. */
    fun onSaveCopierClicked() {
        val row = editing ?: return
        val info = row.copierInfo
        if (info.alias.isEmpty()) {
            view?.showDialogError(text(R.string.copier_not_saved), text(R.string.copier_alias_empty_error))
            return
        }
        info.useMasterLeverage = row.request?.leverageType == CTMECopierLeverageType.LEVERAGE_MASTER
        if (!info.isExisting) {
            val masterId = settings.masterAccountId
            info.index = (1..100).firstOrNull { settings.getBrokerAccountInfo(masterId, it) == null } ?: return
        }
        save(info, row.exchangeAccount.credentials.apiKey, row.exchangeAccount.credentials.apiSecret)
        view?.dismissDialogs(true)
        refreshCopiers()
    }

    private fun save(info: CTMECopierInfoItem, apiKey: String, apiSecret: String) {
        val account = settings.getBrokerAccountInfo(settings.masterAccountId, info.index) ?: BrokerInfoAccountItem()
        account.setAccountIndex(info.index)
        account.copierInfo = info
        settings.saveCopierAccount(account, apiKey, apiSecret)
    }

    // Closing a sheet: its close, cancel and back buttons.
    fun onRetryClicked() = dismissTop()
    fun onCloseDialogClicked() = dismissTop()
    fun onSelectAllClicked() = dismissTop()
    fun onCloseClicked() = dismissTop()

    private fun dismissTop() {
        view?.dismissDialogs(false)
    }

    // ---- delete, reset, pause ----

    fun onCopierDeleteClicked(item: CTMECopierInfoItem) {
        view?.showDeleteConfirm(rowFor(item))
    }

    fun onStopCopyClicked(item: CTMECopierInfoItem) = onCopierDeleteClicked(item)

    fun onDeleteCopierClicked() {
        editing?.let { view?.showDeleteConfirm(it) }
    }

    /** Deletes the copier: its broker account and key pair are forgotten. */
    fun onDeleteCopierConfirmed(item: CTMECopierInfoItem) {
        if (item.isExisting) settings.removeBrokerAccount(item.index)
        view?.dismissDialogs(true)
        refreshCopiers()
    }

    fun onResetCopierRequested(item: CTMECopierInfoItem) {
        view?.showResetConfirmation(rowFor(item))
    }

    fun onResetCopierClicked() {
        editing?.let { view?.showResetConfirmation(it) }
    }

    /** Puts the copier's settings back to a new copier's, keeping its alias, keys, master and market. */
    fun onCopierResetClicked(item: CTMECopierInfoItem) {
        resetSettings(item)
        if (item.isExisting) save(item, settings.getBrokerApiKey(item.index), settings.getBrokerApiSecret(item.index))
        view?.dismissDialogs(true)
        refreshCopiers()
    }

    private fun resetSettings(info: CTMECopierInfoItem) {
        info.isPaused = false
        info.isVirtual = false
        info.fiatPerTrade = 10.0
        info.balancePercent = 0.0
        info.leverage = 0.0
        info.useMasterLeverage = false
        info.maxOpenFiat = 0.0
        info.maxOpenPositions = 0
        info.maxLossFiat = 0.0
        info.maxLossPositionFiat = 0.0
        info.setCopyOnFilled(false)
        info.setCancelUnfilledAtClose(false)
    }

    /** Pauses a running copier or lets a paused one continue. */
    fun onTogglePauseClicked(item: CTMECopierInfoItem) {
        item.isPaused = !item.isPaused
        save(item, settings.getBrokerApiKey(item.index), settings.getBrokerApiSecret(item.index))
        view?.dismissDialogs(true)
        refreshCopiers()
    }

    fun onCopierClicked(item: CTMECopierInfoItem) {
        view?.showCopierOptions(item)
    }

    // ---- the paid product ----

    private fun isCopyTradingPaid() = settings.isCopyTradingActive

    /** Virtual copies come with the copy-trading subscription; without it the store is asked to show it. */
    fun canEnableVirtual(): Boolean = isCopyTradingPaid() || askForProduct()

    /** So does the loss limit per position. */
    fun canEditAmount(): Boolean = isCopyTradingPaid() || askForProduct()

    private fun askForProduct(): Boolean {
        view?.notifyProductSelected(COPY_TRADING_PRODUCT, text(R.string.copy_trading_subscription_needed))
        return false
    }

    // ---- API keys ----

    fun onSetApiKeysClicked() {
        val row = editing ?: return
        typed.apiKey = row.exchangeAccount.credentials.apiKey
        typed.apiSecret = row.exchangeAccount.credentials.apiSecret
        typed.apiPassphrase = row.exchangeAccount.credentials.apiPassphrase
        row.canChooseApi = storedAccounts().isNotEmpty()
        view?.showCredentialsDialog(row)
    }

    fun onApiKeyChanged(text: String) {
        typed.apiKey = text
    }

    fun onApiSecretChanged(text: String) {
        typed.apiSecret = text
    }

    fun onApiPassphraseChanged(text: String) {
        typed.apiPassphrase = text
    }

    fun onApiKeysDialogDismissed() {
        typed.apiKey = ""
        typed.apiSecret = ""
        typed.apiPassphrase = ""
    }

    /**
     * Checks the typed key pair: both must be set, then the exchange reports the key's permissions
     * (a key it refuses, or a wrong secret, fails). A key that can read and trade spot or futures
     * becomes the copier's, saved with it.
     */
    fun onCheckApiKeysClicked() {
        val row = editing ?: return
        val request = KTCheckAPICredentialsRequest()
        request.setApiKey(typed.apiKey)
        request.setApiSecret(typed.apiSecret)
        request.setApiPassphrase(typed.apiPassphrase)
        if (!request.isOk) {
            view?.showDialogError(text(R.string.not_valid_api_keys), text(R.string.fill_api_keys_error))
            return
        }
        view?.hideErrorView()
        view?.showLoading2()
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { mapper.checkApiCredentials(request) }
            view?.hideLoading()
            val info = row.copierInfo
            val permissions = (result as? Resource.Success<*>)?.data as? KTAPIPermissionsItem
            if (permissions != null) {
                row.updateApiPermissions(permissionsOf(permissions))
                info.spotApiValid = permissions.isEnabledReading() && permissions.isSpotEnabled()
                info.futuresApiValid = permissions.isEnabledReading() && permissions.isEnabledFutures()
                if (info.spotApiValid || info.futuresApiValid) {
                    row.exchangeAccount.credentials.apiKey = request.credentials.apiKey
                    row.exchangeAccount.credentials.apiSecret = request.credentials.apiSecret
                    row.exchangeAccount.credentials.apiPassphrase = request.credentials.apiPassphrase
                    info.apiKeyPrefix = request.credentials.apiKey.take(8)
                }
            } else {
                row.updateApiPermissions(CopierRowItem.ApiPermissions(errorOf(result), LinkedHashMap(), emptyMap()))
            }
            view?.showApiStatus(row)
            view?.refreshCopier(row)
        }
    }

    private fun permissionsOf(item: KTAPIPermissionsItem): CopierRowItem.ApiPermissions {
        val granted = linkedMapOf(
            "READING" to item.isEnabledReading(), EXCHANGE to item.isSpotEnabled(), FUTURES to item.isEnabledFutures(),
            "MARGIN" to item.isEnabledMargin(), "INTERNAL_TRANSFER" to item.isEnabledInternalTransfer(), "WITHDRAWALS" to item.isEnabledWithdraw()
        )
        val names = mapOf(
            "READING" to text(R.string.permission_reading), EXCHANGE to text(R.string.permission_spot), FUTURES to text(R.string.permission_futures),
            "MARGIN" to text(R.string.permission_margin), "INTERNAL_TRANSFER" to text(R.string.permission_internal_transfer),
            "WITHDRAWALS" to text(R.string.permission_withdrawals)
        )
        return CopierRowItem.ApiPermissions(null, granted, names)
    }

    /** The exchange's message for a refused call, else the generic one. */
    private fun errorOf(result: Resource<*>): String {
        val body = (result as? Resource.Failure)?.errorBody
        val message = body?.let { runCatching { JSONObject(it).optString("msg") }.getOrNull() }
        return if (message.isNullOrEmpty()) text(R.string.generic_error) else message
    }

    fun onDeleteApiKeysClicked() {
        editing?.let { view?.showDeleteConfirmation(it) }
    }

    /** Drops the copier's key pair; the copier keeps no key once it is saved. */
    fun onApiKeysDeleteConfirmed(item: CTMECopierInfoItem) {
        val row = editing ?: return
        row.exchangeAccount.credentials.apiKey = ""
        row.exchangeAccount.credentials.apiSecret = ""
        item.apiKeyPrefix = ""
        item.spotApiValid = false
        item.futuresApiValid = false
        dismissTop()
        view?.refreshCopier(row)
    }

    /** The API accounts the app keeps (its numbered key slots), to take a key pair from. */
    private fun storedAccounts(): ArrayList<SelectorItem?> {
        val accounts = ArrayList<SelectorItem?>()
        for (account in settings.getAccounts()) {
            val credentials = settings.getCredentials(account.id)
            accounts.add(SelectorItem("#${account.id}  " + credentials.apiKey.take(8) + "...", credentials))
        }
        return accounts
    }

    fun onChooseStoredApiClicked() {
        view?.showOptionSelector(text(R.string.choose_api), storedAccounts(), -1) { option ->
            (option?.value as? APICredentials)?.let { view?.fillCredentials(it) }
            dismissTop()
        }
    }

    /**
     * Reads a key pair from a QR code's text into the credentials sheet: the keys fill its fields
     * (whose watchers take them as typed) and are checked as typed keys are. A code without keys
     * fills nothing and shows why.
     */
    fun onQrCodeScanned(code: String?) {
        val keys = OrdersInteractor(AndroidSchedulers.mainThread(), Schedulers.io(), settings.context).getApiCredentials(code)
        if (keys == null) {
            view?.showDialogError(text(R.string.not_valid_api_keys), text(R.string.qr_code_without_keys))
            return
        }
        view?.fillCredentials(keys)
        onCheckApiKeysClicked()
    }

    fun onHelpClicked() = view?.openApiKeysGuide()

    /** The exchange's page where API keys are made. */
    fun onExchangeClicked() = view?.openWebPage(settings.getLinkUrl("api_management"))

    /** Copies the IP addresses the copier's key is restricted to. */
    fun onCopyRestrictedIpsClicked() {
        val ips = editing?.exchangeAccount?.credentials?.restrictedIps ?: return
        val clipboard = settings.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("ips", ips))
    }

    // ---- masters ----

    fun onFindMasterClicked() {
        val row = editing ?: return
        row.isCopyEnabled = true
        view?.showSearchUser(row)
    }

    /** Finds a master by its alias (case ignored); an empty alias is refused. */
    fun onSearchMasterClick(alias: String) {
        val row = editing ?: return
        if (alias.isEmpty()) {
            view?.showDialogError(text(R.string.search_master_user), text(R.string.search_master_empty_error))
            return
        }
        view?.hideErrorView()
        readMasters { masters ->
            row.foundUser = masters.firstOrNull { it.master.alias.equals(alias, true) }
            shownRow = row
            view?.showStats(row)
        }
    }

    fun onSearchTextConfirmed(text: String) = onSearchMasterClick(text)

    fun onTradingModeClick(viewData: CopierRowItem) {
        viewData.updateMarketType(FUTURES)
        view?.showStats(viewData)
    }

    /** The copier copies the master found, in the market it was shown in. */
    fun onMasterChosen() {
        val row = editing ?: return
        val master = row.foundUser ?: return
        row.request?.user = master
        row.copierInfo.masterAlias = master.master.alias
        row.copierInfo.masterK5 = master.account.name
        row.copierInfo.copySpotEnabled = row.marketType() == EXCHANGE
        row.copierInfo.copyFuturesEnabled = row.marketType() == FUTURES
        dismissTop()
        view?.refreshCopier(row)
    }

    fun onApplyFilterQueryClicked() {
        val row = shownRow ?: return
        row.foundUser?.let { view?.showOrders(row, row.marketType(), it) }
    }

    fun onCancelFiltersClicked() {
        val row = shownRow ?: return
        row.foundUser?.let { view?.showPositions(row, row.marketType(), it) }
    }

    /** A copier's market in the list shows the stats of its master there. */
    fun onTradingModeClicked(k5Label: String, tradingMode: String) {
        readMasters { masters ->
            masters.firstOrNull { it.account.name == k5Label }?.let { showMaster(CopierRowItem(CTMECopierInfoItem()), it, tradingMode) }
        }
    }

    fun onSeeMasterClicked(item: CTMECopierInfoItem) = withMaster(item) { row, master -> showMaster(row, master, item.tradingMode()) }

    fun onMasterOrdersClicked(item: CTMECopierInfoItem) = withMaster(item) { row, master -> view?.showOrders(row, item.tradingMode(), master) }

    fun onMasterPositionsClicked(item: CTMECopierInfoItem) = withMaster(item) { row, master -> view?.showPositions(row, item.tradingMode(), master) }

    private fun showMaster(row: CopierRowItem, master: CTMEUserItem, tradingMode: String) {
        row.foundUser = master
        row.updateMarketType(tradingMode)
        shownRow = row
        view?.showSearchResult(master, tradingMode)
    }

    private fun withMaster(item: CTMECopierInfoItem, show: (CopierRowItem, CTMEUserItem) -> Unit) {
        readMasters { masters ->
            val master = masters.firstOrNull { it.master.alias == item.masterAlias }
            if (master == null) {
                view?.showDialogError(text(R.string.master), text(R.string.user_not_found))
            } else {
                val row = rowFor(item)
                row.foundUser = master
                row.updateMarketType(item.tradingMode())
                shownRow = row
                show(row, master)
            }
        }
    }

    /** The masters kept in the copy-trading database, read once. */
    private fun readMasters(onRead: (List<CTMEUserItem>) -> Unit) {
        val reference = FirebaseDatabase.getInstance(COPY_TRADING_DATABASE).getReference("masters")
        reference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                reference.removeEventListener(this)
                val masters = ArrayList<CTMEUserItem>()
                (snapshot.value as? Map<*, *>)?.values?.forEach { (it as? Map<*, *>)?.let { master -> masters.add(masterOf(master)) } }
                onRead(masters)
            }

            override fun onCancelled(error: DatabaseError) {
                reference.removeEventListener(this)
                view?.showDialogError(text(R.string.master), error.message)
            }
        })
    }

    /** A master as the database keeps it: profile, display mode, per market its stats, orders and positions. */
    private fun masterOf(data: Map<*, *>): CTMEUserItem {
        val profile = CTMEUserItem.Profile(data["alias"].toString(), data["name"].toString())
        val stats = HashMap<String, CTMEUserItem.Stats>()
        (data["stats"] as? Map<*, *>)?.forEach { (mode, value) ->
            val s = value as Map<*, *>
            stats[mode.toString()] = CTMEUserItem.Stats(
                profile.alias, data["premium"] == true, s["k5"].toString(), number(s["openProfit"]), number(s["profit"]),
                number(s["roe"]), number(s["trades"]).toInt(), number(s["winRate"])
            )
        }
        val orders = HashMap<String, ArrayList<KTOrderDetailItem>>()
        (data["orders"] as? Map<*, *>)?.forEach { (mode, list) ->
            orders[mode.toString()] = (list as List<*>).mapTo(ArrayList()) { orderOf(mode.toString(), it as Map<*, *>) }
        }
        val positions = HashMap<String, ArrayList<CTMEPositionItem>>()
        (data["positions"] as? Map<*, *>)?.forEach { (mode, list) ->
            positions[mode.toString()] = (list as List<*>).mapTo(ArrayList()) {
                val p = it as Map<*, *>
                CTMEPositionItem(p["symbol"].toString(), mode.toString(), p["side"].toString(), number(p["amount"]), number(p["entryPrice"]),
                    number(p["markPrice"]), number(p["profit"]), number(p["leverage"]).toInt())
            }
        }
        return CTMEUserItem(profile, profile, number(data["orderDisplayMode"]).toInt(), true, orders, positions, stats)
    }

    private fun orderOf(mode: String, data: Map<*, *>) = order(
        mode, data["symbol"].toString(), data["side"].toString(), data["type"].toString(), data["status"].toString(),
        data["orderId"].toString(), data["price"].toString(), data["amount"].toString(), number(data["time"]).toLong()
    )

    private fun order(mode: String, symbol: String, side: String, type: String, status: String, orderId: String, price: String, amount: String, time: Long): KTOrderDetailItem {
        val info = ExchangeInfoItem()
        info.symbol = symbol
        info.tradingMode = mode
        val order = KTOrderDetailItem(
            info, KTOrderType(enumOr(type, OrderEnums.OrderType.LIMIT)), KTOrderSide(enumOr(side, OrderEnums.OrderSide.BUY)),
            KTOrderStatus(if (status == "NEW") OrderEnums.OrderStatus.OPEN else enumOr(status, OrderEnums.OrderStatus.OPEN))
        )
        order.orderId = orderId
        order.price = price
        order.amount = amount
        order.creationTimeTS = time
        return order
    }

    private inline fun <reified T : Enum<T>> enumOr(name: String, default: T): T =
        enumValues<T>().firstOrNull { it.name == name } ?: default

    private fun number(value: Any?) = (value as? Number)?.toDouble() ?: value?.toString()?.toDoubleOrNull() ?: 0.0

    // ---- the copier's own account, read with its keys ----

    /**
     * The copier's orders in its market: the open ones, and the filled ones from the order history
     * of each symbol it has an order open in or its master trades there (the exchange answers a
     * symbol's history only).
     */
    fun onCopierOrdersClicked(item: CTMECopierInfoItem) {
        val mode = item.tradingMode()
        readMasters { masters ->
            val traded = masters.firstOrNull { it.master.alias == item.masterAlias }?.getOrders(mode).orEmpty().map { it.infoItem.symbol }
            withAccount(item, { credentials ->
                val url = signedUrl(if (mode == FUTURES) "https://fapi.binance.com/fapi/v1/openOrders" else "https://api.binance.com/api/v3/openOrders", credentials)
                val orders = if (mode == FUTURES) {
                    mapper.resolveProvider().fetchOpenOrders(credentials.apiKey, url)
                        .mapTo(ArrayList()) { order(mode, it.symbol, it.side, it.type, it.status, it.orderId.toString(), it.price, it.amount, it.time) }
                } else {
                    mapper.resolveProvider().getOpenOrders(credentials.apiKey, url)
                        .mapTo(ArrayList()) { order(mode, it.symbol, it.side, it.type, it.status, it.orderId.toString(), it.price, it.origQty, it.time) }
                }
                for (symbol in (orders.map { it.infoItem.symbol } + traded).distinct()) {
                    val request = KTClosedOrdersRequest(OrdersRepository.getInstance().getExchangeInfo(symbol, mode) ?: continue)
                    request.credentials = credentials
                    // The mainnet hosts, as the copier's other reads.
                    val filled = if (mode == FUTURES) mapper.fetchClosedOrders(request, false) else mapper.fetchClosedOrderList(request, false)
                    if (filled !is Resource.Success<*>) return@withAccount filled
                    @Suppress("UNCHECKED_CAST")
                    orders.addAll(filled.data as ArrayList<KTOrderDetailItem>)
                }
                orders
            }) { orders ->
                @Suppress("UNCHECKED_CAST")
                view?.showOrders(rowFor(item), mode, accountOf(item, hashMapOf(mode to orders as ArrayList<KTOrderDetailItem>), HashMap()))
            }
        }
    }

    /** The copier's futures positions. */
    fun onCopierPositionsClicked(item: CTMECopierInfoItem) {
        withAccount(item, { credentials ->
            mapper.resolveProvider().fetchPositionRisk(credentials.apiKey, signedUrl("https://fapi.binance.com/fapi/v2/positionRisk", credentials))
                .filter { it.positionAmt != 0.0 }.mapTo(ArrayList()) {
                    CTMEPositionItem(it.symbol, FUTURES, if (it.positionAmt > 0) "LONG" else "SHORT", Math.abs(it.positionAmt), it.entryPrice,
                        it.markPrice, it.unRealizedProfit, it.leverage)
                }
        }) { positions ->
            val row = rowFor(item)
            row.foundUser = accountOf(item, HashMap(), hashMapOf(FUTURES to positions))
            shownRow = row
            view?.showPositions(row, FUTURES, row.foundUser!!)
        }
    }

    /** The copier's spot balances, listed in a selector sheet. */
    fun onCopierWalletClicked(item: CTMECopierInfoItem) {
        withAccount(item, { credentials ->
            mapper.resolveProvider().getAccount(credentials.apiKey, signedUrl("https://api.binance.com/api/v3/account", credentials)).balances
                .filter { it.totalValue > 0 }.mapTo(ArrayList<SelectorItem?>()) { SelectorItem(it.asset + "  " + it.free, it) }
        }) { balances ->
            view?.showOptionSelector(text(R.string.wallet), balances, -1, null)
        }
    }

    private fun signedUrl(endpoint: String, credentials: APICredentials): String {
        val query = mapper.buildQueryString(sortedMapOf(), 0)
        return endpoint + "?" + query + "&signature=" + mapper.signQuery(query, credentials)
    }

    /** The copier's own account as a user the orders and positions sheets show. */
    private fun accountOf(item: CTMECopierInfoItem, orders: HashMap<String, ArrayList<KTOrderDetailItem>>, positions: HashMap<String, ArrayList<CTMEPositionItem>>): CTMEUserItem {
        val profile = CTMEUserItem.Profile(item.alias, item.alias)
        return CTMEUserItem(profile, profile, 0, false, orders, positions, HashMap())
    }

    /** Reads from the exchange with the copier's keys, then shows what was read; a refused read shows its error. */
    private fun <T> withAccount(item: CTMECopierInfoItem, read: suspend (APICredentials) -> T, show: (T) -> Unit) {
        val credentials = APICredentials()
        credentials.apiKey = settings.getBrokerApiKey(item.index)
        credentials.apiSecret = settings.getBrokerApiSecret(item.index)
        if (!credentials.isValid) {
            view?.showDialogError(text(R.string.not_valid_api_keys), text(R.string.api_key_not_set))
            return
        }
        viewModelScope.launch {
            // A read that answers with a call's own result (a refused one) is taken as it is.
            val result = withContext(Dispatchers.IO) { mapper.safeCall { read(credentials) } }.let { (it as? Resource.Success<*>)?.data as? Resource<*> ?: it }
            if (result is Resource.Success<*>) {
                @Suppress("UNCHECKED_CAST")
                show(result.data as T)
            } else {
                view?.showDialogError(text(R.string.not_valid_api_keys), errorOf(result))
            }
        }
    }

    // ---- positions ----

    fun onPositionClicked(position: CTMEPositionItem) = askToIgnore(position)

    fun onCancelPositionClicked(position: CTMEPositionItem) = askToIgnore(position)

    private fun askToIgnore(position: CTMEPositionItem) {
        val row = shownRow ?: return
        val user = row.foundUser
        if (user == null || !user.isReadOnly) view?.showIgnorePositionDialog(row, position)
    }

    /** The copier stops following the position: it leaves the positions shown. */
    fun onIgnorePositionClicked(position: CTMEPositionItem) {
        dismissTop()
        val row = shownRow ?: return
        val user = row.foundUser ?: return
        user.getPositions(position.tradingMode).remove(position)
        view?.refreshPositions(user, position.tradingMode)
    }

    /** A tap on an order opens its market in Trading, in its trading mode. */
    fun onOrderClick(order: KTOrderDetailItem) {
        view?.dismissDialogs(true)
        view?.openSymbol(order.infoItem.symbol, order.infoItem.tradingMode)
    }

    // ---- helpers ----

    /** The sheet row of a copier: its update request set to its balance and leverage types and its stored master, and its stored key pair. */
    private fun rowFor(info: CTMECopierInfoItem): CopierRowItem {
        val row = CopierRowItem(info)
        row.request?.balanceType = when {
            info.fiatPerTrade > 0 -> CTMECopierBalanceType.BALANCE_FIXED
            info.balancePercent > 0 -> CTMECopierBalanceType.BALANCE_PERC
            else -> CTMECopierBalanceType.BALANCE_MASTER
        }
        row.request?.leverageType = when {
            info.leverage > 0 -> CTMECopierLeverageType.LEVERAGE_FIXED
            info.useMasterLeverage -> CTMECopierLeverageType.LEVERAGE_MASTER
            else -> CTMECopierLeverageType.LEVERAGE_CURRENT
        }
        if (info.masterAlias.isNotEmpty()) {
            val master = CTMEUserItem.Profile(info.masterAlias, info.masterK5)
            row.request?.user = CTMEUserItem(master, master, 0, true, HashMap(), HashMap(), HashMap())
        }
        if (info.isExisting) {
            row.exchangeAccount.credentials.apiKey = settings.getBrokerApiKey(info.index)
            row.exchangeAccount.credentials.apiSecret = settings.getBrokerApiSecret(info.index)
        }
        return row
    }

    private fun text(resId: Int) = ResourceStrings.localizedString(resId)
}
