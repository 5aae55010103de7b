/*
 * Opens the history SQLite database and creates its single table the first time the file is
 * created, using the names from HistoryContract.
 */
package com.belrarel.downloader.vvdownloader.Data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HistoryDataBaseHelper extends SQLiteOpenHelper {


    /**
     * SQLiteOpenHelper opens the database under this name, and compares this version with the
     * stored one to decide whether onUpgrade is called.
     */
    public static final String DATABASE_NAME="HistoryDatabase.db";
    public static final int DATABASE_VERSION=1;


    public HistoryDataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // The id autoincrements, title falls back to the text TITLE when an insert leaves it out,
        // and url and the time value, stored as DOUBLE, must always be given.
        db.execSQL("CREATE TABLE "+ HistoryContract.HistoryEntry.TABLE_NAME+"("
                +HistoryContract.HistoryEntry.COLOUMN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                +HistoryContract.HistoryEntry.COLOUMN_TITLE+" TEXT NOT NULL DEFAULT 'TITLE', "
                +HistoryContract.HistoryEntry.COLOUMN_URL+" TEXT NOT NULL,"
                +HistoryContract.HistoryEntry.COLOUMN_TIME_IN_MILLISECONDS+" DOUBLE NOT NULL"+" );");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
