/*
 * Builds, edits or copies one client document (order 94, payment 7, return 12 or check-in 44) and
 * saves it as an nshap header with zayavka_telo lines. The name2 product table is the shared
 * working set: loading a document or client fills its quantity, unit and remains columns, and
 * setSkidka rewrites prices there. getSumma and setSumma total quantity times price, and saving
 * copies rows with a positive quantity into zayavka_telo and then zeroes them. Static fields and
 * views carry the current client, type and payment method to the static pricing and display
 * methods. onCreate opens the database and builds every spinner before any document or client is
 * loaded.
 */
package com.app.grismobileagent;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.app.grismobileagent.gps.LocationReceiver;
import com.app.grismobileagent.gps.OnLocationReceiveListener;
import com.app.grismobileagent.gps.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Tfrmnewdoc extends Activity{
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there.
	 * The worker threads started after a client is chosen send an empty message when their
	 * setSkidka pass ends. The message makes the add-product button clickable again and restores
	 * its normal icon.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			addProductButton.setClickable(true);
            addProductButton.setCompoundDrawablesWithIntrinsicBounds( 0 , R.drawable.addproduct , 0 , 0); 
			
		}
	};
	
	/**
	 * Checkbox inside the IsNalog row, shown only when the client's dark value is 1 or 2. On save
	 * a checked box stores 2, an unchecked visible box stores 1 and a hidden row stores 0.
	 */
	public static CheckBox cIsNalog;
	private static TableRow IsNalog;
	
    /**
     * Static so that static methods such as setEditKlient and setSumma can reach the views; each
     * onCreate overwrites them with the newest instance's views.
     */
    static Button addProductButton;
    /**
     * Opened in onCreate and shared by every static pricing and totals method, including the
     * setSkidka passes run on worker threads.
     */
    private static SQLiteDatabase db;
    static Button saveButton;
    private Cursor row;
    private Cursor skidkarow;
    private Button viewDocButton;
    private Button anketaButton;
    private static EditText klientText;
    private static EditText ppoText;
    private static TextView klientTextInfo;
    private TextView PPO_text;
    private TableRow KlientInfo;
    private TableRow MoreField;
    private TableRow MoreField2Row;
    private CheckBox cMoreField;
    private CheckBox cMoreField2;
    private TextView EditMoreFieldLabel;
    private EditText EditMoreFieldText;
    private static EditText poSumma ;
    private static TextView SummaText;
    private static TextView VidOpText;
    private EditText mDateDisplay;
    private Spinner docList;

    public static Spinner priceList = null;
    public static Spinner skladList = null;
    private static TextView SkladName;
    private static TextView SummaTextSklad;
    private static CheckBox TypeOp;
    /**
     * Code of the chosen client; the empty string means none is chosen. The add-product button and
     * setDefaultClient test for that, and the client pricing rules filter skidka by this code.
     */
    public static String KlientCountID = "";
    public static String KlientName = "";
    /**
     * Credit limit and current debt of the client; the save check refuses an order when debt plus
     * document sum exceeds a positive limit.
     */
    public static Double KlientLimit = 0.0;
    public static Double KlientSaldo = 0.0;
    /**
     * Lock flags read from the klient table: lock alone only warns, while lock together with hard
     * lock refuses the client for orders.
     */
    public static int KlientHardLock = 0; 
    public static int KlientLock = 0; 
    /**
     * Code from mVidOpCodes for the selected payment method; the payment-method discount queries
     * filter skidka.vid_oplat by this value.
     */
    public static String DocVidOplat = "";
    public static String Prim = "";
    /**
     * Questionnaire answers as lines of the form param_id|param_value, each ending in a newline.
     * Filled when an order is edited and parsed into anketa_telo on save.
     */
    public static String params = "";
	private int mYear;
	private int mMonth;
	private int mDay;
	/**
	 * Current document type code, set from the type spinner position (0 gives 94, 1 gives 7, 2
	 * gives 12, 3 gives 44) or from the loaded document. 99 and 100 are the linked remains and
	 * questionnaire headers of an order.
	 */
	public static int DocType = 94; 
	static final int  DATE_DIALOG_ID = 0;
	/**
	 * Reset to "0" in onCreate. While it is "0" and BlockEditPO is "1", saving a payment opens the
	 * apply-payment screen instead of writing.
	 */
	public static String ApplyPay = "0";
	/**
	 * While 0, saving an order is refused if any anketa_params row exists.
	 */
	public static int SavedAnketa = 0;
	private TableRow rowSumma;
	private TableRow rowDataVizita;
	private TableRow rowPPO;
	private TableRow rowInputSumma;
	private TableRow rowPrices;
	private View tableRow7_1 = null;
	
	/**
	 * Warehouse code to name map, filled only when per-warehouse totals are on; setSumma falls
	 * back to a numbered label for codes missing here.
	 */
	public static HashMap<String, String> SkladNames = new HashMap<String, String>();
	
	/**
	 * Row count of a LIMIT 1 query, so it is 0 or 1; it decides whether the questionnaire button
	 * shows for orders.
	 */
	private int anketa_params = 0;
	public String Sql = "";
    /**
     * Id of the document passed as the editid extra, or null for a new document. Together with
     * copy_doc it decides between editing in place and inserting a copy.
     */
    private String fdoc_id = null;
    /**
     * Price type codes in the same order as price_names and the price spinner positions, so a
     * spinner position maps straight to a code.
     */
    public static Integer[] price_codes;
    public String[] price_names;
    private String[] sklad_codes;
    /**
     * Ids of the questionnaire and remains headers linked to an edited order; 0 when there are
     * none.
     */
    private Integer adoc_id = 0;
    private Integer odoc_id = 0;
    /**
     * Fallback payment method names and codes, kept index-aligned; initPaymentMethods replaces
     * both when the vid_oplat table has rows.
     */
    private String[] mVidOp = {"Наличный расчет", "Безналичный расчет", "Кредит", "Чек"};
    private String[] mVidOpCodes = {"0", "1", "2", "3"};
    private int doc_typecena;
    /**
     * True between onCreate and onDestroy of the latest instance.
     */
    public static boolean isCreated = false;
    
	
	
	/**
	 * Decides whether the client may be used, and every type other than order passes. Hard lock
	 * plus lock shows a blocking message and returns false. Lock alone shows a toast and returns
	 * true, so callers only need to act on false.
	 */
	public static boolean checkClientLock(Context context, String KlientName){
		
		if (DocType != 94) {
			return true;
		}
		
		if (KlientHardLock == 1 && KlientLock == 1) {
			ShowMessage("Невозможно выбить на клиента '" + KlientName + "', т.к. он заблокирован!", context);
			return false;			
		} else if (KlientHardLock != 1 && KlientLock == 1) {
			Toast.makeText(context, "Внимание клиент '" + KlientName + "' заблокирован!", Toast.LENGTH_LONG).show();
		}
		
		return true;		
	}
	
	/**
	 * Recomputes the totals and warns when the shown sum differs from an earlier non-empty value,
	 * meaning prices moved after repricing. Any Throwable from the query or the views is
	 * swallowed.
	 */
	private static void refreshTotals(Context context) {
		try {
			if (setSumma()) {
				ShowMessage("Внимание! Изменились цены!", context);
			}
		} catch (Throwable e) {
			
		}
	}
	
	/**
	 * Skips the check when the client field is disabled, as it is for an edited document, or when
	 * no client is chosen; otherwise delegates to the static check.
	 */
	public boolean checkClientLock() {
		if (!klientText.isEnabled()) return true;
		if (KlientCountID == null) return true;
		if (KlientCountID.trim().equals("")) return true;
		
		return checkClientLock(this, KlientName);		
	}
	
	/**
	 * Called when switching to an order finds the current client blocked. Clears the cached limits
	 * and locks and empties the client field, which also sets KlientCountID to empty.
	 */
	private void resetClient() {
		KlientLock = 0;
    	KlientHardLock = 0; 
    	KlientLimit = 0.0; 
    	KlientSaldo = 0.0;
        
        Tfrmnewdoc.setEditKlient("", "");
	}
	
	/**
	 * Reads the intent data URI: a clientId query value loads that client through
	 * initKlientOnCreate. docType picks the type spinner position after lower-casing: payment
	 * gives 1, return gives 2, anything else gives 0. The type spinner must already have its
	 * adapter.
	 */
	private void initIntent() {
		Intent intent = getIntent();
		if (intent == null) return;
		
		Uri data = intent.getData();
		if (data == null) return;
		
		String clientId = data.getQueryParameter("clientId");
		if (clientId != null && !clientId.equals("")) {
			
			// The clientId is a bound parameter, so its text is never spliced into the SQL.
			Cursor cursor = db.rawQuery("SELECT * FROM klient WHERE countid = ?", new String[] {clientId});
			if (cursor != null) {
				if (cursor.moveToNext()) {
					initKlientOnCreate(cursor);
				}
				cursor.close();
			}			
		}
		
		String docTypeString = data.getQueryParameter("docType");
		if (docTypeString != null) {
			docTypeString = docTypeString.toLowerCase();
			
			if (docTypeString.equals("payment")) {
				docList.setSelection(1);
			} else if (docTypeString.equals("return")) {
				docList.setSelection(2);
			} else {
				docList.setSelection(0);
			}
			
		}
	}
	
	/**
	 * Switches to another database when the URI carries a positive databeseId. A missing or
	 * non-numeric value makes parseInt throw, and the catch keeps the current database. Runs
	 * before DbOpenHelper opens db in onCreate.
	 */
	private void initDatabase() {
		Intent intent = getIntent();
		if (intent == null) return;
		
		Uri data = intent.getData();
		if (data == null) return;
		
		try {
			String databeseId = data.getQueryParameter("databeseId");
			int dbid = Integer.parseInt(databeseId);
			if (dbid > 0) {
				Main.InitDatabase(this, dbid);
			}
		} catch (Exception ex) {
			
		}
	}
	
	
	/**
	 * Loads payment methods from vid_oplat. getPosition serves as the array index, so entries
	 * follow row order, and an empty table keeps the built-in four.
	 */
	private void initPaymentMethods() {
		Cursor c = db.rawQuery("SELECT cod, name FROM vid_oplat", null);
		if (c == null) return;
		if (c.getCount() > 0) {
			mVidOpCodes = new String[c.getCount()];
			mVidOp = new String[c.getCount()];
			while (c.moveToNext()) {
				mVidOpCodes[c.getPosition()] = c.getString(0);
				mVidOp[c.getPosition()] = c.getString(1);
			}
		}
		c.close();
	}
	
	/**
	 * Applies one klient row: caches lock, limit and debt, refuses a hard-locked client, and sets
	 * the client field and price type. Shows debt plus extra info, marks last-order quantities and
	 * last remains in name2, and reprices on a worker thread.
	 */
	private void initKlientOnCreate(Cursor c) {
		

    	KlientLock = c.getInt(c.getColumnIndex("klient_lock")); 
    	KlientHardLock = c.getInt(c.getColumnIndex("hardlock")); 
        KlientLimit = c.getDouble(c.getColumnIndex("klient_limit")); 
        KlientSaldo = c.getDouble(c.getColumnIndex("klient_saldo"));
        // A hard-locked client stops here, after the lock, limit and debt fields have already been
        // overwritten.
        if (KlientHardLock == 1 && KlientLock == 1) {
        	ShowMessage("Не возможно выбить на клиента '" + c.getString(c.getColumnIndex("klient_name")) + "', т.к. он заблокирован!");
        	return;
        } else if (KlientHardLock != 1 && KlientLock == 1) {
        	Toast.makeText(getApplicationContext(), "Внимание клиент '" + c.getString(c.getColumnIndex("klient_name")) + "' заблокирован!", Toast.LENGTH_LONG).show();
        }
        Tfrmnewdoc.setEditKlient(c.getString(c.getColumnIndex("klient_name")), c.getString(c.getColumnIndex("countid")));
        Main.CenaPrice = c.getInt(c.getColumnIndex("klient_cena"));
        // Price types above 30 or at most 1 fall back to 2: 0 or 31 become 2, while 5 is kept. The
        // pricing SQL builds the column name tovar_cena<N> from this value.
        if (Main.CenaPrice>30 || Main.CenaPrice<=1) {
        	Main.CenaPrice = 2;
        }
        
        // Selects only spinner entries that exist; a code found in price_codes at an index beyond
        // the adapter count produces a warning instead.
        int countPrices = priceList.getCount();
        for(int i=0; i<price_codes.length; i++) {
        	if (price_codes[i] == Main.CenaPrice) {
        		if (i < countPrices) priceList.setSelection(i); else ShowMessage("Отсутствует некоторые цены");
        	}
        }
        	
        
        String darkClient = c.getString(c.getColumnIndex("dark"));
		setSumma();
		String clientInfo = "Дебиторская задолженность: " + c.getString(c.getColumnIndex("klient_saldo"))+" "+Main.Currency;

		// show client additional info
		Cursor clientRow = db.rawQuery("select param_name,param_value from spr_dopinfo where countid=?", new String[] {c.getString(c.getColumnIndex("countid"))});
		// Appends each extra info entry whose value is non-empty as a new "name: value" line under
		// the debt line.
		for(int i=0; i< clientRow.getCount(); i++) { 
			clientRow.moveToNext();
			String dopInfoName = clientRow.getString(clientRow.getColumnIndex("param_name"));
			String dopInfoValue = clientRow.getString(clientRow.getColumnIndex("param_value"));
			if (!dopInfoValue.equals("")) {
				clientInfo += "\n" + dopInfoName+": "+ dopInfoValue;
			}
		}
		clientRow.close();
		
		Tfrmnewdoc.setKlientInfo(clientInfo, darkClient);
		// end show client additional info
		
/* информация в новом документе
 * 1. количество из последней заявки клиента
 * 2. остаток клиента из последнего документа остатков
 */
		//1. колонка tovar_kolbeznal (количество из последней заявки)
		db.execSQL("UPDATE name2 SET tovar_kolbeznal=0 WHERE tovar_kolbeznal<>0 OR tovar_kolbeznal=''");
		// Ascending doc_date followed by moveToLast picks the client's latest non-deleted order.
		String sql = "select countid from nshap where doc_kklient=? AND doc_tipdoc=94 AND doc_del=0 ORDER BY doc_date";
		Cursor docRow = db.rawQuery(sql, new String[] {c.getString(c.getColumnIndex("countid"))});
		if (docRow.getCount() != 0)
		{
			docRow.moveToLast();

			String id = docRow.getString(0);
			docRow.close();
			// The id comes from the countid column and is concatenated into the query.
			docRow = db.rawQuery("select telo_tcod,telo_kolnal,telo_cena,telo_unit FROM zayavka_telo WHERE  countid="+id, null);
			// One transaction for the per-product updates, so they commit together.
			db.beginTransaction();
			while (docRow.moveToNext()) {
				// Copies each line's quantity and unit from that order onto the matching product
				// in name2.
				sql = "UPDATE name2 SET tovar_kolbeznal="+String.valueOf(docRow.getDouble(1))+", tovar_unit='" + docRow.getString(3) +"' WHERE tcod='"+docRow.getString(0)+"'";
				db.execSQL(sql);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}		
		//2. колонка tovar_klient_ost_last (остаток клиента из последнего документа остатков)
		db.execSQL("UPDATE name2 SET tovar_klient_ost_last=0 WHERE tovar_klient_ost_last<>0 OR tovar_klient_ost_last=''");
		// Same latest-document lookup for remains documents (type 99), which feed
		// tovar_klient_ost_last.
		sql = "select countid from nshap where doc_kklient=? AND doc_tipdoc=99 AND doc_del=0 ORDER BY doc_date";
		docRow.close();
		docRow = db.rawQuery(sql, new String[] {c.getString(c.getColumnIndex("countid"))});
		if (docRow.getCount() != 0)
		{
			docRow.moveToLast();
			String id = docRow.getString(0);
			docRow.close();
			docRow = db.rawQuery("select telo_tcod,telo_kolnal,telo_cena FROM zayavka_telo WHERE  countid="+id, null);
			db.beginTransaction();
			while (docRow.moveToNext()) {
				sql = "UPDATE name2 SET tovar_klient_ost_last="+String.valueOf(docRow.getDouble(1))+" WHERE tcod='"+docRow.getString(0)+"'";
				db.execSQL(sql);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		docRow.close();
		// Unclickable until the handler message arrives, so the product screen is not opened while
		// prices are still being rewritten.
		addProductButton.setClickable(false);
		// setSkidka runs off the main thread against the shared static db; the handler message
		// then restores the button on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				setSkidka();
				handler.sendEmptyMessage(0);
			}
		}).start();						
	}
	
	/**
	 * setEditKlient raises showKlientPlanDialog whenever the client code changes, so the next
	 * resume shows the plan dialog once for that client. createInstance may return null, in which
	 * case nothing is shown.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (showKlientPlanDialog) {
			KlientPlanDialog dlg = KlientPlanDialog.createInstance(db, KlientCountID, KlientName);
			if (dlg != null) {
				dlg.show(getFragmentManager(), "KlientPlanDialog");
			}
		}
		
		// Cleared even when no dialog was shown, so a later resume without a client change does
		// not show it again.
		showKlientPlanDialog = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any pending location listener so it does not outlive the activity.
		isCreated = false;
		cancelLocation();
	}
	
	
	/**
	 * Remembered so the type spinner can restore the price row after the check-in type hides it;
	 * it is GONE when cenaname is empty.
	 */
	private int defaultPriceVisibility = View.VISIBLE;

	/**
	 * Order of steps matters: the optional database switch, the static reset and the database open
	 * come before view setup. All spinners are filled before a document, an intent client or the
	 * default client selects entries in them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isCreated = true;
		
		Main.initApp(this);
		initDatabase();
		
        // Static state survives from the previous document, so the client, applied-payment and
        // questionnaire flags are reset here.
        ApplyPay = "0";
        KlientCountID = "";
        SavedAnketa  = 0;
        KlientName= "";

        setContentView(R.layout.frmnewdoc);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		
		dbOpenHelper = new DbOpenHelper(this);
		db = dbOpenHelper.getWritableDatabase();

		
	      klientText = (EditText) findViewById(R.id.editKlient);
	      
	      ppoText = (EditText) findViewById(R.id.EditPPO);
	          
	      SummaText = (TextView) findViewById(R.id.displaySumma);
	      SummaTextSklad = (TextView) findViewById(R.id.displaySummaSklad);
	      SkladName = (TextView) findViewById(R.id.displaySkladName);
	      klientTextInfo  = (TextView) findViewById(R.id.klientInfo);
	      TypeOp = (CheckBox) findViewById(R.id.c_type);

	      mDateDisplay = (EditText) findViewById(R.id.date);
	        
	        Button exitButton  = (Button) findViewById(R.id.exit);
	        Button primButton  = (Button) findViewById(R.id.prim);
	        addProductButton  = (Button) findViewById(R.id.addProduct);
	        viewDocButton = (Button) findViewById(R.id.viewDoc);
	        anketaButton = (Button) findViewById(R.id.anketa);
	        rowSumma = (TableRow) findViewById(R.id.tableRow5);
	        rowDataVizita = (TableRow) findViewById(R.id.tableRow3);
	        rowPPO = (TableRow) findViewById(R.id.RowPPO);
	        rowInputSumma = (TableRow) findViewById(R.id.tableRow8);
	        poSumma = (EditText) findViewById(R.id.editSumma);
	        VidOpText = (TextView) findViewById(R.id.TextView03);
	        PPO_text =  (TextView) findViewById(R.id.PPO_label);
	        KlientInfo = (TableRow) findViewById(R.id.rowKlientInfo);
			IsNalog = (TableRow) findViewById(R.id.rowIsNalog);
			cIsNalog = (CheckBox) findViewById(R.id.IsNalog);
			IsNalog.setVisibility(View.GONE);
			
			MoreField = (TableRow) findViewById(R.id.RowMoreField);
			cMoreField = (CheckBox) findViewById(R.id.CheckMoreField);
			cMoreField2 = (CheckBox) findViewById(R.id.CheckMoreField2);
			
			// Optional extra fields appear only when their captions are configured; an empty
			// caption hides the row or checkbox.
			if (Main.NameFieldMore.equals("")) {
				MoreField.setVisibility(View.GONE);	
			} else {
				MoreField.setVisibility(View.VISIBLE);	
				cMoreField.setText(Main.NameFieldMore);
			}
			
			if (Main.NameFieldMorefill.equals("")) {
				cMoreField2.setVisibility(View.GONE);	
			} else {
				cMoreField2.setVisibility(View.VISIBLE);	
				cMoreField2.setText(Main.NameFieldMorefill);
			}
			
			MoreField2Row = (TableRow) findViewById(R.id.RowMoreFieldText);
			EditMoreFieldLabel = (TextView) findViewById(R.id.EditMoreFieldLabel);
			EditMoreFieldText = (EditText) findViewById(R.id.EditMoreFieldText);
			
			if (Main.NameFieldMore2.equals("")) {
				MoreField2Row.setVisibility(View.GONE);	
			} else {
				MoreField2Row.setVisibility(View.VISIBLE);
				EditMoreFieldLabel.setText(Main.NameFieldMore2);
			}
	        
			/* --------- PAYMENT METHODS ----------- */
			final Spinner vidOplatList = (Spinner) findViewById(R.id.vid_oplat);
			// Must run before the adapter is built, because the adapter receives the mVidOp array
			// as it is at that moment.
			initPaymentMethods();
			ArrayAdapter<String> adapterOplat = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mVidOp);
			adapterOplat.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			vidOplatList.setAdapter(adapterOplat);
			// Changing the payment method updates DocVidOplat and reprices without clearing.
			// setSkidka still forces a full recompute if a general rule for that method exists,
			// and refreshTotals warns when the sum moved.
			vidOplatList.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View rowview, int position, long id) {
					DocVidOplat = getVidOpCode(position);
					setSkidka(false);
					refreshTotals(Tfrmnewdoc.this);
				} 
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}  
		    });
			
			
			rowPrices = (TableRow)this.findViewById(R.id.tableRowPrices);			
			
			
			// ------------ CENY  --------
			Cursor cenaname = db.rawQuery("select countid,cena_name from cenaname",null);
			ArrayList<String> price_namesList = new ArrayList<String>();
			ArrayList<Integer> price_codesList = new ArrayList<Integer>();
			if (cenaname.getCount() > 0) {
				// isLast stays false on an empty cursor, so the loop is only entered under the
				// row-count check. Starting before the first row, it steps until the last row has
				// been read.
				while(!cenaname.isLast()) {
					cenaname.moveToNext();
					price_namesList.add(cenaname.getString(1));
					price_codesList.add(cenaname.getInt(0));
				}
				rowPrices.setVisibility(View.VISIBLE);
				defaultPriceVisibility = View.VISIBLE;
			} else {
				rowPrices.setVisibility(View.GONE);
				defaultPriceVisibility = View.GONE;
			}
			cenaname.close();
			
			price_names = price_namesList.toArray(new String[price_namesList.size()]);
			price_codes = price_codesList.toArray(new Integer[price_codesList.size()]);
			priceList = (Spinner) findViewById(R.id.SpinnerPrice);
			ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, price_names);
			adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			priceList.setAdapter(adapterSpinner);
			// The price type is editable only when SelectedPrice is "1".
			priceList.setClickable(Main.SelectedPrice.equals("1"));
			priceList.setEnabled(Main.SelectedPrice.equals("1"));
			priceList.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View rowview, int position, long id) {
					// Repricing happens only when the chosen code differs from Main.CenaPrice, so
					// selections that match it do no work. setSkidka(false) keeps already entered
					// lines' prices when LockPrice is "1".
					if(Main.CenaPrice != price_codes[position]){
						Main.CenaPrice = price_codes[position];
						
						
						setSkidka(false);
					}
				} 
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}  
		    });
			
			// ---------------Склады----------------											
			
			Cursor sklad = db.rawQuery("SELECT sklad_id, sklad_name FROM sklad ORDER BY sklad_name ASC",  new String[] { });			
			// Warehouses are sorted by name. CurrentSklad ends at the position whose code equals
			// the current Main.docSklad, or 0 if none matches.
			int CurrentSklad = 0;
			
			ArrayList<String> sklad_nameslist = new ArrayList<String>();
			ArrayList<String>  sklad_codeslist = new ArrayList<String>();
			
			while (sklad.moveToNext()) {
				sklad_codeslist.add(sklad.getString(0));
				sklad_nameslist.add(sklad.getString(1));					
				if (sklad.getString(0).equals(Main.docSklad)) CurrentSklad = sklad.getPosition();
			}

			tableRow7_1 = this.findViewById(R.id.tableRow7_1);
			
			skladList = (Spinner) findViewById(R.id.SpinnerSklad);					
			ArrayAdapter<String> adapterSkladSpinner = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sklad_nameslist);
			adapterSkladSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			skladList.setAdapter(adapterSkladSpinner);
			
			// Main.docSklad becomes the selected warehouse code, or stays empty when the sklad
			// table has no rows.
			Main.docSklad = "";
			sklad_codes = sklad_codeslist.toArray(new String[sklad_codeslist.size()]);
			if (sklad_codes.length > 0) {
				Main.docSklad = sklad_codes[CurrentSklad];
				skladList.setSelection(CurrentSklad);
			}
			skladList.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View rowview, int position, long id) {
					Main.docSklad = sklad_codes[position];					
				} 
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}  
		    });			
			
			// The name map is rebuilt only when per-warehouse totals are turned on.
			if (Main.ViewSummaSklad.equals("1")) {
				SkladNames.clear();
				row = db.rawQuery("select sklad_id,sklad_name from sklad ORDER BY sklad_id", null);
				 while(row.moveToNext()){
					 String skladCode = row.getString(0);
					 String skladName = row.getString(1).toString();
					 SkladNames.put(skladCode, skladName);
				 }
			}
			
			
	        	
	        	// The row field is reused for this cursor; anketa_params can only be 0 or 1.
	        	row = db.rawQuery("select * from anketa_params ORDER BY countid LIMIT 1",  null );
	        	
	        	anketa_params = row.getCount() ;
			
			
	        // ---------------Типы документов----------------	
				docList = (Spinner) findViewById(R.id.spinner1);
				docList.setEnabled(true);
				// Each type position sets DocType and shows the rows it needs. Orders and returns
				// show products and totals, and payments show the amount and document-number
				// fields. Check-in hides nearly everything and starts a location request.
				docList.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View rowview, int position, long id) {
						
						rowDataVizita.setVisibility(View.VISIBLE);
						rowPrices.setVisibility(defaultPriceVisibility);
						
						
						switch (position) {
							
						case 0: 	DocType = 94;
										// Switching to an order with a blocked client clears the
										// client and returns before the warehouse row is
										// refreshed.
										if (!checkClientLock()) {
											resetClient();
											return;
										}
										
										if (Main.ViewDopInfo.equals("1")) { KlientInfo.setVisibility(View.VISIBLE);} else {KlientInfo.setVisibility(View.GONE);}
										addProductButton.setVisibility(View.VISIBLE);
										viewDocButton.setVisibility(View.VISIBLE);		
										rowSumma.setVisibility(View.VISIBLE);
										rowInputSumma.setVisibility(View.GONE);
										vidOplatList.setVisibility(View.VISIBLE);
								        VidOpText.setVisibility(View.VISIBLE);
								        TypeOp.setVisibility(View.VISIBLE);
								        rowPPO.setVisibility(View.GONE);
										if (anketa_params>0) {anketaButton.setVisibility(View.VISIBLE);} else {anketaButton.setVisibility(View.GONE);}
										
										break;
						case 1 : 	DocType = 7; 
									if (Main.ViewDopInfo.equals("1")) { KlientInfo.setVisibility(View.VISIBLE);} else {KlientInfo.setVisibility(View.GONE);}
									addProductButton.setVisibility(View.GONE);
									viewDocButton.setVisibility(View.GONE);
									rowInputSumma.setVisibility(View.VISIBLE);
									rowPPO.setVisibility(View.VISIBLE);
									rowSumma.setVisibility(View.GONE);
									vidOplatList.setVisibility(View.VISIBLE);
							        VidOpText.setVisibility(View.VISIBLE);
							        TypeOp.setVisibility(View.VISIBLE);
									anketaButton.setVisibility(View.GONE);
									break;
						case 2 : 	DocType = 12; 
									if (Main.ViewDopInfo.equals("1")) { KlientInfo.setVisibility(View.VISIBLE);} else {KlientInfo.setVisibility(View.GONE);}
									addProductButton.setVisibility(View.VISIBLE);
									viewDocButton.setVisibility(View.VISIBLE);		
									rowSumma.setVisibility(View.VISIBLE);
									rowInputSumma.setVisibility(View.GONE);
									// For returns the document-number row is relabelled as the
									// source document of the return.
									PPO_text.setText("Возврат по документу:");
									rowPPO.setVisibility(View.VISIBLE);
									vidOplatList.setVisibility(View.VISIBLE);
							        VidOpText.setVisibility(View.VISIBLE);
							        TypeOp.setVisibility(View.VISIBLE);								        
							        anketaButton.setVisibility(View.GONE);
									break;
						case 3: 	DocType = 44;
									if (Main.ViewDopInfo.equals("1")) { KlientInfo.setVisibility(View.VISIBLE);} else {KlientInfo.setVisibility(View.GONE);}
									addProductButton.setVisibility(View.GONE);
									viewDocButton.setVisibility(View.GONE);
									rowInputSumma.setVisibility(View.GONE);
									rowPPO.setVisibility(View.GONE);
									rowSumma.setVisibility(View.GONE);
									vidOplatList.setVisibility(View.GONE);
							        VidOpText.setVisibility(View.GONE);
							        TypeOp.setVisibility(View.GONE);
									anketaButton.setVisibility(View.GONE);
									rowPrices.setVisibility(View.GONE);
									rowDataVizita.setVisibility(View.GONE);
									
									// Check-in needs coordinates, so a location request starts as
									// soon as it is chosen.
									requestCurrentLocation();
									
									break;
						}
						
						// The warehouse row shows only for orders and returns, and only when
						// warehouses exist.
						refreshSkladVisibility();
					} 
					@Override
					public void onNothingSelected(AdapterView<?> parent) {}  
				});
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Doc.DOCUMENT_NAMES);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				docList.setAdapter(adapter);				
		

			// editid names the document to load. copy "1" saves it as a new document, and Print
			// "1" marks it printed, so saving is refused.
			Bundle extras = getIntent().getExtras(); 
		    if(extras != null)
		    {
		    	fdoc_id = extras.getString("editid");
		    	copy_doc = extras.getString("copy");
		    	Print_doc = extras.getString("Print");
		    }			    
		    
		    if (copy_doc == null) copy_doc = "0";
		    if (Print_doc == null) Print_doc = "0";		    
		    
		    // Runs after all spinners exist, so a client or document type from the URI can select
		    // entries in them.
		    initIntent();
			
		    if (fdoc_id!=null)
			{
		    	addProductButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.addproduct, 0, 0);

				// An existing document keeps its client; checkClientLock also skips the lock check
				// because this field is disabled.
				klientText.setEnabled(false);
	            
	        	
	        	// Clears the working columns of name2 before the document lines are written back
	        	// into it.
	        	db.beginTransaction();
	        	db.execSQL("update name2 set tovar_kolnal=0 where tovar_kolnal<>0 OR tovar_kolnal=''");
	        	db.execSQL("update name2 set tovar_unit=''");

	        	db.execSQL("UPDATE name2 SET tovar_kolbeznal=0 WHERE tovar_kolbeznal<>0 OR tovar_kolbeznal=''");

	        	db.execSQL("UPDATE name2 SET tovar_klient_ost=0 WHERE tovar_klient_ost<>0 OR tovar_klient_ost=''");
	        	
	        	db.setTransactionSuccessful();
				db.endTransaction();
	            
				// Header row of the document; doc_date is read back as dd.mm.yyyy for the date
				// fields below.
				row = db.rawQuery("select nshap.countid as _id,strftime('%d.%m.%Y',nshap.doc_date) as doc_date,nshap.doc_kklient,nshap.doc_klient,nshap.doc_tipdoc,nshap.summa_nal,nshap.doc_vidop,nshap.doc_prim,nshap.doc_isnalog,nshap.doc_klient_dark,nshap.countid_ost,nshap.countid_anketa, nshap.ndoc, nshap.doc_typecena, nshap.morefield,nshap.morefieldfill, nshap.morefield2, nshap.sklad , `lat`, `lng` from nshap  where nshap.countid="+Integer.parseInt(fdoc_id), null);
				row.moveToNext();
				
				// A copy gets fresh coordinates, so stored ones are only kept when editing.
				if (!copy_doc.equals("1")) {
					mLat = row.getString(row.getColumnIndex("lat")); 
					mLng = row.getString(row.getColumnIndex("lng"));
				}
				
				klientText.setText(row.getString(row.getColumnIndex("doc_klient")));
				klientText.setTag(row.getString(row.getColumnIndex("doc_kklient")));
				
				KlientCountID = row.getString(row.getColumnIndex("doc_kklient"));
				KlientName = row.getString(row.getColumnIndex("doc_klient"));
				
				ppoText.setText(row.getString(row.getColumnIndex("ndoc")));
							 
				// Characters 6 to 9 give the year, 3 to 4 the month and 0 to 1 the day. The month
				// drops by one because the date picker counts months from 0.
				mYear = Integer.parseInt(String.copyValueOf(row.getString(1).toCharArray(), 6, 4));
				mMonth = Integer.parseInt(String.copyValueOf(row.getString(1).toCharArray(), 3, 2));
				mMonth = mMonth-1;
				mDay = Integer.parseInt(String.copyValueOf(row.getString(1).toCharArray(), 0, 2));
	            
	            DocType = row.getInt(4);
	            adoc_id = row.getInt(row.getColumnIndex("countid_anketa"));
	             
	            odoc_id = row.getInt(row.getColumnIndex("countid_ost"));
	            String doc_vidop = row.getString(row.getColumnIndex("doc_vidop"));
	            Prim = row.getString(row.getColumnIndex("doc_prim"));
	            
	            TypeOp.setChecked((row.getInt(row.getColumnIndex("doc_isnalog")) == 1)?true:false);

				String darkClient = row.getString(row.getColumnIndex("doc_klient_dark"));
				// Dark values 1 and 2 show the checkbox, and 2 checks it; other values leave the
				// row as it was.
				if ((row.getInt(row.getColumnIndex("doc_klient_dark")) == 1) || (row.getInt(row.getColumnIndex("doc_klient_dark")) == 2)) {
					cIsNalog.setChecked(row.getInt(row.getColumnIndex("doc_klient_dark")) == 2 ? true : false);
					IsNalog.setVisibility(View.VISIBLE);						
				}
				
				if (row.getInt(row.getColumnIndex("morefield")) == 1) {
					cMoreField.setChecked(true);
				}
				if (row.getInt(row.getColumnIndex("morefieldfill")) == 1) {
					cMoreField2.setChecked(true);
				}
				if (row.getString(row.getColumnIndex("morefield2")) != null) {
					EditMoreFieldText.setText(row.getString(row.getColumnIndex("morefield2")));
				}
				
				// Unknown or null codes select the first payment method.
				vidOplatList.setSelection(getVidOpPosition(doc_vidop));				
				
				doc_typecena = row.getInt(row.getColumnIndex("doc_typecena"));
				
				//реквизиты типа цен
				int price_position_id = Arrays.asList(price_codes).indexOf(doc_typecena);
				// The stored price type code is mapped back to its spinner position through
				// price_codes.
				priceList.setSelection(price_position_id);

				// установка склада документа
				String currentSklad = row.getString(row.getColumnIndex("sklad"));
				// Selects the saved warehouse when its code is present; otherwise the default
				// selection stays.
				for(int i = 0; i < this.sklad_codes.length; ++i) {
					if (this.sklad_codes[i].equals(currentSklad)) {
						skladList.setSelection(i);
						break;
					}
				}	
				
				
				String klient_countid = String.valueOf(klientText.getTag());
				
				// The type of an existing document cannot change.
				docList.setEnabled(false);
				// The stored price type drives this repricing pass; setSkidka(false) keeps entered
				// lines' prices when LockPrice is "1".
				Main.CenaPrice = doc_typecena;
				setSkidka(false);	

	            // Orders first load their questionnaire and remains and then fall through into the
	            // return case to load the lines. Check-ins only select their type, and payments
	            // only restore the amount.
	            switch (DocType) {
	            case 44 : docList.setSelection(3);
	            		break;
	            case 94 : 
	            			if (adoc_id>0) {
								// Rebuilds params in the id|value-per-line form that the save step
								// parses.
								Cursor anketa_params = db.rawQuery("select * FROM anketa_telo WHERE  countid="+adoc_id, null);
								params = "";
								while(anketa_params.moveToNext()){
									params = params + anketa_params.getString(anketa_params.getColumnIndex("param_id"))+"|"+anketa_params.getString(anketa_params.getColumnIndex("param_value"))+"\n";
								}	
								setKlientInfo("", darkClient);
							}
	            			if (odoc_id>0) {
								// Lines of the linked remains document go into tovar_klient_ost,
								// along with their price and price id.
								Cursor ost = db.rawQuery("select telo_tcod,telo_kolnal,telo_cena, telo_price_id FROM zayavka_telo WHERE  countid="+odoc_id, null);
								db.beginTransaction();
								while (ost.moveToNext()) {
									Sql = "UPDATE name2 SET tovar_klient_ost="+ost.getString(1)+",tovar_cenaprod="+ost.getString(2).replaceAll(",",".")+", price_id="+ost.getInt(3)+" WHERE tcod='"+ost.getString(0)+"'";
									db.execSQL(Sql);
								}
								db.setTransactionSuccessful();
								db.endTransaction();
								
							}
	            
	            		// строки документа загружаются так же, как для возврата
	            		
	            case 12: 
						// Document lines restore quantity, sale price, price id and unit on the
						// matching products; the save step later reads them back from name2.
						Cursor tovar = db.rawQuery("select telo_tcod,telo_kolnal,telo_cena,telo_price_id,telo_unit FROM zayavka_telo WHERE  countid="+Integer.parseInt(fdoc_id), null);
						db.beginTransaction();
					   while(tovar.moveToNext()){
				        	Sql = "UPDATE name2 SET   tovar_kolnal="+String.valueOf(tovar.getDouble(1))+", tovar_cenaprod="+String.valueOf(tovar.getDouble(2)).replaceAll(",",".")+", price_id="+tovar.getInt(3)+" , tovar_unit = '" + tovar.getString(4)+"' WHERE tcod='"+tovar.getString(0)+"'";
				        	db.execSQL(Sql);
					   }
						db.setTransactionSuccessful();
						db.endTransaction();
						
						if (DocType == 94) {
							docList.setSelection(0);
						} else if (DocType == 12) {
							docList.setSelection(2);
						}
						// After the lines are loaded, Main.CenaPrice is reset from the client
						// record, with the same fall-back to 2 for values outside 2 to 30.
						Cursor c = db.rawQuery("select * from klient where countid=?", new String[] {klient_countid});
						if (c.getCount()!=0)
				        {
				    		c.moveToNext();
				            Main.CenaPrice = c.getInt(c.getColumnIndex("klient_cena"));
				            if (Main.CenaPrice>30 || Main.CenaPrice<=1) {
				            	Main.CenaPrice = 2;
				            }
				        }
				        c.close();
	            		break;
	            case 7:  
	            	      // summa_nal is column 5 of the header query.
	            	      poSumma.setText(row.getString(5));
	            	      docList.setSelection(1);
	            	      
			    }
			}
		    else
		    {
		    	// New document: the gray icon marks that products cannot be added yet, and the
		    	// date defaults to today shifted by Main.DeltaDays.
		    	addProductButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.addproduct_gray, 0, 0);

		    	Prim = "";
		    	params = "";
		    	Calendar c = Calendar.getInstance();
				c.add(Calendar.DATE, Main.DeltaDays);
				mYear = c.get(Calendar.YEAR);
				mMonth = c.get(Calendar.MONTH);
				mDay = c.get(Calendar.DAY_OF_MONTH);
				
				// A year before 2000 suggests the phone clock is wrong, so only a warning is
				// shown.
				if (mYear < 2000) {
					ShowMessage("Внимание! В телефоне стоит неверная дата");
				}

				DialogInterface.OnClickListener dlgListener =  
				new DialogInterface.OnClickListener() {  
				    public void onClick(DialogInterface dialog, int which) {  
				        if (which == Dialog.BUTTON_POSITIVE) {  
				        	db.beginTransaction();
				        	// Zeroes quantities, remains, sale prices and units left over from an
				        	// earlier unfinished document.
				        	db.execSQL("update name2 set tovar_kolnal=0,tovar_klient_ost=0,tovar_cenaprod=0, tovar_unit='' where (tovar_kolnal<>0 and tovar_kolnal<>'') OR (tovar_klient_ost<>0 AND tovar_klient_ost<>'') OR (tovar_cenaprod<>0 AND tovar_cenaprod<>'')");
				        	db.setTransactionSuccessful();
							db.endTransaction();
				        }  
				    }  
				};

				// Full repricing for the new document, on the main thread.
				setSkidka();

				// If lines are left over from an earlier session, the user decides whether to
				// clear them; otherwise only stale sale prices are reset.
				Cursor c1 = db.rawQuery("select * from name2 where (tovar_kolnal<>0 and tovar_kolnal<>'') OR (tovar_klient_ost<>0 AND tovar_klient_ost<>'') LIMIT 1", null);				
				if (c1.getCount()!=0) {					
					new AlertDialog.Builder(Tfrmnewdoc.this).
					setTitle("Сообщение").  
					setMessage("Обнаружены выбитые товары. Очистить?").  
					setPositiveButton("Да", dlgListener).  
					setNegativeButton("Нет", null). 
					show();
				} else {
					db.beginTransaction();
		        	db.execSQL("update name2 set tovar_cenaprod=0 where tovar_cenaprod<>0 and tovar_cenaprod<>''");
		        	db.setTransactionSuccessful();
					db.endTransaction();
				}

				
				
		    }
			// Final display refresh once the document state is known.
			refreshLocationView();
			setSumma();
			updateDisplay();
			refreshSkladVisibility();
			
	        exitButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {  
	    	        
	    	        DialogInterface.OnClickListener dlgListener =  
	    	                   new DialogInterface.OnClickListener() {  
	    	                      public void onClick(DialogInterface dialog, int which) {  
	    	                         if (which == Dialog.BUTTON_POSITIVE)
	    	                         {
	    	                        	 // Leaving without saving adds the entered quantities back
	    	                        	 // to tovar_ost. Quantities, units and remains are then
	    	                        	 // cleared so the next document starts empty.
	    	                        	 db.execSQL("update name2 set tovar_ost=tovar_ost+tovar_kolnal,tovar_kolnal=0 where tovar_kolnal<>0 and tovar_kolnal<>''");
	    	                        	 db.execSQL("update name2 set tovar_kolnal=0 where tovar_kolnal=''");
	    	                        	 db.execSQL("update name2 set tovar_unit=''");
	    	                        	 db.execSQL("update name2 set tovar_klient_ost=0 where tovar_klient_ost<>0 and tovar_klient_ost<>''");
	    	                       		 finish();
	    	                           }  
	    	                        }  
	    	                   };
	    	        new AlertDialog.Builder(Tfrmnewdoc.this).
			       setTitle("Сообщение").  
			       setMessage("Выйти без записи?").  
			       setPositiveButton("Да", dlgListener).  
			       setNegativeButton("Нет", null). 
			       show();

	            }
	        });
	        
	        
	        // Note text is edited on a separate screen and kept in the static Prim.
	        primButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {	                
	    	        Intent intent = new Intent();
	    	        intent.setClass(Tfrmnewdoc.this, Tfrmnewdoc_prim.class);	    	        
	    	        startActivity(intent);
	            }
	        });
	        
	        
	        anketaButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	    	        Intent intent = new Intent();
	    	        intent.setClass(Tfrmnewdoc.this, Tfrmnewdoc_anketa.class);
	    	        startActivity(intent);
	            }
	        });
	        
	        // The client list opens with visible=1; setEditKlient is the static entry point that
	        // fills this field.
	        klientText.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	    	        Intent intent = new Intent();
	    	        intent.setClass(Tfrmnewdoc.this, Tfrmklient.class);
	    	        intent.putExtra("visible" , 1);
	    	        startActivity(intent);
	            }
	        });
	        
	        ppoText.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	// The document lookup needs a client, whose code and name are passed in the
	            	// extras with editdoc=1. setEditPPO is the static method that fills the number
	            	// and the amount.
	            	if (klientText.getText().length() == 0) {
	            		ShowMessage("Сначала необходимо указать клиента");
	            		return;
	            	}
	    	        Intent intent = new Intent();
	    	        intent.setClass(Tfrmnewdoc.this, Tfrmklient_dvij.class);
	    	        intent.putExtra("countid", klientText.getTag().toString());
	    	        intent.putExtra("klient_name", klientText.getText().toString());
	    	        intent.putExtra("editdoc", "1");
	    	        startActivity(intent);
	            }
	        });
	        
	        
	        
	        addProductButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {	                
	            	// Products can only be added after a client is chosen, since prices depend on
	            	// that client's rules.
	            	if (KlientCountID.equals("")) {
	            		ShowMessage("Укажите сначала клиента");
	            	} else {
	            		Intent intent = new Intent();
	            		intent.setClass(Tfrmnewdoc.this, Tfrmtovar.class);
	            		intent.putExtra("visible" , 1);
	            		startActivity(intent);
	            	}

	            }
	        });

	        viewDocButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {	                
	            	Intent intent = new Intent();
	            	intent.setClass(Tfrmnewdoc.this, Tfrmtovar.class);
	            	intent.putExtra("viewdoc" , 1);
	            	startActivity(intent);
	            }
	        });
	        
	        saveButton  = (Button) findViewById(R.id.save);
	        // Save runs its checks in a fixed order and stops at the first failure. Checked in
	        // turn: client set, questionnaire filled for orders, check-in located and new,
	        // document not printed, payment amount given, payment applied when required, credit
	        // limit, client minimum, global minimum order sum.
	        saveButton.setOnClickListener(new View.OnClickListener() {
	          //список полей для заполнения в БД
	            private int imorefield;
				private int imorefieldfill;
				
				public void onClick(View view) {
					//проверка обязательного заполнения данных
	            	if (klientText.getText().length() == 0) {
	            		ShowMessage("Укажите клиента!");
	            		return;
	            	}
	            	
	            	// Any anketa_params row makes the questionnaire mandatory for an order until
	            	// SavedAnketa is set.
	            	if (SavedAnketa==0 && DocType == 94) {
		                Cursor anketaRows = db.rawQuery("select * from anketa_params ORDER BY countid LIMIT 20",  null );

		                if(anketaRows.getCount()>0){
		                	ShowMessage("Заполните анкету!");
		                	return;
		                }
	            	}
	            	
	            	// проверки для Check-in
	            	if (DocType == 44){
	            		// если это не копирование и не редактирование ChechIn-а
	            		if (fdoc_id == null || copy_doc.equals("1")) {
	            			// A new or copied check-in needs a received location; editing an
	            			// existing check-in is refused.
	            			if (mLocation == null) {
		            			ShowMessage("Отсутствуют координа.\nВключите GPS и проверьте доступы приложения!");
		            			return;
		            		}
	            		} else {
	            			ShowMessage("Редактирование CheckIn-ов запрещено!");
	            			return;
	            		}
	            	}
	            	
	            	if (fdoc_id != null && Print_doc.equals("1")) {
	            		ShowMessage("Редактирование напечатаных документов запрещено!");
                        return;
	            	}
	            	
	            	if (poSumma.getText().toString().equals("") && DocType == 7) {
	            		ShowMessage("Введите сумму приходного ордера");
	            		return;
	            	}
	                
	                // With BlockEditPO "1" and ApplyPay "0", a payment goes to the apply-payment
	                // screen with client and amount, and this save stops there.
	                if (DocType == 7 && Main.BlockEditPO.equals("1") && ApplyPay.equals("0")) {
	                	Intent intent = new Intent();
						intent.putExtra("klient", klientText.getText().toString());
						intent.putExtra("summa", poSumma.getText().toString());
						intent.setClass(Tfrmnewdoc.this, Tfrmapplypay.class);
						startActivity(intent);
						return;
	                }	                
	                
					// Refuses only when the limit is positive, the client is hard-locked and
					// custom-control_limit is "1". For example, limit 1000, debt 800 and a
					// document of 300 give 1100 > 1000, so the save is refused.
					if ((KlientLimit>0) && (DocType == 94)) {
						Double sumDolg = getSumma() + KlientSaldo;
						if ( sumDolg > KlientLimit && KlientHardLock ==1 && Main.GetConst("custom-control_limit","0").equals("1")) {
							ShowMessage("Превышена максимальная сумма кредитного лимита по данному клиенту. Необходимо уменьшить сумму документа для сохранения!");                      
		                    return;
						}						
					}
					
	                if (DocType == 94) {
						// Per-client minimum order sum; a missing row or 0 disables the check.
						Cursor _c = db.rawQuery("SELECT klient_min_zayavka FROM klient WHERE countid = ?", new String[] {KlientCountID} );
						double minKlientZayavka = 0;
						if (_c != null) {
							if (_c.moveToFirst()) {
								minKlientZayavka = _c.getDouble(0);	
							}
							_c.close();
						}
						
						if (minKlientZayavka > 0 && Tfrmnewdoc.getSumma() < minKlientZayavka) {
							ShowMessage("Сумма документа ниже минимально допустимой суммы заявки для клиента. Необходимо увеличить сумму документа для сохранения!");
							return;
						}
					}
	            	
	            	if (DocType == 94) {
	            		// Global minimum order sum from a constant; text that does not parse
	            		// counts as 0, which disables the check.
	            		String STValue = Main.GetConst("custom-min_zayavka", "0");
	            		double DValue = 0;
	            		
	            		try {
	            			DValue = Double.parseDouble(STValue);
	            		} catch (Exception exc) {
	            			DValue = 0;
	            		}
	            		
	            		if (DValue > 0 && Tfrmnewdoc.getSumma() < DValue) {
							ShowMessage("Сумма документа ниже минимально допустимой суммы заявки. Необходимо увеличить сумму документа для сохранения!");
							return;
	            		}
	            	}
	            	
	            	
		        	String marsh1 = "";
		        	// Agent route, copied into the header of newly inserted documents; it stays
		        	// empty if the agent row or its value is missing.
		        	Cursor agent = db.rawQuery("select marsh from agent where countid='"+Main.AgentId+"'", null);
					if (agent.getCount() != 0)
					{
						agent.moveToNext();						
						if (agent.getString(0)!=null) marsh1 = agent.getString(0);
						
					}
					
					String summa2 = "0";
		        	Integer anketaId = 0;
		        	Integer ostId = 0;
		        	Integer editid1 = 0;
		        	String date1 ="";
		        	date1 = mDateDisplay.getText().toString();
		        	// Rewrites the dd.mm.yyyy text of the date field as yyyy-mm-dd by slicing
		        	// characters 6-9, 3-4 and 0-1.
		        	date1 = String.copyValueOf(date1.toCharArray(), 6, 4) + "-" + String.copyValueOf(date1.toCharArray(), 3, 2)+"-"+String.copyValueOf(date1.toCharArray(), 0, 2);
		        	
		        	Integer type_nal = 0;		        	
		        	if (TypeOp.isChecked()) type_nal = 1;
		        	
		        	Integer darkClient = 0;
		        	// 0 when the checkbox row is hidden, 1 when it is shown but unchecked, 2 when
		        	// checked.
		        	if (IsNalog.getVisibility() == View.VISIBLE) {
		        		if (cIsNalog.isChecked()) {
		        			darkClient = 2;
		        		} else darkClient = 1;
		        	}
		        	
		        	
		        	imorefield = 0;
		        	if (cMoreField.isChecked()) {
		        		imorefield = 1;
		        	}else {
		        		imorefield = 0;
		        	}
		        	
		        	imorefieldfill = 0;
		        	if (cMoreField2.isChecked()) {
		        		imorefieldfill = 1;
		        	} else {
		        		imorefieldfill = 0;
		        	}
		        	
				// Editing without copying updates the existing header and its linked headers. It
				// then deletes all their lines, so the shared insert step below writes them again
				// from name2.
				if (fdoc_id != null && !copy_doc.equals("1")) {
			        		switch (DocType) {
				        	case 94 :
				        	// Orders and returns take the sum of quantity times sale price from
				        	// name2, while payments take the typed amount. A null sum keeps "0".
				        	case 12: Cursor summa1 = db.rawQuery("select sum(tovar_kolnal*tovar_cenaprod) as summa from name2 where tovar_kolnal<>0",  null );
					        	     if(summa1.getCount()!=0){
					        	    	 summa1.moveToNext();
					        	    	 if(summa1.getString(0)!=null){            	  	           	     
					        	    		 summa2 = summa1.getString(0);
					        	    	 }
					        	     }
					        	     break;
	
				        	case 7:  summa2 = poSumma.getText().toString();
				        	break;
				        	}
				        	
				        	// Text values are quote-doubled before being spliced into the SQL
				        	// strings.
				        	String klientCodeSql = sqlText(klientText.getTag().toString());
				        	String klientNameSql = sqlText(klientText.getText().toString());
				        	String primSql = sqlText(Prim);
				        	String moreField2Sql = sqlText(EditMoreFieldText.getText().toString());
				        	String ndocSql = sqlText(ppoText.getText().toString());
				        	
				        	db.execSQL("UPDATE nshap SET  doc_date='"+date1+"', doc_kklient='"+klientCodeSql+"', doc_klient='"+klientNameSql+"', doc_tipdoc="+String.valueOf(DocType)+", doc_tipdocname='"+Main.GetTypeVisitName(DocType)+"', doc_vidop="+getVidOpCode(vidOplatList.getSelectedItemPosition())+", summa_nal = "+summa2+",  doc_prim = '"+primSql+"',  doc_isnalog = "+type_nal+", morefield = "+imorefield+", morefieldfill = "+imorefieldfill+", morefield2 = '"+moreField2Sql+"',  doc_klient_dark = "+darkClient+", doc_typecena = '"+Main.CenaPrice+"', sklad = '" + Main.docSklad + "', ndoc = '"+ndocSql+"' WHERE countid="+Integer.parseInt(fdoc_id));
				        	
				        	// The linked questionnaire header (type 100) and remains header (type
				        	// 99) follow the order's client, date, payment method and flags, with
				        	// a zero amount.
				        	if (adoc_id>0) {
					        	db.execSQL("UPDATE nshap SET  doc_date='"+date1+"', doc_kklient='"+klientCodeSql+"', doc_klient='"+klientNameSql+"', doc_tipdoc=100, doc_tipdocname='"+Main.GetTypeVisitName(100)+"', doc_vidop="+getVidOpCode(vidOplatList.getSelectedItemPosition())+", summa_nal = 0,  doc_prim = '"+primSql+"',  doc_isnalog = "+type_nal+", doc_klient_dark = "+darkClient+" WHERE countid="+String.valueOf(adoc_id));
				        	}
				        	
				        	if (odoc_id>0) {
					        	db.execSQL("UPDATE nshap SET  doc_date='"+date1+"', doc_kklient='"+klientCodeSql+"', doc_klient='"+klientNameSql+"', doc_tipdoc=99, doc_tipdocname='"+Main.GetTypeVisitName(99)+"', doc_vidop="+getVidOpCode(vidOplatList.getSelectedItemPosition())+", summa_nal = 0,  doc_prim = '"+primSql+"',  doc_isnalog = "+type_nal+", doc_klient_dark = "+darkClient+" WHERE countid="+String.valueOf(odoc_id));
				        	}
				        	
				        	// The ids carried to the line inserts are the existing ones.
				        	editid1 = Integer.parseInt(fdoc_id);
				        	anketaId = adoc_id;
				        	ostId = odoc_id;
				        	
				        	// старые строки документа удаляются и записываются заново ниже
				        	db.execSQL("DELETE FROM zayavka_telo WHERE countid=" + editid1);
				        	if (adoc_id>0) {
				        		db.execSQL("DELETE FROM anketa_telo WHERE countid=" + String.valueOf(adoc_id));
				        	}
				        	if (odoc_id>0) {
				        		db.execSQL("DELETE FROM zayavka_telo WHERE countid=" + String.valueOf(odoc_id));
				        	}
				        							        	
	        	} else {
		        		switch (DocType) {
		        		case 94 :
		        		case 12: 
		        			// Same sum as in the edit path: a typed amount for payments, the name2
		        			// total for orders and returns.
		        			Cursor summa1 = db.rawQuery("select sum(tovar_kolnal*tovar_cenaprod) as summa from name2 where tovar_kolnal<>0",  null );
		        			if(summa1.getCount()!=0){
		        				summa1.moveToNext();
		        				if(summa1.getString(0)!=null){            	  	           	     
		        					summa2 = summa1.getString(0);
		        				}
		        			}
		        		break;
	
		        		case 7:  summa2 = poSumma.getText().toString();
		        		break;
		        	}
					
					
					/* При создании заявки добавлены поля lat и lng */
					String coords = "";
					double latitude = 0.0;
					double longitude = 0.0;
					
					// coords supplies the last four values of each INSERT. First come latitude and
					// longitude, or empty strings when no location arrived, then location-enabled
					// and permission flags as '1' or '0'. A check-in without coordinates is
					// refused here.
					if (mLocation == null) {
            			coords += ", '', '' ";
            			if (DocType == 44) {            				
            				ShowMessage("координаты не определены!");
            				return;
            			}
            		} else { 
            			latitude = mLocation.getLatitude();
            			longitude = mLocation.getLongitude();
            			coords += ", '" + mLocation.getLatitude() + "', '" + mLocation.getLongitude() + "' ";
            		}
					
					if (DocType == 44){
						// для Check-in берется текущая дата телефона
						date1 = Main.getDateTimeYMDHIS().substring(0, 10);
	            	}
					
					if (isLocationEnabled()) {
						coords += ", '1' ";
					} else {
						coords += ", '0' ";
					}
					
					if (hasLocationPermissions()) {
						coords += ", '1' ";
					} else {
						coords += ", '0' ";
					}

					// date_added records the moment of saving in yyyy-MM-dd HH:mm:ss form.
					Date date = Calendar.getInstance().getTime();
		            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		            String formatedDate = dateFormat.format(date);
		            
		            String klientCodeSql = sqlText(klientText.getTag().toString());
		            String klientNameSql = sqlText(klientText.getText().toString());
		            String primSql = sqlText(Prim);
		            String moreField2Sql = sqlText(EditMoreFieldText.getText().toString());
		            String ndocSql = sqlText(ppoText.getText().toString());
					
					// An order first reserves ids and inserts its companion questionnaire (100)
					// and remains (99) headers with a zero amount. Their ids are then stored in
					// the order header's countid_anketa and countid_ost.
					if (DocType == 94) {
						anketaId = GetCurrentCountId();
						db.execSQL("INSERT INTO nshap (countid,doc_del,doc_tipdoc,doc_tipdocname,doc_sended,doc_date,date_added,doc_kklient,doc_klient,summa_nal,doc_vidop,doc_prim,doc_isnalog,doc_klient_dark,countid_ost,countid_anketa, `lat`, `lng` , gps_state, gps_permissions ) "+
								"VALUES ("+anketaId+",0,100,'"+Main.GetTypeVisitName(100)+"',0,'"+date1+"','"+ formatedDate +"','"+klientCodeSql+"','"+klientNameSql+"',0,"+getVidOpCode(vidOplatList.getSelectedItemPosition())+", '"+primSql+"', "+type_nal+",  "+darkClient+",  0,  0 " + coords + ")");
						ostId  = GetCurrentCountId();
						db.execSQL("INSERT INTO nshap (countid,doc_del,doc_tipdoc,doc_tipdocname,doc_sended,doc_date,date_added,doc_kklient,doc_klient,summa_nal,doc_vidop,doc_prim,doc_isnalog,doc_klient_dark,countid_ost,countid_anketa, `lat`, `lng` , gps_state, gps_permissions ) "+
								"VALUES ("+ostId+",0,99,'"+Main.GetTypeVisitName(99)+"',0,'"+date1+"','"+ formatedDate +"','"+klientCodeSql+"','"+klientNameSql+"',0,"+getVidOpCode(vidOplatList.getSelectedItemPosition())+", '"+primSql+"', "+type_nal+",  "+darkClient+",  0,  0 " + coords + ")");						
					}
						
					// Reserved through the autoinc table; for types other than order, anketaId and
					// ostId stay 0.
					editid1 = GetCurrentCountId();
					
					db.execSQL("INSERT INTO nshap (countid,doc_del,doc_tipdoc,doc_tipdocname,doc_sended,doc_date,date_added,doc_kklient,doc_klient,summa_nal,doc_vidop,doc_prim,doc_isnalog,doc_klient_dark,countid_anketa,countid_ost,doc_typecena,ndoc,marsh,morefield,morefieldfill,morefield2,Doc_SaveDate,sklad, `lat`, `lng` , gps_state, gps_permissions ) "+
							"VALUES ("+editid1+",0,"+String.valueOf(DocType)+",'"+Main.GetTypeVisitName(DocType)+"',0,'"+date1+"','"+formatedDate+"','"+klientCodeSql+"','"+klientNameSql+"',"+summa2+","+getVidOpCode(vidOplatList.getSelectedItemPosition())+", '"+primSql+"', "+type_nal+",  "+darkClient+",  "+anketaId +",  "+ostId+", "+Main.CenaPrice+", '"+
							ndocSql+"', '" +marsh1+"', '"+imorefield+"', '"+imorefieldfill+
							"', '"+moreField2Sql+"','"+Main.getDateTime()+"','" + Main.docSklad +"'" 
							+ coords + ")");
					
					// send Check-In
					String recipient = klientText.getText().toString();
					// The recipient is cut to 70 characters before it goes into the info message
					// and the check-in record.
					if (recipient.length() > 70) recipient = recipient.substring(0, 70);
					
					// Info message fields joined with |: type, date, recipient, sum.
					String cnf = String.valueOf(DocType) + "|"+date1+"|"+recipient+"|"+summa2;
					Main.AddInfoMessage(cnf);
	        		
	        		
	        		// Check-in добавляется только при создании документа
	        		Main.AddCheckIn(latitude, longitude, Main.getDateTimeYMDHIS(), DocType, klientText.getTag().toString(), recipient, Main.getSerialNo(Tfrmnewdoc.this));
	        	}
				
					// One transaction writes the questionnaire lines, remains lines and document
					// lines and then clears name2, so either all of it commits or none of it does.
					db.beginTransaction();
		        	if (DocType == 94) {
		        		if (!params.equals("")) {
		            		// Each non-empty line is split on a literal |, escaped because split
		            		// takes a regex. Two or more parts insert id and value, so 12|yes
		            		// gives ('12','yes'); a single part inserts the id with an empty
		            		// value.
		            		String[] kolembrapar=params.split("\n");
		            		for (int i=0; i<kolembrapar.length; i++) {
		            			if (!kolembrapar[i].equals("")) {
		            				String[] strpar=kolembrapar[i].split("\\|");
		            				if (strpar.length>=2) {
		            	        		String quoted = "'";
		            					String sqlIns = "";
		            					sqlIns += "INSERT INTO anketa_telo (";
		            					sqlIns += "  countid           ";
		            					sqlIns += " ,param_id        ";
		            					sqlIns += " ,param_value        ";
		            					sqlIns += " )  VALUES ( ";
		            					sqlIns += anketaId ;
		            					sqlIns += "," + quoted + sqlText(strpar[0]) + quoted;
		            					sqlIns += "," + quoted + sqlText(strpar[1]) + quoted;
		            					sqlIns += " )";
		            					
		            					db.execSQL(sqlIns);
		            				} else{
										if (strpar.length==1){
		            	        		String quoted = "'";
		            					String sqlIns = "";
		            					sqlIns += "INSERT INTO anketa_telo (";
		            					sqlIns += "  countid           ";
		            					sqlIns += " ,param_id        ";
		            					sqlIns += " ,param_value        ";
		            					sqlIns += " )  VALUES ( ";
		            					sqlIns += anketaId ;
		            					sqlIns += "," + quoted + sqlText(strpar[0]) + quoted;
		            					sqlIns += "," + quoted  +  ""  + quoted;
		            					sqlIns += " )";
		            					db.execSQL(sqlIns);
										}
		            				}
		            			}
		            		}	
		            	}
		        		
		                // Remains lines for the order's remains header are copied straight from
		                // name2 rows with a positive tovar_klient_ost.
		                String sqlIns = "";
		                sqlIns += "INSERT INTO zayavka_telo (";
		                sqlIns += "  countid           ";
		                sqlIns += " ,telo_tcod        ";
		                sqlIns += " ,telo_group        ";
		                sqlIns += " ,telo_name        ";
		                sqlIns += " ,telo_cena        ";
		                sqlIns += " ,telo_kolnal      ";
		                sqlIns += " ,telo_price_id      ";
		                sqlIns += " ,telo_unit      ";
		                sqlIns += " )   ";
		                sqlIns += " SELECT ";
		                sqlIns += ostId ;
		                sqlIns += " ,tcod ";
		                sqlIns += " ,group_number ";
		                sqlIns += " ,tovar_name ";
		                sqlIns += " ,tovar_cenaprod";
		                sqlIns += " ,tovar_klient_ost";
		                sqlIns += " ,price_id";
		                sqlIns += " ,tovar_unit";
		                sqlIns += " FROM name2";
		                sqlIns += " WHERE tovar_klient_ost>0 AND tovar_klient_ost<>''";
		                
		                db.execSQL(sqlIns);
		        	} 

	                // Document lines are copied from every name2 row with a positive quantity,
	                // with its current sale price, price id and unit.
	                String sqlIns = "";
	                sqlIns += "INSERT INTO zayavka_telo (";
	                sqlIns += "  countid           ";
	                sqlIns += " ,telo_tcod        ";
	                sqlIns += " ,telo_group        ";
	                sqlIns += " ,telo_name        ";
	                sqlIns += " ,telo_cena        ";
	                sqlIns += " ,telo_kolnal      ";
	                sqlIns += " ,telo_price_id      ";
	                sqlIns += " ,telo_unit      ";
	                sqlIns += " )   ";
	                sqlIns += " SELECT ";
	                sqlIns += editid1 ;
	                sqlIns += " ,tcod ";
	                sqlIns += " ,group_number ";
	                sqlIns += " ,tovar_name ";
	                sqlIns += " ,tovar_cenaprod";
	                sqlIns += " ,tovar_kolnal";
	                sqlIns += " ,price_id";
	                sqlIns += " ,tovar_unit";
	                sqlIns += " FROM name2";
	                sqlIns += " WHERE tovar_kolnal>0 AND tovar_kolnal<>''";
	                
	                db.execSQL(sqlIns);
	                
					// Zeroes the working columns so the next document starts clean.
					db.execSQL("update name2 set tovar_kolnal=0,tovar_klient_ost=0,tovar_cenaprod=0,tovar_unit = '' where (tovar_kolnal<>0 and tovar_kolnal<>'') OR (tovar_klient_ost<>0 AND tovar_klient_ost<>'') OR (tovar_cenaprod<>0 AND tovar_cenaprod<>'')");
					db.setTransactionSuccessful();
					db.endTransaction();

	            
					String msgTypeName = Main.GetTypeVisitName(DocType);
					String msgUserName = klientText.getText().toString();
					String SystemMessageName  = msgTypeName + "\n"+msgUserName+"\nсумма: "+summa2;
					
		            // summa2 is parsed as a double; for payments it is the typed amount text.
		            Main.AddSystemMassage(Tfrmnewdoc.this, SystemMessageName, klientText.getTag().toString(), DocType, Double.parseDouble(summa2));					        	    	        
		        	
					finish();
	            }
	        }); 
	        
	        mDateDisplay.setOnClickListener(new View.OnClickListener() { 
	            public void onClick(View v) { 
	                // Uses the legacy managed dialog; onCreateDialog builds the picker from mYear,
	                // mMonth and mDay.
	                showDialog(DATE_DIALOG_ID); 
	            } 
	        }); 
	        // Applied only when neither an edited document nor the intent supplied a client.
	        setDefaultClient();
	        
	        requestCurrentLocation();
	}
	
	/**
	 * Position of a payment code in mVidOpCodes; null or unknown codes give 0.
	 */
	private int getVidOpPosition(String code) {
		if (code == null) return 0;
		for(int i = 0; i < mVidOpCodes.length; ++i)
			if (mVidOpCodes[i].equals(code)) return i;
		return 0;
	}
	
	/**
	 * Code for a spinner position; an out-of-range position such as -1, when nothing is selected,
	 * gives "0".
	 */
	private String getVidOpCode(int position) {
		if (position >= 0 && position < mVidOpCodes.length)
			return mVidOpCodes[position];
		return "0";
	}
	
	/**
	 * Shows the coordinates under the form and makes them open in Google Maps when tapped.
	 */
	private void refreshLocationView() {
		final TextView location = (TextView)findViewById(R.id.location);
		if (location == null) return;
		location.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try {
					// The shown "lat, lng" text becomes a geo: URI; the map app starts only if it
					// is installed and can handle the intent.
					Uri gmmIntentUri = Uri.parse("geo:" + location.getText().toString());
					Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
					mapIntent.setPackage("com.google.android.apps.maps");
					if (mapIntent.resolveActivity(getPackageManager()) != null) {
						startActivity(mapIntent);
					}						
				} catch (Exception e) { 
					e.printStackTrace();
				} 
			}
		});
		
		
		// Posted so the text is set on the view's thread. A fresh fix wins over the stored mLat
		// and mLng, and with neither the view is hidden.
		location.post(new Runnable() {
			@Override
			public void run() {
				if (mLocation != null) {					
					location.setText(mLocation.getLatitude()+ ", " + mLocation.getLongitude());
					location.setVisibility(View.VISIBLE);
				} else {
					if (!mLat.equals("") && !mLng.equals("")) {
						location.setText(mLat + ", " + mLng);
						location.setVisibility(View.VISIBLE);
					} 
					else location.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Stores the picked date and rewrites the date field.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =
	        new DatePickerDialog.OnDateSetListener() {

	            public void onDateSet(DatePicker view, int year, 
	                                  int monthOfYear, int dayOfMonth) {
	                mYear = year;
	                mMonth = monthOfYear;
	                mDay = dayOfMonth;
	                updateDisplay();
	            }
	        };
	        
	/**
	 * On KitKat and later, a missing LOCATION_MODE setting leaves the mode OFF and gives false.
	 * Older versions count location as on when any provider is allowed.
	 */
	public boolean isLocationEnabled() {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
	        try {
	            locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
	        } catch (Settings.SettingNotFoundException e) {
	            e.printStackTrace();
	        }
	        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
	    } else {
	        String locationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
	        return !TextUtils.isEmpty(locationProviders);
	    }
	}

	
	/**
	 * Location state: the waiting dialog, the active receiver (at most one), the received fix, and
	 * the stored coordinates of an edited document.
	 */
	private AlertDialog mLocationDialog = null;
	private LocationReceiver mLocationReceiver = null;
	private Location mLocation = null;
	private String mLat = "";
	private String mLng = "";
	
	/**
	 * Copy and printed markers from the intent extras, defaulting to "0".
	 */
	private String copy_doc = "0";
	private String Print_doc = "0";
	
	/**
	 * Non-cancelable waiting dialog shown while the first location is awaited. Its Cancel button
	 * closes the activity, and dismissal clears the field.
	 */
	private void showCheckinDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Геолокация")
		        .setMessage("Опредение координат")
		        .setCancelable(false)
		        .setNegativeButton("Отмена",
		                new DialogInterface.OnClickListener() {
		                    public void onClick(final DialogInterface dialog, final int id) {
		                        finish();
		                    }
		                });
		
		mLocationDialog = builder.create();
		mLocationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {
				mLocationDialog = null;
			}
		});
		mLocationDialog.show();
	}
	
	/**
	 * Skips edited documents that are not copies. When custom-checkin is "1", every document needs
	 * a location: location off closes the form, and a missing permission is requested. Otherwise
	 * only a check-in insists, falling back to the order type, while other types try silently.
	 */
	private void requestCurrentLocation() {
		
		if (fdoc_id!=null && !copy_doc.equals("1")) return;		
				
		if (Main.GetConst("custom-checkin","").equals("1")) {
			
			// если геолокация выключена
			if (!isLocationEnabled()) {
				new AlertDialog.Builder(Tfrmnewdoc.this)
		        .setTitle("Геолокация")
		        .setMessage("Включите геолокацию!")
		        .setCancelable(false)
		        .setNegativeButton("Назад", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        finish();
                    }
                })
		        .show();
				return;
			}
			
			if (hasLocationPermissions()) {
				showCheckinDialog();
				getCurrentLocation();
			} else{
				openLocationPermissionsRequest();
			}				
			
		} 
		else if (DocType == 44) {
			if (!isLocationEnabled()) {
				new AlertDialog.Builder(Tfrmnewdoc.this)
		        .setTitle("Геолокация")
		        .setMessage("Включите геолокацию!")
		        .setCancelable(false)
		        .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Cancelling returns the type spinner to the order position instead of
                        // closing the form.
                        docList.setSelection(0);                        
                    }
                })
		        .show();
				return;
			}
			
			if (hasLocationPermissions()) {
				getCurrentLocation();
			} else {
				// Leaves the check-in type before asking for permission;
				// onRequestPermissionsResult calls this method again when it is granted.
				docList.setSelection(0);
				openLocationPermissionsRequest();
			}			
		} else {
			getCurrentLocation();
		}
	}
	
	/**
	 * Registers one location receiver and starts the location service. On the first callback the
	 * listener keeps a non-null fix, refreshes the view and dismisses the waiting dialog, then
	 * unregisters.
	 */
	private void getCurrentLocation() {
		
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		
		// Synchronized with cancelLocation, so only one receiver is registered and it is
		// unregistered once.
		synchronized (this) {
			if (mLocationReceiver != null) return;
			mLocationReceiver = LocationReceiver.registerReceiver(this, new OnLocationReceiveListener(){
			
				@Override
				public void onLocationReceive(Location location) {
					if (location != null) {
						
						mLocation = location;
						refreshLocationView();						
						
						// закрываем окно определения координат
						if (mLocationDialog != null) {
							mLocationDialog.dismiss();
						}
						mLocationDialog = null;
					}
					// Unregisters after any callback, even one with a null location.
					cancelLocation();
				}
			});
			Utils.startServiceOnce(this);
		}
	}
	
	private void cancelLocation() {
		synchronized (this) {
			if (mLocationReceiver != null) {
				mLocationReceiver.unregisterReceiver(this);
				mLocationReceiver = null;
			}
		}
	}
	
	/**
	 * Only the fine location permission is checked.
	 */
	private boolean hasLocationPermissions() {
		int fine = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		return fine == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	private static final int REQUEST_ACCESS_FINE_LOCATION_PERMISSIONS = 4321;
	private void openLocationPermissionsRequest() {
		List<String> permissions = new ArrayList<String>();
		permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		final String[] permissionsArray = permissions.toArray(new String[permissions.size()]);
		ActivityCompat.requestPermissions(this, permissionsArray, REQUEST_ACCESS_FINE_LOCATION_PERMISSIONS);
    }
	
	/**
	 * Shown when the permission is denied: Settings opens this app's details page, and both
	 * buttons close the form.
	 */
	private void showLocationSettingsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false)
				.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						finish();
					}
				})
				.setPositiveButton("Настройки", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						i.setData(Uri.fromParts("package", getPackageName(), null));
						startActivity(i);
						finish();
					}
				})
				.setTitle("Геолокация")
				.setMessage("Приложению необходим доступ к данным о геолокации\nПредоставьте доступ к данным о местоположении в настройка приложения");
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * A grant repeats the whole location request; a denial offers the settings dialog.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_ACCESS_FINE_LOCATION_PERMISSIONS) {
			for(int i = 0; i < permissions.length; ++i) {
				if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
					if (grantResults[i]== PackageManager.PERMISSION_GRANTED) {
						requestCurrentLocation();
					} else {
						showLocationSettingsDialog();
					}
				}
			}
		}
	}
	
	/**
	 * Raised by setEditKlient when the client code changes and consumed in onResume.
	 */
	private static boolean showKlientPlanDialog = false;
	
	/**
	 * Fills a configured default client when none is chosen, following the same steps as
	 * initKlientOnCreate. The lock check goes through checkClientLock, which refuses only for
	 * orders. Units from the last order are written only where tovar_unit is empty.
	 */
	private void setDefaultClient() {
		
		if (!KlientCountID.equals("")) return;
		
		String defaultKlientCode = Main.GetConst("defaultKlientCode", "", true);
		if (defaultKlientCode.equals("")) return;
		
		Cursor klient = db.rawQuery("SELECT * FROM klient WHERE countid = ?", new String[] {defaultKlientCode});
		if (klient == null) return;
		if (klient.getCount() == 0) {
			klient.close();
			return;
		}
		klient.moveToFirst();

		KlientLock = klient.getInt(klient.getColumnIndex("klient_lock"));
		KlientHardLock = klient.getInt(klient.getColumnIndex("hardlock"));
		KlientLimit = klient.getDouble(klient.getColumnIndex("klient_limit"));
		KlientSaldo = klient.getDouble(klient.getColumnIndex("klient_saldo"));
		String clientName = klient.getString(klient.getColumnIndex("klient_name"));
		// On refusal the client field stays empty, while the cached lock, limit and debt already
		// hold this client's values.
		if (!checkClientLock(this, clientName)) return;
				
		Tfrmnewdoc.setEditKlient(klient.getString(klient.getColumnIndex("klient_name")), klient.getString(klient.getColumnIndex("countid")));
		
		
		Main.CenaPrice = klient.getInt(klient.getColumnIndex("klient_cena"));
        if (Main.CenaPrice > 30 || Main.CenaPrice<=1) {
        	Main.CenaPrice = 2;
        }
        
        int countPrices = priceList.getCount();
        for(int i=0; i<price_codes.length; i++) {
        	if (price_codes[i] == Main.CenaPrice) {
        		if (i < countPrices) priceList.setSelection(i); else ShowMessage("Отсутствует некоторые цены");
        	}
        }
        	
        
        String darkClient = klient.getString(klient.getColumnIndex("dark"));
		setSumma();
		String clientInfo = "Дебиторская задолженность: " + klient.getString(klient.getColumnIndex("klient_saldo"))+" "+Main.Currency;

		// show client additional info
		Cursor clientRow = db.rawQuery("select param_name,param_value from spr_dopinfo where countid=?", new String[] {klient.getString(klient.getColumnIndex("countid"))});
		for(int i=0; i< clientRow.getCount(); i++) { 
			clientRow.moveToNext();
			String dopInfoName = clientRow.getString(clientRow.getColumnIndex("param_name"));
			String dopInfoValue = clientRow.getString(clientRow.getColumnIndex("param_value"));
			if (!dopInfoValue.equals("")) {
				clientInfo += "\n" + dopInfoName+": "+ dopInfoValue;
			}
		}
		clientRow.close();
		
		Tfrmnewdoc.setKlientInfo(clientInfo, darkClient);
		// end show client additional info
		
/* информация в новом документе
 * 1. количество из последней заявки клиента
 * 2. остаток клиента из последнего документа остатков
 */
		//1. колонка tovar_kolbeznal (количество из последней заявки)
		db.execSQL("UPDATE name2 SET tovar_kolbeznal=0 WHERE tovar_kolbeznal<>0 OR tovar_kolbeznal=''");
		// Latest non-deleted order of this client, found by ascending doc_date and moveToLast.
		String sql = "select countid from nshap where doc_kklient=? AND doc_tipdoc=94 AND doc_del=0 ORDER BY doc_date";
		Cursor docRow = db.rawQuery(sql, new String[] {klient.getString(klient.getColumnIndex("countid"))});
		if (docRow.getCount() != 0)
		{
			docRow.moveToLast();

			String id = docRow.getString(0);
			docRow.close();
			docRow = db.rawQuery("select telo_tcod,telo_kolnal,telo_cena,telo_unit FROM zayavka_telo WHERE  countid="+id, null);
			db.beginTransaction();
			while (docRow.moveToNext()) {
				sql = "UPDATE name2 SET tovar_kolbeznal="+String.valueOf(docRow.getDouble(1))+" WHERE tcod='"+docRow.getString(0)+"'";
				db.execSQL(sql);
				
				// The unit is only filled where none is set yet.
				sql = "UPDATE name2 SET tovar_unit='" + docRow.getString(3) +"' WHERE tcod='"+docRow.getString(0)+"' AND tovar_unit = '' ";
				db.execSQL(sql);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}		
		docRow.close();
		
		//2. колонка tovar_klient_ost_last (остаток клиента из последнего документа остатков)
		db.execSQL("UPDATE name2 SET tovar_klient_ost_last=0 WHERE tovar_klient_ost_last<>0 OR tovar_klient_ost_last=''");
		// The latest remains document (type 99) feeds tovar_klient_ost_last.
		sql = "select countid from nshap where doc_kklient=? AND doc_tipdoc=99 AND doc_del=0 ORDER BY doc_date";
		docRow = db.rawQuery(sql, new String[] {klient.getString(klient.getColumnIndex("countid"))});
		if (docRow.getCount() != 0)
		{
			docRow.moveToLast();
			String id = docRow.getString(0);
			docRow.close();
			docRow = db.rawQuery("select telo_tcod,telo_kolnal,telo_cena FROM zayavka_telo WHERE  countid="+id, null);
			db.beginTransaction();
			while (docRow.moveToNext()) {
				sql = "UPDATE name2 SET tovar_klient_ost_last="+String.valueOf(docRow.getDouble(1))+" WHERE tcod='"+docRow.getString(0)+"'";
				db.execSQL(sql);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		docRow.close();
		// The button stays unclickable until the worker's setSkidka pass ends and the handler
		// makes it clickable again.
		addProductButton.setClickable(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				setSkidka();
				handler.sendEmptyMessage(0);
			}
		}).start();						
		klient.close();
	}
	
	/**
	 * Warehouse choice is shown only for orders and returns, and only when the sklad table has
	 * rows.
	 */
	private void refreshSkladVisibility() {
		if (sklad_codes.length == 0) {
			tableRow7_1.setVisibility(View.GONE);			
		} else if (DocType == 94 || DocType == 12) {
			tableRow7_1.setVisibility(View.VISIBLE);			
		} else { 			
			tableRow7_1.setVisibility(View.GONE);
		}
	}
	 
	 /**
	  * Writes dd.MM.yyyy with zero padding. mMonth is zero-based, so day 5 with mMonth 2 shows
	  * 05.03 followed by the year.
	  */
	 private void updateDisplay() { 
		//проверка на формат Даты (01 или 1)
		 String ParamDay, ParamMonth, ParamYear;
		 ParamDay=String.valueOf(mDay);
		   if(ParamDay.length()==1){
		 	  ParamDay="0"+ParamDay;
		   }
		 ParamMonth=String.valueOf(mMonth+1);
		   if(ParamMonth.length()==1){
			   ParamMonth="0"+ParamMonth;
		   }
		 ParamYear=String.valueOf(mYear);
		 
		 mDateDisplay.setText( 
				new StringBuilder() 
		 			.append(ParamDay).append(".") 
		 			.append(ParamMonth).append(".")
		 			.append(ParamYear).append("")); 
	}
	 
	@Override
    protected Dialog onCreateDialog(int id) { 
        switch (id) { 
        case DATE_DIALOG_ID: 
            // Built from the current fields, so the picker opens on the shown date.
            return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay); 
        } 
        return null; 
    }
	
	/**
	 * Static entry point for setting the client; a null code becomes empty. showKlientPlanDialog
	 * is raised only when the code differs from the previous KlientCountID, so choosing the same
	 * client again does not raise it.
	 */
	public static void setEditKlient(String ntext,String ns){
		
		if (ns==null) ns = "";
		klientText.setText(ntext);
	    klientText.setTag(ns);
	    showKlientPlanDialog = (KlientCountID == null || !KlientCountID.equals(ns));
	    KlientCountID = ns;
	    KlientName = ntext; 
	}
	
	/**
	 * Always fills the document number, but fills the amount only when that field is empty, with
	 * commas turned into dots: "150,5" becomes "150.5".
	 */
	public static void setEditPPO(String doc,String summa){
		
		ppoText.setText(doc);
	    String val = summa.replaceAll(",", ".");
		if (poSumma.getText().length()==0) {
			poSumma.setText(val);
		}
	}
	
	
	/**
	 * Shows the client text and the dark checkbox. The checkbox is hidden for type 100 or a null
	 * value, and visible for "1" and "2", with "2" checked.
	 */
	public static void setKlientInfo(String ninfo,String darkClient){
		
		klientTextInfo.setText(ninfo);
		
		if ((DocType!=100) && (darkClient != null)){
			
			if ((darkClient.equals("1") || darkClient.equals("2"))) {
				cIsNalog.setChecked(darkClient.equals("2"));	
				IsNalog.setVisibility(View.VISIBLE);
			} else IsNalog.setVisibility(View.GONE);
			
			
		} else IsNalog.setVisibility(View.GONE);
	    
	}
	
	/**
	 * Sum of quantity times sale price over rows with a positive quantity; with no such rows SQL's
	 * sum is null and the result is 0.
	 */
	public static Double getSumma(){
		Double res = 0.00;
		Cursor summa = db.rawQuery("select sum(tovar_kolnal*tovar_cenaprod) as summa from name2 where tovar_kolnal>0 AND tovar_kolnal<>''",  null );
        if(summa.getCount()!=0){
        	summa.moveToNext();
        	
            if(summa.getString(0)!=null){            	  	           	     
        	  res  = summa.getDouble(0); 
            }
        }
        summa.close();
        return res;
	}
	
	
	
	/**
	 * Shows the current total with the currency and returns true when it differs from an earlier
	 * non-empty text. The first display, while the text is still empty, returns false; an earlier
	 * 100 and a new 120, each with the currency, give true.
	 */
	public static boolean setSumma(){
		boolean result = false;
		
		Cursor summa = db.rawQuery("select sum(tovar_kolnal*tovar_cenaprod) as summa from name2 where tovar_kolnal>0 AND tovar_kolnal<>''",  null );
        
        if(summa.getCount()!=0){
        	summa.moveToNext();
        	
            String summa2 = "0.00";
            if(summa.getString(0)!=null){            	  	           	     
        	  summa2 = summa.getString(0); 
            }
            summa.close();
            
            summa2 += " "+Main.Currency;
            
            // флаг изменения цен ( кроме первого вызова)
            String prevSumma = SummaText.getText().toString();
            result = !(prevSumma.equals("") || prevSumma.equals(summa2));
            
            SummaText.setText(summa2);

            SkladName.setText("");
            SummaTextSklad.setText("");
            
            if (Main.ViewSummaSklad.equals("1")) {
            	// The per-warehouse breakdown groups the same sum by tovar_sklad. Each group
            	// appends a name line and an amount line, with the name falling back to "Склад №"
            	// plus the code.
            	Cursor sum_sklad = db.rawQuery("select sum(tovar_kolnal*tovar_cenaprod) as summa,tovar_sklad from name2 where tovar_kolnal>0 AND tovar_kolnal<>'' GROUP BY tovar_sklad",  null );
				 while(sum_sklad.moveToNext()){
					 String _skladCode = sum_sklad.getString(1);
					 String _skladName = SkladNames.containsKey(_skladCode) ? SkladNames.get(_skladCode): "Склад №"+sum_sklad.getString(1);
					 SkladName.append(_skladName+":\n");
					 SummaTextSklad.append(sum_sklad.getString(0)+" "+Main.Currency+"\n");
				 }
				 sum_sklad.close();
				 
				 SkladName.setVisibility(View.VISIBLE);
				 SummaTextSklad.setVisibility(View.VISIBLE);
            }
            else {
            	SkladName.setVisibility(View.GONE);
				SummaTextSklad.setVisibility(View.GONE);
            }
        } else {
        	summa.close();
        }		
        return result;		
	}	
	
	
	
	public void ShowMessage(String msg) {
		ShowMessage(msg, this);		
	}
	
	/**
	 * Modal message with a single OK button.
	 */
	private static void ShowMessage(String msg, Context context) {
		new AlertDialog.Builder(context).setTitle("Сообщение").setMessage(msg).setPositiveButton("OK", null).show();		
	}
	
	private DbOpenHelper dbOpenHelper;
	/**
	 * Reserves the next document id: max(countid) of autoinc plus one, or 1 when the table is
	 * empty. The id is then inserted so the next call gets a larger one; max 41 gives 42.
	 */
	private Integer GetCurrentCountId(){
		Integer maxcountid = 1;
		Cursor c1 = db.rawQuery("select max(countid) as countid from autoinc", null);				
		if (c1.getCount()!=0) {
			c1.moveToNext();	  
			if (c1.getString(0)!=null) {
				maxcountid = Integer.parseInt(c1.getString(0))+1;
			}
		}				
		c1.close();
		db.execSQL("INSERT INTO autoinc (countid) VALUES ("+maxcountid+")");
		return maxcountid;
	}	
	
	// экранирование апострофов для строковых литералов SQL
	private static String sqlText(String value) {
		// Null stays null, and each apostrophe is doubled: a'b becomes a''b.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Full repricing that also rewrites prices of lines already entered.
	 */
	public static void setSkidka() {
		setSkidka(true);
	}
	
	/**
	 * Set by each setSkidka run: true when a general rule exists for the current payment method.
	 */
	public static boolean hasSkidkaPoViduOplat = false;
	/**
	 * Pricing chain over name2: each row's prior resets to 0 and tovar_cenaprod_origin to the base
	 * column tovar_cena<Main.CenaPrice>. Client price columns, client, general and payment-method
	 * discounts then rewrite origin. Origin is copied into tovar_cenaprod, and quantity-multiple
	 * discounts adjust that. Payments and an empty skidka table skip it all.
	 */
	public static void setSkidka(boolean clearOldValues) {
		
		String sql;
		if (DocType == 7) return; 
		
		Cursor c = db.rawQuery("SELECT * FROM skidka LIMIT 1",null);
		Main.isSkidka = 0;
		int cn = c.getCount();
		c.close();
		if ( cn == 0) return;
		
		hasSkidkaPoViduOplat = hasSkidkaPoViduOplat();
		// A general payment-method rule forces a full rewrite even when the caller asked to keep
		// entered prices.
		clearOldValues = (clearOldValues | hasSkidkaPoViduOplat);
		
		db.beginTransaction();
		// With LockPrice "1" and no forced clear, only rows without a quantity are repriced, so
		// entered lines keep their prices.
		if (!clearOldValues && Main.LockPrice.equals("1")) {
			// обновляем только нулевые заказы в документе
			sql = "UPDATE name2 SET prior=0, tovar_cenaprod_origin = REPLACE(tovar_cena" + Main.CenaPrice + ",',','.') WHERE tovar_kolnal <= 0 OR tovar_kolnal = ''";
		} else {
			sql = "UPDATE name2 SET prior=0, tovar_cenaprod_origin = REPLACE(tovar_cena" + Main.CenaPrice + ",',','.')";
		}		
		db.execSQL(sql);

		// Order matters: each rule writes only rows whose prior is at most its own priority, then
		// stores that priority. So a higher priority set earlier blocks later, lower ones. A
		// client group rule with priority 5 marks its rows 5; a later general product rule with
		// priority 3 skips them, while one with 7 overrides them.
		ustanovkaSpecCenyPoKlientu();
		skidkaPoKlientu();
		
		// общие скидки по товару, группе и бренду
		skidkaPoTovaru();
		// цена по вид оплаты
		// вид оплат + тов цена
		skidkaPoViduOplat();
		
		if (!clearOldValues && Main.LockPrice.equals("1")) {
			// обновляем только нулевые заказы в документе
			sql = "UPDATE name2 SET tovar_cenaprod = tovar_cenaprod_origin WHERE tovar_kolnal <= 0 OR tovar_kolnal = ''";
		} else {
			sql = "UPDATE name2 SET tovar_cenaprod = tovar_cenaprod_origin";
		}		
		db.execSQL(sql);
		
		// Runs after the copy into tovar_cenaprod, which would otherwise overwrite the
		// multiple-quantity prices it sets.
		skidkaZaKratnost(null);

		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Client rules with tovar_cena_id from 1 to 30 switch rows to another price column,
	 * tovar_cena<id>, first for a group, then for a brand, then for a single product.
	 */
	private static void ustanovkaSpecCenyPoKlientu() {
		
		// Quick existence check, so clients without rules skip the three queries.
		String sql = "SELECT * FROM skidka WHERE klient_countid='" + KlientCountID +"' LIMIT 1";
		Cursor c = db.rawQuery(sql,null);
		int cn = c.getCount();
		c.close();
		if ( cn == 0) return;
		
		String _userSkidkaWhere = " AND klient_countid='" + KlientCountID + "' " +
								  " AND (tovar_cena_id > 0 AND tovar_cena_id <= 30) " +
								  " AND vid_oplat = '' " +
								  " AND kratnost <= 0 ";
		
		// клиент уст спец прайс + группа
		sql = "select tovar_cena,tovar_percent,tovar_tcod,tovar_prior,group_number,tovar_cena_id from skidka WHERE tovar_tcod = '0' AND (brand_id = '' OR brand_id = '0') AND group_number <> '0'" + _userSkidkaWhere;
		Cursor skidka_privednay = db.rawQuery(sql, null);
		while (skidka_privednay.moveToNext()) {
			  sql = "UPDATE name2 SET tovar_cenaprod_origin=" + "tovar_cena"+skidka_privednay.getInt(skidka_privednay.getColumnIndex("tovar_cena_id"))+", prior="+
		    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) +" WHERE group_number = '"+ 
		    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("group_number")) +"' AND prior<="+ 
		    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior"));
		      db.execSQL(sql);
		      Main.isSkidka = 1;
			}
		skidka_privednay.close();
		
		// клиент уст спец прайс + бренд
		sql = "select tovar_cena,tovar_percent,tovar_tcod,tovar_prior,group_number,brand_id,tovar_cena_id from skidka WHERE tovar_tcod = '0' AND group_number = '0' AND (brand_id <> '' AND brand_id <> '0')" + _userSkidkaWhere;
		skidka_privednay = db.rawQuery(sql, null);
		while (skidka_privednay.moveToNext()) {
			  sql = "UPDATE name2 SET tovar_cenaprod_origin=" + "tovar_cena"+skidka_privednay.getInt(skidka_privednay.getColumnIndex("tovar_cena_id"))+", prior="+
			  		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) +" WHERE brand_id = '"+ 
			  		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("brand_id")) +"' AND prior<="+ 
			  		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior"));
		     db.execSQL(sql);
		     Main.isSkidka = 1;
			}
		skidka_privednay.close();
		
		// клиент уст спец прайс + товар
		sql = "select tovar_cena,tovar_percent,tovar_tcod,tovar_prior,tovar_cena_id from skidka WHERE tovar_tcod<>'0' AND (brand_id = '' OR brand_id = '0')" + _userSkidkaWhere;
		skidka_privednay = db.rawQuery(sql, null);
		while (skidka_privednay.moveToNext()) {
			  sql = "UPDATE name2 SET tovar_cenaprod_origin=" + "tovar_cena"+skidka_privednay.getInt(skidka_privednay.getColumnIndex("tovar_cena_id"))+", prior="+
			  		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) +" WHERE tcod='"+ 
			  		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_tcod"))+"' AND prior<="+ 
			  		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior"));
		     db.execSQL(sql);
		     Main.isSkidka = 1;
			}
		skidka_privednay.close();		
	}
    
	/**
	 * Client rules without a price-column switch. A tovar_cena other than "0" sets a fixed price;
	 * otherwise tovar_percent is taken off the base column, so base 200 with 10 percent gives
	 * 200*(100-10)/100 = 180. Scopes apply in order: product, group, brand, brand with group, then
	 * one general rule.
	 */
	private static void skidkaPoKlientu() {
		String sql = "SELECT * FROM skidka WHERE klient_countid='" + KlientCountID + "' LIMIT 1";
		Cursor c = db.rawQuery(sql,null);
		int cn = c.getCount();
		c.close();
		if ( cn == 0) return;
		
		String _userSkidkaWhere = " AND klient_countid='" + KlientCountID + "'" +
								  " AND (tovar_cena_id <= 0 OR tovar_cena_id > 30) " +
								  " AND vid_oplat = '' " +
								  " AND kratnost <= 0 ";
		
		// клиент + тов % + тов цена 
	    sql = "select tovar_cena,tovar_percent,tovar_tcod,tovar_prior from skidka WHERE tovar_tcod<>'0' AND (brand_id = '' OR brand_id = '0')" + _userSkidkaWhere;
	    
	    Cursor skidka_privednay = db.rawQuery(sql, null);
	    while (skidka_privednay.moveToNext()) {
	    	 if (!skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_cena")).equals("0")) {
				  // Commas in stored numbers are turned into dots so SQLite reads them as
				  // decimals.
				  sql = "UPDATE name2 SET tovar_cenaprod_origin='" + skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_cena")).replace(",", ".") +"', prior="+
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) +" WHERE tcod='"+ 
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_tcod"))+"' AND prior<="+ 
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior"));
				  db.execSQL(sql);
	    	 } else {
				  sql = "UPDATE name2 SET tovar_cenaprod_origin=" + "tovar_cena"+Main.CenaPrice+"*(100-("+ 
						  skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_percent")).replace(",", ".") +"))/100, prior="+
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) +" WHERE tcod='"+ 
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_tcod"))+"' AND prior<="+ 
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior"));
				  db.execSQL(sql);	    		
	    	 }
		     Main.isSkidka = 1;
			}
	    skidka_privednay.close();
	    
		// клиент + группа % + группа цена 
		sql = "select tovar_cena,tovar_percent,tovar_tcod,tovar_prior,group_number from skidka WHERE tovar_tcod = '0' AND group_number <> '0' AND (brand_id = '' OR brand_id = '0')" + _userSkidkaWhere;
		skidka_privednay = db.rawQuery(sql, null);
		while (skidka_privednay.moveToNext()) {
	    	 if (!skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_cena")).equals("0")) {
				  sql = "UPDATE name2 SET tovar_cenaprod_origin='" + skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_cena")).replace(",", ".") +"', prior="+
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) +" WHERE group_number = '"+ 
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("group_number")) +"' AND prior<="+ 
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior"));
				  db.execSQL(sql);
	    	 } else {
				  sql = "UPDATE name2 SET tovar_cenaprod_origin=" + "tovar_cena"+Main.CenaPrice+"*(100-("+ 
				    		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_percent")).replace(",", ".") +"))/100, prior="+
				    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) +" WHERE group_number = '"+ 
				    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("group_number")) +"' AND prior<="+ 
				    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior"));
				  db.execSQL(sql);	    		
	    	 }
		     Main.isSkidka = 1;
			}
		skidka_privednay.close();
		
		// клиент + бренд % + бренд цена 
		sql = "select tovar_cena,tovar_percent,tovar_tcod,tovar_prior,group_number,brand_id from skidka WHERE tovar_tcod = '0' AND group_number = '0' AND (brand_id <> '' AND brand_id <> '0')" + _userSkidkaWhere;
		skidka_privednay = db.rawQuery(sql, null);
		while (skidka_privednay.moveToNext()) {
	    	 if (!skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_cena")).equals("0")) {
				  sql = "UPDATE name2 SET tovar_cenaprod_origin='" + skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_cena")).replace(",", ".") +"', prior="+
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) +" WHERE brand_id = '"+ 
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("brand_id")) +"' AND prior<="+ 
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior"));
				  db.execSQL(sql);
	    	 } else {
				  sql = "UPDATE name2 SET tovar_cenaprod_origin=" + "tovar_cena"+Main.CenaPrice+"*(100-("+ 
				    		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_percent")).replace(",", ".") +"))/100, prior="+
				    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) +" WHERE brand_id = '"+ 
				    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("brand_id")) + "' AND prior<="+ 
				    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior"));
				  db.execSQL(sql);	    		
	    	 }
		     Main.isSkidka = 1;
			}
		skidka_privednay.close();
		
		// клиент + бренд и группа 
		sql = "select tovar_cena,tovar_percent,tovar_tcod,tovar_prior,group_number,brand_id from skidka WHERE (brand_id <> '' AND brand_id <> '0') AND group_number<>'0' AND tovar_tcod = '0'" + _userSkidkaWhere;
		skidka_privednay = db.rawQuery(sql, null);
		while (skidka_privednay.moveToNext()) {
	    	 if (!skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_cena")).equals("0")) {
				  sql = "UPDATE name2 SET tovar_cenaprod_origin='" + skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_cena")).replace(",", ".") +"', prior="+
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) +" WHERE brand_id='"+ 
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("brand_id")) +"' AND group_number='"+ 
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("group_number")) + "' AND prior<="+ 
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior"));
				  db.execSQL(sql);
	    	 } else {
				  sql = "UPDATE name2 SET tovar_cenaprod_origin=" + "tovar_cena"+Main.CenaPrice+"*(100-("+ 
				    		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_percent")).replace(",", ".") +"))/100, prior="+
				    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) +" WHERE brand_id='"+ 
				    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("brand_id")) +"' AND group_number='"+ 
				    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("group_number")) + "' AND prior<="+ 
				    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior"));
				  db.execSQL(sql);	    		
	    	 }
		     Main.isSkidka = 1;
			}
		skidka_privednay.close();

		
		// клиент + общая % + общая цена 
		sql = "select tovar_cena,tovar_percent,tovar_tcod,tovar_prior,group_number from skidka WHERE tovar_tcod = '0' AND group_number = '0' AND (brand_id = '' OR brand_id = '0') " + _userSkidkaWhere + " LIMIT 1";
		// Only the first general client rule is used, because of the LIMIT 1.
		skidka_privednay = db.rawQuery(sql, null);
		while(skidka_privednay.moveToNext()){
	    	 if (!skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_cena")).equals("0")) {
				  sql = "UPDATE name2 SET tovar_cenaprod_origin='" + skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_cena")).replace(",", ".") +"', prior="+
							 	   		 skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) +" WHERE prior<="+ 
							 	   		 skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior"));
				  db.execSQL(sql); 		 
	    	 } else {
				  sql = "UPDATE name2 SET tovar_cenaprod_origin=" + "tovar_cena"+Main.CenaPrice+"*(100-("+ 
							 	    	skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_percent")).replace(",", ".") +"))/100, prior="+
							 	   		 skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) +" WHERE prior<="+ 
							 	   		 skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior"));
			     db.execSQL(sql);	    		
	    	 }
		     Main.isSkidka = 1;
		     
		}
		skidka_privednay.close();
		
	}
	
	
	/**
	 * General rules (klient_countid '0') for a product, group, brand, or brand with group, priced
	 * the same way as the client rules.
	 */
	private static void skidkaPoTovaru() {
		// общая + тов % + тов цена 
	    String sql = "select tovar_cena,tovar_percent,tovar_tcod,tovar_prior,group_number from skidka WHERE group_number = '0' AND (brand_id = '' OR brand_id = '0') AND tovar_tcod<>'0'" + 
	    			" AND klient_countid='0'  AND (tovar_cena_id <= 0 OR tovar_cena_id > 30)  AND vid_oplat = ''  AND kratnost <= 0 ";
	    Cursor skidka_privednay = db.rawQuery(sql, null);
	    if (skidka_privednay.getCount() > 0) {
			// Product rules reuse two compiled statements, one for a fixed price and one for a
			// percent; the percent form still takes the base column from Main.CenaPrice.
			SQLiteStatement tcod_val = db.compileStatement("UPDATE name2 SET tovar_cenaprod_origin=?, prior=? WHERE tcod=? AND prior<=?");
			SQLiteStatement tcod_per = db.compileStatement("UPDATE name2 SET tovar_cenaprod_origin=" + "tovar_cena"+Main.CenaPrice+"*(100-(?))/100, prior=? WHERE tcod=? AND prior<=?");
			SQLiteStatement use_stmt;
		   
			while (skidka_privednay.moveToNext()) {
				if (!skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_cena")).equals("0")) {
					tcod_val.bindString(1, skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_cena")).replace(",", "."));
					use_stmt = tcod_val;
				} else {
					tcod_per.bindString(1, skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_percent")) == null ? "0" : skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_percent")).replace(",", "."));
					use_stmt = tcod_per;
				}
				// A null priority or product code is bound as "0".
				use_stmt.bindString(2, skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) == null ? "0" : skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")));
				use_stmt.bindString(3, skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_tcod")) == null ? "0" : skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_tcod")));
				use_stmt.bindString(4, skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) == null ? "0" : skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")));
				use_stmt.execute();
				use_stmt.clearBindings();
				Main.isSkidka = 1;
			}
	    }
	    skidka_privednay.close();
		
		
		sql = "select tovar_cena,tovar_percent,tovar_tcod,tovar_prior,group_number from skidka WHERE tovar_tcod = '0' AND (brand_id = '' OR brand_id = '0') AND group_number<>'0'" +
				" AND klient_countid='0'  AND (tovar_cena_id <= 0 OR tovar_cena_id > 30)  AND vid_oplat = ''  AND kratnost <= 0 ";
		skidka_privednay = db.rawQuery(sql, null);
		while (skidka_privednay.moveToNext()) {
	    	 if (!skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_cena")).equals("0")) {
				  sql = "UPDATE name2 SET tovar_cenaprod_origin='" + skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_cena")).replace(",", ".") +"', prior="+
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) +" WHERE group_number='"+ 
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("group_number")) +"' AND prior<="+ 
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior"));
				  db.execSQL(sql);
	    	 } else {
				  sql = "UPDATE name2 SET tovar_cenaprod_origin=" + "tovar_cena"+Main.CenaPrice+"*(100-("+ 
				    		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_percent")).replace(",", ".") +"))/100, prior="+
				    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) +" WHERE group_number='"+ 
				    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("group_number")) + "' AND prior<="+ 
				    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior"));
				  db.execSQL(sql);	    		
	    	 }
		     Main.isSkidka = 1;
			}
		skidka_privednay.close();
		
		// общая + бренд % + бренд цена 
		sql = "select tovar_cena,tovar_percent,tovar_tcod,tovar_prior,group_number,brand_id from skidka WHERE tovar_tcod = '0' AND (brand_id <> '' AND brand_id <> '0') AND group_number='0'" +
				" AND klient_countid='0'  AND (tovar_cena_id <= 0 OR tovar_cena_id > 30)  AND vid_oplat = ''  AND kratnost <= 0 ";
		skidka_privednay = db.rawQuery(sql, null);
		while (skidka_privednay.moveToNext()) {
	    	 if (!skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_cena")).equals("0")) {
				  sql = "UPDATE name2 SET tovar_cenaprod_origin='" + skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_cena")).replace(",", ".") +"', prior="+
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) +" WHERE brand_id='"+ 
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("brand_id")) +"' AND prior<="+ 
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior"));
				  db.execSQL(sql);
	    	 } else {
				  sql = "UPDATE name2 SET tovar_cenaprod_origin=" + "tovar_cena"+Main.CenaPrice+"*(100-("+ 
				    		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_percent")).replace(",", ".") +"))/100, prior="+
				    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) +" WHERE brand_id='"+ 
				    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("brand_id")) + "' AND prior<="+ 
				    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior"));
				  db.execSQL(sql);	    		
	    	 }
		     Main.isSkidka = 1;
			}
		skidka_privednay.close();
		
		// общая + бренд и группа 
		sql = "select tovar_cena,tovar_percent,tovar_tcod,tovar_prior,group_number,brand_id from skidka WHERE tovar_tcod = '0' AND (brand_id <> '' AND brand_id <> '0') AND group_number<>'0' " +
				" AND klient_countid='0'  AND (tovar_cena_id <= 0 OR tovar_cena_id > 30)  AND vid_oplat = ''  AND kratnost <= 0 ";
		skidka_privednay = db.rawQuery(sql, null);
		while (skidka_privednay.moveToNext()) {
	    	 if (!skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_cena")).equals("0")) {
				  sql = "UPDATE name2 SET tovar_cenaprod_origin='" + skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_cena")).replace(",", ".") +"', prior="+
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) +" WHERE brand_id='"+ 
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("brand_id")) +"' AND group_number='"+ 
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("group_number")) + "' AND prior<="+ 
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior"));
				  db.execSQL(sql);
	    	 } else {
				  sql = "UPDATE name2 SET tovar_cenaprod_origin=" + "tovar_cena"+Main.CenaPrice+"*(100-("+ 
				    		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_percent")).replace(",", ".") +"))/100, prior="+
				    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) +" WHERE brand_id='"+ 
				    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("brand_id")) +"' AND group_number='"+ 
				    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("group_number")) + "' AND prior<="+ 
				    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior"));
				  db.execSQL(sql);	    		
	    	 }
		     Main.isSkidka = 1;
			}
		skidka_privednay.close();
		
	}	
	
	/**
	 * Rules for the current payment method. A percent here multiplies the current origin rather
	 * than the base column, so it stacks on earlier discounts: origin 180 with 5 percent gives
	 * 171.
	 */
	private static void skidkaPoViduOplat() {
		
		String _userSkidkaWhere = " AND klient_countid='0'  AND vid_oplat = '" + Tfrmnewdoc.DocVidOplat + "'  AND kratnost <= 0 ";
		
		// вид оплат + общая цена
		String sql = "select tovar_cena,tovar_percent,tovar_tcod,tovar_prior,group_number from skidka WHERE group_number = '0' AND (brand_id = '' OR brand_id = '0') AND tovar_tcod='0'" + _userSkidkaWhere;
		Cursor skidka_privednay = db.rawQuery(sql, null);
		// When a rule for all products exists for this method, it is applied and the method
		// returns, skipping the product, group and brand rules.
		if (skidka_privednay.getCount() > 0) {
			SQLiteStatement val_stmt = db.compileStatement("UPDATE name2 SET tovar_cenaprod_origin=?, prior=? WHERE prior<=?");
			SQLiteStatement per_stmt = db.compileStatement("UPDATE name2 SET tovar_cenaprod_origin=tovar_cenaprod_origin*(100-(?))/100, prior=? WHERE prior<=?");
			SQLiteStatement use_stmt;
		   
			while (skidka_privednay.moveToNext()) {
				if (!skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_cena")).equals("0")) {
					val_stmt.bindString(1, skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_cena")).replace(",", "."));
					use_stmt = val_stmt;
				} else {
					per_stmt.bindString(1, skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_percent")) == null ? "0" : skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_percent")).replace(",", "."));
					use_stmt = per_stmt;
				}
				use_stmt.bindString(2, skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) == null ? "0" : skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")));
				use_stmt.bindString(3, skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) == null ? "0" : skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")));
				use_stmt.execute();
				use_stmt.clearBindings();
				Main.isSkidka = 1;
			}
			skidka_privednay.close();
			return;
		}
		skidka_privednay.close();

		sql = "select tovar_cena,tovar_percent,tovar_tcod,tovar_prior,group_number from skidka WHERE group_number = '0' AND (brand_id = '' OR brand_id = '0') AND tovar_tcod<>'0'" + _userSkidkaWhere;
	    skidka_privednay = db.rawQuery(sql, null);
	    if (skidka_privednay.getCount() > 0) {
			SQLiteStatement tcod_val = db.compileStatement("UPDATE name2 SET tovar_cenaprod_origin=?, prior=? WHERE tcod=? AND prior<=?");
			SQLiteStatement tcod_per = db.compileStatement("UPDATE name2 SET tovar_cenaprod_origin=tovar_cenaprod_origin*(100-(?))/100, prior=? WHERE tcod=? AND prior<=?");
			SQLiteStatement use_stmt;
		   
			while (skidka_privednay.moveToNext()) {
				if (!skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_cena")).equals("0")) {
					tcod_val.bindString(1, skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_cena")).replace(",", "."));
					use_stmt = tcod_val;
				} else {
					tcod_per.bindString(1, skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_percent")) == null ? "0" : skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_percent")).replace(",", "."));
					use_stmt = tcod_per;
				}
				use_stmt.bindString(2, skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) == null ? "0" : skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")));
				use_stmt.bindString(3, skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_tcod")) == null ? "0" : skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_tcod")));
				use_stmt.bindString(4, skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) == null ? "0" : skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")));
				use_stmt.execute();
				use_stmt.clearBindings();
				Main.isSkidka = 1;
			}
	    }
	    skidka_privednay.close();

		
		sql = "select tovar_cena,tovar_percent,tovar_tcod,tovar_prior,group_number from skidka WHERE tovar_tcod = '0' AND (brand_id = '' OR brand_id = '0') AND group_number<>'0'" + _userSkidkaWhere;
	    skidka_privednay = db.rawQuery(sql, null);
		while (skidka_privednay.moveToNext()) {
	    	 if (!skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_cena")).equals("0")) {
				  sql = "UPDATE name2 SET tovar_cenaprod_origin='" + skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_cena")).replace(",", ".") +"', prior="+
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) +" WHERE group_number='"+ 
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("group_number")) +"' AND prior<="+ 
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior"));
				  db.execSQL(sql);
	    	 } else {
				  sql = "UPDATE name2 SET tovar_cenaprod_origin=tovar_cenaprod_origin*(100-("+ 
				    		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_percent")).replace(",", ".") +"))/100, prior="+
				    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) +" WHERE group_number='"+ 
				    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("group_number")) + "' AND prior<="+ 
				    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior"));
				  db.execSQL(sql);	    		
	    	 }
		     Main.isSkidka = 1;
			}
		skidka_privednay.close();
		
		// вид оплат + бренд % + бренд цена 
		sql = "select tovar_cena,tovar_percent,tovar_tcod,tovar_prior,group_number,brand_id from skidka WHERE tovar_tcod = '0' AND (brand_id <> '' AND brand_id <> '0') AND group_number='0'" + _userSkidkaWhere;
		skidka_privednay = db.rawQuery(sql, null);
		while (skidka_privednay.moveToNext()) {
	    	 if (!skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_cena")).equals("0")) {
				  sql = "UPDATE name2 SET tovar_cenaprod_origin='" + skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_cena")).replace(",", ".") +"', prior="+
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) +" WHERE brand_id='"+ 
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("brand_id")) +"' AND prior<="+ 
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior"));
				  db.execSQL(sql);
	    	 } else {
				  sql = "UPDATE name2 SET tovar_cenaprod_origin=tovar_cenaprod_origin*(100-("+ 
				    		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_percent")).replace(",", ".") +"))/100, prior="+
				    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) +" WHERE brand_id='"+ 
				    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("brand_id")) + "' AND prior<="+ 
				    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior"));
				  db.execSQL(sql);	    		
	    	 }
		     Main.isSkidka = 1;
			}
		skidka_privednay.close();
		
		// вид оплат + бренд и группа 
		sql = "select tovar_cena,tovar_percent,tovar_tcod,tovar_prior,group_number,brand_id from skidka WHERE tovar_tcod = '0' AND (brand_id <> '' AND brand_id <> '0') AND group_number<>'0' " + _userSkidkaWhere;
		skidka_privednay = db.rawQuery(sql, null);
		while (skidka_privednay.moveToNext()) {
	    	 if (!skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_cena")).equals("0")) {
				  sql = "UPDATE name2 SET tovar_cenaprod_origin='" + skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_cena")).replace(",", ".") +"', prior="+
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) +" WHERE brand_id='"+ 
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("brand_id")) +"' AND group_number='"+ 
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("group_number")) + "' AND prior<="+ 
			    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior"));
				  db.execSQL(sql);
	    	 } else {
				  sql = "UPDATE name2 SET tovar_cenaprod_origin=tovar_cenaprod_origin*(100-("+ 
				    		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_percent")).replace(",", ".") +"))/100, prior="+
				    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior")) +" WHERE brand_id='"+ 
				    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("brand_id")) +"' AND group_number='"+ 
				    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("group_number")) + "' AND prior<="+ 
				    		 		skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_prior"));
				  db.execSQL(sql);	    		
	    	 }
		     Main.isSkidka = 1;
			}
		skidka_privednay.close();
	}
	
	
	/**
	 * Multiple-quantity discounts apply to rows with a positive origin and a positive quantity
	 * that divides evenly by the rule's kratnost. For those rows, tovar_cenaprod becomes origin
	 * less tovar_percent; kratnost 6 applies to 12 but not to 10. Rules run in ascending priority,
	 * so the last matching one wins.
	 */
	public static void skidkaZaKratnost(String countId) {
		
		// A non-null countId limits every update to that tcod, bound as the last parameter.
		String countIdWhere = " AND tcod=? ";
		if (countId == null) countIdWhere = "";
		
		// общая + тов % за кратность 
	    String sql = "select tovar_cena,tovar_percent,tovar_tcod,tovar_prior,group_number,kratnost from skidka WHERE group_number = '0' AND (brand_id = '' OR brand_id = '0') AND tovar_tcod<>'0'" +
	    			" AND klient_countid='0'  AND kratnost > 0  AND vid_oplat = '' ORDER BY tovar_prior ASC";
	    Cursor skidka_privednay = db.rawQuery(sql, null);
	    if (skidka_privednay.getCount() > 0) {		   
		
			// Compiled only when product rules exist; the other scopes compile their statement
			// even when they have no rules.
			sql = "UPDATE name2 SET tovar_cenaprod=tovar_cenaprod_origin*(100-(?))/100 WHERE tcod=? AND tovar_kolnal > 0 AND tovar_kolnal % ? = 0 AND tovar_cenaprod_origin > 0 " + countIdWhere;
			SQLiteStatement tcod_percent = db.compileStatement(sql );
		   
			while (skidka_privednay.moveToNext()) {				
				tcod_percent.bindString(1, skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_percent")) == null ? "0" : skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_percent")).replace(",", "."));
				tcod_percent.bindString(2, skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_tcod")) == null ? "0" : skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_tcod")));
				tcod_percent.bindLong(3, skidka_privednay.getLong(skidka_privednay.getColumnIndex("kratnost")));
				if (countId != null) tcod_percent.bindString(4, countId);
				tcod_percent.execute();
				tcod_percent.clearBindings();
				Main.isSkidka = 1;
			}
	    }
	    skidka_privednay.close();
		
		
		sql = "select tovar_cena,tovar_percent,tovar_tcod,tovar_prior,group_number,kratnost from skidka WHERE tovar_tcod = '0' AND (brand_id = '' OR brand_id = '0') AND group_number<>'0'" +
				" AND klient_countid='0'  AND kratnost > 0  AND vid_oplat = '' ORDER BY tovar_prior ASC";
		skidka_privednay = db.rawQuery(sql, null);
		
		sql = "UPDATE name2 SET tovar_cenaprod=tovar_cenaprod_origin*(100-(?))/100 WHERE group_number=? AND tovar_kolnal > 0 AND tovar_kolnal % ? = 0 AND tovar_cenaprod_origin > 0 " + countIdWhere;
		SQLiteStatement tcod_percent = db.compileStatement(sql );
		while (skidka_privednay.moveToNext()) {
	    	
			tcod_percent.bindString(1, skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_percent")) == null ? "0" : skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_percent")).replace(",", "."));
			tcod_percent.bindString(2, skidka_privednay.getString(skidka_privednay.getColumnIndex("group_number")) == null ? "0" : skidka_privednay.getString(skidka_privednay.getColumnIndex("group_number")));
			tcod_percent.bindLong(3, skidka_privednay.getLong(skidka_privednay.getColumnIndex("kratnost")));
			if (countId != null) tcod_percent.bindString(4, countId);
			tcod_percent.execute();
			tcod_percent.clearBindings();
		    Main.isSkidka = 1;
			
		}
		skidka_privednay.close();
		
		// общая + бренд % за кратность 
		sql = "select tovar_cena,tovar_percent,tovar_tcod,tovar_prior,group_number,brand_id,kratnost from skidka WHERE tovar_tcod = '0' AND (brand_id <> '' AND brand_id <> '0') AND group_number='0'" +
				" AND klient_countid='0'  AND kratnost > 0  AND vid_oplat = '' ORDER BY tovar_prior ASC";
		skidka_privednay = db.rawQuery(sql, null);
		
		sql = "UPDATE name2 SET tovar_cenaprod=tovar_cenaprod_origin*(100-(?))/100 WHERE brand_id=? AND tovar_kolnal > 0 AND tovar_kolnal % ? = 0 AND tovar_cenaprod_origin > 0 " + countIdWhere;
		tcod_percent = db.compileStatement(sql);
		
		while (skidka_privednay.moveToNext()) {			
			
			tcod_percent.bindString(1, skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_percent")) == null ? "0" : skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_percent")).replace(",", "."));
			tcod_percent.bindString(2, skidka_privednay.getString(skidka_privednay.getColumnIndex("brand_id")) == null ? "0" : skidka_privednay.getString(skidka_privednay.getColumnIndex("brand_id")));
			tcod_percent.bindLong(3, skidka_privednay.getLong(skidka_privednay.getColumnIndex("kratnost")));
			if (countId != null) tcod_percent.bindString(4, countId);
			tcod_percent.execute();
			tcod_percent.clearBindings();
		    Main.isSkidka = 1;			
		}
		skidka_privednay.close();
		
		// общая + бренд и группа за кратность 
		sql = "select tovar_cena,tovar_percent,tovar_tcod,tovar_prior,group_number,brand_id,kratnost from skidka WHERE tovar_tcod = '0' AND (brand_id <> '' AND brand_id <> '0') AND group_number<>'0' " +
				" AND klient_countid='0'  AND kratnost > 0  AND vid_oplat = '' ORDER BY tovar_prior ASC";
		skidka_privednay = db.rawQuery(sql, null);
		
		// This scope has four parameters before the optional tcod, so countId binds to position 5.
		sql = "UPDATE name2 SET tovar_cenaprod=tovar_cenaprod_origin*(100-(?))/100 WHERE brand_id=? AND group_number=? AND tovar_kolnal > 0 AND tovar_kolnal % ? = 0 AND tovar_cenaprod_origin > 0 " + countIdWhere;
		tcod_percent = db.compileStatement(sql);
		
		while (skidka_privednay.moveToNext()) {			
			
			tcod_percent.bindString(1, skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_percent")) == null ? "0" : skidka_privednay.getString(skidka_privednay.getColumnIndex("tovar_percent")).replace(",", "."));
			tcod_percent.bindString(2, skidka_privednay.getString(skidka_privednay.getColumnIndex("brand_id")) == null ? "0" : skidka_privednay.getString(skidka_privednay.getColumnIndex("brand_id")));
			tcod_percent.bindString(3, skidka_privednay.getString(skidka_privednay.getColumnIndex("group_number")) == null ? "0" : skidka_privednay.getString(skidka_privednay.getColumnIndex("group_number")));
			tcod_percent.bindLong(4, skidka_privednay.getLong(skidka_privednay.getColumnIndex("kratnost")));
			if (countId != null) tcod_percent.bindString(5, countId);
			tcod_percent.execute();
			tcod_percent.clearBindings();
		    Main.isSkidka = 1;			
		}
		skidka_privednay.close();
		
	}	
	
	/**
	 * Checks for a general rule (no product, group or brand) for the current payment method; the
	 * finally block closes the cursor after the count is read.
	 */
	private static boolean hasSkidkaPoViduOplat() {
		String _userSkidkaWhere = " AND klient_countid='0'  AND vid_oplat = '" + Tfrmnewdoc.DocVidOplat + "'  AND kratnost <= 0 ";
		
		// общая скидка по виду оплат
		String sql = "select tovar_cena,tovar_percent,tovar_tcod,tovar_prior,group_number from skidka WHERE group_number = '0' AND (brand_id = '' OR brand_id = '0') AND tovar_tcod='0'" + _userSkidkaWhere + " LIMIT 1";
		Cursor skidka_privednay = db.rawQuery(sql, null);
		try {
			return skidka_privednay.getCount() > 0;
		} finally {
			skidka_privednay.close();
		}
        
	}	
}
