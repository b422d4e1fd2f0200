package presenters;

import android.content.Context;

import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;

import settings.AppSettings2;
import views.BillingController;

/**
 * Drives the surveys screen: it reads the surveys page's address from the settings store and has
 * the view load it, or shows the empty view when no address is stored. The screen hands itself in
 * as both the view and its controller.
 */
public class SurveysPresenter {

    private BillingController view;
    private final AppSettings2 settings;
    // The address last given to the view, so a resume loads again only when the stored one changed.
    private String loadedUrl;

    public SurveysPresenter(BillingController view, Context context, MainRDActivity mainActivity, BillingController controller) {
        this.view = view;
        this.settings = AppSettings2.getInstance(context);
    }

    public void start() {
        load();
    }

    public void refresh() {
        load();
    }

    public void resume() {
        if (!settings.getSurveysUrl().equals(loadedUrl)) load();
    }

    // The page's own loading belongs to the web view: there is nothing of the presenter's to stop.
    public void pause() {
    }

    // A page callback that comes after the screen is gone reaches no view.
    public void destroy() {
        view = null;
    }

    private void load() {
        if (view == null) return;
        loadedUrl = settings.getSurveysUrl();
        if (loadedUrl.isEmpty()) {
            view.showEmptyView();
        } else {
            view.hideEmptyView();
            view.loadSurveyUrl(loadedUrl);
        }
    }
}
