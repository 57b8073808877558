/*
 * Every getter passes a fixed asset path to get, which loads the Typeface on first request and
 * returns the cached object after that. applyTabFont walks a TabLayout's views and sets the medium
 * typeface from the same cache.
 */
package com.bravilia.android.support;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's typefaces, loaded once each from assets/fonts and shared by every screen.
 */
public class FontManager {

    private static final Map<String, Typeface> cache = new HashMap<>();

    /**
     * Synchronized so that two threads asking for the same path at once cannot both load and store
     * it. The cache is never emptied, so each path loads at most once per process. The assets come
     * from the application context.
     */
    private static synchronized Typeface get(Context context, String asset) {
        Typeface typeface = cache.get(asset);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), asset);
            cache.put(asset, typeface);
        }
        return typeface;
    }

    public static Typeface getRegularTypeface(Context context) {
        return get(context, "fonts/Gilroy-Regular.otf");
    }

    public static Typeface getMediumTypeface(Context context) {
        return get(context, "fonts/Gilroy-Medium.otf");
    }

    public static Typeface getBoldTypeface(Context context) {
        return get(context, "fonts/Gilroy-Bold.otf");
    }

    public static Typeface getGeorgia(Context context) {
        return get(context, "fonts/Georgia.ttf");
    }

    public static Typeface getRoboto(Context context) {
        return get(context, "fonts/Roboto-Regular.ttf");
    }

    public static Typeface getRobotoSlab(Context context) {
        return get(context, "fonts/RobotoSlab-Regular.ttf");
    }

    public static Typeface getNotoSerifTypeface(Context context) {
        return get(context, "fonts/NotoSerif-Regular.ttf");
    }

    /** Sets the medium typeface on the title of every tab of the layout. */
    public static void applyTabFont(TabLayout tabLayout) {
        // Treats the layout's first child as the strip holding the tab views, and changes only
        // each tab's direct TextView children. Tabs added after this call keep their former
        // typeface. tabs is null when the layout has no children.
        ViewGroup tabs = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0; tabs != null && i < tabs.getChildCount(); i++) {
            ViewGroup tab = (ViewGroup) tabs.getChildAt(i);
            for (int j = 0; j < tab.getChildCount(); j++) {
                View child = tab.getChildAt(j);
                if (child instanceof TextView) {
                    ((TextView) child).setTypeface(getMediumTypeface(tabLayout.getContext()));
                }
            }
        }
    }
}
