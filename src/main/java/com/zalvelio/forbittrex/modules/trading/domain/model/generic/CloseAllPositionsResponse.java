/*
 * A single-field holder for closing all positions: the caller stores the GenericError with
 * setGenericError and reads it back with getGenericError.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * Holds only the error from closing all positions.
 */
public class CloseAllPositionsResponse {
    /**
     * Stays null until setGenericError is called, because the constructor sets nothing.
     */
    GenericError genericError;

    public CloseAllPositionsResponse() {
    }

    public GenericError getGenericError() {
        return genericError;
    }

    public void setGenericError(GenericError genericError) {
        this.genericError = genericError;
    }
}
