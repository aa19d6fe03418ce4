package com.elrorel.booyah.calllogs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.balancingserver.MibevoServerAddress;
import com.elrorel.booyah.utils.Logging;
import com.elrorel.booyah.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.util.Calendar;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;
import okio.Source;

/**
 *
 * This service is responsible of handling the sending of dialing logs to the server
 */
public class LogsSendingService extends IntentService {

    private static final String TEMP_DIR = "compression_temp" ;
    private File mCompressionTempDir;
    private static final String ACTION_SEND_UNSENT_CALL_LOG = "SEND_UNSENT_LOGS";
    private static final String ACTION_SEND_CALL_LOG = "SEND_LOG";
    private URL mCallLogEndPoint;
    private String mDefaultLogFileName;
    private String mLogsFileDir;
    private String mDeviceId;
    private CallLogsDataHolder mDataHolder;
    private CallLogsNetworkingClient mCommClient;
    private static final String TAG = LogsSendingService.class.getSimpleName();

    /**
     * Constructor
     */
    public LogsSendingService() {
        super("LogsSendingService");
    }

    /**
     * Queues for upload of the dialing log to the server
     * @param context
     * @param conferenceId id of the conference that the logs were generated in
     * @param errorMsg tag stored in the log meta data
     * @param serverAddress MibevoServerAddress that the recorded call took place with (null is accepted)
     */
    public static void askToSendLogs (Context context, String conferenceId, String errorMsg, MibevoServerAddress serverAddress) {
        // A null address is recorded as a fixed placeholder string, so the meta data always
        // carries a server value.
        String serverAddressString = serverAddress == null ? "no_media_Server" : serverAddress.toString();
        CallLogMeta callLogMeta = new CallLogMeta(conferenceId, errorMsg, serverAddressString);
        Intent sendLogMessageIntent = createSendLogIntent(context);
        callLogMeta.serializeToIntent(sendLogMessageIntent);
        context.startService(sendLogMessageIntent);
    }

    /**
     * Used in order to trigger the logs service to check for the existence of dangling logs
     * and send the remains to the server.
     * @param context
     */

    public static void askToSendDanglingLogs (Context context) {
        Intent sendLogMessageIntent = createSendLogIntent(context);
        // This replaces the send-log action that createSendLogIntent set.
        sendLogMessageIntent.setAction(ACTION_SEND_UNSENT_CALL_LOG);
        context.startService(sendLogMessageIntent);
    }

    private static Intent createSendLogIntent (Context context) {
        Intent metaDataIntent = new Intent(context, LogsSendingService.class);
        metaDataIntent.setAction(ACTION_SEND_CALL_LOG);
        return metaDataIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDataHolder = new CallLogsDataHolder(this);
        BooyahApplication application = (BooyahApplication)getApplication();
        mCallLogEndPoint = BooyahApplication.environment().callsLogSendingEndpoint();
        mDefaultLogFileName = BooyahApplication.environment().callsLogFile().getName();
        mLogsFileDir = BooyahApplication.environment().callsLogFile().getParentFile().getPath();
        mDeviceId = BooyahApplication.deviceId();
        mCommClient = new CallLogsNetworkingClient(this, mCallLogEndPoint, mDeviceId, application.getAppName());
        mCompressionTempDir = getAppFile(TEMP_DIR);
    }

    private File getAppFile (String file) {
        return BooyahApplication.files().getFile(file);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        if (ACTION_SEND_CALL_LOG.equals(intent.getAction())) {
            CallLogMeta metaData = CallLogMeta.deserializeFromIntent(intent);
            if (metaData != null) {
                handleCurrentLogSending (metaData, BooyahApplication.environment().logFile());
                // Older rolled files are sent by a separate queued intent, which runs after this
                // one because IntentService handles intents one at a time.
                askToSendDanglingLogs(LogsSendingService.this);
            } else {
                Logging.error(TAG, "could get file meta data for sending to server!");
            }
        } else if (ACTION_SEND_UNSENT_CALL_LOG.equals(intent.getAction())) {
            sendAllDanglingLogs();
        }
    }

