/*
 * Shows a paged, pull-to-refresh list of blog posts fetched over HTTP, and opens a post, its
 * author's profile or its comments when a row is tapped. onCreateView wires the RecyclerView,
 * adapter, swipe refresh and scroll listener, then starts the first load. BlogsPageLoader posts
 * the current list size as the offset, parses the JSON array into BookDetail rows appended to the
 * shared blogs list, and tells the adapter about the new range. Taps store the blog id and row
 * position, and the next onStart uses BlogViewLoader to refetch that blog's counters and rebind
 * its row.
 */
package com.bravilia.android.home.blogsList;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravilia.android.R;
import com.bravilia.android.blog.BlogShowAllComments;
import com.bravilia.android.blog.BlogView;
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

public class BlogsListFragment extends Fragment {

    public BlogsListFragment() {}

    /**
     * Rows shown by the adapter; its size is also the "from" offset sent with the next page
     * request.
     */
    ArrayList<BookDetail> blogs;
    /**
     * List size before the latest page was parsed, so only the appended range is reported to the
     * adapter.
     */
    int previousBlogCount;
    LinearLayoutManager layoutManager;
    BlogsAdapter adapter;
    /**
     * Set when the scroll listener starts a page load; cleared by BlogsPageLoader once a page is
     * applied or nothing came back, so only one scroll-triggered load is pending at a time.
     */
    boolean loadingMore = false;
    boolean refreshing = false;
    BlogsPageLoader blogsPageLoader;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    SwipeRefreshLayout refreshLayout;
    BlogViewLoader blogViewLoader;
    /**
     * Id of the blog opened last from this list; it stays null until a row is tapped, which keeps
     * onStart from reloading counters.
     */
    String blogId;
    /**
     * Adapter position of that blog, checked against blogId before BlogViewLoader writes into it.
     */
    int position;

