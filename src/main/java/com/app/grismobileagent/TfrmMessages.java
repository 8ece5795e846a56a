/*
 * Lists stored messages in a grid, newest first, each with its date and text. onCreate opens the
 * default database and calls ShowData, whose cursor feeds a plain SimpleCursorAdapter; the exit
 * button just finishes the activity.
 */
package com.app.grismobileagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SimpleCursorAdapter;

public class TfrmMessages extends Activity {
	
	public static Context context;
	public static SQLiteDatabase db;
	private static DbOpenHelper dbOpenHelper;
	
	public static Integer ndok =0;
	
	private Cursor mCursor;
	private GridView myGrid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.frmmessages);
	    context=this;
		
		 // -- выход 
	    Button exitButton = (Button) findViewById(R.id.exit);
		exitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	    
	    dbOpenHelper = new DbOpenHelper(this, DbOpenHelper.getDefaultDbName());
		db = dbOpenHelper.getWritableDatabase();
		myGrid = (GridView) findViewById(R.id.gridimages);
		
		 
		 ShowData();
	    
	}
	
	private void ShowData() {
	    
		// Every row gets the constant _id '1', which only meets the adapter's need for that
		// column. Dates are reformatted as dd.mm.yyyy hh:mm:ss, and strftime yields NULL for a
		// date it cannot parse.
		mCursor = db.rawQuery("select '1' as _id, strftime('%d.%m.%Y %H:%M:%S',date) as date,text from messages ORDER BY messages.date DESC ", null);
		 
        String[] columns = new String[] { "date", "text"};
        

        
       
        
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.row_message, mCursor, columns, new int[] { R.id.date, R.id.text });
        myGrid.setAdapter(adapter);
        
      
	  
	}
	
	// Сообщения
	public void ShowMessage(String text) {
		// Modal notice with a single OK button that only closes it.
		new AlertDialog.Builder(this)
			.setTitle("Сообщение")
			.setMessage(text)
			.setPositiveButton("OK", null).show();
	}
	     
	
}
