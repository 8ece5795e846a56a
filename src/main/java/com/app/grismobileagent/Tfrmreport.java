/*
 * Builds a report of order lines from the local SQLite database. The rows are filtered by the
 * deleted and sent flags, and optionally by a date range and a document type, all taken from
 * intent extras. onCreate reads the extras, turns both dates from dd.MM.yyyy into yyyy-MM-dd,
 * opens the database and then calls either the per-product or the per-brand builder, depending on
 * the brand extra. Each builder runs two queries that share one WHERE clause and argument list.
 * The first gives the grand totals shown outside the grid, and the second gives grouped rows that
 * ProductAdapter draws into the grid.
 */
package com.app.grismobileagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Tfrmreport extends Activity {
	
	private GridView   myGrid;
	/**
	 * Static, so every onCreate of any instance replaces the helper and the shared database
	 * handle.
	 */
	private static DbOpenHelper dbOpenHelper;
	public static SQLiteDatabase db;	
	/**
	 * First holds the one-row totals cursor, then the grouped cursor that the activity manages.
	 */
	private Cursor mCursor;	

	private String fdoc_del;
	private String fdoc_sended;
	
	private String dateStart;
	private String dateEnd;
	
	private String sqlDateStart;
	private String sqlDateEnd;
	
	private String docType;
	
	
	private String brand;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmreport);
		
		
		// Empty strings mean no bound, so a missing date adds no date condition to either query.
		sqlDateStart="";
		sqlDateEnd="";
		
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			fdoc_del     =extras.getString("fdoc_del");
			fdoc_sended  =extras.getString("fdoc_sended");
			dateStart    =extras.getString("dateStart");		
			dateEnd      =extras.getString("dateEnd");
			docType      =extras.getString("docType");
			brand        =extras.getString("brand");			
			
			// dd.MM.yyyy -> yyyy-MM-dd
			if (!dateStart.equals("")){
				// Offsets 6–9 of the input hold the year, 3–4 the month and 0–1 the day, so the
				// rebuilt text has fixed width and compares as text in calendar order.
				sqlDateStart=String.copyValueOf(dateStart.toCharArray(), 6, 4)+
						"-"+
						 String.copyValueOf(dateStart.toCharArray(), 3, 2)+
						"-"+
						 String.copyValueOf(dateStart.toCharArray(), 0, 2);
			}
			
			if (!dateEnd.equals("")){
				sqlDateEnd=  String.copyValueOf(dateEnd.toCharArray(), 6, 4)+
						"-"+
						 String.copyValueOf(dateEnd.toCharArray(), 3, 2)+
						"-"+
						 String.copyValueOf(dateEnd.toCharArray(), 0, 2);
			}
			
		}
		
		
		Button bExit = (Button) findViewById(R.id.exit);
		
		bExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});	
		
		// The database must be open before either builder below runs, because both query it at
		// once.
		dbOpenHelper = new DbOpenHelper(this);
		db = dbOpenHelper.getWritableDatabase();
		
		
		
		 myGrid=(GridView)findViewById(R.id.gridimages);
		TextView LabelTableNaked=(TextView)findViewById(R.id.TextView04);


		 // The value "1" selects the per-brand report, and any other value selects the per-product
		 // report; the column header text follows the same choice.
		 if (brand.equals("1")) {
			 ShowDataBrands();
			 LabelTableNaked.setText("Бренд");
		 }else {
			 ShowData();
			 LabelTableNaked.setText("Товар");
		 }
		
		
	}
	
	
