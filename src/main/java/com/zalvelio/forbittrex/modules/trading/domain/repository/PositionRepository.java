package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

/**
 * Holds the open position the trading screen works on (the one chosen last), app-wide, until it is
 * cleared.
 */
public class PositionRepository {

    private static PositionRepository instance;

    private OpenPositionResponse openPosition;

    public static synchronized PositionRepository getInstance(Context context) {
        if (instance == null) {
            instance = new PositionRepository();
        }
        return instance;
    }

    public synchronized void storePosition(OpenPositionResponse position) {
        openPosition = position;
    }

    public synchronized OpenPositionResponse getOpenPosition() {
        return openPosition;
    }

    public synchronized void clear() {
        openPosition = null;
    }
}
