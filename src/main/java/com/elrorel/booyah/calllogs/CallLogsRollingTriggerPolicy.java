/*
 * Decides when a logback rolling appender rolls the call log: it rolls only when
 * CallLogsDataHolder reports that a rollback is needed, and then it clears that flag.
 */
package com.elrorel.booyah.calllogs;

import ch.qos.logback.core.rolling.TriggeringPolicyBase;

import java.io.File;

public class CallLogsRollingTriggerPolicy extends TriggeringPolicyBase {
    private CallLogsDataHolder mCallLogsDataHolder;

    public CallLogsRollingTriggerPolicy (CallLogsDataHolder dataHolder) {
        mCallLogsDataHolder = dataHolder;
    }

    @Override
    public boolean isTriggeringEvent (final File activeFile, final Object event) {
        // A null holder never triggers a roll.
        boolean isRollingEvent = mCallLogsDataHolder == null ? false : mCallLogsDataHolder.isRollbackNeeded();
        if (isRollingEvent) {
            // Clearing the flag here makes one request cause exactly one roll, not a roll on every
            // later event.
            mCallLogsDataHolder.setIsRollbackNeeded(false);
        }
        return isRollingEvent;
    }
}