private void ShowData(){
		
		List<String> args = new ArrayList<String>();
		// Document types 99 and 100 are always left out. The conditions use ? placeholders, so the
		// filter values are bound and never spliced into the SQL.
		String sqlData = " WHERE nshap.doc_del=? and nshap.doc_sended=? AND nshap.doc_tipdoc<>99 AND nshap.doc_tipdoc<>100";
		// The args list must grow in the same order as the placeholders appended to sqlData,
		// because SQLite binds them by position.
		args.add(fdoc_del);
		args.add(fdoc_sended);
		
		
		if (!sqlDateStart.equals("")){
			sqlData+=" and nshap.doc_date>=? ";
			args.add(sqlDateStart);
		}
		
		if (!sqlDateEnd.equals("")){
			sqlData+=" and nshap.doc_date<=? ";
			args.add(sqlDateEnd);
		}
		
		// An empty docType means all document types, apart from the two excluded above.
		if (!docType.equals("")){
			sqlData+=" and nshap.doc_tipdoc=? ";
			args.add(docType);
		}
		
		//общая сумма
		mCursor = db
				.rawQuery(
						"select  round(sum(zayavka_telo.telo_kolnal),2) as telo_kolnal, " + 				
				        " round(sum(zayavka_telo.telo_kolnal*name2.tovar_massa),2) as telo_ves, "+
										
						" round(sum(zayavka_telo.telo_kolnal*zayavka_telo.telo_cena),2) as tovar_summa "+										
						" from zayavka_telo "+											
						" LEFT JOIN nshap ON (nshap.countid=zayavka_telo.countid) "+
						" LEFT JOIN name2 ON (name2.tcod=zayavka_telo.telo_tcod) "+						
						
						sqlData + " " ,
						args.toArray(new String[0]));
		// An aggregate with no GROUP BY returns a single row, so this branch reads that row; the
		// else branch only sets the fields to "0.00" when no row comes back.
		if (mCursor.getCount()!=0){
			
			mCursor.moveToNext();			
			
			TextView kol_all = (TextView)findViewById(R.id.kol_all);
			kol_all.setText(String.valueOf(mCursor.getDouble(0)));
			
			TextView ves_all = (TextView)findViewById(R.id.ves_all);
			ves_all.setText(String.valueOf( mCursor.getDouble(1) ));
			
			TextView summa_all = (TextView)findViewById(R.id.summa_all);
			summa_all.setText(String.valueOf( mCursor.getDouble(2) ));
			
			
		}else{
			
			TextView kol_all = (TextView)findViewById(R.id.kol_all);
			kol_all.setText("0.00");	
			
			TextView ves_all = (TextView)findViewById(R.id.ves_all);
			ves_all.setText("0.00");
			
			TextView summa_all = (TextView)findViewById(R.id.summa_all);
			summa_all.setText("0.00");
			
		}
				
		// The totals cursor is closed here, before mCursor is pointed at the grouped query, so it
		// is not left open.
		mCursor.close();
		// One row per product code. The amounts are rounded to two places, so a quantity of 2.5 at
		// a price of 10.333 gives 25.8325, shown as 25.83. The _id alias takes countid from one
		// row of each group, because a cursor adapter needs an _id column.
		mCursor = db.rawQuery(
				"select zayavka_telo.countid as _id, "+
				  "zayavka_telo.telo_tcod, "+
				  "zayavka_telo.telo_name, "+
				  "round(sum(zayavka_telo.telo_kolnal),2) as telo_kolnal, "+
				  "round(sum(zayavka_telo.telo_kolnal*name2.tovar_massa),2) as telo_ves, "+
				  "round(sum(zayavka_telo.telo_kolnal*zayavka_telo.telo_cena),2) as tovar_summa "+											
				  "from zayavka_telo "+										
						  "LEFT JOIN nshap ON (nshap.countid=zayavka_telo.countid) "+
						  "LEFT JOIN name2 ON (name2.tcod=zayavka_telo.telo_tcod) "+								
				  sqlData  + " group by zayavka_telo.telo_tcod " ,
				args.toArray(new String[0]));
			
		// Column names paired by position with the view ids passed to the adapter below.
		String[] from = new String[] {
			"telo_tcod", 
			"telo_name", 
			"telo_ves", 
			"telo_kolnal",			
			"tovar_summa"
			};
			
		// The activity closes and requeries this cursor with its lifecycle; the totals cursor
		// above is closed once read.
		startManagingCursor(mCursor);

		// getView in the adapter does its own binding, so it reads the columns by name.
		ProductAdapter myCursorAdapter = new ProductAdapter(this,
		R.layout.row_report, mCursor, from, new int [] {R.id.text1, R.id.text2, R.id.ves, R.id.kol, R.id.summa });
					
		myGrid.setAdapter(myCursorAdapter);
}

/**
 * Same filter and totals as ShowData, but the grid rows are grouped by brand instead of by product
 * code.
 */
