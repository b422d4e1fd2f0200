package app.orders2;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

/**
 * The app's order, position and display enums, and the fixed number locale and code lists that
 * go with them. Each kind is held once here.
 */
public abstract class OrderEnums {

    /**
     * Coins pegged to the US dollar: a rate lookup counts each of them as exactly 1.0.
     */
    public static final Collection<String> STABLE_COINS = Collections.unmodifiableList(
            Arrays.asList("USDC", "USDT", "BUSD", "TUSD", "PAX", "USDS"));

    public enum OrderType {
        LIMIT, MARKET, STOP_LOSS, STOP_LOSS_LIMIT, TAKE_PROFIT, TAKE_PROFIT_LIMIT, TRAILING_STOP, OCO,
        LIMIT_TPSL, CONDITIONAL_LIMIT, CONDITIONAL_MARKET
    }

    public enum OrderSubType {
        TS_TYPE_STOP_LOSS, TS_TYPE_STOP_LOSS_LIMIT, TS_TYPE_TAKE_PROFIT, TS_TYPE_TAKE_PROFIT_LIMIT,
        TS_TYPE_TP_LIMIT_PRICE_NO_ACT, TS_TYPE_SL_LIMIT_PRICE_NO_ACT
    }

    /** BROKER_SELL marks a sale placed for broker sub-accounts. */
    public enum OrderSide {
        BUY, SELL, BROKER_SELL
    }

    /** The first six are the exchange's order states; the last three a broker trade's run. */
    public enum OrderStatus {
        OPEN, PARTIALLY_FILLED, FILLED, CANCELED, REJECTED, EXPIRED, ERROR, EXECUTING, PREPARING
    }

    public enum TimeInForce {
        GTC, IOC, FOK
    }

    /** The price a stop order triggers on: the last trade or the mark price. */
    public enum TriggerPriceType {
        LAST, MARK
    }

    public enum MarginMode {
        CROSS, ISOLATED
    }

    /** LONG and SHORT sides of a hedge-mode position; HEDGE for the mode itself. */
    public enum PositionSide {
        LONG, SHORT, HEDGE
    }

    public enum PositionAction {
        POSITION_OPEN
    }

    public enum OrderParameter {
        POST_ONLY, REDUCE_ONLY, CLOSE, TIME_IN_FORCE, STOP_TRIGGER_TYPE
    }

    public enum OrderInfoType {
        ORDER_IN_SESSION
    }

    public enum WalletType {
        BALANCE_WALLET, AVAILABLE_WALLET, WITHDRAWABLE_WALLET, TRADE_WALLET, UPNL_WALLET
    }

    /** Futures income types as the exchange names them (DELIVERED_SETTELMENT included). */
    public enum TransactionType {
        TRANSFER, API_REBATE, COMMISSION, DELIVERED_SETTELMENT, CONTEST_REWARD, FEE_RETURN,
        INSURANCE_CLEAR, REFERRAL_KICKBACK, COMMISSION_REBATE, FUNDING_FEE, WELCOME_BONUS,
        POSITION_LIMIT_INCREASE_FEE, STRATEGY_UMFUTURES_TRANSFER, OPTIONS_PREMIUM_FEE, AUTO_EXCHANGE,
        OPTIONS_SETTLE_PROFIT, COIN_SWAP_DEPOSIT, REALIZED_PNL, CROSS_COLLATERAL_TRANSFER,
        COIN_SWAP_WITHDRAW, INTERNAL_TRANSFER, BFUSD_REWARD
    }

    public enum KlineInterval {
        S1, M1, M5, M15, M30, H1, H2, H4, D1, W1
    }

    public enum DisplayMode {
        OPTIMAL, ADVANCED, LITE
    }

    /**
     * The fixed locale of every number the app formats or parses: '.' as the decimal mark, so
     * amounts read back with Double.parseDouble and sent to the exchange look the same on every
     * device.
     */
    public static final class NumberLocale {
        public static final Locale locale = Locale.US;
    }

    /** Languages offered in settings; codes and names line up by index. */
    public static final class LanguageCodes {
        public static final String[] codes = {"en", "es", "pt", "fr", "de"};
        public static final String[] names = {"English", "Español", "Português", "Français", "Deutsch"};
    }

    /** Default order price choices: last trade, best bid, best ask, or none. */
    public static final class PriceTypes {
        public static final String[] codes = {"last", "bid", "ask", "none"};
    }
}
