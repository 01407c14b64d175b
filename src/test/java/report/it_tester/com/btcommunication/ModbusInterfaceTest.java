package report.it_tester.com.btcommunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import report.it_tester.com.modeles.Measurement;
import report.it_tester.com.stubs.InstrumentStandIn;

@RunWith(RobolectricTestRunner.class)
public class ModbusInterfaceTest {

    /**
     * Stopping again after an explicit stop in the test is harmless here and guards against a
     * failed test leaving the master running.
     */
    @After
    public void stop() throws Exception {
        ModbusInterface.StopModbus();
    }

    @Test
    public void decodesTheInstrumentsRegisters() throws Exception {
        PipedOutputStream appOut = new PipedOutputStream();
        PipedOutputStream feeder = new PipedOutputStream();
        Properties data = InstrumentStandIn.data("mx535.properties");
        // Overrides the mask from the properties file so the two set bits give sites 2 and 3.
        data.setProperty("activeSites", "6");
        InstrumentStandIn standIn = new InstrumentStandIn(data, new PipedInputStream(appOut), feeder);
        ModbusInterface.initModbusAsciiMaster(new PipedInputStream(feeder), appOut);

        assertEquals(535, ModbusInterface.Modbus_GetInstrumentModel());
        assertEquals("1234567", ModbusInterface.Modbus_GetIntegerSerialNumber());
        // firmware word 0x010A
        assertEquals("1.10", ModbusInterface.Modbus_GetIntegerFirmwareVersion());
        assertEquals(3, ModbusInterface.Modbus_GetHardwareVersion());
        // mask 6 = 110: site 1 is bit 0
        assertEquals(Arrays.asList("2", "3"), ModbusInterface.Modbus_GetActiveSites());
        // Site 1 holds two measurements and site 3 one, which is why site 1's second and site 3's
        // first measurements are read below.
        assertEquals(2, ModbusInterface.Modbus_GetSiteMeasurementsNumber(1));
        assertEquals(1, ModbusInterface.Modbus_GetSiteMeasurementsNumber(3));
        Measurement continuity = ModbusInterface.Modbus_GetValue(1, 2, RuntimeEnvironment.getApplication());
        assertEquals("OK", continuity.getResultat());
        assertTrue(continuity.getValue1(), continuity.getValue1().startsWith("0.50"));
        Measurement insulation = ModbusInterface.Modbus_GetValue(3, 1, RuntimeEnvironment.getApplication());
        assertEquals("500VDC", insulation.getDescription());

        ModbusInterface.StopModbus();
        assertFalse(ModbusInterface.isInitialized());
        for (int i = 0; i < 100 && !standIn.isLinkClosed(); i++) Thread.sleep(10);
        assertTrue(standIn.isLinkClosed());
    }
}
