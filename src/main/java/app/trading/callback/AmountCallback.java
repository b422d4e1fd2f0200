/*
 * Declares void listener methods with no default bodies, so each implementing class must define
 * all of them, even as empty methods.
 */
package app.trading.callback;

import java.util.ArrayList;

public interface AmountCallback {
    void onAlarm();
    void onAnnounce(String message);
    /**
     * A raw ArrayList carries no element type, so elements arrive unchecked, and a caller can pass
     * only an ArrayList, not another List.
     */
    void onBatchReady(ArrayList items, String side);
    void onTitleChanged(String title);
    void onPercentChanged(double percentValue);
    void onScaleChanged(double value);
    void onFilterChanged(String filter);
    void onClose();
    void onPrepare();
    void onBegin();
    void onItemsImported(ArrayList items, String label);
    void onCommit();
    void onCancel();
    void onDone();
    void onError(String message);
    void onFinish();
    void onPathChanged(String path);
    void onAmountChanged(String baseAsset, String side, double leverage);
}
