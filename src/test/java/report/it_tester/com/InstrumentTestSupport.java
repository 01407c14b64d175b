package report.it_tester.com;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.util.Properties;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import report.it_tester.com.activities.DownloadTestsActivity;
import report.it_tester.com.modeles.Device;
import report.it_tester.com.stubs.InstrumentStandIn;

/**
 * Base of the tests that reach the instrument: the phone has the permissions granted, Bluetooth
 * and location on, AsyncTasks run inline, and DownloadTestsActivity binds the real BTService.
 * The instrument is InstrumentStandIn on Robolectric's shared RFCOMM socket.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class InstrumentTestSupport {

    protected static final String ADDRESS = "00:11:22:AA:BB:CC";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    protected Application application;
    protected BluetoothAdapter adapter;
    protected DownloadTestsActivity activity;
    protected InstrumentStandIn standIn;

    @Before
    public void setUpPhone() {
        AppTestSupport.phone();
        application = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Every AsyncTask runs its background work on the thread that executes it, so the app's
        // tasks finish inside the call that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * MainActivity's "Download tests", then the screen it starts, up and bound to BTService.
     */
    protected DownloadTestsActivity openDownloadTests() {
        activity = AppTestSupport.open(AppTestSupport.startMain(), R.id.btn_download_tests);
        return activity;
    }

    /**
     * The shared RFCOMM socket that every device's connection gets.
     */
    protected BluetoothSocket socket() throws Exception {
        return adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(SPP_UUID);
    }

    /**
     * Puts the instrument's stand-in on the socket, e.g. with InstrumentStandIn.data("mx535.properties").
     */
    protected InstrumentStandIn attachStandIn(Properties data) throws Exception {
        standIn = new InstrumentStandIn(data, shadowOf(socket()).getOutputStreamSink(), shadowOf(socket()).getInputStreamFeeder());
        return standIn;
    }

    /**
     * What Android broadcasts when discovery finds a device.
     */
    protected BluetoothDevice discover(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        return device;
    }

    protected void broadcast(Intent intent) {
        application.sendBroadcast(intent);
        idle();
    }

    protected ListView deviceList() {
        return activity.findViewById(R.id.deviceListView);
    }

    protected Device listed(int position) {
        return (Device) deviceList().getAdapter().getItem(position);
    }

    /**
     * A tap on the list's row at position.
     */
    protected void tap(int position) {
        // No row view is passed, and the id equals the position; the list's item-click listener
        // receives only those values.
        deviceList().performItemClick(null, position, position);
        idle();
    }

    /**
     * The stand-in built from data, the screen, discovery of the instrument under name at ADDRESS
     * and a tap on it; returns once the site picker shows.
     */
    protected DownloadTestsActivity connectTo(Properties data, String name) throws Exception {
        attachStandIn(data);
        openDownloadTests();
        discover(ADDRESS, name);
        tap(0);
        waitUntil(() -> activity.findViewById(R.id.downloadTestsLayout).getVisibility() == View.VISIBLE);
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock following real time, until condition holds (the app's worker
     * threads post to it); fails after 5 s.
     */
    protected void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        idle();
        while (!condition.getAsBoolean()) {
            // The deadline is checked only while the condition is still false, so a condition that
            // becomes true on the last pass still succeeds.
            assertTrue("Not reached within 5 s", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            // Each pass sleeps 10 ms of wall time and advances the looper clock by the same 10 ms,
            // so delayed posts fall due at about real pace; a post delayed 100 ms runs after about
            // ten passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
