/*
 * Persists download progress in the SQLite database "dl.db": one row per task keyed by its base
 * URL, and one row per byte-range thread keyed by id and linked to its task by baseUrl. A single
 * instance is created by getInstance(Context) and later fetched by getInstance(). Each read and
 * write method is synchronized on that instance, so calls from different threads take turns.
 * queryTaskInfo rebuilds a DLTaskInfo with its DLThreadInfo list from both tables.
 */
package foundation.downloader.bizs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the state of unfinished downloads and their threads, so that a download started again
 * resumes where it stopped.
 */
final class DLDBManager extends SQLiteOpenHelper {
    private static final String TASK = "dl_task";
    private static final String THREAD = "dl_thread";

    /**
     * Null until getInstance(Context) runs; the no-argument getInstance returns it as is, so it
     * yields null before then.
     */
    private static DLDBManager sInstance;

    private DLDBManager(Context context) {
        super(context, "dl.db", null, 1);
    }

    static synchronized DLDBManager getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept, so the helper does not hold on to a caller's
            // activity.
            sInstance = new DLDBManager(context.getApplicationContext());
        }
        return sInstance;
    }

    static synchronized DLDBManager getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TASK + " (baseUrl TEXT PRIMARY KEY, realUrl TEXT, dirPath TEXT,"
                + " fileName TEXT, totalBytes INTEGER, currentBytes INTEGER)");
        db.execSQL("CREATE TABLE " + THREAD + " (id TEXT PRIMARY KEY, baseUrl TEXT, begin INTEGER,"
                + " start INTEGER, endByte INTEGER)");
    }

    /**
     * The helper is opened at version 1, and SQLiteOpenHelper calls this only when the stored
     * version is lower than the one requested.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Only these six fields are stored; file, mimeType, redirect, listener and request headers
     * live only in memory and are at their defaults on a task read back by queryTaskInfo.
     */
    private static ContentValues values(DLTaskInfo info) {
        ContentValues values = new ContentValues();
        values.put("baseUrl", info.baseUrl);
        values.put("realUrl", info.realUrl);
        values.put("dirPath", info.dirPath);
        values.put("fileName", info.fileName);
        values.put("totalBytes", info.totalBytes);
        values.put("currentBytes", info.currentBytes);
        return values;
    }

    private static ContentValues values(DLThreadInfo info) {
        ContentValues values = new ContentValues();
        values.put("id", info.id);
        values.put("baseUrl", info.baseUrl);
        values.put("begin", info.begin);
        values.put("start", info.start);
        // The field end is stored in the column endByte, the name queryTaskInfo reads back.
        values.put("endByte", info.end);
        return values;
    }

    synchronized void insertTaskInfo(DLTaskInfo info) {
        // CONFLICT_REPLACE makes a second insert for the same baseUrl overwrite the row instead of
        // failing on the primary key.
        getWritableDatabase().insertWithOnConflict(TASK, null, values(info), SQLiteDatabase.CONFLICT_REPLACE);
    }

    synchronized void updateTaskInfo(DLTaskInfo info) {
        // Changes nothing when no row with this baseUrl was inserted before.
        getWritableDatabase().update(TASK, values(info), "baseUrl = ?", new String[]{info.baseUrl});
    }

    /**
     * Deletes the task and every thread of it.
     */
    synchronized void deleteTaskInfo(String baseUrl) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TASK, "baseUrl = ?", new String[]{baseUrl});
        // Thread rows carry their task's baseUrl, so both deletes use the same key.
        db.delete(THREAD, "baseUrl = ?", new String[]{baseUrl});
    }

    /**
     * Returns the stored task with its threads, or null.
     */
    synchronized DLTaskInfo queryTaskInfo(String baseUrl) {
        SQLiteDatabase db = getWritableDatabase();
        DLTaskInfo info = null;
        Cursor c = db.query(TASK, null, "baseUrl = ?", new String[]{baseUrl}, null, null, null);
        try {
            if (c.moveToFirst()) {
                info = new DLTaskInfo();
                info.baseUrl = baseUrl;
                info.realUrl = c.getString(c.getColumnIndexOrThrow("realUrl"));
                info.dirPath = c.getString(c.getColumnIndexOrThrow("dirPath"));
                info.fileName = c.getString(c.getColumnIndexOrThrow("fileName"));
                info.totalBytes = c.getLong(c.getColumnIndexOrThrow("totalBytes"));
                info.currentBytes = c.getLong(c.getColumnIndexOrThrow("currentBytes"));
            }
        } finally {
            c.close();
        }
        // With no task row, the thread table is not read.
        if (info == null) {
            return null;
        }
        // Ordered by begin, so threads come back in byte order: ranges beginning at 0, 100 and 200
        // are added in that order whatever order they were inserted in.
        c = db.query(THREAD, null, "baseUrl = ?", new String[]{baseUrl}, null, null, "begin");
        try {
            while (c.moveToNext()) {
                info.addDLThread(new DLThreadInfo(c.getString(c.getColumnIndexOrThrow("id")), baseUrl,
                        c.getLong(c.getColumnIndexOrThrow("begin")), c.getLong(c.getColumnIndexOrThrow("start")),
                        c.getLong(c.getColumnIndexOrThrow("endByte"))));
            }
        } finally {
            c.close();
        }
        return info;
    }

    synchronized void insertThreadInfo(DLThreadInfo info) {
        getWritableDatabase().insertWithOnConflict(THREAD, null, values(info), SQLiteDatabase.CONFLICT_REPLACE);
    }

    synchronized void updateThreadInfo(DLThreadInfo info) {
        getWritableDatabase().update(THREAD, values(info), "id = ?", new String[]{info.id});
    }

    synchronized void deleteThreadInfo(String id) {
        getWritableDatabase().delete(THREAD, "id = ?", new String[]{id});
    }
}
