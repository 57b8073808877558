/*
 * Shows the signed-in user's bookmarked poems as a paged list and opens a poem's screen when one
 * is tapped. The host activity must implement PoemListener. It owns the shared list, hears about
 * each new page, and is told when there are none. onCreateView creates the adapter once per
 * fragment instance, starts the first load and adds a scroll listener that asks for the next page
 * near the end. PoemLoadTask POSTs the user id with the list size as offset, maps each JSON object
 * onto a BookSummary2, appends it, then notifies the listener and adapter.
 */
package com.bravilia.android.profile.bookmarks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.bravilia.android.objects.BookSummary2;
import com.bravilia.android.poem.PoemView;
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

import unnamed.GenreResolver2;
import unnamed.PoemsAdapter;

public class PoemBookmarksFragment extends Fragment {

    RecyclerView recyclerView;
    PoemsAdapter adapter;
    LinearLayoutManager layoutManager;

    ArrayList<BookSummary2> poems;
    ProgressBar progressBar;
    String serverUrl, userId;

    /**
     * Set by the scroll listener and cleared once a page is parsed or a request comes back empty,
     * so scrolling starts at most one load at a time.
     */
    boolean loading = false;
    /**
     * List size before the latest page was appended; the start position of the inserted range.
     */
    int loadedCount;
    TextView emptyView;

    PoemListener listener;
    /**
     * Most recent load, kept so that a newer load or onDestroy can cancel it.
     */
    PoemLoadTask loadTask;

