/*
 * Shared table and column names for the history table, so the SQL that creates and queries it uses
 * identical strings. The private constructor stops instances, and the id column reuses the _ID
 * name from BaseColumns.
 */
package com.belrarel.downloader.vvdownloader.Data;

import android.provider.BaseColumns;

public class HistoryContract {

    private HistoryContract(){}

    public static abstract class HistoryEntry implements BaseColumns {
        public static final String TABLE_NAME="HistoryTable";
        public static final String COLOUMN_ID= _ID;
        public static final String COLOUMN_TITLE="title";
        public static final String COLOUMN_URL="url";
        public static final String COLOUMN_TIME_IN_MILLISECONDS="timeInMilliSeconds";
    }
}
