/*
 * Shows a user's blogs in a RecyclerView that loads page by page. loadBlogs starts LoadBlogsTask,
 * which POSTs the user id and the number of blogs already held as the offset, then parses the
 * returned JSON array on the UI thread into BookDetail rows appended to a list owned by the host
 * activity. Scrolling to the end starts the next page, guarded by isLoading, and onResume clears
 * the list and loads again from the start when the "user_blogs_need_reload" setting is true.
 * Starting a load cancels any running one, so only the newest request's result is appended.
 */
package com.bravilia.android.profile.all;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.bravilia.android.support.GlobalApplication;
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

public class UserBlogsFragment extends Fragment {


    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    BlogsAdapter adapter;

    ProgressBar progressBar;
    TextView emptyView;

    /**
     * The same list instance the host returns from getBlogs and the adapter displays, so clearing
     * or adding here changes both.
     */
    ArrayList<BookDetail> blogs;

    String userId;

    /**
     * List size before the page being parsed; it marks where inserted rows start.
     */
    int loadedCount;
    /**
     * Set true only by the scroll listener and cleared after a page is parsed or the response is
     * empty, so one end-of-list scroll starts one load.
     */
    boolean isLoading = false;

    LoadBlogsTask loadTask;
    BlogsHolder listener;


    private void loadBlogs() {
        progressBar.setVisibility(View.VISIBLE);
        if (loadTask != null){
            // cancel(false) does not interrupt the running request, but a cancelled AsyncTask
            // skips onPostExecute, so its page is never appended.
            loadTask.cancel(false);
        }

        loadTask = new LoadBlogsTask();
        loadTask.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // reuses the books list layout
        View v = inflater.inflate(R.layout.fragment_books_list, container, false);

        recyclerView = v.findViewById(R.id.booksListRv);
        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);


        progressBar = v.findViewById(R.id.booksListProgressBar);
        emptyView = v.findViewById(R.id.emptyTv);
        // The host activity must implement BlogsHolder or this cast throws ClassCastException.
        listener = (BlogsHolder) getActivity();
        // Reusing the host's list keeps earlier pages after the view is rebuilt, and the next
        // request's offset continues from its size.
        blogs = listener.getBlogs();
        if (getArguments() != null) {
            if (!getArguments().isEmpty()) {
                userId = getArguments().getString("userId");
                if (userId != null) {

                    if (GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("user_blogs_need_reload", false)) {
                        // The flag is cleared without reloading because loadBlogs below already
                        // fetches fresh data; left set, onResume would clear the list and load a
                        // second time right after.
                        GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().remove("user_blogs_need_reload").apply();
                    }
                }
            }
        }

        // The adapter lives as long as the fragment instance, so a rebuilt view reattaches it
        // below instead of making a new one.
        if (adapter == null) {
            adapter = new BlogsAdapter(blogs, new BlogsAdapter.BlogClickListener() {
                @Override
                public void onBlogClick(BookDetail blog, int position) {

                    // A tap on a row opens the same screen as the Blog action: BlogView with the
                    // blog id and its author's id.
                    startActivity(new Intent(getActivity().getApplicationContext(), BlogView.class).putExtra("blogId", blog.getId()).putExtra("blogUserId", blog.getUserId()));
                }

                @Override
                public void onActionClick(BookDetail item, int position, BlogsAdapter.BlogAction action) {
                    switch (action) {
                        case Blog:
                            startActivity(new Intent(getActivity().getApplicationContext(), BlogView.class).putExtra("blogId", item.getId()).putExtra("blogUserId", item.getUserId()));
                            break;
                        case Profile:
                            startActivity(new Intent(getActivity().getApplicationContext(), ProfileViewV2.class).putExtra("userId", item.getUserId()));
                            break;
                        case Comments:
                            startActivity(new Intent(getActivity().getApplicationContext(), BlogShowAllComments.class).putExtra("blogId", item.getId()));
                            break;
                    }
                }
            });
        }

        recyclerView.setAdapter(adapter);

