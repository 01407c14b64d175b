/*
 * Talks Modbus ASCII to slave devices over one pair of streams. init must come first: it starts
 * the daemon reader thread that puts every received byte into mReceived. getValue and setValue
 * build a binary frame, and request turns it into hex text with its LRC, writes it, then blocks in
 * readFrame on that queue for the reply. The reply is checked for its LRC and for the exception
 * flag before getValue decodes it by type. close stops the thread and the streams, while destroy
 * only clears the flag and the queue.
 */
package report.it_tester.com.Modbus_Interface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import report.it_tester.com.utils.A0659Log;

/**
 * Modbus ASCII master on the two streams of a link. A frame is ":", the uppercase hex of slave,
 * function and data, the LRC (two's complement of the byte sum) and CR LF; answers have the same
 * form. A reader thread, started by init, queues the bytes received, so a request waits for its
 * answer at most TIMEOUT_MS.
 *
 * Value types (getValue and setValue): 2 = 1 register as Integer (unsigned), 3 = 1 register as
 * Short, 8 = 2 registers as Float, 11 = 4 registers as Long, 16 = 8 registers as byte[16],
 * 17 = 2 registers as String (the unsigned 32-bit value in decimal), 21 = 16 registers. Values
 * are big-endian.
 */
public class AsciiMaster {

    private static final A0659Log Log = new A0659Log(AsciiMaster.class);

    /**
     * Covers a whole answer frame, counted from the moment readFrame starts waiting, not from each
     * byte.
     */
    private static final int TIMEOUT_MS = 1000;
    private static final int WRITE_MULTIPLE_REGISTERS = 16;

    private final InputStream mInputStream;
    private final OutputStream mOutputStream;
    /**
     * Unbounded queue filled only by the reader thread and drained only by readFrame; each element
     * is one byte value from 0 to 255, as InputStream.read returns it.
     */
    private final LinkedBlockingQueue<Integer> mReceived = new LinkedBlockingQueue<>();
    private Thread mReader;
    /**
     * Volatile so that a change made on one thread is seen by isInitialized on another.
     */
    private volatile boolean mInitialized;

    public AsciiMaster(InputStream inputStream, OutputStream outputStream) {
        mInputStream = inputStream;
        mOutputStream = outputStream;
    }

