/*
 * Shows the local client directory from the SQLite table klient in a grid and acts on whichever
 * row the shared cursor mCursor is on. A grid tap moves mCursor, and every button reads its
 * current row. The rows can be filtered by the by_route flag, by one of the weekday columns
 * d1..d7, or by a search query. The buttons open the client's details or movement screens, or
 * record a GPS point for the client. Another button selects the client for Task, for settings, or
 * for a new document in Tfrmnewdoc. For a new document it writes shared state into Tfrmnewdoc and
 * Main, then closes.
 */
package com.app.grismobileagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.app.grismobileagent.gps.LocationReceiver;
import com.app.grismobileagent.gps.OnLocationReceiveListener;
import com.app.grismobileagent.gps.Utils;

import java.util.Date;

public class Tfrmklient extends Activity {
    
    /**
     * Static, created in onCreate. The location callback opens its own writable database through
     * this helper.
     */
    private static DbOpenHelper dbOpenHelper;
    /**
     * Writable database set in onCreate before any query runs. All list, search and selection
     * queries use it.
     */
    private static SQLiteDatabase db;
    private GridView myGrid;
    /**
     * Serves as both the grid's data and the current selection. ShowData and Search replace it,
     * and a grid tap moves it. The adapter also positions it while drawing rows, so a button acts
     * on the row where the cursor was last placed.
     */
    private Cursor mCursor;
    /**
     * Background tint for rows whose klient_lock is non-zero. onCreate replaces this default with
     * a translucent red: alpha 0x33, about 20% opacity.
     */
    private int colorLock = Color.RED;
    /**
     * Shows the add/select button when it is 1. It is read from the "visible" extra, which
     * defaults to 1 only when extras exist. Without extras it stays 0 and the button is hidden.
     */
    private Integer visible=0;
    /**
     * In this selection mode the chosen client goes to Task's static listener instead of starting
     * a document. It is checked before intoSetting.
     */
    private boolean intoTask=false;
    private boolean intoSetting= false;

    /**
     * Non-null only while a location request is pending. The callback unregisters it and clears
     * it.
     */
    private LocationReceiver mLocationReceiver = null;
    /**
     * Both route icons are loaded lazily, on the first redrawByRouteButton call.
     */
    private Drawable drNormal = null;
    private Drawable drBW = null;


