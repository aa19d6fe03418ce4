/*
 * Wraps the SQLite report table and moves each row through its statuses. A row is inserted as new,
 * switched to pending when a send job reads it, and then deleted or switched to failed depending
 * on the outcome. Each write runs in its own transaction, and any exception inside it is caught,
 * so callers get a count, a cursor or null instead of an exception. One instance holds one open
 * database, and close() releases it for good.
 */
package com.elrorel.booyah.analytics.dispatcher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.elrorel.booyah.application.BooyahApplication;

class ReportDb implements ReportTableContract {

    public enum OpenMode {
        READABLE,
        WRITABLE
    }

    SQLiteDatabase mDatabase;
    private ReportDbHelper mDbHelper;


    public ReportDb(Context context, OpenMode openMode) {
        mDbHelper = new ReportDbHelper(context);
        // Any mode other than WRITABLE, including null, opens the database readable.
        if (openMode == OpenMode.WRITABLE) {
            mDatabase = mDbHelper.getWritableDatabase();
        } else {
            mDatabase = mDbHelper.getReadableDatabase();
        }
    }

    /**
     * Returns the count of new-status rows including this one, read inside the same transaction as
     * the insert. If anything throws, the transaction rolls back the insert and 0 is returned.
     */
    long insertNewEvent(String eventName, String eventData) {
        long result = 0;

        ContentValues values = new ContentValues();

        values.put(COLUMN_EVENT_NAME, eventName);
        values.put(COLUMN_EVENT_JSON, eventData);
        values.put(COLUMN_STATUS, NEW_EVENT);

        try {
            mDatabase.beginTransaction();

            mDatabase.insert(TABLE_NAME, null, values);

            result = getNewEventsCount();

            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            // the count read so far is returned
        } finally {
            mDatabase.endTransaction();

        }
        return result;
    }

    long getNewEventsCount() {
        return getEventsCountFor(NEW_EVENT);
    }

    long getFailedEventsCount() {
        return getEventsCountFor(FAILED_EVENT);
    }

    /**
     * Counts the rows whose status equals the given value, which is bound as an argument, for
     * example NEW_EVENT.
     */
    private long getEventsCountFor(String status) {
        String whereClause = COLUMN_STATUS + "=?";
        String[] selectionArgs = {status};
        return DatabaseUtils.queryNumEntries(mDatabase, TABLE_NAME, whereClause, selectionArgs);
    }

    /**
     * The query and the status update use the same where clause and run in one transaction. A
     * mismatch between the rows read and the rows updated is only logged. The caller must close
     * the returned cursor, which may be null.
     */
    Cursor getEventsAndMarkThemPending(String status) {
        Cursor result = null;
        int resultCount = 0;

        String whereClause = COLUMN_STATUS + "=?";
        String[] args = {status};

        try {
            mDatabase.beginTransaction();

            result = mDatabase.query(TABLE_NAME, COLUMNS, whereClause, args, null, null, null);

            if (result != null) {
                resultCount = result.getCount();
            }

            if (resultCount > 0) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(COLUMN_STATUS, PENDING_EVENT);

                int numOfMarkedEvents = mDatabase.update(TABLE_NAME, contentValues, whereClause, args);

                if (numOfMarkedEvents != resultCount) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("ReportDb: getting new events, the number of reports marked pending is not equal to the number of new events!");
                    builder.append(" new events: ").append(resultCount);
                    builder.append(" events marked pending: ").append(numOfMarkedEvents);

                    BooyahApplication.logger().error(builder.toString());
                }
            }

            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            // the cursor read so far is returned
        } finally {
            mDatabase.endTransaction();
        }

        return result;
    }

    /**
     * Null or empty input deletes nothing and returns 0.
     */
    int deleteEventEntries(String[] eventIds) {
        int result = 0;
        if (eventIds != null && eventIds.length > 0) {

            try {
                String whereClause = getWhereEventIdsInClause(eventIds);
                mDatabase.beginTransaction();
                // Each id is bound to one placeholder built by getWhereEventIdsInClause.
                result = mDatabase.delete(TABLE_NAME, whereClause, eventIds);
                mDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                // the number of rows deleted so far is returned
            } finally {
                mDatabase.endTransaction();
            }
        }
        return result;
    }

    /**
     * Builds one placeholder per id, so 3 ids give _ID in (?,?,?). It needs at least one id, which
     * both callers check first.
     */
    private String getWhereEventIdsInClause(String[] eventIds) {
        StringBuilder builder = new StringBuilder();
        builder.append(_ID).append(" in (?");

        for (int i = 1; i < eventIds.length; i++) {
            builder.append(",?");
        }

        builder.append(")");
        return builder.toString();
    }

    /**
     * Uses the same id binding as deleteEventEntries. Returns the number of rows switched to
     * failed, or 0 for null or empty input.
     */
    int markEventEntriesFailed(String[] eventIds) {
        int result = 0;
        if (eventIds != null && eventIds.length > 0) {

            String whereClause = getWhereEventIdsInClause(eventIds);

            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_STATUS, FAILED_EVENT);

            try {
                mDatabase.beginTransaction();
                result = mDatabase.update(TABLE_NAME, contentValues, whereClause, eventIds);
                mDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                // the number of rows updated so far is returned
            } finally {
                mDatabase.endTransaction();
            }
        }
        return result;
    }

    /**
     * Closes the database and the helper, then drops both references; any later call on this
     * instance throws a NullPointerException.
     */
    public void close() {
        mDatabase.close();
        mDbHelper.close();
        mDatabase = null;
        mDbHelper = null;
    }
}
