/*
 * Screen that searches books as the user types. Each change in searchInput cancels the running
 * BookSearchTask and starts another, which posts the query as a multipart form and returns the raw
 * JSON text to the UI thread. onPostExecute builds a Book for each array entry with author name,
 * cover and avatar paths under serverUrl, counters, genre names and age status. Entries that fail
 * the age filter are dropped, and the rest fill the books list behind a BookAdapter created on the
 * first result. initViews reads serverUrl first and then writes the "search" extra into the field,
 * which starts the first search.
 */
package com.bravilia.android.search;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.bravilia.android.R;
import com.bravilia.android.objects.Book;
import com.bravilia.android.support.CacheCleaner;
import com.bravilia.android.support.ConnectivityChecker;
import com.bravilia.android.support.FontManager;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageLoaderSetup;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.BookAdapter;
import unnamed.BookGenreResolver;

public class BookSearch extends AppCompatActivity {
    RecyclerView resultsView;                                           // вью со списком найденных книг
    ImageButton clearButton;                                            // кнопка очистить поиск
    EditText searchInput;                                               // input поиска
    BookAdapter adapter;                                                // адаптер
    BookSearchTask searchTask;                                          // AsyncTask поиска

    ArrayList<Book> books = new ArrayList<>();                          // результаты поиска
    /**
     * Prefix for upload paths; cover and avatar addresses are built as serverUrl +
     * "uploads/user_<id>/...".
     */
    String serverUrl;                                                   // url сервера

    /**
     * When true, entries whose age_status is not "0" are dropped unless they belong to the
     * logged-in user; it is set once, at the end of initViews.
     */
    boolean hideAgeRestricted = false;

