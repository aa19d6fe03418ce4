package com.elrorel.booyah.analytics.dispatcher;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.elrorel.booyah.application.BooyahApplication;

import java.util.concurrent.Future;

import retrofit2.Response;

public class EventReportSenderService extends JobService implements EventReportSenderCallable.IEndOfJobListener {

    private static final String TAG = EventReportSenderService.class.getSimpleName();

    private Future<Response<SingleEventReport.ReportResponse>> mNewEventsCallableFuture;
    private Future<Response<SingleEventReport.ReportResponse>> mFailedEventsCallableFuture;

    @Override
    public boolean onStartJob(final JobParameters params) {

        // Each tag keeps its own future so stopping a job cancels only its own kind.
        if (params.getTag().equals(ReportTableContract.NEW_EVENT)) {
            mNewEventsCallableFuture = submitJob(params);
        } else {
            mFailedEventsCallableFuture = submitJob(params);
        }

        // The work continues on the pool, and the callable reports jobFinished itself.
        return true;
    }

    private Future<Response<SingleEventReport.ReportResponse>> submitJob(JobParameters params) {
        return BooyahApplication.pool().submit(new EventReportSenderCallable(getApplicationContext(), this, params));
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // return false no need to reschedule an task
        boolean newEvents = params.getTag().equals(ReportTableContract.NEW_EVENT);
        if (newEvents && mNewEventsCallableFuture != null) {
            // cancel(false) never interrupts a send already running; it only prevents one not yet
            // started.
            mNewEventsCallableFuture.cancel(false);
        }

        if (!newEvents && mFailedEventsCallableFuture != null) {
            mFailedEventsCallableFuture.cancel(false);
        }
        return false;
    }

}
