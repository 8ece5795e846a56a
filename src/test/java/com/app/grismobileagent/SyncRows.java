/*
 * Shared fixtures and screen steps for tests that need a populated database. start builds the main
 * screen, inserts every row of TABLES plus any extra tables, and then calls Main.InitDatabase. The
 * screen helpers find views, tap grid rows, pick a client, add an order line, and answer popup
 * menus and dialogs. Several helpers take the next started intent or the latest dialog, so they
 * must be called right after the step that opens it.
 */
package com.app.grismobileagent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Test data written the way TwebSyncProgress.SyncSetData applies a sync reply (rows as the server stand-in sends them), and screen steps. */
final class SyncRows {
	/**
	 * Each inner array begins with the "table (columns) VALUES" head, followed by one value tuple
	 * per row; apply inserts each tuple on its own. The gs_const rows turn on the custom limit and
	 * stock settings.
	 */
	static final String[][] TABLES = {
		{"name (countid,group_number,group_name,group_parent,isdel) VALUES",
			"(1,'1','Напитки','',0)", "(2,'11','Соки','1',0)", "(3,'12','Вода','1',0)", "(4,'2','Бакалея','',0)"},
		{"name2 (tcod,group_number,tovar_name,tovar_cena1,tovar_cena2,tovar_cena3,tovar_ost,isdel,tovar_kolnal,tovar_kolbeznal,tovar_klient_ost,"
			+ "tovar_klient_ost_last,tovar_massa,tovar_cenaprod,tovar_cenaprod_origin,tovar_vip,tovar_pack,cenaedit,textfild,brand_id,tovar_ean,prior,price_id,kratnost,tovar_unit,bgcolor,textcolor) VALUES",
			"('1001','11','Сок яблочный 1 л',95.5,110,90,156,0,0,0,0,0,1.05,95.5,95.5,0,12,0,'','1','4601234001014',0,0,0,'','','')",
			"('1002','11','Сок апельсиновый 1 л',99,115,93,48,0,0,0,0,0,1.05,99,99,0,12,1,'Новинка','1','4601234001021',0,0,0,'','FFFF99','000000')",
			"('1003','12','Вода минеральная 0,5 л',45,55,42,336,0,0,0,0,0,0.55,45,45,0,24,0,'','2','4601234002011',0,0,6,'','','')",
			"('2001','2','Гречка ядрица 900 г',78.4,92,75,60,0,0,0,0,0,0.9,78.4,78.4,0,10,0,'','3','4607654001016',0,0,0,'','','')",
			"('2002','2','Рис длиннозёрный 900 г',85,99,80,0,0,0,0,0,0,0.9,85,85,1,10,0,'','3','4607654001023',0,0,0,'','','')"},
		{"name2_ost (id,tcod,tovar_sklad,tovar_ost,isdel) VALUES",
			"(1,'1001','1',120,0)", "(2,'1001','2',36,0)", "(3,'1002','1',48,0)", "(4,'1003','1',240,0)", "(5,'1003','2',96,0)", "(6,'2001','1',60,0)"},
		{"sklad (countid,sklad_id,sklad_name) VALUES", "(1,'1','Основной склад')", "(2,'2','Склад №2')"},
		{"cenaname (countid,cena_name) VALUES", "(1,'Оптовая')", "(2,'Розничная')", "(3,'Дилерская')"},
		{"klient (countid,klient_name,klient_saldo,klient_limit,klient_cena,dark,klient_lock,hardlock,d1,d2,d3,d4,d5,d6,d7,isdel,klient_min_zayavka,by_route) VALUES",
			"('K001','ООО \"Ромашка\"',15000,50000,1,0,0,0,1,0,1,0,1,0,0,0,0,0)",
			"('K002','ИП Иванов И.И.',9900,10000,2,0,0,1,0,1,0,1,0,0,0,0,0,0)",
			"('K004','ООО \"Вектор\"',0,0,3,1,1,0,0,0,0,0,0,0,0,0,1000,0)"},
		{"skidka (tovar_tcod,group_number,klient_countid,tovar_cena,tovar_percent,isdel,tovar_prior,tovar_cena_id,brand_id,vid_oplat,kratnost) VALUES",
			"('1001','0','0',89.9,0,0,1,0,'','',0)", "('0','12','0',0,10,0,1,0,'','',0)", "('2001','0','K001',70,0,0,2,0,'','',0)",
			"('0','0','0',0,5,0,1,0,'','2',0)", "('1003','0','0',0,5,0,1,0,'','',12)"},
		{"vid_oplat (cod,`name`,isdel) VALUES", "('1','Наличные',0)", "('2','Безналичный расчёт',0)"},
		{"currencies (cod,`name`,rate,ismain,isdel) VALUES", "('RUB','руб.',1,1,0)"},
		{"dvijenie (klientid,ndoc,doc_date,doc_tip,prim,debet,kredit,saldo,isdel,currency) VALUES",
			"('K001','РН-101','01.03.2024','Реализация','',15000,0,15000,0,'RUB')"},
		{"spr_klienttovar (klientid,tcod,isdel) VALUES", "('K001','1002',0)"},
		{"name2_filter (bgcolor,textcolor,title,isdel) VALUES", "('FFFF99','000000','Новинка',0)"},
		{"name2_data (tcod,`key`,`value`,isdel) VALUES", "('1001','description','Сок прямого отжима, без сахара.',0)"},
		{"brand_names (countid,brand_name) VALUES", "('1','Солнечный сад')", "('2','Аква')"},
		{"gs_const (constname,valuechar) VALUES", "('custom-control_limit','1')", "('custom-control_stock','1')"},
	};
	/**
	 * ANKETA and ANKETA_VALUES are not in TABLES; tests pass them to start as extra tables when
	 * they need a questionnaire.
	 */
	static final String[] ANKETA = {"anketa_params (countid,klientid,param_name,param_defvalue,param_type) VALUES",
		"('1','0','Выкладка по планограмме','','L')", "('2','0','Тип торговой точки','','S')", "('3','0','Комментарий','нет','T')"};
	static final String[] ANKETA_VALUES = {"anketa_values (countid,value_id,param_value) VALUES", "('2','1','Магазин')", "('2','2','Павильон')"};

