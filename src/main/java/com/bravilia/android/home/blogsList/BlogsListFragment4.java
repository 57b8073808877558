/*
 * Shows a paged, swipe-refreshable list of posts from the authors the signed-in user follows, and
 * opens a post, its author's profile or its comments on tap. BlogsLoadTask posts the current list
 * size as an offset and parses the JSON array it gets back into BookDetail objects appended to the
 * shared blogs list, which the adapter displays. Pull-to-refresh and the first view creation clear
 * the list and load from offset zero; scrolling to the end loads the next page, with loadingMore
 * keeping a second page request from starting while one is in flight. Tapping a row records its id
 * and position, and the next onStart runs BlogDataTask to re-read that one post's counters and
 * rebind its row.
 */
package com.bravilia.android.home.blogsList;

import static android.content.Context.MODE_PRIVATE;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravilia.android.R;
import com.bravilia.android.blog.BlogShowAllComments;
import com.bravilia.android.blog.BlogView;
import com.bravilia.android.home.authorsList.UsersListActivity;
import com.bravilia.android.objects.Attachment;
import com.bravilia.android.objects.BookDetail;
import com.bravilia.android.objects.ImageAttachment;
import com.bravilia.android.profile.ProfileViewV2;
import com.bravilia.android.support.DateFormatter;
import com.bravilia.android.support.HttpClientHolder;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.BlogsAdapter;
import unnamed.GenreResolver;

/**
 * The UI-thread callbacks and onPostExecute of both tasks are the only code that changes blogs,
 * but BlogsLoadTask reads blogs.size() from a background thread to build its offset.
 */
public class BlogsListFragment4 extends Fragment {
    RecyclerView recyclerView;
    BlogsAdapter adapter;
    LinearLayoutManager layoutManager;
    ArrayList<BookDetail> blogs;
    LinearLayout emptyLayout;
    AppCompatImageView emptyImage;
    Button findAuthorsButton;
    TextView emptyText;
    ProgressBar progressBar;
    /**
     * Size of blogs before a page is appended, so onPostExecute can notify exactly the newly added
     * range.
     */
    int previousBlogCount;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Set by the scroll listener before a page load and cleared in onPostExecute. While it is
     * true, further scrolling does not start another load.
     */
    boolean loadingMore = false;
    boolean refreshing = false;

    /**
     * Each holds the most recently started task of its kind so that a new start or onDestroy can
     * cancel it.
     */
    BlogsLoadTask blogsLoadTask;
    BlogDataTask blogDataTask;

    /**
     * Set on any tap in the list and read by onStart and BlogDataTask. Once set it stays set, so
     * every later onStart refreshes that post.
     */
    String selectedBlogId;
    int selectedPosition;

