/*
 * Declares a broad set of callbacks carrying order book, order detail, chart history, exchange
 * info and trade result objects, along with raw lists, a raw map, a string array and scalar
 * values. Two methods return values: isHandled gives a boolean and getCurrentIndex an int back to
 * the caller, and the rest are void. No method has a default body, so every implementer writes
 * each one, and any method added here breaks all implementers until they do. Many methods share
 * parameter lists, so the method name alone selects the event.
 */
package app.trading.callback;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ChartHistoryTickerItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;

import java.util.ArrayList;
import java.util.HashMap;

public interface TickerCallback {

    void onActivated();

    void onAdjustedCount(int count);

    void onAnimated();

    void onAborted();

    void onAmountEntered(double amount);

    void onBadge(String badge);

    void onBlinked();

    void onBuyClicked();

    void onBidChanged(double price);

    void onBlankState();

    void onBottomReached();

    /**
     * onBuyRequested, onOrderRequested and onHedgeChanged all take a double, an int, a boolean and
     * a String, so a call to the wrong one compiles.
     */
    void onBuyRequested(double value, int count, boolean flag, String label);

    void onBase(String currency);

    void onCollected(ArrayList items, String label);

    void onCodeChanged(String code);

    void onCleared();

    void onCollapsed();

    /**
     * Takes a float, while onScaled and onOffsetChanged take a double. A float keeps about seven
     * significant digits, and widening it to a double does not restore digits already lost.
     */
    void onChartScaled(float scale);

    void onDisplayed();

    void onDeferred();

    void onDetached();

    void onDisabled();

    void onDisconnected();

    /**
     * Takes three Strings, so any reordering at a call site compiles silently.
     */
    void onLabels(String first, String second, String third);

    void onEjected();

    void onEntryFilled(double value, int index);

    /**
     * onEntriesAdded, onHighlighted, onEntriesShown, onWindowFilled and onPageLoaded each take a
     * raw ArrayList and an int.
     */
    void onEntriesAdded(ArrayList items, int size);

    void onFrameChanged(int index);

    void onFirstLoad();

    /**
     * A raw HashMap gives untyped keys and values, and only a HashMap, not another Map, can be
     * passed.
     */
    void onFieldsMapped(HashMap map);

    void onFormatted(String text);

    void onFlushed();

    void onFallbackUsed();

    void onGroupNamed(String name);

    void onGathered();

    void onGridShown();

    void onHelp();

    void onHashed(String value);

    void onHighlighted(ArrayList items, int position);

    void onHalted();

    void onIntro();

    /**
     * start, end and date are three Strings in a row, so their order is not checked by the
     * compiler.
     */
    void onIndexed(ArrayList items, int index, String start, String end, String date);

    void onInitialized();

    void onInputTyped(double value, String label);

    void onInactive();

    void onJoined();

    void onJobFinished();

    void onJumpStart();

    void onJsonReady();

    /**
     * keys and values are both raw ArrayLists, so passing them swapped compiles without warning.
     */
    void onKeysSorted(ArrayList keys, ArrayList values, boolean flag);

    void onKey(String key);

    void onKickedOff();

    /**
     * Takes a boolean, while TradeActionCallback.onKeepAlive takes none. The two are overloads, so
     * a class implementing both interfaces must write both.
     */
    void onKeepAlive(boolean value);

    void onKeyboardShown();

    void onKnown(String label);

    void onLinked();

    /**
     * Two raw lists, two Strings and two ints: min and max can be swapped at a call site without
     * any error.
     */
    void onLimitsApplied(ArrayList first, ArrayList second, String start, String end, int min, int max);

    void onLevelSet(double amount, int level);

    void onLinkOpened(String link);

    /**
     * The signature allows a zero-length array, so an implementer that reads messages[0] has to
     * check the length first.
     */
    void onMessageArray(int status, String[] messages);

    void onMaximized(boolean value);

    void onNext();

    void onNoteAdded(String note);

    void onNotified();

    void onOnline();

    void onOrderBook(OrderBookResponse orderBook);

    void onOffline();

    void onOffsetChanged(double percent);

    void onOptionsChanged();

    void onPaused();

    void onPeek();

    void onPinned(boolean value);

    void onPlayed();

    void onPopped();

    void onPriceChanged(double value);

    void onPrinted();

    void onQueueEmpty();

    void onQuickAction();

    void onQuickDone();

    void onRestored();

    void onRangeReset();

    void onReady();

    void onReconnect();

    void onUrlChanged(String url);

    void onReconnecting();

    void onSaved();

    void onSelectedAll();

    void onSettled();

    void onSorted();

    void onSwiped();

    /**
     * source, note and symbol are all Strings after the int index, so a misordered call compiles.
     */
    void onTradesLoaded(ArrayList trades, int index, String source, String note, String symbol);

    void onTimerTick();

    /**
     * Carries the same OrderDetailResponse type as onOrderDetailLabel, but with a boolean instead
     * of a String.
     */
    void onOrderDetail(OrderDetailResponse orderDetail, boolean isDone);

    void onUnlocked();

    void onUserSet(String user);

    void onVerified();

    void onValueSet(String code);

    void onVisibilityChanged(boolean visible);

    void onVanished();

    void onWaiting();

    void onWindowShown();

    void onWidthChanged(double width);

    void onXValue(double value);

    void onXAxisChanged(double position);

    void onXMarked(double value, String label);

    void onExited();

    void onXmlLoaded(String payload);

    void onExchangeChanged(String exchange, String ticker);

    void onXInfo(String text, boolean firstFlag, boolean secondFlag);

