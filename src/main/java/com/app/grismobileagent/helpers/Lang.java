/*
 * Loads a flat JSON object of translations from the asset named lang-<language>.json and looks up
 * strings by key. If the asset cannot be loaded or parsed, the text map is empty and get returns
 * every key unchanged.
 */
package com.app.grismobileagent.helpers;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Lang {

    protected JSONObject mTexts;

    public Lang(Context context, int language) {

        try {
            mTexts = new JSONObject(loadJSONFromAsset(context, language));
        } catch (Exception e) {
            // Any failure while loading or parsing leaves an empty object, so get never sees a
            // null mTexts.
            mTexts = new JSONObject();
        }

    }

    /**
     * Wczytywanie danych z pliku JSON
     */
    protected String loadJSONFromAsset(Context context, int language) {

        String json = null;

        try {

            InputStream is = context.getAssets().open("lang-" + language +".json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        return json;
    }

    /**
     * Tłumaczymy tekst
     */
    public String get(String s) {

        // A missing key, or a value that getString rejects, returns the key itself as the fallback
        // text.
        if (mTexts.has(s)) {

            try {
                return mTexts.getString(s);
            } catch (JSONException e) {
                e.printStackTrace();
                return s;
            }
        }

        return s;
    }
}
