/*
 * Decides whether location can be used: fine location permission must be granted, and at least one
 * of the GPS or network providers must be switched on. requestPermissions asks for
 * ACCESS_FINE_LOCATION, first through a Snackbar with an explanation when Android says one is due.
 * It uses code 35 when the request is made while generating a report and 34 otherwise. The
 * activity's permission result handler can then tell the two cases apart by that code.
 */
package report.it_tester.com.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import report.it_tester.com.R;

public class CheckLocation {

    /**
     * Id to identify a location permission request.
     */
    public static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    public static final int REQUEST_PERMISSIONS_REQUEST_CODE_GENERATE = 35;

    /**
     * Id to identify the Gps or network request.
     */
    public static final int REQUEST_ACTION_LOCATION_SOURCE_SETTINGS = 101;
    public static final int REQUEST_ACTION_LOCATION_SOURCE_SETTINGS_GENERATE_REPORT = 102;


    /**
     * Log below refers to this A0659Log field, whose i method takes only a message;
     * android.util.Log is not imported.
     */
    private static final A0659Log Log = new A0659Log(CheckLocation.class);

    /**
     * Both conditions are needed: a granted permission with both providers off gives false, and so
     * does coarse location alone.
     */
    public static Boolean isValidateAccessPermissions(Context context) {
        int permissionFineLocation = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION);

        if ((permissionFineLocation == PackageManager.PERMISSION_GRANTED) && checkLocationEnabled(context)) {
            return true;
        } else {
            return false;
        }
    }

    public static Boolean checkLocationEnabled(Context context) {

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        // Each provider is checked in its own try block. An exception leaves that flag false and
        // does not stop the other check.
        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.getLocalizedMessage();
        }

        try {
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            ex.getLocalizedMessage();
        }


        // The result is false only when both are off; for example, GPS off with network on gives
        // true.
        if (!gpsEnabled && !networkEnabled) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Requests the {@link android.Manifest.permission#ACCESS_FINE_LOCATION ACCESS_FINE_LOCATION} permission.
     */
    public static void requestPermissions(final Activity context, boolean isGenerateReport) {
        // Android returns true here after an earlier denial that did not choose "don't ask again",
        // and false on a first request.
        boolean  shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(context,
                Manifest.permission.ACCESS_FINE_LOCATION);

        if (shouldProvideRationale) {
            Log.i( "Displaying permission rationale to provide additional context.");

            // The indefinite Snackbar waits for the user; only tapping OK sends the request.
            Snackbar snackbar = Snackbar.make(context.findViewById(android.R.id.content), R.string.permission_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request permission
                            int code = REQUEST_PERMISSIONS_REQUEST_CODE;
                            // Both branches request the same single permission; only the request
                            // code differs, 35 instead of 34.
                            if (isGenerateReport){
                                code= REQUEST_PERMISSIONS_REQUEST_CODE_GENERATE;
                                ActivityCompat.requestPermissions(context,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        code);
                            }else {
                                ActivityCompat.requestPermissions(context,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        code);
                            }

                        }
                    });
            snackbar.setActionTextColor(context.getResources().getColor(R.color.yellow));

            // The message text is set to white, to go with the yellow action text.
            TextView snackText = snackbar.getView().findViewById(R.id.snackbar_text);
            snackText.setTextColor(ContextCompat.getColor(context, R.color.white));

            snackbar.show();
        } else {
            Log.i( "Requesting permission");
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".

            int code = REQUEST_PERMISSIONS_REQUEST_CODE;
            // Same code choice as in the Snackbar action, applied at once without an explanation;
            // the system may answer it by itself without showing a dialog.
            if (isGenerateReport){
                code= REQUEST_PERMISSIONS_REQUEST_CODE_GENERATE;
                ActivityCompat.requestPermissions(context,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        code);
            }else {
                ActivityCompat.requestPermissions(context,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        code);
            }

        }
    }
}
