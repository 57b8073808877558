package com.bravilia.android.support;

/**
 * Page URLs of paged replies.
 */
public class UrlUtils {

    public static String cleanUrl(String url) {
        return CacheCleaner.valueOrNull(url);
    }
}
