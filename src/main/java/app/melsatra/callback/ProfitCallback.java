package app.melsatra.callback;

import java.util.ArrayList;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * Hands back the HODL items with their prices and profits updated, with a GenericError.
 */
public interface ProfitCallback {
    void onResult(ArrayList items, GenericError error);
}
