package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * The master account's part of a broker trade: the account id it runs on, or the message of the
 * error that stopped it.
 */
public class BrokerTradeMasterConfig {
    final String accountId;
    final String errorMessage;

    public BrokerTradeMasterConfig(String accountId, String errorMessage) {
        this.accountId = accountId;
        this.errorMessage = errorMessage;
    }

    public String getAccountId() {
        return accountId;
    }

    public boolean isError() {
        return errorMessage != null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
