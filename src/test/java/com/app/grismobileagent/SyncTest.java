package com.app.grismobileagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.Server;

/** J4 manual sync and J6 auto-sync against the server stand-in, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	static File state;

	/** Started in the test, not @BeforeClass: there the JDK's TLS would meet Robolectric's Conscrypt and fail. */
	@Before
	public void startServer() throws Exception {
		state = Files.createTempDirectory("sync-state").toFile();
		Server.start(80, 443, state);
	}

	@After
	public void stopServer() {
		Server.stop();
		System.clearProperty("stubs.data");
	}

	/** Restarts the stand-in on a copy of its data with one line of prices.csv replaced (null: the good data). */
	static void serverData(String priceLine) throws Exception {
		System.clearProperty("stubs.data");
		if (priceLine != null) {
			Path dir = Files.createTempDirectory("sync-data");
			for (File f : new File("stubs/server/data").listFiles()) Files.copy(f.toPath(), dir.resolve(f.getName()));
			Path prices = dir.resolve("prices.csv");
			Files.writeString(prices, Files.readString(prices).replace("1001;95.50;110;90", priceLine));
			System.setProperty("stubs.data", dir.toString());
		}
		Server.start(80, 443, state);
	}

	interface Check {
		boolean done() throws Exception;
	}

	static void waitFor(Check done) throws Exception {
		waitFor(20, done);
	}

	/** Runs the main looper until done (the app's threads, timers and server calls run meanwhile). */
	static void waitFor(int seconds, Check done) throws Exception {
		for (long end = System.currentTimeMillis() + seconds * 1000L; !done.done(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits until the service runs no sync: one begun before it was stopped goes on to its end. */
	static void waitForNoSync(SyncService service) throws Exception {
		Field sync = SyncService.class.getDeclaredField("mIsSync");
		sync.setAccessible(true);
		waitFor(() -> !sync.getBoolean(service));
	}

	static String one(String sql) {
		Cursor c = Main.db.rawQuery(sql, null);
		c.moveToFirst();
		String s = c.getString(0);
		c.close();
		return s;
	}

	/** The tables a sync clears before it loads them again (warehouses, price lists, brands, questionnaire, custom settings). */
	static final String CLEARED = "SELECT (SELECT COUNT(*) FROM sklad)||'|'||(SELECT COUNT(*) FROM cenaname)||'|'||(SELECT COUNT(*) FROM brand_names)"
			+ "||'|'||(SELECT COUNT(*) FROM anketa_params)||'|'||(SELECT COUNT(*) FROM gs_const WHERE constname LIKE 'custom-%')";

	/** Main sync -> TwebSync (every box ticked but those given) -> Start -> TwebSyncProgress; the message of its result dialog. */
	static String sync(Main main, int... untick) throws Exception {
		main.findViewById(R.id.sync).performClick();
		TwebSync ws = Robolectric.buildActivity(TwebSync.class, shadowOf(main).getNextStartedActivity()).setup().get();
		for (int box : untick) ((CheckBox) ws.findViewById(box)).setChecked(false);
		ws.findViewById(R.id.start).performClick();
		Intent progress = shadowOf(ws).getNextStartedActivity();
		assertEquals(TwebSyncProgress.class.getName(), progress.getComponent().getClassName());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		Robolectric.buildActivity(TwebSyncProgress.class, progress).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** An order for 5 of 1001 as Tfrmnewdoc saves it: its questionnaire (100) and stock (99) documents, then the order (94) and its line. */
	static void order() {
		for (int[] d : new int[][] {{1, 100, 0, 0}, {2, 99, 0, 0}, {3, 94, 1, 2}})
			Main.db.execSQL("INSERT INTO nshap (countid,doc_del,doc_tipdoc,doc_sended,doc_date,date_added,doc_kklient,doc_klient,summa_nal,doc_prim,"
					+ "countid_anketa,countid_ost,Doc_SaveDate,sklad) VALUES (?,0,?,0,date('now'),datetime('now'),'K001','ООО \"Ромашка\"',?,'',?,?,?,'')",
					new Object[] {d[0], d[1], d[1] == 94 ? 477.5 : 0, d[2], d[3], "15.03.2024 10:00:0" + d[0]});
		Main.db.execSQL("INSERT INTO zayavka_telo (countid,telo_tcod,telo_group,telo_name,telo_cena,telo_kolnal,telo_price_id,telo_unit) "
				+ "VALUES (3,'1001','11','Сок яблочный 1 л',95.5,5,1,'')");
	}

	@Test
	public void manualSyncUploadsSendsAndDownloads() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Main.db.execSQL("INSERT INTO info_table2 (lat,lon,info_date,info_text) VALUES ('55.7512','37.6184','2024-03-15 09:30:00','checkin|94|K001')");
		assertEquals("Синхронизация успешно выполнена!", sync(main));
		assertEquals("4", one("SELECT COUNT(*) FROM klient WHERE isdel=0"));
		assertEquals("10", one("SELECT COUNT(*) FROM name2 WHERE isdel=0"));
		assertEquals("156", one("SELECT tovar_ost FROM name2 WHERE tcod='1001'"));
		assertEquals("0", one("SELECT COUNT(*) FROM info_table2 WHERE lat<>''"));
		assertTrue(Server.records("coords").get(0)[2].startsWith("i;2024-03-15 09:30:00;55.7512;37.6184"));

		// only the documents: an unregistered install still gets (and keeps) clients and products
		order();
		assertEquals("Синхронизация успешно выполнена!", sync(main, R.id.checkTovar, R.id.checkClient));
		assertEquals("4", one("SELECT COUNT(*) FROM klient WHERE isdel=0"));
		assertEquals("10", one("SELECT COUNT(*) FROM name2 WHERE isdel=0"));
		assertEquals("0", one("SELECT COUNT(*) FROM nshap WHERE doc_sended=0"));
		assertEquals(151.0, Server.stock("1001"), 0);
		assertEquals("151", one("SELECT tovar_ost FROM name2 WHERE tcod='1001'"));
	}

	@Test
	public void syncErrorsShowTheirMessageAndKeepOldData() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals("Синхронизация успешно выполнена!", sync(main));
		String cleared = one(CLEARED);
		order();
		try {
			serverData("1001;99x;110;90");
			assertEquals("Ошибка на сервере синхронизации.\nКод ошибки: 500", sync(main));
			serverData("1001;95.50;110;90;" + "1;".repeat(27) + "1");
			String message = sync(main);
			assertTrue(message, message.startsWith("Ошибка:\ntable name2 has no column named tovar_cena31"));
		} finally {
			serverData(null);
		}
		assertEquals("4", one("SELECT COUNT(*) FROM klient WHERE isdel=0"));
		assertEquals("10", one("SELECT COUNT(*) FROM name2 WHERE isdel=0"));
		assertEquals("0", one("SELECT COUNT(*) FROM name2 WHERE isdel<>0"));
		assertEquals("3", one("SELECT COUNT(*) FROM nshap WHERE doc_sended=0"));
		assertEquals(cleared, one(CLEARED));
	}

	@Test
	public void autoSyncRunsOnScheduleAndTwebSyncShowsItsStatus() throws Exception {
		Robolectric.buildActivity(Main.class).setup();
		Tfrmnewdoc.isCreated = Tfrmtovar.isCreated = false; // no document or product screen open
		ServiceController<SyncService> sc = Robolectric.buildService(SyncService.class, new Intent().putExtra("interval", 1)).create();
		new Preferences(sc.get()).setSyncInterval(1);
		sc.startCommand(0, 1);
		waitFor(() -> !new Preferences(sc.get()).getLastSync().isEmpty() && !SyncService.iAmSyncNow && "4".equals(one("SELECT COUNT(*) FROM klient")));
		TwebSync ws = Robolectric.buildActivity(TwebSync.class).setup().get();
		assertTrue(((TextView) ws.findViewById(R.id.tvLastSync)).getText().toString().startsWith("Автообмен выполнен: "));
		assertTrue(((TextView) ws.findViewById(R.id.tvNextSync)).getText().toString().startsWith("Автообмен запланирован: "));
		String cleared = one(CLEARED);

		try {
			serverData("1001;95.50;110;90;" + "1;".repeat(27) + "1");
			waitFor(() -> !new Preferences(sc.get()).getLastSyncError().isEmpty() && !SyncService.iAmSyncNow);
			sc.destroy(); // interval 0 (settings: no auto-sync) stops the service, and with it the schedule
			waitForNoSync(sc.get());
		} finally {
			serverData(null);
		}
		ws = Robolectric.buildActivity(TwebSync.class).setup().get();
		assertTrue(((TextView) ws.findViewById(R.id.tvLastSyncError)).getText().toString()
				.startsWith("Последняя ошибка: База 1\ntable name2 has no column named tovar_cena31"));
		assertEquals("4", one("SELECT COUNT(*) FROM klient WHERE isdel=0"));
		assertEquals("10", one("SELECT COUNT(*) FROM name2 WHERE isdel=0"));
		assertEquals(cleared, one(CLEARED));
	}

	/** Auto-sync finds the base busy (a manual sync writing to it): saving settings meanwhile does not wait for it,
	 * the error is shown and the schedule goes on; once the service is stopped no sync runs any more. */
	@Test
	public void autoSyncOnABusyBaseKeepsItsScheduleAndEndsWithTheService() throws Exception {
		Robolectric.buildActivity(Main.class).setup();
		Tfrmnewdoc.isCreated = Tfrmtovar.isCreated = false;
		ServiceController<SyncService> sc = Robolectric.buildService(SyncService.class, new Intent().putExtra("interval", 1)).create();
		Preferences pref = new Preferences(sc.get());
		pref.setSyncInterval(1);
		Main.db.beginTransaction();
		Main.db.execSQL("UPDATE klient SET isdel=1");
		sc.startCommand(0, 1);
		waitFor(() -> !pref.getLastSync().isEmpty());
		long start = System.currentTimeMillis();
		sc.get().onStart(new Intent().putExtra("interval", 2), 2);
		assertTrue(System.currentTimeMillis() - start < 1000);
		waitFor(() -> pref.getLastSyncError().startsWith("database is locked"));
		Main.db.endTransaction();
		waitFor(() -> "4".equals(one("SELECT COUNT(*) FROM klient WHERE isdel=0")) && !SyncService.iAmSyncNow);

		sc.destroy();
		waitForNoSync(sc.get());
		String last = pref.getLastSync();
		Thread.sleep(3500);
		assertEquals(last, pref.getLastSync());
	}
}
