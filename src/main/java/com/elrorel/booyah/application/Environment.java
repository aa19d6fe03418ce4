/*
 * Loads app configuration from a raw JSON resource into an Environment through Gson, which fills
 * the fields by their names. get reads the resource bytes with Okio, decodes them as UTF-8, parses
 * them and then calls init. init gives the three log file names and the two debug-log email values
 * defaults when the JSON leaves them out. The log file accessors pass the logs directory and the
 * configured name to BooyahApplication.file. Every other accessor returns the parsed value
 * unchanged.
 */
package com.elrorel.booyah.application;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import okio.Okio;

/**
 * Represents a JSON based environment file.
 * Provides all relevant environment configurations, e.g., server addresses, ports, keys, etc.
 */
public class Environment {
    public static final String DEFAULT_APP_LOG_FILE_NAME = "rounds.log";
    public static final String DEFAULT_CALLS_LOG_FILE_NAME = "calls.rounds.log";
    public static final String DEFAULT_MIBEVO_LOG_FILE_NAME = "mibevo.log";
    public static final String DEFAULT_DEBUG_LOGS_SENDTO_EMAIL_ADDRESS = "debug-logs@mail.example";
    public static final String DEFAULT_DEBUG_LOGS_SENDTO_EMAIL_SUBJECT = "Booyah Android Debug Info";
    public static final String LOG_FILES_DIRECTORY = "logs";

    private String debugLogSendToAddress;
    private String debugLogSendToSubject;

    private String appLogFilePath;
    private String callsLogFilePath;
    private String mibevoLogFilePath;

    /**
     * Gson fills these from JSON strings; init gives them no default, so a key missing from the
     * JSON leaves the field null.
     */
    private URL analyticsReportingEndpoint;
    private URL callsLogSendingEndpoint;
    private URL mibevoServerPoolManagerEndpoint;
    private String fallbackMibevoServerHost;
    /**
     * This stays 0 when the JSON omits it, because it is a primitive and init does not default it.
     */
    private int fallbackMibevoServerPort;

    private String parseAppId;
    private String parseClientKey;

    public String debugLogSendToAddress() {
        return debugLogSendToAddress;
    }

    public String debugLogSendToSubject() {
        return debugLogSendToSubject;
    }

    /**
     * With no appLogFilePath in the JSON, this resolves "rounds.log" under the "logs" directory
     * name.
     */
    public File appLogFile() {
        return BooyahApplication.file(LOG_FILES_DIRECTORY, appLogFilePath);
    }

    public File callsLogFile() {
        return BooyahApplication.file(LOG_FILES_DIRECTORY, callsLogFilePath);
    }

    public File mibevoLogFile() {
        return BooyahApplication.file(LOG_FILES_DIRECTORY, mibevoLogFilePath);
    }

    public URL analyticsReportingEndpoint() {
        return analyticsReportingEndpoint;
    }

    public URL callsLogSendingEndpoint() {
        return callsLogSendingEndpoint;
    }

    public URL mibevoServerPoolManagerEndpoint() {
        return mibevoServerPoolManagerEndpoint;
    }

    public String getFallbackMibevoServerHost() {
        return fallbackMibevoServerHost;
    }

    public int getFallbackMibevoServerPort() {
        return fallbackMibevoServerPort;
    }

    public String getParseAppId() {
        return parseAppId;
    }

    public String getParseClientKey() {
        return parseClientKey;
    }

    /**
     * This must run after parsing, because Gson sets the fields directly and leaves missing ones
     * null. Only these five strings get defaults here.
     */
    private void init() {
        if (appLogFilePath == null) {
            appLogFilePath = DEFAULT_APP_LOG_FILE_NAME;
        }

        if (callsLogFilePath == null) {
            callsLogFilePath = DEFAULT_CALLS_LOG_FILE_NAME;
        }

        if (mibevoLogFilePath == null) {
            mibevoLogFilePath = DEFAULT_MIBEVO_LOG_FILE_NAME;
        }

        if (debugLogSendToAddress == null) {
            debugLogSendToAddress = DEFAULT_DEBUG_LOGS_SENDTO_EMAIL_ADDRESS;
        }

        if (debugLogSendToSubject == null) {
            debugLogSendToSubject = DEFAULT_DEBUG_LOGS_SENDTO_EMAIL_SUBJECT;
        }
    }

    /**
     * Package-private, so only code in this package builds an Environment. The resourceId must
     * name a raw resource holding a single JSON object.
     */
    static Environment get(Context context, Gson gson, int resourceId) throws IOException {

        // read current environment JSON data as String object
        InputStream inputStream = context.getResources().openRawResource(resourceId);
        byte[] buffer = Okio.buffer(Okio.source(inputStream)).readByteArray();
        inputStream.close();
        // The bytes are decoded as UTF-8 before Gson parses the text.
        String environmentString = new String(buffer, "UTF-8");

        // create a new Environment object from the text file
        Environment env = gson.fromJson(environmentString, Environment.class);
        // If the resource is empty, Gson returns null for empty input, and this call then throws a
        // NullPointerException.
        env.init();
        return env;
    }
}
