/*
 * The three time-in-force codes: GTC, IOC and FOK.
 */
package app.orders2;

public interface TimeInForce {
    public static final String[] timeInForceTypes = {"GTC", "IOC", "FOK"};
}
