/*
 * Reports a success flag, total and available amounts, an info flag, a uuid and an error.
 */
package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

public interface BalanceCallback {
    void onResult(boolean result, double balance, double available, boolean hasInfo, String uuid, GenericError error);
}
