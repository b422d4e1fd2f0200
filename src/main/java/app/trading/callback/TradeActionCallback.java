/*
 * Declares callbacks that carry open position responses, close requests, trade results, raw lists
 * and strings, plus a CloseDialogHost.CloseConfirmListener that ties this interface to the dialog
 * package. isHandled and isFrozen are its two boolean-returning methods, and all others are void.
 * No method has a default body.
 */
package app.trading.callback;

import app.trading.dialog.CloseDialogHost;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

import java.util.ArrayList;

public interface TradeActionCallback {
    void onAlert(String message);
    void onBadge(String badge);
    void onBufferFull();
    void onCollected(ArrayList items, String label);
    void onDisplayed();
    void onDescriptionSet(String description);
    void onEcho();
    void onFrameChanged(int index);
    void onFailed();
    void onFirstRun();
    void onGroupNamed(String name);
    void onGhostCleared();
    /**
     * onCloseBookmarked, onZeroDelta, onIdleClosed and onJudged each take a single
     * ClosePositionRequest, so only the name separates these events.
     */
    void onCloseBookmarked(ClosePositionRequest request);
    void onHelp();
    void onHistoryFetched(ArrayList items);
    void onIntro();
    void onIdBound();
    void onLinkedOne();
    void onNext();
    void onOrderSet(String description);
    /**
     * Passes a listener object to the implementer along with the position and the request, so the
     * implementer holds a reference it can call back on.
     */
    void onCloseConfirmRequested(OpenPositionResponse openPositionResponse, ClosePositionRequest request, CloseDialogHost.CloseConfirmListener listener, boolean flag);
    void onPolled();
    void onPhaseDone();
    void onQuoteUpdated();
    /**
     * Shares its parameter list, an OpenPositionResponse with an int, with onVersionChanged and
     * onViewed.
     */
    void onQueueEntry(OpenPositionResponse openPositionResponse, int value);
    void onSaved();
    void onSaveAll();
    void onUpdatedAll();
    void onVersionChanged(OpenPositionResponse position, int index);
    void onEntriesReady(ArrayList items);
    void onZeroDelta(ClosePositionRequest request);
    void onPrepare();
    void onAlias(String alias);
    /**
     * Two Strings, so a swapped call compiles.
     */
    void onPairAssigned(String first, String second);
    void onBegin();
    void onCommit();
    void onDone();
    void onDescription(String description);
    void onError(String message);
    void onEndOfList();
    void onExpiredAt(double value, String message);
    void onFinish();
    void onFilterSet(String filter);
    void onWarning(String message);
    boolean isHandled();
    void onHold();
    void onIdleClosed(ClosePositionRequest request);
    void onJudged(ClosePositionRequest request);
    /**
     * Takes no arguments, unlike TickerCallback.onKeepAlive(boolean). A class implementing both
     * interfaces writes each overload.
     */
    void onKeepAlive();
    boolean isFrozen();
    void onMarked();
    void onMessageSent(String message);
    void onNoted();
    void onNotedAll();
    void onQualifierSet(String qualifier);
    void onQueueGone();
    void onRetry();
    void onCount(int count);
    void onStored();
    void onTradeResult(BrokerTradeResult brokerTradeResult);
    void onValid();
    void onViewed(OpenPositionResponse position, int index);
    void onVerifiedAll();
    void onWarmup();
    void onWaitDone();
    void onWakeUpFlag(boolean flag);
    void onExited();
    void onPositionShown(OpenPositionResponse openPositionResponse);
    /**
     * key and content are both Strings, so their order is not checked by the compiler.
     */
    void onEntrySaved(String key, String content, boolean flag);
    void onZeroed();
    /**
     * Takes five parameters; index is an int and label a String, placed after the position and
     * request objects.
     */
    void onCloseDetail(OpenPositionResponse position, ClosePositionRequest request, int index, boolean flag, String label);
}
