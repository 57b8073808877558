/*
 * Shows a paged list of popular blogs in a RecyclerView, fetched from a web API, and shares the
 * list with its host activity. onCreateView takes the list from the host, builds the adapter,
 * starts the first page load and adds a scroll listener that asks for the next page once the end
 * of the list is visible. The loadingMore flag keeps a second page request from starting while one
 * is pending. PopularBlogsTask posts the current list size as the offset, turns the JSON reply
 * into BookDetail rows, appends them and hands the list back to the host. A tap on a row stores
 * its id and position, which onStart later uses with BlogViewDataTask to refresh that one row's
 * counters; onDestroy cancels both tasks.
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
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.BlogsAdapter;
import unnamed.GenreResolver;

public class BlogsListFragment3 extends Fragment {
    RecyclerView recyclerView;
    BlogsAdapter adapter;
    LinearLayoutManager layoutManager;
    /**
     * The same list object the host returns from getBlogs; the adapter is built over it, so
     * appended rows show once the adapter is notified.
     */
    ArrayList<BookDetail> blogs;
    ProgressBar progressBar;
    /**
     * Size of blogs just before the current page was appended; it is the start of the range passed
     * to notifyItemRangeInserted.
     */
    int previousSize;
    String genre;
    /**
     * True while a next-page request started by scrolling is pending; it is cleared when a reply
     * is handled, on an empty reply, or when a partial parse still added rows.
     */
    boolean loadingMore = false;
    BlogsListHost host;
    PopularBlogsTask popularTask;

    /**
     * Id of the last blog opened from the list; null until the first tap, so onStart skips the
     * refresh before then.
     */
    String blogId;

    /**
     * Adapter position of the last tapped row; onPostExecute of BlogViewDataTask checks it against
     * blogs before using it.
     */
    int position;

    BlogViewDataTask blogViewDataTask;

    /**
     * The activity hosting this fragment must implement this, because onCreateView casts
     * getActivity() to it and would throw ClassCastException otherwise.
     */
    public interface BlogsListHost {
        ArrayList<BookDetail> getBlogs();

        void setBlogs(ArrayList<BookDetail> blogs);
    }

    /**
     * cancel(false) lets a running doInBackground finish, but AsyncTask then skips onPostExecute,
     * so only the newest request updates the row. The thread pool executor lets this task run
     * beside a page load instead of queuing behind it.
     */
    private void loadBlogViewData() {
        if (blogViewDataTask != null) {
            blogViewDataTask.cancel(false);
        }
        blogViewDataTask = new BlogViewDataTask();
        blogViewDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts the stored blogId and returns the raw reply text, or "" on any failure; onPostExecute
     * copies the counters from the reply into the matching row.
     */
    private class BlogViewDataTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... strings) {
            // A detached fragment has no activity; returning "" makes onPostExecute do nothing.
            Context context = getActivity();
            if (context == null)
                return "";
            String uri = "https://www.app-host.example/api/get_blog_view_data.php";
            OkHttpClient client = HttpClientHolder.getClient();
            RequestBody body;

            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);

            formBuilder.addFormDataPart("id", blogId);

            formBuilder.addFormDataPart("is_reload", "1");

            // Both form parts come from the "settings" preferences; without a stored id the
            // login_user_id part is sent as "".
            boolean isLogged = (context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false));

            if (isLogged) {
                formBuilder.addFormDataPart("login_user_id", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
            }

            body = formBuilder.build();

            // OkHttp's post(body) replaces the empty body given to method(), so the multipart form
            // is what gets sent.
            RequestBody def_body = RequestBody.create(null, new byte[]{});
            Request request = new Request.Builder()
                    .url(uri)
                    .method("POST", def_body)
                    .post(body)
                    .build();

            try {
                Response response = client.newCall(request).execute();

                // Any status other than 200 is logged and the body is closed, and the method falls
                // through to return "".
                if (response.code() == 200) {
                    String responseData = "";
                    if (response.body() != null) {
                        // string() reads the whole body into memory; the body is closed right
                        // after.
                        responseData = response.body().string();
                        response.body().close();
                    }
                    return responseData;
                } else
                    Log.e("resp", " \ncode " + response.code());
                if (response.body() != null) {
                    response.body().close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            // "" covers a detached fragment, a non-200 status, an IOException and an empty body
            // alike.
            if (s.isEmpty()) return;
            Log.e("Get blog", s);

            JSONArray object;

            try {
                // Only the first object of the reply array is read; a reply that is not an array,
                // or lacks one of the keys, ends in the JSONException handler with nothing
                // changed.
                object = new JSONArray(s);

                // The stored position may no longer be in range, or may hold another blog, if the
                // list changed while the blog was open, so both are checked first.
                if (blogs != null && blogs.size() > position && blogId.equals(blogs.get(position).getId())) {
                    blogs.get(position).setSortOrder(object.getJSONObject(0).getString("is_add_as_bookmark"));
                    blogs.get(position).setLikedByUser(object.getJSONObject(0).getString("do_user_like_it"));
                    blogs.get(position).setViews(object.getJSONObject(0).getString("views"));
                    blogs.get(position).setComments(object.getJSONObject(0).getString("comments"));
                    blogs.get(position).setLikes(object.getJSONObject(0).getString("likes"));

                    if (recyclerView != null) {
                        // findViewHolderForAdapterPosition returns null for a row that is not laid
                        // out, so only a row currently on screen is rebound here.
                        BlogsAdapter.BlogViewHolder item = (BlogsAdapter.BlogViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                        if (item != null) {
                            item.bind(blogs.get(position), position);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Shows the progress bar and cancels any earlier page request before starting a new one;
     * onPostExecute hides the bar again.
     */
    private void loadPopularBlogs() {
        progressBar.setVisibility(View.VISIBLE);
        if (popularTask != null) {
            popularTask.cancel(false);
        }
        popularTask = new PopularBlogsTask();
        popularTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches one page of popular blogs and appends its rows to blogs, creating or notifying the
     * adapter.
     */
    private class PopularBlogsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... strings) {
            Context context = getActivity();
            if (context == null)
                return "";
            String uri = "https://www.app-host.example/api/get_popular_blogs_list.php";
            OkHttpClient client = HttpClientHolder.getClient();
            RequestBody body;

            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);

            // The offset is the number of rows already held, e.g. with 40 rows loaded the request
            // sends from=40.
            formBuilder.addFormDataPart("from", String.valueOf(blogs.size()));

            boolean isLogged = (context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false));

            if (isLogged) {
                formBuilder.addFormDataPart("login_user_id", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
            }


            // The languages filter is sent only when the stored value is non-empty.
            if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", "").equals("")) {
                formBuilder.addFormDataPart("languages", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", ""));
            }

            // genre is set only when the fragment was created with a "genre" argument; without it
            // no genre filter is sent.
            if (genre != null) {
                formBuilder.addFormDataPart("genre", genre);
            }

            body = formBuilder.build();

            RequestBody def_body = RequestBody.create(null, new byte[]{});
            Request request = new Request.Builder()
                    .url(uri)
                    .method("POST", def_body)
                    .post(body)
                    .build();

            try {
                Response response = client.newCall(request).execute();

                if (response.code() == 200) {
                    String responseData = "";
                    if (response.body() != null) {
                        responseData = response.body().string();
                        response.body().close();
                    }
                    return responseData;
                } else
                    Log.e("resp", " \ncode " + response.code());
                if (response.body() != null) {
                    response.body().close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            // The bar is hidden before the empty check, so it disappears on failure too.
            progressBar.setVisibility(View.GONE);
            if (s.isEmpty()) {
                // Clearing the flag lets the next scroll past the end retry the request.
                loadingMore = false;
                return;
            }
            Log.e("blog с фрагмента доп.", s);

            JSONArray object;

            // Recorded before parsing so the catch block can still announce rows added before a
            // bad entry.
            previousSize = blogs.size();
            try {
                object = new JSONArray(s);
                for (int i = 0; i < object.length(); i++) {
                    BookDetail detail = new BookDetail();
                    detail.setId(object.getJSONObject(i).getString("id"));
                    detail.setUserId(object.getJSONObject(i).getString("user_id"));
                    detail.setViews(object.getJSONObject(i).getString("views"));
                    detail.setTitle(object.getJSONObject(i).getString("title"));
                    detail.setText(object.getJSONObject(i).getString("text"));
                    // Runs of three or more newlines collapse to one blank line, e.g. "a\n\n\n\nb"
                    // becomes "a\n\nb".
                    detail.setText(detail.getText().replaceAll("\n\n\n+", "\n\n"));
                    detail.setGenresRaw(object.getJSONObject(i).getString("genres"));
                    detail.setAgeStatus(object.getJSONObject(i).getString("age_status"));
                    detail.setUpdatedAt(object.getJSONObject(i).getString("updated_at"));
                    detail.setDatePublish(object.getJSONObject(i).getString("date_publish"));
                    // The raw publish date is replaced by relative-time text from DateFormatter.
                    detail.setDatePublish(DateFormatter.getInstance().formatTimeAgo(detail.getDatePublish(), getActivity().getApplicationContext()));
                    // The last_login value is stored through setDeletedAt, and
                    // DateFormatter.isOnline on it is stored through setBookmarked.
                    detail.setDeletedAt(object.getJSONObject(i).getString("last_login"));
                    detail.setBookmarked(DateFormatter.getInstance().isOnline(detail.getDeletedAt()));
                    detail.setUrl(object.getJSONObject(i).getString("avatar"));
                    // The username is stored through setGenre.
                    detail.setGenre(object.getJSONObject(i).getString("username"));
                    detail.setLang(object.getJSONObject(i).getString("lang"));
                    detail.setLikes(object.getJSONObject(i).getString("likes"));
                    detail.setComments(object.getJSONObject(i).getString("comments"));
                    detail.setLikedByUser(object.getJSONObject(i).getString("do_user_like_it"));
                    detail.setSortOrder(object.getJSONObject(i).getString("is_add_as_bookmark"));

                    String name = "";

                    // Android's org.json getString returns the text "null" for a JSON null, which
                    // is why that literal is compared.
                    if (!object.getJSONObject(i).getString("first_name").equals("null")) {
                        name = name + object.getJSONObject(i).getString("first_name").trim() + " ";
                    }

                    if (!object.getJSONObject(i).getString("last_name").equals("null")) {
                        name = name + object.getJSONObject(i).getString("last_name").trim();
                    }

                    // First "Ann" and last "Lee" give "Ann Lee"; a first name of only spaces and a
                    // null last name leave " ", which falls back to the username.
                    if (name.equals(" ") || name.isEmpty()) {
                        name = object.getJSONObject(i).getString("username");
                    }

                    detail.setSubtitle(name);

                    String avatar = detail.getUrl();

                    // An empty, single-space or "null" value leaves the avatar empty. Any other
                    // value becomes a path under the user's upload folder.
                    if (avatar.equals("null") || avatar.isEmpty() || avatar.equals(" ")) {
                        detail.setUrl("");
                    } else {
                        detail.setUrl("https://www.app-host.example/uploads/user_" + detail.getUserId() + "/avatar/" + avatar);
                    }

                    // The first entry of the ";"-separated genre list is skipped
                    String genres_raw = detail.getGenresRaw();
                    // For ";3;7" split gives ["", "3", "7"], so the loop resolves "3" and "7" and
                    // joins their names as "A, B"; with a single entry genreNames is not set here.
                    String[] arr = genres_raw.split(";");
                    for (int y = 1; y < arr.length; y++) {
                        if (y == 1) {
                            int res = GenreResolver.getInstance().getGenreNameRes(arr[y]);
                            detail.setGenreNames(getResources().getString(res));
                        } else {
                            int res = GenreResolver.getInstance().getGenreNameRes(arr[y]);
                            detail.setGenreNames(detail.getGenreNames() + ", " + getResources().getString(res));
                        }
                    }

                    // Texts over 360 characters get an excerpt of the first 360 plus "..." and the
                    // truncated flag set to false; shorter texts only get the flag set to true.
                    if (detail.getText().length() > 360) {
                        detail.setExcerpt(detail.getText().substring(0, 360) + "...");
                        detail.setTruncated(false);
                    } else detail.setTruncated(true);

                    // attach holds a JSON array encoded as a string; an empty string leaves
                    // attachments unset.
                    if (!object.getJSONObject(i).getString("attach").isEmpty()) {
                        ArrayList<Attachment> attachments = new ArrayList<>();
                        JSONArray attachArray = new JSONArray(object.getJSONObject(i).getString("attach"));
                        for (int j = 0; j < attachArray.length(); j++) {

                            // Only entries of type "image" are kept; each becomes an upload URL
                            // under the user's attach folder, with "_thumb" appended for its
                            // thumbnail.
                            if (attachArray.getJSONObject(j).getString("type").equals("image")) {
                                ImageAttachment attachment = new ImageAttachment();
                                attachment.setId(attachArray.getJSONObject(j).getString("id"));
                                attachment.setType(attachArray.getJSONObject(j).getString("type"));
                                attachment.setUrl("https://www.app-host.example/uploads/user_" + detail.getUserId()
                                        + "/attach/" + attachArray.getJSONObject(j).getString("src"));
                                attachment.setThumbUrl(attachment.getUrl() + "_thumb");
                                attachments.add(attachment);
                            }
                        }
                        detail.setAttachments(attachments);
                    }
                    // Rows go straight into the shared list, so a JSONException part way through
                    // keeps every row parsed before it.
                    blogs.add(detail);
                }

                // The host gets the same list back so it holds the rows added by this page.
                if (host != null) {
                    host.setBlogs(blogs);
                }

                // With no adapter yet, one is built over blogs and attached; otherwise only the
                // new range is announced, e.g. previousSize 20 and size 40 give
                // notifyItemRangeInserted(20, 20).
                if (adapter == null) {
                    adapter = new BlogsAdapter(blogs, new BlogsAdapter.BlogClickListener() {
                        @Override
                        public void onItemClick(BookDetail item, int position) {
                            // Stores the tapped row so onStart can refresh its counters when the
                            // user comes back from the blog.
                            blogId = item.getId();
                            BlogsListFragment3.this.position = position;
                            startActivity(new Intent(getActivity().getApplicationContext(), BlogView.class).putExtra("blogId", item.getId())
                                    .putExtra("blogUserId", item.getUserId()));
                        }

                        @Override
                        public void onActionClick(BookDetail item, int position, BlogsAdapter.BlogAction action) {
                            blogId = item.getId();
                            BlogsListFragment3.this.position = position;
                            // Each action stores the row first, then opens the blog, the author's
                            // profile or the comment list.
                            switch (action) {
                                case Blog: {
                                    startActivity(new Intent(getActivity().getApplicationContext(), BlogView.class).putExtra("blogId", item.getId())
                                            .putExtra("blogUserId", item.getUserId()));
                                    break;
                                }
                                case Profile: {
                                    startActivity(new Intent(getActivity().getApplicationContext(), ProfileViewV2.class)
                                            .putExtra("userId", item.getUserId()));
                                    break;
                                }
                                case Comments: {
                                    startActivity(new Intent(getActivity().getApplicationContext(), BlogShowAllComments.class)
                                            .putExtra("blogId", item.getId()));
                                    break;
                                }
                            }
                        }
                    });
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyItemRangeInserted(previousSize, blogs.size() - previousSize);
                }
                loadingMore = false;
            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that is no JSON array ("null" once no blogs are left) keeps loadingMore
                // set, so paging stops; rows parsed before a bad entry are announced and paging
                // goes on.
                if (adapter != null && blogs.size() > previousSize) {
                    adapter.notifyItemRangeInserted(previousSize, blogs.size() - previousSize);
                    loadingMore = false;
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the list layout and wires a vertical LinearLayoutManager before any rows
        // arrive.
        View _rootView = inflater.inflate(R.layout.fragment_books_list, container, false);
        recyclerView = _rootView.findViewById(R.id.booksListRv);
        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        progressBar = _rootView.findViewById(R.id.booksListProgressBar);

        host = ((BlogsListHost) getActivity());
        // Rows the host already holds show at once, and the first request asks for blogs after
        // them.
        this.blogs = host.getBlogs();

        // A missing or empty arguments bundle leaves genre null, so no genre filter is sent.
        if (getArguments() != null && !getArguments().isEmpty()) {
            genre = getArguments().getString("genre");
        }


        // The adapter is built only if this fragment instance has none yet; the listener here
        // matches the one built in PopularBlogsTask.
        if (adapter == null) {
            adapter = new BlogsAdapter(blogs, new BlogsAdapter.BlogClickListener() {
                @Override
                public void onItemClick(BookDetail item, int position) {
                    blogId = item.getId();
                    BlogsListFragment3.this.position = position;

                    startActivity(new Intent(getActivity().getApplicationContext(), BlogView.class).putExtra("blogId", item.getId())
                            .putExtra("blogUserId", item.getUserId()));
                }

                @Override
                public void onActionClick(BookDetail item, int position, BlogsAdapter.BlogAction action) {
                    blogId = item.getId();
                    BlogsListFragment3.this.position = position;
                    switch (action) {
                        case Blog: {
                            startActivity(new Intent(getActivity().getApplicationContext(), BlogView.class).putExtra("blogId", item.getId())
                                    .putExtra("blogUserId", item.getUserId()));
                            break;
                        }
                        case Profile: {
                            startActivity(new Intent(getActivity().getApplicationContext(), ProfileViewV2.class)
                                    .putExtra("userId", item.getUserId()));
                            break;
                        }
                        case Comments: {
                            startActivity(new Intent(getActivity().getApplicationContext(), BlogShowAllComments.class)
                                    .putExtra("blogId", item.getId()));
                            break;
                        }
                    }
                }
            });
        }
        recyclerView.setAdapter(adapter);

        // The first page is requested directly, without setting loadingMore, so a scroll may start
        // a second request, which cancels this one.
        loadPopularBlogs();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


                // E.g. 5 children on screen with the first at position 15 and 20 items in all
                // gives 5 + 15 >= 20, so the next page is requested.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                // Load the next page once the end of the list becomes visible
                if (!loadingMore) {
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        // Set before the request starts so further scroll events do not start more
                        // loads.
                        loadingMore = true;
                        loadPopularBlogs();
                    }
                }

            }
        });

        return _rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(false) stops any pending onPostExecute from touching the views after the fragment
        // is destroyed.
        if (popularTask != null) {
            popularTask.cancel(false);
        }

        if (blogViewDataTask != null) {
            blogViewDataTask.cancel(false);
        }
    }

    @Override
    public void onStart() {
        // onStart also runs on the first display and on every return from another screen; each
        // return after a tap triggers a new refresh.
        super.onStart();
        Log.e("onStart", blogId + " " + position);
        // Refresh the counters of the last opened blog when returning to the list
        if (blogId != null) {
            loadBlogViewData();
        }
    }
}
