/*
 * Rebuilds logback's configuration at run time and sends log output both to a file and to logcat.
 * It stops the current LoggerContext and deletes any earlier log file, so each call starts an
 * empty log in the app's external files directory under "_IT-Report". It records the file's path
 * through A0659Application. Then it attaches a file appender and a logcat appender to the root
 * logger. Each encoder is started before its appender uses it, and each appender is started only
 * after its file and encoder are set.
 */
package report.it_tester.com.utils;

import android.content.Context;
import android.util.Log;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import java.io.File;

import org.slf4j.LoggerFactory;

import report.it_tester.com.A0659Application;

public class A0659LogcatConfigurator {

    /**
     * The private constructor leaves only the static method.
     */
    private A0659LogcatConfigurator()
    {

    }
    public static void configureLogbackDirectly(final Context context) {
        // reset the default context (which may already have been initialized)
        // since we want to reconfigure it
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Stopping resets the context, which detaches the appenders already configured, so the
        // root logger ends up with only the two added below.
        lc.stop();

        // setup encoder for the FileAppender
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(lc);
        encoder.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
        encoder.start();

        // setup FileAppender
        FileAppender<ILoggingEvent> fileAppender = new FileAppender<ILoggingEvent>();
        fileAppender.setContext(lc);
        File logFile = new File(context.getExternalFilesDir(null) + File.separator + "_IT-Report","A0659.log");
        // Deleting the old file means the log holds only entries from this configuration onward.
        if (logFile.exists()){
            logFile.delete();
        }

        // The path is stored in the application first, and the appender then reads it back from
        // there.
        A0659Application.setLogFilePath(logFile.getAbsolutePath());
        fileAppender.setFile(A0659Application.getLogFilePath());
        Log.i("A0659LogcatConfigurator","configureLogbackDirectly: "+logFile.getAbsolutePath());

        fileAppender.setEncoder(encoder);
        // start() opens the file, so setFile and setEncoder must come before it.
        fileAppender.start();

        PatternLayoutEncoder logcatEncoder = new PatternLayoutEncoder();
        logcatEncoder.setContext(lc);
        // Logcat lines carry only the thread and message; time and level are left out of this
        // pattern.
        logcatEncoder.setPattern("[%thread] %msg%n");
        logcatEncoder.start();

        // setup LogcatAppender
        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(lc);
        logcatAppender.setEncoder(logcatEncoder);
        logcatAppender.start();

        // add the newly created appenders to the root logger
        Logger root = (Logger) LoggerFactory.getLogger("ROOT");
        root.addAppender(fileAppender);
        root.addAppender(logcatAppender);

    }

}
