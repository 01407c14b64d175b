/*
 * STAND-IN for the instrument (an MX535 or C.A6133 installation tester, a device), for runs
 * without one. It is a Modbus ASCII slave (slave id 14) on a pair of streams, e.g. the two sides
 * of Robolectric's RFCOMM socket: it reads the app's request frames from one and writes its
 * answers to the other, on its own daemon thread. It answers from a register map built from a
 * small data file of this folder (see mx535.properties), implements function 3 (read holding
 * registers) and 16 (write multiple registers, kept in the map), and answers a Modbus exception
 * where the data says so.
 */
package report.it_tester.com.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class InstrumentStandIn {

    private static final int SLAVE_ID = 14;

    // The instrument's register map.
    private static final int MODEL = 2;
    private static final int SERIAL = 3;
    private static final int FIRMWARE = 10;
    private static final int HARDWARE = 19;
    private static final int BLUETOOTH_NAME = 0x1032;
    private static final int BLUETOOTH_NAME_SIZE = 16;
    private static final int SITE_1 = 0x4000;
    private static final int SITE_SIZE = 99 * 8;
    private static final int MEASUREMENT_SIZE = 8;
    private static final int ACTIVE_SITE_MASK = SITE_1 + 30 * SITE_SIZE;
    private static final int MEASUREMENT_COUNTS = ACTIVE_SITE_MASK + 4;

    private static final String DATA_FOLDER = "stubs/report/it_tester/com/stubs";

    private final Map<Integer, Integer> registers = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> exceptions = new HashMap<>();
    private final InputStream requests;
    private final OutputStream answers;
    private volatile int answersLeft = Integer.MAX_VALUE;
    private volatile boolean linkClosed;

    /**
     * Reads a data file of this folder (the project's stubs/report/it_tester/com/stubs), e.g.
     * "mx535.properties". Its keys: model, serial, firmware, hardware (numbers, 0x for hex),
     * activeSites (the active-site mask), site.N (the measurement frames of site N, 16 bytes in hex
     * each, separated by commas) and exception.ADDRESS=CODE (a request that touches ADDRESS gets
     * the Modbus exception CODE).
     */
    public static Properties data(String fileName) throws IOException {
        Properties data = new Properties();
        try (InputStream in = new FileInputStream(new File(DATA_FOLDER, fileName))) {
            data.load(in);
        }
        return data;
    }

    /**
     * Builds the register map from data and starts answering: requests is what the app writes,
     * answers is what the app reads.
     */
    public InstrumentStandIn(Properties data, InputStream requests, OutputStream answers) {
        this.requests = requests;
        this.answers = answers;
        putNumber(MODEL, Long.decode(data.getProperty("model")), 1);
        putNumber(SERIAL, Long.decode(data.getProperty("serial")), 2);
        putNumber(FIRMWARE, Long.decode(data.getProperty("firmware")), 1);
        putNumber(HARDWARE, Long.decode(data.getProperty("hardware")), 1);
        putNumber(ACTIVE_SITE_MASK, Long.decode(data.getProperty("activeSites")), 4);
        for (int site = 1; site <= 30; site++) {
            String frames = data.getProperty("site." + site);
            if (frames != null) {
                String[] measurements = frames.split(",");
                putNumber(MEASUREMENT_COUNTS + site - 1, measurements.length, 1);
                for (int i = 0; i < measurements.length; i++) {
                    putBytes(SITE_1 + (site - 1) * SITE_SIZE + i * MEASUREMENT_SIZE, fromHex(measurements[i].trim()));
                }
            }
        }
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("exception.")) {
                exceptions.put(Integer.decode(key.substring("exception.".length())), Integer.decode(data.getProperty(key)));
            }
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "InstrumentStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * After this many more answers the instrument goes silent (it still reads the requests).
     */
    public void stopAnsweringAfter(int answers) {
        answersLeft = answers;
    }

    /**
     * True once the app has closed its side of the link (end of the request stream).
     */
    public boolean isLinkClosed() {
        return linkClosed;
    }

    /**
     * The Bluetooth name held by the name registers (up to its first zero byte).
     */
    public String bluetoothName() {
        byte[] bytes = new byte[BLUETOOTH_NAME_SIZE * 2];
        int length = 0;
        for (int i = 0; i < BLUETOOTH_NAME_SIZE; i++) {
            int word = registers.getOrDefault(BLUETOOTH_NAME + i, 0);
            bytes[2 * i] = (byte) (word >> 8);
            bytes[2 * i + 1] = (byte) word;
        }
        while (length < bytes.length && bytes[length] != 0) {
            length++;
        }
        return new String(bytes, 0, length, StandardCharsets.US_ASCII);
    }

    private void serve() {
        StringBuilder frame = null;
        while (true) {
            int c;
            try {
                c = requests.read();
            } catch (IOException e) {
                // A pipe whose last writing thread has ended fails until the app writes again.
                sleep();
                continue;
            }
            if (c == -1) {
                linkClosed = true;
                return;
            }
            if (c == ':') {
                frame = new StringBuilder();
            } else if (c == '\n' && frame != null) {
                if (answersLeft > 0) {
                    answer(fromHex(frame.toString().trim()));
                }
                frame = null;
            } else if (frame != null) {
                frame.append((char) c);
            }
        }
    }

    /**
     * Frames for another slave or with a bad LRC get no answer, as on a Modbus line.
     */
    private void answer(byte[] request) {
        // A broadcast to slave 0 is dropped here like a frame for another slave, whereas Modbus
        // has every slave carry out a broadcast write without answering it.
        if (lrc(request, request.length) != 0 || (request[0] & 0xFF) != SLAVE_ID) {
            return;
        }
        int function = request[1] & 0xFF;
        int address = word(request, 2);
        int count = word(request, 4);
        // Functions other than 3 and 16 get exception 1, as in Modbus; this stub does not check
        // the register count, while the Modbus standard answers exception 3 to a read of 0 or of
        // more than 125 registers, so here a count of 0 gets an answer with no data.
        Integer exception = function == 3 || function == 16 ? exceptionCode(address, count) : Integer.valueOf(1);
        byte[] answer;
        if (exception != null) {
            answer = new byte[]{(byte) SLAVE_ID, (byte) (function | 0x80), (byte) exception.intValue()};
        } else if (function == 3) {
            answer = new byte[3 + 2 * count];
            answer[0] = (byte) SLAVE_ID;
            answer[1] = 3;
            answer[2] = (byte) (2 * count);
            for (int i = 0; i < count; i++) {
                int value = registers.getOrDefault(address + i, 0);
                answer[3 + 2 * i] = (byte) (value >> 8);
                answer[4 + 2 * i] = (byte) value;
            }
        } else {
            // This stub ignores the byte count at request[6] and takes the values from index 7 on,
            // while Modbus answers exception 3 when that byte count is not twice the register
            // count.
            for (int i = 0; i < count; i++) {
                registers.put(address + i, word(request, 7 + 2 * i));
            }
            answer = new byte[6];
            System.arraycopy(request, 0, answer, 0, 6);
        }
        StringBuilder text = new StringBuilder(":");
        for (byte b : answer) {
            text.append(String.format("%02X", b & 0xFF));
        }
        text.append(String.format("%02X", lrc(answer, answer.length) & 0xFF)).append("\r\n");
        try {
            answers.write(text.toString().getBytes(StandardCharsets.US_ASCII));
            answers.flush();
            answersLeft--;
        } catch (IOException e) {
            // The app has closed its side.
        }
    }

    private Integer exceptionCode(int address, int count) {
        for (int i = 0; i < count; i++) {
            if (exceptions.containsKey(address + i)) {
                return exceptions.get(address + i);
            }
        }
        return null;
    }

    private void putNumber(int address, long value, int words) {
        for (int i = 0; i < words; i++) {
            registers.put(address + i, (int) (value >> (16 * (words - 1 - i))) & 0xFFFF);
        }
    }

    private void putBytes(int address, byte[] bytes) {
        for (int i = 0; i < bytes.length / 2; i++) {
            registers.put(address + i, word(bytes, 2 * i));
        }
    }

    private static int word(byte[] bytes, int index) {
        return (bytes[index] & 0xFF) << 8 | (bytes[index + 1] & 0xFF);
    }

    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static byte lrc(byte[] bytes, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += bytes[i];
        }
        return (byte) -sum;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
