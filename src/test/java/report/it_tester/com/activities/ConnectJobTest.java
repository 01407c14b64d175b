package report.it_tester.com.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.util.Properties;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import report.it_tester.com.InstrumentTestSupport;
import report.it_tester.com.R;
import report.it_tester.com.stubs.InstrumentStandIn;

/**
 * Connecting to the tapped instrument.
 */
public class ConnectJobTest extends InstrumentTestSupport {

    @Test
    public void tapConnectsAndShowsTheActiveSites() throws Exception {
        connectTo(InstrumentStandIn.data("mx535.properties"), "MX535-Lab");

        assertTrue(ShadowToast.showedToast("MX535-Lab " + activity.getString(R.string.is_connected)));
        assertEquals(1, deviceList().getAdapter().getCount());
        assertEquals(2, listed(0).getStatus());
        assertEquals("1234567", listed(0).getSerialNumber());
        assertEquals("1.10", listed(0).getFirmwareVersion());
        assertEquals("3", listed(0).getHardwareVersion());
        // In that data only sites 1 and 3 are active, and the picker offers their numbers as text.
        assertArrayEquals(new String[]{"1", "3"}, activity.numberPicker.getDisplayedValues());
    }

    @Test
    public void modelReadReachesTheSplash() throws Exception {
        Properties data = InstrumentStandIn.data("mx535.properties");
        data.setProperty("model", "6133");
        connectTo(data, "C.A6133 Site");

        // A fresh splash, built after the connection, must show the picture for the model that the
        // connection read, so that value outlives the download screen.
        ImageView picture = Robolectric.buildActivity(SplashScreenActivity.class).setup().get().findViewById(R.id.fullscreen_content_image);
        // The picture is set after the splash is built, so the test polls for it.
        waitUntil(() -> picture.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        assertTrue(shown.sameAs(BitmapFactory.decodeResource(application.getResources(), R.drawable.ca6133)));
        assertTrue(!shown.sameAs(BitmapFactory.decodeResource(application.getResources(), R.drawable.mx535)));
    }

    @Test
    public void socketThatCannotConnectIsTriedThreeTimesThenRescans() throws Exception {
        // Closed before the screen opens, so every connection attempt on the shared socket fails.
        socket().close();
        openDownloadTests();
        discover(ADDRESS, "MX535-Lab");
        tap(0);

        waitUntil(() -> ShadowToast.showedToast(activity.getString(R.string.cxion_failed) + " MX535-Lab"));
        assertTrue(ShadowToast.showedToast("1st attempt"));
        assertTrue(ShadowToast.showedToast("2nd attempt"));
        // After the last failed attempt the list is emptied and discovery runs again.
        assertEquals(0, deviceList().getAdapter().getCount());
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void modbusExceptionWhileReadingTheSerialEndsTheLinkAndRescans() throws Exception {
        Properties data = InstrumentStandIn.data("mx535.properties");
        data.setProperty("exception.3", "2");
        identityReadFailureEndsTheLinkAndRescans(data, -1);
    }

    @Test
    public void silenceWhileReadingTheIdentityEndsTheLinkAndRescans() throws Exception {
        identityReadFailureEndsTheLinkAndRescans(InstrumentStandIn.data("mx535.properties"), 1);
    }

    /**
     * The instrument fails after answers (-1: none) while its identity is read: the error shows,
     * the link closes, no dialog stays, the scan restarts and a tap tries to connect again.
     */
    private void identityReadFailureEndsTheLinkAndRescans(Properties data, int answers) throws Exception {
        attachStandIn(data);
        if (answers >= 0) {
            standIn.stopAnsweringAfter(answers);
        }
        openDownloadTests();
        discover(ADDRESS, "MX535-Lab");
        tap(0);
        // String.valueOf turns a missing toast into "null", so the wait keeps polling instead of
        // throwing before the first toast appears.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(activity.getString(R.string.title_error) + ": "));
        waitUntil(standIn::isLinkClosed);
        // Android's broadcast once the link is down
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(ADDRESS)));

        // A dialog shown during the connection must be closed by now; getLatestDialog still
        // returns it after dismissal, so isShowing tells.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, deviceList().getAdapter().getCount());
        assertTrue(adapter.isDiscovering());
        // A second discovery and tap show that the app connects again after the failure.
        discover(ADDRESS, "MX535-Lab");
        tap(0);
        waitUntil(() -> ShadowToast.showedToast("1st attempt"));
    }

    @Test
    public void moreThan30ActiveSitesIsACommunicationErrorAndDisconnects() throws Exception {
        Properties data = InstrumentStandIn.data("mx535.properties");
        data.setProperty("activeSites", "0x7FFFFFFF");
        attachStandIn(data);
        openDownloadTests();
        discover(ADDRESS, "MX535-Lab");
        tap(0);

        waitUntil(() -> ShadowToast.showedToast(activity.getString(R.string.error_actives_sites_length)));
        waitUntil(standIn::isLinkClosed);
    }
}
