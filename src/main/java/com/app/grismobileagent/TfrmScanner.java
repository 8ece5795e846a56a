/*
 * Runs a camera screen that reads EAN-13 barcodes and adds the matched product's quantity to the
 * product list held by Tfrmtovar. A decoded result goes from handleResult to
 * BarcodeScanner.process, whose listener either writes the increased quantity at once or, when the
 * delta is not positive, opens Tfrmaddkol. The listen flag lets only one scan be handled at a
 * time; the listener's onComplete re-enables it, while a CountDownTimer resumes the preview after
 * 500 ms. The last* fields keep the product's values from before the latest scan, so the cancel
 * button can write them back.
 */
package com.app.grismobileagent;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Implements ZXingScannerView.ResultHandler so mScannerView delivers decoded codes to
 * handleResult, and one OnClickListener serves both buttons, btnCancelLast and both quantity
 * fields.
 */
public class TfrmScanner extends Activity implements ZXingScannerView.ResultHandler, View.OnClickListener {

    private LinearLayout container;
    private ZXingScannerView mScannerView;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 10245;

    private BarcodeScanner mBarcodeScanner;

    /**
     * Pending preview-resume timer, or null when none is pending; onFinish clears it and onPause
     * cancels it.
     */
    private CountDownTimer mTimer = null;
    private static final String mTag = "com.example.scanner:myTag";
    protected PowerManager.WakeLock mWakeLock;

    private EditText etQuantity;
    private EditText etTotalQuantity;

    private Button btnCancelLast;

    private TextView tvTcod;
    private TextView tvProductName;
    private TextView tvBarcode;
    private TextView tvPrice;

    /**
     * True when a new scan may be processed; handleResult clears it and only the listener's
     * onComplete sets it back, since resumeCamera is called with canListen false.
     */
    private boolean listen = true;
    private int mCameraId = 0;
    /**
     * Undo state for btnCancelLast; an empty lastTcod means there is nothing to undo.
     */
    private String lastTcod;
    private String lastQuantity;
    private String lastOstProduct;
    private String lastCenaprod;
    private String lastTovar_unit;
    private int lastPrice_id;

    private BarcodeScanner.OnBarcodeProcessedListener mOnBarcodeProcessedListener = new BarcodeScanner.OnBarcodeProcessedListener() {
        @Override
        void onFound(String barcode, String tcod, double delta, String shortIden) {
            // A negative position means the tcod is not in the product list, so the scan stops
            // with an error and Tfrmtovar.TovarPosition keeps its old value.
            int TovarPosition = Tfrmtovar.findTcodPosition(tcod);
            if (TovarPosition < 0) {
                showError(String.format("Неудалось идентифицировать штрихкод \"%s\"!", barcode));
                return;
            }
            // Moves the shared cursor row; every later getCursorString and getCursorInt call in
            // this flow reads from it, so this must come first.
            Tfrmtovar.TovarPosition = TovarPosition;
            int price_id = getCurrentTovarPriceId();


            String tovarName = "";
            String ostProduct = "";
            String cenaprod = "";
            // A positive delta is added directly; zero or a negative delta opens the manual
            // quantity screen instead.
            if (delta > 0.0) {
                tovarName = Tfrmtovar.getCursorString("tovar_name");
                String quantity = Tfrmtovar.getCursorString("tovar_kolnal");
                // An unparsable quantity becomes "0" so the value saved for undo is numeric.
                try {
                    Double.parseDouble(quantity);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    quantity = "0";
                }

                ostProduct = Tfrmtovar.getCursorString("tovar_klient_ost");
                ostProduct = valueOrZero(ostProduct);
                String tovar_unit = Tfrmtovar.getCursorString("tovar_unit");
                // Example: quantity "2" and delta 1 give "3.000".
                String newQuantity = calculateNewQuantity(quantity, delta);
                cenaprod = getCurrentTovarPrice(price_id);
                // The pre-scan quantity is saved, not newQuantity, so cancelling rewrites the old
                // amount.
                lastTcod = tcod;
                lastQuantity = quantity;
                lastOstProduct = ostProduct;
                lastCenaprod = cenaprod;
                lastPrice_id = price_id;
                lastTovar_unit = tovar_unit;

                // The price was read before this write, while tovar_kolnal still held the pre-scan
                // quantity that getCurrentTovarPrice uses to choose its column.
                Tfrmtovar.addkolProduct(lastTcod, newQuantity, lastOstProduct, lastCenaprod, lastPrice_id, lastTovar_unit);

                setTextes(tcod, tovarName, barcode, cenaprod, shortIden, newQuantity);
                btnCancelLast.setEnabled(true);
            } else {
                navToAddKolView(tcod, price_id);
            }
        }

        @Override
        public void onError(String message) {
            super.onError(message);
            // The message is shown in the same barcode-identification error text as an unknown
            // tcod.
            showError(String.format("Неудалось идентифицировать штрихкод \"%s\"!", message));
        }

        @Override
        public void onComplete() {
            super.onComplete();
            // Re-enables scanning once processing has finished; until then handleResult ignores
            // results.
            listen = true;
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.frmscanner);


        tvTcod = findViewById(R.id.tvTcod);
        tvProductName = findViewById(R.id.tvProductName);
        tvBarcode = findViewById(R.id.tvBarcode);
        tvPrice = findViewById(R.id.tvPrice);
        etQuantity = findViewById(R.id.etQuantity);
        etTotalQuantity = findViewById(R.id.etTotalQuantity);

        etQuantity.setOnClickListener(this);
        etTotalQuantity.setOnClickListener(this);

        btnCancelLast = findViewById(R.id.btnCancelLast);
        btnCancelLast.setOnClickListener(this);

        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view

        // Only EAN-13 codes are decoded.
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        formats.add(BarcodeFormat.EAN_13);
        mScannerView.setFormats(formats);

        Button btnReverse = findViewById(R.id.reverse);
        btnReverse.setOnClickListener(this);

        Button btnExit = findViewById(R.id.exit);
        btnExit.setOnClickListener(this);

        container = findViewById(R.id.container);
        container.addView(mScannerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A screen-dim wake lock keeps the screen on while scanning; it is released in onDestroy.
        this.mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, mTag);
        this.mWakeLock.acquire();

        mBarcodeScanner = new BarcodeScanner(this, mOnBarcodeProcessedListener);

        // Runs after btnCancelLast is found, since resetTextes disables it.
        resetTextes();
    }

