/*
 * Shows per-item statistics for the user's books, blogs or poems, with a header row that carries
 * the total. initViews reads the screen's parameters from the intent extras and calls
 * loadStatistics. loadStatistics starts one of two AsyncTasks: the overall views request when no
 * detail type is given, and the detail request (likes, bookmarks, comments, claps, read time)
 * otherwise. Each task posts a multipart form, parses the JSON array on the main thread into the
 * shared items list, puts a summed header item at index 0 and calls refreshList. refreshList sorts
 * the list and creates or notifies the adapter, whose header buttons change the sort order and
 * whose rows open the item's viewer screen.
 */
package com.bravilia.android.profile.statistics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravilia.android.R;
import com.bravilia.android.blog.BlogView;
import com.bravilia.android.book.BookView;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.objects.Book;
import com.bravilia.android.poem.PoemView;
import com.bravilia.android.support.DateFormatter;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.NumberFormatter;
import com.bravilia.android.support.SessionCleaner;
import com.bravilia.android.support.SnackbarHelper;
import com.bravilia.android.support.ImageLoaderSetup;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;

public class ViewsDetailStatistics extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Looked up in initViews, so it stays null until onCreate has set the content view.
     */
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;

    /**
     * Shared by both fetch tasks and the adapter. After a successful load, index 0 holds the
     * header item (kind 0) and the remaining entries hold content rows (kind 1). Every write
     * happens in onPostExecute or in a click handler, so all changes run on the main thread.
     */
    ArrayList<StatisticsItem> items = new ArrayList<>();
    /**
     * The running task is kept so that a later refresh can cancel it before starting a new one.
     */
    StatisticsFetchTask statisticsTask;
    DetailFetchTask detailTask;
    /**
     * Content category sent to the server and switched on for the header title and row clicks:
     * "book_type", "blog_type" or "poem_type".
     */
    String type;
    /**
     * When non-null, the detail request is used and the row layouts are chosen by this value; when
     * null, the overall views request is used.
     */
    String typeDetail;
    /**
     * Period filter for the detail request; it is sent only together with typeView, and the header
     * shows it as a formatted date.
     */
    String inDate;
    String typeView;
    StatisticsAdapter adapter;
    /**
     * Starts as "new", so the first refreshList orders rows by creation value before the user
     * presses a sort button.
     */
    String sortOrder = "new";

    /**
     * Called on first display and on every pull-to-refresh. cancel(false) does not interrupt a
     * request that is already running, but AsyncTask then calls onCancelled instead of
     * onPostExecute, so a stale response never overwrites items. Only the task matching the
     * current mode is cancelled and replaced.
     */
    private void loadStatistics() {
        if (typeDetail != null) {
            if (detailTask != null) {
                detailTask.cancel(false);
            }
            detailTask = new DetailFetchTask();
            detailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if (statisticsTask != null) {
                statisticsTask.cancel(false);
            }
            statisticsTask = new StatisticsFetchTask();
            statisticsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void initViews() {
        recyclerView = findViewById(R.id.statisticsViewsDetailRv);
        swipeRefresh = findViewById(R.id.statisticsViewsDetailRefresh);
        // A pull gesture re-runs the same request. The spinner is turned off again in each task's
        // onPostExecute, on both success and failure.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadStatistics();
            }
        });


        recyclerView.setLayoutManager(new LinearLayoutManager(this.getApplicationContext()));


        // The extras must be read before loadStatistics runs, because the tasks send type,
        // typeDetail, inDate and typeView with the request. If there are no extras, all four stay
        // null.
        Bundle arg = getIntent().getExtras();
        if (arg != null) {
            type = arg.getString("type");
            typeDetail = arg.getString("typeDetail");
            inDate = arg.getString("inDate");
            typeView = arg.getString("typeView");
        }


        loadStatistics();
    }

    /**
     * Re-sorts items with the current sortOrder, then tells the RecyclerView. The adapter is
     * created lazily on the first successful load, so an empty list never gets an adapter before
     * data arrives.
     */
    private void refreshList() {

        // For "popular" the comparator puts higher counts first. For "new" it compares createdAt
        // as strings in reverse order. Any other value leaves the relative order unchanged.
        Collections.sort(items, new Comparator<StatisticsItem>() {
            @Override
            public int compare(StatisticsItem o1, StatisticsItem o2) {
                switch (sortOrder) {
                    default:
                        return 0;
                    case "popular":
                        return o2.count - o1.count;
                    case "new":
                        return o2.createdAt.compareTo(o1.createdAt);
                }
            }
        });

        // Keep the header item (kind 0) in front of the content items
        Collections.sort(items, new Comparator<StatisticsItem>() {
            @Override
            public int compare(StatisticsItem o1, StatisticsItem o2) {
                return o1.kind - o2.kind;
            }
        });


        // The first call attaches a new adapter. Later calls rebind every row, and that rebinding
        // also refreshes the header buttons' enabled state.
        if (adapter == null) {
            adapter = new StatisticsAdapter();
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Being public with a single View parameter, this matches the signature Android requires for a
     * click handler named in a layout's onClick attribute. It closes the screen the same way the
     * back button does.
     */
    public void onClickStatisticsViewsDetail(View v) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before initViews, because initViews looks up views from it.
        setContentView(R.layout.statistics_views_detail);
        ImageLoaderSetup.initImageLoader(getApplicationContext());
        initViews();
    }

    /**
     * Position 0 is always the header view type and every other position is a content row. Both
     * layouts depend on typeDetail.
     */
    private class StatisticsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // These are the views layouts, used when typeDetail is null or holds a value not
            // listed below.
            int headerView = R.layout.statistics_views_detail_header_views;
            int contentView = R.layout.statistics_views_detail_adapter_views;
            if (typeDetail != null) {
                switch (typeDetail) {
                    default:
                        break;
                    case "likes":
                        headerView = R.layout.statistics_views_detail_header_likes;
                        contentView = R.layout.statistics_views_detail_adapter_likes;
                        break;

                    case "bookmarks":
                        headerView = R.layout.statistics_views_detail_header_bookmarks;
                        contentView = R.layout.statistics_views_detail_adapter_bookmarks;
                        break;

                    case "comments":
                        headerView = R.layout.statistics_views_detail_header_comments;
                        contentView = R.layout.statistics_views_detail_adapter_comments;
                        break;

                    case "claps":
                        headerView = R.layout.statistics_views_detail_header_claps;
                        contentView = R.layout.statistics_views_detail_adapter_claps;
                        break;

                    case "read_time":
                        headerView = R.layout.statistics_views_detail_header_time;
                        contentView = R.layout.statistics_views_detail_adapter_time;
                        break;

                }
            }

            // View type 0 inflates the header. Any other type, including 1, falls through to the
            // content row.
            switch (viewType) {
                case 0:
                    View header = LayoutInflater.from(parent.getContext()).inflate(headerView, parent, false);
                    return new HeaderViewHolder(header);

                default:
                case 1:
                    View itemBook = LayoutInflater.from(parent.getContext()).inflate(contentView, parent, false);
                    return new ItemViewHolder(itemBook);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case 0:
                    HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

                    // The header item's countText holds the formatted total built by the fetch
                    // task. For read time it was reformatted as a duration.
                    headerViewHolder.headerCountView.setText(items.get(position).countText);
                    // Any sortOrder other than "new" or "popular" leaves the buttons as they are.
                    switch (sortOrder) {
                        case "new":
                            headerViewHolder.newButton.setEnabled(false);
                            headerViewHolder.popularButton.setEnabled(true);
                            break;

                        case "popular":
                            headerViewHolder.newButton.setEnabled(true);
                            headerViewHolder.popularButton.setEnabled(false);
                            break;
                    }
                    // The listeners are set again on every bind, so each press acts on the holder
                    // currently shown. The explicit enable/disable after refreshList updates the
                    // buttons at once, and the rebind from notifyDataSetChanged sets the same
                    // state.
                    headerViewHolder.newButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sortOrder = "new";
                            refreshList();


                            headerViewHolder.popularButton.setEnabled(true);
                            headerViewHolder.newButton.setEnabled(false);
                        }
                    });

                    headerViewHolder.popularButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sortOrder = "popular";
                            refreshList();

                            headerViewHolder.popularButton.setEnabled(false);
                            headerViewHolder.newButton.setEnabled(true);
                        }
                    });


                    break;

                case 1:
                    final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                    // The title has already had its newlines replaced with spaces during parsing,
                    // so it shows on one line.
                    itemViewHolder.nameView.setText(items.get(position).title);

                    // dayCountView is only looked up for read-time rows. For every other detail
                    // type it is null, and this block is skipped.
                    if (itemViewHolder.dayCountView != null) {
                        // The raw "0" is never passed through formatReadingTime, so this equality
                        // check still hides zero-growth rows in read-time mode.
                        if (items.get(position).sumDay == null || items.get(position).sumDay.equals("0")) {
                            itemViewHolder.dayCountView.setVisibility(View.GONE);
                        } else {
                            itemViewHolder.dayCountView.setText(getString(R.string.statisticsTvCountDay) + " +" + items.get(position).sumDay);
                            itemViewHolder.dayCountView.setVisibility(View.VISIBLE);
                        }
                    }
                    itemViewHolder.countView.setText(items.get(position).countText);

                    // The click handler reads holder.getAdapterPosition() when the click happens
                    // instead of the bound position, because a later re-sort can move the row
                    // without rebinding this listener first.
                    itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (type) {

                                case "book_type":
                                    // Book ids are parsed to int for the Book object, so a
                                    // non-numeric id or stored user id throws
                                    // NumberFormatException here. Blogs and poems pass the ids on
                                    // as strings.
                                    Book book = new Book();
                                    book.setBookId(Integer.parseInt(items.get(holder.getAdapterPosition()).id));
                                    // The viewer screens receive the current user's stored id as
                                    // the owner, because these statistics cover only that user's
                                    // own content.
                                    book.setUserId(Integer.parseInt(getSharedPreferences("settings", MODE_PRIVATE).getString("id", "")));
                                    startActivity(new Intent(ViewsDetailStatistics.this, BookView.class)
                                            .putExtra("book", book));
                                    break;

                                case "blog_type":
                                    startActivity(new Intent(ViewsDetailStatistics.this, BlogView.class)
                                            .putExtra("blogId", items.get(holder.getAdapterPosition()).id)
                                            .putExtra("blogUserId", getSharedPreferences("settings", MODE_PRIVATE).getString("id", "")));
                                    break;
                                case "poem_type":
                                    startActivity(new Intent(ViewsDetailStatistics.this, PoemView.class)
                                            .putExtra("poemId", items.get(holder.getAdapterPosition()).id)
                                            .putExtra("poemUserId", getSharedPreferences("settings", MODE_PRIVATE).getString("id", "")));
                                    break;
                            }
                        }
                    });
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // The count is 0 until the first successful load; after that it is always at least 1,
            // because the header is added even when the array is empty.
            return items == null ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Which row is the header depends only on position, so refreshList must keep the
            // kind-0 item at index 0.
            return position == 0 ? 0 : 1;
        }


        private class HeaderViewHolder extends RecyclerView.ViewHolder {

            TextView titleView;
            TextView headerCountView;
            TextView dateView;
            Button newButton;
            Button popularButton;

            /**
             * The header's title and date are set once, here, because they depend only on the
             * screen's parameters and not on the bound item.
             */
            private HeaderViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.statisticsViewsDetailTvTypeName);
                headerCountView = itemView.findViewById(R.id.statisticsViewsDetailTvCount);
                newButton = itemView.findViewById(R.id.statisticsViewsDetailBtnSortNew);
                popularButton = itemView.findViewById(R.id.statisticsViewsDetailBtnSortPopular);
                dateView = itemView.findViewById(R.id.statisticsViewsDetailTvDate);

                // inDate is shown as a date formatted for the period that typeView names. When
                // inDate is null, the layout's own text stays in place.
                if (inDate != null) {
                    dateView.setText(DateFormatter.getInstance().formatDateByPeriod(inDate, typeView));
                }

                // A type value outside the three listed leaves the title text unchanged.
                switch (type) {

                    case "book_type":
                        titleView.setText(R.string.drawerBtnBooks);
                        break;

                    case "blog_type":
                        titleView.setText(R.string.drawerBtnBlogs);
                        break;
                    case "poem_type":
                        titleView.setText(R.string.drawerBtnPoems);
                        break;
                }


            }
        }

        private class ItemViewHolder extends RecyclerView.ViewHolder {

            TextView nameView;
            TextView countView;
            TextView dayCountView;

            private ItemViewHolder(View itemView) {
                super(itemView);

                nameView = itemView.findViewById(R.id.statisticsViewsDetailNameItem);
                countView = itemView.findViewById(R.id.statisticsViewsDetailItemCount);
                // The day-growth view is only looked up for "read_time". For every other detail
                // type it stays null, and onBindViewHolder checks for that.
                if (typeDetail != null) {
                    switch (typeDetail) {
                        default:
                            break;

                        case "read_time":
                            dayCountView = itemView.findViewById(R.id.statisticsViewsDetailDayCount);
                            break;
                    }
                }
            }
        }
    }


    /**
     * One row of the list: countText is the display string, count is the numeric value used for
     * sorting and totals, and kind 0 marks the header while kind 1 marks content.
     */
    private class StatisticsItem {
        int kind = 1;
        String id;
        String title;
        String countText;
        int count;
        String createdAt;
        /**
         * Set only by the detail task, and only when the server object has "sum_day"; otherwise it
         * stays null and the day-growth view is hidden.
         */
        String sumDay;

        StatisticsItem(String id, String title, String countText, int count, String createdAt, int kind) {
            this.id = id;
            this.title = title;
            this.countText = countText;
            this.count = count;
            this.createdAt = createdAt;
            this.kind = kind;
        }

    }

    /**
     * Fetches overall views per item. doInBackground returns the raw body, or an empty string when
     * the status is not 200 or an IOException occurs, and onPostExecute treats that empty string
     * as a connection failure.
     */
    private class StatisticsFetchTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {

            MultipartBody.Builder buildMultipartBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("type", type)
                    .addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""));

            // The later post() call replaces the empty body given to method(), so the multipart
            // form is what gets sent.
            Request request = new Request.Builder()
                    .url("https://www.app-backend.example/api/get_user_statistics_views.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(buildMultipartBody.build())
                    .build();

            try {

                Response response = HttpClientHolder.getClient().newCall(request).execute();

                // The body is closed on both the error path and the success path. string() reads
                // it completely before close() is called.
                ResponseBody body = response.body();

                int statusCode = response.code();
                if (statusCode != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (body != null) {
                        body.close();
                    }
                    return "";
                }
                String result = "";
                if (body != null) {
                    result = body.string();
                    body.close();
                }
                return result;
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }


        @Override
        protected void onPostExecute(String json) {
            // The spinner is stopped before any branch, so it also stops on a failed load or an
            // expired session.
            swipeRefresh.setRefreshing(false);
            if (json.isEmpty()) {
                SnackbarHelper.getInstance().showConnectSnackbar(swipeRefresh);
                return;
            }
            Log.e("Стат", json);
            // "0" means the session is no longer valid: clear it and go to authorization
            if (json.equals("0")) {
                new SessionCleaner(new WeakReference<Context>(getApplicationContext()));
                // FLAG_ACTIVITY_CLEAR_TASK with FLAG_ACTIVITY_NEW_TASK removes the existing back
                // stack, so Back from the authorization screen cannot return here.
                startActivity(new Intent(getApplicationContext(), Authorization.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } else {
                try {
                    JSONArray jsonArray = new JSONArray(json);
                    // The list is cleared before parsing so that a refresh replaces the rows
                    // instead of adding to them.
                    items.clear();
                    int totalViews = 0;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each "views" string is parsed as an int and summed for the header. For
                        // example, values "5" and "12" give a total of 17, and the header shows 17
                        // formatted by NumberFormatter.
                        totalViews += Integer.parseInt(jsonArray.getJSONObject(i).getString("views"));
                        items.add(new StatisticsItem(jsonArray.getJSONObject(i).getString("id"),
                                jsonArray.getJSONObject(i).getString("title").replaceAll("\n", " "),
                                NumberFormatter.getInstance().formatNumber(jsonArray.getJSONObject(i).getString("views")),
                                Integer.parseInt(jsonArray.getJSONObject(i).getString("views")),
                                jsonArray.getJSONObject(i).getString("created_at"), 1));

                    }
                    // The header gets "0" as its createdAt and kind 0; the kind pass in
                    // refreshList keeps it first whatever sort order is chosen.
                    items.add(0, new StatisticsItem("", "", NumberFormatter.getInstance().formatNumber(totalViews), totalViews, "0", 0));

                    refreshList();
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }


        }
    }

    /**
     * Works like StatisticsFetchTask, but asks for one statistic chosen by typeDetail. It reads
     * "sum" in place of "views" and also picks up the optional per-day "sum_day".
     */
    private class DetailFetchTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {

            MultipartBody.Builder buildMultipartBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("type", type)
                    .addFormDataPart("type_detail", typeDetail)
                    .addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""));
            // The period filter is sent only when both typeView and inDate are present; with
            // either one missing, no date filter is sent.
            if (typeView != null && inDate != null) {
                buildMultipartBody.addFormDataPart("type_view_date", typeView)
                        .addFormDataPart("in_date", inDate);
            }
            Request request = new Request.Builder()
                    .url("https://www.app-backend.example/api/get_user_statistics_detail.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(buildMultipartBody.build())
                    .build();

            try {

                Response response = HttpClientHolder.getClient().newCall(request).execute();

                ResponseBody body = response.body();

                int statusCode = response.code();
                if (statusCode != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (body != null) {
                        body.close();
                    }
                    return "";
                }
                String result = "";
                if (body != null) {
                    result = body.string();
                    body.close();
                }
                return result;
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }


        @Override
        protected void onPostExecute(String json) {
            swipeRefresh.setRefreshing(false);

            if (json.isEmpty()) {
                SnackbarHelper.getInstance().showConnectSnackbar(swipeRefresh);
                return;
            }
            Log.e("Стат1", json);
            // "0" means the session is no longer valid: clear it and go to authorization
            if (json.equals("0")) {
                new SessionCleaner(new WeakReference<Context>(getApplicationContext()));
                startActivity(new Intent(getApplicationContext(), Authorization.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } else {
                try {
                    JSONArray jsonArray = new JSONArray(json);
                    items.clear();
                    int totalViews = 0;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // The header total is the sum of every item's "sum" and is taken while the
                        // values are still plain numbers, before any read-time formatting.
                        totalViews += Integer.parseInt(jsonArray.getJSONObject(i).getString("sum"));
                        StatisticsItem item = new StatisticsItem(jsonArray.getJSONObject(i).getString("id"),
                                jsonArray.getJSONObject(i).getString("title").replaceAll("\n", " "),
                                NumberFormatter.getInstance().formatNumber(jsonArray.getJSONObject(i).getString("sum")),
                                Integer.parseInt(jsonArray.getJSONObject(i).getString("sum")),
                                jsonArray.getJSONObject(i).getString("created_at"), 1);
                        if (jsonArray.getJSONObject(i).has("sum_day")) {
                            item.sumDay = jsonArray.getJSONObject(i).getString("sum_day");
                        }
                        items.add(item);
                    }
                    items.add(0, new StatisticsItem("", "", NumberFormatter.getInstance().formatNumber(totalViews), totalViews, "0", 0));
                    // In read-time mode every countText, including the header's, is replaced with
                    // a duration built from the numeric count. Only non-zero sumDay values are
                    // formatted, so onBindViewHolder can still hide rows whose raw value is "0".
                    if ("read_time".equals(typeDetail)) {
                        for (int i = 0; i < items.size(); ++i) {
                            items.get(i).countText = DateFormatter.getInstance().formatReadingTime(String.valueOf(items.get(i).count), getApplicationContext());
                            if (items.get(i).sumDay != null && !items.get(i).sumDay.equals("0")) {
                                items.get(i).sumDay = DateFormatter.getInstance().formatReadingTime(items.get(i).sumDay, getApplicationContext());
                            }
                        }
                    }
                    // refreshList only runs when the whole array parses. A JSONException skips it,
                    // so the adapter is not notified.
                    refreshList();
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }


        }
    }


}
