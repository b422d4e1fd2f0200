package com.zalvelio.forbittrex.modules.main.presentation;

import dagger.hilt.android.HiltAndroidApp;

/**
 * The app's Application: the root of Hilt's components, which the Hilt fragments of the main
 * activity are attached to.
 */
@HiltAndroidApp(android.app.Application.class)
public class Application extends Hilt_Application {
}
