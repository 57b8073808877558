/*
 * Handles long presses on rows of a comment list and offers actions by role, but only when the
 * stored login flag is set. If the stored user id matches the pressed comment's author, a menu
 * offers edit, delete and cancel; otherwise, if it matches ownerId, a menu offers delete and
 * cancel. Delete asks for confirmation first. DeleteCommentTask then posts a form to the server
 * off the main thread and, on the reply "1", removes the comment from the comments list and tells
 * the adapter. selectedPosition is written on each press and read later by the dialogs and by the
 * task when it is created, so it must hold the pressed row until Yes is tapped.
 */
package com.bravilia.android.support;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;
import com.bravilia.android.book.CommentEdit;
import com.bravilia.android.objects.Transaction;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import unnamed.CommentAdapter;

public class CommentLongClickListener implements View.OnLongClickListener {
    private RecyclerView recyclerView;
    private Context context;
    private CommentAdapter adapter;
    private ArrayList<Transaction> comments;
    /**
     * The array order must match the switch cases below: 0 edits, 1 deletes, 2 cancels. Index 2
     * has no case, so tapping it only closes the list dialog.
     */
    private String[] editOptions = new String[3];
    /**
     * Index 0 deletes and index 1 cancels, matching the owner menu's switch.
     */
    private String[] deleteOptions = new String[2];
    /**
     * Kept in a field so the dialogs and the delete task can read it later; the delete task
     * keeps its own comment when it is created.
     */
    private int selectedPosition;
    /**
     * A stored user id equal to this value may delete any comment in the list but is not offered
     * edit.
     */
    private String ownerId;

    /**
     * The option labels are read from resources once, here, so the menus show the locale that was
     * active when the listener was built.
     */
    public CommentLongClickListener(
            CommentAdapter adapter,
            RecyclerView recyclerView,
            ArrayList<Transaction> comments,
            Context context,
            String ownerId) {
        this.adapter = adapter;
        this.recyclerView = recyclerView;
        this.comments = comments;
        this.context = context;
        this.ownerId = ownerId;

        editOptions[0] = context.getString(R.string.commentEdit);
        editOptions[1] = context.getString(R.string.commentEditDel);
        editOptions[2] = context.getString(R.string.commentEditNo);

        deleteOptions[0] = context.getString(R.string.commentEditDel);
        deleteOptions[1] = context.getString(R.string.commentEditNo);
    }

