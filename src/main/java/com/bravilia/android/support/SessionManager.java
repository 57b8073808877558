package com.bravilia.android.support;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravilia.android.objects.UserAccount;

/**
 * The signed-in user's session: the ids kept in the "settings" preferences and the account last
 * loaded by the settings screens.
 */
public class SessionManager {

    private static SessionManager instance;

    private final Context app;
    private final SharedPreferences prefs;
    private UserAccount user;

    private SessionManager(Context context) {
        app = context.getApplicationContext();
        prefs = app.getSharedPreferences(Constants.settingsPrefsName, Context.MODE_PRIVATE);
    }

    public static synchronized SessionManager getInstance(Context context) {
        // one per application: a test starts a new one for each case
        if (instance == null || instance.app != context.getApplicationContext()) {
            instance = new SessionManager(context);
        }
        return instance;
    }

    public UserAccount getUser() {
        return user;
    }

    public void saveUser(UserAccount user) {
        this.user = user;
    }

    public String getId() {
        return prefs.getString(Constants.userIdKey, "");
    }

    public String getId3() {
        return prefs.getString(Constants.userId3Key, "");
    }

    public String getId2() {
        return prefs.getString(Constants.userId2Key, "");
    }

    public void setId2(String id2) {
        prefs.edit().putString(Constants.userId2Key, id2).apply();
    }

    public void setId3(String id3) {
        prefs.edit().putString(Constants.userId3Key, id3).apply();
    }

    /** Signs out: forgets the account and removes the login data from the preferences. */
    public void clear2() {
        user = null;
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("login_") || key.startsWith("counter_")) {
                editor.remove(key);
            }
        }
        editor.remove(Constants.isLoginKey).remove(Constants.userIdKey).remove(Constants.userId2Key)
                .remove(Constants.userId3Key).remove(Constants.tokenKey).remove(Constants.nameKey).commit();
    }

    public void clearSession() {
        clear2();
    }
}