    /**
     * Clears the display and the undo state, leaving the cancel button disabled until the next
     * direct add.
     */
    private void resetTextes() {
        setTextes("", "", "", "", "", "");
        btnCancelLast.setEnabled(false);
        lastTcod = "";
        lastQuantity = "";
        lastOstProduct = "";
        lastCenaprod = "";
        lastPrice_id = 0;
        lastTovar_unit = "";
    }

    private void setTextes(String tcod, String tovarName, String barcode, String cenaprod, String shortIden, String newQuantity) {
        tvTcod.setText(tcod);
        tvProductName.setText(tovarName);
        tvBarcode.setText(barcode);
        tvPrice.setText(cenaprod);
        etQuantity.setText(shortIden);
        etTotalQuantity.setText(newQuantity);
    }

    /**
     * Finishes this activity after starting Tfrmaddkol, so leaving that screen does not return
     * here.
     */
    private void navToAddKolView(String tcod, int Price_id) {
        Intent intent = new Intent();
        intent.setClass(this, Tfrmaddkol.class);
        intent.putExtra("tcod", tcod);
        intent.putExtra("price_id", Price_id);
        startActivity(intent);
        finish();
    }

    /**
     * Unparsable input counts as 0, and the result is clamped at zero, e.g. "1.5" with delta -2
     * gives "0.000". The format uses the default locale, so a comma decimal separator is turned
     * into a dot.
     */
    private String calculateNewQuantity(String currentQuantityString, double delta) {
        double currentQuantity;
        try {
            currentQuantity = Double.parseDouble(currentQuantityString);
        } catch (Exception e) {
            e.printStackTrace();
            currentQuantity = 0;
        }
        double newQuantity = currentQuantity + delta;
        if (newQuantity < 0) newQuantity = 0;

        return (String.format("%.3f", newQuantity)).replace(",", ".");
    }

    /**
     * When Main.isSkidka is 0, a product that already has a quantity above 0 uses
     * tovar_cenaprod_origin; otherwise the column is "tovar_cena" plus price_id, e.g. price_id 2
     * reads "tovar_cena2". Any other isSkidka value always uses tovar_cenaprod_origin. The
     * quantity is parsed without comma conversion, so a value such as "1,5" counts as 0.
     */
    private String getCurrentTovarPrice(int price_id) {

        String cenaprod;

        if (Main.isSkidka == 0) {
            String currentQuantity = Tfrmtovar.getCursorString("tovar_kolnal");
            double dCurrentQuantity;
            try {
                dCurrentQuantity = Double.parseDouble(currentQuantity);
            } catch (Exception e) {
                e.printStackTrace();
                dCurrentQuantity = 0;
            }

            if (dCurrentQuantity > 0) {
                cenaprod = Tfrmtovar.getCursorString("tovar_cenaprod_origin");
            } else {
                cenaprod = Tfrmtovar.getCursorString("tovar_cena" + String.valueOf(price_id));
            }
        } else {
            cenaprod = Tfrmtovar.getCursorString("tovar_cenaprod_origin");
        }
        // A null price becomes "0", commas become dots, and valueOrZero turns anything still
        // unparsable into "0".
        if (cenaprod == null) cenaprod = "0";
        cenaprod = cenaprod.replaceAll(",", ".");

        cenaprod = valueOrZero(cenaprod);
        return cenaprod;
    }

