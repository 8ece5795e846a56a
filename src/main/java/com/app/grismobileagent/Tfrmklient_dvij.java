/*
 * Shows a client's settlement entries from dvijenie with debit, credit and balance totals,
 * optionally filtered by a currency from CurrencyRepository's list. onCreate opens the database
 * before loading currencies. initMainCurrency then selects the first currency, or none if the list
 * is empty, and either path ends in ShowData, which rebuilds the totals and grid for the current
 * currency. Tapping the currency label opens a picker whose choice calls setCurrency again. When
 * an editdoc extra is present, tapping an entry hands its document number and debit to
 * Tfrmnewdoc.setEditPPO and closes the screen.
 */
package com.app.grismobileagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.app.grismobileagent.repositories.CurrencyRepository;

import java.util.ArrayList;

public class Tfrmklient_dvij extends Activity {
	private SQLiteDatabase db;
	private String cid;
	private Cursor mCursor;
	private DbOpenHelper dbOpenHelper;
	private GridView myGrid;
	private String kname=null;
	/**
	 * Only checked for null; any value turns grid taps into picking an entry.
	 */
	private String editDoc;

	private TextView tvCurrency;
	private Cursor mCursorCurrencies;
	/**
	 * Empty means ShowData applies no currency filter.
	 */
	private String mCurrencyCode = "";
	private String mCurrencyName = "";
	private static final int DIALOG_SELECT_CURRENCY = 21;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.frmklient_dvij);

		Intent i = getIntent();
		Bundle b = i.getExtras();
		cid = b.getString("countid");
		kname = b.getString("klient_name");
		editDoc = b.getString("editdoc");
				
		tvCurrency = (TextView) findViewById(R.id.tvCurrency);
		tvCurrency.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDialog(DIALOG_SELECT_CURRENCY);
				
			}
		});
		
		((TextView) findViewById(R.id.klient_name)).setText(kname);
		
		((Button) findViewById(R.id.exit)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		dbOpenHelper = new DbOpenHelper(this);
		db = dbOpenHelper.getWritableDatabase();
		// Must be found before initMainCurrency runs, since both of its paths reach ShowData,
		// which sets the grid adapter.
		myGrid = (GridView) findViewById(R.id.gridimages);
		
		initCurrencies();
		initMainCurrency();
		
		if (editDoc != null)
		{
			myGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					view.setSelected(true);
					// The tapped position is the cursor row, so moving mCursor there reads that
					// entry's values.
					mCursor.moveToPosition(position);
					Tfrmnewdoc.setEditPPO(mCursor.getString(mCursor.getColumnIndex("ndoc")), mCursor.getString(mCursor.getColumnIndex("debet")));
					finish();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The currency cursor stays open until here because the picker's click handler moves it
		// and reads from it.
		mCursorCurrencies.close();
		db.close();
		dbOpenHelper.close();
	}

	private void initCurrencies() {
		mCursorCurrencies = CurrencyRepository.getAllCurrencies(db);
	}

	private void initMainCurrency() {
		if (mCursorCurrencies.getCount() == 0) {
			ShowData();
			return;
		}
		mCursorCurrencies.moveToFirst();
		setCurrency(mCursorCurrencies);		
	}
	
	private void setCurrency(Cursor cur) {
		mCurrencyCode = cur.getString(cur.getColumnIndex("cod"));
		mCurrencyName = cur.getString(cur.getColumnIndex("name"));
		tvCurrency.setText(mCurrencyName);
		ShowData();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// The Activity builds a dialog once per id and reuses it, so the names list reflects the
		// currencies as loaded at the first tap.
		if (id == DIALOG_SELECT_CURRENCY) {
			
			if (mCursorCurrencies.getCount() == 0) return null;
				
			builder.setTitle("Выбор валюты взаиморасчетов");
			
			ArrayList<Integer> positions = new ArrayList<Integer>();
			ArrayList<String> names = new ArrayList<String>();
			// Rewinds to before the first row so moveToNext visits every currency; positions keeps
			// each item's cursor row so a tapped index maps back to it.
			mCursorCurrencies.moveToPosition(-1);
			while (mCursorCurrencies.moveToNext()) {
				positions.add(mCursorCurrencies.getPosition());
				names.add(mCursorCurrencies.getString(mCursorCurrencies.getColumnIndex("name")));
			}
			final CharSequence[] listNames = names.toArray(new String[names.size()]);
			final Integer[] listPositions = positions.toArray(new Integer[positions.size()]);
		
			builder.setItems(listNames, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					int position = listPositions[item];
					if (mCursorCurrencies.moveToPosition(position)) {
						setCurrency(mCursorCurrencies);	
					}
				}
			});
		}
		
		return builder.create();
	}

	//Выборка данных по взаиморасчетам
	private void ShowData() {
		
		StringBuilder sb = new StringBuilder();
		ArrayList<String> args = new ArrayList<String>();
		sb.append(" WHERE klientid=? ");
		args.add(cid);
		
		// A null or empty code leaves only the client filter, so entries in all currencies are
		// summed together.
		if (mCurrencyCode != null && !mCurrencyCode.isEmpty()) {
			sb.append(" AND `currency` = ? ");
			args.add(mCurrencyCode);
		}
		String[] selectionArgs = args.toArray(new String[args.size()]);
		
		// Only one klientid matches, so the grouped query returns at most one row, and none when
		// there are no entries, which sends control to the 0.00 branch. Sums are rounded to 2
		// places and the balance is debit minus credit; debits 100.5 and 20 with a credit of 50
		// give 120.5, 50.0 and 70.5.
		mCursor = db.rawQuery(" select round(sum(debet),2) as s_debet,round(sum(kredit),2) as s_kredit,round(sum(debet)-sum(kredit),2) as s_saldo from dvijenie " + sb.toString() + "GROUP BY klientid", selectionArgs);
		if (mCursor.getCount() != 0) {
			// String.valueOf prints the double as stored, e.g. 70.5, whereas the empty case shows
			// "0.00".
			mCursor.moveToNext();
			((TextView) findViewById(R.id.summa_debet)).setText(String.valueOf(mCursor.getDouble(0)));
			((TextView) findViewById(R.id.summa_kredit)).setText(String.valueOf(mCursor.getDouble(1)));
			((TextView) findViewById(R.id.summa_saldo)).setText(String.valueOf(mCursor.getDouble(2)));
		} else {
			((TextView) findViewById(R.id.summa_debet)).setText("0.00");
			((TextView) findViewById(R.id.summa_kredit)).setText("0.00");
			((TextView) findViewById(R.id.summa_saldo)).setText("0.00");
		}
		mCursor.close();
		
		// Reuses the same WHERE text and arguments, so the list shows exactly the entries counted
		// in the totals.
		mCursor = db.rawQuery("select id as _id,klientid,ndoc,doc_date,debet,kredit,saldo,prim from dvijenie " + sb.toString(), selectionArgs);
		String[] from = new String[] { "ndoc", "doc_date", "debet","kredit","saldo","prim" };
		int[] to = new int[] { R.id.ndoc, R.id.doc_date, R.id.debet, R.id.kredit, R.id.saldo, R.id.prim };
		
		// useful method which deals with the lifecycle of your cursor within your activity.
		startManagingCursor(mCursor);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.row_klient_dvij, mCursor, from, to);
		myGrid.setAdapter(adapter);
	}

}
