package com.evlafen.secureas.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the app's SQLite database at schema version 1 with a single USERS table and hands out one
 * shared helper. onCreate builds the table the first time the database is opened; onUpgrade has no
 * body.
 */
public class DBHelper extends SQLiteOpenHelper  {

    private static final String DATABASE_NAME = "alarm_host";
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_USERS = "USERS";
    /**
     * mac and create_time are NOT NULL, so inserting a row with no mac fails, and
     * DBHandler.addUser then gets -1 from insert.
     */
    private static final String CREATE_TABLE_USERS = "CREATE TABLE IF NOT EXISTS "+TABLE_USERS+
            " (_id INTEGER PRIMARY KEY AUTOINCREMENT,name CHAR(32),phone CHAR(16),mac CHAR(32) NOT NULL,pin CHAR(4),create_time DATETIME NOT NULL);" ;

    private static DBHelper instance;


    public DBHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    /**
     * Synchronized, so threads that call this at the same time on first use still share one
     * helper.
     */
    public static synchronized DBHelper getInstance(Context context)
    {
        if (instance==null)
        {
            instance=new DBHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_USERS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {

    }
}
