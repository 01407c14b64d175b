/*
 * Keeps one instrument connection for the app's screens, which bind to the service and then call
 * its methods directly through LocalBinder. connect opens the socket with up to three attempts on
 * a worker thread and reports each step to the bound Messenger through send. It then reads the
 * instrument's identity over ModbusInterface, running on that socket's streams. downloadSite and
 * renameDevice use the same Modbus link on the caller's thread, so they need a finished connect
 * first. stop ends Modbus and closes the socket held in mSocket.
 */
package report.it_tester.com.btcommunication;

import android.app.Service;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.IOException;
import java.util.UUID;

import report.it_tester.com.Modbus_Interface.TimeoutException;
import report.it_tester.com.R;
import report.it_tester.com.modeles.Device;
import report.it_tester.com.modeles.Measurement;
import report.it_tester.com.modeles.Site;
import report.it_tester.com.utils.A0659Log;

/**
 * Bound service that holds the link to one instrument: an RFCOMM socket to the serial port
 * profile, with ModbusInterface on its streams. It posts to the Messenger of the bind intent's
 * "MESSENGER" extra: 20 and 21 after the first and second failed connection attempt, 13 after the
 * third, 12 with the status in arg1 (2 connected, 0 idle) and the device, 14 with the connected
 * device, 19 with the model ("INSTRUMENT_MODEL"), 17 with the active sites (String[]), and 18 with
 * "BT_MESSAGE_ERROR" when Modbus fails after connecting.
 */
public class BTService extends Service {

    private static final A0659Log Log = new A0659Log(BTService.class);

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * One binder serves every bind; it hands out this service instance itself, so callers reach
     * connect, stop and the Modbus calls without messages.
     */
    private final IBinder mBinder = new LocalBinder();
    private Messenger mMessenger;
    private BluetoothSocket mSocket;

    public class LocalBinder extends Binder {
        public BTService getServerInstance() {
            return BTService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind replaces the Messenger, so all later messages go to the Messenger of the last
        // bind.
        mMessenger = intent.getParcelableExtra("MESSENGER");
        return mBinder;
    }

    /**
     * Connects on a worker thread, reads the instrument's identity into the device and its active
     * sites.
     */
    public void connect(final Device device, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // openSocket has already sent 20 and 21 for the first two failures; 13 marks the
                // third, and the thread ends without touching Modbus.
                if (!openSocket(device)) {
                    send(13, 0, device, null);
                    return;
                }
                // Connected once the socket is open, so that a failure while reading the identity
                // (18) finds the device to disconnect.
                send(12, 2, device, null);
                send(14, 0, device, null);
                try {
                    // Modbus is set up on the new socket's streams here, before any of the reads
                    // below, and every later Modbus call goes over these streams.
                    ModbusInterface.initModbusAsciiMaster(mSocket.getInputStream(), mSocket.getOutputStream());
                    Bundle model = new Bundle();
                    // The model is sent before the serial number and versions are read, so the
                    // listener gets it even if one of those later reads fails.
                    model.putString("INSTRUMENT_MODEL", String.valueOf(ModbusInterface.Modbus_GetInstrumentModel()));
                    send(19, 0, null, model);
                    device.setSerialNumber(ModbusInterface.Modbus_GetIntegerSerialNumber());
                    device.setFirmwareVersion(ModbusInterface.Modbus_GetIntegerFirmwareVersion());
                    device.setHardwareVersion(String.valueOf(ModbusInterface.Modbus_GetHardwareVersion()));
                    // By the time 17 arrives, the device object sent earlier with 14 already holds
                    // its serial number and versions, since the same object was filled in above.
                    send(17, 0, ModbusInterface.Modbus_GetActiveSites().toArray(new String[0]), null);
                } catch (Exception e) {
                    Log.e("Modbus failure with " + device.getName() + ": " + e);
                    Bundle error = new Bundle();
                    error.putString("BT_MESSAGE_ERROR", context.getString(R.string.title_error) + ": " + e.getMessage());
                    send(18, 0, null, error);
                }
            }
        }).start();
    }

    private boolean openSocket(Device device) {
        // Each attempt makes a fresh socket rather than reusing one whose connect failed. For
        // example, failures on attempts 1 and 2 send 20 and 21, and success on attempt 3 returns
        // true; three failures return false with no message from here.
        for (int attempt = 1; attempt <= 3; attempt++) {
            try {
                mSocket = device.bdevice.createRfcommSocketToServiceRecord(SPP_UUID);
                mSocket.connect();
                return true;
            } catch (IOException e) {
                Log.e("Connection attempt " + attempt + " to " + device.getName() + " failed: " + e);
                if (attempt < 3) {
                    send(attempt == 1 ? 20 : 21, 0, device, null);
                }
            }
        }
        return false;
    }

    public void stop(Device device) {
        try {
            // Modbus is stopped before its socket is closed; an exception is only logged, and
            // status 0 is sent whatever happened so the listener can reset the device.
            ModbusInterface.StopModbus();
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (Exception e) {
            Log.e("Stop failed: " + e);
        }
        send(12, 0, device, null);
    }

    /**
     * Runs on the caller's thread.
     */
    public void renameDevice(String name) throws Exception {
        ModbusInterface.Modbus_SetBluetoothName(name);
    }

    /**
     * Reads the site's measurements on the caller's thread; any failure is given as a
     * TimeoutException.
     */
    public void downloadSite(Site site, Context context) throws TimeoutException {
        try {
            // Measurements are numbered from 1 on the instrument, so slot i reads measurement i +
            // 1: a count of 3 reads 1, 2 and 3 into slots 0 to 2.
            int number = ModbusInterface.Modbus_GetSiteMeasurementsNumber(site.getSiteId());
            Measurement[] measurements = new Measurement[number];
            for (int i = 0; i < number; i++) {
                measurements[i] = ModbusInterface.Modbus_GetValue(site.getSiteId(), i + 1, context);
            }
            // The site changes only after every read has succeeded, so a failure part way leaves
            // its former measurements and count.
            site.setMeasurements(measurements);
            site.setMeasurmentsNumber(number);
        } catch (Exception e) {
            Log.e("Download of site " + site.getSiteId() + " failed: " + e);
            // Every exception, not only a timeout, comes out as a TimeoutException with the same
            // message, so callers handle one failure type.
            throw new TimeoutException(e.getMessage());
        }
    }

    private void send(int what, int arg1, Object obj, Bundle data) {
        // arg1 and obj travel in the message itself and arg2 is always 0; texts go in the Bundle.
        Message message = Message.obtain(null, what, arg1, 0, obj);
        if (data != null) {
            message.setData(data);
        }
        try {
            mMessenger.send(message);
        } catch (RemoteException e) {
            Log.e("Message " + what + " not sent: " + e);
        }
    }
}
