/*
 * Tests of the app's exchange with a local HTTP server. stubserver.Server is started on ports 80
 * and 443 over a new temporary directory before each test, and stopped after. They cover task
 * results uploaded by ExchangeService, messages polled by NotifityService, the licence check and
 * update download started from About, stopping the location service from its notification, and
 * error reports. Server.records(kind) returns the requests received of a given kind. waitFor and
 * one from SyncTest poll for background work and read single SQL values. setUp grants fine
 * location and creates Main, so every test starts from a launched main screen.
 */
package com.app.grismobileagent;

import static com.app.grismobileagent.SyncTest.one;
import static com.app.grismobileagent.SyncTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.widget.GridView;
import android.widget.TextView;

import com.app.grismobileagent.FireBase.NotificationUtils;
import com.app.grismobileagent.gps.LocationUpdatesService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.Server;

/** J5 task upload, J7 messages, J8/J10 licence, J9 self-update and J11 error reports against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {
	/**
	 * Shared by the helpers and tests; the last test replaces it with a fresh launch.
	 */
	Main main;

	@Before
	public void setUp() throws Exception {
		// The server starts before Main is built, so any request Main makes at launch already has
		// somewhere to go.
		Server.start(80, 443, Files.createTempDirectory("exchange").toFile());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		main = Robolectric.buildActivity(Main.class).setup().get();
		while (shadowOf(main).getNextStartedActivity() != null) ; // Main's permission request
	}

	@After
	public void tearDown() {
		Server.stop();
	}

	/**
	 * Checks that the next started activity is the expected screen, then builds that screen from
	 * the same intent.
	 */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	/** Taps a button of About and waits for the dialog it ends with. */
	String about(int button) throws Exception {
		main.findViewById(R.id.info).performClick();
		Tfrmabout about = next(main, Tfrmabout.class);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		about.findViewById(button).performClick();
		// A result counts once the latest dialog is no longer the one seen before the tap and is
		// not a progress dialog. The wait also ends when About starts an activity. In that case
		// the method returns null, unless a message has also appeared by then.
		SyncTest.Check message = () -> ShadowAlertDialog.getLatestAlertDialog() != before && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		waitFor(() -> message.done() || shadowOf(about).peekNextStartedActivity() != null);
		return message.done() ? shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString() : null;
	}

	@Test
	public void exchangeServiceSendsTaskResultsMarkedForSending() throws Exception {
		// need_send 1 marks this result for upload, and its one parameter is sent along with it.
		Main.db.execSQL("INSERT INTO task_result (task_id,task_title,client_cod,state,title,doc_date,date_start,date_finish,comment,need_send) "
				+ "VALUES ('T-002','Опрос','K001',1,'Опрос о новинках','2024-03-15 10:00:00','2024-03-15 10:00:00','2024-03-15 10:05:00','',1)");
		Main.db.execSQL("INSERT INTO task_result_param (id,sort_order,`key`,`type`,title,required,value) VALUES (1,1,'opinion','text','Мнение клиента',1,'Нравится')");
		ServiceController<ExchangeService> sc = Robolectric.buildService(ExchangeService.class).create().startCommand(0, 1);
		// The service marks the row issend once it is uploaded; waiting for that avoids reading
		// the server too early.
		waitFor(() -> "1".equals(one("SELECT issend FROM task_result")));
		sc.destroy();
		assertEquals("0", one("SELECT need_send FROM task_result"));
		String[] doc = Server.records("documents").get(0);
		assertEquals("task", doc[2]);
		// The document record has "task" as its type at index 2 and carries its fields as
		// key=value entries. The parameter is sent as "key;value" in telo.
		assertTrue(Arrays.asList(doc).containsAll(Arrays.asList("ndoc=T-002", "doc_kklient=K001", "vid_oplat=1", "telo=opinion;Нравится")));
	}

	@Test
	public void messagesArePolledStoredNotifiedAndListed() throws Exception {
		// The message is queued for this device's serial number, the one the app reports.
		Server.queueMessage(String.valueOf(Main.getSerialNo(main)), "Акция на соки до конца месяца");
		// Threads are snapshotted before create so that the service's new Timer threads can be
		// told apart as the poller.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ServiceController<NotifityService> sc = Robolectric.buildService(NotifityService.class).create(); // first poll after 45 s
		NotifityService service = sc.get();
		Set<Thread> poller = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().startsWith("Timer") && !before.contains(t)).collect(Collectors.toSet());
		NotificationManager nm = service.getSystemService(NotificationManager.class);
		// The wait allows 60 s because the first poll runs 45 s after create.
		waitFor(60, () -> !shadowOf(nm).getAllNotifications().isEmpty());
		assertEquals("2", one("SELECT COUNT(*) FROM messages"));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(NotificationUtils.MAIN_CHANNEL_ID, n.getChannelId());
		assertNotNull(nm.getNotificationChannel(n.getChannelId()));
		assertTrue(shadowOf(n).getContentText().toString().contains("Акция на соки до конца месяца"));
		sc.destroy(); // the poller ends with the service
		// The poller set must not be empty. Otherwise a missed thread would make noneMatch pass
		// without proving anything.
		waitFor(() -> !poller.isEmpty() && poller.stream().noneMatch(Thread::isAlive));

		Main.InitDatabase(main, 2); // the agent works in another base: messages stay in the default one
		main.findViewById(R.id.info).performClick();
		Tfrmabout about = next(main, Tfrmabout.class);
		about.findViewById(R.id.messages).performClick();
		GridView list = next(about, TfrmMessages.class).findViewById(R.id.gridimages);
		// The message list shows the same two rows after switching to base 2.
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void licenceIsRefusedAndGpsTrackingStaysOff() throws Exception {
		// The server refuses, and exactly one licence request reaches it.
		assertEquals("Регистрация не подтверждена!", about(R.id.check));
		assertEquals(1, Server.records("licence").size());
		assertEquals("Незарегистрированная версия", ((TextView) main.findViewById(R.id.state)).getText().toString());
		// A refused licence stores neither state constant.
		assertEquals("0", one("SELECT COUNT(*) FROM gs_const WHERE constname IN ('state','state.ver')"));

		Robolectric.buildActivity(Main.class).setup(); // a new start, location permission granted
		// Drains every service started by the application and fails if any is the location
		// service.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
			assertNotEquals(LocationUpdatesService.class.getName(), i.getComponent().getClassName());
	}

	/** A new document asks the location service for one fix; "Завершить" in its notification stops the service and its updates. */
	@Test
	public void locationServiceStopsFromItsNotification() throws Exception {
		main.findViewById(R.id.btnNew).performClick();
		next(main, Tfrmnewdoc.class);
		Intent started, gps = null;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (started.getComponent().getClassName().equals(LocationUpdatesService.class.getName())) gps = started;
		ServiceController<LocationUpdatesService> sc = Robolectric.buildService(LocationUpdatesService.class, gps).create().startCommand(0, 1);
		LocationManager lm = main.getSystemService(LocationManager.class);
		// One new document starts the service, which registers exactly one location listener.
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		Notification n = shadowOf(sc.get()).getLastForegroundNotification();
		assertEquals("Завершить", n.actions[1].title.toString());
		// The notification's second action carries the intent that ends the service. Sending it as
		// the next command stops the service and removes its listener.
		sc.withIntent(shadowOf(n.actions[1].actionIntent).getSavedIntent()).startCommand(0, 2);
		assertTrue(shadowOf(sc.get()).isStoppedBySelf());
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void updateDownloadsTheApkAndAsksToInstallIt() throws Exception {
		// External storage is reported as mounted so that the download has somewhere to be saved.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// null means About ended by starting an activity rather than showing a message.
		assertEquals(null, about(R.id.update));
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer intent points at the downloaded file, which must open as a zip with
		// version.txt inside.
		try (ZipFile apk = new ZipFile(new File(install.getData().getPath()))) {
			assertNotNull(apk.getEntry("version.txt"));
		}
	}

	@Test
	public void crashesAndProductListSqlErrorsReachTheServer() throws Exception {
		// An uncaught exception on a plain thread must become the first error record.
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("Сбой в фоновом потоке");
		});
		worker.start();
		worker.join();
		waitFor(() -> Server.records("errors").size() == 1);
		assertTrue(String.join(";", Server.records("errors").get(0)).contains("IllegalStateException: Сбой в фоновом потоке"));

		// With groups hidden and sorting set to tovar_sort, the product query names a column the
		// base does not have.
		Main.SetConst("HideGroups", "1"); // products without groups, sorted by a column the base lacks
		Main.SetConst("sortField", "tovar_sort");
		main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.button1).performClick();
		try {
			// The SQL failure surfaces as a RuntimeException while the product screen is being
			// built.
			next(main, Tfrmtovar.class);
			fail("the product list query must fail");
		} catch (RuntimeException expected) {
		}
		// Tfrmtovar.isCreated is static, so it is cleared by hand after the failed creation.
		Tfrmtovar.isCreated = false;
		waitFor(() -> Server.records("errors").size() == 2);
		// The second error record carries SQLite's "no such column" text.
		assertTrue(String.join(";", Server.records("errors").get(1)).contains("no such column: tovar_sort"));
	}
}
