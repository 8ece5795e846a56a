/*
 * Screen where the user picks which data sets to exchange and then starts the exchange in
 * TwebSyncProgress, after checking that a sync server is configured. It also shows the state of
 * scheduled automatic exchange from Preferences. It drives image downloading through the shared
 * Main.imageLoader, whose progress callbacks refresh a status block through updateLoadImageText.
 * The checkboxes and the database handle are static fields, and the database is opened only
 * briefly in onCreate to decide whether the task option is shown. A separate path downloads an APK
 * on a background thread, reports back through a Handler and hands the file to the system
 * installer.
 */
package com.app.grismobileagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.grismobileagent.gps.Utils;

import java.io.File;

public class TwebSync extends Activity {


    private String servername = "";
    private LinearLayout linearLayoutAutoSync;
    private TextView tvLastSync;
    private TextView tvNextSync;
    private TextView tvLastSyncError;

    private LinearLayout lnLoadImageStatus;
    private Button btnStopLoadImage;
    private TextView tvLoadImageStatus;

    /**
     * Static, so these references outlive this screen and are overwritten each time onCreate or
     * the start button looks the views up again.
     */
    public static CheckBox cImages;
    public static CheckBox cClearImages;
    public static CheckBox cVozvrat;
    public static CheckBox cOrder;
    public static CheckBox cTovar;
    public static CheckBox cClient;
    public static CheckBox cTask;
    public static CheckBox cAnketa;
    public static CheckBox cVisit;
    public static CheckBox cOst;

