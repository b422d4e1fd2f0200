/*
 * Turns the USD-margined futures exchange-info response into ExchangeInfoItem entries tagged
 * FUTURES, then delivers the final result downstream. SpotExchangeInfoSubscriber subscribes it,
 * and it works on the repository shared through that subscriber. It records the futures
 * request-weight limit once, clears the futures items, stores the perpetual contracts that are
 * trading and records base-to-symbol links in the positions map. It uses that map to link each
 * futures item to a USDC market, then emits the map from getExchangeInfoItems with a null error
 * and completes the downstream subscriber, even when the response is empty.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import app.orders2.StringUtils;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCExchangeInfoResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import settings.AppSettings2;

import java.util.ArrayList;
import java.util.Map;

import rx.Subscriber;

class FuturesExchangeInfoSubscriber extends Subscriber {

    final SpotExchangeInfoSubscriber spotSubscriber;

    FuturesExchangeInfoSubscriber(SpotExchangeInfoSubscriber spotSubscriber) {
        this.spotSubscriber = spotSubscriber;
    }

    public void fetchFuturesExchangeInfo(BNCExchangeInfoResponse exchangeInfoResponse) {
        if (exchangeInfoResponse != null && exchangeInfoResponse.getSymbols() != null) {
            // futuresFlag makes this a one-time step: once a positive REQUEST_WEIGHT limit is
            // stored, later responses skip the scan. If several such entries exist, the last
            // positive one wins. A zero or negative limit leaves the flag unset, so the next
            // response tries again.
            if (!spotSubscriber.exchangeInfoOnSubscribe.repository.futuresFlag) {
                // Any exception while reading the limits, such as an entry with a null type, is
                // swallowed so that item building below still runs.
                try {
                    if (exchangeInfoResponse.getRateLimits() != null && !exchangeInfoResponse.getRateLimits().isEmpty()) {
                        for (BNCExchangeInfoResponse.RateLimitInfo rateLimitInfo : (ArrayList<BNCExchangeInfoResponse.RateLimitInfo>) exchangeInfoResponse.getRateLimits()) {
                            if (rateLimitInfo.getRateLimitType().equalsIgnoreCase("REQUEST_WEIGHT")) {
                                int weight = rateLimitInfo.getLimit();
                                if (weight > 0) {
                                    // The limit is stored unchanged, e.g. a limit of 2400 puts
                                    // 2400 into futuresWindowMs.
                                    spotSubscriber.exchangeInfoOnSubscribe.repository.futuresWindowMs = weight;
                                    spotSubscriber.exchangeInfoOnSubscribe.repository.futuresFlag = true;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            // Cleared before rebuilding so contracts absent from this response disappear. On a
            // null response or null symbols nothing is cleared, but the emit at the end still
            // runs.
            OrdersRepository.getFuturesItems(spotSubscriber.exchangeInfoOnSubscribe.repository).clear();
            for (BNCExchangeInfoResponse.ExchangeInfo exchangeInfo : (ArrayList<BNCExchangeInfoResponse.ExchangeInfo>) exchangeInfoResponse.getSymbols()) {
                String status = exchangeInfo.getStatus();
                // Checks status here, while the coin-M subscriber checks contract status; entries
                // with no status or any other value are skipped.
                if (status != null && status.equalsIgnoreCase("trading")) {
                    ExchangeInfoItem exchangeInfoItem = new ExchangeInfoItem();
                    String tradingMarket = exchangeInfo.getQuoteAsset();
                    String market = exchangeInfo.getBaseAsset();
                    exchangeInfoItem.setTradingMarket(tradingMarket);
                    exchangeInfoItem.setMarket(market);
                    exchangeInfoItem.setSymbol(exchangeInfo.getSymbol());
                    exchangeInfoItem.setPrettyTradingMarket(tradingMarket);
                    exchangeInfoItem.setPrettyMarket(market);
                    exchangeInfoItem.setCoinIcon(market != null ? market.toLowerCase() : "");
                    exchangeInfoItem.setAllowedDecimals(exchangeInfo.getQuantityPrecision());
                    exchangeInfoItem.setAllowedPriceDecimals(exchangeInfo.getPricePrecision());
                    exchangeInfoItem.setTickSize(exchangeInfo.getTickSize());
                    exchangeInfoItem.setMinTrade(exchangeInfo.getMinQty());
                    exchangeInfoItem.setMinPrice(exchangeInfo.getMinPrice());
                    exchangeInfoItem.setLotSize(exchangeInfo.getLotSize());
                    // Unlike spot and coin-M items, futures items also carry maximum quantities
                    // for limit and market orders.
                    exchangeInfoItem.setMaxOrderQty(exchangeInfo.getMaxQty());
                    exchangeInfoItem.setMaxMktOrderQty(exchangeInfo.getMarketMaxQty());
                    exchangeInfoItem.setTrailingStopPercIncrBIPs(exchangeInfo.getTrailingStopPercIncrBIPs());
                    exchangeInfoItem.setMarginTradingAllowed(exchangeInfo.isMarginTradingAllowed());
                    exchangeInfoItem.setQuoteCurrency(exchangeInfo.getQuoteAsset());
                    exchangeInfoItem.setBaseCurrency(exchangeInfo.getBaseAsset());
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
                    exchangeInfoItem.setTradingMode("FUTURES");
                    exchangeInfoItem.setCurrencyName(CurrenciesRepository.getInstance(OrdersRepository.getContext(spotSubscriber.exchangeInfoOnSubscribe.repository)).getCurrencyName(market));
                    exchangeInfoItem.setTrailingStopAvailable(exchangeInfo.isTrailingStopAvailable());
                    ArrayList<String> orderTypes = new ArrayList<>();
                    // Same mapping as the coin-M subscriber, plus TRAILING_STOP_MARKET to
                    // TRAILING_STOP; anything else, e.g. LIMIT, is kept.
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
                            } else if (orderType.equalsIgnoreCase("TRAILING_STOP_MARKET")) {
                                orderType = "TRAILING_STOP";
                            }

                            orderTypes.add(orderType);
                        }
                    }

                    exchangeInfoItem.setOrderTypes(orderTypes);
                    String symbol = exchangeInfo.getSymbol();
                    String contractType = exchangeInfo.getContractType();
                    // Only perpetual contracts are stored; items for other contract types are
                    // built and then dropped. The comparison ignores case, and a null contract
                    // type counts as not perpetual.
                    if (contractType != null && contractType.equalsIgnoreCase("PERPETUAL")) {
                        String marketCoin = StringUtils.getBaseAsset(symbol);
                        if (marketCoin != null) {
                            // This class only puts into the positions map and never clears it, so
                            // a key keeps the last symbol put for it.
                            OrdersRepository.getPositionsMap(spotSubscriber.exchangeInfoOnSubscribe.repository).put(marketCoin, symbol);
                        }

                        OrdersRepository.updateExchangeInfo(spotSubscriber.exchangeInfoOnSubscribe.repository, symbol, exchangeInfoItem, "FUTURES");
                    }
                }
            }

            // link every market to its USDC counterpart
            for (Object entryObject : OrdersRepository.getFuturesItems(spotSubscriber.exchangeInfoOnSubscribe.repository).entrySet()) {
                Map.Entry pair = (Map.Entry) entryObject;
                ExchangeInfoItem item = (ExchangeInfoItem) pair.getValue();
                // An item whose quote currency passes isQuoteCurrencyValid links to itself.
                // Otherwise the key is its quote prefix plus USDC, looked up in the positions map
                // filled above, and a missing key stores null.
                if (item.isQuoteCurrencyValid()) {
                    item.setFiatQuoteSymbol(item.getSymbol());
                    continue;
                }
                String quoteSymbolPrefix = StringUtils.getQuotePrefix(item.getQuoteCurrency());
                String openOrdersKey = quoteSymbolPrefix + "USDC";
                String usdcMarketCoin = (String) OrdersRepository.getPositionsMap(spotSubscriber.exchangeInfoOnSubscribe.repository).get(openOrdersKey);
                item.setFiatQuoteSymbol(usdcMarketCoin);
            }
        }
        // Runs on every call, including the empty-response case. The payload is the map from
        // getExchangeInfoItems, not the futures items, with null in the error slot.
        spotSubscriber.subscriber.onNext(new Pair<>(OrdersRepository.getExchangeInfoItems(spotSubscriber.exchangeInfoOnSubscribe.repository), null));
        spotSubscriber.subscriber.onCompleted();
    }

    @Override
    public void onError(Throwable e) {
        spotSubscriber.subscriber.onError(e);
        spotSubscriber.subscriber.onCompleted();
    }

    @Override
    public void onNext(Object o) {
        fetchFuturesExchangeInfo((BNCExchangeInfoResponse) o);
    }


    /**
     * Nothing to do here because fetchFuturesExchangeInfo already completes the downstream
     * subscriber.
     */
    @Override
    public void onCompleted() {

    }
}
