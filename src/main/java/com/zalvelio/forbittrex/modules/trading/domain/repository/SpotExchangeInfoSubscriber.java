/*
 * Handles the spot exchange-info response and fans out to the follow-up requests.
 * fetchSpotExchangeInfo records the spot request-weight limit once, rebuilds the repository's spot
 * item map with items tagged EXCHANGE and links each item to a USDC market. It then starts three
 * requests on the same repository: signed isolated-margin pairs, coin-margined futures and
 * USD-margined futures, each handled by its own subscriber that holds this instance. A null or
 * symbol-less response instead emits the current item map with a GenericError. onError retries the
 * whole fetch once, guarded by the repository's retry flag.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import app.orders2.StringUtils;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCExchangeInfoResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import settings.AppSettings2;

import java.util.ArrayList;
import java.util.Map;

import rx.Subscriber;

class SpotExchangeInfoSubscriber extends Subscriber {
    final ExchangeInfoOnSubscribe exchangeInfoOnSubscribe;
    /**
     * The subscriber passed in by ExchangeInfoOnSubscribe; the follow-up subscribers report
     * results and errors to it through this field.
     */
    final Subscriber subscriber;
    /**
     * Chosen by ExchangeInfoOnSubscribe from settings and reused here, so every follow-up request
     * targets the same testnet or live environment.
     */
    final boolean isTestnet;

    SpotExchangeInfoSubscriber(ExchangeInfoOnSubscribe exchangeInfoOnSubscribe, Subscriber subscriber, boolean isTestnet) {
        this.exchangeInfoOnSubscribe = exchangeInfoOnSubscribe;
        this.subscriber = subscriber;
        this.isTestnet = isTestnet;
    }

    public void fetchSpotExchangeInfo(BNCExchangeInfoResponse exchangeInfoResponse) {
        if (exchangeInfoResponse != null && exchangeInfoResponse.getSymbols() != null) {
            // connected makes this a one-time step: the first positive REQUEST_WEIGHT limit is
            // stored in defaultWindowMs and later responses skip the scan. Any exception while
            // reading the limits is swallowed.
            if (!exchangeInfoOnSubscribe.repository.connected) {
                try {
                    if (exchangeInfoResponse.getRateLimits() != null && !exchangeInfoResponse.getRateLimits().isEmpty()) {
                        for (BNCExchangeInfoResponse.RateLimitInfo rateLimitInfo : (ArrayList<BNCExchangeInfoResponse.RateLimitInfo>) exchangeInfoResponse.getRateLimits()) {
                            if (rateLimitInfo.getRateLimitType().equalsIgnoreCase("REQUEST_WEIGHT")) {
                                int weight = rateLimitInfo.getLimit();
                                if (weight > 0) {
                                    exchangeInfoOnSubscribe.repository.defaultWindowMs = weight;
                                    exchangeInfoOnSubscribe.repository.connected = true;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            // Cleared before rebuilding so markets missing from this response disappear.
            OrdersRepository.getExchangeInfoItems(exchangeInfoOnSubscribe.repository).clear();
            for (BNCExchangeInfoResponse.ExchangeInfo exchangeInfo : (ArrayList<BNCExchangeInfoResponse.ExchangeInfo>) exchangeInfoResponse.getSymbols()) {
                String status = exchangeInfo.getStatus();
                if (status != null && status.equalsIgnoreCase("trading")) {
                    ExchangeInfoItem exchangeInfoItem = new ExchangeInfoItem();
                    String tradingMarket = exchangeInfo.getQuoteAsset();
                    String market = exchangeInfo.getBaseAsset();
                    exchangeInfoItem.setTradingMarket(tradingMarket);
                    exchangeInfoItem.setMarket(market);
                    exchangeInfoItem.setSymbol(exchangeInfo.getSymbol());
                    exchangeInfoItem.setCoinIcon(market != null ? market.toLowerCase() : "");
                    exchangeInfoItem.setPrettyTradingMarket(tradingMarket);
                    exchangeInfoItem.setPrettyMarket(market);
                    exchangeInfoItem.setAllowedDecimals(exchangeInfo.getQuantityPrecision());
                    exchangeInfoItem.setAllowedPriceDecimals(exchangeInfo.getPricePrecision());
                    exchangeInfoItem.setTickSize(exchangeInfo.getTickSize());
                    exchangeInfoItem.setMinTrade(exchangeInfo.getMinQty());
                    exchangeInfoItem.setMinPrice(exchangeInfo.getMinPrice());
                    exchangeInfoItem.setLotSize(exchangeInfo.getLotSize());
                    exchangeInfoItem.setTrailingStopPercIncrBIPs(exchangeInfo.getTrailingStopPercIncrBIPs());
                    exchangeInfoItem.setMarginTradingAllowed(exchangeInfo.isMarginTradingAllowed());
                    // Set to false for every spot item; the isolated-margin pairs request only
                    // starts after this loop.
                    exchangeInfoItem.setIsoMarginTradingAllowed(false);
                    exchangeInfoItem.setQuoteCurrency(exchangeInfo.getQuoteAsset());
                    exchangeInfoItem.setBaseCurrency(exchangeInfo.getBaseAsset());
                    // TRAILING_STOP and OCO are appended to the list taken from the response, and
                    // the item then holds that list. A null list stays null and gets neither.
                    ArrayList<String> orderTypes = exchangeInfo.getOrderTypes();
                    exchangeInfoItem.setTrailingStopAvailable(exchangeInfo.isTrailingStopAvailable());
                    if (orderTypes != null && exchangeInfo.isTrailingStopAvailable()) {
                        orderTypes.add("TRAILING_STOP");
                    }
                    if (orderTypes != null && exchangeInfo.isOcoAllowed()) {
                        orderTypes.add("OCO");
                    }
                    exchangeInfoItem.setOrderTypes(orderTypes);
                    String prettySymbol = AppSettings2.getInstance(OrdersRepository.getContext(exchangeInfoOnSubscribe.repository)).getPrettySymbol(market);
                    // Falls back to the upper-cased first letter of the base asset, e.g. eth gives
                    // E, when settings have no pretty symbol.
                    if ((prettySymbol == null || prettySymbol.isEmpty()) && !market.isEmpty()) {
                        prettySymbol = market.substring(0, 1).toUpperCase();
                    }

                    exchangeInfoItem.setMarketPrettySymbol(prettySymbol);
                    String tradingPrettySymbol = AppSettings2.getInstance(OrdersRepository.getContext(exchangeInfoOnSubscribe.repository)).getPrettySymbol(tradingMarket);
                    if ((tradingPrettySymbol == null || tradingPrettySymbol.isEmpty()) && !tradingMarket.isEmpty()) {
                        tradingPrettySymbol = tradingMarket.substring(0, 1).toUpperCase();
                    }

                    exchangeInfoItem.setTradingMarketPrettySymbol(tradingPrettySymbol);
                    exchangeInfoItem.setTradingMode("EXCHANGE");
                    exchangeInfoItem.setCurrencyName(CurrenciesRepository.getInstance(OrdersRepository.getContext(exchangeInfoOnSubscribe.repository)).getCurrencyName(market));
                    // The key is rebuilt from the base and quote assets, e.g. ETH and BTC give
                    // ETHBTC, while the item's own symbol field comes from the response.
                    String symbol = exchangeInfo.getBaseAsset() + exchangeInfo.getQuoteAsset();
                    if (StringUtils.getBaseAsset(symbol) != null) {
                        // The settings map links the getBaseAsset result to the symbol. The USDC
                        // lookup below reads this map, and this class only puts into it.
                        OrdersRepository.getSettings(exchangeInfoOnSubscribe.repository).put(StringUtils.getBaseAsset(symbol), symbol);
                    }
                    OrdersRepository.updateExchangeInfo(exchangeInfoOnSubscribe.repository, symbol, exchangeInfoItem, "EXCHANGE");
                }
            }

            // link every market to its USDC counterpart
            for (Object entryObject : OrdersRepository.getExchangeInfoItems(exchangeInfoOnSubscribe.repository).entrySet()) {
                Map.Entry pair = (Map.Entry) entryObject;
                ExchangeInfoItem item = (ExchangeInfoItem) pair.getValue();
                // Self-link when the quote currency passes isQuoteCurrencyValid. Otherwise the
                // quote prefix plus USDC is looked up in the settings map, which gives null if no
                // such market was stored.
                if (item.isQuoteCurrencyValid()) {
                    item.setFiatQuoteSymbol(item.getSymbol());
                    continue;
                }
                String usdcKey = StringUtils.getQuotePrefix(item.getQuoteCurrency()) + "USDC";
                item.setFiatQuoteSymbol((String) OrdersRepository.getSettings(exchangeInfoOnSubscribe.repository).get(usdcKey));
            }

            String apiKey = AppSettings2.getInstance(OrdersRepository.getContext(exchangeInfoOnSubscribe.repository)).getApiKey();
            String apiSecret = AppSettings2.getInstance(OrdersRepository.getContext(exchangeInfoOnSubscribe.repository)).getApiSecret();
            // The timestamp is the current time in milliseconds plus the getLastUpdateTime value,
            // e.g. 1000 plus -200 gives 800; recvWindow is fixed at 30000.
            String query = String.format("recvWindow=30000&timestamp=%1$s",
                    String.valueOf(System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(exchangeInfoOnSubscribe.repository)));
            // The query string exactly as sent is what gets signed with the API secret, so any
            // change to it must happen before this call.
            String signature = OrdersRepository.signHmacSha256(query, apiSecret);
            String isolatedPairsUrl = new StringBuilder()
                    .append(isTestnet ? "https://testnet.binance.vision/sapi/v1/margin/isolated/allPairs"
                    : "https://api.binance.com/sapi/v1/margin/isolated/allPairs").append("?").append(query)
                    .append("&signature=").append(signature).toString();
            // Each follow-up subscriber receives this instance to reach the repository and the
            // downstream subscriber, and the testnet flag picks each endpoint.
            OrdersRepository.getIsolatedMarginPairs(exchangeInfoOnSubscribe.repository, apiKey, isolatedPairsUrl, exchangeInfoOnSubscribe.useCache)
                    .subscribe(new MarginIsoExchangeInfoSubscriber(this));
            String coinMUrl = isTestnet ? "https://testnet.binancefuture.com/dapi/v1/exchangeInfo"
                    : "https://dapi.binance.com/dapi/v1/exchangeInfo";
            OrdersRepository.getCoinMExchangeInfo(exchangeInfoOnSubscribe.repository, coinMUrl, exchangeInfoOnSubscribe.useCache)
                    .subscribe(new CoinMExchangeInfoSubscriber(this));
            String futuresUrl = isTestnet ? "https://testnet.binancefuture.com/fapi/v1/exchangeInfo"
                    : "https://fapi.binance.com/fapi/v1/exchangeInfo";
            OrdersRepository.getFuturesExchangeInfo(exchangeInfoOnSubscribe.repository, futuresUrl, exchangeInfoOnSubscribe.useCache)
                    .subscribe(new FuturesExchangeInfoSubscriber(this));
        } else {
            // Missing data is reported inside the pair rather than through onError, together with
            // whatever items the map already holds, and the stream then completes.
            GenericError error = new GenericError();
            subscriber.onNext(new Pair<>(OrdersRepository.getExchangeInfoItems(exchangeInfoOnSubscribe.repository), error));
            subscriber.onCompleted();
        }
    }

    @Override
    public void onError(Throwable e) {
        // retry once before passing the error on
        if (!OrdersRepository.isRetryDone(exchangeInfoOnSubscribe.repository)) {
            OrdersRepository.setRetryDone(exchangeInfoOnSubscribe.repository, true);
            exchangeInfoOnSubscribe.fetchExchangeInfo(subscriber);
        } else {
            subscriber.onError(e);
        }
    }

    @Override
    public void onNext(Object o) {
        fetchSpotExchangeInfo((BNCExchangeInfoResponse) o);
    }

    @Override
    public void onCompleted() {
    }
}
