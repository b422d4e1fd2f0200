package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * The outcome of preparing the sub-accounts of a master trade: the master account it was prepared
 * for, or the error that stopped it.
 */
public class BrokerPrepareSubAccountsResult {
    final BrokerTradeMasterConfig account;
    final GenericError error;

    public BrokerPrepareSubAccountsResult(BrokerTradeMasterConfig account, GenericError error) {
        this.account = account;
        this.error = error;
    }

    public boolean hasError() {
        return error != null;
    }

    public GenericError getError() {
        return error;
    }

    public BrokerTradeMasterConfig getAccount() {
        return account;
    }
}
