/*
 * Carries the rendered chapter text from a background thread. run passes a ChapterTextUpdater for
 * this thread to the task's activity via runOnUiThread.
 */
package com.bravilia.android.book.readBook;

import android.text.Spanned;
import android.util.Log;

/** Posts the chapter text to the UI thread */
class ChapterTextThread extends Thread {

    final ReadBookView.LoadLocalBlocksTask task;
    final Spanned text;

    ChapterTextThread(ReadBookView.LoadLocalBlocksTask task, Spanned text) {
        this.task = task;
        this.text = text;
    }

    @Override
    public void run() {
        try {
            task.view.runOnUiThread(new ChapterTextUpdater(this));
        } catch (Exception e) {
            Log.i("---","Exception in thread");
        }
    }



}
