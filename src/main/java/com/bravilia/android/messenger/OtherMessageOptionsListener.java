/*
 * Handles the option list shown for an incoming message: index 0 copies its text to the clipboard,
 * and 1 asks for confirmation before DeleteOtherMessageConfirmListener deletes it through the
 * Dialog. The indexes follow showMessageMenu's array.
 */
package com.bravilia.android.messenger;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.bravilia.android.R;
import com.bravilia.android.objects.UserProfile;

class OtherMessageOptionsListener implements DialogInterface.OnClickListener {
    final Dialog dialog;
    final UserProfile message;

    OtherMessageOptionsListener(Dialog dialog, UserProfile message) {
        this.dialog = dialog;
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This list has no edit entry, so delete is index 1 here, and index 2, cancel, matches no
        // case.
        switch (which) {
            case 0:
                ClipboardManager clipboard = (ClipboardManager)
                        this.dialog.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText("Example Messenger",
                            message.getContent());
                    clipboard.setPrimaryClip(clip);
                }
                break;
            case 1:
                AlertDialog.Builder ad = new AlertDialog.Builder(this.dialog);
                ad.setMessage(R.string.answerDeleteMessage);
                ad.setPositiveButton(R.string.commentEditYes,
                        new DeleteOtherMessageConfirmListener(this));
                ad.setNegativeButton(R.string.commentEditNo, null);
                ad.create().show();
                break;
        }
    }
}
