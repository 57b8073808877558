/*
 * Handles the choice made in a chapter's long-press menu, whose index matches the activity's
 * dialogItems: open the chapter's blocks, rename it, toggle its publish status, or delete it after
 * confirmation. It reaches the activity through the long-click listener's adapter. It passes the
 * pressed row's position on by writing selectedChapterIndex before a task or screen starts. Index
 * 4 has no case, so choosing it only closes the menu.
 */
package com.bravilia.android.book.edit;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.bravilia.android.R;

class ChapterMenuListener implements DialogInterface.OnClickListener
{
	final ChapterLongClickListener listener;

	ChapterMenuListener(ChapterLongClickListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch (which)
		{
			// Edit the chapter's blocks
			case 0:
			{
				listener.holder.itemView.getContext().startActivity(
					new Intent(listener.holder.itemView.getContext(), EditBlockV3.class)
						.putExtra("book", listener.adapter.editChapters.book)
						.putExtra("isFullLoadBook", listener.adapter.editChapters.isFullLoadBook)
						.putExtra("numberChapter", listener.position)
				);
				break;
			}
			case 1:
			{
				// Rename chapter
				listener.adapter.editChapters.selectedChapterIndex = listener.position;

				// Request code 0 differs from editBookRequestCode, and onActivityResult checks
				// only the result code.
				listener.adapter.editChapters.startActivityForResult(
						new Intent(listener.adapter.editChapters.getApplicationContext(), EditChapterName.class)
								.putExtra("chapter_id", listener.adapter.editChapters.book.getChapters().get(listener.position).getId())
								.putExtra("chapter_title", listener.adapter.editChapters.book.getChapters().get(listener.position).getUrl())
								.putExtra("book_id", String.valueOf(listener.adapter.editChapters.book.getId()))
								.putExtra("chapter_status",listener.adapter.chapters.get(listener.position).getStatus()),
						0
				);
				break;
			}
			case 2:
			{
				// Toggle the chapter's publish status
				if (listener.adapter.editChapters.book.getChapters().size() > 0)
				{
					listener.adapter.editChapters.canInteract = false;

					listener.adapter.editChapters.selectedChapterIndex = listener.position;

					// The status is flipped locally before the request so the row updates at once.
					// SetChapterPublishTask sends the new value and flips it back on failure.
					listener.adapter.editChapters.book.getChapters().get(listener.adapter.editChapters.selectedChapterIndex).setStatus(listener.adapter.editChapters.book.getChapters().get(listener.adapter.editChapters.selectedChapterIndex).getStatus().equals("publish") ? "unpublish" : "publish");

					listener.adapter.editChapters.startSetChapterPublish();

					listener.adapter.editChapters.chapterAdapter.notifyItemChanged(listener.position);
				}
				break;
			}
			case 3: {
				// Delete
				new AlertDialog.Builder(listener.adapter.editChapters).setTitle(R.string.editBlockMenuDelete)
						.setPositiveButton(
								R.string.commentEditYes,
								new ChapterDeleteConfirmListener(this)
						)
						.setNegativeButton(R.string.commentEditNo, null).create().show();
				break;
			}
		}
	}
}
