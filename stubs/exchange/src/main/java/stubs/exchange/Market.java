/*
 * Computes every market-data view from the in-memory book and its trade list alone. Figures the
 * exchange draws from wider sources come from that one book here: the index price is its last
 * trade and the mark price is the mid of its best bid and ask. The exchange instead takes its
 * index from spot prices on several venues and derives its mark price from that index.
 */
package stubs.exchange;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.exchange.Exchange.Book;
import stubs.exchange.Exchange.Trade;

import static stubs.exchange.Exchange.ZERO;

/**
 * Stands in for the exchange's market-data views, computed from a book and its trades: depth, 24hr
 * ticker, book ticker, klines and the futures mark price; shared by the REST answers and the streams.
 */
final class Market {
    static final long DAY = 86_400_000L;
    static final Map<String, Long> INTERVALS = new LinkedHashMap<>();

    static {
        long s = 1000, m = 60 * s, h = 60 * m, d = 24 * h;
        // The month code is a fixed 30 days here, so its buckets fall on multiples of 30 days from
        // the epoch. The exchange's monthly candles open on the first day of each calendar month.
        for (Object[] i : new Object[][]{{"1s", s}, {"1m", m}, {"3m", 3 * m}, {"5m", 5 * m}, {"15m", 15 * m}, {"30m", 30 * m}, {"1h", h},
                {"2h", 2 * h}, {"4h", 4 * h}, {"6h", 6 * h}, {"8h", 8 * h}, {"12h", 12 * h}, {"1d", d}, {"3d", 3 * d}, {"1w", 7 * d}, {"1M", 30 * d}}) {
            INTERVALS.put((String) i[0], (Long) i[1]);
        }
    }

    private Market() {
    }

