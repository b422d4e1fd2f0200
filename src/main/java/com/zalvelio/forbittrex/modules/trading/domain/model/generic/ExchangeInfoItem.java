/*
 * Describes one tradable instrument for the trading screens: its symbol and currencies, price and
 * amount precision, order limits, contract and futures details, and the order types and subtypes
 * it supports. Callers fill an item through setters. The getters then derive display and lookup
 * values from shared flags: isInverse, isQuanto and settleCurrency decide which currency is
 * quoted, traded, settled or used as the amount unit, and titleIsSymbol picks the title.
 * tradingMode selects futures or exchange behaviour and is joined to the symbol and fiat symbols
 * to form lookup keys. copyFrom fills this item from another with fresh collections, while clone
 * gives a shallow copy that shares them.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSubType;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.orders2.OrderEnums;
import app.orders2.ResourceStrings;
import app.orders2.StringUtils;

/**
 * Cloneable is what lets the inherited Object.clone used by clone below copy this item instead of
 * throwing CloneNotSupportedException.
 */
public class ExchangeInfoItem implements Cloneable {
    /**
     * When true, and quoteQuantoCurrency is non-empty, getEffectiveQuoteCurrency reports
     * quoteQuantoCurrency instead of quoteCurrency, but only if isInverse is false.
     */
    boolean isQuanto;
    double maxMktOrderQty;
    double maxOrderQty;
    String quoteQuantoCurrency;
    // ATENCION! Si añades campos a esta clase deberás actualizar el mètodo copyFrom
    String tradingMarket;
    String market;
    int allowedDecimals;
    int allowedPriceDecimals;
    int allowedPriceDecimalsTick;
    double allowedAmountLot;
    String minTrade;
    String minPrice;
    String minUnits;
    double lotSize;
    String pairName;
    ArrayList<String> buyLeverage = new ArrayList<>();
    ArrayList<String> sellLeverage = new ArrayList<>();
    double maxLeverage;
    double tickSize;
    private boolean isMarginTradingAllowed;
    private boolean isIsoMarginTradingAllowed;
    ArrayList<String> orderTypes = new ArrayList<>();
    ArrayList<KTOrderType> newOrderTypes = new ArrayList<>();
    /**
     * Maps each order type to its available subtypes. A missing key means none: getOrderSubTypes
     * then returns null, getOrderSubTypeNames an empty list and getFirstOrderSubType null.
     */
    HashMap<OrderEnums.OrderType, ArrayList<KTOrderSubType>> newOrderSubTypes = new HashMap<>();
    boolean trailingStopAvailable;
    /**
     * Step stored in hundredths of a percent, as getTrailingStopPerc scales it by 0.0001 and then
     * 100, so the default 10 gives 0.1.
     */
    int trailingStopPercIncrBIPs = 10;
    String instrumentId;
    String contractVal;
    String contractCurrency;
    double contractSize;
    /**
     * Checked before isQuanto in every currency getter. When set, the trade and fallback settle
     * currency become baseCurrency and the unit label becomes quoteCurrency.
     */
    boolean isInverse;
    boolean isInverseFutures;
    String pair,
            symbol,
            settleCurrency,
            quoteCurrency,
            baseCurrency;
    long expireDate;
    double takerFee;
    String prettyTradingMarket;
    String prettyMarket;
    String marketTag;
    String marketShortTag;
    String currencyName;
    String coinIcon = "";
    boolean isFavorite = false;
    String rootSymbol;
    double maintMargin;
    double fundingRate;
    String fundingDate;
    long fundingDateTS;
    double multiplier;
    double markPrice;
    double askPrice;
    double bidPrice;
    double lastPrice;
    double underlyingToPositionMultiplier;
    /**
     * When set, getTitle shows symbol and getTradingMarketLabel returns an empty string; otherwise
     * they show prettyMarket and prettyTradingMarket.
     */
    boolean titleIsSymbol;
    boolean showSettleCurrencyIcon;
    /**
     * Checked first by getUnitLabel, so it overrides the currency-based unit label whatever
     * isInverse says.
     */
    boolean unitsAreContracts = false;
    String underlying = "";
    boolean isInversePerpetual;
    boolean isUSDTPerpetual;
    double minAmount;
    double quotePrecision;
    String marketPrettySymbol;
    String tradingMarketPrettySymbol;
    /**
     * Compared case-insensitively with EXCHANGE, MARGIN, FUTURES, FUT_USDC and FUT_COIN_M, and
     * appended to the symbol and fiat keys. Two items with the same symbol in different modes
     * therefore get different keys and are not the same instrument for isSameInstrument.
     */
    String tradingMode = "EXCHANGE";
    String symbolAux;
    String fiatQuoteSymbol;
    String fiatBaseSymbol;
    String fiatExchangeSymbol;
    boolean fiatQuoteSymbolInverted;
    boolean fiatBaseSymbolInverted;
    boolean fiatExchangeSymbolInverted;
    /**
     * Stored as a negative; isAvailableInExchange inverts it, so the default false means the item
     * is available.
     */
    boolean notAvailableInExchange;
    boolean notAvailableForScalping;

