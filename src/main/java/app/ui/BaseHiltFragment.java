/*
 * Gives a fragment base class Hilt injection through a FragmentComponentManager that is built
 * lazily and shared by every component lookup. On the first attach, the component is cast to
 * ContentFragmentInjector and this instance is injected as a ContentFragment. The context from
 * getContext and the inflater from onGetLayoutInflater are both wrapped so that views reach the
 * fragment's component. Default ViewModel creation goes through Hilt's fragment factory. Before
 * attach, getContext returns null unless the getContext fix flag is disabled.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.Preconditions;
import dagger.hilt.internal.UnsafeCasts;

public abstract class BaseHiltFragment extends l0.BaseFragment implements GeneratedComponentManagerHolder {
    /**
     * Built from the base class context on first need and then kept, so later attaches are checked
     * against this wrapper's activity.
     */
    private ContextWrapper contextWrapper;
    /**
     * volatile so the unlocked null check in componentManager sees a fully constructed manager
     * written by another thread.
     */
    private volatile FragmentComponentManager componentManager;
    private final Object lock;
    /**
     * Set before the injection call, so injection runs at most once per instance, even when it
     * throws or when both onAttach overloads fire.
     */
    private boolean injected;
    /**
     * Read from the flag only when the wrapper is created; it stays false until then, so
     * getContext returns null for a fragment that was never attached.
     */
    private boolean fragmentGetContextDisabled;

    public BaseHiltFragment() {
        lock = new Object();
        injected = false;
    }

    private void createContextWrapperIfNeeded() {
        if (contextWrapper == null) {
            // Later calls keep this first wrapper, even when the base context has since changed.
            contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this);
            fragmentGetContextDisabled = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    @Override
    public Context getContext() {
        // Not attached yet: only hand out the wrapper when the getContext fix is disabled
        if (super.getContext() == null && !fragmentGetContextDisabled) return null;
        createContextWrapperIfNeeded();
        return contextWrapper;
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // The base class factory is passed in as the fallback Hilt's factory delegates to.
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public void onAttach(Context context) {
        // super.onAttach runs first so that super.getContext is non-null when the wrapper is
        // built.
        super.onAttach(context);
        createContextWrapperIfNeeded();
        injectIfNeeded();
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle bundle) {
        LayoutInflater inflater = super.onGetLayoutInflater(bundle);
        // Only the inflated views see the wrapper; cloneInContext returns a copy and leaves the
        // base class inflater untouched.
        ContextWrapper wrapper = FragmentComponentManager.createContextWrapper(inflater, this);
        return inflater.cloneInContext(wrapper);
    }

    @Override
    public final FragmentComponentManager componentManager() {
        // Double-checked locking: the outer check skips the lock once the manager exists, and the
        // inner check stops two threads each building a manager.
        if (componentManager == null) {
            synchronized (lock) {
                if (componentManager == null) {
                    componentManager = createComponentManager();
                }
            }
        }
        return componentManager;
    }

    /**
     * Overridable hook, called at most once per instance under the lock.
     */
    protected FragmentComponentManager createComponentManager() {
        return new FragmentComponentManager(this);
    }

    protected void injectIfNeeded() {
        if (!injected) {
            injected = true;
            // The component must implement ContentFragmentInjector and the runtime class must be a
            // ContentFragment, otherwise these casts throw ClassCastException.
            ContentFragmentInjector entryPoint = (ContentFragmentInjector) generatedComponent();
            ContentFragment fragment = (ContentFragment) UnsafeCasts.unsafeCast(this);
            entryPoint.injectContentFragment(fragment);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The first attach always passes because no wrapper exists yet; a later attach to a
        // different activity fails here.
        Preconditions.checkState(this.contextWrapper == null || FragmentComponentManager.findActivity(this.contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        createContextWrapperIfNeeded();
        injectIfNeeded();
    }
}
