/*
 * Robolectric tests for the product picture grid and picture screen, and for downloading, clearing
 * and uploading pictures through Main.imageLoader and Download against stubserver.Server. The
 * server runs on ports 80 and 443 for the whole class, with its state under STATE. Each test
 * starts Main, inserts two groups and two products, and moves between screens by clicking and then
 * building whichever activity the click started. Which URLs were requested is read back by
 * counting GET entries in the server's access records.
 */
package com.app.grismobileagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.Server;

/** J17 picture grid and picture screen, J18 picture sync (ImageLoader, Download) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, as the server stand-in's HTTPS needs
public class PicturesTest {
	/**
	 * STATE is wiped before the server starts, so access records and uploaded files from an
	 * earlier run cannot satisfy the counts and file checks. Uploaded pictures appear under STATE
	 * as images/1/<tcod>.jpg.
	 */
	private static final File STATE = new File("target/server-state-pictures");
	private Main main;

	@BeforeClass
	public static void startServer() throws Exception {
		deleteAll(STATE);
		Server.start(80, 443, STATE);
	}

	@AfterClass
	public static void stopServer() {
		Server.stop();
	}

	/**
	 * This deletes the tree depth first. listFiles gives null for a plain file or a missing path,
	 * which ends the recursion, and a failed delete is ignored.
	 */
	private static void deleteAll(File f) {
		File[] in = f.listFiles();
		if (in != null) for (File c : in) deleteAll(c);
		f.delete();
	}

	@Before
	public void products() {
		// The rows go in only after Main is set up, and each test uses this fresh Main.
		main = Robolectric.buildActivity(Main.class).setup().get();
		// groups and products as TwebSyncProgress.SyncSetData writes them
		Main.db.execSQL("INSERT INTO name (countid, group_number, group_name, group_parent, isdel) VALUES (1, '1', 'Напитки', '', 0), (2, '11', 'Соки', '1', 0)");
		// Both products sit in group '11'. Tile 0 in the grid is 1002 (price 97, stock 48) and
		// tile 1 is 1001 (price 95.5, stock 120), as the first test checks.
		Main.db.execSQL("INSERT INTO name2 (id, tcod, group_number, tovar_name, tovar_cena1, tovar_cena2, tovar_cenaprod, tovar_ost, tovar_kolnal, textfild) VALUES "
				+ "(1, '1001', '11', 'Сок яблочный 1 л', 80, 95.5, 95.5, 120, 0, ''), (2, '1002', '11', 'Сок апельсиновый 1 л', 82, 97, 97, 48, 0, 'Новинка')");
	}

	@After
	public void priceListAsOnAFreshStart() {
		// One test switches the price list through the product screen's dialog, so later tests
		// would inherit that choice without this reset.
		Main.CenaPrice = 2; // a static the app keeps for the process
	}

	/**
	 * This pops the next started intent, asserts its target class and sets up that activity with
	 * the same intent, so its extras reach the new screen. It fails if nothing was started.
	 */
	private Activity open(Activity from, Class<? extends Activity> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Lets the loader's threads and the main looper run until it is idle. */
	private static void waitForLoader() throws InterruptedException {
		// The loop polls at most 300 times at 100 ms, about 30 s. Idling the main looper on each
		// round lets callbacks posted from the loader's threads run. The final assert makes a
		// loader that never finishes fail the test instead of passing silently.
		for (int i = 0; i < 300 && Main.imageLoader.isWork(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(Main.imageLoader.isWork());
	}

	/**
	 * Field 1 of a record is matched as the method and field 3 by substring. A full path counts
	 * one file, while a fragment such as "tcod=1001&db=1" checks one query parameter on its own.
	 */
	private static int fetches(String path) throws Exception {
		int n = 0;
		for (String[] r : Server.records("access")) if (r[1].equals("GET") && r[3].contains(path)) n++;
		return n;
	}

	/**
	 * This writes a 320x240 single-colour JPEG at quality 90 and creates missing parent folders.
	 * Different colours give different file contents, so a later length comparison can tell
	 * versions apart.
	 */
	private static void picture(File to, int color) throws Exception {
		to.getParentFile().mkdirs();
		Bitmap bm = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		try (FileOutputStream os = new FileOutputStream(to)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
	}

	@Test
	public void j17GridPictureScreenAndPhotoQueuedForUpload() throws Exception {
		picture(new File(Main.PathImages, "1001.jpg"), Color.RED);
		main.findViewById(R.id.button1).performClick();
		Tfrmtovar tovar = (Tfrmtovar) open(main, Tfrmtovar.class);
		tovar.findViewById(R.id.images).performClick();
		Tfrmimagelist list = (Tfrmimagelist) open(tovar, Tfrmimagelist.class);
		GridView grid = list.findViewById(R.id.gridimages);
		assertEquals(2, grid.getAdapter().getCount());
		View tile = grid.getAdapter().getView(0, null, grid); // sorted by name
		assertEquals("Сок апельсиновый 1 л", text(tile, R.id.nameTovar));
		assertEquals("97", text(tile, R.id.priceTovar));
		assertEquals("48", text(tile, R.id.ostTovar));

		// Position 1 is 1001, the product whose red picture was written first.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		Tfrmimage image = (Tfrmimage) open(list, Tfrmimage.class);
		assertEquals("Сок яблочный 1 л", text(image.getWindow().getDecorView(), R.id.tvName));
		assertTrue(text(image.getWindow().getDecorView(), R.id.tvPrice).contains("95.5"));
		assertTrue(text(image.getWindow().getDecorView(), R.id.tvOst).contains("120"));

		// The camera intent must write to the existing picture file for 1001, so a new shot
		// replaces it in place.
		image.findViewById(R.id.btnPhoto).performClick();
		Intent camera = shadowOf(image).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(new File(Main.PathImages, "1001.jpg").getCanonicalPath(), shot.getCanonicalPath());
		picture(shot, Color.BLUE); // the camera app writes the picture
		// A RESULT_OK result must queue exactly the tapped product: tcod 1001 in database 1.
		shadowOf(image).receiveResult(camera, Activity.RESULT_OK, new Intent());
		Cursor c = Main.db.rawQuery("SELECT tcod, database_id FROM image_for_upload", null);
		assertTrue(c.moveToFirst());
		assertEquals("1001", c.getString(0));
		assertEquals(1, c.getInt(1));
		c.close();

		// with imageFromHttp=1 (as Tfrmsettings sets it) the picture screen asks the stand-in
		Main.SetConst("imageFromHttp", "1");
		// The test sets both the stored constant and the in-memory field, because it does not
		// restart Main to reload the setting.
		Main.imageFromHttp = "1";
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		open(list, Tfrmimage.class);
		// This waits up to 10 s for the first viewimage request, because the screen asks the
		// server asynchronously.
		for (int i = 0; i < 100 && fetches("/ex/viewimage.php") == 0; i++) Thread.sleep(100);
		assertTrue(fetches("/ex/viewimage.php?code=") > 0 && fetches("tcod=1001&db=1") > 0);
	}

	@Test
	public void j17PriceListWithoutItsOwnColumnStillOpensTheTappedProduct() throws Exception {
		// Price list 2 and price list 31 are added. Item 1 in the dialog opened by R.id.ves is
		// list 31.
		Main.db.execSQL("INSERT INTO cenaname (countid, cena_name) VALUES (2, 'Розничная'), (31, 'Акция')");
		main.findViewById(R.id.btnNew).performClick();
		Tfrmnewdoc doc = (Tfrmnewdoc) open(main, Tfrmnewdoc.class);
		Tfrmnewdoc.setEditKlient("ООО Ромашка", "5"); // as the client picker does
		doc.findViewById(R.id.addProduct).performClick();
		Tfrmtovar tovar = (Tfrmtovar) open(doc, Tfrmtovar.class);
		tovar.findViewById(R.id.ves).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Акция: no price column of its own
		tovar.findViewById(R.id.images).performClick();
		Tfrmimagelist list = (Tfrmimagelist) open(tovar, Tfrmimagelist.class);
		GridView grid = list.findViewById(R.id.gridimages);
		// Opened from an order, tapping a tile goes to the quantity screen instead of the picture
		// screen, and it must still name product 1001.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		Tfrmaddkol kol = (Tfrmaddkol) open(list, Tfrmaddkol.class);
		assertEquals("Сок яблочный 1 л", text(kol.getWindow().getDecorView(), R.id.textView4));
	}

	@Test
	public void j18DownloadsChangedPicturesClearsAndUploadsQueuedOnes() throws Exception {
		main.findViewById(R.id.sync).performClick();
		TwebSync sync = (TwebSync) open(main, TwebSync.class);
		((CheckBox) sync.findViewById(R.id.CheckImages)).setChecked(true);
		sync.findViewById(R.id.start).performClick();
		waitForLoader();
		File pic = new File(Main.PathImages, "1001.jpg");
		assertTrue(pic.isFile());
		// Five files means every picture the server offered was downloaded, and 1001.jpg was
		// requested once.
		assertEquals(5, new File(Main.PathImages).list().length);
		assertEquals(1, fetches("/ex/images/1/1001.jpg"));

		// unchanged pictures are not fetched again
		((CheckBox) sync.findViewById(R.id.CheckImages)).setChecked(true);
		sync.findViewById(R.id.start).performClick();
		waitForLoader();
		assertEquals(1, fetches("/ex/images/1/1001.jpg"));

		// a queued picture goes up at the next start (custom-upload_image=1) and leaves the queue
		picture(pic, Color.GREEN);
		Main.db.execSQL("INSERT INTO image_for_upload (tcod, database_id) VALUES ('1001', 1)");
		Main.SetConst("custom-upload_image", "1");
		main = Robolectric.buildActivity(Main.class).setup().get();
		File up = new File(STATE, "images/1/1001.jpg");
		// Each of these waits gives up after about 10 s. requery refreshes the count until the
		// queue row disappears.
		for (int i = 0; i < 100 && !up.isFile(); i++) Thread.sleep(100);
		assertTrue(up.isFile());
		Cursor c = Main.db.rawQuery("SELECT * FROM image_for_upload", null);
		for (int i = 0; i < 100 && c.getCount() > 0; i++, c.requery()) Thread.sleep(100);
		assertEquals(0, c.getCount());
		c.close();

		// the server's picture changed: it is fetched again
		main.findViewById(R.id.sync).performClick();
		sync = (TwebSync) open(main, TwebSync.class);
		((CheckBox) sync.findViewById(R.id.CheckImages)).setChecked(true);
		sync.findViewById(R.id.start).performClick();
		waitForLoader();
		// The server now holds the uploaded green picture, so 1001.jpg is fetched a second time
		// and the local copy must match it in length.
		assertEquals(2, fetches("/ex/images/1/1001.jpg"));
		assertEquals(up.length(), pic.length());

		((CheckBox) sync.findViewById(R.id.ClearImages)).setChecked(true);
		sync.findViewById(R.id.start).performClick();
		// Clearing is checked immediately after the click, with no wait, so the folder must be
		// empty by the time the click returns.
		assertEquals(0, new File(Main.PathImages).list().length);
	}

	@Test
	public void j18StopHoldsUntilTheNextStartAndAPictureTheServerLacksIsKept() throws Exception {
		main.findViewById(R.id.sync).performClick();
		TwebSync sync = (TwebSync) open(main, TwebSync.class);
		((CheckBox) sync.findViewById(R.id.CheckImages)).setChecked(true);
		sync.findViewById(R.id.start).performClick();
		sync.findViewById(R.id.btnStopLoadImage).performClick(); // while the list is still being read
		waitForLoader();
		String[] got = new File(Main.PathImages).list();
		// list() is null if the folder was never created.
		assertTrue(got == null || got.length <= 1); // at most the picture in work when stop came

		((CheckBox) sync.findViewById(R.id.CheckImages)).setChecked(true);
		sync.findViewById(R.id.start).performClick();
		waitForLoader();
		assertEquals(5, new File(Main.PathImages).list().length);

		// the server answers a picture with an error: the local copy stays
		File own = new File(Main.PathImages, "9999.jpg");
		picture(own, Color.BLUE);
		// 9999.jpg exists only locally. Loading it from the server ends in an error, and the local
		// file must survive.
		Main.imageLoader.loadImage(Main.getDefaultResourceUrl() + "/ex/images/1/9999.jpg", Main.PathImages, "");
		waitForLoader();
		assertTrue(own.isFile());
	}

	@Test
	public void j18UploadEndsWhileTheServerIsDownAndGoesUpAtTheNextStart() throws Exception {
		picture(new File(Main.PathImages, "1002.jpg"), Color.GREEN);
		Main.db.execSQL("INSERT INTO image_for_upload (tcod, database_id) VALUES ('1002', 1)");
		Main.SetConst("custom-upload_image", "1");
		// The upload runs while the server is down. After the server comes back, the file must
		// still be absent and the row must still be queued, so the failed attempt ended without
		// retrying.
		Server.stop();
		try {
			Main.imageLoader.startUpload();
			Thread.sleep(2500);
		} finally {
			Server.start(80, 443, STATE);
		}
		Thread.sleep(1500);
		File up = new File(STATE, "images/1/1002.jpg");
		assertFalse(up.isFile()); // no endless retry: the row waits in the queue
		Cursor c = Main.db.rawQuery("SELECT * FROM image_for_upload", null);
		assertEquals(1, c.getCount());
		c.close();

		// A new Main start is what sends the queued 1002.jpg.
		main = Robolectric.buildActivity(Main.class).setup().get();
		for (int i = 0; i < 100 && !up.isFile(); i++) Thread.sleep(100);
		assertTrue(up.isFile());
	}

	@Test
	public void downloadEndsFinishedOrError() throws Exception {
		// Each Download is expected to report one final state. A clean fetch gives 2 and a
		// non-empty file. The missing 9999.jpg gives 4 and leaves no file behind. The last poll
		// checks that no extra state follows.
		final BlockingQueue<Integer> states = new ArrayBlockingQueue<>(4);
		Download.OnChangeListener l = new Download.OnChangeListener() {
			public void onChange(int state, String path) {
				states.add(state);
			}
		};
		File to = new File(Main.PathImages, "x.jpg");
		// Constructing Download is enough to start the transfer; the test makes no other call.
		new Download(new URL(Main.getDefaultResourceUrl() + "/ex/images/1/1002.jpg"), to.getPath(), l);
		assertEquals(2, (int) states.poll(20, TimeUnit.SECONDS));
		assertTrue(to.length() > 0);
		new Download(new URL(Main.getDefaultResourceUrl() + "/ex/images/1/9999.jpg"), to.getPath(), l);
		assertEquals(4, (int) states.poll(20, TimeUnit.SECONDS));
		assertFalse(to.exists());
		assertEquals(null, states.poll(1, TimeUnit.SECONDS));
	}
}
