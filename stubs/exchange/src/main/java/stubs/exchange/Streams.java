/*
 * Connections join the shared conns set when their socket opens and leave it on close or error.
 * The engine's Events callbacks (market, order, balances, config) then send each change to the
 * connections that match it. A market connection matches by its market and by the symbol before
 * the @ in a stream name. A user connection matches by the account and wallet of its listen key,
 * which is looked up in the engine again on each event.
 */
package stubs.exchange;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.ServerUpgradeRequest;
import org.eclipse.jetty.websocket.server.ServerUpgradeResponse;

import stubs.exchange.Exchange.Account;
import stubs.exchange.Exchange.Bal;
import stubs.exchange.Exchange.Book;
import stubs.exchange.Exchange.Fill;
import stubs.exchange.Exchange.Listen;
import stubs.exchange.Exchange.Order;
import stubs.exchange.Exchange.Position;
import stubs.exchange.Exchange.Sym;
import stubs.exchange.Exchange.Touch;
import stubs.exchange.Exchange.Trade;

import static stubs.exchange.Exchange.COINM;
import static stubs.exchange.Exchange.SPOT;
import static stubs.exchange.Exchange.USDM;
import static stubs.exchange.Exchange.ZERO;
import static stubs.exchange.Market.n;
import static stubs.exchange.Market.obj;

/**
 * Stands in for the exchange's websocket streams: market streams by host (/ws/<stream>,
 * /stream?streams=a/b, SUBSCRIBE/UNSUBSCRIBE frames) and user-data streams (/ws/<listenKey>). Events
 * are pushed when the engine's state changes; a new market subscription first gets the current state.
 */
public final class Streams implements Exchange.Events {
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    /** One websocket connection and the streams it follows. */
    public final class Conn implements Session.Listener.AutoDemanding {
        final String market, listenKey;
        final boolean combined;
        final Set<String> streams = ConcurrentHashMap.newKeySet();
        volatile Session session;

        Conn(String market, boolean combined, String listenKey, Collection<String> names) {
            this.market = market;
            this.combined = combined;
            this.listenKey = listenKey;
            for (String s : names) if (!s.isEmpty()) streams.add(s);
        }

        @Override
        public void onWebSocketOpen(Session s) {
            session = s;
            conns.add(this);
            if (listenKey == null) for (String name : streams) snapshot(this, name);
        }

        @Override
        public void onWebSocketText(String text) {
            JsonObject j;
            try {
                j = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                send(null, obj("code", 3, "msg", "Invalid JSON"));
                return;
            }
            String method = j.has("method") ? j.get("method").getAsString() : "";
            JsonElement id = j.get("id");
            List<String> params = new ArrayList<>();
            if (j.has("params")) for (JsonElement e : j.getAsJsonArray("params")) params.add(e.getAsString());
            switch (method) {
                case "SUBSCRIBE" -> {
                    streams.addAll(params);
                    send(null, obj("result", null, "id", id));
                    for (String name : params) snapshot(this, name);
                }
                case "UNSUBSCRIBE" -> {
                    params.forEach(streams::remove);
                    send(null, obj("result", null, "id", id));
                }
                case "LIST_SUBSCRIPTIONS" -> send(null, obj("result", new ArrayList<>(streams), "id", id));
                default -> send(null, obj("code", 2, "msg", "Invalid request: unknown method", "id", id));
            }
        }

        @Override
        public void onWebSocketClose(int code, String reason) {
            conns.remove(this);
        }

        @Override
        public void onWebSocketError(Throwable t) {
            conns.remove(this);
        }

        void send(String stream, Object data) {
            Session s = session;
            if (s == null || !s.isOpen()) return;
            Object body = combined && stream != null ? obj("stream", stream, "data", data) : data;
            s.sendText(gson.toJson(body), Callback.NOOP);
        }
    }

