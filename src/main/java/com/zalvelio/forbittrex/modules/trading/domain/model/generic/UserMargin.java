package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * The user's futures margin, shown by the trading screen: the account's margin balance (wallet
 * balance with unrealised profit), initial margin and maintenance margin, from its futures balance.
 */
public class UserMargin {
    private final double marginBalance, initialMargin, maintMargin;

    public UserMargin(FuturesBalanceResponse balance) {
        marginBalance = balance.getTotalMarginBalance();
        initialMargin = balance.getTotalInitialMargin();
        maintMargin = balance.getTotalMaintMargin();
    }

    public double getMarginBalance() {
        return marginBalance;
    }

    public double getInitialMargin() {
        return initialMargin;
    }

    public double getMaintMargin() {
        return maintMargin;
    }
}
