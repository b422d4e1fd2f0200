/*
 * Carries only a GenericError; HodlItemPresenter.restoreBackup passes null on success.
 */
package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

public interface ErrorCallback {
    void onResult(GenericError error);
}
