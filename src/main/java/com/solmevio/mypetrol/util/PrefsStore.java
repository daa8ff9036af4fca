/*
 * Reads and writes string and boolean values in the app's default SharedPreferences. Every write
 * commits synchronously and logs the key and value.
 */
package com.solmevio.mypetrol.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import timber.log.Timber;

public class PrefsStore {

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public PrefsStore(Context context) {
        this.prefs = PreferenceManager.
                getDefaultSharedPreferences(context.getApplicationContext());
        // One editor is created and reused, and each put commits at once, so no separate apply
        // step is needed.
        this.editor = prefs.edit();
    }

    public void clear() {
        // Removes every key in the default preferences file, not only those written through this
        // class.
        editor.clear().commit();
    }

    public void putString(String key, String value) {
        editor.putString(key, value).commit();
        Timber.d(key + " = " + value);
    }

    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value).commit();
        Timber.d(key + " = " + value);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }
}
