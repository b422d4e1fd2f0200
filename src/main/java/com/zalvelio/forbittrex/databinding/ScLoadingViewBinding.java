/*
 * Wraps the loading layout. bind() casts the given root to FrameLayout and finds its containerView
 * child by id, so passing a root of another type fails with a ClassCastException.
 */
package com.zalvelio.forbittrex.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.zalvelio.forbittrex.R;

/** View binding of layout sc_loading_view (written as the view binding plugin would make it). */
public final class ScLoadingViewBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final LinearLayout containerView;

    private ScLoadingViewBinding(FrameLayout rootView, LinearLayout containerView) {
        this.rootView = rootView;
        this.containerView = containerView;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ScLoadingViewBinding bind(View rootView) {
        // If no child has the id, findViewById returns null and containerView is null.
        return new ScLoadingViewBinding((FrameLayout) rootView, rootView.findViewById(R.id.containerView));
    }
}
