/*
 * Shows the signed-in user's bookmarked books as an endlessly scrolling list, fetching them from
 * the server one page at a time. The host activity must implement BookListener. It supplies the
 * list that the adapter shows and the load task appends to, and it is told when a page arrives or
 * the first page is empty. onCreateView wires the views, starts the first load and adds a scroll
 * listener that starts each later load. Each load runs a BookLoadTask, which POSTs the user id and
 * current list size off the main thread, then turns the JSON array into Book objects on the main
 * thread.
 */
package com.bravilia.android.profile.bookmarks;

import android.content.Context;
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
import com.bravilia.android.objects.Book;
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

import unnamed.BookAdapter;
import unnamed.BookGenreResolver;

public class BookmarksFragment extends Fragment {

    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;

    ArrayList<Book> books;
    ProgressBar progressBar;
    BookAdapter adapter;
    String serverUrl, userId;

    /**
     * Set by the scroll listener and cleared once a page is parsed or a request comes back empty,
     * so scrolling starts at most one load at a time.
     */
    boolean loading = false;
    /**
     * List size before the latest page was appended, used as the start position for
     * notifyItemRangeInserted.
     */
    int loadedCount;
    TextView emptyView;

    /**
     * Most recent load, kept so that a newer load or onDestroy can cancel it.
     */
    BookLoadTask loadTask;

    BookListener listener;

