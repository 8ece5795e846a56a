/*
 * Robolectric tests for the targets feature, run against the stubserver Server. Each test starts
 * the server, resets the static singletons of DBTarget, TargetApi and JobIntentService, and builds
 * a fresh Main. Work the app enqueues for TargetService is pulled from the shadow JobScheduler and
 * run on the test thread, and the local SQLite tables are then read through query. Screens are
 * opened by replaying the intents each activity started. settle polls the main looper until a
 * condition holds, and is how server replies, dialogs and push handling are awaited.
 */
package com.app.grismobileagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.app.grismobileagent.FireBase.GMAFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.Server;

/** J26-J30: targets against the server stand-in (agent 1; targets 1 (mine), 2 (given to me by 2), 3 (mine, given to 2)). */
@RunWith(RobolectricTestRunner.class)
public class TargetsTest {
	/**
	 * The Main activity built in setUp; sync and listWith use it as the Context for intents and
	 * enqueued work.
	 */
	Main main;

	@Before
	public void setUp() throws Exception {
		// Started before Main is built, so any request Main's setup triggers finds the server
		// listening; a new temporary directory per test gives the server empty storage.
		Server.start(80, 443, Files.createTempDirectory("targets").toFile());
		// the app (and JobIntentService) keep these for the life of the process; every test is a fresh install
		for (String[] f : new String[][] {{"DBTarget", "mDbTarget"}, {"DBTarget", "mAgentId"}, {"TargetApi", "mTargetApi"}}) {
			// Each pair names a class and one of its private static fields. mAgentId is an int, so
			// it is reset to 0: setting null on a primitive field would throw
			// IllegalArgumentException.
			Field x = Class.forName("com.app.grismobileagent." + f[0]).getDeclaredField(f[1]);
			x.setAccessible(true);
			x.set(null, f[1].equals("mAgentId") ? (Object) 0 : null);
		}
		// JobIntentService caches work enqueuers in this static map; clearing it makes enqueueWork
		// build a new one in this test instead of reusing one from an earlier test's environment.
		Field enqueuers = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
		enqueuers.setAccessible(true);
		((java.util.Map<?, ?>) enqueuers.get(null)).clear();
		main = Robolectric.buildActivity(Main.class).setup().get();
	}

	@After
	public void tearDown() {
		Server.stop();
	}

