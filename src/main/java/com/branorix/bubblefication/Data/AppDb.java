/*
 * Stores enabled apps and a notification log in a local SQLite database, using one shared helper
 * per process that getInstance builds on first use. The read methods map each row to a
 * NotificationLog or an AppInfo object, and the write methods insert or delete rows by id or by
 * app name and package. Registered listeners are called only when updateEnabledAppListeners runs,
 * so callers must call it after changing the enabled apps. A change of schema version drops both
 * tables and recreates them empty.
 */
package com.branorix.bubblefication.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppDb extends SQLiteOpenHelper{

    /**
     * Volatile, so a thread passing the unlocked check in getInstance sees a fully built helper.
     */
    private static volatile AppDb instance;

    /**
     * Filled by addListener and read by updateEnabledAppListeners; the insert and delete methods
     * never touch it.
     */
    private List<DbUpdateListener> listeners = new ArrayList<>();

    //SQL lite database Singleton pattern

    public static AppDb getInstance(Context context) {
        // The volatile field is read into a local so that, after creation, the common path costs
        // one volatile read and takes no lock.
        AppDb inst = instance;
        if (inst == null) {
            synchronized (AppDb.class) {
                // Checked again under the lock because two threads can both see null above;
                // without it each would build its own helper.
                inst = instance;
                if (inst == null) {
                    // The Context of the first caller is kept for the helper's life; later
                    // callers' contexts are ignored.
                    instance = inst = new AppDb(context);
                }
            }
        }
        return inst;
    }

    private AppDb(Context context) {
        super(context, DB.name, null, DB.version);
    }

    public void addListener(DbUpdateListener toAdd) {
        listeners.add(toAdd);
    }

    public void removeListener(DbUpdateListener toRemove) {
        listeners.remove(toRemove);
    }


    //region Database queries

    // --------------------------------------------------------- Notification Log ---------------------------------------------------------

    public List<NotificationLog> getNotificationLogs(int from, int amount) {
        List<NotificationLog> notificationLogs = new ArrayList<>();
        // LIMIT takes offset then count, and ids descend, so the newest rows come first; from 20
        // with amount 10 returns the 21st to 30th newest.
        String query = "SELECT * FROM " + DB.NotificationLog.tableName +
                " ORDER BY " + DB.NotificationLog.id + " DESC" +
                " LIMIT " + from + "," + amount;
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(query, null);
        // On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list comes back.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            NotificationLog notificationLog = new NotificationLog();
            // Columns are found by name, so the table's column order does not matter.
            notificationLog.Id = cursor.getInt(cursor.getColumnIndex(DB.NotificationLog.id));
            notificationLog.AppName = cursor.getString(cursor.getColumnIndex(DB.NotificationLog.appName));
            notificationLog.PackageName = cursor.getString(cursor.getColumnIndex(DB.NotificationLog.packageName));
            notificationLog.Header = cursor.getString(cursor.getColumnIndex(DB.NotificationLog.header));
            notificationLog.Title = cursor.getString(cursor.getColumnIndex(DB.NotificationLog.title));
            notificationLog.Content = cursor.getString(cursor.getColumnIndex(DB.NotificationLog.content));
            notificationLog.IconId = cursor.getInt(cursor.getColumnIndex(DB.NotificationLog.iconId));
            notificationLog.DateTime = cursor.getLong(cursor.getColumnIndex(DB.NotificationLog.time));
            notificationLog.BackgroundColour = cursor.getString(cursor.getColumnIndex(DB.NotificationLog.backgroundColour));
            notificationLogs.add(notificationLog);
            cursor.moveToNext();
        }
        cursor.close();
        return notificationLogs;
    }

    public void deleteNotificationLog(int id) {
        String where = DB.NotificationLog.id + " = ?";
        // The id is bound as an argument; an id with no row deletes nothing.
        this.getReadableDatabase().delete(DB.NotificationLog.tableName, where, new String[]{Integer.toString(id)});
    }

    public void deleteNotificationLogs() {
        // A null where clause removes every row in the log.
        this.getReadableDatabase().delete(DB.NotificationLog.tableName, null, null);
    }

    public long getNotificationLogCount() {
        return DatabaseUtils.queryNumEntries(this.getReadableDatabase(), DB.NotificationLog.tableName);
    }

    public void insertNotificationLog(NotificationLog notificationLog) {
        // Id is not put, so SQLite assigns a new one through the INTEGER PRIMARY KEY and the
        // object's Id is ignored.
        ContentValues cv = new ContentValues();
        cv.put(DB.NotificationLog.appName, notificationLog.AppName);
        cv.put(DB.NotificationLog.packageName, notificationLog.PackageName);
        cv.put(DB.NotificationLog.header, notificationLog.Header);
        cv.put(DB.NotificationLog.content, notificationLog.Content);
        cv.put(DB.NotificationLog.title, notificationLog.Title);
        cv.put(DB.NotificationLog.iconId, notificationLog.IconId);
        cv.put(DB.NotificationLog.time, notificationLog.DateTime);
        cv.put(DB.NotificationLog.backgroundColour, notificationLog.BackgroundColour);
        this.getWritableDatabase().insert(DB.NotificationLog.tableName, null, cv);
    }

    public void clearOldLogs(int deleteAfterDays) {
        // The 1000L makes the product long; in int, 25 days already reaches 2,160,000,000 and
        // overflows, while 7 days gives 604,800,000 ms.
        final long deleteTime = 1000L * 60 * 60 * 24 * deleteAfterDays;
        final long maxMilliseconds = (System.currentTimeMillis() - deleteTime);
        // The comparison is strict, so a row stamped exactly at the cutoff stays; time is compared
        // in milliseconds, like System.currentTimeMillis.
        String query = "DELETE FROM " + DB.NotificationLog.tableName + " WHERE " + DB.NotificationLog.time + " < " + maxMilliseconds;
        this.getReadableDatabase().execSQL(query);
    }

    // --------------------------------------------------------- Enabled Apps ---------------------------------------------------------

    public HashMap<String, AppInfo> getEnabledApps() {
        // Keyed by package name, so if two rows share a package the later row read replaces the
        // earlier one.
        HashMap<String, AppInfo> appInfoList = new HashMap<>();
        String query = "SELECT * FROM " + DB.AppInfo.tableName;
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            AppInfo appInfo = new AppInfo();
            appInfo.AppName = cursor.getString(cursor.getColumnIndex(DB.AppInfo.appName));
            appInfo.DisplayAppPackage = cursor.getString(cursor.getColumnIndex(DB.AppInfo.packageName));
            // Every row in this table stands for an enabled app, so Checked is always true;
            // AppIcon stays 0.
            appInfo.Checked = true;
            appInfoList.put(appInfo.DisplayAppPackage, appInfo);
            cursor.moveToNext();
        }
        cursor.close();
        return appInfoList;
    }

    public void insertEnabledApp(AppInfo appInfo) {
        // Looks for a row with the same name and package first, because the table has no unique
        // constraint and repeated calls would otherwise add duplicates.
        String query = "SELECT * FROM " + DB.AppInfo.tableName + " WHERE " + DB.AppInfo.appName + " = ? AND " + DB.AppInfo.packageName + " = ?";
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(query, new String[]{appInfo.AppName, appInfo.DisplayAppPackage});
        if (cursor.moveToFirst()) {
            cursor.close();
        } else {
            ContentValues cv = new ContentValues();
            cv.put(DB.AppInfo.appName, appInfo.AppName);
            cv.put(DB.AppInfo.packageName, appInfo.DisplayAppPackage);
            this.getWritableDatabase().insert(DB.AppInfo.tableName, null, cv);
            cursor.close();
        }
    }

    public void deleteEnabledApp(AppInfo appInfo) {
        String where = DB.AppInfo.appName + " = ? AND " + DB.AppInfo.packageName + " = ?";
        // Both name and package must match for a row to be removed.
        this.getReadableDatabase().delete(DB.AppInfo.tableName, where, new String[]{appInfo.AppName, appInfo.DisplayAppPackage});
    }

    public void updateEnabledAppListeners() {
        for (DbUpdateListener listener : listeners)
        {
            // Listeners run in the order they were added, on the calling thread.
            listener.onDbUpdate();
        }
    }

    //endregion

    //region DB Upgrade

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created; later schema changes go through
        // onUpgrade.
        String createAppInfoTable = "CREATE TABLE " + DB.AppInfo.tableName +
                " (" + DB.AppInfo.id + " INTEGER PRIMARY KEY, " +
                DB.AppInfo.appName + " TEXT, " +
                DB.AppInfo.packageName + " TEXT );";

        String createNotificationLogTable = "CREATE TABLE " + DB.NotificationLog.tableName +
                " (" + DB.NotificationLog.id + " INTEGER PRIMARY KEY, " +
                DB.NotificationLog.appName + " TEXT, " +
                DB.NotificationLog.packageName + " TEXT, " +
                DB.NotificationLog.header + " TEXT, " +
                DB.NotificationLog.title + " TEXT, " +
                DB.NotificationLog.content + " TEXT, " +
                DB.NotificationLog.iconId + " INTEGER, " +
                DB.NotificationLog.time + " INTEGER, " +
                DB.NotificationLog.backgroundColour + " STRING );";
        db.execSQL(createAppInfoTable);
        db.execSQL(createNotificationLogTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards all enabled apps and log entries before the tables are
        // rebuilt.
        db.execSQL("DROP TABLE IF EXISTS " + DB.AppInfo.tableName);
        db.execSQL("DROP TABLE IF EXISTS " + DB.NotificationLog.tableName);
        onCreate(db);
    }
    //endregion

    //region Database Schema

    // Defines the database schema
    private static class DB {
        private static final String name = "prefs.db";
        /**
         * Raising this number makes the helper call onUpgrade on the next open.
         */
        private static final int version = 7;

        private static class AppInfo {
            private static final String tableName = "AppInfo";
            private static final String id = "id";
            private static final String appName = "appName";
            private static final String packageName = "packageName";
        }

        private static class NotificationLog {
            private static final String tableName = "NotificationLog";
            private static final String id = "id";
            private static final String appName = "appName";
            private static final String packageName = "packageName";
            private static final String header = "header";
            private static final String title = "title";
            private static final String content = "content";
            private static final String iconId = "iconId";
            private static final String time = "time";
            /**
             * The column name differs from the constant's name.
             */
            private static final String backgroundColour = "bgColour";
        }
    }

    //endregion

    public interface DbUpdateListener
    {
        /**
         * Called with no arguments, so a listener must query AppDb again to see what changed.
         */
        void onDbUpdate();
    }
}
