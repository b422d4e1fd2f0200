/*
 * View callbacks signalling that holdings data loaded or failed.
 */
package app.melsatra.view;

public interface HodlListView {

    void onDataLoaded();

    void onError();
}