    /**
     * Static, so the timeout thread can reach it through sendLocationStatus. It is one-shot: after
     * the first status is delivered it becomes null, and later statuses are dropped.
     */
    private static Handler onLocation;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmklient);

        try {
            // The colour string uses the ARGB hex form. Any parse failure falls back to solid red.
            colorLock = Color.parseColor("#33FF0000");
        } catch(Exception e) {
            colorLock = Color.RED;
        }

        Button exitbutton = (Button) findViewById(R.id.exit);


        // Extras are read only when present. Otherwise visible stays 0 and both selection modes
        // stay off.
        Bundle extras=getIntent().getExtras();
        if (extras!=null)
        {
            visible=extras.getInt("visible",1);   
            intoTask=extras.getBoolean("intoTask",false);
            intoSetting=extras.getBoolean("intoSetting", false);
        }
        
        
        
        exitbutton.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            finish();
         }
       });


        Button userinfo = (Button) findViewById(R.id.userinfo);
        userinfo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
	       	// The empty-cursor check keeps getString from running on a cursor with no rows.
	       	if (mCursor.getCount()==0) { ShowMessage("Справочник пуст. Попробуйте синхронизировать его."); return; }

                Intent myIntent = new Intent();
                myIntent.setClass(Tfrmklient.this, Tfrmklient_dopinfo.class);
                myIntent.putExtra("countid", mCursor.getString(mCursor.getColumnIndex("countid")));
                startActivity(myIntent);
            }
        });

        Button location = (Button) findViewById(R.id.location);
        location.setOnClickListener(new OnClickListener() {
            public void onClick(View v){
                if (mCursor.getCount() == 0) { ShowMessage("Справочник пуст. Попробуйте синхронизировать его."); return; }


                // Logs the client name to Main's info log before any fix arrives.
                Main.AddInfoMessage("klient|"+mCursor.getString(mCursor.getColumnIndex("klient_name")));
                    
                // The listener unregisters itself after handling one fix, so each click records at
                // most one point.
                mLocationReceiver = LocationReceiver.registerReceiver(Tfrmklient.this, new OnLocationReceiveListener() {

                    @Override
                    public void onLocationReceive(Location loc) {
                        String sql="";
                        // A null location means no fix. Only a status message is sent, and nothing
                        // is stored.
                        if (loc!=null){
                            Log.d("GRISGPS","SetKlientPoint  "+loc.getLatitude()+","+loc.getLongitude());
                            // Opens a separate writable handle through the shared helper, inside
                            // the callback.
                            SQLiteDatabase db_local = dbOpenHelper.getWritableDatabase();
                            Date locDate = Utils.fixTime(loc.getTime());
                            String klient = mCursor.getString(mCursor.getColumnIndex("klient_name"));
                            String kklient = "db|"+Main.dbId+",kklient|"+mCursor.getString(mCursor.getColumnIndex("countid"));
                            // Two rows are stored with the same coordinates and time. One is
                            // tagged "klient|<name>" and the other
                            // "db|<Main.dbId>,kklient|<countid>".
                            sql = " INSERT INTO info_table2 (lat,lon,info_date,info_text)  VALUES (?, ?, ?, ?)";
                            Log.d("GRISGPS", sql);
                            db_local.execSQL(sql, new Object[]{
                                    String.valueOf(loc.getLatitude()),
                                    String.valueOf(loc.getLongitude()),
                                    Utils.formatDateTime(locDate),
                                    "klient|"+klient});

                            // The first status sent dismisses the progress dialog. Any later one,
                            // such as the 60 s timeout, finds onLocation null and is ignored.
                            sendLocationStatus("Местоположение "+klient+" определенно и зафиксировано");
                            sql=" INSERT INTO info_table2 (lat,lon,info_date,info_text)  VALUES (?, ?, ?, ?)";
                            Log.d("GRISGPS",sql);
                            db_local.execSQL(sql, new Object[]{
                                    String.valueOf(loc.getLatitude()),
                                    String.valueOf(loc.getLongitude()),
                                    Utils.formatDateTime(locDate),
                                    kklient});

                            Log.d("GRISGPS", "SetKlientPoint OK!");
                        }
                        else
                        {
                            sendLocationStatus("Невозможно определить местоположение, включите GPS");

                        }
                           // Unregistering runs for both a fix and a null result, so the receiver
                           // never stays registered after a callback.
                           if (mLocationReceiver!=null){
                               mLocationReceiver.unregisterReceiver(Tfrmklient.this);
                               mLocationReceiver = null;
                           }
                    }
                });
                Utils.startServiceOnce(Tfrmklient.this);

                // The dialog cannot be cancelled by the user. Only the onLocation handler
                // dismisses it, when a status message arrives.
                final ProgressDialog progressDialog = ProgressDialog.show(Tfrmklient.this, "", "Определение местоположения "+mCursor.getString(mCursor.getColumnIndex("klient_name"))+"...");
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                // The handler is created on the main thread, so the dialog and toast are updated
                // there even when the status comes from the timeout thread.
                onLocation = new Handler(){
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        if (progressDialog != null && progressDialog.isShowing()){
                            try {
                                progressDialog.dismiss();
                            } catch(Exception e){
                                e.printStackTrace();
                            }
                            
                        }
                        
                        Bundle bundle = msg.getData();
                        try {
                            String text = bundle.getString("message");
                            // Blank or missing message text dismisses the dialog without showing a
                            // toast.
                            if (text != null && !text.trim().equals(""))
                                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show(); 
                        } catch(Exception e) {
                            e.printStackTrace();
                        }                        
                    }
                };
                // Timeout: after 60000 ms (60 s) it sends a failure status. If the location
                // callback already sent one, onLocation is null and this call does nothing.
                new Thread(new Runnable(){
                    @Override
                    public void run() {
                        try{
                            Thread.sleep(60000);
                        } catch (InterruptedException e){
                           e.printStackTrace(); 
                        }
                        Tfrmklient.sendLocationStatus("Неудалось определить координаты");    
                      }
                }).start();
            }
        });

        
        // Opens the movement screen for the current client, passing both countid and klient_name.
        Button dvij = (Button) findViewById(R.id.dvij);
        dvij.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mCursor.getCount() == 0) { ShowMessage("Справочник пуст. Попробуйте синхронизировать его."); return; }

                Intent myIntent = new Intent();
                myIntent.setClass(Tfrmklient.this, Tfrmklient_dvij.class);
                myIntent.putExtra("countid", mCursor.getString(mCursor.getColumnIndex("countid")));
                myIntent.putExtra("klient_name", mCursor.getString(mCursor.getColumnIndex("klient_name")));
                startActivity(myIntent);
            }
        });

        Button search = (Button) findViewById(R.id.search);
        search.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system search UI. The query comes back as an ACTION_SEARCH intent
                // through onNewIntent and handleIntent.
                startSearch("", false, null, false);
            }
        });

        Button addKlient = (Button) findViewById(R.id.addKlient);
        // Only visible == 1 shows the button. Any other value hides it with GONE, so it takes no
        // space.
        if (visible==1) addKlient.setVisibility(View.VISIBLE); else addKlient.setVisibility(View.GONE);
        addKlient.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            if (mCursor.getCount()==0) { ShowMessage("Справочник пуст. Попробуйте синхронизировать его."); return; }
            
            // Selection mode: the client's countid and name go to the caller's static listener and
            // the activity closes. The document setup below is skipped.
            if (intoTask){
                Task.onClientSelectListener.onClientSelect(mCursor.getString(mCursor.getColumnIndex("countid")), mCursor.getString(mCursor.getColumnIndex("klient_name")));
                finish();
                return;
            }
            
            if (intoSetting){
                Tfrmsettings.onClientSelectListener.onClientSelect(mCursor.getString(mCursor.getColumnIndex("countid")), mCursor.getString(mCursor.getColumnIndex("klient_name")));
                finish();
               return;
            }
                
            
                
            // These fields are copied into Tfrmnewdoc's static state before checkClientLock is
            // called. A false result returns early and leaves the list open.
            Tfrmnewdoc.KlientLock=mCursor.getInt(mCursor.getColumnIndex("klient_lock"));
            Tfrmnewdoc.KlientHardLock=mCursor.getInt(mCursor.getColumnIndex("hardlock"));
            Tfrmnewdoc.KlientLimit=mCursor.getDouble(mCursor.getColumnIndex("klient_limit"));
            Tfrmnewdoc.KlientSaldo=mCursor.getDouble(mCursor.getColumnIndex("klient_saldo"));
            
            if (!Tfrmnewdoc.checkClientLock(Tfrmklient.this, mCursor.getString(mCursor.getColumnIndex("klient_name")))) return;
            
            
            
            Tfrmnewdoc.setEditKlient(mCursor.getString(mCursor.getColumnIndex("klient_name")), mCursor.getString(mCursor.getColumnIndex("countid")));                            //вырбали клиента передаем управление next
            
            //Смотри если у клиента стоит своя цена она должна совпадать и с настройками прайс листа
            Main.CenaPrice=mCursor.getInt(mCursor.getColumnIndex("klient_cena")); //цена как в справочнике у клиента
            // The client's price code is kept only in the range 2..30. For example, 0, 1 or 31 all
            // become 2, while 5 stays 5.
            if (Main.CenaPrice>30 || Main.CenaPrice<=1) Main.CenaPrice=2;
            // Searches price_codes for the client's code and selects the matching spinner index.
            // Nothing is selected if the code is absent. A match whose index is beyond the
            // spinner's item count shows a message instead.
            int kolp=Tfrmnewdoc.priceList.getCount();
            for (int i=0;i<Tfrmnewdoc.price_codes.length;i++){
                if (Tfrmnewdoc.price_codes[i]==Main.CenaPrice){
                    if (i<kolp) Tfrmnewdoc.priceList.setSelection(i);
                    else ShowMessage("Отсутствует некоторые цены");
                }
            }
            
            String dark=mCursor.getString(mCursor.getColumnIndex("dark"));
            Tfrmnewdoc.setSumma();
            // The info text begins with the debt line in Main.Currency. Each extra parameter with
            // a non-empty value from spr_dopinfo adds a line below it.
            String info="Дебиторская задолженность: "+mCursor.getString(mCursor.getColumnIndex("klient_saldo"))+" "+Main.Currency;
            
            //Выведим доп. информацию для этого контрагента
            Cursor csDopInfo=db.rawQuery("select param_name,param_value from spr_dopinfo where countid=?",new String[]{mCursor.getString(mCursor.getColumnIndex("countid"))});
            // The loop runs getCount times and advances with moveToNext each time, starting from
            // position -1.
            for (int i=0;i<csDopInfo.getCount();i++)
            {
                csDopInfo.moveToNext();
                String param_name=csDopInfo.getString(csDopInfo.getColumnIndex("param_name"));
                String param_value=csDopInfo.getString(csDopInfo.getColumnIndex("param_value"));
                if (!param_value.equals("")) info+="\n"+param_name+": "+param_value;
            }

            Tfrmnewdoc.setKlientInfo(info,dark);
            
            // First clears tovar_kolbeznal on all goods. Only items in the client's latest type-94
            // document then get a value.
            db.execSQL("UPDATE name2 SET tovar_kolbeznal=0 WHERE tovar_kolbeznal<>0 OR tovar_kolbeznal=''");
            // Dates sort ascending, so moveToLast below picks the most recent non-deleted
            // document.
            String sql="select countid from nshap where doc_kklient=? AND doc_tipdoc=94 AND doc_del=0 ORDER BY doc_date";
            Cursor docs=db.rawQuery(sql, new String[]{mCursor.getString(mCursor.getColumnIndex("countid"))});
            if ( docs.getCount()!=0 ){
                docs.moveToLast();
                String ndoc=docs.getString(0);			//Последний документ
                Cursor dt= db.rawQuery("select telo_tcod,telo_kolnal,telo_cena,telo_unit"
                        + " FROM zayavka_telo WHERE  countid="+ndoc, null);
                // All per-line updates run in one transaction.
                db.beginTransaction();
                while (dt.moveToNext()) {
                    // For each document line, tovar_kolbeznal is set to telo_kolnal. tovar_unit is
                    // filled from telo_unit only where it is currently an empty string.
                    sql="UPDATE name2 SET tovar_kolbeznal="+String.valueOf(dt.getDouble(1))
                            +" WHERE tcod=?";
                    db.execSQL(sql, new Object[]{dt.getString(0)});
                    sql="UPDATE name2 SET tovar_unit=?"
                                                    +" WHERE tcod=?"
                                                    +" AND tovar_unit = '' ";
                    db.execSQL(sql, new Object[]{dt.getString(3), dt.getString(0)});
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            //Последние продажи
            db.execSQL("UPDATE name2 SET tovar_klient_ost_last=0 WHERE tovar_klient_ost_last<>0 OR tovar_klient_ost_last=''");
            // Same pattern for the client's latest type-99 document, whose quantities go into
            // tovar_klient_ost_last after the reset above.
            sql="select countid from nshap where doc_kklient=? AND doc_tipdoc=99 AND doc_del=0 ORDER BY doc_date";
            Cursor docs_ost=db.rawQuery(sql, new String[]{mCursor.getString(mCursor.getColumnIndex("countid"))});
            if ( docs_ost.getCount()!=0 ){
                docs_ost.moveToLast();
                String ndoc_ost=docs_ost.getString(0);			//Последний остаток у клиента
                Cursor dt_ost= db.rawQuery("select telo_tcod,telo_kolnal,telo_cena"
                        + " FROM zayavka_telo WHERE  countid="+ndoc_ost, null);
                db.beginTransaction();
                while (dt_ost.moveToNext()) {
                    sql="UPDATE name2 SET tovar_klient_ost_last="+String.valueOf(dt_ost.getDouble(1))
                            +" WHERE tcod=?";
                    db.execSQL(sql, new Object[]{dt_ost.getString(0)});
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            // Discounts are computed in the background; the add button is re-enabled by handler
            Tfrmnewdoc.addProductButton.setClickable(false);
            new Thread(new Runnable() {
                public void run() {
                    Tfrmnewdoc.setSkidka();
                    handler.sendEmptyMessage(0);
                }
            }).start();
            
            // finish runs while the discount thread may still be working. The handler field stays
            // bound to the main looper, so it still re-enables the button afterwards.
            finish();							//закрываем
         }
       });


        Button dayclient = (Button) findViewById(R.id.marsh);

        buttonByRoute = (Button) findViewById(R.id.byRoute);

        // The database is opened here, after the click listeners are set but before any query.
        dbOpenHelper = new DbOpenHelper(this);
        db = dbOpenHelper.getWritableDatabase();
        
        // A LIMIT 1 probe checks whether any client has by_route = 1. If one does, the route
        // toggle replaces the weekday button and the day filter resets to "0".
        mCursor=db.rawQuery("select * from klient WHERE by_route = 1 limit 1", null);
        if (mCursor.getCount() > 0) {
            buttonByRoute.setVisibility(View.VISIBLE);
            dayclient.setVisibility(View.GONE);
            redrawByRouteButton();
            Main.KlientDay="0";
        } else {

            buttonByRoute.setVisibility(View.GONE);
            // Without route clients the route filter is forced off. The weekday button is shown
            // only if some client has one of d1..d7 set.
            Main.ByRoute=false;
            
            mCursor=db.rawQuery("select * from klient WHERE d1=1 or d2=1 or d3=1 or d4=1 or d5=1 or d6=1 or d7=1 limit 1", null);
            if (mCursor.getCount()==0){
                dayclient.setVisibility(View.GONE);
                Main.KlientDay="0";
            } else { 
                dayclient.setVisibility(View.VISIBLE);
            }
        }

                
        myGrid = (GridView) findViewById(R.id.gridimages);
        // Loads the initial list with an empty filter, so the current day or route setting chooses
        // the rows.
        ShowData("");
              // Get the intent, verify the action and get the query
        Intent intent = getIntent();
        // Handles the launching intent too, in case the activity was started by a search.
        handleIntent(intent);
                
        buttonByRoute.setOnClickListener(new OnClickListener() {
             public void onClick(View v) {
                 // Toggles route filtering and stores it as "1" or an empty string. It then
                 // updates the icon and reloads the list.
                 Main.ByRoute = !Main.ByRoute;
                 Main.SetConst("ByRoute", Main.ByRoute ? "1" : "");
                 redrawByRouteButton();
                 ShowData("");
             }
        });

        //Маршрут
        dayclient.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                // The item index becomes KlientDay. Index 0 means all clients, and 1..7 map to
                // columns d1..d7. For example, picking index 3 makes ShowData query WHERE d3=1.
                final CharSequence[] items = {"Все", "Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота", "Воскресенье"};


                AlertDialog.Builder builder = new AlertDialog.Builder(Tfrmklient.this);
                builder.setTitle("Маршрут");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        Main.KlientDay=String.valueOf(item);

                        Main.SetConst("KlientDay",Main.KlientDay);
                        ShowData("");

                    }
                });
                AlertDialog alert = builder.create();
                alert.show();



            }
        });
        

        // что делать при нажатии на картинку
        myGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
                // Besides highlighting the cell, moving mCursor here is what makes this row the
                // target of every button.
                v.setSelected(true); // выделяем картинку
                mCursor.moveToPosition(position);
            }
        });
        
    }

    private Button buttonByRoute;

    /**
     * Shows the coloured icon when route filtering is on and the black-and-white one when it is
     * off.
     */
    private void redrawByRouteButton() {
        if (drNormal == null) {
            drNormal = getResources().getDrawable(R.drawable.icon_route_normal);
            drBW = getResources().getDrawable(R.drawable.icon_route_bw);
        }
        if (Main.ByRoute) {
            buttonByRoute.setCompoundDrawablesWithIntrinsicBounds(null, drNormal, null, null);
        } else {
            buttonByRoute.setCompoundDrawablesWithIntrinsicBounds(null, drBW, null, null);
        }
    }




    /**
     * Can be called from any thread, because the message is queued to the handler created on the
     * main thread. Clearing onLocation after sending makes delivery one-shot. The handler never
     * checks what = 1.
     */
    public static void sendLocationStatus(String msg) {
        if (onLocation == null) return;
        Bundle bundle = new Bundle();
        bundle.putString("message", msg);
        Message message = new Message();
        message.what = 1;
        message.setData(bundle);
        onLocation.sendMessage(message);
        onLocation = null;
    }
    
    /**
     * Runs on the main thread after the discount thread finishes. It restores the add-product
     * button's clickability and icon that the selection code disabled.
     */
    Handler handler =new Handler() {

         @Override

         public void handleMessage(Message msg) {


             Tfrmnewdoc.addProductButton.setClickable(true);
             Tfrmnewdoc.addProductButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.addproduct,0,0);

         }
    };
    
    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes getIntent return the newest intent rather than the one that created the
        // activity.
        setIntent(intent);
        handleIntent(intent);
    }
    
    private void handleIntent(Intent intent) {
        // Intents other than ACTION_SEARCH are ignored. A null query is ignored, and queries of
        // length 0 or 1 only show a message.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            if (query == null) return;
            if (query.length()<2){
                ShowMessage("Запрос должен быть более 2 знаков");
            }else {
                Search(query);
            }
        }
    }

    /**
     * Builds two LIKE patterns: first letter upper case with the rest lower case, and everything
     * lower case. For example, "aBC" gives "%Abc%" and "%abc%". SQLite's LIKE folds case only for
     * ASCII letters, so these cover the two common spellings of non-ASCII names.
     */
    private void Search(String like) {

        String first = String.valueOf(like.toCharArray(), 0, 1);
        String rest = String.valueOf(like.toCharArray(), 1, like.length() - 1);
        String where = " WHERE klient_name  LIKE ? "
                + " OR klient_name LIKE ? ";
        mCursor = db.rawQuery("select id as _id,countid,klient_name,klient_saldo,klient_cena,dark,klient_lock,klient_limit,hardlock from klient "
                + where + " order by klient_name",
                new String[]{"%" + first.toUpperCase() + rest.toLowerCase() + "%", "%" + first.toLowerCase() + rest.toLowerCase() + "%"});
        String[] from = {"klient_name", "klient_saldo"};
        // Hands the cursor's lifecycle to the activity, which deactivates and requeries it with
        // the activity's stop and restart.
        startManagingCursor(mCursor);

        SimpleCursorAdapter adapter = new MySimpleCursorAdapter(this, R.layout.row_klient, mCursor, from, new int[]{R.id.text1, R.id.text2});

        myGrid.setAdapter(adapter);

    }


    
    
    /**
     * Picks rows in one of three ways: by a text filter, by the weekday in Main.KlientDay, or all
     * clients, optionally limited to by_route = 1. The label is set to match.
     */
    private void ShowData(String like) {
        TextView labl=(TextView) findViewById(R.id.textView1);

        if (like!="") {
            labl.setText("Справочник клиентов ["+like+"]");
            mCursor=db.rawQuery("select id as _id,countid,klient_name,klient_saldo,klient_cena,dark,klient_lock,klient_limit,hardlock from klient WHERE lower(klient_name) LIKE '%"+like.toLowerCase()+"%' order by klient_name", null);
        }
        else
        {   
            
            if (!Main.KlientDay.equals("0")){
            // KlientDay "1".."7" chooses column d1..d7 and sets the day label. For example, "5"
            // gives WHERE d5=1. Any other number leaves the label as it was.
            int currentDay = Integer.parseInt(Main.KlientDay);
            switch (currentDay) {
            default:
                break;
            case 1: labl.setText("Справочник клиентов [Понедельник]"); break;
            case 2: labl.setText("Справочник клиентов [Вторник]"); break;
            case 3: labl.setText("Справочник клиентов [Среда]"); break;
            case 4: labl.setText("Справочник клиентов [Четверг]"); break;
            case 5: labl.setText("Справочник клиентов [Пятница]"); break;
            case 6: labl.setText("Справочник клиентов [Суббота]"); break;
            case 7: labl.setText("Справочник клиентов [Воскресенье]"); break;
            }
            mCursor=db.rawQuery("select id as _id,countid,klient_name,klient_saldo,klient_cena,dark,klient_lock,klient_limit,hardlock from klient WHERE d"+Main.KlientDay+"=1 order by klient_name", null);
            }
            else { 
                labl.setText("Справочник клиентов");
                if (Main.ByRoute) {
                    labl.setText("Справочник клиентов по маршруту");
                }
                mCursor=db.rawQuery("select id as _id,countid,klient_name,klient_saldo,klient_cena,dark,klient_lock,klient_limit,hardlock from klient "
                        + (Main.ByRoute ? "WHERE by_route = 1 " : " ")
                        + "order by klient_name", null);
                        
            }
        }

        // Only klient_name and klient_saldo are shown, in text1 and text2. The other selected
        // columns are read from the cursor by the buttons and the adapter.
        String[] from = {"klient_name", "klient_saldo"};
        startManagingCursor(mCursor);
        
        SimpleCursorAdapter adapter = new MySimpleCursorAdapter(this, R.layout.row_klient, mCursor, from, new int[]{R.id.text1, R.id.text2});
        
        myGrid.setAdapter(adapter);
        
    }
    
    /**
     * A modal dialog that cannot be dismissed by back or outside taps, only by OK.
     */
    public void ShowMessage(String message){
    new AlertDialog.Builder(this)
    .setTitle("Сообщение")
    .setCancelable(false)
    .setMessage(message)
    .setPositiveButton(
          "OK",null)
    .show();
    }
    
    /**
     * Adds lock highlighting to the standard column binding.
     */
    private class MySimpleCursorAdapter extends SimpleCursorAdapter {
		
        public MySimpleCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to)
	    {
    	   super(context, layout, cursor, from, to);
        }
	
        public View getView(int position, View convertView, ViewGroup parent) {
            return super.getView(position, convertView, parent);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            super.bindView(view, context, cursor);

            // A negative position means the cursor is not on a row, so the lock column is not
            // read.
            if (cursor.getPosition() < 0) return;		//Не установлена позиция

            LinearLayout myview = (LinearLayout) view.findViewById(R.id.linearLayout2);

            // Both branches set a colour because row views are recycled. Without the transparent
            // reset, an unlocked row could keep a locked row's tint.
            int klient_lock=cursor.getInt(cursor.getColumnIndex("klient_lock"));
            if (klient_lock==0) {
                myview.setBackgroundColor(Color.TRANSPARENT);
            }
            else {
                myview.setBackgroundColor(colorLock);
            }

        }
    } 
}
