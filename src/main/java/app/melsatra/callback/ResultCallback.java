package app.melsatra.callback;

import java.util.ArrayList;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * Hands back the items with their values converted, with a GenericError.
 */
public interface ResultCallback {
    void onResult(ArrayList items, GenericError error);
}
