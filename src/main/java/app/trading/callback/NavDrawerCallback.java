/*
 * Declares callbacks that carry nav drawer items, generic, margin and futures balance objects,
 * currency balance and wallet backup items, raw lists, numbers and strings. None has a default
 * body, so an implementer must write every one, and any method added here breaks each existing
 * implementer until it does. isHandled is the only method that returns a value. Many signatures
 * match BalanceCallback exactly, so a class implementing both writes each shared method once.
 */
package app.trading.callback;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.GenericBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarginBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.WalletHistoryBackupItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTNavDrawerInfoItem;

import java.util.ArrayList;

public interface NavDrawerCallback {
    void onAlert(String message);
    void onReady();
    void onCleared();
    void onOrdersUpdated(ArrayList items, String note);
    void onInit();
    void onJumped();
    /**
     * onNavItemUpdated, onNavItemChanged and onNavItemSelected all take a single
     * KTNavDrawerInfoItem, so only the method name tells these events apart.
     */
    void onNavItemUpdated(KTNavDrawerInfoItem nav);
    void onLoadStarted();
    void onNavItemChanged(KTNavDrawerInfoItem nav);
    void onMerged();
    void onMarginChanged();
    void onNewItem();
    void onOpen();
    void onOrderNote(String note);
    void onOrderBatch(ArrayList items, String note);
    void onOverflow();
    void onBulkItems(ArrayList items);
    void onPressed(String value, boolean flag);
    void onPrompt(String prompt);
    void onPending();
    void onQuery();
    void onRebuilt();
    void onSwitched();
    /**
     * onMarginRefreshed and onMarginShown take the same five parameters, and onMarginBalance takes
     * the first four of them. A caller that uses one in place of another still compiles.
     */
    void onMarginRefreshed(MarginBalanceResponse balance, double value, String label, boolean flag, String detail);
    void onToggle(boolean flag);
    void onMarginBalance(MarginBalanceResponse balance, double value, String label, boolean flag);
    void onNotice(String message);
    void onGenericBalance(GenericBalanceResponse balance);
    void onVisible();
    void onMarginShown(MarginBalanceResponse balance, double value, String label, boolean flag, String detail);
    void onWait();
    void onCancel();
    void onEnabled(boolean flag);
    /**
     * Has the same boolean and String tail as onFuturesChanged. Only the first parameter's type
     * differs, GenericBalanceResponse here and FuturesBalanceResponse there, and that difference
     * is what keeps the two from being mixed up.
     */
    void onGenericChanged(GenericBalanceResponse balance, boolean flag, String status);
    void onYield();
    void onYieldChanged();
    void onAccepted();
    void onZoom();
    void onZeroed();
    void onZoneChanged();
    /**
     * Takes two Strings followed by two booleans, so a call that swaps symbol with currency, or
     * firstFlag with secondFlag, still compiles.
     */
    void onSymbolChanged(String symbol, String currency, boolean firstFlag, boolean secondFlag);
    void onPrepare();
    void onAdded();
    void onAborted();
    void onFuturesShown(FuturesBalanceResponse balance, double value, String label, boolean flag, String detail);
    void onBegin();
    void onBlocked();
    void onBackupItem(String key, WalletHistoryBackupItem item);
    void onDone();
    void onDataArrived();
    void onDisplay();
    void onError(String message);
    void onEmitted();
    void onFinish();
    void onFiltered();
    void onFailed();
    void onFallback();
    void onFuturesChanged(FuturesBalanceResponse balance, boolean flag, String status);
    void onWarning(String message);
    void onGathered();
    /**
     * Its boolean result goes back to the caller. Every other method in this interface is void.
     */
    boolean isHandled();
    /**
     * Has the same signature as BalanceCallback.onHistoryLoaded, so a class implementing both
     * interfaces writes one body that serves both.
     */
    void onHistoryLoaded(ArrayList items, double startValue, double endValue, String label, double change, long timestamp, boolean reload);
    void onIncoming();
    void onIdentified();
    void onKilled();
    void onLayout();
    void onStatus(String status);
    void onMarked();
    void onOpened();
    void onOrderPlaced();
    void onGroupUpdated(ArrayList items, String note);
    void onPositionsLoaded(ArrayList items);
    void onQueued();
    void onQuit();
    void onReloaded();
    void onReview();
    void onStarted();
    void onLabel(String label);
    void onSelected();
    void onSaved();
    void onTimeout();
    void onNavItemSelected(KTNavDrawerInfoItem nav);
    void onCurrencyBalance(CurrencyBalanceItem item, String note);
    void onExit();
}
