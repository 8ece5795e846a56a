/*
 * Performs a blocking HTTP GET and returns the outcome as a result object, optionally reporting to
 * a listener. On a 2xx status the body comes from the input stream and is kept as the response;
 * otherwise the error stream is read and kept as error text. Callbacks run on the calling thread:
 * beforeSend, then success or error, then complete.
 */
package com.app.grismobileagent;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpGetRequest {
	public static final int STATUS_ERROR   = -1;
	public static final int STATUS_SUCCESS =  1;
	private static final String LOG_TAG = "dLog-HttpGet";
	
	/**
	 * Every callback has an empty default, so subclasses override only what they need.
	 */
	public static abstract class OnHttpGetRequestListener {

		public void beforeSend(String url) {

		}
		public void success(String url, int responseCode, String response) {
			
		}
		public void error(String url, int responseCode, String response, String error) {
			
		}
		public void complete(String url, HttpGetRequest response) {
			
		}
	}
	
	/**
	 * Starts at 0 and becomes STATUS_SUCCESS only after a 2xx code, so every other outcome leaves
	 * isSuccess false.
	 */
	private int mStatus;
	/**
	 * Stays -1 when the request fails before a status is read.
	 */
	private int mCode       = STATUS_ERROR;
	private String mResponse = null;
	private String mError    = null;
	
	private HttpGetRequest() {
		
	}
	
	public static HttpGetRequest execute(String url) {
		return execute(url, null);
	}
	
	public static HttpGetRequest execute(String url, OnHttpGetRequestListener l) {
		Log.d(LOG_TAG, "execute");
		HttpGetRequest request = new HttpGetRequest();
		if (l != null) {
			l.beforeSend(url);
		}
		
		HttpURLConnection con = null;
		InputStream is=null;
		
		try {
			URL httpUrl = new URL(url);
			Log.d(LOG_TAG, "url = " + httpUrl.toString());
			con = (HttpURLConnection) httpUrl.openConnection();
			// Both timeouts are 120000 ms.
			con.setReadTimeout(10000 * 12 /* milliseconds */);
	        con.setConnectTimeout(10000 * 12 /* milliseconds */);
	        con.setUseCaches(false);
	        con.setDoInput(true);
	        con.setRequestProperty("Connection", "close");
	        con.setRequestProperty("Cache-Control", "no-cache");
	        con.setRequestMethod("GET");
	        
	        request.mCode = con.getResponseCode();
	        // Integer division groups codes by class: 204 / 100 is 2, 404 / 100 is 4.
	        if( request.mCode / 100 == 2 ) {
                is = con.getInputStream();

                request.mStatus = STATUS_SUCCESS;
            } else {
                is = con.getErrorStream();
                Log.d(LOG_TAG, "Response code: " + request.mCode);
                request.mStatus = STATUS_ERROR;
            }
	        
	        int i = 0;
            // A null error stream makes the reader throw, and the catch marks the request failed.
            BufferedReader in= new BufferedReader(new InputStreamReader(is));

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                // Lines are joined with a carriage return only, so a body of "a\nb" is stored as
                // "a\rb".
                if( i > 0 )
                    sb.append('\r');

                Log.d( LOG_TAG, line );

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
				l.success(url, request.mCode, request.mResponse);
			} else {
				l.error(url, request.mCode, request.mResponse, request.mError);
			}
			l.complete(url, request);
		}
		return request;
	}
	
	public boolean isSuccess() {
		return mStatus == STATUS_SUCCESS;
	}
	
	public String getResponse() {
		// Never returns null; a failed request gives an empty string.
		return mResponse == null ? "" : mResponse;
	}
	
	public String getError() {
		return mError;
	}
	
	public int getResponseCode() {
		return mCode;
	}
}
