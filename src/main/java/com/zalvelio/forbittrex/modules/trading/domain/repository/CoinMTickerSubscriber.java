/*
 * Turns the 24-hour tickers of coin-margined contracts into MarketSummaryItem rows and passes them
 * to the wrapped subscriber as Pair(items, null), followed by onCompleted. For each ticker it
 * looks up exchange info under "FUT_COIN_M" to fill in names and tags. It then parses the prices
 * and writes the last price and percent change into PriceCache under the loader's market type. The
 * finished list replaces the loader's market-type entry in the repository's depth cache, which
 * TickerSummaryLoader serves when asked to use the cache. A null list reaches downstream as
 * onError(null) then onCompleted.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCTickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;

import java.util.ArrayList;

import app.orders2.PriceCache;

import rx.Subscriber;

class CoinMTickerSubscriber extends Subscriber {
    final TickerSummaryLoader loader;
    final Subscriber subscriber;

    CoinMTickerSubscriber(TickerSummaryLoader loader, Subscriber subscriber) {
        this.loader = loader;
        this.subscriber = subscriber;
    }

    /**
     * Left empty because the downstream subscriber is completed from buildCoinMSummaries or
     * onError instead.
     */
    @Override
    public void onCompleted() {

    }

    /**
     * A failed ticker request is passed on, and the downstream subscriber is then completed as
     * well.
     */
    @Override
    public void onError(Throwable e) {
        subscriber.onError(e);
        subscriber.onCompleted();
    }

    @Override
    public void onNext(Object value) {
        buildCoinMSummaries((ArrayList<BNCTickerResponse>) value);
    }

    public void buildCoinMSummaries(ArrayList<BNCTickerResponse> result){
        if (result != null) {
            ArrayList<MarketSummaryItem> items = new ArrayList<>();
            for (BNCTickerResponse i : result) {
                MarketSummaryItem item = new MarketSummaryItem();
                String symbolName = i.getSymbol();

                // A ticker with no exchange info is still kept, but with empty currency and
                // trading-market names and no info item. FuturesSummaryTickerSubscriber skips such
                // tickers instead.
                ExchangeInfoItem infoItem = OrdersRepository.fetchExchangeInfo(loader.repository, symbolName, "FUT_COIN_M");

                String currencyName = "";
                String prettyTradingMarket = "";
                if (infoItem != null) {
                    item.setInfoItem(infoItem);

                    prettyTradingMarket = infoItem.getTradingMarket();
                    // Delivery contracts carry a date suffix after "_"; keep its last four digits
                    String contractType = "";
                    // For "ABCUSD_123456" the split gives two parts, and "123456" has six
                    // characters and becomes "3456", so currencyName is the market plus "(3456)".
                    // A symbol without "_" gets no suffix.
                    String[] splitMarketName = symbolName.split("_");
                    if (splitMarketName.length == 2) {
                        contractType = splitMarketName[1];
                        if (contractType != null && contractType.length() == 6) {
                            contractType = contractType.substring(contractType.length() - 4);
                        }
                    }
                    if (!contractType.isEmpty()) {
                        contractType = "(" + contractType + ")";
                    }
                    currencyName = "" + infoItem.getMarket() + contractType;
                    String prettyMarket = infoItem.getTradingMarket();
                    String market = infoItem.getMarket();
                    String marketTag = infoItem.getMarketShortTag();

                    item.setPrettyTradingMarket(prettyMarket);
                    item.setPrettyMarket(market);
                    item.setMarketTag(marketTag);
                }

                // A parse failure in this block stops the remaining setters here, so the item
                // stays partly filled but is still handled below.
                try {
                    item.setMarketName(currencyName);
                    item.setSymbol(symbolName);
                    item.setHigh(Double.valueOf(i.getHighPrice()));
                    item.setLow(Double.valueOf(i.getLowPrice()));
                    item.setVolume(Double.valueOf(i.getVolume()));
                    item.setLast(Double.valueOf(i.getLastPrice()));
                    item.setBaseVolume(Double.valueOf(i.getBaseVolume()));
                    item.setTimestamp("");
                    item.setBid(0.0);
                    item.setAsk(0.0);
                    item.setTradingMarket(prettyTradingMarket);
                    item.setOpenBuyOrders(0);
                    item.setOpenSellOrders(0);
                    item.setInstrumentId(i.getSymbol());
                } catch (Exception e) {
                }

                // prevDay is the last price minus the reported change, and an unparseable change
                // leaves it at the last price. The last price itself is parsed outside the try.
                double tempPrevDay = Double.valueOf(i.getLastPrice());
                try {
                    tempPrevDay -= Double.valueOf(i.getPriceChange());
                } catch (Exception ignored) {
                }
                item.setPrevDay(tempPrevDay);

                item.setCreated("");
                item.setCurrency(currencyName);
                item.setCurrencyLong(currencyName);
                item.setFiatValue(0.0);
                item.setPriceIncrement(Double.valueOf(i.getPriceChangePercent()));
                // Only tickers with a count above 1 enter the list, yet every ticker still updates
                // PriceCache below.
                if (i.getCount() > 1) {
                    items.add(item);
                }

                PriceCache.Companion.setRate(item.getSymbol(), item.getLast(), loader.marketType);
                PriceCache.Companion.setPrice(item.getSymbol(), item.getPriceIncrement(), loader.marketType);
            }

            // This overwrites the cached list for this market type, so the next cached read
            // returns exactly these items.
            OrdersRepository.getDepthCache(loader.repository).put(loader.marketType, items);
            subscriber.onNext(new Pair(items, null));
            subscriber.onCompleted();
        }
        else {
            subscriber.onError(null);
            subscriber.onCompleted();
        }
    }
}
