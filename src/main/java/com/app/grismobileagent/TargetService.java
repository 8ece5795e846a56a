/*
 * Pulls reference data and targets from a server and mirrors them into the local target database,
 * one request per piece of enqueued work. Work arrives through enqueueWork, and onHandleWork calls
 * syncNext, which posts the last server timestamp under "sync" via TargetApi. The shared listener
 * parses the reply and clears the in-flight flag in its complete callback. parseResponse rewrites
 * the agent, colour, status and tag tables itself, hands targets and histories to TargetHelper,
 * and then stores the reply's timestamp for the next request. The timestamp and flag belong to the
 * service instance, so a newly created service starts again from an empty timestamp.
 */
package com.app.grismobileagent;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetService extends JobIntentService {
    private static final String LOG_TAG = "dLog-TargetService";

    /**
     * JobIntentService needs one fixed job id per service class, and every enqueue for this
     * service uses 1.
     */
    private static final int JOB_ID = 1;

    private DBTarget mDbTarget;
    private TargetApi mTargetApi;

    /**
     * Server time of the last fully parsed reply, sent as last_sync_time; it stays empty until
     * this instance has parsed a reply.
     */
    private String mLastSuccessSyncTimestamp = "";
    /**
     * Set from the moment a request is posted until the listener's complete callback runs; while
     * it is set, new work items post nothing.
     */
    private boolean mIsSync = false;

    /**
     * Shared by every request this service posts. A reply that fails to parse is only logged, and
     * the stored timestamp is left unchanged, so the next sync sends the same last_sync_time
     * again.
     */
    private HttpPostRequest.OnHttpPostRequestListener mOnHttpPostRequestListener = new HttpPostRequest.OnHttpPostRequestListener() {
        @Override
        public void success(String tag, int statusCode, String response) {
            super.success(tag, statusCode, response);

            try {
                parseResponse(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void error(String tag, int statusCode, String response, String message) {
            super.error(tag, statusCode, response, message);
        }

        @Override
        public void complete(String tag, HttpPostRequest request) {
            // Only this callback clears mIsSync; until it runs, syncNext drops every new work
            // item.
            super.complete(tag, request);
            mIsSync = false;
        }
    };

    public TargetService() {
        Log.d(LOG_TAG, "constructor TargetService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mDbTarget = DBTarget.getInstance(this);
        mTargetApi = TargetApi.getInstance(this);

        // Each service instance starts without a timestamp, so its first request carries an empty
        // last_sync_time.
        mLastSuccessSyncTimestamp = "";

        Log.d(LOG_TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(LOG_TAG, "onDestroy");
    }

    @Override
    public boolean onStopCurrentWork() {
        Log.d(LOG_TAG, "onStopCurrentWork");
        return super.onStopCurrentWork();
    }

    /**
     * Entry point for callers. Any failure to enqueue is printed and swallowed, so the caller gets
     * no sign that no sync will run.
     */
    public static void enqueueWork(Context context, Intent intent) {
        try {
            enqueueWork(context, TargetService.class, JOB_ID, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.d(LOG_TAG, "onHandleWork");

        // Locks on the service so that the check and set of mIsSync in syncNext happen as one
        // step.
        synchronized (this) {
            syncNext();
        }
    }

    private void syncNext() {
        // A work item that arrives while a request is in flight is dropped, not deferred.
        if (mIsSync) {
            return;
        }
        mIsSync = true;

        Log.d(LOG_TAG, "syncNext");

        JSONObject data = new JSONObject();

        try {
            data.put("last_sync_time", mLastSuccessSyncTimestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mTargetApi.post("sync", data, mOnHttpPostRequestListener);
    }

    /**
     * Any JSONException, from a malformed body or a missing timestamp, goes up to the listener,
     * which only logs it.
     */
    private void parseResponse(String response) throws JSONException {
        JSONObject responseObject = new JSONObject(response);

        // An agent_id that is zero, negative or missing leaves the stored agent id as it was.
        int agentId = responseObject.optInt("agent_id", 0);

        if (agentId > 0) {
            mDbTarget.setAgentId(agentId);
        }

        // Each update returns early when its array key is absent, so a reply changes only the
        // tables it names.
        updateAgents(responseObject);
        updateTargetColors(responseObject);
        updateTargetStatuses(responseObject);
        updateTargetTags(responseObject);
        updateTargets(responseObject);
        updateTargetHistories(responseObject);

        // Read last, so a reply without a timestamp throws after the tables are written and the
        // old value is kept for the next request.
        mLastSuccessSyncTimestamp = responseObject.getString("timestamp");
    }

    /**
     * Replaces the whole agent table with the reply's agents array inside one transaction. An
     * absent array leaves the table as it is, while an empty array clears it.
     */
    private void updateAgents(JSONObject responseObject) {
        JSONArray agents = responseObject.optJSONArray("agents");

        if (agents == null) {
            return;
        }

        // If anything below throws, setTransactionSuccessful is skipped and endTransaction rolls
        // back the delete, so the old rows survive.
        mDbTarget.beginTransactionNonExclusive();

        try {
            mDbTarget.execSQL("DELETE FROM `agent`");

            String sql = "INSERT INTO `agent` (agent_id, `name`) VALUES (?, ?)";
            // Compiled once and reused for every row; clearBindings resets it between rows.
            SQLiteStatement sqLiteStatement = mDbTarget.compileStatement(sql);

            for (int i = 0; i < agents.length(); i++) {
                JSONObject agent;
                int agentId;
                String name;

                // An entry that cannot be read is skipped on its own rather than stopping the
                // whole replacement.
                try {
                    agent = (JSONObject) agents.get(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }

                if (agent == null) {
                    continue;
                }

                agentId = agent.optInt("agent_id", 0);
                name = agent.optString("name");

                // optInt and optString fall back to 0 and an empty string, so an entry with no id,
                // a non-numeric id or no name is dropped; e.g. {"agent_id":0,"name":"A"} is
                // skipped.
                if (agentId <= 0 || name.isEmpty()) {
                    continue;
                }

                sqLiteStatement.clearBindings();

                sqLiteStatement.bindLong(1, agentId);
                sqLiteStatement.bindString(2, name);

                sqLiteStatement.execute();

                Log.d(LOG_TAG, "agent = " + agent);
            }
            sqLiteStatement.close();

            mDbTarget.setTransactionSuccessful();
        } finally {
            mDbTarget.endTransaction();
        }
    }

    /**
     * Same replace-all scheme as updateAgents, for target_color; a row needs a positive id, a name
     * and a colour string and is skipped if any of them is missing.
     */
    private void updateTargetColors(JSONObject responseObject) {
        JSONArray targetColors = responseObject.optJSONArray("target_colors");

        if (targetColors == null) {
            return;
        }

        mDbTarget.beginTransactionNonExclusive();

        try {
            mDbTarget.execSQL("DELETE FROM `target_color`");

            String sql = "INSERT INTO `target_color` (target_color_id, `name`, `color`) VALUES (?, ?, ?)";
            SQLiteStatement stmt = mDbTarget.compileStatement(sql);

            for (int i = 0; i < targetColors.length(); i++) {
                JSONObject targetColor;
                int targetColorId;
                String name;
                String color;

                try {
                    targetColor = (JSONObject) targetColors.get(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }

                if (targetColor == null) {
                    continue;
                }

                targetColorId = targetColor.optInt("target_color_id", 0);
                name = targetColor.optString("name");
                color = targetColor.optString("color");

                if (targetColorId <= 0 || name.isEmpty() || color.isEmpty()) {
                    continue;
                }

                stmt.clearBindings();

                stmt.bindLong(1, targetColorId);
                stmt.bindString(2, name);
                stmt.bindString(3, color);

                stmt.execute();

                Log.d(LOG_TAG, "targetColor = " + targetColor);
            }
            stmt.close();

            mDbTarget.setTransactionSuccessful();
        } finally {
            mDbTarget.endTransaction();
        }
    }

    /**
     * Same replace-all scheme, for target_status; only the id and name are required.
     */
    private void updateTargetStatuses(JSONObject responseObject) {
        JSONArray targetStatuses = responseObject.optJSONArray("target_statuses");

        if (targetStatuses == null) {
            return;
        }

        mDbTarget.beginTransactionNonExclusive();

        try {
            mDbTarget.execSQL("DELETE FROM `target_status`");

            String sql = "INSERT INTO `target_status` (target_status_id, `name`, `default`) VALUES (?, ?, ?)";
            SQLiteStatement stmt = mDbTarget.compileStatement(sql);

            for (int i = 0; i < targetStatuses.length(); i++) {
                JSONObject targetStatus;
                int targetStatusId;
                String name;
                int isDefault;

                try {
                    targetStatus = (JSONObject) targetStatuses.get(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }

                if (targetStatus == null) {
                    continue;
                }

                targetStatusId = targetStatus.optInt("target_status_id", 0);
                name = targetStatus.optString("name");
                // A missing or non-numeric default flag is stored as 0 rather than causing the row
                // to be skipped.
                isDefault = targetStatus.optInt("default", 0);

                if (targetStatusId <= 0 || name.isEmpty()) {
                    continue;
                }

                stmt.clearBindings();

                stmt.bindLong(1, targetStatusId);
                stmt.bindString(2, name);
                stmt.bindLong(3, isDefault);

                stmt.execute();

                Log.d(LOG_TAG, "targetStatus = " + targetStatus);
            }
            stmt.close();

            mDbTarget.setTransactionSuccessful();
        } finally {
            mDbTarget.endTransaction();
        }
    }

    /**
     * Same replace-all scheme, for target_tag, requiring a positive id and a name.
     */
    private void updateTargetTags(JSONObject responseObject) {
        JSONArray targetTags = responseObject.optJSONArray("target_tags");

        if (targetTags == null) {
            return;
        }

        mDbTarget.beginTransactionNonExclusive();

        try {
            mDbTarget.execSQL("DELETE FROM `target_tag`");

            String sql = "INSERT INTO `target_tag` (target_tag_id, `name`) VALUES (?, ?)";
            SQLiteStatement stmt = mDbTarget.compileStatement(sql);

            for (int i = 0; i < targetTags.length(); i++) {
                JSONObject targetTag;
                int targetTagId;
                String name;

                try {
                    targetTag = (JSONObject) targetTags.get(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }

                if (targetTag == null) {
                    continue;
                }

                targetTagId = targetTag.optInt("target_tag_id", 0);
                name = targetTag.optString("name");

                if (targetTagId <= 0 || name.isEmpty()) {
                    continue;
                }

                stmt.clearBindings();

                stmt.bindLong(1, targetTagId);
                stmt.bindString(2, name);

                stmt.execute();

                Log.d(LOG_TAG, "targetTag = " + targetTag);
            }
            stmt.close();

            mDbTarget.setTransactionSuccessful();
        } finally {
            mDbTarget.endTransaction();
        }
    }

    private void updateTargets(JSONObject responseObject) {
        JSONArray targets = responseObject.optJSONArray("targets");
        // user_id falls back to 0 when absent and is passed through unchanged; TargetHelper
        // decides how target rows are written.
        int userId = responseObject.optInt("user_id", 0);

        if (targets == null) {
            return;
        }

        TargetHelper.updateTargets(targets, mDbTarget, userId);
    }

    private void updateTargetHistories(JSONObject responseObject) {
        JSONArray targetHistories = responseObject.optJSONArray("target_histories");

        if (targetHistories == null) {
            return;
        }

        // An absent target_histories array returns early above, so stored histories are only
        // touched when the reply names them.
        TargetHelper.updateTargetHistories(targetHistories, mDbTarget);
    }
}