    public void init() throws Exception {
        mReader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int c;
                    // read blocks until a byte arrives. End of stream (-1) ends the thread
                    // quietly, and an IOException ends it with a warning.
                    while ((c = mInputStream.read()) != -1) {
                        mReceived.add(c);
                    }
                } catch (IOException e) {
                    Log.w("Modbus reader stopped: " + e);
                }
            }
        }, "AsciiMaster reader");
        // A daemon thread does not keep the process alive while it sits blocked in read.
        mReader.setDaemon(true);
        mReader.start();
        mInitialized = true;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Closing the streams ends the link for the other side.
     */
    public void close() throws IOException {
        // Interrupting a thread does not unblock a plain InputStream.read, so the input stream is
        // closed as well.
        mReader.interrupt();
        mInputStream.close();
        mOutputStream.close();
    }

    /**
     * Leaves the reader thread and the streams running; only close stops them.
     */
    public void destroy() {
        mInitialized = false;
        mReceived.clear();
    }

    /**
     * Reads the registers that the type needs from address on, with function (3: holding
     * registers).
     */
    public Object getValue(int slave, int function, int address, int type) throws Exception {
        // An unknown type throws IllegalArgumentException here, before anything is sent.
        int count = registerCount(type);
        // The request data is the 16-bit start address and then the 16-bit register count,
        // big-endian as ByteBuffer writes by default: type 8 at address 100 sends 00 64 00 02.
        byte[] answer = request(slave, function, ByteBuffer.allocate(4).putShort((short) address).putShort((short) count).array());
        // The answer is slave, function, byte count, then the data.
        ByteBuffer data = ByteBuffer.wrap(answer, 3, count * 2);
        switch (type) {
            // Type 2 reads register FF FF as 65535, where type 3 reads the same register as -1.
            case 2:
                return data.getShort() & 0xFFFF;
            case 3:
                return data.getShort();
            case 8:
                return data.getFloat();
            case 11:
                return data.getLong();
            case 17:
                // Data bytes FF FF FF FF give "4294967295", not -1, because of the long mask.
                return String.valueOf(data.getInt() & 0xFFFFFFFFL);
            default:
                // Types 16 and 21 return the raw data bytes (16 or 32 of them), without the three
                // header bytes and without the trailing LRC.
                return Arrays.copyOfRange(answer, 3, 3 + count * 2);
        }
    }

    /**
     * Writes the registers that the type needs from address on (function 16), from bytes cut or
     * zero-padded to their size.
     */
    public void setValue(int slave, int function, int address, int type, byte[] bytes) throws Exception {
        int count = registerCount(type);
        // Five header bytes (address 2, count 2, byte count 1) plus the data: type 8 at address
        // 100 starts 00 64 00 02 04, followed by four value bytes.
        ByteBuffer data = ByteBuffer.allocate(5 + count * 2);
        data.putShort((short) address).putShort((short) count).put((byte) (count * 2)).put(Arrays.copyOf(bytes, count * 2));
        request(slave, WRITE_MULTIPLE_REGISTERS, data.array());
    }

    private static int registerCount(int type) {
        switch (type) {
            case 2:
            case 3:
                return 1;
            case 8:
            case 17:
                return 2;
            case 11:
                return 4;
            case 16:
                return 8;
            case 21:
                return 16;
            default:
                throw new IllegalArgumentException("Unknown Modbus value type " + type);
        }
    }

    /**
     * Sends one frame and returns the answer's bytes (slave, function, data, LRC).
     */
    private byte[] request(int slave, int function, byte[] data) throws Exception {
        // The binary frame is slave, function, data and one LRC byte, hence the extra three bytes.
        byte[] frame = new byte[data.length + 3];
        frame[0] = (byte) slave;
        frame[1] = (byte) function;
        System.arraycopy(data, 0, frame, 2, data.length);
        // The LRC covers every byte before it. Slave 1, function 3, data 00 64 00 02 sum to 106,
        // so the LRC is -106 = 0x96 and the text sent is ":01030064000296" plus CR LF.
        frame[frame.length - 1] = lrc(frame, frame.length - 1);
        StringBuilder text = new StringBuilder(":");
        for (byte b : frame) {
            text.append(String.format("%02X", b & 0xFF));
        }
        Log.d("Modbus request " + text);
        // US-ASCII is enough because the frame holds only ':', hex digits and CR LF.
        mOutputStream.write(text.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
        mOutputStream.flush();

        String answerText = readFrame();
        if (answerText == null) {
            throw new TimeoutException("No answer from Modbus slave " + slave + " within " + TIMEOUT_MS + " ms");
        }
        // Two hex characters make one byte. An odd trailing character is dropped by the integer
        // division, and a non-hex character makes parseInt throw NumberFormatException.
        byte[] answer = new byte[answerText.length() / 2];
        for (int i = 0; i < answer.length; i++) {
            answer[i] = (byte) Integer.parseInt(answerText.substring(2 * i, 2 * i + 2), 16);
        }
        // lrc returns the negated sum, so adding the received LRC as the last byte gives 0 modulo
        // 256 for an intact frame.
        if (lrc(answer, answer.length) != 0) {
            throw new IOException("Bad LRC in Modbus answer :" + answerText);
        }
        // A slave reports an error by setting the high bit of the function code; the byte after it
        // is the exception code.
        if ((answer[1] & 0x80) != 0) {
            throw new IOException("Modbus exception answer to function " + function + ": exception code " + answer[2]);
        }
        return answer;
    }

    /**
     * The hex text between ":" and CR LF, or null when no full frame comes in time.
     */
    private String readFrame() throws InterruptedException {
        // A single deadline for the whole frame, so a slave sending slowly still ends the wait at
        // TIMEOUT_MS instead of restarting it with each byte.
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        StringBuilder text = null;
        while (true) {
            // Once the deadline has passed, the timeout is zero or negative, and poll then returns
            // null at once if the queue is empty.
            Integer c = mReceived.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (c == null) {
                return null;
            }
            // Each ':' starts the frame over and drops any partial text. Bytes before the first
            // ':' are ignored because text is still null.
            if (c == ':') {
                text = new StringBuilder();
            } else if (c == '\n' && text != null) {
                return text.toString();
            } else if (c != '\r' && text != null) {
                text.append((char) c.intValue());
            }
        }
    }

    /**
     * Two's complement of the sum of the first length bytes; 0 over a whole frame with its LRC.
     */
    private static byte lrc(byte[] bytes, int length) {
        // Bytes are signed, but the cast keeps only the low eight bits of the sum, so the result
        // equals the one from unsigned bytes.
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += bytes[i];
        }
        return (byte) -sum;
    }
}
