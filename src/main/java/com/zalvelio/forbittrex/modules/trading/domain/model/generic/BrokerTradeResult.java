package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import java.util.ArrayList;

import app.orders2.OrderEnums;

/**
 * A broker trade over the master and its sub-accounts: its status (PREPARING, EXECUTING, then
 * FILLED when every account is done, PARTIALLY_FILLED when some are not, or ERROR), the master
 * config, each account's result and the error that stopped it.
 */
public class BrokerTradeResult {
    OrderEnums.OrderStatus status;
    GenericError error;
    BrokerTradeMasterConfig masterConfig;
    ArrayList<BrokerTradeAccountResult> accountResults;

    public BrokerTradeResult() {
    }

    public void setStatus(OrderEnums.OrderStatus status) {
        this.status = status;
    }

    public void setError(GenericError error) {
        this.error = error;
    }

    public GenericError getError() {
        return error;
    }

    public void setMasterConfig(BrokerTradeMasterConfig masterConfig) {
        this.masterConfig = masterConfig;
    }

    public ArrayList<BrokerTradeAccountResult> getAccountResults() {
        return accountResults;
    }

    public void setAccountResults(ArrayList<BrokerTradeAccountResult> accountResults) {
        this.accountResults = accountResults;
    }

    /** Every account's order settled without an error. */
    public boolean isAllDone() {
        if (accountResults == null || accountResults.isEmpty()) return false;
        for (BrokerTradeAccountResult result : accountResults) {
            if (!result.isFinal() || result.getErrorMessage() != null) return false;
        }
        return true;
    }

    /** Some account placed its order, so balances have changed. */
    public boolean needsRefresh() {
        if (accountResults == null) return false;
        for (BrokerTradeAccountResult result : accountResults) {
            if (result.isFinal() && result.getErrorMessage() == null) return true;
        }
        return false;
    }

    public void complete() {
        status = OrderEnums.OrderStatus.FILLED;
    }

    /** Settles a trade that ended: FILLED when every account is done, else PARTIALLY_FILLED; an ERROR stays. */
    public void finish() {
        if (status != OrderEnums.OrderStatus.ERROR) {
            status = isAllDone() ? OrderEnums.OrderStatus.FILLED : OrderEnums.OrderStatus.PARTIALLY_FILLED;
        }
    }

    public boolean isCompleted() {
        return status == OrderEnums.OrderStatus.FILLED || status == OrderEnums.OrderStatus.PARTIALLY_FILLED;
    }

    public boolean isFailed() {
        return status == OrderEnums.OrderStatus.ERROR;
    }
}
