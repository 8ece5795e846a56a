// Stand-in for ZXingScannerView of dm77's barcodescanner library (me.dm7.barcodescanner:zxing): there
// is no camera, so codes come from scan(text), which the device console's `scan <barcode>` calls;
// not the real library.
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.List;

public class ZXingScannerView extends FrameLayout {
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private static ZXingScannerView sStarted;

    private List<BarcodeFormat> mFormats;
    private ResultHandler mResultHandler;
    private boolean mPreviewRunning;

    public ZXingScannerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public void setFormats(List<BarcodeFormat> formats) {
        mFormats = formats;
    }

    public void setResultHandler(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    public void startCamera(int cameraId) {
        synchronized (ZXingScannerView.class) {
            sStarted = this;
            mPreviewRunning = true;
        }
    }

    public void stopCamera() {
        synchronized (ZXingScannerView.class) {
            if (sStarted == this)
                sStarted = null;
            mPreviewRunning = false;
        }
    }

    public void resumeCameraPreview(ResultHandler resultHandler) {
        synchronized (ZXingScannerView.class) {
            mResultHandler = resultHandler;
            mPreviewRunning = true;
        }
    }

    /**
     * Delivers a "decoded" code to the started view's handler on the main thread, as a camera frame
     * would; the preview then pauses until resumeCameraPreview. False when no view is started, it has
     * no handler or its preview is paused.
     */
    public static boolean scan(String text) {
        final ZXingScannerView view;
        final ResultHandler handler;
        synchronized (ZXingScannerView.class) {
            view = sStarted;
            if (view == null || view.mResultHandler == null || !view.mPreviewRunning)
                return false;
            view.mPreviewRunning = false;
            handler = view.mResultHandler;
        }
        BarcodeFormat format = text.matches("\\d{13}") ? BarcodeFormat.EAN_13 : BarcodeFormat.CODE_128;
        if (view.mFormats != null && !view.mFormats.isEmpty() && !view.mFormats.contains(format))
            format = view.mFormats.get(0);
        final Result result = new Result(text, null, null, format);
        new Handler(view.getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.handleResult(result);
            }
        });
        return true;
    }
}
