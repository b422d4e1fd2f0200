package app.ui

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.databinding.FragmentCopyTradingMeMyCopiesBinding
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMEUserItem
import com.zalvelio.forbittrex.modules.copytrading.presentation.presenter.CopyTradingMEMyCopiesPresenter

import dagger.hilt.android.AndroidEntryPoint

import app.viewdata.CopierRowItem

import app.orders2.CopyTradingComponent
import app.orders2.LoadingController
import app.orders2.ResourceStrings
import app.orders2.StringUtils

/**
 * Screen that implements the presenter's MyCopiesView callbacks; dialogs it opens are kept in
 * openDialogs, and loading is shown through the bound layout.
 */
@AndroidEntryPoint
class MyCopiesFragment : BaseFragment(), CopyTradingMEMyCopiesPresenter.MyCopiesView {

  private var copierDialog: BottomSheetDialog? = null
  private var apiKeysDialog: BottomSheetDialog? = null

  private val listener: CopyTradingComponent.Callbacks.Handler = CopyTradingComponent.Callbacks.Handler()
  private var filterDialog: BottomSheetDialog? = null

  /**
   * Collects every search-result dialog after it is shown, so the fragment holds a reference to
   * each sheet it opened.
   */
  private var openDialogs: ArrayList<Dialog> = ArrayList()

  private val presenterLazy: Lazy<CopyTradingMEMyCopiesPresenter> = viewModels()

  private lateinit var binding: FragmentCopyTradingMeMyCopiesBinding

