/*
 * Opens the SQLite file "af4" at schema version 1 and creates the PUSH_NOTI table the first time
 * it is opened. AF4ContentProvider builds one of these in its onCreate and keeps the writable
 * database it returns.
 */
package com.lannorix.auroraforecast.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

    public DbHelper(Context context) {
        super(context, "af4", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // The _id column autoincrements, and every other column is NOT NULL, so a row missing kp,
        // sent_time, recv_time, elapsed or observed is rejected.
        String createTablePush = "CREATE TABLE IF NOT EXISTS " + "PUSH_NOTI" + " (" +
                "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "kp" + " TEXT NOT NULL, " +
                "sent_time" + " INTEGER NOT NULL, " +
                "recv_time" + " INTEGER NOT NULL, " +
                "elapsed" + " INTEGER NOT NULL, " +
                "observed" + " TEXT NOT NULL" + ");";

        db.execSQL(createTablePush);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
