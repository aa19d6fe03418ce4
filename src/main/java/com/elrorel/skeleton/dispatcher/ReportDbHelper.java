/*
 * Creates and opens the single-table SQLite database that holds queued events. The table has an
 * integer key, the event name, the event JSON, and a status text that defaults to "new".
 */
package com.elrorel.skeleton.dispatcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class ReportDbHelper extends SQLiteOpenHelper implements ReportTableContract {
    private static final String EVENT_DATABASE         = "event.db";
    private static final int DATABASE_VERSION          = 1;

    ReportDbHelper(final Context context) {
        super(context, EVENT_DATABASE, null, DATABASE_VERSION);
    }

    @Override
    public final void onCreate(final SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS " + ReportTableContract.TABLE_NAME);
        sb.append(" (");
        sb.append(ReportTableContract._ID + " INTEGER PRIMARY KEY,");
        sb.append(ReportTableContract.COLUMN_EVENT_NAME + " TEXT,");
        sb.append(ReportTableContract.COLUMN_EVENT_JSON + " TEXT,");
        // The default means a row inserted without a status is treated as new.
        sb.append(ReportTableContract.COLUMN_STATUS + " TEXT DEFAULT '" + ReportTableContract.NEW_EVENT);
        sb.append("' )");
        db.execSQL(sb.toString());

    }

    /**
     * onCreate uses CREATE TABLE IF NOT EXISTS, so on a version change an existing table is left
     * as it is.
     */
    @Override
    public final void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
        //Nothing to upgrade yet.
        onCreate(db);
    }

    @Override
    public final void onDowngrade(final SQLiteDatabase db, int oldVersion, int newversion) {
        //Nothing to downgrade yet.
        onCreate(db);
    }
}
