package com.elrorel.booyah.utils;

import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.crashlytics.android.Crashlytics;

/**
 * Appends logging events to crashlytics. use {@link #setEncoder(PatternLayoutEncoder)} for configuration
 * 
 * @attention {@link #append(ILoggingEvent)} can accept events from all the threads
 */
public class CrashlyticsAppender extends AppenderBase<ILoggingEvent> {

    private PatternLayoutEncoder encoder;

    public void setEncoder(PatternLayoutEncoder encoder) {
        this.encoder = encoder;
    }

    @Override
    public void start() {
        // Without an encoder that has a layout, the appender stays stopped. append then drops
        // every event, so doLayout is never reached with a null layout.
        if (encoder == null || encoder.getLayout() == null) {
            addError("No layout set for the appender named [" + name + "].");
            return;
        }
        super.start();
    }

    /**
     * @attention can accept events from all the threads
     */
    @Override
    protected void append(ILoggingEvent eventObject) {
        if (!isStarted()) {
            return;
        }
        // Each event becomes one Crashlytics log line, formatted by the encoder's layout.
        Crashlytics.log(encoder.getLayout().doLayout(eventObject));
    }

}
