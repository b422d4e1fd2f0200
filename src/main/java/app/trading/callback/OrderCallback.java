/*
 * Declares void callbacks only. onAmountChanged has the same signature as
 * AmountCallback.onAmountChanged even though the parameter names differ, so one method can serve
 * both.
 */
package app.trading.callback;

import java.util.ArrayList;

public interface OrderCallback {
    void onClose();
    void onPrepare();
    void onCommit();
    void onCancel();
    void onDone();
    void onListReady(ArrayList list, String pair);
    void onError(String message);
    void onFinish();
    void onAmountChanged(String pair, String type, double amount);
    void onValueChanged(double value);
}
