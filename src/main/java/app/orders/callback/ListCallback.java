/*
 * A raw list plus a GenericError; both presenters shown here pass a null error.
 */
package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import java.util.ArrayList;

public interface ListCallback {
    void onResult(ArrayList items, GenericError error);
}
