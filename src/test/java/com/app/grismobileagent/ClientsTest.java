/*
 * Robolectric tests that start Main, load clients, extra info lines, movements and plans into
 * Main.db as raw INSERTs, and then drive the client screens by clicks. They cover the list with
 * its filters and search, picking a client into other screens, the details screen and the
 * movements screen. The helper next chains the screens: it reads the intent the current activity
 * started and builds the named activity from it. The helper idle advances the main looper so
 * posted work and dialogs settle. Main.db is shared, so rows inserted or updated earlier in a test
 * are seen by the screens opened after them.
 */
package com.app.grismobileagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.grismobileagent.gps.LocationUpdatesService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J21-J23: the client list, its details and movements, with clients written as a sync writes them. */
@RunWith(RobolectricTestRunner.class)
public class ClientsTest {

	Main main;

	/**
	 * Runs before each test. Main must be set up first, because rows writes through Main.db.
	 */
	@Before
	public void syncClients() {
		main = Robolectric.buildActivity(Main.class).setup().get();
		// rows as TwebSyncProgress.SyncSetData applies the server's answer: "INSERT INTO t (cols) VALUES" + one "(row)" a line
		rows("currencies (cod,`name`,rate,ismain,isdel)", "('USD','USD','92.5',0,0)", "('RUB','руб.','1',1,0)");
		// The columns d1 to d7 drive the weekday filter: K001 has d1, d3 and d5, K002 has d2 and
		// d4, and K003 has d5. K003 has klient_lock 1 and K002 has hardlock 1.
		rows("klient (countid,klient_name,klient_saldo,klient_limit,klient_cena,dark,klient_lock,hardlock,d1,d2,d3,d4,d5,d6,d7,isdel,klient_min_zayavka,by_route)",
				"('K001','ООО \"Ромашка\"',5000,50000,1,0,0,0,1,0,1,0,1,0,0,0,0,0)",
				"('K002','ИП Иванов И.И.',8000,10000,2,0,0,1,0,1,0,1,0,0,0,0,0,0)",
				"('K003','Магазин \"Берёзка\"',0,20000,1,0,1,0,0,0,0,0,1,0,0,0,0,0)");
		// K001 has a full address, two phones in one value and usable coordinates. K002 has an
		// empty phone and a single number as coordinates. K003 has no lines at all.
		rows("spr_dopinfo (spr_id,countid,param_id,param_name,param_value,is_visible,isdel)",
				"(1,'K001',1,'Адрес','г. Москва, ул. Ленина, д. 1',1,0)",
				"(2,'K001',2,'Телефон','+74951234567, 8(926)5550102',1,0)",
				"(3,'K001',3,'Координаты','55.7558,37.6173',1,0)",
				"(4,'K002',1,'Адрес','г. Химки, ул. Мира, д. 5',1,0)",
				"(5,'K002',2,'Телефон','',1,0)",
				"(6,'K002',3,'Координаты','55.89',1,0)");
		// Two RUB rows and one USD row for K001, so the movements screen has two currencies to
		// switch between.
		rows("dvijenie (klientid,ndoc,doc_date,doc_tip,prim,debet,kredit,saldo,isdel,currency)",
				"('K001','РН-101','01.03.2024','Реализация','Отгрузка',15000,0,15000,0,'RUB')",
				"('K001','ПКО-55','05.03.2024','Оплата','Наличные',0,10000,5000,0,'RUB')",
				"('K001','РН-102','10.03.2024','Реализация','Экспорт',200,0,200,0,'USD')");
		rows("klient_plan (klientid,title,`plan`,fact,saldo,prim,isdel)",
				"('K001','Продажи, руб.','100000','35000','65000','План на месяц',0)",
				"('K001','Соки, шт.','500','120','380','',0)");
	}

	/**
	 * Each value becomes its own INSERT statement with the same column list.
	 */
	static void rows(String head, String... values) {
		for (String v : values)
			Main.db.execSQL("INSERT INTO " + head + " VALUES " + v);
	}

