/*
 * Runs one send job on a worker thread. It reads every stored event whose status equals the job's
 * tag and marks them pending, joins their JSON into one batch body, gzips it and posts it through
 * EventCollector. The server's answer decides whether those rows are deleted or marked failed. It
 * also decides whether a failed-events job is scheduled or this same job must be retried. Whatever
 * the outcome, the listener is told the job ended and the database is closed. The listener is held
 * weakly, so the queued task does not keep the service reachable; if the service has been
 * collected, no finish is reported.
 */
package com.elrorel.booyah.analytics.dispatcher;

import android.content.Context;
import android.database.Cursor;

import com.firebase.jobdispatcher.JobParameters;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.utils.Logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Response;

public class EventReportSenderCallable implements Callable<Response<SingleEventReport.ReportResponse>> {

    private static final String TAG = EventReportSenderCallable.class.getSimpleName();

    /**
     * Top-level key of the batch body, which gives the shape {"events":[...]}.
     */
    private static final String EVENTS_KEY_FOR_BATCH_REPORT = "events";
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");

    private final Context mApplicationContext;
    private final JobParameters mJobParameters;
    private WeakReference<IEndOfJobListener> mEndOfJobListener;
    private static final int HTTP_SERVER_ERROR_500 = 500;
    private static final int HTTP_CLIENT_ERROR_400 = 400;

    /**
     * Implemented by the job service. Passing needToReschedule as true asks the dispatcher to run
     * the same job again.
     */
    interface IEndOfJobListener {
        void jobFinished(JobParameters params, boolean needToReschedule);
    }

    public EventReportSenderCallable(Context context, IEndOfJobListener endOfJobListener, JobParameters params) {
        // Only the application context is kept, because the callable may still run after the
        // service that created it has gone.
        mApplicationContext = context.getApplicationContext();
        mJobParameters = params;
        mEndOfJobListener = new WeakReference<>(endOfJobListener);
    }

    @Override
    public Response<SingleEventReport.ReportResponse> call() throws Exception {

        // The tag doubles as the status value to read; JobScheduler sets it to either the new or
        // the failed status constant.
        String tag = mJobParameters.getTag();
        Logging.debug(TAG, "Handling job with tag = " + tag);

        Response<SingleEventReport.ReportResponse> response = null;
        EventListResult eventListResult = null;
        boolean needToReschedule = false;
        ReportDb reportDb = null;

        try {
            reportDb = new ReportDb(mApplicationContext, ReportDb.OpenMode.WRITABLE);

            eventListResult = getEvents(reportDb);

            // A null result means no rows had this status, so nothing is sent and the job finishes
            // without rescheduling.
            if (eventListResult != null) {

                Logging.debug(TAG, "sending request to server for " + eventListResult.getJsonArrayString());

                RequestBody body = getZippedRequestBody(eventListResult.getJsonArrayString());

                // This is a synchronous call on the worker thread. Any exception here goes to the
                // catch block with response still null.
                response = EventCollector.get().sendReport(body).execute();

                Logging.debug(TAG, "response = " + response);

                needToReschedule = handleServerResponse(reportDb, eventListResult, response);
                Logging.debug(TAG, "need to reschedule = " + needToReschedule);

            }
        } catch (Exception e) {
            Logging.error(TAG, "exception " + e);
            e.printStackTrace();

            // The rows are already marked pending, so they must still be settled here. With a null
            // response they fall into the failed branch of handleServerResponse.
            if (eventListResult != null) {
                needToReschedule = handleServerResponse(reportDb, eventListResult, response);
            }
        } finally {
            // This runs on success, on failure and when there were no events, so the dispatcher
            // hears the job ended unless the service was collected.
            IEndOfJobListener endOfJobListener = mEndOfJobListener.get();
            if (endOfJobListener != null) {
                Logging.debug(TAG, "Notifying job finished with needToReschedule = " + needToReschedule);
                endOfJobListener.jobFinished(mJobParameters, needToReschedule);
            }
            // reportDb is null only when the constructor threw before the database opened.
            if (reportDb != null) {
                reportDb.close();
            }
        }
        return response;
    }

