/*
 * Callbacks an account screen implements to receive paged balances and orders, history, transfers,
 * visibility and session events, and the fields of a saved account.
 */
package q1;

import java.util.ArrayList;

public interface AccountListener {
    void onBalancesLoaded(ArrayList balances, int page);
    void onOrdersLoaded(ArrayList orders, int page);
    void onHistoryLoaded(ArrayList historyItems);
    void onNoData();
    void onSwitchTab();
    void onShow();
    void onHide();
    void onReset();
    void onStarted();
    /**
     * Receives each field of the saved account as a separate argument, with currencies as an
     * untyped list.
     */
    void onAccountSaved(String exchangeId, String name, String apiKey, ArrayList currencies, String baseCurrency, String currencySymbol, boolean isActive);
    void onLogout();
    void onTransfersLoaded(ArrayList transfers);
}
