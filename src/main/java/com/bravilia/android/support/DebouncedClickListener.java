package com.bravilia.android.support;

import android.view.View;

// Fires only on a second click that follows the previous one within the interval.
public abstract class DebouncedClickListener implements View.OnClickListener {
    /**
     * Zero means no pending first click, so the next click only arms the listener.
     */
    private long lastClickTime = 0;
    private static final long CLICK_INTERVAL_MS = 300;

    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();

        if (currentTime - lastClickTime < CLICK_INTERVAL_MS) {
            onDoubleClick(v);
            // Resetting means a third rapid click starts a new pair instead of firing again.
            lastClickTime = 0;
        } else {
            lastClickTime = currentTime;
        }
    }

    public abstract void onDoubleClick(View v);
}
