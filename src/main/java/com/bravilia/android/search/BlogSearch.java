/*
 * Screen that searches blog posts as the user types. Every text change in searchInput cancels the
 * running BlogSearchTask and starts a new one, which posts the query as a multipart form and
 * returns the raw JSON text to the UI thread. onPostExecute turns each array entry into a
 * BookDetail with author name, avatar address, genre names and an excerpt. It drops age-restricted
 * entries when hideAgeRestricted is set and refills the blogs list behind an adapter that is
 * created on the first successful result and only notified after that. A "search" extra written
 * into the field in initViews starts the first search.
 */
package com.bravilia.android.search;

import android.content.Context;
import android.content.Intent;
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
import com.bravilia.android.blog.BlogShowAllComments;
import com.bravilia.android.blog.BlogView;
import com.bravilia.android.objects.BookDetail;
import com.bravilia.android.profile.ProfileViewV2;
import com.bravilia.android.support.CacheCleaner;
import com.bravilia.android.support.ConnectivityChecker;
import com.bravilia.android.support.DateFormatter;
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

import unnamed.BlogsAdapter;
import unnamed.GenreResolver;

public class BlogSearch extends AppCompatActivity {
    RecyclerView resultsView;                                           // вью со списком найденных блогов
    ImageButton clearButton;                                            // кнопка очистить поиск
    EditText searchInput;                                               // input поиска
    BlogsAdapter adapter;                                               // адаптер
    /**
     * Holds only the newest task; startSearch cancels the previous one, and a cancelled AsyncTask
     * gets onCancelled instead of onPostExecute, so its result never reaches the list.
     */
    BlogSearchTask searchTask;                                          // AsyncTask поиска

    ArrayList<BookDetail> blogs = new ArrayList<>();             // результаты поиска

    /**
     * When true, entries whose age_status is not "0" are dropped from results unless they belong
     * to the logged-in user; it is set once, from the user's age, in initViews.
     */
    boolean hideAgeRestricted = false;

    /**
     * The watcher is attached before the extra's text is set, so that setText fires it and the
     * incoming query is searched at once.
     */
    private void initViews() {
        // список
        resultsView = findViewById(R.id.searchBooksRv);
        resultsView.setLayoutManager(new LinearLayoutManager(this));
        // Any touch on the result list hides the keyboard; returning false leaves the event to the
        // RecyclerView, so scrolling and item taps still work.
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
                // Every change starts a search, including one that empties the field; the empty
                // query is still sent, and its result stays hidden because onPostExecute shows the
                // list only for non-empty text.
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
            // setText fires onTextChanged, so the query from the extra is searched right away;
            // setSelection then puts the cursor after the text.
            searchInput.setText(arguments.getString("search"));
            searchInput.setSelection(searchInput.length());
        }

