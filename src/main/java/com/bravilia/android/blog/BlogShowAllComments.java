/*
 * Shows the comments of one blog post in a reversed list, with an input bar for posting a new
 * comment or a reply. onCreate binds the views, then loadBlogData fetches the blog's author id and
 * title. Only when that succeeds does LoadCommentsTask fetch a page of comments, starting at the
 * current list size. Scrolling to the end of the list, pull-to-refresh and onRestart all reuse
 * this two-step chain, and the isLoading flag decides whether a result is appended as a page or
 * shown as a fresh list. Posting builds pendingComment from the input and any selected reply
 * target, sends it, inserts it at position 0 and may send push-notification requests; drafts are
 * saved per blog in onPause and restored in initViews.
 */
package com.bravilia.android.blog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.bravilia.android.R;
import com.bravilia.android.objects.Transaction;
import com.bravilia.android.support.CacheCleaner;
import com.bravilia.android.support.DateFormatter;
import com.bravilia.android.support.ErrorActivity;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.SnackbarHelper;
import com.bravilia.android.support.refreshBottom.SwipeRefreshLayoutBottom;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.ButtonAnimator;
import unnamed.CommentAdapter;

/**
 * Activity whose state lives in plain fields shared by the UI callbacks and the nested AsyncTask
 * subclasses. Each task reads these fields in doInBackground on a worker thread and writes them
 * back in onPostExecute on the main thread.
 */
public class BlogShowAllComments extends AppCompatActivity {

    Toolbar toolbar;

    TextView toolbarTitle;

    EditText commentEditText;

    ImageButton addCommentButton;
    /**
     * Its refresh gesture calls refreshComments, and LoadCommentsTask.onPostExecute stops its
     * spinner whatever the result.
     */
    SwipeRefreshLayoutBottom swipeRefreshLayout;
    RecyclerView commentsRecyclerView;
    /**
     * Built with reverseLayout true, so adapter position 0 sits at the bottom next to the input
     * bar; posted comments are inserted there.
     */
    LinearLayoutManager layoutManager;
    RelativeLayout addCommentLayout;
    /**
     * Stays null until the first successful comments load or the first successful post creates it,
     * so every use below checks for null first.
     */
    CommentAdapter commentsAdapter;
    ProgressBar progressBar;

    /**
     * The same list object is handed to CommentAdapter and CommentClickListener, so each add or
     * clear here must be followed by the matching notify call. Its size is also the "from" offset
     * sent for the next page.
     */
    ArrayList<Transaction> comments;

    /**
     * blogId, blogAuthorId and blogTitle come from the intent extras. LoadBlogDataTask overwrites
     * the author id and title, and a post is only attempted while both are non-null.
     */
    String blogTitle;
    String blogId;
    String blogAuthorId;

    Typeface regularTypeface;
    Typeface mediumTypeface;
    Typeface boldTypeface;

    /**
     * Comment being sent. onClickShowAllComments builds it, and PostCommentTask and both
     * notification tasks read it while they run.
     */
    Transaction pendingComment;

    /**
     * Page length; a paging response with exactly this many items re-enables further paging.
     */
    int pageSize;
    /**
     * List size before a page is appended, used as the start position of notifyItemRangeInserted.
     */
    int previousCommentCount;
    int reservedCount;

    /**
     * References to the running tasks, kept so a new request or onDestroy can cancel the previous
     * one.
     */
    PostCommentTask postCommentTask;
    LoadBlogDataTask loadBlogTask;
    LoadCommentsTask loadCommentsTask;

    /**
     * True while a page triggered by scrolling is pending. Set by the scroll listener, cleared on
     * failure or on a full page; it also sends LoadCommentsTask results down the append branch.
     */
    boolean isLoading;

    private String[] tempStrings = new String[3];
    private String[] tempStringPair = new String[2];

    /**
     * Runs before onCreate, so comments and pageSize are ready before the first scroll callback or
     * task.
     */
    public BlogShowAllComments() {
        pageSize = 15;
        comments = new ArrayList<>();
        isLoading = false;
    }

    /**
     * cancel(false) does not interrupt a running network call, but AsyncTask then skips that
     * task's onPostExecute. So only the newest task goes on to start LoadCommentsTask.
     */
    private void loadBlogData() {

        if (loadBlogTask != null) {
            loadBlogTask.cancel(false);
        }
        loadBlogTask = new LoadBlogDataTask();
        loadBlogTask.execute();
    }

