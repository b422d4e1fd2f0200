/*
 * Serves the REST routes from the in-memory engine with the exchange's JSON shapes and error
 * bodies. Many fields are fixed here that the exchange fills from real account or contract data,
 * such as commissions, fee tier, creation times, contract dates, margin ratios and protection
 * flags.
 */
package stubs.exchange;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.exchange.Exchange.Account;
import stubs.exchange.Exchange.Bal;
import stubs.exchange.Exchange.Book;
import stubs.exchange.Exchange.Fail;
import stubs.exchange.Exchange.Fill;
import stubs.exchange.Exchange.Listen;
import stubs.exchange.Exchange.Margins;
import stubs.exchange.Exchange.Order;
import stubs.exchange.Exchange.Position;
import stubs.exchange.Exchange.Sym;

import static stubs.exchange.Exchange.COINM;
import static stubs.exchange.Exchange.MC;
import static stubs.exchange.Exchange.ONE;
import static stubs.exchange.Exchange.SPOT;
import static stubs.exchange.Exchange.USDM;
import static stubs.exchange.Exchange.ZERO;
import static stubs.exchange.Exchange.bad;
import static stubs.exchange.Exchange.num;
import static stubs.exchange.Exchange.str;
import static stubs.exchange.Market.n;
import static stubs.exchange.Market.obj;

/**
 * Stands in for the exchange's REST API (/api, /sapi, /fapi, /dapi): routes verb and path to the
 * engine, checks the API key, HMAC-SHA256 signature and timestamp of signed calls, and answers in the
 * exchange's JSON shapes, or {"code":..,"msg":..} with the exchange's HTTP status.
 */
final class Rest {
    record Reply(int status, String body) {
    }

    private static final Pattern PATH = Pattern.compile("^/(api|sapi|fapi|dapi)/v\\d+/(.+?)/?$");
    private static final Set<String> PUBLIC = Set.of("ping", "time", "exchangeInfo", "depth", "trades", "klines", "uiKlines", "ticker/24hr",
            "ticker/price", "ticker/bookTicker", "ticker/allPrices", "premiumIndex");
    private static final Set<String> STREAM_KEYS = Set.of("userDataStream", "userDataStream/isolated", "listenKey");
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    Reply handle(String method, String path, String rawQuery, String apiKey) {
        try {
            Matcher m = PATH.matcher(path);
            if (!m.matches()) throw new Fail(404, -1000, "Unknown path " + path);
            // Only the URL query is parsed, and the request body is never read. The exchange also
            // accepts the parameters of signed calls in a form-encoded body, so a client sending
            // them that way gets missing-parameter or signature errors here.
            return new Reply(200, gson.toJson(route(ExchangeStandIn.exchange(), m.group(1), method, m.group(2), rawQuery == null ? "" : rawQuery, apiKey)));
        } catch (Fail f) {
            return new Reply(f.status, gson.toJson(obj("code", f.code, "msg", f.getMessage())));
        }
    }

