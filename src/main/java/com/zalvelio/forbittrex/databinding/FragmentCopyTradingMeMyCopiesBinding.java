/*
 * Binds the views of the My copies layout. inflate() inflates the layout, and bind() casts its
 * root to SwipeRefreshLayout and looks up each child by id once. The loading view and the empty
 * view are wrapped in their own bindings, ScLoadingViewBinding and ScNotFoundViewBinding. The
 * public fields then hold these views for as long as the binding is kept, so the fragment never
 * searches for them again.
 */
package com.zalvelio.forbittrex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.zalvelio.forbittrex.R;

/** View binding of layout fragment_copy_trading_me_my_copies (written as the view binding plugin would make it). */
public final class FragmentCopyTradingMeMyCopiesBinding implements ViewBinding {
    private final SwipeRefreshLayout rootView;
    public final Button addCopierButton;
    public final LinearLayout copiersContainerView;
    public final ScNotFoundViewBinding copiersEmptyView;
    public final LinearLayout copiersLabelContainer;
    public final TextView copiersNumLabel;
    public final RecyclerView copiersRecyclerView;
    public final ScLoadingViewBinding loadingView;
    public final SwipeRefreshLayout swipeRefreshLayout;

    private FragmentCopyTradingMeMyCopiesBinding(SwipeRefreshLayout rootView) {
        this.rootView = rootView;
        this.addCopierButton = rootView.findViewById(R.id.addCopierButton);
        this.copiersContainerView = rootView.findViewById(R.id.copiersContainerView);
        // The found view becomes the root of a nested binding, which casts it to FrameLayout and
        // looks up its own children inside it.
        this.copiersEmptyView = ScNotFoundViewBinding.bind(rootView.findViewById(R.id.copiersEmptyView));
        this.copiersLabelContainer = rootView.findViewById(R.id.copiersLabelContainer);
        this.copiersNumLabel = rootView.findViewById(R.id.copiersNumLabel);
        this.copiersRecyclerView = rootView.findViewById(R.id.copiersRecyclerView);
        this.loadingView = ScLoadingViewBinding.bind(rootView.findViewById(R.id.loadingView));
        // The layout's root is the refresh layout itself, so this field and getRoot() return the
        // same view.
        this.swipeRefreshLayout = rootView;
    }

    @Override
    public SwipeRefreshLayout getRoot() {
        return rootView;
    }

    public static FragmentCopyTradingMeMyCopiesBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_copy_trading_me_my_copies, parent, attachToParent);
        // When attached, LayoutInflater returns the parent rather than the new view, so the
        // layout's root is taken as the parent's last child, the one just added.
        return bind(attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : root);
    }

    public static FragmentCopyTradingMeMyCopiesBinding bind(View rootView) {
        return new FragmentCopyTradingMeMyCopiesBinding((SwipeRefreshLayout) rootView);
    }
}
