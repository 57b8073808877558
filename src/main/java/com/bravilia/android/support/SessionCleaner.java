package com.bravilia.android.support;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Signs the user out as it is created; callers then open the sign-in screen.
 */
public class SessionCleaner {

    public SessionCleaner(WeakReference<Context> context) {
        Context c = context.get();
        SessionManager.getInstance(c != null ? c : GlobalApplication.getAppContext()).clearSession();
    }
}