    // Here we handle the single file that triggered this sending process.
    // If sending this current file goes bad, we keep its meta data so it could be sent later on.
    private void handleCurrentLogSending (CallLogMeta metaData, File logFile) {
        // Safety measures. we'll store the current meta data in the persistence if we couldn't send it.
        Exception err = zipAndSendLog(metaData, logFile);
        // The failed-attempt flag reflects only the latest send. On failure the meta data is kept
        // in the holder so the log can be sent later.
        if (err == null) {
            mDataHolder.setDidHaveFailedAttempt(false);
        } else {
            mDataHolder.setDidHaveFailedAttempt(true);
            mDataHolder.putMetaData(metaData);
        }

        // This is set whether or not the send succeeded. CallLogsRollingTriggerPolicy reads it and
        // triggers one rollover of the active log.
        mDataHolder.setIsRollbackNeeded(true);
    }

    /**
     * Returns null on success, otherwise the exception from compression or upload. Failures are
     * logged and returned, never thrown.
     */
    private Exception zipAndSendLog(CallLogMeta metaData, File logFile) {

        Exception error = null;

        try {
            File compressedFile = compressLogsIntoTempDir(logFile);
            mCommClient.sendCallLog(metaData, compressedFile);
        } catch (Exception e) {
            Logging.error(TAG, e);
            error = e;
        }

        return error;
    }

    // This part of code is responsible of going through all of the rolling's files and trying to send them individually.
    private void sendAllDanglingLogs() {

        // Only files in the call log's directory whose names contain this marker are candidates.
        File[] previousLogs = new File(mLogsFileDir).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.contains(CallLogsRollingPolicy.SUFFIX);
            }
        });

        if (previousLogs != null) {
            for (File previousLog : previousLogs) {
                // Files from an earlier day are deleted unsent. Today's files are deleted only
                // after a successful send, so failures are retried on the next pass. Files whose
                // name yields no meta data are left in place.
                if (isLogStillValid(previousLog)) {
                    CallLogMeta currentMeta = CallLogMeta.fromFileName(previousLog.getName());
                    if (currentMeta != null) {
                        Exception sendError = zipAndSendLog(currentMeta, previousLog);
                        if (sendError == null) {
                            // i.e. it was able to be sent
                            previousLog.delete();
                        }
                    }
                } else {
                    previousLog.delete();
                }
            }
        }
    }

    /**
     * True only when the file was last modified on the current calendar day in the default time
     * zone. For example, a file written at 23:59 is stale one minute later.
     */
    private boolean isLogStillValid(File logFile) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(logFile.lastModified());
        int yearOfLogFile = calendar.get(Calendar.YEAR);
        int dayOfLogFile = calendar.get(Calendar.DAY_OF_YEAR);
        calendar.setTimeInMillis(System.currentTimeMillis());
        int yearOfToday = calendar.get(Calendar.YEAR);
        int dayOfToday = calendar.get(Calendar.DAY_OF_YEAR);

        return yearOfLogFile == yearOfToday && dayOfLogFile == dayOfToday;
    }

    /**
     * Leaves an empty temp directory. It removes an earlier directory tree, or a plain file
     * holding the name, and then recreates the directory.
     */
    private void cleanTempDir() {
        if (mCompressionTempDir.exists()) {
            if (mCompressionTempDir.isDirectory()) {
                Utils.recursiveDelete(mCompressionTempDir, true);
            } else {
                mCompressionTempDir.delete();
            }
        }

        mCompressionTempDir.mkdirs();
    }

    /**
     * Every call reuses the same file name in a freshly emptied temp directory, so at most one
     * compressed file exists. If the log file is missing, the returned file was never created.
     */
    private File compressLogsIntoTempDir(File logFile) throws IOException {
        File destination;

        cleanTempDir();

        destination = new File(mCompressionTempDir, mDefaultLogFileName);

        if (logFile.exists()) {
            try {
                Source source = Okio.source(logFile);
                // Gzip-compresses the log into the temp file. Closing the buffered sink completes
                // the gzip stream.
                BufferedSink buffer = Okio.buffer(new GzipSink(Okio.sink(destination)));
                buffer.writeAll(source);
                buffer.flush();
                buffer.close();
                source.close();
            } catch (IOException ioe) {
                throw ioe;
            } catch (Exception e) {
                // Other exceptions are wrapped, so callers only see IOException.
                throw new IOException (e.getMessage(), e);
            }
        }

        return destination;
    }

}
