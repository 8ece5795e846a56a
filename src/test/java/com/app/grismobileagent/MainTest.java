/*
 * Robolectric tests that start Main on a fresh database. One checks the stored and shown version
 * and the unregistered state. The other checks that each main-screen button starts its own screen,
 * and that each screen then opens on the launching intent.
 */
package com.app.grismobileagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void freshInstallMigratesAndShowsState() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// After a fresh setup the Version row must already be in gs_const, or moveToFirst returns
		// false.
		Cursor c = Main.db.rawQuery("select valuechar from gs_const where constname='Version'", null);
		assertTrue(c.moveToFirst());
		assertEquals("0.12.6.122", c.getString(0));
		c.close();
		assertTrue(((TextView) main.findViewById(R.id.version)).getText().toString().contains("0.12.6.122"));
		assertEquals("Незарегистрированная версия", ((TextView) main.findViewById(R.id.state)).getText().toString());
	}

	@Test
	public void mainButtonsOpenTheirScreens() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The two arrays are matched by index: button i must start screens[i], so adding or
		// reordering an entry means editing both arrays the same way.
		int[] buttons = {R.id.klientbutton, R.id.button1, R.id.sync, R.id.settings, R.id.btnNew, R.id.btnDocs, R.id.info, R.id.targetlistbutton, R.id.tasklistbutton};
		Class<?>[] screens = {Tfrmklient.class, Tfrmtovar.class, TwebSync.class, Tfrmsettings.class, Tfrmnewdoc.class, Tfrmdocs.class, Tfrmabout.class, TfrmTargetFilter.class, Tfrmtasklist.class};
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			// This takes the intent the click started; if a click starts nothing, started is null
			// and the next line throws.
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			// Building each screen from the intent it was started with checks that its setup runs
			// on a fresh database.
			Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), started).setup();
		}
	}
}