    void onYielded();

    void onYearly();

    void onZoomed(boolean value);

    void onZoomReset();

    void onAsyncDone();

    void onAck(boolean value);

    /**
     * Takes two doubles, five Strings and two booleans. With so many same-typed parameters, only
     * the position at the call site keeps size apart from amount, or hedge apart from negative.
     */
    void onOrder(double size, double amount, String text, String structure, String label, String side, String header, boolean hedge, boolean negative);

    void onAllFilled();

    void onBackPressed();

    void onBoundsChanged();

    void onChartsLoaded(ArrayList charts);

    void onCancelled();

    void onCheckedAll();

    void onDownloaded();

    void onDataFetched();

    void onError(String message);

    void onEmpty();

    void onEntriesShown(ArrayList items, int position);

    /**
     * Takes no arguments, while BalanceCallback.onEnabled takes a boolean. A class implementing
     * both writes each overload separately.
     */
    void onEnabled();

    void onEnded();

    void onEnabledAll();

    void onExpanded();

    void onFrameDrawn();

    void onGraphSelected(String symbol);

    void onGotAddress(String address);

    /**
     * Its boolean result goes back to the caller, which can branch on it.
     */
    boolean isHandled();

    /**
     * to comes before from in the parameter list, so positional calls must keep that order. Both
     * have the same type, so a swap compiles.
     */
    void onHistoryRange(int index, ChartHistoryTickerItem to, ChartHistoryTickerItem from);

    void onHeld();

    void onHold();

    void onHedgeChanged(double quantity, int count, boolean flag, String id);

    void onStatus(String message);

    void onSymbolInfo(String symbol, String baseCurrency, String quoteCurrency);

    void onOrderRequested(double value, int count, boolean flag, String label);

    void onIdleAgain();

    void onIdleChanged();

    void onInhibited();

    void onJobAdded(String code, ArrayList items);

    void onWatchAdded(ArrayList items);

    void onJoinedAll();

    void onMarginSet(double value);

    /**
     * Four raw ArrayLists in a row: any reordering passes the compiler.
     */
    void onJoinedLists(ArrayList first, ArrayList second, ArrayList third, ArrayList fourth);

    void onJoinHandled();

    void onJobStarted();

    void onJumped();

    void onKeyLoaded(String key);

    /**
     * Two Strings, an int and two booleans. allowScroll and allowResume can be swapped unnoticed.
     */
    void onKeyConfigured(String key, String style, int width, boolean allowScroll, boolean allowResume);

    void onKilledAll();

    void onLockedIn();

    /**
     * Returns an int to the caller. The signature sets no range, so a caller using the result as a
     * list index must check its bounds itself.
     */
    int getCurrentIndex();

    void onLoadedAll();

    void onLinkedAll();

    void onLabelChanged(String label);

    void onLogged(boolean value);

    void onMeasured();

    void onScaled(double percent);

    void onMuted(boolean value);

    void onMatchedAll();

    /**
     * Has the same signature as ExchangeInfoCallback.onNewExchange, so one body satisfies both.
     */
    void onNewExchange(String query, String currency, ExchangeInfoItem item);

    void onNavigated();

    void onQuantityChanged(double quantity);

    void onNone();

    void onNotFound();

    void onAvailabilityChanged(boolean available);

    void onOpen();

    void onOpenBegin();

    /**
     * onValue, onQuote, onXMarked and onInputTyped all take a double followed by a String.
     */
    void onValue(double value, String label);

    void onOpenLoading();

    void onParse();

    void onPaint();

    void onTagSet(String tag);

    void onPageLoaded(ArrayList items, int page);

    void onQueried();

    void onQualified();

    void onQuestionAsked();

    void onQuietDone();

    void onQuotaHit();

    void onQuote(double value, String label);

    void onPoll();

    void onRetry();

    /**
     * Overloads ListCallback.onListSet, which lacks the String, so a class implementing both
     * interfaces needs both methods. onSnapshotLoaded shares this exact parameter list.
     */
    void onListSet(ArrayList items, String label, boolean flag);

    void onRead();

    void onRouted();

    void onReadyAll();

    void onRetryPressed();

    void onReset();

    void onCount(int count);

    void onOpenOrdersBatchLoaded(ArrayList items, String symbol);

    void onSaveStarted();

    void onSeparated();

    void onSettledAll();

    void onTicked();

    void onTimedOut();

    void onTokenSet(String token);

    void onTextChanged(String text);

    void onTradeResult(BrokerTradeResult brokerTradeResult);

    void onUndone();

    void onUnfocused();

    void onUnpinned();

    void onFilterSet(String filter);

    void onUpdatedAll();

    void onValid();

    void onSnapshotLoaded(ArrayList items, String label, boolean flag);

    void onValidated();

    void onValueAdded();

    void onVerifiedAll();

    void onWindowFilled(ArrayList items, int position);

    void onWaitDone();

    void onWrapped();

    /**
     * quoteScale and symbolScale are both Strings, so swapping them compiles.
     */
    void onWatchedExchange(ExchangeInfoItem item, String quoteScale, String symbolScale);

    void onWakeUp();

    void onStorage(ArrayList items);

    void onXListShown(ArrayList items, boolean empty);

    void onExpired();

    void onInvalidated();

    void onCheckFeatures(boolean value);

    void onInit();

    void onStart();

    void onOrderDetailLabel(OrderDetailResponse response, String label);

    void onDrawn();

    void onCounted();

    void onZoneNamed(String key, String zone);

    void onZoneEntered(String zone);

    void onZeroed();

    void onZeroAll();
}
