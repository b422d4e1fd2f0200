package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Firebase Crashlytics: instead of sending reports, it keeps the recorded exceptions
 * and log lines of this process (readable through getRecorded and getLog) and prints each exception.
 */
public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final List<Throwable> recorded = new ArrayList<>();
    private final List<String> log = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void recordException(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        recorded.add(throwable);
        System.err.println("Crashlytics stand-in: " + throwable);
    }

    public synchronized void log(String message) {
        log.add(message);
    }

    public synchronized List<Throwable> getRecorded() {
        return new ArrayList<>(recorded);
    }

    public synchronized List<String> getLog() {
        return new ArrayList<>(log);
    }
}
