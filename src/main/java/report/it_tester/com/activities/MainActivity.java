/*
 * Home screen with five menu buttons: download tests, generate reports, view reports, information
 * and settings. The last three simply launch their activity. Download tests must pass a chain of
 * checks: a runtime permission, then Bluetooth present and enabled, then location services on.
 * Report generation checks location only. Each failed step leaves through a permission request, a
 * system screen started for result, or a dialog. onRequestPermissionsResult and onActivityResult
 * re-enter the chain at the step that was interrupted. isLayoutClicked blocks repeat taps from the
 * first tap until onResume or a dialog button clears it.
 */
package report.it_tester.com.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import report.it_tester.com.R;
import report.it_tester.com.utils.A0659Log;
import report.it_tester.com.utils.CheckBluetoothPermission;
import report.it_tester.com.utils.CheckLocation;
import report.it_tester.com.views.CustomDialogClass;

public class MainActivity extends GeneralActivity implements View.OnClickListener {

    String TAG = "MainActivity";

    /**
     * BluetoothAdapter.getDefaultAdapter returns null on a device without Bluetooth, and
     * check_BluetoothStatusOk tests for that null.
     */
    BluetoothAdapter mBluetoothAdapter;
    LinearLayout btnDownloadTests, btnGenerateReports, btnInformation, btnViewReport, btnConfiguration;
    /**
     * Request codes for startActivityForResult. CheckLocation's codes are used for the
     * location-settings round trips of download and report generation.
     */
    static final int REQUEST_ENABLE_BT = 50;
    static final int REQUEST_DOWLOAD_TESTS = 51;

    private static final A0659Log Log = new A0659Log(MainActivity.class);

    CustomDialogClass customDialog;
    /**
     * Shared by onClick, onResume and the dialog buttons.
     */
    boolean isLayoutClicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMainLayout(R.layout.activity_main);
        hideToolBar();

        checkForDirectories();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        btnDownloadTests = findViewById(R.id.btn_download_tests);
        btnGenerateReports = findViewById(R.id.btn_generate_reports);
        btnInformation = findViewById(R.id.btn_information);
        btnViewReport = findViewById(R.id.btn_view_reports);
        btnConfiguration = findViewById(R.id.btn_settings);
        btnDownloadTests.setOnClickListener(this);
        btnGenerateReports.setOnClickListener(this);
        btnInformation.setOnClickListener(this);
        btnViewReport.setOnClickListener(this);
        btnConfiguration.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        // Only the first tap is acted on. The flag is cleared in onResume, so returning to this
        // screen from any launched activity re-enables the menu, and by the location dialog's
        // Cancel.
        if(!isLayoutClicked){
            isLayoutClicked = true;
        switch (v.getId()) {

            case R.id.btn_download_tests:
                // On Android 12 (S) and above, the Bluetooth permission check replaces the
                // location-permission check. The permission result comes back in
                // onRequestPermissionsResult, which resumes this path.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
                    if(!CheckBluetoothPermission.isValidateBluetoothAccess(this)){
                        CheckBluetoothPermission.requestPermissions(this);
                    }else if(check_BluetoothStatusOk()) {
                        startActivityDownloadests();
                    }
                }else {
                    if (!CheckLocation.isValidateAccessPermissions(this)) {
                        // The false flag selects the download request code rather than the
                        // report-generation one.
                        CheckLocation.requestPermissions(this, false);
                    } else if (check_BluetoothStatusOk()) {
                        startActivityDownloadests();
                    }
                }
                break;

            case R.id.btn_generate_reports:
                // On S and above, report generation skips the permission check and goes straight
                // to the location-services check.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
                    startActivityGenerateReport();
                }else {
                    if (!CheckLocation.isValidateAccessPermissions(this)) {
                        CheckLocation.requestPermissions(this, true);
                    } else {
                        startActivityGenerateReport();
                    }
                }
                break;

            case R.id.btn_view_reports:
                Intent intent = new Intent(this, ReportListActivity.class);
                startActivity(intent);
                break;

