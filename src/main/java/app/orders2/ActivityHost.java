package app.orders2;

import androidx.fragment.app.FragmentManager;

/** What an activity offers the navigation runnables. */
public interface ActivityHost {

    /** An activity that shows the app's sections as fragments. */
    interface FragmentHost {
        FragmentManager getSupportFragmentManager();
    }
}
