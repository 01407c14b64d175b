package report.it_tester.com.Modbus_Interface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import report.it_tester.com.stubs.InstrumentStandIn;

@RunWith(RobolectricTestRunner.class)
public class AsciiMasterTest {

    /**
     * A master whose answers are already waiting in its input; what it sends goes to sent.
     */
    private AsciiMaster masterAnswering(String answers, ByteArrayOutputStream sent) throws Exception {
        PipedOutputStream feeder = new PipedOutputStream();
        AsciiMaster master = new AsciiMaster(new PipedInputStream(feeder), sent);
        // Writing before anything reads is fine because these answers are far smaller than the
        // pipe's buffer, so the write cannot block the test's only thread.
        feeder.write(answers.getBytes(StandardCharsets.US_ASCII));
        master.init();
        return master;
    }

    @Test
    public void readFrameCarriesHexAndLrcBothWays() throws Exception {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // slave 14, function 3, 2 data bytes 0x0217 (535); LRC 0x100 - 0x2C = 0xD4
        AsciiMaster master = masterAnswering(":0E03020217D4\r\n", sent);

        assertEquals(535, master.getValue(14, 3, 2, 2));
        // slave 14, function 3, address 2, 1 register; LRC 0x100 - 0x14 = 0xEC
        assertEquals(":0E0300020001EC\r\n", sent.toString("US-ASCII"));
    }

    @Test
    public void exceptionAnswerAndBadLrcAreRefused() throws Exception {
        // exception code 2 to function 3; then the good frame above with its LRC off by one
        AsciiMaster master = masterAnswering(":0E83026D\r\n:0E03020217D5\r\n", new ByteArrayOutputStream());

        // The exception frame's LRC follows the same rule: 0x0E + 0x83 + 0x02 = 0x93, and 0x100 -
        // 0x93 = 0x6D. 0x83 is function 3 with its top bit set, which marks an exception answer.
        IOException exception = assertThrows(IOException.class, () -> master.getValue(14, 3, 2, 2));
        assertTrue(exception.getMessage(), exception.getMessage().contains("exception code 2"));
        IOException badLrc = assertThrows(IOException.class, () -> master.getValue(14, 3, 2, 2));
        assertTrue(badLrc.getMessage(), badLrc.getMessage().contains("LRC"));
    }

    @Test
    public void noAnswerTimesOut() throws Exception {
        AsciiMaster master = masterAnswering("", new ByteArrayOutputStream());
        long start = System.currentTimeMillis();

        assertThrows(TimeoutException.class, () -> master.getValue(14, 3, 2, 2));
        // Bounds the master's wait: the call must give up in under 3 s rather than block on the
        // empty pipe.
        assertTrue(System.currentTimeMillis() - start < 3000);
    }

    @Test
    public void eachTypeOfValueWrittenThenReadFromTheInstrument() throws Exception {
        PipedOutputStream appOut = new PipedOutputStream();
        PipedOutputStream feeder = new PipedOutputStream();
        Properties data = InstrumentStandIn.data("mx535.properties");
        new InstrumentStandIn(data, new PipedInputStream(appOut), feeder);
        AsciiMaster master = new AsciiMaster(new PipedInputStream(feeder), appOut);
        master.init();
        byte[] registers = {
                (byte) 0xFF, (byte) 0xFE,                                           // 0: 65534 / -2
                0x40, 0x49, 0x0F, (byte) 0xDB,                                      // 1-2: pi
                0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF,  // 3-6
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};                // 7-8: 2^32 - 1

        // Eighteen bytes, or nine registers, from 0x100; the reads below take them back out at
        // register offsets 0x100 to 0x107.
        master.setValue(14, 3, 0x100, 21, registers);
        master.setValue(14, 3, 0x200, 21, new byte[]{'A', 'B'});

        assertEquals(65534, master.getValue(14, 3, 0x100, 2));
        // The same word 0xFFFE reads as 65534 with type 2 and as -2 with type 3.
        assertEquals((short) -2, master.getValue(14, 3, 0x100, 3));
        assertEquals(3.1415927f, (Float) master.getValue(14, 3, 0x101, 8), 0f);
        assertEquals(0x0123456789ABCDEFL, master.getValue(14, 3, 0x103, 11));
        assertEquals("4294967295", master.getValue(14, 3, 0x107, 17));
        // Type 16 returns 16 bytes, or eight registers, so only the first 16 of the 18 written
        // bytes come back.
        assertArrayEquals(Arrays.copyOf(registers, 16), (byte[]) master.getValue(14, 3, 0x100, 16));
        // type 21 writes 16 registers, zero-padded
        assertArrayEquals(new byte[]{'A', 'B', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                (byte[]) master.getValue(14, 3, 0x200, 16));
        // 0x208 to 0x20F are the last eight of the 16 registers written at 0x200, past 'A' and
        // 'B', so they are all zero.
        assertArrayEquals(new byte[16], (byte[]) master.getValue(14, 3, 0x208, 16));
    }
}
