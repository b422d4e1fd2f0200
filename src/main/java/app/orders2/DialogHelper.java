/*
 * Static builders for the app's modal dialogs and a list-picker bottom sheet. Every MaterialDialog
 * here starts from the same chain: logo icon, background and text colors resolved from theme
 * attributes through StringUtils.resolveThemeColor, then title and message. The methods differ
 * only in button labels, in which buttons get callbacks and in whether the dialog can close
 * without a button. showSelectorBottomSheet instead wraps a SelectorAdapter list in a
 * BottomSheetDialog that closes itself after a pick or a close tap.
 */
package app.orders2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zalvelio.forbittrex.R;

import java.util.ArrayList;

import app.selector.SelectorAdapter;

public abstract class DialogHelper {
    /**
     * Accept runs okListener and cancel runs cancelListener; cancelable(false) means back presses
     * and outside taps do not close it.
     */
    public static void showAcceptCancelDialog(Context context, String title, String message, MaterialDialog.SingleButtonCallback okListener, MaterialDialog.SingleButtonCallback cancelListener) {
        // Each color is looked up from a theme attribute of the given context on every call rather
        // than stored.
        new MaterialDialog.Builder(context)
                .icon(ContextCompat.getDrawable(context,R.drawable.logo_transparent_120))
                .backgroundColor(StringUtils.resolveThemeColor(context,R.attr.backgroundSecondaryColor))
                .titleColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .contentColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .positiveColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .negativeColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .title(title)
                .content(message)
                .cancelable(false)
                .positiveText(context.getString(R.string.accept))
                .negativeText(context.getString(R.string.cancel))
                .onPositive(okListener)
                .onNegative(cancelListener)
                .theme(Theme.LIGHT)
                .show();
    }

    /**
     * Only the accept label is set, and accept has no callback; declineListener is registered for
     * the negative action.
     */
    public static void showAcceptDeclineDialog(Context context, String title, String message, MaterialDialog.SingleButtonCallback declineListener) {
        new MaterialDialog.Builder(context)
                .icon(ContextCompat.getDrawable(context,R.drawable.logo_transparent_120))
                .backgroundColor(StringUtils.resolveThemeColor(context,R.attr.backgroundSecondaryColor))
                .titleColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .contentColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .positiveColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .negativeColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .title(title)
                .content(message)
                .cancelable(false)
                .positiveText(context.getString(R.string.accept))
                .onNegative(declineListener)
                .theme(Theme.LIGHT)
                .show();
    }

    /**
     * Lists items in a bottom sheet headed by title. Tapping a row reports its position to
     * listener and closes the sheet, while the close button just closes it with no report.
     */
    public static void showSelectorBottomSheet(final Activity context, String title, final ArrayList items, final int index, final SelectorAdapter.OnItemSelectedListener listener) {

        // setContentView must run before the findViewById calls below, which look inside that
        // layout.
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context, R.style.ModalBottomSheetDialog);
        bottomSheetDialog.setContentView(R.layout.sc_selector_detail_view);