    /**
     * blogs and adapter survive view re-creation because they are created only when null, so a
     * rebuilt view reattaches the existing data instead of starting empty.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription_blogs_list, container, false);
        recyclerView = view.findViewById(R.id.booksListRv);
        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        emptyLayout = view.findViewById(R.id.whenEmpty);
        emptyImage = view.findViewById(R.id.imageN);
        progressBar = view.findViewById(R.id.booksListProgressBar);
        emptyText = view.findViewById(R.id.emptyTv);
        findAuthorsButton = view.findViewById(R.id.findAuthors);
        if (blogs == null)
            blogs = new ArrayList<>();
        if (adapter == null) {
            // The same click handling is built again in
            // BlogsListFragment4.BlogsLoadTask.onPostExecute when no adapter exists there; both
            // copies send the same extras to the same screens.
            adapter = new BlogsAdapter(blogs, new BlogsAdapter.BlogClickListener() {
                @Override
                public void onBlogClick(BookDetail blog, int position) {
                    selectedBlogId = blog.getId();
                    selectedPosition = position;
                    startActivity(new Intent(getActivity().getApplicationContext(), BlogView.class)
                            .putExtra("blogId", blog.getId())
                            .putExtra("blogUserId", blog.getUserId()));
                }

                // Every action first records the id and position, so coming back from any of the
                // three screens triggers the single-post refresh in onStart.
                @Override
                public void onBlogAction(BookDetail blog, int position, BlogsAdapter.BlogAction action) {
                    selectedBlogId = blog.getId();
                    selectedPosition = position;
                    switch (action) {
                        case Blog:
                            startActivity(new Intent(getActivity().getApplicationContext(), BlogView.class)
                                    .putExtra("blogId", blog.getId())
                                    .putExtra("blogUserId", blog.getUserId()));
                            break;
                        case Profile:
                            startActivity(new Intent(getActivity().getApplicationContext(), ProfileViewV2.class).putExtra("userId", blog.getUserId()));
                            break;
                        case Comments:
                            startActivity(new Intent(getActivity().getApplicationContext(), BlogShowAllComments.class).putExtra("blogId", blog.getId()));
                            break;
                    }
                }
            });
        }
        recyclerView.setAdapter(adapter);
        swipeRefresh = view.findViewById(R.id.listSwipeRefresh);
        // A pull gesture discards all loaded pages and starts again from offset zero;
        // onPostExecute turns the spinner off.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                resetAndReload();
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.charcoal_grey, R.color.dark_sky_blue, R.color.charcoal_grey, R.color.dark_sky_blue);
        // Starts the first page load each time the view is created, after clearing anything
        // already held.
        resetAndReload();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleChildCount = layoutManager.getChildCount();
                int totalCount = layoutManager.getItemCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                // Fires when the last visible row reaches the end of the adapter. For example, 5
                // rows visible starting at position 15 with 20 items gives 5 + 15 >= 20, so the
                // next page loads. On an empty list the first position is -1, so 0 + -1 >= 0 is
                // false.
                if (!loadingMore && (visibleChildCount + firstVisibleItem >= totalCount)) {
                    loadingMore = true;
                    loadBlogs();
                }
            }
        });
        return view;
    }

    /**
     * cancel(false) does not interrupt a request already running, but AsyncTask then skips
     * onPostExecute, so no views are touched after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (blogsLoadTask != null)
            blogsLoadTask.cancel(false);
        if (blogDataTask != null)
            blogDataTask.cancel(false);
    }

    /**
     * Notifies the removal before clearing, while blogs.size() still gives the count of rows to
     * remove. The reload then sends offset 0 because the list is empty.
     */
    private void resetAndReload() {
        if (adapter != null)
            adapter.notifyItemRangeRemoved(0, blogs.size());
        blogs.clear();
        loadBlogs();
    }

    private void loadBlogs() {
        progressBar.setVisibility(View.VISIBLE);
        // Cancelling the previous task stops its onPostExecute from appending a stale page after
        // this one starts.
        if (blogsLoadTask != null) {
            blogsLoadTask.cancel(false);
        }
        blogsLoadTask = new BlogsLoadTask();
        blogsLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class BlogsLoadTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            // Returns an empty string when the fragment is detached; onPostExecute treats that
            // like a failed request.
            Context context = getActivity();
            if (context == null)
                return "";
            String resp = "";


            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            // The paging offset is the number of posts already held, so 0 on a reset and, for
            // example, 20 after one page of 20.
            multipart.addFormDataPart("from", String.valueOf(blogs.size()));
            multipart.addFormDataPart("id", context.getSharedPreferences("settings", MODE_PRIVATE).getString("id", "0"));
            multipart.addFormDataPart("id2", context.getSharedPreferences("settings", MODE_PRIVATE).getString("id2", "0"));

            // post(...) replaces the empty body that method() set, so the multipart form is what
            // the server receives.
            Request request = new Request.Builder()
                    .url("https://www.blog-platform.example/api/get_subscription_authors_blogs.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(multipart.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                // Any status other than 200, or an IOException, yields an empty string, and the
                // body is closed in each branch.
                if (response.code() != 200) {
                    Log.e("resp", " \n" + "code " + response.code());
                    resp = "";

                    if (response.body() != null)
                        response.body().close();
                } else {
                    if (response.body() != null) {
                        resp = response.body().string();
                        response.body().close();
                    }
                }
            } catch (
                    IOException e) {
                e.printStackTrace();
                resp = "";
            }
            return resp;
        }

