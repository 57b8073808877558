/*
 * Live poem search screen: every edit of the search field cancels the previous PoemSearchTask and
 * starts a new one. The task posts the current word, plus the logged-in user's id when settings
 * mark a login, as a multipart form to the poem search endpoint on a background thread. Its string
 * result is handled in onPostExecute on the UI thread. There the shared poems list is rebuilt and
 * shown through a PoemsAdapter created on first use. Tapping a result opens PoemView with the poem
 * and author ids.
 */
package com.bravilia.android.search;

import android.annotation.SuppressLint;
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
import com.bravilia.android.objects.BookSummary2;
import com.bravilia.android.poem.PoemView;
import com.bravilia.android.support.CacheCleaner;
import com.bravilia.android.support.ConnectivityChecker;
import com.bravilia.android.support.FontManager;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageLoaderSetup;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.BookAdapter;
import unnamed.GenreResolver2;
import unnamed.PoemsAdapter;

public class PoemSearch extends AppCompatActivity
{
    EditText searchInput;
    RecyclerView resultsList;

    /**
     * Holds the current results. It is cleared and refilled on each delivered response, and is the
     * list handed to poemAdapter when that adapter is first created.
     */
    ArrayList<BookSummary2> poems = new ArrayList<>();
    /**
     * Assigned from ConnectivityChecker at the end of initViews and read only in onPostExecute.
     * onPostExecute runs after initViews has returned, so the first search, started by the intent
     * extra, already sees the value.
     */
    boolean hideAgeRestricted = false;
    BookAdapter adapter;
    PoemsAdapter poemAdapter;
    ImageButton clearButton;

