package com.app.grismobileagent;

import static com.app.grismobileagent.SettingsTest.lastMessage;
import static com.app.grismobileagent.SettingsTest.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.GridView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PrintingTest {

	private static final String MAC = "00:11:22:33:44:55";
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private volatile Thread writer;
	private BluetoothSocket socket;
	private Main main;

	@Before
	public void pairPrinter() throws Exception {
		main = Robolectric.buildActivity(Main.class).setup().get();
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		shadowOf(ba).setEnabled(true);
		BluetoothDevice printer = ba.getRemoteDevice(MAC);
		shadowOf(ba).setBondedDevices(Collections.singleton(printer));
		// Robolectric hands every RFCOMM connect the same socket: what the app writes lands here
		socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		shadowOf(socket).setOutputStream(new PipedOutputStream() {
					@Override public void write(int b) { printed.write(b); }
					@Override public void write(byte[] b, int off, int len) { writer = Thread.currentThread(); printed.write(b, off, len); }
				});
		Main.SetConst("printer", MAC);
		Main.db.execSQL("INSERT INTO klient (id,countid,klient_name,isdel) VALUES (1,'K1','ООО Ромашка',0)");
	}

	private String receipt() {
		return new String(printed.toByteArray(), Charset.forName("WINDOWS-1251"));
	}

	/** Waits for the printing thread to mark what it printed; the UI thread never wrote to the printer. */
	private void waitPrinted(String sql) throws InterruptedException {
		for (int i = 0; i < 100 && count(sql) == 0; i++) Thread.sleep(50);
		assertTrue(writer != null && writer != Thread.currentThread());
	}

	private Tfrmdocs printOrder(int row) {
		for (int id : new int[] {4, 5}) {
			Main.db.execSQL("INSERT INTO nshap (countid,doc_del,doc_tipdoc,doc_sended,doc_date,doc_klient,summa_nal,doc_prim) VALUES (?,0,94,0,'2026-12-18','ООО Ромашка',?,'')",
					new Object[] {id, 50 * id});
			Main.db.execSQL("INSERT INTO zayavka_telo (countid,telo_name,telo_kolnal,telo_cena) VALUES (?,'Хлеб',?,50)", new Object[] {id, id});
		}
		Tfrmdocs d = open(main, R.id.btnDocs, Tfrmdocs.class);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((GridView) d.findViewById(R.id.gridimages)).performItemClick(row);
		d.findViewById(R.id.more).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		return d;
	}

	@Test
	public void receiptGoesToThePairedPrinterInTheChosenLanguage() throws Exception {
		Main.SetConst("headercheck", "Клиент: %klient%");
		printOrder(0);
		// no language set yet: the chooser
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) shadowOf(chooser).getView()).setSelection(2);
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitPrinted("select count(*) from nshap where IPrint=1");

		byte[] bytes = printed.toByteArray();
		assertArrayEquals(new byte[] {0x1B, 0x61, 0x00, 0x1B, 0x21, 0x00}, Arrays.copyOf(bytes, 6));
		String r = receipt();
		assertTrue(r, r.contains("Клиент: ООО Ромашка\n"));
		assertTrue(r, r.contains("Накладна № 5\nвід 18.12.2026\n"));
		assertTrue(r, r.contains("Хлеб\n\u001Ba\u0002" + "5 x 50 = 250\n"));
		assertTrue(r, r.contains("Сума: 250\n"));
		assertEquals("2", Main.GetConst("receipt_lang"));
		assertEquals(1, count("select count(*) from nshap where IPrint=1 and countid=5"));
		assertEquals(1, count("select count(*) from nshap where IPrint=1"));
	}

	@Test
	public void aPrinterThatIsNotPairedGetsNothing() {
		Main.SetConst("printer", "AA:BB:CC:DD:EE:FF");
		Main.SetConst("receipt_lang", "1");
		printOrder(0);
		assertEquals("Принтер не найден!", lastMessage());
		assertEquals(0, printed.size());
	}

	@Test
	public void taskResultIsPrinted() throws Exception {
		for (int id : new int[] {7, 8}) {
			Main.db.execSQL("INSERT INTO task_result (id,task_id,task_title,client_cod,state,title,doc_date,date_finish,comment) VALUES (?,'T1','Аудит','K1',1,'Проверка витрины','2026-12-18 10:00:00','2026-12-18 11:30:00','Всё хорошо')",
					new Object[] {id});
			Main.db.execSQL("INSERT INTO task_result_param (id,sort_order,`key`,type,title,value) VALUES (?,1,'q1','number','Фейсинг',?)", new Object[] {id, id + 4});
		}
		Tfrmtasklist t = open(main, R.id.tasklistbutton, Tfrmtasklist.class);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((GridView) t.findViewById(R.id.gridtasks)).performItemClick(1);
		t.findViewById(R.id.more).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitPrinted("select count(*) from task_result where IPrint=1");

		String r = receipt();
		assertTrue(r, r.contains("Акт № 7\nот 18.12.2026\n"));
		assertTrue(r, r.contains("Клиент: ООО Ромашка\n"));
		assertTrue(r, r.contains("Фейсинг\n11\n"));
		assertTrue(r, r.contains("Коментарий\nВсё хорошо\n"));
		assertEquals(1, count("select count(*) from task_result where IPrint=1 and id=7"));
	}

	@Test
	public void aPrinterThatDoesNotAnswerMarksNothingPrinted() throws Exception {
		socket.close(); // the printer does not answer: connecting fails
		Main.SetConst("receipt_lang", "1");
		printOrder(0);
		Thread.sleep(1500);
		assertEquals(0, printed.size());
		assertEquals(0, count("select count(*) from nshap where IPrint=1"));
	}

	private static int count(String sql) {
		android.database.Cursor c = Main.db.rawQuery(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}
}
