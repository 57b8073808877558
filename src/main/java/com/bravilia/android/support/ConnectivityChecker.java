package com.bravilia.android.support;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Calendar;

/**
 * Tells the lists whether age-restricted items of other users must be hidden: yes while the
 * signed-in user's birthday ("login_birthday", yyyy-mm-dd) is unknown or less than 18 years ago.
 */
public class ConnectivityChecker {

    private static final ConnectivityChecker instance = new ConnectivityChecker();

    public static ConnectivityChecker getInstance() {
        return instance;
    }

    public boolean mustHideAgeRestricted(WeakReference<Context> context) {
        Context c = context.get() != null ? context.get() : GlobalApplication.getAppContext();
        String birthday = c.getSharedPreferences(Constants.settingsPrefsName, Context.MODE_PRIVATE)
                .getString(Constants.loginBirthdayKey, "");
        try {
            String[] parts = birthday.split("-");
            Calendar adult = Calendar.getInstance();
            adult.set(Integer.parseInt(parts[0]) + 18, Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
            return parts[0].equals("0000") || adult.after(Calendar.getInstance());
        } catch (RuntimeException e) {
            return true;
        }
    }
}
