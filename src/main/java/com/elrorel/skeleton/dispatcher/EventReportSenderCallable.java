/*
 * Sends one batch of stored event reports to the collector for a single scheduled job and records
 * the outcome in the local database. call() opens the database, takes every row whose status
 * equals the job tag and marks them pending, then joins their JSON into one "events" array. It
 * gzips the array, posts it through a shared Retrofit client, and sorts the reply into delete,
 * mark failed or retry. The job's listener is always told whether to reschedule, and the database
 * is then closed.
 */
package com.elrorel.skeleton.dispatcher;

import android.content.Context;
import android.database.Cursor;

import com.firebase.jobdispatcher.JobParameters;
import com.elrorel.skeleton.application.Logging;
import com.elrorel.skeleton.application.SkeletonApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Returns the HTTP response, or null when there were no rows to send or the request threw before a
 * response arrived.
 */
public class EventReportSenderCallable implements Callable<Response<ReportResponse>> {

    private static final String TAG = EventReportSenderCallable.class.getSimpleName();
    private static final String EVENTS_KEY_FOR_BATCH_REPORT = "events";

    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");
    private static final int HTTP_CLIENT_ERROR_400 = 400;
    private static final int HTTP_SERVER_ERROR_500 = 500;

    /**
     * Static, so every instance shares one Retrofit client; it is built on first use by
     * getEventCollector().
     */
    private static IEventCollectorApi sEventCollector;

    private final Context mApplicationContext;
    private final JobParameters mJobParameters;
    /**
     * Held weakly so a pending callable does not keep the service alive; if it has been collected,
     * jobFinished is not called.
     */
    private WeakReference<IEndOfJobListener> mEndOfJobListener;

    public EventReportSenderCallable(Context context, IEndOfJobListener iEndOfJobListener, JobParameters jobParameters) {
        // Keeps the application context rather than the passed context, since the callable
        // outlives the job callback.
        mApplicationContext = context.getApplicationContext();
        mJobParameters = jobParameters;
        mEndOfJobListener = new WeakReference<>(iEndOfJobListener);
    }

    @Override
    public Response<ReportResponse> call() throws Exception {
        // The tag doubles as the status of the rows to fetch: "new" or "failed".
        String jobTag = mJobParameters.getTag();
        Logging.debug(TAG, "Handling job with tag = " + jobTag);
        boolean needToReschedule = false;
        ReportDb reportDb = null;
        EventListResult eventListResult = null;
        Response<ReportResponse> response = null;
        try {
            reportDb = new ReportDb(mApplicationContext, ReportDb.OpenMode.WRITABLE);
            eventListResult = getEvents(reportDb);
            // A null result means no rows had that status, so no request is made and
            // needToReschedule stays false.
            if (eventListResult != null) {
                Logging.debug(TAG, "sending request to server for " + eventListResult.mJsonArrayString);
                RequestBody requestBody = getZippedRequestBody(eventListResult.mJsonArrayString);
                response = getEventCollector().sendReport(requestBody).execute();
                Logging.debug(TAG, "response = " + response);
                needToReschedule = handleServerResponse(reportDb, eventListResult, response);
                Logging.debug(TAG, "need to reschedule = " + needToReschedule);
            }
        } catch (Exception e) {
            Logging.error(TAG, "exception " + e);
            e.printStackTrace();
            if (eventListResult != null) {
                needToReschedule = handleServerResponse(reportDb, eventListResult, response);
            }
        } finally {
            // Runs on every path, so the dispatcher hears the outcome even when nothing was sent
            // or an exception was thrown.
            IEndOfJobListener endOfJobListener = mEndOfJobListener.get();
            if (endOfJobListener != null) {
                Logging.debug(TAG, "Notifying job finished with needToReschedule = " + needToReschedule);
                endOfJobListener.jobFinished(mJobParameters, needToReschedule);
            }
            if (reportDb != null) {
                reportDb.close();
            }
        }
        return response;
    }

    /**
     * Chooses among three outcomes: 2xx deletes the rows, 4xx logs and deletes them, and anything
     * else (including a null response) marks them failed. Returns true only when a failed-events
     * job failed again.
     */
    private boolean handleServerResponse(ReportDb reportDb, EventListResult eventListResult, Response<ReportResponse> response) {
        boolean needToReschedule = false;

        // if the response was successful it might still have some problems. If that is the case
        // then we should log an error and delete the events anyway
        if ((response != null) && (response.isSuccessful())){
            ReportResponse reportResponse = response.body();
            // A 2xx body can still list per-event errors; they are only logged, and the rows are
            // deleted anyway.
            if ((reportResponse != null) && (reportResponse.getNumOfErrors() > 0)) {
                String jsonResponse = SkeletonApplication.gson().toJson(reportResponse);
                Logging.error(TAG, "Only partial success sending reports. ResponseBody: " + jsonResponse);
            }
            // if response was successful then deleting the event.
            Logging.debug(TAG, "handleServerResponse success. Deleting entries ");
            reportDb.deleteEventEntries(eventListResult.mEventIds);
        }
        // if there was a client error then we will deleting the events from report db and log a error
        else if (isClientError(response)) {
            // A 4xx response deletes the batch instead of retrying it, so the same body is not
            // sent again.
            Logging.debug(TAG, "handleServerResponse client error - logging and deleting entries ");
            String errorMsg = buildErrorMessage(eventListResult, response);
            Logging.error(TAG, errorMsg);
            reportDb.deleteEventEntries(eventListResult.mEventIds);
        }

        // if there was other errors then marking the events as failed.
        else {
            // Reached for 5xx, 1xx, 3xx and a null response.
            Logging.debug(TAG, "handleServerResponse server error will mark entries failed");
            reportDb.markEventEntriesFailed(eventListResult.mEventIds);
            boolean tagIsNew = mJobParameters.getTag().equals(ReportTableContract.NEW_EVENT);
            // The job has been submitted with the tag "new" it is best to schedule a new job to handle
            // this failed request
            if (tagIsNew) {
                Logging.debug(TAG, "handleServerResponse scheduling job to deal with failed entries");
                // A new-events job hands its failures to a separate failed-events job, which
                // replaces any that is already queued.
                JobScheduler jobScheduler = new JobScheduler(mApplicationContext);
                jobScheduler.scheduleFailedEventsSending();
            }

            // if this is a failed events job then there is no point in scheduling a new job,
            // so we need to tell the service to reschedule the same job again
            else {
                Logging.debug(TAG, "handleServerResponse will need to retry the same job");
                // For a failed-events job, returning true asks the dispatcher to rerun this same
                // job under its exponential retry strategy.
                needToReschedule = true;
            }

        }
        return needToReschedule;
    }

