/*
 * Two touch paths share startY and dragging. onInterceptTouchEvent watches moves over the children
 * and takes the gesture once the finger has moved up past the touch slop and no child can scroll
 * further toward its end. onTouchEvent then follows the gesture and, on release beyond
 * triggerDistance, shows the spinner and calls the listener. The spinner stays until
 * setRefreshing(false), and canStartDrag refuses new drags while refreshing or disabled. The
 * spinner is itself a child, so the scroll check skips it.
 */
package com.bravilia.android.support.refreshBottom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

/**
 * Pull-to-refresh from the bottom: when its list is scrolled to the end, dragging up further than
 * a threshold starts a refresh, shown by a spinner at the bottom until setRefreshing(false).
 */
public class SwipeRefreshLayoutBottom extends FrameLayout {

    public interface RefreshListener {
        void onRefresh();
    }

    private final ProgressBar progress;
    private final int touchSlop;
    private final int triggerDistance;
    private RefreshListener listener;
    private boolean refreshing;
    private boolean dragging;
    private float startY;

    public SwipeRefreshLayoutBottom(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayoutBottom(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 64 dp in pixels: at density 2 a drag must cover 128 px to trigger.
        triggerDistance = (int) (64 * getResources().getDisplayMetrics().density);
        progress = new ProgressBar(context);
        progress.setVisibility(GONE);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setOnRefreshListener(RefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        progress.setVisibility(refreshing ? VISIBLE : GONE);
        if (refreshing) {
            // Children added after the constructor, such as those inflated from XML, draw over the
            // spinner; moving it to the front keeps it visible.
            progress.bringToFront();
        }
    }

    /** The spinner takes the first colour. */
    public void setColorSchemeResources(int... colorResIds) {
        // An empty list leaves the tint unchanged, and colours after the first are not used.
        if (colorResIds.length > 0) {
            progress.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), colorResIds[0])));
        }
    }

    private boolean canStartDrag() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A child that can still scroll toward its end keeps the upward drag for its own
            // scrolling.
            if (child != progress && child.canScrollVertically(1)) {
                return false;
            }
        }
        return isEnabled() && !refreshing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // startY minus the current y is positive for an upward move. With a slop of 16,
                // going from 500 to 480 is 20 and starts a drag.
                if (!dragging && startY - event.getY() > touchSlop && canStartDrag()) {
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Returning true takes the rest of the gesture from the child: it receives ACTION_CANCEL,
        // and later events come to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                // A down reaching this method was not consumed by a child, so the layout claims
                // the gesture only when a drag could start.
                return canStartDrag();
            case MotionEvent.ACTION_MOVE:
                if (!dragging && startY - event.getY() > touchSlop && canStartDrag()) {
                    dragging = true;
                }
                return dragging;
            case MotionEvent.ACTION_UP:
                // The distance runs from the down position, not from where the drag began. At
                // density 2, going from 600 to 460 is 140 px, more than 128, so a refresh starts.
                if (dragging && startY - event.getY() > triggerDistance) {
                    // The refreshing state is set before the listener runs, so the listener sees
                    // isRefreshing() true and can end it with setRefreshing(false) straight away.
                    setRefreshing(true);
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
        }
        // Actions not handled above, such as extra pointers, get FrameLayout's default handling.
        return super.onTouchEvent(event);
    }
}
