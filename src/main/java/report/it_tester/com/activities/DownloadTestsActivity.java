/*
 * Lets the user find nearby Bluetooth instruments, connect to one through a bound BTService, and
 * download its test sites into Excel files. Discovery results arrive through mReceiver, which
 * lists only devices whose names carry one of two accepted prefixes. The service reports
 * connection, site-list and error events as numbered messages to MessageHandler, through a
 * Messenger handed over at bind time. Once the active-site list arrives, the download buttons lead
 * to SaveExcelDialog, then optionally a directory picker answered in onActivityResult, and then
 * DownloadOneSite or DownloadAllSites in the background. Those tasks write files through
 * createExcelFile into generatedExcelFiles, copy them on the main thread, optionally open
 * GenerateReportActivity, and clear the list; flags set before each disconnect tell the later ACL
 * broadcast which message and rescan to use.
 */
package report.it_tester.com.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import report.it_tester.com.Modbus_Interface.TimeoutException;
import report.it_tester.com.R;
import report.it_tester.com.adapters.CustomBTDeviceAdapter;
import report.it_tester.com.btcommunication.BTService;
import report.it_tester.com.modeles.A0659File;
import report.it_tester.com.modeles.Device;
import report.it_tester.com.modeles.Site;
import report.it_tester.com.utils.A0659Log;
import report.it_tester.com.utils.AppFirebaseAnalyticsUtils;
import report.it_tester.com.utils.CheckLocation;
import report.it_tester.com.utils.ExternalStorage;
import report.it_tester.com.utils.FileUtil;
import report.it_tester.com.utils.RenameBTDevice;
import report.it_tester.com.utils.WriteExcel;
import report.it_tester.com.views.CustomDialogClass;

public class DownloadTestsActivity extends GeneralActivity implements RenameBTDevice {

    private static final A0659Log Log = new A0659Log(DownloadTestsActivity.class);

    /**
     * True only between onServiceConnected and either onServiceDisconnected or onDestroy;
     * onDestroy checks it so unbindService is called at most once.
     */
    boolean mBounded;
    /**
     * Set when the user confirms the disconnect popup, so the ACL disconnect branch of mReceiver
     * shows the "is disconnected" toast instead of "connection lost"; that branch resets it to
     * false.
     */
    boolean device_disconected_by_user;
    /**
     * Set before a disconnect that an error caused (rename failure, too many sites, service
     * error), so the ACL disconnect branch rescans without a toast; that branch clears it again.
     */
    boolean communicationError;
    /**
     * Activity-level copy of the chosen mode, set by mButtonClickListener together with IsOneSite;
     * onActivityResult reads both after the directory picker returns, because the SaveExcelDialog
     * instance holding its own copies is no longer reachable there.
     */
    private boolean GenerateReport;
    private boolean IsOneSite;
    /**
     * Filesystem path of the folder chosen in the directory picker; read only by the tasks'
     * onPostExecute when saveToExternal is true.
     */
    private String SharedStorageLocation;

    /**
     * Null until onServiceConnected runs; every connect, download, rename and stop call goes
     * through it, so those paths assume the service is bound.
     */
    BTService mBTService;
    /**
     * Set by message 14 when a connection succeeds; used to match ACL disconnect broadcasts by
     * address and to fill the Excel file name and header fields.
     */
    Device connectedDevice;
    /**
     * Non-null while a connection attempt is pending: set on item click, cleared by messages 13
     * and 14 or when the one-device limit refuses the click; the refresh icon does nothing while
     * it is set.
     */
    Device currentSelectedDevice;

    CustomBTDeviceAdapter customListAdapter;

    /**
     * With the limit at one, currentDeviceConnectedNumber only moves between 0 and 1: message 14
     * sets it to 1, and refreshScan or a state message with arg1 0 sets it back to 0.
     */
    final int MAX_LIMITE_DEVICE_CONNECTED = 1;
    int currentDeviceConnectedNumber = 0;

    ListView deviceListView;
    LinearLayout downloadTestsLayout;
    TextView noDeviceFoundTxt;
    RadioButton selectAllSiteRB, selectOneSiteRB;

    Button btnDownGenerate, btnDownload;
    /**
     * Strings shown by the number picker; the picker value is an index into this array, so
     * values[numberPicker.getValue()] is the selected site id.
     */
    String[] values;
    /**
     * Parsed ids of every active site, filled only when message 17 brings a non-empty list;
     * DownloadAllSites iterates over it and uses its length for the progress text.
     */
    int[] actifSitesNumberArray;

    ProgressDialog disconnectedDialog;
    NumberPicker numberPicker;

    /**
     * Collects the files written during one download task; each task's onPostExecute reads it and
     * then clears it, so every run starts empty.
     */
    ArrayList<A0659File> generatedExcelFiles;

    /**
     * Handler that receives the service's numbered messages on the main thread; it is wrapped in
     * the Messenger passed to BTService in onCreate.
     */
    private Handler messageHandler = new MessageHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setMainLayout(R.layout.activity_select_device);

        setActionbarTitle(getString(R.string.btn_download_tests), null);

        checkForDirectories();

        deviceListView = findViewById(R.id.deviceListView);
        deviceListView.setOnItemClickListener(mDeviceClickListener);
        deviceListView.setOnItemLongClickListener(mDeviceLongClickListener);
        customListAdapter = new CustomBTDeviceAdapter(this, R.layout.itemlistrow, DownloadTestsActivity.this);
        deviceListView.setAdapter(customListAdapter);

