/*
 * Shows a paged list of user accounts for the user id passed in the launching intent, loading each
 * page from a remote endpoint. initViews sets up the toolbar and RecyclerView, starts the first
 * fetch, and adds a scroll listener that asks for the next page once the last row is on screen.
 * Each FollowFetchTask posts how many users are already held as the offset. On the main thread it
 * parses the JSON array into UserAccount objects, appends them to the shared users list and tells
 * the adapter which range was inserted. The loadingMore flag stops the listener from starting
 * another fetch until the current one is handled, and onDestroy cancels any fetch still running.
 */
package com.bravilia.android.profile.follow;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.bravilia.android.R;
import com.bravilia.android.objects.UserAccount;
import com.bravilia.android.support.BaseActivity;
import com.bravilia.android.support.CacheCleaner;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.FontManager;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.ProfileFollowBinding;
import unnamed.LikeListAdapter;
import unnamed.ProfileViewModel;

public class Follow extends BaseActivity{

    TextView  titleView;
    /**
     * Every user loaded so far, in display order. Its size is the offset sent as "from" in the
     * next request, and the adapter is built over this list once and afterwards only notified of
     * inserted ranges.
     */
    ArrayList<UserAccount> users;
    RecyclerView         listView;
    LinearLayoutManager  layoutManager;
    /**
     * Size of users just before the current page is appended. It marks where the inserted range
     * starts and where the list is cut back to when parsing fails.
     */
    int                  previousUserCount;
    LikeListAdapter adapter;
    /**
     * Set by the scroll listener before it starts a fetch and cleared on every path of
     * onPostExecute. While it is true, further scrolling starts no request.
     */
    boolean              loadingMore;
    String               userId;
    ProgressBar          progressBar;
    /**
     * The most recent fetch, kept so a new load or onDestroy can cancel it. A cancelled AsyncTask
     * calls onCancelled instead of onPostExecute, so its result never reaches the list.
     */
    FollowFetchTask followFetchTask;
    Toolbar           toolbar;


    /**
     * A failed call, a non-200 reply, an empty body and unparsable JSON all end up showing this
     * same message.
     */
    private void showConnectionError() {
        String connectionErrorText = getResources().getString(R.string.registrationCheckConnect);
        showSnackbar(connectionErrorText, R.color.registration_tv_status_error);
    }


