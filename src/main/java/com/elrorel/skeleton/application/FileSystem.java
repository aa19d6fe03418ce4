/*
 * Builds File paths under the app's private files directory, read once from the context; the
 * two-argument form nests a subdirectory. Nothing is created on disk.
 */
package com.elrorel.skeleton.application;

import android.content.Context;

import java.io.File;

public class FileSystem {
    private final File mApplicationFilesDirectory;

    FileSystem(Context context) {
        mApplicationFilesDirectory = context.getFilesDir();
    }

    public File getFile(String fileName) {
        return new File(mApplicationFilesDirectory, fileName);
    }

    public File getFile(String directory, String fileName) {
        File location = new File(mApplicationFilesDirectory, directory);
        return new File(location, fileName);
    }
}
