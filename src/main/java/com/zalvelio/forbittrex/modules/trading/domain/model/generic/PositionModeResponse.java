package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * The futures position mode: dual side (hedge) or one-way.
 */
public class PositionModeResponse {
    boolean dualSidePosition;

    public PositionModeResponse() {
    }

    public boolean isDualSidePosition() {
        return dualSidePosition;
    }

    public void setDualSidePosition(boolean dualSidePosition) {
        this.dualSidePosition = dualSidePosition;
    }
}
