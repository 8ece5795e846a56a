/*
 * Opens the settings screen from the main screen, works each picker and field as a user would,
 * saves, and then reads the results back in two ways. One is the stored constants through
 * Main.GetConst; the other is a reopened settings screen. The first test also follows the
 * SyncService start and stop intents that saving sends. The second checks that bad weight-barcode
 * layouts are refused before anything is stored. The helpers open and lastMessage are static and
 * package-visible.
 */
package com.app.grismobileagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private Main main;

	@Before
	public void startMain() {
		main = Robolectric.buildActivity(Main.class).setup().get();
	}

	/**
	 * Clicks the button and asserts that the next started intent targets the given screen. It then
	 * creates that screen from the intent, so the screen receives the intent's extras.
	 */
	static <T extends Activity> T open(Activity from, int button, Class<T> screen) {
		from.findViewById(button).performClick();
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	/**
	 * The looper is idled first, so a dialog posted by the click is already shown. With no alert
	 * dialog at all, the shadowOf call has nothing to work on and the test fails there.
	 */
	static String lastMessage() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsAreSavedAndShownAgain() {
		Main.db.execSQL("INSERT INTO klient (id,countid,klient_name,isdel) VALUES (1,'K1','ООО Ромашка',0)");
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice printer = ba.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(ba).setBondedDevices(Collections.singleton(printer));
		// Started services are cleared and the stopped-service queue is drained, so the later
		// checks see only the intents sent by the save clicks.
		shadowOf(main).clearStartedServices();
		while (shadowOf(main).getNextStoppedService() != null) ;

		Tfrmsettings s = open(main, R.id.settings, Tfrmsettings.class);
		assertEquals(View.VISIBLE, s.findViewById(R.id.LayoutServer).getVisibility());
		// The clear button stays disabled while no default client is set.
		assertFalse(s.findViewById(R.id.btnClearDefaultClient).isEnabled());

		// the default client through the client picker
		Tfrmklient k = open(s, R.id.etDefaultKlient, Tfrmklient.class);
		// Row 0 is the single client inserted above.
		shadowOf((GridView) k.findViewById(R.id.gridimages)).performItemClick(0);
		k.findViewById(R.id.addKlient).performClick();
		assertTrue(k.isFinishing());
		assertEquals("ООО Ромашка", text(s, R.id.etDefaultKlient));

		// the printer through BTDeviceList: the paired devices
		BTDeviceList bt = open(s, R.id.printer, BTDeviceList.class);
		// BTDeviceList puts a bare ListView as the first child of its content view.
		ListView devices = (ListView) ((ViewGroup) bt.findViewById(android.R.id.content)).getChildAt(0);
		// The count of 1 matches the one bonded device given to the adapter.
		assertEquals(1, devices.getCount());
		shadowOf(devices).performItemClick(0);
		assertTrue(bt.isFinishing());
		assertEquals("00:11:22:33:44:55", text(s, R.id.printermac));

		// the image folder through DirectoryChooserDialog: a new folder, up, into it again, OK
		String images = Main.PathImages;
		s.findViewById(R.id.selectdir).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		LinearLayout box = (LinearLayout) shadowOf(chooser).getView();
		// Child 0 of the chooser layout is the new-folder button, and child 1 is the folder list.
		box.getChildAt(0).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("Фото");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView folders = (ListView) box.getChildAt(1);
		shadowOf(folders).performItemClick(0);
		// The folder is found by name through the adapter, so the click does not depend on where
		// "Фото" sorts in the list.
		shadowOf(folders).performItemClick(((ArrayAdapter<String>) folders.getAdapter()).getPosition("Фото"));
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(images, "Фото").isDirectory());
		assertEquals(images + "/Фото", text(s, R.id.selected_dir));

		((Spinner) s.findViewById(R.id.autoSync)).setSelection(2);
		((Spinner) s.findViewById(R.id.receiptLang)).setSelection(2);
		((EditText) s.findViewById(R.id.EditCurrency)).setText("руб.");
		((EditText) s.findViewById(R.id.headerCheck)).setText("Клиент: %klient%");
		// Each click flips a checkbox from unchecked to checked, and checking c_ourserver hides
		// the server block at once.
		s.findViewById(R.id.ViewEan).performClick();
		s.findViewById(R.id.SummaSklad).performClick();
		s.findViewById(R.id.c_ourserver).performClick();
		assertEquals(View.GONE, s.findViewById(R.id.LayoutServer).getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		s.findViewById(R.id.save).performClick();
		assertEquals("Настройки Сохранены!", lastMessage());

		Intent sync = shadowOf(main).getNextStartedService();
		assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
		// Spinner position 2 of autoSync becomes an interval extra of 7200 on the SyncService
		// start intent.
		assertEquals(7200, sync.getIntExtra("interval", 0));
		assertEquals("00:11:22:33:44:55", Main.GetConst("printer"));
		assertEquals(images + "/Фото", Main.GetConst("PathImages"));
		assertEquals("K1", Main.GetConst("defaultKlientCode"));
		// The receipt language is stored as its spinner position, here "2".
		assertEquals("2", Main.GetConst("receipt_lang"));
		assertEquals("руб.", Main.GetConst("currency"));
		// Checked boxes are stored as "1".
		assertEquals("1", Main.GetConst("viewean"));
		assertEquals("1", Main.GetConst("viewsummasklad"));
		assertEquals("1", Main.GetConst("our_server"));

		// reopened: every field shows what was saved; the server block stays hidden
		s = open(main, R.id.settings, Tfrmsettings.class);
		assertEquals("ООО Ромашка", text(s, R.id.etDefaultKlient));
		assertEquals("00:11:22:33:44:55", text(s, R.id.printermac));
		assertEquals(images + "/Фото", text(s, R.id.selected_dir));
		assertEquals(2, ((Spinner) s.findViewById(R.id.autoSync)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) s.findViewById(R.id.receiptLang)).getSelectedItemPosition());
		assertEquals("руб.", text(s, R.id.EditCurrency));
		assertEquals("Клиент: %klient%", text(s, R.id.headerCheck));
		assertTrue(((CheckBox) s.findViewById(R.id.ViewEan)).isChecked());
		assertTrue(((CheckBox) s.findViewById(R.id.SummaSklad)).isChecked());
		assertEquals(View.GONE, s.findViewById(R.id.LayoutServer).getVisibility());

		// no interval stops SyncService; the clear button empties the default client
		((Spinner) s.findViewById(R.id.autoSync)).setSelection(0);
		s.findViewById(R.id.btnClearDefaultClient).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		s.findViewById(R.id.save).performClick();
		// Autosync position 0 sends a stop for SyncService instead of a start.
		assertEquals(SyncService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
		assertEquals("", Main.GetConst("defaultKlientCode", "-"));
	}

	@Test
	public void weightBarcodeLayoutIsCheckedBeforeSaving() {
		Tfrmsettings s = open(main, R.id.settings, Tfrmsettings.class);
		s.findViewById(R.id.useScanner).performClick();
		// Once both boxes are on, the description shows the default layout: prefix 29, five
		// article digits and five weight digits.
		s.findViewById(R.id.hasWeightBarcode).performClick();
		assertEquals(s.getString(R.string.weight_barcode_description, "29", "AAAAA", "WWWWW", "29", "AAAAA", "WWWWW"),
				text(s, R.id.tvWeightBarcodeDescription));

		EditText prefix = (EditText) s.findViewById(R.id.weightBarcodePrefix);
		EditText article = (EditText) s.findViewById(R.id.weightBarcodeArticleSize);
		// The refused pairs are: an article of 10 (2 + 10 + 5 weight digits + 1 check digit = 18
		// digits), a prefix starting with 0, a non-digit prefix, an empty prefix, and an article
		// of 0. For each one the description switches to the error text, and the save is refused.
		String[][] refused = {{"29", "10"}, {"02", "5"}, {"2a", "5"}, {"", "5"}, {"29", "0"}};
		for (String[] layout : refused) {
			prefix.setText(layout[0]);
			article.setText(layout[1]);
			// The first argument labels a failing assertion with the layout being tried.
			assertEquals(layout[0] + "/" + layout[1], s.getString(R.string.weight_barcode_description_error), text(s, R.id.tvWeightBarcodeDescription));
			s.findViewById(R.id.save).performClick();
			assertEquals("Неверно указаны настройки штрихкодов весового товара!", lastMessage());
		}
		// No refused save stored anything, so useScanner is still "0".
		assertEquals("0", Main.GetConst("useScanner"));

		// The accepted layout 200/4 fills 3 + 4 + 5 + 1 = 13 digits, the same as the default 2 + 5
		// + 5 + 1.
		prefix.setText("200");
		article.setText("4");
		assertEquals(s.getString(R.string.weight_barcode_description, "200", "AAAA", "WWWWW", "200", "AAAA", "WWWWW"),
				text(s, R.id.tvWeightBarcodeDescription));
		s.findViewById(R.id.save).performClick();
		assertEquals("Настройки Сохранены!", lastMessage());
		assertEquals("1", Main.GetConst("hasWeightBarcode"));
		assertEquals("200", Main.GetConst("weightBarcodePrefix"));
		assertEquals("4", Main.GetConst("weightBarcodeArticleSize"));
		// No printer was picked in this test, so the printer is stored empty.
		assertEquals("", Main.GetConst("printer", "-"));
	}
}
