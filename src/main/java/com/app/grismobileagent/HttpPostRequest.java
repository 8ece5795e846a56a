/*
 * Builds the whole multipart body in memory from MultipartFormData and sends it with a fixed
 * Content-Length. It then reads the response stream, or the error stream, into a byte buffer and
 * decodes it into an HttpPostRequest that serves as the result. Any exception ends in
 * STATUS_ERROR, with the exception's message as the error text. The listener, if there is one,
 * gets progress calls during the read, then one success or error call, and complete last.
 */
package com.app.grismobileagent;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Synchronous multipart/form-data POST, the counterpart of HttpGetRequest: the listener is called
 * on the calling thread, and execute returns once the whole response has been read.
 */
public class HttpPostRequest {
	public static final int STATUS_ERROR   = -1;
	public static final int STATUS_SUCCESS =  1;
	private static final String LOG_TAG = "dLog-HttpPost";

	public static abstract class OnHttpPostRequestListener {

		/** position: bytes of the response read so far; size: its total length. */
		public void progress(int position, int size) {

		}
		public void success(String url, int responseCode, String response) {

		}
		public void error(String url, int responseCode, String response, String error) {

		}
		public void complete(String url, HttpPostRequest request) {

		}
	}

	/** Text fields only; each value is sent in the form's charset (UTF-8 unless set). */
	public static class MultipartFormData {
		private String mCharset = "UTF-8";
		private List<String[]> mFields = new ArrayList<String[]>();

		public MultipartFormData() {

		}

		public MultipartFormData add(String name, String value) {
			// A null value is stored as an empty string, so getBody never writes null.
			mFields.add(new String[] {name, value == null ? "" : value});
			return this;
		}

		public MultipartFormData setCharset(String charset) {
			mCharset = charset;
			return this;
		}

		private byte[] getBody(String boundary) throws Exception {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (String[] field : mFields) {
				// Each field becomes one part: the boundary line, its headers, a blank line, the
				// value, then CRLF.
				body.write(("--" + boundary + "\r\n"
						+ "Content-Disposition: form-data; name=\"" + field[0] + "\"\r\n"
						+ "Content-Type: text/plain; charset=" + mCharset + "\r\n\r\n").getBytes(mCharset));
				body.write(field[1].getBytes(mCharset));
				body.write("\r\n".getBytes(mCharset));
			}
			// The closing boundary carries the trailing "--" that ends the form.
			body.write(("--" + boundary + "--\r\n").getBytes(mCharset));
			return body.toByteArray();
		}
	}

	private int mStatus;
	/**
	 * Stays -1 when the request fails before any response code arrives, for example on a connect
	 * timeout.
	 */
	private int mCode       = STATUS_ERROR;
	private String mResponse = null;
	private String mError    = null;

	private HttpPostRequest() {

	}

	public static HttpPostRequest execute(String url, MultipartFormData data) {
		return execute(url, data, null);
	}

	public static HttpPostRequest execute(String url, MultipartFormData data, OnHttpPostRequestListener l) {
		Log.d(LOG_TAG, "execute");
		HttpPostRequest request = new HttpPostRequest();

		HttpURLConnection con = null;
		InputStream is=null;

		try {
			// The current time in the boundary makes it differ from one request to the next.
			String boundary = "----GMA" + System.currentTimeMillis();
			byte[] body = data.getBody(boundary);

			URL httpUrl = new URL(url);
			Log.d(LOG_TAG, "url = " + httpUrl.toString());
			con = (HttpURLConnection) httpUrl.openConnection();
			con.setReadTimeout(10000 * 12 /* milliseconds */);
			con.setConnectTimeout(10000 * 12 /* milliseconds */);
			con.setUseCaches(false);
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setRequestProperty("Connection", "close");
			con.setRequestProperty("Cache-Control", "no-cache");
			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			con.setRequestMethod("POST");
			// The body is complete before sending, so its exact length can be declared up front.
			con.setFixedLengthStreamingMode(body.length);

			OutputStream os = con.getOutputStream();
			os.write(body);
			os.close();

			request.mCode = con.getResponseCode();
			// Any 2xx code counts as success: 204/100 gives 2, while 302 gives 3 and goes to the
			// error branch.
			if( request.mCode / 100 == 2 ) {
				is = con.getInputStream();

				request.mStatus = STATUS_SUCCESS;
			} else {
				is = con.getErrorStream();
				Log.d(LOG_TAG, "Response code: " + request.mCode);
				request.mStatus = STATUS_ERROR;
			}

			// The body is read whole first, so the listener can follow the bytes received.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// getErrorStream can give null, which leaves the body empty.
			if (is != null) {
				int size = con.getContentLength();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = is.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
					if (l != null) {
						// Without a Content-Length (size -1), the total reported is the byte count
						// read so far, so after each chunk the progress reads as complete.
						l.progress(bytes.size(), size < 0 ? bytes.size() : size);
					}
				}
			}

			// Decoded in the charset the server names, else in the charset the form was sent in.
			String charset = data.mCharset;
			String contentType = con.getContentType();
			if (contentType != null && contentType.toLowerCase().contains("charset=")) {
				// Takes the text after charset= up to the next semicolon and strips quotes; for
				// text/html; charset="utf-8" this gives utf-8.
				charset = contentType.substring(contentType.toLowerCase().indexOf("charset=") + 8).split(";")[0].replace("\"", "").trim();
			}

			int i = 0;
			BufferedReader in= new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes.toByteArray()), charset));

			StringBuilder sb = new StringBuilder();
			String line;
			// readLine drops line endings, so lines are rejoined with a single CR: "a\r\nb\n"
			// becomes "a\rb", and the final newline is lost.
			while ((line = in.readLine()) != null) {
				if( i > 0 )
					sb.append('\r');

				sb.append(line);
				i++;
			}
			in.close();

			if(request.mCode / 100 == 2)
				request.mResponse = sb.toString();
			else
				request.mError = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();

			request.mStatus = STATUS_ERROR;
			Log.d(LOG_TAG, "Request error");

			// An exception without a message leaves mError null, so the listener gets null as its
			// error.
			if (e.getMessage() != null) {
				request.mError = e.getMessage();
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (con != null) {
				con.disconnect();
			}
		}

		if (l != null) {
			if (request.mStatus == STATUS_SUCCESS) {
				// On the error path mResponse is unset, so the listener's response argument is ""
				// and the server's text arrives as the error.
				l.success(url, request.mCode, request.getResponse());
			} else {
				l.error(url, request.mCode, request.getResponse(), request.mError);
			}
			l.complete(url, request);
		}
		return request;
	}

	public String getResponse() {
		return mResponse == null ? "" : mResponse;
	}

	public int getResponseCode() {
		return mCode;
	}
}
