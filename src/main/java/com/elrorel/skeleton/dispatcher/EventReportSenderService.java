package com.elrorel.skeleton.dispatcher;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.elrorel.skeleton.application.SkeletonApplication;

import java.util.concurrent.Future;

import retrofit2.Response;

/**
 * A {@link JobService} subclass that sends the stored event reports
 * from the Firebase Job scheduler.
 */
public class EventReportSenderService extends JobService implements EventReportSenderCallable.IEndOfJobListener {

    private static final String TAG = EventReportSenderService.class.getSimpleName();

    /**
     * One future per tag, so a new-events job and a failed-events job can run together. A second
     * job with the same tag overwrites its field.
     */
    private Future<Response<ReportResponse>> mNewEventsCallableFuture;
    private Future<Response<ReportResponse>> mFailedEventsCallableFuture;

    /**
     * Override this method with the callback logic for your Job. The job logic runs on the
     * app's main thread, so it's important to do any work in a background thread (or asynchronously).
     * Return true if there is continuing work to be done in a background thread, or false to indicate that you're done.
     * <p>
     * If you return <code>true</code> from this method, you <em>must</em> call {@link #jobFinished(JobParameters, boolean)}
     * to notify the job manager that you're done.
     *
     * @return <code>true</code> if there is more work remaining in the worker thread, <code>false</code> if the job is complete.
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // Any tag other than "new" is treated as the failed-events job.
        boolean newEventsSending = jobParameters.getTag().equals(ReportTableContract.NEW_EVENT);
        if (newEventsSending) {
            mNewEventsCallableFuture = submitJob(jobParameters);
        } else {
            mFailedEventsCallableFuture = submitJob(jobParameters);
        }
        // Always true: the work continues on the executor, and the callable reports jobFinished
        // itself.
        return true;
    }

    /**
     * Submits the sending of the events for the given job to the background executor.
     *
     * @return
     *          a {@link Future} for the scheduled job
     */
    private Future<Response<ReportResponse>> submitJob(JobParameters jobParameters) {
        // The service is the listener, but the callable only holds it weakly.
        return SkeletonApplication.concurrency()
                .submit(new EventReportSenderCallable(getApplicationContext(), this, jobParameters));
    }

    /**
     * Called when the scheduling engine has decided to interrupt the execution of a running job, most likely because the
     * runtime constraints associated with the job are no longer satisfied.
     * On some platforms, the scheduling engine may allow you a grace period in which you can finish up your work before it
     * forcibly shuts down the Job. If you wish to take advantage of the grace period, return true from this method.
     * You should ensure you call {@link #jobFinished(JobParameters, boolean)} once you're done cleaning up.
     * <p>
     * If you don't need the work to be rescheduled then you don't need to call {@link #jobFinished(JobParameters, boolean)},
     * but it is considered best practice to do so.
     *
     * @return <code>true</code> if you've got a retry strategy to invoke, <code>false</code> if the job should be dropped.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // cancel(false) does not interrupt a request that is already running. Such a callable
        // still updates the database and may call jobFinished. Only the stopped job's future is
        // cancelled.
        boolean newEventsSending = jobParameters.getTag().equals(ReportTableContract.NEW_EVENT);
        if (newEventsSending && mNewEventsCallableFuture != null) {
            mNewEventsCallableFuture.cancel(false);
        }

        if (!newEventsSending && mFailedEventsCallableFuture != null) {
            mFailedEventsCallableFuture.cancel(false);
        }

        // we should not reschedule any job as there are only two types of jobs that could be running
        // new or failed events. Jobs get scheduled again when new events get added
        return false;
    }
}
