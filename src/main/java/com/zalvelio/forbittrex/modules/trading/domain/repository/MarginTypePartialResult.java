package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * One leverage or margin-type step of a broker trade: the step's name and the error it ended
 * with (null when the exchange took the setting).
 */
public class MarginTypePartialResult {
    String name;
    GenericError error;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setError(GenericError error) {
        this.error = error;
    }

    public GenericError getError() {
        return error;
    }
}
