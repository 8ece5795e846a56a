/*
 * Lists the rows of the dblist table in a grid and lets the user pick a row, open Tfrmeditdb for
 * it or for a new entry, or delete it after confirmation. A tap in the grid moves mCursor to that
 * row, and the edit and delete buttons then read that cursor position. The static db field is
 * shared with the static SaveDB, so SaveDB works only after onCreate has opened the database.
 */
package com.app.grismobileagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SimpleCursorAdapter;

//Управление подключаемыми базами данных
public class Tfrmmanagerdb extends Activity {
	private DbOpenHelper dbOpenHelper;
	private GridView myGrid;
	private String CurrentDbName="gris";	
	/**
	 * Static so that SaveDB can write without an instance; it holds the database opened by the
	 * latest onCreate and is null before that.
	 */
	private static SQLiteDatabase db;
	/**
	 * Cursor over dblist whose current position is the row that edit and delete act on.
	 */
	private Cursor mCursor;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.frmmanagerdb);
		
		Button btnexit = (Button) findViewById(R.id.exit); 
    	btnexit.setOnClickListener(new OnClickListener() { 
	 		public void onClick(View v) { 
	 			finish();
	 		}
    	}); 
    	
    	Button btn_edit = (Button) findViewById(R.id.editdb); 
    	btn_edit.setOnClickListener(new OnClickListener() { 
	 		public void onClick(View v) {
	 			Intent intent = new Intent();
				intent.setClass(Tfrmmanagerdb .this, Tfrmeditdb.class);
				// Takes the id and name from the row the user tapped last.
				intent.putExtra("id", mCursor.getInt(2));
				intent.putExtra("name", mCursor.getString(1));
				Tfrmmanagerdb.this.startActivity(intent);
	 		}
    	});
    	
    	Button btn_add = (Button) findViewById(R.id.adddb); 
    	btn_add.setOnClickListener(new OnClickListener() { 
	 		public void onClick(View v) {
	 			// No extras are put here, so the editor starts without an id or name.
	 			Intent intent = new Intent();
				intent.setClass(Tfrmmanagerdb .this, Tfrmeditdb.class);
				Tfrmmanagerdb.this.startActivity(intent);
	 		}
    	});
    	
    	Button btn_drop = (Button) findViewById(R.id.deletedb); 
    	btn_drop.setOnClickListener(new OnClickListener() { 
	 		public void onClick(View v) {
	 			// Runs only for the positive button; it deletes every row whose base_id equals
	 			// column 2 of the current cursor row, and requery then refreshes the grid.
	 			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            	    @Override
            	    public void onClick(DialogInterface dialog, int which) {
            	        switch (which){
            	        case DialogInterface.BUTTON_POSITIVE:
            	        	//Yes button clicked
            	        	db.execSQL("DELETE FROM dblist WHERE base_id='"+mCursor.getString(2)+"'");
            	        	mCursor.requery();
            	            break;
            	        }
            	    }
            	};
            	
            	// Deleting is offered only while more than one row exists, so with one row the
            	// user gets a warning and with none a "no data" message.
            	if (mCursor.getCount()>1)
            		new AlertDialog.Builder(Tfrmmanagerdb.this).setTitle("Сообщение")
						.setMessage("Продолжить?")
						.setPositiveButton("Да", dialogClickListener)
						.setNegativeButton("Нет", null)
						.show();
            	else
            		if (mCursor.getCount()==1)
            			ShowMessage("Должна быть хотя бы 1 база данных");
            		else
            			ShowMessage("Нет данных!");
	 		}
    	});
    	
    	// Must run before ShowData, which queries db.
    	dbOpenHelper = new DbOpenHelper(this,DbOpenHelper.getDefaultDbName());
		db = dbOpenHelper.getWritableDatabase();
		
    	myGrid = (GridView) findViewById(R.id.gridimages);  		
    	ShowData("");
  	
		// Keeps mCursor in step with the grid: tapping position 3 moves the cursor to row 3.
		myGrid.setOnItemClickListener(new OnItemClickListener() { 
       	 public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
       	    	v.setSelected(true);
       	    	mCursor.moveToPosition(position);
       	 }
		});
  	}
		
	private void ShowData(String Filter)
	{	
		// countid is aliased as _id because SimpleCursorAdapter needs that column; base_name and
		// base_id are columns 1 and 2, which the edit and delete handlers read.
		mCursor = db.rawQuery("select countid as _id,base_name,base_id,countid from dblist", null);
		String[] columns = new String[] {"base_name","base_id"};
		
		// The activity deactivates and requeries this cursor along with its own lifecycle.
		startManagingCursor(mCursor);
		
		SimpleCursorAdapter adapter = new SimpleCursorAdapter( 
		        this, 
		        R.layout.row_klient, 
		        mCursor, 
		        columns,
		        new int[] { R.id.text1, R.id.text2 }
		    ); 
		myGrid.setAdapter(adapter);	
	}
	
	public void ShowMessage(String msg)
	{
		new AlertDialog.Builder(this).setTitle("Сообщение")
			.setMessage(msg)
			.setPositiveButton("OK", null)
			.show();
	}
	
	/**
	 * A nonzero id_old updates the row whose base_id is id_old, and zero inserts a new row. For
	 * example, SaveDB("X", 5, 3) renames the row with base_id 3 to "X" and sets its base_id to 5.
	 */
	public static void SaveDB(String base_name,Integer id,Integer id_old)
	{		
		if (id_old!=0)
			db.execSQL("update dblist set base_name=?,base_id=? where base_id=?", new Object[] {base_name, id, id_old});
		else
			db.execSQL("insert into dblist (base_name,base_id) VALUES (?,?)", new Object[] {base_name, id});
	}
}
