/*
 * Shows one document as a grid that compares its request lines (zayavka_telo) with the lines
 * actually worked (zayavka_telo_work). onCreate takes the document number from the launching
 * intent, opens the database and calls ViewDoc. ViewDoc fills the two totals and binds a union
 * query to AdapterReport. The adapter draws each row itself and colours the product name by how
 * well the two sides agree. The document number and database handle are held in static fields.
 */
package com.app.grismobileagent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class TfrmDocReport extends Activity {

	public static Context context;
	public static SQLiteDatabase db;
	
	public static String[] group_parent = {"","","","","","","","","",""};
	public static String[] group_current = {"","","","","","","","","",""};
	public static Integer[] LastPosition = {0,0,0,0,0,0,0,0,0,0};
	public static int TovarPosition = 0;
	public static int Level=1;
	/**
	 * Document number used as the countid filter in every query; when the activity starts without
	 * extras, it keeps its last value.
	 */
	public static String ndok ="0";
	
	private static DbOpenHelper dbOpenHelper;
	 
	private Button BackButton;
	private Button searchButton;        
	private GridView myGrid;
	private Cursor mCursor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.frmdocreport);
	    context=this;
	    
	    Bundle extras = getIntent().getExtras(); // номер документа
        if (extras != null) {
        ndok= extras.getString("ndok");
        }
	    
	 // -- выход 	    
	    Button exitButton = (Button) findViewById(R.id.exit);
		exitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		dbOpenHelper = new DbOpenHelper(this);
		db = dbOpenHelper.getWritableDatabase();
		myGrid = (GridView) findViewById(R.id.gridimages);
	
		
		ViewDoc();
	}

	
	
	// -- Вывод Документа
	 private void ViewDoc() {
		 TextView summa = (TextView) findViewById(R.id.summa);
		 TextView summa2 = (TextView) findViewById(R.id.summa2);
		 // Total of price times quantity over the request lines, rounded to two places; with no
		 // lines, SUM yields NULL and getString returns null.
		 mCursor =db.rawQuery("select round(sum(telo_cena*telo_kolnal),2) as s from zayavka_telo where countid=?",new String[] { String.valueOf(TfrmDocReport.ndok) });
		 mCursor.moveToNext();
		 summa.setText(mCursor.getString(mCursor.getColumnIndex("s")));
		 mCursor.close();
		 
		 // Same total over the worked lines, shown beside the first one for comparison.
		 mCursor =db.rawQuery("select round(sum(telo_cena*telo_kolnal),2) as s from zayavka_telo_work where countid=?",new String[] { String.valueOf(TfrmDocReport.ndok) });
		 mCursor.moveToNext();
		 summa2.setText(mCursor.getString(mCursor.getColumnIndex("s")));
		 mCursor.close();
		 
		  // The first half lists every request line with its worked counterpart, if any; the
		  // second half lists every worked line with its request counterpart and takes its name
		  // from name2. UNION drops rows that are identical in every column, and a side with no
		  // match comes back as NULL columns. _id is the document number on every row, which only
		  // meets the adapter's need for such a column.
		  mCursor =db.rawQuery("select zayavka_telo.countid as _id, zayavka_telo.countid, zayavka_telo.telo_tcod as telo_tcod,"
						 				 +" zayavka_telo.telo_name as telo_name,"
						                 +" zayavka_telo.telo_kolnal as telo_kolnal, zayavka_telo.telo_cena as telo_cena, "
				                         +" zayavka_telo_work.telo_kolnal as telo_kolnal2,  zayavka_telo_work.telo_cena as telo_cena2"
						 				 +" from zayavka_telo"
					 				     +" LEFT JOIN zayavka_telo_work ON (zayavka_telo_work.countid=zayavka_telo.countid AND zayavka_telo_work.telo_tcod=zayavka_telo.telo_tcod)"
								         +" WHERE zayavka_telo.countid=? UNION "

								         
								         +"select zayavka_telo_work.countid as _id, zayavka_telo_work.countid, zayavka_telo_work.telo_tcod as telo_tcod,"
						 				 +" name2.tovar_name as telo_name,"
						                 +" zayavka_telo.telo_kolnal as telo_kolnal, zayavka_telo.telo_cena as telo_cena, "
						                 +" zayavka_telo_work.telo_kolnal as telo_kolnal2,  zayavka_telo_work.telo_cena as telo_cena2"
						 				 +" from zayavka_telo_work"
						 				 +" LEFT JOIN zayavka_telo ON (zayavka_telo_work.countid=zayavka_telo.countid AND zayavka_telo_work.telo_tcod=zayavka_telo.telo_tcod)"
						                 +" LEFT JOIN name2 ON (zayavka_telo_work.telo_tcod = name2.tcod)"
									     +" WHERE zayavka_telo_work.countid=?",
									     new String[] { String.valueOf(TfrmDocReport.ndok), String.valueOf(TfrmDocReport.ndok) });
		 
		 
         
         
		 String[] columns = new String[] { "telo_tcod", "telo_name","telo_kolnal","telo_cena","telo_kolnal2","telo_cena2"};
		 // The column-to-view mapping is passed on, but getView below fills all six views itself.
		 AdapterReport adapter = new AdapterReport(this, R.layout.row_doc_report, mCursor, columns, new int[] { R.id.tcod, R.id.name,R.id.kol,R.id.price,R.id.kol2,R.id.price2 });
		 myGrid.setAdapter(adapter);
		 
	}
	
	 /**
	  * Cursor adapter whose getView replaces the default binding, so it can use zeros in place of
	  * NULLs and colour the name.
	  */
	 public class AdapterReport extends SimpleCursorAdapter {
		    	
		    	private Cursor tCursor;
		    	private int tLayot;

		    	public AdapterReport(Context context, int layout, Cursor c, String[] from,
		                        int[] to) {
		    	    super(context, layout, c, from, to);
		    	    tCursor = c;
		    	    tLayot = layout;
		    	}
		    	
		    	// заполняет view данными из курсора c учетом его позиции
		    	@SuppressLint("ResourceAsColor")
				@Override
		    	public View getView(int position, View convertView, ViewGroup parent) {
		    	    View view = convertView;
		    	    if (view == null)
		    	       view = getLayoutInflater().inflate(tLayot, parent, false);
		    	    // The adapter is given only a position, so the shared cursor is moved there
		    	    // before any column is read.
		    	    tCursor.moveToPosition(position);
                    Double telo_kolnal=0.0;
                    String telo_cena = "0.0";
                    
                    Double telo_kolnal2=0.0;
                    String telo_cena2 = "0.0";
                    
                    // A NULL here means the line is absent on that side of the join, and the 0.0
                    // defaults above remain.
                    if (tCursor.getString(tCursor.getColumnIndex("telo_kolnal"))!=null)
    		    	{
                    telo_kolnal = tCursor.getDouble(tCursor.getColumnIndex("telo_kolnal")); 
    		    	}
                    
                    if (tCursor.getString(tCursor.getColumnIndex("telo_cena"))!=null)
    		    	{
                    telo_cena = tCursor.getString(tCursor.getColumnIndex("telo_cena"));
    		    	}
                    
                    if (tCursor.getString(tCursor.getColumnIndex("telo_kolnal2"))!=null)
    		    	{
                    telo_kolnal2 = tCursor.getDouble(tCursor.getColumnIndex("telo_kolnal2")); 
    		    	}
                    
                    if (tCursor.getString(tCursor.getColumnIndex("telo_cena2"))!=null)
    		    	{
                    telo_cena2 = tCursor.getString(tCursor.getColumnIndex("telo_cena2"));
    		    	}
                    
                    // Prices may be stored with a decimal comma; e.g. "10,5" becomes "10.5", so
                    // Float.parseFloat below can read it.
                    telo_cena2 = telo_cena2.replaceAll(",", ".");
		    	    telo_cena = telo_cena.replaceAll(",", ".");
		    	    
		    	    ((TextView) view.findViewById(R.id.kol)).setText(String.valueOf(telo_kolnal));
		    	    ((TextView) view.findViewById(R.id.price)).setText(String.valueOf(telo_cena));
		    	    
		    	    ((TextView) view.findViewById(R.id.kol2)).setText(String.valueOf(telo_kolnal2));
		    	    ((TextView) view.findViewById(R.id.price2)).setText(String.valueOf(telo_cena2));
		    	    
		    	    
		    	    
                    TextView name = ((TextView) view.findViewById(R.id.name));
                    name.setText(tCursor.getString(tCursor.getColumnIndex("telo_name")));
		    	    
                    TextView tcod = ((TextView) view.findViewById(R.id.tcod));
                    tcod.setText(tCursor.getString(tCursor.getColumnIndex("telo_tcod")));
		    	    
		    	    // есть в заявке, но нет в работе
		    	    if (telo_kolnal!=0 && telo_kolnal2==0) 
		    	    {
		    	      name.setTextColor(Color.parseColor("#F2362F"));
		    	      
		    	    }
		    	    else if (telo_kolnal.equals(telo_kolnal2) && Float.parseFloat(telo_cena)==Float.parseFloat(telo_cena2) ) 
		    	    {
		    	    name.setTextColor(Color.parseColor("#518f08"));
		    	    } else {
		    	      name.setTextColor(Color.parseColor("#EDBD2D"));   	
		    	    }	
		    	    
		    	    
		    	    
		    	    return view;
		    	  }
	}
	
	
	/**
	 * Modal notice with a single OK button that only closes it.
	 */
	public void ShowMessage(String text) {
			new AlertDialog.Builder(this)
				.setTitle("Сообщение")
				.setMessage(text)
				.setPositiveButton("OK", null).show();
	}
	                                    
	
}
