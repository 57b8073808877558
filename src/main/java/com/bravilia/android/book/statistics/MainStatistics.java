/*
 * Shows one book's statistics: all-time totals and today's increments for likes, bookmarks,
 * comments, views, claps and reading time, plus a horizontal paged list of users. onCreate
 * inflates the layout and calls initViews, which reads the book id from the intent, binds the
 * views and starts FetchStatisticsTask; a swipe-to-refresh restarts the same task. The task posts
 * the book id and the saved ids to the server on a background thread. Its onPostExecute shows a
 * connection snackbar on an empty reply, goes to Authorization on the reply "0", and otherwise
 * parses the JSON, fills the views and calls setupBookList. Tapping a block opens DetailStatistics
 * with the texts currently shown.
 */
package com.bravilia.android.book.statistics;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravilia.android.R;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.home.AllHolderFragments;
import com.bravilia.android.objects.UserProfile2;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.DateFormatter;
import com.bravilia.android.support.NumberFormatter;
import com.bravilia.android.support.SnackbarHelper;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.SessionCleaner;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActiveUsersDataSourceFactory;
import unnamed.SearchStateViewModel;
import unnamed.ActiveUsersAdapter;
import unnamed.BookGenreResolver;
import unnamed.ActiveUserDiffCallback;

public class MainStatistics extends AppCompatActivity {
    ActiveUsersAdapter adapter;
    RecyclerView activeUsersList;
    SwipeRefreshLayout refreshLayout;

    TextView title, genres, likesCount, likesDayCount,
            bookmarksCount, bookmarksDayCount,
            commentsCount, commentsDayCount, viewsCount,
            viewsDayCount, clapsCount, clapsDayCount,
            readTimeValue, readTimeDayValue;

    RoundedImageView cover;
    /**
     * Kept so that setupBookList can detach the observers of the previous paged list before
     * building a new one.
     */
    LiveData<PagedList<UserProfile2>> activeUsersLiveData;
    /**
     * The fetch currently in flight; refreshStatistics cancels and replaces it.
     */
    FetchStatisticsTask statisticsTask;
    SearchStateViewModel viewModel;
    /**
     * Empty until initViews reads it from the intent; every request, data source and detail screen
     * uses this id.
     */
    String bookId = "";
    /**
     * Localized prefix placed before each of today's values in onPostExecute.
     */
    String dayLabel;

    /**
     * Runs after every successful statistics load, not once: it gets the activity-scoped view
     * model, creates a fresh adapter, and builds a new paged LiveData for the current bookId with
     * 15 items per page and no placeholders.
     */
    private void setupBookList(){
        //Main data source with users
        viewModel = ViewModelProviders.of(MainStatistics.this).get(SearchStateViewModel.class);
        adapter = new ActiveUsersAdapter(new ActiveUserDiffCallback());
        adapter.setViewModel(viewModel);
        activeUsersList.setAdapter(adapter);

        //configuration for paging
        PagedList.Config config = new PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPageSize(15)
                .build();

        //Creating live data with configuration and source
        if(activeUsersLiveData != null) activeUsersLiveData.removeObservers(MainStatistics.this);
        // Without removing the observers above, each refresh would leave the previous LiveData
        // observed by this activity, and its lists would also be submitted to the adapter field,
        // which by then holds the newest adapter.
        LiveData<PagedList<UserProfile2>> liveData =
                (new LivePagedListBuilder(new ActiveUsersDataSourceFactory(viewModel.getState(),bookId), config))
                        .build();
        activeUsersLiveData = liveData;

        //Observer for paging
        liveData.observe(MainStatistics.this,
                new Observer<PagedList<UserProfile2>>() {
            @Override
            public void onChanged(@Nullable PagedList<UserProfile2> pagedList) {
                // The observer reads the adapter field at call time, so it submits to whichever
                // adapter was created last.
                adapter.submitList(pagedList);
            }
        });
    }

