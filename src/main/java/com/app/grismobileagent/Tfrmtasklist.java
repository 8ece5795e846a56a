/*
 * Lists agent tasks and their results from the local SQLite database in a grid. From there the
 * user can mark results deleted or restored, open one for editing, change the filter, or print a
 * result on a paired Bluetooth printer. Filter values arrive as intent extras in onCreate and
 * shape the query that ShowData rebuilds on every onResume. Tapping a grid row moves the shared
 * cursor to that row, and the buttons then read the row at that cursor position. Rows with a
 * negative _id are active tasks with no result yet. Printing runs findBT on the UI thread, then
 * openBT, sendData and closeBT in that order on a worker thread.
 */
package com.app.grismobileagent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Tfrmtasklist extends Activity {
	private DbOpenHelper dbOpenHelper;
	private SQLiteDatabase db;
	/**
	 * Shared by all button handlers: its current position is the row last tapped in the grid, and
	 * ShowData replaces it on each resume.
	 */
	private Cursor mCursor;
	private GridView myGrid;
	
	/**
	 * Filter flags, kept as the strings "0" or "1" because they are concatenated straight into the
	 * WHERE clause of ShowData.
	 */
	private String fdoc_del="0";
	private String fdoc_sended="0";
	private String dateStart="";
	private String dateEnd="";
	/**
	 * Derived from dateStart/dateEnd in onCreate as YYYY-MM-DD text; empty means no bound on that
	 * side.
	 */
	private String sqlDateStart="";
	private String sqlDateEnd="";
	private String docClient = "";
	
	/**
	 * Set by findBT on the UI thread and used by openBT, sendData and closeBT on the print worker
	 * thread.
	 */
	BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
	  
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmtasklist);

		Bundle extras = getIntent().getExtras();
		if (extras!=null){
			fdoc_del = extras.getString("fdoc_del");
			fdoc_sended = extras.getString("fdoc_sended");
			dateStart = extras.getString("dateStart");
			dateEnd = extras.getString("dateEnd");
			docClient = extras.getString("docClient");
			// Expects DD.MM.YYYY: characters 6-9 give the year, 3-4 the month and 0-1 the day, so
			// DD.MM.YYYY becomes YYYY-MM-DD, which compares correctly as text against doc_date.
			if (!dateStart.equals("")) // дата в SQL формате
				sqlDateStart = String.copyValueOf(dateStart.toCharArray(),6,4)+"-"+String.copyValueOf(dateStart.toCharArray(),3,2)+"-"+String.copyValueOf(dateStart.toCharArray(),0,2);
			if (!dateEnd.equals("")) // дата в SQL формате
				sqlDateEnd = String.copyValueOf(dateEnd.toCharArray(),6,4)+"-"+String.copyValueOf(dateEnd.toCharArray(),3,2)+"-"+String.copyValueOf(dateEnd.toCharArray(),0,2);
		}

		// Any value other than "1", including null, becomes "0", so only "0" or "1" ever reaches
		// the SQL.
		if (fdoc_del==null || !fdoc_del.equals("1")) fdoc_del="0";
		if (fdoc_sended==null || !fdoc_sended.equals("1")) fdoc_sended="0";
		
		Button btn1 = (Button)findViewById(R.id.exit);
		btn1.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				finish();
			}
		});

		Button btn2 = (Button)findViewById(R.id.delete);
        // The delete button is hidden while viewing deleted results, since there is nothing
        // further to delete.
        if (fdoc_del.equals("1")) btn2.setVisibility(View.GONE);
        else btn2.setVisibility(View.VISIBLE);
		btn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A negative _id is a task row from the first half of the union, not a task_result
				// row, so there is no result to mark deleted.
				if (mCursor.getCount()!=0 && mCursor.getLong(0)<0){
					ShowMessage("Это новое задание!");
					return;
				}
				DialogInterface.OnClickListener myDialogListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (whichButton == DialogInterface.BUTTON_POSITIVE) {
							// The update runs only after the user confirms; requery then refreshes
							// the grid so the row drops out of the current isdel filter.
							if (mCursor.getString(0)!=null)				
								db.execSQL("UPDATE task_result SET isdel=1 WHERE id="+mCursor.getString(0));				
							mCursor.requery();
						}
					}
				};
				
				if (mCursor.getCount()!=0){
					new AlertDialog.Builder(Tfrmtasklist.this)
					.setTitle("Сообщение")
					.setMessage("Продолжить?")
					.setPositiveButton("Да", myDialogListener)
					.setNegativeButton("Нет", null)
					.show();
				}
				else ShowMessage("Нет данных!");
			}
		});

		Button btn3 = (Button)findViewById(R.id.undelete);
        // Restore is offered only in the deleted or sent views, where ShowData leaves out the
        // new-task rows, so every row here is a task_result id.
        if (fdoc_del.equals("1") || fdoc_sended.equals("1")) btn3.setVisibility(View.VISIBLE);
        else btn3.setVisibility(View.GONE);		
		btn3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				if (mCursor.getCount()!=0){
					if (mCursor.getString(0)!=null)				
						db.execSQL("UPDATE task_result SET isdel=0,issend=0,state = 0 WHERE id="+mCursor.getString(0));			
					mCursor.requery();
				}
				else ShowMessage("Нет данных!");
			}
		});	

		Button btn4 = (Button)findViewById(R.id.filter);
		btn4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Tfrmtasklist.this, Tfrmdocfilter.class);
				intent.putExtra("fdoc_del", fdoc_del);
				intent.putExtra("fdoc_sended", fdoc_sended);
				// docType tells the filter screen which document table the filter is for; finish()
				// closes this list so Back does not return to it with the old filter.
				intent.putExtra("docType", "task_result");
				intent.putExtra("dateStart", dateStart);
				intent.putExtra("dateEnd", dateEnd);
				startActivity(intent);
				finish();
			}
		});
		
		Button btn5 = (Button)findViewById(R.id.edit);
		btn5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCursor.getCount()!=0){
					Task task;
					long task_id = mCursor.getLong(0);
					// For a new-task row the task id is the negated _id, and addTask builds a
					// result from it; a positive id loads the existing result.
					if (task_id<0){
						task = Task.addTask(-task_id, db);						
					}else{						
						task = Task.getTask(task_id, db);
					}
					if (task ==null){
						ShowMessage("Нет данных!");
						return;
					}
					
					Intent intent = new Intent();
					// The task is handed to TfrmTask through a static setter before the activity
					// starts, not through intent extras.
					TfrmTask.setTask(task);
					intent.setClass(Tfrmtasklist.this, TfrmTask.class);
					startActivity(intent);								
				}
				else ShowMessage("Нет данных!");
			}
		});		
		
		Button btn6 = (Button)findViewById(R.id.more);
		btn6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CharSequence[] fOptions = {"Печать документа"};
				AlertDialog.Builder b=new AlertDialog.Builder(Tfrmtasklist.this);
				b.setTitle("Дополнительно");
				b.setItems(fOptions,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch(which){
								case 0: {
									// Only positive ids are printed, because negative rows are
									// tasks with no result to print.
									if (mCursor.getCount()!=0 && mCursor.getLong(0)>0) {
										findBT();
										// mmDevice is a field assigned only when a matching paired
										// device is found, so a device found by an earlier print
										// stays set.
										if (mmDevice==null)return;
										// The tapped result is taken now. The connection and the
										// pauses run off the UI thread, and the printed flag is
										// written only once the printer was connected.
										final long id = mCursor.getLong(0);
										new Thread(new Runnable() {
											public void run() {
												try{
													openBT();
													if (mmSocket==null || !mmSocket.isConnected()) return;
													sendData(id);
													try {
														Thread.sleep(1000);
													} catch (InterruptedException e) {
														e.printStackTrace();
														
													}
													closeBT();
													db.execSQL("UPDATE task_result SET IPrint=1 WHERE id="+id);
												}catch (IOException e) {}
											}
										}).start();
									}
									else ShowMessage("Нет данных!");
								};break;
							}
						}
					});		
				AlertDialog alert = b.create();
				alert.show();
			}
		});
		
		dbOpenHelper = new DbOpenHelper(this);
		db = dbOpenHelper.getWritableDatabase();
        
        myGrid = (GridView) findViewById(R.id.gridtasks);
        myGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View view, int position, long id) {
		      view.setSelected(true);
		      mCursor.moveToPosition(position);
	        }
        });        
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		ShowData();
	}
	
	  
    /**
     * Finds the paired device whose address equals the "printer" setting and stores it in
     * mmDevice; each failure shows a message and returns early.
     */
    void findBT(){
	    try{
	    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if(mBluetoothAdapter == null){
			    ShowMessage("Отсутствует bluetooth адаптер");
			    return;
	    	}

	    	if(!mBluetoothAdapter.isEnabled()){
	    		// The enable request is only started here; the search continues at once without
	    		// waiting for the user's answer.
	    		Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			    startActivityForResult(enableBluetooth, 0);
			}

	    	String defValue="";
	    	String selPrinter = Main.GetConst("printer", defValue);

			if (selPrinter.equals("")){
			    ShowMessage("Укажите принтер в настройках программы");
			    return;
			}

			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			if(pairedDevices.size() > 0){
			    for(BluetoothDevice device : pairedDevices){
			        if(device.getAddress().equals(selPrinter)){
			            mmDevice = device;
			            break;
			        }
			    }
			}
			if (mmDevice==null){
			    ShowMessage("Принтер не найден!");
			    return;
			}
	    }
	    catch(NullPointerException np){np.printStackTrace();}
	    catch(Exception ex){ex.printStackTrace();}
    }
	  

    /**
     * Connects an RFCOMM socket to mmDevice and opens both streams. Any exception, IOException
     * included, is caught and printed here, so the caller checks mmSocket's connection state
     * instead.
     */
    void openBT() throws IOException{
	    try{
	    	// The fixed service-record UUID the RFCOMM socket connects to.
	    	UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	    	mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
		    mmSocket.connect();
			mmOutputStream = mmSocket.getOutputStream();
			mmInputStream = mmSocket.getInputStream();			
			Thread.sleep(1000); // ожидание установки соединения
	    }
	   	catch(NullPointerException np){np.printStackTrace();}
	   	catch(Exception ex){ex.printStackTrace();}
    }
	  
	@SuppressLint("NewApi")
	void sendData(long id){
	    try{
			byte[] fontSize2 = {0x1B, 0x21, 0x10};
			byte[] fontSize1 = {0x1B, 0x21, 0x00};
			byte[] cpID = {0x1B, 0x74, 0x49}; // выбор кодовой страницы
			byte[] alignLevo = {0x1B, 0x61, 0x00};
			byte[] alignCentr = {0x1B, 0x61, 0x01};
			byte[] alignPravo = {0x1B, 0x61, 0x02};
	
			mmOutputStream.write(alignLevo);
			mmOutputStream.write(fontSize1);
    
			String defValue="0";
			String selCharset = Main.GetConst("setcharset", defValue);
			// The code-page command is sent only when the "setcharset" setting is "1"; the text
			// encoding below does not change with it.
			if (selCharset.equals("1")){
			  // Кодировка WIN-1251
			  mmOutputStream.write(cpID);
			}

			// The tapped row is reread by id; this must be a task_result id, which the print
			// handler checks first.
			Task task = Task.getTask(id, db);
			
			mmOutputStream.write(alignCentr);
			String str = "Акт № " + task.getId()+"\n";
			str += "от " + task.getDocDateFormat() +"\n";

			mmOutputStream.write(str.getBytes(Charset.forName("WINDOWS-1251")));			
			mmOutputStream.write(alignLevo);
			
			str = "Клиент: " + task.getClientName() +"\n";
			mmOutputStream.write(str.getBytes(Charset.forName("WINDOWS-1251")));
			
			str = "--------------------------------\n";
			mmOutputStream.write(str.getBytes(Charset.forName("WINDOWS-1251")));
			
			List<String> printText = task.getPrintText();
			for(String s : printText){
				str = s+"\n";
				mmOutputStream.write(str.getBytes(Charset.forName("WINDOWS-1251")));
				str = "................................\n";
				mmOutputStream.write(str.getBytes(Charset.forName("WINDOWS-1251")));
			}

			mmOutputStream.write(alignLevo);
			str = "--------------------------------\n";
			mmOutputStream.write(str.getBytes(Charset.forName("WINDOWS-1251")));
			
			mmOutputStream.write(fontSize2);
			mmOutputStream.write(alignPravo);
			str = "Выполнено: "+task.getDateFinishFormat()+"\n";
			mmOutputStream.write(str.getBytes(Charset.forName("WINDOWS-1251")));
			str = "Ответственный: "+ Main.agentText.getText()+"\n\n\n";
			mmOutputStream.write(str.getBytes(Charset.forName("WINDOWS-1251")));
			
			// Alignment and font are reset at the end, so the next print starts from the same
			// printer state.
			mmOutputStream.write(alignLevo);
			mmOutputStream.write(fontSize1);
	    }catch(NullPointerException np){np.printStackTrace();}
	    catch(Exception ex){ex.printStackTrace();}
	}
	  
	void closeBT() throws IOException
	{
	    try{
	    	// The streams are closed before the socket; a null field is caught by the
	    	// NullPointerException handler.
	    	mmOutputStream.close();
	    	mmInputStream.close();
	    	mmSocket.close();
	    }catch(NullPointerException np){np.printStackTrace();}
	    catch(Exception ex){ex.printStackTrace();}
	}

	
	/**
	 * Builds the list query, opens a new cursor and adapter, and binds them to the grid; it runs
	 * on every resume, so edits made in TfrmTask show on return.
	 */
	private void ShowData(){
		String exps = "";
		String appendSQL =" WHERE task_result.isdel="+fdoc_del+" and task_result.issend="+fdoc_sended+" ";
		// The start bound compares raw doc_date text, which works because any time suffix sorts
		// after the bare date. The end bound uses date() so results later in the end day are still
		// included.
		if (!sqlDateStart.equals("")) appendSQL+=" and task_result.doc_date>='"+sqlDateStart+"' ";
		if (!sqlDateEnd.equals("")) appendSQL+=" and date(task_result.doc_date)<='"+sqlDateEnd+"' ";
		// Новые задания
		if (fdoc_del.equals("1") || fdoc_sended.equals("1") || !sqlDateStart.equals("") || !sqlDateEnd.equals("")) exps = "";
		else exps = "SELECT -t.id AS _id, 00000000000 AS id, t.task_id AS task_id, t.task_title AS task_title, "
					+ "t.client_cod AS client_cod, t.client_name AS client_name, t.title AS title, '' AS doc_date, "
					+ "strftime('%d.%m.%Y', t.date_min) AS date_min, "
					+ "case when t.date_max > '0000-00-00' then strftime('до %d.%m.%Y', t.date_max) else '' end AS date_max, "
					+ "0 AS issend, 0 AS isdel, 0 AS state "
					+ "FROM (SELECT `task`.*, klient.klient_name AS client_name FROM `task` "
					+ "LEFT JOIN klient ON klient.countid = `task`.client_cod "
					+ "WHERE `task`.date_min <= date('now') AND (`task`.date_max >= date('now') OR `task`.date_max < '1900-01-01') AND `task`.isdel <> 1) t UNION ALL ";

			// Отправленные и неотправленные документы
			exps += "SELECT t2.id AS _id, t2.id AS id, t2.task_id AS task_id, t2.task_title AS task_title, t2.client_cod AS client_cod, "
					+ "t2.client_name AS client_name, t2.title AS title, strftime('%d.%m.%Y', t2.doc_date) AS doc_date, '' AS date_min, "
					+ "'' AS date_max, t2.issend AS issend, t2.isdel AS isdel, t2.state AS state "
					+ "FROM (SELECT `task_result`.*, klient.klient_name AS client_name FROM `task_result` "
					+ "LEFT JOIN klient ON klient.countid = `task_result`.client_cod " + appendSQL + " ORDER BY task_result.id DESC) t2";  		    

		mCursor = db.rawQuery(exps,null);

        String[] from = new String[] {"task_title", "title", "doc_date", "date_max", "client_name"};
        int[] to = new int[] {R.id.task_id, R.id.title, R.id.date, R.id.date_max, R.id.client_name };
		// The activity then manages the cursor's lifecycle, so requery() in the button handlers
		// refreshes it in place.
		startManagingCursor(mCursor);

		SimpleCursorAdapter simpleCursorAdapter= new SimpleCursorAdapter (this
				  			, R.layout.row_task
				  			, mCursor
				  			, from
				  			, to
				  			  ){
			@Override
			public void bindView(View view, Context context, Cursor cursor) {
                super.bindView(view, context, cursor);
                TextView status = (TextView) view.findViewById(R.id.status);
                status.setText(Task.getStatusText(	cursor.getLong(0),
										        	cursor.getInt(cursor.getColumnIndex("state")),
									        		cursor.getInt(cursor.getColumnIndex("issend"))>0,
													cursor.getInt(cursor.getColumnIndex("isdel"))>0
												)
                		);
                LinearLayout tt_line = (LinearLayout)view.findViewById(R.id.linearLayout1);
                // Both branches set a color because row views are reused, and a tint left from a
                // new-task row would otherwise show on a result row.
                if (cursor.getLong(0)<0)
                	tt_line.setBackgroundColor(Color.parseColor("#22ff0000"));
                else tt_line.setBackgroundColor(Color.parseColor("#00ffffff"));
			}
      	};

      	myGrid.setAdapter(simpleCursorAdapter);
	}

    /**
     * Shows a modal notice with a single OK button; it is called from UI-thread code only,
     * including findBT.
     */
    public void ShowMessage(String Message){
		new AlertDialog.Builder(this)
		.setTitle("Сообщение")
		.setMessage(Message)
		.setPositiveButton("OK", null)
		.show();
    }

  
}
