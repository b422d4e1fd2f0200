package app.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.settings.domain.model.ConnectivityAux;
import com.zalvelio.forbittrex.modules.settings.domain.model.DateUtilAux;

/**
 * Reports a purchase check: the last billing result, its error, and the connectivity result.
 */
public interface PurchaseCallback {
    void onResult(DateUtilAux lastBillingResult, GenericError lastError, ConnectivityAux lastConnectionResult);
}
