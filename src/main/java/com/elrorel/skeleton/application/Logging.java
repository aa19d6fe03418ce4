/*
 * Sets Logback up at init with a file appender and a Logcat appender, both on the root logger, and
 * exposes static helpers that log through SLF4J loggers chosen by tag, by class, or by a default
 * logger named after SkeletonApplication. A single private instance holds the configured state.
 * init needs SkeletonApplication to have built its environment and file system already, because
 * the log file path comes from there. The untagged warning and error overloads use the default
 * logger, which stays null until init has run.
 */
package com.elrorel.skeleton.application;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Logging {

    /**
     * Created eagerly; its fields stay empty until initLogBack fills them.
     */
    private static final Logging sInstance = new Logging();

    /**
     * Set as the last step of initLogBack, so if setup throws partway, the next init call tries
     * again.
     */
    private boolean mInitialized;
    private ch.qos.logback.classic.Logger mRootLogger;
    private Logger mDefaultLogger;

    public static Logger getLogger(String tag) {
        return LoggerFactory.getLogger(tag);
    }

    public static Logger getLogger(Class clazz) {
        return LoggerFactory.getLogger(clazz);
    }

    /**
     * Returns null before init.
     */
    public static Logger getDefaultLogger() {
        return sInstance.mDefaultLogger;
    }

    public static void trace(String message) {
    }

    public static void trace(Throwable throwable) {
        throwable.getMessage();
    }

    public static void trace(String tag, String message) {
    }

    public static void trace(String tag, Throwable throwable) {
        throwable.getMessage();
    }

    public static void trace(String tag, String message, Throwable throwable) {
    }

    public static void trace(Class clazz, String message) {
        LoggerFactory.getLogger(clazz);
    }

    public static void trace(Class clazz, Throwable throwable) {
        LoggerFactory.getLogger(clazz);
        throwable.getMessage();
    }

    public static void trace(Class clazz, String message, Throwable throwable) {
        LoggerFactory.getLogger(clazz);
    }

    public static void debug(String message) {
    }

    public static void debug(Throwable throwable) {
        throwable.getMessage();
    }

    public static void debug(String tag, String message) {
    }

    public static void debug(String tag, Throwable throwable) {
        throwable.getMessage();
    }

    public static void debug(String tag, String message, Throwable throwable) {
    }

    public static void debug(Class clazz, String message) {
        LoggerFactory.getLogger(clazz);
    }

    public static void debug(Class clazz, Throwable throwable) {
        LoggerFactory.getLogger(clazz);
        throwable.getMessage();
    }

    public static void debug(Class clazz, String message, Throwable throwable) {
        LoggerFactory.getLogger(clazz);
    }

    public static void info(String message) {
    }

    public static void info(Throwable throwable) {
        throwable.getMessage();
    }

    public static void info(String tag, String message) {
    }

    public static void info(String tag, Throwable throwable) {
        throwable.getMessage();
    }

    public static void info(String tag, String message, Throwable throwable) {
    }

    public static void info(Class clazz, String message) {
        LoggerFactory.getLogger(clazz);
    }

    public static void info(Class clazz, Throwable throwable) {
        LoggerFactory.getLogger(clazz);
        throwable.getMessage();
    }

    public static void info(Class clazz, String message, Throwable throwable) {
        LoggerFactory.getLogger(clazz);
    }

    public static void warning(String message) {
        // Throws NullPointerException if called before init, since mDefaultLogger is still null
        // then.
        sInstance.mDefaultLogger.warn(message);
    }

    public static void warning(Throwable throwable) {
        // Passing the throwable as the last argument makes SLF4J print its stack trace after the
        // message text.
        sInstance.mDefaultLogger.warn(throwable.getMessage(), throwable);
    }

    public static void warning(String tag, String message) {
        // The tag is used as the logger name; the logger has no appenders of its own and reaches
        // file and Logcat through the root logger.
        LoggerFactory.getLogger(tag).warn(message);
    }

    public static void warning(String tag, Throwable throwable) {
        LoggerFactory.getLogger(tag).warn(throwable.getMessage(), throwable);
    }

    public static void warning(String tag, String message, Throwable throwable) {
        LoggerFactory.getLogger(tag).warn(message, throwable);
    }

    public static void warning(Class clazz, String message) {
        LoggerFactory.getLogger(clazz).warn(message);
    }

    public static void warning(Class clazz, Throwable throwable) {
        LoggerFactory.getLogger(clazz).warn(throwable.getMessage(), throwable);
    }

    public static void warning(Class clazz, String message, Throwable throwable) {
        LoggerFactory.getLogger(clazz).warn(message, throwable);
    }

    public static void error(String message) {
        sInstance.mDefaultLogger.error(message);
    }

    public static void error(Throwable throwable) {
        sInstance.mDefaultLogger.error(throwable.getMessage(), throwable);
    }

    public static void error(String tag, String message) {
        LoggerFactory.getLogger(tag).error(message);
    }

    public static void error(String tag, Throwable throwable) {
        LoggerFactory.getLogger(tag).error(throwable.getMessage(), throwable);
    }

    public static void error(String tag, String message, Throwable throwable) {
        LoggerFactory.getLogger(tag).error(message, throwable);
    }

    public static void error(Class clazz, String message) {
        LoggerFactory.getLogger(clazz).error(message);
    }

    public static void error(Class clazz, Throwable throwable) {
        LoggerFactory.getLogger(clazz).error(throwable.getMessage(), throwable);
    }

    public static void error(Class clazz, String message, Throwable throwable) {
        LoggerFactory.getLogger(clazz).error(message, throwable);
    }

    /**
     * Once a setup has completed, later calls do nothing.
     */
    public static void init() {
        if (!sInstance.mInitialized) {
            sInstance.initLogBack();
        }
    }

    /**
     * Logcat + FileAppender, both attached to the root logger <b>"ROOT"</b>.
     */
    private void initLogBack() {
        // The cast works only when logback-classic is the SLF4J binding; any other binding gives a
        // ClassCastException here.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Clears any earlier configuration, such as default console output, so the appenders built
        // below are the only ones attached.
        context.reset();

        // Logging pattern
        String pattern = "%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n";

        // file appending
        // create the PatternLayoutEncoder and configure it
        PatternLayoutEncoder fileEncoder = new PatternLayoutEncoder();
        fileEncoder.setContext(context);
        // With this pattern a warning line has the form "HH:mm:ss.SSS [main] WARN
        // abbreviated.logger.Name - text": the level is padded to five characters and the logger
        // name is shortened to about 36 characters.
        fileEncoder.setPattern(pattern);
        // Encoders and appenders ignore events until they are started, and they must have a
        // context and settings before start.
        fileEncoder.start();

        // create the FileAppender and configure it
        FileAppender<ILoggingEvent> fileAppender = new FileAppender<ILoggingEvent>();
        fileAppender.setContext(context);
        // Throws NullPointerException if SkeletonApplication.environment() returned null because
        // loading the environment failed.
        fileAppender.setFile(SkeletonApplication.environment().logFile().getAbsolutePath());
        fileAppender.setEncoder(fileEncoder);
        // Starting the appender opens the file; by default FileAppender appends to an existing log
        // rather than truncating it.
        fileAppender.start();

        // logcat appending
        // create the PatternLayoutEncoder and configure it
        PatternLayoutEncoder logcatEncoder = new PatternLayoutEncoder();
        logcatEncoder.setContext(context);
        // Logcat shows its own time and level, so this pattern keeps only the thread and the
        // message.
        logcatEncoder.setPattern("[%thread] %msg%n");
        logcatEncoder.start();

        LogcatAppender appender = new LogcatAppender();
        appender.setContext(context);
        appender.setEncoder(logcatEncoder);
        appender.start();

        // encoder prepared for crashlytics; no appender uses it
        PatternLayoutEncoder crashlyticsEncoder = new PatternLayoutEncoder();
        crashlyticsEncoder.setContext(context);
        crashlyticsEncoder.setPattern("[%thread] %msg%n");
        crashlyticsEncoder.start();

        // Map for controlling logging
        mRootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
        // Through additivity, events from every logger in the context reach the root logger's
        // appenders, so both outputs get all messages.
        mRootLogger.addAppender(fileAppender);
        mRootLogger.addAppender(appender);

        // This is the logger used by the warning and error overloads that take no tag or class.
        mDefaultLogger = getLogger(SkeletonApplication.class);

        mInitialized = true;
    }
}
