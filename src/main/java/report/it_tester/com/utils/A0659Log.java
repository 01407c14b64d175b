/*
 * Wraps one slf4j Logger made for the given class and maps the short names i, d, e and w onto
 * info, debug, error and warn.
 */
package report.it_tester.com.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger of one class. Messages go through slf4j, which A0659LogcatConfigurator wires to the log
 * file and to logcat.
 */
public class A0659Log {

    private final Logger logger;

    public A0659Log(Class<?> clazz) {
        logger = LoggerFactory.getLogger(clazz);
    }

    public void i(String msg) {
        logger.info(msg);
    }

    public void d(String msg) {
        logger.debug(msg);
    }

    public void e(String msg) {
        logger.error(msg);
    }

    public void w(String msg) {
        logger.warn(msg);
    }
}
