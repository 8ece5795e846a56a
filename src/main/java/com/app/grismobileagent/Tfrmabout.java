/*
 * Shows the about screen with version and registration code, and runs a registration check or a
 * self-update on a background thread. Each button handler disables both buttons, starts a worker
 * that calls Main.check, stores a result code in resultCheck and a progress dialog id in nDialog,
 * then posts to handler. The handler closes that dialog and turns the code into a message or an
 * APK install. The manual path instead enqueues a DownloadManager request, and onDownloadComplete,
 * registered between onStart and onStop, installs the file whose id matches mDownloadedFileID.
 */
package com.app.grismobileagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.app.grismobileagent.gps.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Tfrmabout extends Activity {

	Button checkButton;
	Button updateButton;
	private TextView info;
	/**
	 * Result code written by the worker threads and read by handler: 1 network error, 2 write
	 * error, 0 not confirmed, 9 or 10 confirmed, -1 install the download.
	 */
	private Integer resultCheck = 0;
	/**
	 * Id of the progress dialog on screen: 0 for the registration check, 1 for the update
	 * download. handler dismisses this id, so it must be set before the dialog is shown.
	 */
	private Integer nDialog = 0;
	/**
	 * Assigned in onStart, so it is null until the activity first starts.
	 */
	private DownloadManager mDownloadManager;


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmabout);
		Button okButton = (Button) findViewById(R.id.exit);

		checkButton = (Button) findViewById(R.id.check);
		updateButton = (Button) findViewById(R.id.update);
		Button messagesButton = (Button) findViewById(R.id.messages);
		updateButton.setVisibility(View.VISIBLE);

		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		messagesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Tfrmabout.this, TfrmMessages.class);
				startActivity(intent);
			}
		});

		updateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateButtonClick();
			}
		});
		checkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkButtonClick();
			}
		});
		info = (TextView) findViewById(R.id.textView1);
		TextView agreement = (TextView) findViewById(R.id.agreement);
		agreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Uri uri = Uri.parse("http://agent.vendor.example/polzovatelskoe_sohlashenye.html");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		TextView versionText = (TextView) findViewById(R.id.version);
		versionText.setText("Версия: " + Main.pVersion);
		TextView stateText = (TextView) findViewById(R.id.state);
		stateText.setText("Код для регистрации: " + Main.getImei(this));
		// With an empty pState the registration line is hidden, and the info text shows support
		// contacts with the device code instead.
		if (Main.pState.equals("")) {
			stateText.setVisibility(View.GONE);
			info.setText("Поддержка: http://vendor.example" + "\n" + "Email: support@vendor.example" + "\n\n" +
					"Вопросы по приобретению:" + " \n" + "manager@vendor.example " + "\n\n" + "код устройства: " + Main.getImei(this));

		}
	}

	/**
	 * Lock held by both click handlers while they test and disable the buttons.
	 */
	private Object mSynchronizeObject = new Object();

	private void updateButtonClick() {
		synchronized (mSynchronizeObject) {
			// The enabled state of updateButton acts as the busy flag for both buttons, so a tap
			// while a worker runs does nothing.
			if (!updateButton.isEnabled())
				return;

			checkButton.setEnabled(false);
			updateButton.setEnabled(false);

			new Thread(new Runnable() {
				public void run() {
					// The return value is ignored here; the call is only used to refresh
					// Main.pNewVersion. An empty value afterwards means no version could be
					// fetched.
					Main.check(Tfrmabout.this, false);
					if (!Main.pNewVersion.equals("")) {
						if (!Main.pNewVersion.equals(Main.pVersion)) {
							// Cleared before downloading, so a later tap depends on a fresh check
							// to set it again.
							Main.pNewVersion = "";
							nDialog = 1;
							showDialogOnUiThread(nDialog);

							resultCheck = DownloadUpdate(Main.getDefaultResourceUrl() + "/files/grismobileagent.apk");

							// Only the download branch posts to handler, because only it opened a
							// progress dialog that needs dismissing.
							handler.sendEmptyMessage(0);
						} else {
							ShowMessage("Обновление программы не требуется");
						}
					} else {
						ShowMessage2Buttons("Не удалось проверить обноление." + "\n" + "Проверьте доступ к интернету, или установите обновление вручную");
					}

					// Runs after every branch, so the buttons come back once the worker ends.
					runOnUiThread(new Runnable() {
						public void run() {
							checkButton.setEnabled(true);
							updateButton.setEnabled(true);
						}
					});
				}
			}).start();
		}
	}

	private void checkButtonClick() {
		synchronized (mSynchronizeObject) {
			if (!updateButton.isEnabled())
				return;

			checkButton.setEnabled(false);
			updateButton.setEnabled(false);

			new Thread(new Runnable() {
				public void run() {
					Utils.stopService(getApplicationContext());
					nDialog = 0;
					showDialogOnUiThread(nDialog);
					// The code from Main.check goes straight to handler, for example 9 or 10 gives
					// the confirmed message.
					resultCheck = Main.check(Tfrmabout.this, false);
					handler.sendEmptyMessage(0);

					runOnUiThread(new Runnable() {
						public void run() {
							checkButton.setEnabled(true);
							updateButton.setEnabled(true);
						}
					});
				}
			}).start();
		}
	}

	/**
	 * showDialog must run on the UI thread, and both workers call this from their own threads.
	 */
	private void showDialogOnUiThread(final int value) {
		runOnUiThread(new Runnable() {
			public void run() {
				showDialog(value);
			}
		});
	}

	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and may
	 * touch dialogs and start activities.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The showDialog runnable and this message pass through the same main queue in posting
			// order, so the dialog exists before it is dismissed.
			dismissDialog(nDialog);
			Main.UpdateProgrammState(Tfrmabout.this);
			if (resultCheck == 1) {
				ShowMessage("Ошибка.\nВозможно отсутствует доступ к сети Интернет!");
			} else if (resultCheck == 2) {
				ShowMessage("Ошибка.\nНе удалось скачать обновление. Попробуйте установить карту SD!");
			} else if (resultCheck == 0) {
				ShowMessage("Регистрация не подтверждена!");
			} else if (resultCheck == 9 || resultCheck == 10) {
				ShowMessage("Регистрация успешно подтверждена.\nПерезапустите программу!");
			} else if (resultCheck == -1) {
				InstallUpdate();
			}
		}
	};

	/**
	 * The ids 0 and 1 match the values stored in nDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 0:
				ProgressDialog pr0 = new ProgressDialog(this);
				pr0.setMessage("Пожалуйста подождите... \nидет проверка регистрации.");
				pr0.setCancelable(true);
				return pr0;
			case 1:
				ProgressDialog pr1 = new ProgressDialog(this);
				pr1.setMessage("Пожалуйста подождите... \nидет загрузка обновления.");
				pr1.setCancelable(true);
				return pr1;
		}
		return super.onCreateDialog(id);
	}

	public void ShowMessage(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(Tfrmabout.this)
						.setTitle("Сообщение")
						.setMessage(msg)
						.setPositiveButton("OK", null)
						.show();
			}
		});

	}

	// Returns -1 on success, 1 if the connection failed, 2 if the file could not be written.
	public static Integer DownloadUpdate(String FileUrl) {
		// Both are set in the first try, which returns 1 on any IOException, so the second block
		// always sees them assigned.
		HttpURLConnection c;
		File file;
		try {
			URL url = new URL(FileUrl);
			c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			c.connect();

			// Uses the external storage root when it is mounted, otherwise the download cache.
			// InstallUpdate repeats the same test to find the file, so the two must stay in step.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				File SDCardRoot = Environment.getExternalStorageDirectory();
				file = new File(SDCardRoot.getPath());
			} else {
				file = Environment.getDownloadCacheDirectory();
			}
			file.mkdirs();

			file = new File(file, "grismobileagent.apk");
		} catch (IOException e) {
			return 1;
		}

		FileOutputStream fos = null;
		try {
			// Removes the previous APK so the new download starts from an empty file.
			if (file.exists())
				file.delete();

			fos = new FileOutputStream(file);

			InputStream is = c.getInputStream();

			byte[] buffer = new byte[1024];
			int byteRead = -1;

			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while ((byteRead = is.read(buffer)) != -1)
				fos.write(buffer, 0, byteRead);

			fos.close();
			is.close();
		} catch (IOException e) {
			try {
				if (fos != null) fos.close();
			} catch (IOException e2) {
			}
			return 2;
		} finally {
			// Disconnects on both the success and the failure path.
			c.disconnect();
		}

		return -1;
	}

	public void InstallUpdate() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		File sdcard;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File SDCardRoot = Environment.getExternalStorageDirectory();
			sdcard = new File(SDCardRoot.getPath());
		} else {
			sdcard = Environment.getDownloadCacheDirectory();
		}
		File file = new File(sdcard, "grismobileagent.apk");
		// An empty VmPolicy has no detections, so handing a file Uri to another app does not trip
		// the file-URI exposure check.
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * Returns quietly if the path does not exist. NEW_TASK is set, so the install screen opens in
	 * its own task.
	 */
	public void installApk(String path) {
		Uri uri;
		try {
			File file = new File(path);
			if (!file.exists()) {
				return;
			}

			uri = Uri.fromFile(file);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(intent);
	}

	BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A value of -1 means no manual download was enqueued from this screen.
			if (mDownloadedFileID == -1)
				return;

			long downloadedFileID = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
			// Completions of other downloads are ignored.
			if (downloadedFileID != mDownloadedFileID)
				return;

			String fileName = null;

			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadedFileID);
			Cursor fileDownloadCursor = mDownloadManager.query(query);
			// Only a successful download yields a file name. Above Android M the path comes from
			// the local URI column, and on older versions from the local file name column.
			if (fileDownloadCursor.moveToFirst() && fileDownloadCursor.getInt(fileDownloadCursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
					String uriString = fileDownloadCursor.getString(fileDownloadCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					Uri uri = Uri.parse(uriString);
					fileName = uri.getPath();
				} else {
					fileName = fileDownloadCursor.getString(fileDownloadCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
				}
			}
			if (fileName != null && fileName.length() > 0) {
				installApk(fileName);
			}
		}
	};


	private long mDownloadedFileID = -1;


	@Override
	protected void onStart() {
		super.onStart();
		mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		// Registered here and unregistered in onStop, so a completion that arrives while the
		// screen is stopped is missed.
		registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(onDownloadComplete);
	}

	/**
	 * Offers a manual update as well as the close button. That option saves the APK into the
	 * public Downloads directory through DownloadManager.
	 */
	public void ShowMessage2Buttons(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(Tfrmabout.this)
						.setTitle("Сообщение")
						.setMessage(msg)
						.setPositiveButton("Закрыть", null)
						.setNegativeButton("Обновить вручную", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
												final int which) {
								DownloadManager.Request request = new DownloadManager.Request(
										Uri.parse(Main.getDefaultResourceUrl() + "/files/grismobileagent.apk"));
								request.setDestinationInExternalPublicDir(
										Environment.DIRECTORY_DOWNLOADS, "grismobileagent.apk");
								request.allowScanningByMediaScanner();
								request.setNotificationVisibility(
										DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

								// The stored id is what onDownloadComplete compares against.
								mDownloadedFileID = mDownloadManager.enqueue(request);
							}
						})
						.show();
			}
		});
	}
}
