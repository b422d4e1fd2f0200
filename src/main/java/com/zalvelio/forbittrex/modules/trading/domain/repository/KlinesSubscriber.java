/*
 * Parses the raw klines rows fetched by KlinesOnSubscribe into ChartHistoryTickerItem objects,
 * each tagged with the symbol and with whether the interval is valid, then emits the sorted list
 * as Pair(list, null).
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ChartHistoryTickerItem;

import java.util.ArrayList;
import java.util.Date;

class KlinesSubscriber extends rx.Subscriber {
    final rx.Subscriber subscriber;
    final String symbol;
    final KlinesOnSubscribe parent;

    KlinesSubscriber(KlinesOnSubscribe parent, rx.Subscriber subscriber, String symbol) {
        this.parent = parent;
        this.subscriber = subscriber;
        this.symbol = symbol;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable throwable) {
        subscriber.onError(throwable);
        subscriber.onCompleted();
    }

    @Override
    public void onNext(Object /* ArrayList<ArrayList<String>> */ response) {
        buildChartHistory((ArrayList<ArrayList<String>>) response);
    }

    public void buildChartHistory(ArrayList<ArrayList<String>> response) {
        if (response != null) {
            ArrayList<ChartHistoryTickerItem> historyList = new ArrayList<ChartHistoryTickerItem>();
            // isValidInterval is evaluated once per response, and the same flag is set on every
            // item.
            boolean validInterval = parent.repository.isValidInterval(parent.interval);
            for (ArrayList<String> candle : response) {
                // Rows with fewer than 11 fields are skipped. Fields 1 to 5 are open, high, low,
                // close and volume, field 6 is the close time in milliseconds and field 7 is the
                // quote volume.
                if (candle.size() >= 11) {
                    ChartHistoryTickerItem item = new ChartHistoryTickerItem();
                    item.setOpen(Double.valueOf(candle.get(1)));
                    item.setHigh(Double.valueOf(candle.get(2)));
                    item.setLow(Double.valueOf(candle.get(3)));
                    item.setClose(Double.valueOf(candle.get(4)));
                    item.setVolume(Double.valueOf(candle.get(5)));
                    // The date is the close time plus 1 ms, so a close time of 59999 gives 60000.
                    item.setDate(new Date(Long.valueOf(candle.get(6)) + 1L));
                    item.setQuoteVolume(Double.valueOf(candle.get(7)));
                    item.setValidInterval(validInterval);
                    item.setSymbol(symbol);
                    historyList.add(item);
                }
            }
            // The emitted order comes from ChartHistoryDateComparator, not from the server's row
            // order.
            java.util.Collections.sort(historyList, parent.repository.new ChartHistoryDateComparator());
            androidx.core.util.Pair data = new androidx.core.util.Pair(historyList, null);
            subscriber.onNext(data);
            subscriber.onCompleted();
        } else {
            // A null response becomes a null error followed by completion.
            subscriber.onError(null);
            subscriber.onCompleted();
        }
    }
}
