/*
 * Turns a float into fixed-decimal text followed by its unit.
 */
package report.it_tester.com.utils;

import java.util.Locale;

/**
 * Formats measured values for display and for the Excel files.
 */
public class FloatNumberUtils {

    /**
     * The value with the given number of decimals, a space and the unit: (230f, 1, "V") gives
     * "230.0 V". The decimal separator is always a dot, whatever the device locale, because
     * Measurement compares some results with fixed texts such as "0.0 ms".
     */
    public static String formatTensionACDC(float value, int decimals, String unit) {
        // The format is built at run time, so 2 decimals gives "%.2f": 0.125f becomes "0.13 ms",
        // because Formatter rounds half up.
        return String.format(Locale.US, "%." + decimals + "f", value) + " " + unit;
    }
}
