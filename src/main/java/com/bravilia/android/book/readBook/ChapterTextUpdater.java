/*
 * Runs on the UI thread: it puts the text into chapterText, resets imageGetterCount, and only then
 * restores the scroll position and reports the blocks as rendered.
 */
package com.bravilia.android.book.readBook;

class ChapterTextUpdater implements Runnable {

    final ChapterTextThread thread;

    ChapterTextUpdater(ChapterTextThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        thread.task.view.chapterText.destroyDrawingCache();
        thread.task.view.chapterText.setText(thread.text);
        thread.task.view.imageGetterCount = 0;
        //restore position
        thread.task.view.restoreScrollPosition();
        thread.task.view.onBlocksRendered(thread.text);
    }
}
