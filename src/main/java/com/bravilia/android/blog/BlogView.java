/*
 * Shows one blog post fetched from the server and lets the reader toggle like and bookmark.
 * onResume starts a BlogTask for get_blog_view_data on every visit. Its reply reaches showBlog,
 * which fills blog, blogId, blogUserId, likes, liked and bookmarked; the click handler and later
 * tasks read those fields. A like or bookmark tap changes those fields and the icons before its
 * BlogTask runs. BlogTask.onPostExecute dispatches on the endpoint name and flips them back when
 * the reply is empty, and a successful like by someone other than the author chains a
 * push-notification task.
 */
package com.bravilia.android.blog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravilia.android.R;
import com.bravilia.android.blog.create.CreateBlog;
import com.bravilia.android.objects.Attachment;
import com.bravilia.android.objects.BookDetail;
import com.bravilia.android.objects.ImageAttachment;
import com.bravilia.android.profile.ProfileViewV2;
import com.bravilia.android.support.DateFormatter;
import com.bravilia.android.support.ErrorActivity;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.SnackbarHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One blog post with its author, image and counters; the reader likes, bookmarks or opens the
 * comments, and the author opens it for editing. Extras: "blogId" and "blogUserId", or
 * "blogAuthorUserName" and "blogSlug" from a link.
 */
public class BlogView extends AppCompatActivity {

    /**
     * Starts as "" so the first request has an id part even when the post is opened from a link;
     * showBlog then takes the id from the reply.
     */
    String blogId = "";
    String blogUserId = "";
    String blogAuthorUserName;
    String blogSlug;
    BookDetail blog;
    /**
     * The count is kept as decimal text; the like handler parses it, adds or subtracts one and
     * stores the text back, e.g. "5" becomes "6" on a like.
     */
    String likes = "0";
    boolean liked;
    boolean bookmarked;
    /**
     * The first load counts a view; loads after returning to the screen only refresh it.
     */
    boolean isReload = false;

