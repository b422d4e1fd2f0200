package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * Reports the outcome of a margin repayment; a null error means success. Not LeverageCallback, which carries a LeverageItem.
 */
public interface LeverageCallback2 {
    void onResult(GenericError error);
}
