package com.bravilia.android.support;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Frees the image loader's memory cache when a screen goes away, and tidies values read from
 * replies: "null", empty and missing all become null (page URLs, optional texts).
 */
public class CacheCleaner {

    public static void clean() {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
        }
    }

    public static void clear() {
        clean();
    }

    public static void clearCache() {
        clean();
    }

    /** The value, or null when it is missing, empty or the text "null". */
    public static String valueOrNull(String value) {
        return value == null || value.isEmpty() || value.equals("null") ? null : value;
    }

    public static String nullIfEmpty(String value) {
        return valueOrNull(value);
    }

    public static String validate(String value) {
        return valueOrNull(value);
    }

    /** A next/prev page URL of a reply, as the key of that page (null when there is none). */
    public static String cleanUrl(String url) {
        return valueOrNull(url);
    }

    public static String parsePage(String url) {
        return valueOrNull(url);
    }

    public static String clean(String url) {
        return valueOrNull(url);
    }

    /** True when the object holds the key with a value other than JSON null. */
    public static boolean hasValue(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull();
    }
}