    private boolean isClientError(Response<ReportResponse> response) {
        // Covers 400 to 499 only: 404 gives true; 500 and a null response give false.
        return  (response != null) && (response.code() >= HTTP_CLIENT_ERROR_400) && (response.code() < HTTP_SERVER_ERROR_500);
    }

    private String buildErrorMessage(EventListResult eventListResult, Response<ReportResponse> response) {
        StringBuilder errMsg = new StringBuilder();
        errMsg.append("Http error: ").append(response.code()).
                append(" when sending the following reports. Reports were deleted. ").
                append(eventListResult.mJsonArrayString);
        return errMsg.toString();
    }


    /**
     * Get the events from the DB and update their status to pending
     *
     * @param reportDb
     *              the open database
     *
     * @return
     *              a processed events list
     */
    private EventListResult getEvents(ReportDb reportDb) {
        EventListResult eventListResult = null;
        // The tags represent the status of the event!
        String status = mJobParameters.getTag();
        // Rows are switched to pending in the same transaction as the query, so a second job
        // cannot pick them up again.
        Cursor cursor = reportDb.getEventsAndMarkThemPending(status);
        int numOfNewEvents = 0;
        if (cursor != null) {
             numOfNewEvents = cursor.getCount();
        }
        // With zero rows buildJsonForEvents is skipped; it needs at least one row to strip a
        // trailing comma.
        if (numOfNewEvents > 0) {
            eventListResult = buildJsonForEvents(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return eventListResult;
    }

    /**
     * Requires a cursor with at least one row. With two rows holding {"a":1} and {"b":2} it yields
     * {"events":[{"a":1},{"b":2}]}, and the ids are stored in the same order.
     */
    private EventListResult buildJsonForEvents(Cursor cursor) {
        String[] eventIds = new String[cursor.getCount()];
        int index = 0;
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"").append(EVENTS_KEY_FOR_BATCH_REPORT).append("\"").append(":[");
        while (cursor.moveToNext()) {
            String eventJSON = cursor.getString(ReportTableContract.COLUMN_EVENT_JSON_INDEX);
            builder.append(eventJSON).append(",");
            // Stored JSON is appended verbatim, so each row must already hold a valid JSON value.
            eventIds[index++] = cursor.getString(ReportTableContract.COLUMN_ID_INDEX);
        }

        // remove comma
        builder.setLength(builder.length()-1);

        // The comma left after the last event has just been removed, so the array closes cleanly.
        builder.append("]}");
        return new EventListResult(builder.toString(), eventIds);
    }

    private RequestBody getZippedRequestBody(final String jsonString) throws IOException {
        Charset UTF8 = Charset.forName("UTF-8");
        byte[] originalData = jsonString.getBytes(UTF8);

        ByteArrayOutputStream zippedStream = new ByteArrayOutputStream();
        OutputStream zipper = new GZIPOutputStream(zippedStream);
        zipper.write(originalData);
        zipper.flush();
        // close() writes the gzip trailer; toByteArray must come after it, or the compressed data
        // is incomplete.
        zipper.close();

        byte[] zippedData = zippedStream.toByteArray();
        // The type stays application/json; the Content-Encoding: gzip header on the interface
        // tells the server the body is compressed.
        return RequestBody.create(JSON_MEDIA_TYPE, zippedData);
    }

    /**
     * Builds the client once. Retrofit needs a base URL ending in "/", so a missing slash is
     * appended. A null endpoint throws IllegalStateException, which call() catches, and the batch
     * is then marked failed.
     */
    private synchronized IEventCollectorApi getEventCollector() {

        if (sEventCollector == null) {
            URL endPoint = SkeletonApplication.environment().analyticsReportingEndpoint();
            if (endPoint != null) {
                String endpointUrl = endPoint.toString();
                if (!endpointUrl.endsWith("/")) {
                    endpointUrl += "/";
                }
                sEventCollector = new Retrofit.Builder().
                        baseUrl(endpointUrl).
                        addConverterFactory(GsonConverterFactory.create()).
                        build().
                        create(IEventCollectorApi.class);
            } else {
                throw new IllegalStateException("analytics report dispatcher can't be initiated as the endpoint url isn't defined");

            }
        }
        return sEventCollector;
    }


    /**
     * Pairs the request body with the row ids it was built from, so the outcome is applied to
     * exactly those rows.
     */
    private final class EventListResult {
        public EventListResult(String jsonArrayString, String[] eventIds) {
            mJsonArrayString = jsonArrayString;
            mEventIds = eventIds;
        }
        final String mJsonArrayString;
        final String[] mEventIds;
    }

    /**
     * Implemented by the job service so it can pass the reschedule decision back to the
     * dispatcher.
     */
    interface IEndOfJobListener {
        void jobFinished(JobParameters jobParameters, boolean needToReschedule);
    }
}
