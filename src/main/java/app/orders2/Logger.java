package app.orders2;

import android.util.Log;

/**
 * Debug logging for the app. The tag is a text, or an object (such as the calling activity)
 * whose class name becomes the tag.
 */
public abstract class Logger {

    public static void log(Object tag, String message) {
        String tagText = tag instanceof String ? (String) tag : tag == null ? "Logger" : tag.getClass().getSimpleName();
        Log.d(tagText, message == null ? "null" : message);
    }
}