	/** Main started, then the sync rows applied to its database. */
	static Main start(String[]... extra) {
		// Both statics survive between tests in the same process, so they are reset before the
		// screen is built.
		Main.docSklad = ""; // statics the app keeps for the process: as on a fresh start
		Main.CenaPrice = 2;
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		for (String[] t : TABLES) apply(t);
		for (String[] t : extra) apply(t);
		// InitDatabase runs after all the inserts, including the extra tables.
		Main.InitDatabase(main, 1);
		return main;
	}

	static void apply(String[] table) {
		// The index starts at 1 so that the head is skipped, and the head is joined to each tuple
		// into one INSERT statement. A table given only its head inserts nothing.
		for (int i = 1; i < table.length; i++) Main.db.execSQL("INSERT INTO " + table[0] + " " + table[i]);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen `from` started last, created and shown. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	static String one(String sql, String... args) {
		try (Cursor c = Main.db.rawQuery(sql, args)) {
			// Returns null when the query yields no row; try-with-resources closes the cursor on
			// both paths.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	static void click(Activity a, int... ids) {
		for (int id : ids) a.findViewById(id).performClick();
	}

	/**
	 * The view is built fresh by the adapter with no view to reuse, so it is not the view on
	 * screen.
	 */
	static View row(Activity a, int grid, int position) {
		AdapterView<?> g = a.findViewById(grid);
		return g.getAdapter().getView(position, null, g);
	}

	/** A tap on a row of the screen's grid, as the user does it. */
	static void tap(Activity a, int grid, int position) {
		AdapterView<?> g = a.findViewById(grid);
		// Running 100 ms of the looper lets the grid lay out its children before one is looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the grid lays out its rows
		// Child indices count from the first visible row; for a row scrolled off screen the lookup
		// gives null, and the adapter-built row is clicked instead.
		View shown = g.getChildAt(position - g.getFirstVisiblePosition());
		g.performItemClick(shown != null ? shown : row(a, grid, position), position, g.getItemIdAtPosition(position));
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The message of the dialog shown last (null when none), which is then dismissed. */
	static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog exists or the latest one is no longer showing, so a second
		// call after a dismiss returns null.
		if (d == null || !d.isShowing()) return null;
		d.dismiss();
		// String.valueOf turns a missing message into the text "null".
		return String.valueOf(shadowOf(d).getMessage());
	}

	/** Client field -> Tfrmklient -> a row -> "select"; waits for the discounts the pick recalculates. */
	static void pickClient(Tfrmnewdoc doc, int position) {
		doc.findViewById(R.id.editKlient).performClick();
		Tfrmklient klient = next(doc, Tfrmklient.class).get();
		tap(klient, R.id.gridimages, position);
		klient.findViewById(R.id.addKlient).performClick();
		// Polls at most 500 times, 10 ms apart, idling the looper after each wait: about 5 s in
		// all. The loop ends once the add-product button is clickable, and it returns quietly on
		// timeout.
		for (int i = 0; i < 500 && !Tfrmnewdoc.addProductButton.isClickable(); i++) {
			LockSupport.parkNanos(10_000_000);
			idle();
		}
	}

	/** Products -> the grid rows at `rows` (groups, then the product) -> quantity keys -> "add". */
	static void addLine(Tfrmnewdoc doc, int[] rows, int... keys) {
		doc.findViewById(R.id.addProduct).performClick();
		Tfrmtovar tovar = next(doc, Tfrmtovar.class).get();
		// Rows are tapped in order, each on the grid as it stands after the previous tap: groups
		// first, then the product.
		for (int r : rows) tap(tovar, R.id.gridimages, r);
		Tfrmaddkol kol = next(tovar, Tfrmaddkol.class).get();
		click(kol, keys);
		click(kol, R.id.addKol);
		// Exit closes the product list and returns to the document.
		tovar.findViewById(R.id.exit).performClick();
	}

	/** The text of view `id` in every row of the screen's grid, joined with ",". */
	static String rows(Activity a, int grid, int id) {
		AdapterView<?> g = a.findViewById(grid);
		StringBuilder out = new StringBuilder();
		// Rows are joined with commas and no comma goes before the first one; an empty grid gives
		// "".
		for (int i = 0; i < g.getAdapter().getCount(); i++) out.append(i > 0 ? "," : "").append(text(row(a, grid, i), id));
		return out.toString();
	}

	/** Opens the popup menu of `button` and chooses the item titled `title`. */
	static void menu(Activity a, int button, String title) {
		a.findViewById(button).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < popup.getMenu().size(); i++) {
			MenuItem item = popup.getMenu().getItem(i);
			// Only a visible item with exactly this title is chosen, and the first such item wins.
			// Its listener is called directly, without going through the popup view.
			if (item.isVisible() && item.getTitle().toString().equals(title)) {
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
				return;
			}
		}
		// Reached only when no visible item has the title.
		throw new AssertionError("no menu item " + title);
	}

	/** Chooses item `index` of the list dialog shown last. */
	static void choose(int index) {
		// Clicks the item at the index in the latest alert dialog's list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
	}
}