    /**
     * Returns "0" for null, blank or non-numeric input, and otherwise returns the string
     * unchanged.
     */
    private String valueOrZero(String value) {
        if ((value == null) || (value.trim().equals(""))) value = "0";

        try {
            Double.parseDouble(value);
        } catch (Exception ex) {
            ex.printStackTrace();
            value = "0";
        }
        return value;
    }

    /**
     * The row's price_id is kept only when its quantity is at least 0.001; otherwise, or when the
     * id is 0 or less, Main.CenaPrice is used. Example: price_id 3 with quantity "0" gives
     * Main.CenaPrice. A null or unparsable quantity leaves 0, because the exception is caught.
     */
    private int getCurrentTovarPriceId() {
        int res = Tfrmtovar.getCursorInt("price_id");

        String currentQuantityString = Tfrmtovar.getCursorString("tovar_kolnal");
        double currentQuantity = 0;
        try {
            currentQuantity = Double.parseDouble(currentQuantityString.replace(",", "."));
        } catch (Exception ex) {
        }

        if (currentQuantity < 0.001)
            res = 0;

        if (res <= 0){
            res = Main.CenaPrice;
        }
        return res;
    }

    private void showError(String message) {
        ShowMessage(message);
        Sound.error(this);
    }

    private void ShowMessage(String message) {
        new AlertDialog.Builder(this)
                .setTitle("Сообщение")
                .setMessage(message)
                .setPositiveButton("OK", null).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.mWakeLock.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera starts with the current mCameraId before the permission check; if permission
        // is granted later, onRequestPermissionsResult starts it again.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera(mCameraId);
        requestCameraPermissions();
    }

    /**
     * Does nothing when permission is already granted; on the rationale path, the request is made
     * only after the user presses Continue.
     */
    private void requestCameraPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {

                // Show an explanation to the user; the permission is requested
                // again once the user continues.

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("Разрешение на доступ к камере");
                builder.setMessage("Камера будет использована для сканирования штрих-кодов без стороннего оборудования");

                // add the buttons
                builder.setPositiveButton("Продолжить", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(TfrmScanner.this,
                                new String[]{Manifest.permission.CAMERA},
                                MY_PERMISSIONS_REQUEST_CAMERA);
                    }
                });
                builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                // create and show the alert dialog
                AlertDialog dialog = builder.create();
                dialog.show();

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera request code is handled; other codes fall through.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted, start the camera.
                    mScannerView.startCamera(mCameraId);
                } else {
                    // A denial shows a long toast near the top of the screen and leaves the camera
                    // unstarted.
                    Toast toast = Toast.makeText(this, "Доступ к камере запрещен!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
                    toast.show();
                }
                return;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling the pending timer keeps its onFinish from resuming a preview on a stopped
        // camera.
        if (mTimer != null)
            mTimer.cancel();
        try {
            mScannerView.stopCamera();           // Stop camera on pause
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void handleResult(Result rawResult) {
        // Results arriving while a scan is still being processed are dropped, but the preview is
        // still resumed below.
        if (listen) {
            listen = false;
            // The vibration runs on its own short-lived thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    v.vibrate(300);
                }
            }).start();

            mBarcodeScanner.process(rawResult.getText());

            Sound.beep(this);
        }
        // Resumes the preview after 500 ms without touching listen, which only onComplete
        // restores.
        resumeCamera(500,false);
    }

    /**
     * The 100 ms tick interval is unused; only onFinish acts, and it clears mTimer.
     */
    private void resumeCamera(long duration, final boolean canListen) {
        // Resume the camera preview after the given delay.
        mTimer = new CountDownTimer(duration, 100) {
            public void onTick(long millisUntilFinished) {
                // Do nothing.
            }

            public void onFinish() {
                if (canListen) listen = true;
                mScannerView.resumeCameraPreview(TfrmScanner.this);
                mTimer = null;
            }
        };
        mTimer.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit:
                finish();
                break;
            case R.id.reverse:
                // Switch to the next camera
                mCameraId++;
                // Cycles through the device cameras, e.g. with two cameras the id goes 0, 1, 0.
                if (mCameraId >= Camera.getNumberOfCameras()) mCameraId = 0;
                mScannerView.stopCamera();
                mScannerView.startCamera(mCameraId);
                break;
            case R.id.btnCancelLast:
                if (!lastTcod.equals("")) {
                    // Writes back the product's pre-scan quantity, stock, price, price id and
                    // unit. resetTextes then clears the undo state, so only the latest scan can be
                    // undone.
                    Tfrmtovar.addkolProduct(lastTcod, lastQuantity, lastOstProduct, lastCenaprod, lastPrice_id, lastTovar_unit);
                }
                resetTextes();
                break;
            case R.id.etQuantity:
            case R.id.etTotalQuantity:
                // Tapping either quantity field opens manual entry for the last directly added
                // product.
                if (!lastTcod.equals(""))
                    navToAddKolView(lastTcod, lastPrice_id);
                break;
        }
    }
}
