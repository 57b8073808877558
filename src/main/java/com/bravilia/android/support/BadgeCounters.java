/*
 * Each setter writes the value to the preferences first, then publishes it to a static
 * MutableLiveData that observers read through the getters as a read-only LiveData. Counts are
 * published as text, so setNotificationCount(3) stores the int 3 and posts "3". Until its setter
 * runs, a LiveData holds no value.
 */
package com.bravilia.android.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * App-wide drawer badges: the user's avatar URL and the unread notification and message counts.
 * Each value is also kept in the "settings" preferences, where the screens read it back.
 */
public class BadgeCounters {

    private static final MutableLiveData<String> avatarUrl = new MutableLiveData<>();
    private static final MutableLiveData<String> notificationCount = new MutableLiveData<>();
    private static final MutableLiveData<String> messagesCount = new MutableLiveData<>();

    public static LiveData<String> getAvatarUrl() {
        return avatarUrl;
    }

    public static LiveData<String> getNotificationCount() {
        return notificationCount;
    }

    public static LiveData<String> getMessagesCount() {
        return messagesCount;
    }

    public static void setAvatarUrl(String url) {
        prefs().edit().putString(Constants.loginAvatarUrlKey, url).apply();
        post(avatarUrl, url);
    }

    public static void setNotificationCount(int count) {
        prefs().edit().putInt(Constants.counterNotificationKey, count).apply();
        post(notificationCount, String.valueOf(count));
    }

    public static void setMessagesCount(int count) {
        prefs().edit().putInt(Constants.counterMessagesKey, count).apply();
        post(messagesCount, String.valueOf(count));
    }

    private static SharedPreferences prefs() {
        return GlobalApplication.getAppContext().getSharedPreferences(Constants.settingsPrefsName, Context.MODE_PRIVATE);
    }

    /**
     * On the main thread setValue delivers the value to observers at once. Other threads must use
     * postValue, which hands the value to the main thread later; of several quick posts, only the
     * latest is delivered.
     */
    private static void post(MutableLiveData<String> data, String value) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            data.setValue(value);
        } else {
            data.postValue(value);
        }
    }
}
