/*
 * Fixed string tables of account types, home screen section keys and income types;
 * emptyAccountTypes is a zero-length array.
 */
package app.orders2;

public interface AccountConstants {
    public static final String[] emptyAccountTypes = new String[0];
    public static final String[] allAccountTypes = {"EXCHANGE", "MARGIN", "MARGIN_ISO", "FUTURES", "FUT_COIN_M"};
    /**
     * The trailing comma adds no element, so this holds the same two types as
     * transferAccountTypes.
     */
    public static final String[] exchangeAndFuturesTypes = {"EXCHANGE", "FUTURES",};
    public static final String[] transferAccountTypes = {"EXCHANGE", "FUTURES"};
    public static final String[] homeSections = {"buy_section", "sell_section", "scalping_section",
            "orders_section", "wallet_section", "markets_section", "trading_bots_section"};
    public static final String[] incomeTypes = {
            "TRANSFER",
            "WELCOME_BONUS",
            "REALIZED_PNL",
            "FUNDING_FEE",
            "COMMISSION",
            "INSURANCE_CLEAR",
            "REFERRAL_KICKBACK",
            "COMMISSION_REBATE",
            "API_REBATE",
    };

}
