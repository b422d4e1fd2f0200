/*
 * Account type filter list, with ALL and VIRTUAL beside real types.
 */
package app.orders2;

public interface AccountTypes {
    public static final String[] accountTypes = {"ALL", "EXCHANGE", "MARGIN", "MARGIN_ISO", "FUTURES", "VIRTUAL"};
}
