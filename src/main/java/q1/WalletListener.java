/*
 * Callbacks that report wallet connection state, balance and address lists in a base currency, and
 * wallet actions.
 */
package q1;

import java.util.ArrayList;

public interface WalletListener {
    void onConnected();
    void onDisconnected();
    void onBalancesUpdated(ArrayList balances, String baseCurrency);
    void onSync();
    void onAddressesUpdated(ArrayList addresses, String baseCurrency);
    void onEmptyWallet();
    void onWalletSelected(String walletId);
    void onRefreshWallet();
    void onWithdrawStart();
}