    /**
     * Cancelling with false lets a running request finish, but AsyncTask then skips onPostExecute,
     * so only the newest loader updates the row.
     */
    private void loadBlogView() {
        if (blogViewLoader != null) {
            blogViewLoader.cancel(false);
        }
        blogViewLoader = new BlogViewLoader();
        blogViewLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Any earlier page request is cancelled so its result is dropped rather than appended
     * alongside the new one.
     */
    private void loadBlogs(){

        progressBar.setVisibility(View.VISIBLE);

        if (blogsPageLoader != null) {
            blogsPageLoader.cancel(false);
        }
        blogsPageLoader = new BlogsPageLoader();
        blogsPageLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Removal is reported before clearing, while blogs.size() still holds the old count;
     * afterwards the empty list makes the next request start at offset 0.
     */
    private void reloadBlogs(){

        if (adapter != null) {
            adapter.notifyItemRangeRemoved(0, blogs.size());
        }
        blogs.clear();

        loadBlogs();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {


        View v  = inflater.inflate(R.layout.fragment_books_list_with_reload,container,false);

        recyclerView = v.findViewById(R.id.booksListRv);
        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        progressBar = v.findViewById(R.id.booksListProgressBar);

        // The list is created once and kept with the adapter, which references it across views.
        if (blogs == null) {
            blogs = new ArrayList<>();
        }

        if (adapter == null) {
            // Clicks record the blog id and position so onStart can refresh that row's counters
            // when the user comes back.
            adapter = new BlogsAdapter(blogs, new BlogsAdapter.BlogClickListener() {
                @Override
                public void onBlogClick(BookDetail blogView, int position) {
                    BlogsListFragment.this.blogId = blogView.getId();
                    BlogsListFragment.this.position = position;
                    startActivity(new Intent(getActivity().getApplicationContext(), BlogView.class)
                            .putExtra("blogId", blogView.getId())
                            .putExtra("blogUserId", blogView.getUserId())
                    );
                }

                @Override
                public void onBlogAction(BookDetail blogView, int position, BlogsAdapter.BlogAction action) {
                    BlogsListFragment.this.blogId = blogView.getId();
                    BlogsListFragment.this.position = position;

                    // Blog opens the post, Profile opens the author by user id, Comments opens the
                    // comment list; any other action does nothing.
                    switch (action) {
                        case Blog:
                            startActivity(new Intent(getActivity().getApplicationContext(), BlogView.class)
                                    .putExtra("blogId", blogView.getId())
                                    .putExtra("blogUserId", blogView.getUserId())
                            );
                            break;
                        case Profile:
                            startActivity(new Intent(getActivity().getApplicationContext(), ProfileViewV2.class)
                                    .putExtra("userId", blogView.getUserId())
                            );
                            break;
                        case Comments:
                            startActivity(new Intent(getActivity().getApplicationContext(), BlogShowAllComments.class)
                                    .putExtra("blogId", blogView.getId())
                            );
                            break;
                        default:
                            break;

                    }
                }
            });
        }

        recyclerView.setAdapter(adapter);

        refreshLayout = v.findViewById(R.id.listSwipeRefresh);
        // Pulling to refresh takes the same path as the first display; the refresh indicator is
        // stopped in BlogsPageLoader.onPostExecute.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                reloadBlogs();
            }
        });

        refreshLayout.setColorSchemeResources(R.color.charcoal_grey, R.color.dark_sky_blue,
                R.color.charcoal_grey, R.color.dark_sky_blue);

        // Runs on every view creation, so a recreated view starts again from an empty list and
        // offset 0, even when the adapter and list were kept.
        reloadBlogs();

        // Loads the next page once the end of the list is visible
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Example: with 20 rows, first visible position 15 and 5 rows on screen, 15 + 5 >=
                // 20 starts the next page; loadingMore blocks repeats until that page is handled.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                if (!loadingMore) {
                    if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                        loadingMore = true;
                        loadBlogs();
                    }
                }

            }
        });

        return v;
    }

    @Override
    public void onDestroy() {
        // Cancelling both loaders keeps their onPostExecute from touching views after the fragment
        // is gone.
        super.onDestroy();

        if (blogsPageLoader != null) {
            blogsPageLoader.cancel(false);
        }

        if (blogViewLoader != null) {
            blogViewLoader.cancel(false);
        }
    }

    private class BlogsPageLoader extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            // The offset is read on the background thread when the request is built, so it
            // reflects the rows present at that moment.
            MultipartBody.Builder builderRaw = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("from", String.valueOf(blogs.size()))
                    ;

            // Without an attached activity there are no preferences to read, so an empty result is
            // returned, which onPostExecute treats as nothing loaded.
            Context context = getActivity();
            if (context == null) {
                return "";
            }

            // Logged-in users send their id; the languages value is sent only when the stored
            // string is not empty.
            if (context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false)) {
                builderRaw.addFormDataPart("login_user_id",
                        context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
            }

            if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", "").equals("")) {
                builderRaw.addFormDataPart("languages",
                        context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                                .getString("languages_content", ""));
            }

            RequestBody formBody = builderRaw.build();
            // post(formBody) replaces the empty body given to method() just before, so the
            // multipart form is what gets sent.
            Request request = new Request.Builder()
                    .url("https://www.bookplatform.example/api/get_editors_choice_blogs.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBody)
                    .build();
            String result = "";
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();

                // A non-200 status or an IOException leaves the result empty; the body is closed
                // in both branches.
                if (response.code() == 200) {
                    if (response.body() != null) {
                        result = response.body().string();
                        response.body().close();
                    }
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Both indicators are hidden whatever the outcome, including an empty result.
            progressBar.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);

            // An empty result clears loadingMore, so a later scroll can try again.
            if (result.isEmpty()) {
                loadingMore = false;
                return;
            }


            Log.e("blog с фрагмента доп.", result);


            JSONArray arr;
            try {
                // Example: with 20 rows already and 10 objects in the reply, rows 20 to 29 are
                // appended and reported as inserted from 20 with count 10.
                previousBlogCount = blogs.size();
                arr = new JSONArray(result);

                for (int i = 0; i < arr.length(); i++) {
                    BookDetail bookDetail = new BookDetail();


                    bookDetail.setId(arr.getJSONObject(i).getString("id"));
                    bookDetail.setUserId(arr.getJSONObject(i).getString("user_id"));
                    bookDetail.setViews(arr.getJSONObject(i).getString("views"));
                    bookDetail.setTitle(arr.getJSONObject(i).getString("title"));
                    bookDetail.setText(arr.getJSONObject(i).getString("text"));
                    // Runs of three or more newlines collapse to a single blank line.
                    bookDetail.setText(bookDetail.getText().replaceAll("\n\n\n+", "\n\n"));
                    bookDetail.setGenresRaw(arr.getJSONObject(i).getString("genres"));
                    bookDetail.setAgeStatus(arr.getJSONObject(i).getString("age_status"));
                    bookDetail.setUpdatedAt(arr.getJSONObject(i).getString("updated_at"));

                    bookDetail.setDatePublish(arr.getJSONObject(i).getString("date_publish"));
                    // The raw date_publish just read is replaced by the relative text that
                    // DateFormatter builds from it.
                    bookDetail.setDatePublish(DateFormatter.getInstance().formatTimeAgo(bookDetail.getDatePublish(), getActivity().getApplicationContext()));

                    // The last_login value is stored with setDeletedAt and its online check with
                    // setBookmarked; the row reads these fields as stored.
                    bookDetail.setDeletedAt(arr.getJSONObject(i).getString("last_login"));

                    bookDetail.setBookmarked(DateFormatter.getInstance().isOnline(bookDetail.getDeletedAt()));


                    bookDetail.setUrl(arr.getJSONObject(i).getString("avatar"));
                    bookDetail.setGenre(arr.getJSONObject(i).getString("username"));
                    bookDetail.setLang(arr.getJSONObject(i).getString("lang"));

                    // The likes and comments counts are kept in the coverUrl and link fields;
                    // BlogViewLoader later writes refreshed counts into the same fields.
                    bookDetail.setCoverUrl(arr.getJSONObject(i).getString("likes"));
                    bookDetail.setLink(arr.getJSONObject(i).getString("comments"));


                    bookDetail.setUserLiked(arr.getJSONObject(i).getString("do_user_like_it"));
                    bookDetail.setSortOrder(arr.getJSONObject(i).getString("is_add_as_bookmark"));


                    // The literal string "null" marks a missing name part. Example: first "Ann"
                    // and last "null" gives "Ann "; both "null" gives "" and the username is used.
                    String fullUserName = "";

                    if (!arr.getJSONObject(i).getString("first_name").equals("null")) {
                        fullUserName += arr.getJSONObject(i).getString("first_name").trim() + " ";
                    }

                    if (!arr.getJSONObject(i).getString("last_name").equals("null")) {
                        fullUserName += arr.getJSONObject(i).getString("last_name").trim();
                    }


                    // A single space arises when first_name trims to empty and last_name is
                    // "null"; that case also falls back to the username.
                    if (!(fullUserName.equals(" ") || fullUserName.isEmpty())) {
                        bookDetail.setSubtitle(fullUserName);
                    } else {
                        bookDetail.setSubtitle(arr.getJSONObject(i).getString("username"));
                    }

                    // The avatar field holds a file name. "null", empty or a single space leaves
                    // no URL; any other value is placed under the author's uploads folder.
                    String fileName = bookDetail.getUrl();
                    if (fileName.equals("null") || fileName.isEmpty() || fileName.equals(" ")) {
                        bookDetail.setUrl("");
                    } else {
                        bookDetail.setUrl("https://www.bookplatform.example/uploads/user_" + bookDetail.getUserId() + "/avatar/" + fileName);
                    }
                    // The first element after splitting is skipped. Example: "x;a;b" yields the
                    // names for a and b joined with ", "; a value without ";" leaves genreNames
                    // unset.
                    String[] genres = bookDetail.getGenresRaw().split(";");
                    for (int j = 1; j < genres.length; j++) {
                        if (j == 1) {
                            bookDetail.setGenreNames(getResources().getString(GenreResolver.getInstance().getGenreNameRes(genres[j])));
                        } else {
                            bookDetail.setGenreNames(bookDetail.getGenreNames() + ", " + getResources().getString(GenreResolver.getInstance().getGenreNameRes(genres[j])));
                        }
                    }

                    // Text over 360 characters gets an excerpt of its first 360 characters plus
                    // "..."; shorter text gets no excerpt.
                    if (bookDetail.getText().length() > 360) {
                        bookDetail.setExcerpt(bookDetail.getText().substring(0, 360) + "...");
                        bookDetail.setTruncated(false);
                    } else {
                        bookDetail.setTruncated(true);
                    }

                    // The attach field is itself a JSON array inside a string. Only entries of
                    // type "image" are kept, each with a thumbnail URL formed by appending
                    // "_thumb".
                    if (!arr.getJSONObject(i).getString("attach").isEmpty()) {
                        ArrayList<Attachment> attachments = new ArrayList<>();
                        JSONArray attachmentsArr = new JSONArray(arr.getJSONObject(i).getString("attach"));
                        for (int z = 0; z < attachmentsArr.length(); z++) {
                            if (attachmentsArr.getJSONObject(z).getString("type").equals("image")) {
                                ImageAttachment imageAttachment = new ImageAttachment();
                                imageAttachment.setId(attachmentsArr.getJSONObject(z).getString("id"));
                                imageAttachment.setType(attachmentsArr.getJSONObject(z).getString("type"));
                                imageAttachment.setUrl("https://www.bookplatform.example/uploads/user_" + bookDetail.getUserId() + "/attach/" +
                                        attachmentsArr.getJSONObject(z).getString("src"));
                                imageAttachment.setThumbUrl(imageAttachment.getUrl() + "_thumb");
                                attachments.add(imageAttachment);
                            }
                        }
                        bookDetail.setAttachments(attachments);
                    }

                    // Each row is appended as soon as it is parsed, so a JSONException partway
                    // through leaves the earlier rows in the list.
                    blogs.add(bookDetail);
                }

                // This uses the same listeners as onCreateView; when an adapter already exists,
                // only the appended range is reported.
                if (adapter == null) {
                    adapter = new BlogsAdapter(blogs, new BlogsAdapter.BlogClickListener() {

                        @Override
                        public void onBlogClick(BookDetail blogView, int position) {
                            BlogsListFragment.this.blogId = blogView.getId();
                            BlogsListFragment.this.position = position;
                            startActivity(new Intent(getActivity().getApplicationContext(), BlogView.class)
                                    .putExtra("blogId", blogView.getId())
                                    .putExtra("blogUserId", blogView.getUserId())
                            );
                        }

                        @Override
                        public void onBlogAction(BookDetail blogView, int position, BlogsAdapter.BlogAction action) {
                            BlogsListFragment.this.blogId = blogView.getId();
                            BlogsListFragment.this.position = position;

                            switch (action) {
                                case Blog:
                                    startActivity(new Intent(getActivity().getApplicationContext(), BlogView.class)
                                            .putExtra("blogId", blogView.getId())
                                            .putExtra("blogUserId", blogView.getUserId())
                                    );
                                    break;
                                case Profile:
                                    startActivity(new Intent(getActivity().getApplicationContext(), ProfileViewV2.class)
                                            .putExtra("userId", blogView.getUserId())
                                    );
                                    break;
                                case Comments:
                                    startActivity(new Intent(getActivity().getApplicationContext(), BlogShowAllComments.class)
                                            .putExtra("blogId", blogView.getId())
                                    );
                                    break;
                                default:
                                    break;

                            }
                        }
                    });
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyItemRangeInserted(previousBlogCount, blogs.size() - previousBlogCount);
                }

                // Cleared only after a fully parsed page, which lets the scroll listener request
                // the next one.
                loadingMore = false;

            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that is no JSON array ("null" once no blogs are left) keeps loadingMore
                // set, so paging stops; rows parsed before a bad entry are announced and paging
                // goes on.
                if (adapter != null && blogs.size() > previousBlogCount) {
                    adapter.notifyItemRangeInserted(previousBlogCount, blogs.size() - previousBlogCount);
                    loadingMore = false;
                }
            }
        }
    }

    // Reloads the counters of the blog opened last and updates its row
    private class BlogViewLoader extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            Context context = getActivity();
            if (context == null)
                return "";

            // The id is that of the blog opened last, and is_reload is sent as "1" on every call.
            MultipartBody.Builder builderRaw = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", BlogsListFragment.this.blogId)
                    .addFormDataPart("is_reload", "1");

            if (context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false)) {
                builderRaw.addFormDataPart("login_user_id", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id",""));
            }

            RequestBody formBody = builderRaw.build();
            Request request = new Request.Builder()
                    .url("https://www.bookplatform.example/api/get_blog_view_data.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBody)
                    .build();
            String result = "";
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();

                if (response.code() == 200) {
                    if (response.body() != null) {
                        result = response.body().string();
                        response.body().close();
                    }
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            // An empty result, from no activity, a non-200 status or an I/O error, leaves the row
            // unchanged.
            if (result.isEmpty()) {
                return;
            }

            Log.e("Get blog", result);


            JSONArray arr;
            try {
                arr = new JSONArray(result);

                // The stored position may be stale after a refresh has shrunk the list or put
                // another blog there, so it is bounds-checked and its id compared before use. Only
                // the first object of the response is read.
                if (blogs != null && blogs.size() > BlogsListFragment.this.position
                        && BlogsListFragment.this.blogId.equals(blogs.get(BlogsListFragment.this.position).getId())) {
                    // Copies the bookmark, like, views, comments and likes values into the same
                    // fields the page parser filled.
                    blogs.get(BlogsListFragment.this.position).setSortOrder(arr.getJSONObject(0).getString("is_add_as_bookmark"));
                    blogs.get(BlogsListFragment.this.position).setUserLiked(arr.getJSONObject(0).getString("do_user_like_it"));
                    blogs.get(BlogsListFragment.this.position).setViews(arr.getJSONObject(0).getString("views"));
                    blogs.get(BlogsListFragment.this.position).setLink(arr.getJSONObject(0).getString("comments"));
                    blogs.get(BlogsListFragment.this.position).setCoverUrl(arr.getJSONObject(0).getString("likes"));

                    if (recyclerView != null) {

                        // findViewHolderForAdapterPosition returns null for a row that is not laid
                        // out; that row is not rebound here, and the updated item appears when the
                        // adapter next binds that position.
                        BlogsAdapter.BlogViewHolder viewHolder = (BlogsAdapter.BlogViewHolder) recyclerView.findViewHolderForAdapterPosition(BlogsListFragment.this.position);

                        if (viewHolder != null) {
                            viewHolder.bind(blogs.get(BlogsListFragment.this.position), BlogsListFragment.this.position);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.e("onStart", this.blogId + " " + this.position);

        // Runs each time the fragment starts after a row was tapped, including the return from the
        // opened screen, so that row's counters are refetched.
        if (this.blogId != null) {
            loadBlogView();
        }
    }

}
