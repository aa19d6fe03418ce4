/*
 * Builds an email share intent that attaches the application's log file and sets the subject and a
 * single recipient. In feedback mode the body also gives the app version and device id. The caller
 * has to start the returned intent, since nothing is sent here.
 */
package com.elrorel.booyah;

import android.content.Intent;
import android.net.Uri;

import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.utils.LogFilesProvider;

import java.io.File;
import java.util.ArrayList;

public class EmailManager {

    public static Intent getEmailIntent(final String intentTitle, final String recipient, final boolean feedback) {

        final File logFile = BooyahApplication.environment().logFile();

        final ArrayList<Uri> uris = new ArrayList<>();
        // The log is attached as a content URI from LogFilesProvider rather than as a raw file
        // path.
        uris.add(LogFilesProvider.getContentUri(logFile));

        final StringBuilder builder = new StringBuilder();
        // Without feedback the body stays empty.
        if (feedback) {
            builder.append("Booyah! version 2.2.2 (53)");
            builder.append("\n\n\nDevice id: " + BooyahApplication.deviceId());
            builder.append("\n\n\nlog file attached");
        }

        final Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the attached content URI.
        email.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        email.putExtra(Intent.EXTRA_SUBJECT, intentTitle);
        // EXTRA_EMAIL expects a String array, so the one recipient is wrapped.
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        email.putExtra(Intent.EXTRA_TEXT, builder.toString());
        email.putExtra(Intent.EXTRA_STREAM, uris);
        email.setType("text/plain");

        return email;
    }
}
