/*
 * Drives the order flow from the main screen through a new document and its product list into the
 * barcode scanner, and checks what each scanned code does to the order. Setup inserts two products
 * into name2, switches on the scanner and weight barcodes, and leaves a product list open for a
 * chosen client. Each test then opens the scanner from that list and feeds codes through
 * ZXingScannerView.scan. The open helper consumes one started intent per call, so screens must be
 * opened in the order they were started.
 */
package com.app.grismobileagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/** J16: Tfrmtovar btnCamera -> TfrmScanner; the camera stand-in is fed like the console's `scan`. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
	/**
	 * Screens built by setup: tovar is the product list every test starts from, and newdoc shows
	 * the running order total.
	 */
	private Main main;
	private Tfrmnewdoc newdoc;
	private Tfrmtovar tovar;

	@Before
	public void newOrderWithScanner() {
		main = Robolectric.buildActivity(Main.class).setup().get();
		// The camera permission is granted before any scanner screen is created, so the scanner
		// finds it already granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// products as TwebSyncProgress.SyncSetData writes them
		Main.db.execSQL("INSERT INTO name2 (id, tcod, group_number, tovar_name, tovar_ean, tovar_cena1, tovar_cena2, tovar_cenaprod, tovar_cenaprod_origin, tovar_ost, tovar_kolnal, tovar_pack) VALUES "
				+ "(1, '1001', '11', 'Сок яблочный 1 л', '4601234001014', 80, 95.5, 95.5, 95.5, 120, 0, 12), (2, '3003', '3', 'Конфеты ассорти', '4608888001032', 300, 350, 350, 350, 12.5, 0, 5)");
		Main.SetConst("useScanner", "1");
		Main.SetConst("hasWeightBarcode", "1");
		main.findViewById(R.id.btnNew).performClick();
		newdoc = (Tfrmnewdoc) open(main, Tfrmnewdoc.class);
		Tfrmnewdoc.setEditKlient("ООО Ромашка", "5"); // as the client picker does
		newdoc.findViewById(R.id.addProduct).performClick();
		tovar = (Tfrmtovar) open(newdoc, Tfrmtovar.class);
	}

	/**
	 * Takes the intent the screen started last and fails unless it targets the expected class. It
	 * then creates and resumes that screen from the same intent, so the screen gets its extras.
	 */
	private Activity open(Activity from, Class<? extends Activity> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	private void scan(String code) {
		// The assertion requires scan to report the code as taken.
		assertTrue(ZXingScannerView.scan(code));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the preview resumes after 500 ms
	}

	@Test
	public void j16EanOpensQuantityEntryWeightBarcodeAddsToTheOrder() {
		tovar.findViewById(R.id.btnCamera).performClick();
		TfrmScanner scanner = (TfrmScanner) open(tovar, TfrmScanner.class);
		scan("4601234001014");
		Tfrmaddkol addkol = (Tfrmaddkol) open(scanner, Tfrmaddkol.class);
		// An EAN-13 hands over to quantity entry and closes the scanner, so the next scan needs a
		// fresh scanner opened from the list.
		assertTrue(scanner.isFinishing());
		addkol.findViewById(R.id.key3).performClick();
		addkol.findViewById(R.id.addKol).performClick();

		tovar.findViewById(R.id.btnCamera).performClick();
		scanner = (TfrmScanner) open(tovar, TfrmScanner.class);
		// With the default layout (prefix 29, five article digits, five weight digits, as the
		// settings description shows it), this code gives article 03003, which is tcod 3003, and
		// weight 01250, which is 1.250. A weight code adds to the order at once, and the scanner
		// stays open.
		scan("2903003012504");
		assertEquals("Конфеты ассорти", ((TextView) scanner.findViewById(R.id.tvProductName)).getText().toString());
		assertEquals("1.250", ((TextView) scanner.findViewById(R.id.etQuantity)).getText().toString());
		assertEquals("1.250", ((TextView) scanner.findViewById(R.id.etTotalQuantity)).getText().toString());
		scan("2903003012504");
		// The same code again adds to the total: 1.250 + 1.250 = 2.500.
		assertEquals("2.500", ((TextView) scanner.findViewById(R.id.etTotalQuantity)).getText().toString());
		// Worked total: 3 × 95.5 = 286.5 for the juice plus 2.5 × 350 = 875 for the sweets gives
		// 1161.5. Only the first space-separated token of displaySumma is parsed.
		assertEquals(3 * 95.5 + 2.5 * 350, Double.parseDouble(((TextView) newdoc.findViewById(R.id.displaySumma)).getText().toString().split(" ")[0]), 0.001);

		// the order's picture grid shows both lines with their quantities
		scanner.findViewById(R.id.exit).performClick();
		tovar.findViewById(R.id.images).performClick();
		Tfrmimagelist list = (Tfrmimagelist) open(tovar, Tfrmimagelist.class);
		GridView grid = list.findViewById(R.id.gridimages);
		// Row 0 is the juice line with the whole quantity 3, and row 1 is the weighed line, shown
		// as 2.5.
		assertEquals("3", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.quantity)).getText().toString());
		assertEquals("2.5", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.quantity)).getText().toString());
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		assertEquals("3003", open(list, Tfrmaddkol.class).getIntent().getStringExtra("tcod"));
	}

	@Test
	public void cameraKeepsTheFlatListOnceSet() {
		tovar.findViewById(R.id.btnCamera).performClick();
		// The adapter is captured after the first camera tap, so that the second tap can be
		// compared to it by identity.
		GridView grid = tovar.findViewById(R.id.gridimages);
		Object list = grid.getAdapter();
		open(tovar, TfrmScanner.class).finish();
		tovar.findViewById(R.id.btnCamera).performClick();
		assertTrue(list == grid.getAdapter()); // the same list, not reloaded
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private double ordered(String tcod) {
		Cursor c = Main.db.rawQuery("SELECT tovar_kolnal FROM name2 WHERE tcod = ?", new String[] {tcod});
		c.moveToFirst();
		double q = c.getDouble(0);
		c.close();
		return q;
	}

	@Test
	public void weightLayoutFromSettingsAndUndoLast() {
		// Prefix 2, six article digits and two decimals make the weight field 01250 read as 12.50
		// rather than 1.250.
		Main.SetConst("weightBarcodePrefix", "2");
		Main.SetConst("weightBarcodeArticleSize", "6");
		Main.SetConst("weightBarcodeDecimalSize", "2");
		tovar.findViewById(R.id.btnCamera).performClick();
		TfrmScanner scanner = (TfrmScanner) open(tovar, TfrmScanner.class);
		scan("2003003012507"); // 2 | 003003 | 012,50 | check digit
		assertEquals("3003", text(scanner, R.id.tvTcod));
		assertEquals("12.50", text(scanner, R.id.etQuantity));
		assertEquals(12.5, ordered("3003"), 0.0001);
		// Weight field 00050 reads as 0.50, so the line grows from 12.5 to 13.
		scan("2003003000507");
		assertEquals(13, ordered("3003"), 0.0001);

		// undo restores the line as it was before the last scan only
		scanner.findViewById(R.id.btnCancelLast).performClick();
		assertEquals(12.5, ordered("3003"), 0.0001);
		// After an undo the total field is cleared and the undo button is disabled, so only one
		// step can be taken back from the screen.
		assertEquals("", text(scanner, R.id.etTotalQuantity));
		assertFalse(scanner.findViewById(R.id.btnCancelLast).isEnabled());
	}

	@Test
	public void unknownCodeShowsErrorAndScannerTakesTheNextCode() {
		// With weight barcodes off, the 29-prefixed code matches neither a weight rule nor any
		// tovar_ean in name2.
		Main.SetConst("hasWeightBarcode", "0");
		tovar.findViewById(R.id.btnCamera).performClick();
		TfrmScanner scanner = (TfrmScanner) open(tovar, TfrmScanner.class);
		scan("2903003012504"); // a weight barcode while they are off
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Неудалось идентифицировать штрихкод \"2903003012504\"!", shadowOf(error).getMessage().toString());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The tovar_kolnal of 3003 was inserted as 0, so this shows that the rejected code ordered
		// nothing.
		assertEquals(0, ordered("3003"), 0);

		scan("4608888001032"); // the same product's EAN-13: quantity entry
		assertEquals("3003", open(scanner, Tfrmaddkol.class).getIntent().getStringExtra("tcod"));
	}
}
