/*
 * Shows BookDetail items as blog cards in a RecyclerView and turns taps into listener calls or
 * server requests. onBindViewHolder hands each item to BlogViewHolder.bind. bind fills the text,
 * counts and images, and sets click handlers that report a BlogAction or a plain body click to the
 * listener. A like or bookmark tap changes the item and its views at once, then starts an
 * AsyncTask that posts a form to the server. If the task gets an empty result, it undoes the
 * change on the item and calls notifyItemChanged so the row rebinds from the item. A confirmed
 * like by someone other than the author also starts a push notification task.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravilia.android.R;
import com.bravilia.android.objects.BookDetail;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.NumberFormatter;
import com.bravilia.android.support.RoundedImageFactory;
import com.bravilia.android.support.SnackbarHelper;
import com.bravilia.android.support.autolink.AutoLinkTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class BlogsAdapter extends RecyclerView.Adapter<BlogsAdapter.BlogViewHolder> {

    /**
     * Tells the listener which part of a card was tapped. Profile comes from the avatar or the
     * author name, Blog from the card itself, and Comments from the comment icon or the comment
     * count.
     */
    public enum BlogAction {
        Profile,
        Blog,
        Comments
    }

    /**
     * Lists implement the click under one of several names; each name passes on to the next, so
     * the one a list implements is reached.
     */
    public interface BlogClickListener {
        /**
         * A list that overrides an earlier name in a chain cuts off the later names. A list that
         * overrides no name in a chain ends at onItemClick or onItemAction, and both of those do
         * nothing.
         */
        default void onClick(BookDetail blog, int position) { onBlogClick(blog, position); }
        default void onBlogClick(BookDetail blog, int position) { onItemClick(blog, position); }
        default void onItemClick(BookDetail blog, int position) { }
        default void onAction(BookDetail blog, int position, BlogAction action) { onBlogAction(blog, position, action); }
        default void onBlogAction(BookDetail blog, int position, BlogAction action) { onActionClick(blog, position, action); }
        default void onActionClick(BookDetail blog, int position, BlogAction action) { onItemAction(blog, position, action); }
        default void onItemAction(BookDetail blog, int position, BlogAction action) { }
    }

    /**
     * These task and blog fields belong to the adapter, not to one holder, so every row shares
     * them. Each pair records only the latest like or bookmark request. That lets a second tap on
     * the same blog find the task that is still running for it.
     */
    private AsyncTask bookmarkTask;
    AsyncTask likeTask;
    private BookDetail bookmarkBlog, likeBlog;
    private ArrayList<BookDetail> blogs;
    private final BlogClickListener listener;

    /**
     * Keeps the caller's list itself rather than a copy, so every bind reads the list as the
     * caller holds it at that moment. A null list is allowed and counts as empty.
     */
    public BlogsAdapter(ArrayList<BookDetail> data, BlogClickListener listener) {
        this.blogs = data;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(BlogViewHolder holder, int position) {
        BookDetail item = blogs.get(position);
        holder.bind(item, listener, position);
    }

    @Override
    public BlogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView adds the row to the parent by itself, so the row must not be attached while
        // it is inflated.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new BlogViewHolder(
                inflater.inflate(R.layout.blogs_list_adapter, parent, false));
    }

    /**
     * Holds the views of one card. It looks them up once for each inflated row and reuses them
     * each time the row is recycled for another item.
     */
    public class BlogViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatar;
        TextView authorName;
        TextView date;
        TextView bodyTitle;
        TextView type;
        AutoLinkTextView bodyText;
        Button showMoreButton;
        ImageView likeIcon;
        TextView likeCount;
        ImageView commentIcon;
        TextView commentCount;
        TextView viewsCount;
        ImageButton bookmarkButton;
        ImageView pinIcon;
        View root;
        LinearLayout attachesLayout;
        View onlineIndicator;
        int greyColor;
        String ageLabel;
        DisplayImageOptions imageOptions;

        public BlogViewHolder(View itemView) {
            super(itemView);
            onlineIndicator = itemView.findViewById(R.id.blogsListOnlineIndicator);
            avatar = itemView.findViewById(R.id.blogsListAdapterCvAuthorAvatar);
            authorName = itemView.findViewById(R.id.blogsListAdapterAuthorName);
            date = itemView.findViewById(R.id.blogsListAdapterDate);
            bodyTitle = itemView.findViewById(R.id.blogsListAdapterBodyTitle);
            type = itemView.findViewById(R.id.blogsListAdapterType);
            bodyText = itemView.findViewById(R.id.blogsListAdapterTextLink);
            showMoreButton = itemView.findViewById(R.id.blogsListAdapterBtnShowHideMore);
            likeIcon = itemView.findViewById(R.id.blogsListAdapterIvLike);
            likeCount = itemView.findViewById(R.id.blogsListAdapterTvLike);
            commentIcon = itemView.findViewById(R.id.blogsListAdapterIvComment);
            commentCount = itemView.findViewById(R.id.blogsListAdapterTvComment);
            viewsCount = itemView.findViewById(R.id.blogsListAdapterTvViews);
            bookmarkButton = itemView.findViewById(R.id.blogsListAdapterBtnBookmark);
            pinIcon = itemView.findViewById(R.id.blogsListAdapterIcPin);
            root = itemView;
            attachesLayout = itemView.findViewById(R.id.blogBlogsLlAttaches);
            // The grey colour and the age label are resolved once for each holder and reused by
            // every bind. Together they render the age marker in front of the text.
            greyColor = itemView.getContext().getApplicationContext().getResources().getColor(R.color.cool_grey_two);
            ageLabel = itemView.getContext().getApplicationContext().getResources().getString(R.string.age18);
        }

        /**
         * Fills every view from the item and replaces every click handler, because a recycled
         * holder still carries the handlers of its previous item. Each handler captures the item
         * and the position given here, and reports that position when it is tapped.
         */
        private void bind(final BookDetail blog, final BlogClickListener listener, final int position) {
            // Binding marks the item visible. Nothing in this adapter clears that flag again.
            if (!blog.isVisible()) {
                blog.setVisible(true);
            }
            // Clears the previous item's avatar so it is not shown while the new one loads.
            avatar.setImageBitmap(null);
            // Avatars are cached on disk only and decoded as RGB_565, which uses two bytes per
            // pixel instead of the four of ARGB_8888. An empty URL shows the empty_avatar
            // drawable.
            final DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.empty_avatar)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            ImageLoader.getInstance().displayImage(blog.getUrl(), avatar, imageOptions);

            // isBookmarked only controls this indicator view. The bookmark button takes its state
            // from getSortOrder further down.
            if (blog.isBookmarked()) {
                onlineIndicator.setVisibility(View.VISIBLE);
            } else {
                onlineIndicator.setVisibility(View.GONE);
            }

            authorName.setText(blog.getSubtitle());
            date.setText(blog.getDatePublish());
            // getTitle must not be null. When the title is empty, the text is cleared as well as
            // hidden so a recycled row does not keep the last item's title.
            if (blog.getTitle().isEmpty()) {
                bodyTitle.setVisibility(View.GONE);
                bodyTitle.setText("");
            } else {
                bodyTitle.setText(blog.getTitle());
                bodyTitle.setVisibility(View.VISIBLE);
            }
            type.setText(blog.getGenreNames());
            // When isTruncated is true, the full text is shown and the show-more button is hidden.
            // When it is false, the excerpt is shown with the button.
            if (blog.isTruncated()) {
                showMoreButton.setVisibility(View.GONE);
                // Age status "1" puts the age label and a space before the text and colours only
                // the label grey. For a label of length 3, the span covers characters 0 to 2.
                // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the span from taking
                // the colour.
                if (blog.getAgeStatus().equals("1")) {
                    SpannableStringBuilder spannable = new SpannableStringBuilder();
                    spannable.append(ageLabel).append(" ").append(blog.getText());
                    spannable.setSpan(new ForegroundColorSpan(greyColor), 0 , ageLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    bodyText.setText(spannable);
                } else {
                    bodyText.setText(blog.getText());
                }
            } else {
                // The excerpt path follows the same age-label rule as the full-text path above.
                if (blog.getAgeStatus().equals("1")) {
                    SpannableStringBuilder spannable = new SpannableStringBuilder();
                    spannable.append(ageLabel).append(" ").append(blog.getExcerpt());
                    spannable.setSpan(new ForegroundColorSpan(greyColor), 0, ageLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    bodyText.setText(spannable);
                } else {
                    bodyText.setText(blog.getExcerpt());
                }
                showMoreButton.setVisibility(View.VISIBLE);
                // Expanding sets the flag on the item itself, not only on the views, so a later
                // rebind of this row keeps showing the full text.
                showMoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        blog.setTruncated(true);
                        showMoreButton.setVisibility(View.GONE);
                        if (blog.getAgeStatus().equals("1")) {
                            SpannableStringBuilder spannable = new SpannableStringBuilder();
                            spannable.append(ageLabel).append(" ").append(blog.getText());
                            spannable.setSpan(new ForegroundColorSpan(greyColor), 0, ageLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            bodyText.setText(spannable);
                        } else {
                            bodyText.setText(blog.getText());
                        }
                    }
                });
            }
            // The text view handles its own taps, so a tap on the text reports the plain click
            // rather than BlogAction.Blog.
            bodyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onClick(blog, position);
                }
            });
            // getCoverUrl holds the like count as decimal text, which the like handler parses. A
            // count of "0" is shown as an empty label, and the comment count below follows the
            // same rule.
            if (blog.getCoverUrl().equals("0")) {
                likeCount.setText("");
            } else {
                likeCount.setText(blog.getCoverUrl());
            }
            if (blog.getCommentsCount().equals("0")) {
                commentCount.setText("");
            } else {
                commentCount.setText(blog.getCommentsCount());
            }
            viewsCount.setText(NumberFormatter.getInstance().formatCompact(blog.getViews()));
            // A sort order of "1" marks the item as bookmarked and picks the red icon. Any other
            // value gets the grey icon.
            if (blog.getSortOrder().equals("1")) {
                bookmarkButton.setImageResource(R.drawable.ic_bookmark_red_15_20);
            } else {
                bookmarkButton.setImageResource(R.drawable.ic_bookmark_grey_15_20);
            }
            // A non-null getCover shows the pin icon.
            if (blog.getCover() != null) {
                pinIcon.setVisibility(View.VISIBLE);
            } else {
                pinIcon.setVisibility(View.GONE);
            }
            View.OnClickListener profileOpenListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onAction(blog, position, BlogAction.Profile);
                }
            };
            avatar.setOnClickListener(profileOpenListener);
            authorName.setOnClickListener(profileOpenListener);

            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onAction(blog, position, BlogAction.Blog);
                }
            });
            commentIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onAction(blog, position, BlogAction.Comments);
                }
            });
            commentCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onAction(blog, position, BlogAction.Comments);
                }
            });
            bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The login flag is read from settings on every tap, so logging in or out
                    // takes effect without a rebind. A logged-out user only gets a snackbar.
                    SharedPreferences prefs = bookmarkButton.getContext().getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
                    boolean isLogin = prefs.getBoolean("is_login", false);
                    if (isLogin) {
                        // cancel(false) lets a running request finish, but AsyncTask then calls
                        // onCancelled instead of onPostExecute. Without this, an older task could
                        // undo the newer toggle. A task for a different blog keeps running and is
                        // simply dropped from the field.
                        if (bookmarkTask != null && bookmarkBlog == blog) {
                            bookmarkTask.cancel(false);
                        }
                        bookmarkBlog = blog;
                        // The icon and the item change before the request returns. Example: a grey
                        // item turns red and is stored as "1". If the add fails, BookmarkAddTask
                        // sets it back to "0" and rebinds the row.
                        if (blog.getSortOrder().equals("1")) {
                            bookmarkButton.setImageResource(R.drawable.ic_bookmark_grey_15_20);
                            // The user id is read from settings "id" and defaults to an empty
                            // string.
                            bookmarkTask = new BookmarkRemoveTask(blog, position, bookmarkButton.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", "")).execute();
                            blog.setSortOrder("0");
                        } else {
                            bookmarkButton.setImageResource(R.drawable.ic_bookmark_red_15_20);
                            bookmarkTask = new BookmarkAddTask(blog, position, bookmarkButton.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", "")).execute();
                            blog.setSortOrder("1");
                        }
                    } else {
                        SnackbarHelper.getInstance().showNotLoginSnackbar(v);
                    }
                }
            });
            if (blog.getLink().equals("1")) {
                likeIcon.setImageResource(R.drawable.ic_like_blog_red_press_25_22);
            } else {
                likeIcon.setImageResource(R.drawable.ic_like_blog_red_25_23);
            }
            likeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences prefs = likeIcon.getContext().getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
                    boolean isLogin = prefs.getBoolean("is_login", false);
                    if (isLogin) {
                        // Uses the same rule as the bookmark button: cancelling a pending task for
                        // this same blog means its result cannot reverse the toggle made now.
                        if (likeTask != null && likeBlog == blog) {
                            likeTask.cancel(false);
                        }
                        likeBlog = blog;
                        // A getLink value of "1" means the item is already liked, so this branch
                        // unlikes it. The count must be decimal text or parseInt throws. Example:
                        // "5" becomes 4 on the label and in the item, and a failed UnlikeTask adds
                        // the one back.
                        if (blog.getLink().equals("1")) {
                            likeIcon.setImageResource(R.drawable.ic_like_blog_red_25_23);
                            int likes = Integer.parseInt(blog.getCoverUrl()) - 1;
                            likeCount.setText(String.valueOf(likes));
                            blog.setLiked("0");
                            blog.setCoverUrl(String.valueOf(likes));
                            likeTask = new UnlikeTask(blog, position, likeIcon.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", "")).execute();
                        } else {
                            likeIcon.setImageResource(R.drawable.ic_like_blog_red_press_25_22);
                            // Liking adds one. Example: "5" becomes 6, and a failed LikeTask
                            // subtracts it again.
                            int likes = Integer.parseInt(blog.getCoverUrl()) + 1;
                            likeCount.setText(String.valueOf(likes));
                            blog.setLiked("1");
                            blog.setCoverUrl(String.valueOf(likes));
                            // LikeTask gets the application context and keeps it so it can start
                            // the notification task after the server confirms the like.
                            WeakReference weakContext = new WeakReference(likeIcon.getContext().getApplicationContext());
                            likeTask = new LikeTask(blog, position, (Context)weakContext.get()).execute();
                        }
                        new LikeAnimator(likeIcon);
                    } else {
                        SnackbarHelper.getInstance().showNotLoginSnackbar(v);
                    }
                }
            });
            // Recycled rows still hold the previous item's thumbnails, so those are removed before
            // this item's thumbnails are added. A null attachment list leaves the row empty.
            attachesLayout.removeAllViews();
            if (blog.getAttachments() != null) {
                for (int i = 0; i < blog.getAttachments().size(); i++) {
                    // Each attachment gets its own rounded view, added to the row before its
                    // thumbnail loads. Like the avatar, thumbnails are cached on disk only.
                    RoundedImageFactory factory = new RoundedImageFactory();
                    RoundedImageView image = factory.createRoundedImageView(itemView.getContext());
                    attachesLayout.addView(image);
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cacheInMemory(false)
                            .cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build();
                    ImageLoader.getInstance().displayImage(blog.getAttachments().get(i).getThumbUrl(), image, options);
                }
            }
        }

        /**
         * Rewrites only the counts, the bookmark icon and the like icon. The text, images and
         * click handlers from the full bind stay in place. It uses the same rules: "0" shows as an
         * empty label and "1" means set.
         */
        public void bind(final BookDetail blog, int position) {
            if (blog.getCoverUrl().equals("0")) {
                likeCount.setText("");
            } else {
                likeCount.setText(blog.getCoverUrl());
            }
            if (blog.getCommentsCount().equals("0")) {
                commentCount.setText("");
            } else {
                commentCount.setText(blog.getCommentsCount());
            }
            viewsCount.setText(NumberFormatter.getInstance().formatCompact(blog.getViews()));
            if (blog.getSortOrder().equals("1")) {
                bookmarkButton.setImageResource(R.drawable.ic_bookmark_red_15_20);
            } else {
                bookmarkButton.setImageResource(R.drawable.ic_bookmark_grey_15_20);
            }
            if (blog.getLink().equals("1")) {
                likeIcon.setImageResource(R.drawable.ic_like_blog_red_press_25_22);
            } else {
                likeIcon.setImageResource(R.drawable.ic_like_blog_red_25_23);
            }
        }
    }

    /**
     * Posts a like with the blog id, the author's id and the current user's id. An empty string
     * from doInBackground tells onPostExecute that the request failed.
     */
    private class LikeTask extends AsyncTask<Void, Void, String> {
        BookDetail blog;
        int position;
        Context appContext;
        String userId;

        public LikeTask(BookDetail blog, int position, Context context) {
            this.blog = blog;
            this.position = position;
            this.appContext = context.getApplicationContext();
            // The user id is read once, when the task is constructed, from settings "id", with an
            // empty string as the default.
            this.userId = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", "");
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The result stays empty on a non-200 status, on an IOException, and on a 200 with no
            // body. So every failure reaches onPostExecute as an empty string.
            String responseString = "";
            MultipartBody.Builder requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("blog_id", blog.getId())
                    .addFormDataPart("author_blog_id", blog.getUserId())
                    .addFormDataPart("user_id", userId);
            // post replaces the empty body given to method, so the form is what gets sent.
            Request request = new Request.Builder()
                    .url("https://www.api-server.example/api/liker_add_like_blog.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(requestBody.build())
                    .build();
            try {
                Call call = HttpClientHolder.getClient().newCall(request);
                Response response = call.execute();
                if (response.code() == 200) {
                    if (response.body() != null) {
                        responseString = response.body().string();
                        response.body().close();
                    }
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String s) {
            // A failure reverses the like that was shown at once. Liked goes back to "0" and the
            // count loses one, for example 6 back to 5. The row is then rebound from the item.
            if (s.isEmpty()) {
                blog.setLiked("0");
                blog.setCoverUrl(String.valueOf(Integer.parseInt(blog.getCoverUrl()) - 1));
                notifyItemChanged(position);
                return;
            }
            Log.e("like blog", s);
            // Only the reply "1" confirms the like and can lead to a notification. Any other
            // non-empty reply leaves the item as the tap set it.
            if (s.equals("1")) {
                blog.setLiked("1");
                // Only notify the author when someone else liked the blog
                if (!blog.getUserId().equals(userId)) {
                    // Passes the author's id, the blog id and the title, in the order
                    // SendLikeNotificationTask reads its parameters.
                    new SendLikeNotificationTask(appContext).execute(blog.getUserId(), blog.getId(), blog.getTitle());
                }
            }
        }
    }

    /**
     * Adds the user's bookmark to the blog. The request and result handling are the same as in
     * LikeTask: an empty string means failure.
     */
    private class BookmarkAddTask extends AsyncTask<Void, Void, String> {
        BookDetail blog;
        int position;
        String userId;

        public BookmarkAddTask(BookDetail blog, int position, String userId) {
            this.blog = blog;
            this.position = position;
            this.userId = userId;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String responseString = "";
            MultipartBody.Builder requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("blog_id", blog.getId())
                    .addFormDataPart("user_id", userId);
            Request request = new Request.Builder()
                    .url("https://www.api-server.example/api/bookmark_add_blog.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(requestBody.build())
                    .build();
            try {
                Call call = HttpClientHolder.getClient().newCall(request);
                Response response = call.execute();
                if (response.code() == 200) {
                    if (response.body() != null) {
                        responseString = response.body().string();
                        response.body().close();
                    }
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String s) {
            // An empty result means the request failed, so the bookmark is reverted
            if (s.isEmpty()) {
                blog.setSortOrder("0");
                notifyItemChanged(position);
            }
        }
    }

    /**
     * Removes the user's bookmark from the blog, with the same request and result handling as
     * BookmarkAddTask.
     */
    private class BookmarkRemoveTask extends AsyncTask<Void, Void, String> {
        BookDetail blog;
        int position;
        String userId;

        public BookmarkRemoveTask(BookDetail blog, int position, String userId) {
            this.blog = blog;
            this.position = position;
            this.userId = userId;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String responseString = "";
            MultipartBody.Builder requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("blog_id", blog.getId())
                    .addFormDataPart("user_id", userId);
            Request request = new Request.Builder()
                    .url("https://www.api-server.example/api/bookmark_un_add_blog.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(requestBody.build())
                    .build();
            try {
                Call call = HttpClientHolder.getClient().newCall(request);
                Response response = call.execute();
                if (response.code() == 200) {
                    if (response.body() != null) {
                        responseString = response.body().string();
                        response.body().close();
                    }
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String s) {
            // An empty result means the request failed, so the bookmark is restored
            if (s.isEmpty()) {
                blog.setSortOrder("1");
                notifyItemChanged(position);
            }
        }
    }

    /**
     * Removes the user's like from the blog. On failure it restores liked "1", adds one back to
     * the count (5 back to 6, for example) and rebinds the row. A reply of "1" confirms the
     * unlike.
     */
    private class UnlikeTask extends AsyncTask<Void, Void, String> {
        BookDetail blog;
        int position;
        String userId;

        public UnlikeTask(BookDetail blog, int position, String userId) {
            this.blog = blog;
            this.position = position;
            this.userId = userId;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String responseString = "";
            MultipartBody.Builder requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("blog_id", blog.getId())
                    .addFormDataPart("user_id", userId);
            Request request = new Request.Builder()
                    .url("https://www.api-server.example/api/liker_un_like_blog.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(requestBody.build())
                    .build();
            try {
                Call call = HttpClientHolder.getClient().newCall(request);
                Response response = call.execute();
                if (response.code() == 200) {
                    if (response.body() != null) {
                        responseString = response.body().string();
                        response.body().close();
                    }
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s.isEmpty()) {
                blog.setLiked("1");
                blog.setCoverUrl(String.valueOf(Integer.parseInt(blog.getCoverUrl()) + 1));
                notifyItemChanged(position);
                return;
            }
            Log.e("unlike blog", s);
            if (s.equals("1")) {
                blog.setLiked("0");
            }
        }
    }

    /**
     * Asks the server to push a blog_like notification. It needs three parameters in this order:
     * the author's id, the blog id and the title. The sender's name and avatar URL come from
     * settings.
     */
    private class SendLikeNotificationTask extends AsyncTask<String, Void, Void> {
        Context context;

        public SendLikeNotificationTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(String... strings) {
            String username = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("login_username", "");
            String url_user_avatar = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("login_avatar_url", "");
            MultipartBody resourceBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("type_notification", "blog_like")
                    .addFormDataPart("to_user_id", strings[0])
                    .addFormDataPart("book_id", strings[1])
                    .addFormDataPart("book_title", strings[2])
                    .addFormDataPart("username", username)
                    .addFormDataPart("url_user_avatar", url_user_avatar)
                    .build();
            Request request = new Request.Builder()
                    .url("https://www.api-server.example/api/send_push_notification2.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(resourceBody)
                    .build();
            try {
                Call call = HttpClientHolder.getClient().newCall(request);
                Response response = call.execute();
                // The reply is not read, only closed. A failed request is only logged, and nothing
                // is reverted.
                if (response.body() != null) {
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return blogs == null ? 0 : blogs.size();
    }
}
