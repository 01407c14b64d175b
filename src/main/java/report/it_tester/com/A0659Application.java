/*
 * Sets up the app process: onCreate configures logging first and then fetches the analytics
 * instance that getDefaultFirebaseAnalytics returns. The log mode and the log file path are
 * static, so every screen reads and changes one shared copy through the getters and setters.
 */
package report.it_tester.com;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

import report.it_tester.com.utils.A0659LogcatConfigurator;

/**
 * Configures logging at start and keeps the log mode, the log file path and the analytics
 * instance for the whole app.
 */
public class A0659Application extends Application {

    /**
     * "Disabled" until InformationActivity enables it with five taps on the logo.
     */
    private static String logMode = "Disabled";
    /**
     * Stays null until setLogFilePath is called; nothing in this class gives it a value.
     */
    private static String logFilePath;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        A0659LogcatConfigurator.configureLogbackDirectly(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    public static String getLogMode() {
        return logMode;
    }

    public static void setLogMode(String mode) {
        logMode = mode;
    }

    public static String getLogFilePath() {
        return logFilePath;
    }

    public static void setLogFilePath(String path) {
        logFilePath = path;
    }

    public FirebaseAnalytics getDefaultFirebaseAnalytics() {
        return mFirebaseAnalytics;
    }
}
