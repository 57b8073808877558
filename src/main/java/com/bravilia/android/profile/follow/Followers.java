/*
 * Lists, page by page, the accounts returned by a remote followers endpoint for the user id given
 * in the launching intent. initViews prepares the toolbar and RecyclerView, starts the first load
 * and attaches a scroll listener that loads again once the final row appears. Each
 * FollowersFetchTask sends the current list size as a "from" offset in a multipart POST, then on
 * the main thread parses the JSON array into UserAccount objects. It appends them to users and
 * either creates the adapter or reports the inserted range. loadingMore blocks scroll-triggered
 * loads while one is being handled, and onDestroy cancels an unfinished task.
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

import unnamed.ProfileFollowersBinding;
import unnamed.LikeListAdapter;
import unnamed.ProfileViewModel;

public class Followers extends BaseActivity {

    Toolbar toolbar;
    TextView titleView;
    /**
     * Shared by the fetch task and the adapter; its size is the next request's offset. After the
     * first page the adapter only hears about inserted ranges.
     */
    ArrayList<UserAccount> users;
    RecyclerView listView;
    LinearLayoutManager layoutManager;
    /**
     * Start position of the page being appended, used for the adapter's inserted range.
     */
    int previousUserCount;
    LikeListAdapter adapter;
    /**
     * True between a scroll-triggered load and the end of onPostExecute, on success and failure
     * alike, so fast scrolling cannot queue duplicate requests.
     */
    boolean loadingMore;
    String userId;
    ProgressBar progressBar;
    /**
     * The last task started; cancelling it stops onPostExecute from running, because AsyncTask
     * calls onCancelled instead.
     */
    Followers.FollowersFetchTask followersFetchTask;

    /**
     * Every failure path of the fetch, network, status, empty body or bad JSON, lands on this one
     * message.
     */
    private void showConnectionError() {
        String connectionErrorText = getResources().getString(R.string.registrationCheckConnect);
        showSnackbar(connectionErrorText, R.color.registration_tv_status_error);
    }


    /**
     * Looks up views from the layout set in onCreate, so it must run after setContentView. The
     * first load is started before the scroll listener is added.
     */
    private void initViews() {

        toolbar = findViewById(R.id.followersToolBar);
        // The toolbar's own title is cleared; the TextView looked up below carries the typeface
        // instead.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        titleView = findViewById(R.id.followersToolBarTitle);
        titleView.setTypeface(FontManager.getRegularTypeface(getApplicationContext()));

        layoutManager = new LinearLayoutManager(this);

        listView = findViewById(R.id.followersBookList);

        listView.setLayoutManager(layoutManager);

        progressBar = findViewById(R.id.followersProgressBar);

        users = new ArrayList<>();
        loadingMore = false;

        if (getIntent().getExtras() != null) userId = getIntent().getStringExtra("user_id");

        loadFollowers();


        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItem = layoutManager.findFirstVisibleItemPosition();

                // Example: 10 children visible from position 50 with 60 items total gives 10 + 50
                // >= 60, so the next page is requested. Setting loadingMore first ignores the
                // scroll events that follow.
                if (!loadingMore && ((visibleItemCount + pastVisibleItem) >= totalItemCount)) {
                    loadingMore = true;

                    loadFollowers();

                }
            }
        });
    }


    private void loadFollowers() {

        progressBar.setVisibility(View.VISIBLE);

        // A previous task cancelled with cancel(false) still completes its request, but its result
        // is discarded, so two pages never append at once.
        if (followersFetchTask != null) followersFetchTask.cancel(false);

        followersFetchTask = new Followers.FollowersFetchTask();

        followersFetchTask.execute();

    }


    /**
     * color is a resource id looked up here; only the text color varies, while the background
     * color is fixed.
     */
    public void showSnackbar(String massage, int color) {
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


    public void onClickFollowers(View v) {

        // Any view other than the back button falls through without effect.
        switch (v.getId()) {
            case R.id.followersBtnBack: {

                onBackPressed();

            }
            break;
        }
    }


    /**
     * Being an inner class lets the task read users and userId while building the request and
     * update the views afterwards.
     */
    @SuppressLint("StaticFieldLeak")
    private class FollowersFetchTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            // With 25 followers already shown, from=25 requests the rows that follow them.
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("from", String.valueOf(users.size()))
                    .addFormDataPart("user_id", userId);

            SharedPreferences myPrefs = getSharedPreferences("settings", MODE_PRIVATE);

            boolean IsLogin = myPrefs.getBoolean("is_login", false);

            // When the viewer is logged in, their saved id is added; a missing id is sent as an
            // empty string.
            if (IsLogin) {
                builder.addFormDataPart("login_user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));
            }

            // post() overrides the empty body set by method(), so the multipart form is the body
            // that is sent.
            Request request = new Request.Builder()
                    .url("https://www.readers-hub.example/api/get_followers.php")
                    .method("POST", RequestBody.create(null, new byte[0])).post(builder.build())
                    .build();

            OkHttpClient client = HttpClientHolder.getClient();

            try {

                Response resp = client.newCall(request).execute();

                // Non-200 replies become an empty string, as do network errors and missing bodies,
                // and onPostExecute treats all of these as one failure.
                if (resp.code() != 200) {

                    Log.e("resp", " \ncode " + resp.code());

                    if (resp.body() != null) resp.body().close();

                    return "";

                } else {

                    String result = "";

                    if (resp.body() != null) {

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

            // On this path the progress bar is left showing, and loadingMore is cleared so
            // scrolling can trigger another attempt.
            if (result.isEmpty()) {

                showConnectionError();

                loadingMore = false;

                return;
            }

            progressBar.setVisibility(View.GONE);

            Log.e("список фоловеров", result);

            try {
                JSONArray jsonArray = new JSONArray(result);

                // Recorded only once the text parses as a JSON array, marking where this page's
                // rows begin.
                previousUserCount = users.size();

                for (int i = 0; i < jsonArray.length(); i++) {

                    UserAccount user = new UserAccount();

                    String id = jsonArray.getJSONObject(i).getString("id");

                    user.setId(id);

                    String userName = jsonArray.getJSONObject(i).getString("username");

                    user.setUsername(userName);

                    user.setName("");

                    String followers = jsonArray.getJSONObject(i).getString("followers");

                    user.setFollowers(followers);

                    user.setDoUserFollow(jsonArray.getJSONObject(i).getString("do_user_follow"));


                    // getString turns a JSON null into the text "null", hence the comparisons that
                    // follow.
                    String firstName = jsonArray.getJSONObject(i).getString("first_name");

                    if (!firstName.equals("null")) {

                        firstName = firstName.trim();

                        user.setName(firstName + " ");
                    }

                    String lastName = jsonArray.getJSONObject(i).getString("last_name");

                    if (!lastName.equals("null")) {

                        lastName = lastName.trim();

                        user.setName(user.getName() + lastName);
                    }

                    // "Bo" and "Ray" become "Bo Ray". A null first name with "Ray" gives "Ray".
                    // "Bo" with a null last name gives "Bo ". An empty pair gives " " and a null
                    // pair gives "", and either falls back to the username.
                    if (user.getName().equals(" ") || user.getName().isEmpty()) {

                        user.setName(user.getUsername());

                    }

                    String userAvatar = jsonArray.getJSONObject(i).getString("avatar");

                    // avatar holds a file name; with id 12 and "p.png" the URL becomes
                    // .../uploads/user_12/avatar/p.png. An empty value leaves the avatar unset.
                    if (!userAvatar.isEmpty()) {

                        userAvatar = "https://www.readers-hub.example/uploads/user_" +
                                user.getId() + "/avatar/" +
                                jsonArray.getJSONObject(i).getString("avatar");

                        user.setAvatar(userAvatar);
                    }

                    users.add(user);

                }


                // The adapter is made on the first good page only. Later pages go from, say, 25 to
                // 40 users and notify 15 items at position 25.
                if (adapter == null) {

                    adapter = new LikeListAdapter(users);

                    listView.setAdapter(adapter);

                } else {

                    adapter.notifyItemRangeInserted(previousUserCount, users.size() - previousUserCount);
                }

                // If parsing throws, loadingMore is cleared in the catch below so scrolling can
                // retry.
                loadingMore = false;

            } catch (JSONException e) {
                // Reached when the text is not a JSON array or any element lacks one of the keys
                // read above.
                e.printStackTrace();

                showConnectionError();

                loadingMore = false;
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Runs before the layout is inflated and before initViews starts the first fetch.
        ImageLoaderSetup.initImageLoader(getApplicationContext());

        // The layout must be set here before initViews, which looks up the toolbar, list and
        // progress bar in it.
        ProfileFollowersBinding binding = DataBindingUtil.setContentView(this, R.layout.profile_followers);

        ProfileViewModel model = ViewModelProviders.of(this).get(ProfileViewModel.class);

        binding.setViewModel(model);

        initViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Prevents a pending result from updating this activity's views after it is destroyed.
        if (followersFetchTask != null) followersFetchTask.cancel(false);

        CacheCleaner.clean();
    }


}
