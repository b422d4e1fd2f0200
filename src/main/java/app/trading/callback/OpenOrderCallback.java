/*
 * Declares callbacks that carry open order responses, trade results, raw lists, numeric values and
 * strings, none with a default body. isVerified, isHandled and isQueueHealthy return booleans to
 * the caller, and every other method is void. Adding any method here breaks each existing
 * implementer until it writes a body.
 */
package app.trading.callback;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;

import java.util.ArrayList;

public interface OpenOrderCallback {
    void onAfter();
    void onBackground(boolean flag);
    void onFailed();
    void onFlushed();
    void onFileImported(String name);
    void onGroupIndexed(int index, String reason);
    void onHeld();
    /**
     * onPriceSet, onAmountSet, onLimitSet, onStopSet, onTriggerSet, onPercentSet and onQuantitySet
     * each take one double, so calling the wrong one compiles. A double holds values such as 0.1
     * inexactly, so exact equality checks on them can fail.
     */
    void onPriceSet(double value);
    void onAmountSet(double value);
    void onOpenOrderSaved(OpenOrderResponse openOrderResponse, String label);
    /**
     * Has the same signature as ListCallback.onListSet, so one body satisfies both in a class that
     * implements the two interfaces.
     */
    void onListSet(ArrayList items, boolean flag);
    void onLinked();
    void onMoved();
    void onMatchChanged(String first, String second);
    void onOutgoing();
    void onCleared();
    void onSaved();
    void onTerminated();
    void onTransferDone();
    void onThemeChanged(String themeName);
    void onUpdatedAll();
    void onUiReady();
    void onVersionChecked(String version);
    boolean isVerified();
    void onWelcome();
    void onStored();
    void onWarmup();
    void onLimitSet(double value);
    void onZoom();
    void onPrepare();
    void onAggregated();
    void onAccepted();
    void onAckReceived(int count, String reason);
    void onBegin();
    void onCallbackDone();
    /**
     * quantity is an int here, while onQuantitySet takes a double, so a fractional amount cannot
     * pass through this method.
     */
    void onOrderCountChanged(OpenOrderResponse order, int quantity, boolean flag);
    void onDone();
    void onDataFetched();
    void onDownloaded();
    void onError(String message);
    void onFinish();
    void onWarning(String message);
    boolean isHandled();
    void onHold();
    void onInit();
    void onStopSet(double value);
    void onIdle();
    void onTriggerSet(double value);
    void onOverflow();
    void onPercentSet(double value);
    boolean isQueueHealthy();
    void onQuantitySet(double value);
    void onRetry();
    void onCount(int count);
    void onTick();
    /**
     * row and column are both int, so a swap at a call site is not caught by the compiler.
     */
    void onTableEntries(ArrayList items, int row, int column, boolean flag);
    void onTaskDone();
    void onTradeResult(BrokerTradeResult result);
    void onUpdated();
    void onUnlocked();
    void onUserExit();
    void onValid();
    /**
     * Takes five doubles in a row. Any reordering at a call site compiles silently, so callers
     * must keep the parameter order exactly.
     */
    void onValuesChanged(double first, double second, double third, double fourth, double fifth);
    /**
     * Takes an int, unlike the double-valued setters, so a value such as 2.5 must be converted by
     * the caller before the call.
     */
    void onWeightSet(int weight);
    void onWakeUp();
    void onOrderTransferred(OpenOrderResponse order);
    void onYieldFlag(boolean flag);
    void onZoneEntered(String zone);
}
