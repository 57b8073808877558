/*
 * Binds a list of comment records to RecyclerView rows and handles each row's actions: liking and
 * unliking, replying, and opening the author's profile or the commented chapter. A like tap
 * changes the record and the row at once. LikeTask or UnlikeTask then posts the change in the
 * background and undoes it if the server returns nothing. A confirmed like may then start
 * NotifyTask. A reply tap stores the target in selectedComment, which getSelectedComment exposes,
 * and writes an "@name " prefix into the shared input field. likeType decides which content id and
 * notification type the requests carry.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravilia.android.R;
import com.bravilia.android.book.BookView;
import com.bravilia.android.objects.Book;
import com.bravilia.android.objects.Transaction;
import com.bravilia.android.profile.ProfileViewV2;
import com.bravilia.android.support.DateFormatter;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.SnackbarHelper;
import com.bravilia.android.support.autolink.AutoLinkTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {

    /**
     * Reply target built by the last reply tap. Its parent fields hold the tapped comment's author
     * name, author id, avatar and comment id. It is null until the first tap and again after
     * clearSelectedComment.
     */
    private Transaction selectedComment;

    public interface CommentActionListener {
        void onCommentAction(Transaction comment, int position);
    }

    private ArrayList<Transaction> comments;
    /**
     * Compared with "book", "poem" and "blog" in the switches below and sent as what_like. It
     * selects the id field and the notification type; any other value adds no id field and sends
     * no notification.
     */
    private String likeType;
    /**
     * Shared reply field whose text reply taps edit; NotifyTask takes its context from it. clear()
     * sets it to null, and after that LikeTask sends no notifications.
     */
    private EditText commentInput;
    private InputMethodManager inputMethodManager;
    private boolean nightMode = false;
    /**
     * Long-press handler for rows. It is read when a row is created and when comment text is
     * long-pressed, so setLongClickListener must be called before either happens.
     */
    View.OnLongClickListener longClickListener;

    public CommentAdapter(ArrayList<Transaction> comments, EditText commentInput, InputMethodManager inputMethodManager, String likeType) {
        this.comments = comments;
        this.commentInput = commentInput;
        this.inputMethodManager = inputMethodManager;
        this.likeType = likeType;
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    /**
     * Empties the shared list and reports the whole range as removed, then drops the input field
     * reference; on an empty list only the reference is dropped.
     */
    public void clear() {
        int size = comments.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                comments.remove(0);
            }
            comments.clear();
            this.notifyItemRangeRemoved(0, size);
        }
        commentInput = null;
    }

    public Transaction getSelectedComment() {
        return selectedComment;
    }


    @Override
    public void onBindViewHolder(final CommentViewHolder holder, int position) {

        // Clears the recycled row's previous avatar so it does not show while the new image loads.
        holder.avatarView.setImageBitmap(null);

        // Avatars are cached on disk but not in memory, and are decoded as RGB_565, which uses two
        // bytes per pixel instead of four for ARGB_8888.
        ImageLoader.getInstance().displayImage(comments.get(position).getAvatarUrl(), holder.avatarView,
                new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565).build());

        holder.commentTextView.setText(comments.get(position).getText().trim());

        // A long press on the text is passed to the row listener together with the whole row view.
        // Returning false leaves the event unconsumed by the text view.
        holder.commentTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                longClickListener.onLongClick(holder.itemView);
                return false;
            }
        });

        holder.dateView.setText(comments.get(position).getDate());

        holder.authorNameView.setText(comments.get(position).getAuthorName());

        // Colors are applied again on every bind because holders are recycled and setNightMode can
        // change the mode.
        if (nightMode) {
            holder.authorNameView.setTextColor(holder.nightAuthorColor);
            holder.commentTextView.setTextColor(holder.nightTextColor);
            holder.dividerView.setBackgroundColor(holder.nightDividerColor);
            holder.onlineIndicator.setBackground(holder.nightOnlineDrawable);
        } else {
            holder.authorNameView.setTextColor(holder.dayAuthorColor);
            holder.commentTextView.setTextColor(holder.dayTextColor);
            holder.dividerView.setBackgroundColor(holder.dayDividerColor);
            holder.onlineIndicator.setBackground(holder.dayOnlineDrawable);
        }

        // A count of "0" shows the like button label instead of a number.
        if (comments.get(position).getLikeCount().equals("0")) {
            holder.likeCountView.setText(holder.likeCountView.getContext().getString(R.string.bookViewBtnLikeBook));
        } else holder.likeCountView.setText(comments.get(position).getLikeCount());

        // liked is "1" for a comment the current user has liked; any other value shows the grey
        // icon.
        if (comments.get(position).getLiked().equals("1")) {
            holder.likeIconView.setImageResource(R.drawable.ic_like_red_15_13);
        } else holder.likeIconView.setImageResource(R.drawable.ic_like_grey_15_13);

        if (DateFormatter.getInstance().isOnline(comments.get(position).getLastOnline()))
            holder.onlineIndicator.setVisibility(View.VISIBLE);
        else holder.onlineIndicator.setVisibility(View.GONE);

        holder.likeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only logged-in users (the settings flag is_login) can like; others get a
                // snackbar. The state flips before the server answers: liked "1" with count "5"
                // becomes "0" and "4" and starts UnlikeTask, while liked "0" with "5" becomes "1"
                // and "6" and starts LikeTask. The count must be a decimal integer string, or
                // parseInt throws. getAdapterPosition is read at click time, so the tap acts on
                // the item the row shows now.
                if (holder.likeLayout.getContext().getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false)) {
                    if (comments.get(holder.getAdapterPosition()).getLiked().equals("1")) {
                        holder.likeIconView.setImageResource(R.drawable.ic_like_grey_15_13);
                        comments.get(holder.getAdapterPosition()).setLiked("0");
                        comments.get(holder.getAdapterPosition()).setLikeCount("" + (Integer.parseInt(comments.get(holder.getAdapterPosition()).getLikeCount()) - 1));
                        // The task gets the record, a weak adapter reference and the position so
                        // it can undo the change later. Its only argument is the user id from
                        // settings.
                        new UnlikeTask(comments.get(holder.getAdapterPosition()), new WeakReference<>(CommentAdapter.this), holder.getAdapterPosition())
                                .execute(holder.likeLayout.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
                    } else {
                        holder.likeIconView.setImageResource(R.drawable.ic_like_red_15_13);
                        comments.get(holder.getAdapterPosition()).setLiked("1");
                        comments.get(holder.getAdapterPosition()).setLikeCount("" + (Integer.parseInt(comments.get(holder.getAdapterPosition()).getLikeCount()) + 1));
                        new LikeTask(comments.get(holder.getAdapterPosition()), new WeakReference<>(CommentAdapter.this), holder.getAdapterPosition())
                                .execute(holder.likeLayout.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
                    }
                    new LikeAnimator(holder.likeIconView);
                    // Redraws the count using the same "0" rule as the bind.
                    if (comments.get(holder.getAdapterPosition()).getLikeCount().equals("0")) {
                        holder.likeCountView.setText(holder.likeCountView.getContext().getString(R.string.bookViewBtnLikeBook));
                    } else holder.likeCountView.setText(comments.get(holder.getAdapterPosition()).getLikeCount());
                } else SnackbarHelper.getInstance().showNotLoginSnackbar(v);
            }
        });

        // Used by both the name and the avatar; opens the profile screen with the author id passed
        // as a string extra.
        View.OnClickListener clickListenerToProfile = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(holder.likeIconView.getContext(), ProfileViewV2.class);
                intent.putExtra("userId", String.valueOf(comments.get(holder.getAdapterPosition()).getAuthorId()));
                holder.likeIconView.getContext().startActivity(intent);
            }
        };
        holder.authorNameView.setOnClickListener(clickListenerToProfile);
        holder.avatarView.setOnClickListener(clickListenerToProfile);
        // A row shows either the "@parent " mention or the chapter link, never both. The mention
        // wins when both are set, and neither shows when both are empty.
        if (comments.get(position).getChapterName().isEmpty())
            holder.chapterView.setVisibility(View.GONE);
        if (!comments.get(position).getParentAuthorName().equals("")) {
            holder.parentAuthorView.setText("@" + comments.get(position).getParentAuthorName() + " ");
            holder.parentAuthorView.setVisibility(View.VISIBLE);
            holder.parentAuthorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(holder.likeIconView.getContext(), ProfileViewV2.class);
                    intent.putExtra("userId", String.valueOf(comments.get(holder.getAdapterPosition()).getParentAuthorId()));
                    holder.likeIconView.getContext().startActivity(intent);
                }
            });
            holder.chapterView.setVisibility(View.GONE);
        } else {
            holder.parentAuthorView.setVisibility(View.GONE);
            if (!comments.get(position).getChapterName().isEmpty()) {
                holder.chapterView.setText(comments.get(position).getChapterName());
                holder.chapterView.setVisibility(View.VISIBLE);
                holder.chapterView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Book book = new Book();
                        // Only the book id is set (userId is 0). BookView gets the goReadChapter
                        // flag and the chapter id so it opens that chapter. getBookId must hold an
                        // integer string.
                        book.setBookId(Integer.parseInt(comments.get(holder.getAdapterPosition()).getBookId()));
                        book.setUserId(0);
                        holder.likeIconView.getContext().startActivity(new Intent(holder.likeIconView.getContext(), BookView.class)
                                .putExtra("book", book).putExtra("goReadChapter", true)
                                .putExtra("goReadChapterId", comments.get(holder.getAdapterPosition()).getChapterId()));
                    }
                });
            }
        }
        holder.replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replying needs a login, like liking does.
                if (holder.replyButton.getContext().getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false)) {
                    // Drop the "@name " prefix of the previously addressed comment
                    if (selectedComment != null) {
                        // The cut happens only if the previous target had a non-zero parent author
                        // id and the text is longer than name length + 1. With old name "Ann" and
                        // text "@Ann hi", the first 4 chars match "@Ann", so the text becomes
                        // substring(5) = "hi".
                        if (selectedComment.getParentAuthorId() != 0 && !commentInput.getText().toString().isEmpty()
                                && commentInput.getText().toString().length() > selectedComment.getParentAuthorName().length() + 1) {
                            if (commentInput.getText().toString().substring(0, selectedComment.getParentAuthorName().length() + 1).equals("@" + selectedComment.getParentAuthorName()))
                                commentInput.setText(commentInput.getText().toString().substring(selectedComment.getParentAuthorName().length() + 2, commentInput.getText().toString().length()));
                        }
                    }

                    // A new Transaction holds the reply target in its parent fields, copied from
                    // the tapped comment, with the name trimmed.
                    selectedComment = new Transaction();
                    selectedComment.setParentAuthorName(comments.get(holder.getAdapterPosition()).getAuthorName().trim());
                    selectedComment.setParentAuthorId(comments.get(holder.getAdapterPosition()).getAuthorId());
                    selectedComment.setParentAvatarUrl(comments.get(holder.getAdapterPosition()).getAvatarUrl());
                    selectedComment.setParentCommentId(comments.get(holder.getAdapterPosition()).getCommentId());
                    // Puts "@name " before the typed text unless the text already starts with
                    // "@name". Replying to "Bob" on "hi" gives "@Bob hi"; a second tap leaves it
                    // unchanged.
                    if (commentInput.getText().toString().isEmpty() ||
                            commentInput.getText().toString().length() < selectedComment.getParentAuthorName().length() + 1 ||
                            !commentInput.getText().toString().substring(0, selectedComment.getParentAuthorName().length() + 1).equals("@" + selectedComment.getParentAuthorName())) {
                        commentInput.setText("@" + selectedComment.getParentAuthorName() + " " + commentInput.getText().toString());
                    }
                    // Moves the cursor to the end, then requests focus and the soft keyboard so
                    // the user can type at once.
                    commentInput.setSelection(commentInput.getText().length());
                    commentInput.requestFocus();
                    inputMethodManager.showSoftInput(commentInput, InputMethodManager.SHOW_IMPLICIT);
                } else SnackbarHelper.getInstance().showNotLoginSnackbar(v);
            }
        });

    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with attachToRoot false because RecyclerView adds the view itself. The row
        // keeps the long-press listener set at creation time, so rows made before
        // setLongClickListener keep null.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.book_view_comment, viewGroup, false);
        view.setOnLongClickListener(longClickListener);
        return new CommentViewHolder(view);
    }

    public void clearSelectedComment() {
        selectedComment = null;
    }

    public void setLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Same as the first constructor, but also sets the starting night mode.
     */
    public CommentAdapter(ArrayList<Transaction> comments, EditText commentInput, InputMethodManager inputMethodManager, String likeType, boolean nightMode) {
        this.comments = comments;
        this.commentInput = commentInput;
        this.inputMethodManager = inputMethodManager;
        this.likeType = likeType;
        this.nightMode = nightMode;
    }

    /**
     * Holds the row's views and looks up the day and night colors and online drawables once per
     * holder, so binding only applies them.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {
        View onlineIndicator;
        CircleImageView avatarView;
        TextView authorNameView, parentAuthorView, dateView, replyButton, likeCountView, dividerView, chapterView;
        AutoLinkTextView commentTextView;
        RelativeLayout likeLayout;
        AppCompatImageView likeIconView;
        int nightAuthorColor, dayAuthorColor, dayTextColor, nightTextColor, dayDividerColor, nightDividerColor;
        Drawable nightOnlineDrawable, dayOnlineDrawable;

        private CommentViewHolder(@NonNull View itemView) {
            super(itemView);
            onlineIndicator = itemView.findViewById(R.id.commentOnlineIndicator);
            avatarView = itemView.findViewById(R.id.bookViewCommentCiAuthorAvatar);
            authorNameView = itemView.findViewById(R.id.bookViewCommentTvAuthorName);
            parentAuthorView = itemView.findViewById(R.id.bookViewCommentTvParentAuthorName);
            commentTextView = itemView.findViewById(R.id.bookViewCommentTvText);
            dateView = itemView.findViewById(R.id.bookViewCommentTvDate);
            replyButton = itemView.findViewById(R.id.bookViewCommentBtnResponse);
            likeCountView = itemView.findViewById(R.id.bookViewCommentTvLike);
            likeLayout = itemView.findViewById(R.id.bookViewCommentRlBlockLike);
            likeIconView = itemView.findViewById(R.id.bookViewCommentIvLikes);
            dividerView = itemView.findViewById(R.id.bookViewCommentIvLineGray);
            chapterView = itemView.findViewById(R.id.bookViewCommentTvChapter);

            nightAuthorColor = itemView.getContext().getResources().getColor(R.color.read_book_view_book_name);
            dayAuthorColor = itemView.getContext().getResources().getColor(R.color.book_view_comments_author_name_black);
            dayTextColor = itemView.getContext().getResources().getColor(R.color.book_view_text_charcoal_grey);
            nightTextColor = itemView.getContext().getResources().getColor(R.color.read_book_drawer_night_text);
            dayDividerColor = itemView.getContext().getResources().getColor(R.color.read_book_drawer_night_text);
            nightDividerColor = itemView.getContext().getResources().getColor(R.color.read_book_night_border_line);
            nightOnlineDrawable = itemView.getContext().getResources().getDrawable(R.drawable.profile_view_online_status_green_with_border_night);
            dayOnlineDrawable = itemView.getContext().getResources().getDrawable(R.drawable.profile_view_online_status_green_with_border);
        }
    }

    private class NotifyTask extends AsyncTask<String, Void, Void> {
        /**
         * Set when the task is constructed, on the calling thread, from commentInput, which must
         * be non-null at that point; LikeTask checks this before creating the task.
         */
        private final Context appContext = commentInput.getContext().getApplicationContext();

        /**
         * Arguments are, in order, the recipient user id, the content id and the comment text. The
         * sender's name and avatar come from settings.
         */
        @Override
        protected Void doInBackground(String... strings) {
            MultipartBody.Builder buildernotify = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("to_user_id", strings[0])//author comment who get like/comment
                    .addFormDataPart("comment_text", strings[2])
                    .addFormDataPart("username", appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("login_username", ""))
                    .addFormDataPart("url_user_avatar", appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("login_avatar_url", ""));
            switch (likeType) {
                case "book":
                    buildernotify.addFormDataPart("book_id", strings[1]);
                    buildernotify.addFormDataPart("type_notification", "book_like_comment");
                    break;
                case "poem":
                    buildernotify.addFormDataPart("poem_id", strings[1]);
                    buildernotify.addFormDataPart("type_notification", "poem_like_comment");
                    break;
                case "blog":
                    buildernotify.addFormDataPart("blog_id", strings[1]);
                    buildernotify.addFormDataPart("type_notification", "blog_like_comment");
                    break;
            }

            // The empty POST body set first is replaced by the multipart form in post().
            Request requestnotify = new Request.Builder().url("https://www.novelhub.example/api/send_push_notification2.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(buildernotify.build())
                    .build();

            try {
                // The response is not inspected. Closing the body frees the connection, and
                // network errors are only printed.
                Response response = HttpClientHolder.getClient().newCall(requestnotify).execute();
                if (response.body() != null)
                    response.body().close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Sends a like for one comment and, once the like is confirmed, may notify the comment's
     * author.
     */
    private class LikeTask extends AsyncTask<Object, Void, String> {
        Transaction comment;
        WeakReference<CommentAdapter> adapterRef;
        int position;

        public LikeTask(Transaction comment, WeakReference<CommentAdapter> adapterRef, int position) {
            this.comment = comment;
            this.adapterRef = adapterRef;
            this.position = position;
        }

        @Override
        protected String doInBackground(Object... strings) {

            String s = "";
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("user_id", String.valueOf(strings[0]))
                    .addFormDataPart("what_like", likeType)
                    .addFormDataPart("author_comment_id", String.valueOf(comment.getAuthorId()))
                    .addFormDataPart("target_comment_id", String.valueOf(comment.getCommentId()));
            switch (likeType) {
                case "book":
                    builder.addFormDataPart("book_id", String.valueOf(comment.getBookId()));
                    break;
                case "poem":
                    builder.addFormDataPart("poem_id", String.valueOf(comment.getPoemId()));
                    break;
                case "blog":
                    builder.addFormDataPart("blog_id", String.valueOf(comment.getBlogId()));
                    break;
            }
            Request request = new Request.Builder().url("https://www.novelhub.example/api/liker_comment_add_like.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(builder.build())
                    .build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() == 200) {
                    if (response.body() != null) {
                        s = response.body().string();
                        response.body().close();
                    }
                } else {
                    Log.e("resp", " \n" + "code " + response.code());
                    if (response.body() != null)
                        response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return s;
        }

        @Override
        protected void onPostExecute(String s) {
            // An empty result means failure. If the adapter is still reachable, the like is undone
            // (liked "1" with "6" goes back to "0" with "5") and the row at the click-time
            // position is rebound. A body of "1" starts NotifyTask only when commentInput is still
            // set, the user is logged in, and the comment's author id differs from the user's own
            // id, so liking your own comment sends no notification. Any other body changes
            // nothing.
            if (s.isEmpty()) {
                if (adapterRef.get() != null) {
                    comment.setLiked("0");
                    comment.setLikeCount("" + (Integer.parseInt(comment.getLikeCount()) - 1));
                    adapterRef.get().notifyItemChanged(position);
                }
            } else {
                if (s.equals("1")) {
                    if (commentInput != null && commentInput.getContext().getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false)
                            && !String.valueOf(comment.getAuthorId())
                            .equals(commentInput.getContext().getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", "")))
                        switch (likeType) {
                            case "book":
                                new NotifyTask().execute(String.valueOf(comment.getAuthorId()), comment.getBookId(), comment.getText());
                                break;
                            case "poem":
                                new NotifyTask().execute(String.valueOf(comment.getAuthorId()), comment.getPoemId(), comment.getText());
                                break;
                            case "blog":
                                new NotifyTask().execute(String.valueOf(comment.getAuthorId()), comment.getBlogId(), comment.getText());
                                break;
                        }
                }
            }
        }
    }

    /**
     * Works like LikeTask but removes a like. Its form carries no author or content id, and it
     * never notifies.
     */
    private class UnlikeTask extends AsyncTask<Object, Void, String> {
        Transaction comment;
        WeakReference<CommentAdapter> adapterRef;
        int position;

        public UnlikeTask(Transaction comment, WeakReference<CommentAdapter> adapterRef, int position) {
            this.comment = comment;
            this.adapterRef = adapterRef;
            this.position = position;
        }

        @Override
        protected String doInBackground(Object... strings) {
            String s = "";
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("user_id", String.valueOf(strings[0]))
                    .addFormDataPart("what_like", likeType)
                    .addFormDataPart("target_comment_id", String.valueOf(comment.getCommentId()));
            Request request = new Request.Builder().url("https://www.novelhub.example/api/liker_comment_un_like.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(builder.build())
                    .build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() == 200) {
                    if (response.body() != null) {
                        s = response.body().string();
                        response.body().close();
                    }
                } else {
                    Log.e("resp", " \n" + "code " + response.code());
                    if (response.body() != null)
                        response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return s;
        }

        @Override
        protected void onPostExecute(String s) {
            // An empty response restores liked "1" and adds one back to the count, for example "4"
            // to "5", then rebinds the row.
            if (s.isEmpty()) {
                if (adapterRef.get() != null) {
                    comment.setLiked("1");
                    comment.setLikeCount("" + (Integer.parseInt(comment.getLikeCount()) + 1));
                    adapterRef.get().notifyItemChanged(position);
                }
            }
        }
    }
}
