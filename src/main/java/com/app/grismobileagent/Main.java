/*
 * Hosts the start screen activity and a set of static helpers that other parts of the app reach
 * through class-level fields. On creation it opens the SQLite database and runs the schema
 * migration chain keyed on the stored version. It then loads per-database settings from the
 * gs_const table into static fields, starts background services, schedules alarms, requests
 * runtime permissions and connects the menu buttons to their activities. The static db connection
 * is shared state: SetBase replaces it when another database is picked in the spinner, and every
 * GetConst, SetConst, GetAgentName and AddInfoMessage call uses whichever connection is current.
 * check asks a remote endpoint about registration and rewrites the state rows, which
 * getProgrammState and getProgrammVersion later read to choose between unregistered, basic and
 * extended modes.
 */
package com.app.grismobileagent;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.app.grismobileagent.FireBase.GMAFirebaseMessagingService;
import com.app.grismobileagent.gps.LocationUpdatesService;
import com.app.grismobileagent.gps.Utils;
import com.app.grismobileagent.helpers.Connections;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements the calendar's date-click callback, so tapping a day in the calendar view opens the
 * target list for that day through onDateClick.
 */
public class Main extends Activity implements CustomCalendarView.OnDateClickListener {
	
	/**
	 * Initial value only: getProgrammVersion overwrites it with the Version row of gs_const each
	 * time SetBase runs, and check sends whatever value is current to the server as the ver field.
	 */
	public static String pVersion = "0.9.0.24";
/**
 * Status label for the start screen. initApp replaces it with the result of getProgrammState,
 * which is an empty string when the stored registration matches this device and this unregistered
 * text otherwise.
 */
public static String pState = "Незарегистрированная версия";
public static String pNewVersion = "";
/**
 * Set by getProgrammVersion from the state.ver row. startGPS and checkPermissions only deal with
 * location when it is 1 and getProgrammState also returns an empty string.
 */
public static int pType = 0; // 0 - обычная 1 - расширенная
/**
 * Connection shared by all static helpers in this class. SetBase assigns a new one each time it
 * runs without closing the previous object, so every helper call goes to the database selected
 * most recently.
 */
public static SQLiteDatabase db;
/**
 * Number of the selected database as passed to SetBase. The value 1 maps to the file gris and any
 * other n maps to gris followed by n.
 */
public static int dbId = 1;
public static ImageLoader imageLoader;
public static Integer CenaPrice = 2;
public static String docSklad = "";
public static String KlientDay = "0";
/**
 * True only when the stored ByRoute constant is exactly the text 1. A missing row makes GetConst
 * return 0, which also gives false.
 */
public static boolean ByRoute = false;
public static String HideGroups = "";
public static int VisiblePriceTovar = 1;
/**
 * Countid of the agent, read from the AgentId constant. SetBase turns the missing-row value 0 into
 * -1 and shows a warning in agentText instead of an agent name.
 */
public static String AgentId = "-1";
public static String PackDefault = "0";
public static String ViewDopInfo = "0";
public static String imageFromHttp = "1";
public static String ViewEan = "1";
/**
 * Folder for images. SetBase sets it from the PathImages constant or builds a default and stores
 * it back, depending on the Android version.
 */
public static String PathImages = "";
/**
 * Parsed with Integer.valueOf in SetBase, so the stored text must be a whole number. A missing row
 * reads as 0 and parses to 0.
 */
public static int DeltaDays = 0;
public static int DeltaPrevZakazDays = 0;
public static String visibleEmpty = "";
/**
 * Helper for the current database. initApp first builds it for the default database, and SetBase
 * then replaces it with a helper for the selected name.
 */
private static DbOpenHelper dbOpenHelper;
/**
 * These views are static so that the static SetBase and UpdateProgrammState can write to the start
 * screen. They stay null until onCreate binds them, and SetBase checks agentText and ver for null
 * before using them.
 */
static TextView agentText;
static TextView stateText;
private static TextView ver;
/**
 * Default label only. SetBase overwrites it from the currency constant and restores this text when
 * that constant is missing and reads as 0.
 */
public static String Currency="грн.";
/**
 * Read in SetBase from the selectedprice constant, with 1 as the default when the row is absent.
 */
public static String SelectedPrice="1";
/**
 * Read in SetBase from the blockeditpo constant. A missing row gives the text 0 through GetConst,
 * not the initial 1 shown here.
 */
public static String BlockEditPO = "1";
public static int isSkidka = 0;
public static String ServerForSync = "";
public static String EditAfterPrint = "";

public static String ViewSummaSklad = "0";
public static String ViewTcod = "1";
/**
 * Column name used to order goods. SetBase substitutes tovar_name when the stored value is missing
 * or blank, and group_name for sortFieldGroup when that value is missing.
 */
public static String sortField = "";
public static String sortFieldGroup = "";
private LocationUpdatesService mService = null;


  @Override
protected void onDestroy() {
      isAppInit = false;
	  TargetChangeNotificator.removeListener(TargetChangeNotificator.ALL_TARGETS, "Main");
	
	super.onDestroy();
}
  

   	private final static String LOG_TAG = "dLog-GMAMain";

	public static void AddSystemMassage(Context context, String title, String message, Integer Importance, Double Latitude) {
	}
    
    /**
     * Request code passed to the Play services error dialog that checkPlayServices shows for a
     * problem the user can resolve.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    
    /**
     * Cursor behind the database spinner. onItemSelected reads the base_id column from it by
     * adapter position, so its row order must match the order the adapter shows.
     */
    private Cursor mCursor;
    /**
     * Stays null until onCreate binds it, which is why the target-change listener checks it before
     * asking for a refresh.
     */
    private CustomCalendarView customCalendarView = null;
    
	private ImageButton klientButton;
	private ImageButton newButton;
	private ImageButton docsButton;
	private ImageButton tovarButton;
	private ImageButton tasklistButton;
	private ImageButton targetListButton;
	private Button syncButton;
	private Button exitButton;
	private Button settingButton;
	private Button aboutButton;
	private Spinner ListBases;
	

    
    /**
     * Registered for all targets under the key Main in onCreate and removed in onDestroy. The
     * calendar redraw is posted through runOnUiThread because views may only be changed on the UI
     * thread, whatever thread delivers the change.
     */
    private TargetChangeNotificator.OnTargetChangeListener mOnTargetChangeListener = new TargetChangeNotificator.OnTargetChangeListener() {
		
		@Override
		public void targetChange(long index) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(customCalendarView != null)
						customCalendarView.updateCalendar();
				}
			});
			
		}
	};
	

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	RoboErrorReporter.bindReporter(Main.this);
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        MyLog.setLogState(false);
        ((LinearLayout) findViewById(R.id.llLog)).setVisibility(View.GONE);
        
        customCalendarView = (CustomCalendarView)findViewById(R.id.calendarView);
        customCalendarView.setOnDateClickListener(this);
        
        ver = (TextView)findViewById(R.id.version);
        stateText = (TextView)findViewById(R.id.state);
        agentText = (TextView)findViewById(R.id.agent);
        
        // Forcing the flag to false makes initApp run in full on every creation of this activity,
        // even if another caller already initialised the app in the same process. The guard inside
        // initApp therefore only saves work for callers other than this one.
        this.isAppInit = false;
        // Must run before the buttons and spinner are set up, because LoadListBases and the
        // spinner listener depend on the static db and the settings that SetBase loads inside
        // initApp.
        initApp(this);
        
    	klientButton=(ImageButton)this.findViewById(R.id.klientbutton);
    	tovarButton=(ImageButton)findViewById(R.id.button1);
    	syncButton=(Button)findViewById(R.id.sync);
    	exitButton=(Button)findViewById(R.id.exit);
    	settingButton=(Button)findViewById(R.id.settings);
    	newButton=(ImageButton)findViewById(R.id.btnNew);
    	docsButton=(ImageButton)findViewById(R.id.btnDocs);
    	tasklistButton = (ImageButton)findViewById(R.id.tasklistbutton);
    	aboutButton=(Button)findViewById(R.id.info);
    	targetListButton = (ImageButton)findViewById(R.id.targetlistbutton);
    	ListBases=(Spinner)findViewById(R.id.ListBases);
        // Needs the static db that initApp opened and the ListBases view bound just above. It
        // fills the spinner with the rows of the dblist table.
        LoadListBases();
        Log.i("LOG","LoadListBases");
        
        // pState has just been refreshed by initApp, so the label shows the registration state of
        // this device.
        stateText.setText(pState);
        Log.i("LOG","Finished");
        
        // startGPS runs again in onStart, so location updates follow mode and registration changes
        // each time the activity becomes visible, not only at creation.
        startGPS();
        // Both services are started unconditionally on every creation. Calling startService on a
        // service that is already running only delivers another start command to it.
        startService(new Intent(this, ExchangeService.class));
        startService(new Intent(this, NotifityService.class));
        TargetAlarmReceiver.scheduleAlarm(this);
        Preferences preferences = new Preferences(this);
		// A positive interval from the preferences starts SyncService with the interval extra.
		// Zero or a negative value stops the service instead, so turning the schedule off takes
		// effect the next time this screen is created.
		int indexRaspis = preferences.getSyncInterval();
		Intent intentRaspis = new Intent(this, SyncService.class);
		if (indexRaspis > 0){
			intentRaspis.putExtra("interval", indexRaspis);
			startService(intentRaspis);
		}
		else
			stopService(intentRaspis);
 
        ListBases.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the adapter position. Column 2 of the cursor is base_id from the query
				// in LoadListBases, so the database number comes from dblist rather than from the
				// position; for example a row whose base_id is 3 switches to the file gris3.
				mCursor.moveToPosition(arg2);
				int n=mCursor.getInt(2);
	            SetBase(n, Main.this);
	            // UpdateBase migrates the newly selected database on its own connection before the
	            // image loader is told to start uploading for it.
	            UpdateBase(Main.this);
	            imageLoader.startUpload();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
           
       });
       
       // This button's visibility is decided in onResume from the row counts of the task tables,
       // so it may be hidden when this listener is attached.
       tasklistButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			public void onClick(View v) {

				Intent intent = new Intent();
            	intent.setClass(Main.this,Tfrmtasklist.class);
            	startActivity(intent);
				
			}
		});
       
       targetListButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			public void onClick(View v) {

				Intent intent = new Intent();
            	intent.setClass(Main.this, TfrmTargetFilter.class);
            	startActivity(intent);
				
			}
		});

	    
       klientButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			public void onClick(View v) {

				Intent intent = new Intent();
            	intent.setClass(Main.this,Tfrmklient.class);
            	startActivity(intent);
				
			}
		});
	     
	     newButton.setOnClickListener(new android.view.View.OnClickListener() {
		
		public void onClick(View v) {
			
			// Opening a new document is refused while SyncService reports an automatic sync in
			// progress. A dialog asks the user to try again in a few minutes and no activity
			// starts.
			if (SyncService.iAmSyncNow){
	    		ShowMessage("Выполняется автоматическая синхронизация!\nПовторите через несколько минут");
	    		return;
	    	}

			Intent intent = new Intent();
	    	intent.setClass(Main.this,Tfrmnewdoc.class);
	    	startActivity(intent);
		}
	});
	     
	 	docsButton.setOnClickListener(new android.view.View.OnClickListener() {
		
		public void onClick(View v) {
			
				Intent intent = new Intent();
            	intent.setClass(Main.this,Tfrmdocs.class);
            	startActivity(intent);
            
		}
	});
	 	
	 	
	 	  aboutButton.setOnClickListener(new android.view.View.OnClickListener() {
    	
    	public void onClick(View v) {
    		
	    				Intent intent = new Intent();
    	            	intent.setClass(Main.this,Tfrmabout.class);
    	            	startActivity(intent);
    	}
    });
	     
	     exitButton.setOnClickListener(new android.view.View.OnClickListener() {
		
		public void onClick(View v) {
			// finish leads to onDestroy, which clears isAppInit and removes the target-change
			// listener.
			finish();
		}
	});
	     
	     settingButton.setOnClickListener(new android.view.View.OnClickListener() {
		
		public void onClick(View v) {
			
				Intent intent = new Intent();
            	intent.setClass(Main.this,Tfrmsettings.class);
            	startActivity(intent);
            
		}
	});
	     
	     syncButton.setOnClickListener(new android.view.View.OnClickListener() {
		
		public void onClick(View v) {
			
				Intent intent = new Intent();
            	intent.setClass(Main.this,TwebSync.class);
            	startActivity(intent);
            
		}
	});
	     
	     tovarButton.setOnClickListener(new android.view.View.OnClickListener() {
		
		public void onClick(View v) {
			
			
			// Same guard as the new-document button: the goods list does not open while an
			// automatic sync is running.
			if (SyncService.iAmSyncNow){
	    		ShowMessage("Выполняется автоматическая синхронизация!\nПовторите через несколько минут");
	    		return;
	    	}

			Intent intent = new Intent();
	    	intent.setClass(Main.this,Tfrmtovar.class);
	    	startActivity(intent);
		}
	});
	     
	     // Asked for after all setup is done. If fine location is granted in the dialog,
	     // onRequestPermissionsResult starts GPS at once instead of waiting for the next onStart.
	     checkPermissions();
	     
	     // The key Main must match the one onDestroy removes, otherwise a destroyed activity would
	     // stay registered.
	     TargetChangeNotificator.addListener(TargetChangeNotificator.ALL_TARGETS, "Main", mOnTargetChangeListener);
	     
	     // Starts the messaging service only when Play services are usable on this device.
	     fbReceiver();
	     
    }
    
    
	/**
	 * Location updates run only in extended mode (pType 1) with a registration that matches this
	 * device (an empty state string) and a granted fine-location permission. Every other mode
	 * stops the service. When only the permission is missing, nothing is started or stopped, so a
	 * service that is already running keeps its state.
	 */
	private void startGPS() {
		// getProgrammState opens and closes its own connection to the default database on each
		// call, so this read does not depend on the database chosen in the spinner.
		String state = Main.getProgrammState(Main.this);

		if ((Main.pType == 1) && (state.equals(""))) {

			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				Utils.startService(this);
			}
		} else {

			stopGps();
		}
	}
    
	private void stopGps() {
		Utils.stopService(this);
	}
    

    protected void onResume() {
    	super.onResume();
    	
    	if (tasklistButton != null){
    		
    		tasklistButton.setVisibility(View.GONE);
    		
    		// The UNION ALL returns two rows, the row counts of task and task_result. The button
    		// is shown as soon as either count is above zero: counts 0 and 4 show it, while 0 and
    		// 0 leave it hidden as set just above.
    		Cursor c = db.rawQuery("SELECT COUNT(*) AS total FROM `task` UNION ALL SELECT COUNT(*) AS total FROM task_result", null);
    		if (c != null){
    			while(c.moveToNext()){
    				long count = c.getLong(0);
    				if (count > 0){
    					tasklistButton.setVisibility(View.VISIBLE);
    					break;
    				}
    			}
    			
    			c.close();
    		}
    		
    	}

    	// Reading the custom-* constants again here picks up values that changed while the
    	// activity was in the background.
    	refreshCustomConst();
    	
    }
    
    
    /**
     * Checks GPS again each time the screen becomes visible, so a mode or registration change made
     * elsewhere starts or stops location updates.
     */
    protected void onStart() {
    	super.onStart();
    	startGPS();
	}
    
    protected void onStop() {
    	super.onStop();
	}


	/**
	 * Any exception from startService is printed and otherwise ignored, so a failure to start the
	 * messaging service does not stop the rest of onCreate.
	 */
	private void fbReceiver(){
    	if (checkPlayServices()) {
    		 try {
    			 startService(new Intent(this, GMAFirebaseMessagingService.class));
    		 } catch (Exception e){
    			 e.printStackTrace();
    		 }
    	}
    }

    /**
     * Returns true only for SUCCESS. For any other code it either shows the Play services
     * resolution dialog, when the user can fix the problem, or logs the device as unsupported, and
     * it returns false in both cases.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(LOG_TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Collects only the permissions that are not yet granted and asks for all of them in one
     * dialog. Nothing is requested when the list is empty. Fine location is added only in the same
     * registered extended mode that startGPS checks.
     */
    private void checkPermissions(){
    	List<String> listPermissions = new ArrayList<String>();
    	
    	String state = Main.getProgrammState(Main.this);
        
    	
    	if ((Main.pType == 1) && (state.equals(""))){
    		
    	    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
    	    	listPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
    	    }
    	    
    	}
    	
    	if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
    		listPermissions.add(Manifest.permission.READ_PHONE_STATE);
    	}
    	
    	if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
    		listPermissions.add(Manifest.permission.CAMERA);
    	}
    	
    	if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
    		listPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    	}
    	
    	if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
    		listPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
    	}
    	
    	// The notification and Bluetooth permissions are requested only on Android 13 (TIRAMISU)
    	// and newer, where the notification permission exists.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	    	if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED){
	    		listPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
	    	}
    	
	    	if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED){
	    		listPermissions.add(Manifest.permission.BLUETOOTH_CONNECT);
	    	}
    	
	    	if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED){
	    		listPermissions.add(Manifest.permission.BLUETOOTH_SCAN);
	    	}
    	}
    	
    	if (listPermissions.size() > 0){
    		ActivityCompat.requestPermissions(this, listPermissions.toArray(new String[listPermissions.size()]), REQUEST_PERMISSIONS);
    	}
    	
    }
    
    /**
     * Request code that onRequestPermissionsResult compares against, so results of other
     * permission requests are not handled there.
     */
    private static int REQUEST_PERMISSIONS = 223344;
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	
    	if (requestCode == REQUEST_PERMISSIONS){
    		for (int i = 0; i < permissions.length; i++){
    			
		    	if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)){
		    		
		    		if (grantResults[i] == PackageManager.PERMISSION_GRANTED){
		    			startGPS();
		    		}
		    		
		    	}
		    	
    		}
    	}
    	
    }
    
    /**
     * Process-wide flag. It becomes true only after initApp completes, and it is reset both by
     * onDestroy and by onCreate just before onCreate calls initApp.
     */
    public static boolean isAppInit = false;
    /**
     * The order of steps matters: the default database is opened first, SetBase(1) then switches
     * the static db to the file gris and loads its constants, UpdateBase migrates that file, and
     * only after that are the image loader and registration state set up. The flag is set last, so
     * an exception part-way leaves it false and the next call starts over.
     */
    public static void initApp(Context context) {
    	if (isAppInit == false) {
    		
    		Log.i("LOG","BeforeConnect");

    		dbOpenHelper = new DbOpenHelper(context, DbOpenHelper.getDefaultDbName());
    		db = dbOpenHelper.getWritableDatabase();
            Log.i("LOG","AfterConnect");
            SetBase(1, context);
            Log.i("LOG","SetBase");
            UpdateBase(context);
            Log.i("LOG","UpdateBase");
            imageLoader=new ImageLoader(context);
            imageLoader.startUpload();
            pState = getProgrammState(context);
            isAppInit = true;
    	}
    	
        
    }
    
    /**
     * Switches to database id and migrates it. Unlike initApp it does not create an image loader
     * or touch isAppInit.
     */
    public static void InitDatabase(Context context, int id){
        SetBase(id, context);
        Log.i("LOG","SetBase");
        UpdateBase(context);
        Log.i("LOG","UpdateBase");
    }
    
    /**
     * Returns an empty string when the state row holds this device's ANDROID_ID, and the
     * unregistered text when the row is missing or holds another value. getImei and getSerialNo
     * both read ANDROID_ID, so either comparison accepts the same value. The empty string is the
     * registered marker that startGPS and checkPermissions test for.
     */
    public static String getProgrammState (Context Context) {
		SQLiteDatabase db = (new DbOpenHelper(Context, DbOpenHelper.getDefaultDbName())).getWritableDatabase();
		Cursor c;
		
		String Result="";
		// Always reads the default database, not the one chosen in the spinner, so registration
		// belongs to the device rather than to a database. check writes the same rows into the
		// same default database.
		c=db.rawQuery("select valuechar from gs_const where constname='state'",null);
		
		if (c.getCount()==0) {
			Result="Незарегистрированная версия";
		}else{
			c.moveToNext();
			if ((!c.getString(0).equals(getImei(Context)))&&(!c.getString(0).equals(getSerialNo(Context)))) {
				Result="Незарегистрированная версия";
			}
		}
		c.close();
		db.close();
		return Result;
}

