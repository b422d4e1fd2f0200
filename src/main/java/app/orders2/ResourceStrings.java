package app.orders2;

import settings.AppSettings2;

/**
 * Localized texts for code that holds no context of its own (models, mappers): resolved through
 * the application context that AppSettings2 is started with.
 */
public abstract class ResourceStrings {

    public static String localizedString(int resId) {
        return AppSettings2.getInstance().getContext().getString(resId);
    }

    public static String localizedString(int resId, Object... formatArgs) {
        return AppSettings2.getInstance().getContext().getString(resId, formatArgs);
    }
}
