package com.elrorel.skeleton.dispatcher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.elrorel.skeleton.application.Logging;

/**
 * An sqlite helper object for the event reports
 */
class ReportDb implements ReportTableContract {

    /**
     * Opened in the constructor and set to null by close(), after which no method may be called.
     */
    SQLiteDatabase mDatabase;
    private ReportDbHelper mDbHelper;
    private static final String TAG = ReportDb.class.getSimpleName();

    public enum OpenMode {
        READABLE, WRITABLE
    }

    public ReportDb(final Context context, final OpenMode openMode) {
        mDbHelper = new ReportDbHelper(context);
        if (openMode == OpenMode.WRITABLE) {
            mDatabase = mDbHelper.getWritableDatabase();
        } else {
            mDatabase = mDbHelper.getReadableDatabase();
        }
    }

    /**
     * insert a new event into the event reports data base
     *
     * @param eventName
     *          the name of the event
     *
     * @param eventJson
     *          the event in {@link String} form
     *
     * @return the number of new events after the insertion
     */
    final long insertNewEvent(String eventName, String eventJson) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ReportTableContract.COLUMN_EVENT_NAME, eventName);
        contentValues.put(ReportTableContract.COLUMN_EVENT_JSON, eventJson);
        contentValues.put(ReportTableContract.COLUMN_STATUS, ReportTableContract.NEW_EVENT);

        // The count is read in the same transaction, so it includes the row just inserted. If
        // anything throws, the insert is rolled back and 0 is returned.
        long numOfNewEvents = 0;

        try {
            mDatabase.beginTransaction();
            mDatabase.insert(ReportTableContract.TABLE_NAME, null, contentValues);
            numOfNewEvents = getEventsCountFor(ReportTableContract.NEW_EVENT);
            mDatabase.setTransactionSuccessful();
        } catch (Exception e){
            // the transaction is rolled back by endTransaction()
        } finally {
            mDatabase.endTransaction();
        }
        return numOfNewEvents;
    }

    /**
     * get the number of events in the event reports data base
     *
     * @param status
     *          the status the events must be in order to be included in the count
     *
     * @return the number of events in the event reports data base, with the given status
     */
    final long getEventsCountFor(String status) {
        String selection = ReportTableContract.COLUMN_STATUS + "=?";
        String[] selectionArgs = {status};
        return DatabaseUtils.queryNumEntries(
                mDatabase, ReportTableContract.TABLE_NAME, selection, selectionArgs);
    }

    /**
     * get the events with the given status from the event reports data base, and marks them as pending in their status
     *
     * @return the cursor to the result set
     */
    final Cursor getEventsAndMarkThemPending(String status) {
        // Query and update share one transaction, so the rows returned are the ones switched to
        // "pending".
        Cursor cursor = null;
        String selection = ReportTableContract.COLUMN_STATUS + "=?";
        String[] selectionArgs = {status};
        try {
           mDatabase.beginTransaction();
            cursor = mDatabase.query(
                    ReportTableContract.TABLE_NAME, ReportTableContract.COLUMNS,
                    selection, selectionArgs, null, null, null);
            // getCount() loads the cursor's rows before the update changes their status.
            int numOfEvents = cursor != null ? cursor.getCount() : 0;
            if (numOfEvents > 0) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(ReportTableContract.COLUMN_STATUS, ReportTableContract.PENDING_EVENT);
                int numOfRowsUpdated = mDatabase.update(ReportTableContract.TABLE_NAME, contentValues, selection, selectionArgs);
                // A mismatch is only logged; the update is still committed.
                if (numOfRowsUpdated != numOfEvents) {
                    StringBuilder errMsg = new StringBuilder();
                    errMsg.append("ReportDb: getting new events, the number of reports marked pending is not equal to the number of new events!");
                    errMsg.append(" new events: ").append(numOfEvents);
                    errMsg.append(" events marked pending: ").append(numOfRowsUpdated);
                    Logging.error(TAG, errMsg.toString());

                }

            }
            mDatabase.setTransactionSuccessful();
        }
        catch (Exception e) {
            //nothing
        }
        finally {
            mDatabase.endTransaction();
        }
        return cursor;
    }

    /**
     * If an exception happens, mDatabase.endTransaction();
     * will restore all data that has been deleted.
     */
    final int deleteEventEntries(String[] eventIds) {
        int rowsDeleted = 0;
        if ((eventIds != null) && (eventIds.length > 0)) {
            try {
                String whereSelection = getWhereEventIdsInClause(eventIds);
                mDatabase.beginTransaction();
                rowsDeleted = mDatabase.delete(ReportTableContract.TABLE_NAME, whereSelection, eventIds);
                mDatabase.setTransactionSuccessful();
            } catch (Exception e) {
            } finally {
                mDatabase.endTransaction();
            }
        }
        return rowsDeleted;
    }

    /**
     * Precondition: at least one id. One placeholder per id, e.g. 3 ids give "_id in (?,?,?)".
     */
    private static String getWhereEventIdsInClause(String[] eventIds) {
        StringBuilder whereBuilder = new StringBuilder();
        whereBuilder.append(ReportTableContract._ID).append(" in (?");
        for (int i = 1; i < eventIds.length; ++i) {
            whereBuilder.append(",?");
        }
        whereBuilder.append(")");
        return whereBuilder.toString();
    }

    /**
     * If an exception happens, mDatabase.endTransaction();
     * will restore all data that has been updated.
     */
    final int markEventEntriesFailed(String[] eventIds) {
        int rowsUpdated = 0;
        if ((eventIds != null) && (eventIds.length > 0)) {
            String whereSelection = getWhereEventIdsInClause(eventIds);
            ContentValues values = new ContentValues();
            values.put(ReportTableContract.COLUMN_STATUS, ReportTableContract.FAILED_EVENT);
            try {
                mDatabase.beginTransaction();
                rowsUpdated = mDatabase.update(ReportTableContract.TABLE_NAME, values, whereSelection, eventIds);
                mDatabase.setTransactionSuccessful();
            } catch (Exception e) {
            } finally {
                mDatabase.endTransaction();
            }
        }
        return rowsUpdated;
    }

    /**
     * closes the mDatabase and the mDBHelper.
     * The mDatabase must be closed in order to prevent a memory leak.
     */
    public final void close() {
        // Both are closed and cleared, so later use of this object fails.
        mDatabase.close();
        mDbHelper.close();
        mDatabase = null;
        mDbHelper = null;
    }

}
