package com.elrorel.skeleton.dispatcher;

import android.provider.BaseColumns;

/**
 * Names the report table, its columns and status values. Rows move from new or failed to pending,
 * and are then deleted or set to failed.
 */
interface ReportTableContract extends BaseColumns {
    String TABLE_NAME = "REPORT";

    String COLUMN_EVENT_NAME = "event_name";
    String COLUMN_EVENT_JSON = "event_json";
    String COLUMN_STATUS = "status";
    // Event status
    String NEW_EVENT = "new";
    String PENDING_EVENT = "pending";
    String FAILED_EVENT = "failed";


    String[] COLUMNS = new String[] { _ID, COLUMN_EVENT_NAME, COLUMN_EVENT_JSON, COLUMN_STATUS };

    /**
     * These indexes follow the order of COLUMNS and are only valid for cursors queried with that
     * projection.
     */
    int COLUMN_ID_INDEX = 0;
    int COLUMN_EVENT_NAME_INDEX = 1;
    int COLUMN_EVENT_JSON_INDEX = 2;
    int COLUMN_EVENT_STATUS_INDEX = 3;
}
