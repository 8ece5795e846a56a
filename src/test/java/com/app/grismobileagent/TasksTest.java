/*
 * Robolectric tests for the task screens: the task list, the task form, the document filter, the
 * client picker and result upload. startAndSync starts the stubserver Server and Main, then syncs
 * through TwebSync and TwebSyncProgress and waits for the success dialog. Helpers find a form
 * input by the label before it, tap grid rows by a cursor column value, and read Main.db or the
 * server's stored documents to check what was saved and sent. Dialog helpers compare the latest
 * dialog before and after a click to tell whether the click showed a new one.
 */
package com.app.grismobileagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import stubserver.Server;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {
	/**
	 * Each test gets its own folder, removed after the test, for the server's files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void stopServer() {
		// Runs after every test, so the server is stopped even when an assert fails.
		Server.stop();
	}

	/** Main, then a sync through TwebSync -> TwebSyncProgress against the server stand-in. */
	private Main startAndSync() throws Exception {
		// The server must be up before Main is built and the sync starts.
		Server.start(80, 443, tmp.newFolder());
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		sync();
		return main;
	}

	private void sync() throws Exception {
		// The dialog shown before the sync, kept so the wait can tell when a new one appears.
		Dialog before = ShadowDialog.getLatestDialog();
		TwebSync ws = Robolectric.buildActivity(TwebSync.class).setup().get();
		ws.findViewById(R.id.start).performClick();
		// The progress screen is built from the intent TwebSync started on the start click.
		Robolectric.buildActivity(TwebSyncProgress.class, shadowOf(ws).getNextStartedActivity()).setup();
		// Up to 600 rounds of 100 ms, about 60 s, idling the main looper each time; the first new
		// dialog must carry the success message.
		for (int i = 0; i < 600 && ShadowDialog.getLatestDialog() == before; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertEquals("Синхронизация успешно выполнена!", message());
	}

	/**
	 * Fails if no dialog was ever shown; a null message is returned as the text null by
	 * String.valueOf.
	 */
	private static String message() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull(d);
		return String.valueOf(shadowOf((AlertDialog) d).getMessage());
	}

	/** Clicks; returns the message of the dialog the click showed, or null. */
	private static String click(View v) {
		// Identity comparison: the same dialog object after the click means the click showed no
		// new dialog.
		Dialog before = ShadowDialog.getLatestDialog();
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog() == before ? null : message();
	}

	private static String click(Activity a, int id) {
		return click(a.findViewById(id));
	}

	/**
	 * Clicks a button of the latest dialog and returns the message of any dialog that click showed
	 * in turn.
	 */
	private static String answer(int button) {
		return click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button));
	}

	/** Taps the grid row whose column has the value; returns the row's position. */
	private static int tap(GridView grid, String col, String value) {
		ListAdapter a = grid.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Each adapter item is a cursor moved to row i, so col is read from that row.
			Cursor c = (Cursor) a.getItem(i);
			if (value.equals(c.getString(c.getColumnIndex(col)))) {
				long id = a.getItemId(i);
				a.getView(a.getCount() - 1, null, grid); // as laid out: the last row was bound last
				// Uses the grid's on-screen child for row i when there is one, otherwise binds a
				// fresh view for the click.
				View v = grid.getChildAt(i - grid.getFirstVisiblePosition());
				grid.performItemClick(v != null ? v : a.getView(i, null, grid), i, id);
				return i;
			}
		}
		// fail throws, so the return after it is never reached.
		fail("no row " + value);
		return -1;
	}

	/** Opens the tapped task of the list in TfrmTask. */
	private static ActivityController<TfrmTask> open(Tfrmtasklist list, String taskId) {
		// Selecting the row and then pressing edit starts TfrmTask for it; the started intent
		// builds the form.
		tap((GridView) list.findViewById(R.id.gridtasks), "task_id", taskId);
		list.findViewById(R.id.edit).performClick();
		return Robolectric.buildActivity(TfrmTask.class, shadowOf(list).getNextStartedActivity()).setup();
	}

	/**
	 * Adds v, then all its descendants depth-first, parent before children.
	 */
	private static void views(View v, List<View> out) {
		out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
	}

	/** The input that follows the label of a field of the task form. */
	private static View field(Activity a, String title) {
		List<View> all = new ArrayList<>();
		views(a.findViewById(R.id.llViews), all);
		// Looks for a plain label, not an input or button, whose text equals title once any "* "
		// is removed, so a required field's "* " label still matches; the input is the next child
		// of the label's parent.
		for (View v : all)
			if (v instanceof TextView && !(v instanceof EditText) && !(v instanceof Button)
					&& ((TextView) v).getText().toString().replace("* ", "").equals(title)) {
				ViewGroup p = (ViewGroup) v.getParent();
				return p.getChildAt(p.indexOfChild(v) + 1);
			}
		fail("no field " + title);
		return null;
	}

	private static void type(Activity a, String title, String text) {
		((EditText) field(a, title)).setText(text);
	}

	private static String text(Activity a, int id) {
		View v = a.findViewById(id);
		// A hidden view reads as "-", so button captions can be joined into one string with hidden
		// ones marked.
		return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "-";
	}

	/** Picks a date (and then a time) in the picker the field opens. */
	private static void pick(View field, int y, int m, int d, int h, int min) {
		click(field);
		// A zero year skips the date picker and a negative hour skips the time picker; each picker
		// shown is set and confirmed with the positive button.
		if (y > 0) {
			((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(y, m, d);
			answer(Dialog.BUTTON_POSITIVE);
		}
		if (h >= 0) {
			((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(h, min);
			answer(Dialog.BUTTON_POSITIVE);
		}
	}

	/** Opens the task list from Main. */
	private static ActivityController<Tfrmtasklist> taskList(Main main) {
		main.findViewById(R.id.tasklistbutton).performClick();
		return Robolectric.buildActivity(Tfrmtasklist.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	/** The stand-in's stored result of a task, its lines joined. */
	private static String stored(String taskId) throws Exception {
		String found = null;
		// Joins each documents record with | and keeps the last one containing ndoc=taskId|; the
		// trailing | keeps T-001 from also matching an id that only starts with it.
		for (String[] d : Server.records("documents"))
			if (String.join("|", d).contains("ndoc=" + taskId + "|")) found = String.join("|", d);
		assertNotNull(taskId, found);
		return found;
	}

	/**
	 * Returns the first column of the first row from Main.db, or null when the result is empty.
	 */
	private static String row(String sql) {
		Cursor c = Main.db.rawQuery(sql, null);
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	/** Colour of a list row's background. */
	private static int tint(GridView grid, int pos) {
		View v = grid.getAdapter().getView(pos, null, grid);
		// Requires the row background to be a ColorDrawable; the colour is ARGB, so 0x22ff0000 is
		// a red with alpha 0x22.
		return ((android.graphics.drawable.ColorDrawable) v.findViewById(R.id.linearLayout1).getBackground()).getColor();
	}

	private static String status(GridView grid, int pos) {
		return ((TextView) grid.getAdapter().getView(pos, null, grid).findViewById(R.id.status)).getText().toString();
	}

	@Test
	public void j24_listFilterDeleteUndeleteEdit() throws Exception {
		ActivityController<Tfrmtasklist> lc = taskList(startAndSync());
		Tfrmtasklist list = lc.get();
		GridView grid = (GridView) list.findViewById(R.id.gridtasks);
		// Three planned tasks after the sync.
		assertEquals(3, grid.getAdapter().getCount());
		int p = tap(grid, "task_id", "T-002");
		assertEquals("Новая анкета", status(grid, p));
		assertEquals(0x22ff0000, tint(grid, p));
		// Delete on a new task only shows a message instead of a confirmation.
		assertEquals("Это новое задание!", click(list, R.id.delete));

		// The positive button accepts T-001, creating its result.
		click(open(list, "T-001").get(), R.id.btnPositive); // accepted: in progress
		TfrmTask t = open(list, "T-003").get();
		type(t, "Комментарий", "Нет товара");
		assertEquals("Задание \"Невыполнено\"?", click(t, R.id.btnNegative));
		answer(Dialog.BUTTON_POSITIVE);
		// Pausing and resuming the list reloads it, so the new results appear.
		lc.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		grid = (GridView) list.findViewById(R.id.gridtasks);
		assertEquals(4, grid.getAdapter().getCount()); // T-002, T-003 planned; T-003, T-001 results
		assertEquals("Анкета в работе", status(grid, 3));
		// The row at position 3 has colour 0x00ffffff, white with zero alpha.
		assertEquals(0x00ffffff, tint(grid, 3));
		// The row with state -2 is T-003's not-done result.
		assertEquals("Анкета не выполнена", status(grid, tap(grid, "state", "-2"))); // T-003's result
		// Deleting a result asks first; confirming sets isdel on the second result, so the flags
		// read 0,1.
		assertEquals("Продолжить?", click(list, R.id.delete));
		answer(Dialog.BUTTON_POSITIVE);
		assertEquals("0,1", row("SELECT group_concat(isdel) FROM task_result"));

		list.findViewById(R.id.filter).performClick();
		Intent fi = shadowOf(list).getNextStartedActivity();
		Tfrmdocfilter f = Robolectric.buildActivity(Tfrmdocfilter.class, fi).setup().get();
		// spinner1 is hidden when the filter is opened from the task list.
		assertEquals(View.GONE, f.findViewById(R.id.spinner1).getVisibility());
		// the range defaults to today..today: results of today stay in it
		assertEquals(f.date1.getText().toString(), f.date2.getText().toString());
		((CheckBox) f.findViewById(R.id.checkBox1)).setChecked(true);
		// Applying with checkBox1 ticked starts a new list showing only the deleted result, and
		// with delete hidden.
		f.findViewById(R.id.apply).performClick();
		list = Robolectric.buildActivity(Tfrmtasklist.class, shadowOf(f).getNextStartedActivity()).setup().get();
		grid = (GridView) list.findViewById(R.id.gridtasks);
		assertEquals(View.GONE, list.findViewById(R.id.delete).getVisibility());
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("Анкета не выполнена, удалена", status(grid, tap(grid, "task_id", "T-003")));
		list.findViewById(R.id.undelete).performClick();
		// Undelete clears isdel, so this list empties and both flags read 0.
		assertEquals(0, grid.getAdapter().getCount());
		assertEquals("0,0", row("SELECT group_concat(isdel) FROM task_result"));
	}

	@Test
	public void j25_acceptFillCompleteDeclineAndUpload() throws Exception {
		ActivityController<Tfrmtasklist> lc = taskList(startAndSync());
		Tfrmtasklist list = lc.get();

		// T-001: single-use, accepted, every parameter filled, client picked, done
		TfrmTask t = open(list, "T-001").get();
		click(t, R.id.btnPositive);
		type(t, "Ответственный", "Петров");
		type(t, "Замечания", "Пыль\nна полках");
		type(t, "Количество фейсингов", "12");
		// A zero year skips the date picker and -1 skips the time one; the picker's months are
		// zero-based, so month 2 is uploaded as 3.
		pick(field(t, "Дата следующего визита"), 2025, 2, 7, -1, 0);
		pick(field(t, "Время визита"), 0, 0, 0, 9, 30);
		pick(field(t, "Срок исправления"), 2025, 2, 10, 18, 5);
		((ViewGroup) field(t, "Товары на полке")).getChildAt(0).performClick();
		((ViewGroup) field(t, "Товары на полке")).getChildAt(2).performClick();
		((ViewGroup) field(t, "Оценка")).getChildAt(1).performClick();
		((Spinner) field(t, "Формат точки")).setSelection(3);
		// Lets the spinner's selection callback run.
		shadowOf(Looper.getMainLooper()).idle();
		// The client field opens Tfrmklient; tapping the K002 row and addKlient fills the field
		// with that client's name.
		field(t, "Клиент").performClick();
		Tfrmklient k = Robolectric.buildActivity(Tfrmklient.class, shadowOf(t).getNextStartedActivity()).setup().get();
		tap((GridView) k.findViewById(R.id.gridimages), "countid", "K002");
		k.findViewById(R.id.addKlient).performClick();
		assertEquals("ИП Иванов И.И.", ((EditText) field(t, "Клиент")).getText().toString());
		type(t, "Комментарий", "Всё проверено");
		assertEquals("Завершить задание?", click(t, R.id.btnPositive));
		answer(Dialog.BUTTON_POSITIVE);
		assertTrue(t.isFinishing());

		// T-002: single-use, declined with a comment
		lc.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		t = open(list, "T-002").get();
		type(t, "Комментарий", "Клиент занят");
		click(t, R.id.btnNegative);
		assertTrue(t.isFinishing());

		// A second sync uploads both results.
		sync();
		String done = stored("T-001");
		// vid_oplat carries the result state, 1 done and -1 declined; doc_kklient the client;
		// doc_prim the comment; each telo entry one parameter as code;value. The newline in the
		// notes is sent as a space, and each checked item goes as its own entry.
		for (String s : new String[] {"vid_oplat=1", "doc_kklient=K002", "doc_prim=Всё проверено", "telo=person;Петров",
				"telo=notes;Пыль на полках", "telo=facings;12", "telo=next_date;2025-3-7", "telo=next_time;09:30:00",
				"telo=deadline;2025-3-10 18:05:00", "telo=goods;1", "telo=goods;3", "telo=rating;2", "telo=format;3"})
			assertTrue(s + " in " + done, done.contains(s));
		String declined = stored("T-002");
		assertTrue(declined, declined.contains("vid_oplat=-1") && declined.contains("doc_prim=Клиент занят"));
		// Nothing is left unsent or still marked to send.
		assertEquals("0", row("SELECT COUNT(*) FROM task_result WHERE issend = 0 OR need_send <> 0"));
		assertEquals("T-003", row("SELECT group_concat(task_id) FROM `task`")); // answered single-use tasks are gone
	}

	@Test
	public void stepsButtonsRequiredParamsAndComment() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow")); // ahead of UTC
		try {
			ActivityController<Tfrmtasklist> lc = taskList(startAndSync());
			Tfrmtasklist list = lc.get();
			// a new single-use task: accept / decline; only the comment can be filled
			TfrmTask t = open(list, "T-001").get();
			// The three captions joined, with "-" for the hidden save button.
			assertEquals("Принять Отклонить -", text(t, R.id.btnPositive) + " " + text(t, R.id.btnNegative) + " " + text(t, R.id.save));
			assertFalse(field(t, "Ответственный").isEnabled());
			assertTrue(field(t, "Комментарий").isEnabled());
			// Declining without a comment is refused and creates no result.
			assertEquals("Заполните комментарий!", click(t, R.id.btnNegative));
			assertEquals("0", row("SELECT COUNT(*) FROM task_result"));
			// accepted: done / not done, save, the fields open
			click(t, R.id.btnPositive);
			assertEquals("Выполнена Невыполнена Сохранить", text(t, R.id.btnPositive) + " " + text(t, R.id.btnNegative) + " " + text(t, R.id.save));
			assertTrue(field(t, "Ответственный").isEnabled());
			// Accepting creates a result in state 0.
			assertEquals("0", row("SELECT state FROM task_result"));
			// Not done asks to confirm; confirming with no comment shows the comment warning
			// instead.
			click(t, R.id.btnNegative);
			assertEquals("Заполните комментарий!", answer(Dialog.BUTTON_POSITIVE));
			// an early time keeps its value in the field and in the picker
			pick(field(t, "Время визита"), 0, 0, 0, 0, 30);
			assertEquals("00:30:00", ((EditText) field(t, "Время визита")).getText().toString());
			click(field(t, "Время визита"));
			// The picker reopens at hour 0, minute 30.
			assertEquals(30, shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog()).getMinute());
			assertEquals(0, shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog()).getHourOfDay());
			answer(Dialog.BUTTON_NEGATIVE);
			type(t, "Ответственный", "Петров");
			type(t, "Количество фейсингов", "3");
			type(t, "Комментарий", "Готово");
			click(t, R.id.btnPositive);
			assertEquals("Не все параметры заполнены!", answer(Dialog.BUTTON_POSITIVE)); // the radio is required
			((ViewGroup) field(t, "Оценка")).getChildAt(0).performClick();
			type(t, "Комментарий", " ");
			click(t, R.id.btnPositive);
			assertEquals("Не все параметры заполнены!", answer(Dialog.BUTTON_POSITIVE)); // so is the comment
			assertEquals("0", row("SELECT state FROM task_result"));
			type(t, "Комментарий", "Готово");
			click(t, R.id.btnPositive);
			// With every required field filled, confirming shows no further dialog and the state
			// becomes 1.
			assertNull(answer(Dialog.BUTTON_POSITIVE));
			assertEquals("1", row("SELECT state FROM task_result"));

			// a sent result: read-only, no buttons
			Main.db.execSQL("UPDATE task_result SET issend = 1");
			// Extras for a list of sent, undeleted results with empty date bounds.
			Intent sent = new Intent().putExtra("fdoc_del", "0").putExtra("fdoc_sended", "1").putExtra("dateStart", "").putExtra("dateEnd", "");
			t = open(Robolectric.buildActivity(Tfrmtasklist.class, sent).setup().get(), "T-001").get();
			assertEquals("- - -", text(t, R.id.btnPositive) + " " + text(t, R.id.btnNegative) + " " + text(t, R.id.save));
			assertFalse(field(t, "Комментарий").isEnabled());
			// The stored time still reads 00:30:00 on the read-only form.
			assertEquals("00:30:00", ((EditText) field(t, "Время визита")).getText().toString());
			// a multiple task starts at done / not done
			t = open(list, "T-003").get();
			assertEquals("Выполнена Невыполнена Сохранить", text(t, R.id.btnPositive) + " " + text(t, R.id.btnNegative) + " " + text(t, R.id.save));
		} finally {
			// Restores the default zone so later tests run in the zone they started with.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void leavingWithChangesAsksFirst() throws Exception {
		ActivityController<Tfrmtasklist> lc = taskList(startAndSync());
		Tfrmtasklist list = lc.get();
		TfrmTask t = open(list, "T-003").get();
		// With no edits, exit closes without asking.
		assertNull(click(t, R.id.exit));
		assertTrue(t.isFinishing());
		t = open(list, "T-003").get();
		type(t, "Полок заполнено", "4");
		// After an edit exit asks; the positive answer closes without saving, so no result exists.
		assertEquals("Выйти без записи?", click(t, R.id.exit));
		answer(Dialog.BUTTON_POSITIVE);
		assertTrue(t.isFinishing());
		assertEquals("0", row("SELECT COUNT(*) FROM task_result"));
		t = open(list, "T-003").get();
		type(t, "Полок заполнено", "4");
		// The negative answer saves and then closes, storing the parameter value 4.
		click(t, R.id.exit);
		answer(Dialog.BUTTON_NEGATIVE); // "Нет": saved, then closed
		assertTrue(t.isFinishing());
		assertEquals("4", row("SELECT value FROM task_result_param"));

		// done, then a required answer cleared: "Нет" cannot save it, so the screen stays
		lc.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// openResult opens the saved result, not the planned task.
		type(t = openResult(list), "Комментарий", "Готово");
		click(t, R.id.btnPositive);
		answer(Dialog.BUTTON_POSITIVE);
		type(t = openResult(list), "Полок заполнено", "");
		click(t, R.id.exit);
		assertEquals("Не все параметры заполнены!", answer(Dialog.BUTTON_NEGATIVE));
		assertFalse(t.isFinishing());
		assertEquals("4", row("SELECT value FROM task_result_param"));

		// started again after the process was restarted: nothing to show, the screen closes
		TfrmTask.setTask(null);
		assertTrue(Robolectric.buildActivity(TfrmTask.class).setup().get().isFinishing());
	}

	/**
	 * Taps the result row whose id column is 1 and opens it in TfrmTask through the edit button.
	 */
	private static TfrmTask openResult(Tfrmtasklist list) {
		tap((GridView) list.findViewById(R.id.gridtasks), "id", "1");
		list.findViewById(R.id.edit).performClick();
		return Robolectric.buildActivity(TfrmTask.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	@Test
	public void exchangeServiceAndSyncSendMarkedResults() throws Exception {
		ActivityController<Tfrmtasklist> lc = taskList(startAndSync());
		Tfrmtasklist list = lc.get();
		click(open(list, "T-001").get(), R.id.btnPositive);
		TfrmTask t = open(list, "T-003").get();
		type(t, "Полок заполнено", "5");
		type(t, "Комментарий", "Готово");
		click(t, R.id.btnPositive);
		answer(Dialog.BUTTON_POSITIVE);
		// Each result as task:state:need_send: T-001 accepted with state 0 and T-003 done with
		// state 1, both marked to send.
		assertEquals("T-001:0:1,T-003:1:1", row("SELECT group_concat(task_id || ':' || state || ':' || need_send) FROM task_result"));

		// create and startCommand start the exchange; the loop polls every 100 ms, up to about 30
		// s, until no result is marked to send.
		ServiceController<ExchangeService> sc = Robolectric.buildService(ExchangeService.class).create().startCommand(0, 1);
		for (int i = 0; i < 300 && !"0".equals(row("SELECT COUNT(*) FROM task_result WHERE need_send <> 0")); i++)
			Thread.sleep(100);
		sc.destroy();
		// sent; only an answered result counts as sent, the accepted one stays open
		assertEquals("T-001:0,T-003:1", row("SELECT group_concat(task_id || ':' || issend) FROM task_result"));
		assertTrue(stored("T-001").contains("vid_oplat=0"));
		assertTrue(stored("T-003").contains("telo=shelves;5"));

		// the accepted task, answered later, goes with the next sync
		lc.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		t = open(list, "T-001").get();
		type(t, "Комментарий", "Закрыто");
		click(t, R.id.btnNegative);
		answer(Dialog.BUTTON_POSITIVE);
		// Answered later: state -2, marked to send, not yet sent.
		assertEquals("-2:1:0", row("SELECT state || ':' || need_send || ':' || issend FROM task_result WHERE task_id = 'T-001'"));
		sync();
		// After the sync the result is sent and no longer marked to send.
		assertEquals("-2:0:1", row("SELECT state || ':' || need_send || ':' || issend FROM task_result WHERE task_id = 'T-001'"));
		assertTrue(stored("T-001").contains("vid_oplat=-2"));
	}
}
