/*
 * Saves one key/value pair to BookCacheDatabase on an AsyncTask background thread, and reads a
 * cached value back on the caller's thread. Each operation opens its own database from the
 * application context and closes it before returning.
 */
package com.bravilia.android.support;

import android.os.AsyncTask;

public class DatabaseWriteTask extends AsyncTask<Void, Void, Void> {

    private String key;
    private String value;

    public DatabaseWriteTask() {
    }

    public DatabaseWriteTask(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        BookCacheDatabase bookCacheDatabase = new BookCacheDatabase(GlobalApplication.getAppContext());
        bookCacheDatabase.putInCache(key, value);
        bookCacheDatabase.close();
        return null;
    }

    /**
     * Runs directly on the calling thread rather than through execute(), and ignores the
     * constructor's key and value because the argument shadows the field.
     */
    public String loadValue(String key) {
        BookCacheDatabase bookCacheDatabase = new BookCacheDatabase(GlobalApplication.getAppContext());
        String tempValue = bookCacheDatabase.getFromCache(key);
        bookCacheDatabase.close();
        return tempValue;
    }
}
