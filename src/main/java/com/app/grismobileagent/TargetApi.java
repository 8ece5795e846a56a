/*
 * Posts JSON actions to the target endpoint under the default resource URL, adding a sys_const
 * block with database id, serial code, version and IMEI to each payload. One lazily created
 * instance keeps the context it was first given.
 */
package com.app.grismobileagent;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class TargetApi {
    private static TargetApi mTargetApi = null;
    /**
     * Computed once when the class loads, from what Main.getDefaultResourceUrl returns at that
     * moment.
     */
    private static final String URL = Main.getDefaultResourceUrl() + "/android_clients/exchange/target.php";

    private Context mContext;

    public static TargetApi getInstance(Context context) {
        if(mTargetApi == null) {
            mTargetApi = new TargetApi(context);
        }

        return mTargetApi;
    }

    private TargetApi(Context context) {
        mContext = context;
        mTargetApi = this;
    }

    public void post(String action, JSONObject data, HttpPostRequest.OnHttpPostRequestListener onHttpPostRequestListener) {
        String serialNo = Main.getSerialNo(mContext);
        String url = URL + "?a="+action+"&code=" + serialNo;

        if(data == null) {
            data = new JSONObject();
        }

        // When Main.pVersion still equals this literal, Main.getProgrammVersion is called before
        // the version is copied into sys_const.
        if (Main.pVersion.equals("0.9.0.24")) {
            Main.getProgrammVersion(mContext);
        }

        try {
            String imei = Main.getImei(mContext);

            JSONObject sysConstJson = new JSONObject();
            sysConstJson.put("dbid", Main.dbId);
            sysConstJson.put("code", serialNo);
            sysConstJson.put("version", Main.pVersion);
            sysConstJson.put("imei", imei);

            // Overwrites any sys_const key the caller set. A JSONException is only printed, and
            // the request is still sent.
            data.put("sys_const", sysConstJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpPostRequest.MultipartFormData multipartFormData = new HttpPostRequest.MultipartFormData();
        // The payload goes as the form field data in UTF-8, with the action and serial code in the
        // query string.
        multipartFormData.setCharset("UTF-8").add("data", data.toString());
        HttpPostRequest.execute(url, multipartFormData, onHttpPostRequestListener);
    }
}
