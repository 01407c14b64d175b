/*
 * Checks the information screen: its version line and privacy-policy link, the five logo taps that
 * turn on log mode, the log file sent by mail, and a crash report sent through ACRA while log mode
 * is on. Log mode is held by the application across tests, so it is switched off before each one.
 * For the crash, the test registers a fake mail app so that ACRA's mail sender has a target. The
 * crash runs on its own thread while the test advances the main looper.
 */
package report.it_tester.com.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static report.it_tester.com.AppTestSupport.lastToast;
import static report.it_tester.com.AppTestSupport.open;
import static report.it_tester.com.AppTestSupport.startMain;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.acra.ACRA;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import report.it_tester.com.A0659Application;
import report.it_tester.com.R;

/**
 * Information, log mode, the log mail and crash reports by mail.
 */
@RunWith(RobolectricTestRunner.class)
public class InformationTest {

    @Before
    public void logModeOff() {
        // The setting lives in A0659Application for the whole process, so without this reset an
        // earlier test's log mode would carry over.
        A0659Application.setLogMode("Disabled");
    }

    @Test
    public void fiveTapsEnableLogModeAndTheLogIsMailed() throws Exception {
        MainActivity main = startMain();
        // A denied permission result is handed to the main screen so its handler writes a log
        // entry, looked for in the mailed log below.
        main.onRequestPermissionsResult(34, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        InformationActivity info = open(main, R.id.btn_information);
        assertEquals("Version : 1.0\n", ((android.widget.TextView) info.findViewById(R.id.title)).getText().toString());
        info.findViewById(R.id.link).performClick();
        Intent link = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().endsWith("privacy_policy.html"));

        View logo = info.findViewById(R.id.imgLogo);
        // The first four taps count down from 4 to 1 taps left, and the log button stays hidden
        // until the fifth.
        for (int left = 4; left >= 1; left--) {
            logo.performClick();
            assertEquals("Log mode: " + left + " taps left", lastToast());
        }
        assertEquals(View.GONE, info.findViewById(R.id.btn_download_log).getVisibility());
        logo.performClick();
        assertEquals(info.getString(R.string.mode_log_enable), lastToast());
        assertEquals(View.VISIBLE, info.findViewById(R.id.btn_download_log).getVisibility());
        // Turning on log mode also initialises ACRA.
        assertTrue(ACRA.isInitialised());
        // A further tap, once log mode is on, only reports that it is already on.
        logo.performClick();
        assertEquals(info.getString(R.string.mode_log_already_enable), lastToast());

        info.findViewById(R.id.btn_download_log).performClick();
        Intent chooser = shadowOf(info).getNextStartedActivity();
        // The button starts a chooser whose EXTRA_INTENT is the actual mail.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The log is attached through the app's FileProvider authority rather than as a file path.
        assertEquals("content://report.it_tester.com.fileprovider/it_report/A0659.log", streams.get(0).toString());
        String log = new String(Files.readAllBytes(new File(A0659Application.getLogFilePath()).toPath()));
        assertTrue(log, log.contains("onRequestPermissionResult"));

        main.onResume();
        InformationActivity again = open(main, R.id.btn_information);
        // Log mode outlives the screen: a new instance shows the log button straight away.
        assertEquals(View.VISIBLE, again.findViewById(R.id.btn_download_log).getVisibility());

        // In log mode a crash goes out by ACRA's mail plug-in as Crash.txt, with the toast plug-in's text.
        ComponentName mailApp = new ComponentName("mail.example", "mail.example.Compose");
        // The mail app answers SENDTO with mailto and SEND_MULTIPLE of message/rfc822, both in the
        // default category, so resolving the report's mail intent finds an activity.
        shadowOf(again.getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addDataScheme("mailto");
        for (IntentFilter filter : new IntentFilter[]{sendTo, new IntentFilter(Intent.ACTION_SEND_MULTIPLE, "message/rfc822")}) {
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(again.getPackageManager()).addIntentFilterForActivity(mailApp, filter);
        }
        // handleException runs off the main thread so the test thread can keep idling the main
        // looper; work posted there, such as the toast, only runs when the looper is advanced.
        Thread crash = new Thread(() -> ACRA.getErrorReporter().handleException(new IllegalStateException("crash in log mode")));
        crash.start();
        // Up to 60 simulated one-second steps, each followed by a 100 ms join, give the report
        // time to finish; the loop stops as soon as the thread ends.
        for (int second = 0; second < 60 && crash.isAlive(); second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            crash.join(100);
        }
        assertFalse(crash.isAlive());
        assertEquals(again.getString(R.string.crash_msg), lastToast());
        Intent report = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, report.getAction());
        assertEquals("support@vendor.example", report.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri crashTxt = report.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("Crash.txt", crashTxt.getLastPathSegment());
        // The attachment is written to the cache folder and carries the exception's message.
        String text = new String(Files.readAllBytes(new File(again.getCacheDir(), "Crash.txt").toPath()));
        assertTrue(text, text.contains("crash in log mode"));
    }
}