    static Map<String, String> params(String raw) {
        Map<String, String> p = new LinkedHashMap<>();
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            p.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
        return p;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private Object route(Exchange x, String area, String method, String rest, String raw, String apiKey) {
        Map<String, String> p = params(raw);
        String market = area.equals("fapi") ? USDM : area.equals("dapi") ? COINM : SPOT;
        if (PUBLIC.contains(rest) && !area.equals("sapi")) {
            if (!method.equals("GET")) throw new Fail(405, -1000, "Method not allowed");
            return market(x, market, rest, p);
        }
        Account a = account(x, apiKey);
        if (STREAM_KEYS.contains(rest)) return listenKey(x, a, area, method, rest, p);
        verify(a.secrets.getOrDefault(apiKey.trim(), a.secret), raw, p);
        boolean futures = !market.equals(SPOT);
        String key = (futures ? "fut" : area) + " " + method + " " + rest;
        boolean trading = !method.equals("GET") && (rest.contains("order") || rest.contains("Order") || rest.contains("margin/"));
        if (!a.may("enableReading") || (futures && !a.may("enableFutures")) || (!futures && trading && !a.may("enableSpotAndMarginTrading"))
                || (area.equals("sapi") && rest.startsWith("margin/") && !a.may("enableMargin"))) {
            throw new Fail(401, -2015, "Invalid API-key, IP, or permissions for action.");
        }
        String wallet = futures ? market : area.equals("api") ? SPOT
                : "TRUE".equalsIgnoreCase(p.get("isIsolated")) ? "iso:" + str(p, "symbol").toUpperCase() : "margin";
        if (area.equals("sapi") && rest.startsWith("margin/") && !rest.startsWith("margin/isolated") && !rest.equals("margin/maxBorrowable")) {
            synchronized (x) {
                x.wallet(a, wallet);
            }
        }
        switch (key) {
            case "api GET account":
                return spotAccount(x, a);
            case "api POST order":
            case "sapi POST margin/order": {
                Order o = x.place(a, market, wallet, p);
                Map<String, Object> m = spotOrder(o);
                m.put("transactTime", o.time);
                String type = p.getOrDefault("newOrderRespType", o.type.equals("MARKET") || o.type.equals("LIMIT") ? "FULL" : "RESULT");
                if (type.equals("FULL")) {
                    List<Object> fills = new ArrayList<>();
                    for (Fill f : x.fills(a, market, wallet, o.sym.symbol, String.valueOf(o.id))) {
                        // Commission is always zero in this stub. The exchange reports the fee it
                        // actually charged on each fill.
                        fills.add(obj("price", n(f.price), "qty", n(f.qty), "commission", n(ZERO), "commissionAsset", f.commissionAsset, "tradeId", f.id));
                    }
                    m.put("fills", fills);
                }
                return m;
            }
            case "api POST order/oco":
            case "sapi POST margin/order/oco": {
                List<Order> legs = x.placeOco(a, wallet, p);
                List<Object> ids = new ArrayList<>(), reports = new ArrayList<>();
                for (Order o : legs) {
                    ids.add(obj("symbol", o.sym.symbol, "orderId", o.id, "clientOrderId", o.clientId));
                    Map<String, Object> r = spotOrder(o);
                    r.put("transactTime", o.time);
                    reports.add(r);
                }
                Order first = legs.get(0);
                return obj("orderListId", first.listId, "contingencyType", "OCO", "listStatusType", "EXEC_STARTED", "listOrderStatus", "EXECUTING",
                        "listClientOrderId", first.listClientId, "transactionTime", first.time, "symbol", first.sym.symbol,
                        "isIsolated", wallet.startsWith("iso:"), "orders", ids, "orderReports", reports);
            }
            case "api GET order":
            case "api GET order/oco":
            case "sapi GET margin/order": {
                Order o = x.find(a, market, wallet, p);
                if (o == null) throw bad(-2013, "Order does not exist.");
                return spotOrder(o);
            }
            case "api DELETE order":
            case "sapi DELETE margin/order": {
                Map<String, Object> m = spotOrder(x.cancel(a, market, wallet, p));
                m.put("origClientOrderId", m.get("clientOrderId"));
                m.put("transactTime", Exchange.now());
                return m;
            }
            case "api GET openOrders":
            case "sapi GET margin/openOrders":
            case "api GET allOrders":
            case "sapi GET margin/allOrders": {
                boolean open = rest.endsWith("openOrders");
                List<Object> l = new ArrayList<>();
                for (Order o : x.orders(a, market, wallet, open ? p.get("symbol") : str(p, "symbol"), open)) l.add(spotOrder(o));
                return limit(l, p, 500);
            }
            case "api DELETE openOrders":
            case "api DELETE allOpenOrders":
            case "sapi DELETE margin/openOrders": {
                List<Object> l = new ArrayList<>();
                for (Order o : x.cancelAll(a, market, wallet, str(p, "symbol"))) {
                    Map<String, Object> m = spotOrder(o);
                    m.put("origClientOrderId", o.clientId);
                    l.add(m);
                }
                return l;
            }
            case "api GET myTrades":
            case "sapi GET margin/myTrades": {
                List<Object> l = new ArrayList<>();
                for (Fill f : x.fills(a, market, wallet, str(p, "symbol"), p.get("orderId"))) {
                    Order o = f.order;
                    Map<String, Object> m = obj("symbol", o.sym.symbol, "id", f.id, "orderId", o.id, "orderListId", o.listId,
                            "price", n(f.price), "qty", n(f.qty), "quoteQty", n(f.price.multiply(f.qty)), "commission", n(ZERO),
                            "commissionAsset", f.commissionAsset, "time", f.time, "isBuyer", o.buy(), "isMaker", f.maker, "isBestMatch", true);
                    if (area.equals("sapi")) m.put("isIsolated", wallet.startsWith("iso:"));
                    l.add(m);
                }
                return limit(l, p, 500);
            }
            case "sapi GET account/apiRestrictions": {
                // The creation time is a fixed value and IP restriction is always off. The
                // exchange reports the key's real creation time and restriction setting.
                Map<String, Object> m = obj("ipRestrict", false, "createTime", 1_600_000_000_000L);
                for (String k : List.of("enableReading", "enableSpotAndMarginTrading", "enableWithdrawals", "enableInternalTransfer", "enableMargin",
                        "enableFutures", "permitsUniversalTransfer", "enableVanillaOptions")) m.put(k, a.may(k));
                return m;
            }
            case "sapi GET apiReferral/ifNewUser":
            case "fut GET apiReferral/ifNewUser":
                return obj("apiAgentCode", p.getOrDefault("apiAgentCode", p.getOrDefault("brokerId", "")), "rebateWorking", a.newUser,
                        "ifNewUser", a.newUser, "referrerId", 0);
            case "sapi POST apiReferral/userCustomization":
            case "fut POST apiReferral/userCustomization": {
                a.customerId = str(p, "customerId");
                Map<String, Object> m = obj("customerId", a.customerId);
                if (p.containsKey("apiAgentCode")) m.put("apiAgentCode", p.get("apiAgentCode"));
                if (p.containsKey("brokerId")) m.put("brokerId", p.get("brokerId"));
                return m;
            }
            case "sapi POST asset/get-funding-asset": {
                List<Object> l = new ArrayList<>();
                synchronized (x) {
                    for (Map.Entry<String, Bal> e : x.wallet(a, "funding").entrySet()) {
                        if (p.containsKey("asset") && !p.get("asset").equalsIgnoreCase(e.getKey())) continue;
                        Bal b = e.getValue();
                        BigDecimal btc = x.usdt("BTC");
                        // Freeze and withdrawing amounts are always zero here. The exchange
                        // reports frozen and pending-withdrawal amounts for the funding wallet.
                        l.add(obj("asset", e.getKey(), "free", n(b.free), "locked", n(b.locked), "freeze", n(ZERO), "withdrawing", n(ZERO),
                                "btcValuation", n(btc.signum() == 0 ? ZERO : b.free.multiply(x.usdt(e.getKey())).divide(btc, MC))));
                    }
                }
                return l;
            }
            case "sapi POST asset/transfer": {
                String[] w = Exchange.transferType(str(p, "type"));
                return obj("tranId", x.transfer(a, w[0], w[1], str(p, "asset").toUpperCase(), num(p, "amount", true)));
            }
            case "sapi POST margin/isolated/transfer": {
                String iso = "iso:" + str(p, "symbol").toUpperCase();
                String from = str(p, "transFrom").equals("ISOLATED_MARGIN") ? iso : SPOT, to = str(p, "transTo").equals("ISOLATED_MARGIN") ? iso : SPOT;
                // A transfer in opens the pair's isolated account where there is none yet.
                if (to.equals(iso)) x.createIsolated(a, x.sym(SPOT, iso.substring(4)));
                return obj("tranId", x.transfer(a, from, to, str(p, "asset").toUpperCase(), num(p, "amount", true)));
            }
            case "sapi GET margin/account":
                return marginAccount(x, a);
            case "sapi GET margin/isolated/account":
                return isolatedAccount(x, a, p.get("symbols"));
            case "sapi GET margin/isolated/allPairs": {
                List<Object> l = new ArrayList<>();
                for (Sym s : x.syms(SPOT)) {
                    if (s.isolatedAllowed) l.add(obj("symbol", s.symbol, "base", s.base, "quote", s.quote, "isMarginTrade", true, "isBuyAllowed", true, "isSellAllowed", true));
                }
                return l;
            }
            case "sapi POST margin/isolated/create": {
                Sym s = x.sym(SPOT, str(p, "base") + str(p, "quote"));
                x.createIsolated(a, s);
                return obj("success", true, "symbol", s.symbol);
            }
            case "sapi POST margin/loan":
            case "sapi POST margin/repay": {
                if (wallet.startsWith("iso:")) x.sym(SPOT, p.get("symbol"));
                String asset = str(p, "asset").toUpperCase();
                BigDecimal amount = num(p, "amount", true);
                long id = rest.endsWith("loan") ? x.borrow(a, wallet, asset, amount) : x.repay(a, wallet, asset, amount);
                x.flush();
                return obj("tranId", id, "clientTag", "");
            }
            case "sapi GET margin/maxBorrowable": {
                String w = p.containsKey("isolatedSymbol") ? "iso:" + p.get("isolatedSymbol").toUpperCase() : "margin";
                BigDecimal max = x.maxBorrowable(a, w, str(p, "asset").toUpperCase());
                return obj("amount", n(max), "borrowLimit", n(max));
            }
            case "fut GET account":
                return futuresAccount(x, a, market);
            case "fut GET positionRisk":
                return positionRisk(x, a, market, p.get("symbol"));
            case "fut GET leverageBracket": {
                List<Object> l = new ArrayList<>();
                for (Sym s : x.syms(market)) {
                    if (p.containsKey("symbol") && !x.sym(market, p.get("symbol")).equals(s)) continue;
                    List<Object> brackets = new ArrayList<>();
                    BigDecimal floor = ZERO, cum = ZERO, prevRatio = ZERO;
                    for (BigDecimal[] b : s.brackets) {
                        cum = cum.add(floor.multiply(b[2].subtract(prevRatio)));
                        brackets.add(obj("bracket", brackets.size() + 1, "initialLeverage", b[0].intValue(), "notionalCap", b[1], "notionalFloor", floor,
                                "maintMarginRatio", b[2], "cum", cum));
                        floor = b[1];
                        prevRatio = b[2];
                    }
                    l.add(obj("symbol", s.symbol, "notionalCoefficient", 1, "brackets", brackets));
                }
                return l;
            }
            case "fut POST leverage": {
                Sym s = x.sym(market, p.get("symbol"));
                x.setLeverage(a, s, num(p, "leverage", true).intValue());
                int lev = x.leverage(a, s);
                BigDecimal cap = ZERO;
                for (BigDecimal[] b : s.brackets) if (b[0].intValue() >= lev) cap = b[1];
                Map<String, Object> m = obj("leverage", lev, "symbol", s.symbol);
                m.put(s.inverse() ? "maxQty" : "maxNotionalValue", cap.toPlainString());
                return m;
            }
            case "fut POST marginType":
                x.setMarginType(a, x.sym(market, p.get("symbol")), str(p, "marginType"));
                return obj("code", 200, "msg", "success");
            case "fut GET positionSide/dual":
                return obj("dualSidePosition", a.dual.contains(market));
            case "fut POST positionSide/dual":
                x.setDual(a, market, "true".equalsIgnoreCase(str(p, "dualSidePosition")));
                return obj("code", 200, "msg", "success");
            case "fut POST positionMargin": {
                Sym s = x.sym(market, p.get("symbol"));
                BigDecimal amount = num(p, "amount", true);
                int type = num(p, "type", true).intValue();
                x.positionMargin(a, s, p.getOrDefault("positionSide", "BOTH").toUpperCase(), amount, type);
                return obj("amount", amount.doubleValue(), "code", 200, "msg", "Successfully modify position margin.", "type", type);
            }
            case "fut POST order":
                return futuresOrder(x.place(a, market, wallet, p));
            case "fut GET order": {
                Order o = x.find(a, market, wallet, p);
                if (o == null) throw bad(-2013, "Order does not exist.");
                return futuresOrder(o);
            }
            case "fut DELETE order":
                return futuresOrder(x.cancel(a, market, wallet, p));
            case "fut GET openOrders":
            case "fut GET allOrders": {
                boolean open = rest.equals("openOrders");
                List<Object> l = new ArrayList<>();
                for (Order o : x.orders(a, market, wallet, open ? p.get("symbol") : str(p, "symbol"), open)) l.add(futuresOrder(o));
                return limit(l, p, 500);
            }
            case "fut DELETE allOpenOrders":
                x.cancelAll(a, market, wallet, str(p, "symbol"));
                return obj("code", 200, "msg", "The operation of cancel all open order is done.");
            case "fut GET userTrades": {
                List<Object> l = new ArrayList<>();
                for (Fill f : x.fills(a, market, wallet, str(p, "symbol"), p.get("orderId"))) {
                    Order o = f.order;
                    Map<String, Object> m = obj("symbol", o.sym.symbol, "id", f.id, "orderId", o.id, "side", o.side, "price", n(f.price), "qty", n(f.qty),
                            "realizedPnl", n(f.pnl), "marginAsset", o.sym.marginAsset, "commission", n(ZERO), "commissionAsset", f.commissionAsset,
                            "time", f.time, "positionSide", o.positionSide, "buyer", o.buy(), "maker", f.maker);
                    if (o.sym.inverse()) {
                        m.put("pair", o.sym.pair);
                        m.put("baseQty", n(Exchange.notional(o.sym, f.qty, f.price)));
                    } else {
                        m.put("quoteQty", n(f.price.multiply(f.qty)));
                    }
                    l.add(m);
                }
                return limit(l, p, 500);
            }
            case "fut GET income": {
                List<Object> l = new ArrayList<>();
                synchronized (x) {
                    for (Map<String, Object> i : a.income) {
                        long t = (Long) i.get("time");
                        if (!i.get("market").equals(market) || (p.containsKey("incomeType") && !p.get("incomeType").equals(i.get("incomeType")))
                                || (p.containsKey("symbol") && !p.get("symbol").equals(i.get("symbol")))
                                || (p.containsKey("startTime") && t < Long.parseLong(p.get("startTime")))
                                || (p.containsKey("endTime") && t > Long.parseLong(p.get("endTime")))) continue;
                        Map<String, Object> m = new LinkedHashMap<>(i);
                        m.remove("market");
                        m.put("income", n((BigDecimal) i.get("income")));
                        l.add(m);
                    }
                }
                return limit(l, p, 100);
            }
            default:
                throw new Fail(404, -1000, "Unknown endpoint " + method + " /" + area + "/" + rest);
        }
    }

    private static List<Object> limit(List<Object> l, Map<String, String> p, int dflt) {
        int limit = p.containsKey("limit") ? num(p, "limit", true).intValue() : dflt;
        return l.size() <= limit ? l : new ArrayList<>(l.subList(l.size() - limit, l.size()));
    }

    // ---------------------------------------------------------------- keys, signatures, listen keys

    private static Account account(Exchange x, String apiKey) {
        if (apiKey == null || apiKey.isBlank()) throw new Fail(401, -2014, "API-key format invalid.");
        Account a = x.accounts.get(apiKey.trim());
        if (a == null) throw new Fail(401, -2015, "Invalid API-key, IP, or permissions for action.");
        return a;
    }

    /** HMAC-SHA256 (hex) of everything but the signature, keyed by the secret of the key used; timestamp within recvWindow. */
    private static void verify(String secret, String raw, Map<String, String> p) {
        String signature = p.get("signature");
        if (signature == null || signature.isEmpty()) throw Exchange.missing("signature");
        // The signed payload is the query string alone. The exchange signs the query string
        // followed by the request body, which this stub never sees.
        StringBuilder payload = new StringBuilder();
        for (String pair : raw.split("&")) {
            if (pair.isEmpty() || pair.startsWith("signature=")) continue;
            if (payload.length() > 0) payload.append('&');
            payload.append(pair);
        }
        String text = payload.toString();
        if (!hmac(secret, text).equalsIgnoreCase(signature) && !hmac(secret, decode(text)).equalsIgnoreCase(signature)) {
            throw bad(-1022, "Signature for this request is not valid.");
        }
        long ts, window = p.containsKey("recvWindow") ? num(p, "recvWindow", true).longValue() : 5000;
        try {
            ts = Long.parseLong(str(p, "timestamp"));
        } catch (NumberFormatException e) {
            throw Exchange.missing("timestamp");
        }
        if (window > 60000) throw bad(-1131, "recvWindow must be less than 60000");
        long now = Exchange.now();
        if (ts > now + 1000) throw bad(-1021, "Timestamp for this request was 1000ms ahead of the server's time.");
        if (now - ts > window) throw bad(-1021, "Timestamp for this request is outside of the recvWindow.");
    }

    static String hmac(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object listenKey(Exchange x, Account a, String area, String method, String rest, Map<String, String> p) {
        String wallet = area.equals("fapi") ? USDM : area.equals("dapi") ? COINM : area.equals("api") ? SPOT
                : rest.endsWith("isolated") ? "iso:" + p.getOrDefault("symbol", "").toUpperCase() : "margin";
        if (method.equals("POST")) return obj("listenKey", x.listenKey(a, wallet));
        String key = p.get("listenKey");
        if (key == null && !wallet.equals(USDM) && !wallet.equals(COINM)) throw Exchange.missing("listenKey");
        Listen l = key == null ? x.listen(x.listenKey(a, wallet)) : x.listen(key);
        if (l == null || l.acct != a) throw bad(-1125, "This listenKey does not exist.");
        if (method.equals("DELETE")) {
            x.closeKey(l.key);
            return obj();
        }
        if (!method.equals("PUT")) throw new Fail(405, -1000, "Method not allowed");
        return area.equals("fapi") || area.equals("dapi") ? obj("listenKey", l.key) : obj();
    }

    // ---------------------------------------------------------------- public market data

    private Object market(Exchange x, String market, String rest, Map<String, String> p) {
        switch (rest) {
            case "ping":
                return obj();
            case "time":
                return obj("serverTime", Exchange.now());
            case "exchangeInfo":
                return exchangeInfo(x, market);
            case "depth": {
                int limit = p.containsKey("limit") ? num(p, "limit", true).intValue() : 100;
                synchronized (x) {
                    return Market.depth(x.book(x.sym(market, p.get("symbol"))), Math.min(limit, 5000));
                }
            }
            case "trades": {
                int limit = Math.min(p.containsKey("limit") ? num(p, "limit", true).intValue() : 500, 1000);
                List<Object> l = new ArrayList<>();
                synchronized (x) {
                    List<Exchange.Trade> trades = x.book(x.sym(market, p.get("symbol"))).trades;
                    for (Exchange.Trade t : trades.subList(Math.max(0, trades.size() - limit), trades.size())) {
                        Map<String, Object> m = obj("id", t.id, "price", n(t.price), "qty", n(t.qty), "quoteQty", n(t.price.multiply(t.qty)),
                                "time", t.time, "isBuyerMaker", t.buyerMaker);
                        if (market.equals(SPOT)) m.put("isBestMatch", true);
                        l.add(m);
                    }
                }
                return l;
            }
            case "klines":
            case "uiKlines": {
                long iv = Market.interval(str(p, "interval"));
                // Spot klines are capped at 1500 here, the futures maximum. The exchange caps spot
                // klines at 1000 per request.
                int limit = Math.min(p.containsKey("limit") ? num(p, "limit", true).intValue() : 500, 1500);
                Long start = p.containsKey("startTime") ? Long.valueOf(p.get("startTime")) : null, end = p.containsKey("endTime") ? Long.valueOf(p.get("endTime")) : null;
                synchronized (x) {
                    return Market.klines(x.book(x.sym(market, p.get("symbol"))), iv, start, end, limit);
                }
            }
            case "ticker/allPrices":
                return perSymbol(x, market, new LinkedHashMap<>(), "price", true);
            case "ticker/24hr":
                return perSymbol(x, market, p, "24hr", market.equals(COINM));
            case "ticker/price":
                return perSymbol(x, market, p, "price", market.equals(COINM));
            case "ticker/bookTicker":
                return perSymbol(x, market, p, "book", market.equals(COINM));
            default:
                if (market.equals(SPOT)) throw new Fail(404, -1000, "Unknown endpoint /" + rest);
                return perSymbol(x, market, p, "premium", false);
        }
    }

    /** One view for the symbol given, a list for symbols=[..] or for every symbol of the market. */
    private static Object perSymbol(Exchange x, String market, Map<String, String> p, String view, boolean alwaysList) {
        synchronized (x) {
            List<Sym> syms = new ArrayList<>();
            if (p.containsKey("symbol")) {
                syms.add(x.sym(market, p.get("symbol")));
            } else if (p.containsKey("symbols")) {
                for (JsonElement e : JsonParser.parseString(p.get("symbols")).getAsJsonArray()) syms.add(x.sym(market, e.getAsString()));
            } else {
                syms.addAll(x.syms(market));
            }
            List<Object> l = new ArrayList<>();
            for (Sym s : syms) {
                Book b = x.book(s);
                switch (view) {
                    case "24hr" -> l.add(Market.ticker(b));
                    case "book" -> l.add(Market.bookTicker(b));
                    case "premium" -> l.add(Market.premium(b));
                    default -> {
                        Map<String, Object> m = obj("symbol", s.symbol, "price", n(b.price()));
                        if (!market.equals(SPOT)) m.put("time", Exchange.now());
                        if (s.inverse()) m.put("ps", s.pair);
                        l.add(m);
                    }
                }
            }
            return p.containsKey("symbol") && !alwaysList ? l.get(0) : l;
        }
    }

    private static Object exchangeInfo(Exchange x, String market) {
        List<Object> syms = new ArrayList<>();
        for (Sym s : x.syms(market)) {
            List<Object> filters = new ArrayList<>();
            filters.add(obj("filterType", "PRICE_FILTER", "minPrice", n(s.minPrice), "maxPrice", n(s.maxPrice), "tickSize", n(s.tick)));
            filters.add(obj("filterType", "LOT_SIZE", "minQty", n(s.minQty), "maxQty", n(s.maxQty), "stepSize", n(s.step)));
            filters.add(obj("filterType", "MARKET_LOT_SIZE", "minQty", n(s.minQty), "maxQty", n(s.maxQty), "stepSize", n(s.step)));
            // Every symbol reports status TRADING. The exchange reports each symbol's real state,
            // which can be a halt or break.
            Map<String, Object> m = obj("symbol", s.symbol, "status", "TRADING", "baseAsset", s.base, "quoteAsset", s.quote);
            if (market.equals(SPOT)) {
                filters.add(obj("filterType", "MIN_NOTIONAL", "minNotional", n(s.minNotional), "applyToMarket", true, "avgPriceMins", 5));
                filters.add(obj("filterType", "TRAILING_DELTA", "minTrailingAboveDelta", 10, "maxTrailingAboveDelta", 2000,
                        "minTrailingBelowDelta", 10, "maxTrailingBelowDelta", 2000));
                m.putAll(obj("baseAssetPrecision", 8, "quotePrecision", 8, "quoteAssetPrecision", 8, "orderTypes", Exchange.SPOT_TYPES,
                        "icebergAllowed", false, "ocoAllowed", true, "allowTrailingStop", true, "isSpotTradingAllowed", true,
                        "isMarginTradingAllowed", s.marginAllowed, "permissions", s.marginAllowed ? List.of("SPOT", "MARGIN") : List.of("SPOT")));
            } else {
                if (s.minNotional.signum() > 0) filters.add(obj("filterType", "MIN_NOTIONAL", "notional", n(s.minNotional), "minNotional", n(s.minNotional)));
                // Every futures contract is listed as PERPETUAL with the same fixed onboard and
                // delivery dates. The exchange also lists dated delivery contracts, each with its
                // own dates.
                m.putAll(obj("pair", s.pair, "contractType", "PERPETUAL", "deliveryDate", 4133404800000L, "onboardDate", 1569398400000L,
                        "marginAsset", s.marginAsset, "pricePrecision", s.tick.stripTrailingZeros().scale(), "quantityPrecision", Math.max(0, s.step.stripTrailingZeros().scale()),
                        "baseAssetPrecision", 8, "quotePrecision", 8, "orderTypes", Exchange.FUTURES_TYPES, "timeInForce", List.of("GTC", "IOC", "FOK", "GTX")));
                if (s.inverse()) {
                    m.put("contractStatus", "TRADING");
                    m.put("contractSize", s.contractSize.intValue());
                    m.remove("status");
                }
            }
            m.put("filters", filters);
            syms.add(m);
        }
        Object limits = new Gson().fromJson(x.rateLimits.get(market), List.class);
        return obj("timezone", "UTC", "serverTime", Exchange.now(), "rateLimits", limits, "exchangeFilters", List.of(), "symbols", syms);
    }

    // ---------------------------------------------------------------- account views

    private static Object spotAccount(Exchange x, Account a) {
        List<Object> balances = new ArrayList<>();
        synchronized (x) {
            for (Map.Entry<String, Bal> e : x.wallet(a, SPOT).entrySet()) {
                balances.add(obj("asset", e.getKey(), "free", n(e.getValue().free), "locked", n(e.getValue().locked)));
            }
        }
        boolean trade = a.may("enableSpotAndMarginTrading");
        // Commissions are always zero, and uid is derived from the hash of the API key. The
        // exchange returns the account's real rates and its real user id.
        return obj("makerCommission", 0, "takerCommission", 0, "buyerCommission", 0, "sellerCommission", 0, "canTrade", trade,
                "canWithdraw", a.may("enableWithdrawals"), "canDeposit", true, "brokered", false, "updateTime", Exchange.now(),
                "accountType", "SPOT", "balances", balances, "permissions", List.of("SPOT"), "uid", Math.abs(a.apiKey.hashCode()));
    }

    private static Map<String, Object> marginAsset(Exchange x, String asset, Bal b) {
        BigDecimal net = b.free.add(b.locked).subtract(b.borrowed).subtract(b.interest);
        return obj("asset", asset, "borrowed", n(b.borrowed), "free", n(b.free), "interest", n(b.interest), "locked", n(b.locked), "netAsset", n(net));
    }

    private static BigDecimal btc(Exchange x, BigDecimal usdt) {
        BigDecimal px = x.usdt("BTC");
        return px.signum() == 0 ? ZERO : usdt.divide(px, MC);
    }

    private static Object marginAccount(Exchange x, Account a) {
        synchronized (x) {
            List<Object> assets = new ArrayList<>();
            for (Map.Entry<String, Bal> e : x.wallet(a, "margin").entrySet()) assets.add(marginAsset(x, e.getKey(), e.getValue()));
            BigDecimal[] v = x.marginValue(a, "margin");
            return obj("borrowEnabled", true, "marginLevel", n(level(v)), "totalAssetOfBtc", n(btc(x, v[0])), "totalLiabilityOfBtc", n(btc(x, v[1])),
                    "totalNetAssetOfBtc", n(btc(x, v[0].subtract(v[1]))), "tradeEnabled", true, "transferEnabled", true, "userAssets", assets);
        }
    }

    private static BigDecimal level(BigDecimal[] v) {
        return v[1].signum() == 0 ? new BigDecimal("999") : v[0].divide(v[1], 8, RoundingMode.HALF_EVEN);
    }

    private static Object isolatedAccount(Exchange x, Account a, String only) {
        synchronized (x) {
            List<Object> assets = new ArrayList<>();
            BigDecimal total = ZERO, liab = ZERO;
            for (String w : a.wallets.keySet()) {
                if (!w.startsWith("iso:")) continue;
                Sym s = x.sym(SPOT, w.substring(4));
                if (only != null && !List.of(only.toUpperCase().split(",")).contains(s.symbol)) continue;
                BigDecimal[] v = x.marginValue(a, w);
                total = total.add(v[0]);
                liab = liab.add(v[1]);
                List<Map<String, Object>> sides = new ArrayList<>();
                for (String asset : List.of(s.base, s.quote)) {
                    Bal b = x.bal(a, w, asset);
                    Map<String, Object> m = marginAsset(x, asset, b);
                    m.putAll(obj("borrowEnabled", true, "repayEnabled", true, "totalAsset", n(b.free.add(b.locked)),
                            "netAssetOfBtc", n(btc(x, new BigDecimal((String) m.get("netAsset")).multiply(x.usdt(asset))))));
                    sides.add(m);
                }
                BigDecimal level = level(v);
                assets.add(obj("baseAsset", sides.get(0), "quoteAsset", sides.get(1), "symbol", s.symbol, "isolatedCreated", true, "enabled", true,
                        "marginLevel", n(level), "marginLevelStatus", level.compareTo(new BigDecimal("2")) >= 0 ? "EXCESSIVE" : "NORMAL",
                        "marginRatio", "10", "indexPrice", n(x.book(s).price()), "liquidatePrice", n(ZERO), "liquidateRate", n(ZERO), "tradeEnabled", true));
            }
            return obj("assets", assets, "totalAssetOfBtc", n(btc(x, total)), "totalLiabilityOfBtc", n(btc(x, liab)),
                    "totalNetAssetOfBtc", n(btc(x, total.subtract(liab))));
        }
    }

    private static Object futuresAccount(Exchange x, Account a, String market) {
        synchronized (x) {
            List<Object> assets = new ArrayList<>(), positions = new ArrayList<>();
            Margins t = new Margins();
            BigDecimal available = ZERO;
            for (String asset : x.wallet(a, market).keySet()) {
                Margins m = x.margins(a, market, asset);
                BigDecimal margin = m.wallet.add(m.upnl), cross = m.wallet.subtract(m.iso);
                Map<String, Object> j = obj("asset", asset, "walletBalance", n(m.wallet), "unrealizedProfit", n(m.upnl), "marginBalance", n(margin),
                        "maintMargin", n(m.maint), "initialMargin", n(m.posIm.add(m.orderIm)), "positionInitialMargin", n(m.posIm),
                        "openOrderInitialMargin", n(m.orderIm), "crossWalletBalance", n(cross), "crossUnPnl", n(m.crossUpnl),
                        "availableBalance", n(m.available()), "maxWithdrawAmount", n(m.available()), "marginAvailable", true, "updateTime", Exchange.now());
                assets.add(j);
                t.wallet = t.wallet.add(m.wallet);
                t.upnl = t.upnl.add(m.upnl);
                t.posIm = t.posIm.add(m.posIm);
                t.orderIm = t.orderIm.add(m.orderIm);
                t.maint = t.maint.add(m.maint);
                t.iso = t.iso.add(m.iso);
                t.crossUpnl = t.crossUpnl.add(m.crossUpnl);
                available = available.add(m.available());
            }
            for (Sym s : x.syms(market)) {
                for (String side : a.dual.contains(market) ? List.of("LONG", "SHORT") : List.of("BOTH")) {
                    Position p = x.position(a, s, side);
                    BigDecimal mark = x.book(s).mark(), notional = Exchange.notional(s, p.amt, mark);
                    BigDecimal im = notional.abs().divide(BigDecimal.valueOf(x.leverage(a, s)), MC);
                    Map<String, Object> j = obj("symbol", s.symbol, "initialMargin", n(im), "maintMargin", n(notional.abs().multiply(x.maintRatio(s, notional))),
                            "unrealizedProfit", n(Exchange.pnl(s, p.amt, p.entry, mark)), "positionInitialMargin", n(im), "openOrderInitialMargin", n(ZERO),
                            "leverage", String.valueOf(x.leverage(a, s)), "isolated", x.isolated(a, s), "entryPrice", n(p.entry),
                            "positionSide", side, "positionAmt", n(p.amt), "isolatedWallet", n(x.isoWallet(a, p)), "updateTime", p.time);
                    j.put(s.inverse() ? "notionalValue" : "notional", n(notional));
                    j.put(s.inverse() ? "maxQty" : "maxNotional", n(maxNotional(s, x.leverage(a, s))));
                    positions.add(j);
                }
            }
            // The fee tier is always 0 here. The exchange reports the account's actual tier.
            Map<String, Object> m = obj("feeTier", 0, "canTrade", a.may("enableFutures"), "canDeposit", true, "canWithdraw", a.may("enableWithdrawals"),
                    "updateTime", Exchange.now(), "assets", assets, "positions", positions);
            if (market.equals(USDM)) {
                m.putAll(obj("totalInitialMargin", n(t.posIm.add(t.orderIm)), "totalMaintMargin", n(t.maint), "totalWalletBalance", n(t.wallet),
                        "totalUnrealizedProfit", n(t.upnl), "totalMarginBalance", n(t.wallet.add(t.upnl)), "totalPositionInitialMargin", n(t.posIm),
                        "totalOpenOrderInitialMargin", n(t.orderIm), "totalCrossWalletBalance", n(t.wallet.subtract(t.iso)),
                        "totalCrossUnPnl", n(t.crossUpnl), "availableBalance", n(available), "maxWithdrawAmount", n(available)));
            }
            return m;
        }
    }

    private static BigDecimal maxNotional(Sym s, int leverage) {
        BigDecimal cap = ZERO;
        for (BigDecimal[] b : s.brackets) if (b[0].intValue() >= leverage) cap = b[1];
        return cap;
    }

    private static Object positionRisk(Exchange x, Account a, String market, String symbol) {
        synchronized (x) {
            List<Object> l = new ArrayList<>();
            for (Sym s : symbol == null ? x.syms(market) : List.of(x.sym(market, symbol))) {
                for (String side : a.dual.contains(market) ? List.of("LONG", "SHORT") : List.of("BOTH")) {
                    Position p = x.position(a, s, side);
                    Book b = x.book(s);
                    BigDecimal mark = b.mark(), notional = Exchange.notional(s, p.amt, mark);
                    int lev = x.leverage(a, s);
                    boolean iso = x.isolated(a, s);
                    BigDecimal isoWallet = x.isoWallet(a, p);
                    // The break-even price equals the entry price, which agrees with the zero
                    // commissions here. The exchange folds trading fees into its break-even price,
                    // and isAutoAddMargin is always false here regardless of account settings.
                    Map<String, Object> m = obj("symbol", s.symbol, "positionAmt", n(p.amt), "entryPrice", n(p.entry), "breakEvenPrice", n(p.entry),
                            "markPrice", n(mark), "unRealizedProfit", n(Exchange.pnl(s, p.amt, p.entry, mark)),
                            "liquidationPrice", n(liquidation(x, a, p, notional)), "leverage", String.valueOf(lev), "marginType", iso ? "isolated" : "cross",
                            "isolatedMargin", n(iso ? isoWallet.add(Exchange.pnl(s, p.amt, p.entry, mark)) : ZERO), "isAutoAddMargin", "false",
                            "positionSide", side, "isolatedWallet", n(isoWallet), "updateTime", p.time);
                    if (s.inverse()) {
                        m.putAll(obj("notionalValue", n(notional), "maxQty", n(maxNotional(s, lev)), "pair", s.pair));
                    } else {
                        m.putAll(obj("notional", n(notional), "maxNotionalValue", n(maxNotional(s, lev))));
                    }
                    l.add(m);
                }
            }
            return l;
        }
    }

    /** The price at which the position's margin would fall to its maintenance margin. */
    private static BigDecimal liquidation(Exchange x, Account a, Position p, BigDecimal notional) {
        if (p.amt.signum() == 0) return ZERO;
        Sym s = p.sym;
        BigDecimal im = notional.abs().divide(BigDecimal.valueOf(x.leverage(a, s)), MC);
        BigDecimal margin = x.isolated(a, s) ? x.isoWallet(a, p) : x.margins(a, s.market, s.marginAsset).available().add(im);
        // The cushion uses only the maintenance ratio times the notional. The exchange's
        // liquidation formula also adds the bracket's maintenance amount (the cum figure listed by
        // leverageBracket), and in cross mode it accounts for the other positions sharing the
        // wallet.
        BigDecimal cushion = margin.subtract(notional.abs().multiply(x.maintRatio(s, notional)));
        BigDecimal liq;
        if (!s.inverse()) {
            liq = p.entry.subtract(cushion.divide(p.amt, MC));
        } else {
            BigDecimal inv = ONE.divide(p.entry, MC).add(cushion.divide(p.amt.multiply(s.contractSize), MC));
            liq = inv.signum() <= 0 ? ZERO : ONE.divide(inv, MC);
        }
        return liq.max(ZERO);
    }

    // ---------------------------------------------------------------- order views

    static Map<String, Object> spotOrder(Order o) {
        Map<String, Object> m = obj("symbol", o.sym.symbol, "orderId", o.id, "orderListId", o.listId, "clientOrderId", o.clientId,
                "price", n(o.price), "origQty", n(o.origQty()), "executedQty", n(o.executed), "cummulativeQuoteQty", n(o.cumQuote), "avgPrice", n(o.avg()),
                "status", o.status, "timeInForce", o.tif, "type", o.type, "side", o.side, "stopPrice", n(o.stopPrice), "icebergQty", n(ZERO),
                "time", o.time, "updateTime", o.updateTime, "isWorking", o.working, "workingTime", o.working ? o.updateTime : -1,
                "origQuoteOrderQty", n(o.quoteQty), "selfTradePreventionMode", "NONE");
        if (o.trailingDelta > 0) m.put("trailingDelta", o.trailingDelta);
        if (!o.wallet.equals(SPOT)) m.put("isIsolated", o.wallet.startsWith("iso:"));
        return m;
    }

    static Map<String, Object> futuresOrder(Order o) {
        Map<String, Object> m = obj("orderId", o.id, "symbol", o.sym.symbol, "status", o.status, "clientOrderId", o.clientId, "price", n(o.price),
                "avgPrice", n(o.avg()), "origQty", n(o.qty), "executedQty", n(o.executed), "cumQty", n(o.executed), "timeInForce", o.tif,
                "type", o.type, "reduceOnly", o.reduceOnly, "closePosition", o.closePosition, "side", o.side, "positionSide", o.positionSide,
                "stopPrice", n(o.stopPrice), "workingType", o.workingType, "priceProtect", false, "origType", o.type, "time", o.time,
                "updateTime", o.updateTime, "priceMatch", "NONE", "selfTradePreventionMode", "NONE", "goodTillDate", 0);
        if (o.sym.inverse()) {
            m.put("pair", o.sym.pair);
            m.put("cumBase", n(o.cumBase));
        } else {
            m.put("cumQuote", n(o.cumQuote));
        }
        if (o.trailing()) {
            m.put("activatePrice", n(o.activation));
            m.put("priceRate", o.callback.toPlainString());
        }
        return m;
    }
}
