/*
 * Fills settle without any commission, margin loans never gain interest, and futures positions pay
 * no funding and are never liquidated. The real exchange does all of these.
 */
package stubs.exchange;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Stands in for the exchange's matching engine and ledgers: accounts and their wallets (spot, cross
 * and isolated margin, funding, USD-M and COIN-M futures) from accounts.json, symbols and filters from
 * symbols.json, one book per symbol seeded from books.json. Orders match against the books, stops
 * trigger on the last or mark price, and balances, positions, fills and income follow from that.
 */
final class Exchange {
    static final String SPOT = "spot", USDM = "usdm", COINM = "coinm";
    static final BigDecimal ZERO = BigDecimal.ZERO, ONE = BigDecimal.ONE;
    static final MathContext MC = MathContext.DECIMAL64;
    static final List<String> LIMIT_TYPES = List.of("LIMIT", "LIMIT_MAKER", "STOP_LOSS_LIMIT", "TAKE_PROFIT_LIMIT", "STOP", "TAKE_PROFIT");
    static final List<String> STOP_TYPES = List.of("STOP_LOSS", "STOP_LOSS_LIMIT", "TAKE_PROFIT", "TAKE_PROFIT_LIMIT",
            "STOP", "STOP_MARKET", "TAKE_PROFIT_MARKET", "TRAILING_STOP_MARKET");
    static final List<String> SPOT_TYPES = List.of("LIMIT", "LIMIT_MAKER", "MARKET", "STOP_LOSS", "STOP_LOSS_LIMIT", "TAKE_PROFIT", "TAKE_PROFIT_LIMIT");
    static final List<String> FUTURES_TYPES = List.of("LIMIT", "MARKET", "STOP", "STOP_MARKET", "TAKE_PROFIT", "TAKE_PROFIT_MARKET", "TRAILING_STOP_MARKET");

    /** An answer the exchange gives as {"code":..,"msg":..} with an HTTP status. */
    static final class Fail extends RuntimeException {
        final int status, code;

        Fail(int status, int code, String msg) {
            super(msg);
            this.status = status;
            this.code = code;
        }
    }

    /** What the websocket side is told when state changes. */
    interface Events {
        void order(Order o, Fill f, String exec);

        void balances(Touch t);

        void config(Account a, Sym s);

        void market(Book b, List<Trade> trades, Map<BigDecimal, BigDecimal> bids, Map<BigDecimal, BigDecimal> asks, long first, long prev);
    }

    static final class Bal {
        BigDecimal free = ZERO, locked = ZERO, borrowed = ZERO, interest = ZERO;
    }

    static final class Sym {
        String market, symbol, pair, base, quote, marginAsset;
        boolean marginAllowed, isolatedAllowed;
        BigDecimal tick, step, minPrice, maxPrice, minQty, maxQty, minNotional, contractSize = ONE;
        int maxLeverage;
        final List<BigDecimal[]> brackets = new ArrayList<>(); // initial leverage, notional cap, maintenance ratio

        boolean inverse() {
            return COINM.equals(market);
        }
    }

    static final class Account {
        String name, apiKey, secret, customerId = "";
        boolean newUser;
        JsonObject permissions = new JsonObject();
        // The account's other API keys, each with its secret.
        final Map<String, String> secrets = new HashMap<>();
        final Map<String, Map<String, Bal>> wallets = new LinkedHashMap<>();
        final Map<String, Integer> leverage = new HashMap<>();
        final Set<String> isolated = new TreeSet<>();
        final Set<String> dual = new TreeSet<>();
        final Map<String, Position> positions = new LinkedHashMap<>();
        final List<Fill> fills = new ArrayList<>();
        final List<Map<String, Object>> income = new ArrayList<>();

        boolean may(String permission) {
            return !permissions.has(permission) || permissions.get(permission).getAsBoolean();
        }
    }

    static final class Position {
        Sym sym;
        String side;
        BigDecimal amt = ZERO, entry = ZERO, extra = ZERO;
        long time;
    }

    static final class Order {
        long id, listId = -1, time, updateTime;
        Sym sym;
        Account acct;
        String wallet, clientId, listClientId = "", side, type, tif = "GTC", positionSide = "BOTH", workingType = "CONTRACT_PRICE";
        String status = "NEW", sideEffect = "";
        BigDecimal price = ZERO, qty = ZERO, executed = ZERO, cumQuote = ZERO, cumBase = ZERO, stopPrice = ZERO;
        BigDecimal activation = ZERO, callback = ZERO, quoteQty = ZERO, locked = ZERO, extreme, placedAt;
        int trailingDelta;
        boolean reduceOnly, closePosition, working = true, activated, shared;

        boolean buy() {
            return "BUY".equals(side);
        }

        BigDecimal left() {
            return qty.subtract(executed);
        }

        boolean open() {
            return "NEW".equals(status) || "PARTIALLY_FILLED".equals(status);
        }

        boolean limit() {
            return LIMIT_TYPES.contains(type);
        }

        boolean trailing() {
            return "TRAILING_STOP_MARKET".equals(type) || trailingDelta > 0;
        }

        /** The quantity asked for; 0 while a market order spending a quote amount has not filled. */
        BigDecimal origQty() {
            return quoteQty.signum() > 0 && open() ? ZERO : qty;
        }

        BigDecimal avg() {
            return executed.signum() == 0 ? ZERO : cumQuote.divide(executed, MC);
        }
    }

    static final class Fill {
        long id, time;
        Order order;
        BigDecimal price, qty, pnl = ZERO;
        boolean maker;
        String commissionAsset;
    }

    static final class Trade {
        long id, time;
        BigDecimal price, qty;
        boolean buyerMaker;
    }

    /** Balances (and, for futures, positions) of one wallet that changed during a call. */
    static final class Touch {
        Account acct;
        String wallet, reason = "ORDER";
        final Set<String> assets = new TreeSet<>();
        final Set<Position> positions = new LinkedHashSet<>();
    }

    static final class Listen {
        String key, wallet;
        Account acct;
    }

    /** One symbol's resting orders (best first), untriggered stops and public trades. */
    static final class Book {
        Sym sym;
        final List<Order> bids = new ArrayList<>(), asks = new ArrayList<>(), stops = new ArrayList<>();
        final List<Trade> trades = new ArrayList<>();
        final Set<BigDecimal> changedBids = new TreeSet<>(), changedAsks = new TreeSet<>();
        long updateId = 1, sentId = 1, nextTrade = 1;
        int newTrades;

        BigDecimal best(boolean bid) {
            List<Order> side = bid ? bids : asks;
            return side.isEmpty() ? null : side.get(0).price;
        }

