/*
 * Feeds Bluetooth discovery results into the download screen and checks the list it builds.
 * Repeated addresses are dropped, a name that is not an instrument is left out, and each product
 * reference is taken from the name. It then checks that the rescan icon clears the list and starts
 * discovery, that an empty scan shows the empty message, and that Bluetooth turning off raises the
 * warning dialog.
 */
package report.it_tester.com.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import report.it_tester.com.InstrumentTestSupport;
import report.it_tester.com.R;
import report.it_tester.com.views.CustomDialogClass;

/**
 * The scan.
 */
public class ScanJobTest extends InstrumentTestSupport {

    @Test
    public void listsInstrumentsOnceEachRescansAndWarnsWhenBluetoothGoesOff() {
        openDownloadTests();
        // Names are compared as texts: "(" or "[" in a name is no pattern.
        discover("00:11:22:00:00:01", "MX535-Hall(B)");
        discover("00:11:22:00:00:02", "C.A6133 Site");
        discover("00:11:22:00:00:03", "Phone");
        discover("00:11:22:00:00:01", "MX535-Hall(B)");
        discover("00:11:22:00:00:04", "MX535-Rack[2");
        discover("00:11:22:00:00:04", "MX535-Rack[2");
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        // Six discoveries give three rows: addresses 01 and 04 are each seen twice, and "Phone" is
        // left out.
        assertEquals(3, deviceList().getAdapter().getCount());
        assertEquals("MX535-Hall(B)", listed(0).getName());
        // The reference is the leading model part of the name: "MX535" from "MX535-Hall(B)" and
        // "C.A6133" from "C.A6133 Site".
        assertEquals("MX535", listed(0).getProductReference());
        assertEquals("C.A6133 Site", listed(1).getName());
        assertEquals("C.A6133", listed(1).getProductReference());
        assertEquals("MX535-Rack[2", listed(2).getName());
        assertEquals(View.GONE, activity.noDeviceFoundTxt.getVisibility());

        // The first bottom-bar icon empties the list before discovering again.
        activity.findViewById(R.id.bottombar_first_icon).performClick();
        assertEquals(0, deviceList().getAdapter().getCount());
        assertTrue(adapter.isDiscovering());
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // A scan that finishes with nothing listed shows the no-device text again.
        assertEquals(View.VISIBLE, activity.noDeviceFoundTxt.getVisibility());

        // Only the state extra STATE_OFF is sent; the screen must react to the broadcast alone.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        CustomDialogClass dialog = (CustomDialogClass) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.title_popup_bluetooth_disable), dialog.Title.getText().toString());
    }
}
