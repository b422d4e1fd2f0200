/*
 * Declares list and position callbacks with no default bodies. isHandled is the one method that
 * returns a value, and every signature here also appears in PositionEventCallback.
 */
package app.trading.callback;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

import java.util.ArrayList;

public interface PositionListCallback {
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
    void onSaved();
    void onUpdatedAll();
    /**
     * Has the same parameter list as onViewed, an OpenPositionResponse with an int index. A call
     * to the wrong one compiles.
     */
    void onVersionChanged(OpenPositionResponse position, int index);
    void onEntriesReady(ArrayList items);
    void onPrepare();
    void onBegin();
    void onCommit();
    void onDone();
    void onError(String message);
    void onEndOfList();
    void onFinish();
    void onWarning(String message);
    boolean isHandled();
    void onHold();
    void onMessageSent(String message);
    void onViewed(OpenPositionResponse position, int index);
}
