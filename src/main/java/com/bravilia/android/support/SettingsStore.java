package com.bravilia.android.support;

import android.content.Context;

/**
 * Read access to the stored settings from code that has no Context.
 */
public class SettingsStore {

    /** The signed-in user's id ("" when signed out). */
    public static String getId() {
        return GlobalApplication.getAppContext()
                .getSharedPreferences(Constants.settingsPrefsName, Context.MODE_PRIVATE)
                .getString(Constants.userIdKey, "");
    }
}
