/*
 * Shows the signed-in account's notifications as a paged, scroll-loaded list that it fetches from
 * the server with multipart form POSTs. initViews reads the notification types switched off in
 * settings and then calls refresh, which clears the shared notifications list and starts a
 * FetchNotificationsTask. That task's onPostExecute appends the parsed items and tells
 * NotificationAdapter which range was added. The adapter picks one of thirteen row layouts from
 * each item's type and wires taps to book, poem, blog, comment and profile screens. The follow
 * button, delete-all and the type filter also run through background tasks that report back on the
 * UI thread.
 */
package com.bravilia.android.profile.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravilia.android.R;
import com.bravilia.android.blog.BlogShowAllComments;
import com.bravilia.android.blog.BlogView;
import com.bravilia.android.book.BookView;
import com.bravilia.android.book.ShowAllComments;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.objects.Book;
import com.bravilia.android.objects.Notification2;
import com.bravilia.android.poem.PoemShowAllComments;
import com.bravilia.android.poem.PoemView;
import com.bravilia.android.profile.ProfileViewV2;
import com.bravilia.android.profile.ban.Banned;
import com.bravilia.android.profile.settings.NotificationSettings;
import com.bravilia.android.support.BadgeCounters;
import com.bravilia.android.support.BaseActivity;
import com.bravilia.android.support.CacheCleaner;
import com.bravilia.android.support.DateFormatter;
import com.bravilia.android.support.FontManager;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageDisplayer;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.RoundedImageFactory;
import com.bravilia.android.support.SessionManager;
import com.bravilia.android.support.SnackbarHelper;
import com.bravilia.android.support.autolink.AutoLinkTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BookGenreResolver;
import unnamed.NotificationBinding;
import unnamed.ProfileViewModel;

/**
 * Activity that owns the notification list. Its background tasks and its adapter share that list
 * and several flags, all of which are touched on the UI thread in the tasks' onPostExecute and in
 * the click handlers.
 */
public class Notification extends BaseActivity{
    Toolbar toolbar;
    String serverName;

    /**
     * Backing list for NotificationAdapter and the paging offset for FetchNotificationsTask, which
     * sends its size as "from". refresh and a successful delete-all clear it; a fetch appends to
     * it.
     */
    ArrayList<Notification2> notifications = new ArrayList<>();
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    /**
     * Scroll-blocking manager that refresh installs while a reload runs. The fetch result puts
     * layoutManager back, so the list only scrolls again once new data has arrived.
     */
    LinearLayoutManager lockedLayoutManager;
    NotificationAdapter adapter;


    /**
     * Stops the scroll listener from starting a second page load while one is pending. It is set
     * just before loadNotifications is called from the listener and cleared when a fetch comes
     * back empty or parses successfully.
     */
    boolean isLoading = false;
    /**
     * Item count just before a page's items are appended, so the adapter can be told the exact
     * inserted range.
     */
    int previousSize;

    ProgressBar progressBar;


    /**
     * The follow button's two looks are resolved once in initViews and reused on every bind and
     * tap instead of being looked up again for each row.
     */
    private Drawable subscribeBackground;
    private Drawable unsubscribeBackground;

    private int subscribeTextColor;
    private int unsubscribeTextColor;
    private String subscribeText;

    private String unfollowText;

    SwipeRefreshLayout swipeRefresh;

    TextView toolbarTitle;

    /**
     * Every type that the settings screen can switch off. collectDisabledTypes reads each one as a
     * preference key.
     */
    ArrayList<String> notificationTypes = new ArrayList<>();
    /**
     * When true, the fetch sends disabledTypes as "off_notifications". A filter chosen by the user
     * clears it, so the filter's own type list replaces the settings-based exclusion.
     */
    boolean hasDisabledTypes = false;
    String disabledTypes = "";

    /**
     * When true, the fetch sends filterTypes as "where_in_notifications" so the server restricts
     * results to those types. Only onActivityResult turns it on.
     */
    boolean filterOn = false;
    String filterTypes = "";

