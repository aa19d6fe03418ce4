/*
 * Wraps FirebaseJobDispatcher to queue the two kinds of send job that EventReportSenderService
 * runs. The jobs are tagged with the new and failed status values, which the sender uses to choose
 * which rows to read. Both jobs run once, are kept across reboots and replace any pending job with
 * the same tag, so repeated calls leave at most one queued job per tag.
 */
package com.elrorel.booyah.analytics.dispatcher;

import android.content.Context;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

public class JobScheduler {

    /**
     * Delay in seconds before the new-events job may run.
     */
    public static final int SCHEDULE_LATER = 60;
    /**
     * Passing 0 selects Trigger.NOW instead of an execution window.
     */
    public static final int SCHEDULE_NOW = 0;
    private static final int SCHEDULE_WINDOW_DIFF = 30;

    private FirebaseJobDispatcher mJobDispatcher;

    public JobScheduler(Context context) {

        mJobDispatcher = new FirebaseJobDispatcher(
                new GooglePlayDriver(context));
    }

    public void scheduleFailedEventsSending() {
        Job.Builder builder = mJobDispatcher.newJobBuilder();

        builder.setTag(ReportTableContract.FAILED_EVENT)
                .setRecurring(false)
                .setLifetime(Lifetime.FOREVER)
                .setService(EventReportSenderService.class)
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setTrigger(Trigger.NOW);

        // Failed events are retried only on an unmetered network, with exponential backoff when
        // the job asks to be rescheduled.
        builder.setConstraints(Constraint.ON_UNMETERED_NETWORK);

        mJobDispatcher.schedule(builder.build());
    }

    public void scheduleNewEventsSending(int schedulingTime) {

        Job.Builder builder = mJobDispatcher.newJobBuilder();

        builder.setTag(ReportTableContract.NEW_EVENT)
                .setRecurring(false)
                .setLifetime(Lifetime.FOREVER)
                .setService(EventReportSenderService.class)
                .setReplaceCurrent(true);

        if (schedulingTime == SCHEDULE_NOW) {
            builder.setTrigger(Trigger.NOW);
        } else {
            // Window start and end are in seconds, so 60 gives a window of 60 to 90.
            builder.setTrigger(Trigger.executionWindow(schedulingTime, (schedulingTime + SCHEDULE_WINDOW_DIFF)));
        }
        mJobDispatcher.schedule(builder.build());
    }

}
