/*
 * Handles long presses on rows of a comment list: for a logged-in user it finds the pressed row's
 * comment and opens a menu whose choices depend on who is pressing. The comment's author may edit,
 * delete or cancel, while a user whose stored id equals ownerId may only delete or cancel. Editing
 * starts CommentEditBlog with the comment as an intent extra. Deleting asks for confirmation and
 * then runs DeleteCommentTask, which posts the comment id and the stored ids to the server. On a
 * "1" reply the task removes the comment from the comments list and notifies the adapter.
 */
package com.bravilia.android.blog;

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
import com.bravilia.android.objects.Transaction;
import com.bravilia.android.support.HttpClientHolder;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import unnamed.CommentAdapter;

public class CommentClickListener implements View.OnLongClickListener {

  private RecyclerView recyclerView;
  private ArrayList<Transaction> comments;
  private CommentAdapter adapter;
  private Context context;
  private String ownerId;
  /**
   * Menu labels for the author: index 0 is edit, 1 is delete and 2 is cancel. These indexes match
   * the switch cases in onLongClick, and index 2 has no case, so choosing it only closes the menu.
   */
  private String[] editOptions = new String[3];
  /**
   * Menu labels for the ownerId match: index 0 is delete and 1 is cancel, and only index 0 is
   * handled.
   */
  private String[] deleteOptions = new String[2];
  /**
   * Adapter position of the most recently long-pressed row, read later by the dialog callbacks and
   * by DeleteCommentTask when the task is created.
   */
  private int selectedPosition;
  private Transaction selectedComment;


  public CommentClickListener(CommentAdapter adapter, RecyclerView recyclerView, ArrayList<Transaction> comments, Context context, String ownerId) {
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

  /**
   * Sends the delete request off the main thread and returns the raw response body, or an empty
   * string for a non-200 code or an IOException.
   */
  private class DeleteCommentTask extends AsyncTask<Void, Void, String> {

    /**
     * Captured when the task is built, right after the user confirms, so a later long press that
     * changes selectedPosition cannot redirect this deletion.
     */
    private final Transaction comment = comments.get(selectedPosition);

    protected String doInBackground(Void... voids) {

      MultipartBody.Builder formBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
      formBuilder.addFormDataPart("comment_id", String.valueOf(comment.getCommentId()));
      // Each stored id defaults to an empty string when the settings preferences lack it.
      formBuilder.addFormDataPart("id", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
      formBuilder.addFormDataPart("id2", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id2", ""));

      // post() replaces the empty body given to method(), so the multipart form is what gets sent.
      Request request = new Request.Builder().url("https://www.blogservice.example/api/comment_delete_blog.php")
              .method("POST", RequestBody.create(null, new byte[0])).post(formBuilder.build()).build();

      String res = "";

      try {
        Response response = HttpClientHolder.getClient().newCall(request).execute();

        if (response.code() != 200) {

          Log.e("resp", " \n" + "code " + response.code());

          if (response.body() != null) {
            response.body().close();
          }

          return res;
        } else {

          if (response.body() != null) {
            res = response.body().string();
            response.body().close();
          }

          return res;
        }
      } catch (IOException e) {
        e.printStackTrace();

        return res;
      }
    }

    protected void onPostExecute(String res) {


      // Only the body "1" counts as success; an empty string and any other reply leave the list
      // untouched.
      if (res.isEmpty()) {

        return;
      } else {

        if (res.equals("1")) {

          // The index is looked up again because the list may have shifted while the request ran;
          // -1 means the comment is already gone, so nothing is removed.
          int position = comments.indexOf(comment);
          if (position >= 0) {
            comments.remove(position);
            adapter.notifyItemRemoved(position);
            // Rebinds every row from the removed index onward, so their positions stay in step
            // with the list.
            adapter.notifyItemRangeChanged(position, adapter.getItemCount());
          }
        }
      }

    }
  }

  private void deleteComment() {
    DeleteCommentTask deleteCommentTask = new DeleteCommentTask();
    deleteCommentTask.execute();
  }

  @Override
  public boolean onLongClick(View v) {

    // Users who are not logged in get no menu, because the is_login flag defaults to false.
    if (context.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false)) {

      // The adapter position is used directly as an index into comments.
      int position = recyclerView.getChildAdapterPosition(v);
      selectedPosition = position;

      // The comment's userId, as a string, is compared with the stored user id. A match opens the
      // edit-or-delete menu.
      if (String.valueOf(comments.get(position).getUserId()).equals(context.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""))) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(editOptions, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {

            switch (which) {
              case 0:
                // Reads the comment at click time, and the cast means Transaction must be
                // Serializable to travel as an intent extra.
                context.startActivity(new Intent(context.getApplicationContext(), CommentEditBlog.class).putExtra("comment", (Serializable) comments.get(selectedPosition)));
                break;

              case 1:
                AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(R.string.commentEditDeleteQuestion).setPositiveButton(R.string.commentEditYes, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {

                    deleteComment();

                  }
                }).setNegativeButton(R.string.commentEditNo, null).create();
                alertDialog.show();
                break;

            }
          }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

        // A 35 ms vibration signals that the menu opened.
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(35);

      } else if (context.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", "").equals(ownerId)) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(deleteOptions, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case 0:
                AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(R.string.commentEditDeleteQuestion).setPositiveButton(R.string.commentEditYes, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {

                    deleteComment();

                  }
                }).setNegativeButton(R.string.commentEditNo, null).create();
                alertDialog.show();
                break;
            }
          }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(35);
      }
    }

    // Returning false leaves the long click unconsumed.
    return false;
  }

}
