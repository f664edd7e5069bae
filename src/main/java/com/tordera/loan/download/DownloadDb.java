/*
 * Keeps download progress in one SQLite table, with one row per byte range keyed by a task id
 * (dl_id) and a range index (thread_id), so that an interrupted download can resume from its saved
 * offsets. initDatabase must run first because it creates the single shared helper; while that
 * helper is unset, every other method logs and returns -1, false or null. The insert, delete,
 * update and query methods are static synchronized, so calls from several threads run one at a
 * time, and each one opens the writable database through the helper.
 */
package com.tordera.loan.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tordera.loan.util.Logger;

public class DownloadDb {

    private static String dbName = "coraweqtloan.db";
    /**
     * Shared by all tasks; initDatabase creates it once and never replaces it.
     */
    private static DbHelper dbHelper;

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            // Schema version 1 with the default cursor factory; raising the version makes
            // SQLiteOpenHelper call onUpgrade, which drops and recreates the table.
            super(context, dbName, null, 1);

        }

        @Override
        public synchronized void onCreate(SQLiteDatabase db) {
            // A row holds a range index, the inclusive byte range start_pos..end_pos, the bytes
            // written so far counted from start_pos, the source url and the owning task id; this
            // class never writes reserve1.
            String sql = "create table if not exists download_thread(_id integer PRIMARY KEY AUTOINCREMENT, " +
                    "thread_id integer, start_pos long, end_pos long, complete_size long, url text, dl_id text, reserve1 text)";
            try {
                db.execSQL(sql);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.logInfo("Upgrading database from version" + oldVersion + "to" + newVersion + ", which will destroy all old data");
            // An upgrade throws away all saved progress instead of migrating it, so every partly
            // downloaded task starts over after a version change.
            db.execSQL("DROP TABLE IF EXISTS download_thread");
            onCreate(db);
        }
    }

    public static void initDatabase(Context context) {
        // Only the first context passed in is kept; later calls do nothing.
        if (dbHelper == null) {
            dbHelper = new DbHelper(context);
        }
    }

    public synchronized static long insertThread(String id, String url, DownloadThread threadInfo) {
        Logger.logInfo("insertThreadInfo() = " + id + ",threadid = " + threadInfo.getThreadId());
        if (dbHelper == null) {
            Logger.logInfo("insertThreadInfo() fail, mDBHelper == null");
            return -1;
        }
        ContentValues cv = new ContentValues();
        cv.put("url", url);
        cv.put("thread_id", threadInfo.getThreadId());
        cv.put("start_pos", threadInfo.getStartPos());
        cv.put("end_pos", threadInfo.getEndPos());
        cv.put("complete_size", threadInfo.getCompleteSize());
        cv.put("dl_id", id);
        // Returns the new row id, or -1 if the insert fails; the table has no unique key on dl_id
        // and thread_id, so repeated inserts add more rows.
        return dbHelper.getWritableDatabase().insert("download_thread", null, cv);
    }

    public synchronized static boolean deleteThread(String strID) {
        Logger.logInfo("deleteThreadInfo() = " + strID);
        if (dbHelper == null) {
            Logger.logInfo("deleteThreadInfo() fail, mDBHelper == null");
            return false;
        } else if (strID == null || "".equals(strID)) {
            Logger.logInfo("deleteThreadInfo() fail, strID == null || \"\".equals(strID)");
            return false;
        }
        boolean flag = false;
        try {
            String where = "dl_id=?";
            // Removes every range row of the task and returns true only if at least one row was
            // deleted, so false covers both a task with no rows and a failed statement.
            if (dbHelper.getWritableDatabase().delete("download_thread", where, new String[]{strID}) > 0) {
                flag = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return flag;
    }

    public synchronized static boolean updateThread(String strID, int thId, long completeSize) {
        Logger.logInfo("updateThreadInfo() = " + strID + ",thread id = " + thId + ",completeSize = " + completeSize);
        if (dbHelper == null) {
            Logger.logInfo("updateThreadInfo() fail, mDBHelper == null");
            return false;
        }
        boolean flag = false;
        ContentValues cv = new ContentValues();
        cv.put("complete_size", completeSize);
        try {
            // The task id is bound as a parameter and the range index is written into the clause
            // text; only complete_size changes, and the range stays as it was inserted.
            String where = "dl_id=?" + " and thread_id=" + thId;
            if (dbHelper.getWritableDatabase().update("download_thread", cv, where,
                    new String[]{String.valueOf(strID)}) > 0) {
                flag = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return flag;
    }

    public synchronized static Cursor queryThread(String strID) {
        Logger.logInfo("getThreadInfo() = " + strID);
        if (dbHelper == null) {
            Logger.logInfo("getThreadInfo() fail, mDBHelper == null");
            return null;
        }
        Cursor cu = null;
        try {
            String where = "dl_id=?";
            // Returns distinct rows of four columns that DownloadTask reads by position (0
            // thread_id, 1 start_pos, 2 end_pos, 3 complete_size); no ORDER BY is given, so the
            // row order is whatever SQLite returns.
            cu = dbHelper.getWritableDatabase().query(true, "download_thread",
                    new String[]{"thread_id", "start_pos", "end_pos", "complete_size"},
                    where, new String[]{String.valueOf(strID)}, null, null, null, null);
            if (cu != null) {
                // Moves to the first row when there is one; on an empty result getCount() is 0 and
                // callers test that.
                cu.moveToFirst();
            }
            // The caller owns the returned cursor and must close it.
            return cu;
        } catch (SQLException e) {
            throw e;
        }
    }

}
