/*
 * Declares callbacks that carry open position responses, trade results, raw lists, indexes and
 * strings, with no default bodies. isHandled is the one method that returns a value. The interface
 * holds every PositionListCallback signature plus more but does not extend it, so an implementer
 * counts as a PositionListCallback only when its class names both.
 */
package app.trading.callback;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

import java.util.ArrayList;

public interface PositionEventCallback {
    void onBadge(String badge);
    void onCollected(ArrayList items, String label);
    void onDisplayed();
    void onFrameChanged(int index);
    void onFailed();
    void onGroupNamed(String name);
    void onHelp();
    void onIntro();
    void onNext();
    void onOrderSet(String description);
    /**
     * onExchangeGroupSet, onVersionChanged, onTradeDetailed, onPositionSelected,
     * onPositionDetailed and onViewed all take an OpenPositionResponse and an int. Only the method
     * name tells these events apart.
     */
    void onExchangeGroupSet(OpenPositionResponse position, int index);
    void onSaved();
    void onUpdatedAll();
    void onVersionChanged(OpenPositionResponse position, int index);
    /**
     * exchange and symbol are both Strings, so swapping them at a call site still compiles.
     */
    void onVenueChanged(String exchange, String symbol, OpenPositionResponse position, boolean flag);
    void onEntriesReady(ArrayList items);
    void onTradeDetailed(OpenPositionResponse position, int index);
    void onPositionSelected(OpenPositionResponse position, int index);
    void onPrepare();
    void onAlias(String alias);
    void onBegin();
    void onCommit();
    void onDone();
    void onDescription(String description);
    void onError(String message);
    void onEndOfList();
    void onFinish();
    void onFilterSet(String filter);
    void onWarning(String message);
    boolean isHandled();
    void onHold();
    void onMarked();
    void onMessageSent(String message);
    void onNoted();
    void onRetry();
    void onCount(int count);
    void onPositionDetailed(OpenPositionResponse position, int index);
    void onTradeResult(BrokerTradeResult brokerTradeResult);
    void onValid();
    void onViewed(OpenPositionResponse position, int index);
    void onZeroed();
}