    /** Makes the endpoint of an upgrade request: the host names the market, the path the streams or the listen key. */
    Object create(ServerUpgradeRequest req, ServerUpgradeResponse res, org.eclipse.jetty.util.Callback cb) {
        String host = req.getHttpURI().getHost() == null ? "" : req.getHttpURI().getHost().toLowerCase(Locale.ROOT);
        String market = host.startsWith("fstream.") || host.equals("stream.binancefuture.com") ? USDM : host.startsWith("dstream.") ? COINM : SPOT;
        String path = req.getHttpURI().getPath();
        if (path.equals("/stream")) {
            String names = Rest.params(req.getHttpURI().getQuery() == null ? "" : req.getHttpURI().getQuery()).getOrDefault("streams", "");
            return new Conn(market, true, null, List.of(names.split("/")));
        }
        String rest = path.length() > 4 ? path.substring(4) : "";
        Listen l = ExchangeStandIn.exchange().listen(rest);
        if (l != null) return new Conn(l.wallet.equals(USDM) || l.wallet.equals(COINM) ? l.wallet : SPOT, false, rest, List.of());
        return new Conn(market, false, null, List.of(rest.split("/")));
    }

    // ---------------------------------------------------------------- market streams

    private static String symbolOf(String stream) {
        int at = stream.indexOf('@');
        return (at < 0 ? stream : stream.substring(0, at)).toUpperCase(Locale.ROOT);
    }

    private static String kindOf(String stream) {
        int at = stream.indexOf('@');
        return at < 0 ? "" : stream.substring(at + 1).toLowerCase(Locale.ROOT);
    }

    /** The current state on a just subscribed stream (not for diff depth and trades, which only carry changes). */
    private void snapshot(Conn c, String name) {
        Exchange x = ExchangeStandIn.exchange();
        synchronized (x) {
            Book b = x.book(c.market, symbolOf(name));
            if (b == null) return;
            String kind = kindOf(name);
            if (kind.equals("depth") || kind.startsWith("depth@") || kind.contains("trade")) return;
            push(c, name, b, List.of(), Map.of(), Map.of(), b.updateId, b.updateId);
        }
    }

    @Override
    public void market(Book b, List<Trade> trades, Map<BigDecimal, BigDecimal> bids, Map<BigDecimal, BigDecimal> asks, long first, long prev) {
        for (Conn c : conns) {
            if (c.listenKey != null || !c.market.equals(b.sym.market)) continue;
            for (String name : c.streams) if (symbolOf(name).equals(b.sym.symbol)) push(c, name, b, trades, bids, asks, first, prev);
        }
    }