        downloadTestsLayout = findViewById(R.id.downloadTestsLayout);
        downloadTestsLayout.setVisibility(View.GONE);

        selectAllSiteRB = findViewById(R.id.radio_select_all_sites);
        selectOneSiteRB = findViewById(R.id.radio_select_one_site);

        numberPicker = findViewById(R.id.activesSitesPicker);
        // Recolours the picker's selection divider through reflection, see setDividerColor.
        setDividerColor(numberPicker, Color.parseColor("#535353"));

        btnDownload = findViewById(R.id.btn_download);
        btnDownGenerate = findViewById(R.id.btn_download_generate);
        btnDownload.setOnClickListener(mButtonClickListener);
        btnDownGenerate.setOnClickListener(mButtonClickListener);

        generatedExcelFiles = new ArrayList<>();
        noDeviceFoundTxt = findViewById(R.id.noDeviceFoundTxt);

        // The Messenger travels in the bind intent under "MESSENGER", so the service can post the
        // message codes handled by MessageHandler back to this activity.
        Intent intent = new Intent(DownloadTestsActivity.this, BTService.class);
        intent.putExtra("MESSENGER", new Messenger(messageHandler));
        // BIND_AUTO_CREATE creates the service if needed; mBTService stays null until
        // mConnection.onServiceConnected runs.
        bindService(intent, mConnection, BIND_AUTO_CREATE);

