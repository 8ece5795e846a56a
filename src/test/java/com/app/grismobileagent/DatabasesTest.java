/*
 * Robolectric tests of the screens that add, edit, switch and delete databases, listed in the
 * dblist table. They go from Main to settings to the manager screen and its edit form. Each test
 * checks the manager's grid, Main.dbId and the table's rows, which are read back by a direct
 * query. The helpers replay the return from a child screen, fill and save the edit form, count the
 * clients of the current base, and dump dblist as a single "id:name" string.
 */
package com.app.grismobileagent;

import static com.app.grismobileagent.SettingsTest.lastMessage;
import static com.app.grismobileagent.SettingsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DatabasesTest {

	/**
	 * Moves the controller through pause, stop, restart, start and resume, as when the user comes
	 * back from a child screen. It then drains the main looper so that work posted by those
	 * callbacks ends before the test reads any view.
	 */
	private static void back(ActivityController<?> c) {
		c.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void saveBase(Tfrmeditdb e, String id, String name) {
		((EditText) e.findViewById(R.id.iddb)).setText(id);
		((EditText) e.findViewById(R.id.namedb)).setText(name);
		e.findViewById(R.id.savedb).performClick();
	}

	private static int clients(Main main) {
		// The client screen's grid count is the number of clients shown for the base Main is
		// currently on.
		Tfrmklient k = open(main, R.id.klientbutton, Tfrmklient.class);
		return ((GridView) k.findViewById(R.id.gridimages)).getCount();
	}

	private static String bases() {
		// Because the inner select is ordered, group_concat joins the rows in base_id order, for
		// example "1:Главная,2:Филиал". An aggregate always returns exactly one row, so
		// moveToFirst succeeds even on an empty table, where the value read is null.
		Cursor c = Main.db.rawQuery("select group_concat(base_id||':'||base_name) from (select * from dblist order by base_id)", null);
		c.moveToFirst();
		String s = c.getString(0);
		c.close();
		return s;
	}

	@Test
	public void basesAreAddedEditedSwitchedAndDeleted() {
		ActivityController<Main> mc = Robolectric.buildActivity(Main.class).setup();
		Main main = mc.get();
		// One client is written straight into the current base, base 1. Switching later can then
		// tell the bases apart: base 1 has one client and the new base has none.
		Main.db.execSQL("INSERT INTO klient (id,countid,klient_name,isdel) VALUES (1,'K1','ООО Ромашка',0)");
		Tfrmsettings s = open(main, R.id.settings, Tfrmsettings.class);
		s.findViewById(R.id.managerDB).performClick();
		// The manager gets its own controller so that back(dc) can replay its resume after each
		// edit screen closes.
		ActivityController<Tfrmmanagerdb> dc = Robolectric.buildActivity(Tfrmmanagerdb.class, shadowOf(s).getNextStartedActivity()).setup();
		Tfrmmanagerdb m = dc.get();
		GridView grid = (GridView) m.findViewById(R.id.gridimages);

		// a base needs a number: without one the screen stays with a message
		Tfrmeditdb add = open(m, R.id.adddb, Tfrmeditdb.class);
		// An empty number is refused with a message, and the edit screen stays open for a second
		// attempt.
		saveBase(add, "", "Филиал");
		assertEquals("Укажите номер базы!", lastMessage());
		assertFalse(add.isFinishing());
		saveBase(add, "2", "Филиал");
		back(dc);
		// The grid shows two bases: the default one plus the one just added as number 2.
		assertEquals(2, grid.getCount());

		// edit the row tapped
		shadowOf(grid).performItemClick(0);
		// Tapping row 0 selects base 1, so the edit form opens with that base's number already
		// filled in.
		Tfrmeditdb e = open(m, R.id.editdb, Tfrmeditdb.class);
		assertEquals("1", ((EditText) e.findViewById(R.id.iddb)).getText().toString());
		saveBase(e, "1", "Главная");
		back(dc);
		// Saving under the same number renames the row instead of adding one.
		assertEquals("1:Главная,2:Филиал", bases());

		// Main's list of bases switches to the one chosen; the screens show that base's data
		back(mc);
		Spinner list = (Spinner) main.findViewById(R.id.ListBases);
		assertEquals(2, list.getCount());
		// Position 1 is base 2. Selecting it sets Main.dbId to 2, and the client list there is
		// empty.
		list.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, Main.dbId);
		assertEquals(0, clients(main));
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, Main.dbId);
		assertEquals(1, clients(main));

		// delete the row tapped
		shadowOf(grid).performItemClick(1);
		m.findViewById(R.id.deletedb).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1:Главная", bases());
		assertEquals(1, grid.getCount());
	}

	@Test
	public void theOnlyBaseCannotBeDeleted() {
		// A fresh start has only the default base, "1:Основная".
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Tfrmsettings s = open(main, R.id.settings, Tfrmsettings.class);
		Tfrmmanagerdb m = open(s, R.id.managerDB, Tfrmmanagerdb.class);
		shadowOf((GridView) m.findViewById(R.id.gridimages)).performItemClick(0);
		m.findViewById(R.id.deletedb).performClick();
		// Deleting the last base is refused with a message, and the row stays in the table.
		assertEquals("Должна быть хотя бы 1 база данных", lastMessage());
		assertEquals("1:Основная", bases());
	}
}
