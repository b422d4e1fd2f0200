/*
 * Keeps each builder setting in a field until show(), which applies them all to a plain
 * AlertDialog, colouring every text with a span and wrapping each button's callbacks in a click
 * listener.
 */
package com.afollestad.materialdialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.app.AlertDialog;

/**
 * Stand-in for material-dialogs' MaterialDialog, on AppCompat's AlertDialog: a title, a message,
 * an icon, up to two buttons that report which was pressed, and the colours of its background,
 * texts and buttons.
 */
public class MaterialDialog extends AlertDialog {

    /** Told of a button press, with the dialog and the button. */
    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    MaterialDialog(Context context) {
        super(context);
    }

    /** Builds a MaterialDialog in the colours it is given. */
    public static class Builder {
        private final Context context;
        private Drawable icon;
        /**
         * A colour that is never set stays 0, so its text, button or background comes out fully
         * transparent here, unlike the library, which falls back to colours from the theme.
         */
        private int backgroundColor, titleColor, contentColor, positiveColor, negativeColor;
        private CharSequence title, content, positiveText, negativeText;
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;
        private SingleButtonCallback onPositive, onNegative, onAny;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder icon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder backgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder titleColor(int color) {
            this.titleColor = color;
            return this;
        }

        public Builder contentColor(int color) {
            this.contentColor = color;
            return this;
        }

        public Builder positiveColor(int color) {
            this.positiveColor = color;
            return this;
        }

        public Builder negativeColor(int color) {
            this.negativeColor = color;
            return this;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        /** Whether back press and outside touches close the dialog. */
        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            this.canceledOnTouchOutside = cancelable;
            return this;
        }

        public Builder canceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder positiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder negativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            this.onNegative = callback;
            return this;
        }

        /** Told of every button press, after the button's own callback. */
        public Builder onAny(SingleButtonCallback callback) {
            this.onAny = callback;
            return this;
        }

        /** The caller's colours make the theme; nothing else follows it. */
        public Builder theme(Theme theme) {
            return this;
        }

        /** Builds the dialog and shows it; a button closes it after its callbacks. */
        public MaterialDialog show() {
            final MaterialDialog dialog = new MaterialDialog(context);
            dialog.setIcon(icon);
            dialog.setTitle(colored(title, titleColor));
            dialog.setMessage(colored(content, contentColor));
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, colored(positiveText, positiveColor), press(dialog, onPositive, DialogAction.POSITIVE));
            }
            // No neutral button can be set in this stub, so NEUTRAL is never reported, unlike the
            // library, whose Builder has neutralText.
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, colored(negativeText, negativeColor), press(dialog, onNegative, DialogAction.NEGATIVE));
            }
            dialog.show();
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor));
            return dialog;
        }

        private DialogInterface.OnClickListener press(final MaterialDialog dialog, final SingleButtonCallback callback, final DialogAction which) {
            return (button, id) -> {
                if (callback != null) callback.onClick(dialog, which);
                if (onAny != null) onAny.onClick(dialog, which);
            };
        }

        private static CharSequence colored(CharSequence text, int color) {
            if (text == null) return null;
            SpannableString spannable = new SpannableString(text);
            spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannable;
        }
    }
}
