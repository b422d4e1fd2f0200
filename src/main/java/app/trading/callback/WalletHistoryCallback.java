/*
 * Declares wallet history callbacks, all void, that carry WalletHistoryItem objects, a
 * java.util.Date, raw lists, a raw HashMap and strings. None has a default body.
 */
package app.trading.callback;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.WalletHistoryItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public interface WalletHistoryCallback {
    void onCleared();
    void onSelect();
    void onClick();
    void onReset();
    /**
     * A java.util.Date holds an instant with no time zone, so showing it as a calendar day depends
     * on a zone the implementer picks.
     */
    void onDateSelected(Date date);
    /**
     * Has the same parameter list as onItemUpdated, so only the name tells the two apart.
     */
    void onItemChanged(WalletHistoryItem item, String label);
    void onItemAdded(WalletHistoryItem item);
    void onInfo(String message);
    void onEmpty();
    void onPrepare();
    void onItemsLoaded(ArrayList items);
    void onBegin();
    void onOpen();
    void onError(String message);
    void onFinish();
    void onRefresh();
    void onWarning(String message);
    void onResume();
    void onItemUpdated(WalletHistoryItem item, String label);
    void onStart();
    /**
     * Has the same signature as InfoMessageCallback.onInfoMessage, but this interface does not
     * extend it.
     */
    void onInfoMessage(String message);
    void onPause();
    void onRetry();
    void onStatus(String status);
    void onPageChanged(int pageIndex);
    /**
     * transactionId and side are both Strings, so swapping them at a call site compiles.
     */
    void onPair(String transactionId, String side);
    void onStop();
    void onMapLoaded(HashMap map);
}
