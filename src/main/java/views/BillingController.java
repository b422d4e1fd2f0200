package views;

/**
 * The surveys screen as its presenter sees it (the name is the one the screen uses): it loads the
 * survey page and shows or hides its loading and empty views.
 */
public interface BillingController {

    void loadSurveyUrl(String url);

    void hideLoading();

    void hideEmptyView();

    void showEmptyView();
}
