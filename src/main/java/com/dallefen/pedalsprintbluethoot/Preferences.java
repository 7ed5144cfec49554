package com.dallefen.pedalsprintbluethoot;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings. The context is only kept here, since a service builds this before
 * its context is attached.
 */
public class Preferences {

    private static final String NAME = "PedalSprintBt";
    private final Context mContext;

    public Preferences(Context context) {
        mContext = context;
    }

    /**
     * Looked up on each call instead of in the constructor, since the context may not be usable
     * yet when this object is built.
     */
    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String get(String key) {
        return prefs().getString(key, null);
    }

    public void set(String key, String value) {
        // apply writes in the background, but get sees the new value at once.
        prefs().edit().putString(key, value).apply();
    }
}
