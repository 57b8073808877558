/*
 * Shows a growing list of new authors fetched page by page from the server. The host activity must
 * implement NewAuthorsListener and owns the list: the fragment takes the list from it, shows that
 * same list in the adapter, appends parsed rows and hands it back after each page. A load starts
 * when the view is created and again when scrolling reaches the last row, and the list's size is
 * sent as the offset, so each request continues where the list ends.
 */
package com.bravilia.android.home.authorsList;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;
import com.bravilia.android.objects.UserAccount;
import com.bravilia.android.support.HttpClientHolder;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.LikeListAdapter;

public class NewAuthorsFragment extends Fragment {

    /**
     * Set by casting the host activity in onCreateView; an activity that does not implement the
     * interface makes that cast throw.
     */
    NewAuthorsListener listener;

    ArrayList<UserAccount> authors;

    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;

    /**
     * Set by the scroll trigger and cleared when a load ends with new rows or an empty reply.
     * While it is set, scrolling starts no new load.
     */
    boolean loading = false;

    LikeListAdapter adapter;

    String baseUrl;

    int loadedCount;

    ProgressBar progressBar;

    NewAuthorsLoadTask loadTask;

    /**
     * Загрузка списка
     */
    private void loadAuthors() {
        progressBar.setVisibility(View.VISIBLE);
        // Cancelling without interrupting lets the old request run on, but AsyncTask then calls
        // onCancelled instead of onPostExecute, so only the newest task adds rows.
        if (loadTask != null) loadTask.cancel(false);
        loadTask = new NewAuthorsLoadTask();
        loadTask.execute();
    }

    /**
     * Загрузка списка новых пользователей
     */
    private class NewAuthorsLoadTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            Context context = getActivity();
            if (context == null)
                return "";
            // Offset for the server: with 40 authors already listed, the request asks for rows
            // from 40 on.
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("from", String.valueOf(authors.size()));
            boolean isLogin = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false);
            // Only a logged-in user's stored id is added; otherwise the form carries just the
            // offset.
            if (isLogin) {
                builder.addFormDataPart("login_user_id", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
            }
            okhttp3.RequestBody body = builder.build();
            // The later post(body) call replaces the empty body given to method(), so the
            // multipart form is what is sent.
            Request request = new Request.Builder()
                    .url("https://www.readinghub.example/api/get_new_authors_list.php")
                    .method("POST", okhttp3.RequestBody.create((okhttp3.MediaType) null, new byte[0]))
                    .post(body)
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                // A 200 with no body, any other code and an I/O error each give an empty string,
                // which onPostExecute treats as no data.
                if (response.code() == 200) {
                    String resp = "";
                    if (response.body() != null) {
                        resp = response.body().string();
                        response.body().close();
                    }
                    return resp;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            progressBar.setVisibility(View.GONE);
            // The flag is cleared, so the next scroll to the end retries from the same offset.
            if (s.isEmpty()) {
                loading = false;
                return;
            }

            Log.e("Новые пользователи", s);
            loadedCount = authors.size();
            try {
                JSONArray array = new JSONArray(s);
                for (int i = 0; i < array.length(); i++) {
                    UserAccount author = new UserAccount();
                    author.setId(array.getJSONObject(i).getString("id"));
                    author.setUsername(array.getJSONObject(i).getString("username"));
                    author.setName("");
                    author.setFollowers(array.getJSONObject(i).getString("followers"));
                    author.setDoUserFollow(array.getJSONObject(i).getString("do_user_follow"));
                    // The name uses only the parts that are not the text "null". "Ann" and "Lee"
                    // give "Ann Lee", a "null" first name with "Lee" gives "Lee", and "Ann" with a
                    // "null" last name gives "Ann " with its trailing space.
                    if (!array.getJSONObject(i).getString("first_name").equals("null")) {
                        author.setName(array.getJSONObject(i).getString("first_name").trim() + " ");
                    }
                    if (!array.getJSONObject(i).getString("last_name").equals("null")) {
                        author.setName(author.getName() + array.getJSONObject(i).getString("last_name").trim());
                    }
                    // If neither part gives text, including a blank first name with no last name
                    // (" "), the username is shown.
                    if (author.getName().equals(" ") || author.getName().isEmpty()) {
                        author.setName(author.getUsername());
                    }
                    if (!array.getJSONObject(i).getString("avatar").isEmpty()) {
                        author.setAvatar(baseUrl + "uploads/user_" + author.getId() + "/avatar/" + array.getJSONObject(i).getString("avatar"));
                    }

                    authors.add(author);
                }
                listener.setNewAuthors(authors);
                // Only the appended range is announced: with 20 rows before and 20 parsed,
                // positions 20 to 39 are inserted.
                adapter.notifyItemRangeInserted(loadedCount, authors.size() - loadedCount);
                // Clearing the flag lets scrolling trigger further loads.
                loading = false;
            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that is no JSON array ("null" once no rows are left) keeps the flag set,
                // so paging stops; rows parsed before a bad entry are announced and paging goes on.
                if (authors.size() > loadedCount) {
                    listener.setNewAuthors(authors);
                    adapter.notifyItemRangeInserted(loadedCount, authors.size() - loadedCount);
                    loading = false;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_books_list, container, false);

        recyclerView = v.findViewById(R.id.booksListRv);
        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        listener = (NewAuthorsListener) getActivity();
        baseUrl = getResources().getString(R.string.server_name);

        progressBar = v.findViewById(R.id.booksListProgressBar);

        authors = listener.getNewAuthors();

        adapter = new LikeListAdapter(authors);
        recyclerView.setAdapter(adapter);

        loadAuthors();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int countItems = layoutManager.getChildCount();
                int allItems = layoutManager.getItemCount();
                int scroll = layoutManager.findFirstVisibleItemPosition();
                // Visible rows plus the first visible position reaching the item count means the
                // last row is on screen. For example, 6 rows shown from position 14 in a list of
                // 20 gives 20 >= 20.
                if (!loading && countItems + scroll >= allItems) {
                    loading = true;
                    loadAuthors();
                }
            }
        });

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask!=null){
            // Cancelling stops onPostExecute from running later and touching this destroyed
            // fragment's views.
            loadTask.cancel(false);
        }
    }

    /**
     * Implemented by the host activity, which supplies the list to fill and gets it back after
     * each loaded page.
     */
    public interface NewAuthorsListener {
        void setNewAuthors(ArrayList<UserAccount> authors);

        ArrayList<UserAccount> getNewAuthors();


    }


}