    private void push(Conn c, String name, Book b, List<Trade> trades, Map<BigDecimal, BigDecimal> bids, Map<BigDecimal, BigDecimal> asks, long first, long prev) {
        String kind = kindOf(name);
        Sym s = b.sym;
        boolean spot = s.market.equals(SPOT);
        long now = Exchange.now();
        if (kind.equals("ticker")) {
            Map<String, Object> t = Market.ticker(b);
            c.send(name, obj("e", "24hrTicker", "E", now, "s", s.symbol, "p", t.get("priceChange"), "P", t.get("priceChangePercent"),
                    "w", t.get("weightedAvgPrice"), "x", t.get("prevClosePrice"), "c", t.get("lastPrice"), "Q", t.get("lastQty"),
                    "b", t.get("bidPrice"), "B", t.get("bidQty"), "a", t.get("askPrice"), "A", t.get("askQty"), "o", t.get("openPrice"),
                    "h", t.get("highPrice"), "l", t.get("lowPrice"), "v", t.get("volume"), "q", t.getOrDefault("quoteVolume", t.get("baseVolume")),
                    "O", t.get("openTime"), "C", t.get("closeTime"), "F", t.get("firstId"), "L", t.get("lastId"), "n", t.get("count")));
        } else if (kind.equals("bookticker")) {
            Map<String, Object> t = Market.bookTicker(b);
            Map<String, Object> m = obj("u", b.updateId, "s", s.symbol, "b", t.get("bidPrice"), "B", t.get("bidQty"), "a", t.get("askPrice"), "A", t.get("askQty"));
            if (!spot) m.putAll(obj("e", "bookTicker", "E", now, "T", now));
            c.send(name, m);
        } else if (kind.matches("depth\\d+(@.*)?")) {
            int limit = Integer.parseInt(kind.replaceAll("^depth(\\d+).*", "$1"));
            List<List<String>> bl = Market.levels(b.levels(true, limit)), al = Market.levels(b.levels(false, limit));
            c.send(name, spot ? obj("lastUpdateId", b.updateId, "bids", bl, "asks", al)
                    : obj("e", "depthUpdate", "E", now, "T", now, "s", s.symbol, "U", first, "u", b.updateId, "pu", prev, "b", bl, "a", al));
        } else if (kind.equals("depth") || kind.startsWith("depth@")) {
            if (bids.isEmpty() && asks.isEmpty()) return;
            Map<String, Object> m = obj("e", "depthUpdate", "E", now, "s", s.symbol, "U", first, "u", b.updateId, "b", Market.levels(bids), "a", Market.levels(asks));
            if (!spot) m.putAll(obj("T", now, "pu", prev));
            c.send(name, m);
        } else if (kind.startsWith("kline_")) {
            String code = kind.substring(6);
            Long iv = Market.INTERVALS.get(code.equals("1mo") ? "1M" : code);
            if (iv == null) return;
            List<List<Object>> k = Market.klines(b, iv, null, null, 1);
            if (k.isEmpty()) return;
            List<Object> r = k.get(0);
            // Each pushed kline has x fixed to false, first and last trade ids fixed to -1 and B
            // fixed to "0", so a kline never reads as closed here. The exchange's stream marks a
            // finished kline with x true and carries its real trade ids.
            c.send(name, obj("e", "kline", "E", now, "s", s.symbol, "k", obj("t", r.get(0), "T", r.get(6), "s", s.symbol, "i", code, "f", -1, "L", -1,
                    "o", r.get(1), "c", r.get(4), "h", r.get(2), "l", r.get(3), "v", r.get(5), "n", r.get(8), "x", false, "q", r.get(7),
                    "V", r.get(9), "Q", r.get(10), "B", "0")));
        } else if (kind.equals("aggtrade") || kind.equals("trade")) {
            // Each trade becomes its own aggTrade, with f and l both equal to its id. An exchange
            // aggTrade can instead cover several fills at one price.
            for (Trade t : trades) {
                c.send(name, kind.equals("trade")
                        ? obj("e", "trade", "E", now, "s", s.symbol, "t", t.id, "p", n(t.price), "q", n(t.qty), "T", t.time, "m", t.buyerMaker, "M", true)
                        : obj("e", "aggTrade", "E", now, "s", s.symbol, "a", t.id, "p", n(t.price), "q", n(t.qty), "f", t.id, "l", t.id,
                        "T", t.time, "m", t.buyerMaker, "M", true));
            }
        } else if (kind.startsWith("markprice") && !spot) {
            Map<String, Object> p = Market.premium(b);
            c.send(name, obj("e", "markPriceUpdate", "E", now, "s", s.symbol, "p", p.get("markPrice"), "i", p.get("indexPrice"),
                    "P", p.get("estimatedSettlePrice"), "r", p.get("lastFundingRate"), "T", p.get("nextFundingTime")));
        }
    }

    // ---------------------------------------------------------------- user-data streams

    private List<Conn> userConns(Account a, String wallet) {
        List<Conn> l = new ArrayList<>();
        for (Conn c : conns) {
            if (c.listenKey == null) continue;
            Listen k = ExchangeStandIn.exchange().listen(c.listenKey);
            if (k != null && k.acct == a && (k.wallet.equals(wallet) || (k.wallet.equals("iso:") && wallet.startsWith("iso:")))) l.add(c);
        }
        return l;
    }