    /**
     * Must run after the content view is set in onCreate, because every lookup here reads that
     * layout. It starts the first page before the scroll listener is attached.
     */
    private void initViews() {

        toolbar = findViewById(R.id.followToolBar);
        // Blanks the toolbar's built-in title; the separate TextView looked up next is styled with
        // the regular typeface.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        titleView   = findViewById(R.id.followToolBarTitle);
        titleView.setTypeface(FontManager.getRegularTypeface(getApplicationContext()));

        layoutManager    =  new LinearLayoutManager(this);

        listView         =  findViewById(R.id.followList);

        listView.setLayoutManager(layoutManager);

        progressBar      = findViewById( R.id.followProgressBar);

        users            =  new ArrayList<>();
        loadingMore      = false;

        if(getIntent().getExtras() != null ) userId = getIntent().getStringExtra("user_id");

        loadFollows();


        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount   = layoutManager.getItemCount();
                int pastVisibleItem  = layoutManager.findFirstVisibleItemPosition();

                // Triggers once the last row is visible: with 8 rows shown starting at position 32
                // of 40, 8 + 32 = 40 >= 40 starts a fetch. loadingMore is set first so the scroll
                // events that follow during the request are ignored.
                if(!loadingMore && ((visibleItemCount + pastVisibleItem) >= totalItemCount)) {
                    loadingMore = true;

                    loadFollows();

                }
            }
        });
    }


    /**
     * cancel(false) lets the previous task's network call finish but keeps its result from being
     * applied, so only the newest task appends rows.
     */
    private void loadFollows() {
        progressBar.setVisibility(View.VISIBLE);
        if(followFetchTask != null) followFetchTask.cancel(false);
        followFetchTask = new FollowFetchTask();
        followFetchTask.execute();
    }


    /**
     * color is a color resource id resolved here, not an ARGB value; the background is always the
     * same fixed color.
     */
    public void showSnackbar(String massage, int color){
        final Snackbar snackbar = Snackbar
                .make(getWindow().getDecorView().findViewById(android.R.id.content),
                        massage, Snackbar.LENGTH_LONG);

        View sbView = snackbar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
                R.color.password_recovery_snack_bar_background));
        TextView tv = sbView.findViewById(R.id.snackbar_text);
        tv.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        tv.setTextColor(getResources().getColor(color));

        snackbar.show();
    }


    public void onClickFollow(View v){

        // Only the back button id is handled; clicks from any other view do nothing.
        switch (v.getId()){
            case R.id.followBtnBack:{

                onBackPressed();

            } break;
        }
    }


     /**
      * A non-static inner task, so both phases use the activity's fields directly: users and
      * userId in the background, the views and adapter on the main thread.
      */
     @SuppressLint("StaticFieldLeak")
    private class FollowFetchTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            // Offset paging: with 40 users already listed, from=40 asks the server for the rows
            // after them.
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("from",    String.valueOf(users.size()))
                    .addFormDataPart("user_id", userId);

            SharedPreferences myPrefs = getSharedPreferences("settings", MODE_PRIVATE);

            boolean IsLogin = myPrefs.getBoolean("is_login", false);

            // A logged-in viewer also sends their own stored id, which defaults to an empty string
            // if none was saved.
            if(IsLogin){
                builder.addFormDataPart("login_user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));
            }

            // The later post() call replaces the empty body given to method(), so the multipart
            // form is what gets sent.
            Request request = new Request.Builder()
                    .url("https://www.readers-hub.example/api/get_follow.php")
                    .method("POST", RequestBody.create(null, new byte[0])).post(builder.build())
                    .build();

            OkHttpClient client = HttpClientHolder.getClient();

            try {

                Response resp = client.newCall(request).execute();

                // Any status other than 200 becomes an empty string, the same signal as a network
                // error or a missing body.
                if(resp.code() != 200){

                    Log.e("resp", " \ncode " + resp.code() );

                    if(resp.body() != null)        resp.body().close();

                    return "";

                } else {

                    String result = "";

                    if(resp.body() != null) {

                        result = resp.body().string();

                        resp.body().close();
                    }
                    return result;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {

            // Empty means failure here: the progress bar stays visible, and loadingMore is cleared
            // so the next scroll can retry.
            if(result.isEmpty()){

                showConnectionError();

                loadingMore = false;

                return;
            }

            progressBar.setVisibility(View.GONE);

            Log.e("список фолов", result);

            previousUserCount         = users.size();

            try {
                JSONArray jsonArray       = new JSONArray(result);

                // Each element must hold id, username, followers, do_user_follow, first_name,
                // last_name and avatar. A missing key throws JSONException and jumps to the catch.
                for(int i = 0; i < jsonArray.length(); i++){

                    UserAccount user        = new UserAccount();

                    String id               = jsonArray.getJSONObject(i).getString("id");

                    user.setId(id);

                    String userName         = jsonArray.getJSONObject(i).getString("username");

                    user.setUsername(userName);

                    user.setName("");

                    String followers        = jsonArray.getJSONObject(i).getString("followers");

                    user.setFollowers(followers);

                    user.setDoUserFollow(jsonArray.getJSONObject(i).getString("do_user_follow"));


                    // For a JSON null, getString returns the text "null", which is why that text
                    // is compared below.
                    String firstName        = jsonArray.getJSONObject(i).getString("first_name");

                    if(!firstName.equals("null")){

                        firstName = firstName.trim();

                        user.setName(firstName + " ");
                    }

                    String lastName         = jsonArray.getJSONObject(i).getString("last_name");

                    if(!lastName.equals("null")){

                        lastName = lastName.trim();

                        user.setName(user.getName() + lastName);
                    }

                    // First "Ann" and last "Lee" give "Ann Lee". A null first name with "Lee"
                    // gives "Lee". "Ann" with a null last name keeps the trailing space: "Ann ".
                    // Two blank names give " " and two nulls give "", and both of those fall back
                    // to the username.
                    if(user.getName().equals(" ") || user.getName().isEmpty()){

                        user.setName(user.getUsername());

                    }

                    String userAvatar       = jsonArray.getJSONObject(i).getString("avatar");

                    // The avatar value is only a file name, joined with the user id into a full
                    // URL: id 7 and "a.jpg" give .../uploads/user_7/avatar/a.jpg. An empty value
                    // leaves the avatar unset.
                    if (!userAvatar.isEmpty()){

                        userAvatar ="https://www.readers-hub.example/uploads/user_" +
                                user.getId() + "/avatar/" +
                                jsonArray.getJSONObject(i).getString("avatar");

                        user.setAvatar(userAvatar);
                    }

                    users.add(user);

                }


                // The first successful page creates the adapter and later pages reuse it. Going
                // from 20 to 35 users notifies 15 items inserted at position 20.
                if(adapter == null) {

                    adapter = new LikeListAdapter(users);

                    listView.setAdapter(adapter);

                } else {

                    adapter.notifyItemRangeInserted(previousUserCount, users.size() - previousUserCount);
                }

                // On a JSON error this line is skipped; the catch below resets loadingMore so
                // scrolling can request the page again.
                loadingMore = false;

            } catch (JSONException e) {
                e.printStackTrace();
                // Drops rows appended before the failing element. The adapter was not yet told
                // about them, so list and adapter agree again and the next fetch repeats the same
                // offset.
                users.subList(previousUserCount, users.size()).clear();
                showConnectionError();
                loadingMore = false;
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The view model is bound to the inflated layout before initViews looks up its views.
        ProfileFollowBinding binding = DataBindingUtil.setContentView(this, R.layout.profile_follow);

        ProfileViewModel model = ViewModelProviders.of(this).get(ProfileViewModel.class);

        binding.setViewModel(model);

        ImageLoaderSetup.initImageLoader(getApplicationContext());

        initViews();

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        // Keeps a late result from touching views and an adapter that belong to a destroyed
        // activity.
        if(followFetchTask != null) followFetchTask.cancel(false);

        CacheCleaner.clean();
    }

}
