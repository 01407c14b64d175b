/*
 * Checks and requests the three Android 12 Bluetooth runtime permissions: scan, connect and
 * advertise. isValidateBluetoothAccess reports true only when all three are granted.
 * requestPermissions either shows a Snackbar explaining the need, whose OK action makes the
 * request, or makes the request at once. In both cases the answer comes back to the activity's
 * onRequestPermissionsResult with code 40.
 */
package report.it_tester.com.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import report.it_tester.com.R;

public class CheckBluetoothPermission {

    private static final String TAG = "CheckBluetoothPermission";

    /**
     * Id to identify a bluetooth permission request.
     */
    public static final int REQUEST_BLUETOOTH_PERMISSION = 40;


    /**
     * The whole array goes into one system request, so the user answers all three permissions
     * together.
     */
    public static final String [] ANDROID12_BLUETOOTH_PERMISSIONS = new String[]{
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE};

    /**
     * This stops at the first permission not granted; for example, with scan granted and connect
     * denied it returns false without checking advertise.
     */
    public static Boolean isValidateBluetoothAccess(Context context) {
       boolean isValidate = true;
        for (String permission : ANDROID12_BLUETOOTH_PERMISSIONS) {
                int permissionStatus = ContextCompat.checkSelfPermission(context,permission);

                if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                    isValidate = false;
                    break;
                }
        }
        return isValidate;
    }

    /**
     * Requests the  permissions.
     */
    public static void requestPermissions(final Activity context ) {
        // The rationale is shown if any of the three wants one; the loop breaks at the first true,
        // and it stays false only after all three report false.
        boolean shouldProvideRationale = false;
        for (String permission : ANDROID12_BLUETOOTH_PERMISSIONS) {
            shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(context,
                    permission);

            if (shouldProvideRationale){
                break;
            }
        }

        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");

            // With LENGTH_INDEFINITE the bar stays until its action is tapped or it is dismissed.
            // It is anchored to the activity's android.R.id.content view.
            Snackbar snackbar = Snackbar.make(context.findViewById(android.R.id.content), R.string.permission_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request permission
                            ActivityCompat.requestPermissions(context,
                                    ANDROID12_BLUETOOTH_PERMISSIONS,
                                    REQUEST_BLUETOOTH_PERMISSION);
                        }
                    });
            snackbar.setActionTextColor(context.getResources().getColor(R.color.yellow));

            // The Snackbar's message TextView is recoloured white, while the action text was set
            // to yellow above.
            TextView snackText = snackbar.getView().findViewById(R.id.snackbar_text);
            snackText.setTextColor(ContextCompat.getColor(context, R.color.white));

            snackbar.show();
        } else {
            Log.i(TAG, "Requesting permission");
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".

            ActivityCompat.requestPermissions(context,
                    ANDROID12_BLUETOOTH_PERMISSIONS,
                    REQUEST_BLUETOOTH_PERMISSION);
        }
    }
}