    /**
     * cancel(false) does not interrupt a request already running, but a cancelled AsyncTask skips
     * onPostExecute. Only the newest task therefore updates the views and stops the refresh
     * indicator. The thread pool executor lets it run in parallel rather than on AsyncTask's
     * serial default.
     */
    private void refreshStatistics(){
        if(statisticsTask != null) statisticsTask.cancel(false);
        statisticsTask = new FetchStatisticsTask();
        statisticsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Passes the texts already displayed rather than raw numbers, so the detail screen receives
     * them as formatted, including the day label prefix; type is always book_type and contentId is
     * the current book.
     */
    private void openDetailScreen(String type, String allTime, String toDay){
        startActivity(new Intent(getApplicationContext(), DetailStatistics.class)
        .putExtra("type", "book_type").putExtra("typeDetail", type)
        .putExtra("toDay", toDay).putExtra("allTime", allTime)
        .putExtra("contentId", bookId));
    }

    /**
     * Called from onCreate after setContentView, because findViewById needs the inflated layout.
     */
    private void initViews(){
        if(getIntent().getExtras() == null) finish();
        if(!getIntent().hasExtra("bookId")) finish();
        bookId = getIntent().getStringExtra("bookId");
        dayLabel = getString(R.string.statisticsTvCountDay);

        cover = findViewById(R.id.statisticsRiBookCover);

        title = findViewById(R.id.statisticsTvName);
        genres = findViewById(R.id.statisticsTvGenres);
        likesCount = findViewById(R.id.statisticsTvCountLikes);
        likesDayCount = findViewById(R.id.statisticsTvCountLikesDay);

        //Blocks statistics
        bookmarksCount = findViewById(R.id.statisticsTvCountBookmarks);
        bookmarksDayCount = findViewById(R.id.statisticsTvCountBookmarksDay);
        commentsCount = findViewById(R.id.statisticsTvCountComments);
        commentsDayCount = findViewById(R.id.statisticsTvCountCommentsDay);
        viewsCount = findViewById(R.id.statisticsTvCountViews);
        viewsDayCount = findViewById(R.id.statisticsTvCountViewsDays);
        clapsCount = findViewById(R.id.statisticsTvCountClaps);
        clapsDayCount = findViewById(R.id.statisticsTvCountClapsDay);
        readTimeValue = findViewById(R.id.statisticsTvCountReadTime);
        readTimeDayValue = findViewById(R.id.statisticsTvCountReadTimeDay);
        //Set of views in the horizontal panel
        refreshLayout = findViewById(R.id.statisticsMainRefresh);
        activeUsersList = findViewById(R.id.statisticsRvActiveUsers);
        // Active users scroll horizontally; the adapter is attached later by setupBookList, once
        // statistics have loaded.
        activeUsersList.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.HORIZONTAL, false));

