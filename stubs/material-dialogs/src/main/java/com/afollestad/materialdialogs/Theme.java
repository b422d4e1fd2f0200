package com.afollestad.materialdialogs;

/**
 * Stand-in for material-dialogs' dialog theme: the colours a dialog takes where the caller sets
 * none (a light or a dark dialog).
 */
public enum Theme {
    LIGHT, DARK
}
