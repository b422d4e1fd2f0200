package app.orders2

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

/** Values of contracts in their settle currency. */
object FiatConverter {

    /** One contract's value at the given price: its size times the price. */
    fun getContractValue(infoItem: ExchangeInfoItem, price: Double): Double =
        StringUtils.getMultipliedValue(infoItem.contractSize, price)
}