        // findViewById on the dialog searches the content layout set above; all three views are
        // used without null checks.
        TextView titleLabel = bottomSheetDialog.findViewById(R.id.titleLabel);
        ImageView closeButton = bottomSheetDialog.findViewById(R.id.closeButton);
        RecyclerView selectorRecyclerView = bottomSheetDialog.findViewById(R.id.selectorRecyclerView);

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
            }
        });

        titleLabel.setText(title);

        // items and index are handed to SelectorAdapter as given; the selection listener is set
        // separately so each pick can also close the sheet.
        SelectorAdapter selectorAdapter = new SelectorAdapter(context, items, index, null);
        selectorAdapter.setOnItemSelectedListener(new SelectorAdapter.OnItemSelectedListener() {
            public void onItemSelected(int position) {
                // A null listener still lets the pick close the sheet.
                if (listener != null) {
                    listener.onItemSelected(position);

                }
                // Dismissal comes after the callback, so the caller reacts while the sheet is
                // still showing.
                bottomSheetDialog.dismiss();
            }
        });
        // setHasFixedSize tells RecyclerView its own size does not change with adapter contents,
        // so item changes do not relayout the whole list view.
        selectorRecyclerView.setHasFixedSize(true);
        selectorRecyclerView.setAdapter(selectorAdapter);
        selectorRecyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));

        // design_bottom_sheet is the Material library's own frame inside BottomSheetDialog.
        // Setting it to expanded opens the sheet at full height rather than at its collapsed peek
        // height, and the null check skips this when the frame is not found.
        FrameLayout bottomSheet = (FrameLayout)
                bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet)
                    .setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        bottomSheetDialog.show();


    }

    /**
     * Continue runs continueListener and pause runs pauseListener; like the accept/cancel dialog,
     * it cannot be closed by a back press or an outside tap.
     */
    public static void showContinuePauseDialog(Context context, String title, String message, MaterialDialog.SingleButtonCallback continueListener, MaterialDialog.SingleButtonCallback pauseListener) {
        new MaterialDialog.Builder(context)
                .icon(ContextCompat.getDrawable(context,R.drawable.logo_transparent_120))
                .backgroundColor(StringUtils.resolveThemeColor(context,R.attr.backgroundSecondaryColor))
                .titleColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .contentColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .positiveColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .negativeColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .title(title)
                .content(message)
                .cancelable(false)
                .positiveText(context.getString(R.string.continue_text))
                .negativeText(context.getString(R.string.pause))
                .onPositive(continueListener)
                .onNegative(pauseListener)
                .theme(Theme.LIGHT)
                .show();
    }

    /**
     * A single accept button is bound to okListener. Only outside taps are disabled, since
     * cancelable(false) is not called. The cancel listener is set on the dialog returned by
     * show(), so it runs on a cancel such as a back press, not on the button.
     */
    public static void showCancelableDialog(Context context, String title, String message, MaterialDialog.SingleButtonCallback okListener, DialogInterface.OnCancelListener cancelListener) {
        new MaterialDialog.Builder(context)
                .icon(ContextCompat.getDrawable(context,R.drawable.logo_transparent_120))
                .backgroundColor(StringUtils.resolveThemeColor(context,R.attr.backgroundSecondaryColor))
                .titleColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .contentColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .positiveColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .negativeColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .title(title)
                .content(message)
                .canceledOnTouchOutside(false)
                .onPositive(okListener)

                .positiveText(context.getString(R.string.accept))
                .theme(Theme.LIGHT)
                .show().setOnCancelListener(cancelListener);
    }

    /**
     * Accept runs acceptListener and resend runs resendListener; back presses and outside taps do
     * not close it.
     */
    public static void showAcceptResendDialog(Context context, String title, String message, MaterialDialog.SingleButtonCallback acceptListener, MaterialDialog.SingleButtonCallback resendListener) {
        new MaterialDialog.Builder(context)
                .icon(ContextCompat.getDrawable(context,R.drawable.logo_transparent_120))
                .backgroundColor(StringUtils.resolveThemeColor(context,R.attr.backgroundSecondaryColor))
                .titleColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .contentColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .positiveColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .negativeColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .title(title)
                .content(message)
                .cancelable(false)
                .positiveText(context.getString(R.string.accept))
                .negativeText(context.getString(R.string.resend))
                .onPositive(acceptListener)
                .onNegative(resendListener)
                .theme(Theme.LIGHT)
                .show();
    }

    /**
     * Shows accept and cancel buttons, but only accept has a callback; cancel has none of its own.
     */
    public static void showConfirmDialog(Context context, String title, String message, MaterialDialog.SingleButtonCallback okListener) {
        new MaterialDialog.Builder(context)
                .icon(ContextCompat.getDrawable(context,R.drawable.logo_transparent_120))
                .backgroundColor(StringUtils.resolveThemeColor(context,R.attr.backgroundSecondaryColor))
                .titleColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .contentColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .positiveColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .negativeColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .title(title)
                .content(message)
                .cancelable(false)
                .positiveText(context.getString(R.string.accept))
                .negativeText(context.getString(R.string.cancel))
                .onPositive(okListener)
                .theme(Theme.LIGHT)
                .show();
    }

    /**
     * The single button is the negative one, labelled accept and without a callback.
     * clickOutsideToClose goes to cancelable, so it governs back presses as well as outside taps.
     * No theme call is made, so the builder's default theme applies.
     */
    public static void showDismissableInfoDialog(Context context, String title, String message, boolean clickOutsideToClose) {
        new MaterialDialog.Builder(context)
                .icon(ContextCompat.getDrawable(context,R.drawable.logo_transparent_120))
                .backgroundColor(StringUtils.resolveThemeColor(context,R.attr.backgroundSecondaryColor))
                .titleColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .contentColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .positiveColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .negativeColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .cancelable(clickOutsideToClose)
                .title(title)
                .content(message)
                .negativeText(context.getString(R.string.accept))
                .show();
    }

    /**
     * Same non-cancelable two-button dialog as the accept/cancel one, but the caller supplies both
     * button labels along with their callbacks.
     */
    public static void showCustomDialog(Context context, String title, String message, String positiveText, String negativetext, MaterialDialog.SingleButtonCallback positiveListener, MaterialDialog.SingleButtonCallback negativeListener) {
        new MaterialDialog.Builder(context)
                .icon(ContextCompat.getDrawable(context,R.drawable.logo_transparent_120))
                .backgroundColor(StringUtils.resolveThemeColor(context,R.attr.backgroundSecondaryColor))
                .titleColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .contentColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .positiveColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .negativeColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .title(title)
                .content(message)
                .cancelable(false)
                .positiveText(positiveText)
                .negativeText(negativetext)
                .onPositive(positiveListener)
                .onNegative(negativeListener)
                .theme(Theme.LIGHT)
                .show();
    }

    /**
     * One accept button is bound to okListener; unlike most of these dialogs, it does not call
     * cancelable(false).
     */
    public static void showAcceptDialog(Context context, String title, String message, MaterialDialog.SingleButtonCallback okListener) {
        new MaterialDialog.Builder(context)
                .icon(ContextCompat.getDrawable(context,R.drawable.logo_transparent_120))
                .backgroundColor(StringUtils.resolveThemeColor(context,R.attr.backgroundSecondaryColor))
                .titleColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .contentColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .positiveColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .negativeColor(StringUtils.resolveThemeColor(context,R.attr.textPrimaryColor))
                .title(title)
                .content(message)
                .onPositive(okListener)
                .positiveText(context.getString(R.string.accept))
                .theme(Theme.LIGHT)
                .show();
    }

}