    public PoemBookmarksFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_books_list, container, false);

        recyclerView = view.findViewById(R.id.booksListRv);

        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        serverUrl = getResources().getString(R.string.server_name);
        progressBar = view.findViewById(R.id.booksListProgressBar);

        emptyView = view.findViewById(R.id.emptyTv);

        // The cast throws ClassCastException if the host activity does not implement PoemListener.
        listener = (PoemListener) getActivity();
        poems = listener.getPoems();

        if (getArguments() != null && !getArguments().isEmpty()) {
            userId = getArguments().getString("userId");
        }

        // The adapter field outlives the view, so when the view is recreated on the same instance
        // the existing adapter is reattached rather than rebuilt.
        if(adapter == null) {
            adapter = new PoemsAdapter(poems, new PoemsAdapter.PoemClickListener() {
                @Override
                public void onPoemClick(BookSummary2 poem, int position) {
                    // A tap opens PoemView with the poem's id and author id as the "poemId" and
                    // "poemUserId" extras.
                    startActivity(new Intent(getActivity().getApplicationContext(), PoemView.class).putExtra("poemId", poem.getId()).putExtra("poemUserId", poem.getUserId()));
                }
            });
        }

        recyclerView.setAdapter(adapter);
        // The first load does not set loading, so a scroll during it can start another task, which
        // cancels this one.
        loadPoems();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItems = layoutManager.findFirstVisibleItemPosition();

                // Fires when the last item is visible, for example 6 visible children starting at
                // position 14 of 20 gives 6 + 14 >= 20.
                if (!loading && visibleItemCount + firstVisibleItems >= totalItemCount) {
                    loading = true;
                    loadPoems();
                }
            }
        });

        return view;
    }

    // -= Сетевой запрос =- //

    private void loadPoems() {
        progressBar.setVisibility(View.VISIBLE);

        // cancel(false) lets an in-flight request finish, but AsyncTask then skips onPostExecute,
        // so only the newest task's page is appended.
        if(loadTask != null) {
            loadTask.cancel(false);
        }
        loadTask = new PoemLoadTask();
        loadTask.execute();
    }

    private class PoemLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... url) {
            // Left empty on a non-200 code or an IOException, which onPostExecute treats as
            // nothing loaded.
            String answer = "";
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            SharedPreferences settings = GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
            // The login id comes from the "settings" preferences, or "" when absent; "from" is the
            // number of poems already held, for example 10 asks for items from 10 on.
            multipartBuilder.addFormDataPart("login_user_id", settings.getString("id", ""))
                    .addFormDataPart("from", String.valueOf(poems.size()));
            // post() replaces the method and empty body set just before it, so the multipart form
            // is sent as a POST.
            Request request = new Request.Builder()
                    .url("https://www.readerapp.example/api/get_my_bookmarks_poem.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(multipartBuilder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();

                // Any status other than 200 releases the body and returns the empty answer.
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return answer;
                }

                if (response.body() != null) {
                    answer = response.body().string();
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return answer;
        }

        @Override
        protected void onPostExecute(String answer) {
            progressBar.setVisibility(View.GONE);
            // An empty answer leaves the list unchanged and only unlocks scrolling.
            if (answer.isEmpty()) {
                loading = false;
                return;
            }

            // A "null" body with no poems yet shows the empty-state text; parsing "null" below
            // throws and is caught, so loading stays true and scrolling asks for no more.
            if (answer.equals("null") && poems.size() == 0) {
                listener.onEmptyPoems();
                emptyView.setText(R.string.emptyBookmarksV2Poem);
            }

            Log.e("поемы с фрагмента доп.", answer);

            try {
                JSONArray jsonArray = new JSONArray(answer);
                // Records where the new rows start, for example 10 before and 5 parsed inserts at
                // 10 a range of 5.
                loadedCount = poems.size();
                for (int i = 0; i < jsonArray.length(); i++) {
                    BookSummary2 poem = new BookSummary2();
                    poem.setId(jsonArray.getJSONObject(i).getString("id"));
                    poem.setUserId(jsonArray.getJSONObject(i).getString("user_id"));

                    poem.setViews(jsonArray.getJSONObject(i).getString("views"));

                    poem.setTitle(jsonArray.getJSONObject(i).getString("title"));
                    poem.setText(jsonArray.getJSONObject(i).getString("text"));
                    poem.setSlug(jsonArray.getJSONObject(i).getString("status"));

                    poem.setCoverUrl(jsonArray.getJSONObject(i).getString("cover"));
                    // The raw genres text is kept through setCoverThumb and split back out of
                    // getCoverThumb further down.
                    poem.setCoverThumb(jsonArray.getJSONObject(i).getString("genres"));
                    poem.setAgeStatus(jsonArray.getJSONObject(i).getString("age_status"));

                    poem.setSortOrder(jsonArray.getJSONObject(i).getString("updated_at"));
                    poem.setUpdatedAt(jsonArray.getJSONObject(i).getString("date_publish"));

                    poem.setUserAvatar(jsonArray.getJSONObject(i).getString("avatar"));
                    poem.setUserFirstName(jsonArray.getJSONObject(i).getString("username"));

                    poem.setLang(jsonArray.getJSONObject(i).getString("lang"));
                    poem.setCopyright(jsonArray.getJSONObject(i).getString("copyright"));

                    poem.setLikes(jsonArray.getJSONObject(i).getString("likes"));
                    poem.setCommentsCount(jsonArray.getJSONObject(i).getString("comments"));

                    poem.setLiked(jsonArray.getJSONObject(i).getString("do_user_like_it"));
                    poem.setBookmarked(jsonArray.getJSONObject(i).getString("is_add_as_bookmark"));

                    String lastName = "";
                    String firstName = "";
                    // org.json returns the text "null" for a JSON null; the first name gets a
                    // trailing space, and if both parts are missing or blank the username is used.
                    if (!jsonArray.getJSONObject(i).getString("first_name").equals("null")) {
                        firstName = jsonArray.getJSONObject(i).getString("first_name").trim() + " ";
                    }
                    if (!jsonArray.getJSONObject(i).getString("last_name").equals("null")) {
                        lastName = jsonArray.getJSONObject(i).getString("last_name").trim();
                    }
                    if ((firstName + lastName).equals(" ") || (firstName + lastName).isEmpty()) {
                        firstName = "";
                        lastName = jsonArray.getJSONObject(i).getString("username");
                    }
                    String authorName = firstName + lastName;
                    // The full display name, built from first name, last name or username, is what
                    // setUserLastName receives.
                    poem.setUserLastName(authorName);

                    String coverName = poem.getCoverUrl();
                    // A blank or "null" cover becomes "", otherwise serverUrl +
                    // "uploads/user_<id>/covers/" + name, for example user 7 and "p.png" gives
                    // serverUrl + "uploads/user_7/covers/p.png".
                    if (coverName.equals("null") || coverName.isEmpty() || coverName.equals(" ")) {
                        poem.setCoverUrl("");
                    } else {
                        poem.setCoverUrl(serverUrl + "uploads/user_" + poem.getUserId() + "/covers/" + coverName);
                    }
                    String authorAvatar = poem.getUserAvatar();
                    // The avatar follows the same rule under the user's avatar folder, becoming ""
                    // when blank.
                    if (authorAvatar.equals("null") || authorAvatar.isEmpty() || authorAvatar.equals(" ")) {
                        poem.setUserAvatar("");
                    } else {
                        poem.setUserAvatar(serverUrl + "uploads/user_" + poem.getUserId() + "/avatar/" + authorAvatar);
                    }

                    // The first ";"-separated part is skipped; the rest are genre keys
                    String[] tagsArray = poem.getCoverThumb().split(";");
                    // For genres "x;a;b" the genre names become the strings for a and b joined by
                    // ", "; with no ";" they are never set.
                    for (int j = 1; j < tagsArray.length; j++) {
                        if (j == 1) {
                            poem.setGenreNames(getResources().getString(GenreResolver2.getGenreResId(tagsArray[j])));
                        } else {
                            poem.setGenreNames(poem.getGenreNames() + ", " + getResources().getString(GenreResolver2.getGenreResId(tagsArray[j])));
                        }
                    }
                    poems.add(poem);
                }

                // The listener receives the same list that was just appended to.
                if (listener != null) {
                    listener.onPoemsLoaded(poems);
                }

                // If no adapter exists yet, one is built and attached here; otherwise only the
                // newly added range is announced.
                if (adapter == null) {
                    adapter = new PoemsAdapter(poems, new PoemsAdapter.PoemClickListener() {
                        @Override
                        public void onPoemClick(BookSummary2 poem, int position) {
                            startActivity(new Intent(getActivity().getApplicationContext(), PoemView.class).putExtra("poemId", poem.getId()).putExtra("poemUserId", poem.getUserId()));
                        }
                    });
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyItemRangeInserted(loadedCount, poems.size() - loadedCount);
                }
                // Cleared only after a successful parse, so a malformed page leaves further scroll
                // loads blocked.
                loading = false;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Implemented by the host activity, which owns the poem list across loads.
     */
    public interface PoemListener {
        ArrayList<BookSummary2> getPoems();

        void onPoemsLoaded(ArrayList<BookSummary2> books);

        void onEmptyPoems();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling keeps a pending onPostExecute from touching this fragment's views after
        // destruction.
        if(loadTask != null) {
            loadTask.cancel(false);
        }
    }
}