    /**
     * Must run before loadTypefaces and before any task, since both use the views and blogId bound
     * here.
     */
    private void initViews() {

        if (getIntent().getExtras() != null) {
            blogId = getIntent().getStringExtra("blogId");
            blogAuthorId = getIntent().getStringExtra("blogAuthorId");
            blogTitle = getIntent().getStringExtra("blogTitle");

        }

        toolbar = findViewById(R.id.showAllCommentsToolBar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        toolbarTitle = findViewById(R.id.showAllCommentsToolBarTitle);

        commentEditText = findViewById(R.id.showAllCommentsEtAddComment);
        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the field clears the adapter's selected comment, so a reply target is
                // dropped along with its text.
                if (s.length() == 0) {
                    if (commentsAdapter != null) {
                        commentsAdapter.clearSelectedComment();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        if (commentEditText != null) {
            // Restores the draft onPause saved under "sc_blog_id_" plus the blog id; with no saved
            // entry the default "" leaves the field empty.
            commentEditText.setText(getSharedPreferences("saved_comments", MODE_PRIVATE).getString("sc_blog_id_" + blogId, ""));
        }

        addCommentButton = findViewById(R.id.showAllCommentsBtnAddComment);

        addCommentLayout = findViewById(R.id.showAllCommentsRLAddComment);
        // Raises the input bar's z-order above its siblings, so the list never draws over it.
        addCommentLayout.bringToFront();

        commentsRecyclerView = findViewById(R.id.showAllCommentsRvComments);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        commentsRecyclerView.setLayoutManager(layoutManager);

        // The memory cache is capped at 10 * 1024 * 1024 = 10,485,760 bytes and the disk cache has
        // no limit. The default options skip the memory cache, keep images on disk and decode them
        // as RGB_565, 2 bytes per pixel.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new UsingFreqLimitedMemoryCache(10 * 1024 * 1024))
                .diskCache(new UnlimitedDiskCache(StorageUtils.getCacheDirectory(this)))

                .defaultDisplayImageOptions(
                        new DisplayImageOptions.Builder()
                                .cacheInMemory(false)
                                .cacheOnDisk(true)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .build()
                )
                .writeDebugLogs()
                .build());

        progressBar = findViewById(R.id.showAllCommentsProgressBar);

        // Pages in more comments once the end of the list is on screen. RecyclerView also calls
        // onScrolled after a layout change, so a first page that fits on screen triggers a load
        // with no user scroll.
        final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                if (!isLoading) {

                    // With 15 items, the first visible at position 8 and 7 children shown, 7 + 8 =
                    // 15 >= 15 fires a load. In the reversed layout that end of the list is the
                    // top of the screen.
                    if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                        // Set before starting the request so the following scroll events do not
                        // start duplicate loads.
                        isLoading = true;
                        progressBar.setVisibility(View.VISIBLE);
                        // Paging reloads the blog data first, and LoadCommentsTask then asks from
                        // offset comments.size().
                        loadBlogData();
                    }
                }
            }
        };
        commentsRecyclerView.addOnScrollListener(scrollListener);

