/*
 * Holds environment settings parsed from a JSON raw resource. load reads the resource bytes,
 * decodes them as UTF-8 and lets the application's Gson fill the fields. It then calls init to
 * supply defaults for the log file names and the debug-log email settings that the JSON left null.
 * Other settings have no default and stay null, or 0 for the port, when absent, and the log file
 * accessors resolve names inside the "logs" directory of the application's file store.
 */
package com.elrorel.booyah.application;

import android.content.Context;

import com.elrorel.skeleton.application.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import okio.Okio;

public class BooyahEnvironment extends Environment
{
	public static final String STATIC_FILES_BASE_URL = "https://static.example/images/booyah/";
	private static final String STATIC_FILES_BASE_URL_DEBUG = "https://s3.amazonaws.com/static-bucket-example/images/booyah-stage/booyah/";
	private static final String STATIC_FILES_BASE_URL_RELEASE = "https://static.example/images/booyah/";
	/**
	 * Returned by {@link BooyahEnvironment#getLogFileName()}.
	 */
	public static final String DEFAULT_APP_LOG_FILE_NAME = "rounds.log";

	/**
	 * Gson converts URL fields from their JSON strings.
	 */
	private URL mibevoServerPoolManagerEndpoint;
	private String fallbackMibevoServerHost;
	private int fallbackMibevoServerPort;

	private String mibevoLogFilePath;
	private String callsLogFilePath;
	private URL callsLogSendingEndpoint;

	private String debugLogSendToAddress;
	private String debugLogSendToSubject;

	private String parseClientKey;

	private String parseAppId;

	private URL parseProxyEndpoint;
	private URL remoteConfigEndpoint;
	private URL emoticonsEndpoint;
	private URL parseServerEndpoint;

	public static final String DEFAULT_CALLS_LOG_FILE_NAME = "calls.rounds.log";

	public static final String DEFAULT_MIBEVO_LOG_FILE_NAME = "mibevo.log";

	public static final String DEFAULT_DEBUG_LOGS_SENDTO_EMAIL_ADDRESS = "debug-logs@mail.example";

	public static final String DEFAULT_DEBUG_LOGS_SENDTO_EMAIL_SUBJECT = "Booyah Android Debug Info";

	public static final String LOG_FILES_DIRECTORY = "logs";

	@Override
	public String getLogsDirectory() {
		return LOG_FILES_DIRECTORY;
	}

	@Override
	public String getLogFileName() {
		return DEFAULT_APP_LOG_FILE_NAME;
	}

	public String debugLogSendToAddress() {
		return debugLogSendToAddress;
	}

	public String debugLogSendToSubject() {
		return debugLogSendToSubject;
	}

	/**
	 * This relies on init having replaced a null name; an instance built without load or init
	 * would pass a null name here.
	 */
	public File callsLogFile() {
		return BooyahApplication.files().getFile(LOG_FILES_DIRECTORY, callsLogFilePath);
	}

	public File mibevoLogFile() {
		return BooyahApplication.files().getFile(LOG_FILES_DIRECTORY, mibevoLogFilePath);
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

	public URL parseProxyEndpoint() {
		return parseProxyEndpoint;
	}

	public URL remoteConfigEndpoint() {
		return remoteConfigEndpoint;
	}

	public URL emoticonsEndpoint() {
		return emoticonsEndpoint;
	}

	public URL parseServerEndpoint() {
		return parseServerEndpoint;
	}

	/**
	 * super.init runs first, and only null fields are replaced, so any value present in the JSON
	 * is kept, even an empty string.
	 */
	@Override
	public void init() {
		super.init();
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
	 * The resource must exist, otherwise openRawResource throws Resources.NotFoundException; the
	 * whole resource is read into memory before parsing.
	 */
	static BooyahEnvironment load(Context context, int resourceId) throws IOException {
		InputStream rawEnvironmentFile = context.getResources().openRawResource(resourceId);
		byte[] buffer = Okio.buffer(Okio.source(rawEnvironmentFile)).readByteArray();
		rawEnvironmentFile.close();
		String environmentJson = new String(buffer, "UTF-8");
		// For an empty resource Gson returns null, so the init call that follows throws
		// NullPointerException.
		BooyahEnvironment res = BooyahApplication.gson().fromJson(environmentJson,
				BooyahEnvironment.class);
		// Calling init here means every caller of load gets the defaults already applied.
		res.init();
		return res;
	}
}
