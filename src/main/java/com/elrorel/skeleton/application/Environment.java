package com.elrorel.skeleton.application;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import okio.Okio;

/**
 * Controls the release environment
 *
 */
public class Environment {

    public static final String DEFAULT_LOGS_DIRECTORY = "logs";
    public static final String DEFAULT_LOG_FILE_NAME = "rounds.log";

    /**
     * Gson fills these fields from the resource JSON. Keys missing from it stay null until init()
     * applies the defaults.
     */
    @SerializedName("logsDirectory")
    private String mLogsDirectory;
    @SerializedName("logFileName")
    private String mLogFileName;

    @SerializedName("analyticsReportingEndpoint")
    private URL mAnalyticsReportingEndpoint;

    /**
     * Resolves under the app files directory, so it needs init() and the FileSystem that
     * SkeletonApplication creates in onCreate.
     */
    public File logFile() {
        return SkeletonApplication.files().getFile(mLogsDirectory, mLogFileName);
    }
    /**
     * Override to set default logs directory.
     */
    public String getLogsDirectory() {
        return DEFAULT_LOGS_DIRECTORY;
    }
    /**
     * Override to set default log file.
     */
    public String getLogFileName() {
        return DEFAULT_LOG_FILE_NAME;
    }

    /**
     * Fills only null fields, so values from JSON win over the overridable defaults.
     */
    public void init() {
        if(mLogsDirectory == null) {
            mLogsDirectory = getLogsDirectory();
        }
        if(mLogFileName == null) {
            mLogFileName = getLogFileName();
        }
    }

    /**
     * @return the url of the analytic reporting end point.
     */
    public URL analyticsReportingEndpoint() {
        return mAnalyticsReportingEndpoint;
    }

    /**
     * Load specific environment variables from a resource file. The resource file should be parsable using
     * GSON. If by any chance one of the default values is not specified, the default value will be
     * set.
     */
    static Environment load(Context context, int resId) throws IOException {
        return load(context, resId, Environment.class);
    }
    static Environment load(Context context, int resId, Class<? extends Environment> environmentClass) throws IOException {
        InputStream inputStream = context.getResources().openRawResource(resId);
        // Reads the stream to its end, whatever available() reports.
        byte[] buffer = Okio.buffer(Okio.source(inputStream)).readByteArray();
        inputStream.close();
        String jsonString = new String(buffer, "UTF-8");
        // A subclass passed as environmentClass can add its own serialized fields; init() then
        // applies its overridden defaults.
        Environment environment = SkeletonApplication.gson().fromJson(jsonString, environmentClass);
        environment.init();
        return environment;
    }
}
