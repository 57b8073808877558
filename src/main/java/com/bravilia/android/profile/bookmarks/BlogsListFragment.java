/*
 * Lists the user's bookmarked blog posts in a RecyclerView, fetching them a page at a time from
 * the server. The list object comes from the hosting activity through BlogsListHost, so host and
 * adapter share one ArrayList. Each page's JSON becomes BookDetail items appended to that list,
 * the host is handed the list through setBlogs, and the adapter is told only about the new range.
 * A scroll listener requests the next page when the end comes into view, guarded by the loading
 * flag. Item clicks open the post, its comments or the author's profile.
 */
package com.bravilia.android.profile.bookmarks;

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

public class BlogsListFragment extends Fragment {


    /**
     * True while a scroll-triggered page is in flight, and cleared after a reply is handled. It
     * stays true after a reply that adds nothing and fails to parse, such as "null", so scrolling
     * then requests no more pages.
     */
    boolean loading = false;
    BlogsAdapter blogAdapter;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    ArrayList<BookDetail> blogs;
    ProgressBar progressBar;
    BlogsListHost host;
    LoadBlogsTask loadTask;
    TextView emptyText;
    /**
     * Size of blogs just before the current page is parsed, used as the start position for
     * notifyItemRangeInserted.
     */
    int loadedCount;


    /**
     * Must be implemented by the hosting activity, because onCreateView casts getActivity() to it.
     * getBlogs supplies the list the fragment appends to, and onNoBlogs reports an empty first
     * page.
     */
    public interface BlogsListHost{
        ArrayList<BookDetail> getBlogs();
        void setBlogs(ArrayList<BookDetail> books);
        void onNoBlogs();
    }

    /**
     * cancel(false) on the previous task skips its onPostExecute, so only the newest page reply is
     * applied.
     */
    private  void loadNextPage(){
        progressBar.setVisibility(View.VISIBLE);
        if(loadTask != null)
            loadTask.cancel(false);
        loadTask = new LoadBlogsTask();
        loadTask.execute();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_books_list,container,false);
        recyclerView = v.findViewById(R.id.booksListRv);
        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        progressBar = v.findViewById(R.id.booksListProgressBar);
        emptyText = v.findViewById(R.id.emptyTv);

        // Throws ClassCastException if the activity does not implement BlogsListHost.
        host = (BlogsListHost) getActivity();
        blogs = host.getBlogs();
        // The adapter is built once per fragment instance. When the view is recreated, the same
        // adapter, still holding the host's list, is reattached.
        if(blogAdapter == null) {
            blogAdapter = new BlogsAdapter(blogs, new BlogsAdapter.BlogClickListener() {
                @Override
                public void onItemClick(BookDetail blog, int position) {
                    startActivity(new Intent(getActivity().getApplicationContext(), BlogView.class)
                            .putExtra("blogId", blog.getId()).putExtra("blogUserId", blog.getUserId()));
                }

                @Override
                public void onItemAction(BookDetail blog, int position, BlogsAdapter.BlogAction blogAction) {
                    switch (blogAction) {
                        case Comments:
                            startActivity(new Intent(getActivity().getApplicationContext(), BlogShowAllComments.class)
                                    .putExtra("blogId", blog.getId()));
                            break;
                        case Blog:
                            startActivity(new Intent(getActivity().getApplicationContext(), BlogView.class)
                                    .putExtra("blogId", blog.getId()).putExtra("blogUserId", blog.getUserId()));
                            break;
                        case Profile:
                            startActivity(new Intent(getActivity().getApplicationContext(), ProfileViewV2.class)
                                    .putExtra("userId", blog.getUserId()));
                            break;
                    }
                }
            });
        }
        recyclerView.setAdapter(blogAdapter);

        // The first page is requested as soon as the view exists, with the current list size as
        // its offset.
        loadNextPage();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();