    @Override
    public boolean onLongClick(View view) {
        // A user who is not logged in gets no menu and no vibration.
        if (context.getApplicationContext()
                .getSharedPreferences(Constants.settingsPrefsName, Context.MODE_PRIVATE)
                .getBoolean(Constants.isLoginKey, false)) {
            // Can return NO_POSITION (-1) for a view that is being detached; such a press is
            // ignored.
            selectedPosition = recyclerView.getChildAdapterPosition(view);
            if (selectedPosition == RecyclerView.NO_POSITION) {
                return false;
            }
            // Authorship is decided by comparing the comment's userId field as a string with the
            // stored user id.
            if (String.valueOf(comments.get(selectedPosition).getUserId())
                    .equals(context.getApplicationContext()
                            .getSharedPreferences(Constants.settingsPrefsName, Context.MODE_PRIVATE)
                            .getString(Constants.userIdKey, ""))) {
                DialogInterface.OnClickListener dialogClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                switch (i) {
                                    case 0:
                                        // The comment goes to the edit screen as a Serializable
                                        // extra under "comment"; the cast throws
                                        // ClassCastException at runtime if Transaction is not
                                        // Serializable.
                                        context.startActivity(
                                                new Intent(
                                                        context.getApplicationContext(),
                                                        CommentEdit.class)
                                                        .putExtra("comment", (Serializable) comments.get(selectedPosition)));
                                        break;
                                    case 1:
                                        DialogInterface.OnClickListener dialogClickListener =
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int i) {
                                                        deleteComment();
                                                    }
                                                };
                                        // Deletion only starts from the Yes button; No has a null
                                        // listener and just dismisses.
                                        AlertDialog.Builder areYouSureBuilder =
                                                new AlertDialog.Builder(context)
                                                        .setTitle(R.string.commentEditDeleteQuestion)
                                                        .setPositiveButton(R.string.commentEditYes, dialogClickListener)
                                                        .setNegativeButton(R.string.commentEditNo, null);
                                        areYouSureBuilder.create().show();
                                        break;
                                }
                            }
                        };
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(context).setItems(editOptions, dialogClickListener);
                builder.create().show();
                // A 35 ms vibration confirms the long press once the menu is shown.
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(35);
            } else if (context.getApplicationContext()
                    .getSharedPreferences(Constants.settingsPrefsName, Context.MODE_PRIVATE)
                    .getString(Constants.userIdKey, "")
                    .equals(ownerId)) {
                // This owner branch is only reached when the user is not the author, so an owner
                // who wrote the comment sees the author menu with edit.
                DialogInterface.OnClickListener dialogClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                switch (i) {
                                    case 0:
                                        DialogInterface.OnClickListener dialogClickListener =
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int i) {
                                                        deleteComment();
                                                    }
                                                };
                                        AlertDialog.Builder areYouSureBuilder =
                                                new AlertDialog.Builder(context)
                                                        .setTitle(R.string.commentEditDeleteQuestion)
                                                        .setPositiveButton(R.string.commentEditYes, dialogClickListener)
                                                        .setNegativeButton(R.string.commentEditNo, null);
                                        areYouSureBuilder.create().show();
                                        break;
                                }
                            }
                        };
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(context)
                                .setItems(
                                        deleteOptions,
                                        dialogClickListener);
                builder.create().show();
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(35);
            }
        }
        // False is returned on every path, so the long click is not reported as consumed.
        return false;
    }

    /**
     * Each deletion gets a fresh task, because an AsyncTask instance can be executed only once.
     */
    private void deleteComment() {
        DeleteCommentTask deleteCommentTask = new DeleteCommentTask();
        deleteCommentTask.execute();
    }

    private class DeleteCommentTask extends AsyncTask<Void, Void, String> {
        /**
         * The field initializer runs when the task is constructed, which happens when Yes is
         * tapped, so it captures the comment at selectedPosition at that moment.
         */
        private final Transaction comment = comments.get(selectedPosition);

        @Override
        protected String doInBackground(Void... voids) {
            // The form carries the comment id and both stored user ids; a missing preference is
            // sent as an empty string.
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            bodyBuilder.addFormDataPart(
                    "comment_id",
                    String.valueOf(comment.getCommentId()));
            bodyBuilder.addFormDataPart(
                    "id",
                    context.getSharedPreferences(Constants.settingsPrefsName, Context.MODE_PRIVATE)
                            .getString(Constants.userIdKey, ""));
            bodyBuilder.addFormDataPart(
                    "id2",
                    context.getSharedPreferences(Constants.settingsPrefsName, Context.MODE_PRIVATE)
                            .getString(Constants.userId2Key, ""));

            // post() replaces the empty body set by method(), so the request goes out with the
            // multipart form.
            Request request = new Request.Builder()
                    .url(Constants.baseUrl + "api/comment_delete.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(bodyBuilder.build())
                    .build();
            // The result stays empty on a non-200 status or an IOException; onPostExecute treats
            // empty as nothing to do.
            String result = "";
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                // On a non-200 status the code is logged and the body is closed so the connection
                // is released.
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return result;
                }
                result = "";
                if (response.body() != null) {
                    // string() reads the whole reply into memory, which is then compared with "1".
                    result = response.body().string();
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s.isEmpty()) {
                return;
            }
            // Only the exact text "1" counts as success; any other reply leaves the list unchanged
            // and shows nothing to the user.
            if (s.equals("1")) {
                // The index is looked up again with indexOf (equals), because rows may have moved
                // since the press; -1 means the comment is already gone.
                int position = comments.indexOf(comment);
                if (position != -1) {
                    comments.remove(position);
                    adapter.notifyItemRemoved(position);
                    // Rows from position onward are rebound so they pick up their new positions.
                    adapter.notifyItemRangeChanged(position, adapter.getItemCount());
                }
            }
        }
    }
}
