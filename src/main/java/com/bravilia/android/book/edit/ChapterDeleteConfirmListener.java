/*
 * Confirms a chapter deletion: it blocks further long presses, records the pressed row's position
 * and starts the delete task, reaching the activity through the menu listener and its long-click
 * listener.
 */
package com.bravilia.android.book.edit;

import android.content.DialogInterface;

class ChapterDeleteConfirmListener implements DialogInterface.OnClickListener {
    final ChapterMenuListener menuListener;

    ChapterDeleteConfirmListener(ChapterMenuListener menuListener)
    {
        this.menuListener = menuListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        menuListener.listener.adapter.editChapters.canInteract = false;
        menuListener.listener.adapter.editChapters.selectedChapterIndex = menuListener.listener.position;

        menuListener.listener.adapter.editChapters.startDeleteChapter();
    }
}
