/*
 * Handles the confirm button for deleting one's own message by passing the parent options
 * listener's message to that listener's Dialog.
 */
package com.bravilia.android.messenger;

import android.content.DialogInterface;

class DeleteOwnMessageConfirmListener implements DialogInterface.OnClickListener {
    final MessageOptionsListener parent;

    DeleteOwnMessageConfirmListener(MessageOptionsListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int arg1) {
        parent.dialog.deleteMessage(parent.message);
    }
}