/**
 * Sets pVersion from the Version row and pType from the state.ver row. Exactly 1 in state.ver
 * means extended mode; a missing row or any other value means basic mode. The Version row must
 * exist, because its cursor is read without checking the row count.
 */
public static String getProgrammVersion (Context Context) {
		
		SQLiteDatabase db = (new DbOpenHelper(Context)).getWritableDatabase();
		Cursor c;
		String Result="";
		
		c=db.rawQuery("select valuechar from gs_const where constname='Version'",null);
		c.moveToNext();
		pVersion=c.getString(0);
		Result=pVersion;
		c.close();
		
		c=db.rawQuery("select valuechar from gs_const where constname='state.ver'",null);
		
		if (c.getCount()==0) {
			pType=0;
		}else{
			c.moveToNext();
			if (c.getString(0).equals("1")) {
				pType=1;
			}else{
				pType=0;
			}
		}
		c.close();
		db.close();
		
		return Result;
}

/**
 * Returns Settings.Secure.ANDROID_ID. check sends this value as the code field.
 */
public static String getSerialNo(Context Context){
        String androidId;
        androidId = Settings.Secure.getString(Context.getContentResolver(), Settings.Secure.ANDROID_ID);
    	
    	return androidId;
    	
    }
    
    /**
     * Returns the same ANDROID_ID value as getSerialNo. check sends it as the imei field and
     * stores it as the state row that getProgrammState compares against.
     */
    public static String getImei(Context Context){
    	String androidId;
    	androidId = Settings.Secure.getString(Context.getContentResolver(), Settings.Secure.ANDROID_ID);
    	
    	return androidId;
    }
 
    
    
/**
 * Android versions before Lollipop get the plain HTTP scheme and newer ones get HTTPS. check
 * builds both its reachability probe and its registration endpoint from this base.
 */
public static String getDefaultResourceUrl(){
	
	if (android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.LOLLIPOP) { //SSL - http
		return "http://agent.vendor.example";
	}else{
		return "https://agent.vendor.example";
	}
}
    
/**
 * Opens a separate connection, so the migration does not use the static db, and closes that
 * connection when the migration is done.
 */
public static void UpdateBase(Context Context){
	SQLiteDatabase db = (new DbOpenHelper(Context)).getWritableDatabase();
	UpdateBase(db);
	db.close();
}

