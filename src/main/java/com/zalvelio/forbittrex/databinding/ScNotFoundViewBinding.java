/*
 * Wraps the not-found layout. bind() casts the given root to FrameLayout and looks up its
 * container and text views by id. Callers can then set or hide them through the fields without
 * searching the tree again.
 */
package com.zalvelio.forbittrex.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.zalvelio.forbittrex.R;

/** View binding of layout sc_not_found_view (written as the view binding plugin would make it). */
public final class ScNotFoundViewBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final LinearLayout notFoundContainerView;
    public final TextView notFoundText;

    private ScNotFoundViewBinding(FrameLayout rootView, LinearLayout notFoundContainerView, TextView notFoundText) {
        this.rootView = rootView;
        this.notFoundContainerView = notFoundContainerView;
        this.notFoundText = notFoundText;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ScNotFoundViewBinding bind(View rootView) {
        // Each lookup searches the given root's subtree, and a missing id leaves that field null
        // instead of failing here.
        return new ScNotFoundViewBinding((FrameLayout) rootView, rootView.findViewById(R.id.notFoundContainerView),
                rootView.findViewById(R.id.notFoundText));
    }
}
