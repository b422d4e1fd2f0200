package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * The funding wallet's balances, with the account they belong to and when they were updated.
 */
public class FundingBalanceResponse extends GenericBalanceResponse {
    String accountId;
    long updatedAt;

    public FundingBalanceResponse() {
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