        swipeRefreshLayout = findViewById(R.id.showAllCommentsRefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBottom.RefreshListener() {
            @Override
            public void onRefresh() {
                refreshComments();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.charcoal_grey,
                R.color.dark_sky_blue,
                R.color.charcoal_grey,
                R.color.dark_sky_blue);
    }

    /**
     * Clears the list and reloads it through the same blog-data then comments chain. isLoading is
     * not reset here, so if a page is still marked pending, the new result goes down the append
     * branch and is inserted from position 0.
     */
    private void refreshComments() {
        if (commentsAdapter != null) {
            // Uses the size before the clear, so the adapter is told exactly how many rows
            // disappeared.
            commentsAdapter.notifyItemRangeRemoved(0, comments.size());
        }
        comments.clear();

        loadBlogData();
    }

    /**
     * Fetches the blog's own record. The worker returns the raw body or "" on any failure, and
     * onPostExecute turns a valid JSON array into the next step by starting LoadCommentsTask.
     */
    private class LoadBlogDataTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            try {
                String responseString = "";

                // Form fields are the blog id and is_reload "1"; login_user_id is added below only
                // for a logged-in user.
                MultipartBody.Builder requestBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("id", blogId)
                        .addFormDataPart("is_reload", "1");

                if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                    requestBuilder.addFormDataPart("login_user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));
                }

                RequestBody requestBody = requestBuilder.build();

                // post() replaces the empty body that method() set, so the request goes out as a
                // multipart POST with the form above.
                Request loadBlogDataRequest = new Request.Builder()
                        .url("https://www.blogs.example/api/get_blog_view_data.php")
                        .method("POST", RequestBody.create(null, new byte[0]))
                        .post(requestBody)
                        .build();
                try {
                    Response loadBlogDataResponse = HttpClientHolder.getClient().newCall(loadBlogDataRequest).execute();
                    // Any status other than 200 closes the body and returns "", which
                    // onPostExecute treats as a connection failure.
                    if (loadBlogDataResponse.code() == 200) {
                        if (loadBlogDataResponse.body() != null) {
                            responseString = loadBlogDataResponse.body().string();
                            loadBlogDataResponse.body().close();
                        }
                    } else {
                        Log.e("resp", " \ncode " + loadBlogDataResponse.code());
                        if (loadBlogDataResponse.body() != null) {
                            loadBlogDataResponse.body().close();
                        }
                        return "";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return "";
                }

                return responseString;
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {

            // An empty result resets isLoading and hides the progress bar, so scrolling can retry,
            // then shows the connection-error snackbar.
            if (result.isEmpty()) {
                isLoading = false;
                progressBar.setVisibility(View.GONE);
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
            } else {
                Log.e("Get стих", result);
                // An "error" body opens ErrorActivity and finishes this screen. Parsing below
                // still runs, and since "error" is not a JSON array it ends in the JSONException
                // branch.
                if (result.equals("error")) {
                    WeakReference<Context> contextWeakReference1 = new WeakReference<>(getApplicationContext());
                    Context context1 = contextWeakReference1.get();
                    startActivity(new Intent(context1, ErrorActivity.class));
                    BlogShowAllComments.this.finish();
                }

                try {
                    JSONArray jsonArrayComments = new JSONArray(result);
                    // Only the first array element is read; it supplies the author id and title
                    // that later posts and notifications send.
                    blogAuthorId = jsonArrayComments.getJSONObject(0).getString("user_id");
                    blogTitle = jsonArrayComments.getJSONObject(0).getString("title");

                    // Cancels any earlier comments task so its result cannot be added to the list
                    // twice.
                    if (loadCommentsTask != null) {
                        loadCommentsTask.cancel(false);
                    }
                    loadCommentsTask = new LoadCommentsTask();
                    loadCommentsTask.execute();

                } catch (JSONException e) {
                    e.printStackTrace();
                    isLoading = false;
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Fetches one page of comments after the ones already in the list. onPostExecute turns each
     * JSON object into a Transaction, then either appends the page or creates or refreshes the
     * adapter.
     */
    private class LoadCommentsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {

            String responseString = "";

            // The offset is the current list size, read on the worker thread. With 15 comments
            // loaded, "from" is "15" and the server is asked for the next ones.
            MultipartBody.Builder requestBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("id", blogId)
                    .addFormDataPart("from", String.valueOf(comments.size()));

            if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                requestBuilder.addFormDataPart("login_user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));
            }
            RequestBody requestBody = requestBuilder.build();

            Request loadCommentsRequest = new Request.Builder()
                    .url("https://www.blogs.example/api/get_all_comments_blog.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(requestBody)
                    .build();
            try {
                Response loadCommentsResponse = HttpClientHolder.getClient().newCall(loadCommentsRequest).execute();
                if (loadCommentsResponse.code() == 200) {
                    if (loadCommentsResponse.body() != null) {
                        responseString = loadCommentsResponse.body().string();
                        loadCommentsResponse.body().close();
                    }
                } else {
                    Log.e("resp", " \ncode " + loadCommentsResponse.code());
                    if (loadCommentsResponse.body() != null) {
                        loadCommentsResponse.body().close();
                    }
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }


            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            // Both indicators are hidden first, whatever the outcome.
            progressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);

            if (result.isEmpty()) {
                isLoading = false;
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
            } else {

                Log.e("Комменты первая загр.", result);
                // A literal "null" body adds nothing and leaves isLoading as it was, so a pending
                // page stays marked pending and stops further scroll loads.
                if (!result.equals("null")) {
                    try {
                        JSONArray jsonArrayComments = new JSONArray(result);
                        Log.e("Загружено коментов", jsonArrayComments.length() + "");
                        // Recorded before the loop so the inserted range starts at the first new
                        // item.
                        previousCommentCount = comments.size();

                        for (int i = 0; i < jsonArrayComments.length(); i++) {
                            // Builds "first last", skipping parts equal to "null". First "Ann"
                            // with last "null" gives "Ann " (trailing space kept). First "" with
                            // last "null" gives " ", and both-null gives "", so those two cases
                            // fall back to username.
                            String commentUserName = "";
                            if (!jsonArrayComments.getJSONObject(i).getString("first_name").equals("null")) {
                                commentUserName += jsonArrayComments.getJSONObject(i).getString("first_name").trim() + " ";
                            }
                            if (!jsonArrayComments.getJSONObject(i).getString("last_name").equals("null")) {
                                commentUserName += jsonArrayComments.getJSONObject(i).getString("last_name").trim();
                            }
                            if (commentUserName.equals(" ") || commentUserName.isEmpty()) {
                                commentUserName = jsonArrayComments.getJSONObject(i).getString("username");
                            }
                            // Ids arrive as strings and are parsed to int.
                            int id = Integer.parseInt(jsonArrayComments.getJSONObject(i).getString("id"));
                            int userId = Integer.parseInt(jsonArrayComments.getJSONObject(i).getString("user_id"));
                            String commentText = jsonArrayComments.getJSONObject(i).getString("text");

                            String avatarUrl = jsonArrayComments.getJSONObject(i).getString("avatar");
                            // "null", "" or " " mean no avatar and become null. Otherwise the file
                            // name is joined under uploads/user_<userId>/avatar/, so user 42 with
                            // "a.jpg" gives .../uploads/user_42/avatar/a.jpg.
                            if (avatarUrl.equals("null") || avatarUrl.isEmpty() || avatarUrl.equals(" ")) {
                                avatarUrl = null;
                            } else {
                                avatarUrl = "https://www.blogs.example/uploads/user_" + userId + "/avatar/" + avatarUrl;
                            }

                            // created_at is turned into relative time by DateFormatter using the
                            // application context.
                            String date = DateFormatter.getInstance().formatTimeAgo(jsonArrayComments.getJSONObject(i).getString("created_at"), getApplicationContext());

                            Transaction transaction = new Transaction(id, userId, commentText, commentUserName, avatarUrl, date);

                            transaction.setAuthorUsername(jsonArrayComments.getJSONObject(i).getString("username")); // Логин юзера написавшего коммент
                            transaction.setLikeCount(jsonArrayComments.getJSONObject(i).getString("likes")); // Количество лайков в комменте
                            transaction.setLiked(jsonArrayComments.getJSONObject(i).getString("do_user_like_it"));
                            // Book and poem ids are fixed at "0"; the blog id set below carries
                            // the real owner.
                            transaction.setBookId("0");
                            transaction.setPoemId("0");
                            transaction.setLastLogin(jsonArrayComments.getJSONObject(i).getString("last_login"));
                            transaction.setBlogId(blogId);

                            // Reply fields are filled only when parent_user_id is above 0. A
                            // top-level comment keeps the Transaction defaults for them.
                            if (Integer.parseInt(jsonArrayComments.getJSONObject(i).getString("parent_user_id")) > 0) {
                                transaction.setParentUserId(Integer.parseInt(jsonArrayComments.getJSONObject(i).getString("parent_user_id")));
                                String parentCommentUserName = "";
                                if (!jsonArrayComments.getJSONObject(i).getString("parent_user_data_first_name").equals("null")) {
                                    parentCommentUserName += jsonArrayComments.getJSONObject(i).getString("parent_user_data_first_name").trim() + " ";
                                }
                                if (!jsonArrayComments.getJSONObject(i).getString("parent_user_data_last_name").equals("null")) {
                                    parentCommentUserName += jsonArrayComments.getJSONObject(i).getString("parent_user_data_last_name").trim();
                                }

                                if (parentCommentUserName.equals(" ") || parentCommentUserName.isEmpty()) {
                                    parentCommentUserName = jsonArrayComments.getJSONObject(i).getString("parent_user_data_username");
                                }

                                // parentAuthorName holds the parent author's display name. The send
                                // and draft code uses its length to strip the reply prefix from the
                                // typed text.
                                transaction.setParentAuthorName(parentCommentUserName.trim());
                                transaction.setParentUsername(jsonArrayComments.getJSONObject(i).getString("parent_user_data_username")); // Логин родительского коммента
                                String parentCommentAvatarUrl = jsonArrayComments.getJSONObject(i).getString("parent_user_data_avatar");
                                // The parent avatar URL is set only when a file name is present,
                                // built the same way as the author's avatar.
                                if (!parentCommentAvatarUrl.equals("null") && !parentCommentAvatarUrl.isEmpty() && !parentCommentAvatarUrl.equals(" ")) {
                                    transaction.setParentAvatarUrl("https://www.blogs.example/uploads/user_" + Integer.parseInt(jsonArrayComments.getJSONObject(i).getString("parent_user_id")) + "/avatar/" + parentCommentAvatarUrl);
                                }
                            }
                            comments.add(transaction);
                        }
                        // Append branch for a page requested by scrolling. Paging stays locked
                        // unless the page was full: 15 items with pageSize 15 clear isLoading, 7
                        // items leave it true, so no further scroll loads start.
                        if (isLoading) {
                            if (jsonArrayComments.length() == pageSize) {
                                isLoading = false;
                            }
                            // Announces only the newly added rows, from previousCommentCount to
                            // the new end.
                            commentsAdapter.notifyItemRangeInserted(previousCommentCount, comments.size() - previousCommentCount);
                        } else {
                            // First load: creates the adapter on the shared list, with a
                            // long-click handler that knows the blog author. Later non-paging
                            // loads, after refresh or onRestart, just rebind everything.
                            if (commentsAdapter == null) {
                                commentsAdapter = new CommentAdapter(comments, commentEditText, (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE), "blog");
                                commentsAdapter.setLongClickListener(new CommentClickListener(commentsAdapter, commentsRecyclerView, comments, BlogShowAllComments.this, blogAuthorId));

                                commentsRecyclerView.setAdapter(commentsAdapter);

                            } else {
                                commentsAdapter.notifyDataSetChanged();
                            }
                            isLoading = false;
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                        isLoading = false;
                    }
                }
            }
        }
    }

    /**
     * Makes the send button unclickable until PostCommentTask.onPostExecute restores it, so
     * repeated taps cannot send the comment twice.
     */
    private void postComment() {
        addCommentButton.setClickable(false);
        if (postCommentTask != null) {
            postCommentTask.cancel(false);
        }
        postCommentTask = new PostCommentTask();
        postCommentTask.execute();
    }

    /**
     * Sends pendingComment. onPostExecute expects the new comment id, inserts the comment locally
     * and decides which notification requests to send.
     */
    private class PostCommentTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {

            String responseString = "";
            // id and id2 come from the "settings" preferences, and the text and user id come from
            // pendingComment. This reads pendingComment on the worker thread, so it must be fully
            // built before postComment is called.
            MultipartBody.Builder requestBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""))
                    .addFormDataPart("blog_id", blogId)
                    .addFormDataPart("author_blog", blogAuthorId)
                    .addFormDataPart("parent_user_id", String.valueOf(pendingComment.getParentUserId()))
                    .addFormDataPart("text", pendingComment.getText())
                    .addFormDataPart("user_id", String.valueOf(pendingComment.getUserId()));

            RequestBody requestBody = requestBuilder.build();

            Request commentPostRequest = new Request.Builder()
                    .url("https://www.blogs.example/api/send_new_comment_blog.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(requestBody)
                    .build();
            try {
                Response commentPostResponse = HttpClientHolder.getClient().newCall(commentPostRequest).execute();
                if (commentPostResponse.code() == 200) {
                    if (commentPostResponse.body() != null) {
                        responseString = commentPostResponse.body().string();
                        commentPostResponse.body().close();
                    }
                } else {
                    Log.e("resp", " \ncode " + commentPostResponse.code());
                    if (commentPostResponse.body() != null) {
                        commentPostResponse.body().close();
                    }
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e("Send Comment Успешно", result);

            // On failure the button is re-enabled and the input is left untouched, so the user can
            // resend the same text.
            if (result.isEmpty()) {
                addCommentButton.setClickable(true);
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
            } else {

                int newCommentId;
                try {
                    newCommentId = Integer.parseInt(result);
                } catch (NumberFormatException e) {
                    addCommentButton.setClickable(true);
                    showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                    return;
                }
                // Clearing the field fires the TextWatcher, which clears the adapter's selected
                // comment and ends reply mode.
                BlogShowAllComments.this.commentEditText.setText("");
                // The server replies with the new comment's id as a plain integer string. Any
                // other non-empty body is treated as a failed post.
                pendingComment.setId(newCommentId);
                // Position 0 is the bottom of the reversed list, next to the input bar.
                BlogShowAllComments.this.comments.add(0, pendingComment);

                if (commentsAdapter == null) {
                    commentsAdapter = new CommentAdapter(comments, commentEditText, (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE), "blog");
                    commentsAdapter.setLongClickListener(new CommentClickListener(commentsAdapter, commentsRecyclerView, comments, BlogShowAllComments.this, blogAuthorId));
                    commentsRecyclerView.setAdapter(commentsAdapter);
                } else {
                    commentsAdapter.notifyItemInserted(0);
                    // Every row is rebound, because all later positions shifted by one.
                    commentsAdapter.notifyItemRangeChanged(0, commentsAdapter.getItemCount());
                    commentsAdapter.clearSelectedComment();
                }
                // Scrolls to the new comment at position 0.
                layoutManager.scrollToPositionWithOffset(0, 0);

                addCommentButton.setClickable(true);

                // Reply notification goes to the parent user unless that user is the poster. With
                // poster 9 and parent 5 it is sent; with parent 0 or parent 9 it is not.
                if (pendingComment.getParentUserId() > 0 && pendingComment.getParentUserId() != pendingComment.getUserId()) {
                    NotifyAnsweredCommentTask notifyTask = new NotifyAnsweredCommentTask();
                    notifyTask.execute();
                }
                // New-comment notification goes to the blog author unless the reply was to the
                // author or the author is posting. With author 5 and poster 9 it is sent for
                // parent 0 but not for parent 5, which already got the reply notice. blogAuthorId
                // must be numeric here.
                if (pendingComment.getParentUserId() != Integer.parseInt(blogAuthorId) && Integer.parseInt(blogAuthorId) != pendingComment.getUserId()) {
                    NotifyNewCommentTask notifyNewCommentTask = new NotifyNewCommentTask();
                    notifyNewCommentTask.execute();
                }
            }
        }

    }

    /**
     * Fire-and-forget push request telling the blog author about a new comment; the response body
     * is closed unread. The book_id and book_title fields carry the blog id and title.
     */
    private class NotifyNewCommentTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("type_notification", "blog_new_comment")
                    .addFormDataPart("to_user_id", blogAuthorId)
                    .addFormDataPart("book_id", blogId)
                    .addFormDataPart("book_title", blogTitle)
                    .addFormDataPart("username", getSharedPreferences("settings", MODE_PRIVATE).getString("login_username", ""))
                    .addFormDataPart("url_user_avatar", getSharedPreferences("settings", MODE_PRIVATE).getString("login_avatar_url", ""));
            RequestBody requestBody = requestBodyBuilder.build();

            Request notifyAuthorRequest = new Request.Builder()
                    .url("https://www.blogs.example/api/send_push_notification2.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(requestBody)
                    .build();
            try {
                Response notifyAuthorResponse = HttpClientHolder.getClient().newCall(notifyAuthorRequest).execute();
                if (notifyAuthorResponse.body() != null) {
                    notifyAuthorResponse.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Fire-and-forget push request to the author of the parent comment. It reads pendingComment
     * when it runs, so it sends whatever parent id and text the field holds at that moment.
     */
    private class NotifyAnsweredCommentTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {


            MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("type_notification", "blog_answered_comment")
                    .addFormDataPart("to_user_id", String.valueOf(pendingComment.getParentUserId()))
                    .addFormDataPart("book_id", blogId)
                    .addFormDataPart("user_id", blogAuthorId)
                    .addFormDataPart("username", getSharedPreferences("settings", MODE_PRIVATE).getString("login_username", ""))
                    .addFormDataPart("comment_text", pendingComment.getText())
                    .addFormDataPart("url_user_avatar", getSharedPreferences("settings", MODE_PRIVATE).getString("login_avatar_url", ""));
            RequestBody requestBody = requestBodyBuilder.build();

            Request notifyAuthorRequest = new Request.Builder()
                    .url("https://www.blogs.example/api/send_push_notification2.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(requestBody)
                    .build();
            try {
                Response notifyAuthorResponse = HttpClientHolder.getClient().newCall(notifyAuthorRequest).execute();
                if (notifyAuthorResponse.body() != null) {
                    notifyAuthorResponse.body().close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Needs the views from initViews. It also sets mediumTypeface, which showSnackbar uses, so it
     * runs before any task can show a snackbar.
     */
    private void loadTypefaces() {

        mediumTypeface = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Medium.otf");
        boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Bold.otf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Regular.otf");

        toolbarTitle.setTypeface(regularTypeface);
        commentEditText.setTypeface(mediumTypeface);

    }

    /**
     * The second argument is applied as the text colour; the background is always the fixed
     * password_recovery_snack_bar_background colour.
     */
    public void showSnackbar(String snackbarText, int backgroundColorId) {

        Snackbar snackbar = Snackbar
                .make(getWindow().getDecorView().findViewById(android.R.id.content), snackbarText, Snackbar.LENGTH_LONG);

        TextView snackbarTextView = snackbar.getView().findViewById(R.id.snackbar_text);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.password_recovery_snack_bar_background));
        snackbarTextView.setTypeface(mediumTypeface);
        snackbarTextView.setTextColor(getResources().getColor(backgroundColorId));


        snackbar.show();
    }

    public void showKeyboard(final EditText e) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks the input method to show the keyboard for the given field.
        imm.showSoftInput(e, InputMethodManager.SHOW_IMPLICIT);
    }

    public void onClickBlogCommentsMenu(MenuItem menuItem) {

        switch (menuItem.getItemId()) {

            case R.id.commentsBlogGoToBlog:
                // Opens BlogView for this blog, passing the author id under the extra name
                // "blogUserId".
                startActivity(new Intent(getApplicationContext(), BlogView.class)
                        .putExtra("blogId", blogId)
                        .putExtra("blogUserId", blogAuthorId));

                break;
        }
    }

    public void onClickShowAllComments(View view) {
        switch (view.getId()) {

            case R.id.showAllCommentsBtnBack:

                onBackPressed();

                break;

            // Send flow: a logged-out user only gets the not-logged-in snackbar. A logged-in user
            // gets a pendingComment built from the settings profile and the typed text.
            case R.id.showAllCommentsBtnAddComment:

                SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
                if (!settings.getBoolean("is_login", false)) {

                    SnackbarHelper.getInstance().showNotLoginSnackbar(view);
                } else {
                    ButtonAnimator animator = new ButtonAnimator(addCommentButton);

                    // Both values come from the extras or from LoadBlogDataTask. Until one of them
                    // is set, the tap only shows the connection-error snackbar.
                    if (blogAuthorId != null && blogTitle != null) {
                        pendingComment = new Transaction();
                        if (commentsAdapter != null) {
                            // With a reply target selected, pendingComment becomes that same
                            // Transaction object. The setters below write into it, and its parent
                            // fields decide the reply prefix check and the notifications.
                            if (commentsAdapter.getSelectedComment() != null) {
                                Transaction selectedComment = commentsAdapter.getSelectedComment();
                                pendingComment = selectedComment;
                            }
                        }
                        // The user id is parsed from the stored "id" string.
                        pendingComment.setUserId(Integer.parseInt(getSharedPreferences("settings", MODE_PRIVATE).getString("id", "")));
                        // The display name is the stored "name" unless it is empty or a single
                        // space, in which case the login username is used.
                        if (!getSharedPreferences("settings", MODE_PRIVATE).getString("name", "").isEmpty() && !getSharedPreferences("settings", MODE_PRIVATE).getString("name", "").equals(" ")) {
                            pendingComment.setAuthorName(getSharedPreferences("settings", MODE_PRIVATE).getString("name", ""));
                        } else {
                            pendingComment.setAuthorName(getSharedPreferences("settings", MODE_PRIVATE).getString("login_username", ""));
                        }
                        // The date is the localized "now" string, not a server time; the next
                        // reload replaces it with the formatted created_at.
                        pendingComment.setDate(getString(R.string.commentDateNow));
                        pendingComment.setAvatarUrl(getSharedPreferences("settings", MODE_PRIVATE).getString("login_avatar_url", ""));
                        String checkText = commentEditText.getText().toString().trim();
                        // When the parent name is at least as long as the input, or the input
                        // lacks the "@" prefix, the trimmed text is sent as typed.
                        if (pendingComment.getParentAuthorName().length() < checkText.length()) {
                            if (pendingComment.getParentAuthorName().length() != 0 && checkText.startsWith("@" + pendingComment.getParentAuthorName())) {
                                // A reply starts with "@" and the parent author's display name,
                                // stored in parentAuthorName. Skipping length + 1 leaves only the
                                // typed text. For example, parentAuthorName "Ann Lee" (7 chars) and
                                // input "@Ann Lee hello" give " hello". This path runs only when
                                // the input is longer than the name.
                                String subString = checkText.substring(pendingComment.getParentAuthorName().length() + 1, checkText.length());
                                checkText = subString;
                                pendingComment.setText(subString);
                            } else pendingComment.setText(checkText);
                        } else {
                            pendingComment.setText(checkText);
                        }
                        // Only non-empty text after trimming and prefix removal starts the
                        // request, so "@Ann Lee" alone sends nothing.
                        if (checkText.length() > 0) {
                            this.postComment();
                        }
                    } else {
                        showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                    }
                }
                break;
        }
    }

    /**
     * Order matters: views first, then typefaces that style them, then the blog-data request that
     * starts the comment chain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_all_comments);
        ImageLoaderSetup.initImageLoader(getApplicationContext());
        initViews();
        loadTypefaces();

        loadBlogData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.comments_blog_menu, menu);

        // Below API 21 the toolbar's overflow icon is replaced with a white drawable.
        if (Build.VERSION.SDK_INT < 21) {
            toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_menu_white_png));
        }
        return true;
    }

    /**
     * Cancels the three request tasks so their onPostExecute does not touch views after
     * destruction. Notification tasks are not tracked and finish on their own.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadCommentsTask != null) {
            loadCommentsTask.cancel(false);
        }
        if (postCommentTask != null) {
            postCommentTask.cancel(false);
        }
        if (loadBlogTask != null) {
            loadBlogTask.cancel(false);
        }

        CacheCleaner.clean();

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (commentEditText != null) {
            String checkText = commentEditText.getText().toString().trim();
            if (commentsAdapter != null) {
                if (commentsAdapter.getSelectedComment() != null) {
                    pendingComment = commentsAdapter.getSelectedComment();
                    if (pendingComment.getParentAuthorName().length() < checkText.length()) {
                        if (pendingComment.getParentAuthorName().length() != 0 && checkText.startsWith("@" + pendingComment.getParentAuthorName())) {
                            // Unlike the send path, the remainder is trimmed, so "@Ann Lee hello"
                            // is saved as "hello".
                            String subString = checkText.substring(pendingComment.getParentAuthorName().length() + 1, checkText.length()).trim();
                            checkText = subString;
                        }
                    }
                }
            }

            // An empty draft removes the key, so initViews later restores "" rather than stale
            // text.
            if (checkText.isEmpty()) {
                getSharedPreferences("saved_comments", MODE_PRIVATE).edit().remove("sc_blog_id_" + blogId).apply();
            } else {
                getSharedPreferences("saved_comments", MODE_PRIVATE).edit().putString("sc_blog_id_" + blogId, checkText).apply();
            }
        }
    }

    /**
     * Coming back to the screen rebuilds the list from offset 0. isLoading is reset first, so the
     * reload takes the non-paging branch and ends in notifyDataSetChanged.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        isLoading = false;
        if (commentsAdapter != null) {
            // Uses the adapter's count before comments.clear() so the removed range matches what
            // was shown.
            commentsAdapter.notifyItemRangeRemoved(0, commentsAdapter.getItemCount());
        }
        comments.clear();

        loadBlogData();
        ImageLoaderSetup.initImageLoader(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the image loader setup each time the activity comes to the foreground.
        ImageLoaderSetup.initImageLoader(getApplicationContext());
    }

}
