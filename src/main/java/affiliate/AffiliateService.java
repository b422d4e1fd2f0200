package affiliate;

import android.content.Context;

import settings.AppSettings2;

/**
 * The user's affiliate link: the affiliate page's address followed by the app's user id.
 */
public class AffiliateService {

    /** Hands back the link. */
    public interface AffiliateLinkCallback {
        void onResult(String link);
    }

    private final Context context;

    public AffiliateService(Context context) {
        this.context = context;
    }

    public void getAffiliateLink(AffiliateLinkCallback callback) {
        AppSettings2 settings = AppSettings2.getInstance(context);
        callback.onResult(settings.getLinkUrl("affiliate") + "?ref=" + settings.getUserId());
    }
}