    /**
     * Sets the same defaults as the field initializers: empty strings, zero numbers, fresh empty
     * collections, a trailing step of 10 and tradingMode EXCHANGE, so a new item counts as
     * exchange mode. isQuanto, isInverse, the perpetual and inverse futures flags, titleIsSymbol,
     * showSettleCurrencyIcon and expireDate are not assigned and keep Java's false or 0.
     */
    public ExchangeInfoItem() {
        this.tradingMarket = "";
        this.market = "";
        this.allowedDecimals = 0;
        this.allowedPriceDecimals = 0;
        this.allowedPriceDecimalsTick = 0;
        this.allowedAmountLot = 0;
        this.minTrade = "";
        this.minPrice = "";
        this.minUnits = "";
        this.lotSize = 0;
        this.pairName = "";
        this.buyLeverage = new ArrayList<>();
        this.sellLeverage = new ArrayList<>();
        this.maxLeverage = 0;
        this.tickSize = 0;
        this.isMarginTradingAllowed = false;
        this.isIsoMarginTradingAllowed = false;
        this.orderTypes = new ArrayList<>();
        this.newOrderTypes = new ArrayList<>();
        this.newOrderSubTypes = new HashMap<>();
        this.trailingStopAvailable = false;
        this.trailingStopPercIncrBIPs = 10;
        this.instrumentId = "";
        this.contractVal = "";
        this.contractSize = 0;
        this.contractCurrency = "";
        this.pair = "";
        this.symbol = "";
        this.settleCurrency = "";
        this.quoteCurrency = "";
        this.baseCurrency = "";
        this.takerFee = 0;
        this.prettyTradingMarket = "";
        this.prettyMarket = "";
        this.marketTag = "";
        this.marketShortTag = "";
        this.currencyName = "";
        this.coinIcon = "";
        this.isFavorite = false;
        this.rootSymbol = "";
        this.maintMargin = 0;
        this.fundingRate = 0;
        this.fundingDate = "";
        this.fundingDateTS = 0;
        this.multiplier = 0;
        this.markPrice = 0;
        this.askPrice = 0;
        this.bidPrice = 0;
        this.lastPrice = 0;
        this.underlyingToPositionMultiplier = 0;
        this.unitsAreContracts = false;
        this.underlying = "";
        this.minAmount = 0;
        this.quotePrecision = 0;
        this.maxOrderQty = 0;
        this.maxMktOrderQty = 0;
        this.marketPrettySymbol = "";
        this.tradingMarketPrettySymbol = "";
        this.tradingMode = "EXCHANGE";
        this.symbolAux = "";
        this.fiatQuoteSymbol = "";
        this.fiatBaseSymbol = "";
        this.fiatExchangeSymbol = "";
        this.fiatQuoteSymbolInverted = false;
        this.fiatBaseSymbolInverted = false;
        this.fiatExchangeSymbolInverted = false;
        this.notAvailableInExchange = false;
        this.quoteQuantoCurrency = "";
        this.notAvailableForScalping = false;
    }

    public String getMarketShortTag() {
        return marketShortTag;
    }

