/*
 * Helpers that put a Robolectric phone into the state a user would have and then step through the
 * app's screens. startMain() calls phone() before building MainActivity, so permissions, radios
 * and FileProvider's static cache are set before any screen exists. open() taps a view and hands
 * over to next(), which builds whatever activity was started from its recorded intent. Both drain
 * the main looper, so work the new screen posts has already run when it is returned.
 */
package report.it_tester.com;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import report.it_tester.com.activities.MainActivity;

/**
 * Starts the app's screens the way a user reaches them: from MainActivity, by tapping.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * MainActivity with Bluetooth and location permitted and on.
     */
    public static MainActivity startMain() {
        phone();
        // setup() takes the activity through create, start and resume, so its views exist when the
        // caller taps them.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Bluetooth and location permitted and on, and FileProvider's cache of folders emptied: it is
     * static and would still hold an earlier test's temporary folder.
     */
    public static void phone() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Taps the view and starts the screen that the tap opened.
     */
    public static <T extends Activity> T open(Activity from, int viewId) {
        from.findViewById(viewId).performClick();
        // Drains the main looper first, so a start that the click posts, rather than makes
        // directly, is also recorded.
        idle();
        return next(from);
    }

    /**
     * Starts the screen that the activity opened last.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        // Takes the oldest recorded start off the shadow's queue; if nothing was started it is
        // null, and the next line fails with a NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // T is inferred from the caller's assignment and is not checked here; a mismatch shows
            // up as a ClassCastException where the result is assigned.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