	static void idle() {
		// 50 ms of looper time lets posted runnables and delayed UI updates run before the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Opens the next screen the activity started, checking its class. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		// Each call consumes one started intent from the activity's queue, and the assertion fails
		// when a different screen was started.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		T a = Robolectric.buildActivity(screen, i).setup().get();
		idle();
		return a;
	}

	Tfrmklient clients() {
		main.findViewById(R.id.klientbutton).performClick();
		return next(main, Tfrmklient.class);
	}

	static GridView grid(Activity a) {
		return (GridView) a.findViewById(R.id.gridimages);
	}

	/** The names the list shows, in order. */
	static String shown(Activity a) {
		GridView g = grid(a);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < g.getAdapter().getCount(); i++) {
			View row = g.getAdapter().getView(i, null, g);
			// Each row is built fresh through the adapter, so the result reflects the adapter's
			// data rather than the children already laid out.
			sb.append(sb.length() == 0 ? "" : "|").append(((TextView) row.findViewById(R.id.text1)).getText());
		}
		return sb.toString();
	}

	static void tapRow(Activity a, int position) {
		// The first idle lets the grid lay out its children, which getChildAt needs.
		idle();
		GridView g = grid(a);
		g.performItemClick(g.getChildAt(position), position, g.getAdapter().getItemId(position));
		idle();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	// J21: the list, the tapped row is the one the buttons act on; a geotag stores the fix and the screen goes on working
	@Test
	public void listTapAndGeotag() {
		Tfrmklient k = clients();
		// The order is alphabetical by name rather than by code: K002, K003, K001.
		assertEquals("ИП Иванов И.И.|Магазин \"Берёзка\"|ООО \"Ромашка\"", shown(k));
		// a locked client's row is tinted
		assertEquals(0x33FF0000, ((ColorDrawable) grid(k).getChildAt(1).getBackground()).getColor());
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) grid(k).getChildAt(0).getBackground()).getColor());
		// After row 1 is tapped, the movements button opens that client, K003.
		tapRow(k, 1);
		click(k, R.id.dvij);
		Intent dvij = shadowOf(k).getNextStartedActivity();
		assertEquals("K003", dvij.getStringExtra("countid"));
		assertEquals("Магазин \"Берёзка\"", dvij.getStringExtra("klient_name"));

		click(k, R.id.location);
		Intent service;
		// Other services may start before the location service, so started services are skipped
		// until it appears.
		do service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!service.getComponent().getClassName().equals(LocationUpdatesService.class.getName()));
		Robolectric.buildService(LocationUpdatesService.class, service).create().startCommand(0, 1);
		LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(55.1);
		fix.setLongitude(37.2);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The simulated fix reaches the running service. The geotag is then stored in info_table2
		// under a key that names the database and the client.
		shadowOf(lm).simulateLocation(fix);
		idle();
		assertEquals("Местоположение Магазин \"Берёзка\" определенно и зафиксировано", ShadowToast.getTextOfLatestToast());
		Cursor c = Main.db.rawQuery("select lat,lon from info_table2 where info_text=?", new String[] {"db|1,kklient|K003"});
		assertTrue(c.moveToFirst());
		assertEquals("55.1,37.2", c.getString(0) + "," + c.getString(1));
		c.close();

		// the screen's own database stays open: a filter queries it again
		click(k, R.id.marsh);
		// Item 0 of the day dialog lists all three clients, which also shows the screen can still
		// query after the geotag.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(3, grid(k).getAdapter().getCount());
	}

	// J21 filters: weekday (kept in gs_const) and route
	@Test
	public void dayAndRouteFilters() {
		Tfrmklient k = clients();
		assertEquals(View.VISIBLE, k.findViewById(R.id.marsh).getVisibility());
		assertEquals(View.GONE, k.findViewById(R.id.byRoute).getVisibility());
		click(k, R.id.marsh);
		// Item 5 picks Friday: the title, the d5 clients K003 and K001, and KlientDay "5" all
		// follow from it. Item 4 then leaves only K002, the single client with d4.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		assertEquals("Справочник клиентов [Пятница]", ((TextView) k.findViewById(R.id.textView1)).getText().toString());
		assertEquals("Магазин \"Берёзка\"|ООО \"Ромашка\"", shown(k));
		assertEquals("5", Main.GetConst("KlientDay"));
		click(k, R.id.marsh);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		assertEquals("ИП Иванов И.И.", shown(k));

		// With by_route set on some clients, a freshly opened list hides the day button and shows
		// the route button, and lists all three clients until that button is pressed.
		Main.db.execSQL("UPDATE klient SET by_route=1 WHERE countid IN ('K001','K002')");
		k = clients();
		assertEquals(View.GONE, k.findViewById(R.id.marsh).getVisibility());
		assertEquals(View.VISIBLE, k.findViewById(R.id.byRoute).getVisibility());
		assertEquals(3, grid(k).getAdapter().getCount());
		click(k, R.id.byRoute);
		assertEquals("Справочник клиентов по маршруту", ((TextView) k.findViewById(R.id.textView1)).getText().toString());
		assertEquals("ИП Иванов И.И.|ООО \"Ромашка\"", shown(k));
		// Pressing it shows only the by_route clients and stores ByRoute as "1".
		assertEquals("1", Main.GetConst("ByRoute"));
	}

	// J21 search: the system search hands the query to the open list, or to a fresh instance; short queries are refused
	@Test
	public void searchThroughSystemSearch() {
		Tfrmklient k = clients();
		click(k, R.id.search);
		Intent search = new Intent(Intent.ACTION_SEARCH).setClass(k, Tfrmklient.class).putExtra(SearchManager.QUERY, "ром");
		// An instance that is already open receives the search through newIntent, and the
		// lowercase query still finds "Ромашка".
		ActivityController<Tfrmklient> open = Robolectric.buildActivity(Tfrmklient.class, new Intent(main, Tfrmklient.class)).setup();
		open.newIntent(search);
		assertEquals("ООО \"Ромашка\"", shown(open.get()));
		tapRow(open.get(), 0);
		click(open.get(), R.id.userinfo);
		assertEquals("K001", shadowOf(open.get()).getNextStartedActivity().getStringExtra("countid"));

		search.putExtra(SearchManager.QUERY, "ива");
		// A search intent can also create the screen, which then filters on start.
		Tfrmklient fresh = Robolectric.buildActivity(Tfrmklient.class, search).setup().get();
		assertEquals("ИП Иванов И.И.", shown(fresh));

		// A one-letter query only shows a message and leaves the previous result, one row, in
		// place.
		open.newIntent(search.putExtra(SearchManager.QUERY, "и"));
		idle();
		assertEquals("Запрос должен быть более 2 знаков", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(1, grid(open.get()).getAdapter().getCount());
	}

	// J21: picking a client into a document, a task and the settings
	@Test
	public void pickIntoDocumentTaskAndSettings() {
		click(main, R.id.btnNew);
		Tfrmnewdoc doc = next(main, Tfrmnewdoc.class);
		click(doc, R.id.editKlient);
		Tfrmklient k = next(doc, Tfrmklient.class);
		// Opened from a document, the list shows the add button. Tapping row 2 and pressing it
		// returns K001 and ends the list.
		assertEquals(View.VISIBLE, k.findViewById(R.id.addKlient).getVisibility());
		tapRow(k, 2);
		click(k, R.id.addKlient);
		assertTrue(k.isFinishing());
		assertEquals("ООО \"Ромашка\"", ((TextView) doc.findViewById(R.id.editKlient)).getText().toString());
		// The document's info text carries the client's phone line exactly as it is stored.
		assertTrue(((TextView) doc.findViewById(R.id.klientInfo)).getText().toString().contains("Телефон: +74951234567, 8(926)5550102"));

		Main.db.execSQL("INSERT INTO `task` (task_id,multiple,title) VALUES ('T1',1,'Визит')");
		// The task row is inserted before the screen is built, and the client field is then found
		// by its hint text.
		TfrmTask.setTask(Task.addTask(1, Main.db));
		TfrmTask task = Robolectric.buildActivity(TfrmTask.class).setup().get();
		TextView field = find(task.getWindow().getDecorView(), "Выберите клиента");
		field.performClick();
		k = next(task, Tfrmklient.class);
		tapRow(k, 0);
		click(k, R.id.addKlient);
		assertEquals("ИП Иванов И.И.", field.getText().toString());

		click(main, R.id.settings);
		Tfrmsettings settings = next(main, Tfrmsettings.class);
		click(settings, R.id.etDefaultKlient);
		k = next(settings, Tfrmklient.class);
		tapRow(k, 1);
		click(k, R.id.addKlient);
		assertEquals("Магазин \"Берёзка\"", ((TextView) settings.findViewById(R.id.etDefaultKlient)).getText().toString());
	}

	static TextView find(View v, String hint) {
		// Searches the view tree depth-first. The first TextView whose hint equals the text is
		// returned, or null if none matches.
		if (v instanceof TextView && hint.equals(String.valueOf(((TextView) v).getHint()))) return (TextView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				TextView t = find(((android.view.ViewGroup) v).getChildAt(i), hint);
				if (t != null) return t;
			}
		return null;
	}

	Tfrmklient_dopinfo details(int row) {
		Tfrmklient k = clients();
		tapRow(k, row);
		click(k, R.id.userinfo);
		return next(k, Tfrmklient_dopinfo.class);
	}

	// J22: info lines, call, map, share and copy of chosen lines, the sales plan
	@Test
	public void detailsCallMapShareCopyPlan() {
		Tfrmklient_dopinfo d = details(2);
		// The name and code come first, then the three info lines of K001.
		assertEquals("Наименование|Код|Адрес|Телефон|Координаты", shown(d));

		click(d, R.id.call);
		LinearLayout phones = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.LayoutPhones);
		// The phone value holds two numbers separated by a comma, and each one becomes a row. The
		// second dials with the parentheses removed: 8(926)5550102 becomes tel:89265550102.
		assertEquals(2, phones.getChildCount());
		assertEquals("+74951234567", ((TextView) phones.getChildAt(0)).getText().toString());
		phones.getChildAt(1).performClick();
		Intent dial = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:89265550102", dial.getDataString());

		ComponentName maps = new ComponentName("com.google.android.apps.maps", "Maps");
		IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
		geo.addCategory(Intent.CATEGORY_DEFAULT);
		geo.addDataScheme("geo");
		// An activity that handles geo: links is registered so the map intent can resolve. The
		// coordinates go into the query with the comma encoded as %2C.
		shadowOf(d.getPackageManager()).addActivityIfNotPresent(maps);
		shadowOf(d.getPackageManager()).addIntentFilterForActivity(maps, geo);
		click(d, R.id.location);
		assertEquals("geo:0,0?q=55.7558%2C37.6173", shadowOf(d).getNextStartedActivity().getDataString());

		GridView g = grid(d);
		// A long press on row 0 opens the selection bar and selects that row. Ticking row 2's box
		// adds the address, so the shared text holds both lines joined by a newline.
		g.getOnItemLongClickListener().onItemLongClick(g, g.getChildAt(0), 0, -2);
		idle();
		assertEquals(View.VISIBLE, d.findViewById(R.id.rlAction).getVisibility());
		((CheckBox) g.getChildAt(2).findViewById(R.id.checkbox)).performClick();
		click(d, R.id.btnShare);
		Intent chooser = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Информация о клиенте", chooser.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("Наименование: ООО \"Ромашка\"\nАдрес: г. Москва, ул. Ленина, д. 1",
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		// Sharing closes the selection bar. The next long press, on row 1, starts a fresh
		// selection, so only the code line is copied.
		assertEquals(View.GONE, d.findViewById(R.id.rlAction).getVisibility());

		g.getOnItemLongClickListener().onItemLongClick(g, g.getChildAt(1), 1, -1);
		click(d, R.id.btnCopy);
		ClipboardManager clip = d.getSystemService(ClipboardManager.class);
		assertEquals("Код: K001", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Скопировано в буфер обмена", ShadowToast.getTextOfLatestToast());

		click(d, R.id.plan);
		// The plan dialog is titled with the client's name and lists K001's two plan rows.
		Dialog plan = ShadowDialog.getLatestDialog();
		assertEquals("ООО \"Ромашка\"", ((TextView) plan.findViewById(R.id.klient_name)).getText().toString());
		assertEquals(2, ((GridView) plan.findViewById(R.id.gridimages)).getAdapter().getCount());
	}

	// J22 error paths: no phone line, no usable coordinates line, no plan rows
	@Test
	public void detailsWithoutPhoneCoordinatesOrPlan() {
		Tfrmklient_dopinfo d = details(0);
		// Row 0 is K002: its empty phone hides the call button. Its one-number coordinates still
		// leave the location button, which then uses the address line.
		assertEquals(View.GONE, d.findViewById(R.id.call).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.location).getVisibility());
		assertEquals("г. Химки, ул. Мира, д. 5", Tfrmklient_dopinfo.locationLine);
		assertEquals(View.GONE, d.findViewById(R.id.plan).getVisibility());
		// Without plan rows, the plan button is hidden and the dialog factory returns null.
		assertNull(KlientPlanDialog.createInstance(Main.db, "K002", "ИП Иванов И.И."));

		// Row 1 is K003, which has no info lines, so both buttons are hidden.
		d = details(1);
		assertEquals(View.GONE, d.findViewById(R.id.call).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.location).getVisibility());
	}

	// J23: movements by currency (main one first); from a payment order a row hands its number and sum back
	@Test
	public void movementsByCurrencyAndPickForPaymentOrder() {
		Tfrmklient k = clients();
		tapRow(k, 2);
		click(k, R.id.dvij);
		Tfrmklient_dvij m = next(k, Tfrmklient_dvij.class);
		// The main currency (ismain 1) is shown first: RUB, with its two rows and totals of 15000,
		// 10000 and 5000.
		assertEquals("руб.", ((TextView) m.findViewById(R.id.tvCurrency)).getText().toString());
		assertEquals("15000.0 10000.0 5000.0", totals(m));
		assertEquals(2, grid(m).getAdapter().getCount());
		click(m, R.id.tvCurrency);
		// Item 1 of the currency chooser is USD, which leaves the single USD row.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("USD", ((TextView) m.findViewById(R.id.tvCurrency)).getText().toString());
		assertEquals("200.0 0.0 200.0", totals(m));
		assertEquals(1, grid(m).getAdapter().getCount());

		click(main, R.id.btnNew);
		Tfrmnewdoc doc = next(main, Tfrmnewdoc.class);
		((android.widget.Spinner) doc.findViewById(R.id.spinner1)).setSelection(1);
		idle();
		click(doc, R.id.EditPPO);
		assertEquals("Сначала необходимо указать клиента", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		click(doc, R.id.editKlient);
		k = next(doc, Tfrmklient.class);
		tapRow(k, 2);
		click(k, R.id.addKlient);
		click(doc, R.id.EditPPO);
		m = next(doc, Tfrmklient_dvij.class);
		// Tapping a movement ends the screen and writes its number and debet into the order:
		// РН-101 and 15000.
		tapRow(m, 0);
		assertTrue(m.isFinishing());
		assertEquals("РН-101", ((TextView) doc.findViewById(R.id.EditPPO)).getText().toString());
		assertEquals("15000", ((TextView) doc.findViewById(R.id.editSumma)).getText().toString());
	}

	static String totals(Activity m) {
		// Joins the debet, credit and balance totals with spaces, so each currency needs only one
		// assertion.
		return ((TextView) m.findViewById(R.id.summa_debet)).getText() + " " + ((TextView) m.findViewById(R.id.summa_kredit)).getText()
				+ " " + ((TextView) m.findViewById(R.id.summa_saldo)).getText();
	}
}
