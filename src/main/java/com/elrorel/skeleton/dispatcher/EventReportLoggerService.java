package com.elrorel.skeleton.dispatcher;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elrorel.skeleton.application.Logging;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class EventReportLoggerService extends IntentService {

    /**
     * Also names the worker thread, because the constructor passes it to IntentService.
     */
    private static final String TAG = EventReportLoggerService.class.getSimpleName();
    /**
     * A constant saved in the intent when it is used to submit the report
     */
    private static final String ACTION_SUBMIT_REPORT = "ACTION_SUBMIT_REPORT";
    /**
     * A {@link String} constant saved in the intent when it is used to submit the report
     */
    private static final String EXTRA_KEY_EVENT_NAME = "EXTRA_KEY_EVENT_NAME";
    /**
     * A {@link String} constant saved in the intent when it is used to submit the report
     */
    private static final String EXTRA_KEY_REPORT_JSON = "KEY_REPORT_JSON";

    /**
     * When more rows than this are in the "new" state, each submission reschedules sending to run
     * immediately.
     */
    private static final int MAXIMUM_NEW_EVENTS = 100;
    /**
     * When more rows than this are in the "failed" state, each submission schedules a
     * failed-events job.
     */
    private static final int MAXIMUM_FAILED_EVENTS_BEFORE_RESCHEDULING = 100;

    private ReportDb mReportDb;
    private JobScheduler mJobScheduler;

    /**
     * Submit an event report to the dispatcher package.
     * The event is stored in a local SQL DB until it is sent.
     *
     * @param eventName the name of the event
     * @param json the event in json form
     */
    public static void submit(Context context, String eventName, String json) {
        // IntentService handles queued intents one at a time on its worker thread, so inserts from
        // concurrent submit() calls run in sequence.
        Intent intent = new Intent(context, EventReportLoggerService.class);
        intent.setAction(ACTION_SUBMIT_REPORT);
        intent.putExtra(EXTRA_KEY_EVENT_NAME, eventName);
        intent.putExtra(EXTRA_KEY_REPORT_JSON, json);
        context.startService(intent);
    }

    public EventReportLoggerService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Bundle extras = intent.getExtras();
            if (ACTION_SUBMIT_REPORT.equals(action)) {
                // Both keys are only read back here, so submit() and this method must use the same
                // constants.
                String eventJson = extras.getString(EXTRA_KEY_REPORT_JSON);
                String eventName = extras.getString(EXTRA_KEY_EVENT_NAME);

                submitReport(eventJson, eventName);
            }
        }
    }

    private void submitReport(String eventJson, String eventName) {
        final JobScheduler jobScheduler = getJobScheduler();
        final ReportDb reportDb = getReportDb();
        // This is the count of "new" rows including this one, or 0 if the insert transaction
        // threw. With 0, no new-events job is scheduled.
        final long newEventsCount = reportDb.insertNewEvent(eventName, eventJson);
        // if there has been only one event added then schedule for later to gather some other events
        // this reduces the number of network requests
        if (newEventsCount == 1) {
            Logging.debug(TAG, "Scheduling new events for later");
            jobScheduler.scheduleNewEventsSending(JobScheduler.SCHEDULE_LATER);
        }
        // if there are more than MAXIMUM_NEW_EVENTS then we need to schedule the sending of events immediately
        else if (newEventsCount > MAXIMUM_NEW_EVENTS) {
            Logging.debug(TAG, "Scheduling new events now");
            // This replaces the pending delayed job, since scheduling cancels any job with the
            // same tag. Counts of 2 to 100 keep the job scheduled by the first event.
            jobScheduler.scheduleNewEventsSending(JobScheduler.SCHEDULE_NOW);
        }
        // Checked on every submission, whatever the new-events branch did.
        long failedEventsCount = reportDb.getEventsCountFor(ReportTableContract.FAILED_EVENT);
        Logging.debug(TAG, "newEVentsCount " + newEventsCount + ", failedEventsCount = " + failedEventsCount);
        if (failedEventsCount > MAXIMUM_FAILED_EVENTS_BEFORE_RESCHEDULING) {
            jobScheduler.scheduleFailedEventsSending();
        }
    }

    /**
     * Created lazily and reused across intents until onDestroy closes it.
     */
    private ReportDb getReportDb() {
        if (mReportDb == null) {
            mReportDb = new ReportDb(this, ReportDb.OpenMode.WRITABLE);
        }
        return mReportDb;
    }

    private JobScheduler getJobScheduler() {
        if (mJobScheduler == null) {
            mJobScheduler = new JobScheduler(this);
        }
        return mJobScheduler;
    }

    /**
     * IntentService stops itself once its queue is empty, so the database is closed here and
     * reopened by the next submit.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mReportDb != null) {
            mReportDb.close();
            mReportDb = null;
        }
        mJobScheduler = null;
    }
}
