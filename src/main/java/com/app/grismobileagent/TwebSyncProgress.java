/*
 * Runs one synchronisation round with a remote server on a background thread and shows its
 * progress. SyncThread, started in onCreate, picks and probes the server, uploads stored
 * coordinates, builds an INI-like request body from local documents and tasks, posts it and saves
 * the reply to a private file. It then replays the SQL in that file and either purges or restores
 * the rows it marked as old. The worker reaches the UI only through two Handlers: mHandlerPBar
 * sets bar values, and handler shows stage text and, for arg1 0, the result dialog chosen by
 * resultCheck. Static fields such as db, servername, RequestUrl and RequestString carry state
 * between the steps.
 */
package com.app.grismobileagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.grismobileagent.helpers.Connections;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One instance holds a whole round: the fields below are written by the worker thread and read by
 * the handlers on the main thread.
 */
public class TwebSyncProgress extends Activity
{

	/**
	 * Date of the last info_table2 row PrepareCoords put into the upload; SyncCoords deletes rows
	 * up to it once the server answers OK. It stays null when no row was appended, which skips
	 * that delete.
	 */
	private String lastInfoDate;
	/**
	 * Date of the last coords row PrepareCoords put into the upload, used the same way as
	 * lastInfoDate for the coords table.
	 */
	private String lastCoordsDate;
	/**
	 * Opened in onCreate and opened again by SyncSetData; PrepareCoords, PrepareDocs, the body
	 * builders and prepareTasks all query through it.
	 */
	public static SQLiteDatabase db;
	/**
	 * Host used for the reachability check and, in PrepareRequest, for the URL. The worker
	 * overwrites it with the GetIp reply when constant our_server is "1", and with alt_servername
	 * when only the alternative host answers.
	 */
	public static String servername="";
	/**
	 * Fallback host; an empty value means none is set, and a failed primary check then ends the
	 * round with 101 or 102.
	 */
	public static String alt_servername="";
	/**
	 * Endpoint chosen by PrepareRequest and posted to by SyncGetData.
	 */
	public static String RequestUrl="";
	/**
	 * Request body built by PrepareRequest and sent as the data form field.
	 */
	public static String RequestString="";
	/**
	 * Private app file that carries the server reply from request() to SyncSetData; request()
	 * deletes it before writing and SyncSetData deletes it after reading.
	 */
	public static String FILENAME = "response.txt";
	// Массовые обновления надо обновлять в отдельном потоке
	private Thread SyncThread;
	/**
	 * Outcome code read by the final handler message: 0 success, 1 no internet, 101 or 102 server
	 * unreachable, 2 or 3 from SyncSetData, otherwise the HTTP status SyncGetData returned.
	 */
	public Integer resultCheck;
	public static TextView ptext;
	public static TextView pinfo;
	public static ProgressBar pbar;
	private DbOpenHelper dbOpenHelper;
	public Integer progressInt = 0;
	/**
	 * Character length of the saved reply, set in request(); the worker calls progress(max) to
	 * fill the bar after the download and after processing.
	 */
	public Integer max = 0;
	/**
	 * Message of the last SQLException during replay; only while it stays empty does SyncSetData
	 * purge old rows and return 0.
	 */
	public String  LastError = "";
	public String LastSql;
	/**
	 * True while the round can still be abandoned with the back button; the worker sets it false
	 * right before the download, after which onBackPressed refuses.
	 */
	public Boolean CanStop = true;
	
	/**
	 * Static message slot the worker refills with obtainMessage before each send to handler.
	 */
	public static Message msg;

