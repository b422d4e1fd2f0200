/*
 * Carries the result of a cancel-order call as a single GenericError, which stays null until a
 * caller sets one.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

public class CancelOrderResponse {
    GenericError genericError;

    public GenericError getGenericError() {
        return genericError;
    }

    public void setGenericError(GenericError genericError) {
        this.genericError = genericError;
    }
}
