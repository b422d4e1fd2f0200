package positions

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketPricesInfoItem

/**
 * What a position view shows of one position: its market, its size (negative for a short), its
 * base price and one contract's value; isQuoteValue when that value is already in the quote
 * currency.
 */
class PositionViewData(
    val infoItem: ExchangeInfoItem,
    val positionSize: Double,
    val basePrice: Double,
    val contractValue: Double,
    val isQuoteValue: Boolean = false
) {
    /** The price the position closes at: a long sells at the bid, a short buys back at the ask. */
    fun getPrice(pricesInfo: KTMarketPricesInfoItem): Double =
        if (positionSize >= 0) pricesInfo.bid.price else pricesInfo.ask.price
}