                if (!loading) {
                    // Fires when the last visible position reaches the end. With 5 children on
                    // screen starting at position 15 and 20 items in total, 15 + 5 >= 20, so the
                    // next page loads.
                    if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                        loading = true;
                        loadNextPage();
                    }
                }

            }
        });
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling keeps onPostExecute from running against a destroyed fragment, where
        // getActivity() and getResources() would no longer be available.
        if(loadTask != null)
            loadTask.cancel(false);
    }

    private class LoadBlogsTask extends AsyncTask<Void,Void,String> {
        @Override
        protected String doInBackground(Void... voids) {

            MultipartBody.Builder requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);

            String id = GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE)
                    .getString("id","");

            requestBody
                    .addFormDataPart("login_user_id",id)
                    .addFormDataPart("from", String.valueOf(blogs.size()));

            Request request = new Request.Builder()
                    .url("https://www.bookshelf.example/api/get_my_bookmarks_blog.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(requestBody.build())
                    .build();
            String resp = "";
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                // A non-200 status or an IOException yields an empty string. onPostExecute answers
                // that by clearing loading, so the next scroll to the end tries again.
                if(response.code() != 200){
                    Log.e("resp"," \ncode "+ response.code());
                    if(response.body() != null)
                        response.body().close();
                    return resp;
                }
                if(response.body() != null){
                    resp = response.body().string();
                    response.body().close();
                }

            }catch (IOException ex){
                ex.printStackTrace();
            }
            return resp;
        }

        @Override
        protected void onPostExecute(String s) {
            progressBar.setVisibility(View.GONE);
            if(s.isEmpty()) {
                loading = false;
                return;
            }
            // A literal "null" with an empty list reports no bookmarked blogs to the host. The
            // text then still goes to JSON parsing, which throws and lands in the catch with
            // nothing added.
            if(s.equals("null") && blogs.size() == 0){
                host.onNoBlogs();
                emptyText.setText(R.string.emptyBookmarksV2Blog);
            }
            Log.e("блоги с фрагмента",s);
            loadedCount = blogs.size();
            try {
                JSONArray array = new JSONArray(s);
                for (int i = 0; i < array.length(); i++) {
                    BookDetail obj = new BookDetail();
                    obj.setId(array.getJSONObject(i).getString("id"));
                    obj.setUserId(array.getJSONObject(i).getString("user_id"));
                    obj.setViews(array.getJSONObject(i).getString("views"));
                    obj.setTitle(array.getJSONObject(i).getString("title"));
                    obj.setText(array.getJSONObject(i).getString("text"));
                    // Runs of three or more newlines collapse to one blank line, so "a\n\n\n\nb"
                    // becomes "a\n\nb".
                    obj.setText(obj.getText().replaceAll("\n\n\n+", "\n\n"));
                   obj.setGenresRaw(array.getJSONObject(i).getString("genres"));
                   obj.setAgeStatus(array.getJSONObject(i).getString("age_status"));
                   obj.setUpdatedAt(array.getJSONObject(i).getString("updated_at"));
                   obj.setDatePublish(array.getJSONObject(i).getString("date_publish"));
                   // The raw date_publish is overwritten by DateFormatter's relative text, so only
                   // the formatted form is kept.
                   obj.setDatePublish(
                     DateFormatter.getInstance().formatTimeAgo(obj.getDatePublish(),getActivity().getApplicationContext())
                   );
                   // Several BookDetail setters carry blog fields under other names. last_login
                   // goes to deletedAt and its online check to bookmarked, username goes to genre,
                   // likes to coverUrl, comments to link, and is_add_as_bookmark to sortOrder.
                   obj.setDeletedAt(array.getJSONObject(i).getString("last_login"));
                   obj.setBookmarked(
                    DateFormatter.getInstance().isOnline(obj.getDeletedAt())
                   );
                   obj.setUrl(array.getJSONObject(i).getString("avatar"));
                   obj.setGenre(array.getJSONObject(i).getString("username"));
                   obj.setLang(array.getJSONObject(i).getString("lang"));
                     obj.setCoverUrl(array.getJSONObject(i).getString("likes"));
                     obj.setLink(array.getJSONObject(i).getString("comments"));
                     obj.setDoUserLikeIt(array.getJSONObject(i).getString("do_user_like_it"));
                obj.setSortOrder(array.getJSONObject(i).getString("is_add_as_bookmark"));

                    String fullName = "";
                // first_name and last_name are skipped when the JSON holds the string "null". If
                // neither gives text, or only a single space remains, the username is used. First
                // "Ann" with last "null" gives "Ann ", trailing space kept.
                if(!array.getJSONObject(i).getString("first_name").equals("null"))
                    fullName += array.getJSONObject(i).getString("first_name").trim()+" ";

                if(!array.getJSONObject(i).getString("last_name").equals("null"))
                    fullName += array.getJSONObject(i).getString("last_name").trim();

                if(fullName.equals(" ") || fullName.isEmpty())
                    fullName = array.getJSONObject(i).getString("username");

                    obj.setSubtitle(fullName);

                    String avatar = obj.getUrl();
                // A stored avatar file name becomes a full URL under the author's upload folder.
                // "null", an empty string or a single space clears it to an empty string.
                if(!avatar.equals("null") && !avatar.isEmpty() && !avatar.equals(" "))
                    obj.setUrl("https://www.bookshelf.example/uploads/user_"+obj.getUserId()+"/avatar/"+avatar);
                else
                    obj.setUrl("");


                // The raw genres are split on semicolons and the first piece is skipped. ";3;7"
                // splits into "", "3" and "7", giving two resolved names joined by ", ". A single
                // piece leaves genreNames unset.
                String[] genres = obj.getGenresRaw().split(";");
                for(int j=1; j<genres.length; j++){
                    if(j == 1)
                        obj.setGenreNames(getResources().getString(GenreResolver.getInstance().resolve(genres[j])));
                    else
                        obj.setGenreNames(obj.getGenreNames()+", "+getResources().getString(
                                GenreResolver.getInstance().resolve(genres[j])));
                }

                // Texts over 360 characters get an excerpt of the first 360 plus "..." and
                // truncated set to false. Shorter texts get no excerpt and truncated set to true.
                if(obj.getText().length() > 360) {
                    obj.setExcerpt(obj.getText().substring(0, 360) + "...");
                    obj.setTruncated(false);
                }else{
                    obj.setTruncated(true);
                }

                // attach holds a JSON array encoded as a string, and only entries of type image
                // become ImageAttachments. Each thumbnail URL is the full URL with "_thumb"
                // appended. An empty attach string leaves attachments unset.
                if(!array.getJSONObject(i).getString("attach").isEmpty()){
                    ArrayList<Attachment> attachments = new ArrayList<>();
                    JSONArray attachmentArray = new JSONArray(array.getJSONObject(i).getString("attach"));
                    for(int j = 0;j<attachmentArray.length();j++){
                        if(attachmentArray.getJSONObject(j).getString("type").equals("image")){
                            ImageAttachment att = new ImageAttachment();
                            att.setId(attachmentArray.getJSONObject(j).getString("id"));
                            att.setType(attachmentArray.getJSONObject(j).getString("type"));
                            att.setUrl("https://www.bookshelf.example/uploads/user_"+obj.getUserId()+"/attach/" +
                                    attachmentArray.getJSONObject(j).getString("src"));
                            att.setThumbUrl(att.getUrl()+"_thumb");
                            attachments.add(att);
                        }
                    }
                    obj.setAttachments(attachments);
                }

                blogs.add(obj);
                }

                // Hands the list back to the host, normally the same object it supplied through
                // getBlogs.
                if(host != null)
                    host.setBlogs(blogs);

                // If no adapter exists yet, one is built and attached here. Otherwise only the new
                // positions are announced: loadedCount 20 with 10 parsed items inserts positions
                // 20 to 29.
                if(blogAdapter == null) {
                    blogAdapter = new BlogsAdapter(blogs, new BlogsAdapter.BlogClickListener() {
                        @Override
                        public void onItemClick(BookDetail blog, int position) {
                            startActivity(new Intent(getActivity().getApplicationContext(), BlogView.class)
                                    .putExtra("blogId", blog.getId()).putExtra("blogUserId", blog.getUserId()));
                        }

                        @Override
                        public void onItemAction(BookDetail blog, int position, BlogsAdapter.BlogAction blogAction) {
                            switch (blogAction) {
                                case Comments:
                                    startActivity(new Intent(getActivity().getApplicationContext(), BlogShowAllComments.class)
                                            .putExtra("blogId", blog.getId()));
                                    break;
                                case Blog:
                                    startActivity(new Intent(getActivity().getApplicationContext(), BlogView.class)
                                            .putExtra("blogId", blog.getId()).putExtra("blogUserId", blog.getUserId()));
                                    break;
                                case Profile:
                                    startActivity(new Intent(getActivity().getApplicationContext(), ProfileViewV2.class)
                                            .putExtra("userId", blog.getUserId()));
                                    break;
                            }
                        }
                    });
                    recyclerView.setAdapter(blogAdapter);
                }else {
                    // второй аргумент - число добавленных элементов
                    blogAdapter.notifyItemRangeInserted(loadedCount,blogs.size() - loadedCount);
                }
                loading = false;
            } catch (JSONException e) {
                e.printStackTrace();
                // Items parsed before a malformed entry are still published and shown, and loading
                // is cleared. With nothing added, loading keeps its current value.
                if(blogs.size() > loadedCount) {
                    if(host != null)
                        host.setBlogs(blogs);
                    if(blogAdapter != null)
                        blogAdapter.notifyItemRangeInserted(loadedCount, blogs.size() - loadedCount);
                    loading = false;
                }
            }
        }
    }

}
