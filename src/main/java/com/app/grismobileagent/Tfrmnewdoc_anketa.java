/*
 * Builds a questionnaire form at runtime from up to 20 anketa_params rows and prefills it from
 * Tfrmnewdoc.params, a static string of "id|value" lines. Type L gives a checkbox, type S gives a
 * label and a spinner filled from anketa_values, and any other type gives a label and a text
 * field, which is numeric for type I. Each control carries its parameter id in its tag. Save walks
 * the layout's children in order, rebuilds Tfrmnewdoc.params in the same format and sets
 * Tfrmnewdoc.SavedAnketa before closing.
 */
package com.app.grismobileagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class Tfrmnewdoc_anketa extends Activity {	
	
	private DbOpenHelper dbOpenHelper;
	public static SQLiteDatabase db;	
	
	/**
	 * Holds the generated controls; the save handler reads them back in child order.
	 */
	private LinearLayout ll;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.frmnewdoc_anketa);
		
		dbOpenHelper = new DbOpenHelper(this);
        db = dbOpenHelper.getWritableDatabase();
		
        ll = (LinearLayout) findViewById(R.id.linearLayout2);
        
        Cursor mc = db.rawQuery("select * from anketa_params"+" ORDER BY countid LIMIT 20", null);
        // With no parameters the message's OK button closes the activity, and the return skips
        // building controls and wiring the buttons.
        if (mc.getCount()==0)
        {
        	ShowMessage("Нет параметров для анкет!");
        	return;
        }
        
        // For example "7|1\n9|Red\n" splits into "7|1" and "9|Red".
        String[] arrpar=null;
        if (!Tfrmnewdoc.params.equals(""))
        	arrpar=Tfrmnewdoc.params.split("\n");
        
    	// The cursor starts before the first row, so moving first reaches row 0; the loop stops
    	// after the last row, and the count check above guarantees at least one pass.
    	do {
    		mc.moveToNext();
    		String znvalue="";
    		String id_param=mc.getString(mc.getColumnIndex("countid"));
    		// Looks for the first line whose first field equals this parameter's id. With id "9",
    		// the line "9|Red" gives "Red", while a bare "9" leaves the value empty. Empty lines
    		// and lines holding only "|" are skipped.
    		if (arrpar!=null)
    			for (int i = 0; i < arrpar.length; i++) {
					if (!arrpar[i].equals("") && !arrpar[i].equals("|"))
					{
						String[] arrznac=arrpar[i].split("\\|");
						if (id_param.equals(arrznac[0]))
						{
							if (arrznac.length>=2)
								znvalue=arrznac[1];
							break;
						}
					}
				}
        	// The type letter is matched case-insensitively through toUpperCase.
        	if (mc.getString(mc.getColumnIndex("param_type")).toUpperCase().equals("L"))
        	{	
        		CheckBox rb;
        		rb = new CheckBox(this);  
        		rb.setText(mc.getString(mc.getColumnIndex("param_name")));
        		rb.setTextColor(Color.BLACK);
        		rb.setTag(id_param);
        		// Only a stored "1" checks the box.
        		rb.setChecked(znvalue.equals("1")?true:false);
        		ll.addView(rb);
        	}
        	else
        	if (mc.getString(mc.getColumnIndex("param_type")).toUpperCase().equals("S"))
        	{
    			TextView tv_sec1;            	
            	tv_sec1 = new TextView(this);  
            	tv_sec1.setText(mc.getString(mc.getColumnIndex("param_name")));
            	tv_sec1.setTextColor(Color.BLACK);
            	ll.addView(tv_sec1);
            	
            	Spinner mySpin = new Spinner(this); 
            	mySpin.setTag(id_param);
            	// countid is aliased as _id for the adapter; param_value is column 2 of this
            	// query, which the save handler reads from the selected item.
            	Cursor mc2 = db.rawQuery("select countid as _id,value_id,param_value from anketa_values"+" WHERE countid ="+id_param, null);    	 
            	String[] from = new String[] { "param_value"};
				int[] to = new int[] { android.R.id.text1 };
				
				startManagingCursor(mc2);
				
				SimpleCursorAdapter Adapter = new SimpleCursorAdapter( 
				        this, 
				        android.R.layout.simple_spinner_item, 
				        mc2, 
				        from, 
				        to);
				
				Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mySpin.setAdapter(Adapter);
				
				//Найдем текущее значение
				mc2.moveToFirst();
				// Every row is compared, so if several values match, the last match stays
				// selected; with no match the spinner stays on its first item.
				for (int i = 0; i < mc2.getCount(); i++) {
					if (mc2.getString(mc2.getColumnIndex("param_value")).equals(znvalue))
						mySpin.setSelection(mc2.getPosition());
					mc2.moveToNext();
				}
            	
            	ll.addView(mySpin);
        	}
        	else
        	{
            	TextView tv_sec1;            	
            	tv_sec1 = new TextView(this);  
            	tv_sec1.setText(mc.getString(mc.getColumnIndex("param_name")));
            	tv_sec1.setTextColor(Color.BLACK);
            	ll.addView(tv_sec1);
            	
            	EditText mySec1 = new EditText(this);            	 	
            	// The setText(znvalue) below replaces this text, so the field shows the stored
            	// value, which is empty when none was found.
            	mySec1.setText(mc.getString(mc.getColumnIndex("param_defvalue")));
            	mySec1.setTextColor(Color.BLACK);
            	mySec1.setTag(id_param);
            	mySec1.setText(znvalue);
            	ll.addView(mySec1);
            	if (mc.getString(mc.getColumnIndex("param_type")).toUpperCase().equals("I"))
            		mySec1.setInputType(InputType.TYPE_CLASS_NUMBER);
        	}
        	
        }while(!mc.isLast());   	
    	
    	// Keeps the soft keyboard hidden when the form opens.
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  	  	
    	
    	Button btnexit = (Button) findViewById(R.id.exit);
    	btnexit.setOnClickListener(new OnClickListener() { 
	 		public void onClick(View v) { 
	 			finish();		 			
	 		}
    	});
    	
    	Button btn_save = (Button) findViewById(R.id.save);
    	btn_save.setOnClickListener(new OnClickListener() { 
	 		public void onClick(View v) {
	 			// The string is rebuilt from scratch. Children are told apart by class-name
	 			// substring, so plain TextView labels match none of the names and are skipped.
	 			Tfrmnewdoc.params="";
	 			for (int i = 0; i < ll.getChildCount(); i++) {
					if (ll.getChildAt(i).getClass().getName().indexOf("EditText")!=-1 || ll.getChildAt(i).getClass().getName().indexOf("Spinner")!=-1)
					{
						String id_param=ll.getChildAt(i).getTag().toString();
						String znvalue="";
						if (ll.getChildAt(i).getClass().getName().indexOf("EditText")!=-1)
							znvalue=((EditText)ll.getChildAt(i)).getText().toString();
						else
						{
							if (((Spinner)ll.getChildAt(i)).getSelectedItem()!=null)
								znvalue=((Cursor)((Spinner)ll.getChildAt(i)).getSelectedItem()).getString(2).toString();
							else
								znvalue="";
							
							Log.i("GRISMOBILEAGENT", znvalue);
						}
						// A tag of "9" and a value of "Red" append "9|Red\n".
						Tfrmnewdoc.params+=id_param+"|"+znvalue+"\n";
					}
					else
					if (ll.getChildAt(i).getClass().getName().indexOf("CheckBox")!=-1)
					{
						String id_param=ll.getChildAt(i).getTag().toString();
						String znvalue="0";
						if (((CheckBox)ll.getChildAt(i)).isChecked())
							znvalue="1";
						Tfrmnewdoc.params+=id_param+"|"+znvalue+"\n";
					}
						
				}
	 			
	 			// Only this path sets the flag; the exit button closes without touching params or
	 			// SavedAnketa.
	 			Tfrmnewdoc.SavedAnketa=1;
	 			finish();
	 		}
    	});	
  	}
	
	public void ShowMessage(String msg)
	{
		new AlertDialog.Builder(this).setTitle("Сообщение")
			.setMessage(msg)
			.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{

				// Closing here also ends the form when there are no parameters to show.
				public void onClick(DialogInterface arg0, int arg1) 
				{				
					finish();
				}
			})			
			.show();
	}
}