	/**
	 * Values for Message.what understood by mHandlerPBar; arg1 carries max or progress, and arg2
	 * carries progress for SET_PROGRESS_AND_MAX.
	 */
	private static final int SET_MAX = 1;
	private static final int SET_PROGRESS = 2;
	private static final int SET_PROGRESS_AND_MAX = 3;
	
	
	/**
	 * Created as a field of the activity, so it is bound to the main thread's looper and may touch
	 * pbar. Every message clears isUpdating, which lets the next throttled progress call through.
	 */
	private Handler mHandlerPBar = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == SET_MAX) {
				// Resetting to zero before the new maximum makes each phase, such as the
				// coordinate and info passes, start from an empty bar.
				pbar.setProgress(0);
				pbar.setMax(msg.arg1);
				
			} else {
				if (msg.what == SET_PROGRESS_AND_MAX){
					Log.d("GMA-sync2", "max = "+msg.arg1+", progress = "+msg.arg2);
					pbar.setMax(msg.arg1);
					pbar.setProgress(msg.arg2);
				} else if (msg.what == SET_PROGRESS){
					pbar.setProgress(msg.arg1);
				}				
			}
			isUpdating = false;
		}		
	};
	
	
	private static boolean checkInternetConnection(String urlString) {
	    HttpURLConnection urlc = null;
	    boolean result = false;
	    try {      
	        URL url = new URL(urlString);
	        urlc = (HttpURLConnection) url.openConnection();
	        urlc.setRequestMethod("HEAD");
	        int responseCode = urlc.getResponseCode();
	        
	        if(responseCode == HttpURLConnection.HTTP_OK){
	            result = true;
	        }
	        
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        if(urlc != null){
	            try {
	                urlc.disconnect();
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	    }

	    return result;
	}

	// обновляем информацию на экране

	private Handler handler = new Handler() {
		
		// Runs on the main thread and dispatches on arg1, not what: 0 ends the round with a
		// dialog, 1 to 3 set the stage text, and 99 copies the bar's position into pinfo.
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.arg1) {
			case 0:
				// Refreshes the main screen state before any dialog, whatever the outcome.
				Main.UpdateProgrammState(TwebSyncProgress.this);
				
				// Each failure dialog passes true, so pressing OK closes this screen. Codes 400 to
				// 499 are reported as unavailable and 500 and above as a server error; a 503
				// reply, for example, shows the second text with its code.
				if(resultCheck==1){
					// нет соединения с интернет
					ShowMessage("Ошибка. \nПроверьте наличие интернет на устройстве.", true);
				} else if (resultCheck==101){
					// основной сервер недоступен, есть интернет
					ShowMessage("Ошибка. \n1. Неверно указан сервер синхронизации\n2. Сервер синхронизации недоступен", true);
				} else if (resultCheck==102){
					// основной сервер недоступен, нет интернет
					ShowMessage("Ошибка. \n1.Отсутствует подключение к интернет\n2. Неверно указан сервер синхронизации\n3. Сервер синхронизации недоступен", true);
				} else if (resultCheck==2){
					ShowMessage("Ошибка при открытии файла с данными!", true);
				} else if (resultCheck==3){
					ShowMessage("Ошибка:\n"+LastError, true);
				} else if (resultCheck==4) {
					ShowMessage("Основной сервер синхронизации недоступен. Вы можете указать альтернативный сервер синхронизации в настройках программы", true);
				} else if (resultCheck==5) {
					ShowMessage("Сервер синхронизации не доступен!", true);
				} else if (resultCheck>=400 && resultCheck<500) {
					ShowMessage("Сервер синхронизации не доступен.\nКод ошибки: " + resultCheck, true);
				} else if (resultCheck>=500) {
					ShowMessage("Ошибка на сервере синхронизации.\nКод ошибки: " + resultCheck, true);
				} else if (resultCheck == 0) {
					// все выполнено успешно
					ShowMessage("Синхронизация успешно выполнена!", true);
					// Lists the checked sections for the info log: with clients and visits checked
					// it becomes "Клиенты,Визиты", with only clients "Клиенты,".
					String mes_str = "";
					// формируем сообщение
					if (TwebSync.cClient.isChecked()){
						mes_str = mes_str + "Клиенты,";
					}
					if (TwebSync.cTovar.isChecked()){
						mes_str = mes_str +  "Товар,";
					}
					if (TwebSync.cVisit.isChecked()){
						mes_str =mes_str +  "Визиты";
					}
					// Records the finished round in the main screen's info messages with a sync|
					// prefix.
					Main.AddInfoMessage("sync|" + mes_str);
				}
				break;
			case 1:
				ptext.setText("Подготовка к синхронизации...");
				break;
			case 2:
				ptext.setText("Получение данных с сервера...");
				break;
			case 3:
				ptext.setText("Обработка данных...");
				break;
			case 99:
				// Both handlers use the main looper, so this runs after any bar update posted just
				// before it and shows text such as "350 / 1000".
				pinfo.setText(String.valueOf(pbar.getProgress()) + " / " + String.valueOf(pbar.getMax()));
				break;						
			}
		}
	};
	/**
	 * Throttle flag: set when a progress message is queued and cleared by mHandlerPBar once it is
	 * handled, so updates arriving in between are dropped.
	 */
	private boolean isUpdating = false;
	/**
	 * Lock that makes the test of isUpdating and its setting a single step.
	 */
	private Object mSynchronized = new Object();

	/**
	 * Queues max and position for the bar plus a 99 message for the text. While an earlier update
	 * is pending, any position below max is dropped, but a position at or above max always goes
	 * through and is clamped: max 1000 with position 1200 posts 1000 / 1000.
	 */
	private void progress(int progress, int max) {
		synchronized (mSynchronized) {
			if (progress < max && isUpdating) {
				return;
			}
			isUpdating = true;
			if(progress > max) progress = max;
			Message msg = new Message();
			msg.what = SET_PROGRESS_AND_MAX;
			msg.arg1 = max;
			msg.arg2 = progress;
			mHandlerPBar.sendMessage(msg);
			TwebSyncProgress.msg = handler.obtainMessage();
			TwebSyncProgress.msg.arg1 = 99;
			handler.sendMessage(TwebSyncProgress.msg);
		}
	}	

	/**
	 * Same throttle, measured against the bar's current maximum, without clamping and without
	 * refreshing the text; callers that want the text send 99 themselves.
	 */
	private void progress(int progress) {
		synchronized (mSynchronized) {
			if (progress < pbar.getMax() && isUpdating) {
				return;
			}
			isUpdating = true;
			Message msg = new Message();
			msg.what = SET_PROGRESS;
			msg.arg1 = progress;
			mHandlerPBar.sendMessage(msg);
		}
	}	
	
	/**
	 * Never throttled, so a new maximum always reaches the bar.
	 */
	private void setMax(int _max) {
		synchronized (mSynchronized) {
			Message msg = new Message();
			msg.what = SET_MAX;
			msg.arg1 = _max;
			mHandlerPBar.sendMessage(msg);
		}
	}

	/**
	 * Opens the database and binds the views before the thread starts, because the thread uses db,
	 * pbar, ptext and pinfo from its first steps.
	 */
	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.websyncprogress);
		
		dbOpenHelper = new DbOpenHelper(TwebSyncProgress.this);
		db = dbOpenHelper.getWritableDatabase();
		
		pbar = (ProgressBar) findViewById(R.id.progressBar1);
		ptext = (TextView) findViewById(R.id.progressText);
		pinfo = (TextView) findViewById(R.id.infoText);
		
		// Worker body: each early failure stores its code in resultCheck and sends message 0
		// before returning, so the result dialog is the only exit signal.
		SyncThread = new Thread(new Runnable() {
            public void run() {
            	CanStop = true;

				// узнаем сервер
				if(Main.GetConst("our_server").equals("1")) servername=GetIp();
            	
			    // Names containing 192.168., 172. or 10. count as local and skip the general
			    // internet check; any other name needs the internet first, or the round ends with
			    // code 1.
			    if(servername.indexOf("192.168.")==-1 && servername.indexOf("172.")==-1 && servername.indexOf("10.")==-1){
					// если соединение локальное - внешний интернет не проверяем
					if(!Connections.checkInternetConnection()){
						// интернета нет
						resultCheck = 1;
						// An empty message has arg1 0, so it reaches the result branch with the
						// code just stored.
						handler.sendEmptyMessage(0);
						return;
					}
			    }

			    // проверяем достуность основного сервера
				if(!checkInternetConnection("http://" + servername)) {
					// сервер не доступен
					if (alt_servername.equals("")) {
						// альтернативный сервер не задан
						if (Connections.checkInternetConnection()) {
							// есть интернет - признак ошибки в настройках
							resultCheck = 101;
							// With no alternative host, a working general connection points to a
							// wrong or unreachable server (101), while no connection gives 102.
							handler.sendEmptyMessage(0);
							return;
						} else {
							// нет интернета
							resultCheck = 102;
							handler.sendEmptyMessage(0);
							return;
						}
					} else {
						// альтернативный указан - проверяем его
						if (!checkInternetConnection("http://" + alt_servername)) {
							// альтернативный недоступен
							if (Connections.checkInternetConnection()) {
								// есть интернет - признак ошибки в настройках
								resultCheck = 101;
								// The alternative host failed too; the same general check picks
								// 101 or 102.
								handler.sendEmptyMessage(0);
								return;
							} else {
								// нет интернета
								resultCheck = 102;
								handler.sendEmptyMessage(0);
								return;
							}
						}
						else {
							// присваиваем главной переменной альтернативный
							servername = alt_servername;
						}
					}
				}
				
				// Starts the bar at zero; the call is skipped if a bar update is still pending.
				progress(0);

            	// default state 
            	msg = handler.obtainMessage();
            	msg.arg1 = 1;
            	handler.sendMessage(msg);
                
            	// prepare coords info
            	SyncCoords();
            	
            	// prepare 
            	PrepareRequest();
                        
            	// get & set
            	msg = handler.obtainMessage();
            	// Coordinates were uploaded and the body built before this point; stage 2 marks
            	// the download.
            	msg.arg1 = 2;
            	handler.sendMessage(msg);

            	progress(0);
            	
            	// From here the round writes server data locally, so the back button no longer
            	// offers to stop it.
            	CanStop = false;

				// получаем данные с сервера синхронизации
            	resultCheck = SyncGetData();

            	// Fills the bar: request() set max from the reply length, and a position equal to
            	// max passes the throttle. After an HTTP failure request() did not run, and max is
            	// still 0.
            	progress(max);
            	
            	// обрабатываем данные
            	if(resultCheck==0){
            		// Replay runs only after a 200 reply; otherwise resultCheck keeps the HTTP
            		// code for the dialog.
            		msg = handler.obtainMessage();
            		msg.arg1 = 3;
            		handler.sendMessage(msg);

            		// Returns 0, 2 or 3, which replaces the download result.
            		resultCheck = SyncSetData();
                	progress(max);
            	}                                     
            	
            	// finish
            	handler.sendEmptyMessage(0);
            }

			// Asks the default resource for this device's server by serial number and returns the
			// whole body trimmed, with lines joined without separators; any exception gives an
			// empty string.
			private String GetIp() {
				String returnvalue = "";
				try {
					URL url = new URL(Main.getDefaultResourceUrl() + "/ex/getip.php?code=" + Main.getSerialNo(TwebSyncProgress.this));
					BufferedReader rd = new BufferedReader(new InputStreamReader(
							url.openStream()));
					String line;
					StringBuilder response = new StringBuilder();
					while ((line = rd.readLine()) != null) {
						response.append(line);
					}
					rd.close();
					returnvalue = response.toString().trim();
				} catch (Exception e) {
				}
				return returnvalue;
			}
        });
		
		// The thread is not joined; the activity stays responsive and learns the result through
		// handler.
		SyncThread.start();
	}

	// Формирование строки запроса к серверу
	public void PrepareRequest(){
		// сколько раз была синхронизация
		Integer countSync = Integer.valueOf(Main.GetConst("countSync"));
		// Counts rounds in constant countSync, which must hold an integer. A stored "10" becomes
		// 11, which exceeds 10, so Main.check runs and the counter restarts at "0"; smaller values
		// are only saved.
		countSync = countSync + 1;
		Main.SetConst("countSync", String.valueOf(countSync));
		if(countSync>10){
			Main.check(this);
			Main.SetConst("countSync", "0");
		}
		// dbid, version & serial
		String code = Main.getSerialNo(getBaseContext());
		// With an empty pState the URL depends on the server name: the two host names tested here
		// use endpoints under the default resource URL, and any other host gets the cgi-bin path
		// on that host. A non-empty pState always uses request.php.
		if (Main.pState.equals("")){
			if (servername.equals("sync.vendor.example")) {
				RequestUrl = Main.getDefaultResourceUrl() + "/android_clients/request.php";
			} else if (servername.equals("vendor.example")) {
				RequestUrl = Main.getDefaultResourceUrl() + "/android_clients/exchange/index.php?a=sync&code=" + code;
			} else {
				RequestUrl = "http://"+servername+"/cgi-bin/Proj_PocketWeb.exe";								
			}
		} 
		else {
			RequestUrl = Main.getDefaultResourceUrl() + "/android_clients/request.php";			
		}
		// The body is a series of [section] headers, each followed by key=value lines ending in a
		// newline, in this fixed order.
		RequestString = "[sys_const]\n";
		RequestString = RequestString + "dbid=" + Main.dbId + "\n";
		RequestString = RequestString + "version=" + Main.pVersion + "\n";
		RequestString = RequestString + "code=" + code + "\n";
		RequestString = RequestString + "imei=" + Main.getImei(getBaseContext()) + "\n";
		
		// [tovar]
		RequestString = RequestString + "[tovar]\n";
		if (TwebSync.cTovar.isChecked()){
			RequestString = RequestString + "IsSync=TRUE\n";		
		} else {
			RequestString = RequestString + "IsSync=FALSE\n";			
		}

		// [klient]
		RequestString = RequestString + "[klient]\n";
		if (TwebSync.cClient.isChecked()){
			RequestString = RequestString + "IsSync=TRUE\n";		
		} else {
			RequestString = RequestString + "IsSync=FALSE\n";								
		}
		// Fixed client options; TypeSyncId carries the agent id.
		RequestString = RequestString + "IsSyncKlientTovar=FALSE\n";		
		RequestString = RequestString + "IsSyncDvijenie=TRUE\n";		
		RequestString = RequestString + "TypeSyncKlient=1\n";		
		RequestString = RequestString + "TypeSyncId="+Main.AgentId.toString()+"\n";
		
		// [grouptovar]
		RequestString = RequestString + "[grouptovar]\n";
		if (TwebSync.cTovar.isChecked()){
			RequestString = RequestString + "IsSync=TRUE\n";		
		} else {
			RequestString = RequestString + "IsSync=FALSE\n";										
		}

		// [agent]
		RequestString = RequestString + "[agent]\n";
		// Agents are always requested, group clients never.
		RequestString = RequestString + "IsSync=TRUE\n";		

		// [groupklient]
		RequestString = RequestString + "[groupklient]\n";
		RequestString = RequestString + "IsSync=FALSE\n";
		
		// zayavka (посещение)
		if ( (TwebSync.cVisit.isChecked()) ) {
			// Each document section holds IsSync, then the unsent documents of one type from
			// PrepareDocs, then a <section>_end=true line that closes the list.
			RequestString = RequestString + "[zayavka]\n";
			RequestString = RequestString + "IsSync=TRUE\n";
			RequestString = RequestString + PrepareDocs("94");
			RequestString = RequestString + "zayavka_end=true\n";
			
			// checkin
			RequestString = RequestString + "[checkin]\n";
			RequestString = RequestString + "IsSync=TRUE\n";
			RequestString = RequestString + PrepareDocs("44");
			RequestString = RequestString + "checkin_end=true\n";

			// ostatki
			RequestString = RequestString + "[ostatki]\n";
			RequestString = RequestString + "IsSync=TRUE\n";
			RequestString = RequestString + PrepareDocs("99");
			RequestString = RequestString + "ostatki_end=true\n";

			// anketa
			RequestString = RequestString + "[anketa]\n";
			RequestString = RequestString + "IsSync=TRUE\n";
			RequestString = RequestString + PrepareDocs("100");
			RequestString = RequestString + "anketa_end=true\n";
					
		} else {
			// With visits off, three sections are sent as disabled, and the checkin section is
			// left out of the body altogether.
			RequestString = RequestString + "[zayavka]\n";
			RequestString = RequestString + "IsSync=FALSE\n";			
			RequestString = RequestString + "[ostatki]\n";
			RequestString = RequestString + "IsSync=FALSE\n";			
			RequestString = RequestString + "[anketa]\n";
			RequestString = RequestString + "IsSync=FALSE\n";			
		}

		// vozvrat
		if ( (TwebSync.cVozvrat.isChecked()) ) {
			// Return and order documents follow the same pattern, each driven by its own checkbox.
			RequestString = RequestString + "[vozvrat]\n";
			RequestString = RequestString + "IsSync=TRUE\n";
			RequestString = RequestString + PrepareDocs("12");
			RequestString = RequestString + "vozvrat_end=true\n";
		} else {
			RequestString = RequestString + "[vozvrat]\n";
			RequestString = RequestString + "IsSync=FALSE\n";
		}

		// order
		if ( (TwebSync.cOrder.isChecked()) ) {
			RequestString = RequestString + "[prihorder]\n";
			RequestString = RequestString + "IsSync=TRUE\n";
			RequestString = RequestString + PrepareDocs("7");
			RequestString = RequestString + "prihorder_end=true\n";
		} else {
			RequestString = RequestString + "[prihorder]\n";
			RequestString = RequestString + "IsSync=FALSE\n";
		}
		
		// задачи
		if ((TwebSync.cTask.isChecked())) {
			// Tasks use prepareTasks, which also marks the rows it sends.
			RequestString = RequestString + "[task]\n";
			RequestString = RequestString + "IsSync=TRUE\n";
			RequestString = RequestString + prepareTasks();
			RequestString = RequestString + "task_end=true\n";
		} else {
			RequestString = RequestString + "[task]\n";
			RequestString = RequestString + "IsSync=FALSE\n";
		}
	}
	
	/**
	 * Marks every live task result with a nonzero state as pending (need_send 2), then serialises
	 * each pending row through Task.getTask and ExchangeService.getRequestString. Rows stay at 2
	 * until a successful replay in SyncSetData resets them, so a failed round sends them again
	 * next time. An empty table yields an empty string.
	 */
	private String prepareTasks() {
		String temp = "";
		// глобально помечаем на отправку всё, статус которого не 0
		db.execSQL("UPDATE task_result SET need_send = 2 WHERE isdel <> 1 AND (`state` <> 0)");
		Cursor c = db.rawQuery("SELECT id FROM task_result WHERE isdel <> 1 AND need_send = 2", null);
		if (c != null && c.getCount() > 0) {
			while (c.moveToNext()) {
				Task t = Task.getTask(c.getLong(0), db);
				temp += ExchangeService.getRequestString(t);
			}
		}
		if (c != null) c.close();
		
		return temp;
	}

	/**
	 * Uploads the pending coordinates and info points in one form post; an empty payload returns
	 * without a request. Only a reply containing OK deletes the sent rows, using the last dates
	 * PrepareCoords recorded; any other reply leaves them for the next round.
	 */
	public void SyncCoords(){
		String result = PrepareCoords();
		if(result.trim().equals("")) return;

		HttpPostRequest.MultipartFormData multipartData = new HttpPostRequest.MultipartFormData();
		// The form carries the device serial as code and all lines as coords.
		multipartData.add("code", Main.getSerialNo(this)).add("coords", result);

		// Если не отправилось, то по тихому...
		if (HttpPostRequest
				.execute(
						Main.getDefaultResourceUrl() + "/android_clients/coords.php",
						multipartData).getResponse().trim()
				.indexOf("OK") >= 0) {
			// Rows were uploaded in date order, so deleting up to the last sent date removes the
			// uploaded rows and any others dated no later; the info delete keeps the same
			// non-empty coordinate filter as the select.
			if (lastCoordsDate != null)
				db.execSQL("DELETE FROM coords  WHERE coords_date<='"+lastCoordsDate+"'");
			if (lastInfoDate != null)
				db.execSQL("DELETE FROM info_table2  WHERE info_date<='"+lastInfoDate+"' AND lat<>'' AND lon<>''");
		}
	}
	
	/**
	 * Sends a single info point outside a round, in the same "i;date;lat;lng;info" line format
	 * that PrepareCoords uses. Unlike SyncCoords it needs the trimmed reply to be exactly OK; any
	 * exception is logged and gives false.
	 */
	public static boolean SendCoordsImmediately(String lat_, String lng_, String date_, String info_, String code){
		String result = "i;" + date_ + ";" + lat_ + ";" + lng_ + ";"
				+ info_ + "\n";

		try
        {
			HttpPostRequest.MultipartFormData multipartData = new HttpPostRequest.MultipartFormData();
			multipartData.add("code", code).add("coords", result);
	
			if (HttpPostRequest.execute(
					Main.getDefaultResourceUrl() + "/android_clients/coords.php",
					multipartData).getResponse().trim().equals("OK")) {
				return true;
			} else {
				return false;
			}
			
        } catch(Exception exception ) {
            MyLog.add("SendCoordsImmediately error: "+(exception.getMessage()==null?"unknown":exception.getMessage()));
            exception.printStackTrace();
			return false;
        }
	}
	
	/**
	 * Builds the upload text: up to 20000 coordinate rows, then up to 2000 info rows that have
	 * coordinates, both oldest first, one line per row. Rows with a null column are left out but
	 * still move the bar. Records the date of the last appended row of each kind for SyncCoords.
	 */
	public String PrepareCoords(){
		SQLiteDatabase db_local = TwebSyncProgress.db;
		StringBuilder stringBuilder = new StringBuilder();
		Cursor c = db_local.rawQuery("select countid,coords_date,lat,lon,speed from coords ORDER BY coords_date ASC LIMIT 20000", null);
    	// progress + число записей
		if (c.getCount()>0){
        	// The bar tracks the rows of the coordinate pass.
        	setMax(c.getCount());

        	while (c.moveToNext()){
            	// post coords
        		progress(c.getPosition());
            	msg = handler.obtainMessage();
            	msg.arg1 = 99;
            	handler.sendMessage(msg);
        		if(c.getString(1)==null || c.getString(2)==null || c.getString(3)==null || c.getString(4)==null) continue;
        		String coordsDate = c.getString(1);
        		String lat = c.getString(2);
        		String lon = c.getString(3);
        		// Speed is multiplied by 3.6 and printed with three decimals in the default
        		// locale, so 2.5 becomes 9.000.
        		Double dspeed = c.getFloat(4) * 3.6;
        		String speed = String.format("%.3f", dspeed);
        		// Coordinate line format: date;lat;lon;speed.
        		String line_from_db = coordsDate+";"+lat+";"+lon+";"+speed+"\n";
        		stringBuilder.append(line_from_db);
        		// Ascending order makes this the newest date sent so far.
        		lastCoordsDate = coordsDate;
        		if(c.isLast()) break;
        	}
    	}
		// Info lines start with i; and carry the text in place of a speed.
		Cursor c2 = db_local.rawQuery("select info_date,lat,lon,info_text from info_table2 WHERE lat<>'' AND lon<>'' ORDER BY info_date ASC LIMIT 2000", null);
		if (c2.getCount()>0){
			MyLog.add("Sent info, count: "+c2.getCount());
        	// The bar restarts for the info pass.
        	setMax(c2.getCount());
        	while (c2.moveToNext()){
            	// post info
        		progress(c2.getPosition());
            	msg = handler.obtainMessage();
            	msg.arg1 = 99;
            	handler.sendMessage(msg);
        		if(c2.getString(0)==null || c2.getString(1)==null || c2.getString(2)==null || c2.getString(3)==null ) continue;
        		stringBuilder.append("i;" + c2.getString(0) + ";" + c2.getString(1) + ";" + c2.getString(2) + ";" + c2.getString(3) + "\n");
        		lastInfoDate = c2.getString(0);
        		if(c2.isLast()) break;
        	}
		}
		else {
			// With no info to send, only the total row count is logged.
			Cursor c3 = db_local.rawQuery("select COUNT(info_date) as total from info_table2 ", null);
			if (c3.getCount()>0) {
				c3.moveToFirst();
				MyLog.add("No info for send. Total: "+c3.getString(0));
			}
			else {
				MyLog.add("Info table error");
			}
		}
		return stringBuilder.toString();
	}
	
    /**
     * Shows the text with a single cancel button that only dismisses the dialog.
     */
    private void ErrorDialog(String ex) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Ошибочка...");
		builder.setMessage(ex);
		
		builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
	
		builder.show();		
	}

	/**
	 * Serialises every document in nshap of type tip that is neither sent nor deleted, or returns
	 * an empty string when there is none. Each document becomes header lines, then its body lines,
	 * then doc_end=true. Nothing is marked sent here; SyncSetData does that after a successful
	 * replay.
	 */
	public String PrepareDocs(String tip){
		String DocsString = "";
		// strftime reformats doc_date as day.month.year separated by dots before it is sent.
		Cursor c = db.rawQuery("select countid,strftime('%d.%m.%Y',doc_date) as doc_date,date_added,doc_prim,doc_kklient,summa_nal,doc_vidop,doc_isnalog,doc_klient_dark,marsh,ndoc,morefield,morefieldfill,morefield2,doc_typecena,Doc_SaveDate,sklad , `lat`, `lng` , gps_state, gps_permissions  from nshap where doc_sended=0 and doc_del=0 and doc_tipdoc="+tip, null);
		//строка документа
		if (c.getCount()==0){
			// документов нет
			return "";
		} else {
			String telo="";
	    	// The cursor starts before the first row and each pass moves one row; the loop ends
	    	// once the row just handled is the last, so two documents give passes at positions 0
	    	// and 1.
	    	do {
	        	c.moveToNext();
	    		// Type "100" sends questionnaire answers as its body; every other type sends item
	    		// rows.
	    		if (tip.equals("100")){
	    			telo = PrepareAnketaTelo(c.getString(0).toString());						
	    		} else {
	    			// получаем тело для документа (ПОСЕЩЕНИЯ)
	        		telo = PrepareDocTelo(c.getString(0).toString());
	        		
	        		// Постоянные остатки
	        		if (tip.equals("94")){
	        			// получаем ID для таблиц остатков и анкет
	        			Cursor c2 = db.rawQuery("select countid_ost,countid_anketa from nshap where countid="+c.getString(0).toString(), null);
	        			//строка документа
	        			if (c2.getCount()!=0) {
	        				// For type "94" the item body is followed by telo_ost and telo_ank
	        				// lines, taken from the rows whose ids nshap keeps in countid_ost and
	        				// countid_anketa.
	        				c2.moveToNext();
	        				// Постоянные остатки by countid_ost
	        				telo = telo + PrepareDocTeloOst(c2.getString(c2.getColumnIndex("countid_ost")).toString());
	        				// Постоянные анкеты
	        				telo = telo + PrepareAnketaTeloDop(c2.getString(c2.getColumnIndex("countid_anketa")).toString());
	        			}
	        		}
        		}
        		
        		// шапка документа
        		// ID
        		DocsString = DocsString + "countid=" + c.getString(c.getColumnIndex("countid")).toString() + "\n" ;

        		// Null columns are never sent as "null": some fall back to an empty value and
        		// others to 0, as each branch below shows.
        		if(c.getString(c.getColumnIndex("date_added"))== null){
        			DocsString = DocsString + "date_added=" + "\n" ;
        		} else {
            		// date
            		DocsString = DocsString + "date_added=" + c.getString(c.getColumnIndex("date_added")) + "\n" ;
        		}
        		
        		// doc_date
        		DocsString = DocsString + "doc_date=" + c.getString(c.getColumnIndex("doc_date")).toString() + "\n" ;

        		if(c.getString(c.getColumnIndex("doc_prim")) != null){        		
	        		// prim
	        		DocsString = DocsString + "doc_prim=" + c.getString(c.getColumnIndex("doc_prim")) + "\n" ;
        		} else {
        			DocsString = DocsString +  "doc_prim=\n";        			
        		}
        		
        		// klient
        		DocsString = DocsString + "doc_kklient=" + c.getString(c.getColumnIndex("doc_kklient")).toString() + "\n";
        		// firma
        		DocsString = DocsString + "doc_firma=1\n" ;
        		// summa
        		DocsString = DocsString + "summa=" + c.getString(c.getColumnIndex("summa_nal")).toString() + "\n" ;

        		// Some keys differ from their columns: doc_vidop goes out as vid_oplat,
        		// doc_klient_dark as dark, and summa_nal above as summa, while doc_firma is always
        		// 1.
        		if (c.getString(c.getColumnIndex("doc_vidop")) != null) {
        			// вид оплаты 
            		DocsString = DocsString + "vid_oplat=" + c.getString(c.getColumnIndex("doc_vidop")) + "\n" ;        			
        		} else {
        			DocsString = DocsString +  "vid_oplat=0\n";        			
        		}
        		
        		if (c.getString(c.getColumnIndex("doc_isnalog")) != null) {
        			// признак "НЕ НАЛОГОВЫЙ ДОКУМЕНТ"
            		DocsString = DocsString + "doc_isnalog=" + c.getString(c.getColumnIndex("doc_isnalog")) + "\n" ;        			
        		} else {
        			DocsString = DocsString +  "doc_isnalog=0\n";        			
        		}

        		if (c.getString(c.getColumnIndex("doc_klient_dark")) != null) {
        			// признак покупатель/тьма
            		DocsString = DocsString + "dark=" + c.getString(c.getColumnIndex("doc_klient_dark")) + "\n" ;        			
        		} else {
        			DocsString = DocsString +  "dark=0\n";        			
        		}
        		
        		if (c.getString(c.getColumnIndex("marsh")) != null) {
        			// номер маршрута
            		DocsString = DocsString + "marsh=" + c.getString(c.getColumnIndex("marsh")) + "\n" ;        			
        		} else {
        			DocsString = DocsString +  "marsh=0\n";        			
        		}

        		// ndoc, sklad and the three morefield columns default to an empty value, unlike
        		// the numeric ones above.
        		if (c.getString(c.getColumnIndex("ndoc")) != null) {
            		// номер чека
        			DocsString = DocsString + "ndoc=" + c.getString(c.getColumnIndex("ndoc")) + "\n" ;        			
        		} else {
            		// номер чека
        			DocsString = DocsString +  "ndoc=\n";        			
        		}
        		
        		if (c.getString(c.getColumnIndex("sklad")) != null) {
            		DocsString = DocsString + "sklad=" + c.getString(c.getColumnIndex("sklad")) + "\n" ;        			
        		} else {
        			DocsString = DocsString +  "sklad=\n";        			
        		}

        		if (c.getString(c.getColumnIndex("morefield")) != null) {
            		DocsString = DocsString + "morefield=" + c.getString(c.getColumnIndex("morefield")) + "\n" ;        			
        		} else {
        			DocsString = DocsString +  "morefield=\n";        			
        		}

        		if (c.getString(c.getColumnIndex("morefieldfill")) != null) {
            		DocsString = DocsString + "morefieldfill=" + c.getString(c.getColumnIndex("morefieldfill")) + "\n" ;        			
        		} else {
        			DocsString = DocsString +  "morefieldfill=\n";        			
        		}

        		if (c.getString(c.getColumnIndex("morefield2")) != null) {
            		DocsString = DocsString + "morefield2=" + c.getString(c.getColumnIndex("morefield2")) + "\n" ;        			
        		} else {
        			DocsString = DocsString +  "morefield2=\n";        			
        		}
        		
        		if (c.getString(c.getColumnIndex("doc_typecena")) != null) {
        			// тип цены
            		DocsString = DocsString + "doc_typecena=" + c.getString(c.getColumnIndex("doc_typecena")) + "\n" ;        			
        		} else {
        			DocsString = DocsString +  "doc_typecena=0\n";        			
        		}
        		
        		// Doc_SaveDate, the coordinates and the two gps fields default to 0.
        		if (c.getString(c.getColumnIndex("Doc_SaveDate")) != null) {
        			// Время начала сохраниния
            		DocsString = DocsString + "Doc_SaveDate=" + c.getString(c.getColumnIndex("Doc_SaveDate")) + "\n" ;        			
        		} else {
        			DocsString = DocsString +  "Doc_SaveDate=0\n";        			
        		}
        			
        		
        		//lat
        		if (c.getString(c.getColumnIndex("lat")) != null) {
        			DocsString = DocsString + "lat=" + c.getString(c.getColumnIndex("lat")) + "\n" ;        			
        		} else {
        			DocsString = DocsString +  "lat=0\n";        			
        		}
        		
        		//lng
        		if (c.getString(c.getColumnIndex("lng")) != null) {
        			DocsString = DocsString + "lng=" + c.getString(c.getColumnIndex("lng")) + "\n" ;        			
        		} else {
        			DocsString = DocsString +  "lng=0\n";        			
        		}

        		//gps_state
        		if (c.getString(c.getColumnIndex("gps_state")) != null) {
        			DocsString = DocsString + "gps_state=" + c.getString(c.getColumnIndex("gps_state")) + "\n" ;        			
        		} else {
        			DocsString = DocsString +  "gps_state=0\n";
        		}        		
        		
        		//gps_permissions
        		if (c.getString(c.getColumnIndex("gps_permissions")) != null) {
        			DocsString = DocsString + "gps_permissions=" + c.getString(c.getColumnIndex("gps_permissions")) + "\n" ;        			
        		} else {
        			DocsString = DocsString +  "gps_permissions=0\n";
        		}


        		// строки и куски строк
        		DocsString = DocsString + telo;
        		// конец документа
        		DocsString = DocsString + "doc_end=true\n";
	    	} while (!c.isLast());
		}

		return DocsString;
	}
	
	// создаём тело анкеты
	public String PrepareAnketaTelo(String id){
		// Turns the questionnaire rows of one document into telo=param_id;param_value; lines and
		// skips rows where either value is null or empty; param 5 with value 3 gives telo=5;3;.
		String ret = "";
		String telo_string = "";
		Cursor c = db.rawQuery("select param_id,param_value from anketa_telo where countid=" + id, null);
		//строка документа
		if (c.getCount()==0){
			// строк нет
			return "";
		} else {
			while(c.moveToNext()){
				if(c.getString(0) != null && c.getString(1) != null){
					if(!c.getString(0).equals("") && !c.getString(1).equals("")){
						telo_string = c.getString(0) + ";";
						telo_string = telo_string + c.getString(1) + ";";
						ret = ret + "telo=" + telo_string + "\n";
					}
				}
			}
		}
		return ret;
	}

	// создаём тело документа
	public String PrepareDocTelo(String id){
		// Builds the item lines of one document, ordered by group and name, each with seven
		// fields: code;price;quantity;empty description;0;price id;unit;, for example
		// telo=101;12.50;2;;0;1;pcs;. Rows missing the code, price or quantity are skipped.
		String ret = "";
		String telo_string = "";
		Cursor c = db.rawQuery("select telo_tcod,telo_cena,telo_kolnal,telo_price_id,telo_unit from zayavka_telo where countid=" + id + " order by telo_group,telo_name", null);
		//строка документа
		if (c.getCount()==0){
			// строк нет
			return "";
		} else {
			while(c.moveToNext()){
				if(c.getString(0) != null && c.getString(1) != null && c.getString(2) != null){
					if(!c.getString(0).equals("") && !c.getString(1).equals("") && !c.getString(2).equals("")){
						telo_string = c.getString(c.getColumnIndex("telo_tcod")) + ";";
						telo_string = telo_string + c.getString(c.getColumnIndex("telo_cena")) + ";";
						telo_string = telo_string + c.getString(c.getColumnIndex("telo_kolnal")) + ";";
						telo_string = telo_string + ";"; //описание - поле не нужное
						telo_string = telo_string + "0;"; //анкета
						telo_string = telo_string + c.getString(c.getColumnIndex("telo_price_id")).toString() + ";";
						telo_string = telo_string + c.getString(c.getColumnIndex("telo_unit")).toString() + ";";
						ret = ret + "telo=" + telo_string + "\n";
					}
				}
			}
		}
		return ret;
	}

	// создаём тело документа для постоянных остатков
	public String PrepareDocTeloOst(String id){
		// Uses the same item rows as PrepareDocTelo but only five fields and the key telo_ost, for
		// example telo_ost=101;12.50;2;;0;.
		String ret = "";
		String telo_string = "";
		Cursor c = db.rawQuery("select telo_tcod,telo_cena,telo_kolnal from zayavka_telo where countid=" + id + " order by telo_group,telo_name", null);
		//строка документа
		if (c.getCount()==0){
			// строк нет
			return "";
		} else {
			while(c.moveToNext()){
				if(c.getString(0) != null && c.getString(1) != null && c.getString(2) != null){
					if(!c.getString(0).equals("") && !c.getString(1).equals("") && !c.getString(2).equals("")){
						telo_string = c.getString(c.getColumnIndex("telo_tcod")) + ";";
						telo_string = telo_string + c.getString(c.getColumnIndex("telo_cena")) + ";";
						telo_string = telo_string + c.getString(c.getColumnIndex("telo_kolnal")) + ";";
						telo_string = telo_string + ";"; //описание - поле не нужное
						telo_string = telo_string + "0;"; //анкета
						ret = ret + "telo_ost=" + telo_string + "\n";
					}
				}
			}
		}
		return ret;
	}

	// создаём тело анкеты для документа постоянных остатков
	public String PrepareAnketaTeloDop(String id){
		// Same as PrepareAnketaTelo, except that lines start with telo_ank=.
		String ret = "";
		String telo_string = "";
		Cursor c = db.rawQuery("select param_id,param_value from anketa_telo where countid=" + id, null);
		//строка документа
		if (c.getCount()==0){
			// строк нет
			return "";
		} else {
			while(c.moveToNext()){
				if(c.getString(0) != null && c.getString(1) != null){
					if(!c.getString(0).equals("") && !c.getString(1).equals("")){
						telo_string = c.getString(0) + ";";
						telo_string = telo_string + c.getString(1) + ";";
						ret = ret + "telo_ank=" + telo_string + "\n";
					}
				}
			}
		}
		return ret;
	}
    
    /**
     * Posts RequestString as the data field, encoded as WINDOWS-1251, to RequestUrl and relays
     * transfer progress to the bar. Any status other than 200 is returned as is for the dialog, so
     * 404 shows the unavailable text; on 200 the reply is saved by request() and 0 is returned.
     */
    public int SyncGetData(){
		// формируем запрос
    	HttpPostRequest.MultipartFormData multipartData = new HttpPostRequest.MultipartFormData();
    	// set charset
 		multipartData.setCharset("WINDOWS-1251");
 		multipartData.add("data", RequestString);
    	HttpPostRequest.OnHttpPostRequestListener listener = new HttpPostRequest.OnHttpPostRequestListener(){
    		@Override
    		public void progress(int position, int size) {
    			super.progress(position, size);
    			// Goes through the throttled two-argument progress, so only a position that
    			// reaches the size is sure to show.
    			TwebSyncProgress.this.progress(position, size);
    		}
    		};
    	HttpPostRequest request = HttpPostRequest.execute(RequestUrl, multipartData, listener);
    	if (request.getResponseCode() != HttpURLConnection.HTTP_OK) {
    		return request.getResponseCode();
    	}
    	else
    		request(request);
         return 0;
	}
    
    /**
     * Replays the saved reply as SQL and swaps old reference data for new. Before reading, rows of
     * the affected tables are marked isdel=1, and some tables are emptied instead; the client and
     * product checkboxes pick the groups, and a non-empty pState selects both. Returns 0 when
     * every statement succeeded, 3 when one failed or an exception occurred, and 2 when no stream
     * was opened.
     */
    public int SyncSetData()
    {
		InputStream in = null;
		 
     	try
        {
      	    // Reopens the database and replaces the static db, so later calls in this class use
      	    // this handle.
      	    dbOpenHelper = new DbOpenHelper(this);
       		db = dbOpenHelper.getWritableDatabase();    
       		// вся обработка - одна транзакция: при ошибке возвращаются и очищенные ниже таблицы
       		db.beginTransaction();
      	    
       		// Agents, currencies and the lookup tables below are refreshed on every round,
       		// whatever the checkboxes say.
       		db.execSQL("UPDATE agent SET isdel=1");
       		db.execSQL("UPDATE currencies SET isdel=1");
       		db.execSQL("DELETE FROM anketa_params");
       		db.execSQL("DELETE FROM gs_const WHERE constname LIKE 'custom-%'");
       		db.execSQL("DELETE FROM anketa_values");
       		db.execSQL("DELETE FROM cenaname");
       		
			// Client data is marked when the client box is checked or pState is non-empty; the
			// product group further down follows the same rule with its own box.
			if (TwebSync.cClient.isChecked() || !Main.pState.equals(""))
			{
				db.execSQL("UPDATE skidka SET isdel=1");
			}

			if (TwebSync.cClient.isChecked() || !Main.pState.equals(""))
			{
				db.execSQL("UPDATE klient SET isdel=1");
			}
			
			if (TwebSync.cClient.isChecked() || !Main.pState.equals(""))
			{
				db.execSQL("UPDATE spr_dopinfo SET isdel=1");
			}
			
			if (TwebSync.cClient.isChecked() || !Main.pState.equals(""))
			{
				db.execSQL("UPDATE dvijenie SET isdel=1");
			}	
			
			if (TwebSync.cClient.isChecked() || !Main.pState.equals(""))
			{
				db.execSQL("UPDATE klient_plan SET isdel=1");
			}
			
			if (TwebSync.cClient.isChecked() || !Main.pState.equals(""))
			{
				db.execSQL("UPDATE spr_klienttovar SET isdel=1");
			}
			
			if (TwebSync.cClient.isChecked() || !Main.pState.equals(""))
			{
				db.execSQL("UPDATE vid_oplat SET isdel=1");
			}
			
			if (TwebSync.cClient.isChecked() || !Main.pState.equals(""))
			{
				db.execSQL("UPDATE `task` SET isdel=1");
				db.execSQL("UPDATE task_param SET isdel=1");
				db.execSQL("UPDATE task_param_value SET isdel=1");
			}
			
			if (TwebSync.cTovar.isChecked() || !Main.pState.equals(""))
			{
				db.execSQL("UPDATE name SET isdel=1");
			}

			if (TwebSync.cTovar.isChecked() || !Main.pState.equals(""))
			{
				db.execSQL("UPDATE name2 SET isdel=1");
			}

			if (TwebSync.cTovar.isChecked() || !Main.pState.equals(""))
			{
				db.execSQL("UPDATE name2_ost SET isdel=1");
			}

			if (TwebSync.cTovar.isChecked() || !Main.pState.equals(""))
			{
				db.execSQL("UPDATE name2_filter SET isdel=1");
			}

			if (TwebSync.cTovar.isChecked() || !Main.pState.equals(""))
			{
				db.execSQL("UPDATE name2_data SET isdel=1");
			}
			
			if (TwebSync.cTovar.isChecked() || !Main.pState.equals(""))
			{
				db.execSQL("DELETE FROM brand_names");
			}

			if (TwebSync.cTovar.isChecked() || !Main.pState.equals(""))
			{
				db.execSQL("DELETE FROM sklad");
			}
			
			
			// если задана загрузка изображений, начинаем
			if (TwebSync.cImages.isChecked()) {				
				// Image loading is started here only when its checkbox is set.
				Main.imageLoader.start();
			}			
			
    		in = this.openFileInput(FILENAME);	
    		// oldtext holds the previous line, sql the current statement prefix, and trans_count
    		// the lines since the last inner commit.
    		String oldtext = "";
    		String sql = "";
    		Integer trans_count = 0;
			
    		if (in != null) {
		      BufferedReader reader=new BufferedReader(new InputStreamReader( in )); // обертка для буферизации
		      
		      Integer curr_size = 0;
		      String inputLine = "";

		      // This inner transaction is nested in the one begun above; its commits only take
		      // effect if the outer transaction is committed too.
		      db.beginTransaction();
		      
    		  // Reply format: a line of ten asterisks is a separator, the line after it is a
    		  // statement prefix, and every following non-blank line is appended to the prefix
    		  // after a space and executed. Separator, "INSERT INTO agent VALUES", "(1,'a')",
    		  // "(2,'b')" runs two inserts.
    		  while ( ( inputLine = reader.readLine() ) != null ) 
    		  {
    			  // если предыдущая строка - разделитель, текущая строка задаёт начало запроса
    			  if (oldtext.trim().equals("**********")){
    				  // The prefix line itself is not executed.
    				  sql = inputLine;
    			  } else if(!inputLine.trim().equals("") && !inputLine.equals("**********")) {
    				  try{
        				  // иначе строка дополняет начало запроса
    					  db.execSQL(sql + " " +inputLine);
 						 // Reached only when execSQL succeeded, so LastSql is the last statement
 						 // that worked.
 						 Log.d("GMA-sync", sql + " " +inputLine);
 						 LastSql = sql + " " +inputLine;
    				  } catch (SQLException ex){
    					  // Ending the inner transaction without marking it successful marks the
    					  // outer one as failed, and the new inner transaction lets the remaining
    					  // lines still run.
    					  LastError = ex.getMessage();
        				  db.endTransaction();
        				  db.beginTransaction();				  
    				  }
    			  }
    			  // Counts every line, separators and blanks included; each 500th line commits the
    			  // inner transaction and opens a new one.
    			  trans_count++;
    			 if (trans_count==500){
       				  db.setTransactionSuccessful();				  
       				  db.endTransaction();				  
       				  db.beginTransaction();
       				  trans_count=0;
       			 } 
				  // Progress counts bytes per line, without line breaks, against max, which is the
				  // reply's character count, so it can stop short of max; the worker's later
				  // progress(max) fills the bar.
				  curr_size = curr_size+inputLine.getBytes().length; 
				  progress(curr_size);
				  
            	  msg = handler.obtainMessage();
            	  msg.arg1 = 99;
            	  handler.sendMessage(msg);    			  
				  oldtext=inputLine;
    		  }
    		  // Closes the last inner transaction as successful; any failure was already recorded
    		  // on the outer one.
    		  if (trans_count<500){
				  db.setTransactionSuccessful();				  
				  db.endTransaction();				  
    		  }
    		  // ---закрываем поток---
    		  in.close();

    		  // The reply file is removed whether or not a statement failed.
    		  File file = getFileStreamPath(FILENAME);
    		  if(file.exists()){
    			  file.delete();
    		  }
                	
    		  // если нет ошибок, удаляем старые данные
    		  if(LastError.equals("")){
    			  // With no errors, rows still marked isdel=1 were not renewed by the reply and
    			  // are deleted; the same checkbox and pState conditions as in the marking step
    			  // apply.
    			  if (TwebSync.cTovar.isChecked() || !Main.pState.equals(""))
   	              { 
   	                  db.execSQL("DELETE FROM name WHERE isdel=1");
   	              }
    			  
    			  if (TwebSync.cTovar.isChecked() || !Main.pState.equals("")){
 	            	   db.execSQL("DELETE FROM name2 WHERE isdel=1");
 	            	   db.execSQL("DELETE FROM name2_ost WHERE isdel=1");
 	            	   db.execSQL("DELETE FROM name2_filter WHERE isdel=1");
 	            	   db.execSQL("DELETE FROM name2_data WHERE isdel=1");
 	            	   // Stock quantities are zeroed on every product refresh, after the purge.
 	            	   db.execSQL("update name2 set tovar_kolnal=0");
 	               }
    			  
      			  if (TwebSync.cClient.isChecked() || !Main.pState.equals("")){
      				  db.execSQL("DELETE FROM dvijenie WHERE isdel=1");
	              }			

      			  if (TwebSync.cClient.isChecked() || !Main.pState.equals("")){
      				  db.execSQL("DELETE FROM klient_plan WHERE isdel=1");
	              }			
      			  if (TwebSync.cClient.isChecked() || !Main.pState.equals("")){
      				  db.execSQL("DELETE FROM spr_dopinfo WHERE isdel=1");
	              }			    
      			  if (TwebSync.cClient.isChecked() || !Main.pState.equals("")){
      				  db.execSQL("DELETE FROM klient WHERE isdel=1");
	              }     
    			  if (TwebSync.cClient.isChecked() || !Main.pState.equals("")){
   	               db.execSQL("DELETE FROM skidka WHERE isdel=1");
    			  }

    			  if (TwebSync.cClient.isChecked() || !Main.pState.equals("")){
      				  db.execSQL("DELETE FROM spr_klienttovar WHERE isdel=1");
	              } 
    			  
    			  if (TwebSync.cClient.isChecked() || !Main.pState.equals("")){
      				  db.execSQL("DELETE FROM vid_oplat WHERE isdel=1");
	              }     
    			  
    			  if (TwebSync.cClient.isChecked() || !Main.pState.equals("")){
    				  // Tasks that are not multiple and already have a result are marked and then
    				  // purged with the rest.
    				  db.execSQL("UPDATE `task` SET isdel=1 WHERE multiple = 0 AND task_id IN (SELECT task_id FROM task_result)");
    				  db.execSQL("DELETE FROM `task` WHERE isdel=1");
    				  db.execSQL("DELETE FROM task_param WHERE isdel=1");
    				  db.execSQL("DELETE FROM task_param_value WHERE isdel=1");
	              }     
    			  
                  if (TwebSync.cVisit.isChecked()) { 
                	  // Documents of the types sent in each enabled section are flagged as sent,
                	  // so PrepareDocs skips them next time.
                	  db.execSQL("UPDATE nshap SET doc_sended=1 WHERE doc_sended=0 and (doc_tipdoc=94 OR doc_tipdoc=99 OR doc_tipdoc=100 OR doc_tipdoc=44)");
                  }
                  
                  if (TwebSync.cOrder.isChecked()) { 
                	  db.execSQL("UPDATE nshap SET doc_sended=1 WHERE doc_sended=0 and doc_tipdoc=7");
                  }
                  
                  if (TwebSync.cVozvrat.isChecked()) { 
                	  db.execSQL("UPDATE nshap SET doc_sended=1 WHERE doc_sended=0 and doc_tipdoc=12");
                  }
                  
                  // обновляем статусы задач
                  if (TwebSync.cTask.isChecked()) {
                	  // This must run before the next statement, which clears need_send=2 and
                	  // would leave nothing to match; results in states -2, 1 or -1 also get
                	  // issend=1.
                	  db.execSQL("UPDATE task_result SET need_send = 0, issend = 1 WHERE isdel <> 1 AND (`state` = -2 OR `state` = 1 OR `state` = -1 ) AND need_send = 2");
                	  db.execSQL("UPDATE task_result SET need_send = 0 WHERE isdel <> 1 AND need_send = 2");                	  
                  }	
                  
                  // Agents and currencies were marked on every round, so they are purged on every
                  // successful round.
                  db.execSQL("DELETE FROM agent WHERE isdel=1");
                  db.execSQL("DELETE FROM currencies WHERE isdel=1");
    		  } else {
    			  // иначе удаляем новые данные и восстанавливаем старые
    			  db.execSQL("DELETE FROM agent WHERE isdel<>1");
    			  // Together with the agent delete above, this drops the rows the reply inserted;
    			  // the marks on the old rows are cleared next.
    			  db.execSQL("DELETE FROM currencies WHERE isdel<>1");
	              // снимаем пометку удаления со старых данных
    			  db.execSQL("UPDATE agent SET isdel=0");
    			  db.execSQL("UPDATE currencies SET isdel=0");
    			  // Client group restore: new rows go, old rows are unmarked, then task rows that
    			  // already have a result are marked again, as in the success path.
    			  if (TwebSync.cClient.isChecked()){
	            		db.execSQL("DELETE FROM skidka WHERE isdel<>1");
	            		db.execSQL("DELETE FROM klient WHERE isdel<>1");
	            		db.execSQL("DELETE FROM spr_dopinfo WHERE isdel<>1");
	            		db.execSQL("DELETE FROM dvijenie WHERE isdel<>1");
	            		db.execSQL("DELETE FROM klient_plan WHERE isdel<>1");
	            		db.execSQL("DELETE FROM spr_klienttovar WHERE isdel<>1");
	            		db.execSQL("DELETE FROM vid_oplat WHERE isdel<>1");
	            		db.execSQL("DELETE FROM `task` WHERE isdel<>1");
				        db.execSQL("DELETE FROM task_param WHERE isdel<>1");
		            	db.execSQL("DELETE FROM task_param_value WHERE isdel<>1");
	            		db.execSQL("UPDATE skidka SET isdel=0");
	            		db.execSQL("UPDATE klient SET isdel=0");
	            		db.execSQL("UPDATE spr_dopinfo SET isdel=0");
	            		db.execSQL("UPDATE dvijenie SET isdel=0");
	            		db.execSQL("UPDATE klient_plan SET isdel=0");
	            		db.execSQL("UPDATE spr_klienttovar SET isdel=0");
	            		db.execSQL("UPDATE vid_oplat SET isdel=0");
	            		db.execSQL("UPDATE `task` SET isdel=0");
				        db.execSQL("UPDATE task_param SET isdel=0");
		            	db.execSQL("UPDATE task_param_value SET isdel=0");
		            	db.execSQL("UPDATE `task` SET isdel=1 WHERE multiple = 0 AND task_id IN (SELECT task_id FROM task_result)");
    			  }
    			  // Product group restore, followed by rewriting commas as dots in the thirty
    			  // tovar_cena columns of name2, so 12,50 becomes 12.50.
    			  if (TwebSync.cTovar.isChecked()){
	            		db.execSQL("DELETE FROM name WHERE isdel<>1");
	            		db.execSQL("DELETE FROM name2 WHERE isdel<>1");		 	            		
	            		db.execSQL("DELETE FROM name2_ost WHERE isdel<>1");		
                 		db.execSQL("DELETE FROM name2_filter WHERE isdel<>1");		 
                 		db.execSQL("DELETE FROM name2_data WHERE isdel<>1");		
	            		db.execSQL("UPDATE name SET isdel=0");
	            		db.execSQL("UPDATE name2 SET isdel=0");		 	            		
	            		db.execSQL("UPDATE name2_ost SET isdel=0");		
                 		db.execSQL("UPDATE name2_filter SET isdel=0");		 
                 		db.execSQL("UPDATE name2_data SET isdel=0");		
                 		// пробразуем строки
                        db.execSQL("UPDATE name2 SET tovar_cena1 = REPLACE(tovar_cena1,',','.') "
                        	+","+	"tovar_cena2=REPLACE(tovar_cena2,',','.') "
                        	+","+	"tovar_cena3=REPLACE(tovar_cena3,',','.') "
                        	+","+	"tovar_cena4=REPLACE(tovar_cena4,',','.') "
                        	+","+	"tovar_cena5=REPLACE(tovar_cena5,',','.') "
                        	+","+	"tovar_cena6=REPLACE(tovar_cena6,',','.') "
                        	+","+	"tovar_cena7=REPLACE(tovar_cena7,',','.') "
                        	+","+	"tovar_cena8=REPLACE(tovar_cena8,',','.') "
                        	+","+	"tovar_cena9=REPLACE(tovar_cena9,',','.') "
                        	+","+	"tovar_cena10=REPLACE(tovar_cena10,',','.') "
                        	+","+	"tovar_cena11=REPLACE(tovar_cena11,',','.') "
                        	+","+	"tovar_cena12=REPLACE(tovar_cena12,',','.') "
                        	+","+	"tovar_cena13=REPLACE(tovar_cena13,',','.') "
                        	+","+	"tovar_cena14=REPLACE(tovar_cena14,',','.') "
                        	+","+	"tovar_cena15=REPLACE(tovar_cena15,',','.') "
                        	+","+	"tovar_cena16=REPLACE(tovar_cena16,',','.') "
                        	+","+	"tovar_cena17=REPLACE(tovar_cena17,',','.') "
                        	+","+	"tovar_cena18=REPLACE(tovar_cena18,',','.') "
                        	+","+	"tovar_cena19=REPLACE(tovar_cena19,',','.') "
                        	+","+	"tovar_cena20=REPLACE(tovar_cena20,',','.') "
                        	+","+	"tovar_cena21=REPLACE(tovar_cena21,',','.') "
                        	+","+	"tovar_cena22=REPLACE(tovar_cena22,',','.') "
                        	+","+	"tovar_cena23=REPLACE(tovar_cena23,',','.') "
                        	+","+	"tovar_cena24=REPLACE(tovar_cena24,',','.') "
                        	+","+	"tovar_cena25=REPLACE(tovar_cena25,',','.') "
                        	+","+	"tovar_cena26=REPLACE(tovar_cena26,',','.') "
                        	+","+	"tovar_cena27=REPLACE(tovar_cena27,',','.') "
                        	+","+	"tovar_cena28=REPLACE(tovar_cena28,',','.') "
                        	+","+	"tovar_cena29=REPLACE(tovar_cena29,',','.') "
                        	+","+	"tovar_cena30=REPLACE(tovar_cena30,',','.') ");
	            	   }
    		  }             
    		  // a rejected line: the transaction rolls back to the old data, its message shown (resultCheck 3)
    		  if (LastError.equals("")) db.setTransactionSuccessful();
    		  // Ends the outer transaction begun before the marking step, so the marks, the replay
    		  // and the purge or restore commit together.
    		  db.endTransaction();
    		  return LastError.equals("") ? 0 : 3;
    		}
    		// No stream: the outer transaction ends uncommitted, which drops the marks made above.
    		db.endTransaction();
    		return 2;
		} catch (Exception e1) 
		{	// если файл не открыт, он не удаляется и данные не удаляются
			while (db.inTransaction()) db.endTransaction();
			// On an exception every open transaction has been ended uncommitted, undoing the marks
			// and any replayed rows; the reply file is then closed and deleted.
			if(in!=null){
				try {
					in.close();
				} catch (IOException e2) {
					return 0;
				}
		    	
				File file = getFileStreamPath(FILENAME);
				if(file.exists()){
	        		file.delete();
	        	}
			}
			return 3;
		}
    }

    // сохраняем ответ сервера в файл
    public void request(HttpPostRequest request) 
    {
    	// Writes the whole reply to FILENAME, replacing any earlier copy, and sets max and the bar
    	// maximum to its character length, so 120000 characters give a bar of 120000. Any
    	// exception is swallowed.
    	try {
    		File file = getFileStreamPath(FILENAME);
    		if(file.exists()){
    			file.delete();
    		}
    		FileOutputStream fos = openFileOutput(FILENAME, MODE_PRIVATE);
    		// The writer uses the platform default charset.
    		OutputStreamWriter writer = new OutputStreamWriter(fos);
    		writer.write(request.getResponse());
    		max = request.getResponse().length();
    		setMax(max);
    		writer.close();
    	} catch (Exception e) {
    	}
    }
    
    @Override
    public void onBackPressed() {
    	// Offers to stop only while CanStop holds; after the download starts, the back button only
    	// shows a notice and the screen stays.
    	if(CanStop){
        	// запрос на прекращение
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Прервать синхронизацию?");
            builder.setMessage("Это может повлиять на данные!\nВы действительно хотите остановить процесс синхронизации?");

            builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	// Checked again because the worker may have passed the download point while
                	// the dialog was open.
                	if(CanStop){
                		
            			try
                		{  						
                			// Interrupts the worker thread and leaves the screen through the
                			// normal back handling.
                			SyncThread.interrupt();
                			TwebSyncProgress.super.onBackPressed();
                		} catch(Exception exception ) {
                			ShowMessage("Не удалось прервать синхронизацию!\nПожалуйста подождите!", false);
                		}
                	} else {
                		ShowMessage("Не удалось прервать синхронизацию!\nПожалуйста подождите!", false);                		
                	}
                }
            });
            builder.setNegativeButton("Нет", null);
            builder.show();       	
    	} else {
    		// cancel
    		ShowMessage("Не удалось прервать синхронизацию!\nПожалуйста подождите!", false);    		  
    	}
    }   
    
	/**
	 * Shows a dialog with an OK button; with close true, OK also finishes the activity. Any
	 * exception while building or showing it is only printed.
	 */
	private void ShowMessage(String message, boolean close) {
		try{

			final boolean finishOnOk = close;
				
			AlertDialog.Builder builder = new AlertDialog.Builder( this );

			// set dialog title & message, and provide Button to dismiss
			builder.setTitle("Сообщение");
			builder.setMessage(message);
			builder.setPositiveButton("OK", 
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	if (finishOnOk) TwebSyncProgress.this.finish();
			        }
			    }).show();
			} catch (Exception es){
			es.printStackTrace();
		}		
	}	

}
