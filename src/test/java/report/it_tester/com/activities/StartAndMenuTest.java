/*
 * Checks the entry screens. The splash ignores Back, starts the main menu after exactly three
 * seconds, and shows the picture of the model stored in preferences. Each main-menu button opens
 * its screen once per tap until the menu resumes. The download and report buttons are held back
 * while Bluetooth is off, location is off, or the Bluetooth permissions are missing. Every check
 * reads started intents from Robolectric's queue through nextScreen, which removes what it reads,
 * so assertions must follow the clicks in order.
 */
package report.it_tester.com.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static report.it_tester.com.AppTestSupport.idle;
import static report.it_tester.com.AppTestSupport.startMain;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import report.it_tester.com.R;
import report.it_tester.com.utils.CheckBluetoothPermission;
import report.it_tester.com.views.CustomDialogClass;

/**
 * The splash and the main menu's gates.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndMenuTest {

    /**
     * Picasso decodes on its own thread and hands the picture over on the main looper.
     */
    private static int splashPicture(SplashScreenActivity splash) throws InterruptedException {
        // The loop allows up to 100 tries, each sleeping 20 ms of real time and advancing the
        // looper by 50 ms. If the picture never arrives, the cast below fails on a null drawable.
        ImageView image = splash.findViewById(R.id.fullscreen_content_image);
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Gives the drawable resource the bitmap was decoded from, which identifies the model
        // picture.
        return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    @Test
    public void splashShowsTheModelThenOpensMainAfterThreeSeconds() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Back during the splash is ignored, so the activity is not finishing.
        splash.onBackPressed();
        assertFalse(splash.isFinishing());
        // At 2900 ms nothing has started yet. The next 100 ms reaches 3000 ms, and the main menu
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // With nothing stored, the MX535 picture is shown.
        assertEquals(R.drawable.mx535, splashPicture(splash));

        // The value is written to shared preferences, so a splash built afterwards reads "6133"
        // and shows the C.A6133 picture.
        splash.setInstrumentModelToSharedPreferences("6133");
        SplashScreenActivity ca6133 = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals(R.drawable.ca6133, splashPicture(ca6133));
    }

    /**
     * Gives null when nothing started, the action for an implicit intent such as a settings
     * screen, and otherwise the short class name, for example ".activities.DownloadTestsActivity".
     */
    private static String nextScreen(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getShortClassName();
    }

    @Test
    public void menuOpensEachScreenOncePerTap() {
        MainActivity main = startMain();
        int[] buttons = {R.id.btn_download_tests, R.id.btn_generate_reports, R.id.btn_view_reports, R.id.btn_information, R.id.btn_settings};
        String[] screens = {".activities.DownloadTestsActivity", ".activities.GenerateReportActivity", ".activities.ReportListActivity",
                ".activities.InformationActivity", ".activities.ConfigurationActivity"};
        // Each button is tapped twice, yet only one screen may start. onResume then re-enables the
        // menu for the next button.
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i], nextScreen(main));
            assertNull(nextScreen(main));
            main.onResume();
        }
    }

    @Test
    public void bluetoothOffIsEnabledFirstAndLocationOffOffersItsSettings() {
        MainActivity main = startMain();
        // With the adapter off, the download tap first asks to enable Bluetooth for a result.
        // Answering RESULT_OK lets the screen open.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        main.findViewById(R.id.btn_download_tests).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(".activities.DownloadTestsActivity", nextScreen(main));

        main.onResume();
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the report button shows the enable_gps dialog, and its OK opens the
        // location settings.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        main.findViewById(R.id.btn_generate_reports).performClick();
        CustomDialogClass dialog = (CustomDialogClass) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.enable_gps), dialog.Title.getText().toString());
        dialog.ok.performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextScreen(main));

        // Cancel leaves the menu answering.
        main.onResume();
        main.findViewById(R.id.btn_download_tests).performClick();
        ((CustomDialogClass) ShadowDialog.getLatestDialog()).cancel.performClick();
        // The information screen still opens after the cancel, so cancelling did not leave the
        // one-tap block set.
        main.findViewById(R.id.btn_information).performClick();
        assertEquals(".activities.InformationActivity", nextScreen(main));
    }

    @Test
    public void bluetoothPermissionAnswerOpensTheDownloadOrShowsTheSnackbarWithItsSettingsAction() {
        MainActivity main = startMain();
        // The three runtime Bluetooth permissions are denied and granted together.
        String[] bluetooth = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE};
        shadowOf(main.getApplication()).denyPermissions(bluetooth);
        main.findViewById(R.id.btn_download_tests).performClick();
        assertEquals(CheckBluetoothPermission.REQUEST_BLUETOOTH_PERMISSION, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(main.getApplication()).grantPermissions(bluetooth);
        int granted = PackageManager.PERMISSION_GRANTED;
        // All three granted goes straight on to the download screen.
        main.onRequestPermissionsResult(CheckBluetoothPermission.REQUEST_BLUETOOTH_PERMISSION, bluetooth, new int[]{granted, granted, granted});
        assertEquals(".activities.DownloadTestsActivity", nextScreen(main));

        main.onResume();
        shadowOf(main.getApplication()).denyPermissions(bluetooth);
        main.findViewById(R.id.btn_download_tests).performClick();
        int denied = PackageManager.PERMISSION_DENIED;
        main.onRequestPermissionsResult(CheckBluetoothPermission.REQUEST_BLUETOOTH_PERMISSION, bluetooth, new int[]{denied, denied, denied});
        // idle lets the snackbar appear before its views are looked up.
        idle();
        TextView text = main.findViewById(R.id.snackbar_text);
        assertNotNull(text);
        assertEquals(main.getString(R.string.permission_denied_explanation), text.getText().toString());
        // The snackbar's action opens the app's details page in the system settings.
        main.findViewById(R.id.snackbar_action).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextScreen(main));
    }
}
