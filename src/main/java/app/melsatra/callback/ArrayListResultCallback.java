package app.melsatra.callback;

import java.util.ArrayList;


/**
 * Hands back the HODL items loaded for a trading mode.
 */
public interface ArrayListResultCallback {
    void onResult(ArrayList items);
}