    public BookmarksFragment() {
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

        // The cast throws ClassCastException if the host activity does not implement BookListener.
        listener = (BookListener) getActivity();
        // The adapter displays this list and the load task appends to it, and its size is the
        // paging offset sent to the server.
        books = listener.getBooks();

        if(getArguments() != null && !getArguments().isEmpty()){
            userId = getArguments().getString("userId");
        }

        adapter = new BookAdapter(books, getActivity());
        recyclerView.setAdapter(adapter);
        // The first load does not set loading, so a scroll during it can start a second task,
        // which cancels this one.
        loadBookmarks();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItems = layoutManager.findFirstVisibleItemPosition();

                // Fires when the last item is on screen, for example 5 visible children from
                // position 15 of 20 items gives 5 + 15 >= 20.
                if(!loading && visibleItemCount + firstVisibleItems >= totalItemCount){
                    loading = true;
                    loadBookmarks();
                }
            }
        });

        return view;
    }

    // -= Сетевой запрос =- //

    private void loadBookmarks(){
        // The spinner is hidden again in onPostExecute.
        progressBar.setVisibility(View.VISIBLE);

        // cancel(false) does not stop a request already in flight, but AsyncTask then skips
        // onPostExecute, so the older task's page is never appended.
        if(loadTask != null){
            loadTask.cancel(false);
        }
        loadTask = new BookLoadTask();
        loadTask.execute();
    }

    private class BookLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... url) {
            // Stays empty on a non-200 code or an IOException, which onPostExecute treats as
            // nothing loaded.
            String answer = "";
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            SharedPreferences settings = GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
            // The login id comes from the "settings" preferences, or "" when absent; "from" is the
            // offset, so with 20 books already shown the server is asked for items from 20 on.
            multipartBuilder.addFormDataPart("login_user_id", settings.getString("id", ""))
                    .addFormDataPart("from", String.valueOf(books.size()));
            // post() replaces the method and empty body set just before it, so the request goes
            // out as a POST of the multipart form.
            Request request = new Request.Builder()
                    .url("https://www.readerapp.example/api/get_my_bookmarks_book.php")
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
            if(answer.isEmpty())
            {
                loading = false;
                return;
            }

            // A literal "null" body with no books yet shows the empty-state text; the JSONArray
            // parse below then throws and is caught, so loading stays true.
            if (answer.equals("null") && books.size() == 0) {
                listener.onEmptyBooks();
                emptyView.setText(R.string.emptyBookmarksV2Book);
            }

            Log.e("книги.", answer);

            try {
                JSONArray jsonArray = new JSONArray(answer);
                // Records where the new rows start, for example 20 before and 10 parsed inserts at
                // position 20 a range of 10.
                loadedCount = books.size();
                for (int i = 0; i < jsonArray.length(); i++) {
                    String firstName = "";
                    String lastName = "";
                    // org.json returns the text "null" for a JSON null, so missing names are
                    // tested as that string; the first name gets a trailing space before the last
                    // name.
                    if (!jsonArray.getJSONObject(i).getString("first_name").equals("null")) {
                        firstName = jsonArray.getJSONObject(i).getString("first_name").trim() + " ";
                    }
                    if (!jsonArray.getJSONObject(i).getString("last_name").equals("null")) {
                        lastName = jsonArray.getJSONObject(i).getString("last_name").trim();
                    }
                    // Falls back to the username when both name parts are missing or blank, for
                    // example first "" and last null gives " ".
                    if ((firstName + lastName).equals(" ") || (firstName + lastName).isEmpty()) {
                        firstName = "";
                        lastName = jsonArray.getJSONObject(i).getString("username");
                    }
                    String authorName = firstName + lastName;
                    int userId = Integer.parseInt(jsonArray.getJSONObject(i).getString("user_id"));
                    int bookId = Integer.parseInt(jsonArray.getJSONObject(i).getString("id"));
                    String title = jsonArray.getJSONObject(i).getString("title");
                    String coverName = jsonArray.getJSONObject(i).getString("cover_thumb");
                    // Prefers cover_thumb, then cover, otherwise null; a name "a.jpg" for user 7
                    // becomes serverUrl + "uploads/user_7/covers/a.jpg", with no separator added
                    // after serverUrl.
                    if (coverName.equals("null") || coverName.isEmpty() || coverName.equals(" ")) {
                        coverName = jsonArray.getJSONObject(i).getString("cover");
                        if (coverName.equals("null") || coverName.isEmpty() || coverName.equals(" ")) {
                            coverName = null;
                        } else {
                            coverName = serverUrl + "uploads/user_" + userId + "/covers/" + coverName;
                        }
                    } else {
                        coverName = serverUrl + "uploads/user_" + userId + "/covers/" + coverName;
                    }

                    // The avatar URL is built the same way under the user's avatar folder, or null
                    // when blank.
                    String authorAvatar = jsonArray.getJSONObject(i).getString("avatar");
                    if (authorAvatar.equals("null") || authorAvatar.isEmpty() || authorAvatar.equals(" ")) {
                        authorAvatar = null;
                    } else {
                        authorAvatar = serverUrl + "uploads/user_" + userId + "/avatar/" + authorAvatar;
                    }
                    String chaptersCount = jsonArray.getJSONObject(i).getString("username");
                    Book book = new Book(bookId, userId, title, authorName, chaptersCount, authorAvatar, coverName);
                    book.setViews(jsonArray.getJSONObject(i).getString("views"));
                    book.setComments(jsonArray.getJSONObject(i).getString("comments"));
                    book.setCoverUrl(jsonArray.getJSONObject(i).getString("likes"));
                    book.setBookmarked(jsonArray.getJSONObject(i).getString("is_add_as_bookmark"));
                    book.setGenres(jsonArray.getJSONObject(i).getString("genres"));

                    // The first ";"-separated part is skipped; the rest are genre keys
                    String[] tagsArray = book.getGenres().split(";");
                    // For genres "x;a;b" the names become the strings for a and b joined by ", ";
                    // with no ";" genre names are never set.
                    for (int j = 1; j < tagsArray.length; j++) {
                        if (j == 1) {
                            book.setGenreNames(getResources().getString(BookGenreResolver.getGenreResId(tagsArray[j])));
                        } else {
                            book.setGenreNames(book.getGenreNames() + ", " + getResources().getString(BookGenreResolver.getGenreResId(tagsArray[j])));
                        }
                    }

                    books.add(book);
                }

                // The listener gets the same list that was just appended to, and then the adapter
                // is told only about the new range.
                listener.onBooksLoaded(books);
                adapter.notifyItemRangeInserted(loadedCount, books.size() - loadedCount);
                loading = false;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Implemented by the host activity, which owns the book list across loads.
     */
    public interface BookListener {
        ArrayList<Book> getBooks();

        void onBooksLoaded(ArrayList<Book> books);

        void onEmptyBooks();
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
