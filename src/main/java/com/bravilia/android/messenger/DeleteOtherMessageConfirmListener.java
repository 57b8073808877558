/*
 * Handles the confirm button for deleting an incoming message by passing the parent options
 * listener's message to that listener's Dialog.
 */
package com.bravilia.android.messenger;

import android.content.DialogInterface;

class DeleteOtherMessageConfirmListener implements DialogInterface.OnClickListener {
    final OtherMessageOptionsListener parent;

    DeleteOtherMessageConfirmListener(OtherMessageOptionsListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int arg1) {
        parent.dialog.deleteMessage(parent.message);
    }
}