            case R.id.btn_information:
                Intent intentInformation = new Intent(this, InformationActivity.class);
                startActivity(intentInformation);
                break;

            case R.id.btn_settings:
                Intent intentConfiguration = new Intent(this, ConfigurationActivity.class);
                startActivity(intentConfiguration);
                break;

            default:
                break;
        }
        }
    }


    /**
     * The dialog is not cancelable, so only OK closes it. OK also clears isLayoutClicked. The
     * version text is built the same way as in InformationActivity.
     */
    private void showInformationPopup() {
        String strVersion = "";
        try {
            strVersion = "Version : " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "\n";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        final CustomDialogClass informationDialog = new CustomDialogClass(MainActivity.this);
        informationDialog.setCancelable(false);
        informationDialog.setIcon(R.mipmap.information_dialog);
        informationDialog.setTitle(R.string.btn_information);
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.info, null);
        TextView version = v.findViewById(R.id.title);
        version.setText(strVersion);
        informationDialog.setViews(v);
        informationDialog.setButtonOk(getString(R.string.btn_ok), new android.view.View.OnClickListener() {
            public void onClick(View v) {
                informationDialog.dismiss();
                isLayoutClicked = false;
            }
        });
        informationDialog.show();
    }


    /**
     * If location services are off, offers the settings screen under
     * CheckLocation.REQUEST_ACTION_LOCATION_SOURCE_SETTINGS. onActivityResult re-checks and calls
     * back here, so the download screen opens only once location is on.
     */
    public void startActivityDownloadests() {
        if (!CheckLocation.checkLocationEnabled(this)) {
            customDialog = new CustomDialogClass(this);
            customDialog.setTitle(R.string.enable_gps);
            customDialog.setMessage(getString(R.string.gps_required));
            customDialog.setIcon(R.mipmap.information_dialog);
            customDialog.setButtonOk(getString(R.string.btn_ok), new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // The settings screen's return is handled in onActivityResult under this
                    // request code. That handler re-checks location and calls back into this
                    // method.
                    startActivityForResult(settingsIntent, CheckLocation.REQUEST_ACTION_LOCATION_SOURCE_SETTINGS);
                    customDialog.dismiss();
                }
            });
            customDialog.setButtonCancel(getString(R.string.btn_cancel), new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    // Cancel launches nothing, so onResume will not run again; the flag has to be
                    // cleared here or the menu stays locked.
                    isLayoutClicked = false;
                    customDialog.dismiss();
                }
            });
            customDialog.show();
        } else {
            Intent intent = new Intent(this, DownloadTestsActivity.class);
            // onActivityResult only logs this request code.
            startActivityForResult(intent, REQUEST_DOWLOAD_TESTS);
        }
    }


    /**
     * Same flow as the download path, using
     * CheckLocation.REQUEST_ACTION_LOCATION_SOURCE_SETTINGS_GENERATE_REPORT and opening
     * GenerateReportActivity without waiting for a result.
     */
    public void startActivityGenerateReport(){
        if (!CheckLocation.checkLocationEnabled(this)) {
            customDialog = new CustomDialogClass(this);
            customDialog.setTitle(R.string.enable_gps);
            customDialog.setMessage(getString(R.string.gps_required));
            customDialog.setIcon(R.mipmap.information_dialog);
            customDialog.setButtonOk(getString(R.string.btn_ok), new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(settingsIntent, CheckLocation.REQUEST_ACTION_LOCATION_SOURCE_SETTINGS_GENERATE_REPORT);
                    customDialog.dismiss();
                }
            });
            customDialog.setButtonCancel(getString(R.string.btn_cancel), new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    isLayoutClicked = false;
                    customDialog.dismiss();
                }
            });
            customDialog.show();
        }else {
            Intent generateIntent = new Intent(this, GenerateReportActivity.class);
            startActivity(generateIntent);
        }
    }



    /**
     * Returns true only when an adapter exists and is enabled. With no adapter it shows an error
     * dialog, whose OK clears isLayoutClicked. With Bluetooth off it starts the system enable
     * request, and REQUEST_ENABLE_BT in onActivityResult continues to startActivityDownloadests on
     * RESULT_OK. In both false cases the caller must not proceed.
     */
    public boolean check_BluetoothStatusOk() {
        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            customDialog = new CustomDialogClass(this);
            customDialog.setTitle(R.string.title_error);
            customDialog.setMessage(getString(R.string.bluetooth_not_supported));
            customDialog.setIcon(R.mipmap.information_dialog);
            customDialog.setButtonOk(getString(R.string.btn_ok), new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    isLayoutClicked = false;
                    customDialog.dismiss();
                }
            });
            customDialog.show();
            return false;

        } else if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTIntent,
                    REQUEST_ENABLE_BT);
            return false;
        }
        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-arms the menu each time the screen comes back to the foreground.
        isLayoutClicked =false;

    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Log.i("onRequestPermissionResult");
        // The location and Bluetooth requests continue the download path, and the location
        // request of report generation the report path.
        // Only the first grant result is inspected, and an empty array means the request was
        // cancelled.
        if (requestCode == CheckLocation.REQUEST_PERMISSIONS_REQUEST_CODE || requestCode == CheckBluetoothPermission.REQUEST_BLUETOOTH_PERMISSION
                || requestCode == CheckLocation.REQUEST_PERMISSIONS_REQUEST_CODE_GENERATE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i("User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                if (requestCode == CheckLocation.REQUEST_PERMISSIONS_REQUEST_CODE || requestCode == CheckBluetoothPermission.REQUEST_BLUETOOTH_PERMISSION) {
                    // A grant still has to pass the Bluetooth check before the download flow
                    // starts.
                    if (check_BluetoothStatusOk())
                        startActivityDownloadests();
                } else if (requestCode == CheckLocation.REQUEST_PERMISSIONS_REQUEST_CODE_GENERATE)
                    startActivityGenerateReport();
            } else {
                // Permission denied.
                Snackbar snackbar = Snackbar.make(
                        findViewById(android.R.id.content)
                        , R.string.permission_denied_explanation,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Opens this app's system details page, where the user can grant
                                // the denied permission by hand.
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.parse("package:" + getPackageName());
                                intent.setData(uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                            }
                        });
                // The action text is yellow, and the message view is looked up by its id so it can
                // be recolored white.
                snackbar.setActionTextColor(getResources().getColor(R.color.yellow));
                TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(ContextCompat.getColor(this, R.color.white));
                snackbar.show();
            }
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                Log.e( "onActivityResult : REQUEST_ENABLE_BT");
                // RESULT_OK means the user accepted the enable prompt. The download flow then goes
                // on to the location-services check.
                if (resultCode == Activity.RESULT_OK) {
                    Log.e("bluetooth is now enable");
                    startActivityDownloadests();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.problem_activating_bt), Toast.LENGTH_LONG).show();
                }
                break;

            case REQUEST_DOWLOAD_TESTS:
                Log.d("onActivityResult : REQUEST_SELECT_DEVICE");
                break;

            case CheckLocation.REQUEST_ACTION_LOCATION_SOURCE_SETTINGS:
                // resultCode is not consulted here; location state is read again directly. If it
                // is still off, only a toast is shown and isLayoutClicked stays set until the next
                // onResume.
                if (CheckLocation.checkLocationEnabled(this)) {
                    Log.e("gps is now enable");
                    startActivityDownloadests();
                }
                else    Toast.makeText(this, getResources().getString(R.string.problem_activating_gps), Toast.LENGTH_LONG).show();
                break;

            case CheckLocation.REQUEST_ACTION_LOCATION_SOURCE_SETTINGS_GENERATE_REPORT:
                if (CheckLocation.checkLocationEnabled(this)) {
                    Log.e("gps is now enable");
                    startActivityGenerateReport();
                }

                else    Toast.makeText(this, getResources().getString(R.string.problem_activating_gps), Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

}
