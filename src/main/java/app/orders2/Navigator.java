package app.orders2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import settings.AppSettings2;

/**
 * Navigation between the app's sections and screens.
 */
public class Navigator {

    /** The request codes of the QR reader: this bit, with the keys' slot in the bits below it (see openQrReader). */
    public static final int QR_READER_REQUEST = 0x4000;

    /** The request code of the QR reader opened for a copier's keys in My copies (see openCopierQrReader). */
    public static final int COPIER_QR_READER_REQUEST = 0x8000;

    /** The help page of a section, at the given anchor when there is one. */
    public static void openHelpSection(Activity activity, int section, String anchor) {
        openWebPage(activity, AppSettings2.getInstance(activity).getLinkUrl("help") + "?section=" + section + (anchor == null || anchor.isEmpty() ? "" : "#" + anchor));
    }

    /**
     * The device's QR scanner, for the keys of the exchange account, or of the bot, futures or
     * broker account (the broker account's slot given). Its answer, the code's text in
     * "SCAN_RESULT", comes back to the activity under a request code that says the slot: bot 1,
     * futures 2, broker 4, secondary 8, the broker account from bit 4 on.
     */
    public static void openQrReader(Activity activity, boolean secondary, boolean bot, boolean futures, boolean broker, int brokerAccount) {
        Intent intent = qrReaderIntent();
        int request = QR_READER_REQUEST | (bot ? 1 : 0) | (futures ? 2 : 0) | (broker ? 4 : 0) | (secondary ? 8 : 0) | brokerAccount << 4;
        try {
            activity.startActivityForResult(intent, request);
        } catch (ActivityNotFoundException e) {
        }
    }

    /** The device's QR scanner, for the keys of a copier in My copies; its answer comes back under COPIER_QR_READER_REQUEST. */
    public static void openCopierQrReader(Activity activity) {
        try {
            activity.startActivityForResult(qrReaderIntent(), COPIER_QR_READER_REQUEST);
        } catch (ActivityNotFoundException e) {
        }
    }

    private static Intent qrReaderIntent() {
        return new Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_MODE", "QR_CODE_MODE");
    }

    public static boolean isQrReaderRequest(int requestCode) {
        return (requestCode & ~(QR_READER_REQUEST - 1)) == QR_READER_REQUEST;
    }

    public static void openApiKeysGuide(Activity activity) {
        openWebPage(activity, AppSettings2.getInstance(activity).getLinkUrl("api_keys_guide"));
    }

    public static void openWebPage(Activity activity, String url) {
        start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** The device's settings where a fingerprint or face is enrolled. */
    public static void openBiometricSetup(Activity activity) {
        start(activity, new Intent(Settings.ACTION_BIOMETRIC_ENROLL));
    }

    /** As the settings screen's own links: nothing happens when no app takes the intent. */
    private static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /** A screen of the app. */
    public interface Screen {

        /** Where a screen was opened from. */
        interface Source {
        }
    }

    /**
     * Opens the Trading section of a symbol (back returns to the section shown before) and records it
     * as the mode's market opened last. Another mode than the stored one is stored first and the main
     * screen restarts in it, as for a Markets row of that mode, since the exchange calls read the stored mode.
     */
    public static void openSymbol(Activity activity, String symbol, String tradingMode) {
        AppSettings2.getInstance(activity).addRecentMarket(tradingMode, symbol);
        boolean otherMode = !tradingMode.equals(AppSettings2.getInstance(activity).getTradingMode());
        if (otherMode) AppSettings2.getInstance(activity).setTradingMode(tradingMode);
        if (activity instanceof ActivityHost.FragmentHost) {
            FragmentRouter.showTradingFragment(((ActivityHost.FragmentHost) activity).getSupportFragmentManager(), null, tradingMode, symbol, true);
        }
        if (otherMode) new RestartMainActivityRunnable(activity).run();
    }
}