        setBottombarFirstIcon(R.mipmap.ic_refresh,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A pending connection attempt blocks refresh. With a device connected,
                        // refresh becomes a disconnect with a progress dialog; the ACL broadcast
                        // then rescans. Otherwise the list is cleared and discovery restarts.
                        if (currentSelectedDevice == null) {
                            if (currentDeviceConnectedNumber == 1) {
                                disconnectDevice(true, connectedDevice);
                            } else {
                                customListAdapter.clear();
                                startDiscovery(BluetoothAdapter.getDefaultAdapter());
                            }
                        }
                    }
                });

        startDiscovery(BluetoothAdapter.getDefaultAdapter());

        // The same receiver is registered under four separate filters; the single
        // unregisterReceiver call in onDestroy removes all four registrations.
        IntentFilter discFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(mReceiver, discFilter);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(mReceiver, filter);

        IntentFilter done = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, done);

        IntentFilter turning_off = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, turning_off);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the activity's reference to the handler; the Messenger built in onCreate keeps its
        // own reference.
        messageHandler = null;
        if (mBounded) {
            unbindService(mConnection);
            mBounded = false;
        }
        if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }

        // Both devices are stopped, each in its own try so a failure on the first, including a
        // null service, does not skip the second.
        try {
            mBTService.stop(connectedDevice);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            mBTService.stop(currentSelectedDevice);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        unregisterReceiver(mReceiver);

    }

    @Override
    public void renameDevice(String deviceName) throws Exception {
        // Delegates the rename to the service; any exception propagates to the caller declared by
        // RenameBTDevice, and the keyboard is hidden only when the call returns normally.
        mBTService.renameDevice(deviceName);
        hideKeyboard();
    }

    @Override
    public void failedRenameDevice() {
        // Marks the coming disconnect as an error, so the ACL branch rescans without the
        // "connection lost" toast, then drops the connection behind a progress dialog.
        communicationError = true;
        Toast.makeText(DownloadTestsActivity.this, getResources().getString(R.string.rename_failed), Toast.LENGTH_LONG).show();
        hideKeyboard();
        disconnectDevice(true, connectedDevice);
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        // Clears mBounded and mBTService so later code sees the service as gone.
        public void onServiceDisconnected(ComponentName name) {
            Log.e("Service is disconnected");
            mBounded = false;
            mBTService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e("Service is connected");
            mBounded = true;
            // The binder is a same-process LocalBinder, so the service object is used directly
            // rather than through IPC.
            BTService.LocalBinder mLocalBinder = (BTService.LocalBinder) service;
            mBTService = mLocalBinder.getServerInstance();
        }
    };

    private void refreshScan() {
        // Resets the connected count to 0 so the one-device limit allows a new connection, then
        // empties the list and rediscovers.
        currentDeviceConnectedNumber = 0;
        customListAdapter.clear();
        startDiscovery(BluetoothAdapter.getDefaultAdapter());
    }

    private void disconnectDevice(boolean showDialog, Device device) {

        // The dialog cannot be cancelled; it is dismissed only by the ACL disconnect branch of
        // mReceiver, once the broadcast for connectedDevice arrives.
        if (showDialog) {
            disconnectedDialog = new ProgressDialog(DownloadTestsActivity.this);
            disconnectedDialog.setMessage(getResources().getString(R.string.title_Disconnection));
            disconnectedDialog.setCancelable(false);
            disconnectedDialog.show();
        }
        // A null device skips the stop call, so only the dialog is shown.
        if (device != null) {
            try {
                mBTService.stop(device);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void hideKeyboard() {
        // Check if no view has focus:
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view, a new View stands in, so there is still a view to ask for a window
        // token.
        View v = getCurrentFocus();
        if (v == null) {
            v = new View(this);
        }
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private void updateNumberPicker(final String[] valuesArray) {
        // Keeps the array for downloadOneSite. The range is 0 to length-1, so each picker index
        // maps to the same array index; e.g. {"3","7","12"} gives values 0..2, and value 1 selects
        // site "7". A non-empty array is required; message 17 substitutes {"0"} for an empty list.
        values = valuesArray;
        numberPicker.setMaxValue(values.length - 1);
        numberPicker.setMinValue(0);
        numberPicker.setDisplayedValues(valuesArray);
        numberPicker.setWrapSelectorWheel(true);
        // The listener only logs; the selection is read later from numberPicker.getValue() when a
        // download starts.
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                Log.i("Selected Number : " + valuesArray[newVal]);
            }
        });
    }

    private void setDividerColor(NumberPicker picker, int color) {
        // Searches NumberPicker's declared fields for the private "mSelectionDivider" and replaces
        // it with a ColorDrawable of the given colour; if no field has that name, the loop ends
        // and the picker keeps its default divider.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    pf.set(picker, colorDrawable);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    Log.e("EXCEPTION : " + e);
                }
                // Stops after the first matching field, whether or not the assignment succeeded.
                break;
            }
        }
    }

    @SuppressWarnings("all")
    private boolean setNumberPickerTextColor(NumberPicker numberPicker, int color) {
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    Field selectorWheelPaintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText) child).setTextColor(color);
                    numberPicker.invalidate();
                    return true;
                } catch (NoSuchFieldException e) {
                    Log.e("NoSuchFieldException : " + e);
                } catch (IllegalAccessException e) {
                    Log.e("IllegalAccessException : " + e);
                }
            }
        }
        return false;
    }

    public void move(View view) {
        // Loads the move_view animation afresh on each call and plays it on the given view;
        // message 17 uses it when the download panel appears.
        final Animation animMove = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_view);
        view.startAnimation(animMove);
    }
    /*
     ***********************************************************
     ********************** class members **********************
     ***********************************************************
     */

    private AdapterView.OnItemLongClickListener mDeviceLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

            Device clickedDevice;
            // Only a connected entry (status 2) opens the disconnect popup; a long press on any
            // other entry is consumed with no effect, since returning true stops a normal click
            // from firing too.
            clickedDevice = customListAdapter.getItem(i);
            // status 2: connected
            if (clickedDevice.getStatus() == 2) {
                show_popup_disconnectDevice(clickedDevice);
            }
            return true;
        }
    };

    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            // Stores the selection first, so a pending attempt is visible to the refresh icon and
            // to message handlers that clear it.
            currentSelectedDevice = customListAdapter.getItem(i);

            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            Log.i("onItemClick::" + currentSelectedDevice.getName());

            // Discovery is cancelled before connecting, and the waiting indicator in the bottom
            // bar is hidden with it.
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
                hideBottombarWaiting();
            }

            if (currentSelectedDevice.getStatus() == 2) {
                Log.i("this device is connected");
                customListAdapter.notifyDataSetChanged();
            }
            // Status 1 (connecting) ignores the click. Any other status, including 2, reaches the
            // else branch; a connected device has already raised the count to 1, so that click
            // ends in the "one device connected" toast.
            if (currentSelectedDevice.getStatus() == 1) {
                Log.i("this device is connecting");
            } else {
                if (currentDeviceConnectedNumber < MAX_LIMITE_DEVICE_CONNECTED) {
                    // The status is set to 1 right after the connect request so a second click on
                    // the same row is ignored while the attempt runs.
                    mBTService.connect(currentSelectedDevice, DownloadTestsActivity.this);
                    currentSelectedDevice.setStatus(1);
                } else {
                    // No attempt is pending, so the selection is dropped and refresh works again.
                    currentSelectedDevice = null;
                    Toast.makeText(DownloadTestsActivity.this, getResources().getString(R.string.one_device_connected), Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Each found device passes three checks: it has a name, no list entry has the same
            // address and name (isNewDeviceInList returns false), and the name starts with one of
            // the two accepted prefixes; the matched prefix is passed to the Device constructor.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                Log.e("*** ACTION_FOUND ***");
                Device found_device;

                BluetoothDevice scannedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (scannedDevice != null) {

                    Log.i("---Device Found " + scannedDevice.getName() + "---");
                    Log.i("---Device adresse  " + scannedDevice.getAddress() + "---");
                    Log.i("---Device isNewDeviceInList  " + isNewDeviceInList(scannedDevice) + "---");

                    if ((scannedDevice.getName() != null) && (!(isNewDeviceInList(scannedDevice))) && (scannedDevice.getName().startsWith("MX535"))) {
                        found_device = new Device(scannedDevice,"MX535");
                        customListAdapter.add(found_device);
                        customListAdapter.notifyDataSetChanged();
                    } else if ((scannedDevice.getName() != null) && (!(isNewDeviceInList(scannedDevice))) && (scannedDevice.getName().startsWith("C.A6133"))) {
                        found_device = new Device(scannedDevice,"C.A6133");
                        customListAdapter.add(found_device);
                        customListAdapter.notifyDataSetChanged();
                    }
                }

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {

                // Only a disconnect of connectedDevice, matched by address, changes state here;
                // disconnects of other devices skip to the picker reset below.
                BluetoothDevice DisconnectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (connectedDevice != null && DisconnectedDevice.getAddress().matches(connectedDevice.bdevice.getAddress())) {

                    Log.i("*** ACTION_ACL_DISCONNECTED ***" + device_disconected_by_user);
                    Log.i("*** ACTION_ACL_DISCONNECTED ***" + communicationError);

                    // Neither flag set means the link dropped unexpectedly: the "connection lost"
                    // toast is shown and the list is rebuilt by rescanning.
                    if (!device_disconected_by_user && !communicationError) {
                        communicationError = false;
                        Toast.makeText(DownloadTestsActivity.this, (getResources().getString(R.string.cnxion_lost) + " " + connectedDevice.getName()), Toast.LENGTH_SHORT).show();
                        refreshScan();
                    } else if (device_disconected_by_user) {
                        Toast.makeText(DownloadTestsActivity.this, (connectedDevice.getName() + " " + getResources().getString(R.string.is_disconnected)), Toast.LENGTH_SHORT).show();
                        refreshScan();
                    } else if (communicationError) {
                        communicationError = false;
                        refreshScan();
                    }

                    // Closes the progress dialog opened by disconnectDevice, then resets the user
                    // flag so the next unexpected drop is reported as lost.
                    if (disconnectedDialog != null)
                        disconnectedDialog.dismiss();
                    device_disconected_by_user = false;

                }
                // Any ACL disconnect clears the picker's displayed values, since the site list
                // belonged to the device that just went away.
                if (numberPicker != null)
                    numberPicker.setDisplayedValues(null);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                Log.i("*** ACTION_DISCOVERY_FINISHED ***");

                // The empty-list text appears only once a full discovery round ends with no
                // entries; startDiscovery hides it again.
                if (customListAdapter.getCount() == 0)
                    noDeviceFoundTxt.setVisibility(View.VISIBLE);
                else noDeviceFoundTxt.setVisibility(View.GONE);

                // The waiting indicator stays up if a new discovery has already started, for
                // example one begun by refreshScan during this round.
                if (!(BluetoothAdapter.getDefaultAdapter().isDiscovering()))
                    hideBottombarWaiting();
            }

            // Checked separately rather than as another else-if. Only STATE_OFF acts, by opening
            // the Bluetooth-off dialog; the other states are only logged.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                Log.i("*** ACTION_STATE_CHANGED ***");
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.i("*** ACTION_STATE_CHANGED *** STATE_OFF");
                        show_BluetoothTurnedOFF();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.i("*** ACTION_STATE_CHANGED *** STATE_TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.i("*** ACTION_STATE_CHANGED *** STATE_ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.i("*** ACTION_STATE_CHANGED *** STATE_TURNING_ON");
                        break;
                }
            }
        }
    };

    /*
     ***********************************************************
     **********************************************************
     ***********************************************************
     */

    private View.OnClickListener mButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Without storage permission nothing downloads; checkForDirectories runs instead.
            // Otherwise the button picks whether a report follows and the radio buttons pick one
            // or all sites; with neither radio checked no dialog opens. The mode goes both into
            // the activity fields, for onActivityResult, and into the dialog.
            if (isCheckSelfPermission(DownloadTestsActivity.this)) {
                switch (v.getId()) {
                    case R.id.btn_download:
                        if (selectAllSiteRB.isChecked()) {
                            IsOneSite = false;
                            GenerateReport = false;
                            new SaveExcelDialog(false, false).CreateSaveDialog();
                        } else if (selectOneSiteRB.isChecked()) {
                            IsOneSite = true;
                            GenerateReport = false;
                            new SaveExcelDialog(true, false).CreateSaveDialog();
                        }
                        break;
                    case R.id.btn_download_generate:
                        if (selectAllSiteRB.isChecked()) {
                            IsOneSite = false;
                            GenerateReport = true;
                            new SaveExcelDialog(false, true).CreateSaveDialog();
                        } else if (selectOneSiteRB.isChecked()) {
                            IsOneSite = true;
                            GenerateReport = true;
                            new SaveExcelDialog(true, true).CreateSaveDialog();
                        }
                        break;
                }
            } else
                checkForDirectories();
        }
    };

    /**
     * Unchecks the other radio button, so exactly one of the two site modes stays checked after a
     * click.
     */
    public void onRadioButtonClicked(View view) {
        switch (view.getId()) {
            case R.id.radio_select_all_sites:
                Log.i("all sites");
                selectOneSiteRB.setChecked(false);
                break;
            case R.id.radio_select_one_site:
                Log.i("one site");
                selectAllSiteRB.setChecked(false);
                break;
        }
    }

    /**
     * Returns true when an entry with the same address and the same name is already in the
     * adapter, and false otherwise; the receiver adds a device only when this returns false. A
     * device seen again under a different name counts as absent.
     */
    public boolean isNewDeviceInList(BluetoothDevice scannedDevice) {

        Log.i("*** start isNewDeviceInList:: " + scannedDevice.getName() + " ***");

        for (int i = 0; i < customListAdapter.getCount(); i++) {
            if (customListAdapter.getItem(i).bdevice.getAddress().equals(scannedDevice.getAddress()) &&
                    (customListAdapter.getItem(i).getName().equals(scannedDevice.getName()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the background thread of DownloadOneSite. The site id is the picker's currently
     * shown string parsed as an int; the service fills the Site over Bluetooth, then
     * createExcelFile writes it out.
     */
    private void downloadOneSite() throws IOException, TimeoutException {

        Log.i("start downloadOneSite");
        Log.i("------start getting site id =  " + values[numberPicker.getValue()] + "-----------");
        Site site = new Site(Integer.parseInt(values[numberPicker.getValue()]));
        WriteExcel excelWriter = new WriteExcel(DownloadTestsActivity.this);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            mBTService.downloadSite(site, DownloadTestsActivity.this);
            Log.e("------end getting sites ");
            createExcelFile(site, excelWriter, dateFormat);
        } catch (TimeoutException e) {
            Log.e("downloadOneSite Exception::" + e);
            throw new TimeoutException(e.getMessage());
        }
    }

    private void createExcelFile(Site site, WriteExcel excelWriter, DateFormat dateFormat) throws IOException {

        Long tsLong = System.currentTimeMillis();
        // The date format "yyyy-MM-dd HH:mm" has its colon turned into "h", so a time of 14:05
        // appears as 14h05 in the name.
        String timestamp = dateFormat.format(new Date()).replace(":", "h");
        // The name is built as timestamp-siteId-productReference.xlsx; renameFile then appends a
        // counter if that file already exists.
        String outputFile = timestamp + "-" + site.getSiteId() + "-" + connectedDevice.getProductReference() + ".xlsx";
        outputFile = renameFile(outputFile, site, timestamp, connectedDevice.getProductReference());

        // The writer gets the full path in spreadsheetDirectory, and the same path is rebuilt
        // below to record the file.
        excelWriter.setOutputFile(spreadsheetDirectory + File.separator + outputFile);

        excelWriter.setInputSites(site);
        excelWriter.setSerialNumber(connectedDevice.getSerialNumber());
        // The product reference is set through a static setter on WriteExcel, unlike the other
        // fields, which go on this writer instance.
        WriteExcel.setProductReference(connectedDevice.getProductReference());
        excelWriter.setFirmwareVersion(connectedDevice.getFirmwareVersion());
        excelWriter.setHardwareVersionn(connectedDevice.getHardwareVersion());
        excelWriter.setDate(timestamp);
        excelWriter.setSiteNumber(site.getSiteId());

        // The file is added to generatedExcelFiles only after write returns; if write throws
        // IOException the file is not recorded.
        excelWriter.write();

        File f = new File(spreadsheetDirectory + File.separator + outputFile);
        A0659File a0659File = new A0659File(f.getName(), true, f);
        generatedExcelFiles.add(a0659File);
    }

    private String renameFile(String outputFile, Site site, String timestamp, String productReference) {
        // Pass 0 checks the given name unchanged; each later pass rebuilds the name from its parts
        // with "(cpt)" before ".xlsx". Example: if T-5-R.xlsx and T-5-R(1).xlsx both exist, passes
        // 0 and 1 find files and pass 2 returns T-5-R(2).xlsx.
        int cpt = 0;
        File excelFile;
        do {
            if (cpt > 0) {
                outputFile = timestamp + "-" + site.getSiteId() + "-" + productReference + "(" + cpt + ")" + ".xlsx";
            }
            excelFile = new File(spreadsheetDirectory + File.separator + outputFile);
            cpt++;

        }
        while (excelFile.exists());

        return outputFile;
    }

    private ArrayList<String> getListFilesNames() {
        ArrayList<String> files = new ArrayList<>();
        if (isCheckSelfPermission(DownloadTestsActivity.this)) {
            for (A0659File file : ExternalStorage.getListFiles(spreadsheetDirectory, DownloadTestsActivity.this)) {
                files.add(file.getName());
            }
        }
        return files;
    }

    /*
     ***********************************************************
     *********************** Handle Messages  ******************
     ***********************************************************
     */

    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            Log.i("*** handle Message:: " + msg);

            switch (msg.what) {

                // arg1 is the new connection state. 0 resets the connected count and hides the
                // download panel; when obj carries a Device its status takes arg1 and the list
                // redraws.
                case 12: // state change
                    Log.i("*** STATE_CHANGE *** " + msg.arg1);
                    if (msg.arg1 == 0) {
                        currentDeviceConnectedNumber = 0;
                        downloadTestsLayout.setVisibility(View.GONE);
                    }
                    if (msg.obj != null) {
                        ((Device) msg.obj).setStatus(msg.arg1);
                        customListAdapter.notifyDataSetChanged();
                    }
                    break;
                case 14: // device connected
                    Log.i("*** MESSAGE_CONNECTED_DEVICE ***");
                    Toast.makeText(DownloadTestsActivity.this, ((Device) msg.obj).getName() + " " + getResources().getString(R.string.is_connected), Toast.LENGTH_SHORT).show();
                    // The list is replaced by the connected device alone, the count reaches the
                    // limit of one, and the pending selection is cleared so refresh works again.
                    connectedDevice = (Device) msg.obj;
                    currentDeviceConnectedNumber = 1;
                    currentSelectedDevice = null;
                    customListAdapter.clear();
                    customListAdapter.add((Device) msg.obj);
                    break;
                case 13: // connection failed
                    Log.e("*** CONNECTION_FAILED ***");
                    Toast.makeText(DownloadTestsActivity.this, (getResources().getString(R.string.cxion_failed) + " " + ((Device) msg.obj).getName()), Toast.LENGTH_SHORT).show();
                    // Clearing the pending selection before refreshScan lets the user pick a
                    // device again from the rebuilt list.
                    currentSelectedDevice = null;
                    refreshScan();
                    break;
                case 15: // read
                    Log.e("*** MESSAGE_READ ***" + msg.arg1);
                    break;
                case 17: // active sites received
                    Log.i("*** BT_GET_ACTIVES_SITES *** ");
                    String[] activesSites = ((String[]) msg.obj);

                    // More than 30 sites is treated as a communication error: the flag is set, so
                    // the disconnect that follows rescans without a "connection lost" toast.
                    if (activesSites.length > 30) {
                        Toast.makeText(DownloadTestsActivity.this, getResources().getString(R.string.error_actives_sites_length), Toast.LENGTH_LONG).show();
                        communicationError = true;
                        disconnectDevice(true, connectedDevice);
                    } else if (activesSites.length == 0) {
                        Log.i(" *** activesSites array is empty *** ");
                        downloadTestsLayout.setVisibility(View.VISIBLE);
                        move(downloadTestsLayout);
                        btnDownGenerate.setEnabled(false);
                        btnDownGenerate.setAlpha(0.2f);
                        btnDownload.setEnabled(false);
                        btnDownload.setAlpha(0.2f);
                        activesSites = new String[]{"0"};
                        updateNumberPicker(activesSites);
                    } else {
                        btnDownGenerate.setEnabled(true);
                        btnDownGenerate.setAlpha(1.0f);
                        btnDownload.setEnabled(true);
                        btnDownload.setAlpha(1.0f);
                        downloadTestsLayout.setVisibility(View.VISIBLE);
                        move(downloadTestsLayout);
                        updateNumberPicker(activesSites);
                        actifSitesNumberArray = new int[activesSites.length];
                        for (int i = 0; i < activesSites.length; i++)
                            actifSitesNumberArray[i] = Integer.parseInt(activesSites[i]);
                    }
                    break;
                case 18: // communication error
                    Log.i("*** BT_MESSAGE_ERROR ***");
                    // The flag is set before disconnecting so the ACL branch does not add a
                    // "connection lost" toast to the error text shown from the "BT_MESSAGE_ERROR"
                    // bundle entry.
                    communicationError = true;
                    String msgbundel = msg.getData().getString("BT_MESSAGE_ERROR");
                    Toast.makeText(DownloadTestsActivity.this, msgbundel, Toast.LENGTH_LONG).show();
                    disconnectDevice(true, connectedDevice);
                    break;
                case 19: // instrument model received
                    Log.i("*** BT_GET_INSTRUMENT_MODEL ***");
                    // The model string from the "INSTRUMENT_MODEL" bundle entry is stored in
                    // shared preferences through the inherited setter.
                    String model = msg.getData().getString("INSTRUMENT_MODEL");
                    setInstrumentModelToSharedPreferences(model);
                    break;
                // Codes 20 and 21 only show which attempt the service is on; neither changes
                // state.
                case 20:
                    Toast.makeText(DownloadTestsActivity.this, "1st attempt", Toast.LENGTH_SHORT).show();
                    break;
                case 21:
                    Toast.makeText(DownloadTestsActivity.this, "2nd attempt", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /*
    ***********************************************************
    **********************   Dialogs  *************************
    ***********************************************************
    */

    public void show_popup_disconnectDevice(Device device) {

        // The message names the device when it has a name and falls back to the generic text when
        // the device or its name is null.
        final CustomDialogClass customDialog = new CustomDialogClass(DownloadTestsActivity.this);
        customDialog.setTitle(R.string.title_Disconnection);
        customDialog.setMessage(device != null ? (device.getName() != null ? (getString(R.string.msg_popup_disconnect_name) + " " + device.getName() + "?") : getString(R.string.msg_popup_disconnect)) : getString(R.string.msg_popup_disconnect));
        customDialog.setIcon(R.mipmap.information_dialog);

        customDialog.setButtonYes(getString(R.string.btn_yes), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set right after the disconnect call; both this click and the ACL
                // broadcast run on the main thread, so the flag is already set when the receiver
                // reads it.
                disconnectDevice(true, device);
                device_disconected_by_user = true;
                customDialog.dismiss();
            }
        });
        customDialog.setButtonCancel(getString(R.string.btn_no), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customDialog.dismiss();
                // Declining also clears the flag so an earlier confirm cannot leak into a later
                // disconnect.
                device_disconected_by_user = false;
            }
        });
        customDialog.show();
    }

    public void show_BluetoothTurnedOFF() {

        Log.i("Enter Show_BluetoothTurnedOFF");
        final CustomDialogClass mDialog = new CustomDialogClass(DownloadTestsActivity.this);
        mDialog.setTitle(R.string.title_popup_bluetooth_disable);
        mDialog.setMessage(getString(R.string.msg_bluetooth_turned_off));
        mDialog.setIcon(R.mipmap.information_dialog);
        // The dialog cannot be dismissed by back or outside taps; only OK closes it.
        mDialog.setCancelable(false);

        mDialog.setButtonOk(getString(R.string.btn_ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If Bluetooth is still off when OK is pressed, the activity finishes;
                // startDiscovery is called after the check.
                if (!(BluetoothAdapter.getDefaultAdapter().isEnabled())) {
                    finish();
                }
                startDiscovery(BluetoothAdapter.getDefaultAdapter());
                mDialog.dismiss();
            }
        });

        mDialog.show();
    }

    private void startDiscovery(BluetoothAdapter mBluetoothAdapter) {
        // A new scan hides the empty-list text and the download panel, so neither shows stale
        // state while devices are being found.
        noDeviceFoundTxt.setVisibility(View.GONE);
        downloadTestsLayout.setVisibility(View.GONE);
        // A running discovery is cancelled first, so each call begins a fresh round and its own
        // ACTION_DISCOVERY_FINISHED.
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        mBluetoothAdapter.startDiscovery();
        showBottombarWaiting();
    }

    /**
     * Holds its own copies of the mode so the "No" button can start the right task directly; the
     * "Yes" path goes through the directory picker and uses the activity fields instead.
     */
    public class SaveExcelDialog {
        AlertDialog.Builder builder;
        boolean IsOneSite;
        boolean GenerateReport;

        SaveExcelDialog(boolean isOneSite, boolean generateReport) {
            IsOneSite = isOneSite;
            GenerateReport = generateReport;
        }

        public void CreateSaveDialog() {
            builder = new AlertDialog.Builder(DownloadTestsActivity.this);
            // Yes opens the directory picker, whose result arrives in onActivityResult. No starts
            // the one-site or all-sites task with saveToExternal false, so files stay only in the
            // app folder.
            builder.setMessage(R.string.Save_the_report)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Open Directory Picker
                            openDirectory();
                        }
                    })
                    .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // No additional Storage Location is set
                            if (IsOneSite)
                                new DownloadOneSite(GenerateReport, false).execute(null, null, null);
                            else new DownloadAllSites(GenerateReport, false).execute(null, null, null);
                            dialog.cancel();
                        }
                    });

            // The dialog is not cancellable, so it closes only through one of its two buttons.
            final AlertDialog alert = builder.create();
            alert.setTitle(R.string.Save_Test);
            alert.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // If location is off, the activity finishes whatever request this result belongs to;
        // directory results are handled only when location is on.
        super.onActivityResult(requestCode, resultCode, resultData);
        if(!CheckLocation.checkLocationEnabled(DownloadTestsActivity.this))
            DownloadTestsActivity.this.finish();
        else
        if (requestCode == OPEN_DIRECTORY) {
            // RESULT_OK with data downloads and then copies to the chosen folder. RESULT_CANCELED
            // downloads to the app folder only. Any other code, or OK without data, starts
            // nothing.
            if (resultCode == RESULT_OK) {
                if (resultData != null) {
                    // The user selected the desired Directory in the Directory Chooser
                    Uri treeUri = resultData.getData();

                    // The picked tree Uri is converted to a filesystem path, which onPostExecute
                    // later joins with each file name to build copy targets.
                    SharedStorageLocation = FileUtil.getFullPathFromTreeUri(treeUri, DownloadTestsActivity.this);

                    android.util.Log.e("Shared Storage", "PATH :" + SharedStorageLocation);
                    // The task mode comes from the activity fields set by mButtonClickListener
                    // before the dialog opened.
                    if (IsOneSite) // One Site
                        new DownloadOneSite(GenerateReport, true).execute(null, null, null);
                    else
                        new DownloadAllSites(GenerateReport, true).execute(null, null, null);
                }
            } else if (resultCode == RESULT_CANCELED) {
                if (IsOneSite) // One Site
                    new DownloadOneSite(GenerateReport, false).execute(null, null, null);
                else
                    new DownloadAllSites(GenerateReport, false).execute(null, null, null);
            }
        }

    }

    /**
     * Downloads the site picked in the number picker while a non-cancellable progress dialog is
     * shown. doInBackground turns any exception into false; onPostExecute then copies, reports and
     * clears generatedExcelFiles on the main thread.
     */
    private class DownloadOneSite extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog dialog;
        boolean checkIfGenerateReport, SaveToExternal;

        private DownloadOneSite(boolean generateReport, boolean saveToExternal) {
            checkIfGenerateReport = generateReport;
            SaveToExternal = saveToExternal;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(DownloadTestsActivity.this);
            dialog.setCancelable(false);
            dialog.setMessage(getResources().getString(R.string.please_wait));
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(final Void... args) {
            try {
                // Every failure, whether timeout, IO or any other exception, ends the task with
                // false, and the error toast follows.
                downloadOneSite();
            } catch (TimeoutException ex) {
                ex.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            Log.e("onPostExecute");
            dialog.dismiss();

            if (success) {

                // Only the last recorded file is copied, the one written by this run. A failed
                // copy shows a toast but the success toast and report steps still follow.
                if (SaveToExternal) {
                    try {
                        File source = generatedExcelFiles.get(generatedExcelFiles.size() - 1).getFile();
                        File dest = new File(SharedStorageLocation + File.separator + generatedExcelFiles.get(generatedExcelFiles.size() - 1).getName());
                        FileUtil.copyDirectoryOneLocationToAnotherLocation(source, dest);
                    } catch (IOException e) {
                        Toast.makeText(getApplicationContext(), "Could Not Save Files select the Phone's Document Folder", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
                Toast.makeText(DownloadTestsActivity.this, (getResources().getString(R.string.succes_generated_excel)), Toast.LENGTH_LONG).show();

                for (int i = 0; i < generatedExcelFiles.size(); i++)
                    Log.d("MANTIS#0008317: generatedExcelFiles::" + generatedExcelFiles.get(i).getFile().getAbsolutePath());

                // The size check guards the get(size - 1) call; the last file name is stored in
                // shared preferences.
                if (generatedExcelFiles.size() != 0)
                    saveLastGeneratedExcelFileToSharedPref(generatedExcelFiles.get(generatedExcelFiles.size() - 1).getName());

                // With a report requested, this activity finishes and GenerateReportActivity
                // receives a copy of the file list, so the clear below does not empty the extra.
                if (checkIfGenerateReport) {
                    Log.i("generated Excel Files : " + generatedExcelFiles.toString());
                    finish();
                    Intent i = new Intent(DownloadTestsActivity.this, GenerateReportActivity.class);
                    i.putParcelableArrayListExtra("GENERATED_EXCEL_FILES", new ArrayList<>(generatedExcelFiles));
                    startActivity(i);
                }
                new AppFirebaseAnalyticsUtils().addEventToAnalytics(DownloadTestsActivity.this,"Generate_File","Generate_EXCEL");
            } else {
                Toast.makeText(DownloadTestsActivity.this, (getResources().getString(R.string.title_error)), Toast.LENGTH_LONG).show();
            }

            // Runs on both outcomes, so files from a failed run are dropped and the next task
            // starts empty.
            generatedExcelFiles.clear();
        }
    }

    /**
     * Downloads every id in actifSitesNumberArray in order and reports "i/n" progress. That array
     * is filled only when message 17 brings a non-empty list; otherwise the length reads in
     * onPreExecute and doInBackground have no array to use.
     */
    private class DownloadAllSites extends AsyncTask<Void, TaskProgress, Boolean> {

        private ProgressDialog dialog;
        boolean checkIfGenerateReport, SaveToExternal;

        private DownloadAllSites(boolean generateReport, boolean saveToExternal) {
            checkIfGenerateReport = generateReport;
            SaveToExternal = saveToExternal;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(DownloadTestsActivity.this);
            dialog.setCancelable(false);
            dialog.setMessage(getResources().getString(R.string.please_wait) + " 0/" + actifSitesNumberArray.length);
            dialog.show();
        }

        @Override
        protected void onProgressUpdate(TaskProgress... params) {
            super.onProgressUpdate(params);
            // TaskProgress.percentage carries the 1-based site index i rather than a percentage;
            // the message replaces the dialog text with the new "i/n" count.
            dialog.setProgress(params[0].percentage);
            dialog.setMessage(params[0].message);
        }

        @Override
        protected Boolean doInBackground(final Void... args) {
            try {
                long tsLong = System.currentTimeMillis();
                Log.i("start Download All active sites::" + actifSitesNumberArray.length);
                // A single WriteExcel and a single Site are reused for all sites; only the site id
                // is changed before each download, so each file is written from the freshly
                // downloaded data.
                WriteExcel excelWriter = new WriteExcel(DownloadTestsActivity.this);
                Site site = new Site();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                for (int i = 1; i < actifSitesNumberArray.length + 1; i++) {
                    // Progress is published before each download, so with three sites the dialog
                    // shows 1/3, 2/3 and 3/3 while that site is being read.
                    publishProgress(new TaskProgress(i, getResources().getString(R.string.please_wait) + " " + i + "/" + actifSitesNumberArray.length));
                    site.setSiteId(actifSitesNumberArray[i - 1]);
                    try {
                        long siteStart = System.currentTimeMillis();
                        mBTService.downloadSite(site, DownloadTestsActivity.this);
                        Log.e("Download Site " + actifSitesNumberArray[i - 1] + " " + (System.currentTimeMillis() - siteStart));

                        createExcelFile(site, excelWriter, dateFormat);

                        Log.e("createExcelFile " + actifSitesNumberArray[i - 1] + " " + (System.currentTimeMillis() - siteStart));
                    } catch (TimeoutException ex) {
                        Log.e("TimeoutException" + ex);
                        throw new TimeoutException(ex.toString());
                    }
                }
                Log.i("allsite " + actifSitesNumberArray.length + " " + (System.currentTimeMillis() - tsLong));
            } catch (TimeoutException ex) {
                Log.e("doInBackground DownloadAllSites EXCEPTION " + ex);
                ex.printStackTrace();
                return false;
            } catch (IOException e) {
                Log.e("doInBackground DownloadAllSites EXCEPTION " + e);
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                Log.e("doInBackground DownloadAllSites EXCEPTION " + e);
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            Log.e("onPostExecute DownloadAllSites");
            dialog.dismiss();

            if (success) {
                if (SaveToExternal) {
                    try {
                        // Every file written by this run is copied to the chosen folder; the first
                        // failing copy skips the rest and shows a toast, and the success steps
                        // still follow.
                        for (A0659File excelFile : generatedExcelFiles) {
                            File dest = new File(SharedStorageLocation + File.separator + excelFile.getName());
                            FileUtil.copyDirectoryOneLocationToAnotherLocation(excelFile.getFile(), dest);
                        }
                    } catch (IOException e) {
                        Toast.makeText(getApplicationContext(), "Could Not Save Files select the Phone's Document Folder", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
                Toast.makeText(DownloadTestsActivity.this, (getResources().getString(R.string.succes_generated_excel)), Toast.LENGTH_LONG).show();

                if (generatedExcelFiles.size() != 0)
                    saveLastGeneratedExcelFileToSharedPref(generatedExcelFiles.get(generatedExcelFiles.size() - 1).getName());

                // The report screen receives a copy of all files from this run, and this activity
                // finishes before it starts.
                if (checkIfGenerateReport) {
                    finish();
                    Intent i = new Intent(DownloadTestsActivity.this, GenerateReportActivity.class);
                    i.putParcelableArrayListExtra("GENERATED_EXCEL_FILES", new ArrayList<>(generatedExcelFiles));
                    startActivity(i);
                }
                new AppFirebaseAnalyticsUtils().addEventToAnalytics(DownloadTestsActivity.this,"Generate_File","Generate_EXCEL");
            } else {
                Toast.makeText(DownloadTestsActivity.this, (getResources().getString(R.string.title_error)), Toast.LENGTH_LONG).show();
            }

            // Cleared on both outcomes, so the next download starts with an empty list.
            generatedExcelFiles.clear();
        }
    }

    /**
     * Pairs the value passed to dialog.setProgress with the text for dialog.setMessage, as sent by
     * publishProgress.
     */
    private static class TaskProgress {
        final int percentage;
        final String message;

        TaskProgress(final int percentage, final String message) {
            this.percentage = percentage;
            this.message = message;
        }
    }

}
