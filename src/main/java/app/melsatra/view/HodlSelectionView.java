/*
 * View callbacks for start, stop, choosing a trading mode, and cancelling.
 */
package app.melsatra.view;

public interface HodlSelectionView {

    void onStart();

    void onStop();

    void onSelect(String tradingMode);

    void onCancel();
}
