package app.ui;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;

/** Hilt's entry point that injects a ContentFragment once it is attached. */
@EntryPoint
@InstallIn(FragmentComponent.class)
public interface ContentFragmentInjector {
    void injectContentFragment(ContentFragment fragment);
}
