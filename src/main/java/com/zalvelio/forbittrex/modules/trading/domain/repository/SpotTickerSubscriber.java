/*
 * Converts the spot 24-hour ticker list into MarketSummaryItem rows for spot and margin markets.
 * Only symbols with exchange info for the loader's market type are kept. Each row takes bid, ask
 * and open price straight from the ticker. Whether a row joins the emitted list depends on the
 * trade count, on exchange info under "EXCHANGE" and, for margin types, on that info's margin
 * flags. Prices always go to PriceCache under "EXCHANGE", and the list is cached per market type
 * in the depth cache and emitted as Pair(items, null).
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarketSummariesResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;

import java.util.ArrayList;

import app.orders2.PriceCache;

import rx.Subscriber;

class SpotTickerSubscriber extends Subscriber {
    final TickerSummaryLoader loader;
    final Subscriber subscriber;

    SpotTickerSubscriber(TickerSummaryLoader loader, Subscriber subscriber) {
        this.loader = loader;
        this.subscriber = subscriber;
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable e) {
        subscriber.onError(e);
        subscriber.onCompleted();
    }

    @Override
    public void onNext(Object value) {
        buildSpotSummaries((ArrayList<BNCMarketSummariesResponse>) value);
    }

    public void buildSpotSummaries(ArrayList<BNCMarketSummariesResponse> result){
        if (result != null) {
            ArrayList<MarketSummaryItem> items = new ArrayList<>();

            for (BNCMarketSummariesResponse i : result) {
                String symbolName = i.getSymbol();

                // A symbol with no info for this market type is dropped entirely, including its
                // PriceCache writes.
                ExchangeInfoItem infoItem = loader.repository.getExchangeInfo(symbolName, loader.marketType);
                if(infoItem != null){
                    MarketSummaryItem item = new MarketSummaryItem();

                    String prettyTradingMarket = infoItem.getTradingMarket();
                    String currencyName = infoItem.getMarket();

                    item.setInfoItem(infoItem);

                    item.setMarketName(currencyName);
                    item.setPrettyTradingMarket(infoItem.getPrettyTradingMarket());
                    item.setPrettyMarket(infoItem.getPrettyMarket());
                    item.setSymbol(symbolName);
                    item.setHigh(Double.valueOf(i.getHighPrice()));
                    item.setLow(Double.valueOf(i.getLowPrice()));
                    item.setVolume(Double.valueOf(i.getVolume()));
                    item.setLast(Double.valueOf(i.getLastPrice()));
                    item.setBaseVolume(Double.valueOf(i.getQuoteVolume()));
                    item.setTimestamp("");
                    item.setBid(Double.valueOf(i.getBidPrice()));
                    item.setAsk(Double.valueOf(i.getAskPrice()));
                    item.setTradingMarket(prettyTradingMarket);
                    item.setOpenBuyOrders(0);
                    item.setOpenSellOrders(0);
                    // prevDay is the ticker's open price here, not the last price minus the change
                    // as in the futures subscribers.
                    item.setPrevDay(Double.valueOf(i.getOpenPrice()));
                    item.setCreated("");
                    item.setCurrency(currencyName);
                    item.setCurrencyLong(currencyName);
                    item.setFiatValue(0.0);
                    item.setPriceIncrement(Double.valueOf(i.getPriceChangePercent()));

                    if (i.getCount() > 1) {
                        // The info item set above is replaced by the "EXCHANGE" one when it is
                        // found, and a missing one keeps the item out of the list.
                        ExchangeInfoItem tempInfoItem = OrdersRepository.fetchExchangeInfo(loader.repository, i.getSymbol(), "EXCHANGE");
                        if (tempInfoItem != null) {
                            item.setInfoItem(tempInfoItem);

                            // "MARGIN_ISO" lists only symbols with isIsoMarginTradingAllowed, and
                            // "MARGIN" lists only those with isMarginTradingAllowed. Any other
                            // type, including null, lists every item that got this far. For
                            // example, under "MARGIN" a symbol with margin trading off is priced
                            // but not listed.
                            if (loader.marketType != null && loader.marketType.equalsIgnoreCase("MARGIN_ISO")) {
                                if (tempInfoItem.isIsoMarginTradingAllowed()) {
                                    items.add(item);
                                }
                            }
                            else if (loader.marketType != null && loader.marketType.equalsIgnoreCase("MARGIN")) {
                                if (tempInfoItem.isMarginTradingAllowed()) {
                                    items.add(item);
                                }
                            }
                            else {
                                items.add(item);
                            }
                        }
                    }

                    // Rates are keyed by "EXCHANGE" even when the loader runs for a margin type,
                    // so margin and spot entries share one PriceCache key.
                    PriceCache.Companion.setRate(item.getSymbol(), item.getLast(), "EXCHANGE");
                    PriceCache.Companion.setPrice(item.getSymbol(), item.getPriceIncrement(), "EXCHANGE");
                }
            }
            // Overwrites the cached list for the loader's market type, which may be null here.
            OrdersRepository.getDepthCache(loader.repository).put(loader.marketType, items);
            subscriber.onNext(new Pair(items, null));
            subscriber.onCompleted();
        } else {
            subscriber.onError(null);
            subscriber.onCompleted();
        }
    }
}