        BigDecimal last() {
            return trades.isEmpty() ? null : trades.get(trades.size() - 1).price;
        }

        /**
         * Takes the midpoint of the best bid and ask, or else the last trade. The real futures
         * mark price is derived from an index price and a funding basis instead.
         */
        BigDecimal mark() {
            BigDecimal b = best(true), a = best(false);
            if (b != null && a != null) return b.add(a).divide(BigDecimal.valueOf(2), MC);
            BigDecimal l = last();
            return l != null ? l : b != null ? b : a != null ? a : ZERO;
        }

        BigDecimal price() {
            BigDecimal l = last();
            return l != null ? l : mark();
        }

        LinkedHashMap<BigDecimal, BigDecimal> levels(boolean bid, int limit) {
            LinkedHashMap<BigDecimal, BigDecimal> m = new LinkedHashMap<>();
            for (Order o : bid ? bids : asks) {
                if (!m.containsKey(o.price) && m.size() == limit) break;
                m.merge(o.price, o.left(), BigDecimal::add);
            }
            return m;
        }

        BigDecimal levelQty(boolean bid, BigDecimal price) {
            BigDecimal q = ZERO;
            for (Order o : bid ? bids : asks) if (o.price.compareTo(price) == 0) q = q.add(o.left());
            return q;
        }

        void insert(Order o) {
            List<Order> side = o.buy() ? bids : asks;
            int i = 0;
            while (i < side.size() && (o.buy() ? side.get(i).price.compareTo(o.price) >= 0 : side.get(i).price.compareTo(o.price) <= 0)) i++;
            side.add(i, o);
            changed(o);
        }

        void changed(Order o) {
            (o.buy() ? changedBids : changedAsks).add(o.price);
            updateId++;
        }
    }

    final Map<String, Sym> syms = new LinkedHashMap<>();
    final Map<String, Book> books = new LinkedHashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Listen> listenKeys = new HashMap<>();
    final List<Order> orders = new ArrayList<>();
    final JsonObject rateLimits;
    final Events events;
    private final Map<String, Touch> touched = new LinkedHashMap<>();
    private final Set<Book> touchedBooks = new LinkedHashSet<>();
    private final SecureRandom random = new SecureRandom();
    private long nextOrder = 1, nextList = 1, nextTran = 1;

    /** Loads accounts.json, symbols.json and books.json through the given reader. */
    Exchange(Function<String, String> files, Events events) {
        this.events = events;
        for (JsonElement e : JsonParser.parseString(files.apply("accounts.json")).getAsJsonArray()) loadAccount(e.getAsJsonObject());
        JsonObject symbols = JsonParser.parseString(files.apply("symbols.json")).getAsJsonObject();
        rateLimits = symbols.getAsJsonObject("rateLimits");
        for (String market : List.of(SPOT, USDM, COINM)) {
            for (JsonElement e : symbols.getAsJsonArray(market)) loadSym(market, e.getAsJsonObject());
        }
        JsonObject seeds = JsonParser.parseString(files.apply("books.json")).getAsJsonObject();
        long now = System.currentTimeMillis();
        for (String market : seeds.keySet()) {
            for (Map.Entry<String, JsonElement> e : seeds.getAsJsonObject(market).entrySet()) {
                Book b = books.get(market + ":" + e.getKey());
                JsonObject seed = e.getValue().getAsJsonObject();
                for (String side : List.of("bids", "asks")) {
                    for (JsonElement level : seed.getAsJsonArray(side)) {
                        Order o = new Order();
                        o.id = nextOrder++;
                        o.sym = b.sym;
                        o.side = side.equals("bids") ? "BUY" : "SELL";
                        o.type = "LIMIT";
                        o.price = new BigDecimal(level.getAsJsonArray().get(0).getAsString());
                        o.qty = new BigDecimal(level.getAsJsonArray().get(1).getAsString());
                        o.time = o.updateTime = now;
                        b.insert(o);
                    }
                }
                List<JsonArray> past = new ArrayList<>();
                if (seed.has("trades")) for (JsonElement t : seed.getAsJsonArray("trades")) past.add(t.getAsJsonArray());
                past.sort((x, y) -> Long.compare(y.get(2).getAsLong(), x.get(2).getAsLong()));
                for (JsonArray t : past) {
                    Trade tr = new Trade();
                    tr.id = b.nextTrade++;
                    tr.price = new BigDecimal(t.get(0).getAsString());
                    tr.qty = new BigDecimal(t.get(1).getAsString());
                    tr.time = now - t.get(2).getAsLong() * 1000;
                    tr.buyerMaker = t.size() > 3 && t.get(3).getAsBoolean();
                    b.trades.add(tr);
                }
                b.changedBids.clear();
                b.changedAsks.clear();
                b.sentId = b.updateId;
            }
        }
    }

    private void loadAccount(JsonObject j) {
        Account a = new Account();
        a.name = j.get("name").getAsString();
        a.apiKey = j.get("apiKey").getAsString();
        a.secret = j.get("secretKey").getAsString();
        a.newUser = j.has("newUser") && j.get("newUser").getAsBoolean();
        if (j.has("permissions")) a.permissions = j.getAsJsonObject("permissions");
        for (String w : List.of(SPOT, "margin", "funding", USDM, COINM)) {
            if (j.has(w)) a.wallets.put(w, balances(j.getAsJsonObject(w)));
        }
        a.wallets.putIfAbsent(SPOT, new LinkedHashMap<>());
        a.wallets.putIfAbsent("funding", new LinkedHashMap<>());
        a.wallets.putIfAbsent(USDM, new LinkedHashMap<>());
        a.wallets.putIfAbsent(COINM, new LinkedHashMap<>());
        if (j.has("isolated")) {
            for (Map.Entry<String, JsonElement> e : j.getAsJsonObject("isolated").entrySet()) {
                a.wallets.put("iso:" + e.getKey(), balances(e.getValue().getAsJsonObject()));
            }
        }
        accounts.put(a.apiKey, a);
        if (j.has("moreKeys")) {
            for (Map.Entry<String, JsonElement> e : j.getAsJsonObject("moreKeys").entrySet()) {
                a.secrets.put(e.getKey(), e.getValue().getAsString());
                accounts.put(e.getKey(), a);
            }
        }
    }

