/*
 * Describes an order that closes an open position, built either from an OpenPositionResponse or by
 * copying another request. The position constructor flips the side and drops the quantity's sign.
 * It also forces a MARKET order with a MARK_PRICE trigger and fills a zero limit from the position
 * price, rounded to the exchange's allowed decimals. The copy constructor keeps side and order
 * type as they are and prefers the linked position's limit. Callers then adjust order type, prices
 * and quantities through setters, and the trigger and value helpers read the order type and the
 * linked position.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import java.util.ArrayList;

import app.orders2.StringUtils;

public class ClosePositionRequest {
    String orderUuid;
    String symbol;
    /**
     * Stays 0 when the constructor gets null; otherwise it holds the unsigned size, e.g. a
     * position quantity of -2.5 gives 2.5.
     */
    double quantity = 0;
    double limit;
    String exchange;
    String orderType;
    String tradingMarket;
    String type;
    String leverage;
    boolean isIsolated;
    /**
     * Side of the closing order, which is the opposite of the position's side when the request is
     * built from a position.
     */
    boolean isBuy;
    String currencyLong;
    double takeProfit;
    double stopLoss;
    double trailingStop;
    /**
     * Signed quantity as the position reports it, unlike quantity, whose sign the constructors
     * drop.
     */
    double openQuantity;
    String triggerType;
    boolean isHedge;
    ExchangeInfoItem infoItem;

    // Additional properties
    double closePositionEstimatedPrice;
    double markPrice;
    double mainCoinFiatRate;
    String mainCoinSymbol;
    double pnlRatio;
    double unrealisedPnl;
    double unrealisedRoePcnt;
    double indexPrice;
    double pnlValue;
    double value;
    int priceDecimals;
    int positionValueDecimals;
    int unitDecimals;
    int unrealisedPnlDecimals;
    boolean autoDepositMargin;
    double realisedPnl;
    double quantityRemaining = 0;
    double posValue;
    double profit;
    /**
     * Linked position that the value helpers delegate to.
     */
    OpenPositionResponse openPosition = null;
    /**
     * Snapshots of take profit and stop loss taken at construction; later setTakeProfit or
     * setStopLoss calls do not update them.
     */
    double tpPrice = 0;
    double slPrice = 0;
    double lastPrice;
    String crossMargin;
    private ArrayList<ChartHistoryTickerItem> mHistoryTicker;
    private ArrayList<OpenOrderResponse> mOpenOrders;
    double posCross;
    double maintMargin;
    double liquidationPrice;
    String realisedPnlMarket;
    String marginMarket;
    double availableBalance;
    boolean sizeAreContracts;
    double posMargin;
    double maxRemovable;
    String opened;
    double marginBalance;
    String closeOrderId;
    double closeOrderPrice;
    double creationTS;
    /**
     * Both default to LAST_PRICE, while the position constructor sets triggerType itself to
     * MARK_PRICE.
     */
    String tpTriggerType = "LAST_PRICE";
    String slTriggerType = "LAST_PRICE";

    /**
     * A null position leaves every field at its default, so orderType stays null, quantity 0 and
     * openPosition null.
     */
    public ClosePositionRequest (OpenPositionResponse biItem) {
        if (biItem != null) {
            this.openPosition = biItem;
            this.orderUuid = biItem.getOrderUuid();
            this.symbol = biItem.getSymbol();
            this.quantity = Math.abs(biItem.getQuantity());
            this.limit = biItem.getLimit();
            infoItem = biItem.getExchangeInfoItem();
            // Only a zero limit is replaced, and only when exchange info is available to give the
            // allowed decimals.
            if (infoItem != null && limit == 0) {
                //adjusting limit price
                int priceDecimals = infoItem.getAllowedPriceDecimals();
                String priceAsString = biItem.getPrice();
                // The price string is rounded to the allowed decimals and parsed back with
                // Double.valueOf, which throws NumberFormatException if the formatted text is not
                // a number.
                double adjustedPrice = Double.valueOf(StringUtils.getDecimalFormattedPrice(priceAsString, priceDecimals));
                this.limit = adjustedPrice;
            }
            this.exchange = biItem.getExchange();
            // The close starts as a market order; setOrderType can switch it to a limit or
            // conditional type afterwards.
            this.orderType = "MARKET";
            this.tradingMarket = biItem.getTradingMarket();
            this.type = biItem.getType();
            this.leverage = biItem.getLeverage();
            this.isIsolated = biItem.isIsolated();
            // A close must trade against the position, so a long position yields a sell and a
            // short one a buy.
            this.isBuy = !biItem.isBuy();
            this.currencyLong = biItem.getCurrencyLong();
            this.takeProfit = biItem.getTakeProfit();
            this.stopLoss = biItem.getStopLoss();
            this.trailingStop = biItem.getTrailingStop();
            this.openQuantity = biItem.getQuantity();
            this.triggerType = "MARK_PRICE";
            this.isHedge = biItem.isHedge();
            this.tpPrice = biItem.getTakeProfit();
            this.slPrice = biItem.getStopLoss();

        }
    }

    /**
     * Copies another request but shares its position and exchange-info objects instead of cloning
     * them; mark price, PnL figures and the close-order id are not copied and start at their
     * defaults.
     */
    public ClosePositionRequest(ClosePositionRequest biItem) {
        if (biItem != null) {
            this.openPosition = biItem.openPosition;
            this.infoItem = biItem.infoItem;
            this.orderUuid = biItem.getOrderUuid();
            this.symbol = biItem.getSymbol();
            this.quantity = Math.abs(biItem.getQuantity());
            // The linked position's limit wins, and the source's limit is used only when that is 0
            // or no position is linked, e.g. a position limit of 0 and a source limit of 101.5
            // gives 101.5.
            if (this.openPosition != null) {
                this.limit = this.openPosition.getLimit();
            }
            if (this.limit == 0) {
                this.limit = biItem.getLimit();
            }
            this.exchange = biItem.getExchange();
            this.orderType = biItem.getOrderType();
            this.tradingMarket = biItem.getTradingMarket();
            this.type = biItem.getType();
            this.leverage = biItem.getLeverage();
            this.isIsolated = biItem.isIsolated();
            // Copied as is, not inverted again, since the source already carries the closing side
            // rather than the position's side.
            this.isBuy = biItem.isBuy();
            this.currencyLong = biItem.getCurrencyLong();
            this.takeProfit = biItem.getTakeProfit();
            this.stopLoss = biItem.getStopLoss();
            this.trailingStop = biItem.getTrailingStop();
            this.openQuantity = biItem.getOpenQuantity();
            this.triggerType = biItem.getTriggerType();
            this.isHedge = biItem.isHedge();

            // Reset from the source's take profit and stop loss, not from its own tpPrice and
            // slPrice.
            this.tpPrice = biItem.getTakeProfit();
            this.slPrice = biItem.getStopLoss();
        }
    }

    public double getUnrealisedRoePcnt() {
        return unrealisedRoePcnt;
    }

    public boolean isBuy(){
        return isBuy;
    }

    public boolean isHedge() {
        return isHedge;
    }

    public boolean isIsolated() {
        return isIsolated;
    }

    /**
     * Matching ignores case; a null or unrecognised order type makes both this and
     * isMarketOrderType return false.
     */
    public boolean isLimitOrderType() {
        return orderType != null && (orderType.equalsIgnoreCase("LIMIT") ||
        orderType.equalsIgnoreCase("STOP_LOSS_LIMIT") ||
        orderType.equalsIgnoreCase("TAKE_PROFIT_LIMIT"));
    }

    /**
     * MARKET, STOP_LOSS and TAKE_PROFIT count as market types, so the conditional types without a
     * limit fall here.
     */
    public boolean isMarketOrderType() {
        return orderType != null && (orderType.equalsIgnoreCase("MARKET") ||
                orderType.equalsIgnoreCase("STOP_LOSS") ||
                orderType.equalsIgnoreCase("TAKE_PROFIT"));
    }

    public void setClosePositionEstimatedPrice(double closePositionEstimatedPrice) {
        this.closePositionEstimatedPrice = closePositionEstimatedPrice;
    }

    public void setLimit(double limit) {
        this.limit = limit;
    }

    public void setMainCoinFiatRate(double mainCoinFiatRate) {
        this.mainCoinFiatRate = mainCoinFiatRate;
    }

    public void setMainCoinSymbol(String mainCoinSymbol) {
        this.mainCoinSymbol = mainCoinSymbol;
    }

    public void setMarkPrice(double markPrice) {
        this.markPrice = markPrice;
    }

    public void setOpenPosition(OpenPositionResponse openPos) {
        this.openPosition = openPos;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    /**
     * Kept apart from quantity; it starts at 0 and no constructor sets it.
     */
    public void setQuantityRemaining(double quantityRemaining) {
        this.quantityRemaining = quantityRemaining;
    }

    public void setStopLoss(double stopLoss) {
        this.stopLoss = stopLoss;
    }

    public void setTakeProfit(double takeProfit) {
        this.takeProfit = takeProfit;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public void setUnrealisedPnl(double unrealisedPnl) {
        this.unrealisedPnl = unrealisedPnl;
    }

    public void setUnrealisedPnlDecimals(int unrealisedPnlDecimals) {
        this.unrealisedPnlDecimals = unrealisedPnlDecimals;
    }

    public void setUnrealisedRoePcnt(double roe) {
        this.unrealisedRoePcnt = roe;
    }

    public double getClosePositionEstimatedPrice() {
        return closePositionEstimatedPrice;
    }

    public String getCurrencyLong() {
        return currencyLong;
    }

    public String getExchange() {
        return exchange;
    }

    public ExchangeInfoItem getInfoItem() {
        return infoItem;
    }

    public String getLeverage() {
        return leverage;
    }

    public double getLimit() {
        return limit;
    }

    public double getMainCoinFiatRate() {
        return mainCoinFiatRate;
    }

    public String getMainCoinSymbol() {
        return mainCoinSymbol;
    }

    public double getMarkPrice() {
        return markPrice;
    }

    public double getOpenQuantity() {
        return openQuantity;
    }

    public String getOrderType() {
        return orderType;
    }

    public String getOrderUuid() {
        return orderUuid;
    }

    /** The client order id of the last order sent to close the position. */
    public String getCloseOrderId() {
        return closeOrderId;
    }

    public void setCloseOrderId(String closeOrderId) {
        this.closeOrderId = closeOrderId;
    }

    public double getQuantity() {
        return quantity;
    }

    public double getQuantityRemaining() {
        return quantityRemaining;
    }

    /**
     * Delegates to the linked position at the given price; with no position linked it returns 0.0.
     */
    public double getOpenValueAt(double price) {
        if (openPosition != null) {
            return openPosition.getOpenValueAt(price);
        } else {
            return 0.0;
        }
    }

    public double getStopLoss() {
        return stopLoss;
    }

    /**
     * Picks the price that arms a conditional close, ignoring case: stopLoss for STOP_LOSS and
     * STOP_LOSS_LIMIT, takeProfit for TAKE_PROFIT and TAKE_PROFIT_LIMIT. MARKET, LIMIT, any other
     * type or null gives 0.0.
     */
    public double getActiveTriggerPrice() {
        if (orderType != null) {
            if (orderType.equalsIgnoreCase("STOP_LOSS_LIMIT") || orderType.equalsIgnoreCase("STOP_LOSS")) {
                return stopLoss;
            } else if (orderType.equalsIgnoreCase("TAKE_PROFIT_LIMIT") || orderType.equalsIgnoreCase("TAKE_PROFIT")) {
                return takeProfit;
            }
        }
        return 0.0;
    }

    public String getSymbol() {
        return symbol;
    }

    public double getTakeProfit() {
        return takeProfit;
    }

    public String getTradingMarket() {
        return tradingMarket;
    }

    public double getTrailingStop() {
        return trailingStop;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public String getType() {
        return type;
    }

    /**
     * Same delegation as getOpenValueAt but for the mark value, again 0.0 when no position is
     * linked.
     */
    public double getMarkValueAt(double price) {
        if (openPosition != null) {
            return openPosition.getMarkValueAt(price);
        } else {
            return 0.0;
        }
    }

    public double getUnrealisedPnl() {
        return unrealisedPnl;
    }

    public int getUnrealisedPnlDecimals() {
        return unrealisedPnlDecimals;
    }
}
