/*
 * Robolectric end-to-end tests of the new-document screen. The cases are an order with price type,
 * warehouse, note and questionnaire; a return; a payment order tied to a picked document and saved
 * only after confirmation; a check-in that needs a GPS fix; the order checks that refuse to save;
 * and editing and copying an order. Each test seeds the base through SyncRows.start with extra
 * rows and moves between screens with next, tap, click and addLine. It then checks the stored
 * result in nshap, zayavka_telo, anketa_telo and name2_ost through SQL run by one. message reads
 * the text of the last message dialog.
 */
package com.app.grismobileagent;

import static com.app.grismobileagent.SyncRows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.app.grismobileagent.gps.LocationUpdatesService;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

	@Test
	public void orderOfTwoProductsWithNoteAndQuestionnaireIsSavedAndListed() {
		// The questionnaire rows ANKETA and ANKETA_VALUES from SyncRows are added to the base
		// data.
		Main main = start(ANKETA, ANKETA_VALUES);
		main.findViewById(R.id.btnNew).performClick();
		Tfrmnewdoc doc = next(main, Tfrmnewdoc.class).get();
		pickClient(doc, 2); // ООО "Ромашка"
		((Spinner) doc.findViewById(R.id.SpinnerPrice)).setSelection(2); // Дилерская
		((Spinner) doc.findViewById(R.id.SpinnerSklad)).setSelection(1); // Склад №2
		// The idle lets the two spinners' listeners apply price type and warehouse before any
		// product is added.
		idle();

		doc.findViewById(R.id.addProduct).performClick();
		Tfrmtovar tovar = next(doc, Tfrmtovar.class).get();
		// Tapping row 1 three times goes down group, subgroup and product. Reaching a product
		// opens the quantity keypad.
		tap(tovar, R.id.gridimages, 1); // Напитки
		tap(tovar, R.id.gridimages, 1); // Соки
		tap(tovar, R.id.gridimages, 1); // Сок яблочный
		Tfrmaddkol kol = next(tovar, Tfrmaddkol.class).get();
		// Keys 1 then 2 type a quantity of 12, and addKol adds the line.
		click(kol, R.id.key1, R.id.key2, R.id.addKol);
		tovar.findViewById(R.id.back).performClick();
		tap(tovar, R.id.gridimages, 0); // Вода
		tap(tovar, R.id.gridimages, 0); // Вода минеральная: multiple 6, 5% for 12
		kol = next(tovar, Tfrmaddkol.class).get();
		// Each plus press adds one multiple of 6, so two presses give 12.
		click(kol, R.id.keyPlus, R.id.keyPlus, R.id.addKol);
		tovar.findViewById(R.id.exit).performClick();

		doc.findViewById(R.id.prim).performClick();
		Tfrmnewdoc_prim prim = next(doc, Tfrmnewdoc_prim.class).get();
		((EditText) prim.findViewById(R.id.editText2)).setText("Доставка до 12:00");
		prim.findViewById(R.id.save).performClick();
		doc.findViewById(R.id.anketa).performClick();
		Tfrmnewdoc_anketa anketa = next(doc, Tfrmnewdoc_anketa.class).get();
		// The questionnaire's inputs sit at even child positions: a checkbox, a spinner and a text
		// field.
		LinearLayout ll = anketa.findViewById(R.id.linearLayout2);
		((CheckBox) ll.getChildAt(0)).setChecked(true);
		((Spinner) ll.getChildAt(2)).setSelection(1);
		((EditText) ll.getChildAt(4)).setText("ок");
		anketa.findViewById(R.id.save).performClick();
		doc.findViewById(R.id.save).performClick();

		String id = one("select countid from nshap where doc_tipdoc=94");
		// Total 12 × 89.9 + 12 × 35.91 = 1078.8 + 430.92 = 1509.72. Spinner position 2 is stored
		// as price type 3, and position 1 as warehouse 2.
		assertEquals("Зак|K001|1509.72|3|2|Доставка до 12:00", one("select doc_tipdocname||'|'||doc_kklient||'|'||summa_nal||'|'||doc_typecena||'|'||sklad||'|'||doc_prim from nshap where countid=?", id));
		assertEquals("1001:12.0:89.9:3,1003:12.0:35.91:3", one("select group_concat(telo_tcod||':'||telo_kolnal||':'||telo_cena||':'||telo_price_id) from (select * from zayavka_telo where countid=? order by telo_tcod)", id));
		// The checkbox is stored as 1, the spinner choice as its option, and the text as typed.
		// They are keyed by parameter ids 1 to 3 under the questionnaire linked from the order.
		assertEquals("1|1,2|Павильон,3|ок", one("select group_concat(param_id||'|'||param_value) from anketa_telo where countid=(select countid_anketa from nshap where countid=?)", id));
		// The order's 12 of 1001 are reflected in warehouse 2's stock row.
		assertEquals("24", one("select tovar_ost from name2_ost where tcod='1001' and tovar_sklad='2'"));

		main.findViewById(R.id.btnDocs).performClick();
		Tfrmdocs docs = next(main, Tfrmdocs.class).get();
		View row = row(docs, R.id.gridimages, 0);
		// The list row shows the document type's short name next to its sum.
		assertEquals("Зак 1509.72", text(row, R.id.type) + " " + text(row, R.id.summa));
	}

	@Test
	public void returnWithoutOrderChecksAndPaymentOrderForAPickedDocumentSavedWhenConfirmed() {
		// The blockeditpo constant is set to 1 for this test.
		Main main = start(new String[] {"gs_const (constname,valuechar) VALUES", "('blockeditpo','1')"});
		main.findViewById(R.id.btnNew).performClick();
		Tfrmnewdoc doc = next(main, Tfrmnewdoc.class).get();
		((Spinner) doc.findViewById(R.id.spinner1)).setSelection(2);
		idle();
		pickClient(doc, 2);
		addLine(doc, new int[] {1, 0, 0}, R.id.key7, R.id.key0, R.id.key0); // 700 x Вода минеральная: stock 240, multiple 6
		doc.findViewById(R.id.save).performClick();
		// The return is saved as typed even though it is above stock and not a multiple: 700 ×
		// 49.50 = 34650.
		assertEquals("Воз|34650.0|1003:700.0", one("select doc_tipdocname||'|'||summa_nal||'|'||telo_tcod||':'||telo_kolnal from nshap n join zayavka_telo z on z.countid=n.countid"));

		main.findViewById(R.id.btnNew).performClick();
		doc = next(main, Tfrmnewdoc.class).get();
		((Spinner) doc.findViewById(R.id.spinner1)).setSelection(1);
		idle();
		doc.findViewById(R.id.EditPPO).performClick();
		// The base document cannot be picked before a client is chosen.
		assertEquals("Сначала необходимо указать клиента", message());
		pickClient(doc, 2);
		doc.findViewById(R.id.EditPPO).performClick();
		// Row 0 of the client's movements is the document whose number and sum the payment takes.
		tap(next(doc, Tfrmklient_dvij.class).get(), R.id.gridimages, 0);
		doc.findViewById(R.id.save).performClick();
		Tfrmapplypay pay = next(doc, Tfrmapplypay.class).get();
		// Saving first shows a confirmation with the sum of the picked document.
		assertEquals("15000 грн.", ((TextView) pay.findViewById(R.id.summa)).getText().toString());
		pay.findViewById(R.id.fail).performClick();
		// Declining the confirmation saves nothing.
		assertNull(one("select countid from nshap where doc_tipdoc=7"));
		doc.findViewById(R.id.save).performClick();
		next(doc, Tfrmapplypay.class).get().findViewById(R.id.ok).performClick();
		// Confirming stores the picked document's number and its 15000.
		assertEquals("ПКО|K001|РН-101|15000.0", one("select doc_tipdocname||'|'||doc_kklient||'|'||ndoc||'|'||summa_nal from nshap where doc_tipdoc=7"));
	}

	@Test
	public void checkInIsRefusedWithoutAFixAndSavedWithTheGpsLocation() {
		Main main = start();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		main.findViewById(R.id.btnNew).performClick();
		Tfrmnewdoc doc = next(main, Tfrmnewdoc.class).get();
		doc.findViewById(R.id.save).performClick();
		// Saving with no client is refused before any other check.
		assertEquals("Укажите клиента!", message());
		pickClient(doc, 2);
		((Spinner) doc.findViewById(R.id.spinner1)).setSelection(3);
		idle();
		doc.findViewById(R.id.save).performClick();
		assertEquals("Отсутствуют координа.\nВключите GPS и проверьте доступы приложения!", message());
		// Without a location fix, saving is refused and nshap stays empty.
		assertNull(one("select countid from nshap"));

		// The intents started from the document screen are scanned, and the last one aimed at
		// LocationUpdatesService is kept. Building the service from it and starting it makes it
		// listen for updates.
		Intent started, service = null;
		while ((started = shadowOf(doc).getNextStartedService()) != null)
			if (started.getComponent().getClassName().equals(LocationUpdatesService.class.getName())) service = started;
		Robolectric.buildService(LocationUpdatesService.class, service).create().startCommand(0, 1);
		// The fix is given an accuracy and the current time, then delivered through the shadow
		// LocationManager. The service receives it, and the document can then be saved.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(50.45);
		fix.setLongitude(30.52);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) doc.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
		doc.findViewById(R.id.save).performClick();
		// The check-in stores the fix's coordinates and a zero sum.
		assertEquals("CI|K001|50.45|30.52|0.0", one("select group_concat(doc_tipdocname||'|'||doc_kklient||'|'||lat||'|'||lng||'|'||summa_nal) from nshap"));
	}

	@Test
	public void orderChecksQuestionnaireCreditLimitAndMinimumAndSaveNothing() {
		Main main = start(ANKETA);
		main.findViewById(R.id.btnNew).performClick();
		Tfrmnewdoc doc = next(main, Tfrmnewdoc.class).get();
		doc.findViewById(R.id.addProduct).performClick();
		// Adding a product before a client is chosen is refused.
		assertEquals("Укажите сначала клиента", message());
		// 9900 of debt plus 179.80 for this order passes the 10000 limit.
		pickClient(doc, 0); // ИП Иванов: debt 9900 of 10000, hard lock
		addLine(doc, new int[] {1, 1, 1}, R.id.key2); // 2 x 89.90
		doc.findViewById(R.id.save).performClick();
		// The questionnaire check comes before the credit check, so the questionnaire is flagged
		// first.
		assertEquals("Заполните анкету!", message());
		doc.findViewById(R.id.anketa).performClick();
		// Saving the questionnaire even with no answers clears this check.
		next(doc, Tfrmnewdoc_anketa.class).get().findViewById(R.id.save).performClick();
		doc.findViewById(R.id.save).performClick();
		assertEquals("Превышена максимальная сумма кредитного лимита по данному клиенту. Необходимо уменьшить сумму документа для сохранения!", message());
		pickClient(doc, 1); // ООО "Вектор": locked (a warning only), orders from 1000
		assertEquals("Внимание клиент 'ООО \"Вектор\"' заблокирован!", ShadowToast.getTextOfLatestToast());
		doc.findViewById(R.id.save).performClick();
		// 179.80 is below this client's 1000 minimum. The block only raises a toast and does not
		// refuse the save.
		assertEquals("Сумма документа ниже минимально допустимой суммы заявки для клиента. Необходимо увеличить сумму документа для сохранения!", message());
		// None of the refused saves wrote a document.
		assertNull(one("select countid from nshap"));
	}

	@Test
	public void editReplacesTheLinesOfTheTappedOrderAndCopyMakesANewOne() {
		Main main = start();
		// Two orders of product 1001 are made, 2 and 3 units.
		for (int key : new int[] {R.id.key2, R.id.key3}) {
			main.findViewById(R.id.btnNew).performClick();
			Tfrmnewdoc doc = next(main, Tfrmnewdoc.class).get();
			pickClient(doc, 2);
			addLine(doc, new int[] {1, 1, 1}, key);
			doc.findViewById(R.id.save).performClick();
		}
		main.findViewById(R.id.btnDocs).performClick();
		Tfrmdocs docs = next(main, Tfrmdocs.class).get();
		tap(docs, R.id.gridimages, 0); // the newer one
		docs.findViewById(R.id.edit).performClick();
		Tfrmnewdoc doc = next(docs, Tfrmnewdoc.class).get();
		// The newer order, 3 units, gains a line of 6 × 1003.
		addLine(doc, new int[] {1, 0, 0}, R.id.keyPlus); // + 6 x Вода минеральная
		doc.findViewById(R.id.save).performClick();
		String lines = "select group_concat(telo_tcod||':'||telo_kolnal) from (select * from zayavka_telo z join nshap n on n.countid=z.countid where n.doc_tipdoc=94 order by z.countid, telo_tcod)";
		// Lines are grouped by order in countid order. The edited order now holds 1001:3 and
		// 1003:6, with no duplicate of its old line.
		assertEquals("1001:2.0,1001:3.0,1003:6.0", one(lines));

		tap(docs, R.id.gridimages, 0);
		docs.findViewById(R.id.more).performClick();
		// Item 0 of the more menu copies the tapped order into a new document.
		choose(0);
		next(docs, Tfrmnewdoc.class).get().findViewById(R.id.save).performClick();
		// The copy is a third order with the same two lines as the edited one.
		assertEquals("1001:2.0,1001:3.0,1003:6.0,1001:3.0,1003:6.0", one(lines));
		assertEquals("3", one("select count(*) from nshap where doc_tipdoc=94"));
	}
}