    private static Map<String, Bal> balances(JsonObject j) {
        Map<String, Bal> m = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : j.entrySet()) {
            Bal b = new Bal();
            b.free = new BigDecimal(e.getValue().getAsString());
            m.put(e.getKey(), b);
        }
        return m;
    }

    private void loadSym(String market, JsonObject j) {
        Sym s = new Sym();
        s.market = market;
        s.symbol = j.get("symbol").getAsString();
        s.base = j.get("baseAsset").getAsString();
        s.quote = j.get("quoteAsset").getAsString();
        s.pair = j.has("pair") ? j.get("pair").getAsString() : s.symbol;
        s.marginAsset = j.has("marginAsset") ? j.get("marginAsset").getAsString() : s.quote;
        s.marginAllowed = j.has("margin") && j.get("margin").getAsBoolean();
        s.isolatedAllowed = j.has("isolated") && j.get("isolated").getAsBoolean();
        s.tick = dec(j, "tickSize");
        s.step = dec(j, "stepSize");
        s.minPrice = j.has("minPrice") ? dec(j, "minPrice") : s.tick;
        s.maxPrice = j.has("maxPrice") ? dec(j, "maxPrice") : new BigDecimal("1000000");
        s.minQty = j.has("minQty") ? dec(j, "minQty") : s.step;
        s.maxQty = j.has("maxQty") ? dec(j, "maxQty") : new BigDecimal("9000000");
        s.minNotional = j.has("minNotional") ? dec(j, "minNotional") : ZERO;
        if (j.has("contractSize")) s.contractSize = dec(j, "contractSize");
        s.maxLeverage = j.has("maxLeverage") ? j.get("maxLeverage").getAsInt() : 1;
        if (j.has("brackets")) {
            for (JsonElement b : j.getAsJsonArray("brackets")) {
                JsonArray a = b.getAsJsonArray();
                s.brackets.add(new BigDecimal[]{a.get(0).getAsBigDecimal(), a.get(1).getAsBigDecimal(), a.get(2).getAsBigDecimal()});
            }
        }
        syms.put(market + ":" + s.symbol, s);
        Book b = new Book();
        b.sym = s;
        books.put(market + ":" + s.symbol, b);
    }

    private static BigDecimal dec(JsonObject j, String k) {
        return new BigDecimal(j.get(k).getAsString());
    }

    // ---------------------------------------------------------------- lookups and helpers

    static Fail bad(int code, String msg) {
        return new Fail(400, code, msg);
    }

    static Fail missing(String name) {
        return bad(-1102, "Mandatory parameter '" + name + "' was not sent, was empty/null, or malformed.");
    }

    static BigDecimal num(Map<String, String> p, String name, boolean required) {
        String v = p.get(name);
        if (v == null || v.isEmpty()) {
            if (required) throw missing(name);
            return null;
        }
        try {
            return new BigDecimal(v);
        } catch (NumberFormatException e) {
            throw bad(-1100, "Illegal characters found in parameter '" + name + "'; legal range is '^([0-9]{1,20})(\\.[0-9]{1,20})?$'.");
        }
    }

    static String str(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.isEmpty()) throw missing(name);
        return v;
    }

    Sym sym(String market, String symbol) {
        Sym s = symbol == null ? null : syms.get(market + ":" + symbol.toUpperCase());
        if (s == null) throw bad(-1121, "Invalid symbol.");
        return s;
    }

    Book book(Sym s) {
        return books.get(s.market + ":" + s.symbol);
    }

    Book book(String market, String symbol) {
        return books.get(market + ":" + symbol);
    }

    List<Sym> syms(String market) {
        List<Sym> l = new ArrayList<>();
        for (Sym s : syms.values()) if (s.market.equals(market)) l.add(s);
        return l;
    }

    Map<String, Bal> wallet(Account a, String wallet) {
        Map<String, Bal> w = a.wallets.get(wallet);
        if (w == null && wallet.equals("margin")) throw bad(-3003, "Margin account does not exist.");
        if (w == null) throw bad(-11001, "Isolated margin account does not exist.");
        return w;
    }

    Bal bal(Account a, String wallet, String asset) {
        return wallet(a, wallet).computeIfAbsent(asset, k -> new Bal());
    }

    private Touch touch(Account a, String wallet, String asset) {
        Touch t = touched.computeIfAbsent(a.name + "|" + wallet, k -> new Touch());
        t.acct = a;
        t.wallet = wallet;
        if (asset != null) t.assets.add(asset);
        return t;
    }

    private void move(Account a, String wallet, String asset, BigDecimal free, BigDecimal locked) {
        Bal b = bal(a, wallet, asset);
        b.free = b.free.add(free);
        b.locked = b.locked.add(locked);
        touch(a, wallet, asset);
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static BigDecimal floor(BigDecimal v, BigDecimal step) {
        return v.divide(step, 0, RoundingMode.FLOOR).multiply(step);
    }

    /** The asset's value in USDT by the spot books' prices (0 where none leads there). */
    BigDecimal usdt(String asset) {
        if (asset.equals("USDT")) return ONE;
        Book b = book(SPOT, asset + "USDT");
        if (b != null && b.price().signum() > 0) return b.price();
        b = book(SPOT, "USDT" + asset);
        if (b != null && b.price().signum() > 0) return ONE.divide(b.price(), MC);
        b = book(SPOT, asset + "BTC");
        if (b != null && !asset.equals("BTC")) return b.price().multiply(usdt("BTC"));
        return ZERO;
    }

    /** Sends what changed during this call: market events for touched books, then balances. */
    private void done() {
        for (Book b : touchedBooks) {
            Map<BigDecimal, BigDecimal> bids = new LinkedHashMap<>(), asks = new LinkedHashMap<>();
            for (BigDecimal p : b.changedBids) bids.put(p, b.levelQty(true, p));
            for (BigDecimal p : b.changedAsks) asks.put(p, b.levelQty(false, p));
            List<Trade> fresh = new ArrayList<>(b.trades.subList(b.trades.size() - b.newTrades, b.trades.size()));
            long prev = b.sentId;
            b.sentId = b.updateId;
            b.changedBids.clear();
            b.changedAsks.clear();
            b.newTrades = 0;
            events.market(b, fresh, bids, asks, prev + 1, prev);
        }
        touchedBooks.clear();
        for (Touch t : touched.values()) events.balances(t);
        touched.clear();
    }

    // ---------------------------------------------------------------- orders

    /** Places one order from the request's parameters; wallet is spot, margin, iso:SYMBOL, usdm or coinm. */
    synchronized Order place(Account a, String market, String wallet, Map<String, String> p) {
        Order o = parse(a, sym(market, p.get("symbol")), wallet, p, "newClientOrderId");
        admit(o);
        submit(o);
        done();
        return o;
    }

    /** Places a spot or margin OCO: a LIMIT_MAKER leg and a STOP_LOSS(_LIMIT) leg sharing one list. */
    synchronized List<Order> placeOco(Account a, String wallet, Map<String, String> p) {
        Sym s = sym(SPOT, p.get("symbol"));
        Map<String, String> lp = new HashMap<>(p), sp = new HashMap<>(p);
        lp.put("type", "LIMIT_MAKER");
        lp.remove("timeInForce");
        lp.remove("stopPrice");
        lp.put("newClientOrderId", p.getOrDefault("limitClientOrderId", ""));
        sp.put("type", p.containsKey("stopLimitPrice") ? "STOP_LOSS_LIMIT" : "STOP_LOSS");
        sp.put("price", p.getOrDefault("stopLimitPrice", ""));
        sp.put("timeInForce", p.getOrDefault("stopLimitTimeInForce", "GTC"));
        sp.put("newClientOrderId", p.getOrDefault("stopClientOrderId", ""));
        num(p, "stopPrice", true);
        Order lim = parse(a, s, wallet, lp, "newClientOrderId");
        Order stop = parse(a, s, wallet, sp, "newClientOrderId");
        boolean wrong = lim.buy() ? lim.price.compareTo(stop.stopPrice) >= 0 : lim.price.compareTo(stop.stopPrice) <= 0;
        if (wrong) throw bad(-1131, "The relationship of the prices for the orders is not correct.");
        lim.listId = stop.listId = nextList++;
        lim.listClientId = stop.listClientId = p.getOrDefault("listClientOrderId", "list" + lim.listId);
        stop.shared = true;
        admit(lim);
        admit(stop);
        submit(stop);
        submit(lim);
        done();
        return List.of(stop, lim);
    }

    private Order parse(Account a, Sym s, String wallet, Map<String, String> p, String clientKey) {
        Order o = new Order();
        o.sym = s;
        o.acct = a;
        o.wallet = wallet;
        o.side = str(p, "side").toUpperCase();
        if (!o.buy() && !o.side.equals("SELL")) throw bad(-1117, "Invalid side.");
        o.type = str(p, "type").toUpperCase();
        boolean spot = s.market.equals(SPOT);
        if (!(spot ? SPOT_TYPES : FUTURES_TYPES).contains(o.type)) throw bad(-1116, "Invalid orderType.");
        String client = p.get(clientKey);
        o.clientId = client == null || client.isEmpty() ? "standin" + Long.toHexString(random.nextLong()) : client;
        BigDecimal qty = num(p, "quantity", false), price = num(p, "price", false), stop = num(p, "stopPrice", false);
        o.quoteQty = spot && o.type.equals("MARKET") && p.containsKey("quoteOrderQty") ? num(p, "quoteOrderQty", true) : ZERO;
        o.reduceOnly = "true".equalsIgnoreCase(p.get("reduceOnly"));
        o.closePosition = "true".equalsIgnoreCase(p.get("closePosition"));
        if (p.containsKey("trailingDelta")) o.trailingDelta = num(p, "trailingDelta", true).intValue();
        if (o.type.equals("TRAILING_STOP_MARKET")) o.callback = num(p, "callbackRate", true);
        if (p.containsKey("activationPrice")) o.activation = num(p, "activationPrice", true);
        if (p.containsKey("workingType")) o.workingType = p.get("workingType");
        if (p.containsKey("sideEffectType")) o.sideEffect = p.get("sideEffectType");
        if (!spot) o.positionSide = p.getOrDefault("positionSide", "BOTH").toUpperCase();
        if (o.limit()) {
            if (price == null) throw missing("price");
            o.price = price;
            if (!o.type.equals("LIMIT_MAKER")) o.tif = p.getOrDefault("timeInForce", "GTC").toUpperCase();
            checkPrice(s, price);
        }
        if (STOP_TYPES.contains(o.type) && !o.trailing()) {
            if (stop == null) throw missing("stopPrice");
            o.stopPrice = stop;
            checkPrice(s, stop);
        } else if (stop != null) {
            o.stopPrice = stop;
        }
        if (o.trailing() && o.activation.signum() == 0 && spot) o.activation = o.stopPrice;
        if (qty == null) {
            if (!(o.quoteQty.signum() > 0 || o.closePosition)) throw missing("quantity");
            o.qty = o.closePosition ? ZERO : new BigDecimal("1e12");
        } else {
            o.qty = qty;
            if (qty.signum() <= 0 || qty.compareTo(s.minQty) < 0 || qty.compareTo(s.maxQty) > 0 || qty.remainder(s.step).signum() != 0) {
                throw spot ? bad(-1013, "Filter failure: LOT_SIZE") : bad(-1111, "Precision is over the maximum defined for this asset.");
            }
        }
        if (!spot) {
            boolean dual = a.dual.contains(s.market);
            if (dual == o.positionSide.equals("BOTH")) throw bad(-4061, "Order's position side does not match user's setting.");
        }
        BigDecimal ref = o.price.signum() > 0 ? o.price : o.stopPrice.signum() > 0 ? o.stopPrice : book(s).price();
        BigDecimal notional = o.quoteQty.signum() > 0 ? o.quoteQty : qty == null ? null : ref.multiply(qty);
        if (notional != null && s.minNotional.signum() > 0 && notional.compareTo(s.minNotional) < 0 && !o.reduceOnly) {
            throw spot ? bad(-1013, "Filter failure: MIN_NOTIONAL")
                    : bad(-4164, "Order's notional must be no smaller than " + s.minNotional.toPlainString() + " (unless you choose reduce only).");
        }
        o.time = o.updateTime = now();
        return o;
    }

    private static void checkPrice(Sym s, BigDecimal price) {
        if (price.compareTo(s.minPrice) < 0 || price.compareTo(s.maxPrice) > 0 || price.remainder(s.tick).signum() != 0) {
            throw s.market.equals(SPOT) ? bad(-1013, "Filter failure: PRICE_FILTER") : bad(-4014, "Price not increased by tick size.");
        }
    }

    /** Checks funds or margin, reserves what a resting order needs and records the order. */
    private void admit(Order o) {
        Book b = book(o.sym);
        if (o.type.equals("LIMIT_MAKER") && crosses(b, o)) throw bad(-2010, "Order would immediately match and take.");
        if (STOP_TYPES.contains(o.type) && !o.trailing() && hit(b, o)) {
            throw o.sym.market.equals(SPOT) ? bad(-2010, "Stop price would trigger immediately.") : bad(-2021, "Order would immediately trigger.");
        }
        if (o.sym.market.equals(SPOT)) {
            String asset = o.buy() ? o.sym.quote : o.sym.base;
            BigDecimal need = o.buy() ? (o.quoteQty.signum() > 0 ? o.quoteQty
                    : (o.price.signum() > 0 ? o.price : o.stopPrice.signum() > 0 ? o.stopPrice : nz(b.best(false))).multiply(o.qty)) : o.qty;
            if (o.shared || (!o.buy() && o.quoteQty.signum() > 0)) need = ZERO;
            Bal bal = bal(o.acct, o.wallet, asset);
            if (o.sideEffect.equals("MARGIN_BUY") && bal.free.compareTo(need) < 0) borrow(o.acct, o.wallet, asset, need.subtract(bal.free));
            if (bal.free.compareTo(need) < 0) throw bad(-2010, "Account has insufficient balance for requested action.");
        } else {
            if (reducing(o)) {
                Position pos = position(o.acct, o.sym, o.positionSide);
                if (!o.closePosition && o.qty.compareTo(pos.amt.abs()) > 0 && !o.positionSide.equals("BOTH")) throw bad(-2022, "ReduceOnly Order is rejected.");
                if (o.reduceOnly && pos.amt.signum() == 0) throw bad(-2022, "ReduceOnly Order is rejected.");
            } else {
                BigDecimal price = o.price.signum() > 0 ? o.price : book(o.sym).mark();
                BigDecimal need = notional(o.sym, o.qty, price).abs().divide(BigDecimal.valueOf(leverage(o.acct, o.sym)), MC);
                if (need.compareTo(margins(o.acct, o.sym.market, o.sym.marginAsset).available()) > 0) throw bad(-2019, "Margin is insufficient.");
            }
        }
        o.id = nextOrder++;
        o.working = !STOP_TYPES.contains(o.type);
        o.placedAt = b.price();
        orders.add(o);
        relock(o);
        events.order(o, null, "NEW");
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? ZERO : v;
    }

    private void submit(Order o) {
        Book b = book(o.sym);
        if (!o.working) {
            if (o.open()) b.stops.add(o);
        } else {
            match(b, o);
        }
        triggers(b);
    }

    private static boolean crosses(Book b, Order o) {
        BigDecimal best = b.best(!o.buy());
        return best != null && (o.buy() ? best.compareTo(o.price) <= 0 : best.compareTo(o.price) >= 0);
    }

    /** A futures order that only takes off exposure (reduceOnly, closePosition, or the closing side in hedge mode). */
    private boolean reducing(Order o) {
        return o.reduceOnly || o.closePosition || (o.positionSide.equals("LONG") && !o.buy()) || (o.positionSide.equals("SHORT") && o.buy());
    }

    private void match(Book b, Order o) {
        touchedBooks.add(b);
        boolean market = !o.limit();
        List<Order> opposite = o.buy() ? b.asks : b.bids;
        if (!o.sym.market.equals(SPOT) && reducing(o)) {
            Position pos = position(o.acct, o.sym, o.positionSide);
            boolean closes = pos.amt.signum() != 0 && (pos.amt.signum() > 0) != o.buy();
            BigDecimal cap = closes ? pos.amt.abs() : ZERO;
            if (o.closePosition) o.qty = o.executed.add(cap);
            else if (o.left().compareTo(cap) > 0) o.qty = o.executed.add(cap);
        }
        if ("GTX".equals(o.tif) && crosses(b, o)) {
            end(o, "EXPIRED");
            return;
        }
        if ("FOK".equals(o.tif)) {
            BigDecimal avail = ZERO;
            for (Order m : opposite) if (market || (o.buy() ? m.price.compareTo(o.price) <= 0 : m.price.compareTo(o.price) >= 0)) avail = avail.add(m.left());
            if (avail.compareTo(o.left()) < 0) {
                end(o, "EXPIRED");
                return;
            }
        }
        while (o.open() && o.left().signum() > 0 && !opposite.isEmpty()) {
            Order m = opposite.get(0);
            if (!market && (o.buy() ? m.price.compareTo(o.price) > 0 : m.price.compareTo(o.price) < 0)) break;
            BigDecimal q = o.left().min(m.left());
            if (o.sym.market.equals(SPOT) && market) {
                if (o.quoteQty.signum() > 0) q = q.min(floor(o.quoteQty.subtract(o.cumQuote).divide(m.price, 20, RoundingMode.FLOOR), o.sym.step));
                BigDecimal funds = bal(o.acct, o.wallet, o.buy() ? o.sym.quote : o.sym.base).free;
                q = q.min(o.buy() ? floor(funds.divide(m.price, 20, RoundingMode.FLOOR), o.sym.step) : funds);
            }
            if (q.signum() <= 0) break;
            fill(b, o, m, m.price, q);
            if (m.left().signum() == 0) opposite.remove(m);
        }
        if (o.open() && o.quoteQty.signum() > 0) {
            o.qty = o.executed;
            if (o.executed.signum() > 0) o.status = "FILLED";
        }
        if (o.open() && o.left().signum() > 0) {
            if (market || "IOC".equals(o.tif) || "FOK".equals(o.tif)) {
                end(o, "EXPIRED");
                return;
            }
            b.insert(o);
        } else if (o.open() && o.left().signum() == 0 && o.executed.signum() == 0) {
            end(o, "EXPIRED");
            return;
        }
        relock(o);
    }

    private void fill(Book b, Order taker, Order maker, BigDecimal p, BigDecimal q) {
        Trade t = new Trade();
        t.id = b.nextTrade++;
        t.price = p;
        t.qty = q;
        t.time = now();
        t.buyerMaker = maker.buy();
        b.trades.add(t);
        b.newTrades++;
        b.changed(maker);
        for (Order o : List.of(maker, taker)) {
            o.executed = o.executed.add(q);
            o.cumQuote = o.cumQuote.add(p.multiply(q));
            o.cumBase = o.cumBase.add(q.multiply(o.sym.contractSize).divide(p, MC));
            o.status = o.left().signum() == 0 ? "FILLED" : "PARTIALLY_FILLED";
            o.updateTime = t.time;
            if (o.acct == null) continue;
            Fill f = new Fill();
            f.id = t.id;
            f.time = t.time;
            f.order = o;
            f.price = p;
            f.qty = q;
            f.maker = o == maker;
            o.acct.fills.add(f);
            if (o.sym.market.equals(SPOT)) settleSpot(o, f);
            else settleFutures(o, f);
            events.order(o, f, "TRADE");
            if (o.listId > 0) endList(o, "EXPIRED");
        }
    }

    private void settleSpot(Order o, Fill f) {
        relock(o);
        Sym s = o.sym;
        BigDecimal quote = f.price.multiply(f.qty);
        move(o.acct, o.wallet, s.base, o.buy() ? f.qty : f.qty.negate(), ZERO);
        move(o.acct, o.wallet, s.quote, o.buy() ? quote.negate() : quote, ZERO);
        f.commissionAsset = o.buy() ? s.base : s.quote;
        if (o.sideEffect.equals("AUTO_REPAY")) {
            String got = o.buy() ? s.base : s.quote;
            Bal bal = bal(o.acct, o.wallet, got);
            BigDecimal r = bal.free.min(bal.borrowed.add(bal.interest));
            if (r.signum() > 0) repay(o.acct, o.wallet, got, r);
        }
    }

    /** Keeps the order's reserved funds at what it still needs: price x left for a buy, left for a sell. */
    private void relock(Order o) {
        if (o.acct == null || !o.sym.market.equals(SPOT)) return;
        BigDecimal want = ZERO;
        if (o.open() && !o.shared && (!o.working || o.limit())) {
            BigDecimal price = o.price.signum() > 0 ? o.price : o.stopPrice;
            want = o.buy() ? price.multiply(o.left()) : o.left();
        }
        BigDecimal d = want.subtract(o.locked);
        if (d.signum() == 0) return;
        move(o.acct, o.wallet, o.buy() ? o.sym.quote : o.sym.base, d.negate(), d);
        o.locked = want;
    }

    /** Ends an order (CANCELED or EXPIRED): takes it off the book, frees its funds and tells the streams. */
    private void end(Order o, String status) {
        o.status = status;
        o.updateTime = now();
        Book b = book(o.sym);
        if (b.bids.remove(o) || b.asks.remove(o)) {
            b.changed(o);
            touchedBooks.add(b);
        }
        b.stops.remove(o);
        relock(o);
        events.order(o, null, status);
    }

    private void endList(Order o, String status) {
        for (Order x : orders) if (x != o && x.listId == o.listId && x.acct == o.acct && x.open()) end(x, status);
    }

    private void triggers(Book b) {
        for (int guard = 0; guard < 1000; guard++) {
            Order fired = null;
            for (Order o : b.stops) if (o.open() && hit(b, o)) fired = o;
            b.stops.removeIf(o -> !o.open());
            if (fired == null) return;
            b.stops.remove(fired);
            if (fired.listId > 0) endList(fired, "EXPIRED");
            fired.working = true;
            fired.shared = false;
            fired.updateTime = now();
            relock(fired);
            events.order(fired, null, "NEW");
            match(b, fired);
        }
    }

    private boolean hit(Book b, Order o) {
        BigDecimal p = "MARK_PRICE".equals(o.workingType) ? b.mark() : b.last();
        if (p == null || p.signum() == 0) return false;
        if (o.trailing()) {
            BigDecimal rate = o.callback.signum() > 0 ? o.callback.movePointLeft(2) : BigDecimal.valueOf(o.trailingDelta).movePointLeft(4);
            if (!o.activated) {
                BigDecimal a = o.activation;
                boolean crossed = a.signum() == 0 || p.compareTo(a) == 0 || o.placedAt == null || o.placedAt.compareTo(a) != p.compareTo(a);
                if (!crossed) return false;
                o.activated = true;
                o.extreme = p;
            }
            o.extreme = o.buy() ? o.extreme.min(p) : o.extreme.max(p);
            return o.buy() ? p.compareTo(o.extreme.multiply(ONE.add(rate))) >= 0 : p.compareTo(o.extreme.multiply(ONE.subtract(rate))) <= 0;
        }
        boolean rising = o.buy() == o.type.startsWith("STOP");
        return rising ? p.compareTo(o.stopPrice) >= 0 : p.compareTo(o.stopPrice) <= 0;
    }

    synchronized Order cancel(Account a, String market, String wallet, Map<String, String> p) {
        Order o = find(a, market, wallet, p);
        if (o == null || !o.open()) throw bad(-2011, "Unknown order sent.");
        end(o, "CANCELED");
        if (o.listId > 0) endList(o, "CANCELED");
        done();
        return o;
    }

    synchronized List<Order> cancelAll(Account a, String market, String wallet, String symbol) {
        Sym s = sym(market, symbol);
        List<Order> l = new ArrayList<>();
        for (Order o : new ArrayList<>(orders)) {
            if (o.acct == a && o.sym == s && o.wallet.equals(wallet) && o.open()) {
                end(o, "CANCELED");
                l.add(o);
            }
        }
        done();
        return l;
    }

    /** The account's order named by orderId (or, failing that, by client id) or origClientOrderId. */
    synchronized Order find(Account a, String market, String wallet, Map<String, String> p) {
        Sym s = sym(market, p.get("symbol"));
        String id = p.get("orderId"), client = p.get("origClientOrderId");
        if ((id == null || id.isEmpty()) && (client == null || client.isEmpty())) throw bad(-1102, "Param 'origClientOrderId' or 'orderId' must be sent, but both were empty/null!");
        for (Order o : orders) {
            if (o.acct != a || o.sym != s || !o.wallet.equals(wallet)) continue;
            // An orderId here may also match a client id. The real exchange takes orderId only as
            // a number and rejects text there.
            if (id != null && (String.valueOf(o.id).equals(id) || o.clientId.equals(id))) return o;
            if (client != null && o.clientId.equals(client)) return o;
        }
        return null;
    }

    synchronized List<Order> orders(Account a, String market, String wallet, String symbol, boolean openOnly) {
        Sym s = symbol == null ? null : sym(market, symbol);
        List<Order> l = new ArrayList<>();
        for (Order o : orders) {
            if (o.acct == a && o.sym.market.equals(market) && o.wallet.equals(wallet) && (s == null || o.sym == s) && (!openOnly || o.open())) l.add(o);
        }
        return l;
    }

    synchronized List<Fill> fills(Account a, String market, String wallet, String symbol, String orderId) {
        Sym s = sym(market, symbol);
        List<Fill> l = new ArrayList<>();
        for (Fill f : a.fills) {
            if (f.order.sym == s && f.order.wallet.equals(wallet) && (orderId == null || String.valueOf(f.order.id).equals(orderId))) l.add(f);
        }
        return l;
    }

    // ---------------------------------------------------------------- futures

    Position position(Account a, Sym s, String side) {
        return a.positions.computeIfAbsent(s.market + ":" + s.symbol + ":" + side, k -> {
            Position p = new Position();
            p.sym = s;
            p.side = side;
            return p;
        });
    }

    int leverage(Account a, Sym s) {
        return a.leverage.getOrDefault(s.market + ":" + s.symbol, Math.min(20, s.maxLeverage));
    }

    boolean isolated(Account a, Sym s) {
        return a.isolated.contains(s.market + ":" + s.symbol);
    }

    /** Signed notional of qty at price: quote value for USD-M, coin value for COIN-M. */
    static BigDecimal notional(Sym s, BigDecimal qty, BigDecimal price) {
        if (!s.inverse()) return qty.multiply(price);
        return price.signum() == 0 ? ZERO : qty.multiply(s.contractSize).divide(price, MC);
    }

    static BigDecimal pnl(Sym s, BigDecimal amt, BigDecimal entry, BigDecimal price) {
        if (amt.signum() == 0 || entry.signum() == 0 || price.signum() == 0) return ZERO;
        if (!s.inverse()) return amt.multiply(price.subtract(entry));
        return amt.multiply(s.contractSize).multiply(ONE.divide(entry, MC).subtract(ONE.divide(price, MC)));
    }

    BigDecimal maintRatio(Sym s, BigDecimal notional) {
        for (BigDecimal[] b : s.brackets) if (notional.abs().compareTo(b[1]) <= 0) return b[2];
        return s.brackets.isEmpty() ? new BigDecimal("0.004") : s.brackets.get(s.brackets.size() - 1)[2];
    }

    BigDecimal isoWallet(Account a, Position p) {
        if (!isolated(a, p.sym) || p.amt.signum() == 0) return ZERO;
        return notional(p.sym, p.amt, p.entry).abs().divide(BigDecimal.valueOf(leverage(a, p.sym)), MC).add(p.extra);
    }

    /** Margin figures of one futures asset. */
    static final class Margins {
        BigDecimal wallet = ZERO, upnl = ZERO, posIm = ZERO, orderIm = ZERO, maint = ZERO, iso = ZERO, crossUpnl = ZERO, crossIm = ZERO;

        BigDecimal available() {
            return wallet.subtract(iso).add(crossUpnl).subtract(crossIm).subtract(orderIm).max(ZERO);
        }
    }

    synchronized Margins margins(Account a, String market, String asset) {
        Margins m = new Margins();
        m.wallet = bal(a, market, asset).free;
        for (Position p : a.positions.values()) {
            if (!p.sym.market.equals(market) || !p.sym.marginAsset.equals(asset) || p.amt.signum() == 0) continue;
            BigDecimal mark = book(p.sym).mark(), n = notional(p.sym, p.amt, mark).abs();
            BigDecimal im = n.divide(BigDecimal.valueOf(leverage(a, p.sym)), MC), up = pnl(p.sym, p.amt, p.entry, mark);
            m.upnl = m.upnl.add(up);
            m.posIm = m.posIm.add(im);
            m.maint = m.maint.add(n.multiply(maintRatio(p.sym, n)));
            if (isolated(a, p.sym)) {
                m.iso = m.iso.add(isoWallet(a, p));
            } else {
                m.crossUpnl = m.crossUpnl.add(up);
                m.crossIm = m.crossIm.add(im);
            }
        }
        for (Order o : orders) {
            if (o.acct != a || !o.sym.market.equals(market) || !o.sym.marginAsset.equals(asset) || !o.open() || !o.working || reducing(o)) continue;
            m.orderIm = m.orderIm.add(notional(o.sym, o.left(), o.price).abs().divide(BigDecimal.valueOf(leverage(a, o.sym)), MC));
        }
        return m;
    }

    private void settleFutures(Order o, Fill f) {
        Account a = o.acct;
        Sym s = o.sym;
        Position pos = position(a, s, o.positionSide);
        BigDecimal d = o.buy() ? f.qty : f.qty.negate();
        if (pos.amt.signum() != 0 && pos.amt.signum() != d.signum()) {
            BigDecimal close = d.abs().min(pos.amt.abs());
            BigDecimal closed = pos.amt.signum() > 0 ? close : close.negate();
            f.pnl = pnl(s, closed, pos.entry, f.price);
            pos.amt = pos.amt.subtract(closed);
            d = d.signum() > 0 ? d.subtract(close) : d.add(close);
            if (pos.amt.signum() == 0) {
                pos.entry = ZERO;
                pos.extra = ZERO;
            }
            if (f.pnl.signum() != 0) {
                move(a, s.market, s.marginAsset, f.pnl, ZERO);
                income(a, s.market, s.symbol, "REALIZED_PNL", f.pnl, s.marginAsset, f.id);
            }
        }
        if (d.signum() != 0) {
            BigDecimal was = pos.amt.abs(), add = d.abs();
            if (s.inverse()) {
                BigDecimal w = pos.entry.signum() == 0 ? ZERO : was.divide(pos.entry, MC);
                pos.entry = was.add(add).divide(w.add(add.divide(f.price, MC)), MC);
            } else {
                pos.entry = pos.entry.multiply(was).add(f.price.multiply(add)).divide(was.add(add), MC);
            }
            pos.amt = pos.amt.add(d);
        }
        pos.time = f.time;
        f.commissionAsset = s.marginAsset;
        touch(a, s.market, s.marginAsset).positions.add(pos);
    }

    private void income(Account a, String market, String symbol, String type, BigDecimal amount, String asset, long tradeId) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("market", market);
        m.put("symbol", symbol);
        m.put("incomeType", type);
        m.put("income", amount);
        m.put("asset", asset);
        m.put("info", type);
        m.put("time", now());
        m.put("tranId", nextTran++);
        m.put("tradeId", tradeId > 0 ? String.valueOf(tradeId) : "");
        a.income.add(m);
    }

    synchronized void setLeverage(Account a, Sym s, int leverage) {
        if (leverage < 1 || leverage > s.maxLeverage) throw bad(-4028, "Leverage " + leverage + " is not valid");
        a.leverage.put(s.market + ":" + s.symbol, leverage);
        events.config(a, s);
    }

    synchronized void setMarginType(Account a, Sym s, String type) {
        boolean iso = type.equalsIgnoreCase("ISOLATED");
        if (!iso && !type.equalsIgnoreCase("CROSSED")) throw bad(-4044, "The margin type is not valid.");
        if (iso == isolated(a, s)) throw bad(-4046, "No need to change margin type.");
        for (Position p : a.positions.values()) if (p.sym == s && p.amt.signum() != 0) throw bad(-4048, "Margin type cannot be changed if there exists position.");
        for (Order o : orders) if (o.acct == a && o.sym == s && o.open()) throw bad(-4047, "Margin type cannot be changed if there exists open orders.");
        if (iso) a.isolated.add(s.market + ":" + s.symbol);
        else a.isolated.remove(s.market + ":" + s.symbol);
    }

    synchronized void setDual(Account a, String market, boolean dual) {
        if (dual == a.dual.contains(market)) throw bad(-4059, "No need to change position side.");
        for (Order o : orders) if (o.acct == a && o.sym.market.equals(market) && o.open()) throw bad(-4067, "Position side cannot be changed if there exists open orders.");
        for (Position p : a.positions.values()) if (p.sym.market.equals(market) && p.amt.signum() != 0) throw bad(-4068, "Position side cannot be changed if there exists position.");
        if (dual) a.dual.add(market);
        else a.dual.remove(market);
    }

    /** Adds (type 1) or removes (type 2) margin of an isolated position. */
    synchronized void positionMargin(Account a, Sym s, String side, BigDecimal amount, int type) {
        Position p = position(a, s, side);
        if (!isolated(a, s) || p.amt.signum() == 0) throw bad(-4051, "Isolated balance insufficient.");
        if (type == 1 && amount.compareTo(margins(a, s.market, s.marginAsset).available()) > 0) throw bad(-2019, "Margin is insufficient.");
        if (type == 2 && amount.compareTo(p.extra) > 0) throw bad(-4051, "Isolated balance insufficient.");
        p.extra = type == 1 ? p.extra.add(amount) : p.extra.subtract(amount);
        touch(a, s.market, s.marginAsset).positions.add(p);
        touched.get(a.name + "|" + s.market).reason = "MARGIN_TRANSFER";
        done();
    }

    // ---------------------------------------------------------------- wallets, margin loans, transfers

    private static final Map<String, String> WALLETS = Map.of("MAIN", SPOT, "SPOT", SPOT, "UMFUTURE", USDM, "CMFUTURE", COINM,
            "MARGIN", "margin", "FUNDING", "funding");

    /** Moves free balance between wallets; from and to are wallet names. */
    synchronized long transfer(Account a, String from, String to, String asset, BigDecimal amount) {
        if (amount.signum() <= 0) throw missing("amount");
        Map<String, Bal> src = wallet(a, from);
        wallet(a, to);
        BigDecimal free = from.equals(USDM) || from.equals(COINM) ? margins(a, from, asset).available().min(bal(a, from, asset).free)
                : src.containsKey(asset) ? src.get(asset).free : ZERO;
        if (free.compareTo(amount) < 0) throw bad(-3020, "Transfer out amount > max transferable amount.");
        move(a, from, asset, amount.negate(), ZERO);
        move(a, to, asset, amount, ZERO);
        for (String w : List.of(from, to)) {
            if (w.equals(USDM) || w.equals(COINM)) {
                income(a, w, "", "TRANSFER", w.equals(from) ? amount.negate() : amount, asset, 0);
                touched.get(a.name + "|" + w).reason = "DEPOSIT";
            }
        }
        done();
        return nextTran++;
    }

    /** The universal transfer's type, e.g. MAIN_UMFUTURE, as wallet names. */
    static String[] transferType(String type) {
        String[] parts = type.toUpperCase().split("_");
        if (parts.length != 2 || !WALLETS.containsKey(parts[0]) || !WALLETS.containsKey(parts[1])) throw bad(-1102, "Invalid transfer type.");
        return new String[]{WALLETS.get(parts[0]), WALLETS.get(parts[1])};
    }

    synchronized long borrow(Account a, String wallet, String asset, BigDecimal amount) {
        if (amount.compareTo(maxBorrowable(a, wallet, asset)) > 0) throw bad(-3006, "Your borrow amount has exceed maximum borrow amount.");
        Bal b = bal(a, wallet, asset);
        b.borrowed = b.borrowed.add(amount);
        move(a, wallet, asset, amount, ZERO);
        return nextTran++;
    }

    synchronized long repay(Account a, String wallet, String asset, BigDecimal amount) {
        Bal b = bal(a, wallet, asset);
        BigDecimal r = amount.min(b.borrowed.add(b.interest));
        if (b.free.compareTo(r) < 0) throw bad(-3041, "Balance is not enough");
        BigDecimal interest = r.min(b.interest);
        b.interest = b.interest.subtract(interest);
        b.borrowed = b.borrowed.subtract(r.subtract(interest));
        move(a, wallet, asset, r.negate(), ZERO);
        return nextTran++;
    }

    synchronized void flush() {
        done();
    }

    /** Net asset value, liabilities (both in USDT) of a margin wallet. */
    synchronized BigDecimal[] marginValue(Account a, String wallet) {
        BigDecimal value = ZERO, liab = ZERO;
        for (Map.Entry<String, Bal> e : wallet(a, wallet).entrySet()) {
            BigDecimal px = usdt(e.getKey());
            Bal b = e.getValue();
            value = value.add(b.free.add(b.locked).multiply(px));
            liab = liab.add(b.borrowed.add(b.interest).multiply(px));
        }
        return new BigDecimal[]{value, liab};
    }

    synchronized BigDecimal maxBorrowable(Account a, String wallet, String asset) {
        BigDecimal[] v = marginValue(a, wallet);
        BigDecimal lev = BigDecimal.valueOf(wallet.startsWith("iso:") ? 10 : 3), px = usdt(asset);
        BigDecimal max = v[0].subtract(v[1]).multiply(lev.subtract(ONE)).subtract(v[1]).max(ZERO);
        return px.signum() == 0 ? ZERO : max.divide(px, 8, RoundingMode.DOWN);
    }

    synchronized void createIsolated(Account a, Sym s) {
        if (!s.isolatedAllowed) throw bad(-3052, "The pair does not support isolated margin.");
        a.wallets.computeIfAbsent("iso:" + s.symbol, k -> new LinkedHashMap<>());
        bal(a, "iso:" + s.symbol, s.base);
        bal(a, "iso:" + s.symbol, s.quote);
    }

    // ---------------------------------------------------------------- listen keys

    synchronized String listenKey(Account a, String wallet) {
        for (Listen l : listenKeys.values()) if (l.acct == a && l.wallet.equals(wallet)) return l.key;
        Listen l = new Listen();
        StringBuilder sb = new StringBuilder();
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        while (sb.length() < 60) sb.append(chars.charAt(random.nextInt(chars.length())));
        l.key = sb.toString();
        l.acct = a;
        l.wallet = wallet;
        listenKeys.put(l.key, l);
        return l.key;
    }

    synchronized Listen listen(String key) {
        return key == null ? null : listenKeys.get(key);
    }

    synchronized void closeKey(String key) {
        listenKeys.remove(key);
    }
}