private void ShowDataBrands(){
	
	List<String> args = new ArrayList<String>();
	String sqlData = " WHERE nshap.doc_del=? and nshap.doc_sended=? AND nshap.doc_tipdoc<>99 AND nshap.doc_tipdoc<>100";
	args.add(fdoc_del);
	args.add(fdoc_sended);
	
	
	if (!sqlDateStart.equals("")){
		sqlData+=" and nshap.doc_date>=? ";
		args.add(sqlDateStart);
	}
	
	if (!sqlDateEnd.equals("")){
		sqlData+=" and nshap.doc_date<=? ";
		args.add(sqlDateEnd);
	}
	
	if (!docType.equals("")){
		sqlData+=" and nshap.doc_tipdoc=? ";
		args.add(docType);
	}
	
	//общая сумма
	mCursor = db
			.rawQuery(
					"select  round(sum(zayavka_telo.telo_kolnal),2) as telo_kolnal, " + 				
			        " round(sum(zayavka_telo.telo_kolnal*name2.tovar_massa),2) as telo_ves, "+
									
					" round(sum(zayavka_telo.telo_kolnal*zayavka_telo.telo_cena),2) as tovar_summa "+										
					" from zayavka_telo "+											
					" LEFT JOIN nshap ON (nshap.countid=zayavka_telo.countid) "+
					" LEFT JOIN name2 ON (name2.tcod=zayavka_telo.telo_tcod) "+						
					
					sqlData + " " ,
					args.toArray(new String[0]));
	if (mCursor.getCount()!=0){
		
		mCursor.moveToNext();			
		
		TextView kol_all = (TextView)findViewById(R.id.kol_all);
		kol_all.setText(String.valueOf(mCursor.getDouble(0)));
		
		TextView ves_all = (TextView)findViewById(R.id.ves_all);
		ves_all.setText(String.valueOf( mCursor.getDouble(1) ));
		
		TextView summa_all = (TextView)findViewById(R.id.summa_all);
		summa_all.setText(String.valueOf( mCursor.getDouble(2) ));
		
		
	}else{
		
		TextView kol_all = (TextView)findViewById(R.id.kol_all);
		kol_all.setText("0.00");	
		
		TextView ves_all = (TextView)findViewById(R.id.ves_all);
		ves_all.setText("0.00");
		
		TextView summa_all = (TextView)findViewById(R.id.summa_all);
		summa_all.setText("0.00");
		
	}
			
	mCursor.close();
	// Adds the brand_names join; lines whose product has no brand all fall into a single group
	// with a NULL brand.
	mCursor = db.rawQuery(
			"select zayavka_telo.countid as _id, "+
			   "brand_names.countid, "+
			   "brand_names.brand_name, "+
			   "round(sum(zayavka_telo.telo_kolnal),2) as telo_kolnal, "+
			   "round(sum(zayavka_telo.telo_kolnal*name2.tovar_massa),2) as telo_ves, "+
			   "round(sum(zayavka_telo.telo_kolnal*zayavka_telo.telo_cena),2) as tovar_summa "+
			   "from zayavka_telo "+										
			   					  "LEFT JOIN nshap ON (nshap.countid=zayavka_telo.countid) "+
			   					  "LEFT JOIN name2 ON (name2.tcod=zayavka_telo.telo_tcod) "+		
			   					  "LEFT JOIN brand_names ON (brand_names.countid=name2.brand_id) "+	
  			  sqlData + " group by name2.brand_id " ,
			args.toArray(new String[0]));
		
	String[] from = new String[] {
		"countid", 
		"brand_name", 
		"telo_ves", 
		"telo_kolnal",			
		"tovar_summa"
		};
		
	// Handed to the activity to close and requery with its lifecycle, like the product cursor.
	startManagingCursor(mCursor);

	ProductAdapter myCursorAdapter = new ProductAdapter(this,
	R.layout.row_report, mCursor, from, new int [] {R.id.text1, R.id.text2, R.id.ves, R.id.kol, R.id.summa  });
				
	myGrid.setAdapter(myCursorAdapter);
}

	
	
	
	
	/**
	 * Shows message in a modal dialog whose OK button only dismisses it.
	 */
	public void ShowMessage(String message) {
		new AlertDialog.Builder(this).setTitle("Сообщение").setMessage(message).setPositiveButton("OK", null).show();
	}
	
	/**
	 * Keeps its own reference to the cursor and layout so that getView can position the cursor and
	 * inflate rows itself.
	 */
	public class ProductAdapter extends SimpleCursorAdapter {

		private Cursor tCursor;
		private int tLayot;

		public ProductAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {

			super(context, layout, c, from, to);
			
			this.tCursor = c;
			this.tLayot = layout;

		}

		/**
		 * Never calls the superclass getView, so every row field, including the code view outside
		 * the from/to mapping, is set here.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			// A recycled row view is reused as is; only a new row is inflated from the stored
			// layout.
			if (v == null) {
				LayoutInflater inflater = getLayoutInflater();
				v = inflater.inflate(this.tLayot, parent, false);
				
			}
			// The shared cursor must be moved to this row before any column is read, or the values
			// of the last row drawn would show.
			this.tCursor.moveToPosition(position);
			
			  TextView text2 = (TextView) v.findViewById(R.id.text2);			  
	      																						   					 			 
			  TextView ves = (TextView) v.findViewById(R.id.ves);
			  
			  TextView tcod = (TextView) v.findViewById(R.id.tcod);
			  
			  TextView kol = (TextView) v.findViewById(R.id.kol);
			  
			  TextView summa = (TextView) v.findViewById(R.id.summa);
			
			
			ves.setText(this.tCursor.getString(this.tCursor.getColumnIndex("telo_ves")));
			
			// Reads the brand field of the enclosing activity, so the columns chosen here match
			// the query that built the cursor.
			if ( brand.equals("1") ) {
				text2.setText(this.tCursor.getString(this.tCursor.getColumnIndex("brand_name")));
			  	tcod.setText(this.tCursor.getString(this.tCursor.getColumnIndex("countid")));
			}else {
				text2.setText(this.tCursor.getString(this.tCursor.getColumnIndex("telo_name")));
			  	tcod.setText(this.tCursor.getString(this.tCursor.getColumnIndex("telo_tcod")));
			}
			// Main.ViewTcod set to "0" hides the code column in the row.
			if (Main.ViewTcod.equals("0"))tcod.setVisibility(View.GONE);
			
			kol.setText(this.tCursor.getString(this.tCursor.getColumnIndex("telo_kolnal")));
			
			summa.setText(this.tCursor.getString(this.tCursor.getColumnIndex("tovar_summa")));
			
			return v;
		}
	}
	
	
	
}