    @Override
    public void order(Order o, Fill f, String exec) {
        if (o.acct == null) return;
        List<Conn> to = userConns(o.acct, o.wallet);
        if (to.isEmpty()) return;
        long now = Exchange.now();
        BigDecimal lastQty = f == null ? ZERO : f.qty, lastPrice = f == null ? ZERO : f.price;
        Object event;
        if (o.sym.market.equals(SPOT)) {
            // The commission n is always zero, the reject reason r is always NONE and the iceberg
            // quantity F is always zero. The exchange reports the commission actually charged on
            // each fill.
            event = obj("e", "executionReport", "E", now, "s", o.sym.symbol, "c", o.clientId, "S", o.side, "o", o.type, "f", o.tif,
                    "q", n(o.origQty()), "p", n(o.price), "P", n(o.stopPrice), "d", o.trailingDelta, "F", n(ZERO), "g", o.listId,
                    "C", exec.equals("CANCELED") ? o.clientId : "", "x", exec, "X", o.status, "r", "NONE", "i", o.id, "l", n(lastQty),
                    "z", n(o.executed), "L", n(lastPrice), "n", n(ZERO), "N", f == null ? null : f.commissionAsset, "T", o.updateTime,
                    "t", f == null ? -1 : f.id, "I", o.id, "w", o.working && o.open() && o.limit(), "m", f != null && f.maker, "M", false,
                    "O", o.time, "Z", n(o.cumQuote), "Y", n(lastPrice.multiply(lastQty)), "Q", n(o.quoteQty), "W", o.working ? o.updateTime : -1,
                    "ap", n(o.avg()));
        } else {
            String working = o.working ? (o.limit() ? "LIMIT" : "MARKET") : o.type;
            // The commission n and the bid and ask notionals b and a are always zero here, unlike
            // the exchange, which fills them from the order and the fill.
            event = obj("e", "ORDER_TRADE_UPDATE", "E", now, "T", o.updateTime, "o", obj("s", o.sym.symbol, "c", o.clientId, "S", o.side,
                    "o", working, "f", o.tif, "q", n(o.qty), "p", n(o.price), "ap", n(o.avg()), "sp", n(o.stopPrice), "x", exec, "X", o.status,
                    "i", o.id, "l", n(lastQty), "z", n(o.executed), "L", n(lastPrice), "N", o.sym.marginAsset, "n", n(ZERO), "T", o.updateTime,
                    "t", f == null ? 0 : f.id, "b", n(ZERO), "a", n(ZERO), "m", f != null && f.maker, "R", o.reduceOnly, "wt", o.workingType,
                    "ot", o.type, "ps", o.positionSide, "cp", o.closePosition, "AP", n(o.activation), "cr", o.callback.toPlainString(),
                    "rp", n(f == null ? ZERO : f.pnl)));
        }
        String text = gson.toJson(event);
        for (Conn c : to) c.session.sendText(text, Callback.NOOP);
    }

    @Override
    public void balances(Touch t) {
        List<Conn> to = userConns(t.acct, t.wallet);
        if (to.isEmpty()) return;
        Exchange x = ExchangeStandIn.exchange();
        long now = Exchange.now();
        Object event;
        if (t.wallet.equals(USDM) || t.wallet.equals(COINM)) {
            List<Object> bl = new ArrayList<>(), pl = new ArrayList<>();
            for (String asset : t.assets) {
                Bal b = x.bal(t.acct, t.wallet, asset);
                Exchange.Margins m = x.margins(t.acct, t.wallet, asset);
                // The balance change bc is always zero, whatever the update's reason.
                bl.add(obj("a", asset, "wb", n(b.free), "cw", n(b.free.subtract(m.iso)), "bc", n(ZERO)));
            }
            for (Position p : t.positions) {
                // The break-even price bep is simply the entry price, and the accumulated realized
                // profit cr is always zero. The exchange tracks both separately.
                pl.add(obj("s", p.sym.symbol, "pa", n(p.amt), "ep", n(p.entry), "bep", n(p.entry), "cr", n(ZERO),
                        "up", n(Exchange.pnl(p.sym, p.amt, p.entry, x.book(p.sym).mark())), "mt", x.isolated(t.acct, p.sym) ? "isolated" : "cross",
                        "iw", n(x.isoWallet(t.acct, p)), "ps", p.side));
            }
            event = obj("e", "ACCOUNT_UPDATE", "E", now, "T", now, "a", obj("m", t.reason, "B", bl, "P", pl));
        } else {
            List<Object> bl = new ArrayList<>();
            for (String asset : t.assets) {
                Bal b = x.bal(t.acct, t.wallet, asset);
                bl.add(obj("a", asset, "f", n(b.free), "l", n(b.locked)));
            }
            event = obj("e", "outboundAccountPosition", "E", now, "u", now, "B", bl);
        }
        String text = gson.toJson(event);
        for (Conn c : to) c.session.sendText(text, Callback.NOOP);
    }

    @Override
    public void config(Account a, Sym s) {
        long now = Exchange.now();
        String text = gson.toJson(obj("e", "ACCOUNT_CONFIG_UPDATE", "E", now, "T", now,
                "ac", obj("s", s.symbol, "l", ExchangeStandIn.exchange().leverage(a, s))));
        for (Conn c : userConns(a, s.market)) c.session.sendText(text, Callback.NOOP);
    }
}
