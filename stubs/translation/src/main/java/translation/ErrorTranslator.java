package translation;

import android.content.Context;

import rx.Observable;

/**
 * Stand-in for the translation service that puts an exchange error message into the user's
 * language. No such service can be reached here, so a message already in the wanted language is
 * emitted as it is, and any other request ends in onError, which its callers answer by showing the
 * message untranslated.
 */
public class ErrorTranslator {

    private static ErrorTranslator instance;

    public static synchronized ErrorTranslator getInstance(Context context) {
        if (instance == null) {
            instance = new ErrorTranslator();
        }
        return instance;
    }

    public Observable<String> translate(String text, String fromLanguage, String toLanguage) {
        if (toLanguage == null || toLanguage.isEmpty() || toLanguage.equalsIgnoreCase(fromLanguage)) {
            return Observable.just(text);
        }
        return Observable.error(new UnsupportedOperationException("no translation from " + fromLanguage + " to " + toLanguage));
    }
}