    public void setAllowedPriceDecimals(int allowedPriceDecimals) {
        this.allowedPriceDecimals = allowedPriceDecimals;
    }

    public String getMarketTag() {
        return marketTag;
    }

    public void setAskPrice(double askPrice) {
        this.askPrice = askPrice;
    }

    public String getTitle() {
        return isTitleIsSymbol() ? symbol : prettyMarket;
    }

    public void setBaseCurrency(String baseCurrency) {
        this.baseCurrency = baseCurrency;
    }

    public double getMaxMktOrderQty() {
        return maxMktOrderQty;
    }

    public void setBidPrice(double bidPrice) {
        this.bidPrice = bidPrice;
    }

    public double getMaxOrderQty() {
        return maxOrderQty;
    }

    public void setCoinIcon(String coinIcon) {
        this.coinIcon = coinIcon;
    }

    public String getMinPrice() {
        return minPrice;
    }

    public void setContractVal(String contractVal) {
        this.contractVal = contractVal;
    }

    public String getMinTrade() {
        return minTrade;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    /**
     * Returns the map's own list, so a caller that edits it changes this item. The result is null
     * when orderType has no entry, and the raw ArrayList type leaves element casts to the caller.
     */
    public ArrayList getOrderSubTypes(OrderEnums.OrderType orderType) {
        return newOrderSubTypes.get(orderType);
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    /**
     * Returns the live list, not a copy; setNewOrderTypes refills this same instance, so an
     * earlier reference sees the new contents.
     */
    public ArrayList getNewOrderTypes() {
        return newOrderTypes;
    }

    public void setFiatBaseSymbol(String fiatBaseSymbol) {
        this.fiatBaseSymbol = fiatBaseSymbol;
    }

    /**
     * Looks up by orderType.getType(), the enum key newOrderSubTypes uses, and copies only the
     * names into a new list. Changing that list never touches this item.
     */
    public ArrayList getOrderSubTypeNames(KTOrderType orderType) {
        ArrayList subTypeNames = new ArrayList();
        // The guard means a null map, a missing entry and an empty list all give an empty result
        // rather than null.
        if (newOrderSubTypes != null) {
            ArrayList<KTOrderSubType> list = newOrderSubTypes.get(orderType.getType());
            if (list != null && !list.isEmpty()) {
                for (KTOrderSubType item : list) {
                    subTypeNames.add(item.getName());
                }
            }
        }
        return subTypeNames;
    }

    public void setFiatBaseSymbolInverted(boolean fiatBaseSymbolInverted) {
        this.fiatBaseSymbolInverted = fiatBaseSymbolInverted;
    }

    public ArrayList getOrderTypes() {
        return orderTypes;
    }

    public void setFiatExchangeSymbol(String fiatExchangeSymbol) {
        this.fiatExchangeSymbol = fiatExchangeSymbol;
    }

    /**
     * Keeps the order of newOrderTypes; the result is a new list and is empty when there are no
     * types.
     */
    public ArrayList getNewOrderTypeNames() {
        ArrayList orderTypeNames = new ArrayList();
        if (newOrderTypes != null) {
            for (KTOrderType item : newOrderTypes) {
                orderTypeNames.add(item.getName());
            }
        }
        return orderTypeNames;
    }

    public void setFiatExchangeSymbolInverted(boolean fiatExchangeSymbolInverted) {
        this.fiatExchangeSymbolInverted = fiatExchangeSymbolInverted;
    }

    public String getPrettyMarket() {
        return prettyMarket;
    }

    public void setFiatQuoteSymbol(String fiatQuoteSymbol) {
        this.fiatQuoteSymbol = fiatQuoteSymbol;
    }

    public String getPrettyTradingMarket() {
        return prettyTradingMarket;
    }

    public void setFiatQuoteSymbolInverted(boolean fiatQuoteSymbolInverted) {
        this.fiatQuoteSymbolInverted = fiatQuoteSymbolInverted;
    }

    /**
     * isInverse wins over isQuanto, so an inverse quanto item still reports quoteCurrency.
     * Example: not inverse, isQuanto true, quoteQuantoCurrency "BTC" and quoteCurrency "USD" gives
     * "BTC"; with quoteQuantoCurrency empty it gives "USD".
     */
    public String getEffectiveQuoteCurrency() {
        if (isInverse)
            return quoteCurrency;
        else if (isQuanto && StringUtils.isNotEmpty(quoteQuantoCurrency)) {
            return quoteQuantoCurrency;
        } else
            return quoteCurrency;
    }

    public void setIsoMarginTradingAllowed(boolean isIsoMarginTradingAllowed) {
        this.isIsoMarginTradingAllowed = isIsoMarginTradingAllowed;
    }

    public String getQuoteCurrency() {
        return quoteCurrency;
    }

    public void setLastPrice(double lastPrice) {
        this.lastPrice = lastPrice;
    }

    public String getSettleCurrency() {
        return settleCurrency;
    }

    public void setSettleCurrency(String settleCurrency) {
        this.settleCurrency = settleCurrency;
    }

    public void setLotSize(double lotSize) {
        this.lotSize = lotSize;
    }

    /**
     * A non-empty settleCurrency is returned upper-cased, so "usdt" gives "USDT" whatever
     * isInverse is. Otherwise it falls back to base for inverse items and quote for the rest, and
     * these fallbacks are returned as stored, without upper-casing.
     */
    public String getSettleOrTradeCurrency() {
        if (StringUtils.isNotEmpty(settleCurrency))
            return settleCurrency.toUpperCase();
        if (isInverse)
            return baseCurrency;
        else
            return quoteCurrency;
    }

    public void setMarginTradingAllowed(boolean isMarginTradingAllowed) {
        this.isMarginTradingAllowed = isMarginTradingAllowed;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public String getSymbolAux() {
        return symbolAux;
    }

    public void setMarketPrettySymbol(String marketPrettySymbol) {
        this.marketPrettySymbol = marketPrettySymbol;
    }

    public double getTickSize() {
        return tickSize;
    }

    public void setMarketShortTag(String marketShortTag) {
        this.marketShortTag = marketShortTag;
    }

    /**
     * Delegates, so the displayed and effective quote currency always agree.
     */
    public String getDisplayQuoteCurrency() {
        return getEffectiveQuoteCurrency();
    }

    public void setMarketTag(String marketTag) {
        this.marketTag = marketTag;
    }

    public String getTradingMarket() {
        return tradingMarket;
    }

    public void setMaxMktOrderQty(double maxMktOrderQty) {
        this.maxMktOrderQty = maxMktOrderQty;
    }

    public String getTradingMarketPrettySymbol() {
        return tradingMarketPrettySymbol;
    }

    public void setMaxOrderQty(double maxOrderQty) {
        this.maxOrderQty = maxOrderQty;
    }

    public String getTradingMarketLabel() {
        if (this.isTitleIsSymbol()) {
            return "";
        } else {
            return prettyTradingMarket;
        }
    }

    public void setMinPrice(String minPrice) {
        this.minPrice = minPrice;
    }

    public String getTradingMode() {
        return tradingMode;
    }

    public void setMinTrade(String minTrade) {
        this.minTrade = minTrade;
    }

    /**
     * Matches when the argument's symbol and tradingMode are non-empty and equal this item's
     * ignoring case. A null or empty value on the argument side gives false, and a null on this
     * side also gives false because equalsIgnoreCase(null) is false. Any exception becomes false.
     * Example: "btcusdc" in "exchange" matches "BTCUSDC" in "EXCHANGE", but the same symbol in
     * FUTURES does not.
     */
    public boolean isSameInstrument(ExchangeInfoItem item) {
        try {
            if (item == null) {
                return false;
            } else if (item.getSymbol() == null || item.getSymbol().isEmpty() || item.getTradingMode() == null || item.getTradingMode().isEmpty()) {
                return false;
            } else if (!item.getSymbol().equalsIgnoreCase(symbol)) {
                return false;
            } else if (!item.getTradingMode().equalsIgnoreCase(tradingMode)) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Contract units take priority and give the localized short contracts label. Otherwise inverse
     * items count amounts in quoteCurrency and all others in baseCurrency, the reverse of
     * getTradeCurrency.
     */
    public String getUnitLabel() {
        if (unitsAreContracts)
            return ResourceStrings.localizedString(R.string.contracts_short);
        if (isInverse)
            return quoteCurrency;
        return baseCurrency;
    }

    /**
     * Empties and refills the existing map rather than replacing it, storing the passed lists
     * themselves as values. The casts are unchecked at compile time: a key that is not an
     * OrderEnums.OrderType throws ClassCastException partway through, and a null argument throws
     * after the clear, leaving the map empty.
     */
    public void setNewOrderSubTypes(HashMap orderSubTypes) {
        this.newOrderSubTypes.clear();
        Iterator it = orderSubTypes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            this.newOrderSubTypes.put((OrderEnums.OrderType) pair.getKey(), (ArrayList<KTOrderSubType>) pair.getValue());
        }
    }

    public double getAllowedAmountLot() {
        return allowedAmountLot;
    }

    /**
     * Overwrites this item's fields with orig's and returns this for chaining; a null orig leaves
     * everything unchanged. The lists and the subtype map are new containers, so adding or
     * removing entries on one item does not affect the other, though their elements are shared.
     */
    public ExchangeInfoItem copyFrom(ExchangeInfoItem orig) {
        if (orig != null) {
            this.tradingMarket = orig.tradingMarket;
            this.market = orig.market;
            this.allowedDecimals = orig.allowedDecimals;
            this.allowedPriceDecimals = orig.allowedPriceDecimals;
            this.allowedPriceDecimalsTick = orig.allowedPriceDecimalsTick;
            this.allowedAmountLot = orig.allowedAmountLot;
            this.minTrade = orig.minTrade;
            this.minPrice = orig.minPrice;
            this.minUnits = orig.minUnits;
            this.lotSize = orig.lotSize;
            this.pairName = orig.pairName;
            this.buyLeverage = new ArrayList<>();
            this.buyLeverage.addAll(orig.buyLeverage);
            this.sellLeverage = new ArrayList<>();
            this.sellLeverage.addAll(orig.sellLeverage);
            this.maxLeverage = orig.maxLeverage;
            this.tickSize = orig.tickSize;
            this.isMarginTradingAllowed = orig.isMarginTradingAllowed;
            this.isIsoMarginTradingAllowed = orig.isIsoMarginTradingAllowed;
            this.orderTypes = new ArrayList<>();
            this.orderTypes.addAll(orig.orderTypes);
            this.newOrderTypes = new ArrayList<>();
            this.newOrderTypes.addAll(orig.newOrderTypes);
            // putAll copies only the entries, so each subtype list value is the same instance in
            // both items.
            this.newOrderSubTypes = new HashMap<>();
            this.newOrderSubTypes.putAll(orig.newOrderSubTypes);
            this.trailingStopAvailable = orig.trailingStopAvailable;
            this.trailingStopPercIncrBIPs = orig.trailingStopPercIncrBIPs;
            this.instrumentId = orig.instrumentId;
            this.contractVal = orig.contractVal;
            this.contractSize = orig.contractSize;
            this.isInverse = orig.isInverse;
            this.pair = orig.pair;
            this.symbol = orig.symbol;
            this.expireDate = orig.expireDate;
            this.settleCurrency = orig.settleCurrency;
            this.quoteCurrency = orig.quoteCurrency;
            this.baseCurrency = orig.baseCurrency;
            this.takerFee = orig.takerFee;
            this.prettyTradingMarket = orig.prettyTradingMarket;
            this.prettyMarket = orig.prettyMarket;
            this.marketTag = orig.marketTag;
            this.marketShortTag = orig.marketShortTag;
            this.currencyName = orig.currencyName;
            this.coinIcon = orig.coinIcon;
            this.isFavorite = orig.isFavorite;
            this.isQuanto = orig.isQuanto;
            this.rootSymbol = orig.rootSymbol;
            this.maintMargin = orig.maintMargin;
            this.fundingRate = orig.fundingRate;
            this.fundingDate = orig.fundingDate;
            this.multiplier = orig.multiplier;
            this.markPrice = orig.markPrice;
            this.askPrice = orig.askPrice;
            this.bidPrice = orig.bidPrice;
            this.lastPrice = orig.lastPrice;
            this.underlyingToPositionMultiplier = orig.underlyingToPositionMultiplier;
            this.titleIsSymbol = orig.titleIsSymbol;
            this.showSettleCurrencyIcon = orig.showSettleCurrencyIcon;
            this.underlying = orig.underlying;
            this.minAmount = orig.minAmount;
            this.isInversePerpetual = orig.isInversePerpetual;
            this.isUSDTPerpetual = orig.isUSDTPerpetual;
            this.isInverseFutures = orig.isInverseFutures;
            this.marketPrettySymbol = orig.marketPrettySymbol;
            this.tradingMarketPrettySymbol = orig.tradingMarketPrettySymbol;
            this.tradingMode = orig.tradingMode;
            this.symbolAux = orig.symbolAux;
            this.fiatQuoteSymbol = orig.fiatQuoteSymbol;
            this.fiatBaseSymbol = orig.fiatBaseSymbol;
            this.fiatExchangeSymbol = orig.fiatExchangeSymbol;
            this.quoteQuantoCurrency = orig.quoteQuantoCurrency;
            this.maxMktOrderQty = orig.maxMktOrderQty;
            this.maxOrderQty = orig.maxOrderQty;
            this.contractCurrency = orig.contractCurrency;
            this.fundingDateTS = orig.fundingDateTS;
            this.quotePrecision = orig.quotePrecision;
            this.fiatQuoteSymbolInverted = orig.fiatQuoteSymbolInverted;
            this.fiatBaseSymbolInverted = orig.fiatBaseSymbolInverted;
            this.fiatExchangeSymbolInverted = orig.fiatExchangeSymbolInverted;
            this.notAvailableInExchange = orig.notAvailableInExchange;
            this.notAvailableForScalping = orig.notAvailableForScalping;
            this.unitsAreContracts = orig.unitsAreContracts;
        }
        return this;
    }

    /**
     * Clears and refills the existing list so references from getNewOrderTypes follow the change.
     * If the field is null, clear throws and a new list takes its place; if list is null, addAll
     * throws, the exception is dropped and the list is left empty.
     */
    public void setNewOrderTypes(ArrayList list) {
        try {
            newOrderTypes.clear();
        } catch (Exception e) {
            newOrderTypes = new ArrayList<>();
        }
        try {
            newOrderTypes.addAll(list);
        } catch (Exception e) {
        }
    }

    public int getAllowedDecimals() {
        return allowedDecimals;
    }

    /**
     * Plain negation of notAvailableInExchange, offered alongside its direct getter.
     */
    public boolean isAvailableInExchange() {
        return !notAvailableInExchange;
    }

    public void setNotAvailableInExchange(boolean notAvailableInExchange) {
        this.notAvailableInExchange = notAvailableInExchange;
    }

    /**
     * Object.clone copies fields shallowly, so the returned item shares its lists and subtype map
     * with this one, unlike copyFrom. Mutating a collection on either object is visible on both.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public int getAllowedPriceDecimals() {
        return allowedPriceDecimals;
    }

    public double getMultiplier() {
        return multiplier;
    }

    public void setTakerFee(double takerFee) {
        this.takerFee = takerFee;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    /**
     * Stores the caller's list itself, with null accepted; later changes to that list show through
     * getOrderTypes and are carried over by copyFrom.
     */
    public void setOrderTypes(ArrayList orderTypes) {
        this.orderTypes = orderTypes;
    }

    /**
     * Inverse items trade in baseCurrency; all others, quanto or not, trade in quoteCurrency.
     * Unlike getSettleOrTradeCurrency it ignores settleCurrency.
     */
    public String getTradeCurrency() {
        if (isInverse)
            return baseCurrency;
        else if (isQuanto)
            return quoteCurrency;
        else
            return quoteCurrency;
    }

    public boolean isFiatExchangeSymbolInverted() {
        return fiatExchangeSymbolInverted;
    }

    public void setPair(String pair) {
        this.pair = pair;
    }

    public String getBaseCurrency() {
        return baseCurrency;
    }

    public boolean isFiatQuoteSymbolInverted() {
        return fiatQuoteSymbolInverted;
    }

    public void setPrettyMarket(String prettyMarket) {
        this.prettyMarket = prettyMarket;
    }

    public String getCoinIcon() {
        return coinIcon;
    }

    /**
     * Only the three futures modes count, compared ignoring case; EXCHANGE and MARGIN do not, and
     * a null mode gives false instead of throwing.
     */
    public boolean isFutures() {
        return tradingMode != null && (tradingMode.equalsIgnoreCase("FUTURES")
                        || tradingMode.equalsIgnoreCase("FUT_USDC")
                        || tradingMode.equalsIgnoreCase("FUT_COIN_M"));
    }

    public void setPrettyTradingMarket(String prettyTradingMarket) {
        this.prettyTradingMarket = prettyTradingMarket;
    }

    public String getContractCurrency() {
        return contractCurrency;
    }

    public boolean hasSymbol() {
        return symbol != null && !symbol.isEmpty();
    }

    public void setQuoteCurrency(String quoteCurrency) {
        this.quoteCurrency = quoteCurrency;
    }

    public double getContractSize() {
        return contractSize;
    }

    public boolean isInverse() {
        return isInverse;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getContractVal() {
        return contractVal;
    }

    public boolean isInverseFutures() {
        return isInverseFutures;
    }

    public void setSymbolAux(String symbolAux) {
        this.symbolAux = symbolAux;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public boolean isInversePerpetual() {
        return isInversePerpetual;
    }

    public void setTickSize(double tickSize) {
        this.tickSize = tickSize;
    }

    /**
     * Gives the first subtype stored for the type, or null when the type has no entry or an empty
     * list. The cast assumes the map holds KTOrderSubType values, as setNewOrderSubTypes casts
     * them.
     */
    public KTOrderSubType getFirstOrderSubType(OrderEnums.OrderType orderType) {
        ArrayList subTypes = getOrderSubTypes(orderType);
        if (subTypes != null && !subTypes.isEmpty()) {
            return (KTOrderSubType) subTypes.get(0);
        }
        return null;
    }

    public boolean isIsoMarginTradingAllowed() {
        return isIsoMarginTradingAllowed;
    }

    public void setTitleIsSymbol(boolean titleIsSymbol) {
        this.titleIsSymbol = titleIsSymbol;
    }

    /**
     * The digit position is found by searching the formatted percentage text for its first '1'.
     * The result depends on what getStringValue produces, and it is -1 when the text has no '1'
     * (for example 20 gives 0.2).
     */
    public int getTrailingStopPercDecimals() {
        // Same scaling as getTrailingStopPerc, so the default 10 gives 0.1, up to double rounding.
        double formatted = (trailingStopPercIncrBIPs * 0.0001 * 100);
        String text = StringUtils.getStringValue(formatted);
        // indexOf counts from 0, so a text such as "0.1" gives 2 and "0.01" gives 3.
        return text.indexOf("1");
    }

    /**
     * Calls getDefaultSymbol, so it throws NullPointerException when tradingMode is null; a null
     * symbol gives false.
     */
    public boolean isDefaultSymbol() {
        return getDefaultSymbol().equalsIgnoreCase(symbol);
    }

    public void setTradingMarket(String tradingMarket) {
        this.tradingMarket = tradingMarket;
    }

    /**
     * Multiplying by 0.0001 turns the step into a fraction and by 100 into a percent: 10 gives 0.1
     * and 25 gives 0.25, up to double rounding.
     */
    public double getTrailingStopPerc() {
        double formatted = (trailingStopPercIncrBIPs * 0.0001 * 100);
        return formatted;
    }

    public boolean isMarginTradingAllowed() {
        return isMarginTradingAllowed;
    }

    public void setTradingMarketPrettySymbol(String tradingMarketPrettySymbol) {
        this.tradingMarketPrettySymbol = tradingMarketPrettySymbol;
    }

    /**
     * Joins with an underscore, so fiatExchangeSymbol "EUR" in EXCHANGE mode gives "EUR_EXCHANGE";
     * a null part becomes the text null under string concatenation.
     */
    public String getFiatExchangeKey() {
        return fiatExchangeSymbol + "_" + tradingMode;
    }

    public boolean isNotAvailableForScalping() {
        return notAvailableForScalping;
    }

    public void setTradingMode(String tradingMode) {
        this.tradingMode = tradingMode;
    }

    public String getFiatExchangeSymbol() {
        return fiatExchangeSymbol;
    }

    public boolean isNotAvailableInExchange() {
        return notAvailableInExchange;
    }

    public void setTrailingStopAvailable(boolean trailingStopAvailable) {
        this.trailingStopAvailable = trailingStopAvailable;
    }

    public String getFiatQuoteKey() {
        return fiatQuoteSymbol + "_" + tradingMode;
    }

    public boolean isQuanto() {
        return isQuanto;
    }

    public void setTrailingStopPercIncrBIPs(int trailingStopPercIncrBIPs) {
        this.trailingStopPercIncrBIPs = trailingStopPercIncrBIPs;
    }

    public String getFiatQuoteSymbol() {
        return fiatQuoteSymbol;
    }

    public boolean isShowSettleCurrencyIcon() {
        return showSettleCurrencyIcon;
    }

    /**
     * True only with two or more TRAILING_STOP subtypes; one subtype or none gives false.
     */
    public boolean hasMultipleTrailingStops() {
        ArrayList<KTOrderSubType> list = newOrderSubTypes.get(OrderEnums.OrderType.TRAILING_STOP);
        return (list != null && list.size() > 1);
    }

    public long getFundingDateTS() {
        return fundingDateTS;
    }

    /**
     * Only EXCHANGE counts, so MARGIN items fail both this check and isFutures; a null mode gives
     * false.
     */
    public boolean isExchangeMode() {
        return tradingMode != null && tradingMode.equalsIgnoreCase("EXCHANGE");
    }

    public double getFundingRate() {
        return fundingRate;
    }

    public boolean isTitleIsSymbol() {
        return titleIsSymbol;
    }

    /**
     * Example: symbol "BTCUSDC" in FUTURES gives "BTCUSDC_FUTURES", so one symbol in two modes
     * gives two distinct keys.
     */
    public String getSymbolKey() {
        return symbol + "_" + tradingMode;
    }

    public boolean isTrailingStopAvailable() {
        return trailingStopAvailable;
    }

    public double getLastPrice() {
        return lastPrice;
    }

    public boolean isUSDTPerpetual() {
        return isUSDTPerpetual;
    }

    public double getLotSize() {
        return lotSize;
    }

    public boolean isUnitsContracts() {
        return unitsAreContracts;
    }

    /**
     * Every mode, listed or not, yields the same symbol. tradingMode must be non-null, because
     * equalsIgnoreCase is called on it before any branch is chosen.
     */
    public String getDefaultSymbol() {
        if (tradingMode.equalsIgnoreCase("EXCHANGE") ||
                tradingMode.equalsIgnoreCase("MARGIN")) {
            return "BTCUSDC";
        } else if (tradingMode.equalsIgnoreCase("FUTURES") ||
                tradingMode.equalsIgnoreCase("FUT_USDC")) {
            return "BTCUSDC";
        } else if (tradingMode.equalsIgnoreCase("FUT_COIN_M")) {
            return "BTCUSDC";
        }
        return "BTCUSDC";
    }

    /**
     * Checks only quoteCurrency, not the effective or quanto quote currency.
     */
    public boolean isQuoteCurrencyValid() {
        return StringUtils.isValidCurrency(quoteCurrency);
    }

    public String getMarket() {
        return market;
    }

    public void setAllowedAmountLot(double allowedAmountLot) {
        this.allowedAmountLot = allowedAmountLot;
    }

    public String getMarketPrettySymbol() {
        return marketPrettySymbol;
    }

    public void setAllowedDecimals(int allowedDecimals) {
        this.allowedDecimals = allowedDecimals;
    }
}
