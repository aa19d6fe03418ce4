/*
 * Routes logging through SLF4J to a logback setup that init builds once, so every event that
 * reaches the root logger goes to a rolling log file, to logcat and to Crashlytics. The static
 * helpers take a message, a throwable or both, and choose a logger by name, by class, or the
 * default logger made during init. Only the warning and error helpers emit events; the trace,
 * debug and info helpers write nothing. The helpers that use the default logger need init to have
 * run first, because that logger is only assigned at the end of setup.
 */
package com.elrorel.booyah.utils;

import android.content.Context;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.RollingPolicy;
import ch.qos.logback.core.rolling.TriggeringPolicy;

import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.calllogs.CallLogsDataHolder;
import com.elrorel.booyah.calllogs.CallLogsRollingPolicy;
import com.elrorel.booyah.calllogs.CallLogsRollingTriggerPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * utility class for logging
 * 
 * 
 */
public class Logging {

	/**
	 * Created when the class loads. init fills in its loggers, and every static helper reads them
	 * from here.
	 */
	private static final Logging instance = new Logging();

	/**
	 * Logger for BooyahApplication. It stays null until initLogBack finishes, so warning(String),
	 * error(String) and their single-throwable forms throw a NullPointerException if called before
	 * init.
	 */
	private Logger defaultLogger;
	/**
	 * Root of logback's logger tree, which holds the three appenders. Loggers from LoggerFactory
	 * pass their events up to it.
	 */
	private ch.qos.logback.classic.Logger rootLogger;

	private boolean initialized = false; // whether we are initialized

	/**
	 * Named and class loggers come from the same logback context, so after init they write through
	 * the root's appenders as well.
	 */
	public static Logger getLogger(String logName) {
		return LoggerFactory.getLogger(logName);
	}

	public static Logger getLogger(Class clazz) {
		return LoggerFactory.getLogger(clazz);
	}

	public static Logger getDefaultLogger() {
		return instance.defaultLogger;
	}

	/**
	 * trace, debug and info levels are not logged; only warning and error
	 * messages are written
	 * 
	 * @param message
	 */
	public static void trace(String message) {
	}

	public static void trace(Throwable throwable) {
		throwable.getMessage();
	}

	public static void trace(String loggerName, String message) {
	}

	public static void trace(String loggerName, Throwable throwable) {
		throwable.getMessage();
	}

