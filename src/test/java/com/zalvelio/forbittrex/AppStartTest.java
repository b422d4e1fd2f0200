/*
 * Boots the app under Robolectric by the launcher path and checks that it ends on MainRDActivity
 * with its loading indicator hidden. ExchangeStandIn starts first. The launcher activity is found
 * through the package manager rather than named, and it is started. The main looper then runs for
 * two seconds so the first activity can issue its next intent, and that intent is started by hand.
 * Native graphics mode lets the decor view draw into a real bitmap.
 */
package com.zalvelio.forbittrex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvelio.forbittrex.modules.main.presentation.Application;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import stubs.exchange.ExchangeStandIn;

/**
 * Starts the app as its host does: the manifest's Application, then its launcher activity, then
 * whatever that opens. Leaves the screen in target/start-screen.png and prints its visible texts.
 * README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherOpensMainActivity() throws Exception {
        ExchangeStandIn.start();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The platform class is fully qualified because the app's own class is also named
        // Application; this checks that the manifest's class was the one created.
        assertEquals(Application.class, app.getClass());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // resolveActivity gives null when no activity in this package has MAIN and LAUNCHER, and
        // the assertion turns that into a plain failure.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        assertNotNull(launcher);
        Activity first = start(Class.forName(launcher.activityInfo.name), launch).get();

        // Robolectric only records the activities that are started, so the next one is built by
        // hand from the recorded intent. Two seconds of looper time first lets any delayed start
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(first).getNextStartedActivity();
        assertNotNull(next);
        ActivityController<Activity> mainScreen = start(Class.forName(next.getComponent().getClassName()), next);
        Activity main = mainScreen.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainRDActivity.class, main.getClass());
        // The start section has loaded once the loading indicator is gone.
        View loading = main.findViewById(R.id.loadingView);
        // Polls up to 2000 times, 10 ms apart (about 20 seconds), and idles the looper each time
        // so that results posted from background threads reach the views.
        for (int i = 0; i < 2000 && loading.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, loading.getVisibility());

        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist.
        // Try-with-resources closes the stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + main.getClass().getSimpleName() + " (target/start-screen.png):");
        printTexts(screen);
        // The main screen leaves the front, which stops its repository's timers before the next test.
        mainScreen.pause();
    }

    /**
     * setup takes the activity through create, start, resume and visible; the unchecked cast lets
     * a class found by name be built.
     */
    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> start(Class<?> type, Intent intent) {
        return Robolectric.buildActivity((Class<Activity>) type, intent).setup();
    }

    /**
     * Walks the tree depth-first and skips any subtree that is not shown. It prints every
     * non-empty TextView, and buttons and edit fields count because they extend TextView.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
