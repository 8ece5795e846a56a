/*
 * Robolectric tests of the document list. They cover delete and undelete of the tapped row, the
 * filter screen (deleted, sent, type and date range), the report for an order the office has
 * processed, and sales grouped by product and by brand. Data comes from SyncRows.start, and
 * screens are driven through the SyncRows helpers next, tap, text, rows and one. order builds and
 * saves a whole order. filter and apply go through the filter screen, which starts a new list
 * screen. Callers must therefore go on with the Tfrmdocs these helpers return.
 */
package com.app.grismobileagent;

import static com.app.grismobileagent.SyncRows.*;
import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DocListTest {
	static final int GRID = R.id.gridimages;
	/**
	 * Rows in the form SyncRows takes: a table-and-columns prefix followed by one tuple per row.
	 * Here they set the HideGroups constant to 1, so the product picker opens straight onto
	 * products.
	 */
	static final String[] FLAT = {"gs_const (constname,valuechar) VALUES", "('HideGroups','1')"};

	/** An order of ООО "Ромашка" made on the screens: products at the flat list's rows, each with its quantity key. */
	static void order(Main main, int... rowsAndKeys) {
		main.findViewById(R.id.btnNew).performClick();
		Tfrmnewdoc doc = next(main, Tfrmnewdoc.class).get();
		pickClient(doc, 2);
		// Arguments are read in pairs: a row index, then a key id. For example (4, key2, 0,
		// keyPlus) gives two of row 4 and one plus press on row 0. An odd count runs past the end
		// of the array.
		for (int i = 0; i < rowsAndKeys.length; i += 2) addLine(doc, new int[] {rowsAndKeys[i]}, rowsAndKeys[i + 1]);
		doc.findViewById(R.id.save).performClick();
	}

	static Tfrmdocs filter(Tfrmdocs docs, boolean deleted, boolean sent, int type) {
		docs.findViewById(R.id.filter).performClick();
		Tfrmdocfilter f = next(docs, Tfrmdocfilter.class).get();
		((CheckBox) f.findViewById(R.id.checkBox1)).setChecked(deleted);
		((CheckBox) f.findViewById(R.id.checkBox2)).setChecked(sent);
		((Spinner) f.findViewById(R.id.spinner1)).setSelection(type);
		// The idle lets the spinner's selection listener run before apply reads the filter.
		idle();
		return apply(f);
	}

	static Tfrmdocs apply(Tfrmdocfilter f) {
		f.findViewById(R.id.apply).performClick();
		// Apply starts a new list screen, and the filtered Tfrmdocs is returned from it.
		return next(f, Tfrmdocs.class).get();
	}

	@Test
	public void deleteUndeleteAndFiltersActOnTheTappedDocument() {
		Main main = start(FLAT);
		order(main, 4, R.id.key2); // 2 x Сок яблочный = 179.80
		order(main, 1, R.id.key3); // 3 x Гречка = 210
		main.findViewById(R.id.btnDocs).performClick();
		Tfrmdocs docs = next(main, Tfrmdocs.class).get();
		// Two documents: 2 × 89.90 + 3 × 70 = 179.80 + 210 = 389.80.
		assertEquals("Кол: 2; Сумма: 389.80", text(docs, R.id.summa_docs));
		// Row 1 is the older document, the juice order. Deleting it needs the confirmation
		// dialog's positive button.
		tap(docs, GRID, 1);
		docs.findViewById(R.id.delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Deleting sets doc_del flags in nshap and removes no rows. The expected string lists
		// every row's flag in countid order.
		assertEquals("1,1,1,0,0,0", one("select group_concat(doc_del) from (select doc_del from nshap order by countid)"));

		// With deleted shown and type position 1, only the deleted juice order is left, at 179.80.
		docs = filter(docs, true, false, 1);
		assertEquals("Кол: 1; Сумма: 179.80", text(docs, R.id.summa_docs));
		tap(docs, GRID, 0);
		docs.findViewById(R.id.undelete).performClick();
		// Undelete clears the flag on every row, so the largest doc_del is 0.
		assertEquals("0", one("select max(doc_del) from nshap"));
		docs = filter(docs, false, true, 0);
		// No document has been sent yet, so the sent filter shows nothing.
		assertEquals("Кол: 0; Сумма: 0.00", text(docs, R.id.summa_docs));

		docs.findViewById(R.id.filter).performClick();
		Tfrmdocfilter f = next(docs, Tfrmdocfilter.class).get();
		((CheckBox) f.findViewById(R.id.checkBox2)).setChecked(false);
		for (int field : new int[] {R.id.date1, R.id.date2}) {
			f.findViewById(field).performClick();
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// DatePicker months are zero-based, so (2020, 0, 1) and (2020, 0, 31) show as
			// 01.01.2020 and 31.01.2020.
			picker.updateDate(2020, 0, field == R.id.date1 ? 1 : 31);
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		}
		assertEquals("01.01.2020-31.01.2020", text(f, R.id.date1) + "-" + text(f, R.id.date2));
		// No order made in this test falls inside January 2020, so the range leaves the list
		// empty.
		assertEquals("Кол: 0; Сумма: 0.00", text(apply(f), R.id.summa_docs));
	}

	@Test
	public void processedOrderReportAndSalesByProductAndBrand() {
		Main main = start(FLAT);
		// 2 × 89.90 + 6 × 49.50 = 179.80 + 297 = 476.80.
		order(main, 4, R.id.key2, 0, R.id.keyPlus); // 2 x Сок яблочный 89.90, 6 x Вода минеральная 49.50
		String id = one("select countid from nshap where doc_tipdoc=94");
		// the office's processing of the order, as a sync brings it
		Main.db.execSQL("UPDATE nshap SET doc_work=1, doc_work_status='Отгружено' WHERE countid=?", new Object[] {id});
		// The processed lines differ from the ordered ones: 1.5 of 1001 at 89.9, and 1 of 2001, a
		// product that was never ordered.
		SyncRows.apply(new String[] {"zayavka_telo_work (countid,telo_tcod,telo_kolnal,telo_cena) VALUES", "(" + id + ",'1001',1.5,89.9)", "(" + id + ",'2001',1,70)"});

		main.findViewById(R.id.btnDocs).performClick();
		Tfrmdocs docs = next(main, Tfrmdocs.class).get();
		assertEquals("Отгружено", text(row(docs, GRID, 0), R.id.status));
		tap(docs, GRID, 0);
		docs.findViewById(R.id.edit).performClick();
		TfrmDocReport report = next(docs, TfrmDocReport.class).get();
		// summa is the ordered total, 476.8. summa2 is the processed total, 1.5 × 89.9 + 1 × 70 =
		// 134.85 + 70 = 204.85. The grid merges both line sets by product: 2001 shows 0 ordered,
		// and 1003 shows 0 processed.
		assertEquals("476.8|204.85|1001,1003,2001|2.0,6.0,0.0|1.5,0.0,1.0", text(report, R.id.summa) + "|" + text(report, R.id.summa2) + "|"
				+ rows(report, GRID, R.id.tcod) + "|" + rows(report, GRID, R.id.kol) + "|" + rows(report, GRID, R.id.kol2));

		docs.findViewById(R.id.more).performClick();
		// Item 1 of the more menu opens sales by product.
		choose(1);
		Tfrmreport sales = next(docs, Tfrmreport.class).get();
		// Only the ordered lines are counted: 1001 gives 2 for 179.8 and 1003 gives 6 for 297,
		// adding up to 476.8.
		assertEquals("476.8|1001,1003|2,6|179.8,297", text(sales, R.id.summa_all) + "|" + rows(sales, GRID, R.id.tcod) + "|"
				+ rows(sales, GRID, R.id.kol) + "|" + rows(sales, GRID, R.id.summa));
		docs.findViewById(R.id.more).performClick();
		// Item 2 opens the same sums grouped by brand name.
		choose(2);
		sales = next(docs, Tfrmreport.class).get();
		assertEquals("Солнечный сад,Аква|179.8,297", rows(sales, GRID, R.id.text2) + "|" + rows(sales, GRID, R.id.summa));
	}
}
