package app.model

import android.content.res.Resources
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMECopierInfoItem
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMEUpdateCopierInfoRequest
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMEUserItem
import o0.ListItem
import o0.RowItem

/**
 * What the My copies screen shows: the copier list, one copier under edit (its update request,
 * the credentials typed for it and their checked permissions), and the master found for it with
 * its stats in the selected market. One item serves the list, the copier sheet and the master
 * search sheet (its spot and futures tabs).
 */
class CopierRowItem(val copierInfo: CTMECopierInfoItem, private val copiers: ArrayList<CTMECopierInfoItem> = ArrayList()) : RowItem, ListItem {

    /** The copier's exchange account as typed in the credentials sheet. */
    class ExchangeAccount {
        val credentials = Credentials()
    }

    /** A key pair, and the IP addresses the key is restricted to when it is. */
    class Credentials {
        var apiKey = ""
        var apiSecret = ""
        var apiPassphrase = ""
        var hasRestrictedIps = false
        var restrictedIps = ""
    }

    /** How many copiers the list holds. */
    class CopiersInfo(private val copiers: List<CTMECopierInfoItem>) {
        fun hasCopiers() = copiers.isNotEmpty()

        fun copiersCount() = copiers.size
    }

    /**
     * The result of checking a key against the exchange: the error, or each permission (by market
     * or ability) with its name and whether the key has it.
     */
    class ApiPermissions(private val error: String?, private val granted: LinkedHashMap<String, Boolean>, private val names: Map<String, String>) {
        fun hasError() = error != null

        fun errorMessage() = error ?: ""

        /** Whether the key may trade the market: EXCHANGE (spot) or FUTURES. */
        fun hasMarket(market: String) = isGranted(market)

        fun permissions(): List<String> = ArrayList(granted.keys)

        fun isGranted(permission: String) = granted[permission] == true

        fun permissionName(permission: String) = names[permission] ?: permission
    }

    var request: CTMEUpdateCopierInfoRequest? = CTMEUpdateCopierInfoRequest(copierInfo)
    val updateRequest: CTMEUpdateCopierInfoRequest?
        get() = request
    val exchangeAccount = ExchangeAccount()
    var canChooseApi = false
    var isCopyEnabled = false
    var isSearchEnabled = true
    var isSpotSelected = !copierInfo.isFutures
    private var allPositionsSelected = false
    private var marketType = copierInfo.tradingMode()
    private var apiPermissions = ApiPermissions(null, LinkedHashMap(), emptyMap())

    /** The master found by a search, whose stats and orders the search sheet shows. */
    var foundUser: CTMEUserItem? = null

    /** The found master's stats in the selected market; null when no master was found. */
    val userStats: CTMEUserItem.Stats?
        get() = foundUser?.getStats(marketType)

    fun updateRequest() = request

    fun copierData() = copierInfo

    fun copiers() = copiers

    fun copiersInfo() = CopiersInfo(copiers)

    fun marketType() = marketType

    fun updateMarketType(type: String) {
        marketType = type
        isSpotSelected = type == "EXCHANGE"
    }

    fun apiPermissions() = apiPermissions

    fun updateApiPermissions(permissions: ApiPermissions) {
        apiPermissions = permissions
    }

    fun isAllPositionsSelected() = allPositionsSelected

    /** Short screens (under 600dp) get the compact copier sheet. */
    fun useSmallLayout() = Resources.getSystem().configuration.screenHeightDp < 600
}
