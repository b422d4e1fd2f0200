package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * One entry of the wallet balance history. Callers pass it on whole; no member of it is read yet.
 */
public class WalletHistoryItem {
}