        @Override
        protected void onPostExecute(String response) {
            progressBar.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
            // An empty reply only clears loadingMore, so scrolling can retry. The list, the empty
            // view and previousBlogCount are left as they are.
            if (response.isEmpty()) {
                loadingMore = false;
                return;
            }
            // The two literal replies only set up the empty view when nothing has been loaded yet.
            // Neither parses as a JSON array, so both go on to end in the catch block below.
            if (response.equals("null") && blogs.size() == 0) {
                emptyText.setText(R.string.subscriptionContentEmpty);
            }
            if (response.equals("no_following") && blogs.size() == 0) {
                emptyImage.setImageResource(R.drawable.ic_empty_blogs);

                findAuthorsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(getActivity().getApplicationContext(), UsersListActivity.class));
                    }
                });
                emptyLayout.setVisibility(View.VISIBLE);
            }
            Log.e("blog с фрагмента доп.", response);

            // Recorded before parsing so that both the success path and the catch block can notify
            // only the rows this page adds.
            previousBlogCount = blogs.size();
            try {
                JSONArray responseArray = new JSONArray(response);
                BookDetail book;
                // Each JSON key is stored into the BookDetail setter shown beside it, for example
                // likes into coverUrl and comments into link. BlogDataTask writes the same keys
                // into the same setters, so the two mappings must stay in step.
                for (int i = 0; i < responseArray.length(); i++) {
                    book = new BookDetail();
                    book.setId(responseArray.getJSONObject(i).getString("id"));
                    book.setUserId(responseArray.getJSONObject(i).getString("user_id"));
                    book.setViews(responseArray.getJSONObject(i).getString("views"));
                    book.setTitle(responseArray.getJSONObject(i).getString("title"));
                    book.setText(responseArray.getJSONObject(i).getString("text"));
                    // Three or more consecutive newlines collapse to two, so a run of five
                    // newlines becomes a single blank line.
                    book.setText(book.getText().replaceAll("\n\n\n+", "\n\n"));
                    book.setGenresRaw(responseArray.getJSONObject(i).getString("genres"));
                    book.setAgeStatus(responseArray.getJSONObject(i).getString("age_status"));
                    book.setUpdatedAt(responseArray.getJSONObject(i).getString("updated_at"));
                    book.setDatePublish(responseArray.getJSONObject(i).getString("date_publish"));
                    // The raw publish timestamp is replaced by its relative form, so later code
                    // sees only the formatted text.
                    book.setDatePublish(DateFormatter.getInstance().formatTimeAgo(book.getDatePublish(), getActivity().getApplicationContext()));
                    // The last_login value is kept in deletedAt and turned into the bookmarked
                    // flag through DateFormatter.isOnline.
                    book.setDeletedAt(responseArray.getJSONObject(i).getString("last_login"));
                    book.setBookmarked(DateFormatter.getInstance().isOnline(book.getDeletedAt()));
                    book.setUrl(responseArray.getJSONObject(i).getString("avatar"));
                    book.setGenre(responseArray.getJSONObject(i).getString("username"));
                    book.setLang(responseArray.getJSONObject(i).getString("lang"));
                    book.setCoverUrl(responseArray.getJSONObject(i).getString("likes"));
                    book.setLink(responseArray.getJSONObject(i).getString("comments"));
                    book.setLikedByUser(responseArray.getJSONObject(i).getString("do_user_like_it"));
                    book.setSortOrder(responseArray.getJSONObject(i).getString("is_add_as_bookmark"));
                    // With first_name Ann and last_name null the result is "Ann "; with both null
                    // it is empty; with both empty strings it is a single space. The last two
                    // cases fall back to the username.
                    String authorName = "";
                    if (!responseArray.getJSONObject(i).getString("first_name").equals("null"))
                        authorName = responseArray.getJSONObject(i).getString("first_name").trim() + " ";
                    if (!responseArray.getJSONObject(i).getString("last_name").equals("null"))
                        authorName += responseArray.getJSONObject(i).getString("last_name").trim();
                    if (authorName.equals(" ") || authorName.isEmpty())
                        authorName = responseArray.getJSONObject(i).getString("username");
                    book.setSubtitle(authorName);
                    // A null, empty or single-space avatar name gives an empty URL; otherwise the
                    // name is put under the author's user folder on the upload server.
                    String userPhoto = book.getUrl();
                    if (userPhoto.equals("null") || userPhoto.isEmpty() || userPhoto.equals(" ")) {
                        book.setUrl("");
                    } else
                        book.setUrl("https://www.blog-platform.example/uploads/user_" + book.getUserId() + "/avatar/" + userPhoto);


                    // Element 0 of the split is skipped. For example, a raw value of ";3;7" splits
                    // into "", "3" and "7", and the names for 3 and 7 are joined with ", ". A
                    // value with no separator adds no genre names.
                    String[] array = book.getGenresRaw().split(";");

                    for (int j = 1; j < array.length; j++) {
                        if (j == 1) {
                            book.setGenreNames(getResources().getString(GenreResolver.getInstance().resolveStringId(array[j])));
                        } else {
                            book.setGenreNames(book.getGenreNames() + ", "
                                    + getResources().getString(GenreResolver.getInstance().resolveStringId(array[j])));
                        }
                    }
                    // A 400-character text gets a 360-character excerpt plus "...", 363 characters
                    // in all, and truncated set to false. A text of 360 characters or fewer gets
                    // no excerpt and truncated set to true.
                    if (book.getText().length() > 360) {
                        book.setExcerpt(book.getText().substring(0, 360) + "...");
                        book.setTruncated(false);
                    } else
                        book.setTruncated(true);
                    // The attach field is itself a JSON string holding an array. Only entries of
                    // type image are kept, so a post whose entries are all of other types gets an
                    // empty list.
                    if (!responseArray.getJSONObject(i).getString("attach").isEmpty()) {
                        ArrayList<Attachment> attachments = new ArrayList<>();
                        JSONArray jsonArray = new JSONArray(responseArray.getJSONObject(i).getString("attach"));
                        for (int j = 0; j < jsonArray.length(); j++) {
                            if (jsonArray.getJSONObject(j).getString("type").equals("image")) {
                                ImageAttachment attachment = new ImageAttachment();
                                attachment.setId(jsonArray.getJSONObject(j).getString("id"));
                                attachment.setType(jsonArray.getJSONObject(j).getString("type"));
                                attachment.setUrl("https://www.blog-platform.example/uploads/user_" + book.getUserId() + "/attach/" + jsonArray.getJSONObject(j).getString("src"));
                                // The thumbnail address is the full image address with _thumb
                                // appended.
                                attachment.setThumbUrl(attachment.getUrl() + "_thumb");
                                attachments.add(attachment);
                            }
                        }
                        book.setAttachments(attachments);
                    }
                    blogs.add(book);
                }
                // This branch only runs when onCreateView did not leave an adapter. It builds one
                // over the already filled list with the same click handling and attaches it, so no
                // range notification is needed.
                if (adapter == null) {
                    adapter = new BlogsAdapter(blogs, new BlogsAdapter.BlogClickListener() {
                        @Override
                        public void onBlogClick(BookDetail blog, int position) {
                            selectedBlogId = blog.getId();
                            selectedPosition = position;
                            startActivity(new Intent(getActivity().getApplicationContext(), BlogView.class)
                                    .putExtra("blogId", blog.getId())
                                    .putExtra("blogUserId", blog.getUserId()));
                        }

                        @Override
                        public void onBlogAction(BookDetail blog, int position, BlogsAdapter.BlogAction action) {
                            selectedBlogId = blog.getId();
                            selectedPosition = position;
                            switch (action) {
                                case Blog:
                                    startActivity(new Intent(getActivity().getApplicationContext(), BlogView.class)
                                            .putExtra("blogId", blog.getId())
                                            .putExtra("blogUserId", blog.getUserId()));
                                    break;
                                case Profile:
                                    startActivity(new Intent(getActivity().getApplicationContext(), ProfileViewV2.class).putExtra("userId", blog.getUserId()));
                                    break;
                                case Comments:
                                    startActivity(new Intent(getActivity().getApplicationContext(), BlogShowAllComments.class).putExtra("blogId", blog.getId()));
                                    break;
                            }
                        }
                    });
                    recyclerView.setAdapter(adapter);
                } else {
                    // For example, with 20 posts before and 35 after, this notifies 15 rows
                    // inserted starting at position 20.
                    adapter.notifyItemRangeInserted(previousBlogCount, blogs.size() - previousBlogCount);
                }
                // The empty view is hidden as soon as any post is held, even if this page added
                // none.
                if (!blogs.isEmpty())
                    emptyLayout.setVisibility(View.GONE);
                loadingMore = false;
            } catch (
                    JSONException e) {
                e.printStackTrace();
                // Posts parsed before the failing element are kept and shown. When none were
                // added, loadingMore and the empty view are left as they are.
                if (blogs.size() > previousBlogCount && adapter != null) {
                    adapter.notifyItemRangeInserted(previousBlogCount, blogs.size() - previousBlogCount);
                    emptyLayout.setVisibility(View.GONE);
                    loadingMore = false;
                }
            }
        }
    }

    /**
     * Runs on every start after a post has been tapped, including returns from BlogView, the
     * profile screen or the comments screen.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.e("onStart", selectedBlogId + " " + selectedPosition);
        if (selectedBlogId != null) {
            reloadSelectedBlog();
        }

    }

    /**
     * Only one single-post request is kept running; a newer start cancels the older one before it
     * can rebind.
     */
    private void reloadSelectedBlog() {
        if (blogDataTask != null)
            blogDataTask.cancel(false);
        blogDataTask = new BlogDataTask();
        blogDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    // Данные одного поста блога
    private class BlogDataTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            Context context = getActivity();
            if (context == null)
                return "";
            String resp = "";
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            // is_reload is always sent as 1. The viewer's id is added only when the is_login
            // setting is true, so a signed-out reload carries no login_user_id.
            multipart.addFormDataPart("id", selectedBlogId);
            multipart.addFormDataPart("is_reload", "1");

            if (context.getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                multipart.addFormDataPart("login_user_id", context.getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));
            }


            Request request = new Request.Builder()
                    .url("https://www.blog-platform.example/api/get_blog_view_data.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(multipart.build())
                    .build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) {
                    Log.e("resp", " \n" + "code " + response.code());
                    resp = "";

                    if (response.body() != null)
                        response.body().close();
                } else {
                    if (response.body() != null) {
                        resp = response.body().string();
                        response.body().close();
                    }
                }
            } catch (
                    IOException e) {
                e.printStackTrace();
                resp = "";
            }
            return resp;
        }

        @Override
        protected void onPostExecute(String response) {
            // An empty reply, from a non-200 status, an IOException or a detached fragment, leaves
            // the list unchanged.
            if (response.isEmpty()) {
                return;
            }
            Log.e("Get blog", response);
            try {
                JSONArray responseArray = new JSONArray(response);
                // The position recorded at click time may no longer exist after a refresh shrank
                // the list, or may hold another post, so it is bounds-checked and its id compared
                // before use. Only the first element of the reply is read.
                if (blogs != null && blogs.size() > selectedPosition
                        && selectedBlogId != null && selectedBlogId.equals(blogs.get(selectedPosition).getId())) {
                    // Only the counters and per-user flags that can change while the post is open
                    // are overwritten; the title, text and author fields keep their listed values.
                    blogs.get(selectedPosition).setSortOrder(responseArray.getJSONObject(0).getString("is_add_as_bookmark"));
                    blogs.get(selectedPosition).setLikedByUser(responseArray.getJSONObject(0).getString("do_user_like_it"));
                    blogs.get(selectedPosition).setViews(responseArray.getJSONObject(0).getString("views"));
                    blogs.get(selectedPosition).setLink(responseArray.getJSONObject(0).getString("comments"));
                    blogs.get(selectedPosition).setCoverUrl(responseArray.getJSONObject(0).getString("likes"));
                    if (recyclerView != null) {
                        // The holder exists only while that row is on screen. An off-screen row
                        // simply shows the updated BookDetail the next time the adapter binds it.
                        BlogsAdapter.BlogViewHolder holder = (BlogsAdapter.BlogViewHolder) recyclerView.findViewHolderForAdapterPosition(selectedPosition);
                        if (holder != null) {
                            holder.bind(blogs.get(selectedPosition), selectedPosition);
                        }
                    }
                }
            } catch (
                    JSONException e) {
                e.printStackTrace();
            }

        }
    }


}
