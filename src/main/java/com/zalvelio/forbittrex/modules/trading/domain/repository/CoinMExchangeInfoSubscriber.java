/*
 * Turns a coin-margined futures exchange-info response into ExchangeInfoItem entries tagged
 * FUT_COIN_M. SpotExchangeInfoSubscriber subscribes it after the spot response is handled, and it
 * reaches the shared repository, its context and the downstream subscriber through that spot
 * subscriber's fields. onNext casts the emitted object and passes it to fetchCoinMExchangeInfo,
 * which clears the repository's coin-M collection and stores one item for each contract whose
 * contract status is trading. This class emits nothing downstream on success; onError forwards the
 * error to the downstream subscriber and then completes it.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCExchangeInfoResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import settings.AppSettings2;

import java.util.ArrayList;
import java.util.Date;

import rx.Subscriber;

class CoinMExchangeInfoSubscriber extends Subscriber {
    /**
     * Gives access to the shared OrdersRepository through exchangeInfoOnSubscribe.repository, and
     * to the downstream subscriber that onError reports to.
     */
    final SpotExchangeInfoSubscriber spotSubscriber;

    CoinMExchangeInfoSubscriber(SpotExchangeInfoSubscriber spotSubscriber) {
        this.spotSubscriber = spotSubscriber;
    }

    /**
     * A null response or one without symbols changes nothing, so existing coin-M entries are kept.
     * Otherwise the collection is cleared first, so contracts missing from this response
     * disappear.
     */
    public void fetchCoinMExchangeInfo(BNCExchangeInfoResponse exchangeInfoResponse) {
        if (exchangeInfoResponse != null && exchangeInfoResponse.getSymbols() != null) {
            OrdersRepository.getCoinMExchangeInfo(spotSubscriber.exchangeInfoOnSubscribe.repository).clear();
            for (BNCExchangeInfoResponse.ExchangeInfo exchangeInfo : (ArrayList<BNCExchangeInfoResponse.ExchangeInfo>) exchangeInfoResponse.getSymbols()) {
                String status = exchangeInfo.getContractStatus();
                // Contract status is checked here, not status; contracts with no status or any
                // other value are skipped and so are gone after the clear above.
                if (status != null && status.equalsIgnoreCase("trading")) {
                    ExchangeInfoItem exchangeInfoItem = new ExchangeInfoItem();
                    String tradingMarket = exchangeInfo.getQuoteAsset();
                    String market = exchangeInfo.getBaseAsset();
                    exchangeInfoItem.setTradingMarket(tradingMarket);
                    exchangeInfoItem.setMarket(market);
                    exchangeInfoItem.setSymbol(exchangeInfo.getSymbol());
                    exchangeInfoItem.setPrettyTradingMarket(tradingMarket);
                    exchangeInfoItem.setPrettyMarket(market);
                    // Stays empty unless the suffix is perpetual or parses as an expiry, so both
                    // tags are empty when the symbol is null or its suffix cannot be parsed.
                    String marketTag = "";
                    exchangeInfoItem.setCoinIcon(market != null ? market.toLowerCase() : "");
                    String symbol = exchangeInfo.getSymbol();
                    String marketShortTag;
                    if (symbol != null) {
                        // Only a symbol with exactly one underscore yields a suffix. With none or
                        // several, expiryCode is empty, symbolAux is the bare base asset, and the
                        // empty code goes to the date parse below.
                        String[] symbolParts = symbol.split("_");
                        String expiryCode;
                        if (symbolParts.length == 2) {
                            expiryCode = symbolParts[1];
                            // keep only month and day of a yyMMdd suffix
                            if (expiryCode != null && expiryCode.length() == 6) {
                                // A six-character suffix keeps its last four characters, e.g.
                                // 123456 becomes 3456; any other length, such as the four letters
                                // of PERP, is left as is.
                                expiryCode = expiryCode.substring(expiryCode.length() - 4);
                            }
                        } else {
                            expiryCode = "";
                        }

                        // Worked example: base asset ABC with suffix PERP gives symbolAux
                        // ABC(PERP); an empty code adds no parentheses.
                        String expiry = !expiryCode.isEmpty() ? "(" + expiryCode + ")" : "";
                        exchangeInfoItem.setSymbolAux(exchangeInfoItem.getMarket() + expiry);
                        // The comparison ignores case, and only perpetual contracts get a short
                        // tag that differs from the long one.
                        if (expiryCode.equalsIgnoreCase("perp")) {
                            marketTag = "(Perpetual)";
                            marketShortTag = "(Perp.)";
                        } else {
                            try {
                                // Parses the possibly trimmed suffix with the repository's day
                                // format and reformats it with its month-day format. On any
                                // exception the stack trace is printed and marketTag stays empty.
                                Date expiryDate = OrdersRepository.getDayFormat(spotSubscriber.exchangeInfoOnSubscribe.repository).parse(expiryCode);
                                marketTag = "(" + OrdersRepository.getMonthDayFormat(spotSubscriber.exchangeInfoOnSubscribe.repository).format(expiryDate) + ")";
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            marketShortTag = marketTag;
                        }
                    } else {
                        marketShortTag = marketTag;
                    }

                    exchangeInfoItem.setMarketTag(marketTag);
                    exchangeInfoItem.setMarketShortTag(marketShortTag);
                    exchangeInfoItem.setAllowedDecimals(exchangeInfo.getQuantityPrecision());
                    exchangeInfoItem.setAllowedPriceDecimals(exchangeInfo.getPricePrecision());
                    exchangeInfoItem.setTickSize(exchangeInfo.getTickSize());
                    exchangeInfoItem.setMinTrade(exchangeInfo.getMinQty());
                    exchangeInfoItem.setMinPrice(exchangeInfo.getMinPrice());
                    exchangeInfoItem.setLotSize(exchangeInfo.getLotSize());
                    exchangeInfoItem.setTrailingStopPercIncrBIPs(exchangeInfo.getTrailingStopPercIncrBIPs());
                    exchangeInfoItem.setSymbol(exchangeInfo.getSymbol());
                    exchangeInfoItem.setPair(exchangeInfo.getPair());
                    exchangeInfoItem.setMarginTradingAllowed(exchangeInfo.isMarginTradingAllowed());
                    exchangeInfoItem.setQuoteCurrency(exchangeInfo.getQuoteAsset());
                    exchangeInfoItem.setBaseCurrency(exchangeInfo.getBaseAsset());
                    exchangeInfoItem.setSettleCurrency(exchangeInfo.getMarginAsset());
                    // If settings hold no pretty symbol for the base asset, the upper-cased first
                    // letter is used, e.g. ada gives A.
                    String prettySymbol = AppSettings2.getInstance(OrdersRepository.getContext(spotSubscriber.exchangeInfoOnSubscribe.repository)).getPrettySymbol(market);
                    if ((prettySymbol == null || prettySymbol.isEmpty()) && !market.isEmpty()) {
                        prettySymbol = market.substring(0, 1).toUpperCase();
                    }

                    exchangeInfoItem.setMarketPrettySymbol(prettySymbol);
                    String tradingPrettySymbol = AppSettings2.getInstance(OrdersRepository.getContext(spotSubscriber.exchangeInfoOnSubscribe.repository)).getPrettySymbol(tradingMarket);
                    if ((tradingPrettySymbol == null || tradingPrettySymbol.isEmpty()) && !tradingMarket.isEmpty()) {
                        tradingPrettySymbol = tradingMarket.substring(0, 1).toUpperCase();
                    }

                    exchangeInfoItem.setTradingMarketPrettySymbol(tradingPrettySymbol);
                    exchangeInfoItem.setTradingMode("FUT_COIN_M");
                    exchangeInfoItem.setCurrencyName(CurrenciesRepository.getInstance(OrdersRepository.getContext(spotSubscriber.exchangeInfoOnSubscribe.repository)).getCurrencyName(market));
                    ArrayList<String> orderTypes = new ArrayList<>();
                    // Types outside the mapping below pass through unchanged, e.g. LIMIT stays
                    // LIMIT, and TRAILING_STOP_MARKET is not renamed here as it is for USD-M
                    // futures. A null list leaves the item with an empty list.
                    if (exchangeInfo.getOrderTypes() != null) {
                        // map futures order types to the app's order types
                        for (String orderType : (ArrayList<String>) exchangeInfo.getOrderTypes()) {
                            if (orderType.equalsIgnoreCase("TAKE_PROFIT_MARKET")) {
                                orderType = "TAKE_PROFIT";
                            } else if (orderType.equalsIgnoreCase("TAKE_PROFIT")) {
                                orderType = "TAKE_PROFIT_LIMIT";
                            } else if (orderType.equalsIgnoreCase("STOP_MARKET")) {
                                orderType = "STOP_LOSS";
                            } else if (orderType.equalsIgnoreCase("STOP")) {
                                orderType = "STOP_LOSS_LIMIT";
                            }

                            orderTypes.add(orderType);
                        }
                    }

                    exchangeInfoItem.setTrailingStopAvailable(exchangeInfo.isTrailingStopAvailable());
                    exchangeInfoItem.setOrderTypes(orderTypes);
                    String contractVal = String.valueOf(exchangeInfo.getContractSize());
                    exchangeInfoItem.setContractVal(contractVal);
                    // Keyed by the full exchange symbol, suffix included, together with the
                    // FUT_COIN_M mode.
                    OrdersRepository.updateExchangeInfo(spotSubscriber.exchangeInfoOnSubscribe.repository, symbol, exchangeInfoItem, "FUT_COIN_M");
                }
            }
        }
    }

    /**
     * Passes the failure downstream and then also calls onCompleted on the same subscriber.
     */
    public void onError(Throwable e) {
        spotSubscriber.subscriber.onError(e);
        spotSubscriber.subscriber.onCompleted();
    }

    public void onNext(Object o) {
        fetchCoinMExchangeInfo((BNCExchangeInfoResponse) o);
    }

    /**
     * Completion of this stream triggers nothing; the downstream subscriber is completed by the
     * other exchange-info subscribers or by onError.
     */
    public void onCompleted() {
    }
}