    /**
     * Receives the result of NotificationFilter. The request code is not checked; any returned
     * intent that carries both "name" and "filterOn" applies a filter. A missing intent or missing
     * extras leave the current list as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(data!=null){
            // Both extras must be present. The title shows the filter's name and the list reloads
            // from offset zero with only the chosen types.
            if(data.hasExtra("name") && data.hasExtra("filterOn")){
                toolbarTitle.setText(data.getStringExtra("name"));
                filterTypes = data.getStringExtra("filterOn");
                // Dropping the settings exclusion means the request sends only the filter's type
                // list and not both lists at once.
                hasDisabledTypes = false;
                filterOn = true;
                refresh();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Collects the notification types switched off in the settings into a ';'-separated list
    private void collectDisabledTypes(){
        // The list is appended to and never cleared. collectDisabledTypes is called once from
        // initViews, so each type appears a single time.
        notificationTypes.add("subscribe");
        notificationTypes.add("like");
        notificationTypes.add("new_comment");
        notificationTypes.add("answered_comment");
        notificationTypes.add("book_like_comment");
        notificationTypes.add("new_chapter");
        notificationTypes.add("chapter_clap");
        notificationTypes.add("new_book");
        notificationTypes.add("poem_like");
        notificationTypes.add("poem_new_comment");
        notificationTypes.add("poem_answered_comment");
        notificationTypes.add("poem_new");
        notificationTypes.add("poem_like_comment");
        notificationTypes.add("blog_like");
        notificationTypes.add("blog_new_comment");
        notificationTypes.add("blog_answered_comment");
        notificationTypes.add("blog_new");
        notificationTypes.add("blog_like_comment");

        // A key that is missing from "settings" counts as enabled, because the default passed to
        // getBoolean is true.
        SharedPreferences shp = getSharedPreferences("settings",MODE_PRIVATE);

        for (int i = 0; i < notificationTypes.size(); i++) {
            // Example: if "like" and "poem_new" are both switched off, the loop builds
            // "like;poem_new;" and sets the flag.
            if(!shp.getBoolean(notificationTypes.get(i), true)){
                disabledTypes = disabledTypes + notificationTypes.get(i) + ";";
                hasDisabledTypes = true;
            }
        }

        // Strips the one trailing separator, so "like;poem_new;" becomes "like;poem_new". When
        // nothing is disabled the string stays empty and is never sent.
        if(hasDisabledTypes){
            if(disabledTypes.endsWith(";")){
                disabledTypes = disabledTypes.substring(0,disabledTypes.length()-1);
            }
        }
    }

    /**
     * Handles the toolbar overflow items. Settings opens NotificationSettings. Delete-all asks for
     * confirmation first, but only when at least one notification is loaded.
     */
    public void onClickNotificationMenu(final MenuItem view) {
        switch (view.getItemId()){
            case R.id.notificationMenuSettings:
                startActivity(new Intent(getApplicationContext(),NotificationSettings.class));
                break;
            case R.id.notificationMenuDeleteAll:
                // With nothing loaded there is nothing to delete, so the user gets a snackbar
                // instead of the dialog.
                if(notifications.size()==0){
                    SnackbarHelper.getInstance().showSnackbar(toolbar.getRootView(),R.string.noNotification);
                }
                else{
                    // Only the positive button starts the server call. The negative button has no
                    // listener and just closes the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.notificationDeleteAll)
                            .setPositiveButton(R.string.commentEditDel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    deleteAllNotifications();
                                }

                            }).setNegativeButton(R.string.commentEditNo, null);

                    builder.create().show();
                }
                break;
        }
    }

    /**
     * Click handler for the toolbar title and the dark back button. The title opens the type
     * filter, whose answer comes back through onActivityResult.
     */
    public void onClickNotificationFilter(final View view) {
        switch (view.getId()){
            case R.id.notificationLLToolbarTitle:
                // Launched for a result so that the chosen filter name and types can be applied
                // when the screen returns.
                startActivityForResult(new Intent(getApplicationContext(),NotificationFilter.class),654);
                break;
            case R.id.notificationBtnBackBlack:
                onBackPressed();
                break;
        }
    }

    /**
     * Starts a fresh delete-all request and cancels any earlier one that has not finished.
     */
    private void deleteAllNotifications() {
        // cancel(false) does not interrupt a request that is already running. It does stop
        // AsyncTask from calling the old task's onPostExecute, so a stale reply cannot clear the
        // list.
        if(deleteAllTask!=null){
            deleteAllTask.cancel(false);
        }
        deleteAllTask = new DeleteAllTask();
        deleteAllTask.execute();
    }

    /**
     * Overrides a BaseActivity click hook and only plays shakeAnimation on the tapped view.
     */
    @Override
    public void onClickNotification(View view) {
        shakeAnimation(view);
    }


    /**
     * Looks up and styles the views, preloads the follow-button resources, sets up pull-to-refresh
     * and the two layout managers, and then starts the first load. The order of the last steps
     * matters, because refresh and the fetch depend on fields that are set earlier here.
     */
    private void initViews() {

        serverName = getResources().getString(R.string.server_name);

        toolbarTitle = findViewById(R.id.notificationToolBarTitle);
        toolbarTitle.setTypeface(FontManager.getRegularTypeface(getApplicationContext()));

        TextView textView = findViewById(R.id.notificationText1N);
        textView.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        textView = findViewById(R.id.notificationText2N);
        textView.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));

        recyclerView = findViewById(R.id.notificationRV);
        WeakReference<LinearLayoutManager> myLinearLayoutManagerWeakReference =
                new WeakReference<>(new LinearLayoutManager(Notification.this));
        layoutManager = myLinearLayoutManagerWeakReference.get();

        progressBar = findViewById(R.id.notificationProgressBar);

        toolbar = findViewById(R.id.notificationToolBar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // Drawables, colours and strings for the follow button's "subscribe" and "unfollow"
        // states. Both the binder and the button's click listener use them.
        subscribeBackground =  getResources().getDrawable(R.drawable.users_list_page_btn_subscribe);
        unsubscribeBackground = getResources().getDrawable(R.drawable.users_list_page_btn_un_subscribe);

        subscribeTextColor = getResources().getColor(R.color.home_page_content_text);
        unsubscribeTextColor = getResources().getColor(R.color.white);

        subscribeText = getResources().getString(R.string.homePageContentBlockPopularAuthorsBtnAuthorSubscribe);
        unfollowText = getResources().getString(R.string.homePageContentBlockPopularAuthorsBtnAuthorUnFollow);

        swipeRefresh = findViewById(R.id.notificationSwipeRefresh);
        // Pull-to-refresh reloads from offset zero. The spinner is stopped in the fetch task's
        // onPostExecute on every path.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.drawer_background,R.color.authorization_btn_reg_color,R.color.drawer_background,R.color.authorization_btn_reg_color);

        ImageButton mToggle = findViewById(R.id.notificationBtnBack);
        mToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Used while the list is reloaded so that it cannot be scrolled
        lockedLayoutManager = new LinearLayoutManager(getApplicationContext()){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };

        // collectDisabledTypes has to run before refresh, because the fetch it starts reads
        // hasDisabledTypes and disabledTypes. refresh also needs lockedLayoutManager, which is
        // created just above.
        collectDisabledTypes();
        refresh();

        // Infinite scroll. When the last item comes into view and no load is pending, the next
        // page is requested with the current list size as its offset. RecyclerView also calls
        // onScrolled with dx and dy at 0 after a layout pass, so a first page that fits on the
        // screen can trigger the next request without any scrolling.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
                if (!isLoading) {
                    // Example: 5 rows visible, the first visible at position 15, and 20 items in
                    // total gives 5 + 15 >= 20, so the end has been reached and a load starts.
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        isLoading = true;
                        loadNotifications();
                    }
                }
            }
        });

    }



    /**
     * Shows the progress bar and starts one fetch on the thread pool. A fetch still pending is
     * cancelled first, so only the newest request's result is applied.
     */
    private void loadNotifications() {
        progressBar.setVisibility(View.VISIBLE);
        // After cancel(false) the old task's onPostExecute is not called, so its page is not
        // appended after a refresh has already reset the list.
        if(fetchTask!=null){
            fetchTask.cancel(false);
        }
        fetchTask = new FetchNotificationsTask();
        fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reloads the list from the start. It locks scrolling, tells the adapter that every current
     * row is gone, empties the list, and fetches again with "from" set to 0.
     */
    private void refresh() {
        // The locked manager refuses vertical scrolling, so no scroll can trigger paging while the
        // list is empty. The fetch result puts layoutManager back.
        recyclerView.setLayoutManager(lockedLayoutManager);

        if(adapter!=null){
            // The adapter exists only after the first successful fetch. Before that there is
            // nothing to remove.
            adapter.notifyItemRangeRemoved(0,notifications.size());
        }
        notifications.clear();
        loadNotifications();
    }

    // Cancels the system notifications shown so far; their ids run from -counter to -1
    private void cancelSystemNotifications() {
        // The "counter_notification" setting holds how many system notifications have been posted.
        // A value of 0 or less means there is nothing to cancel.
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        int i = settings.getInt("counter_notification",0);
        // Example: a counter of 3 turns i into -3, and the loop cancels ids -3, -2 and -1 before i
        // reaches 0.
        if(i>0){
            i = -i;
            // Zeroes the in-app notification badge before the system notifications are cancelled.
            BadgeCounters.setNotificationCount(0);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Log.e("notifi",""+(i));
            // getSystemService can return null. The check is inside the loop, so a null manager
            // just makes every iteration do nothing.
            while(i<0){
                if(manager!=null){
                    manager.cancel(i);
                }
                i++;
            }
        }
    }



    /**
     * Shows a long snackbar on the content view with the app's snackbar background and font.
     * color_on_error is a colour resource id that is resolved for the message text.
     */
    public void showMessage(String msg, int color_on_error) {
        Snackbar snackbar = Snackbar
                .make(getWindow().getDecorView().findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);

        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.password_recovery_snack_bar_background));
        textView.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        textView.setTextColor(getResources().getColor(color_on_error));
        snackbar.show();
    }

    /**
     * Binds the layout through data binding with a ProfileViewModel whose icon is the
     * notifications icon. It then prepares the image loader before initViews starts the first
     * fetch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationBinding binding = DataBindingUtil.setContentView(this,R.layout.notification);
        // The ViewModel provider scopes the model to this activity, so a configuration change gets
        // the same instance back.
        ProfileViewModel viewModel = ViewModelProviders.of(this).get(ProfileViewModel.class);

        viewModel.icon.set(R.drawable.ic_notification_on);

        binding.setViewModel(viewModel);

        // The image loader must be set up before any row binds, because every view holder loads
        // pictures through ImageLoader.getInstance().
        ImageLoaderSetup.initImageLoader(getApplicationContext());
        initViews();

        String url = "ca-app-pub-0000000000000000/0000000000";
        showInterstitialAd(url);
    }

    /**
     * Inflates the overflow menu whose items go to onClickNotificationMenu. Below Lollipop the
     * toolbar's overflow icon is replaced with a white PNG drawable.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.notification_menu,menu);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_menu_white_png));
        }
        return true;
    }

    /**
     * The pending or last page fetch. loadNotifications and onDestroy cancel it.
     */
    FetchNotificationsTask fetchTask;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling both tasks here keeps their onPostExecute from touching views or the list
        // after the activity is destroyed.
        if(fetchTask!=null){
            fetchTask.cancel(false);
        }
        if(deleteAllTask!=null){
            deleteAllTask.cancel(false);
        }
        CacheCleaner.clean();
    }

    /**
     * The pending or last delete-all request. deleteAllNotifications and onDestroy cancel it.
     */
    DeleteAllTask deleteAllTask;

    /**
     * Posts the account's "id" and "id2" settings to the delete-all endpoint. The server replies
     * with a short status string: "1" means deleted, and an empty string stands for any transport
     * or HTTP failure.
     */
    private class DeleteAllTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String responseString = "";

            // Unlike the fetch, these ids default to "0" when the setting is missing.
            MultipartBody.Builder builder  = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id",getSharedPreferences("settings",MODE_PRIVATE).getString("id","0"))
                    .addFormDataPart("id2",getSharedPreferences("settings",MODE_PRIVATE).getString("id2","0"));

            // post() sets the method and body again, so the multipart form replaces the empty
            // placeholder body given to method().
            Request request = new Request.Builder()
                    .url("https://www.app-host.example/api/delete_all_notifications.php")
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(builder.build())
                    .build();

            Response response;
            try {
                response = HttpClientHolder.getClient().newCall(request).execute();

                // Only a 200 reply is read. Any other code is logged and its body closed, and the
                // result stays an empty string.
                if (response.code() == 200) {
                    if (response.body() != null) {
                        responseString = response.body().string();
                        response.body().close();
                    }
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                }

            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // An empty string means the request failed or was not 200. onPostExecute shows the
            // connection-error message for it.
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            // The empty result is checked before equals("1"), so the failure message is only shown
            // when nothing came back at all.
            if (result.isEmpty()) {
                showMessage(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
            } else if (result.equals("1")) {
                if (recyclerView != null) {
                    // Hiding the view also hides the empty list, which would otherwise leave a
                    // blank scroll area.
                    recyclerView.setVisibility(View.GONE);
                }

                if (adapter != null) {
                    adapter.notifyItemRangeRemoved(0,notifications.size());
                }
                if (notifications != null) {
                    notifications.clear();
                }
            }
        }

    }

    /**
     * Fetches one page of notifications starting at the current list size and appends the
     * supported types. It also handles an expired session and clears posted system notifications
     * once a page arrives.
     */
    private class FetchNotificationsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String responseString = "";

            // "from" is the paging offset. It is read on the background thread when the task
            // starts, so a refresh must clear the list before starting the task; refresh does so.
            MultipartBody.Builder builder  = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("from", String.valueOf(notifications.size()));

            // addFormDataPart returns the same builder, so builder1 and builder are one object.
            // Here the ids default to an empty string when missing.
            MultipartBody.Builder builder1 = builder.addFormDataPart("id",getSharedPreferences("settings",MODE_PRIVATE).getString("id",""))
                    .addFormDataPart("id2",getSharedPreferences("settings",MODE_PRIVATE).getString("id2",""));
            // Sends the settings-based exclusion list, for example "like;poem_new", only when at
            // least one type is switched off.
            if(hasDisabledTypes){
                builder1.addFormDataPart("off_notifications",disabledTypes);
            }
            // Sends the type list chosen in NotificationFilter. It only applies after
            // onActivityResult has switched the filter on.
            if(filterOn){
                builder1.addFormDataPart("where_in_notifications",filterTypes);
            }

            Request request = new Request.Builder()
                    .url("https://www.app-host.example/api/get_user_notification.php")
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(builder1.build())
                    .build();

            Response response;
            try {
                response = HttpClientHolder.getClient().newCall(request).execute();

                if (response.code() == 200) {
                    if (response.body() != null) {
                        responseString = response.body().string();
                        response.body().close();
                    }
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            // The pull-to-refresh spinner stops on every outcome, including failures.
            swipeRefresh.setRefreshing(false);

            progressBar.setVisibility(View.GONE);
            // An empty result means a network error or a non-200 reply. isLoading is cleared so
            // that scrolling can try again.
            if (result.isEmpty()) {
                isLoading = false;
                showMessage(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                return;
            }

            Log.e("Уведомления",result);

            // A literal "null" reply with no loaded items hides the list. Parsing below then
            // throws, because "null" is not a JSON array, and the catch handles it.
            if(result.equals("null") && notifications.size()==0){
                recyclerView.setVisibility(View.GONE);
            }
            // A reply of "0" ends the session. The stored session is cleared and the login screen
            // opens in a new task that replaces this one.
            if (result.equals("0")) {
                SessionManager.getInstance(getApplicationContext()).clearSession();
                // NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back
                // cannot return to screens that need a session.
                startActivity(new Intent(getApplicationContext(), Authorization.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                return;
            }


            try {
                // Runs before parsing, so any non-empty reply other than "0" clears the posted
                // system notifications and the badge, even one that then fails to parse.
                cancelSystemNotifications();
                JSONArray jObj = new JSONArray(result);

                // Example: with 20 items already loaded and 15 supported items in this page,
                // previousSize is 20 and the adapter is told about 15 rows inserted at 20.
                previousSize = notifications.size();
                for (int i = 0; i < jObj.length(); i++) {
                    JSONObject obj = jObj.getJSONObject(i);
                    final String type = obj.getString("type_notification");
                    // Only these types are kept. Items of any other type are dropped, so the
                    // offset for the next page is smaller than the number of rows the server sent.
                    // "other" is kept but has no case of its own in getItemViewType, so it falls
                    // to the follow layout.
                    if (type.equals("like") || type.equals("poem_like") ||type.equals("subscribe") ||type.equals("new_comment") || type.equals("poem_new_comment") || type.equals("poem_answered_comment")
                            || type.equals("answered_comment") || type.equals("poem_new") || type.equals("new_chapter") || type.equals("chapter_clap") || type.equals("new_book")
                            || type.equals("other") || type.equals("poem_like_comment") || type.equals("book_like_comment") || type.equals("blog_like") || type.equals("blog_like_comment")
                            || type.equals("blog_answered_comment") || type.equals("blog_new_comment") || type.equals("blog_new") || type.equals("gift_pro_days") || type.equals("promo_moderation_confirm")
                            || type.equals("promo_moderation_reject")) {
                        Notification2 item = new Notification2(obj,getResources());
                        notifications.add(item);
                    }
                }

                // The adapter is created on the first successful page. Setting it makes
                // RecyclerView read all items, so no insert notice is needed then.
                if(adapter==null){
                    adapter = new NotificationAdapter();
                    recyclerView.setAdapter(adapter);
                }
                else{
                    // Later pages only announce the appended range, so rows already on the screen
                    // are not rebound.
                    adapter.notifyItemRangeInserted(previousSize,notifications.size() - previousSize);
                }
                // Gives the list back its normal, scrollable manager after a refresh had locked
                // it. The scroll listener also reads its counts.
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setVisibility(View.VISIBLE);

                // Cleared only after a parse succeeds. A JSONException leaves it set, and then the
                // scroll listener does not request more pages.
                isLoading = false;

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }


    /**
     * Unfollows the author of a subscribe notification. The button's look was already switched on
     * tap. The task updates the item's follow flag only when the server answers "1".
     */
    public class UnfollowTask extends AsyncTask<Void, Void, String> {
        private Notification2 item;
        private int position;

        /**
         * position is the adapter row to rebind when the request fails.
         */
        public UnfollowTask(Notification2 item, int position) {
            this.item = item;
            this.position = position;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String responseString = "";

            // Sends the account's own "id" as the follower and the notification sender's id as the
            // user to unfollow.
            MultipartBody.Builder builder  = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("user_follow",getSharedPreferences("settings",MODE_PRIVATE).getString("id",""))
                    .addFormDataPart("user_id",item.getFromUserId())
                    ;

            Request request = new Request.Builder()
                    .url("https://www.app-host.example/api/subscribe_un_follow.php")
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(builder.build())
                    .build();

            Response response;
            try {
                response = HttpClientHolder.getClient().newCall(request).execute();

                if (response.code() == 200) {
                    if (response.body() != null) {
                        responseString = response.body().string();
                        response.body().close();
                    }
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                }

            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            // On "1" the item's flag becomes "0", so later binds show the subscribe look that the
            // tap already set.
            if(!result.isEmpty()){
                if(result.equals("1")){
                    if(item!=null){
                        item.setDoUserFollowThis("0");
                    }

                }
            }
            else{
                // On an empty result the row is rebound from the item, whose flag was not changed,
                // so the button goes back to its state before the tap.
                adapter.notifyItemChanged(position);
            }
        }
    }


    /**
     * Follows the sender of a subscribe notification. On success it marks the item as followed and
     * sends the sender a push notification.
     */
    public class FollowTask extends AsyncTask<Void, Void, String> {
        private Notification2 item;
        private int position;
        public FollowTask(Notification2 item, int position) {
            this.item = item;
            this.position = position;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String responseString = "";

            // Unlike the unfollow request, this one also sends the account's "id2".
            MultipartBody.Builder builder  = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("user_follow",getSharedPreferences("settings",MODE_PRIVATE).getString("id",""))
                    .addFormDataPart("id2",getSharedPreferences("settings",MODE_PRIVATE).getString("id2",""))
                    .addFormDataPart("user_id",item.getFromUserId())
                    ;

            Request request = new Request.Builder()
                    .url("https://www.app-host.example/api/subscribe_to_follow.php")
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(builder.build())
                    .build();

            Response response;
            try {
                response = HttpClientHolder.getClient().newCall(request).execute();

                if (response.code() == 200) {
                    if (response.body() != null) {
                        responseString = response.body().string();
                        response.body().close();
                    }
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                }

            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            // "1" means followed, "2" means the account is banned, and an empty string means the
            // request failed. For any other reply only the optimistic button change remains.
            if(!result.isEmpty()){
                if(result.equals("1")){
                    if(item!=null){
                        item.setDoUserFollowThis("1");
                    }
                    // No push is sent when the followed id equals the account's own stored id.
                    if(item.getFromUserId()!=null){
                        if (!item.getFromUserId().equals(getSharedPreferences("settings",MODE_PRIVATE).getString("id",""))) {
                            new PushNotificationTask().execute(item.getFromUserId());
                        }
                    }
                }
                else if(result.equals("2")){
                    startActivity(new Intent(getApplicationContext(), Banned.class));
                    finishAffinity();
                }
            }
            else{
                // A failed request rebinds the row from the item's unchanged flag, which reverts
                // the button the tap had switched.
                adapter.notifyItemChanged(position);
            }
        }
    }



    /**
     * Fire-and-forget request that asks the server to push a "subscribe" notification to the user
     * passed as the first argument. It names this account by id, login name and avatar URL.
     */
    private class PushNotificationTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... string) {

            // string[0] is the receiving user's id. The sender's fields come from the "settings"
            // preferences and default to empty strings.
            MultipartBody.Builder builder  = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("type_notification","subscribe")
                    .addFormDataPart("to_user_id",string[0])
                    .addFormDataPart("user_id",getSharedPreferences("settings",MODE_PRIVATE).getString("id",""))
                    .addFormDataPart("username",getSharedPreferences("settings",MODE_PRIVATE).getString("login_username",""))
                    .addFormDataPart("url_user_avatar",getSharedPreferences("settings",MODE_PRIVATE).getString("login_avatar_url",""));

            Request request = new Request.Builder()
                    .url("https://www.app-host.example/api/send_push_notification2.php")
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(builder.build())
                    .build();

            try {
                // The reply is not read. It is closed right away to release the connection, and an
                // IOException is only printed.
                HttpClientHolder.getClient().newCall(request).execute().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }


    /**
     * Adapter over the activity's notifications list. A view type is chosen from each item's type
     * string, and every bind fully resets the fields and listeners that a recycled row's layout
     * might still hold.
     */
    private class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            if(notifications==null){
                return 0;
            }
            else{
                return notifications.size();
            }
        }

        @Override
        public int getItemViewType(int position) {
            switch (notifications.get(position).getType()){
                case "like":
                    return 0;
                case "subscribe":
                    return 1;
                case "new_comment":
                case "answered_comment":
                    return 2;
                case "new_book":
                    return 3;
                case "new_chapter":
                    return 4;
                case "poem_like":
                    return 5;
                case "poem_new_comment":
                case "poem_answered_comment":
                    return 6;
                case "poem_new":
                    return 7;
                case "book_like_comment":
                case "poem_like_comment":
                case "blog_like_comment":
                    return 8;
                case "blog_like":
                    return 8;
                case "blog_new":
                    return 9;
                case "chapter_clap":
                    return 10;
                case "blog_new_comment":
                case "blog_answered_comment":
                    return 6;
                case "gift_pro_days":
                    return 11;
                case "promo_moderation_confirm":
                case "promo_moderation_reject":
                    return 12;
                default:
                    return 1;
            }
        }

        /**
         * Inflates the layout for a view type. getItemViewType only returns values 0 to 12, so
         * each type has a case here.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType){
                case 0:
                    return new BookLikeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_like,parent,false));
                case 1:
                    return new FollowViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_follow,parent,false));
                case 2:
                    return new NewCommentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_new_comment,parent,false));
                case 3:
                    return new NewBookViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_new_book,parent,false));
                case 4:
                    return new NewChapterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_new_chapter,parent,false));
                case 5:
                    return new PoemLikeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_poem_like,parent,false));
                case 6:
                    return new PoemCommentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_poem_new_comment,parent,false));
                case 7:
                    return new PoemNewViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_poem_new,parent,false));
                case 8:
                    return new LikeCommentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_like_comment,parent,false));
                case 9:
                    return new NewBlogViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_new_blog,parent,false));
                case 10:
                    return new NewClapsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_new_claps,parent,false));
                case 11:
                    return new GiftProViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_gift_pro,parent,false));
                case 12:
                    return new PromoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_promo,parent,false));
                default:
                    return null;
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            switch (holder.getItemViewType()){
                case 0:
                    final BookLikeViewHolder bookLikeViewHolder = (BookLikeViewHolder) holder;
                    // Clearing the images first keeps a recycled row from showing the previous
                    // item's pictures while the new ones load.
                    bookLikeViewHolder.avatar.setImageBitmap(null);
                    bookLikeViewHolder.cover.setImageBitmap(null);
                    bookLikeViewHolder.name.setText(notifications.get(position).getFromUserName());
                    bookLikeViewHolder.bookName.setText(notifications.get(position).getToBookTitle());
                    bookLikeViewHolder.root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Book book = new Book();
                            // Ids arrive as strings and go through Integer.parseInt, so a value
                            // that is not numeric throws. Here the book's user id comes from this
                            // account's stored "id", while the other book rows use the
                            // notification's book author id.
                            book.setBookId(Integer.parseInt(notifications.get(position).getBookId()));
                            book.setUserId(Integer.parseInt(getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", "")));
                            startActivity(new Intent(Notification.this, BookView.class)
                                    .putExtra("book", book));
                        }
                    });
                    bookLikeViewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Notification.this, ProfileViewV2.class)
                                    .putExtra("userId",notifications.get(position).getFromUserId()));
                        }
                    });

                    bookLikeViewHolder.name.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Notification.this, ProfileViewV2.class)
                                    .putExtra("userId",notifications.get(position).getFromUserId()));
                        }
                    });

                    // Avatars show the empty-avatar drawable for an empty URI, while loading and
                    // on failure. They are cached on disk but not in memory and decoded as
                    // RGB_565, which uses 2 bytes per pixel instead of 4.
                    ImageLoader.getInstance().displayImage(notifications.get(position).getFromUserAvatar(), bookLikeViewHolder.avatar, new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.empty_avatar).showImageOnLoading(R.drawable.empty_avatar)
                            .showImageOnFail(R.drawable.empty_avatar).cacheInMemory(false).cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build());
                    // Covers fall back to the empty-cover drawable only for an empty URI and are
                    // drawn through ImageDisplayer.
                    ImageLoader.getInstance().displayImage(notifications.get(position).getToBookCover(), bookLikeViewHolder.cover, new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.book_cover_empty)
                            .cacheInMemory(false).cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .displayer(new ImageDisplayer())
                            .build());
                    break;
                case 1:
                    final FollowViewHolder followViewHolder = (FollowViewHolder) holder;
                    followViewHolder.name.setText(notifications.get(position).getFromUserName());

                    followViewHolder.root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Notification.this, ProfileViewV2.class)
                                    .putExtra("userId",notifications.get(position).getFromUserId()));
                        }
                    });

                    ImageLoader.getInstance().displayImage(notifications.get(position).getFromUserAvatar(), followViewHolder.avatar, new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.empty_avatar)
                            .showImageOnLoading(R.drawable.empty_avatar)
                            .showImageOnFail(R.drawable.empty_avatar)
                            .cacheInMemory(false)
                            .cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build());

                    // A flag of "0" means this account does not follow the sender yet, so the
                    // button offers to subscribe. Any other value shows the unfollow look.
                    if (notifications.get(position).getDoUserFollowThis().equals("0")) {
                        followViewHolder.btnSubscribe.setBackground(subscribeBackground);
                        followViewHolder.btnSubscribe.setTextColor(subscribeTextColor);
                        followViewHolder.btnSubscribe.setText(subscribeText);
                    } else {
                        followViewHolder.btnSubscribe.setBackground(unsubscribeBackground);
                        followViewHolder.btnSubscribe.setTextColor(unsubscribeTextColor);
                        followViewHolder.btnSubscribe.setText(unfollowText);
                    }

                    followViewHolder.btnSubscribe.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The button changes look at once and the request confirms later. A
                            // failed request rebinds the row, which restores the look from the
                            // item's flag.
                            if (notifications.get(position).getDoUserFollowThis().equals("0")) {
                                followViewHolder.btnSubscribe.setBackground(unsubscribeBackground);
                                followViewHolder.btnSubscribe.setTextColor(unsubscribeTextColor);
                                followViewHolder.btnSubscribe.setText(unfollowText);
                                new FollowTask(notifications.get(position),position).execute();
                            } else {
                                followViewHolder.btnSubscribe.setBackground(subscribeBackground);
                                followViewHolder.btnSubscribe.setTextColor(subscribeTextColor);
                                followViewHolder.btnSubscribe.setText(subscribeText);
                                new UnfollowTask(notifications.get(position),position).execute();
                            }
                        }
                    });
                    break;
                case 2:
                    final NewCommentViewHolder newCommentViewHolder = (NewCommentViewHolder) holder;
                    newCommentViewHolder.avatar.setImageBitmap(null);
                    newCommentViewHolder.cover.setImageBitmap(null);
                    newCommentViewHolder.authorName.setText(notifications.get(position).getFromUserName());
                    newCommentViewHolder.commentText.setText(notifications.get(position).getCommentText());
                    // One layout serves new and answered book comments. Only the message line
                    // depends on the type.
                    if(notifications.get(position).getType().equals("answered_comment")){
                        newCommentViewHolder.message.setText(getString(R.string.notification_app_answered_comment));
                    }
                    else{
                        newCommentViewHolder.message.setText(getString(R.string.notification_app_new_comment));
                    }
                    newCommentViewHolder.cover.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Book book = new Book();
                            book.setBookId(Integer.parseInt(notifications.get(position).getBookId()));
                            book.setUserId(Integer.parseInt(notifications.get(position).getToBookAuthorId()));
                            startActivity(new Intent(Notification.this, BookView.class)
                                    .putExtra("book", book));
                        }
                    });
                    newCommentViewHolder.root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // bookId goes to the comments screen as a string and bookAuthorId as a
                            // parsed int; the BookView taps use Book ids instead.
                            startActivity(new Intent(Notification.this, ShowAllComments.class)
                                    .putExtra("bookId", notifications.get(position).getBookId())
                                    .putExtra("bookAuthorId", Integer.parseInt(notifications.get(position).getToBookAuthorId()))
                                    .putExtra("bookTitle", notifications.get(position).getToBookTitle()));
                        }
                    });
                    newCommentViewHolder.commentText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Notification.this, ShowAllComments.class)
                                    .putExtra("bookId", notifications.get(position).getBookId())
                                    .putExtra("bookAuthorId", Integer.parseInt(notifications.get(position).getToBookAuthorId()))
                                    .putExtra("bookTitle", notifications.get(position).getToBookTitle()));
                        }
                    });
                    newCommentViewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Notification.this, ProfileViewV2.class)
                                    .putExtra("userId",notifications.get(position).getFromUserId()));
                        }
                    });

                    newCommentViewHolder.authorName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Notification.this, ProfileViewV2.class)
                                    .putExtra("userId",notifications.get(position).getFromUserId()));
                        }
                    });

                    ImageLoader.getInstance().displayImage(notifications.get(position).getFromUserAvatar(), newCommentViewHolder.avatar, new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.empty_avatar).showImageOnLoading(R.drawable.empty_avatar)
                            .showImageOnFail(R.drawable.empty_avatar).cacheInMemory(false).cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build());
                    ImageLoader.getInstance().displayImage(notifications.get(position).getToBookCover(), newCommentViewHolder.cover, new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.book_cover_empty)
                            .cacheInMemory(false).cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .displayer(new ImageDisplayer())
                            .build());
                    break;
                case 3:
                    final NewBookViewHolder newBookViewHolder = (NewBookViewHolder) holder;
                    newBookViewHolder.avatar.setImageBitmap(null);
                    newBookViewHolder.cover.setImageBitmap(null);
                    newBookViewHolder.authorName.setText(notifications.get(position).getFromUserName());
                    newBookViewHolder.bookName.setText(notifications.get(position).getToBookTitle());
                    // The description is shown only if it has content after trimming, so
                    // whitespace-only text hides it.
                    if(!notifications.get(position).getToBookDescription().trim().isEmpty()){
                        newBookViewHolder.description.setText(notifications.get(position).getToBookDescription().trim());
                        newBookViewHolder.description.setVisibility(View.VISIBLE);
                    }
                    else{
                        newBookViewHolder.description.setVisibility(View.GONE);
                    }

                    newBookViewHolder.btnRead.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Book book = new Book();
                            book.setBookId(Integer.parseInt(notifications.get(position).getBookId()));
                            book.setUserId(Integer.parseInt(notifications.get(position).getToBookAuthorId()));
                            startActivity(new Intent(Notification.this, BookView.class)
                                    .putExtra("book", book));
                        }
                    });
                    newBookViewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Notification.this, ProfileViewV2.class)
                                    .putExtra("userId",notifications.get(position).getFromUserId()));
                        }
                    });

                    newBookViewHolder.authorName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Notification.this, ProfileViewV2.class)
                                    .putExtra("userId",notifications.get(position).getFromUserId()));
                        }
                    });

                    // The first element of the genre list is skipped
                    newBookViewHolder.genre.setText("");
                    // Example: "a;b;c" splits into three entries. Only b and c are resolved
                    // through BookGenreResolver and joined as "B, C". A string with no ';' yields
                    // one entry, so the genre line stays empty.
                    String[] genres = notifications.get(position).getToBookGenres().split(";");
                    for (int i = 1; i < genres.length; i++) {
                        if(i==1){
                            newBookViewHolder.genre.setText(getResources().getString(BookGenreResolver.getGenreNameRes(genres[i])));
                        }
                        else{
                            newBookViewHolder.genre.setText(newBookViewHolder.genre.getText() + ", " + getResources().getString(BookGenreResolver.getGenreNameRes(genres[i])));
                        }
                    }

                    ImageLoader.getInstance().displayImage(notifications.get(position).getFromUserAvatar(), newBookViewHolder.avatar, new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.empty_avatar).showImageOnLoading(R.drawable.empty_avatar)
                            .showImageOnFail(R.drawable.empty_avatar).cacheInMemory(false).cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build());
                    ImageLoader.getInstance().displayImage(notifications.get(position).getToBookCover(), newBookViewHolder.cover, new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.book_cover_empty)
                            .cacheInMemory(false).cacheOnDisk(true)
                            .displayer(new ImageDisplayer()).bitmapConfig(Bitmap.Config.RGB_565)
                            .build());
                    break;
                case 4:
                    final NewChapterViewHolder newChapterViewHolder = (NewChapterViewHolder) holder;
                    newChapterViewHolder.avatar.setImageBitmap(null);
                    newChapterViewHolder.cover.setImageBitmap(null);
                    newChapterViewHolder.authorName.setText(notifications.get(position).getFromUserName());
                    newChapterViewHolder.bookName.setText(notifications.get(position).getToBookTitle());
                    newChapterViewHolder.chapterName.setText(notifications.get(position).getChapterTitle());

                    newChapterViewHolder.btnRead.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Book book = new Book();
                            book.setBookId(Integer.parseInt(notifications.get(position).getBookId()));
                            book.setUserId(Integer.parseInt(notifications.get(position).getToBookAuthorId()));
                            // Opens the book and asks BookView to jump straight to the new chapter
                            // by its id.
                            startActivity(new Intent(Notification.this, BookView.class)
                                    .putExtra("book", book).putExtra("goReadChapter", true).putExtra("goReadChapterId", notifications.get(position).getChapterId()));
                        }
                    });

                    newChapterViewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Notification.this, ProfileViewV2.class)
                                    .putExtra("userId",notifications.get(position).getFromUserId()));
                        }
                    });

                    newChapterViewHolder.authorName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Notification.this, ProfileViewV2.class)
                                    .putExtra("userId",notifications.get(position).getFromUserId()));
                        }
                    });

                    ImageLoader.getInstance().displayImage(notifications.get(position).getFromUserAvatar(), newChapterViewHolder.avatar, new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.empty_avatar).showImageOnLoading(R.drawable.empty_avatar)
                            .showImageOnFail(R.drawable.empty_avatar).cacheInMemory(false).cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build());
                    ImageLoader.getInstance().displayImage(notifications.get(position).getToBookCover(), newChapterViewHolder.cover, new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.book_cover_empty)
                            .cacheInMemory(false).cacheOnDisk(true)
                            .displayer(new ImageDisplayer()).bitmapConfig(Bitmap.Config.RGB_565)
                            .build());

                    break;
                case 5:
                    final PoemLikeViewHolder poemLikeViewHolder = (PoemLikeViewHolder) holder;
                    poemLikeViewHolder.avatar.setImageBitmap(null);
                    poemLikeViewHolder.name.setText(notifications.get(position).getFromUserName());
                    poemLikeViewHolder.poemName.setText(notifications.get(position).getToPoemTitle());
                    poemLikeViewHolder.root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Poems are opened by their id and author id as string extras, with no
                            // Book object.
                            startActivity(new Intent(Notification.this, PoemView.class)
                                    .putExtra("poemId",notifications.get(position).getPoemId())
                                    .putExtra("poemUserId",notifications.get(position).getToPoemAuthorId()));
                        }
                    });

                    poemLikeViewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Notification.this, ProfileViewV2.class)
                                    .putExtra("userId",notifications.get(position).getFromUserId()));
                        }
                    });

                    poemLikeViewHolder.name.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Notification.this, ProfileViewV2.class)
                            .putExtra("userId",notifications.get(position).getFromUserId()));
                        }
                    });

                    ImageLoader.getInstance().displayImage(notifications.get(position).getFromUserAvatar(), poemLikeViewHolder.avatar, new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.empty_avatar).showImageOnLoading(R.drawable.empty_avatar)
                            .showImageOnFail(R.drawable.empty_avatar).cacheInMemory(false).cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build());
                    break;
                case 6:
                    final PoemCommentViewHolder poemCommentViewHolder = (PoemCommentViewHolder) holder;
                    poemCommentViewHolder.avatar.setImageBitmap(null);
                    poemCommentViewHolder.authorName.setText(notifications.get(position).getFromUserName());

                    // The message text depends only on whether the comment is an answer, for both
                    // poems and blogs.
                    if (notifications.get(position).getType().equals("poem_answered_comment") || notifications.get(position).getType().equals("blog_answered_comment")) {
                        poemCommentViewHolder.message.setText(getString(R.string.notification_app_answered_comment));
                    } else {
                        poemCommentViewHolder.message.setText(getString(R.string.notification_app_new_comment));
                    }

                    // Poem comments show a "«title»" line prefixed with the poems label and send
                    // taps to the poem's comment list. Blog comments are handled in the next
                    // block.
                    if (notifications.get(position).getType().equals("poem_answered_comment") || notifications.get(position).getType().equals("poem_new_comment")) {
                        poemCommentViewHolder.commentText.setText(notifications.get(position).getPoemCommentText());
                        poemCommentViewHolder.poemName.setVisibility(View.VISIBLE);
                        poemCommentViewHolder.poemName.setText(getString(R.string.createMainTvPoems)+" «" +notifications.get(position).getToPoemTitle() + "»");
                        poemCommentViewHolder.poemName.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startActivity(new Intent(Notification.this, PoemView.class)
                                        .putExtra("poemId", notifications.get(position).getPoemId())
                                        .putExtra("poemUserId", notifications.get(position).getToPoemAuthorId()));
                            }
                        });
                        poemCommentViewHolder.root.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startActivity(new Intent(Notification.this, PoemShowAllComments.class)
                                        .putExtra("poemId", notifications.get(position).getPoemId())
                                        .putExtra("poemAuthorId", notifications.get(position).getToPoemAuthorId())
                                        .putExtra("poemTitle", notifications.get(position).getToPoemTitle()));

                            }
                        });
                        poemCommentViewHolder.commentText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startActivity(new Intent(Notification.this, PoemShowAllComments.class)
                                        .putExtra("poemId", notifications.get(position).getPoemId())
                                        .putExtra("poemAuthorId", notifications.get(position).getToPoemAuthorId())
                                        .putExtra("poemTitle", notifications.get(position).getToPoemTitle()));

                            }
                        });
                    }

                    // Blog comments hide the title line when the blog has no title. Taps on the
                    // row or comment open the blog's comment list, which needs only the blog id.
                    if (notifications.get(position).getType().equals("blog_answered_comment") || notifications.get(position).getType().equals("blog_new_comment")) {
                        poemCommentViewHolder.commentText.setText(notifications.get(position).getBlogCommentText());
                            if (notifications.get(position).getBlogTitle().isEmpty()) {
                                poemCommentViewHolder.poemName.setVisibility(View.GONE);
                            } else {
                                poemCommentViewHolder.poemName.setText(notifications.get(position).getBlogTitle());
                                poemCommentViewHolder.poemName.setVisibility(View.VISIBLE);
                                poemCommentViewHolder.poemName.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        startActivity(new Intent(Notification.this, BlogView.class)
                                                .putExtra("blogId", notifications.get(position).getBlogId())
                                                .putExtra("blogUserId", notifications.get(position).getBlogAuthorId()));
                                    }
                                });
                            }

                        poemCommentViewHolder.root.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startActivity(new Intent(Notification.this, BlogShowAllComments.class)
                                    .putExtra("blogId", notifications.get(position).getBlogId()));

                            }
                        });
                        poemCommentViewHolder.commentText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startActivity(new Intent(Notification.this, BlogShowAllComments.class)
                                    .putExtra("blogId", notifications.get(position).getBlogId()));

                            }
                        });
                    }

                    poemCommentViewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Notification.this, ProfileViewV2.class)
                                    .putExtra("userId",notifications.get(position).getFromUserId()));
                        }
                    });

                    poemCommentViewHolder.authorName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Notification.this, ProfileViewV2.class)
                                    .putExtra("userId",notifications.get(position).getFromUserId()));
                        }
                    });

                    ImageLoader.getInstance().displayImage(notifications.get(position).getFromUserAvatar(), poemCommentViewHolder.avatar, new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.empty_avatar).showImageOnLoading(R.drawable.empty_avatar)
                            .showImageOnFail(R.drawable.empty_avatar).cacheInMemory(false).cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build());

                    break;
                case 7:
                    final PoemNewViewHolder poemNewViewHolder = (PoemNewViewHolder) holder;
                    poemNewViewHolder.avatar.setImageBitmap(null);
                    poemNewViewHolder.cover.setImageBitmap(null);
                    // A cover value that is the text "null" or empty counts as no cover. The cover
                    // and its mask are hidden and the text switches to dark grey.
                    if (notifications.get(position).getToPoemCover().equals("null") || notifications.get(position).getToPoemCover().isEmpty()) {
                        poemNewViewHolder.cover.setVisibility(View.GONE);
                        poemNewViewHolder.coverMask.setVisibility(View.GONE);
                        poemNewViewHolder.poemName.setTextColor(getResources().getColor(R.color.charcoal_grey));
                        poemNewViewHolder.text.setTextColor(getResources().getColor(R.color.charcoal_grey));
                    } else {
                        // With a cover, the title and text turn white to sit over the cover and
                        // its mask. No placeholder images are set for this cover.
                        ImageLoader.getInstance().displayImage(notifications.get(position).getToPoemCover(), poemNewViewHolder.cover, new DisplayImageOptions.Builder()
                                .cacheInMemory(false).cacheOnDisk(true)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .build());
                        poemNewViewHolder.cover.setVisibility(View.VISIBLE);
                        poemNewViewHolder.coverMask.setVisibility(View.VISIBLE);
                        poemNewViewHolder.poemName.setTextColor(getResources().getColor(R.color.white));
                        poemNewViewHolder.text.setTextColor(getResources().getColor(R.color.white));
                    }

                    poemNewViewHolder.poemName.setText(notifications.get(position).getToPoemTitle());
                    poemNewViewHolder.text.setText(notifications.get(position).getToPoemText());
                    poemNewViewHolder.authorName.setText(notifications.get(position).getFromUserName());
                    ImageLoader.getInstance().displayImage(notifications.get(position).getFromUserAvatar(), poemNewViewHolder.avatar, new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.empty_avatar).showImageOnLoading(R.drawable.empty_avatar)
                            .showImageOnFail(R.drawable.empty_avatar).cacheInMemory(false).cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build());

                    poemNewViewHolder.root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Notification.this, PoemView.class)
                                    .putExtra("poemId", notifications.get(position).getPoemId())
                                    .putExtra("poemUserId", notifications.get(position).getToPoemAuthorId()));
                        }
                    });
                    poemNewViewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Notification.this, ProfileViewV2.class)
                                    .putExtra("userId",notifications.get(position).getFromUserId()));
                        }
                    });

                    poemNewViewHolder.authorName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Notification.this, ProfileViewV2.class)
                                    .putExtra("userId",notifications.get(position).getFromUserId()));
                        }
                    });
                    break;
                case 8:
                    final LikeCommentViewHolder likeCommentViewHolder = (LikeCommentViewHolder) holder;
                    // The shared layout starts with the title line and the cover hidden. Each
                    // type's block then shows only what it needs, so nothing carries over from a
                    // recycled row.
                    likeCommentViewHolder.poemName.setVisibility(View.GONE);
                    likeCommentViewHolder.cover.setVisibility(View.GONE);
                    likeCommentViewHolder.avatar.setImageBitmap(null);
                    likeCommentViewHolder.authorName.setText(notifications.get(position).getFromUserName());
                    // Poem comment likes show the comment and a tappable poem title. The row and
                    // comment open the poem's comments, and the title opens the poem.
                    if (notifications.get(position).getType().equals("poem_like_comment")) {
                        likeCommentViewHolder.message.setText(likeCommentViewHolder.commentLikeText);
                        likeCommentViewHolder.cover.setVisibility(View.GONE);
                        likeCommentViewHolder.commentText.setText(notifications.get(position).getPoemCommentText());
                        likeCommentViewHolder.poemName.setText(getString(R.string.createMainTvPoems)+" «" +notifications.get(position).getToPoemTitle() + "»");
                        likeCommentViewHolder.root.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startActivity(new Intent(Notification.this, PoemShowAllComments.class)
                                        .putExtra("poemId", notifications.get(position).getPoemId())
                                        .putExtra("poemAuthorId", notifications.get(position).getToPoemAuthorId())
                                        .putExtra("poemTitle", notifications.get(position).getToPoemTitle()));
                            }
                        });
                        likeCommentViewHolder.commentText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startActivity(new Intent(Notification.this, PoemShowAllComments.class)
                                        .putExtra("poemId", notifications.get(position).getPoemId())
                                        .putExtra("poemAuthorId", notifications.get(position).getToPoemAuthorId())
                                        .putExtra("poemTitle", notifications.get(position).getToPoemTitle()));
                            }
                        });
                        likeCommentViewHolder.poemName.setVisibility(View.VISIBLE);
                        likeCommentViewHolder.poemName.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startActivity(new Intent(Notification.this, PoemView.class)
                                        .putExtra("poemId", notifications.get(position).getPoemId())
                                        .putExtra("poemUserId", notifications.get(position).getToPoemAuthorId()));
                            }
                        });
                    }

                    // Only book comment likes show a cover, which opens the book. The row and
                    // comment open the book's comment list.
                    if (notifications.get(position).getType().equals("book_like_comment")) {
                        likeCommentViewHolder.message.setText(likeCommentViewHolder.commentLikeText);
                        likeCommentViewHolder.poemName.setVisibility(View.GONE);
                        likeCommentViewHolder.commentText.setText(notifications.get(position).getCommentText());
                        ImageLoader.getInstance().displayImage(notifications.get(position).getToBookCover(), likeCommentViewHolder.cover, new DisplayImageOptions.Builder()
                                .displayer(new ImageDisplayer())
                                .cacheInMemory(false).cacheOnDisk(true)
                                .bitmapConfig(Bitmap.Config.RGB_565).build());
                        likeCommentViewHolder.cover.setVisibility(View.VISIBLE);
                        likeCommentViewHolder.root.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startActivity(new Intent(Notification.this, ShowAllComments.class)
                                        .putExtra("bookId", notifications.get(position).getBookId())
                                        .putExtra("bookAuthorId", Integer.parseInt(notifications.get(position).getToBookAuthorId()))
                                        .putExtra("bookTitle", notifications.get(position).getToBookTitle()));
                            }
                        });
                        likeCommentViewHolder.commentText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startActivity(new Intent(Notification.this, ShowAllComments.class)
                                        .putExtra("bookId", notifications.get(position).getBookId())
                                        .putExtra("bookAuthorId", Integer.parseInt(notifications.get(position).getToBookAuthorId()))
                                        .putExtra("bookTitle", notifications.get(position).getToBookTitle()));
                            }
                        });

                        likeCommentViewHolder.cover.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Book book = new Book();
                                book.setBookId(Integer.parseInt(notifications.get(position).getBookId()));
                                book.setUserId(Integer.parseInt(notifications.get(position).getToBookAuthorId()));
                                startActivity(new Intent(Notification.this, BookView.class)
                                        .putExtra("book", book));
                            }
                        });
                    }

                    // Blog comment likes show the blog's title only when it is non-empty. The row
                    // and comment open the blog's comment list.
                    if (notifications.get(position).getType().equals("blog_like_comment")) {
                        likeCommentViewHolder.message.setText(likeCommentViewHolder.commentLikeText);
                        likeCommentViewHolder.cover.setVisibility(View.GONE);
                        likeCommentViewHolder.commentText.setText(notifications.get(position).getBlogCommentText());

                        if (notifications.get(position).getBlogTitle().isEmpty()) {
                            likeCommentViewHolder.poemName.setVisibility(View.GONE);
                        } else {
                            likeCommentViewHolder.poemName.setText(notifications.get(position).getBlogTitle());
                            likeCommentViewHolder.poemName.setVisibility(View.VISIBLE);
                            likeCommentViewHolder.poemName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    startActivity(new Intent(Notification.this, BlogView.class)
                                            .putExtra("blogId", notifications.get(position).getBlogId())
                                            .putExtra("blogUserId", notifications.get(position).getBlogAuthorId()));
                                }
                            });
                        }
                        likeCommentViewHolder.root.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startActivity(new Intent(Notification.this, BlogShowAllComments.class)
                                        .putExtra("blogId", notifications.get(position).getBlogId()));
                            }
                        });
                        likeCommentViewHolder.commentText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startActivity(new Intent(Notification.this, BlogShowAllComments.class)
                                        .putExtra("blogId", notifications.get(position).getBlogId()));
                            }
                        });
                    }
                    // A blog like shows the blog's own text in the comment field and uses the
                    // blog-like message. Taps on the row or text open the blog itself.
                    if (notifications.get(position).getType().equals("blog_like")) {
                        likeCommentViewHolder.message.setText(likeCommentViewHolder.blogLikeText);
                        likeCommentViewHolder.cover.setVisibility(View.GONE);
                        likeCommentViewHolder.commentText.setText(notifications.get(position).getBlogText());

                        if (notifications.get(position).getBlogTitle().isEmpty()) {
                            likeCommentViewHolder.poemName.setVisibility(View.GONE);
                        } else {
                            likeCommentViewHolder.poemName.setText(notifications.get(position).getBlogTitle());
                            likeCommentViewHolder.poemName.setVisibility(View.VISIBLE);
                            // The title is shown without a tap action. Removing the listener and
                            // making it non-clickable drops any handler left from a recycled row.
                            likeCommentViewHolder.poemName.setOnClickListener(null);
                            likeCommentViewHolder.poemName.setClickable(false);
                        }
                        likeCommentViewHolder.root.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startActivity(new Intent(Notification.this, BlogView.class)
                                        .putExtra("blogId", notifications.get(position).getBlogId())
                                        .putExtra("blogUserId", notifications.get(position).getBlogAuthorId()));
                            }
                        });
                        likeCommentViewHolder.commentText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startActivity(new Intent(Notification.this, BlogView.class)
                                        .putExtra("blogId", notifications.get(position).getBlogId())
                                        .putExtra("blogUserId", notifications.get(position).getBlogAuthorId()));
                            }
                        });
                    }
                    likeCommentViewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Notification.this, ProfileViewV2.class)
                                    .putExtra("userId",notifications.get(position).getFromUserId()));
                        }
                    });

                    likeCommentViewHolder.authorName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Notification.this, ProfileViewV2.class)
                                    .putExtra("userId",notifications.get(position).getFromUserId()));
                        }
                    });

                    ImageLoader.getInstance().displayImage(notifications.get(position).getFromUserAvatar(), likeCommentViewHolder.avatar, new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.empty_avatar).showImageOnLoading(R.drawable.empty_avatar)
                            .showImageOnFail(R.drawable.empty_avatar).cacheInMemory(false).cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build());
                    break;
                case 9:
                    final NewBlogViewHolder newBlogViewHolder = (NewBlogViewHolder) holder;
                    newBlogViewHolder.avatar.setImageBitmap(null);
                    newBlogViewHolder.authorName.setText(notifications.get(position).getFromUserName());

                    // The blog name hides when empty. Genres are shown as the raw string, unlike
                    // the resolved genres of new books.
                    if(notifications.get(position).getBlogTitle().isEmpty()){
                        newBlogViewHolder.blogName.setVisibility(View.GONE);
                    }
                    else{
                        newBlogViewHolder.blogName.setText(notifications.get(position).getBlogTitle());
                        newBlogViewHolder.blogName.setVisibility(View.VISIBLE);
                    }
                    newBlogViewHolder.genre.setText(notifications.get(position).getBlogGenres());
                    newBlogViewHolder.text.setText(notifications.get(position).getBlogText());

                    newBlogViewHolder.root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Notification.this, BlogView.class)
                                    .putExtra("blogId", notifications.get(position).getBlogId())
                                    .putExtra("blogUserId", notifications.get(position).getBlogAuthorId()));
                        }
                    });
                    newBlogViewHolder.text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Notification.this, BlogView.class)
                                    .putExtra("blogId", notifications.get(position).getBlogId())
                                    .putExtra("blogUserId", notifications.get(position).getBlogAuthorId()));
                        }
                    });

                    newBlogViewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Notification.this, ProfileViewV2.class)
                                    .putExtra("userId",notifications.get(position).getFromUserId()));
                        }
                    });

                    newBlogViewHolder.authorName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Notification.this, ProfileViewV2.class)
                                    .putExtra("userId",notifications.get(position).getFromUserId()));
                        }
                    });

                    ImageLoader.getInstance().displayImage(notifications.get(position).getFromUserAvatar(), newBlogViewHolder.avatar, new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.empty_avatar).showImageOnLoading(R.drawable.empty_avatar)
                            .showImageOnFail(R.drawable.empty_avatar).cacheInMemory(false).cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build());

                    // Attachments are cleared on every bind because the container is reused.
                    // Without this a recycled row would pile up images. At most one image, from
                    // getBlogSrc, is added.
                    newBlogViewHolder.attaches.removeAllViews();
                    if(!notifications.get(position).getBlogSrc().isEmpty()){

                        // The image view is created in code for each bind and added to the
                        // attachment container before the loader fills it.
                        RoundedImageView roundedImageView = new RoundedImageFactory().create(Notification.this);

                        newBlogViewHolder.attaches.addView(roundedImageView);

                        ImageLoader.getInstance().displayImage(notifications.get(position).getBlogSrc(), roundedImageView, new DisplayImageOptions.Builder()
                                .cacheInMemory(false).cacheOnDisk(true)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .build());
                    }
                    break;
                case 10:
                    final NewClapsViewHolder newClapsViewHolder = (NewClapsViewHolder) holder;
                    newClapsViewHolder.avatar.setImageBitmap(null);
                    newClapsViewHolder.cover.setImageBitmap(null);
                    newClapsViewHolder.authorName.setText(notifications.get(position).getFromUserName());
                    newClapsViewHolder.message.setText(getString(R.string.chapterDotDot)+" " +notifications.get(position).getChapterTitle());
                    // The count is shown with a plus sign, so a clap value of "5" reads "+5".
                    newClapsViewHolder.count.setText("+"+notifications.get(position).getChapterClap());

                    // Tapping the chapter line opens that chapter directly, while tapping the
                    // cover opens the book page.
                    newClapsViewHolder.message.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Book book = new Book();
                            book.setBookId(Integer.parseInt(notifications.get(position).getBookId()));
                            book.setUserId(Integer.parseInt(notifications.get(position).getToBookAuthorId()));
                            startActivity(new Intent(Notification.this, BookView.class)
                                    .putExtra("book", book).putExtra("goReadChapter", true).putExtra("goReadChapterId", notifications.get(position).getChapterId()));
                        }
                    });

                    newClapsViewHolder.cover.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Book book = new Book();
                            book.setBookId(Integer.parseInt(notifications.get(position).getBookId()));
                            book.setUserId(Integer.parseInt(notifications.get(position).getToBookAuthorId()));
                            startActivity(new Intent(Notification.this, BookView.class)
                                    .putExtra("book", book));
                        }
                    });

                    newClapsViewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Notification.this, ProfileViewV2.class)
                                    .putExtra("userId",notifications.get(position).getFromUserId()));
                        }
                    });

                    newClapsViewHolder.authorName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Notification.this, ProfileViewV2.class)
                                    .putExtra("userId",notifications.get(position).getFromUserId()));
                        }
                    });

                    ImageLoader.getInstance().displayImage(notifications.get(position).getFromUserAvatar(), newClapsViewHolder.avatar, new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.empty_avatar).showImageOnLoading(R.drawable.empty_avatar)
                            .showImageOnFail(R.drawable.empty_avatar).cacheInMemory(false).cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build());
                    ImageLoader.getInstance().displayImage(notifications.get(position).getToBookCover(), newClapsViewHolder.cover, new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.book_cover_empty)
                            .cacheInMemory(false)
                            .cacheOnDisk(true)
                            .displayer(new ImageDisplayer())
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build());
                    break;
                case 11:
                    final GiftProViewHolder giftProViewHolder = (GiftProViewHolder) holder;
                    giftProViewHolder.avatar.setImageBitmap(null);
                    giftProViewHolder.authorName.setText(notifications.get(position).getFromUserName());
                    // A gift message is shown only when it is non-empty; otherwise the line is
                    // hidden.
                    if(!notifications.get(position).getGiftMsg().isEmpty()){
                        giftProViewHolder.message.setText(notifications.get(position).getGiftMsg());
                        giftProViewHolder.message.setVisibility(View.VISIBLE);
                    }
                    else{
                        giftProViewHolder.message.setVisibility(View.GONE);
                    }

                    // Only amounts of "31" and "366" set a title, month or year. Any other amount
                    // leaves the title's current text unchanged.
                    switch (notifications.get(position).getGiftAmount()){
                        case "31":
                            giftProViewHolder.title.setText(R.string.giftProToMonth);
                            break;
                        case "366":
                            giftProViewHolder.title.setText(R.string.giftProToYear);
                            break;
                    }

                    giftProViewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Notification.this, ProfileViewV2.class)
                                    .putExtra("userId",notifications.get(position).getFromUserId()));
                        }
                    });

                    giftProViewHolder.authorName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Notification.this, ProfileViewV2.class)
                                    .putExtra("userId",notifications.get(position).getFromUserId()));
                        }
                    });

                    ImageLoader.getInstance().displayImage(notifications.get(position).getFromUserAvatar(), giftProViewHolder.avatar, new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.empty_avatar).showImageOnLoading(R.drawable.empty_avatar)
                            .showImageOnFail(R.drawable.empty_avatar).cacheInMemory(false).cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build());
                    break;
                case 12:
                    PromoViewHolder promoViewHolder = (PromoViewHolder) holder;
                    promoViewHolder.avatar.setImageBitmap(null);
                    promoViewHolder.cover.setImageBitmap(null);

                    // Promo results come from the app itself, so the app name replaces a sender
                    // name.
                    promoViewHolder.authorName.setText(R.string.app_name);

                    ImageLoader.getInstance().displayImage(notifications.get(position).getFromUserAvatar(), promoViewHolder.avatar, new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.empty_avatar).showImageOnLoading(R.drawable.empty_avatar)
                            .showImageOnFail(R.drawable.empty_avatar).cacheInMemory(false).cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build());

                    // The reason stays empty for accepted promos, and for rejections whose comment
                    // is "null".
                    String reason = "";

                    // Confirmations show the access message. Rejections show the reject message
                    // and build the reason only when the comment is not the text "null".
                    if(notifications.get(position).getType().equals("promo_moderation_confirm")){
                        promoViewHolder.message.setText(R.string.promoteAccess);
                    }
                    else{
                        promoViewHolder.message.setText(R.string.promoReject);
                        if(!notifications.get(position).getPromoComment().equals("null")){
                            reason = getString(R.string.bannedReason)+" "+notifications.get(position).getPromoComment();
                        }
                    }
                    // A book promo is one whose book id is not the text "null". Confirmations
                    // format the promo name and short expiry date into HTML, and rejections format
                    // the reason.
                    if(!notifications.get(position).getBookId().equals("null")){
                        if(notifications.get(position).getType().equals("promo_moderation_confirm")){
                            promoViewHolder.text.setText(Html.fromHtml(String.format(getResources().getString(R.string.promoNotificationAccessDescriptionBook), notifications.get(position).getPromoName(), DateFormatter.getInstance().formatShortDate(notifications.get(position).getPromoExpireAt()))));
                        }
                        else{
                            promoViewHolder.text.setText(Html.fromHtml(String.format(getResources().getString(R.string.promoNotificationRejectDescriptionBook), reason)));
                        }

                        promoViewHolder.root.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Book book = new Book();
                                book.setBookId(Integer.parseInt(notifications.get(position).getBookId()));
                                book.setUserId(Integer.parseInt(notifications.get(position).getToBookAuthorId()));
                                startActivity(new Intent(Notification.this, BookView.class)
                                        .putExtra("book", book));
                            }
                        });
                        ImageLoader.getInstance().displayImage(notifications.get(position).getToBookCover(), promoViewHolder.cover, new DisplayImageOptions.Builder()
                                .showImageForEmptyUri(R.drawable.book_cover_empty)
                                .cacheInMemory(false).cacheOnDisk(true)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .displayer(new ImageDisplayer())
                                .build());
                        promoViewHolder.cover.setVisibility(View.VISIBLE);
                        promoViewHolder.poemName.setVisibility(View.GONE);
                    }

                    // A poem promo is checked after the book case, so if both ids are set, the
                    // poem's text, tap target and hidden cover win. If neither is set, the text
                    // and root listener keep their previous values.
                    if(!notifications.get(position).getPoemId().equals("null")){
                        if(notifications.get(position).getType().equals("promo_moderation_confirm")){
                            promoViewHolder.text.setText(Html.fromHtml(String.format(getResources().getString(R.string.promoNotificationAccessDescriptionPoem), notifications.get(position).getPromoName(), DateFormatter.getInstance().formatShortDate(notifications.get(position).getPromoExpireAt()))));
                        }
                        else{
                            promoViewHolder.text.setText(Html.fromHtml(String.format(getResources().getString(R.string.promoNotificationRejectDescriptionPoem), reason)));
                        }

                        promoViewHolder.root.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startActivity(new Intent(Notification.this, PoemView.class)
                                        .putExtra("poemId",notifications.get(position).getPoemId())
                                        .putExtra("poemUserId",notifications.get(position).getToPoemAuthorId()));
                            }
                        });

                        // Poem promos hide the cover and show the poem title instead, the reverse
                        // of the book case.
                        promoViewHolder.cover.setVisibility(View.GONE);
                        promoViewHolder.poemName.setText(getString(R.string.createMainTvPoems)+" «" + notifications.get(position).getToPoemTitle() + "»");
                        promoViewHolder.poemName.setVisibility(View.VISIBLE);
                    }

                    break;
            }
        }

        /**
         * Holds the promo row's views. The book and poem branches show either the cover or the
         * poem title.
         */
        public class PromoViewHolder extends RecyclerView.ViewHolder{

            RelativeLayout root;
            CircleImageView avatar;
            ImageView cover;
            TextView authorName;
            TextView message;
            TextView text;
            TextView poemName;

            public PromoViewHolder(View itemView) {
                super(itemView);
                root = itemView.findViewById(R.id.notificationPromoRoot);
                avatar = itemView.findViewById(R.id.notificationPromoAvatar);
                cover = itemView.findViewById(R.id.notificationPromoCoverBook);
                authorName = itemView.findViewById(R.id.notificationPromoAuthorName);
                message = itemView.findViewById(R.id.notificationPromoMessage);
                text = itemView.findViewById(R.id.notificationPromoText);
                poemName = itemView.findViewById(R.id.notificationPromoNamePoem);
            }
        }

        /**
         * Holds the gift row's views. The title text depends on the gift amount.
         */
        public class GiftProViewHolder extends RecyclerView.ViewHolder{
            CircleImageView avatar;
            TextView authorName;
            TextView title;
            TextView message;

            public GiftProViewHolder(View itemView) {
                super(itemView);
                avatar = itemView.findViewById(R.id.notificationGiftProAvatar);
                authorName = itemView.findViewById(R.id.notificationGiftProAuthorName);
                title = itemView.findViewById(R.id.notificationGiftProTvTitle);
                message = itemView.findViewById(R.id.notificationGiftProTvMsg);
            }
        }

        /**
         * Holds the new-blog row's views. attaches is the container that receives the optional
         * image built at bind time.
         */
        public class NewBlogViewHolder extends RecyclerView.ViewHolder{
            CircleImageView avatar;
            TextView authorName;
            TextView blogName;
            AutoLinkTextView text;
            TextView genre;
            RelativeLayout root;
            LinearLayout attaches;

            public NewBlogViewHolder(View itemView) {
                super(itemView);
                avatar = itemView.findViewById(R.id.notificationNewBlogAvatar);
                authorName = itemView.findViewById(R.id.notificationNewBlogAuthorName);
                blogName = itemView.findViewById(R.id.notificationNewBlogName);
                text = itemView.findViewById(R.id.notificationNewBlogText);
                genre = itemView.findViewById(R.id.notificationNewBlogGenre);
                root= itemView.findViewById(R.id.notificationNewBlogRoot);
                attaches= itemView.findViewById(R.id.notificationNewBlogLlAttaches);
            }
        }

        /**
         * Holds the shared layout for comment likes and blog likes. Both message strings are
         * resolved once per holder so that binds do not look them up again.
         */
        public class LikeCommentViewHolder extends RecyclerView.ViewHolder{
            CircleImageView avatar;
            TextView authorName;
            TextView poemName;
            AppCompatImageView cover;
            TextView message;
            AutoLinkTextView commentText;
            RelativeLayout root;
            /**
             * The message for any comment like. blogLikeText is used only for blog likes.
             */
            String commentLikeText;
            String blogLikeText;

            public LikeCommentViewHolder(View itemView) {
                super(itemView);
                avatar = itemView.findViewById(R.id.notificationCommentAuthorLikeAvatar);
                authorName = itemView.findViewById(R.id.notificationCommentAuthorLikeName);
                poemName = itemView.findViewById(R.id.notificationCommentNamePoem);
                cover = itemView.findViewById(R.id.notificationCommentCoverBook);
                message = itemView.findViewById(R.id.notificationCommentLikeMessage);
                commentText = itemView.findViewById(R.id.notificationCommentCommentText);
                root= itemView.findViewById(R.id.notificationCommentRoot);
                commentLikeText = getString(R.string.notificationCommentLikeMessage);
                blogLikeText = getString(R.string.notificationBlogLike);
            }
        }

        /**
         * Holds the new-poem row's views. coverMask is shown together with the cover.
         */
        public class PoemNewViewHolder extends RecyclerView.ViewHolder{
            CircleImageView avatar;
            TextView authorName;
            ImageView cover;
            TextView coverMask;
            TextView poemName;
            TextView text;
            RelativeLayout root;

            public PoemNewViewHolder(View itemView) {
                super(itemView);
                avatar = itemView.findViewById(R.id.notificationPoemNewAvatar);
                authorName = itemView.findViewById(R.id.notificationPoemNewAuthorName);
                cover = itemView.findViewById(R.id.notificationPoemNewCover);
                coverMask = itemView.findViewById(R.id.notificationPoemNewCoverMask);
                poemName = itemView.findViewById(R.id.notificationPoemNewNamePoem);
                text = itemView.findViewById(R.id.adapterPoemsProfileTvText);
                root= itemView.findViewById(R.id.notificationPoemNewRoot);
            }
        }

        /**
         * Holds the comment row shared by poem and blog comments. poemName shows either the poem's
         * quoted title or the blog's title.
         */
        public class PoemCommentViewHolder extends RecyclerView.ViewHolder{
            CircleImageView avatar;
            TextView authorName;
            AutoLinkTextView commentText;
            TextView poemName;
            TextView message;
            RelativeLayout root;

            public PoemCommentViewHolder(View itemView) {
                super(itemView);
                avatar = itemView.findViewById(R.id.notificationCommentAvatar);
                authorName = itemView.findViewById(R.id.notificationCommentAuthorName);
                commentText = itemView.findViewById(R.id.notificationCommentCommentText);
                poemName = itemView.findViewById(R.id.notificationCommentNamePoem);
                message = itemView.findViewById(R.id.notificationCommentMessage);
                root= itemView.findViewById(R.id.notificationCommentRoot);
            }
        }

        /**
         * Holds the poem-like row's views.
         */
        public class PoemLikeViewHolder extends RecyclerView.ViewHolder{
            CircleImageView avatar;
            TextView name;
            TextView poemName;
            RelativeLayout root;

            public PoemLikeViewHolder(View itemView) {
                super(itemView);
                avatar = itemView.findViewById(R.id.notificationLikePoemAvatar);
                name = itemView.findViewById(R.id.notificationLikePoemName);
                poemName = itemView.findViewById(R.id.notificationLikePoemNamePoem);
                root = itemView.findViewById(R.id.notificationLikeRoot);
            }
        }

        /**
         * Holds the clap row's views. count shows the number of claps with a plus sign.
         */
        public class NewClapsViewHolder extends RecyclerView.ViewHolder{
            CircleImageView avatar;
            TextView authorName;
            AppCompatImageView cover;
            TextView message;
            TextView count;

            public NewClapsViewHolder(View itemView) {
                super(itemView);
                avatar = itemView.findViewById(R.id.notificationNewClapsAvatar);
                authorName = itemView.findViewById(R.id.notificationNewClapsAuthorName);
                cover = itemView.findViewById(R.id.notificationNewClapsCoverBook);
                message = itemView.findViewById(R.id.notificationNewClapsMessage);
                count = itemView.findViewById(R.id.notificationNewClapsCount);
            }
        }

        /**
         * Holds the new-chapter row's views.
         */
        public class NewChapterViewHolder extends RecyclerView.ViewHolder{
            CircleImageView avatar;
            TextView authorName;
            TextView bookName;
            TextView chapterName;
            Button btnRead;
            AppCompatImageView cover;

            public NewChapterViewHolder(View itemView) {
                super(itemView);
                avatar = itemView.findViewById(R.id.notificationNewChapterAvatar);
                authorName = itemView.findViewById(R.id.notificationNewChapterAuthorName);
                // Typefaces are applied once, when the holder is created. Binds only change text
                // and images, so the fonts survive recycling.
                authorName.setTypeface(FontManager.getRegularTypeface(getApplicationContext()));
                bookName = itemView.findViewById(R.id.notificationNewChapterBookName);
                chapterName = itemView.findViewById(R.id.notificationNewChapterChapterName);
                chapterName.setTypeface(FontManager.getBoldTypeface(getApplicationContext()));
                btnRead = itemView.findViewById(R.id.notificationNewChapterBtnRead);
                btnRead.setTypeface(FontManager.getBoldTypeface(getApplicationContext()));
                bookName.setTypeface(FontManager.getRegularTypeface(getApplicationContext()));
                TextView textView = itemView.findViewById(R.id.notificationNewChapterMessage);
                textView.setTypeface(FontManager.getBoldTypeface(getApplicationContext()));
                cover = itemView.findViewById(R.id.notificationNewChapterCoverBook);
            }
        }

        /**
         * Holds the new-book row's views. Typefaces are set once here and not on each bind.
         */
        public class NewBookViewHolder extends RecyclerView.ViewHolder{
            CircleImageView avatar;
            TextView authorName;
            TextView bookName;
            TextView genre;
            AutoLinkTextView description;

            Button btnRead;
            AppCompatImageView cover;

            public NewBookViewHolder(View itemView) {
                super(itemView);
                avatar = itemView.findViewById(R.id.notificationNewBookAvatar);
                authorName = itemView.findViewById(R.id.notificationNewBookAuthorName);
                authorName.setTypeface(FontManager.getRegularTypeface(getApplicationContext()));
                bookName = itemView.findViewById(R.id.notificationNewBookBookName);
                genre = itemView.findViewById(R.id.notificationNewBookGenre);
                description = itemView.findViewById(R.id.notificationNewBookDescription);

                btnRead = itemView.findViewById(R.id.notificationNewBookBtnRead);
                btnRead.setTypeface(FontManager.getBoldTypeface(getApplicationContext()));
                genre.setTypeface(FontManager.getRegularTypeface(getApplicationContext()));
                bookName.setTypeface(FontManager.getBoldTypeface(getApplicationContext()));
                TextView textView = itemView.findViewById(R.id.notificationNewBookMessage);
                textView.setTypeface(FontManager.getBoldTypeface(getApplicationContext()));
                cover = itemView.findViewById(R.id.notificationBookCoverBook);
            }
        }

        /**
         * Holds the follow row's views. btnSubscribe is restyled on each bind from the item's
         * follow flag.
         */
        public class FollowViewHolder extends RecyclerView.ViewHolder{
            CircleImageView avatar;
            TextView name;
            RelativeLayout root;
            Button btnSubscribe;

            public FollowViewHolder(View itemView) {
                super(itemView);
                avatar = itemView.findViewById(R.id.notificationFollowAvatar);
                name = itemView.findViewById(R.id.notificationFollowName);
                root = itemView.findViewById(R.id.notificationFollowRoot);
                btnSubscribe = itemView.findViewById(R.id.notificationFollowBtnSubscribe);
                name.setTypeface(FontManager.getRegularTypeface(getApplicationContext()));
                TextView textView = itemView.findViewById(R.id.notificationFollowMessage);
                textView.setTypeface(FontManager.getBoldTypeface(getApplicationContext()));
            }
        }

        /**
         * Holds the new and answered book comment row's views. The message line's text is set per
         * type on bind.
         */
        public class NewCommentViewHolder extends RecyclerView.ViewHolder{
            CircleImageView avatar;
            TextView authorName;
            AutoLinkTextView commentText;
            TextView message;
            AppCompatImageView cover;
            RelativeLayout root;

            public NewCommentViewHolder(View itemView) {
                super(itemView);
                avatar = itemView.findViewById(R.id.notificationCommentAvatar);
                authorName = itemView.findViewById(R.id.notificationCommentAuthorName);
                authorName.setTypeface(FontManager.getRegularTypeface(getApplicationContext()));
                commentText = itemView.findViewById(R.id.notificationCommentCommentText);
                message = itemView.findViewById(R.id.notificationCommentMessage);
                message.setTypeface(FontManager.getBoldTypeface(getApplicationContext()));
                cover = itemView.findViewById(R.id.notificationCommentCoverBook);
                root= itemView.findViewById(R.id.notificationCommentRoot);
            }
        }

        /**
         * Holds the book-like row's views, with typefaces applied once at creation.
         */
        public class BookLikeViewHolder extends RecyclerView.ViewHolder{
            CircleImageView avatar;
            TextView name;
            TextView bookName;
            AppCompatImageView cover;
            RelativeLayout root;

            public BookLikeViewHolder(View itemView) {
                super(itemView);
                avatar = itemView.findViewById(R.id.notificationLikeBookAvatar);
                name = itemView.findViewById(R.id.notificationLikeBookName);
                name.setTypeface(FontManager.getRegularTypeface(getApplicationContext()));
                bookName = itemView.findViewById(R.id.notificationLikeBookNameBook);
                bookName.setTypeface(FontManager.getBoldTypeface(getApplicationContext()));
                cover = itemView.findViewById(R.id.notificationLikeBookCover);
                root= itemView.findViewById(R.id.notificationLikeRoot);
            }
        }
    }
}
