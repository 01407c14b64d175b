/*
 * Checked exception that AsciiMaster.request throws when readFrame gets no complete answer.
 */
package report.it_tester.com.Modbus_Interface;

/**
 * The instrument gave no full answer in time.
 */
public class TimeoutException extends Exception {

    public TimeoutException(String message) {
        super(message);
    }
}