        // This first load does not set isLoading, so a scroll meanwhile can start another load,
        // which cancels this one.
        loadBlogs();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // With 5 children shown, the first at position 15 and 20 items in total, 5 + 15 >=
                // 20, so the next page is requested.
                int visibleItems = layoutManager.getChildCount();
                int total = layoutManager.getItemCount();
                int scrolledOut = layoutManager.findFirstVisibleItemPosition();
                // load the next page once the end of the list is reached
                if (!isLoading && (visibleItems + scrolledOut >= total)){
                    isLoading = true;
                    loadBlogs();
                }
            }
        });
        return v;
    }

    @Override
    public void onDestroy() {
        // Cancelling keeps onPostExecute from touching the views of a destroyed fragment.
        super.onDestroy();
        if (loadTask != null){
            loadTask.cancel(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (userId != null) {
            if (GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("user_blogs_need_reload", false)) {
                GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().remove("user_blogs_need_reload").apply();
                // After clearing, the next request sends offset 0, and the adapter is told first
                // so it shows no stale rows.
                blogs.clear();
                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }
                loadBlogs();
            }
        }

    }

    /**
     * Storage owned by the host, so loaded blogs outlive this fragment's view.
     */
    public interface BlogsHolder{
        ArrayList<BookDetail> getBlogs();
        void setBlogs(ArrayList<BookDetail> list);
    }

    private class LoadBlogsTask extends AsyncTask<Void, Void, String>{
        @Override
        protected String doInBackground(Void... voids) {
            String url = "https://www.bookshelf.example/api/get_all_user_blogs.php";
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("from", String.valueOf(blogs.size()))
                    .addFormDataPart("user_id", userId);
            boolean isLogin = GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false);

            if (isLogin){
                // Signed-in users also send their own id from the "id" setting, defaulting to "".
                builder.addFormDataPart("login_user_id", GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
            }

            // OkHttp's post() replaces the method and empty body set by method(), so the multipart
            // form is what gets sent.
            Request request = new Request.Builder()
                    .url(url)
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(builder.build())
                    .build();

            String resp = "";
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                // Any status but 200 closes the body and returns "", which onPostExecute treats as
                // a failed load.
                if (response.code() != 200){
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null){
                        response.body().close();
                    }
                    return "";
                }
                if (response.body() != null){
                    resp = response.body().string();
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }

            return resp;
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the UI thread, so the views can be updated here.
            progressBar.setVisibility(View.GONE);
            // On an empty result, isLoading is reset, so scrolling can trigger the load again.
            if (s.isEmpty()){
                isLoading = false;
                return;
            }
            // A literal "null" body means no (more) blogs. It then falls through to the JSONArray
            // parse, which throws and is caught, so isLoading is not reset here.
            if (s.equals("null")){
                if (blogs.size() == 0){
                    emptyView.setText(R.string.emptyProfileV2AllBlog);
                }
            }
            Log.e("блоги с фрагмента", s);

            // For a first page loadedCount is 0; with 20 rows already held, new rows are inserted
            // from position 20.
            loadedCount = blogs.size();
            try {
                JSONArray jsonArray = new JSONArray(s);
                for (int i = 0; i < jsonArray.length(); i++) {

                    BookDetail book = new BookDetail();
                    book.setId(jsonArray.getJSONObject(i).getString("id"));
                    book.setUserId(jsonArray.getJSONObject(i).getString("user_id"));
                    book.setViews(jsonArray.getJSONObject(i).getString("views"));
                    book.setTitle(jsonArray.getJSONObject(i).getString("title"));
                    book.setText(jsonArray.getJSONObject(i).getString("text"));
                    // Runs of three or more newlines shrink to one blank line: "a\n\n\n\nb"
                    // becomes "a\n\nb".
                    book.setText(book.getText().replaceAll("\n\n\n+", "\n\n"));
                    book.setGenresRaw(jsonArray.getJSONObject(i).getString("genres"));
                    book.setAgeStatus(jsonArray.getJSONObject(i).getString("age_status"));
                    book.setCover(jsonArray.getJSONObject(i).getString("pin_at"));
                    book.setUpdatedAt(jsonArray.getJSONObject(i).getString("updated_at"));
                    book.setDatePublish(jsonArray.getJSONObject(i).getString("date_publish"));
                    // The raw publish date is replaced by a relative-time text from DateFormatter.
                    book.setDatePublish(DateFormatter.getInstance().formatTimeAgo(book.getDatePublish(), getActivity().getApplicationContext()));
                    book.setUrl(jsonArray.getJSONObject(i).getString("avatar"));
                    book.setUsername(jsonArray.getJSONObject(i).getString("username"));
                    book.setLang(jsonArray.getJSONObject(i).getString("lang"));
                    book.setLikes(jsonArray.getJSONObject(i).getString("likes"));
                    book.setLink(jsonArray.getJSONObject(i).getString("comments"));
                    book.setLikedByUser(jsonArray.getJSONObject(i).getString("do_user_like_it"));
                    book.setSortOrder(jsonArray.getJSONObject(i).getString("is_add_as_bookmark"));
                    String authorName = "";

                    // full name if present, otherwise the user name
                    if (!jsonArray.getJSONObject(i).getString("first_name").equals("null")) {
                        authorName = authorName + jsonArray.getJSONObject(i).getString("first_name").trim() + " ";
                    }
                    if (!jsonArray.getJSONObject(i).getString("last_name").equals("null")) {
                        authorName = authorName + jsonArray.getJSONObject(i).getString("last_name").trim();
                    }
                    if (authorName.equals(" ") || authorName.isEmpty()) {
                        authorName = jsonArray.getJSONObject(i).getString("username");
                    }
                    book.setAuthorNameValue(authorName);

                    String source = book.getUrl();
                    // A missing avatar becomes "", otherwise the file name is prefixed with the
                    // upload path for the blog's user id.
                    if (source.equals("null") || source.isEmpty() || source.equals(" ")) {
                        source = "";
                    } else {
                        source = "https://www.bookshelf.example/uploads/user_" + book.getUserId() + "/avatar/" + source;

                    }
                    book.setUrl(source);

                    String[] genres = book.getGenresRaw().split(";");
                    // the first entry is skipped
                    for (int k = 1; k < genres.length; k++) {
                        if (k == 1) {
                            book.setGenreNames(getResources().getString(GenreResolver.getInstance().resolve(genres[k])));
                        } else {
                            book.setGenreNames(book.getGenreNames() + ", " + getResources().getString(GenreResolver.getInstance().resolve(genres[k])));
                        }
                    }

                    if (book.getText().length() > 360) { // long texts get a 360-character excerpt
                        book.setExcerpt(book.getText().substring(0, 360) + "...");
                        book.setTruncated(false);
                    } else {
                        book.setTruncated(true);
                    }



                    // A non-empty "attach" string must itself parse as a JSON array, or a
                    // JSONException ends the page; only entries of type "image" are kept, each
                    // with a thumbnail URL made by appending "_thumb" to its URL.
                    if (!jsonArray.getJSONObject(i).getString("attach").isEmpty()){
                        ArrayList<Attachment> attachmentArrayList = new ArrayList<>();
                        JSONArray atJsonArr = new JSONArray(jsonArray.getJSONObject(i).getString("attach"));
                        for (int k = 0; k < atJsonArr.length(); k++){
                            if (atJsonArr.getJSONObject(k).getString("type").equals("image")){
                                ImageAttachment attachment = new ImageAttachment();
                                attachment.setId(atJsonArr.getJSONObject(k).getString("id"));
                                attachment.setType(atJsonArr.getJSONObject(k).getString("type"));
                                attachment.setUrl("https://www.bookshelf.example/uploads/user_" + book.getUserId() + "/attach/" + atJsonArr.getJSONObject(k).getString("src"));
                                attachment.setThumbUrl(attachment.getUrl() + "_thumb");
                                attachmentArrayList.add(attachment);
                            }
                        }
                        book.setAttachments(attachmentArrayList);
                    }
                    blogs.add(book);
                }
                // Hands the list back to the host; since it is already the host's instance, this
                // keeps the two in step.
                if (listener != null){
                    listener.setBlogs(blogs);
                }

                // A fallback that builds the same adapter as onCreateView when none exists yet.
                if (adapter == null) {
                    adapter = new BlogsAdapter(blogs, new BlogsAdapter.BlogClickListener() {
                        @Override
                        public void onBlogClick(BookDetail blog, int position) {

                            startActivity(new Intent(getActivity().getApplicationContext(), BlogView.class).putExtra("blogId", blog.getId()).putExtra("blogUserId", blog.getUserId()));
                        }

                        @Override
                        public void onActionClick(BookDetail item, int position, BlogsAdapter.BlogAction action) {
                            switch (action) {
                                case Blog:
                                    startActivity(new Intent(getActivity().getApplicationContext(), BlogView.class).putExtra("blogId", item.getId()).putExtra("blogUserId", item.getUserId()));
                                    break;
                                case Profile:
                                    startActivity(new Intent(getActivity().getApplicationContext(), ProfileViewV2.class).putExtra("userId", item.getUserId()));
                                    break;
                                case Comments:
                                    startActivity(new Intent(getActivity().getApplicationContext(), BlogShowAllComments.class).putExtra("blogId", item.getId()));
                                    break;
                            }
                        }
                    });
                    recyclerView.setAdapter(adapter);
                } else {
                    // With 20 rows held before and 30 now, rows 20 to 29 are announced as
                    // inserted.
                    adapter.notifyItemRangeInserted(loadedCount, blogs.size() - loadedCount);
                }
                // Only reached when the page parsed fully; after a JSONException the catch below
                // clears isLoading only when rows were added before the bad one.
                isLoading = false;


            } catch (JSONException e) {
                e.printStackTrace();
                // If two rows were parsed before the bad one and loadedCount is 20, only range
                // (20, 2) is announced.
                if (blogs.size() > loadedCount) {
                    if (listener != null) listener.setBlogs(blogs);
                    if (adapter != null) adapter.notifyItemRangeInserted(loadedCount, blogs.size() - loadedCount);
                    isLoading = false;
                }
            }
        }
    }
}
