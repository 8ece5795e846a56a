/*
 * Holds the target status codes and the helpers that copy targets and their history from JSON
 * arrays into the local SQLite tables, then map a status to list text, colours and icons. Each
 * sync method opens a non-exclusive transaction on DBTarget and runs one compiled REPLACE
 * statement per element. It then prunes rows, commits, and only after that passes the distinct
 * target ids it saw to TargetChangeNotificator. The status helpers share one switch shape: a base
 * value per status, then an override for expired targets in the new, in-work and paused states.
 */
package com.app.grismobileagent;

import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetHelper {

	private static final String LOG_TAG = "dLog-TargetHelper";

	/**
	 * Status codes as stored in target_status_id; isEditable and getDefaultStatusIdList both treat
	 * every code except CANCELED (4) and COMPLETE (7) as open.
	 */
	public static final int STATUS_NEW = 1;
	public static final int STATUS_IN_WORK = 2;
	public static final int STATUS_PAUSED = 3;
	public static final int STATUS_CANCELED = 4;
	public static final int STATUS_READY = 5;
	public static final int STATUS_FORWARD = 6;
	public static final int STATUS_COMPLETE = 7;
	public static final int STATUS_SKIP = 8;

	/**
	 * Shared static formatters: fmt reads and writes full timestamps, fmtDate writes only the date
	 * part; every caller uses these same two instances.
	 */
	private static SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static SimpleDateFormat fmtDate = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * The extra leading comma puts the first entry's match at index 1, so > 0 works as a found
	 * test; e.g. 5 finds ",5," and returns true, while 4 or 7 give -1 and return false.
	 */
	public static boolean isEditable(int target_status_id) {
		// looks for ",id," inside the comma-separated list of editable statuses
		return ",,1,2,3,5,6,8,,".indexOf("," + target_status_id + ",") > 0;
	}

	/**
	 * Returns null instead of throwing when value does not match yyyy-MM-dd HH:mm:ss;
	 * TargetListItem.setTarget hides the date on null.
	 */
	public static Date parseDateTime(String value) {
		try {
			return fmt.parse(value);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String formatDate(Date date) {
		return fmtDate.format(date);
	}

	public static String formatDateTime(Date date) {
		return fmt.format(date);
	}

	/**
	 * Upserts every JSON target, then deletes rows outside the current scope, all in one
	 * transaction so the table is never seen half-synced. A deleteTargetUserId of 0 or less keeps
	 * other users' rows; a positive value removes every target whose user_id differs from it.
	 */
	public static void updateTargets(JSONArray targets, DBTarget dbTarget, int deleteTargetUserId) {

		ArrayList<Long> targetIds = new ArrayList<>();

		dbTarget.beginTransactionNonExclusive();

		try {
			SQLiteStatement statementInsert;

			// Compiled once and rebound for each element; REPLACE overwrites any existing row that
			// clashes with the new one on a unique key instead of failing.
			statementInsert = dbTarget.compileStatement(
					"REPLACE INTO `target` (" +
							"`target_id`, " +
							"`user_id`, " +
							"`owner_id`, " +
							"`agent_id`, " +
							"`date_added`, " +
							"`modified_index`, " +
							"`name`, " +
							"`description`, " +
							"`date_target`, " +
							"`target_color_id`, " +
							"`target_tag_id`, " +
							"`target_status_id`" +
							") VALUES (" +
							"?, ?, ?, ?, " +
							"?, ?, ?, ?, " +
							"?, ?, ?, ?" +
							")"
			);

			for (int i = 0; i < targets.length(); i++) {
				JSONObject target;
				try {
					// An element that cannot be read is skipped rather than aborting the whole
					// sync.
					target = (JSONObject) targets.get(i);
					if (target == null) continue;
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}

				// Duplicates are skipped so each id is notified once.
				long targetId = target.optLong("target_id", 0);
				if (!targetIds.contains(targetId)) targetIds.add(targetId);

				updateTarget(target, statementInsert);

				Log.d(LOG_TAG, "target = " + target);
			}
			// Every insert has already executed by now, so the statement can be closed before the
			// DELETEs run.
			statementInsert.close();

			int agent_id = dbTarget.getAgentId();

			if (deleteTargetUserId > 0) {
				dbTarget.execSQL("DELETE FROM `target` WHERE user_id <> ?", new String[]{deleteTargetUserId + ""});
			}
			// Keeps only targets whose agent_id or owner_id is the current agent; e.g. with agent
			// 12, a row with agent_id 5 and owner_id 7 is deleted, while one with owner_id 12
			// stays.
			dbTarget.execSQL("DELETE FROM `target` WHERE agent_id <> ? AND owner_id <> ?", new String[]{agent_id + "", agent_id + ""});

			// Without this call endTransaction rolls back every insert and delete above; an
			// exception skips it, and it propagates after the rollback.
			dbTarget.setTransactionSuccessful();
		} finally {
			dbTarget.endTransaction();
		}

		// Runs after the transaction ends, so listeners read committed rows; it is not reached
		// when the block above throws.
		if (!targetIds.isEmpty())
			TargetChangeNotificator.notifyChanged(targetIds.toArray(new Long[0]));

	}

	/**
	 * Binds the 12 columns in the order of the REPLACE column list; missing numeric keys become 0
	 * and missing strings become empty via optString. A target_id of 0 or less writes nothing, so
	 * such an element is only logged.
	 */
	private static void updateTarget(JSONObject target, SQLiteStatement statement) {

		long target_id = target.optInt("target_id", 0);
		if (target_id <= 0) return;

		statement.bindLong(1, target_id);
		statement.bindLong(2, target.optInt("user_id", 0));
		statement.bindLong(3, target.optInt("owner_id", 0));
		statement.bindLong(4, target.optInt("agent_id", 0));
		statement.bindString(5, target.optString("date_added"));
		statement.bindLong(6, target.optInt("modified_index", 0));
		statement.bindString(7, target.optString("name"));
		statement.bindString(8, target.optString("description"));
		statement.bindString(9, target.optString("date_target"));
		statement.bindLong(10, target.optInt("target_color_id", 0));
		statement.bindLong(11, target.optInt("target_tag_id", 0));
		statement.bindLong(12, target.optInt("target_status_id", 0));
		statement.execute();

	}

	/**
	 * Same flow as updateTargets, but for target_history. After the upserts, it removes history
	 * rows whose target_id is absent from `target`, so the result depends on which target rows
	 * exist when it runs.
	 */
	public static void updateTargetHistories(JSONArray targetHistories, DBTarget dbTarget) {

		ArrayList<Long> targetIds = new ArrayList<>();

		dbTarget.beginTransactionNonExclusive();

		try {
			SQLiteStatement statementInsert;

			statementInsert = dbTarget.compileStatement(
					"REPLACE INTO `target_history` (" +
							"`target_history_id`, " +
							"`target_id`, " +
							"`date_added`, " +
							"`agent_id`, " +
							"`target_status_id`, " +
							"`comment`" +
							") VALUES (" +
							"?, ?, ?, ?, ?, ?" +
							")"
			);

			for (int i = 0; i < targetHistories.length(); i++) {
				JSONObject targetHistory;
				try {
					targetHistory = (JSONObject) targetHistories.get(i);
					if (targetHistory == null) continue;
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}

				long targetId = targetHistory.optLong("target_id", 0);
				if (!targetIds.contains(targetId)) targetIds.add(targetId);

				updateTargetHistory(targetHistory, statementInsert);

				Log.d(LOG_TAG, "targetHistory = " + targetHistory);
			}
			statementInsert.close();

			dbTarget.execSQL("DELETE FROM `target_history` WHERE target_id NOT IN (SELECT target_id FROM `target`)");

			dbTarget.setTransactionSuccessful();
		} finally {
			dbTarget.endTransaction();
		}

		if (!targetIds.isEmpty())
			TargetChangeNotificator.notifyChanged(targetIds.toArray(new Long[0]));

	}

	/**
	 * Both ids must be positive; otherwise nothing is bound or executed for this element.
	 */
	private static void updateTargetHistory(JSONObject targetHistory, SQLiteStatement statement) {

		long target_history_id = targetHistory.optInt("target_history_id", 0);
		if (target_history_id <= 0) return;

		long target_id = targetHistory.optInt("target_id", 0);
		if (target_id <= 0) return;

		statement.bindLong(1, target_history_id);
		statement.bindLong(2, target_id);
		statement.bindString(3, targetHistory.optString("date_added"));
		statement.bindLong(4, targetHistory.optInt("agent_id", 0));
		statement.bindLong(5, targetHistory.optInt("target_status_id", 0));
		statement.bindString(6, targetHistory.optString("comment"));
		statement.execute();

	}

	/**
	 * Yields "1,2,3,5,6,8", the same set that isEditable accepts.
	 */
	public static String getDefaultStatusIdList() {
		return
				STATUS_NEW + "" + "," +
						STATUS_IN_WORK + "" + "," +
						STATUS_PAUSED + "" + "," +
						STATUS_READY + "" + "," +
						STATUS_FORWARD + "" + "," +
						STATUS_SKIP + "";
	}

	/**
	 * Returns an empty string for states with no label and for unknown codes; only PAUSED and
	 * FORWARD have a base label. A non-zero target_is_expired replaces the text for NEW, IN_WORK
	 * and PAUSED with the expired label, e.g. state 3 with expired 1 returns the expired label,
	 * not the paused one.
	 */
	public static String getStateText(int state, int target_is_expired) {

		String text = "";

		switch (state) {
			case STATUS_NEW: // yellow
				break;
			case STATUS_IN_WORK: // green
				break;
			case STATUS_PAUSED: // yellow
				text = "Отложена";
				break;
			case STATUS_CANCELED: // red
				break;
			case STATUS_READY: // blue
				break;
			case STATUS_FORWARD: // red
				text = "На доработку";
				break;
			case STATUS_COMPLETE: // green
				break;
			case STATUS_SKIP: // red
				break;
		}

		if (target_is_expired != 0) {
			switch (state) {
				case STATUS_NEW: // yellow
				case STATUS_IN_WORK: // green
				case STATUS_PAUSED: // yellow
					text = "Просрочена";
					break;
				case STATUS_CANCELED: // red
					break;
				case STATUS_READY: // blue
					break;
				case STATUS_FORWARD: // red
					break;
				case STATUS_COMPLETE: // green
					break;
				case STATUS_SKIP: // red
					break;
			}
		}

		return text;
	}

	/**
	 * Returns a colour resource id, not a colour value; unknown states fall back to targetYellow.
	 * Expiry turns NEW, IN_WORK and PAUSED red, e.g. an expired IN_WORK gives targetRed instead of
	 * targetGreen. TargetListItem picks the pill background from this id.
	 */
	public static int getStateTextColor(int state, int target_is_expired) {
		int resource = R.color.targetYellow;

		switch (state) {
			case STATUS_NEW: // yellow
				resource = R.color.targetYellow;
				break;
			case STATUS_IN_WORK: // green
				resource = R.color.targetGreen;
				break;
			case STATUS_PAUSED: // yellow
				resource = R.color.targetYellow;
				break;
			case STATUS_CANCELED: // red
				resource = R.color.targetRed;
				break;
			case STATUS_READY: // blue
				resource = R.color.targetBlue;
				break;
			case STATUS_FORWARD: // red
				resource = R.color.targetRed;
				break;
			case STATUS_COMPLETE: // green
				resource = R.color.targetGreen;
				break;
			case STATUS_SKIP: // red
				resource = R.color.targetRed;
				break;
		}

		if (target_is_expired != 0) {
			switch (state) {
				case STATUS_NEW: // yellow
				case STATUS_IN_WORK: // green
				case STATUS_PAUSED: // yellow
					resource = R.color.targetRed;
					break;
				case STATUS_CANCELED: // red
					break;
				case STATUS_READY: // blue
					break;
				case STATUS_FORWARD: // red
					break;
				case STATUS_COMPLETE: // green
					break;
				case STATUS_SKIP: // red
					break;
			}
		}

		return resource;
	}

	/**
	 * Unknown states fall back to the yellow wait icon, the same as STATUS_NEW.
	 */
	public static int getStatusDrawableId(int state) {
		int resource = R.drawable.icon_task_wait_yellow;
		switch (state) {
			case STATUS_NEW: // yellow
				resource = R.drawable.icon_task_wait_yellow;
				break;
			case STATUS_IN_WORK: // green
				resource = R.drawable.icon_task_play_green;
				break;
			case STATUS_PAUSED: // yellow
				resource = R.drawable.icon_task_pause_yellow;
				break;
			case STATUS_CANCELED: // red
				resource = R.drawable.icon_task_cancel_red;
				break;
			case STATUS_READY: // blue
				resource = R.drawable.icon_task_complete_blue;
				break;
			case STATUS_FORWARD: // red
				resource = R.drawable.icon_task_forward_red;
				break;
			case STATUS_COMPLETE: // green
				resource = R.drawable.icon_task_complete_green;
				break;
			case STATUS_SKIP: // red
				resource = R.drawable.icon_task_skip_red;
				break;
		}
		return resource;
	}

	/**
	 * Returns 0 for tag ids other than 1 to 3; TargetListItem treats 0 as no tag and hides the
	 * icon.
	 */
	public static int getTagDrawableId(int target_tag_id) {
		int resource = 0;
		switch (target_tag_id) {
			case 1:
				resource = R.drawable.icon_tag_yellow;
				break;
			case 2:
				resource = R.drawable.icon_tag_red;
				break;
			case 3:
				resource = R.drawable.icon_tag_blue;
				break;
		}
		return resource;
	}

}