public static void UpdateBase(SQLiteDatabase db){
	Cursor c;
	c=db.rawQuery("select valuechar from gs_const where constname='Version'",null);
	c.moveToNext();
	String Ver=c.getString(0);
	String[] oVer = Ver.split("\\.");
	if (Integer.valueOf(oVer[1])<=12)
		if (Integer.valueOf(oVer[2])<=5)
			if (Integer.valueOf(oVer[3])<20){
		String query="";
		query+=" DROP TABLE name";
		db.execSQL(query);
		query="CREATE TABLE name ( ";
		query+="countid int,group_number nchar(15),group_name	 nchar(70),group_parent nchar(15),isdel smallint ";
		query+=") ";
		db.execSQL(query);
		query="";
		query+=" DROP TABLE name2";
		db.execSQL(query);
		query="CREATE TABLE name2 (       ";
		query+="  id            int       ";
		query+=" ,tcod            nchar(15)       ";
		query+=" ,group_number    nchar(15)  ";
		query+=" ,tovar_name      nchar(70) ";
		query+=" ,tovar_cena1     float     ";
		query+=" ,tovar_cena2     float     ";
		query+=" ,tovar_cena3     float     ";
		query+=" ,tovar_cena4     float     ";
		query+=" ,tovar_cena5     float     ";
		query+=" ,tovar_cena6     float     ";
		query+=" ,tovar_cena7     float     ";
		query+=" ,tovar_cena8     float     ";
		query+=" ,tovar_cena9     float     ";
		query+=" ,tovar_ost       float     ";
		query+=" ,isdel           smallint   ";
		query+=" ,tovar_sklad     int       ";
		query+=" ,tovar_kolnal    float     ";
		query+=" ,tovar_kolbeznal float     ";
		query+=" ,tovar_ves       nchar(10)  ";
		query+=" ,tovar_selectves nchar(10)  ";
		query+=" ,tovar_massa     float     ";
		query+=" ,tovar_sert      tinyint   ";
		query+=" ,tovar_skidka    float     ";
		query+=" ,tovar_cenaprod  float     ";
		query+=" ,tovar_vip  tinyint     ";
		query+=" ,tovar_pack      float     ";
		query+=" ,tovar_box       float     ";
		query+=",PRIMARY KEY (id)";
		query+=" )    ";
		
		db.execSQL(query);	
		query="";
		query+=" DROP TABLE klient";
		db.execSQL(query);
		query="CREATE TABLE klient ( ";
		query+="  id     int       ";
		query+=" ,countid     nchar(15)       ";
		query+=" ,klient_name nchar(70) ";
		query+=" ,klient_saldo float    ";
		query+=" ,klient_cena int       ";
		query+=" ,isdel tinyint         ";
		query+=",PRIMARY KEY (id)";
		query+=" )    ";
		db.execSQL(query);	
		query="";
		query+=" DROP TABLE klient_group";
		db.execSQL(query);
		query="CREATE TABLE klient_group ( ";
		query+="  countid     int       ";
		query+=" ,group_name nchar(50) ";
		query+=" ,isdel tinyint         ";
		query+=" )    ";
		db.execSQL(query);	
		query="";
		query+=" DROP TABLE dvijenie";
		db.execSQL(query);
		query="CREATE TABLE dvijenie ( ";
		query+="  id     int       ";
		query+=" ,klientid nchar(15)       ";
		query+=" ,ndoc     nchar(50) ";
		query+=" ,doc_date datetime  ";
		query+=" ,doc_tip  nchar(15) ";
		query+=" ,prim     nchar(120)";
		query+=" ,debet    float     ";
		query+=" ,kredit   float     ";
		query+=" ,saldo    float     ";
		query+=" ,isdel    tinyint   ";
		query+=",PRIMARY KEY (id)";
		query+=" ) ";
		db.execSQL(query);	
		query="";
		query+=" DROP TABLE spr_dopinfo";
		db.execSQL(query);
		query="CREATE TABLE spr_dopinfo ( ";
		query+="  spr_id      int           ";
		query+=" ,countid     nchar(15)           ";
		query+=" ,param_id    int           ";
		query+=" ,param_name  nchar(50)     ";
		query+=" ,param_value nchar (150)   ";
		query+=" ,is_visible  tinyint       ";
		query+=" ,isdel tinyint             ";
		query+=" )    ";
		db.execSQL(query);	
		query="";
		query+=" DROP TABLE spr_klienttovar";
		db.execSQL(query);
		query="CREATE TABLE spr_klienttovar ( ";
		query+="  id     int       ";
		query+=" ,klientid    nchar(15)           ";
		query+=" ,tcod        nchar(15)           ";
		query+=" ,isdel   tinyint           ";
		query+=",PRIMARY KEY (id)";
		query+=" )    ";
		db.execSQL(query);	
		query="";
		query+=" DROP TABLE zayavka_telo";
		db.execSQL(query);
		query=" CREATE TABLE zayavka_telo (";
		query+="  countid        int 	";
		query+="	,telo_tcod		nchar(15)         ";
		query+=" ,telo_kolnal	float ";
		query+=" ,telo_cena		float   ";
		query+="	,telo_kolbeznal float";
		query+=" ,telo_shap_id   int    ";
		query+="	,telo_ves		nchar(4)";
		query+="	,telo_sert		tinyint";
		query+="	,telo_skidka	float";
		query+="		        )";
		db.execSQL(query);	
		query="";
		query+=" DROP TABLE nshap";
		db.execSQL(query);
		query=" CREATE TABLE nshap ( ";
		query+=" countid		int           ";
		query+=" ,doc_del		tinyint          ";
		query+=" ,doc_tipdoc		int";
		query+=" ,doc_sended		smallint";
		query+=" ,doc_date		datetime";
		query+=" ,doc_kklient	nchar(15)";
		query+=" ,doc_prim		nchar(125)";
		query+=" ,summa_nal		float";
		query+=" ,summa_beznal	float";
		query+=" ,doc_ves		float";
		query+=" ,doc_klient		nchar(70)";
		query+=" ,doc_typecena	int";
		query+=" ,doc_tipdocname nchar(3)";
		query+=" ,doc_vidop  tinyint";
		query+=" ,doc_isnalog	tinyint";		
		query+=" ,doc_otsr		int";
		query+=" )";
		db.execSQL(query);	
		query="";
		query+=" DROP TABLE agent";
		db.execSQL(query);
		query=" CREATE TABLE agent ( ";
		query+=" id int";
		query+=" ,countid nchar(15)";
		query+=" ,agent_name		nchar(50)";
		query+=" ,isdel		    tinyint";
		query+=",PRIMARY KEY (id)";
		query+=" )";
		db.execSQL(query);	
		
		query="";
		query+=" DROP TABLE coords";
		db.execSQL(query);
		query=" CREATE TABLE coords ( ";
		query+=" countid int";
		query+=" ,lat		nchar(10)";
		query+=" ,lon		nchar(10)";
		query+=" ,speed  nchar(10)";
		query+=",coords_date		datetime";		
		query+=" ,isdel		    tinyint";
		query+=" )";
		db.execSQL(query);
		
		
		query="update gs_const set valuechar='0.12.5.20' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.20";
			}
	// Steps like this change no schema and only move the stored version on, so the exact-match
	// chain has an entry for every version number.
	if (Ver.equals("0.12.5.20")){
		String query="update gs_const set valuechar='0.12.5.21' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.21";
	}
	if (Ver.equals("0.12.5.21")){
		String query="update gs_const set valuechar='0.12.5.22' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.22";
	}
	
	if (Ver.equals("0.12.5.22")){
		// These two tables are created without IF NOT EXISTS, so this step assumes they are not
		// present yet.
		String query=" CREATE TABLE anketa_telo (";
		query+="  countid        int 	";
		query+="	,param_id		nchar(15)         ";
		query+="	,param_value		nchar(150)         ";
		query+="		        )";
		db.execSQL(query);	
		query=" CREATE TABLE anketa_params (";
		query+="  countid        nchar(15) 	";
		query+="	,klientid		nchar(15)         ";
		query+="	,param_name		nchar(150)         ";
		query+="	,param_defvalue		nchar(150)         ";
		query+=" ,param_type		nchar(1)   ";
		query+="		        )";
		db.execSQL(query);	
		query="update gs_const set valuechar='0.12.5.23' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.23";
	}
	if (Ver.equals("0.12.5.23")){
		String query="update gs_const set valuechar='0.12.5.24' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.24";
	}
	if (Ver.equals("0.12.5.24")){
		String query="update gs_const set valuechar='0.12.5.25' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.25";
	}
	if (Ver.equals("0.12.5.25")){
		String query="update gs_const set valuechar='0.12.5.26' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.26";
	}
	if (Ver.equals("0.12.5.26")){
		String query="update gs_const set valuechar='0.12.5.27' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.27";
	}
	if (Ver.equals("0.12.5.27")){
		String query;
		try {
		query=" ALTER TABLE zayavka_telo ";
		query+="	ADD COLUMN telo_group		nchar(15)";
		db.execSQL(query);
		} catch (Exception e){}
		try {
		query=" ALTER TABLE zayavka_telo ";
		query+="	ADD COLUMN telo_name		nchar(15)         ";
		db.execSQL(query);
		} catch (Exception e){}
		query="update gs_const set valuechar='0.12.5.28' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.28";
	}
	if (Ver.equals("0.12.5.28")){
		String query;
		try {
		query=" ALTER TABLE zayavka_telo ";
		query+="	ADD COLUMN telo_group		nchar(15)";
		db.execSQL(query);
		} catch (Exception e){}
		try {
		query=" ALTER TABLE zayavka_telo ";
		query+="	ADD COLUMN telo_name		nchar(15)         ";
		db.execSQL(query);
		} catch (Exception e){}
		query="update gs_const set valuechar='0.12.5.29' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.29";
	}
	if (Ver.equals("0.12.5.29")){
		String query="update gs_const set valuechar='0.12.5.30' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.30";
	}	
	if (Ver.equals("0.12.5.30")){
		String query="update gs_const set valuechar='0.12.5.31' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.31";
	}	
	if (Ver.equals("0.12.5.31")){
		String query="update gs_const set valuechar='0.12.5.32' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.32";
	}
	if (Ver.equals("0.12.5.32")){
		String query="update gs_const set valuechar='0.12.5.33' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.33";
	}
	
	// Adds tovar_cena10 through tovar_cena30, giving name2 thirty price columns in all. The later
	// rebuilds of name2 declare and copy the same thirty columns.
	if (Ver.equals("0.12.5.33")){
		String query;
		query=" ALTER TABLE name2 ";
		query+="	ADD COLUMN tovar_cena10     float ";
		db.execSQL(query);
		query=" ALTER TABLE name2 ";
		query+="	ADD COLUMN tovar_cena11     float ";
		db.execSQL(query);
		query=" ALTER TABLE name2 ";
		query+="	ADD COLUMN tovar_cena12     float ";
		db.execSQL(query);
		query=" ALTER TABLE name2 ";
		query+="	ADD COLUMN tovar_cena13     float ";
		db.execSQL(query);
		query=" ALTER TABLE name2 ";
		query+="	ADD COLUMN tovar_cena14     float ";
		db.execSQL(query);
		query=" ALTER TABLE name2 ";
		query+="	ADD COLUMN tovar_cena15     float ";
		db.execSQL(query);
		query=" ALTER TABLE name2 ";
		query+="	ADD COLUMN tovar_cena16     float ";
		db.execSQL(query);
		query=" ALTER TABLE name2 ";
		query+="	ADD COLUMN tovar_cena17     float ";
		db.execSQL(query);
		query=" ALTER TABLE name2 ";
		query+="	ADD COLUMN tovar_cena18     float ";
		db.execSQL(query);
		query=" ALTER TABLE name2 ";
		query+="	ADD COLUMN tovar_cena19     float ";
		db.execSQL(query);		
		query=" ALTER TABLE name2 ";
		query+="	ADD COLUMN tovar_cena20     float ";
		db.execSQL(query);
		query=" ALTER TABLE name2 ";
		query+="	ADD COLUMN tovar_cena21     float ";
		db.execSQL(query);
		query=" ALTER TABLE name2 ";
		query+="	ADD COLUMN tovar_cena22     float ";
		db.execSQL(query);
		query=" ALTER TABLE name2 ";
		query+="	ADD COLUMN tovar_cena23     float ";
		db.execSQL(query);
		query=" ALTER TABLE name2 ";
		query+="	ADD COLUMN tovar_cena24     float ";
		db.execSQL(query);
		query=" ALTER TABLE name2 ";
		query+="	ADD COLUMN tovar_cena25     float ";
		db.execSQL(query);
		query=" ALTER TABLE name2 ";
		query+="	ADD COLUMN tovar_cena26     float ";
		db.execSQL(query);
		query=" ALTER TABLE name2 ";
		query+="	ADD COLUMN tovar_cena27     float ";
		db.execSQL(query);
		query=" ALTER TABLE name2 ";
		query+="	ADD COLUMN tovar_cena28     float ";
		db.execSQL(query);		
		query=" ALTER TABLE name2 ";
		query+="	ADD COLUMN tovar_cena29     float ";
		db.execSQL(query);
		query=" ALTER TABLE name2 ";
		query+="	ADD COLUMN tovar_cena30     float ";
		db.execSQL(query);
		
		query="update gs_const set valuechar='0.12.5.34' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.34";
	}
	
	if (Ver.equals("0.12.5.34")){
		String query="update gs_const set valuechar='0.12.5.35' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.35";
	}
	if (Ver.equals("0.12.5.35")){
		String query="update gs_const set valuechar='0.12.5.36' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.36";
	}	
	if (Ver.equals("0.12.5.36")){
		String query="update gs_const set valuechar='0.12.5.37' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.37";
	}	
	if (Ver.equals("0.12.5.37")){
		String query="update gs_const set valuechar='0.12.5.38' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.38";
	}
	
	// Later steps add columns to klient and nshap without a try, so an existing column makes
	// execSQL throw and the version stays at the last step that finished.
	if (Ver.equals("0.12.5.38")){
		String query;
		query=" ALTER TABLE klient ";
		query+="	ADD COLUMN dark int ";
		db.execSQL(query);
		query="update gs_const set valuechar='0.12.5.39' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.39";
	}
	
	if (Ver.equals("0.12.5.39")){
		String query;
		query=" ALTER TABLE nshap ";
		query+="	ADD COLUMN doc_klient_dark int ";
		db.execSQL(query);
		query="update gs_const set valuechar='0.12.5.40' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.40";
	}
	
	if (Ver.equals("0.12.5.40")){
		// First form of sklad, with sklad_id as text. The next step replaces it.
		String query=" CREATE TABLE sklad (";
		query+="  countid        int 	";
		query+="	,sklad_id		nchar(15)         ";
		query+="	,sklad_name		nchar(150)         ";
		query+="		        )";
		db.execSQL(query);	
		query="update gs_const set valuechar='0.12.5.41' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.41";
	}
	
	// Replaces the table created one step earlier with sklad_id typed int. The table is dropped,
	// not copied, so any rows in it are lost.
	if (Ver.equals("0.12.5.41")){
		String query="";
		query+=" DROP TABLE sklad";
		db.execSQL(query);
		query=" CREATE TABLE sklad (";
		query+="  countid        int 	";
		query+="	,sklad_id		int         ";
		query+="	,sklad_name		nchar(150)         ";
		query+="		        )";
		db.execSQL(query);	
		query="update gs_const set valuechar='0.12.5.42' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.42";
	}
	
	if (Ver.equals("0.12.5.42")){
		String query="update gs_const set valuechar='0.12.5.43' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.43";
	}
	
	if (Ver.equals("0.12.5.43")){
		String query="update gs_const set valuechar='0.12.5.44' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.44";
	}
	if (Ver.equals("0.12.5.44")){
		String query="update gs_const set valuechar='0.12.5.45' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.45";
	}
	if (Ver.equals("0.12.5.45")){
		String query="update gs_const set valuechar='0.12.5.46' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.46";
	}
	if (Ver.equals("0.12.5.46")){
		String query="update gs_const set valuechar='0.12.5.47' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.47";
	}
	// The cenaname table gets a countid and a name column and no primary key or index.
	if (Ver.equals("0.12.5.47")){
		String query;
		query="";
		query+="CREATE TABLE cenaname ( ";
		query+="countid int,";
		query+="cena_name	 nchar(70)";
		query+=") ";
		db.execSQL(query);
		query="update gs_const set valuechar='0.12.5.48' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.48";
	}

	// Adds tovar_klient_ost to name2 and two int columns to nshap. The rebuilds of name2 later in
	// the chain carry tovar_klient_ost over in their column lists.
	if (Ver.equals("0.12.5.48")){
		String query;
		query="";
		query+=" ALTER TABLE name2 ";
		query+="	ADD COLUMN	tovar_klient_ost       float ";
		db.execSQL(query);
		query=" ALTER TABLE nshap ";
		query+="	ADD COLUMN	countid_ost		int ";
		db.execSQL(query);
		query=" ALTER TABLE nshap ";
		query+="	ADD COLUMN	countid_anketa		int ";
		db.execSQL(query);
		query="update gs_const set valuechar='0.12.5.49' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.49";
	}
	
	if (Ver.equals("0.12.5.49")){
		String query;
		query="";
		query+=" ALTER TABLE name2 ";
		query+="	ADD COLUMN	tovar_klient_ost_last       float ";
		db.execSQL(query);
		query="update gs_const set valuechar='0.12.5.50' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.50";
	}
	if (Ver.equals("0.12.5.50")){
		String query="update gs_const set valuechar='0.12.5.51' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.51";
	}
	if (Ver.equals("0.12.5.51")){
		String query="update gs_const set valuechar='0.12.5.52' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.52";
	}
		
	if (Ver.equals("0.12.5.52")){
		String query="update gs_const set valuechar='0.12.5.53' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.53";
	}
		
	if (Ver.equals("0.12.5.53")){
		String query="update gs_const set valuechar='0.12.5.54' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.54";
	}
	
	if (Ver.equals("0.12.5.54")){
		String query;
		query="";
		query+=" ALTER TABLE agent ";
		query+="	ADD COLUMN	marsh nchar(15) ";
		db.execSQL(query);
		query="";
		query+=" ALTER TABLE nshap ";
		query+="	ADD COLUMN	marsh nchar(15) ";
		db.execSQL(query);
		query="update gs_const set valuechar='0.12.5.55' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.55";
	}
		
	
	if (Ver.equals("0.12.5.55")){
		String query="update gs_const set valuechar='0.12.5.56' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.56";
	}
	
	if (Ver.equals("0.12.5.56")){
		String query="update gs_const set valuechar='0.12.5.57' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.57";
	}
	
	if (Ver.equals("0.12.5.57")){
		String query="update gs_const set valuechar='0.12.5.58' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.58";
	}	
	
	// Adds ndoc to nshap as text of up to 50 characters.
	if (Ver.equals("0.12.5.58")){
		String query="";
		query=" ALTER TABLE nshap ";
		query+="	ADD COLUMN	ndoc nchar(50) ";
		db.execSQL(query);
		query="update gs_const set valuechar='0.12.5.59' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.59";
	}
	
	if (Ver.equals("0.12.5.59")){
		String query="";
		query=" ALTER TABLE name2 ";
		query+="	ADD COLUMN	cenaedit tinyint ";
		db.execSQL(query);
		query="update gs_const set valuechar='0.12.5.60' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.60";
	}	
	
	if (Ver.equals("0.12.5.60")){
		String query="";
		query=" ALTER TABLE klient ";
		query+="	ADD COLUMN	klient_limit float ";
		db.execSQL(query);
		query="";
		query=" ALTER TABLE klient ";
		query+="	ADD COLUMN	klient_lock tinyint ";
		db.execSQL(query);
		query="";
		query=" ALTER TABLE klient ";
		query+="	ADD COLUMN	hardlock tinyint ";
		db.execSQL(query);
		query="";
		query=" ALTER TABLE nshap ";
		query+="	ADD COLUMN	doc_work tinyint ";
		db.execSQL(query);
		query="update gs_const set valuechar='0.12.5.61' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.61";
	}
	
	if (Ver.equals("0.12.5.61")){
		String query;
		// zayavka_telo_work holds only four of the columns of zayavka_telo.
		query=" CREATE TABLE zayavka_telo_work (";
		query+="  countid        int 	";
		query+="	,telo_tcod		nchar(15)         ";
		query+=" ,telo_kolnal	float ";
		query+=" ,telo_cena		float   ";
		query+="		        )";
		db.execSQL(query);
		query="";
		query=" ALTER TABLE nshap ";
		query+="	ADD COLUMN	doc_work_status		nchar(125) ";
		db.execSQL(query);
		query="update gs_const set valuechar='0.12.5.62' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.62";
	}
	
	// skidka gets id as primary key. Later steps add group_number, tovar_percent, tovar_prior,
	// tovar_cena_id, brand_id, vid_oplat and kratnost to it.
	if (Ver.equals("0.12.5.62")){
		String query;
		query="";
		query+="CREATE TABLE skidka (       ";
		query+="  id            int       ";
		query+=" ,tovar_tcod            nchar(15)       ";
		query+=" ,klient_countid    nchar(15)  ";
		query+=" ,tovar_cena      float ";
		query+=" ,isdel           smallint   ";
		query+=",PRIMARY KEY (id)";
		query+=" )    ";
		
		db.execSQL(query);
		query="update gs_const set valuechar='0.12.5.63' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.63";
	}
	
	if (Ver.equals("0.12.5.63")){
		String query="update gs_const set valuechar='0.12.5.64' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.64";
	}
	
	if (Ver.equals("0.12.5.64")){
		String query="update gs_const set valuechar='0.12.5.65' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.65";
	}
	
	if (Ver.equals("0.12.5.65")){
		String query="update gs_const set valuechar='0.12.5.66' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.66";
	}
	
	if (Ver.equals("0.12.5.66")){
		String query="update gs_const set valuechar='0.12.5.67' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.67";
	}
	
	if (Ver.equals("0.12.5.67")){
		String query="update gs_const set valuechar='0.12.5.68' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.68";
	}
	
	if (Ver.equals("0.12.5.68")){
		String query="";
		query=" ALTER TABLE name2 ";
		query+="	ADD COLUMN	textfild		nchar(150) ";
		db.execSQL(query);
		query="update gs_const set valuechar='0.12.5.69' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.69";
	}
	
	if (Ver.equals("0.12.5.69")){
		String query;
		query=" CREATE TABLE anketa_values (";
		query+="  countid        nchar(15) 	";
		query+="	,value_id		nchar(15) 	";
		query+="	,param_value		nchar(150)         ";
		query+="		        )";
		db.execSQL(query);	
		query=" CREATE TABLE brand_names (";
		query+="  countid        nchar(15) 	";
		query+="	,brand_name		nchar(150)         ";
		query+="		        )";
		db.execSQL(query);	
		query="";
		query=" ALTER TABLE name2 ";
		query+="	ADD COLUMN	brand_id		nchar(15) ";
		db.execSQL(query);
		query="update gs_const set valuechar='0.12.5.70' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.70";
	}
	
	if (Ver.equals("0.12.5.70")){
		String query="update gs_const set valuechar='0.12.5.71' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.71";
	}
	
	if (Ver.equals("0.12.5.71")){
		String query;
		query=" CREATE TABLE info_table ( ";
		query+=" countid int";
		query+=" ,lat		nchar(10)";
		query+=" ,lon		nchar(10)";
		query+=" ,info_text  nchar(100)";
		query+=",info_date		datetime";	
		query+=" )";
		db.execSQL(query);
		query="update gs_const set valuechar='0.12.5.72' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.72";
	}
	
	if (Ver.equals("0.12.5.72")){
		String query;
		query="";
		query+=" ALTER TABLE klient ";
		query+="	ADD COLUMN	d1 tinyint ";
		db.execSQL(query);
		query="";
		query+=" ALTER TABLE klient ";
		query+="	ADD COLUMN	d2 tinyint ";
		db.execSQL(query);
		query="";
		query+=" ALTER TABLE klient ";
		query+="	ADD COLUMN	d3 tinyint ";
		db.execSQL(query);
		query="";
		query+=" ALTER TABLE klient ";
		query+="	ADD COLUMN	d4 tinyint ";
		db.execSQL(query);
		query="";
		query+=" ALTER TABLE klient ";
		query+="	ADD COLUMN	d5 tinyint ";
		db.execSQL(query);
		query="";
		query+=" ALTER TABLE klient ";
		query+="	ADD COLUMN	d6 tinyint ";
		db.execSQL(query);
		query="";
		query+=" ALTER TABLE klient ";
		query+="	ADD COLUMN	d7 tinyint ";
		db.execSQL(query);
		query="update gs_const set valuechar='0.12.5.73' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.73";
	}
	
	if (Ver.equals("0.12.5.73")){
		String query="update gs_const set valuechar='0.12.5.74' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.74";
	}
	
	if (Ver.equals("0.12.5.74")){
		String query="update gs_const set valuechar='0.12.5.75' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.75";
	}
	
	if (Ver.equals("0.12.5.75")){
		String query;
		query="";
		query=" ALTER TABLE nshap ";
		query+="	ADD COLUMN morefield tinyint ";
		db.execSQL(query);
		query="update gs_const set valuechar='0.12.5.76' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.76";
	}
	
	if (Ver.equals("0.12.5.76")){
		String query="update gs_const set valuechar='0.12.5.77' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.77";
	}
	
	if (Ver.equals("0.12.5.77")){
		String query="update gs_const set valuechar='0.12.5.78' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.78";
	}
	
	if (Ver.equals("0.12.5.78")){
		String query="update gs_const set valuechar='0.12.5.79' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.79";
	}
	
	if (Ver.equals("0.12.5.79")){
		String query="update gs_const set valuechar='0.12.5.80' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.80";
	}
	
	if (Ver.equals("0.12.5.80")){
		String query="update gs_const set valuechar='0.12.5.81' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.81";
	}
	
	if (Ver.equals("0.12.5.81")){
		String query="update gs_const set valuechar='0.12.5.82' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.82";
	}
	
	if (Ver.equals("0.12.5.82")){
		String query;
		query="";
		query=" ALTER TABLE skidka ";
		query+="	ADD COLUMN group_number    nchar(15) ";
		db.execSQL(query);
		query="";
		query=" ALTER TABLE skidka ";
		query+="	ADD COLUMN tovar_percent      float  ";
		db.execSQL(query);
		query="update gs_const set valuechar='0.12.5.83' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.83";
	}
	
	if (Ver.equals("0.12.5.83")){
		String query;
		query="";
		query=" ALTER TABLE name2 ";
		query+="	ADD COLUMN tovar_ean    nchar(13) ";
		db.execSQL(query);
		query="";
		query=" ALTER TABLE skidka ";
		query+="	ADD COLUMN tovar_prior      int";
		db.execSQL(query);
		query="update gs_const set valuechar='0.12.5.84' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.84";
	}
	
	if (Ver.equals("0.12.5.84")){
		String query;
		query="update gs_const set valuechar='0.12.5.85' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.85";
	}
	
	if (Ver.equals("0.12.5.85")){
		String query;
		query="update gs_const set valuechar='0.12.5.86' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.86";
	}
	
	if (Ver.equals("0.12.5.86")){
		String query;
		query="update gs_const set valuechar='0.12.5.87' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.87";
	}
	
	if (Ver.equals("0.12.5.87")){
		String query;
		query="update gs_const set valuechar='0.12.5.88' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.88";
	}
	
	if (Ver.equals("0.12.5.88")){
		String query;
		query=" CREATE TABLE messages (";
		query+="  date        datetime 	";
		query+="	,text		nchar(255)         ";
		query+="		        )";
		db.execSQL(query);	
		query="update gs_const set valuechar='0.12.5.89' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.89";
	}
	
	if (Ver.equals("0.12.5.89")){
		String query;
		query="";
		query=" ALTER TABLE nshap ";
		query+="	ADD COLUMN morefield2 nchar(100) ";
		db.execSQL(query);
		query="update gs_const set valuechar='0.12.5.90' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.90";
	}
	
	if (Ver.equals("0.12.5.90")){
		String query="update gs_const set valuechar='0.12.5.91' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.91";
	}
	
	if (Ver.equals("0.12.5.91")){
		String query="";
		try {
		query=" ALTER TABLE nshap ";
		query+="	ADD COLUMN morefield2 nchar(100) ";
		db.execSQL(query);
		} catch (Exception e){}
		query="update gs_const set valuechar='0.12.5.92' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.92";
	}
	
	if (Ver.equals("0.12.5.92")){
		String query="";
		try {
		// All five CREATE INDEX statements share one try, so a failure on any of them skips the
		// rest of the group while the version still moves on to 0.12.5.93.
		query="CREATE INDEX name2_tcod ON `name2` (tcod)";
		db.execSQL(query);
		query="CREATE INDEX name2_group_number ON `name2` (group_number)";
		db.execSQL(query);
		
		query="CREATE INDEX skidka_tovar_tcod ON `skidka` (tovar_tcod)";
		db.execSQL(query);
		query="CREATE INDEX skidka_group_number ON `skidka` (group_number)";
		db.execSQL(query);
		query="CREATE INDEX skidka_klient_countid ON `skidka` (klient_countid)";
		db.execSQL(query);
		} catch (Exception e){}
		query="update gs_const set valuechar='0.12.5.93' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.93";
	}
	
	if (Ver.equals("0.12.5.93")){
		String query="update gs_const set valuechar='0.12.5.94' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.94";
	}
	
	// The ALTER runs outside the try and must succeed, while only the index on prior is allowed to
	// fail.
	if (Ver.equals("0.12.5.94")){
		String query="";
		query=" ALTER TABLE name2 ";
		query+="	ADD COLUMN prior  tinyint";
		db.execSQL(query);
		
		try {
		query="CREATE INDEX name2_prior ON `name2` (prior)";
		db.execSQL(query);
		} catch (Exception e){}
		
		query="update gs_const set valuechar='0.12.5.95' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.95";
	}
	
	if (Ver.equals("0.12.5.95")){
		String query="update gs_const set valuechar='0.12.5.96' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.96";
	}
	
	if (Ver.equals("0.12.5.96")){
		String query="update gs_const set valuechar='0.12.5.97' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.97";
	}
	
	if (Ver.equals("0.12.5.97")){
		String query="update gs_const set valuechar='0.12.5.98' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.98";
	}
	
	if (Ver.equals("0.12.5.98")){
		String query="update gs_const set valuechar='0.12.5.99' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.99";
	}
	
	if (Ver.equals("0.12.5.99")){
		String query="update gs_const set valuechar='0.12.5.100' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.5.100";
	}
	
	if (Ver.equals("0.12.5.100")){
		String query="update gs_const set valuechar='0.12.6.1' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.6.1";
	}
	
	if (Ver.equals("0.12.6.1")){
		String query="update gs_const set valuechar='0.12.6.2' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.6.2";
	}
	
	if (Ver.equals("0.12.6.2")){
		String query="update gs_const set valuechar='0.12.6.3' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.6.3";
	}
	
	if (Ver.equals("0.12.6.3")){
		String query;
		query="";
		
		try {
			// DEFAULT 0 gives every existing row a price_id of 0, because SQLite fills a new
			// column with its default.
			query = "ALTER TABLE name2 ADD COLUMN price_id INTEGER DEFAULT 0";
			db.execSQL(query);
		} catch (Exception e){}
		
		try {
			query = "ALTER TABLE zayavka_telo ADD COLUMN telo_price_id INTEGER DEFAULT 0";
			db.execSQL(query);
		} catch (Exception e){}
				
		query="update gs_const set valuechar='0.12.6.4' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.6.4";
	}
	
	if (Ver.equals("0.12.6.4")){
		String query="";
		query=" ALTER TABLE nshap ";
		query+="	ADD COLUMN morefieldfill tinyint ";
		db.execSQL(query);
		query="update gs_const set valuechar='0.12.6.5' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.6.5";
	}
	
	if (Ver.equals("0.12.6.5")){
		String query="update gs_const set valuechar='0.12.6.6' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.6.6";
	}
	
	if (Ver.equals("0.12.6.6")){
		String query="";
		query=" ALTER TABLE nshap ";
		query+="	ADD COLUMN Doc_SaveDate nchar(20)";
		db.execSQL(query);
		query=" ALTER TABLE nshap ";
		query+="	ADD COLUMN IPrint tinyint";
		db.execSQL(query);
		query="update gs_const set valuechar='0.12.6.7' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.6.7";
	}
	
	if (Ver.equals("0.12.6.7")){
		String query="update gs_const set valuechar='0.12.6.8' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.6.8";
	}
	
	if (Ver.equals("0.12.6.8")){
		String query;
		query="update gs_const set valuechar='0.12.6.9' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.6.9";
	}
	
	if (Ver.equals("0.12.6.9")){
		String query;
		query="update gs_const set valuechar='0.12.6.10' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.6.10";
	}
	
	if (Ver.equals("0.12.6.10")){
		String query;
		query="update gs_const set valuechar='0.12.6.11' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.6.11";
	}
	
	if (Ver.equals("0.12.6.11")){
		String query;
		query="update gs_const set valuechar='0.12.6.12' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.6.12";
	}
	
	// Besides the version update, this step creates image_for_upload with an autoincrement key and
	// a tcod column. A later step adds database_id to it.
	if (Ver.equals("0.12.6.12")){
		String query;
		query="update gs_const set valuechar='0.12.6.13' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.6.13";
		
		query=" CREATE TABLE image_for_upload ( ";
		query+=" id INTEGER PRIMARY KEY AUTOINCREMENT";
		query+=" ,tcod    nchar(32)";
		query+=" )";
		db.execSQL(query);
	}
	
	if (Ver.equals("0.12.6.13")){
		String query;
		query="update gs_const set valuechar='0.12.6.14' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.6.14";
	}
	
	if (Ver.equals("0.12.6.14")){
		String query;
		query="update gs_const set valuechar='0.12.6.15' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.6.15";
	}
	
	if (Ver.equals("0.12.6.15")){
		String query;
		query="update gs_const set valuechar='0.12.6.16' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.6.16";
	}
	
	// Adds klient_min_zayavka to klient as a float column.
	if (Ver.equals("0.12.6.16")){
		String query;
		query=" ALTER TABLE klient ";
		query+="	ADD COLUMN	klient_min_zayavka float ";
		db.execSQL(query);
		query="update gs_const set valuechar='0.12.6.17' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.6.17";
	}
	
	// Adds kratnost to name2 as a float. The rebuilds of name2 below carry it over as their last
	// column.
	if (Ver.equals("0.12.6.17")){
		String query;
		query=" ALTER TABLE name2 ";
		query+="	ADD COLUMN	kratnost float ";
		db.execSQL(query);
		query="update gs_const set valuechar='0.12.6.18' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.6.18";
	}
	
	if (Ver.equals("0.12.6.18")){
		String query;
		query="update gs_const set valuechar='0.12.6.19' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.6.19";
	}
	
	if (Ver.equals("0.12.6.19")){
		String query;
		query="update gs_const set valuechar='0.12.6.20' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.6.20";
	}
	
	// sklad is dropped and recreated a third time, with sklad_id back to nchar(15) and again
	// without copying rows. name2_ost and a sklad column on nshap are added in the same step.
	if (Ver.equals("0.12.6.20")){
		String query="";
		query=" DROP TABLE sklad";
		db.execSQL(query);
		query=" CREATE TABLE sklad (";
		query+="  countid        int 	";
		query+="	,sklad_id		nchar(15)         ";
		query+="	,sklad_name		nchar(150)         ";
		query+="		        )";
		db.execSQL(query);	
		
		query="";
		query+="CREATE TABLE name2_ost (       ";
		query+="  id              int       ";
		query+=" ,tcod            nchar(15)       ";
		query+=" ,tovar_sklad     nchar(15)       ";
		query+=" ,tovar_ost       float     ";
		query+=" ,isdel           smallint   ";
		query+="		        )";
		db.execSQL(query);
		
		query=" ALTER TABLE nshap ";
		query+="	ADD COLUMN sklad nchar(15)";
		db.execSQL(query);
		// Rebuilds name2 to change tovar_sklad from int to nchar(15). SQLite's ALTER TABLE cannot
		// change a column's type, so the table is renamed, created again with the new type and
		// filled from the renamed copy.
		String sqlCreate="CREATE TABLE name2 (       ";
		sqlCreate+="  id            int       ";
		sqlCreate+=" ,tcod            nchar(15)       ";
		sqlCreate+=" ,group_number    nchar(15)  ";
		sqlCreate+=" ,tovar_name      nchar(70) ";
		sqlCreate+=" ,tovar_cena1     float     ";
		sqlCreate+=" ,tovar_cena2     float     ";
		sqlCreate+=" ,tovar_cena3     float     ";
		sqlCreate+=" ,tovar_cena4     float     ";
		sqlCreate+=" ,tovar_cena5     float     ";
		sqlCreate+=" ,tovar_cena6     float     ";
		sqlCreate+=" ,tovar_cena7     float     ";
		sqlCreate+=" ,tovar_cena8     float     ";
		sqlCreate+=" ,tovar_cena9     float     ";
		sqlCreate+=" ,tovar_ost       float     ";
		sqlCreate+=" ,isdel           smallint   ";
		sqlCreate+=" ,tovar_sklad     nchar(15)       ";
		sqlCreate+=" ,tovar_kolnal    float     ";
		sqlCreate+=" ,tovar_kolbeznal float     ";
		sqlCreate+=" ,tovar_ves       nchar(10)  ";
		sqlCreate+=" ,tovar_selectves nchar(10)  ";
		sqlCreate+=" ,tovar_massa     float     ";
		sqlCreate+=" ,tovar_sert      tinyint   ";
		sqlCreate+=" ,tovar_skidka    float     ";
		sqlCreate+=" ,tovar_cenaprod  float     ";
		sqlCreate+=" ,tovar_vip  tinyint     ";
		sqlCreate+=" ,tovar_pack      float     ";
		sqlCreate+=" ,tovar_box       float     ";
		
		query = sqlCreate;
		// tovar_cena1..9 are already declared above
		for (int i = 10; i <= 30; ++i)
			query+=" ,tovar_cena" + String.valueOf(i) + "     float     ";
		
		query+=" ,tovar_klient_ost       float     ";
		query+=" ,tovar_klient_ost_last       float     ";
		query+=" ,cenaedit tinyint     ";
		query+=" ,textfild		nchar(150)     ";
		query+=" ,brand_id		nchar(15)     ";
		query+=" ,tovar_ean    nchar(13)     ";
		query+=" ,prior  tinyint     ";
		query+=" ,price_id INTEGER DEFAULT 0     ";
		query+=" ,kratnost       float     ";
		
		query+=",PRIMARY KEY (id)";
		query+=" )    ";
		
		// Lists the columns shared by the old and new name2, so INSERT ... SELECT copies them by
		// name whatever their order. It has 18 fixed names, 30 price columns and 9 later
		// additions, 57 in all, which matches the 57 columns of the new table. A name2 column left
		// out of this list would not be copied.
		String tables = "id, tcod, group_number, tovar_name, tovar_ost, isdel, tovar_sklad, tovar_kolnal, tovar_kolbeznal," +
				"" +
				" tovar_ves, tovar_selectves, tovar_massa, tovar_sert, tovar_skidka, tovar_cenaprod ,tovar_vip, tovar_pack, tovar_box";
		
		for (int i = 1; i <= 30; ++i)
			tables+=", tovar_cena" + String.valueOf(i);
		
		tables+=", tovar_klient_ost, tovar_klient_ost_last, cenaedit, textfild, brand_id, tovar_ean, prior, price_id, kratnost";
		
		// The two indexes are dropped before the rename and created again on the new table at the
		// end of the step, so name2 ends with the same two indexes it had before.
		db.execSQL("DROP INDEX name2_tcod");
		db.execSQL("DROP INDEX name2_group_number");
		db.execSQL("ALTER TABLE name2 RENAME TO name2_old;");
		db.execSQL(query);
		db.execSQL("INSERT INTO name2 ("+tables+") SELECT "+tables+" FROM name2_old");
		db.execSQL("DROP TABLE name2_old");
		
		db.execSQL("CREATE INDEX name2_tcod ON `name2` (tcod)");
		db.execSQL("CREATE INDEX name2_group_number ON `name2` (group_number)");
		
		query="update gs_const set valuechar='0.12.6.21' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.6.21";
	}
	
	if (Ver.equals("0.12.6.21")){
		String query="";
		// A composite index on tcod and then tovar_sklad serves lookups by tcod alone as well as
		// by tcod and tovar_sklad together.
		query="CREATE INDEX name2_ost_tcod_tovar_sklad ON `name2_ost` (tcod, tovar_sklad)";
		db.execSQL(query);
		
		query="update gs_const set valuechar='0.12.6.22' where constname='Version'";
		db.execSQL(query);	
		Ver="0.12.6.22";
	}
	
	// From here on the new version is bound as a parameter instead of being written into the SQL
	// text. gs_const ends up the same either way.
	if (Ver.equals("0.12.6.22")){
		String query="";
		Ver="0.12.6.23";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.23")){
		String query="";
		Ver="0.12.6.24";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.24")){
		String query="";
		Ver="0.12.6.25";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.25")){
		String query="";
		
		String sqlCreate="CREATE TABLE name2 (       ";
		sqlCreate+="  id            int       ";
		sqlCreate+=" ,tcod            nchar(15)       ";
		sqlCreate+=" ,group_number    nchar(15)  ";
		sqlCreate+=" ,tovar_name      nchar(255) ";
		sqlCreate+=" ,tovar_cena1     float     ";
		sqlCreate+=" ,tovar_cena2     float     ";
		sqlCreate+=" ,tovar_cena3     float     ";
		sqlCreate+=" ,tovar_cena4     float     ";
		sqlCreate+=" ,tovar_cena5     float     ";
		sqlCreate+=" ,tovar_cena6     float     ";
		sqlCreate+=" ,tovar_cena7     float     ";
		sqlCreate+=" ,tovar_cena8     float     ";
		sqlCreate+=" ,tovar_cena9     float     ";
		sqlCreate+=" ,tovar_ost       float     ";
		sqlCreate+=" ,isdel           smallint   ";
		sqlCreate+=" ,tovar_sklad     nchar(15)       ";
		sqlCreate+=" ,tovar_kolnal    float     ";
		sqlCreate+=" ,tovar_kolbeznal float     ";
		sqlCreate+=" ,tovar_ves       nchar(10)  ";
		sqlCreate+=" ,tovar_selectves nchar(10)  ";
		sqlCreate+=" ,tovar_massa     float     ";
		sqlCreate+=" ,tovar_sert      tinyint   ";
		sqlCreate+=" ,tovar_skidka    float     ";
		sqlCreate+=" ,tovar_cenaprod  float     ";
		sqlCreate+=" ,tovar_vip  tinyint     ";
		sqlCreate+=" ,tovar_pack      float     ";
		sqlCreate+=" ,tovar_box       float     ";
		
		query = sqlCreate;
		for (int i = 10; i <= 30; ++i)
			query+=" ,tovar_cena" + String.valueOf(i) + "     float     ";
		
		query+=" ,tovar_klient_ost       float     ";
		query+=" ,tovar_klient_ost_last       float     ";
		query+=" ,cenaedit tinyint     ";
		query+=" ,textfild		nchar(150)     ";
		query+=" ,brand_id		nchar(15)     ";
		query+=" ,tovar_ean    nchar(13)     ";
		query+=" ,prior  tinyint     ";
		query+=" ,price_id INTEGER DEFAULT 0     ";
		query+=" ,kratnost       float     ";
		
		query+=",PRIMARY KEY (id)";
		query+=" )    ";
		
		String tables = "id, tcod, group_number, tovar_name, tovar_ost, isdel, tovar_sklad, tovar_kolnal, tovar_kolbeznal," +
				"" +
				" tovar_ves, tovar_selectves, tovar_massa, tovar_sert, tovar_skidka, tovar_cenaprod ,tovar_vip, tovar_pack, tovar_box";
		
		for (int i = 1; i <= 30; ++i)
			tables+=", tovar_cena" + String.valueOf(i);
		
		tables+=", tovar_klient_ost, tovar_klient_ost_last, cenaedit, textfild, brand_id, tovar_ean, prior, price_id, kratnost";
		db.execSQL("DROP INDEX name2_tcod");
		db.execSQL("DROP INDEX name2_group_number");
		db.execSQL("ALTER TABLE name2 RENAME TO name2_old;");
		db.execSQL(query);
		db.execSQL("INSERT INTO name2 ("+tables+") SELECT "+tables+" FROM name2_old");
		db.execSQL("DROP TABLE name2_old");
		
		db.execSQL("CREATE INDEX name2_tcod ON `name2` (tcod)");
		db.execSQL("CREATE INDEX name2_group_number ON `name2` (group_number)");
		
		Ver="0.12.6.26";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.26")){
		String query="";
		Ver="0.12.6.27";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.27")){
		String query="";
		Ver="0.12.6.28";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.28")){
		String query="";
		Ver="0.12.6.29";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	// Adds database_id to image_for_upload, so queued uploads can be linked to a database number.
	if (Ver.equals("0.12.6.29")){
		String query="";
		Ver="0.12.6.30";
		query=" ALTER TABLE image_for_upload ";
		query+="	ADD COLUMN	database_id int ";
		db.execSQL(query);
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.30")){
		String query="";
		Ver="0.12.6.31";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	// DROP TABLE IF EXISTS lets this step run again without error, unlike most earlier steps. Any
	// existing task, task_param and task_param_value rows are discarded.
	if (Ver.equals("0.12.6.31")){
		String query;
		query="DROP TABLE IF EXISTS `task`";
		db.execSQL(query);
		query="CREATE TABLE `task` (  `id` INTEGER PRIMARY KEY AUTOINCREMENT,  `task_id` nchar(48) DEFAULT '',  `multiple` tinyint DEFAULT 0,  `client_cod` nchar(48) DEFAULT '',  `client_required` tinyint DEFAULT 0,  `title` nchar(255) DEFAULT '',  `description` text DEFAULT '',  `date_min` date DEFAULT '0000-00-00',  `date_max` date DEFAULT '0000-00-00',  `isdel` tinyint DEFAULT 0)";
		db.execSQL(query);
		
		query="DROP TABLE IF EXISTS `task_param`";
		db.execSQL(query);
		query="CREATE TABLE `task_param` (  `task_id` nchar(48) DEFAULT '',  `sort_order` integer DEFAULT 0,  `key` nchar(48) DEFAULT '',  `type` nchar(16) DEFAULT '',  `title` nchar(128) DEFAULT '',  `required` tinyint DEFAULT 0,   `isdel` tinyint DEFAULT 0)";
		db.execSQL(query);
		query="CREATE INDEX task_param__task_id ON `task_param` (task_id)";
		db.execSQL(query);
		
		query="DROP TABLE IF EXISTS `task_param_value`";
		db.execSQL(query);
		query="CREATE TABLE `task_param_value` (  `task_id` nchar(48) DEFAULT '',  `key` nchar(48) DEFAULT '',  `sort_order` integer DEFAULT 0,  `val` nchar(48) DEFAULT '',  `title` nchar(128) DEFAULT '',  `isdel` tinyint DEFAULT 0)";
		db.execSQL(query);
		query="CREATE INDEX task_param_value__task_id ON `task_param_value` (task_id)";
		db.execSQL(query);
		
		
		Ver="0.12.6.32";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	// The result tables follow the same drop-and-create pattern. task_result_param and
	// task_result_param_value are indexed on id, which links them to rows of task_result.
	if (Ver.equals("0.12.6.32")){
		String query;
		query="DROP TABLE IF EXISTS `task_result`";
		db.execSQL(query);
		query="CREATE TABLE `task_result` (  `id` INTEGER PRIMARY KEY AUTOINCREMENT,  `task_id` nchar(48) DEFAULT '',  `multiple` tinyint DEFAULT 0,  `client_cod` nchar(48) DEFAULT '',  `client_required` tinyint DEFAULT 0,  `client_already_selected` tinyint DEFAULT 0,  `issend` tinyint DEFAULT 0,  `state` tinyint DEFAULT 0,  `title` nchar(255) DEFAULT '',  `description` text DEFAULT '',  `doc_date` datetime DEFAULT '0000-00-00 00:00:00',  `date_min` date DEFAULT '0000-00-00',  `date_max` date DEFAULT '0000-00-00',  `date_start` datetime DEFAULT '0000-00-00 00:00:00',  `date_finish` datetime DEFAULT '0000-00-00 00:00:00',  `comment` nchar(255) DEFAULT '',   `isdel` tinyint DEFAULT 0)";
		db.execSQL(query);
		query="DROP TABLE IF EXISTS `task_result_param`";
		db.execSQL(query);
		query="CREATE TABLE `task_result_param` (  `id` INTEGER DEFAULT 0,  `sort_order` integer DEFAULT 0,  `key` nchar(48) DEFAULT '',  `type` nchar(16) DEFAULT '',  `title` nchar(128) DEFAULT '',  `required` tinyint DEFAULT 0,  `value` text DEFAULT '')";
		db.execSQL(query);
		query="CREATE INDEX task_result_param__id ON `task_result_param` (id)";
		db.execSQL(query);
		query="DROP TABLE IF EXISTS `task_result_param_value`";
		db.execSQL(query);
		query="CREATE TABLE `task_result_param_value` (  `id` INTEGER DEFAULT 0,  `key` nchar(48) DEFAULT '',  `sort_order` integer DEFAULT 0,  `val` nchar(48) DEFAULT '',  `title` nchar(128) DEFAULT '',  `selected` tinyint DEFAULT 0)";
		db.execSQL(query);
		query="CREATE INDEX task_result_param_value__id ON `task_result_param_value` (id)";
		db.execSQL(query);
		Ver="0.12.6.33";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	// need_send defaults to 0, so existing task results start with the value 0 in this column.
	if (Ver.equals("0.12.6.33")){
		String query="";
		query=" ALTER TABLE task_result ";
		query+="	ADD COLUMN	`need_send` tinyint DEFAULT 0 ";
		db.execSQL(query);
		
		Ver="0.12.6.34";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.34")){
		String query;
		query=" ALTER TABLE `task` ";
		query+="	ADD COLUMN	`task_title` nchar(128) DEFAULT '' ";
		db.execSQL(query);
		Ver="0.12.6.35";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.35")){
		String query="";
		query=" ALTER TABLE `task_result` ";
		query+="	ADD COLUMN	`task_title` nchar(128) DEFAULT '' ";
		db.execSQL(query);
		
		Ver="0.12.6.36";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.36")){
		String query="";
		Ver="0.12.6.37";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.37")){
		String query="";
		Ver="0.12.6.38";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.38")){
		String query="";
		Ver="0.12.6.39";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.39")){
		String query="";
		query=" ALTER TABLE task_result ";
		query+="	ADD COLUMN IPrint tinyint";
		db.execSQL(query);
		
		Ver="0.12.6.40";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.40")){
		String query="";
		Ver="0.12.6.41";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	// Adds a unit column to both name2 and zayavka_telo, each defaulting to an empty string.
	if (Ver.equals("0.12.6.41")){
		String query;
		query=" ALTER TABLE `name2` ";
		query+="	ADD COLUMN	`tovar_unit` nchar(16) DEFAULT '' ";
		db.execSQL(query);
		
		query=" ALTER TABLE `zayavka_telo` ";
		query+="	ADD COLUMN	`telo_unit` nchar(16) DEFAULT '' ";
		db.execSQL(query);
		
		Ver="0.12.6.42";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.42")){
		String query="";
		Ver="0.12.6.43";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.43")){
		String query="";
		Ver="0.12.6.44";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.44")){
		String query="";
		Ver="0.12.6.45";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.45")){
		String query="";
		Ver="0.12.6.46";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.46")){
		String query="";
		Ver="0.12.6.47";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.47")){
		String query="";
		Ver="0.12.6.48";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.48")){
		String query="";
		Ver="0.12.6.49";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.49")){
		String query="";
		Ver="0.12.6.50";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.50")){
		String query="";
		Ver="0.12.6.51";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.51")){
		String query="";
		Ver="0.12.6.52";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.52")){
		String query="";
		Ver="0.12.6.53";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	// klient_plan keeps its plan, fact and saldo values as text, and has an index on klientid for
	// lookups per client.
	if (Ver.equals("0.12.6.53")){
		String query="";
		
		query="";
		query+="CREATE TABLE klient_plan ( ";
		query+="  id       int       ";
		query+=" ,klientid nchar(15)       ";
		query+=" ,`title`  nchar(50) ";
		query+=" ,`plan`   nchar(50)  ";
		query+=" ,`fact`   nchar(50)  ";
		query+=" ,`saldo`  nchar(50)     ";
		query+=" ,`prim`   nchar(150)     ";
		query+=" ,isdel    tinyint   ";
		query+=",PRIMARY KEY (id)";
		query+=" ) ";
		db.execSQL(query);
		query="CREATE INDEX klient_plan__klientid ON `klient_plan` (klientid)";
		db.execSQL(query);
		
		Ver="0.12.6.54";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.54")){
		String query="";
		Ver="0.12.6.55";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.55")){
		String query="";
		Ver="0.12.6.56";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.56")){
		String query="";
		Ver="0.12.6.57";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.57")){
		String query="";
		Ver="0.12.6.58";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.58")){
		String query="";
		Ver="0.12.6.59";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.59")){
		String query="";
		Ver="0.12.6.60";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.60")){
		String query="";
		Ver="0.12.6.61";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.61")){
		String query="";
		Ver="0.12.6.62";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.62")){
		String query="";
		Ver="0.12.6.63";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.63")){
		String query="";
		Ver="0.12.6.64";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.64")){
		String query="";
		Ver="0.12.6.65";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.65")){
		String query="";
		Ver="0.12.6.66";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.66")){
		String query="";
		Ver="0.12.6.67";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	// Adds four text columns to nshap, lat, lng, gps_state and gps_permissions, each defaulting to
	// an empty string for existing documents.
	if (Ver.equals("0.12.6.67")){
		String query="";
		String table = "nshap";
		query="ALTER TABLE `"+table+"` ";
		query+="	ADD COLUMN	`lat` nchar(16) DEFAULT '' ";
		db.execSQL(query);
		
		query="ALTER TABLE `"+table+"` ";
		query+="	ADD COLUMN	`lng` nchar(16) DEFAULT '' ";
		db.execSQL(query);
		
		query="ALTER TABLE `"+table+"` ";
		query+="	ADD COLUMN	`gps_state` nchar(16) DEFAULT '' ";
		db.execSQL(query);
		
		query="ALTER TABLE `"+table+"` ";
		query+="	ADD COLUMN	`gps_permissions` nchar(16) DEFAULT '' ";
		db.execSQL(query);
		
		Ver="0.12.6.68";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	
	if (Ver.equals("0.12.6.68")){
		String query="";
		Ver="0.12.6.69";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.69")){
		String query="";
		Ver="0.12.6.70";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.70")){
		String query="";
		Ver="0.12.6.71";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.71")){
		String query="";
		Ver="0.12.6.72";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.72")){
		String query;
		query=" ALTER TABLE nshap ";
		query+="	ADD COLUMN	date_added nchar(20) ";
		db.execSQL(query);
		Ver="0.12.6.73";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.73")){
		String query="";
		Ver="0.12.6.74";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.74")){
		String query="";
		Ver="0.12.6.75";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.75")){
		String query="";
		Ver="0.12.6.76";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	// Adds by_route to klient as an INT column.
	if (Ver.equals("0.12.6.76")){
		String query="";
		String table = "klient";
		query=" ALTER TABLE "+table+" ";
		query+="	ADD COLUMN	by_route INT ";
		db.execSQL(query);
		Ver="0.12.6.77";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.77")){
		String query="";
		Ver="0.12.6.78";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	// Adds bgcolor and textcolor to name2, each six characters wide with an empty-string default.
	// name2_filter in the next step uses the same pair of columns.
	if (Ver.equals("0.12.6.78")){
		String query="";
		query=" ALTER TABLE `name2` ";
		query+="	ADD COLUMN	`bgcolor` nchar(6) DEFAULT '' ";
		db.execSQL(query);
	
		query=" ALTER TABLE `name2` ";
		query+="	ADD COLUMN	`textcolor` nchar(6) DEFAULT '' ";
		db.execSQL(query);
		
		Ver="0.12.6.79";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.79")){
		String query="";
		query="";
		query+="CREATE TABLE name2_filter ( ";
		query+="  bgcolor    nchar(6)  ";
		query+=" ,textcolor  nchar(6)  ";
		query+=" ,`title`    nchar(50) ";
		query+=" ,isdel      tinyint   ";
		query+=" ) ";
		db.execSQL(query);
		
		Ver="0.12.6.80";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	
	if (Ver.equals("0.12.6.80")){
		String query="";
		Ver="0.12.6.81";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.81")){
		String query="";
		Ver="0.12.6.82";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.82")){
		String query="";
		Ver="0.12.6.83";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.83")){
		String query="";
		Ver="0.12.6.84";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.84")){
		String query="";
		Ver="0.12.6.85";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.85")){
		String query="";
		Ver="0.12.6.86";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.86")){
		String query="";
		Ver="0.12.6.87";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	// info_table and coords are dropped and recreated with their date columns typed nchar(20), and
	// their existing rows are discarded.
	if (Ver.equals("0.12.6.87")){
		String query="";
		query="DROP TABLE info_table";
		db.execSQL(query);
		query=" CREATE TABLE info_table ( ";
		query+=" countid int";
		query+=" ,lat		nchar(10)";
		query+=" ,lon		nchar(10)";
		query+=" ,info_text  nchar(100)";
		query+=",info_date		nchar(20)";	
		query+=" )";
		db.execSQL(query);
		
		query="DROP TABLE coords";
		db.execSQL(query);
		query=" CREATE TABLE coords ( ";
		query+=" countid int";
		query+=" ,lat		nchar(10)";
		query+=" ,lon		nchar(10)";
		query+=" ,speed  nchar(10)";
		query+=",coords_date		nchar(20)";		
		query+=" ,isdel		    tinyint";
		query+=" )";
		db.execSQL(query);
		
		Ver="0.12.6.88";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.88")){
		Ver="0.12.6.89";
		String query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}	
	
	if (Ver.equals("0.12.6.89")){
		Ver="0.12.6.90";
		String query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}	
	
	// info_table2 has no countid. It is the table that AddCheckIn and AddInfoMessage write to.
	if (Ver.equals("0.12.6.90")){
		String query=" CREATE TABLE info_table2 ( ";
		query+=" lat		nchar(10)";
		query+=" ,lon		nchar(10)";
		query+=" ,info_text  nchar(100)";
		query+=",info_date		nchar(20)";	
		query+=" )";
		db.execSQL(query);
		
		Ver="0.12.6.91";
		query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}	
	
	if (Ver.equals("0.12.6.91")){
		Ver="0.12.6.92";
		String query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}	
	
	if (Ver.equals("0.12.6.92")){
		Ver="0.12.6.93";
		String query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}	
	
	if (Ver.equals("0.12.6.93")){
		Ver="0.12.6.94";
		String query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}	
	
	if (Ver.equals("0.12.6.94")){
		Ver="0.12.6.95";
		String query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}	
	
	if (Ver.equals("0.12.6.95")){
		String query="";
		query= "ALTER TABLE skidka ";
		query+="	ADD COLUMN tovar_cena_id INTEGER DEFAULT 0";
		db.execSQL(query);
		
		Ver="0.12.6.96";
		String query2="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query2, new String[]{Ver});
	}	
	
	if (Ver.equals("0.12.6.96")){
		Ver="0.12.6.97";
		String query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}	
	
	if (Ver.equals("0.12.6.97")){

		Ver="0.12.6.98";
		String query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}	
	
	// Ver is set before the ALTER runs, but gs_const is written only after it, so a failed ALTER
	// leaves the stored version at 0.12.6.98.
	if (Ver.equals("0.12.6.98")){	
		Ver="0.12.6.99";
		String query=" ALTER TABLE skidka ";
		query+="	ADD COLUMN	brand_id	nchar(15) DEFAULT ''";
		db.execSQL(query);
		
		String query2="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query2, new String[]{Ver});
	}	
	
	if (Ver.equals("0.12.6.99")){
		Ver="0.12.6.100";
		String query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}	
	
	if (Ver.equals("0.12.6.100")){

		Ver="0.12.6.101";
		String query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.101")){

		Ver="0.12.6.102";
		String query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}	
	
	if (Ver.equals("0.12.6.102")){

		Ver="0.12.6.103";
		String query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}	
	
	if (Ver.equals("0.12.6.103")){

		Ver="0.12.6.104";
		String query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}	
	
	// Creates currencies and tags dvijenie rows with a currency code that defaults to an empty
	// string.
	if (Ver.equals("0.12.6.104")){
		
		String query = " CREATE TABLE currencies ( ";
		query+=" `cod`		nchar(48)";
		query+=" ,`name`		nchar(20)";
		query+=" ,rate    nchar(20)";
		query+=" ,ismain          smallint   ";
		query+=" ,isdel           smallint   ";
		query+=" )";
		db.execSQL(query);	
		
		query=" ALTER TABLE dvijenie ";
		query+="	ADD COLUMN `currency`	nchar(48) DEFAULT ''";
		db.execSQL(query);
		
		Ver="0.12.6.105";
		String query2="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query2, new String[]{Ver});
	}	
	
	if (Ver.equals("0.12.6.105")){

		Ver="0.12.6.106";
		String query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}	
	
	// name2_data holds key-value pairs per tcod, with separate indexes on tcod and on isdel.
	if (Ver.equals("0.12.6.106")){

		String query = " CREATE TABLE name2_data ( ";
		query+=" `tcod`		nchar(48)";
		query+=" ,`key`		nchar(48)";
		query+=" ,`value`		text";
		query+=" ,isdel           smallint   ";
		query+=" )";
		db.execSQL(query);	
		
		query = "CREATE INDEX name2_data__tcod ON `name2_data` (`tcod`)"; 
		db.execSQL(query);
		
		query = "CREATE INDEX name2_data__isdel ON `name2_data` (`isdel`)"; 
		db.execSQL(query);
		
		Ver="0.12.6.107";
		String query2="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query2, new String[]{Ver});
	}	
	
	// vid_oplat gets an index on cod. A later step adds a matching vid_oplat column to skidka.
	if (Ver.equals("0.12.6.107")){

		String query = " CREATE TABLE vid_oplat ( ";
		query+=" `cod`		nchar(48)";
		query+=" ,`name`		text";
		query+=" ,isdel       smallint";
		query+=" )";
		db.execSQL(query);	
		
		query = "CREATE INDEX vid_oplat__cod ON `vid_oplat` (`cod`)"; 
		db.execSQL(query);
		
		Ver="0.12.6.108";
		String query2="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query2, new String[]{Ver});
	}	
	
	if (Ver.equals("0.12.6.108")){

		Ver="0.12.6.109";
		String query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}	
	
	if (Ver.equals("0.12.6.109")){

		Ver="0.12.6.110";
		String query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}	
	
	if (Ver.equals("0.12.6.110")){

		Ver="0.12.6.111";
		String query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}	
	
	if (Ver.equals("0.12.6.111")){

		Ver="0.12.6.112";
		String query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}	
	
	if (Ver.equals("0.12.6.112")){

		Ver="0.12.6.113";
		String query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}	
	
	if (Ver.equals("0.12.6.113")){

		Ver="0.12.6.114";
		String query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}	
	
	if (Ver.equals("0.12.6.114")){

		Ver="0.12.6.115";
		String query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}	
	
	if (Ver.equals("0.12.6.115")){

		Ver="0.12.6.116";
		String query=" ALTER TABLE skidka ";
		query+="	ADD COLUMN	vid_oplat	nchar(15) DEFAULT ''";
		db.execSQL(query);
		
		String query2="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query2, new String[]{Ver});
	}
	
	// tovar_cenaprod_origin is filled from tovar_cenaprod for every existing row right after it is
	// added, so the two columns start with the same values.
	if (Ver.equals("0.12.6.116")){

		Ver="0.12.6.117";
		String query=" ALTER TABLE skidka ";
		query+="	ADD COLUMN	kratnost	INTEGER DEFAULT 0";
		db.execSQL(query);
		
		query=" ALTER TABLE `name2` ";
		query+="	ADD COLUMN	`tovar_cenaprod_origin` float DEFAULT 0 ";
		db.execSQL(query);
		
		query=" UPDATE `name2` ";
		query+="	SET `tovar_cenaprod_origin` = `tovar_cenaprod` ";
		db.execSQL(query);
		
		String query2="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query2, new String[]{Ver});
	}	
	
	if (Ver.equals("0.12.6.117")){

		Ver="0.12.6.118";
		String query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}	
	
	if (Ver.equals("0.12.6.118")){

		Ver="0.12.6.119";
		String query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.119")){

		Ver="0.12.6.120";
		String query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	if (Ver.equals("0.12.6.120")){

		Ver="0.12.6.121";
		String query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
    if (Ver.equals("0.12.6.121")){

		Ver="0.12.6.122";
		String query="update gs_const set valuechar=? where constname='Version'";
		db.execSQL(query, new String[]{Ver});
	}
	
	// The cursor opened for the first Version read stays open through the whole chain and is
	// closed only here.
	c.close();
	}
	
	/**
	 * Queries dblist with countid aliased to _id, the column name SimpleCursorAdapter requires,
	 * and with base_id as column 2 for the spinner listener. It uses the static db that initApp
	 * opened.
	 */
	private void LoadListBases()
    {
        mCursor = db.rawQuery("select countid as _id,base_name,base_id from dblist order by countid" ,null);

        // определяем, из каких столбцов получать данные
        String[] from = new String[] { "base_name" };

        // определяем элементы интерфейса, в которые будем помещать данные

        int[] to = new int[] { android.R.id.text1 };

        // создаем адаптер и настраиваем список
        startManagingCursor(mCursor);
        // Only base_name is shown, in the platform's simple spinner row. startManagingCursor above
        // leaves the cursor's lifecycle to the activity.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, mCursor, from, to);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ListBases.setAdapter(adapter);

    }
	
    /**
     * Switches the static connection to database n and loads every setting again from that
     * database's gs_const table. The connection must be assigned before the GetConst calls below,
     * because they all read the static db. Values are stored as text, and a missing row reads as 0
     * through GetConst, which several lines below turn into defaults.
     */
    private static void SetBase(Integer n, Context Context)
    {
       	// Database 1 uses the file gris and any other number is appended to it, so n 3 opens
       	// gris3.
       	if (n==1)
    		DbOpenHelper.setCurrentDbName("gris");
    	else
    		DbOpenHelper.setCurrentDbName("gris"+n);
       	dbOpenHelper = new DbOpenHelper(Context);
        db=dbOpenHelper.getWritableDatabase();
        dbId=n;
        AgentId=GetConst("AgentId");
        PackDefault=GetConst("pack_default");
        ViewDopInfo=GetConst("view_dop_info");
        KlientDay=GetConst("KlientDay");
        // Only the exact text 1 turns on route mode. Any other value, including the missing-row 0,
        // leaves it off.
        String ByR = GetConst("ByRoute");ByRoute = (ByR == null ? false : ByR.equals("1"));
        PathImages=GetConst("PathImages");
        // On Android 12 (S) and newer the image path is always set to a folder in the app's own
        // external files directory and saved back, whatever was stored. Older versions keep a
        // stored path and build a new one only when the row is missing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
        	PathImages = Context.getExternalFilesDir("external_files").getPath() + "/grismobileagent";
        	
        	File dir = new File(PathImages);
        	if (dir.exists() == false){
        		dir.mkdir();
        	}
        	
        	SetConst("PathImages", PathImages);
        }else
	        if  (PathImages.equals("0")){
	        	// Without mounted external storage the path falls back to a folder at the
	        	// filesystem root. mkdir creates only the final path element.
	        	String state = Environment.getExternalStorageState();
	        	if (Environment.MEDIA_MOUNTED.equals(state)) {
	        	    PathImages = Environment.getExternalStorageDirectory().getPath()+"/grismobileagent";
	        	}else{
	        		PathImages = "/grismobileagent";
	        	}
	        	
	            File dir = new File(PathImages);
	        	if (dir.exists() == false){
	        		dir.mkdir();
	        	}
	        	SetConst("PathImages",PathImages);
	        }
        
        Currency=GetConst("currency");
        ViewSummaSklad=GetConst("viewsummasklad");
        ViewTcod=GetConst("viewtcod");
        
        imageFromHttp=GetConst("imageFromHttp");
        
        ViewEan=GetConst("viewean");
        
        // 0 here means the currency row is missing, so the built-in label is restored.
        if (Currency.equals("0")) {
        	 Currency="грн.";
        }
         
        // With no agent configured, AgentId becomes -1 and the start screen shows a warning in
        // place of a name. Otherwise the name comes from the agent table of the database just
        // selected.
        if (AgentId.equals("0")) {
           	AgentId="-1";
           	if (agentText!=null)
           		agentText.setText("Не указан агент!");
        }else { 
        	if (agentText!=null)
        		agentText.setText(GetAgentName(AgentId));
        }
        
       // Loads pVersion and pType for the selected database before the version label below is
       // written.
       getProgrammVersion(Context);
        
  	   sortField=GetConst("sortField");
  	   BlockEditPO=GetConst("blockeditpo");
  	  
  	   SelectedPrice=GetConst("selectedprice","1");
  	   
  	   sortFieldGroup=GetConst("sortFieldGroup");
  	   // DeltaPrevZakazDays passes 0 as its own default, while DeltaDays relies on GetConst
  	   // returning 0 for a missing row. Both end up as 0 when their rows are absent.
  	   DeltaDays=Integer.valueOf(GetConst("DeltaDays"));
  	   DeltaPrevZakazDays=Integer.valueOf(GetConst("DeltaPrevZakazDays","0"));
  	   visibleEmpty=GetConst("visibleEmpty");
  	  
  	  HideGroups = GetConst("HideGroups");
  	   
  	   // A missing or blank sort column falls back to tovar_name, and a missing group sort column
  	   // falls back to group_name.
  	   if ((sortField.equals("0")) || (sortField.trim().equals("")))
  		 sortField="tovar_name";
  	   if (sortFieldGroup.equals("0"))
  		 sortFieldGroup="group_name";
  	   
  	   // Marks the version label as extended or basic according to pType, which getProgrammVersion
  	   // set just above.
  	   if(ver != null){
  		   if (Main.pType == 1)	    	  
  			   ver.setText("Версия: "+Main.pVersion+" [расширенная]");
  		   else
  			   ver.setText("Версия: "+Main.pVersion+" [базовая]"); 
  	   }
  	   
  	  // Loads the custom-* settings last, from the database just selected.
  	  refreshCustomConst();
    }

    /**
     * Reads the custom-* constants from the current database. NameFieldMore and NameFieldMorefill
     * use GetConstStr, so a missing row gives an empty string rather than 0, and VisiblePriceTovar
     * is parsed as an integer with 1 as the default.
     */
    private static void refreshCustomConst(){
    	 LockPrice=GetConst("custom-lockprice","0");
    	 
    	 NameFieldMore=GetConstStr("custom-morefield");
    	 NameFieldMorefill=GetConstStr("custom-morefieldfill");
    	 NameFieldMore2=GetConst("custom-morefield2","");
    	 
    	 VisiblePriceTovar=Integer.valueOf(GetConst("custom-VisiblePriceTovar","1"));
    	    
       	 ServerForSync=GetConst("custom-ServerForSync","");
       	 EditAfterPrint=GetConst("custom-EditAfterPrint","");
    }
    
    /**
     * Filled by refreshCustomConst from custom-lockprice, with 0 when the row is absent.
     */
    public static String LockPrice="0";
    public static String NameFieldMore, NameFieldMore2;
    public static String NameFieldMorefill;
    /**
     * Records a check-in. It builds a pipe-separated info text, drops the call when either
     * coordinate is exactly 0, then on a background thread tries to send at once and, if that
     * fails, queues the point in info_table2. For example IdHttp 5, LogNo A and BdId 2 give
     * checkin|5|A|2.
     */
    public static void AddCheckIn(double Lat, double Lng, String CurDate, int IdHttp, String LogNo, String BdId, String IDNhsap)
    {
    	String info = "checkin|"+IdHttp+"|"+LogNo+"|"+BdId;
        // Cut to 100 characters, the declared width of info_text in info_table2.
        if (info.length()>100) info=info.substring(0,100);
        MyLog.add("Add checkin: "+info+" "+Lat+","+Lng);
    	// A latitude or longitude of exactly 0 is treated as having no position. The check-in is
    	// logged and not sent or stored.
    	if (Lat==0||Lng==0)
    	{
    		MyLog.add("No lat/lng");
    		return;
    	}
        // Copied into final locals so the anonymous Runnable can capture them.
        final double mLat = Lat, mLng = Lng;
    	final String mCurDate=CurDate;
    	final String mIDNhsap=IDNhsap;
        final String mInfo=info;
    	Thread t = new Thread(new Runnable() {
            public void run() {
    	    String msgLat = ""+mLat;
            String msgLng = ""+mLng;
            // Coordinates are cut to 10 characters to match the lat and lon columns;
            // 50.45012345678 becomes 50.4501234.
            if (msgLat.length()>10) msgLat = msgLat.substring(0,10);
            if (msgLng.length()>10) msgLng = msgLng.substring(0,10);
            
            // Only a false result leads to the local insert. The COUNT queries before and after it
            // only write to the log, so the two logged numbers differ by one when the insert
            // succeeds.
            if (TwebSyncProgress.SendCoordsImmediately(msgLat, msgLng, mCurDate, mInfo, mIDNhsap) == false){
           
            MyLog.add("Checkin send to server error");
            // The static db is read when the thread runs, so if the database was switched in the
            // meantime the row goes into the newly selected database.
            Cursor c=db.rawQuery("select COUNT(info_date) as total from info_table2 ",null);
            if (c.getCount() > 0) {
                 c.moveToFirst();
                 MyLog.add("Before insert count rows: "+c.getString(0));
            }else{
            	MyLog.add("Info table error");
            }
              
            c.close();
              
            // An insert failure is logged with its message, or unknown when there is none, and is
            // not thrown further.
            try {
            	
              	 db.execSQL("INSERT INTO info_table2 (lat,lon,info_date,info_text) VALUES (?, ?, ?, ?)", new String[]{msgLat,msgLng,mCurDate,mInfo});
              	 MyLog.add("Checkin added into info_table");
            
            } catch (Exception e) {
              	e.printStackTrace();
              	MyLog.add("Checkin sqlite error: "+(e.getMessage()==null?"unknown":e.getMessage()));
            }
            c=db.rawQuery("select COUNT(info_date) as total from info_table2 ",null);
            if (c.getCount() > 0) {
            	c.moveToFirst();
            	MyLog.add("After insert count rows: "+c.getString(0));
            }else{
            	MyLog.add("Info table error");
            }
            c.close();
            
            }else{
            	MyLog.add("Checkin success sent to server");
            }
                
            }  	
    	});
    	t.start();
    }
    
  
  /**
   * Queues a message in info_table2 with empty coordinates and the current time in yyyy-MM-dd
   * HH:mm:ss. It runs on the caller's thread against the static db.
   */
  public static void AddInfoMessage(String info)
  {
	  MyLog.add("Add message: "+info);
	  String query;
	  query = " INSERT INTO info_table2 (lat,lon,info_date,info_text) VALUES ('','',?,?)";
      db.execSQL(query, new Object[]{Main.getDateTimeYMDHIS(), info});
  }
    
    
  /**
   * Looks up agent_name by countid in the current database and trims it. A missing agent gives the
   * not-found text instead of an empty string.
   */
  public static String GetAgentName(String AgentId) {
	  String Result="";
	  Cursor c=db.rawQuery("select agent_name from agent where countid=?",new String[]{AgentId});
	  if (c==null) {
		  Result="Агент не найден!";
		  return Result;
	  }
	  if (c.getCount()==0) {
		  c.close();
		  Result="Агент не найден!";
	  }else{
		  c.moveToNext();
		  Result=c.getString(0).trim();
		  c.close();
	  }
	  return Result;
		  
  }
  
  
  /**
   * Upserts by first checking for a row: it inserts when none exists and otherwise updates every
   * row with that name. If the query returns no cursor, it returns without writing.
   */
  public static void SetConst(String ConstName, String ValueChar) {
  			Cursor c=db.rawQuery("select valuechar from gs_const where constname=?",new String[]{ConstName});
  			if (c==null)
  				return;
  			if (c.getCount()==0){
  				db.execSQL("INSERT INTO gs_const (constname,valuechar) VALUES(?,?)", new Object[]{ConstName, ValueChar});
  			}
  			else {
  				db.execSQL("UPDATE gs_const SET valuechar=? where constname=?", new Object[]{ValueChar, ConstName});
  			}
  		  c.close();
  	  }
  
  /**
   * A missing constant reads as the text 0, which callers such as SetBase test for to apply their
   * own defaults.
   */
  public static String GetConst(String ConstName) {
	  return GetConst(ConstName, db);
  }
  
  /**
   * The stored value is trimmed, and if several rows share the name only the first is read.
   */
  public static String GetConst(String ConstName, SQLiteDatabase db) {
	  Cursor c=db.rawQuery("select valuechar from gs_const where constname=?",new String[]{ConstName});
	  if (c==null)
		  return "0";
	  if (c.getCount()==0) {
		  c.close();
		  return "0";
	  }else{
		  c.moveToNext();
		  String Result=c.getString(0).trim();
		  c.close();
		  return Result;
	  }
  }
  
  /**
   * Same lookup as GetConst, except that a missing row gives an empty string instead of 0.
   */
  public static String GetConstStr(String ConstName) {
	  return GetConstStr(ConstName,db);
  }
  
  public static String GetConstStr(String ConstName, SQLiteDatabase db) {
 	  Cursor c=db.rawQuery("select valuechar from gs_const where constname=?",new String[]{ConstName});
	  if (c==null)
		  return "";
	  if (c.getCount()==0) {
		  c.close();
		  return "";
	  }else{
		  c.moveToNext();
		  String Result=c.getString(0).trim();
		  c.close();
		  return Result;
	  }
  }
  
  /**
   * The caller supplies the default, so GetConst with selectedprice and 1 returns 1 when the row
   * is absent.
   */
  public static String GetConst(String ConstName, String Def) {
	  Cursor c=db.rawQuery("select valuechar from gs_const where constname=?",new String[]{ConstName});
	  if (c==null)
		  return Def;
	  if (c.getCount()==0) {
		  c.close();
		  return Def;
	  }else{
		  c.moveToNext();
		  String Result=c.getString(0).trim();
		  c.close();
		  return Result;
	  }
  }
	  
	  /**
	   * Lets callers keep leading and trailing spaces: with trim false a stored value of A
	   * followed by a space comes back unchanged. The default is returned as given in both modes.
	   */
	  public static String GetConst(String ConstName, String Def, boolean trim) {
		  Cursor c=db.rawQuery("select valuechar from gs_const where constname=?",new String[]{ConstName});
		  if (c==null)
			  return Def;
		  if (c.getCount()==0) {
			  c.close();
			  return Def;
		  }else{
			  c.moveToNext();
			  String Result=c.getString(0);
			  c.close();
			  if (trim)
				  return Result.trim();
			  return Result;
		  }
	  }
  
  public static String GetTypeVisitName(int TipVisit) {
	   // Converts the numeric visit type to its short name through Doc.
	   return Doc.getShortName(TipVisit);
  }

  /**
   * Needs onCreate to have bound stateText. It refreshes the label and reads pVersion and pType
   * again, for example after check has rewritten the registration rows.
   */
  public static void UpdateProgrammState(Context Context) {
		stateText.setText(Main.getProgrammState(Context));
		Main.getProgrammVersion(Context);
  }
  
  /**
   * Passes true, which skips the reachability probe and posts directly.
   */
  public static int check(Context Context) {
	 return check(Context, true);
  }
  
  /**
   * Asks the server about this device's registration and copies the answer into the default
   * database. Besides meaning no internet, 1 is also the result when the first line is not one the
   * code recognises, and in that case gs_const is left untouched.
   */
  public static int check(Context Context, boolean show_no_internet){
      Integer Result=1;
      //0 - не зарегистрирована
      //9 - базовая версия
      //10 - расширенная версия
      //1 - нет интернета
    
	  if (!show_no_internet){
	  	if (!Connections.isHostReachable(getDefaultResourceUrl() + "/ex/check.php"))
	  			return Result;
	  }
      
      TelephonyManager manager = (TelephonyManager)Context.getSystemService(Context.TELEPHONY_SERVICE);
      
      // Posts ANDROID_ID under both the code and imei fields, together with the current pVersion.
      HttpPostRequest.MultipartFormData data = new HttpPostRequest.MultipartFormData()
														.add("code", getSerialNo(Context))
														.add("imei",getImei(Context))
														.add("ver",pVersion);
      String url = Main.getDefaultResourceUrl()+"/android_clients/";
      
      String st = HttpPostRequest.execute(url, data).getResponse();
      
      // Line endings are normalised: carriage returns become newlines and runs of newlines
      // collapse into one, so blank lines never shift field positions. For example
      // registered.ver.1, a blank line, X, A and B separated by CRLF become the four lines
      // registered.ver.1, X, A and B.
      st = st.replaceAll("\r", "\n");
      
      while (st.indexOf("\n\n") >= 0){
    	  st = st.replaceAll("\n\n", "\n");
      }
     
      String [] ss=st.split("\n");
      
      Log.d("main", "data = "+st);
      
      // registered and registered.ver.0 give 9, registered.ver.1 gives 10 and unregistered gives
      // 0.
      if (ss[0].equals("registered")||(ss[0].equals("registered.ver.0"))) Result=9; else
      if (ss[0].equals("registered.ver.1")) Result=10; else
      if (ss[0].equals("unregistered"))  Result=0;
      
      String GPSFrom = "";
      String GPSTo = "";
      
	  // The second line is stored in pNewVersion whatever the first line said.
	  if (ss.length>1)
		  pNewVersion=ss[1].trim();
      
      // The third and fourth lines are taken as GPSFrom and GPSTo only when the response has at
      // least four lines; otherwise both stay empty.
      if (ss.length>=4){
    	  GPSFrom = ss[2].trim();
    	  GPSTo = ss[3].trim();
      }
    
      // For any recognised answer the old state, state.ver, GPSFrom and GPSTo rows are deleted
      // first. So an unregistered answer (0) leaves no state row, and getProgrammState then
      // reports the unregistered text. The GPS rows are written again only when the server sent
      // non-empty values.
      if (Result!=1) {
   		SQLiteDatabase db = (new DbOpenHelper(Context, DbOpenHelper.getDefaultDbName())).getWritableDatabase();
   		db.execSQL("DELETE FROM gs_const WHERE constname='state'");
   		db.execSQL("DELETE FROM gs_const WHERE constname='state.ver'");
   		
   		//GPS
   		db.execSQL("DELETE FROM gs_const WHERE constname='GPSFrom'");
   		db.execSQL("DELETE FROM gs_const WHERE constname='GPSTo'");
   		
   		if (!GPSFrom.equals("")){
        	db.execSQL("INSERT INTO gs_const (constname,valuechar) VALUES ('GPSFrom',?)", new Object[]{GPSFrom});
        }
   		
   		if (!GPSTo.equals("")){
        	db.execSQL("INSERT INTO gs_const (constname,valuechar) VALUES ('GPSTo',?)", new Object[]{GPSTo});
        }
   		
   		// Both registered answers store this device's ANDROID_ID as the state row, which
   		// getProgrammState compares against. state.ver 0 or 1 then selects basic or extended mode
   		// through getProgrammVersion.
   		if (Result==9){
   			db.execSQL("INSERT INTO gs_const (constname,valuechar) VALUES ('state','"+getImei(Context)+"')");
   			db.execSQL("INSERT INTO gs_const (constname,valuechar) VALUES ('state.ver','0')");
   		}else
   			if (Result==10) {
   				db.execSQL("INSERT INTO gs_const (constname,valuechar) VALUES ('state','"+getImei(Context)+"')");
   	   			db.execSQL("INSERT INTO gs_const (constname,valuechar) VALUES ('state.ver','1')");
   			}
   			// Closes the connection opened for this branch. When the result is 1, no connection
   			// was opened.
   			db.close();
      }
      
      return Result;
      
  }

  /**
   * Shows a simple dialog with a single OK button that only dismisses it. It is used by the sync
   * guards on the new-document and goods buttons.
   */
  public void ShowMessage(String s) {
	  AlertDialog.Builder ad = new AlertDialog.Builder(this);
	    ad.setTitle("Сообщение");            // заголовок
	    ad.setMessage(s);         // сообщение
	    ad.setPositiveButton("OK", null);
	    ad.show();
	    
  }
  
  
  /**
   * Day.month.year followed by 24-hour time, built with a new formatter on each call in the
   * device's default time zone.
   */
  public static String getDateTime(){
	    SimpleDateFormat timeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	    Date date = new Date();
	    return timeFormat.format(date);
  }

	/**
	 * Year-first format whose text sorts in time order. AddInfoMessage uses it for info_date.
	 */
	public static String getDateTimeYMDHIS(){
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		return timeFormat.format(date);
	}
	

	/**
	 * Passes the tapped day to the target list as epoch milliseconds in the time extra.
	 */
	@Override
	public void onDateClick(Date date) {
		Intent intent = new Intent();
    	intent.setClass(Main.this, TfrmTargetList.class);
    	intent.putExtra("time", date.getTime());
    	startActivity(intent);
		
	}


}