    ProgressBar progressBar;
    TextView titleView, authorNameView, dateView, genresView, textView, likeCountView, commentCountView, viewsView;
    CircleImageView authorAvatar;
    ImageView imageView;
    ImageButton likeButton, bookmarkButton;
    Button editButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blog_view);
        ImageLoaderSetup.initImageLoader(getApplicationContext());

        progressBar = findViewById(R.id.blogViewProgressBar);
        titleView = findViewById(R.id.blogViewTvTitle);
        authorNameView = findViewById(R.id.blogViewTvAuthorName);
        dateView = findViewById(R.id.blogViewTvDate);
        genresView = findViewById(R.id.blogViewTvGenres);
        textView = findViewById(R.id.blogViewTvText);
        likeCountView = findViewById(R.id.blogViewTvLike);
        commentCountView = findViewById(R.id.blogViewTvComment);
        viewsView = findViewById(R.id.blogViewTvViews);
        authorAvatar = findViewById(R.id.blogViewCvAuthorAvatar);
        imageView = findViewById(R.id.blogViewIvImage);
        likeButton = findViewById(R.id.blogViewIvLike);
        bookmarkButton = findViewById(R.id.blogViewIvBookmark);
        editButton = findViewById(R.id.blogViewBtnEdit);

        // blogId and blogUserId are read only when present, so they keep "" when the post comes
        // from a link, while the link pair may stay null.
        if (getIntent().getExtras() != null) {
            if (getIntent().getStringExtra("blogId") != null) blogId = getIntent().getStringExtra("blogId");
            if (getIntent().getStringExtra("blogUserId") != null) blogUserId = getIntent().getStringExtra("blogUserId");
            blogAuthorUserName = getIntent().getStringExtra("blogAuthorUserName");
            blogSlug = getIntent().getStringExtra("blogSlug");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        progressBar.setVisibility(View.VISIBLE);
        // The id part goes first. The login user, reload flag and link pair are appended only when
        // they apply, so username and blog_slug are sent only when both are known.
        BlogTask task = new BlogTask("get_blog_view_data", "id", blogId);
        if (isLogin()) task.add("login_user_id", loginUserId());
        if (isReload) task.add("is_reload", "1");
        if (blogAuthorUserName != null && blogSlug != null) task.add("username", blogAuthorUserName).add("blog_slug", blogSlug);
        task.execute();
        // Set after the first request is queued, so only visits after the first carry is_reload=1.
        isReload = true;
    }

    /**
     * Both helpers read the "settings" preferences on each call; loginUserId gives "" when no id
     * is stored.
     */
    private boolean isLogin() {
        return getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false);
    }

    private String loginUserId() {
        return getSharedPreferences("settings", MODE_PRIVATE).getString("id", "");
    }

    private void showBlog(String result) {
        // "error" from the server closes this screen for ErrorActivity; an empty reply never gets
        // here, since onPostExecute shows a toast instead.
        if (result.equals("error")) {
            startActivity(new Intent(getApplicationContext(), ErrorActivity.class));
            finish();
            return;
        }
        try {
            // Only the first row of the returned array is used.
            JSONObject row = new JSONArray(result).getJSONObject(0);
            blog = new BookDetail();
            blog.setId(row.getString("id"));
            blog.setUserId(row.getString("user_id"));
            blog.setTitle(row.getString("title"));
            blog.setText(row.getString("text"));
            blog.setGenresRaw(row.getString("genres"));
            blog.setAgeStatus(row.getString("age_status"));
            blog.setCover(row.getString("pin_at"));
            blog.setLang(row.getString("lang"));
            // Ids from the reply replace those from the extras, so a post opened by slug gets its
            // real id and author id for later requests and for the author check.
            blogId = blog.getId();
            blogUserId = blog.getUserId();
            likes = row.getString("likes");
            // The flags arrive as text; only "1" counts as true.
            liked = row.getString("do_user_like_it").equals("1");
            bookmarked = row.getString("is_add_as_bookmark").equals("1");

            String authorName = "";
            // getString yields the text "null" for a JSON null, hence the checks; e.g. first "Ann"
            // and last null gives "Ann ", and both null fall back to the username.
            if (!row.getString("first_name").equals("null")) authorName += row.getString("first_name").trim() + " ";
            if (!row.getString("last_name").equals("null")) authorName += row.getString("last_name").trim();
            if (authorName.trim().isEmpty()) authorName = row.getString("username");
            authorNameView.setText(authorName);

            String avatar = row.getString("avatar");
            if (!avatar.equals("null") && !avatar.trim().isEmpty()) {
                ImageLoader.getInstance().displayImage(getString(R.string.server_name) + "uploads/user_" + blogUserId + "/avatar/" + avatar,
                        authorAvatar, new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.empty_avatar)
                                .cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build());
            }

            // "attach" is a JSON array in a string; only images are shown, as in the blog lists.
            ArrayList<Attachment> attachments = new ArrayList<>();
            // Hidden first so a reload that no longer has an image also hides the previous one.
            imageView.setVisibility(View.GONE);
            if (row.has("attach") && !row.getString("attach").isEmpty() && !row.getString("attach").equals("null")) {
                JSONArray attachArray = new JSONArray(row.getString("attach"));
                for (int i = 0; i < attachArray.length(); i++) {
                    if (attachArray.getJSONObject(i).getString("type").equals("image")) {
                        ImageAttachment image = new ImageAttachment();
                        image.setId(attachArray.getJSONObject(i).getString("id"));
                        image.setType("image");
                        image.setUrl(getString(R.string.server_name) + "uploads/user_" + blogUserId + "/attach/" + attachArray.getJSONObject(i).getString("src"));
                        // The thumbnail URL is the full URL with "_thumb" appended, e.g.
                        // ".../attach/a.jpg_thumb".
                        image.setThumbUrl(image.getUrl() + "_thumb");
                        attachments.add(image);
                    }
                }
            }
            blog.setAttachments(attachments);
            // Only the first image is displayed, even when several are kept on the blog.
            if (attachments.size() > 0) {
                imageView.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(((ImageAttachment) attachments.get(0)).getUrl(), imageView,
                        new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build());
            }

            titleView.setText(blog.getTitle());
            genresView.setText(blog.getGenreNames());
            // Age status "1" puts the age18 label on its own line before the text.
            textView.setText(blog.getAgeStatus().equals("1") ? getString(R.string.age18) + "\n" + blog.getText() : blog.getText());
            dateView.setText(DateFormatter.getInstance().formatTimeAgo(row.getString("date_publish"), getApplicationContext()));
            viewsView.setText(row.getString("views"));
            // A zero count shows as blank rather than "0"; updateLikeAndBookmark does the same for
            // likes.
            commentCountView.setText(row.getString("comments").equals("0") ? "" : row.getString("comments"));
            // The edit button appears only when the signed-in user's id matches the post's author
            // id.
            editButton.setVisibility(isLogin() && loginUserId().equals(blogUserId) ? View.VISIBLE : View.GONE);
            updateLikeAndBookmark();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws both icons and the like count from the fields alone, so callers change the fields
     * first.
     */
    private void updateLikeAndBookmark() {
        likeButton.setImageResource(liked ? R.drawable.ic_like_blog_red_press_25_22 : R.drawable.ic_like_blog_red_25_23);
        likeCountView.setText(likes.equals("0") ? "" : likes);
        bookmarkButton.setImageResource(bookmarked ? R.drawable.ic_bookmark_red_15_20 : R.drawable.ic_bookmark_grey_15_20);
    }

    /**
     * Click handler for the layout's views, dispatched by view id; comment, edit, like and
     * bookmark do nothing until showBlog has set blog.
     */
    public void onClickBlogView(View v) {
        switch (v.getId()) {
            case R.id.blogViewBtnBack:
                onBackPressed();
                break;
            case R.id.blogViewRlAuthor:
                startActivity(new Intent(getApplicationContext(), ProfileViewV2.class).putExtra("userId", blogUserId));
                break;
            case R.id.blogViewIvComment:
                if (blog != null)
                    startActivity(new Intent(getApplicationContext(), BlogShowAllComments.class).putExtra("blogId", blogId)
                            .putExtra("blogAuthorId", blogUserId).putExtra("blogTitle", blog.getTitle()));
                break;
            case R.id.blogViewBtnEdit:
                // The whole BookDetail built by showBlog goes to the editor; onResume reloads the
                // post when the editor returns.
                if (blog != null) startActivity(new Intent(getApplicationContext(), CreateBlog.class).putExtra("blog", blog));
                break;
            case R.id.blogViewIvLike:
                if (!isLogin()) {
                    SnackbarHelper.getInstance().showNotLoginSnackbar(v);
                } else if (blog != null) {
                    // The icon and count change at once; a failed request puts them back.
                    liked = !liked;
                    // Example: likes "5", not liked: a tap gives liked true and "6"; a second tap
                    // gives false and "5".
                    likes = String.valueOf(Integer.parseInt(likes) + (liked ? 1 : -1));
                    updateLikeAndBookmark();
                    // Only the add request carries author_blog_id; the unlike sends just the blog
                    // and user ids.
                    if (liked) new BlogTask("liker_add_like_blog", "blog_id", blogId).add("author_blog_id", blogUserId).add("user_id", loginUserId()).execute();
                    else new BlogTask("liker_un_like_blog", "blog_id", blogId).add("user_id", loginUserId()).execute();
                }
                break;
            case R.id.blogViewIvBookmark:
                if (!isLogin()) {
                    SnackbarHelper.getInstance().showNotLoginSnackbar(v);
                } else if (blog != null) {
                    // Flipped before the request name is chosen, so the new state picks
                    // bookmark_add_blog or bookmark_un_add_blog.
                    bookmarked = !bookmarked;
                    updateLikeAndBookmark();
                    new BlogTask(bookmarked ? "bookmark_add_blog" : "bookmark_un_add_blog", "blog_id", blogId).add("user_id", loginUserId()).execute();
                }
                break;
        }
    }

    /**
     * Posts the given form fields to api/&lt;name&gt;.php; the reply, or "" on any failure, goes to
     * onPostExecute.
     */
    private class BlogTask extends AsyncTask<Void, Void, String> {
        /**
         * The endpoint name also serves as the key onPostExecute dispatches on.
         */
        final String name;
        /**
         * Each task owns its form; add appends parts in call order, and doInBackground builds the
         * body from it once.
         */
        final MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);

        /**
         * The constructor takes the first field, so every task posts at least one part.
         */
        BlogTask(String name, String key, String value) {
            this.name = name;
            add(key, value);
        }

        /**
         * Returns this so fields can be chained before execute.
         */
        BlogTask add(String key, String value) {
            form.addFormDataPart(key, value);
            return this;
        }

        @Override
        protected String doInBackground(Void... voids) {
            Request request = new Request.Builder()
                    .url("https://www.bravilia.com/api/" + name + ".php")
                    .post(form.build())
                    .build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                // Any status other than 200 counts as failure and yields "".
                String result = response.code() == 200 && response.body() != null ? response.body().string() : "";
                // The body is closed after string() has read it, and also on non-200 replies where
                // it was not read.
                if (response.body() != null) response.body().close();
                return result;
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e(name, result);
            // Names without a case here, such as the push-notification request, get no handling
            // beyond the log.
            switch (name) {
                case "get_blog_view_data":
                    // On an empty reply the screen keeps what an earlier load showed.
                    progressBar.setVisibility(View.GONE);
                    if (result.isEmpty()) Toast.makeText(BlogView.this, R.string.registrationCheckConnect, Toast.LENGTH_SHORT).show();
                    else showBlog(result);
                    break;
                case "liker_add_like_blog":
                case "liker_un_like_blog":
                    if (result.isEmpty()) {
                        // Undoes the change made on tap by applying the same flip and the opposite
                        // step; e.g. a like from "5" shown as "6" returns to liked false and "5".
                        liked = !liked;
                        likes = String.valueOf(Integer.parseInt(likes) + (liked ? 1 : -1));
                        updateLikeAndBookmark();
                        Toast.makeText(BlogView.this, R.string.registrationCheckConnect, Toast.LENGTH_SHORT).show();
                    } else if (name.equals("liker_add_like_blog") && result.equals("1") && !blogUserId.equals(loginUserId())) {
                        new BlogTask("send_push_notification2", "type_notification", "blog_like").add("to_user_id", blogUserId)
                                .add("book_id", blogId).add("book_title", blog.getTitle())
                                .add("username", getSharedPreferences("settings", MODE_PRIVATE).getString("login_username", ""))
                                .add("url_user_avatar", getSharedPreferences("settings", MODE_PRIVATE).getString("login_avatar_url", ""))
                                .execute();
                    }
                    break;
                case "bookmark_add_blog":
                case "bookmark_un_add_blog":
                    // Only an empty reply reverts; any non-empty reply keeps the new state.
                    if (result.isEmpty()) {
                        bookmarked = !bookmarked;
                        updateLikeAndBookmark();
                        Toast.makeText(BlogView.this, R.string.registrationCheckConnect, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }
}