    /** A decimal as the exchange writes it: a string with eight places. */
    static String n(BigDecimal v) {
        return (v == null ? ZERO : v).setScale(8, RoundingMode.HALF_EVEN).toPlainString();
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static List<List<String>> levels(Map<BigDecimal, BigDecimal> m) {
        List<List<String>> l = new ArrayList<>();
        for (Map.Entry<BigDecimal, BigDecimal> e : m.entrySet()) l.add(List.of(n(e.getKey()), n(e.getValue())));
        return l;
    }

    static Map<String, Object> depth(Book b, int limit) {
        Map<String, Object> m = obj("lastUpdateId", b.updateId);
        if (!b.sym.market.equals(Exchange.SPOT)) {
            long now = Exchange.now();
            m.put("E", now);
            m.put("T", now);
        }
        m.put("bids", levels(b.levels(true, limit)));
        m.put("asks", levels(b.levels(false, limit)));
        return m;
    }

    static Map<String, Object> bookTicker(Book b) {
        BigDecimal bid = b.best(true), ask = b.best(false);
        Map<String, Object> m = obj("symbol", b.sym.symbol, "bidPrice", n(bid), "bidQty", n(bid == null ? ZERO : b.levelQty(true, bid)),
                "askPrice", n(ask), "askQty", n(ask == null ? ZERO : b.levelQty(false, ask)));
        if (!b.sym.market.equals(Exchange.SPOT)) m.put("time", Exchange.now());
        if (b.sym.inverse()) m.put("pair", b.sym.pair);
        return m;
    }

    /** The rolling 24 hour statistics of a symbol's trades, with the best bid and ask. */
    static Map<String, Object> ticker(Book b) {
        long now = Exchange.now(), from = now - DAY;
        BigDecimal open = null, high = ZERO, low = ZERO, vol = ZERO, quoteVol = ZERO, prev = ZERO, last = ZERO, lastQty = ZERO;
        long first = -1, lastId = -1, count = 0;
        for (Trade t : b.trades) {
            if (t.time < from) {
                prev = t.price;
                continue;
            }
            if (open == null) {
                open = t.price;
                high = low = t.price;
                first = t.id;
            }
            high = high.max(t.price);
            low = low.min(t.price);
            vol = vol.add(t.qty);
            quoteVol = quoteVol.add(t.qty.multiply(t.price));
            lastId = t.id;
            count++;
        }
        if (!b.trades.isEmpty()) {
            last = b.trades.get(b.trades.size() - 1).price;
            lastQty = b.trades.get(b.trades.size() - 1).qty;
        }
        if (open == null) open = high = low = last;
        BigDecimal change = last.subtract(open);
        BigDecimal pct = open.signum() == 0 ? ZERO : change.multiply(BigDecimal.valueOf(100)).divide(open, 3, RoundingMode.HALF_EVEN);
        BigDecimal wavg = vol.signum() == 0 ? last : quoteVol.divide(vol, 8, RoundingMode.HALF_EVEN);
        BigDecimal bid = b.best(true), ask = b.best(false);
        Map<String, Object> m = obj("symbol", b.sym.symbol, "priceChange", n(change), "priceChangePercent", pct.toPlainString(),
                "weightedAvgPrice", n(wavg), "prevClosePrice", n(prev), "lastPrice", n(last), "lastQty", n(lastQty),
                "bidPrice", n(bid), "bidQty", n(bid == null ? ZERO : b.levelQty(true, bid)),
                "askPrice", n(ask), "askQty", n(ask == null ? ZERO : b.levelQty(false, ask)),
                "openPrice", n(open), "highPrice", n(high), "lowPrice", n(low), "volume", n(vol), "quoteVolume", n(quoteVol),
                "openTime", from, "closeTime", now, "firstId", first, "lastId", lastId, "count", count);
        if (b.sym.inverse()) {
            m.put("pair", b.sym.pair);
            m.put("volume", n(vol));
            m.put("baseVolume", n(b.sym.contractSize.multiply(vol).divide(wavg.signum() == 0 ? Exchange.ONE : wavg, 8, RoundingMode.HALF_EVEN)));
            m.remove("quoteVolume");
        }
        return m;
    }

    static long interval(String code) {
        Long iv = INTERVALS.get(code);
        if (iv == null) throw Exchange.bad(-1120, "Invalid interval.");
        return iv;
    }

    /** Candles of the given interval built from the trades; buckets without trades carry the last close. */
    static List<List<Object>> klines(Book b, long iv, Long start, Long end, int limit) {
        List<List<Object>> out = new ArrayList<>();
        if (b.trades.isEmpty()) return out;
        long firstBucket = b.trades.get(0).time / iv * iv;
        long last = (end != null ? end : Exchange.now()) / iv * iv, first;
        if (start != null) {
            first = Math.max(start / iv * iv, firstBucket);
            last = Math.min(last, first + (limit - 1) * iv);
        } else {
            first = Math.max(last - (limit - 1) * iv, firstBucket);
        }
        int i = 0;
        BigDecimal close = null;
        while (i < b.trades.size() && b.trades.get(i).time < first) close = b.trades.get(i++).price;
        for (long t = first; t <= last; t += iv) {
            BigDecimal o = null, h = null, l = null, v = ZERO, q = ZERO, tv = ZERO, tq = ZERO;
            long count = 0;
            for (; i < b.trades.size() && b.trades.get(i).time < t + iv; i++) {
                Trade tr = b.trades.get(i);
                if (o == null) o = h = l = tr.price;
                h = h.max(tr.price);
                l = l.min(tr.price);
                v = v.add(tr.qty);
                q = q.add(tr.qty.multiply(tr.price));
                if (!tr.buyerMaker) {
                    tv = tv.add(tr.qty);
                    tq = tq.add(tr.qty.multiply(tr.price));
                }
                close = tr.price;
                count++;
            }
            if (close == null) continue;
            if (o == null) o = h = l = close;
            out.add(List.of(t, n(o), n(h), n(l), n(close), n(v), t + iv - 1, n(q), count, n(tv), n(tq), "0"));
        }
        return out;
    }

    /** Mark price (mid of the best bid and ask), index price (last trade) and the funding rate they give. */
    static Map<String, Object> premium(Book b) {
        long now = Exchange.now(), eight = 8 * 3_600_000L;
        BigDecimal mark = b.mark(), index = b.price();
        BigDecimal premium = index.signum() == 0 ? ZERO : mark.subtract(index).divide(index, 8, RoundingMode.HALF_EVEN);
        BigDecimal clamp = new BigDecimal("0.0005"), interest = new BigDecimal("0.0001");
        BigDecimal rate = premium.add(interest.subtract(premium).max(clamp.negate()).min(clamp));
        Map<String, Object> m = obj("symbol", b.sym.symbol, "markPrice", n(mark), "indexPrice", n(index), "estimatedSettlePrice", n(index),
                "lastFundingRate", n(rate), "interestRate", n(interest), "nextFundingTime", (now / eight + 1) * eight, "time", now);
        if (b.sym.inverse()) m.put("pair", b.sym.pair);
        return m;
    }
}
