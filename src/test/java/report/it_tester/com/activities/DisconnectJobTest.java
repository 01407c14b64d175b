package report.it_tester.com.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import report.it_tester.com.InstrumentTestSupport;
import report.it_tester.com.R;
import report.it_tester.com.stubs.InstrumentStandIn;
import report.it_tester.com.views.CustomDialogClass;

/**
 * Disconnecting by a long press.
 */
public class DisconnectJobTest extends InstrumentTestSupport {

    @Test
    public void longPressYesClosesTheLinkAndRescans() throws Exception {
        connectTo(InstrumentStandIn.data("mx535.properties"), "MX535-Lab");

        // The listener is called directly with no row view; position 0 selects the connected
        // instrument.
        deviceList().getOnItemLongClickListener().onItemLongClick(deviceList(), null, 0, 0);
        ((CustomDialogClass) ShadowDialog.getLatestDialog()).yes.performClick();
        waitUntil(standIn::isLinkClosed);
        // Android's broadcast once the link is down
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(ADDRESS)));

        assertTrue(ShadowToast.showedToast("MX535-Lab " + activity.getString(R.string.is_disconnected)));
        assertEquals(0, deviceList().getAdapter().getCount());
        assertTrue(adapter.isDiscovering());
    }
}
