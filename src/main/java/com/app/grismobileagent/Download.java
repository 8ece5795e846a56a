package com.app.grismobileagent;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file on its own thread, started by the constructor. The listener hears exactly one
 * final state per download: 2 finished or 4 error (3, cancelled, has no trigger: nothing cancels a
 * download).
 */
public class Download implements Runnable {
	private static final String LOG_TAG = "GMA-Download";

	public interface OnChangeListener {
		public void onChange(int state, String path);
	}

	private final URL mUrl;
	private final String mSaveTo;
	private final OnChangeListener mListener;

	public Download(URL url, String saveTo, OnChangeListener l) {
		mUrl = url;
		mSaveTo = saveTo;
		mListener = l;
		new Thread(this).start();
	}

	@Override
	public void run() {
		int state = 4;
		File file = new File(mSaveTo);
		HttpURLConnection con = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			con = (HttpURLConnection) mUrl.openConnection();
			con.setReadTimeout(10000 * 12);
			con.setConnectTimeout(10000 * 12);
			if (con.getResponseCode() / 100 == 2) {
				is = con.getInputStream();
				os = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int count;
				while ((count = is.read(buffer)) != -1) {
					os.write(buffer, 0, count);
				}
				state = 2;
			} else {
				Log.d(LOG_TAG, "Response code: " + con.getResponseCode() + " " + mUrl);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) is.close();
				if (os != null) os.close();
			} catch (Exception e) {
				state = 4;
			}
			if (con != null) con.disconnect();
		}
		// A partly written file is removed, so it is not taken for the picture.
		if (state == 4) file.delete();

		if (mListener != null) mListener.onChange(state, mSaveTo);
	}
}
