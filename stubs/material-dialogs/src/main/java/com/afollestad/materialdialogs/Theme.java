package com.afollestad.materialdialogs;

/**
 * Stand-in for material-dialogs' dialog theme, which the callers name beside the colours they set.
 */
public enum Theme {
    LIGHT
}
