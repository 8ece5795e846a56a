/*
 * Lists saved documents from the local nshap table in a grid, filtered by the flags, date range
 * and type passed in the launching intent, with a count-and-sum line above the grid. A grid tap
 * moves the shared cursor mCursor to that row, and every button handler then acts on that current
 * row by its first two columns (id and type). Delete, restore, edit, copy and report actions write
 * to the database or open other screens. Printing finds the paired printer on the UI thread, then
 * connects, streams the document and marks it printed on a worker thread through the Bluetooth
 * fields.
 */
package com.app.grismobileagent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.app.grismobileagent.helpers.Lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.UUID;

/**
 * DefaultLocale is suppressed because the total is formatted with String.format without a locale,
 * so its decimal separator follows the device locale.
 */
@SuppressLint("DefaultLocale")
public class Tfrmdocs extends Activity {
    /**
     * Bound in onCreate; its item listener is the only place in the code shown that moves mCursor
     * to a row the user picked.
     */
    private GridView myGrid;
    /**
     * Holds the grid's document list after ShowData; every handler reads column 0 as the document
     * id and column 1 as its type code, so the select list order in ShowData must stay as it is.
     */
    private Cursor mCursor;
    /**
     * Strings "0" or "1" spliced into the WHERE clause as doc_del and doc_sended; the defaults
     * show documents that are neither deleted nor sent.
     */
    private String fdoc_del="0";
    private String fdoc_sended="0";
    /**
     * Filter dates in the dd.mm.yyyy form the screen receives and passes on to the filter and
     * report screens; empty means no bound.
     */
    private String dateStart="";
    private String dateEnd="";
    /**
     * The same bounds rewritten as yyyy-mm-dd, the form compared against nshap.doc_date in
     * ShowData.
     */
    private String sqlDateStart="";
    private String sqlDateEnd="";
    /**
     * Type code for the filter; empty shows every type except the two always excluded in ShowData.
     */
    private String docType="";
    //
    private DbOpenHelper dbOpenHelper;
    /**
     * Opened in onCreate before onResume runs ShowData, which needs it; also written from the
     * print worker thread.
     */
    private SQLiteDatabase db;
    //
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Set by findBT on the UI thread and used by openBT, sendData and closeBT on the print worker
     * thread.
     */
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmdocs);
        //
        sqlDateStart="";
        sqlDateEnd="";

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
             fdoc_del = extras.getString("fdoc_del");
             fdoc_sended = extras.getString("fdoc_sended");
             dateStart = extras.getString("dateStart");
             dateEnd = extras.getString("dateEnd");
             docType = extras.getString("docType");
            // Takes characters 6-9, 3-4 and 0-1 of a dd.mm.yyyy string, so dd.mm.yyyy becomes
            // yyyy-mm-dd, which sorts and compares correctly as text in SQLite.
            if (!dateStart.equals("")) sqlDateStart=String.copyValueOf(dateStart.toCharArray(), 6, 4)+"-"+String.copyValueOf(dateStart.toCharArray(), 3, 2)+"-"+String.copyValueOf(dateStart.toCharArray(), 0, 2);
            if (!dateEnd.equals("")) sqlDateEnd=String.copyValueOf(dateEnd.toCharArray(), 6, 4)+"-"+String.copyValueOf(dateEnd.toCharArray(), 3, 2)+"-"+String.copyValueOf(dateEnd.toCharArray(), 0, 2);
        }
        //
        Button btnclose = (Button) findViewById(R.id.exit);
        btnclose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Tfrmdocs.this.finish();
            }
        });
        //
		Button btndelete = (Button) findViewById(R.id.delete);
		// Hidden while viewing the deleted list, since those rows are already deleted.
		if (fdoc_del.equals("1")) btndelete.setVisibility(View.GONE); else btndelete.setVisibility(View.VISIBLE);
		btndelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view)
			{
                // For type 94 with EditAfterPrint on, a row whose IPrint is "1" may not be
                // deleted.
                if ((mCursor.getCount()!=0)&&(mCursor.getString(mCursor.getColumnIndex("IPrint")) != null)&&(Main.EditAfterPrint.equals("1"))) {
                    if ((mCursor.getString(1).equals("94")) && (mCursor.getString(mCursor.getColumnIndex("IPrint")).equals("1"))) {
                        ShowMessage("Удаление напечатаных документов запрещено!");
                        return;
                    }
                }
                //
                if ((Main.BlockEditPO.equals("1")) && (mCursor.getCount()!=0) && (mCursor.getString(1).equals("7")))
                {
                    ShowMessage("Удаление Приходных ордеров запрещено!");
                    return;
                }

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which)
					{
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
                            // Marks the document and any records whose ids sit in its
                            // countid_anketa and countid_ost columns, so they leave the active
                            // list together.
                            if (mCursor.getString(0)!=null) {
                                db.execSQL("UPDATE nshap SET doc_del=1 WHERE countid=" + mCursor.getString(0));
                                if (mCursor.getString(mCursor.getColumnIndex("countid_anketa")) != null)
                                {
                                    db.execSQL("UPDATE nshap SET doc_del=1 WHERE countid=" + mCursor.getString(mCursor.getColumnIndex("countid_anketa")));
                                }
                                if (mCursor.getString(mCursor.getColumnIndex("countid_ost")) != null)
                                {
                                    db.execSQL("UPDATE nshap SET doc_del=1 WHERE countid=" + mCursor.getString(mCursor.getColumnIndex("countid_ost")));
                                }
                            }
                            // Re-runs the grid query so the deleted row disappears from the
                            // current filter.
                            mCursor.requery();
                            break;
						case DialogInterface.BUTTON_NEGATIVE:
							break;
						}
					}
				};			
				if (mCursor.getCount()!=0){
					AlertDialog.Builder builder = new AlertDialog.Builder(Tfrmdocs.this);
					// The No button passes a null listener, so only the Yes branch ever reaches
					// the switch above.
					builder.setTitle("Сообщение").setMessage("Продолжить?").setPositiveButton("Да", dialogClickListener).setNegativeButton("Нет", null).show();	
				}else{
					ShowMessage("Нет данных!");
				}
			}
		});
        //
		Button btnundelete = (Button) findViewById(R.id.undelete);
		// Shown for the deleted and the sent lists; restoring clears both flags so the row returns
		// to the default active, unsent list.
		if (fdoc_del.equals("1") || fdoc_sended.equals("1")) btnundelete.setVisibility(View.VISIBLE); else btnundelete.setVisibility(View.GONE);
		btnundelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view)
			{
				if (mCursor.getCount()!=0){
                    if (mCursor.getString(0)!=null) {
                        // Applies the same reset to the linked countid_anketa and countid_ost
                        // records as delete does.
                        db.execSQL("UPDATE nshap SET doc_del=0,doc_sended=0 WHERE countid=" + mCursor.getString(0));
                        if (mCursor.getString(mCursor.getColumnIndex("countid_anketa")) != null)
                        {
                            db.execSQL("UPDATE nshap SET doc_del=0,doc_sended=0 WHERE countid=" + mCursor.getString(mCursor.getColumnIndex("countid_anketa")));
                        }
                        if (mCursor.getString(mCursor.getColumnIndex("countid_ost")) != null)
                        {
                            db.execSQL("UPDATE nshap SET doc_del=0,doc_sended=0 WHERE countid=" + mCursor.getString(mCursor.getColumnIndex("countid_ost")));
                        }
                    }
					mCursor.requery();
				}else{
					ShowMessage("Нет данных!");
				}
			}
		});
        //
		Button btnfilter = (Button) findViewById(R.id.filter);
		btnfilter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// Hands the current filter to the filter screen and closes this one, so the list
				// is not left open behind it with the old filter.
				Intent intent = new Intent();
				intent.setClass(Tfrmdocs.this, Tfrmdocfilter.class);
				intent.putExtra("fdoc_del", fdoc_del);
				intent.putExtra("fdoc_sended", fdoc_sended);
				intent.putExtra("docType", docType);
				intent.putExtra("dateStart", dateStart);
				intent.putExtra("dateEnd", dateEnd);
				//
				startActivity(intent);
				finish();
			}
		});
        //
		Button btnedit = (Button) findViewById(R.id.edit);
		btnedit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view)
			{
				if (mCursor.getCount()!=0){
                    // For a printed type-94 row this only warns by toast; the flow goes on and
                    // opens the editor with Print set to "1" below.
                    if ((mCursor.getString(mCursor.getColumnIndex("IPrint")) != null) && (Main.EditAfterPrint.equals("1"))) {
                        if ((mCursor.getString(1).equals("94")) && (mCursor.getString(mCursor.getColumnIndex("IPrint")).equals("1"))) {
                            Toast toast = Toast.makeText(getApplicationContext(),
                                    "Редактирование напечатаных документов запрещено!", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
                            toast.show();
                        }
                    }
                    //
                    if ((Main.BlockEditPO.equals("1")) && (mCursor.getString(1).equals("7")))
                    {
                        ShowMessage("Редактирование Приходных ордеров запрещено!");
                    }else if ((mCursor.getString(mCursor.getColumnIndex("doc_work"))!=null) &&(mCursor.getString(mCursor.getColumnIndex("doc_work")).equals("1"))) {
                            Intent intent = new Intent();
                            intent.setClass(Tfrmdocs.this, TfrmDocReport.class);
                            intent.putExtra("ndok", mCursor.getString(0));
                            //
                            startActivity(intent);
                    } else {
                        // Editing is refused while the background sync runs, so the editor does
                        // not change rows the sync is handling.
                        if (SyncService.iAmSyncNow) {
                            ShowMessage("Выполняется автоматическая синхронизация!\nПовторите через несколько минут");
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(Tfrmdocs.this, Tfrmnewdoc.class);
                            intent.putExtra("editid", mCursor.getString(0));
                            intent.putExtra("Print", "0");
                            //
                            if ((mCursor.getString(mCursor.getColumnIndex("IPrint"))!=null)&&(Main.EditAfterPrint.equals("1"))) {
                              // Print "1" tells the editor the document is a printed type-94 one
                              // under EditAfterPrint.
                              if ((mCursor.getString(1).equals("94")) && (mCursor.getString(mCursor.getColumnIndex("IPrint")).equals("1"))) {
                                intent.putExtra("Print", "1");
                                }
                            }
                            //
                            startActivity(intent);
                        }
                    }
                } else {
					ShowMessage("Нет данных!");
				}
			}
		});
        //
		Button btnmore = (Button) findViewById(R.id.more);
		btnmore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// Item positions map to the switch cases below: 0 copy, 1 sales report, 2 brand
				// report, 3 print.
				final CharSequence[] items = {"Копировать документ","Отчет о продажах","Отчет по брендам","Печать документа"};
				AlertDialog.Builder builder = new AlertDialog.Builder(Tfrmdocs.this);
				builder.setTitle("Дополнительно");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						switch (item)
						{
						case 0: {
							if (mCursor.getCount() != 0) {
                                // Only type-94 rows can be copied; the editor receives the source
                                // id with copy set to "1".
                                if (!mCursor.getString(1).equals("94")) {
                                    ShowMessage("Копировать возможно только заявки!");
                                    break;
                                }

                                if (SyncService.iAmSyncNow) {
                                    ShowMessage("Выполняется автоматическая синхронизация!\nПовторите через несколько минут");
                                } else {
                                    Intent intent = new Intent();
                                    intent.setClass(Tfrmdocs.this, Tfrmnewdoc.class);
                                    intent.putExtra("editid", mCursor.getString(0));
                                    intent.putExtra("copy", "1");
                                    //
                                    startActivity(intent);
                                }
							}else{
								ShowMessage("Нет данных!");
							}
							break;
						}
						case 1:{
							Intent intent = new Intent();
							intent.setClass(Tfrmdocs.this, Tfrmreport.class);
							intent.putExtra("fdoc_del", fdoc_del);
							intent.putExtra("fdoc_sended", fdoc_sended);
							intent.putExtra("docType", docType);
							intent.putExtra("dateStart", dateStart);
							intent.putExtra("dateEnd", dateEnd);
							// Both reports get the current filter; brand "0" here and "1" in the
							// next case select the report variant.
							intent.putExtra("brand", "0");
							//
							startActivity(intent);
							break;
						}
						case 2:{
							Intent intent = new Intent();
							intent.setClass(Tfrmdocs.this, Tfrmreport.class);
							intent.putExtra("brand", "1");
							intent.putExtra("fdoc_del", fdoc_del);
							intent.putExtra("fdoc_sended", fdoc_sended);
							intent.putExtra("docType", docType);
							intent.putExtra("dateStart", dateStart);
							intent.putExtra("dateEnd", dateEnd);
							//
							startActivity(intent);
							break;
						}
						case 3:{
                            if (mCursor.getCount() != 0) {
                                // Every type except 44 can be printed; printing starts from
                                // printReceipt.
                                if (!mCursor.getString(1).equals("44")) {
                                    printReceipt();
                                } else {
                                    ShowMessage("Невозможно напечатать CheckIn!");
                                }
                            } else {
                                ShowMessage("Нет данных!");

                            }
							break;
						}
						default:
							break;
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
        //
        dbOpenHelper = new DbOpenHelper(this);
        // Opened here, after the listeners but before onResume, which runs the first query.
        db = dbOpenHelper.getWritableDatabase();
        //
        myGrid = (GridView) findViewById(R.id.gridimages);
        myGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                     v.setSelected(true);
                     // Moves the shared cursor to the tapped row; all button handlers act on this
                     // position.
                     mCursor.moveToPosition(position);
            }
        });

    }
    //
    protected void printReceipt(){
        // Languages 1 and 2 print at once; any other stored value, such as 0, asks the user first.
        int receipt_lang = Integer.parseInt(Main.GetConst("receipt_lang"));
        switch (receipt_lang)
        {
            case 1:
            case 2:
                performPrintReceipt(receipt_lang);
                break;

            default:
                selectReceiptLang();

        }
    }
    //
    protected void selectReceiptLang(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Spinner input = new Spinner(this);
        String[] langs = getResources().getStringArray(R.array.receipt_lang);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, langs);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        input.setAdapter(adapter);
        builder.setTitle("Выберите язык для печати чеков")
                .setView(input)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Выбрать", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Position 0 counts as no choice; a chosen position is stored as
                        // receipt_lang, so choosing 1 or 2 skips this dialog next time.
                        int i = input.getSelectedItemPosition();
                        if (i > 0) {
                            Main.SetConst("receipt_lang", "" + i);
                            performPrintReceipt(i);
                        } else {
                            ShowMessage("Язык не выбран");
                        }
                    }
                }).show();
    }

    /**
     * findBT runs on the UI thread so its messages can be shown; a null device means no printer
     * was found and nothing is sent.
     */
    protected void performPrintReceipt(final int lang) {
        findBT();
        if(mmDevice == null) {
            return;
        }
        // The tapped document is taken now. The connection and the pauses run off the UI thread,
        // and the document is marked printed only once the printer was connected.
        final String countid = mCursor.getString(0);
        new Thread(new Runnable() {
            public void run() {
                try {
                    openBT();
                    // openBT swallows its errors, so this connection check is the only sign of a
                    // failed connect, and it leaves IPrint unchanged.
                    if (mmSocket == null || !mmSocket.isConnected()) {
                        return;
                    }
                    sendData(lang, countid);
                    try {
                        // Gives the printer a second to take the data before the socket is closed.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    closeBT();
                    // Runs only after sendData and closeBT return; both swallow their own errors,
                    // so the flag is set even if part of the text was not written.
                    db.execSQL("UPDATE nshap SET IPrint=1 WHERE countid=" + countid);
                } catch (IOException e) {

                }
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the list on every return, so edits, deletes and new documents made on other
        // screens show up.
        ShowData();

    }

    void findBT()
    {
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(mBluetoothAdapter == null) {
                ShowMessage("Отсутствует bluetooth адаптер");
                return;
            }
            // Asks the user to enable Bluetooth but does not wait; with the adapter off,
            // getBondedDevices returns an empty set and the printer is reported as not found.
            if(!mBluetoothAdapter.isEnabled())
            {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetooth, 0);
            }

            // The printer is chosen by the address stored in the "printer" setting and must be
            // among the paired devices, matched by exact string equality.
            String mac = Main.GetConst("printer", "");
            if (mac.equals("")) {
                ShowMessage("Укажите принтер в настройках программы");
                return;
            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if(pairedDevices.size() > 0)
            {
                for(BluetoothDevice device : pairedDevices)
                {
                    if(device.getAddress().equals(mac))
                    {
                        mmDevice = device;
                        break;
                    }
                }
            }
            // mmDevice is a field, so this check also passes for a device found by an earlier
            // call.
            if(mmDevice == null) {
                ShowMessage("Принтер не найден!");
                return;
            }

        } catch (NullPointerException e1) {
            e1.printStackTrace();
        }catch (Exception e2)
        {
            e2.printStackTrace();
        }

    }

    void openBT() throws IOException
    {
        try {
            // RFCOMM socket to the printer's serial service; connect blocks, which is why this
            // runs on the worker thread.
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); //Standard SerialPortService ID
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            mmSocket.connect();
            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();
            // Waits a second after connecting before data is sent.
            Thread.sleep(1000);

        } catch (NullPointerException e1) {
            e1.printStackTrace();
        }catch (Exception e2)
        {
            e2.printStackTrace();
        }

    }

    @SuppressLint("NewApi")
    void sendData(int lang, String countid) throws IOException
    {
        // Lang translates the fixed labels into the chosen receipt language.
        Lang l = new Lang(this, lang);
        try {
            String msg;
            // Three-byte printer commands; the trailing comments in the code below mark format3 as
            // left, format4 as right and format5 as centered alignment.
            byte[] format = new byte[3];
            byte[] format2 = new byte[3];
            byte[] format3 = new byte[3];
            byte[] format4 = new byte[3];
            byte[] format5 = new byte[3];
            byte[] setcodepage = new byte[]{27,116,73};
            format[0] = 0x1B;
            format[1] = 0x21;
            format[2] = 0x10;

            format2[0] = 0x1B;
            format2[1] = 0x21;
            format2[2] = 0x0;

            format3[0] = 0x1B;
            format3[1] = 0x61;
            format3[2] = 0x00;

            format4[0] = 0x1B;
            format4[1] = 0x61;
            format4[2] = 0x02;

            format5[0] = 0x1B;
            format5[1] = 0x61;
            format5[2] = 0x01;

            // Starts each receipt from left alignment and the format2 setting, whatever the last
            // print left behind.
            mmOutputStream.write(format3);
            mmOutputStream.write(format2);

            // Настройки печати
            if (Main.GetConst("setcharset","0").equals("1")){
                String codepage = Main.GetConst("setcharset-codepage","73");
                try {
                    // Only the third byte comes from setcharset-codepage; a value outside
                    // -128..127, such as "200", throws, is caught, and the built-in byte is sent.
                    setcodepage[2] = Byte.parseByte(codepage);
                }catch (Exception e){
                    e.printStackTrace();
                }
                mmOutputStream.write(setcodepage);
            }

            // Reloads the header row by id with the date reformatted as dd.mm.yyyy;
            // cursor.moveToNext places it on that single row.
            Cursor cursor = db.rawQuery("select nshap.*,strftime('%d.%m.%Y',nshap.doc_date) as doc_date from nshap where countid="+countid,null);
            cursor.moveToNext();
            // The headercheck text has %klient% replaced by the document's client; all text is
            // sent as WINDOWS-1251 bytes.
            String chapka = Main.GetConst("headercheck","",false).replaceAll("%klient%",cursor.getString(cursor.getColumnIndex("doc_klient")).toString())+"\n";
            byte[] data = chapka.getBytes(Charset.forName("WINDOWS-1251"));
            mmOutputStream.write(data);
            //
            mmOutputStream.write(format5); // center

            // A custom titleCheck template has %num% replaced by the document id; without one, a
            // translated default title plus the id is used.
            String title = Main.GetConst("titleCheck","",false);
            if (title.length() > 0)
            {
                title = title.replaceAll("%num%", cursor.getString(cursor.getColumnIndex("countid")).toString())+"\n";
            } else {
                title = l.get("Накладная № ") + cursor.getString(cursor.getColumnIndex("countid")) + "\n";
            }
            msg = title + l.get("от ")+cursor.getString(cursor.getColumnIndex("doc_date"))+"\n";
            data = msg.getBytes(Charset.forName("WINDOWS-1251"));
            mmOutputStream.write(data);
            mmOutputStream.write(format3); // left

            data = ("--------------------------------\n").getBytes(Charset.forName("WINDOWS-1251"));
            mmOutputStream.write(data);
            //
            Cursor cursorTelo = db.rawQuery("select zayavka_telo.*,round(telo_kolnal*telo_cena,2) as summa from zayavka_telo where countid="+countid+" order by telo_group,telo_name",null);
            while(cursorTelo.moveToNext())
            {
                // Each line prints its name left-aligned and then "quantity x price = sum"
                // right-aligned.
                mmOutputStream.write(format3); // left
                msg = cursorTelo.getString(cursorTelo.getColumnIndex("telo_name")).toString()+"\n";
                data = msg.getBytes(Charset.forName("WINDOWS-1251"));
                mmOutputStream.write(data);
                mmOutputStream.write(format4); // right
                msg = cursorTelo.getString(cursorTelo.getColumnIndex("telo_kolnal")).toString()+" x "+cursorTelo.getString(cursorTelo.getColumnIndex("telo_cena")).toString()+" = "+cursorTelo.getString(cursorTelo.getColumnIndex("summa")).toString()+"\n";
                data = msg.getBytes(Charset.forName("WINDOWS-1251"));
                mmOutputStream.write(data);
            }
            mmOutputStream.write(format3); // left
            data = ("--------------------------------\n").getBytes(Charset.forName("WINDOWS-1251"));
            mmOutputStream.write(data);
            //
            mmOutputStream.write(format);
            mmOutputStream.write(format4); // right
            msg = l.get("Сумма: ")+cursor.getString(cursor.getColumnIndex("summa_nal")).toString()+"\n\n\n";
            data = msg.getBytes(Charset.forName("WINDOWS-1251"));
            mmOutputStream.write(data);
            mmOutputStream.write(format3); // left
            mmOutputStream.write(format2);
            // The comment prints only when printComment is "1" and doc_prim is not blank.
            if (Main.GetConst("printComment", "", false).equals("1")) {
                String comment = cursor.getString(cursor.getColumnIndex("doc_prim"));
                if (comment.trim().length() > 0) {
                    msg = l.get("Комментарий:") + "\n"+comment+"\n\n\n";
                    data = msg.getBytes(Charset.forName("WINDOWS-1251"));
                    mmOutputStream.write(data);
                }
            }
            msg = Main.GetConst("footercheck","",false)+"\n";
            data = msg.getBytes(Charset.forName("WINDOWS-1251"));
            mmOutputStream.write(data);
        } catch (NullPointerException e1) {
            e1.printStackTrace();
        }catch (Exception e2)
        {
            e2.printStackTrace();
        }

    }

    void closeBT() throws IOException
    {
        try {
            // Closes output, input, then socket; if openBT failed partway, a null stream throws
            // here and is caught.
            mmOutputStream.close();
            mmInputStream.close();
            mmSocket.close();
        } catch (NullPointerException e1) {
            e1.printStackTrace();
        }catch (Exception e2)
        {
            e2.printStackTrace();
        }
    }
    //
    private void ShowData() {
        String ssql;
        // Deleted and sent flags always filter; type codes 99 and 100 are never listed. Date and
        // type conditions are appended only when set.
        ssql = " WHERE nshap.doc_del="+ fdoc_del + " and nshap.doc_sended="+ fdoc_sended +" AND nshap.doc_tipdoc<>99 AND nshap.doc_tipdoc<>100";

        if (!sqlDateStart.equals("")) ssql = ssql + " and nshap.doc_date>='"+sqlDateStart+"' ";
        if (!sqlDateEnd.equals("")) ssql = ssql + " and nshap.doc_date<='"+sqlDateEnd+"' ";
        if (!docType.equals("")) ssql = ssql + " and nshap.doc_tipdoc="+docType+" ";
        //
        mCursor = db.rawQuery("select round(sum(summa_nal),2) as summa, count(countid) as total from nshap "+ssql,null);
        String summa="Кол: 0; Сумма: 0.00";
        if (mCursor.getCount()!=0){
            mCursor.moveToNext();
            summa = "Кол: "+String.valueOf(mCursor.getInt(1))+"; Сумма: "+String.format("%.2f", mCursor.getDouble(0));
        }
        TextView tvsummadocs = (TextView)findViewById(R.id.summa_docs);
        tvsummadocs.setText(summa);
        mCursor.close();
        //
        mCursor = db.rawQuery("select nshap.countid as _id,nshap.doc_tipdoc,strftime('%d.%m.%Y',nshap.doc_date) as doc_date,nshap.doc_savedate as doc_savedate,nshap.doc_klient,nshap.summa_nal,nshap.doc_tipdocname,nshap.countid_anketa,nshap.countid_ost,nshap.IPrint, nshap.doc_work_status,nshap.doc_work from nshap  "+ssql+" ORDER BY nshap.countid DESC",null);
        String[] from = new String[] { "_id", "doc_tipdocname", "doc_date", "doc_klient", "summa_nal","doc_work_status","doc_savedate"};
        // Managed cursors follow the activity lifecycle, which lets the handlers call requery on
        // mCursor.
        startManagingCursor(mCursor);
        // Maps the named columns in order onto the row_doc views; the linked-record, IPrint and
        // doc_work columns are read only by the handlers.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.row_doc, mCursor, from, new int[] { R.id.ndok, R.id.type, R.id.date, R.id.klient, R.id.summa, R.id.status, R.id.save_date});
        myGrid.setAdapter(adapter);
    }
    //
    public void ShowMessage(String text) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Сообщение");
        alertDialog.setMessage(text);
        // The empty listener only lets OK dismiss the dialog.
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

}
