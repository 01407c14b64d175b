/*
 * Tests renaming the connected instrument from its row in the device list: a click on the row's
 * image opens the suffix field, the text is typed, and a second click commits it. A success must
 * reach the instrument's Bluetooth name, the listed device and the row's title, and show the
 * success toast. An exception reply on the name register must show the failure toast and close the
 * link.
 */
package report.it_tester.com.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Properties;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import report.it_tester.com.InstrumentTestSupport;
import report.it_tester.com.R;
import report.it_tester.com.stubs.InstrumentStandIn;

/**
 * Renaming the connected instrument.
 */
public class RenameJobTest extends InstrumentTestSupport {

    /**
     * The rename icon, the new suffix, the icon again.
     */
    private View rename(String suffix) {
        // Each test connects to a single instrument, so the first row is that instrument.
        View row = deviceList().getChildAt(0);
        row.findViewById(R.id.image).performClick();
        ((EditText) row.findViewById(R.id.edtNameSuffix)).setText(suffix);
        row.findViewById(R.id.image).performClick();
        // The caller asserts right after this returns, so pending work is run here first.
        idle();
        return row;
    }

    @Test
    public void renameWritesTheNewNameIntoTheInstrument() throws Exception {
        connectTo(InstrumentStandIn.data("mx535.properties"), "MX535-Lab");

        View row = rename("Bench 2");

        // The name keeps the prefix before the dash: "MX535-Lab" with suffix "Bench 2" becomes
        // "MX535-Bench 2".
        assertEquals("MX535-Bench 2", standIn.bluetoothName());
        assertEquals("MX535-Bench 2", listed(0).getName());
        assertEquals("MX535-Bench 2", ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.rename_succes)));
    }

    @Test
    public void renameAnsweredWithAnExceptionFailsAndDisconnects() throws Exception {
        Properties data = InstrumentStandIn.data("mx535.properties");
        // illegal data address on the first Bluetooth name register
        data.setProperty("exception.0x1032", "2");
        connectTo(data, "MX535-Lab");

        rename("Bench 2");

        assertTrue(ShadowToast.showedToast(activity.getString(R.string.rename_failed)));
        // This waits for the close rather than checking once, because the disconnect need not be
        // done when the toast appears.
        waitUntil(standIn::isLinkClosed);
    }
}
