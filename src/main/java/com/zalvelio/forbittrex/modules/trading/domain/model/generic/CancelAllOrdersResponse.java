package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * Holds only the error from cancelling all open orders, like CancelOrderResponse.
 */
public class CancelAllOrdersResponse {
    GenericError genericError;

    public CancelAllOrdersResponse() {
    }

    public GenericError getGenericError() {
        return genericError;
    }

    public void setGenericError(GenericError genericError) {
        this.genericError = genericError;
    }
}
