/*
 * Stores user records in the USERS table of the local SQLite database through one shared DBHelper.
 * Callers get the single process-wide DBHandler from getInstance. Each method opens a database
 * from the helper and runs one insert, query, update or delete inside a transaction. It then marks
 * the transaction successful, ends it and closes the database, so no handle is kept between calls.
 * Rows are keyed by the autoincrement _id: addUser writes it back into the User, and the edit and
 * delete methods take it as their target.
 */
package com.evlafen.secureas.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evlafen.secureas.model.User;

import java.util.ArrayList;
import java.util.List;

public class DBHandler {
    /**
     * Created on the first getInstance call; the Context passed to any later call is ignored.
     */
    private static DBHandler instance;
    private DBHelper dbHelper;


    private DBHandler(Context mContext)
    {
        // DBHelper.getInstance also returns a single shared helper, so every call here works on
        // the same database file.
        dbHelper=DBHelper.getInstance(mContext);
    }
    public static DBHandler getInstance(Context mContext )
    {
        if (instance==null)
        {
            instance=new DBHandler(mContext);
        }
        return instance;
    }

    public void addUser(User u)
    {
        // A null user returns before the database is opened, so no row is written.
        if (u==null)
        {
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        ContentValues cv = new ContentValues();
        cv.put("name", u.getName());
        cv.put("phone", u.getPhone());
        cv.put("mac", u.getMac());
        cv.put("pin",u.getPin());
        // Stored as epoch milliseconds; getUsers sorts on this column and reads it back as text.
        cv.put("create_time", System.currentTimeMillis());
        // SQLiteDatabase.insert returns the new row id, or -1 on error, so a failed insert leaves
        // the User with id -1.
        u.setId((int) db.insert(DBHelper.TABLE_USERS, null, cv));
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    public List<User> getUsers()
    {
        List<User> userList = new ArrayList<User>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            db.beginTransaction();
            // Sorted by create_time ascending, so the list runs from the oldest user to the
            // newest.
            c = db.query(DBHelper.TABLE_USERS, new String[] { "_id", "name","phone", "mac", "pin","create_time" }, null,
                    null, null, null, "create_time asc");
            while (c.moveToNext()) {
                User u = new User();
                u.setId(c.getInt(c.getColumnIndex("_id")));
                u.setName(c.getString(c.getColumnIndex("name")));
                u.setPhone(c.getString(c.getColumnIndex("phone")));
                u.setMac(c.getString(c.getColumnIndex("mac")));
                u.setPin(c.getString(c.getColumnIndex("pin")));
                // The column is read as a string, so the User holds the millisecond count as
                // digits rather than a formatted date.
                u.setTime(c.getString(c.getColumnIndex("create_time")));
                userList.add(u);
            }
        } catch (Exception e) {
            // A failure partway through is only printed, and the users read so far are returned,
            // possibly none.
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }
        return userList;
    }

    public void editUserName(int userId, String name) {
        SQLiteDatabase mySQLiteDatabase = dbHelper.getWritableDatabase();
        mySQLiteDatabase.beginTransaction();
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);
        // Matches on the primary key, so at most one row changes; an id with no row updates
        // nothing and raises no error.
        mySQLiteDatabase.update(DBHelper.TABLE_USERS, contentValues, "_id = ?",
                new String[] {String.valueOf(userId)} );
        mySQLiteDatabase.setTransactionSuccessful();
        mySQLiteDatabase.endTransaction();
        mySQLiteDatabase.close();
    }
    public void editPhone(int userId, String phone) {
        SQLiteDatabase mySQLiteDatabase = dbHelper.getWritableDatabase();
        mySQLiteDatabase.beginTransaction();
        ContentValues contentValues = new ContentValues();
        contentValues.put("phone", phone);
        mySQLiteDatabase.update(DBHelper.TABLE_USERS, contentValues, "_id = ?",
                new String[] {String.valueOf(userId)} );
        mySQLiteDatabase.setTransactionSuccessful();
        mySQLiteDatabase.endTransaction();
        mySQLiteDatabase.close();
    }
    public void editPin(int userId, String pin) {
        SQLiteDatabase mySQLiteDatabase = dbHelper.getWritableDatabase();
        mySQLiteDatabase.beginTransaction();
        ContentValues contentValues = new ContentValues();
        contentValues.put("pin", pin);
        mySQLiteDatabase.update(DBHelper.TABLE_USERS, contentValues, "_id = ?",
                new String[] {String.valueOf(userId)} );
        mySQLiteDatabase.setTransactionSuccessful();
        mySQLiteDatabase.endTransaction();
        mySQLiteDatabase.close();
    }
    public void deleteUser(int userId)
    {
        SQLiteDatabase mySQLiteDatabase = dbHelper.getWritableDatabase();
        mySQLiteDatabase.beginTransaction();
        // The _id is the primary key, so this removes at most one row; an unknown id deletes
        // nothing.
        mySQLiteDatabase.delete(DBHelper.TABLE_USERS,"_id = ?", new String[] {String.valueOf(userId)});
        mySQLiteDatabase.setTransactionSuccessful();
        mySQLiteDatabase.endTransaction();
        mySQLiteDatabase.close();
    }
}
