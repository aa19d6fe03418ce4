/*
 * Takes analytics events delivered as intents and handles them one at a time on the IntentService
 * worker thread. Each event is stored in the local report database with status new, and the
 * service then decides whether a send job is due. submit() is the entry point: onHandleIntent
 * unpacks the name and JSON and passes them to submitReport. The database and the scheduler are
 * created lazily on first use, and onDestroy releases them.
 */
package com.elrorel.booyah.analytics.dispatcher;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elrorel.booyah.utils.Logging;

/**
 * Service that is designed to take all the report events and put it on the local DB until it's
 * sent by the job scheduler
 */
public class EventReportLoggerService extends IntentService {

    private static final String TAG = EventReportLoggerService.class.getSimpleName();

    private static final String ACTION_SUBMIT_REPORT = "ACTION_SUBMIT_REPORT";

    private static final String EXTRA_KEY_REPORT_JSON = "KEY_REPORT_JSON";

    private static final String EXTRA_KEY_EVENT_NAME = "EXTRA_KEY_EVENT_NAME";

    /**
     * Once more than this many events are waiting with status new, sending is scheduled
     * immediately instead of in the delayed window.
     */
    private static final int MAXIMUM_NEW_EVENTS = 100;
    /**
     * Whenever more than this many rows are marked failed, a failed-events send job is scheduled
     * after the insert.
     */
    private static final int MAXIMUM_FAILED_EVENTS_BEFORE_RESCHEDULING = 100;

    private ReportDb mReportDb;

    private JobScheduler mJobScheduler;

    public EventReportLoggerService() {
        super(TAG);
    }

    /**
     * Package-private entry point. The work runs later on the service's worker thread, so this
     * returns before the event is stored.
     */
    static void submit(Context context, String eventName, String eventData) {

        Intent intent = new Intent(context, EventReportLoggerService.class);
        intent.setAction(ACTION_SUBMIT_REPORT);
        intent.putExtra(EXTRA_KEY_EVENT_NAME, eventName);
        intent.putExtra(EXTRA_KEY_REPORT_JSON, eventData);

        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored, and so is any action other than ACTION_SUBMIT_REPORT.
        if (intent != null) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            if (ACTION_SUBMIT_REPORT.equals(action)) {
                String reportJson = extras.getString(EXTRA_KEY_REPORT_JSON);
                String eventName = extras.getString(EXTRA_KEY_EVENT_NAME);
                submitReport(reportJson, eventName);
            }
        }

    }

    private void submitReport(String json, String eventName) {

        JobScheduler jobScheduler = getJobScheduler();

        ReportDb reportDb = getReportDb();

        // insertNewEvent returns the number of rows with status new after the insert, or 0 if the
        // insert transaction threw.
        long newEventsCount = reportDb.insertNewEvent(eventName, json);

        // A count of 1 means this is the only waiting new event, so a delayed job is scheduled.
        // Counts 2 to 100 rely on that job, 101 triggers an immediate send, and 0 schedules
        // nothing.
        if (newEventsCount == 1) {
            Logging.debug(TAG, "Scheduling new events for later");
            jobScheduler.scheduleNewEventsSending(JobScheduler.SCHEDULE_LATER);
        } else if (newEventsCount > MAXIMUM_NEW_EVENTS) {
            Logging.debug(TAG, "Scheduling new events now");
            jobScheduler.scheduleNewEventsSending(JobScheduler.SCHEDULE_NOW);
        }

        long failedEventsCount = reportDb.getFailedEventsCount();
        String msg = "newEVentsCount " + newEventsCount + ", failedEventsCount = " + failedEventsCount;
        Logging.debug(TAG, msg);
        // This check runs after every insert. setReplaceCurrent in JobScheduler keeps only one
        // failed-events job queued.
        if (failedEventsCount > MAXIMUM_FAILED_EVENTS_BEFORE_RESCHEDULING) {
            jobScheduler.scheduleFailedEventsSending();
        }
    }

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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing here matches the lazy open in getReportDb. Setting the field to null lets a
        // later intent on a restarted instance open the database again.
        if (mReportDb != null) {
            mReportDb.close();
            mReportDb = null;
        }

        mJobScheduler = null;
    }
}