        // скрытый контент
        WeakReference<Context> wrContext = new WeakReference<>(getApplicationContext());
        // This runs after the listener is attached, so a search started by the extra above can be
        // built while hideAgeRestricted is still false.
        hideAgeRestricted = ConnectivityChecker.getInstance().mustHideAgeRestricted(wrContext);
    }

    /**
     * cancel(false) does not stop a request already in flight, but it keeps that task's
     * onPostExecute from running. execute uses AsyncTask's default serial executor, so queued
     * tasks run one after another.
     */
    private void startSearch() {
        if (searchTask != null) searchTask.cancel(false);
        searchTask = new BlogSearchTask();
        searchTask.execute();
    }

    /**
     * Shows a long Snackbar over the content view with the app's snackbar background and medium
     * typeface; textColorResId must be a color resource id, not a color value.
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
        // The keyboard is hidden through the focused view's window token; with no focused view
        // there is no token and nothing is done.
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
                // Empty text also fires the watcher and starts an empty search; setting GONE here
                // hides the list at once instead of waiting for that result.
                searchInput.setText("");
                resultsView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_book);

        // Image loading is set up before initViews creates anything that may load images; onResume
        // repeats the call each time the screen comes back.
        ImageLoaderSetup.initImageLoader(getApplicationContext());

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling here keeps a late result from running onPostExecute after the activity is
        // gone.
        if (searchTask != null) searchTask.cancel(false);

        CacheCleaner.clean();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ImageLoaderSetup.initImageLoader(getApplicationContext());
    }

    // AsyncTask для поиска блогов по строке поиска
    private class BlogSearchTask extends AsyncTask<Void, Void, String> {
        // Captured on the UI thread when the task is created in startSearch.
        private final String word = searchInput.getText().toString();

        /**
         * Runs off the UI thread and uses the text captured when the task was created, so the
         * query is whatever the field held then. Returns "" for any failure: non-200 code,
         * IOException, or a missing body.
         */
        @Override
        protected String doInBackground(Void... params) {

            // параметры поискового запроса
            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("word", word);

            //Если пользователь залогинен, то добавляем в тело его юзер айди
            boolean login = getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false);
            // The stored "id" is sent only when is_login is true; a logged-in user with no stored
            // id sends an empty string.
            if (login) formBuilder.addFormDataPart("login_user_id", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id",""));

            // method sets POST with an empty body, and post then replaces it with the form, so the
            // form fields are what is sent.
            Request request = new Request.Builder().url("https://www.writers-hub.example/api/search_blogs.php")
                    .method("POST", RequestBody.create(null, new byte[0])).post(formBuilder.build()).build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();

                // Only 200 counts as success; string() reads the whole body, which is then closed.
                if(response.code() == HttpURLConnection.HTTP_OK) {
                    String responseS = "";

                    if (response.body() != null)    {
                        responseS = response.body().string();
                        response.body().close();
                    }

                    return responseS;
                }
                else {
                    // Any other code is logged, its body closed, and "" returned, so onPostExecute
                    // shows the connection error.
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
            // An empty string means the request failed: the error Snackbar shows and the previous
            // results stay on screen.
            if (response.isEmpty()) {
                showMessage(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);

                return;
            }

            // чистим пред. данные адаптера
            if (adapter != null) adapter.notifyItemRangeRemoved(0, blogs.size());
            // The adapter is told about the removal while blogs still has its old size, then the
            // list is emptied; for 12 old results the removed range is 0 to 11.
            blogs.clear();

            // The literal text "null" is the no-results reply: the list is cleared and hidden
            // without a message.
            if (response.equals("null")) resultsView.setVisibility(View.GONE); // если не нашли блогов
            else {
                // список виден только при непустом поиске
                if (searchInput.getText().length() > 0) resultsView.setVisibility(View.VISIBLE);
                else resultsView.setVisibility(View.GONE);

                Log.e("blog поиск", response);

                try {
                    // формирование данных
                    JSONArray blogsFound = new JSONArray(response);

                    // Each field is read with getString, so a missing key throws JSONException and
                    // stops the loop; entries added before it stay in blogs.
                    for (int i = 0; i < blogsFound.length(); i++) {

                        BookDetail blog = new BookDetail();
                        blog.setId(blogsFound.getJSONObject(i).getString("id"));
                        blog.setUserId(blogsFound.getJSONObject(i).getString("user_id"));
                        blog.setViews(blogsFound.getJSONObject(i).getString("views"));
                        blog.setTitle(blogsFound.getJSONObject(i).getString("title"));
                        blog.setText(blogsFound.getJSONObject(i).getString("text"));
                        // Runs of three or more newlines collapse to two, e.g. "a\n\n\n\nb"
                        // becomes "a\n\nb".
                        blog.setText(blog.getText().replaceAll("\n\n\n+", "\n\n"));
                        blog.setGenresRaw(blogsFound.getJSONObject(i).getString("genres"));
                        blog.setAgeStatus(blogsFound.getJSONObject(i).getString("age_status"));
                        blog.setUpdatedAt(blogsFound.getJSONObject(i).getString("updated_at"));
                        //Время публикации
                        blog.setDatePublish(blogsFound.getJSONObject(i).getString("date_publish"));
                        // The raw date_publish value is replaced by the text formatTimeAgo returns
                        // for it.
                        blog.setDatePublish(DateFormatter.getInstance().formatTimeAgo(blog.getDatePublish(), getApplicationContext()));
                        blog.setUrl(blogsFound.getJSONObject(i).getString("avatar"));
                        // username, likes, comments, do_user_like_it and is_add_as_bookmark are
                        // stored through setGenre, setCoverUrl, setLink, setLiked and
                        // setSortOrder, so those getters return these values.
                        blog.setGenre(blogsFound.getJSONObject(i).getString("username"));
                        blog.setLang(blogsFound.getJSONObject(i).getString("lang"));
                        blog.setCoverUrl(blogsFound.getJSONObject(i).getString("likes"));
                        blog.setLink(blogsFound.getJSONObject(i).getString("comments"));
                        blog.setLiked(blogsFound.getJSONObject(i).getString("do_user_like_it"));
                        blog.setSortOrder(blogsFound.getJSONObject(i).getString("is_add_as_bookmark"));
                        //Подготовка имени юзера
                        String name = "";
                        // First "Anna" with last "null" gives "Anna " with a trailing space; both
                        // "null" gives "", and an empty first name with last "null" gives " ".
                        // Both of those fall back to username.
                        if (!blogsFound.getJSONObject(i).getString("first_name").equals("null")) {
                            name = blogsFound.getJSONObject(i).getString("first_name").trim() + " ";
                        }
                        if (!blogsFound.getJSONObject(i).getString("last_name").equals("null")) {
                            name += blogsFound.getJSONObject(i).getString("last_name").trim();
                        }
                        if (name.equals(" ") || name.isEmpty()) {
                            name = blogsFound.getJSONObject(i).getString("username");
                        }
                        blog.setSubtitle(name);

                        //Путь к аватару юзера
                        String avatar = blog.getUrl();
                        // Values "null", "" and " " mean no avatar and leave an empty url; any
                        // other file name becomes a path under uploads/user_<userId>/avatar/ on
                        // the service host.
                        if (!avatar.equals("null") && !avatar.isEmpty() && !avatar.equals(" ")) {
                            blog.setUrl("https://www.writers-hub.example/uploads/user_" + blog.getUserId() + "/avatar/" + avatar);
                        } else {
                            blog.setUrl("");
                        }

                        //Названия жанров
                        String[] genres = blog.getGenresRaw().split(";");
                        // Element 0 of the split is skipped: ";3;7" splits into "", "3", "7", and
                        // the names for 3 and 7 are joined with ", ". With nothing after index 0,
                        // setGenreNames is never called.
                        for (int j = 1; j < genres.length; j++) {
                            if (j == 1) {
                                blog.setGenreNames(getResources().getString(GenreResolver.getInstance().getNameResId(genres[j])));
                            } else {
                                blog.setGenreNames(blog.getGenreNames() + ", " + getResources().getString(GenreResolver.getInstance().getNameResId(genres[j])));
                            }
                        }

                        //Обрезаем длинный текст до 360 символов
                        if (blog.getText().length() > 360) {
                            // A 400-character text gets its first 360 characters plus "..." as
                            // excerpt and the flag false; a text of 360 or fewer characters gets
                            // no excerpt and the flag true.
                            blog.setExcerpt(blog.getText().substring(0, 360) + "...");
                            blog.setTruncated(false);
                        } else {
                            blog.setTruncated(true);
                        }

                        // This runs on the UI thread when results arrive, so it reads
                        // hideAgeRestricted as initViews left it; the owner match compares user_id
                        // with the stored "id" string exactly.
                        if (blog.getAgeStatus().equals("0") || !hideAgeRestricted || blog.getUserId().equals(getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""))) {
                            blogs.add(blog);
                        }

                    }

                    // The adapter is built once, over the blogs list; later searches refill that
                    // list and only notify.
                    if (adapter == null) {
                        adapter = new BlogsAdapter(blogs, new BlogsAdapter.BlogClickListener() {

                            @Override
                            public void onBlogClick(BookDetail blog, int position) {
                                // Tapping a post opens BlogView with its id and author id, the
                                // same extras as the Blog action.
                                startActivity(new Intent(getApplicationContext(), BlogView.class)
                                        .putExtra("blogId", blog.getId())
                                        .putExtra("blogUserId", blog.getUserId()));
                            }

                            @Override
                            public void onBlogAction(BookDetail blog, int position, BlogsAdapter.BlogAction action) {
                                switch (action) {
                                    case Comments:
                                        // The comments screen gets only the post id.
                                        startActivity(new Intent(getApplicationContext(), BlogShowAllComments.class).putExtra("blogId", blog.getId()));
                                        break;

                                    case Blog:
                                        startActivity(new Intent(getApplicationContext(), BlogView.class)
                                                .putExtra("blogId", blog.getId())
                                                .putExtra("blogUserId", blog.getUserId()));
                                        break;

                                    case Profile:
                                        // The profile screen gets the author's user id.
                                        startActivity(new Intent(getApplicationContext(), ProfileViewV2.class).putExtra("userId", blog.getUserId()));
                                        break;

                                    default:
                                        break;

                                }
                            }

                        });
                        resultsView.setAdapter(adapter);
                    } else adapter.notifyDataSetChanged();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed reply keeps the entries parsed before the error, refreshes the
                    // list and shows the connection error.
                    if (adapter != null) adapter.notifyDataSetChanged();
                    showMessage(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                }
            }
        }
    }
}
