package app.melsatra.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * Reports the outcome of restoring a HODL backup; a null error means success.
 */
public interface HodlBackupCallback {
    void onResult(GenericError error);
}
