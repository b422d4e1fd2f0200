/*
 * Callbacks for loading, error, empty and item states, plus retry and dismiss actions.
 */
package app.callbacks;

import java.util.ArrayList;

public interface LoadingCallbacks {
    void showLoading();

    void hideLoading();

    void onRetry();

    void onDismiss();

    void showError(String error);

    void showItems(ArrayList items);

    void onEmpty();
}
