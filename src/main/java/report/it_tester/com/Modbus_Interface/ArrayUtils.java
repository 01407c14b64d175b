/*
 * Turns byte arrays into hex text for log lines.
 */
package report.it_tester.com.Modbus_Interface;

/**
 * Text of byte arrays for the log lines.
 */
public class ArrayUtils {

    /**
     * Uppercase hex, two digits a byte, separated by spaces: {0x41, 0x20} gives "41 20".
     */
    public static String toString(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            if (text.length() > 0) text.append(' ');
            // Masking with 0xFF makes a negative byte such as -1 print as "FF" rather than a
            // sign-extended value.
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }
}