  override fun showStats(viewData: CopierRowItem) {
    // The receiver may be null. Every lookup and setter below uses a safe call, so when
    // filterDialog is null this method does nothing at all and never throws.
    with(filterDialog) {
      val userContainerView = this?.findViewById<ViewGroup>(R.id.userContainerView)
      val notFoundContainerView = this?.findViewById<ViewGroup>(R.id.notFoundContainerView)
      val searchContainer = this?.findViewById<ViewGroup>(R.id.searchContainer)

      val cardContainer = this?.findViewById<CardView>(R.id.cardContainer)
      val rankingIndex = this?.findViewById<TextView>(R.id.rankingIndex)
      val alias = this?.findViewById<TextView>(R.id.alias)
      val k5LabelValue = this?.findViewById<TextView>(R.id.k5LabelValue)
      val premiumMasterView = this?.findViewById<TextView>(R.id.premiumMasterView)
      val copyUserButton = this?.findViewById<TextView>(R.id.copyUserButton)
      val copyMasterUserButton = this?.findViewById<Button>(R.id.copyMasterUserButton)
      val nROEValue = this?.findViewById<TextView>(R.id.nROEValue)
      val nProfitValue = this?.findViewById<TextView>(R.id.nProfitValue)
      val openProfitValue = this?.findViewById<TextView>(R.id.openProfitValue)
      val winRateValue = this?.findViewById<TextView>(R.id.winRateValue)
      val ordersLabel = this?.findViewById<RelativeLayout>(R.id.seeOrdersButton)
      val positionsLabel = this?.findViewById<RelativeLayout>(R.id.seePositionsButton)

      val item = viewData.userStats
      // Null stats switch the sheet to the not-found state. The user container is hidden, and none
      // of the fields or listeners are touched.
      if (item != null) {
        userContainerView?.visibility = View.VISIBLE
        notFoundContainerView?.visibility = View.GONE

        // Visibility follows isCopyEnabled, but the click listeners below are attached either way.
        // A hidden button still has a handler once it is shown again.
        if (viewData.isCopyEnabled) {
          copyUserButton?.visibility = View.VISIBLE
          copyMasterUserButton?.visibility = View.VISIBLE
        } else {
          copyUserButton?.visibility = View.GONE
          copyMasterUserButton?.visibility = View.GONE
        }

        // Listeners are reassigned on every call. setOnClickListener replaces the previous one, so
        // repeated calls do not stack handlers.
        copyUserButton?.let { button ->
          button.setOnClickListener {
            onResetClicked(this@MyCopiesFragment, it)
          }
        }
        copyMasterUserButton?.let { button ->
          button.setOnClickListener {
            onClearAllClicked(this@MyCopiesFragment, it)
          }
        }
        ordersLabel?.let { button ->
          button.setOnClickListener {
            onApplyFilterQuery(this@MyCopiesFragment, it)
          }
        }
        positionsLabel?.let { button ->
          button.setOnClickListener {
            onCancelFilters(this@MyCopiesFragment, it)
          }
        }

        // Free or Premium?
        if (item.isPremium) {
          // Both branches set background, text and card foreground. This way a view that showed
          // one state never keeps drawables from the other.
          premiumMasterView?.background = ContextCompat.getDrawable(requireFragmentContext(), R.drawable.rounded_yellow_midlight_button)
          premiumMasterView?.text = ResourceStrings.localizedString(R.string.premium)
          cardContainer?.foreground = ContextCompat.getDrawable(requireFragmentContext(), R.drawable.rounded_stroke_background_9)
        } else {
          premiumMasterView?.background = ContextCompat.getDrawable(requireFragmentContext(), R.drawable.rounded_positive_midlight_button)
          premiumMasterView?.text = ResourceStrings.localizedString(R.string.free_copy)
          // The foreground is cleared explicitly so the premium stroke does not linger when the
          // same card later shows a free account.
          cardContainer?.foreground = null
        }

        rankingIndex?.visibility = View.GONE
        alias?.text = item.alias
        k5LabelValue?.text = item.k5Label

        // ROE
        var prefix = ""
        // Only strictly positive values get a "+". Zero gets no sign and the primary text colour,
        // and negatives get no prefix here.
        if (item.roe > 0) {
          prefix = "+"
        }
        if (item.roe > 0) {
          nROEValue?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.positiveGreen))
        } else if (item.roe < 0) {
          nROEValue?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.negativeRed))
        } else {
          nROEValue?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.textPrimaryColor))
        }
        // roe is a fraction and is scaled before formatting, so 0.125 is passed as 12.5.
        nROEValue?.text = "$prefix${StringUtils.formatPercent(item.roe * 100)}"

        // Profit
        prefix = ""
        if (item.profit > 0) {
          prefix = "+"
        }
        if (item.profit > 0) {
          nProfitValue?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.positiveGreen))
        } else if (item.profit < 0) {
          nProfitValue?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.negativeRed))
        } else {
          nProfitValue?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.textPrimaryColor))
        }
        nProfitValue?.text = "$prefix${StringUtils.removeTrailingZeros(item.profit)} USDT"

        // Open Profit
        prefix = ""
        if (item.openProfit > 0) {
          prefix = "+"
        }
        if (item.openProfit > 0) {
          openProfitValue?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.positiveGreen))
        } else if (item.openProfit < 0) {
          openProfitValue?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.negativeRed))
        } else {
          openProfitValue?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.textPrimaryColor))
        }
        openProfitValue?.text = "$prefix${StringUtils.removeTrailingZeros(item.openProfit)} USDT"

        // Win Rate
        val tradesValue = item.tradesCount.toString()
        // The win rate is scaled the same way and the trade count is appended in brackets. A
        // winRate of 0.6 with 42 trades gives the formatted 60.0 followed by " (42)".
        winRateValue?.text = "${StringUtils.formatPercent(item.winRate * 100)} ($tradesValue)"
      } else {
        userContainerView?.visibility = View.GONE
        notFoundContainerView?.visibility = View.VISIBLE
      }
    }
  }

  /**
   * Builds a fresh bottom sheet on each call instead of reusing filterDialog, and fills it with
   * the stats for the given tradingMode.
   */
  override fun showSearchResult(infoItem: CTMEUserItem, tradingMode: String) {
    val dialog = BottomSheetDialog(requireFragmentContext(), R.style.ModalBottomSheetDialog)
    with(dialog) {
      setContentView(R.layout.ctme_search_user_view)
      // Dismissing the sheet, by swipe, back or close, runs the pop-stack handler with the dialog
      // as its argument.
      setOnDismissListener { onDialogCancelPopStack(this@MyCopiesFragment, it) }

      val cardContainerView = findViewById<CardView>(R.id.cardContainer)
      val rankingIndexTextView = findViewById<TextView>(R.id.rankingIndex)
      val masterAccountImageView = findViewById<ImageView>(R.id.masterAccountImage)
      val aliasTextView = findViewById<TextView>(R.id.alias)
      val k5LabelTextView = findViewById<TextView>(R.id.k5LabelValue)
      val titleTextView = findViewById<TextView>(R.id.titleLabel)
      val auxButton = findViewById<ImageView>(R.id.auxButton)
      val closeButton = findViewById<ImageView>(R.id.closeButton)
      val searchContainerView = findViewById<ViewGroup>(R.id.searchContainer)
      val filterTextView = findViewById<EditText>(R.id.searchFilter)
      val searchButton = findViewById<ViewGroup>(R.id.searchButton)
      val clearIconView = findViewById<ImageView>(R.id.clearIcon)
      val userContainerView = findViewById<View>(R.id.userContainerView)
      val tradingModeContainer = findViewById<View>(R.id.tradingModeContainer)
      val premiumMasterTextView = findViewById<TextView>(R.id.premiumMasterView)
      val nROEValueTextView = findViewById<TextView>(R.id.nROEValue)
      val nProfitTextView = findViewById<TextView>(R.id.nProfitValue)
      val openProfitTextView = findViewById<TextView>(R.id.openProfitValue)
      val winRateTextView = findViewById<TextView>(R.id.winRateValue)
      val ordersLabel = findViewById<RelativeLayout>(R.id.seeOrdersButton)
      val positionsLabel = findViewById<RelativeLayout>(R.id.seePositionsButton)
      val tradingModeSpotLabel = findViewById<TextView>(R.id.copyUserButton)
      val tradingModeMarginLabel = findViewById<Button>(R.id.copyMasterUserButton)
      val notFoundContainerView = findViewById<View>(R.id.notFoundContainerView)
      val notFoundLabel = findViewById<TextView>(R.id.notFoundText)

      closeButton?.let { button ->
        button.setOnClickListener {
          onLoadMoreClick(this@MyCopiesFragment, it)
        }
      }
      clearIconView?.let { button ->
        button.setOnClickListener {
          // filterTextView may be null if the layout lacks searchFilter; it is passed through as
          // found.
          onClearTextClick(filterTextView, it)
        }
      }

      titleTextView?.text = ResourceStrings.localizedString(R.string.master) + ": ${infoItem.master.alias}"
      notFoundLabel?.text = ResourceStrings.localizedString(R.string.user_not_found)

      // Everything optional is hidden first, with not-found as the default. The user container is
      // switched on further down once stats are read, so the sheet always ends in the user state.
      searchContainerView?.visibility = View.GONE
      tradingModeContainer?.visibility = View.GONE
      premiumMasterTextView?.visibility = View.GONE
      userContainerView?.visibility = View.GONE
      notFoundContainerView?.visibility = View.VISIBLE

      // INVISIBLE rather than GONE, so this view keeps its space in the layout while the margin
      // button gives up its space entirely.
      tradingModeSpotLabel?.visibility = View.INVISIBLE
      tradingModeMarginLabel?.visibility = View.GONE

      // Visible user info
      val item = infoItem.getStats(tradingMode)
      userContainerView?.visibility = View.VISIBLE
      notFoundContainerView?.visibility = View.GONE

      ordersLabel?.let { button ->
        button.setOnClickListener {
          onApplyClick(this@MyCopiesFragment, it)
        }
      }
      positionsLabel?.let { button ->
        button.setOnClickListener {
          onSaveAllClick(this@MyCopiesFragment, it)
        }
      }

      // Premium or Free Copy Master account?
      if (item.isPremium) {
        premiumMasterTextView?.background = ContextCompat.getDrawable(requireFragmentContext(), R.drawable.rounded_yellow_midlight_button)
        premiumMasterTextView?.text = ResourceStrings.localizedString(R.string.premium)
        cardContainerView?.foreground = ContextCompat.getDrawable(requireFragmentContext(), R.drawable.rounded_stroke_background_9)
      } else {
        premiumMasterTextView?.background = ContextCompat.getDrawable(requireFragmentContext(), R.drawable.rounded_positive_midlight_button)
        premiumMasterTextView?.text = ResourceStrings.localizedString(R.string.free_copy)
        // Cleared for free accounts so the card shows no premium stroke.
        cardContainerView?.foreground = null
      }

      rankingIndexTextView?.visibility = View.GONE
      // The master image is shown here, while showStats leaves it untouched.
      masterAccountImageView?.visibility = View.VISIBLE

      aliasTextView?.text = item.alias
      k5LabelTextView?.text = item.k5Label

      // ROE
      var prefix = ""
      if (item.roe > 0) {
        prefix = "+"
      }
      if (item.roe > 0) {
        nROEValueTextView?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.positiveGreen))
      } else if (item.roe < 0) {
        nROEValueTextView?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.negativeRed))
      } else {
        nROEValueTextView?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.textPrimaryColor))
      }
      nROEValueTextView?.text = "$prefix${StringUtils.formatPercent(item.roe * 100)}"

      // Profit
      prefix = ""
      if (item.profit > 0) {
        prefix = "+"
      }
      if (item.profit > 0) {
        nProfitTextView?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.positiveGreen))
      } else if (item.profit < 0) {
        nProfitTextView?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.negativeRed))
      } else {
        nProfitTextView?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.textPrimaryColor))
      }
      nProfitTextView?.text = "$prefix${StringUtils.removeTrailingZeros(item.profit)} USDT"

      // Open Profit
      prefix = ""
      if (item.openProfit > 0) {
        prefix = "+"
      }
      if (item.openProfit > 0) {
        openProfitTextView?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.positiveGreen))
      } else if (item.openProfit < 0) {
        openProfitTextView?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.negativeRed))
      } else {
        openProfitTextView?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.textPrimaryColor))
      }
      openProfitTextView?.text = "$prefix${StringUtils.removeTrailingZeros(item.openProfit)} USDT"

      // Win Rate
      val tradesValue = item.tradesCount.toString()
      winRateTextView?.text = "${StringUtils.formatPercent(item.winRate * 100)} ($tradesValue)"

      // The dialog is shown before it is recorded, so openDialogs only ever holds dialogs that
      // have been shown.
      show()
      openDialogs.add(dialog)
    }
  }

  override fun showLoading(loadingText: String?) {
    // loadingText is not used; only the bound loading container is passed to the controller.
    LoadingController.show(binding.loadingView.containerView)
  }

}