	public static void trace(String loggerName, String message,
			Throwable throwable) {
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

	public static void debug(String loggerName, String message) {
	}

	public static void debug(String loggerName, Throwable throwable) {
		throwable.getMessage();
	}

	public static void debug(String loggerName, String message,
			Throwable throwable) {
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

	public static void info(String loggerName, String message) {
	}

	public static void info(String loggerName, Throwable throwable) {
		throwable.getMessage();
	}

	public static void info(String loggerName, String message,
			Throwable throwable) {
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
		instance.defaultLogger.warn(message);
	}

	/**
	 * Uses the throwable's message as the log text, which may be null, and passes the throwable so
	 * its stack trace is written too.
	 */
	public static void warning(Throwable throwable) {
		instance.defaultLogger.warn(throwable.getMessage(), throwable);
	}

	/**
	 * Does not touch the default logger, so this form does not depend on init having assigned it.
	 */
	public static void warning(String loggerName, String message) {
		Logger logger = LoggerFactory.getLogger(loggerName);
		logger.warn(message);
	}

	public static void warning(String loggerName, Throwable throwable) {
		Logger logger = LoggerFactory.getLogger(loggerName);
		logger.warn(throwable.getMessage(), throwable);
	}

	public static void warning(String loggerName, String message,
			Throwable throwable) {
		Logger logger = LoggerFactory.getLogger(loggerName);
		logger.warn(message, throwable);
	}

	public static void warning(Class clazz, String message) {
		Logger logger = LoggerFactory.getLogger(clazz);
		logger.warn(message);
	}

	public static void warning(Class clazz, Throwable throwable) {
		Logger logger = LoggerFactory.getLogger(clazz);
		logger.warn(throwable.getMessage(), throwable);
	}

	public static void warning(Class clazz, String message, Throwable throwable) {
		Logger logger = LoggerFactory.getLogger(clazz);
		logger.warn(message, throwable);
	}

	/**
	 * Same routing as warning(String) at error level, including the need for init to have run
	 * first.
	 */
	public static void error(String message) {
		instance.defaultLogger.error(message);
	}

	public static void error(Throwable throwable) {
		instance.defaultLogger.error(throwable.getMessage(), throwable);
	}

	public static void error(String loggerName, String message) {
		Logger logger = LoggerFactory.getLogger(loggerName);
		logger.error(message);
	}

	public static void error(String loggerName, Throwable throwable) {
		Logger logger = LoggerFactory.getLogger(loggerName);
		logger.error(throwable.getMessage(), throwable);
	}

	public static void error(String loggerName, String message,
			Throwable throwable) {
		Logger logger = LoggerFactory.getLogger(loggerName);
		logger.error(message, throwable);
	}

	public static void error(Class clazz, String message) {
		Logger logger = LoggerFactory.getLogger(clazz);
		logger.error(message);
	}

	public static void error(Class clazz, Throwable throwable) {
		Logger logger = LoggerFactory.getLogger(clazz);
		logger.error(throwable.getMessage(), throwable);
	}

	public static void error(Class clazz, String message, Throwable throwable) {
		Logger logger = LoggerFactory.getLogger(clazz);
		logger.error(message, throwable);
	}

    /**
     * Initialize logback
     * 
     * @param context
     *            Application context
     */
    public static void init(Context context) {
		// Later calls return at once, leaving the first configuration and appenders in place.
		if (!instance.initialized) {
		    instance.initLogBack(context);
		}
	}

    private void initLogBack(Context context) {
        // The cast holds only when logback is the SLF4J binding, because its factory is the
        // LoggerContext.
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Call context.reset() to clear any previous configuration, e.g. default 
        // configuration. For multi-step configuration, omit calling context.reset().
        loggerContext.reset(); 
        
        // Create log file encoder
        PatternLayoutEncoder fileEncoder = new PatternLayoutEncoder();
        // Each encoder and appender gets the context before it starts, so its status messages and
        // errors are reported through it.
        fileEncoder.setContext(loggerContext);
        // A file line looks like "14:03:07.512 [main] WARN  Foo - text": time to the millisecond,
        // thread, level padded to five characters, the logger name shortened to about 36
        // characters, then the message.
        fileEncoder.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
        fileEncoder.start();
        
        // Get an instance of the rolling appender
        RollingFileAppender<ILoggingEvent> rollingAppender = new RollingFileAppender<ILoggingEvent>();
        rollingAppender.setContext(loggerContext);
        // Appender settings
        rollingAppender.setFile(BooyahApplication.environment().logFile().getAbsolutePath());
        rollingAppender.setEncoder(fileEncoder);
        // Instantiate rolling policy
        CallLogsDataHolder holder = new CallLogsDataHolder(context);
        // The trigger policy is built on the holder and the rolling policy on the appender. Both
        // are started before they are attached.
        CallLogsRollingPolicy rollingPolicy = new CallLogsRollingPolicy(context, rollingAppender);
        CallLogsRollingTriggerPolicy triggerPolicy = new CallLogsRollingTriggerPolicy(holder);
        rollingPolicy.start();
        triggerPolicy.start();
        // Set rolling policy properties
        rollingAppender.setTriggeringPolicy(triggerPolicy);
        // Trace: the trigger policy is set first, and it is also set as the rolling policy if it
        // implements RollingPolicy. The next step always makes rollingPolicy the rolling policy,
        // and if it implements TriggeringPolicy it also replaces the trigger. The appender
        // therefore rolls with rollingPolicy and triggers with triggerPolicy, unless rollingPolicy
        // can trigger too.
        if (triggerPolicy instanceof RollingPolicy) {
            rollingAppender.setRollingPolicy((RollingPolicy) triggerPolicy);
        }
        rollingAppender.setRollingPolicy(rollingPolicy);
        if (rollingAppender.getRollingPolicy() instanceof TriggeringPolicy) {
            rollingAppender.setTriggeringPolicy((TriggeringPolicy) rollingPolicy);
        }
        // Start rolling appender
        rollingAppender.start();
        
        // Create logcat encoder
        PatternLayoutEncoder logcatEncoder = new PatternLayoutEncoder();
        logcatEncoder.setContext(loggerContext);
        // Keeps only the thread and the message, for example "[main] call ended".
        logcatEncoder.setPattern("[%thread] %msg%n");
        logcatEncoder.start();
        
        // Get an instance of the logcat appender
        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(loggerContext);
        logcatAppender.setEncoder(logcatEncoder);
        logcatAppender.start();
        
        // Create crashlytics encoder
        PatternLayoutEncoder crashlyticsEncoder = new PatternLayoutEncoder();
        crashlyticsEncoder.setContext(loggerContext);
        crashlyticsEncoder.setPattern("[%thread] %msg%n");
        // Must start before the appender. CrashlyticsAppender.start refuses and records an error
        // when the encoder has no layout, and PatternLayoutEncoder creates its layout only when it
        // starts.
        crashlyticsEncoder.start();

        // Get an instance of the crashlytics appender 
        CrashlyticsAppender crashlyticsAppender = new CrashlyticsAppender();
        crashlyticsAppender.setContext(loggerContext);
        crashlyticsAppender.setEncoder(crashlyticsEncoder);
        crashlyticsAppender.start();

        // Add appenders to the Root logger
        rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // Attached to the root, so every logger in the context, whether named or class based,
        // writes to the file, to logcat and to Crashlytics.
        rootLogger.addAppender(rollingAppender);
        rootLogger.addAppender(logcatAppender);
        rootLogger.addAppender(crashlyticsAppender);
        
        // set default logger
        defaultLogger = getLogger(BooyahApplication.class);

        // Set last, so if any step above throws, the flag stays false and a later init repeats the
        // whole setup.
        initialized = true;
    }
}
