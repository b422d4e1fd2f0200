/*
 * Tracks one open order: its side, type, prices, quantities and flags, mostly stored through
 * setters, plus two values derived from three caller-supplied numbers. updateCurrentMarketPrice
 * and updateCurrentOpOffset pick one of those numbers according to isBuy, isStopOrder and, for the
 * market price and the offset's reference, stopReached. isStopOrder classifies the order by its
 * type string, so setType must come before either update to get stop-order behaviour. Results stay
 * in currentMarketPrice and currentOpOffset until the next update, and relatedOrder can link
 * another order of the same class.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class OpenOrderResponse {
    private double ask;
    private double bid;
    double contractSize;
    private double indexPrice;
    double pegOffsetValue;
    double quantity;
    double quantityRemaining;
    /**
     * Null until setRelatedOrder links another order, so getRelatedOrder may return null.
     */
    OpenOrderResponse relatedOrder = null;
    double settledValue;
    double stopLossPrice;
    double stopPrice;
    String stopSign;
    double takeProfitPrice;
    boolean unitsAreTotal;
    boolean cancelInitiated;
    boolean closePosition;
    String clientOrderId;
    double creationTS;
    String currencyLong;
    /**
     * currentMarketPrice and currentOpOffset are written only by the two update methods and read
     * 0.0 before the first successful update.
     */
    private double currentMarketPrice;
    private double currentOpOffset;
    boolean customTotal;
    String customTotalMarket;
    int customTotalMaxDecimals;
    double customTotalValue;
    String exchange;
    String execInst;
    ExchangeInfoItem infoItem;
    boolean isBuy;
    boolean isVirtual;
    private double last;
    String leverage;
    double limit;
    double margin;
    private double markPrice;

    private boolean notifEnabled;
    boolean ocoOrder;
    String ocoOrderListId;
    /**
     * Starts true, so an order counts as editable until setOrderIsEditable(false) is called.
     */
    boolean orderIsEditable = true;
    String opened;
    String orderType;
    String orderUuid;
    String slTriggerBy;
    /**
     * No setter in this class; while false, a stop order's offset is measured against its stop or
     * trigger price, and its market price uses the third argument.
     */
    boolean stopReached;
    String status;
    String cummulativeQuoteQty;
    String symbol;
    String timeInForce;
    String tradingMode;
    double triggerPrice;
    String triggerStatus;
    String triggerType;
    String type;
    boolean reduceOnly;
    String tpTriggerBy;

    public boolean isStopReached() {
        return this.stopReached;
    }

    public boolean isTotalNotAvailable() {
        return this.totalNotAvailable;
    }

    boolean totalNotAvailable;
    String triggerPriceComparatorSymbol;
    String tradingMarket;
    String trailingStopType;

    public String getTimeInForce() {
        return this.timeInForce;
    }

    public void setTriggerPrice(double d) {
        this.triggerPrice = d;
    }

    public String getTradingMarket() {
        return this.tradingMarket;
    }

    public void setTriggerType(String str) {
        this.triggerType = str;
    }

    public String getTradingMode() {
        return this.tradingMode;
    }

    public void setType(String str) {
        this.type = str;
    }

    public String getTrailingStopType() {
        return this.trailingStopType;
    }

    public void setVirtual(boolean z) {
        this.isVirtual = z;
    }

    public double getTriggerPrice() {
        return this.triggerPrice;
    }

    /**
     * Arguments are chosen in order: the first for buys, the second for sells, then the third for
     * any stop order, and the third again if the pick is 0.0. The reference is the limit, or, for
     * a stop order whose stop has not been reached, the larger of stop and trigger price. The
     * offset is the percent by which the chosen value exceeds the reference, rounded to two
     * decimals HALF_DOWN. Example: a buy with first argument 105 and limit 100 gives
     * ((105/100)-1)*100 = 5.00; a sell with second argument 95 gives -5.00.
     */
    public void updateCurrentOpOffset(double d, double d2, double d3) {
        // Any exception inside the block is swallowed and leaves currentOpOffset unchanged.
        try {
            if (!isBuy()) {
                d = d2;
            }
            // Unlike updateCurrentMarketPrice, this override applies to a stop order whether or
            // not its stop was reached.
            if (isStopOrder()) {
                d = d3;
            }
            if (d == 0.0d) {
                d = d3;
            }

            double d4 = 0.0d;
            if (!isStopOrder() || this.stopReached) {
                d4 = getLimit();
            } else {
                d4 = Math.max(getStopPrice(), getTriggerPrice());
            }

            // When the reference or the chosen value is not positive, the previous offset is kept,
            // for instance 0.0 when no limit was set before the first call.
            if (d4 > 0.0d && d > 0.0d) {
                this.currentOpOffset = new BigDecimal(((d / d4) - 1.0d) * 100.0d).setScale(2, RoundingMode.HALF_DOWN).doubleValue();
            }
        } catch (Exception e) {
        }
    }

    public String getTriggerStatus() {
        return this.triggerStatus;
    }

    /**
     * For a non-stop order, or a stop order already reached, the first argument is used for buys
     * and the second for sells; a stop order not yet reached uses the third. A 0.0 pick falls back
     * to the third, so a sell with second 0.0 and third 50.0 stores 50.0, and the value is stored
     * unrounded.
     */
    public void updateCurrentMarketPrice(double d, double d2, double d3) {
        if (!isStopOrder() || this.stopReached) {
            if (!isBuy()) {
                d = d2;
            }
        } else {
            d = d3;
        }
        if (d == 0.0d) {
            d = d3;
        }
        this.currentMarketPrice = d;
    }

    public String getTriggerType() {
        return this.triggerType;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Returns false for a null id; otherwise it matches brk anywhere in the client order id,
     * ignoring case, so an id such as "x-BRK-1" counts.
     */
    public boolean isBrokerOrder() {
        return this.clientOrderId != null && this.clientOrderId.toLowerCase().contains("brk");
    }

    public boolean isBuy() {
        return this.isBuy;
    }

    public boolean isClosePosition() {
        return this.closePosition;
    }

    public boolean isCustomTotal() {
        return this.customTotal;
    }

    public boolean isNotifEnabled() {
        return this.notifEnabled;
    }

    public boolean isOcoOrder() {
        return this.ocoOrder;
    }

    public boolean isOrderIsEditable() {
        return this.orderIsEditable;
    }

    public boolean isReduceOnly() {
        return this.reduceOnly;
    }

    /**
     * Seven type names, compared ignoring case, make an order a stop order; a null or any other
     * type does not, which sends both update methods down the non-stop path.
     */
    public boolean isStopOrder() {
        return this.type != null && (this.type.equalsIgnoreCase("STOP_LOSS_LIMIT") || this.type.equalsIgnoreCase("STOP_LOSS") || this.type.equalsIgnoreCase("TAKE_PROFIT_LIMIT") || this.type.equalsIgnoreCase("TAKE_PROFIT") || this.type.equalsIgnoreCase("TRAILING_STOP") || this.type.equalsIgnoreCase("CondLimit") || this.type.equalsIgnoreCase("CondMarket"));
    }

    public boolean isUnitsAreTotal() {
        return this.unitsAreTotal;
    }

    public boolean isVirtual() {
        return this.isVirtual;
    }

    public void setAsk(double d) {
        this.ask = d;
    }

    public void setBid(double d) {
        this.bid = d;
    }

    public void setBuy(boolean z) {
        this.isBuy = z;
    }

    public void setCancelInitiated(boolean z) {
        this.cancelInitiated = z;
    }

    public void setClientOrderId(String str) {
        this.clientOrderId = str;
    }

    public double getBid() {
        return this.bid;
    }

    public void setClosePosition(boolean z) {
        this.closePosition = z;
    }

    public String getClientOrderId() {
        return this.clientOrderId;
    }

    public void setCreationTS(double d) {
        this.creationTS = d;
    }

    public double getCreationTS() {
        return this.creationTS;
    }

    public void setExchange(String str) {
        this.exchange = str;
    }

    /**
     * Holds the last value stored by updateCurrentMarketPrice; setAsk, setBid and setLast do not
     * change it.
     */
    public double getCurrentMarketPrice() {
        return this.currentMarketPrice;
    }

    public void setInfoItem(ExchangeInfoItem exchangeInfoItem) {
        this.infoItem = exchangeInfoItem;
    }

    /**
     * Percent value from the last successful updateCurrentOpOffset, already rounded to two
     * decimals.
     */
    public double getCurrentOpOffset() {
        return this.currentOpOffset;
    }

    public void setLast(double d) {
        this.last = d;
    }

    public String getCustomTotalMarket() {
        return this.customTotalMarket;
    }

    public void setLimit(double d) {
        this.limit = d;
    }

    public int getCustomTotalMaxDecimals() {
        return this.customTotalMaxDecimals;
    }

    public void setNotifEnabled(boolean z) {
        this.notifEnabled = z;
    }

    public double getCustomTotalValue() {
        return this.customTotalValue;
    }

    public void setOcoOrder(boolean z) {
        this.ocoOrder = z;
    }

    public String getExchange() {
        return this.exchange;
    }

    public void setOcoOrderListId(String str) {
        this.ocoOrderListId = str;
    }

    public ExchangeInfoItem getInfoItem() {
        return this.infoItem;
    }

    public void setOpened(String str) {
        this.opened = str;
    }

    /**
     * Returned as stored text, with no parsing in this class.
     */
    public String getLeverage() {
        return this.leverage;
    }

    public void setOrderIsEditable(boolean z) {
        this.orderIsEditable = z;
    }

    /**
     * Serves as the offset reference for non-stop orders and for stop orders whose stop was
     * reached.
     */
    public double getLimit() {
        return this.limit;
    }

    public void setOrderType(String str) {
        this.orderType = str;
    }

    public double getMargin() {
        return this.margin;
    }

    public void setOrderUuid(String str) {
        this.orderUuid = str;
    }

    public String getOcoOrderListId() {
        return this.ocoOrderListId;
    }

    public void setPegOffsetValue(double d) {
        this.pegOffsetValue = d;
    }

    public String getOpened() {
        return this.opened;
    }

    public void setQuantity(double d) {
        this.quantity = d;
    }

    public String getOrderType() {
        return this.orderType;
    }

    public void setQuantityRemaining(double d) {
        this.quantityRemaining = d;
    }

    public String getOrderUuid() {
        return this.orderUuid;
    }

    public void setReduceOnly(boolean z) {
        this.reduceOnly = z;
    }

    public double getPegOffsetValue() {
        return this.pegOffsetValue;
    }

    public void setRelatedOrder(OpenOrderResponse openOrderResponse) {
        this.relatedOrder = openOrderResponse;
    }

    public double getQuantity() {
        return this.quantity;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCummulativeQuoteQty(String cummulativeQuoteQty) {
        this.cummulativeQuoteQty = cummulativeQuoteQty;
    }

    public void setStopPrice(double d) {
        this.stopPrice = d;
    }

    public double getQuantityRemaining() {
        return this.quantityRemaining;
    }

    public void setStopSign(String str) {
        this.stopSign = str;
    }

    public OpenOrderResponse getRelatedOrder() {
        return this.relatedOrder;
    }

    public void setSymbol(String str) {
        this.symbol = str;
    }

    public double getStopLossPrice() {
        return this.stopLossPrice;
    }

    public void setTimeInForce(String str) {
        this.timeInForce = str;
    }

    public double getStopPrice() {
        return this.stopPrice;
    }

    public void setTotalNotAvailable(boolean z) {
        this.totalNotAvailable = z;
    }

    public String getStopSign() {
        return this.stopSign;
    }

    public void setTradingMarket(String str) {
        this.tradingMarket = str;
    }

    public String getSymbol() {
        return this.symbol;
    }

    public void setTradingMode(String str) {
        this.tradingMode = str;
    }

    public double getTakeProfitPrice() {
        return this.takeProfitPrice;
    }

    public void setTrailingStopType(String str) {
        this.trailingStopType = str;
    }
}
