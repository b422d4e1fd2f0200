/*
 * Order type, price type and side effect identifiers; the three reserved arrays are zero-length,
 * so loops over them do nothing.
 */
package app.orders2;

public interface OrderConstants {
    public static final String[] orderTypes = {"LIMIT", "MARKET", "STOP_LOSS_LIMIT", "STOP_LOSS", "TAKE_PROFIT_LIMIT", "TAKE_PROFIT", "TRAILING_STOP", "OCO"};
    public static final String[] priceTypes = {"LAST_PRICE", "MARK_PRICE"};
    public static final String[] sideEffectTypes = {"NORMAL", "AUTO_BORROW", "AUTO_REPAY"};
    public static final String[] reservedOrderTypes = new String[0];
    public static final String[] reservedPriceTypes = new String[0];
    public static final String[] reservedSideTypes = new String[0];
}
