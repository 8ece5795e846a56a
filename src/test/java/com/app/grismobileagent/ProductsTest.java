/*
 * Robolectric tests for the product browser Tfrmtovar, the quantity screen Tfrmaddkol and price
 * changes in a new order, all driven through helpers from SyncRows. Column texts of a grid or list
 * are compared as comma-joined strings in display order. The expected codes, prices and stock come
 * from the rows start loads. Extra rows can be given as a table-and-columns head followed by value
 * tuples, as FLAT shows.
 */
package com.app.grismobileagent;

import static com.app.grismobileagent.SyncRows.*;
import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest {
	static final int GRID = R.id.gridimages;

	@Test
	public void browserWalksGroupsSortsHidesEmptyStockSearchesAndDropsGroups() {
		Main main = start();
		main.findViewById(R.id.button1).performClick();
		ActivityController<Tfrmtovar> c = next(main, Tfrmtovar.class);
		Tfrmtovar t = c.get();
		// Walking the tree: top groups, then Напитки at position 1 shows its subgroups, then Соки
		// shows 1002 before 1001 until sorting by code flips them, with prices 110 and 115.
		assertEquals("Бакалея,Напитки", rows(t, GRID, R.id.text2));
		tap(t, GRID, 1);
		assertEquals("Вода,Соки", rows(t, GRID, R.id.text2));
		tap(t, GRID, 1);
		assertEquals("1002,1001", rows(t, GRID, R.id.tcod));
		menu(t, R.id.menu, "Сортировать по коду");
		assertEquals("1001,1002|110,115", rows(t, GRID, R.id.tcod) + "|" + rows(t, GRID, R.id.ves));
		// newIntent delivers the search to the running screen. A one-letter query is refused, and
		// the upper-case "ЯБЛ" still finds the apple juice.
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "я"));
		assertEquals("Запрос должен быть более 2 знаков", message());
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ЯБЛ"));
		assertEquals("Сок яблочный 1 л", rows(t, GRID, R.id.text2));
		// After clearing the search, going back twice returns to the top groups, and position 0 is
		// Бакалея.
		click(t, R.id.searchClear, R.id.back, R.id.back);
		tap(t, GRID, 0);
		assertEquals("2001,2002", rows(t, GRID, R.id.tcod));
		menu(t, R.id.menu, "Только товары в наличии");
		assertEquals("2001", rows(t, GRID, R.id.tcod));
		// Turning groups off gives a flat list that still holds only in-stock products (2002 is
		// absent). Only "Показывать все товары" brings 2002 back.
		menu(t, R.id.menu, "Показывать группы");
		assertEquals("1001,1002,1003,2001", rows(t, GRID, R.id.tcod));
		menu(t, R.id.menu, "Показывать все товары");
		assertEquals("1001,1002,1003,2001,2002", rows(t, GRID, R.id.tcod));
		t.findViewById(R.id.ves).performClick();
		choose(2); // Дилерская
		t.findViewById(R.id.skl_k).performClick();
		choose(1); // Склад №2
		// The chosen price list and warehouse replace the price and stock columns for all five
		// products.
		assertEquals("90,93,42,75,80|36,0,96,0,0", rows(t, GRID, R.id.ves) + "|" + rows(t, GRID, R.id.skl_k));
		tap(t, GRID, 0);
		menu(t, R.id.menu, "Описание товара");
		assertEquals("Сок прямого отжима, без сахара.", message());
	}

	@Test
	public void browserFromAnOrderShowsTheClientsProductsEarlierOrdersAndColourFilters() {
		// HideGroups gives a flat list. DeltaPrevZakazDays 30 lets the order saved just before
		// count as an earlier order.
		Main main = start(new String[] {"gs_const (constname,valuechar) VALUES", "('HideGroups','1')", "('DeltaPrevZakazDays','30')"});
		main.findViewById(R.id.btnNew).performClick();
		Tfrmnewdoc doc = next(main, Tfrmnewdoc.class).get();
		pickClient(doc, 2);
		addLine(doc, new int[] {1}, R.id.key1); // Гречка
		doc.findViewById(R.id.save).performClick();
		main.findViewById(R.id.btnNew).performClick();
		doc = next(main, Tfrmnewdoc.class).get();
		pickClient(doc, 2);
		doc.findViewById(R.id.addProduct).performClick();
		Tfrmtovar t = next(doc, Tfrmtovar.class).get();
		assertEquals("1003,2001,2002,1002,1001", rows(t, GRID, R.id.tcod));
		menu(t, R.id.menu, "Показать товары клиента");
		assertEquals("1002", rows(t, GRID, R.id.tcod));
		menu(t, R.id.menu, "Товары предыдущих заказов");
		// Only 2001 was saved in the earlier order. Choosing the same item a second time turns
		// that filter off, so the colour filters below work on the full list.
		assertEquals("2001", rows(t, GRID, R.id.tcod));
		menu(t, R.id.menu, "Товары предыдущих заказов");
		menu(t, R.id.filter, "Новинка");
		assertEquals("1002", rows(t, GRID, R.id.tcod));
		menu(t, R.id.filter, "VIP-товары");
		assertEquals("2002", rows(t, GRID, R.id.tcod));
		menu(t, R.id.filter, "Все товары");
		assertEquals("1003,2001,2002,1002,1001", rows(t, GRID, R.id.tcod));
	}

	/**
	 * This adds only HideGroups, so products appear in one flat list.
	 */
	static final String[] FLAT = {"gs_const (constname,valuechar) VALUES", "('HideGroups','1')"};

	@Test
	public void quantityEntryKeypadMultipleBoxesPriceStockAndRecommendation() {
		Main main = start(FLAT);
		main.findViewById(R.id.btnNew).performClick();
		Tfrmnewdoc doc = next(main, Tfrmnewdoc.class).get();
		pickClient(doc, 2);
		doc.findViewById(R.id.addProduct).performClick();
		Tfrmtovar t = next(doc, Tfrmtovar.class).get();
		tap(t, GRID, 0); // Вода минеральная: multiple 6, box 24, stock 240 + 96
		Tfrmaddkol k = next(t, Tfrmaddkol.class).get();
		assertEquals("Основной склад:,Склад №2:|240,96", rows(k, R.id.lvSkladStock, R.id.label_sklad) + "|" + rows(k, R.id.lvSkladStock, R.id.label_ost));
		// Plus, plus, minus moves by the multiple of 6: 6, 12, then 6. The plus key shows the
		// step.
		click(k, R.id.keyPlus, R.id.keyPlus, R.id.keyMinus);
		assertEquals("6.0 + 6", text(k, R.id.kol) + " " + text(k, R.id.keyPlus));
		click(k, R.id.keyC, R.id.key7, R.id.addKol);
		assertEquals("Количество должно быть кратно \"6\"!", message());
		// 7 is not a multiple of 6, and 300 is refused for stock, so both attempts keep the screen
		// open with a message.
		click(k, R.id.keyC, R.id.key3, R.id.key0, R.id.key0, R.id.addKol);
		assertEquals("Недостаточно товара на остатке!", message());
		click(k, R.id.checkBox1, R.id.keyC, R.id.key2);
		// In boxes the step is 1: 2 boxes of 24 make 48 units at 49.5, which is 2376.00, and 48 is
		// what keyAdd stores.
		assertEquals("+ 1 Сумма: 2376.00", text(k, R.id.keyPlus) + " " + text(k, R.id.text_total));
		click(k, R.id.keyAdd);
		assertEquals("48", one("select tovar_kolnal from name2 where tcod='1003'"));

		tap(t, GRID, 3); // Сок апельсиновый: editable price, minimum 99
		k = next(t, Tfrmaddkol.class).get();
		click(k, R.id.key1);
		k.findViewById(R.id.cenaprod).requestFocus();
		// With the price field focused, 90 is below the minimum of 99, and so is the emptied
		// field. Only 100 is accepted.
		click(k, R.id.keyC, R.id.key9, R.id.key0, R.id.addKol);
		assertEquals("Цена меньше минимальной. Измените цену!", message());
		click(k, R.id.keyC, R.id.addKol);
		assertEquals("Цена меньше минимальной. Измените цену!", message());
		click(k, R.id.key1, R.id.key0, R.id.key0, R.id.addKol);
		tap(t, GRID, 0);
		// Deleting the line for 1003 keeps it out of the saved order, so only 1001 and 1002
		// remain.
		click(next(t, Tfrmaddkol.class).get(), R.id.delete);
		tap(t, GRID, 4); // Сок яблочный, with the client's leftover
		k = next(t, Tfrmaddkol.class).get();
		click(k, R.id.key1, R.id.key0);
		k.findViewById(R.id.ost).requestFocus();
		click(k, R.id.key4, R.id.addKol);
		t.findViewById(R.id.exit).performClick();
		doc.findViewById(R.id.save).performClick();
		assertEquals("1001:10.0,1002:1.0:100.0", one("select group_concat(telo_tcod||':'||telo_kolnal||case when telo_tcod='1002' then ':'||telo_cena else '' end) from (select * from zayavka_telo where countid=(select countid from nshap where doc_tipdoc=94) order by telo_tcod)"));

		main.findViewById(R.id.btnNew).performClick();
		doc = next(main, Tfrmnewdoc.class).get();
		pickClient(doc, 2); // last order 10, leftover then 4
		doc.findViewById(R.id.addProduct).performClick();
		t = next(doc, Tfrmtovar.class).get();
		tap(t, GRID, 4);
		k = next(t, Tfrmaddkol.class).get();
		k.findViewById(R.id.ost).requestFocus();
		// With the leftover field focused, typing 6 updates the recommendation shown for this
		// client.
		click(k, R.id.key6);
		assertEquals("Рек. заказ: 6", text(k, R.id.recomended));
	}

	@Test
	public void quantityEntryCountsBoxesAgainstStockInUnitsAndTakesFractionalMultiples() {
		Main main = start(FLAT);
		// A fractional multiple for 2001 checks that 0.6 is taken as a multiple of 0.2.
		Main.db.execSQL("UPDATE name2 SET kratnost=0.2 WHERE tcod='2001'");
		main.findViewById(R.id.btnNew).performClick();
		Tfrmnewdoc doc = next(main, Tfrmnewdoc.class).get();
		pickClient(doc, 2);
		doc.findViewById(R.id.addProduct).performClick();
		Tfrmtovar t = next(doc, Tfrmtovar.class).get();
		tap(t, GRID, 4); // Сок яблочный: box 12, stock 120
		Tfrmaddkol k = next(t, Tfrmaddkol.class).get();
		// 11 boxes of 12 make 132 units, over the stock of 120. 10 boxes make exactly 120 and are
		// stored as 120 units.
		click(k, R.id.checkBox1, R.id.keyC, R.id.key1, R.id.key1, R.id.addKol); // 132 pieces
		assertEquals("Недостаточно товара на остатке!", message());
		click(k, R.id.keyC, R.id.key1, R.id.key0, R.id.addKol);
		assertEquals("120", one("select tovar_kolnal from name2 where tcod='1001'"));

		tap(t, GRID, 1); // Гречка: multiple 0.2
		k = next(t, Tfrmaddkol.class).get();
		click(k, R.id.key0, R.id.keyTochka, R.id.key6, R.id.keyAdd);
		assertEquals(null, message());
		assertEquals("0.6", one("select tovar_kolnal from name2 where tcod='2001'"));
	}

	@Test
	public void discountsFollowClientPaymentTypeAndPriceList() {
		Main main = start();
		main.findViewById(R.id.btnNew).performClick();
		Tfrmnewdoc doc = next(main, Tfrmnewdoc.class).get();
		// Prices are rounded to three places and ordered by code, so they can be compared as one
		// string.
		String prices = "select group_concat(tcod||'='||round(tovar_cenaprod,3)) from (select * from name2 order by tcod)";
		pickClient(doc, 2); // ООО "Ромашка": list 2, own price for 2001
		assertEquals("1001=89.9,1002=115.0,1003=49.5,2001=70.0,2002=99.0", one(prices));
		((Spinner) doc.findViewById(R.id.vid_oplat)).setSelection(1); // 5% for cashless
		// idle lets the spinner's selection callback run. 5% off gives 89.9 to 85.405 and 115 to
		// 109.25, while the client's own price of 70.0 for 2001 is left unchanged.
		idle();
		assertEquals("1001=85.405,1002=109.25,1003=47.025,2001=70.0,2002=94.05", one(prices));
		((Spinner) doc.findViewById(R.id.SpinnerPrice)).setSelection(2);
		idle();
		assertEquals("1001=85.405,1002=88.35,1003=35.91,2001=70.0,2002=76.0", one(prices));
		pickClient(doc, 0); // ИП Иванов: list 2, no own prices
		// Switching to a client with no own prices keeps the cashless 5%: 1002 goes back to
		// 109.25, and 2001 becomes 87.4, which is 92 less 5%.
		assertEquals("1001=85.405,1002=109.25,1003=47.025,2001=87.4,2002=94.05", one(prices));
	}
}
