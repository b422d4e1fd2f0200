/*
 * Converts the ticker list that TickerSummaryLoader fetches for the "FUTURES" market into
 * MarketSummaryItem rows. It skips any symbol with no exchange info under "FUTURES". Each kept
 * ticker gets names, a tag, a currency name with an optional contract suffix, parsed prices and a
 * prevDay derived from the price change. Its last price and percent change go to PriceCache under
 * the loader's market type. The resulting list is stored in the repository's depth cache for that
 * market type and emitted as Pair(items, null) with onCompleted, while a null list is reported as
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

class FuturesSummaryTickerSubscriber extends Subscriber {
    final TickerSummaryLoader loader;
    final Subscriber subscriber;

    FuturesSummaryTickerSubscriber(TickerSummaryLoader loader, Subscriber subscriber) {
        this.loader = loader;
        this.subscriber = subscriber;
    }

    @Override
    public void onCompleted() {

    }

    /**
     * A failed ticker request is forwarded, and the downstream subscriber is then completed.
     */
    @Override
    public void onError(Throwable e) {
        subscriber.onError(e);
        subscriber.onCompleted();
    }

    @Override
    public void onNext(Object value) {
        buildFuturesSummaries((ArrayList<BNCTickerResponse>) value);
    }

    public void buildFuturesSummaries(ArrayList<BNCTickerResponse> result){
        if (result != null) {
            ArrayList<MarketSummaryItem> items = new ArrayList<>();
            for (BNCTickerResponse i : result) {
                MarketSummaryItem item = new MarketSummaryItem();

                String symbolName = i.getSymbol();

                ExchangeInfoItem infoItem = OrdersRepository.fetchExchangeInfo(loader.repository, symbolName, "FUTURES");
                // A skipped symbol also leaves PriceCache untouched, because the continue comes
                // before the cache writes.
                if(infoItem == null){
                    continue;
                }

                String prettyTradingMarket = infoItem.getTradingMarket();
                String prettyMarket = infoItem.getTradingMarket();
                String market = infoItem.getMarket();
                String marketTag = infoItem.getMarketShortTag();

                // Delivery contracts carry a date suffix after "_"; keep its last four digits
                String contractType = "";
                // A perpetual symbol with no "_" splits into one part, so contractType stays empty
                // and currencyName is just the market. A suffix of any length other than six is
                // kept whole, so "_AB" gives "(AB)".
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
                String currencyName = "" + infoItem.getMarket() + contractType;

                item.setInfoItem(infoItem);
                item.setMarketName(currencyName);
                item.setPrettyTradingMarket(prettyTradingMarket);
                // prettyMarket is read but unused here; the pretty market is set from getMarket,
                // while both trading-market fields use getTradingMarket.
                item.setPrettyMarket(market);
                item.setMarketTag(marketTag);
                item.setSymbol(symbolName);
                item.setHigh(Double.valueOf(i.getHighPrice()));
                item.setLow(Double.valueOf(i.getLowPrice()));
                item.setVolume(Double.valueOf(i.getVolume()));
                item.setLast(Double.valueOf(i.getLastPrice()));
                // Base volume comes from the quote-volume field here, whereas
                // CoinMTickerSubscriber reads getBaseVolume.
                item.setBaseVolume(Double.valueOf(i.getQuoteVolume()));
                item.setTimestamp("");
                // Bid, ask and the open order counts are fixed at zero rather than taken from the
                // ticker.
                item.setBid(0.0);
                item.setAsk(0.0);
                item.setTradingMarket(prettyTradingMarket);
                item.setOpenBuyOrders(0);
                item.setOpenSellOrders(0);
                // prevDay is last minus priceChange, e.g. last 100 and change 5 give 95. An
                // unparseable change leaves it at last.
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
                // The count filter decides only list membership, and PriceCache is still updated
                // for every ticker that has info.
                if (i.getCount() > 1) {
                    items.add(item);
                }

                PriceCache.Companion.setRate(item.getSymbol(), item.getLast(), loader.marketType);
                PriceCache.Companion.setPrice(item.getSymbol(), item.getPriceIncrement(), loader.marketType);
            }

            // This replaces the cached list for the loader's market type, so a cached
            // TickerSummaryLoader call returns exactly this list.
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
