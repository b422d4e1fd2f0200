/*
 * Has a single abstract method, so a lambda or a method reference can implement it.
 */
package app.trading.callback;

public interface InfoMessageCallback {
    void onInfoMessage(String message);
}
