/*
 * Opens the chapter menu on a long press of a row, but only while no publish or delete request is
 * running and the stored position still exists in the list. It sets menu slot 2 from the chapter's
 * current status, vibrates for 35 ms, and returns false so the event stays unconsumed.
 */
package com.bravilia.android.book.edit;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.bravilia.android.R;
import com.bravilia.android.book.edit.EditChapters.ChapterAdapter;

class ChapterLongClickListener implements View.OnLongClickListener
{
	final ChapterAdapter adapter;
	final int position;
	final ChapterAdapter.ChapterViewHolder holder;

	ChapterLongClickListener(ChapterAdapter adapter, int position, ChapterAdapter.ChapterViewHolder holder)
	{
		this.adapter = adapter;
		this.position = position;
		this.holder = holder;
	}

	@Override
	public boolean onLongClick(View v)
	{
		if (adapter.editChapters.canInteract)
		{
			if (adapter.chapters.size() > position)
			{
				adapter.editChapters.dialogItems[2] = adapter.chapters.get(position).getStatus().equals("publish") ?
					adapter.editChapters.getString(R.string.editChaptersUnpublishDialogButton) :
					adapter.editChapters.getString(R.string.editBlockMenuPublish);

				new AlertDialog.Builder(adapter.editChapters).setItems(
					adapter.editChapters.dialogItems,
					new ChapterMenuListener(this)
				).create().show();

				Vibrator vibrator = (Vibrator) adapter.editChapters.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

				vibrator.vibrate(35);
			}
		}

		return false;
	}
}