    private void initViews() {
        // Read before the watcher exists, so it is set before any search can start.
        serverUrl = getResources().getString(R.string.server_name);

        // список
        resultsView = findViewById(R.id.searchBooksRv);
        resultsView.setLayoutManager(new LinearLayoutManager(this));
        // Any touch on the list hides the keyboard; returning false lets the RecyclerView still
        // handle scrolling and taps.
        resultsView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard();
                return false;
            }
        });

        // кнопка очистить поиск
        clearButton = findViewById(R.id.bookSearchBtnClear);

        // ввод поиска
        searchInput = findViewById(R.id.bookSearchEt);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every change starts a search, even one that empties the field; the empty query
                // is sent, and its result stays hidden because the field is empty.
                startSearch();

                if (charSequence.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                    resultsView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        //Принимаем поисковый запрос из extras
        Bundle arguments = getIntent().getExtras();
        if (arguments != null) {
            // setText fires the watcher, so the incoming query is searched at once; the cursor is
            // then moved to the end.
            searchInput.setText(arguments.getString("search"));
            searchInput.setSelection(searchInput.length());
        }

        // скрытый контент
        WeakReference<Context> wrContext = new WeakReference<>(getApplicationContext());
        // This runs after the listener is attached, so a search started by the extra can be built
        // while hideAgeRestricted is still false.
        hideAgeRestricted = ConnectivityChecker.getInstance().mustHideAgeRestricted(wrContext);
    }

    private void startSearch() {
        // cancel(false) leaves a running request alone but keeps that task's onPostExecute from
        // running, so only the latest query updates the list.
        if (searchTask != null) searchTask.cancel(false);
        searchTask = new BookSearchTask();
        searchTask.execute();
    }

    /**
     * textColorResId is a color resource id; the Snackbar uses the app's background color and
     * medium typeface.
     */
    public void showMessage(String infoMessage, int textColorResId) {
        Snackbar bar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), infoMessage, Snackbar.LENGTH_LONG);

        View snackBarView = bar.getView();
        TextView snackText = snackBarView.findViewById(R.id.snackbar_text);
        snackBarView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.password_recovery_snack_bar_background));
        snackText.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        snackText.setTextColor(getResources().getColor(textColorResId));

        bar.show();
    }

    public void hideKeyboard(){
        // Without a focused view there is no window token, so nothing is hidden.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void onClickBookSearch(View view) {
        switch (view.getId()) {
            case R.id.bookSearchBtnBack:
                onBackPressed();
                break;
            case R.id.bookSearchBtnClear:
                // Empty text also fires the watcher and starts an empty search; the list is hidden
                // now rather than when that result arrives.
                searchInput.setText("");
                resultsView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_book);

        // Done before initViews; onResume repeats the call each time the screen returns.
        ImageLoaderSetup.initImageLoader(getApplicationContext());

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops a pending result from reaching onPostExecute after the activity is destroyed.
        if (searchTask != null) searchTask.cancel(false);

        CacheCleaner.clean();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ImageLoaderSetup.initImageLoader(getApplicationContext());
    }

    // AsyncTask для поиска книг по строке поиска
    private class BookSearchTask extends AsyncTask<Void, Void, String> {
        private String word;

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread inside execute, so word holds the field's text at
            // the moment startSearch ran.
            word = searchInput.getText().toString();
        }

        /**
         * Uses searchInput's text as read on the UI thread at task start. Returns "" for any failure:
         * non-200 code, IOException, or a missing body.
         */
        @Override
        protected String doInBackground(Void... params) {

            // параметры поискового запроса
            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("word", word);

            //Если пользователь залогинен, то добавляем в тело его юзер айди
            boolean login = getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false);
            // login_user_id is added only when is_login is true, taking the stored "id" or "" if
            // none is stored.
            if (login) formBuilder.addFormDataPart("login_user_id", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id",""));

            // The empty body set by method is replaced by post, so the form fields are what is
            // sent.
            Request request = new Request.Builder().url("https://www.writers-hub.example/api/search_books.php")
                    .method("POST", RequestBody.create(null, new byte[0])).post(formBuilder.build()).build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();

                // Only 200 is success; the body is read whole and then closed.
                if(response.code() == HttpURLConnection.HTTP_OK) {
                    String responseS = "";

                    if (response.body() != null) {
                        responseS = response.body().string();
                        response.body().close();
                    }

                    return responseS;
                }
                else {
                    // Any other code is logged and the body closed, and "" makes onPostExecute
                    // show the connection error.
                    Log.e("resp", " \ncode " + response.code());

                    if (response.body() != null) response.body().close();

                    return "";
                }
            }
            catch (IOException e) { e.printStackTrace(); }
            return "";
        }

        @Override
        protected void onPostExecute(String response) {
            // An empty string means the request failed; the error shows and the old results
            // remain.
            if (response.isEmpty()) {
                showMessage(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                return;
            }

            Log.e("книги поиск2", response);

            // чистим пред. данные адаптера
            if (adapter != null) adapter.notifyItemRangeRemoved(0, books.size());
            // The removal is reported while books still has its old size; then the list is
            // emptied.
            books.clear();

            // The literal text "null" means nothing was found: the list is cleared and hidden
            // without a message.
            if (response.equals("null")) resultsView.setVisibility(View.GONE); // если не нашли книг
            else {
                // список виден только при непустом поиске
                if (searchInput.getText().length() > 0) resultsView.setVisibility(View.VISIBLE);
                else resultsView.setVisibility(View.GONE);

                try {
                    // формирование данных
                    JSONArray booksFound = new JSONArray(response);

                    // A missing key makes getString throw JSONException, which ends the loop;
                    // books added before it stay in the list.
                    for (int i = 0; i < booksFound.length(); i++) {

                        // формируем данные
                        String name = "";

                        // First "Ivan" with last "null" gives "Ivan "; both "null" gives "", and
                        // an empty first name gives " ". Both of those fall back to username.
                        if (!booksFound.getJSONObject(i).getString("first_name").equals("null"))
                            name = booksFound.getJSONObject(i).getString("first_name").trim() + " ";

                        if (!booksFound.getJSONObject(i).getString("last_name").equals("null"))
                            name += booksFound.getJSONObject(i).getString("last_name").trim();

                        if (name.equals(" ") || name.isEmpty())
                            name = booksFound.getJSONObject(i).getString("username");

                        // user_id and id arrive as strings and are parsed to int for the Book and
                        // for the upload paths.
                        int userId = Integer.parseInt(booksFound.getJSONObject(i).getString("user_id")); // user id
                        int id = Integer.parseInt(booksFound.getJSONObject(i).getString("id")); // id
                        String bookName = booksFound.getJSONObject(i).getString("title");

                        String coverUrl;
                        String coverName = booksFound.getJSONObject(i).getString("cover_thumb");

                        // путь к обложке
                        if (!coverName.equals("null") && !coverName.isEmpty() && !coverName.equals(" ")) {
                            coverUrl = serverUrl + "uploads/user_" + userId + "/covers/" + coverName;
                        }
                        else {
                            coverName = booksFound.getJSONObject(i).getString("cover");
                            if (!coverName.equals("null") && !coverName.isEmpty() && !coverName.equals(" ")) {
                                coverUrl = serverUrl + "uploads/user_" + userId + "/covers/" + coverName;
                            } else {
                                coverUrl = null;
                            }
                        }

                        // путь к аватару юзера
                        String authorUrl;
                        String authorName = booksFound.getJSONObject(i).getString("avatar");

                        // An avatar of "null", "" or " " gives a null authorUrl; otherwise the
                        // file sits under uploads/user_<userId>/avatar/.
                        if (!authorName.equals("null") && !authorName.isEmpty() && !authorName.equals(" ")) {
                            authorUrl = serverUrl + "uploads/user_" + userId + "/avatar/" + authorName;
                        }
                        else {
                            authorUrl = null;
                        }

                        // username
                        String username = booksFound.getJSONObject(i).getString("username");

                        // Arguments in order: id, userId, title, display name, username, avatar
                        // address, cover address.
                        Book book = new Book(id, userId, bookName, name, username, authorUrl, coverUrl);
                        book.setViews(booksFound.getJSONObject(i).getString("views"));            // views
                        book.setComments(booksFound.getJSONObject(i).getString("comments")); // comments
                        // The likes value is passed to setCoverUrl after the constructor has taken
                        // coverUrl.
                        book.setCoverUrl(booksFound.getJSONObject(i).getString("likes"));           // likes
                        book.setBookmarked(booksFound.getJSONObject(i).getString("is_add_as_bookmark"));         // is add as bookmark
                        book.setGenres(booksFound.getJSONObject(i).getString("genres"));              // genres

                        // Index 0 of the split is skipped: "x;2;9" gives names for 2 and 9 joined
                        // with ", ". With one part only, setGenreNames is never called.
                        String[] genres = book.getGenres().split(";");
                        for (int j = 1; j < genres.length; j++) {
                            if (j == 1) {
                                book.setGenreNames(getResources().getString(BookGenreResolver.getNameResId(genres[j])));
                            } else {
                                book.setGenreNames(book.getGenreNames() + ", " + getResources().getString(BookGenreResolver.getNameResId(genres[j])));
                            }
                        }

                        book.setAgeStatus(booksFound.getJSONObject(i).getString("age_status"));       // age status

                        // A book is kept if its age_status is "0", or filtering is off, or
                        // getUserId matches the stored user id.
                        if (book.getAgeStatus().equals("0") || !hideAgeRestricted || String.valueOf(book.getUserId()).equals(getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""))) {
                            // The int user id is turned back into a string for the owner match, so
                            // a stored "7" matches user 7 but "07" would not.
                            books.add(book);
                        }
                    }

                    if (adapter == null) {
                        // Built once, over the books list and this activity; later results refill
                        // that list and only notify.
                        adapter = new BookAdapter(books, BookSearch.this);
                        resultsView.setAdapter(adapter);
                    } else adapter.notifyDataSetChanged();
                }
                catch (JSONException e) { e.printStackTrace(); }
            }
        }
    }
}
