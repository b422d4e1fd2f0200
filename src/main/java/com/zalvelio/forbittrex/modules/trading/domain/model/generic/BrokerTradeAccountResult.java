package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import app.orders2.OrderEnums;

/**
 * One account's part of a broker trade (index 0 is the master): its side and sub-account, whether
 * its order settled (final), whether the trade ends with it (last), and the error it ended with.
 */
public class BrokerTradeAccountResult {
    final int index;
    OrderEnums.OrderSide side;
    String subAccountId;
    boolean last;
    boolean isFinal;
    String errorMessage;

    public BrokerTradeAccountResult(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void setSide(OrderEnums.OrderSide side) {
        this.side = side;
    }

    public void setSubAccountId(String subAccountId) {
        this.subAccountId = subAccountId;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public boolean isFinal() {
        return isFinal;
    }

    public void setFinal(boolean isFinal) {
        this.isFinal = isFinal;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /** Back to not executed: not settled, not ending the trade, and no error. */
    public void reset() {
        last = false;
        isFinal = false;
        errorMessage = null;
    }
}
