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

        // Each tag keeps its own future so stopping the job can cancel both kinds.
        if (params.getTag().equals("new")) {
            mNewEventsCallableFuture = submitJob(params);
        } else {
            mFailedEventsCallableFuture = submitJob(params);
        }

        // Returning false tells the dispatcher no work is outstanding, while the callable keeps
        // running on the pool.
        return false;
    }

    private Future<Response<SingleEventReport.ReportResponse>> submitJob(JobParameters params) {
        return BooyahApplication.pool().submit(new EventReportSenderCallable(getApplicationContext(), this, params));
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // return false no need to reschedule an task
        if (mNewEventsCallableFuture != null) {
            // cancel(false) never interrupts a send already running; it only prevents one not yet
            // started.
            mNewEventsCallableFuture.cancel(false);
        }

        if (mFailedEventsCallableFuture != null) {
            mFailedEventsCallableFuture.cancel(false);
        }
        return false;
    }

}
