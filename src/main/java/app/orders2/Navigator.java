package app.orders2;

/**
 * Navigation between the app's sections and screens.
 */
public class Navigator {

    /** A screen of the app. */
    public interface Screen {

        /** Where a screen was opened from. */
        interface Source {
        }
    }
}
