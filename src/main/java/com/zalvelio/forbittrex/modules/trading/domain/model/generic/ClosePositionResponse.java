package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * The order that closed a position: whether it was filled.
 */
public class ClosePositionResponse {
    boolean filled;

    public ClosePositionResponse() {
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    /** The close order filled, so the position is closed. */
    public boolean isSuccess() {
        return filled;
    }
}
