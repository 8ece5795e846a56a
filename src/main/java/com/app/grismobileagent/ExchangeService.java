/*
 * Runs a background loop that uploads task results marked for sending to a server chosen at run
 * time, once every five seconds. Each cycle opens the database, picks a host from settings, a
 * looked-up address or a fallback second server, and builds a text body of [section] headers and
 * key=value lines. It then posts the body as multipart form data. Rows move through need_send
 * values 1, 2 and 0, so after a successful post only the batch read in that cycle is marked done.
 */
package com.app.grismobileagent;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.app.grismobileagent.helpers.Connections;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ExchangeService extends Service {
	private static final String LOG_TAG = "dLog-ExchangeService";

	/**
	 * Loop flag read by the sender thread; onDestroy clears it, so the thread ends after its
	 * current sleep.
	 */
	private boolean mIsRun = false;
	private String mServerName;
	private boolean mIsSending = false;
	private DbOpenHelper dbOpenHelper = new DbOpenHelper(this);
	/**
	 * Non-null only during sendNext. getHost reads settings through it, so it must be opened
	 * before getRequestUrl is called.
	 */
	private SQLiteDatabase db = null;
	private final IBinder mBinder = new LocalBinder();
	
	public class LocalBinder extends Binder {
    	ExchangeService getService() {
            return ExchangeService.this;
        }
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(LOG_TAG, "onCreate");
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mIsRun = false;
		Log.d(LOG_TAG, "onDestroy");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d(LOG_TAG, "onStart");
		// Each start call spawns another sender thread; the synchronized block and mIsSending keep
		// their cycles from overlapping.
		startSendService();
	}

	private void startSendService() {
		mIsRun = true;
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				while (mIsRun) {
					synchronized (ExchangeService.this) {
						sendNext();
					}
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Log.d(LOG_TAG, "endThread");
			}
		});
		t.start();
	}
	
	/**
	 * Asks the server for this device's address by serial number and joins and trims all lines of
	 * the reply. Any failure returns an empty string.
	 */
	private String GetIp()
	{
		String ans = "";
		try {

		    URL url = new URL(Main.getDefaultResourceUrl() + "/ex/getip.php?code="+Main.getSerialNo(this));
		    BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
		    StringBuilder sb = new StringBuilder();
		    String inline;
		    while((inline = in.readLine()) != null)
		    {
		        sb.append(inline);
		    }
		    in.close();
		    ans = sb.toString();
		    ans = ans.trim();
		} catch (Exception ex) {
			
		}
		
		return (ans);
	}
	/**
	 * Sends a HEAD request and returns true only for a 200 status; other codes and exceptions give
	 * false.
	 */
	private static boolean checkInternetConnection(String url) {
		Boolean result = false;
	    int response_code = 0;
	    HttpURLConnection connection = null;
	    try{

	        connection = (HttpURLConnection) new URL(url).openConnection();
	        connection.setRequestMethod("HEAD");
	        response_code = connection.getResponseCode();
	        result = false;
	        if (response_code == HttpURLConnection.HTTP_OK) {
	            result = true;
	        }

	    } catch (Exception exception) {
	        exception.printStackTrace();
	    } finally {
	        if (connection != null) {
	            try {
	                connection.disconnect();
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	    }

		return result;
	}
	private String getHost() {
		String server1 = Main.GetConstStr("servername", db);
		String server2 = Main.GetConstStr("servername2", db);
		if (server1.equals("") && Main.pState.equals("") && !Main.GetConst("our_server").equals("1"))
			return "";
		if (!Main.pState.equals(""))
			server1 = "agent.vendor.example";
		if (Main.GetConst("our_server").equals("1")) { 
			server1 = GetIp();
		}
		// Addresses containing one of these private-range prefixes do not have to pass the general
		// internet check.
		if (server1.indexOf("192.168.") == -1 && server1.indexOf("172.") == -1
			&& server1.indexOf("10.") == -1) {
			if (!Connections.checkInternetConnection())
				return "";
		}
		if (!checkInternetConnection("http://" + server1)) {
			if (server2.equals("")) {
				if (Connections.checkInternetConnection())
					return "";
				else
					return "";
			}
			else {
				if (Connections.isHostReachable("http://" + server2)) {
					server1 = server2;
				} 
				else {
					if (Connections.checkInternetConnection())
						return "";
					else
						return "";
				}
			}
		}
		return server1;
	}
	
	/**
	 * Maps the chosen host to an endpoint. The fixed host and any pState value use request.php.
	 * The vendor host uses the sync script with the serial number, and any other host gets its own
	 * CGI path. An empty host gives an empty URL, which sendNext treats as a skipped cycle.
	 */
	private String getRequestUrl() {
		String serverUrl;

		serverUrl = "";
		String serialNo = Main.getSerialNo(getBaseContext());

			mServerName = getHost();	
			if (mServerName.equals("")) 
				 return "";
			if (Main.pState.equals("")) {
				if (mServerName.equals("agent.vendor.example")) {
					serverUrl = Main.getDefaultResourceUrl() + "/android_clients/request.php";
				}
				else if (mServerName.equals("vendor.example")){
					serverUrl = Main.getDefaultResourceUrl() + "/android_clients/exchange/index.php?a=sync&code="+serialNo;
				}
				else {
					serverUrl = "http://" + mServerName + "/cgi-bin/Proj_PocketWeb.exe";
				}
			}
			else
				serverUrl = Main.getDefaultResourceUrl() + "/android_clients/request.php";
		return serverUrl;
	}

	private void sendNext() {
		Log.d(LOG_TAG, "sendNext serviceId = " + this.toString());
		if (mIsSending) {
			return;
		}
		mIsSending = true;
		Cursor cursor = null;
		try {
			db = dbOpenHelper.getWritableDatabase();
			
			String serverUrl = getRequestUrl();
			if (serverUrl.equals("")) {
				mIsSending = false;
				return;
			}
		
			// Moves queued rows (need_send 1) into this batch (2). Rows queued after this line
			// keep 1 and go in the next cycle.
			db.execSQL("UPDATE task_result SET need_send = 2 WHERE isdel <> 1 AND need_send = 1");
			
			cursor = db.rawQuery("SELECT id FROM task_result WHERE isdel <> 1 AND need_send = 2", null);
			
			if (cursor != null && cursor.getCount() > 0) {
				// The body is the header sections, then one block per task ending in doc_end=true,
				// then task_end=true.
				String data = getRequestString();
				while (cursor.moveToNext()) {
					Task task = Task.getTask(cursor.getLong(0), db);
					data += getRequestString(task);
				}
				data += "task_end=true\n";
				
				if (sendData(serverUrl, data)) {
					// On success, rows in state -2, 1 or -1 are also flagged issend, then every
					// batch row goes back to need_send 0. On failure the rows stay at 2, and the
					// next cycle selects them again.
					db.execSQL("UPDATE task_result SET need_send = 0, issend = 1 WHERE isdel <> 1 AND (`state` = -2 OR `state` = 1 OR `state` = -1 ) AND need_send = 2");
					db.execSQL("UPDATE task_result SET need_send = 0 WHERE isdel <> 1 AND need_send = 2");
				}
			}
		} catch (Exception ex) {
			// errors are ignored; the next cycle tries again
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		db = null;
		mIsSending = false;
	}

	private boolean sendData(String serverUrl, String data) {
		HttpPostRequest.MultipartFormData params = new HttpPostRequest.MultipartFormData();
		// Encodes the body as Windows-1251. Any 200 reply counts as delivered, whatever its
		// content.
		params.setCharset("WINDOWS-1251").add("data", data);
		HttpPostRequest response = HttpPostRequest.execute(serverUrl, params);
		if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
			if (response.getResponse() != null) {
				Log.d(LOG_TAG, response.getResponse());
			}
			return true;
		}
		return false;
	}

	/**
	 * Builds the fixed header: device identity in [sys_const], then one section per data type.
	 * Only [task] and the client movement flag are TRUE.
	 */
	private String getRequestString() {
		String serialNo = Main.getSerialNo(getApplicationContext());
		if (Main.pVersion.equals("0.9.0.24")) {
			Main.getProgrammVersion(this);
		}
		String data = "[sys_const]\ndbid=" + Main.dbId + "\n";
		data +=  "version=" + Main.pVersion + "\n";
		data +=  "code=" + serialNo + "\n";
		String sIMEI = Main.getImei(getApplicationContext());
		data +=  "imei=" + sIMEI + "\n";
		data += "[tovar]\n";
		data += "IsSync=FALSE\n";
		data += "[klient]\n";
		data += "IsSync=FALSE\n";
		data += "IsSyncKlientTovar=FALSE\n";
		data += "IsSyncDvijenie=TRUE\n";
		data += "TypeSyncKlient=1\n";
		data += "TypeSyncId=" + Main.AgentId.toString() + "\n";
		data += "[grouptovar]\n";
		data += "IsSync=FALSE\n";
		data += "[agent]\n";
		data += "IsSync=FALSE\n";
		data += "[groupklient]\n";
		data += "IsSync=FALSE\n";
		data += "[zayavka]\n";
		data += "IsSync=FALSE\n";
		data += "[ostatki]\n";
		data += "IsSync=FALSE\n";
		data += "[anketa]\n";
		data += "IsSync=FALSE\n";
		data += "[vozvrat]\n";
		data += "IsSync=FALSE\n";
		data += "[prihorder]\n";
		data += "IsSync=FALSE\n";
		data += "[task]\n";
		data += "IsSync=TRUE\n";
		return data;
	}
	
	/**
	 * Serializes one task as key=value lines; a null task adds nothing. Checkbox, radio and select
	 * params emit one telo line per selected value, so two ticked boxes give two lines. Other
	 * params emit a single telo line with their value.
	 */
	public static String getRequestString(Task task) {
		if (task == null) {
			return "";
		}
		
		String data = "countid=" + task.getId() + "\n";
		data += "ndoc=" + task.getTaskId() + "\n";
		data += "doc_kklient=" + task.getClientCode() + "\n";
		data += "doc_date=" + task.getDocDate() + "\n";
		data += "doc_savedate=" + task.getDocDate() + "\n";
		data += "date_start=" + task.getDateStart() + "\n";
		data += "date_finish=" + task.getDateFinish() + "\n";
		data += "doc_prim=" + task.getComment() + "\n";
		data += "vid_oplat=" + task.getState() + "\n";
		
		for (Task.TaskParam p : task.getTaskParams()) {
			String tp = p.getType();
			if (tp.equals("checkbox") 
					|| tp.equals("radio") 
					|| tp.equals("select")) {
				for (Task.TaskParamValue v : p.getTaskParamValues()) {
					if (v.isSelected()) {
						data += "telo=" + p.getKey() + ";";
						data += v.getValue() + "\n";
					}
				}
			}
			else {
				data += "telo=" + p.getKey() + ";";
				data += p.getValue() + "\n";
			}
		}
		data += "doc_end=true\n";
		return data;
	}
}