    /**
     * The most recent task. startSearch and onDestroy cancel it, so only the newest request can
     * reach onPostExecute.
     */
    PoemSearchTask searchTask;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_book);

        ImageLoaderSetup.initImageLoader(getApplicationContext());

        initViews();
    }

    private void initViews()
    {
        resultsList = findViewById(R.id.searchBooksRv);
        resultsList.setLayoutManager(new LinearLayoutManager(this));
        // Returning false leaves the touch unconsumed, so the list still scrolls and handles row
        // clicks. Hiding the keyboard is only a side effect.
        resultsList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                PoemSearch.this.hideKeyboard();
                return false;
            }
        });

        clearButton = findViewById(R.id.bookSearchBtnClear);

        searchInput = findViewById(R.id.bookSearchEt);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs for every change, including the change to an empty field, so clearing the
                // text also sends a request with an empty word. Clear-button and list visibility
                // are updated only after the task has started.
                PoemSearch.this.startSearch();

                if (charSequence.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                    resultsList.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

        });

        Bundle args = getIntent().getExtras();
        if (args != null) {
            // setText fires onTextChanged, so a "search" extra starts a search right away.
            // setSelection then puts the cursor after the text.
            searchInput.setText(args.getString("search"));
            searchInput.setSelection(searchInput.length());
        }


        hideAgeRestricted = ConnectivityChecker.getInstance().mustHideAgeRestricted(new WeakReference<Context>(getApplicationContext()));
    }

    private void startSearch() {
        // cancel(false) does not interrupt a request already in flight. A cancelled AsyncTask gets
        // onCancelled instead of onPostExecute, so a stale response never replaces newer results.
        if (searchTask != null) searchTask.cancel(false);

        searchTask = new PoemSearchTask();
        searchTask.execute();
    }


    /**
     * color is a color resource id resolved through getResources(). The snackbar background is
     * fixed and only the text color varies per call.
     */
    public void showMessage(String message, int color) {
        Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.password_recovery_snack_bar_background));
        tv.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        tv.setTextColor(getResources().getColor(color));

        snackbar.show();
    }


    public void hideKeyboard() {
        // hideSoftInputFromWindow needs the focused view's window token, so the call is skipped
        // when there is no focused view or no token.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @SuppressLint("NonConstantResourceId")
    public void onClickBookSearch(View view)
    {
        // Click handler for the back and clear buttons, chosen by view id. Clearing sets empty
        // text, which also fires onTextChanged and starts a new search, and then hides the list.
        switch (view.getId()) {
            case R.id.bookSearchBtnBack:
                onBackPressed();
                break;
            case R.id.bookSearchBtnClear:
                searchInput.setText("");
                resultsList.setVisibility(View.GONE);
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the image loader setup from onCreate each time the activity returns to the
        // foreground.
        ImageLoaderSetup.initImageLoader(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps the pending task's onPostExecute from running against the
        // destroyed activity's views.
        if (searchTask != null) searchTask.cancel(false);

        CacheCleaner.clean();
    }

    /**
     * Each instance performs one request for the word captured at creation. As an inner class it
     * reads the activity's fields and views directly.
     */
    private class PoemSearchTask extends AsyncTask<Void, Void, String>
    {
        // Read on the UI thread when startSearch creates the task.
        private final String word = searchInput.getText().toString();

        @Override
        protected String doInBackground(Void... voids) {
            // The form carries the word and, only when settings mark the user as logged in, the
            // stored user id, which is an empty string if none is saved.
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("word", word);
            boolean isLoggedIn = getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false);
            if (isLoggedIn) builder.addFormDataPart("login_user_id", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));

            RequestBody body = builder.build();
            // The later post(body) replaces the empty body given to method, so the multipart form
            // is what gets sent.
            Request req = (new Request.Builder()).url("https://www.bookshelf.example/api/search_poems.php")
                    .method("POST", RequestBody.create((MediaType)null, new byte[0])).post(body)
                    .build();

            try {
                // execute blocks until the response arrives; this runs on the AsyncTask background
                // thread.
                Response responses = HttpClientHolder.getClient().newCall(req).execute();

                // Only status 200 yields text. Any other code, an IOException, or a 200 without a
                // body returns an empty string, which onPostExecute reports as a connection error.
                if (responses.code() == 200) {
                    String str = "";
                    if (responses.body() != null) {
                        str = responses.body().string();
                        responses.body().close();
                    }
                    return str;
                } else {
                    Log.e("resp", " \ncode " + responses.code());
                    if (responses.body() != null) responses.body().close();
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            if (s.isEmpty()) {
                showMessage(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
            } else {
                if (adapter != null) adapter.notifyItemRangeRemoved(0, poems.size());
                poems.clear();
                // The literal text "null" is the no-results case: the list was just emptied and is
                // hidden without parsing.
                if (s.equals("null")) {
                    resultsList.setVisibility(View.GONE);
                } else {
                    // The field may have been emptied while the request ran, so the list is shown
                    // only if text remains.
                    if (searchInput.getText().length() > 0) {
                        resultsList.setVisibility(View.VISIBLE);
                    } else {
                        resultsList.setVisibility(View.GONE);
                    }
                    Log.e("поемы поиск", s);
                    try {
                        // Every key read below must be present in each element. A missing key
                        // throws JSONException, which jumps to the catch and leaves the entries
                        // parsed so far in poems.
                        JSONArray array = new JSONArray(s);
                        for (int i = 0; i < array.length(); i++) {
                            BookSummary2 book = new BookSummary2();
                            book.setId(array.getJSONObject(i).getString("id"));
                            book.setUserId(array.getJSONObject(i).getString("user_id"));
                            book.setViews(array.getJSONObject(i).getString("views"));
                            book.setTitle(array.getJSONObject(i).getString("title"));
                            book.setText(array.getJSONObject(i).getString("text"));
                            book.setStatus(array.getJSONObject(i).getString("status"));
                            book.setCoverUrl(array.getJSONObject(i).getString("cover"));
                            // The genres string is stored in the cover-thumb slot and split
                            // further down.
                            book.setCoverThumb(array.getJSONObject(i).getString("genres"));
                            book.setAgeStatus(array.getJSONObject(i).getString("age_status"));
                            book.setSortOrder(array.getJSONObject(i).getString("updated_at"));
                            book.setUpdatedAt(array.getJSONObject(i).getString("date_publish"));
                            book.setUserAvatar(array.getJSONObject(i).getString("avatar"));
                            book.setUserFirstName(array.getJSONObject(i).getString("username"));
                            book.setLang(array.getJSONObject(i).getString("lang"));
                            book.setCopyright(array.getJSONObject(i).getString("copyright"));
                            book.setLikes(array.getJSONObject(i).getString("likes"));
                            book.setCommentsCount(array.getJSONObject(i).getString("comments"));
                            book.setLiked(array.getJSONObject(i).getString("do_user_like_it"));
                            book.setBookmarked(array.getJSONObject(i).getString("is_add_as_bookmark"));

                            // Joins first and last name with a space, skipping parts equal to
                            // "null". For example, "Ann " and "Lee" give "Ann Lee", while "" and
                            // "null" give " ". That result, or an empty one, falls back to the
                            // username.
                            String name = "";
                            if (!array.getJSONObject(i).getString("first_name").equals("null")) name = name + array.getJSONObject(i).getString("first_name").trim() + " ";
                            if (!array.getJSONObject(i).getString("last_name").equals("null")) name = name + array.getJSONObject(i).getString("last_name").trim();
                            if (name.equals(" ") || name.isEmpty()) name = array.getJSONObject(i).getString("username");

                            book.setUserLastName(name);


                            String cover = book.getCoverUrl();
                            // Cover values "null", empty or a single space become an empty string.
                            // Anything else becomes a full URL under
                            // uploads/user_<userId>/covers/; for example, user 7 with "a.jpg" ends
                            // in uploads/user_7/covers/a.jpg.
                            if (cover.equals("null") || cover.isEmpty() || cover.equals(" ")) {
                                book.setCoverUrl("");
                            } else {
                                book.setCoverUrl("https://www.bookshelf.example/uploads/user_" + book.getUserId() + "/covers/" + cover);
                            }
                            String avatar = book.getUserAvatar();
                            // The avatar follows the same rule, under the user's avatar folder.
                            if (avatar.equals("null") || avatar.isEmpty() || avatar.equals(" ")) {
                                book.setUserAvatar("");
                            } else {
                                book.setUserAvatar("https://www.bookshelf.example/uploads/user_" + book.getUserId() + "/avatar/" + avatar);
                            }
                            // Index 0 of the split is skipped. Each later part is mapped to a
                            // string resource by GenreResolver2 and joined with ", ". For example,
                            // "p;q;r" gives the names for "q" and "r". With no second part, genre
                            // names are never set.
                            String[] array2 = book.getCoverThumb().split(";");

                            for (int j = 1; j < array2.length; j++) {
                                if (j == 1) {
                                    book.setGenreNames(getResources().getString(GenreResolver2.resolve(array2[j])));
                                } else {
                                    book.setGenreNames(book.getGenreNames() + ", " + getResources().getString(GenreResolver2.resolve(array2[j])));
                                }
                            }
                            // With the flag set, poems with a non-zero age status are listed only for their own author
                            if (!book.getAgeStatus().equals("0") && hideAgeRestricted) {
                                // The author check compares against the id saved in settings,
                                // which defaults to an empty string.
                                if (book.getUserId().equals(getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""))) {
                                    poems.add(book);
                                }
                            } else {
                                poems.add(book);
                            }
                        }
                        // The adapter is built once with the poems list. Later responses refill
                        // that same list and only call notifyDataSetChanged.
                        if (poemAdapter == null) {
                            poemAdapter = new PoemsAdapter(poems, new PoemsAdapter.PoemClickListener() {
                                @Override
                                public void onPoemClick(BookSummary2 book, int pos) {
                                    // PoemView receives the poem id and its author's user id as
                                    // extras.
                                    startActivity(new Intent(PoemSearch.this.getApplicationContext(), PoemView.class)
                                            .putExtra("poemId", book.getId())
                                            .putExtra("poemUserId", book.getUserId()));
                                }
                            });
                            resultsList.setAdapter(poemAdapter);
                        } else {
                            poemAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Entries parsed before the failure are still shown, and the same
                        // connection error as a failed request is displayed.
                        if (poemAdapter != null) poemAdapter.notifyDataSetChanged();
                        showMessage(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                    }
                }
            }
        }
    }
}
