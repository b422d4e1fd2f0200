package com.zalvelio.forbittrex.modules.copytrading.domain.model;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem;

import java.util.ArrayList;
import java.util.Map;

/**
 * A copy-trading user as searched or followed: the master profile, the user's own profile, how
 * its orders are shown, and per trading mode its orders, positions and statistics (empty when the
 * mode has none). A read-only user's positions cannot be acted on.
 */
public class CTMEUserItem {

    /** A user's public alias and name. */
    public static class Profile {
        private final String alias;
        private final String name;

        public Profile(String alias, String name) {
            this.alias = alias;
            this.name = name;
        }

        public String getAlias() { return alias; }
        public String getName() { return name; }
    }

    /** A user's results in one trading mode: ROE and win rate as fractions, profits in USDT. */
    public static class Stats {
        private final String alias;
        private final boolean premium;
        private final String k5Label;
        private final double openProfit;
        private final double profit;
        private final double roe;
        private final int tradesCount;
        private final double winRate;

        public Stats(String alias, boolean premium, String k5Label, double openProfit, double profit, double roe, int tradesCount, double winRate) {
            this.alias = alias;
            this.premium = premium;
            this.k5Label = k5Label;
            this.openProfit = openProfit;
            this.profit = profit;
            this.roe = roe;
            this.tradesCount = tradesCount;
            this.winRate = winRate;
        }

        public String getAlias() { return alias; }
        public boolean isPremium() { return premium; }
        public String getK5Label() { return k5Label; }
        public double getOpenProfit() { return openProfit; }
        public double getProfit() { return profit; }
        public double getRoe() { return roe; }
        public int getTradesCount() { return tradesCount; }
        public double getWinRate() { return winRate; }
    }

    private final Profile master;
    private final Profile userData;
    private final int orderDisplayMode;
    private final boolean readOnly;
    private final Map<String, ArrayList<KTOrderDetailItem>> orders;
    private final Map<String, ArrayList<CTMEPositionItem>> positions;
    private final Map<String, Stats> stats;

    public CTMEUserItem(Profile master, Profile userData, int orderDisplayMode, boolean readOnly,
                        Map<String, ArrayList<KTOrderDetailItem>> orders, Map<String, ArrayList<CTMEPositionItem>> positions,
                        Map<String, Stats> stats) {
        this.master = master;
        this.userData = userData;
        this.orderDisplayMode = orderDisplayMode;
        this.readOnly = readOnly;
        this.orders = orders;
        this.positions = positions;
        this.stats = stats;
    }

    public Profile getMaster() { return master; }

    /** The account a copier copies: the master's profile. */
    public Profile getAccount() { return master; }

    public Profile getUserData() { return userData; }

    public int getOrderDisplayMode() { return orderDisplayMode; }

    public ArrayList<KTOrderDetailItem> getOrders(String tradingMode) {
        ArrayList<KTOrderDetailItem> list = orders.get(tradingMode);
        return list != null ? list : new ArrayList<>();
    }

    /** The list kept for the mode, so a position removed from it is gone from what is shown. */
    public ArrayList<CTMEPositionItem> getPositions(String tradingMode) {
        ArrayList<CTMEPositionItem> list = positions.get(tradingMode);
        if (list == null) {
            list = new ArrayList<>();
            positions.put(tradingMode, list);
        }
        return list;
    }

    /** Every mode's positions together. */
    public ArrayList<CTMEPositionItem> getAllPositions() {
        ArrayList<CTMEPositionItem> all = new ArrayList<>();
        for (ArrayList<CTMEPositionItem> list : positions.values()) all.addAll(list);
        return all;
    }

    public boolean hasPositions(String tradingMode) {
        return !getPositions(tradingMode).isEmpty();
    }

    public Stats getStats(String tradingMode) {
        Stats value = stats.get(tradingMode);
        return value != null ? value : new Stats(master.getAlias(), false, "", 0, 0, 0, 0, 0);
    }

    public boolean isReadOnly() { return readOnly; }
}
