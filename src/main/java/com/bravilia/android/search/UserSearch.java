/*
 * Live author search screen: each text change cancels the previous UserSearchTask and starts a new
 * one. The task posts the word, plus the logged-in user's id when set, to the author search
 * endpoint off the UI thread. onPostExecute parses the JSON array into UserAccount entries in the
 * shared users list. It shows them through a LikeListAdapter created on the first result.
 */
package com.bravilia.android.search;

import android.annotation.SuppressLint;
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
import com.bravilia.android.objects.UserAccount;
import com.bravilia.android.support.CacheCleaner;
import com.bravilia.android.support.FontManager;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageLoaderSetup;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.LikeListAdapter;

public class UserSearch extends AppCompatActivity
{
    EditText searchInput;
    RecyclerView resultsList;

    ArrayList<UserAccount> users = new ArrayList<>();
    LikeListAdapter adapter;
    /**
     * Base address read from resources in initViews, before any search can start. onPostExecute
     * prefixes it to avatar paths.
     */
    String serverName;
    ImageButton clearButton;

    /**
     * The latest task. Cancelling it in startSearch or onDestroy means its onPostExecute is
     * skipped, because AsyncTask calls onCancelled instead.
     */
    UserSearchTask currentTask;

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
        serverName = getResources().getString(R.string.server_name);

        resultsList = findViewById(R.id.searchBooksRv);
        resultsList.setLayoutManager(new LinearLayoutManager(this));
        // Returning false leaves the touch to the list, so scrolling and row clicks still work
        // while the keyboard is hidden.
        resultsList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                UserSearch.this.hideKeyboard();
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
                // Started for every change, including an emptied field, before the clear button
                // and list visibility are updated.
                startSearch();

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

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // setText fires onTextChanged, so a "search" extra starts a search at once. The cursor
            // is then moved to the end.
            searchInput.setText(extras.getString("search"));
            searchInput.setSelection(searchInput.length());
        }
    }

    private void startSearch() {
        if (currentTask != null) currentTask.cancel(false);

        currentTask = new UserSearchTask();
        currentTask.execute();
    }


    /**
     * color is a color resource id. Only the text color varies; the background and typeface are
     * fixed.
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
        // The keyboard is hidden through the focused view's window token, so nothing happens
        // without a focused view or token.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @SuppressLint("NonConstantResourceId")
    public void onClickBookSearch(View view)
    {
        // Clearing sets empty text, which fires onTextChanged and starts another search, and then
        // hides the list.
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
        // Repeats the image loader setup from onCreate each time the activity resumes.
        ImageLoaderSetup.initImageLoader(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentTask != null) currentTask.cancel(false);

        CacheCleaner.clean();
    }

    /**
     * One request per instance. The word is fixed when startSearch creates it on the UI thread.
     */
    private class UserSearchTask extends AsyncTask<Void, Void, String>
    {
        // Read on the UI thread when the task is created.
        private final String word = searchInput.getText().toString();

        @Override
        protected String doInBackground(Void... voids) {
            // Sends the word, and the saved user id only when settings mark a login (empty string
            // if no id is stored).
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("word", word);
            boolean isLoggedIn = getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false);
            if (isLoggedIn) builder.addFormDataPart("login_user_id", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));

            RequestBody body = builder.build();
            // post(body) replaces the empty body passed to method, so the multipart form is sent.
            Request req = (new Request.Builder()).url("https://www.bookshelf.example/api/search_authors.php")
                    .method("POST", RequestBody.create((MediaType)null, new byte[0])).post(body)
                    .build();

            try {
                Response responses = HttpClientHolder.getClient().newCall(req).execute();

                // Only status 200 returns the body text. Other codes, a missing body or an
                // IOException give an empty string, which onPostExecute treats as a connection
                // error.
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
            // An empty result means the request failed. The previous results stay as they are and
            // an error snackbar appears.
            if (s.isEmpty()) {
                showMessage(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
            } else {
                if (adapter != null) adapter.notifyItemRangeRemoved(0, users.size());
                users.clear();
                Log.e("юзер поиск", s);
                // The literal text "null" means no matches: users is already empty and the list is
                // hidden.
                if (s.equals("null")) {
                    resultsList.setVisibility(View.GONE);
                } else {
                    // The field may have been cleared while the request ran, so the list is shown
                    // only if text remains.
                    if (searchInput.getText().length() > 0) {
                        resultsList.setVisibility(View.VISIBLE);
                    } else {
                        resultsList.setVisibility(View.GONE);
                    }
                    try {
                        // Each element must hold every key read below. A missing key throws
                        // JSONException and ends the loop.
                        JSONArray array = new JSONArray(s);
                        for (int i = 0; i < array.length(); i++) {
                            UserAccount user = new UserAccount();
                            user.setId(array.getJSONObject(i).getString("id"));
                            user.setUsername(array.getJSONObject(i).getString("username"));
                            // Name starts empty and is built from first and last name, skipping
                            // values equal to "null". For example, " Ann" and "null" give "Ann ".
                            // An empty or single-space result falls back to the username.
                            user.setName("");

                            user.setFollowers(array.getJSONObject(i).getString("followers"));
                            user.setDoUserFollow(array.getJSONObject(i).getString("do_user_follow"));
                            if (!array.getJSONObject(i).getString("first_name").equals("null")) user.setName(array.getJSONObject(i).getString("first_name").trim() + " ");
                            if (!array.getJSONObject(i).getString("last_name").equals("null")) user.setName(user.getName() + array.getJSONObject(i).getString("last_name").trim());
                            if (user.getName().equals(" ") || user.getName().isEmpty()) user.setName(user.getUsername());

                            if (!array.getJSONObject(i).getString("avatar").isEmpty()) {
                                user.setAvatar(serverName + "uploads/user_" + user.getId() + "/avatar/" +
                                        array.getJSONObject(i).getString("avatar"));
                            }

                            users.add(user);
                        }
                        // Created once with the users list. Later responses refill that same list
                        // and only notify the adapter.
                        if (adapter == null) {
                            adapter = new LikeListAdapter(users);
                            resultsList.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        // A parse failure is only logged and no message is shown. users keeps the
                        // entries read before the bad element.
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
