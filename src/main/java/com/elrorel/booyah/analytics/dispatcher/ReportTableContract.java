package com.elrorel.booyah.analytics.dispatcher;

import android.provider.BaseColumns;

interface ReportTableContract extends BaseColumns {
    /* table details */
    String TABLE_NAME = "REPORT";
    /* column names */
    String COLUMN_EVENT_JSON = "event_json";
    String COLUMN_STATUS = "status";
    String COLUMN_EVENT_NAME = "event_name";

    /**
     * The order of this projection must match the index constants below, because cursor reads by
     * index would otherwise return the wrong column.
     */
    String[] COLUMNS = new String[]{_ID, COLUMN_EVENT_NAME, COLUMN_EVENT_JSON, COLUMN_STATUS};

    /* column indexes */
    int COLUMN_ID_INDEX = 0;
    int COLUMN_EVENT_NAME_INDEX = 1;
    int COLUMN_EVENT_JSON_INDEX = 2;
    int COLUMN_EVENT_STATUS_INDEX = 3;

    /**
     * Defines report status.
     */
    String PENDING_EVENT = "pending"; //pending to successful report
    String NEW_EVENT = "new"; //new report
    String FAILED_EVENT = "failed"; //failed to send
}
