/*
 * Declares callbacks that carry margin, futures and currency balance objects, wallet backup items,
 * raw lists, numbers and strings to an implementing class. No method has a default body, so any
 * implementer supplies every one, and adding a method here breaks each existing implementer until
 * it does. isHandled is the one method that returns a value to the caller. Many of these
 * signatures also appear in NavDrawerCallback, so a class implementing both writes each shared
 * method once.
 */
package app.trading.callback;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarginBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.WalletHistoryBackupItem;

import java.util.ArrayList;

public interface BalanceCallback {
    void onAlert(String message);
    void onReady();
    void onCleared();
    void onOrdersUpdated(ArrayList items, String note);
    void onInit();
    void onLoadStarted();
    void onMerged();
    void onMarginChanged();
    void onModified();
    void onNewItem();
    void onOpen();
    void onOrderNote(String note);
    void onOrderBatch(ArrayList items, String note);
    void onOverflow();
    void onPrompt(String prompt);
    /**
     * x and y are both double, so swapping them at a call site compiles without any warning.
     */
    void onPositionsBatch(ArrayList items, double x, double y, String label, boolean flag);
    void onQuery();
    void onSwitched();
    void onToggle(boolean flag);
    /**
     * onMarginBalance, onBalanceChanged and onBalanceUpdated share the same parameter list, so
     * only the method name tells the events apart, and a caller that picks the wrong one still
     * compiles.
     */
    void onMarginBalance(MarginBalanceResponse balance, double value, String label, boolean flag);
    void onBalanceChanged(MarginBalanceResponse balance, double value, String label, boolean flag);
    void onVisible();
    void onWait();
    void onCancel();
    void onEnabled(boolean flag);
    void onYield();
    void onYieldChanged();
    void onAccepted();
    void onZoom();
    void onZeroed();
    void onZoneChanged();
    void onPrepare();
    void onAdded();
    void onAborted();
    void onBegin();
    void onBlocked();
    void onBackupItem(String key, WalletHistoryBackupItem item);
    void onCopied();
    void onDone();
    void onDataArrived();
    void onDisplay();
    void onError(String message);
    void onEmitted();
    void onFinish();
    void onFiltered();
    void onFailed();
    void onFallback();
    void onWarning(String message);
    void onGathered();
    /**
     * Its boolean result goes back to the caller, which can branch on it. Every other method here
     * is void.
     */
    boolean isHandled();
    void onHidden();
    /**
     * startValue, endValue and change are all double, so a mix-up between them is not caught by
     * the compiler. timestamp is a long, so values past the int range, such as 3,000,000,000, fit
     * without overflow.
     */
    void onHistoryLoaded(ArrayList items, double startValue, double endValue, String label, double change, long timestamp, boolean reload);
    void onIdle();
    void onIncoming();
    void onIdentified();
    void onKilled();
    void onStatus(String status);
    void onMarked();
    void onOpened();
    /**
     * Has the same signature as InfoMessageCallback.onInfoMessage, but this interface does not
     * extend that one. A BalanceCallback can be used where an InfoMessageCallback is needed only
     * if its class also implements that interface.
     */
    void onInfoMessage(String message);
    void onOrderPlaced();
    void onGroupUpdated(ArrayList items, String note);
    void onPositionsLoaded(ArrayList items);
    void onQuit();
    void onBalanceUpdated(MarginBalanceResponse balance, double value, String label, boolean flag);
    void onReloaded();
    void onStarted();
    void onLabel(String label);
    void onSelected();
    void onSaved();
    void onTimeout();
    void onCurrencyBalance(CurrencyBalanceItem item, String note);
    void onExit();
    void onFuturesBalance(FuturesBalanceResponse balance, double value, String label, boolean flag);
    void onFlagChanged(boolean flag);
    void onFuturesQuoted(FuturesBalanceResponse balance, boolean flag);
}
