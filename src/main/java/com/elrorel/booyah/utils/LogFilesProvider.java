/*
 * Shares the app's log file with other apps through content Uris. getContentUri builds a Uri under
 * this provider's authority, and openFile answers any such Uri by opening the environment's log
 * file read-only.
 */
package com.elrorel.booyah.utils;

import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.FileProvider;

import com.elrorel.booyah.application.BooyahApplication;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Class for sharing logging files via Uris.
 */
public class LogFilesProvider extends FileProvider {

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The uri and mode arguments are not read: every request gets the same read-only file.
        return ParcelFileDescriptor.open(
                BooyahApplication.environment().logFile(),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    public static Uri getContentUri(File logFile) {
        // FileProvider throws IllegalArgumentException when the file lies outside the paths set up
        // for this authority.
        return FileProvider.getUriForFile(BooyahApplication.context(), 
                "com.elrorel.booyah.utils.LogFilesProvider", logFile);
    }

}