    ProgressDialog progressDialog;
    ProgressWebSyncThread progressThread;
    public static SQLiteDatabase db;
    /**
     * Also static, so the values are shared by every instance of this activity.
     */
    public static String RequestUrl = "", RequestString = "";
    public String FILENAME = "response.txt";
    /**
     * Written by the download thread and read by the handler on the UI thread. 1 means the check
     * failed and -1 means the update is ready to install; any other value makes the handler do
     * nothing.
     */
    public Integer resultCheck;
    /**
     * Set while a refresh is queued on the UI thread, so a burst of loader callbacks queues at
     * most one refresh runnable at a time.
     */
    private boolean isRefreshFlag = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener registered in onCreate, so the shared image loader stops calling
        // back into this finished activity.
        Main.imageLoader.removeOnNextListener();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.websync);



        ((Button) findViewById(R.id.exit)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        servername = Main.GetConst("servername");
        // The warning shows only when no server is set, pState is empty and our_server is not "1".
        // It only informs the user; the start button repeats the check and blocks the exchange
        // there.
        if (servername.equals("") && Main.pState.equals("")) {
            if (!Main.GetConst("our_server").equals("1")) {
                ShowMessage("Не указан сервер синхронизации!");
            }
        }

        linearLayoutAutoSync = (LinearLayout) findViewById(R.id.linearLayoutAutoSync);
        tvLastSync = (TextView) findViewById(R.id.tvLastSync);
        tvNextSync = (TextView) findViewById(R.id.tvNextSync);
        tvLastSyncError = (TextView) findViewById(R.id.tvLastSyncError);

        Preferences pref = new Preferences(TwebSync.this);
        // An interval of zero or less hides the whole auto-exchange block. Otherwise each of the
        // three lines is hidden on its own when its stored value is null or empty.
        if (0 < pref.getSyncInterval()) {
            String lastSync = pref.getLastSync();
            String nextSync = pref.getNextSync();
            String lastSyncError = pref.getLastSyncError();
            if (lastSync == null || lastSync.equals("")) {
                tvLastSync.setVisibility(View.GONE);
            } else {
                tvLastSync.setText("Автообмен выполнен: " + lastSync);
            }
            if (nextSync == null || nextSync.equals("")) {
                tvNextSync.setVisibility(View.GONE);
            } else {
                tvNextSync.setText("Автообмен запланирован: " + nextSync);
            }
            if (lastSyncError == null || lastSyncError.equals("")) {
                tvLastSyncError.setVisibility(View.GONE);
            } else {
                tvLastSyncError.setText("Последняя ошибка: " + lastSyncError);
            }
        } else {
            linearLayoutAutoSync.setVisibility(View.GONE);
        }

        cImages = (CheckBox) findViewById(R.id.CheckImages);
        cClearImages = (CheckBox) findViewById(R.id.ClearImages);

        lnLoadImageStatus = (LinearLayout) findViewById(R.id.lnLoadImageStatus);
        btnStopLoadImage = (Button) findViewById(R.id.btnStopLoadImage);
        tvLoadImageStatus = (TextView) findViewById(R.id.tvLoadImageStatus);

        // When imageFromHttp is "1", the manual image download option is not offered;
        // updateLoadImageText applies the same rule again.
        if (Main.imageFromHttp.equals("1")) {
            cImages.setVisibility(View.GONE);
        }

        btnStopLoadImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Main.imageLoader.stop();
            }
        });

        ImageLoader.OnNextListener onNextListener = new ImageLoader.OnNextListener() {

            @Override
            public void onNext(boolean isFinish) {
                updateLoadImageText();
            }
        };

        Main.imageLoader.setOnNextListener(onNextListener);
        // Called once directly so the status block matches the loader's current state before any
        // callback arrives.
        updateLoadImageText();


        DbOpenHelper dbOpenHelper = new DbOpenHelper(this);
        db = dbOpenHelper.getWritableDatabase();

        // The task checkbox is shown only when there are tasks or task results to exchange
        cTask = (CheckBox) findViewById(R.id.CheckTask);
        if (cTask != null) {
            cTask.setVisibility(View.GONE);
            // UNION ALL returns two rows, one count per table. For example, counts of 0 for task
            // and 3 for task_result make the second row show the checkbox.
            Cursor taskCursor = db.rawQuery("SELECT COUNT(*) AS total FROM `task` UNION ALL SELECT COUNT(*) AS total FROM task_result", null);
            if (taskCursor != null) {
                while (taskCursor.moveToNext()) {
                    if (0 < taskCursor.getLong(0)) {
                        cTask.setVisibility(View.VISIBLE);
                        break;
                    }
                }
                taskCursor.close();
            }
        }
        db.close();

        ((Button) findViewById(R.id.start)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Work is queued to TargetService on every press, before any checkbox is read.
                TargetService.enqueueWork(TwebSync.this, new Intent());
                String infoMessage = "";
                cTovar = (CheckBox) findViewById(R.id.checkTovar);
                cClient = (CheckBox) findViewById(R.id.checkClient);
                cVisit = (CheckBox) findViewById(R.id.CheckVisit);
                cOrder = (CheckBox) findViewById(R.id.CheckOrder);
                cVozvrat = (CheckBox) findViewById(R.id.CheckVozvrat);
                cTask = (CheckBox) findViewById(R.id.CheckTask);


                if (cVozvrat.isChecked() || cOrder.isChecked() || cTovar.isChecked() || cClient.isChecked() || cVisit.isChecked() || cImages.isChecked() || cClearImages.isChecked() || cTask.isChecked()) {

                    // Clearing runs before loading, so when both boxes are ticked the old images
                    // are removed first and the loading message replaces the clearing one.
                    if (cClearImages.isChecked()) {
                        Main.imageLoader.clearImages();
                        cClearImages.setChecked(false);
                        infoMessage = "Изображения удалены";
                    }

                    if (cImages.isChecked()) {
                        Main.imageLoader.start();
                        cImages.setChecked(false);
                        infoMessage = "Выполняется фоновая загрузка изображений";
                    }

                    // If only image options were ticked, the press ends here with the last info
                    // message and no data exchange is started.
                    if (!(cVozvrat.isChecked() || cOrder.isChecked() || cTovar.isChecked() || cClient.isChecked() || cVisit.isChecked() || cTask.isChecked())) {
                        ShowMessage(infoMessage);
                        return;
                    }

                    // Read again at press time so a server changed since onCreate is used.
                    servername = Main.GetConstStr("servername");
                    if (servername.equals("") && Main.pState.equals("")) {
                        if (!Main.GetConst("our_server").equals("1")) {
                            ShowMessage("Не указан основной сервер синхронизации!");
                            return;
                        }
                    }
                    // A non-empty state switches the exchange to the fixed server
                    if (!Main.pState.equals("")) {
                        servername = "sync-server.example";
                    }

                    // The chosen main and alternate servers are handed over through static fields
                    // before the progress activity is started.
                    TwebSyncProgress.servername = servername;
                    TwebSyncProgress.alt_servername = Main.GetConstStr("servername2");
                    Utils.stopService(getApplicationContext());
                    Intent intent = new Intent();
                    intent.setClass(TwebSync.this, TwebSyncProgress.class);
                    startActivity(intent);

                } else {
                    ShowMessage("Не выбрано ни одного параметра!");
                }
            }
        });

        // On the positive button it shows dialog 0, downloads the APK on a new thread so the
        // network call stays off the UI thread, and then signals the handler. Other buttons do
        // nothing.
        DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        showDialog(0);
                        new Thread(
                                new Runnable() {
                                    public void run() {
                                        resultCheck = Tfrmabout.DownloadUpdate(Main.getDefaultResourceUrl() + "/files/grismobileagent.apk");
                                        handler.sendEmptyMessage(0);
                                    }
                                }
                        ).start();
                        break;
                }
            }
        };
    }

    private void updateLoadImageText() {
        // If a refresh is already queued, this call is dropped; the queued runnable reads the
        // loader's state when it runs, so it still shows the latest values.
        if (isRefreshFlag) return;
        isRefreshFlag = true;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // While loading runs, both image checkboxes are hidden and only the status line
                // with the loader's text is shown. When it stops, the checkboxes come back and the
                // status block is hidden.
                if (Main.imageLoader.isWork()) {
                    cImages.setVisibility(View.GONE);
                    cClearImages.setVisibility(View.GONE);
                    lnLoadImageStatus.setVisibility(View.VISIBLE);
                    tvLoadImageStatus.setText(Main.imageLoader.getTextInfo());
                } else {
                    if (Main.imageFromHttp.equals("1")) {
                        cImages.setVisibility(View.GONE);
                    } else {
                        cImages.setVisibility(View.VISIBLE);
                    }
                    cClearImages.setVisibility(View.VISIBLE);
                    lnLoadImageStatus.setVisibility(View.GONE);
                }
                // Cleared only after the views are updated, so a callback arriving during the
                // update is dropped rather than queuing a second runnable.
                isRefreshFlag = false;
            }
        });
    }

    public void ShowMessage(String message) {
        new AlertDialog.Builder(this)
                .setTitle("Сообщение")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }


    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Closes the wait dialog that the positive-button path opened with showDialog(0)
            // before the download thread started.
            dismissDialog(0);
            if (resultCheck == 1) {
                ShowMessage("Ошибка проверки. Возможно отсутствует доступ к сети Интернет!");
            } else if (resultCheck == -1) {
                InstallUpdate();
                // The pending new-version marker is cleared once the installer has been launched.
                Main.pNewVersion = "";
            }
        }
    };

    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                // Cancelable, so the user can close the wait dialog while the download continues
                // on its thread.
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage("Пожалуйста подождите... " + "\n" + "идет загрузка обновления.");
                pDialog.setCancelable(true);
                return pDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    public void InstallUpdate() {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The path must match where Tfrmabout.DownloadUpdate saved the APK; the MIME type makes
        // the system route the Intent to the package installer.
        intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download/grismobileagent.apk")), "application/vnd.android.package-archive");
        startActivity(intent);
    }
}