        // A pull-to-refresh reruns the same fetch; onPostExecute turns the spinner off whether the
        // fetch succeeded or not.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshStatistics();
            }
        });

        // The first load starts immediately, without the refresh indicator being turned on.
        refreshStatistics();
    }

    /**
     * Switches on the id of the clicked view: the back button, the active users button, which
     * opens the full list with type active_users_book, and one block per statistic, each opening
     * the detail screen with its total and today's text.
     */
    public void onClickStatisticsMain(View view){
        switch (view.getId()){
            case R.id.statisticsMainBtnBack:
                onBackPressed();
                break;
            case R.id.statisticsBtnActiveUsers:
                startActivity(new Intent(getApplicationContext(), AllHolderFragments.class)
                .putExtra("type", "active_users_book").putExtra("bookId",bookId));
                break;
            case R.id.statisticsMainLikesBlock:
                openDetailScreen("likes",likesCount.getText().toString(), likesDayCount.getText().toString());
                break;
            case R.id.statisticsMainBookmarksBlock:
                openDetailScreen("bookmarks",bookmarksCount.getText().toString(), bookmarksDayCount.getText().toString());
                break;
            case R.id.statisticsMainCommentsBlock:
                openDetailScreen("comments",commentsCount.getText().toString(), commentsDayCount.getText().toString());
                break;
            case R.id.statisticsMainViewsBlock:
                openDetailScreen("views",viewsCount.getText().toString(), viewsDayCount.getText().toString());
                break;
            case R.id.statisticsMainClapsBlock:
                openDetailScreen("claps",clapsCount.getText().toString(), clapsDayCount.getText().toString());
                break;
            case R.id.statisticsMainReadTimeBlock:
                openDetailScreen("read_time",readTimeValue.getText().toString(), readTimeDayValue.getText().toString());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistics_main_book);
        // The image loader is initialized before initViews, because initViews starts the fetch
        // whose result displays the cover through ImageLoader.
        ImageLoaderSetup.initImageLoader(getApplicationContext());
        initViews();
    }

    //Getting general statistics
    private class FetchStatisticsTask extends AsyncTask<Void,Void,String>{
        @Override
        protected String doInBackground(Void... voids) {
            Request request;
            // Form fields are the book id plus id and id2 from the private settings preferences,
            // each sent as an empty string when the preference is absent.
            MultipartBody.Builder reqBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM).addFormDataPart("book_id",bookId)
                    .addFormDataPart("id",getSharedPreferences("settings", MODE_PRIVATE)
                            .getString("id",""))
                    .addFormDataPart("id2",getSharedPreferences("settings", MODE_PRIVATE)
                            .getString("id2",""));

            //Sending to a server
            request = new Request.Builder()
                    .url("https://www.books.example/api/get_book_statistics.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(reqBody.build())
                    .build();
            Response responseSend;
            try {
                // execute() blocks until the response arrives, which is allowed here because
                // doInBackground runs off the main thread.
                responseSend = HttpClientHolder.getClient().newCall(request).execute();
                String body;
                ResponseBody respBody = responseSend.body();
                // Only a 200 response returns its body. Any other code is logged and, like an
                // IOException, ends in an empty string, which onPostExecute treats as a connection
                // problem; a 200 with no body also returns an empty string.
                if(responseSend.code() == 200){
                    body = "";
                    if(respBody != null){
                        body = respBody.string();
                        // Closing the body releases the underlying connection back to the client.
                        respBody.close();
                    }
                    return body;
                }else{
                    Log.e("resp"," \ncode " + responseSend.code());
                    if(respBody != null) respBody.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread, so it can update views directly; the spinner is stopped
            // first so it never stays on, whatever the outcome.
            refreshLayout.setRefreshing(false);
            if(s.isEmpty()){
                // The title view only serves as the anchor the snackbar is shown from.
                SnackbarHelper.getInstance().showConnectSnackbar(title);
            }else{
                Log.e("Стат бук",s);
                // The reply "0" is handled as a lost session: a SessionCleaner is created with the
                // application context, and Authorization starts with NEW_TASK and CLEAR_TASK so
                // the existing task, this screen included, is removed.
                if(s.equals("0")){
                    new SessionCleaner(new WeakReference<>(getApplicationContext()));

                    startActivity(new Intent(getApplicationContext(), Authorization.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                }else{
                    //Receive all data about book and process them
                    try {
                        // Expects a JSON array whose first object holds every field read below. A
                        // missing key throws JSONException, which is only printed; views filled so
                        // far keep their values and setupBookList is skipped.
                        JSONObject detailsBook = new JSONArray(s).getJSONObject(0);

                        title.setText(detailsBook.getString("title"));

                        String genreValue = "";

                        // The cover view may be absent from the layout, so the image step is
                        // guarded while the rest still runs.
                        if(cover != null) {
                            String pathCover = detailsBook.getString("cover");
                            String coverPath = "";
                            // The cover name counts as absent when it is the text "null", empty,
                            // or a single space. coverPath then stays empty and the loader shows
                            // book_cover_empty; otherwise the path is built from the owner's
                            // user_id and the file name.
                            if (!pathCover.equals("null") && !pathCover.isEmpty() && !pathCover.equals(" ")) {
                                coverPath = "https://www.books.example/uploads/user_"
                                        + detailsBook.getString("user_id") + "/covers/" + pathCover;
                            }
                            // Images are cached on disk but not in memory and decoded as RGB_565,
                            // which uses two bytes per pixel.
                            ImageLoader.getInstance().displayImage(coverPath, cover,
                                    new DisplayImageOptions.Builder()
                                            .showImageForEmptyUri(R.drawable.book_cover_empty)
                                            .cacheInMemory(false)
                                            .cacheOnDisk(true)
                                            .bitmapConfig(Bitmap.Config.RGB_565)
                                            .build());
                        }

                        // Element 0 of the split is always skipped. For "x;a;b" the loop resolves
                        // a and b through BookGenreResolver to string resources and joins the two
                        // names with ", ". A string without ';' leaves the genre text empty.
                        String[] genresBook = detailsBook.getString("genres").split(";");

                        for(int i = 1; i < genresBook.length; i++){
                            if(i == 1){
                                genreValue = getResources().getString(BookGenreResolver.getGenreNameRes(genresBook[i]));
                            }else{
                                genreValue = genreValue + ", " + getResources().getString(BookGenreResolver.getGenreNameRes(genresBook[i]));
                            }
                        }
                        genres.setText(genreValue);

                        //To assign the number in the common statistics block,
                        // you need to parse the string in the Integer
                        int likes = Integer.parseInt(detailsBook.getString("likes"));
                        int bookmarks = Integer.parseInt(detailsBook.getString("bookmarks"));
                        int comments = Integer.parseInt(detailsBook.getString("comments"));
                        int views = Integer.parseInt(detailsBook.getString("book_views"));
                        int likesDay = Integer.parseInt(detailsBook.getString("likes_day"));
                        int bookmarksDay = Integer.parseInt(detailsBook.getString("bookmarks_day"));
                        int commentsDay = Integer.parseInt(detailsBook.getString("comments_day"));
                        int claps = Integer.parseInt(detailsBook.getString("claps"));
                        int clapsDay = Integer.parseInt(detailsBook.getString("claps_day"));
                        int read = Integer.parseInt(detailsBook.getString("read"));
                        int readDay = Integer.parseInt(detailsBook.getString("read_day"));

                        //Set the values in the text fields according to the received statistics
                        likesCount.setText(NumberFormatter.getInstance().formatNumber(likes));
                        // Today's values are shown as the day label, a space, '+' and the
                        // formatted number.
                        likesDayCount.setText(dayLabel + " " + "+" +
                                NumberFormatter.getInstance().formatNumber(likesDay));

                        bookmarksCount.setText(NumberFormatter.getInstance().formatNumber(bookmarks));
                        bookmarksDayCount.setText(dayLabel + " " + "+" +
                                NumberFormatter.getInstance().formatNumber(bookmarksDay));

                        commentsCount.setText(NumberFormatter.getInstance().formatNumber(comments));
                        commentsDayCount.setText(dayLabel + " " + "+" +
                                NumberFormatter.getInstance().formatNumber(commentsDay));

                        // Only the all-time view count is set here.
                        viewsCount.setText(NumberFormatter.getInstance().formatNumber(views));

                        clapsCount.setText(NumberFormatter.getInstance().formatNumber(claps));
                        clapsDayCount.setText(dayLabel + " " + "+" +
                                NumberFormatter.getInstance().formatNumber(clapsDay));

                        // Reading time goes to DateFormatter as a string together with a context
                        // for formatting; the day value gets the day label but, unlike the other
                        // counters, no '+'.
                        readTimeValue.setText(DateFormatter.getInstance()
                                .formatReadingTime(String.valueOf(read),getApplicationContext()));
                        readTimeDayValue.setText(dayLabel + " " +
                                DateFormatter.getInstance()
                                        .formatReadingTime(String.valueOf(readDay),getApplicationContext()));

                        // The user list is built only after the statistics have parsed, and again
                        // after each successful refresh.
                        setupBookList();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
