package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * A saved copy of the wallet balance history. Callers pass it on whole; no member of it is read yet.
 */
public class WalletHistoryBackupItem {
}