	/**
	 * Idles the main looper, then checks done, every 20 ms until done returns true or 15000 ms
	 * have passed. Idling first lets callbacks that background work posted to the main thread run
	 * before each check.
	 */
	static void settle(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/**
	 * The activity is built with the intent so its extras reach onCreate. The cast to T is
	 * unchecked, so a wrong expected type fails with ClassCastException where the caller assigns
	 * the result.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent i) throws Exception {
		return Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each call consumes one started
	 * activity; if none was started, open fails on the null intent.
	 */
	static <T extends Activity> T next(Activity from) throws Exception {
		return open(shadowOf(from).getNextStartedActivity());
	}

	/** Runs the TargetService work the app enqueued, as the job service does. */
	static boolean runTargetJob() {
		JobScheduler js = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
		// Only the first pending TargetService job is run. It is cancelled first, so a later call
		// finds no leftover copy and returns false unless new work was enqueued.
		for (JobInfo j : js.getAllPendingJobs())
			if (j.getService().getClassName().equals(TargetService.class.getName())) {
				js.cancel(j.getId());
				// onHandleWork runs here on the test thread instead of a job worker, with an empty
				// intent like the one sync enqueues.
				Robolectric.buildService(TargetService.class).create().get().onHandleWork(new Intent());
				return true;
			}
		return false;
	}

	/**
	 * Enqueues work the way the app does, then runs it, failing if no TargetService job was
	 * scheduled.
	 */
	void sync() {
		TargetService.enqueueWork(main, new Intent());
		assertTrue(runTargetJob());
	}

	/**
	 * Returns the first column of the first row, or null when the result is empty; tests build one
	 * concatenated string in SQL so several counts compare in one assert.
	 */
	static String query(String sql) {
		Cursor c = DBTarget.getInstance(RuntimeEnvironment.getApplication()).rawQuery(sql);
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the whole decor view, so an id from any part of the activity's layout is found.
	 */
	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/**
	 * Binds every adapter position with no recycled view, so rows off screen are read too; the
	 * result is in adapter order.
	 */
	static List<String> rows(TfrmTargetList l) {
		ListView lv = l.findViewById(R.id.lvList);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(text(lv.getAdapter().getView(i, null, lv), R.id.tvText));
		return out;
	}

	/** Taps today's cell of the screen's calendar: the target list of that day opens. */
	static TfrmTargetList tapToday(Activity a) throws Exception {
		CustomCalendarView cal = a.findViewById(R.id.calendarView);
		// Walks mCells until a cell formats to the same date as now; if no cell matched, get would
		// throw IndexOutOfBoundsException.
		int pos = 0;
		while (!TargetHelper.formatDate(cal.mCells.get(pos)).equals(TargetHelper.formatDate(new Date()))) pos++;
		GridView g = cal.gridView;
		View cell = g.getAdapter().getView(pos, null, g);
		// Today's cell must use the current-day-active background before it is tapped; the tap
		// starts the list that next opens.
		assertEquals(R.drawable.calendar_date_current_active_i, shadowOf(cell.findViewById(R.id.text).getBackground()).getCreatedFromResId());
		g.performItemClick(cell, pos, pos);
		return next(a);
	}

	static List<String> visibleActions(Activity v) {
		List<String> out = new ArrayList<>();
		// The eight actions are reported by their 1-based number and the last id as edit, so
		// visible action2, action3 and edit give [2, 3, edit].
		int[] ids = {R.id.action1, R.id.action2, R.id.action3, R.id.action4, R.id.action5, R.id.action6, R.id.action7, R.id.action8, R.id.edit};
		for (int i = 0; i < ids.length; i++) if (v.findViewById(ids[i]).getVisibility() == View.VISIBLE) out.add(i < 8 ? "" + (i + 1) : "edit");
		return out;
	}

	static AlertDialog awaitAlert(String message) throws Exception {
		// Waits for a latest dialog with exactly this message; an earlier dialog with another
		// message keeps the wait going, so the call times out if the expected text never appears.
		settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps a status action of the target screen and confirms the comment dialog. */
	static void changeStatus(TfrmTargetView v, int action, String comment) {
		// The action's click shows a comment dialog; idling lets it appear before it is fetched as
		// the latest dialog.
		v.findViewById(action).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(android.R.id.edit)).setText(comment);
		// The positive button submits the change with the comment. The reply comes later, so
		// callers follow with settle or awaitAlert.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void syncFromTwebSyncFillsTheDashboardAndADayOpensItsList() throws Exception {
		// Starts a sync from the sync screen's start button; the TargetService work it enqueues is
		// run next.
		main.findViewById(R.id.sync).performClick();
		next(main).findViewById(R.id.start).performClick();
		assertTrue(runTargetJob());
		// Six counts in one string: 3 targets, 2 agents, 8 statuses, 3 colours, 3 tags and 5
		// history entries after the sync.
		assertEquals("3 2 8 3 3 5", query("SELECT (SELECT COUNT(*) FROM target)||' '||(SELECT COUNT(*) FROM agent)||' '||(SELECT COUNT(*) FROM target_status)"
				+ "||' '||(SELECT COUNT(*) FROM target_color)||' '||(SELECT COUNT(*) FROM target_tag)||' '||(SELECT COUNT(*) FROM target_history)"));

		main.findViewById(R.id.targetlistbutton).performClick();
		TfrmTargetFilter f = next(main);
		// new and in work (given to me), done (of mine), today's; one group a section
		for (int id : new int[] {R.id.tfbWait, R.id.tfbInWork, R.id.tfbComplete, R.id.tfbToday}) assertEquals("1", text(f.findViewById(id), R.id.tvCounter));
		assertEquals(View.GONE, f.findViewById(R.id.tfbPause).getVisibility());
		LinearLayout groups = f.findViewById(R.id.llGroups);
		// Three group sections. The first item of the first section is the agent the user's own
		// targets were given to.
		assertEquals(3, groups.getChildCount());
		assertEquals("Поручено мной", text(groups.getChildAt(0), R.id.text));
		View byMe = ((LinearLayout) groups.getChildAt(0).findViewById(R.id.llItems)).getChildAt(0);
		assertEquals("Кузнецова Мария", text(byMe, R.id.tvText));
		byMe.findViewById(R.id.rlMainContainer).performClick();
		// Tapping that agent's item opens a list with only target 3, the one given to agent 2.
		assertEquals(Arrays.asList("Собрать заказ у \"Берёзки\""), rows(next(f)));
		// The in-work counter opens a list with target 2, given to this agent by agent 2.
		f.findViewById(R.id.tfbInWork).findViewById(R.id.rlMainContainer).performClick();
		assertEquals(Arrays.asList("Проверить дебиторку"), rows(next(f)));

		// the calendars here and on Main: today is marked as a day with targets, and tapping it lists them
		assertEquals(Arrays.asList("Проверить дебиторку"), rows(tapToday(f)));
		// Main's calendar gives the same list for today as the filter screen's calendar.
		assertEquals(Arrays.asList("Проверить дебиторку"), rows(tapToday(main)));
	}

	@Test
	public void theAlarmMainSchedulesSyncsTargets() throws Exception {
		// Picks the scheduled alarm whose PendingIntent targets TargetAlarmReceiver; if several
		// match, the last one wins, and if none does, alarm stays null and the interval check
		// throws NullPointerException.
		ShadowAlarmManager am = shadowOf(main.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms())
			if (a.operation != null && TargetAlarmReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) alarm = a;
		// 15 × 60 × 1000 = 900000 ms, a sync every 15 minutes.
		assertEquals(15 * 60 * 1000, alarm.interval);
		// Firing delivers the broadcast, and idling lets the receiver enqueue TargetService work
		// for runTargetJob to run.
		am.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(runTargetJob());
		assertEquals("3", query("SELECT COUNT(*) FROM target"));
	}

	@Test
	public void listFollowsTheFilterScreen() throws Exception {
		sync();
		// Built without extras, the list shows all three synced targets.
		TfrmTargetList list = Robolectric.buildActivity(TfrmTargetList.class).setup().get();
		assertEquals(3, rows(list).size());
		list.findViewById(R.id.filter).performClick();
		// The config screen is built from the intent the list started, so its result can later be
		// handed back for that same request.
		Intent asked = shadowOf(list).getNextStartedActivity();
		TfrmTargetFilterConfig cfg = open(asked);
		// I am the owner, of Кузнецова Мария's targets, blue ones
		cfg.findViewById(R.id.cbImOwner).performClick();
		cfg.findViewById(R.id.tvEmployees).performClick();
		// The first entry of the employee picker is chosen and confirmed; idling lets the field
		// show the chosen name.
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		pick.getListView().performItemClick(null, 0, 0);
		pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Кузнецова Мария", text(cfg, R.id.tvEmployees));
		LinearLayout colors = cfg.findViewById(R.id.llTargetColorList);
		// Clicks the colour whose label equals the blue colour's name; the other colours are left
		// as they are.
		for (int i = 0; i < colors.getChildCount(); i++)
			if (((TextView) colors.getChildAt(i)).getText().toString().equals("Синий")) colors.getChildAt(i).performClick();
		cfg.findViewById(R.id.apply).performClick();
		// Passes the config screen's result intent to the list as onActivityResult would receive
		// it; with owner, employee and colour combined, only target 3 remains.
		shadowOf(list).receiveResult(asked, Activity.RESULT_OK, shadowOf(cfg).getResultIntent());
		assertEquals(Arrays.asList("Собрать заказ у \"Берёзки\""), rows(list));
	}

	/**
	 * Extras come as name/value pairs: Long values go in as long extras and every other value is
	 * cast to String, so another type throws ClassCastException and an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	TfrmTargetList listWith(Object... extras) throws Exception {
		Intent i = new Intent(main, TfrmTargetList.class);
		for (int k = 0; k < extras.length; k += 2)
			if (extras[k + 1] instanceof Long) i.putExtra((String) extras[k], (Long) extras[k + 1]);
			else i.putExtra((String) extras[k], (String) extras[k + 1]);
		return open(i);
	}

	@Test
	public void filterFieldsSelectTheirTargets() throws Exception {
		sync();
		// 24 × 3600 × 1000 = 86400000 ms, one day; the 1000L makes the product a long.
		long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
		List<String> t1 = Arrays.asList("Выложить новинки"), t2 = Arrays.asList("Проверить дебиторку"), t3 = Arrays.asList("Собрать заказ у \"Берёзки\"");
		// time selects the targets of that day, here only target 2.
		assertEquals(t2, rows(listWith("time", now)));
		assertEquals(Arrays.asList(t2.get(0), t3.get(0)), rows(listWith("date_from", now - day, "date_to", now)));
		// agent_id and owner_id take one id: targets 1 and 2 have agent 1 and target 3 agent 2;
		// targets 1 and 3 have owner 1 and target 2 owner 2.
		assertEquals(Arrays.asList(t1.get(0), t2.get(0)), rows(listWith("agent_id", "1")));
		assertEquals(t3, rows(listWith("agent_id", "2")));
		assertEquals(Arrays.asList(t1.get(0), t3.get(0)), rows(listWith("owner_id", "1")));
		assertEquals(t2, rows(listWith("owner_id", "2")));
		assertEquals(t3, rows(listWith("target_status_id", "5")));
		// Colour and status ids are comma lists, so 1,3 matches targets with colour 1 or colour 3.
		assertEquals(Arrays.asList(t1.get(0), t3.get(0)), rows(listWith("target_color_id", "1,3")));
		assertEquals(t2, rows(listWith("target_tag_id", "2")));
		// closed and cancelled targets are left out unless asked for
		DBTarget.getInstance(main).execSQL("UPDATE target SET target_status_id = 7 WHERE target_id = 3");
		assertEquals(Arrays.asList(t1.get(0), t2.get(0)), rows(listWith()));
		assertEquals(t3, rows(listWith("target_status_id", "4,7")));
	}

	@Test
	public void newTargetIsSavedAndMovedToInWorkWithAComment() throws Exception {
		sync();
		main.findViewById(R.id.targetlistbutton).performClick();
		TfrmTargetFilter f = next(main);
		f.findViewById(R.id.add).performClick();
		TfrmTargetView v = next(f);
		assertEquals("Новая задача", text(v, R.id.title));
		((EditText) v.findViewById(R.id.etName)).setText("Позвонить в \"Ромашку\"");
		v.findViewById(R.id.save).performClick();
		settle(() -> v.findViewById(R.id.action2).getVisibility() == View.VISIBLE);
		assertEquals("Новая", text(v.findViewById(R.id.tfbStatus), R.id.tvText));
		// mine and given to me: start, pause, refuse; delete, close; edit
		assertEquals(Arrays.asList("2", "3", "4", "7", "8", "edit"), visibleActions(v));

		changeStatus(v, R.id.action2, "Еду к клиенту");
		settle(() -> text(v.findViewById(R.id.tfbStatus), R.id.tvText).equals("В работе"));
		// get(1) is the second history record the server stored, the one for this status change;
		// fields 1, 3, 4 and 5 are the target id 4, 1, 2 and the comment.
		String[] last = Server.records("target_history").get(1);
		assertEquals(Arrays.asList("4", "1", "2", "Еду к клиенту"), Arrays.asList(last[1], last[3], last[4], last[5]));
		((TabHost) v.findViewById(R.id.tabHost)).setCurrentTab(1);
		ListView history = v.findViewById(R.id.lvHistory);
		// The history tab holds two rows, and the comment appears on the second.
		assertEquals(2, history.getAdapter().getCount());
		assertEquals("Еду к клиенту", text(history.getAdapter().getView(1, null, history), android.R.id.text1));

		// Edit, rename and save again; the save button hides once the change is accepted.
		v.findViewById(R.id.edit).performClick();
		((EditText) v.findViewById(R.id.etName)).setText("Позвонить в \"Ромашку\" завтра");
		v.findViewById(R.id.save).performClick();
		settle(() -> v.findViewById(R.id.save).getVisibility() == View.GONE);
		// The new name reaches both the local row of target 4 and field 6 of the fourth targets
		// record on the server.
		assertEquals("Позвонить в \"Ромашку\" завтра", query("SELECT name FROM target WHERE target_id = 4"));
		assertEquals("Позвонить в \"Ромашку\" завтра", Server.records("targets").get(3)[6]);
	}

	@Test
	public void pickingAnotherColourUnchecksTheFirst() throws Exception {
		sync();
		TfrmTargetView v = open(new Intent(main, TfrmTargetView.class).putExtra("target_id", 1L));
		// "no colour", red (target 1's), green, blue: blue picked
		LinearLayout swatches = v.findViewById(R.id.llColorList);
		v.findViewById(R.id.edit).performClick();
		// After the fourth swatch is clicked, only it is checked, and the red swatch target 1
		// started with is cleared.
		swatches.getChildAt(3).performClick();
		List<Boolean> ticks = new ArrayList<>();
		for (int i = 0; i <= 3; i++) ticks.add(((CheckBox) swatches.getChildAt(i)).isChecked());
		assertEquals(Arrays.asList(false, false, false, true), ticks);
	}

	@Test
	public void serverErrorRepliesAreShown() throws Exception {
		sync();
		// A new target saved with no name gets the server's missing-name error as an alert.
		TfrmTargetView v = open(new Intent(main, TfrmTargetView.class));
		v.findViewById(R.id.save).performClick();
		awaitAlert("Не указано название задачи.");

		// target 1 changed elsewhere after this device loaded it
		v = open(new Intent(main, TfrmTargetView.class).putExtra("target_id", 1L));
		// Saving target 1 with modified_index 1 through TargetApi changes it on the server after
		// this screen loaded it; the listener overrides nothing, so the reply is ignored.
		TargetApi.getInstance(main).post("save", new JSONObject("{\"target_id\":1,\"modified_index\":1,\"name\":\"Выложить всё\"}"),
				new HttpPostRequest.OnHttpPostRequestListener() {});
		changeStatus(v, R.id.action2, "Начинаю");
		awaitAlert("Задача была изменена. Обновите данные и повторите.");
		// The refused change leaves the local status at 1.
		assertEquals("1", query("SELECT target_status_id FROM target WHERE target_id = 1"));

		// With the server stopped, the same action cannot connect and the connection alert shows.
		Server.stop();
		changeStatus(v, R.id.action2, "Начинаю");
		awaitAlert("Проверьте подключение к интернету!");
	}

	@Test
	public void statusActionsDependOnRoleAndStatus() throws Exception {
		DBTarget db = DBTarget.getInstance(main);
		// Agent id 1 makes the user owner of rows with owner_id 1 and agent of rows with agent_id
		// 1.
		db.setAgentId(1);
		// Expected buttons for statuses 1 to 8, as agent and as owner. Each string is the visible
		// action numbers joined, so 47edit means action4, action7 and edit, and an empty string
		// means no buttons.
		String[] asAgent = {"238", "358", "258", "", "23", "238", "", "23"};
		String[] asOwner = {"47edit", "47edit", "47edit", "", "467edit", "47edit", "", "147edit"};
		for (int s = 1; s <= 8; s++)
			for (int owner = 0; owner <= 1; owner++) {
				// s*10+owner keeps every row's id distinct: status 3 as owner gives 31, as agent
				// 30.
				int id = s * 10 + owner;
				// Owner rows have owner 1 and agent 2; agent rows have owner 2 and agent 1.
				db.execSQL("INSERT INTO target (target_id, owner_id, agent_id, name, target_status_id) VALUES (?, ?, ?, 'x', ?)",
						new Object[] {id, owner == 1 ? 1 : 2, owner == 1 ? 2 : 1, s});
				TfrmTargetView v = open(new Intent(main, TfrmTargetView.class).putExtra("target_id", (long) id));
				assertEquals("status " + s + (owner == 1 ? " owner" : " agent"), (owner == 1 ? asOwner : asAgent)[s - 1], String.join("", visibleActions(v)));
			}
	}

	@Test
	public void tokenGoesToTheServerAndAPushUpdatesItsTarget() throws Exception {
		sync();
		GMAFirebaseMessagingService fcm = Robolectric.setupService(GMAFirebaseMessagingService.class);
		// mTokens is read by reflection to see when the service's queue of tokens waiting to be
		// sent has drained.
		Field tokens = GMAFirebaseMessagingService.class.getDeclaredField("mTokens");
		tokens.setAccessible(true);
		fcm.onNewToken("token-1");
		// Done when the server holds exactly one firebase record and the service's pending token
		// list is empty.
		settle(() -> Server.records("firebase").size() == 1 && ((List<?>) tokens.get(fcm)).isEmpty());
		// Fields 1 and 2 of that record are the device serial from Main.getSerialNo and the token.
		assertEquals(Arrays.asList(Main.getSerialNo(main), "token-1"), Arrays.asList(Server.records("firebase").get(0)).subList(1, 3));

		// A TargetInfo push for target 2 with a full target_info: a new name and status 3.
		JSONObject push = new JSONObject().put("action", "TargetInfo").put("targetId", 2).put("title", "Задача изменена").put("body", "Проверить дебиторку")
				.put("user_id", 1).put("target_info", new JSONObject("{\"target_id\":2,\"user_id\":1,\"owner_id\":2,\"agent_id\":1,\"modified_index\":2,"
						+ "\"name\":\"Проверить дебиторку до пятницы\",\"date_target\":\"2030-01-01 10:00:00\",\"target_status_id\":3}"));
		// onMessageReceived runs on the test thread, so the row is already updated when the next
		// assert reads it.
		fcm.onMessageReceived(new RemoteMessage.Builder("1@fcm.googleapis.com").addData("message", push.toString()).build());
		assertEquals("3", query("SELECT target_status_id FROM target WHERE target_id = 2"));
		// The notification for target 2 is looked up under id 1000002.
		Notification n = shadowOf(main.getSystemService(NotificationManager.class)).getNotification(1000002);
		assertEquals("Задача изменена", shadowOf(n).getContentTitle());
		// The notification's content intent opens the target screen, which shows the pushed name
		// and status.
		TfrmTargetView v = open(shadowOf(n.contentIntent).getSavedIntent());
		assertEquals("Проверить дебиторку до пятницы", text(v, R.id.title));
		assertEquals("Отложена", text(v.findViewById(R.id.tfbStatus), R.id.tvText));
	}

	@Test
	public void aPushForATargetNotOfMineIsNotKeptAndItsNotificationOpensNothing() throws Exception {
		sync();
		GMAFirebaseMessagingService fcm = Robolectric.setupService(GMAFirebaseMessagingService.class);
		// Target 99 has owner 5 and agent 5, neither of them agent 1.
		JSONObject push = new JSONObject().put("action", "TargetInfo").put("targetId", 99).put("title", "Новая задача")
				.put("target_info", new JSONObject("{\"target_id\":99,\"owner_id\":5,\"agent_id\":5,\"name\":\"Чужая\"}"));
		fcm.onMessageReceived(new RemoteMessage.Builder("1@fcm.googleapis.com").addData("message", push.toString()).build());
		// Still three targets: the foreign target is not stored.
		assertEquals("3", query("SELECT COUNT(*) FROM target"));
		List<Notification> all = shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications();
		// One notification is still posted, but the screen its intent opens finishes at once.
		assertEquals(1, all.size());
		assertTrue(open(shadowOf(all.get(0).contentIntent).getSavedIntent()).isFinishing());
	}

	/** Delivers a push on a worker thread, as FCM does; false if it has not finished within 5 s. */
	static boolean push(GMAFirebaseMessagingService fcm, JSONObject message) throws Exception {
		// onMessageReceived runs on a new thread; join waits at most 5000 ms, and a thread still
		// alive after that counts as not finished.
		Thread t = new Thread(() -> fcm.onMessageReceived(new RemoteMessage.Builder("1@fcm.googleapis.com").addData("message", message.toString()).build()));
		t.start();
		t.join(5000);
		return !t.isAlive();
	}

	@Test
	public void pushesForTwoTargetsKeepTwoNotificationsAndAnEmptyHistoryEntryLocksNothing() throws Exception {
		sync();
		GMAFirebaseMessagingService fcm = Robolectric.setupService(GMAFirebaseMessagingService.class);
		// targets 1 and 65 share the bits they set in 1000000; the first push's history list has an empty entry
		assertTrue(push(fcm, new JSONObject().put("action", "TargetInfo").put("targetId", 1).put("title", "Задача 1")
				.put("target_info", new JSONObject("{\"target_id\":1,\"owner_id\":1,\"agent_id\":1,\"name\":\"Выложить новинки\",\"target_status_id\":1}"))
				.put("target_history", new JSONArray("[null]"))));
		assertTrue(push(fcm, new JSONObject().put("action", "TargetInfo").put("targetId", 65).put("title", "Задача 65")
				.put("target_info", new JSONObject("{\"target_id\":65,\"owner_id\":1,\"agent_id\":1,\"name\":\"Новая\",\"target_status_id\":1}"))));
		// Target 65 was stored, so the null history entry in the first push did not block the
		// second push.
		assertEquals("Новая", query("SELECT name FROM target WHERE target_id = 65"));
		// Opens each posted notification and reads its title; two titles in order mean the second
		// notification did not replace the first.
		List<String> opened = new ArrayList<>();
		for (Notification n : shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications())
			opened.add(text(open(shadowOf(n.contentIntent).getSavedIntent()), R.id.title));
		assertEquals(Arrays.asList("Выложить новинки", "Новая"), opened);
	}
}
