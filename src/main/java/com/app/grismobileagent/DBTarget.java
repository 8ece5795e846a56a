/*
 * Keeps one process-wide SQLite helper for the local target data. On first creation it builds
 * tables for targets, their colors, statuses, tags, history and notifications, plus agents and a
 * key-value constant table. Other classes run SQL through thin wrappers around the single writable
 * database opened in the constructor. The agent id is kept as a row in the constant table and
 * cached in a static field, which setAgentId clears so the next getAgentId reads it back.
 */
package com.app.grismobileagent;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public class DBTarget extends SQLiteOpenHelper {

    private SQLiteDatabase mDB;

    private static DBTarget mDbTarget = null;
    private static final String DB_NAME = "db_target";
    private static final int DB_VERSION = 1;

    /**
     * Creates the helper on the first call only; later calls ignore their context and return the
     * same object.
     */
    public static DBTarget getInstance(Context context) {
        if (mDbTarget == null) {
            mDbTarget = new DBTarget(context);
        }

        return mDbTarget;
    }

    private DBTarget(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // Opening here makes SQLiteOpenHelper run onCreate at once when the database file does not
        // exist yet, so the tables are ready before any query.
        mDB = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each target points to color, tag, status and agent rows by id; no foreign key
        // constraints tie them together.
        db.execSQL("CREATE TABLE `target` (" +
                "  `target_id` INTEGER PRIMARY KEY," +
                "  `user_id` INTEGER DEFAULT 0," +
                "  `owner_id` INTEGER DEFAULT 0," +
                "  `agent_id` INTEGER DEFAULT 0," +
                "  `date_added` datetime DEFAULT '0000-00-00 00:00:00'," +
                "  `modified_index` INTEGER DEFAULT 0," +
                "  `name` nchar(255) DEFAULT ''," +
                "  `description` TEXT DEFAULT ''," +
                "  `date_target` datetime DEFAULT '0000-00-00 00:00:00'," +
                "  `target_color_id` INTEGER DEFAULT 0," +
                "  `target_tag_id` INTEGER DEFAULT 0," +
                "  `target_status_id` INTEGER DEFAULT 0)"
        );

        db.execSQL("CREATE TABLE `target_color` (" +
                "  `target_color_id` INTEGER PRIMARY KEY," +
                "  `name` nchar(32) DEFAULT ''," +
                "  `color` nchar(9) DEFAULT '')"
        );

        db.execSQL("CREATE TABLE `target_status` (" +
                "  `target_status_id` INTEGER PRIMARY KEY," +
                "  `name` nchar(32) DEFAULT ''," +
                "  `default` INTEGER DEFAULT 0)"
        );

        db.execSQL("CREATE TABLE `target_tag` (" +
                "  `target_tag_id` INTEGER PRIMARY KEY," +
                "  `name` nchar(32) DEFAULT '')"
        );

        db.execSQL("CREATE TABLE `target_history` (" +
                "  `target_history_id` INTEGER PRIMARY KEY," +
                "  `target_id` INTEGER," +
                "  `date_added` datetime DEFAULT '0000-00-00 00:00:00'," +
                "  `agent_id` INTEGER DEFAULT 0," +
                "  `target_status_id` INTEGER," +
                "  `comment` TEXT DEFAULT '')"
        );
        // History rows are looked up by target, hence this index.
        db.execSQL("CREATE INDEX target_history__target_id ON `target_history` (target_id)");

        // The constant table has no unique key; setAgentId keeps one row for its key by deleting
        // before inserting.
        db.execSQL("CREATE TABLE `constant` (" +
                "  `key` nchar(32) DEFAULT ''," +
                "  `value` nchar(255) DEFAULT '')"
        );
        db.execSQL("CREATE INDEX constant__key ON `constant` (`key`)");

        db.execSQL("CREATE TABLE `agent` (" +
                "  `agent_id` INTEGER PRIMARY KEY," +
                "  `name` nchar(32) DEFAULT '')"
        );

        db.execSQL(
                "CREATE TABLE `target_notification` (" +
                        "  `target_notification_id` INTEGER PRIMARY KEY," +
                        "  `date_added` datetime DEFAULT '0000-00-00 00:00:00'," +
                        "  `target_id` INTEGER DEFAULT 0," +
                        "  `title` VARCHAR(128) DEFAULT ''," +
                        "  `description` VARCHAR(255) DEFAULT '')"
        );
    }

    public void execSQL(String sql) {
        mDB.execSQL(sql);
    }

    public void execSQL(String sql, Object[] args) {
        mDB.execSQL(sql, args);
    }

    public Cursor rawQuery(String sql, String[] args) {
        return mDB.rawQuery(sql, args);
    }

    public Cursor rawQuery(String sql) {
        return mDB.rawQuery(sql, new String[]{});
    }

    /**
     * Pair this with setTransactionSuccessful and then endTransaction; ending without marking
     * success rolls the work back.
     */
    public void beginTransactionNonExclusive() {
        mDB.beginTransactionNonExclusive();
    }

    public void endTransaction() {
        mDB.endTransaction();
    }

    public SQLiteStatement compileStatement(String sql) {
        return mDB.compileStatement(sql);
    }

    public void setTransactionSuccessful() {
        mDB.setTransactionSuccessful();
    }

    /**
     * A value of 0 means not loaded yet; the field is static, so it is shared process-wide.
     */
    private static int mAgentId;
    public static final String CONFIG_AGENT_ID = "config_agent_id";

    public void setAgentId(int agentId) {
        // The stored value is read first, so writing the same id twice changes nothing.
        if (agentId == getAgentId())
            return;

        mDB.execSQL(
                "DELETE FROM `constant` WHERE `key` = ?",
                new String[]{CONFIG_AGENT_ID});
        mDB.execSQL(
                "INSERT INTO `constant` (`key`, `value`) VALUES (?, ?)",
                new String[]{CONFIG_AGENT_ID, "" + agentId});

        // Clears the cache instead of storing agentId, so the next getAgentId reads the saved row.
        // For example, after setAgentId(5) over a stored 3, the next call loads "5" and returns 5.
        mAgentId = 0;
    }

    public int getAgentId() {
        // Only a positive cached id skips the query; a stored 0 or negative value is queried again
        // on each call.
        if (mAgentId > 0)
            return mAgentId;

        Cursor agent_cur = mDB.rawQuery(
                "SELECT `value` FROM `constant` WHERE `key` = ?",
                new String[]{CONFIG_AGENT_ID});
        // With no saved row the result stays at the current cache value; a value that does not
        // parse as an integer gives 0.
        if (agent_cur.moveToFirst()) {
            try {
                mAgentId = Integer.valueOf(agent_cur.getString(0));
            } catch (Exception e) {
                e.printStackTrace();
                mAgentId = 0;
            }
        }
        agent_cur.close();

        return mAgentId;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        int v = oldVersion;
        while (++v <= newVersion) {
        }
    }
}