    /**
     * @return true if the job needs to be rescheduled (a failed-events job that got a server error
     * or no response)
     */
    private boolean handleServerResponse(ReportDb reportDb, EventListResult eventListResult, Response<SingleEventReport.ReportResponse> response) {

        boolean result = false;

        // Any successful HTTP code counts. The rows are deleted even when the body reports some
        // errors, which are only logged.
        if (response != null && response.isSuccess()) {

            SingleEventReport.ReportResponse responseBody = response.body();

            if (responseBody != null && responseBody.getNumOfErrors() > 0) {
                String responseBodyJson = BooyahApplication.gson().toJson(responseBody);
                Logging.error(TAG, "Only partial success sending reports. ResponseBody: " + responseBodyJson);
            }

            Logging.debug(TAG, "handleServerResponse success. Deleting entries ");
            reportDb.deleteEventEntries(eventListResult.getEventIds());
        } else
            if (isClientError(response)) {
            Logging.debug(TAG, "handleServerResponse client error - logging and deleting entries ");
            String msg = buildErrorMessage(eventListResult, response);

            Logging.error(TAG, msg);

            reportDb.deleteEventEntries(eventListResult.getEventIds());
        } else {
            Logging.debug(TAG, "handleServerResponse server error will mark entries failed");
            reportDb.markEventEntriesFailed(eventListResult.getEventIds());
            // A failed new-events job hands its rows to a separate failed-events job. A
            // failed-events job instead returns true, so the dispatcher retries it with its
            // exponential backoff.
            if (mJobParameters.getTag().equals(ReportTableContract.NEW_EVENT)) {
                Logging.debug(TAG, "handleServerResponse scheduling job to deal with failed entries");
                JobScheduler jobScheduler = new JobScheduler(mApplicationContext);
                jobScheduler.scheduleFailedEventsSending();
            } else {
                Logging.debug(TAG, "handleServerResponse will need to retry the same job");
                result = true;
            }
        }
        return result;
    }

    private boolean isClientError(Response<SingleEventReport.ReportResponse> response) {
        // True only for codes 400 through 499, and false when the response is null.
        return response != null && (response.code() >= HTTP_CLIENT_ERROR_400) && (response.code() < HTTP_SERVER_ERROR_500);
    }

    private String buildErrorMessage(EventListResult eventListResult, Response<SingleEventReport.ReportResponse> response) {
        String jsonArrayString = eventListResult.getJsonArrayString();
        StringBuilder builder = new StringBuilder();
        builder.append("Http error: ").append(response.code());
        builder.append(" when sending the following reports. Reports were deleted. ");
        builder.append(jsonArrayString);

        return builder.toString();
    }

    /**
     * Reads the rows and marks them pending in one transaction, so a later job with the same tag
     * does not pick up these rows. Returns null when no rows match. The cursor is closed here
     * after the batch is built.
     */
    private EventListResult getEvents(ReportDb reportDb) {
        EventListResult result = null;

        String tag = mJobParameters.getTag();
        Cursor cursor = reportDb.getEventsAndMarkThemPending(tag);
        int eventsCount = cursor != null ? cursor.getCount() : 0;
        if (eventsCount > 0) {
            result = buildJsonForEvents(cursor);
        }

        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    private EventListResult buildJsonForEvents(Cursor cursor) {

        // ids[i] matches the i-th JSON object in the batch, so the outcome can be applied to
        // exactly the rows that were sent.
        String[] ids = new String[cursor.getCount()];

        int i = 0;
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"").append(EVENTS_KEY_FOR_BATCH_REPORT).append("\"");
        builder.append(":");
        builder.append("[");

        // Each stored JSON string is appended as it is, so stored values must already be valid
        // JSON. For example, rows {"a":1} and {"b":2} give {"events":[{"a":1},{"b":2}]} once the
        // trailing comma is dropped. This method is only called with at least one row, so there is
        // always a comma to drop.
        while (cursor.moveToNext()) {
            String json = cursor.getString(ReportTableContract.COLUMN_EVENT_JSON_INDEX);
            builder.append(json).append(",");

            ids[i++] = cursor.getString(ReportTableContract.COLUMN_ID_INDEX);
        }

        // drop the trailing comma
        builder.setLength(builder.length() - 1);

        builder.append("]}");

        return new EventListResult(builder.toString(), ids);
    }

    /**
     * Compresses the UTF-8 bytes with gzip. The Content-Encoding header in IEventCollectorApi
     * tells the server, while the media type stays JSON.
     */
    private RequestBody getZippedRequestBody(String jsonString) throws IOException {

        Charset charset = Charset.forName("UTF-8");

        byte[] jsonBytes = jsonString.getBytes(charset);

        //Zipping it all
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        OutputStream out = new GZIPOutputStream(baos);

        out.write(jsonBytes);
        out.flush();
        // close() finishes the gzip stream and writes its trailer. Reading baos before this point
        // would give an incomplete archive.
        out.close();

        byte[] zippedBytes = baos.toByteArray();

        return RequestBody.create(JSON_MEDIA_TYPE, zippedBytes);
    }

    /**
     * Pairs the batch body with the row ids it was built from.
     */
    private class EventListResult {
        private final String[] mEventIds;
        private final String mJsonArrayString;

        public EventListResult(String jsonArrayString, String[] eventIds) {
            mJsonArrayString = jsonArrayString;
            mEventIds = eventIds;
        }

        public String getJsonArrayString() {
            return mJsonArrayString;
        }

        public String[] getEventIds() {
            return mEventIds;
        }
    }
}
