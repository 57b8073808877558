/*
 * Shows one statistic for a content item in a RecyclerView, picked by the "type", "typeDetail" and
 * "contentId" intent extras. initViews reads the extras and calls fetchStatistics, which runs
 * FetchStatisticsTask to POST a form that includes the stored "id" and "id2" settings.
 * onPostExecute passes the JSON array either to parseStatEntries, which builds a sortable item
 * list under a total row, or to parseUserEntries, which builds a paged user list for "likes" and
 * "bookmarks". StatisticsAdapter reads those activity-level lists directly, and isUserList decides
 * which list it reads. A reply of "0" clears the session and restarts at Authorization.
 */
package com.bravilia.android.book.statistics;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.bravilia.android.R;
import com.bravilia.android.book.BookView;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.objects.Book;
import com.bravilia.android.objects.UserAccount;
import com.bravilia.android.profile.ProfileViewV2;
import com.bravilia.android.support.DateFormatter;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.NumberFormatter;
import com.bravilia.android.support.SessionCleaner;
import com.bravilia.android.support.SnackbarHelper;

import de.hdodenhof.circleimageview.CircleImageView;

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
import org.json.JSONObject;

public class DetailStatistics extends AppCompatActivity {
    String type;
    String contentId;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    SwipeRefreshLayout refreshLayout;
    StatisticsAdapter adapter;
    FetchStatisticsTask fetchTask;
    ArrayList<StatEntry> statEntries = new ArrayList<>();
    ArrayList<UserEntry> userEntries = new ArrayList<>();
    String typeDetail;
    String allTimeText = "";
    String todayText = "";
    /**
     * The three view-type values 0, 1 and 2 match the literal cases in onBindViewHolder and
     * onCreateViewHolder, so changing one here means changing those switches too.
     */
    int viewTypeHeader = 0;
    int viewTypeItem = 1;
    int viewTypeUser = 2;
    boolean isUserList = false;
    /**
     * Either "sort" (ascending server sort index) or "popular" (descending sum), read by
     * refreshList and by the header buttons; the default "sort" makes the first load ordered by
     * sort index.
     */
    String sortOrder = "sort";
    /**
     * Holds 0 or 1 and serves both as a "header inserted" flag and as the number of header rows
     * subtracted when computing the paging offset.
     */
    int userHeaderAdded = 0;

    /**
     * User-list size before a page is appended, used as the start position of the inserted range.
     */
    int countBeforeLoad;
    /**
     * Set to true when a scroll reaches the end. It is cleared only after a page is parsed or fails to parse, so only
     * one page request runs at a time.
     */
    boolean loadingMore = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistics_views_detail);
        // The image loader has to be set up before any user row binds, because UserHolder binding
        // calls ImageLoader.getInstance().displayImage.
        ImageLoaderSetup.initImageLoader(getApplicationContext());
        initViews();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.statisticsViewsDetailRv);
        refreshLayout = findViewById(R.id.statisticsViewsDetailRefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // For user lists a refresh restarts paging: the rows are dropped and the header
                // flag reset, so the next request sends offset 0 and parseUserEntries inserts a
                // fresh header. Stat lists need no reset because parseStatEntries clears and
                // rebuilds them.
                if (isUserList) {
                    if (adapter != null) adapter.notifyItemRangeRemoved(0, userEntries.size());
                    userEntries.clear();
                    userHeaderAdded = 0;
                }
                fetchStatistics();
            }
        });
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            type = bundle.getString("type");
            typeDetail = bundle.getString("typeDetail");
            contentId = bundle.getString("contentId");
            // Missing extras leave these texts empty; they are only shown in the header row.
            if (getIntent().hasExtra("allTime")) allTimeText = getIntent().getStringExtra("allTime");
            if (getIntent().hasExtra("toDay")) todayText = getIntent().getStringExtra("toDay");
        }
        // likes and bookmarks are shown as a paged list of users
        switch (typeDetail) {
            case "likes":
                isUserList = true;
                break;
            case "bookmarks":
                isUserList = true;
                break;
        }
        // Only paged user lists get the end-of-list listener; stat lists arrive in one response.
        if (isUserList)
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                if (!loadingMore) {
                    // Fires once the last adapter position is on screen, e.g. 5 visible children
                    // starting at position 16 with 21 items gives 21 >= 21 and requests the next
                    // page.
                    if( (visibleItemCount + pastVisibleItems) >= totalItemCount){
                        loadingMore = true;
                        fetchStatistics();
                    }
                }
            }
        });
        fetchStatistics();
    }

    private void fetchStatistics() {
        // The spinner is turned on before the null check, so with no typeDetail it keeps spinning
        // because no task runs to turn it off.
        refreshLayout.setRefreshing(true);
        if (typeDetail != null) {
            // Cancelling without interruption lets the old request finish, but AsyncTask then
            // calls onCancelled instead of onPostExecute, so only the newest task's reply reaches
            // the lists.
            if (fetchTask != null) fetchTask.cancel(false);
            fetchTask = new FetchStatisticsTask();
            fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private class FetchStatisticsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
            multipartBuilder.setType(MultipartBody.FORM);
            multipartBuilder.addFormDataPart("type", type)
            .addFormDataPart("type_detail", typeDetail)
            .addFormDataPart("content_id", contentId)
            .addFormDataPart("id", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""))
            .addFormDataPart("id2", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id2", ""));
            // Only user lists send an offset; stat requests always get the full set.
            if (isUserList) {
                // offset for the next page: the users loaded, the header row left out
                multipartBuilder.addFormDataPart("from", String.valueOf(userEntries.size() - userHeaderAdded));
            }
            // The empty body passed to method() is replaced by post(), so the request that goes
            // out is a POST carrying the multipart form.
            RequestBody requestBody = RequestBody.create(null, new byte[0]);
            Request request = new Request.Builder().method("POST", requestBody).post(multipartBuilder.build()).url("https://www.bookservice.example/api/get_book_statistics_detail.php").build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                ResponseBody body = response.body();
                // Only a 200 reply returns its body text; any other code, or an IOException, falls
                // through to the empty string, which onPostExecute treats as a connection problem.
                if (response.code() == 200) {
                    String answer = "";
                    if (body != null) {
                        answer = body.string();
                        body.close();
                    }
                    return answer;
                }
                Log.e("resp", " \ncode " + response.code());
                if (body != null) {
                    body.close();
                }
            } catch (IOException e){
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String response) {
            refreshLayout.setRefreshing(false);
            // An empty reply, including an empty 200 body, ends here with a connection snackbar
            // and no change to the lists.
            if (response.isEmpty()) {
                SnackbarHelper.getInstance().showConnectSnackbar(refreshLayout);
                return;
            }
            Log.e("\u0421\u0442\u0430\u04421", response);
            // A bare "0" reply means the session is rejected: stored session data is cleared and
            // Authorization starts as a new task that clears the back stack.
            if (response.equals("0")) {
                new SessionCleaner(new WeakReference<>(getApplicationContext()));
                startActivity(new Intent(getApplicationContext(), Authorization.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                return;
            }
            if (isUserList) parseUserEntries(response);
            else parseStatEntries(response);
        }
    }

    /**
     * Rebuilds statEntries from a JSON array of objects with "id", "title", "sum", "created_at",
     * "sort" and optionally "sum_day", puts a total row in front and then sorts the list. A
     * JSONException or a non-numeric field stops parsing partway, leaving the list part-built and
     * the adapter not notified.
     */
    private void parseStatEntries(String response) {
        try {
            JSONArray jsonArray = new JSONArray(response);
            statEntries.clear();
            int allTimeSum = 0;

            for (int i = 0; i < jsonArray.length(); i++) {
                // For most details the header total is the sum of all rows, e.g. sums 5 and 7 give
                // 12. For "views" the next line overwrites the total on each row, so it ends as
                // the last row's "book_views".
                allTimeSum += Integer.parseInt(jsonArray.getJSONObject(i).getString("sum"));
                if ("views".equals(typeDetail)) allTimeSum = Integer.parseInt(jsonArray.getJSONObject(i).getString("book_views"));
                StatEntry entry = new StatEntry(
                        jsonArray.getJSONObject(i).getString("id"),
                        jsonArray.getJSONObject(i).getString("title").replaceAll("\n", " "),
                        NumberFormatter.getInstance().formatNumber(jsonArray.getJSONObject(i).getString("sum")),
                        Integer.parseInt(jsonArray.getJSONObject(i).getString("sum")),
                        jsonArray.getJSONObject(i).getString("created_at"),
                        Integer.parseInt(jsonArray.getJSONObject(i).getString("sort")),
                        viewTypeItem
                );
                // "sum_day" is optional; without it dayCount stays null and the row hides its day
                // line.
                if (jsonArray.getJSONObject(i).has("sum_day")) {
                    entry.dayCount = jsonArray.getJSONObject(i).getString("sum_day");
                }
                statEntries.add(entry);
            }
            // The total row has empty id and title and sort index 0; its view type 0 is what keeps
            // it first after refreshList's second sort.
            StatEntry headerEntry = new StatEntry(
                    "",
                    "",
                    NumberFormatter.getInstance().formatNumber(allTimeSum),
                    allTimeSum,
                    "0",
                    0,
                    viewTypeHeader
            );
            statEntries.add(0, headerEntry);
            // Reading-time values are turned into formatted durations for every entry, the total
            // row included, using the raw numeric sum rather than the number-formatted text. A day
            // count of "0" stays unformatted because binding hides it anyway.
            if ("read_time".equals(typeDetail)) {
                for (int i = 0; i < statEntries.size(); i++) {
                    statEntries.get(i).countText = DateFormatter.getInstance().formatReadingTime(String.valueOf(statEntries.get(i).sum), getApplicationContext());
                    if (statEntries.get(i).dayCount != null && !statEntries.get(i).dayCount.equals("0")) {
                        statEntries.get(i).dayCount = DateFormatter.getInstance().formatReadingTime(statEntries.get(i).dayCount, getApplicationContext());
                    }
                }
            }
            refreshList();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one page of users to userEntries, adds the header row once, and clears loadingMore
     * so the scroll listener can ask for the next page.
     */
    private void parseUserEntries(String response) {
        countBeforeLoad = userEntries.size();
        try {
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                UserEntry entry = new UserEntry(jsonObj, viewTypeUser);
                userEntries.add(entry);
            }
            // The header is inserted at index 0 only once per paging run; onRefresh resets the
            // flag so a refreshed list gets its header back.
            if (userHeaderAdded == 0) {
                // The number passed to this entry is never shown, because binding a user-list
                // header takes its count from allTimeText.
                UserEntry headerEntry = new UserEntry(
                        new UserAccount(),
                        NumberFormatter.getInstance().formatNumber(12),
                        viewTypeHeader
                );

                userEntries.add(0, headerEntry);
                userHeaderAdded = 1;
            }
            loadingMore = false;
            // The first page creates and attaches the adapter. Later pages notify only the
            // appended range, e.g. 21 entries before and 20 added gives an insert at 21 with count
            // 20. After a refresh the start is 0 and the range includes the new header.
            if (adapter == null) {
                adapter = new StatisticsAdapter();
                recyclerView.setAdapter(adapter);
            } else {
                adapter.notifyItemRangeInserted(countBeforeLoad, userEntries.size() - countBeforeLoad);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            loadingMore = false;
        }
    }

    /**
     * Orders statEntries in two passes and then attaches or refreshes the adapter. It is called
     * again from the header buttons after sortOrder changes.
     */
    private void refreshList() {
        Collections.sort(statEntries, new Comparator<StatEntry>() {
            @Override
            public int compare(StatEntry entry1, StatEntry entry2) {
                switch (sortOrder) {
                    case "popular":
                        // "popular" puts the largest sums first; "sort" follows the server's
                        // ascending sort index; any other value leaves the order as it is.
                        return entry2.sum - entry1.sum;
                    case "sort":
                        return entry1.sortIndex - entry2.sortIndex;
                    default:
                        return 0;
                }
            }
        });
        // keeps the header row first
        Collections.sort(statEntries, new Comparator<StatEntry>() {
            @Override
            public int compare(StatEntry entry1, StatEntry entry2) {
                return entry1.viewType - entry2.viewType;
            }
        });
        if (adapter == null) {
            adapter = new StatisticsAdapter();
            recyclerView.setAdapter(adapter);
        } else {
            // A full rebind is needed because sorting can move every row, and it also refreshes
            // the header buttons' enabled state.
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Closes the screen the same way as the back button.
     */
    public void onClickStatisticsViewsDetail(View view) {
        onBackPressed();
    }

    /**
     * Renders either userEntries or statEntries, depending on isUserList, with a header at
     * position 0. Layouts are picked per typeDetail in onCreateViewHolder.
     */
    private class StatisticsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            if (isUserList) {
                if (userEntries == null) return 0;
                else return userEntries.size();
            } else {
                if (statEntries == null) return 0;
                else return statEntries.size();
            }

        }

        @Override
        public int getItemViewType(int position) {
            if (isUserList) return userEntries.get(position).viewType;
            else return statEntries.get(position).viewType;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case 0:
                    HeaderHolder headerHolder = (HeaderHolder) holder;
                    // For stat lists the header count is the computed total row. For user lists it
                    // is the allTime text passed in, since the server sends no total for paged
                    // users.
                    headerHolder.dateView.setText(todayText);
                    if (isUserList) headerHolder.countView.setText(allTimeText);
                    else {
                        headerHolder.countView.setText(statEntries.get(position).countText);
                        // The button for the current order is disabled, so it looks selected and
                        // can't be pressed again.
                        switch (sortOrder) {
                            case "sort":
                                headerHolder.sortNewButton.setEnabled(false);
                                headerHolder.sortPopularButton.setEnabled(true);
                                break;
                            case "popular":
                                headerHolder.sortNewButton.setEnabled(true);
                                headerHolder.sortPopularButton.setEnabled(false);
                                break;
                        }
                        headerHolder.sortNewButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Changing the order only re-sorts the list already loaded;
                                // nothing is fetched again.
                                sortOrder = "sort";
                                refreshList();
                            }
                        });
                        headerHolder.sortPopularButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                sortOrder = "popular";
                                refreshList();
                            }
                        });
                    }
                    break;
                case 1:
                    ItemHolder itemHolder = (ItemHolder) holder;
                    itemHolder.nameView.setText(statEntries.get(position).title);
                    itemHolder.countView.setText(statEntries.get(position).countText);
                    // dayCountView exists only in the "read_time" item layout, so other details
                    // skip the day line.
                    if (itemHolder.dayCountView != null) {
                        if (statEntries.get(position).dayCount != null && !statEntries.get(position).dayCount.equals("0")) {
                            itemHolder.dayCountView.setText(getString(R.string.statisticsTvCountDay) + " +" + statEntries.get(position).dayCount);
                            itemHolder.dayCountView.setVisibility(View.VISIBLE);
                        } else {
                            itemHolder.dayCountView.setVisibility(View.GONE);
                        }
                    }
                    itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only "book_type" statistics open anything. The row's id is treated
                            // as a chapter id inside the book named by contentId, and the book's
                            // owner id is taken from the stored "id" setting.
                            switch (type) {
                                case "book_type":
                                    Book book = new Book();
                                    book.setBookId(Integer.parseInt(contentId));
                                    book.setUserId(Integer.parseInt(getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", "")));
                                    // The position is read when the row is clicked, not when it is
                                    // bound, so the chapter id still matches after a re-sort has
                                    // moved rows.
                                    startActivity(new Intent(DetailStatistics.this, BookView.class).putExtra("book", book).putExtra("goReadChapter", true).putExtra("goReadChapterId", statEntries.get(holder.getAdapterPosition()).id));
                                    break;
                            }
                        }
                    });
                    break;
                case 2:
                    UserHolder userHolder = (UserHolder) holder;
                    userHolder.nameView.setText(userEntries.get(position).user.getName());
                    userHolder.usernameView.setText("@" + userEntries.get(position).user.getUsername());
                    // Clearing the recycled avatar first stops the previous user's picture from
                    // showing while the new one loads.
                    userHolder.avatar.setImageBitmap(null);
                    // Avatars are cached on disk only and decoded as RGB_565 to save memory, with
                    // a placeholder for an empty URL and a 300 ms fade-in.
                    ImageLoader.getInstance().displayImage(userEntries.get(position).user.getAvatar(),
                            userHolder.avatar,
                            new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.empty_avatar)
                                    .displayer(new FadeInBitmapDisplayer(300))
                                    .cacheInMemory(false)
                                    .cacheOnDisk(true)
                                    .bitmapConfig(Bitmap.Config.RGB_565).build());
                    userHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(DetailStatistics.this, ProfileViewV2.class).putExtra("userId", userEntries.get(holder.getAdapterPosition()).user.getId()));
                        }
                    });
                    break;
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The defaults are the "views" layouts, so any typeDetail not listed below, or a null
            // one, gets those.
            int layoutId = R.layout.statistics_views_detail_adapter_views;
            int headerId = R.layout.statistics_views_detail_header_views;
            if (typeDetail != null) {
                switch (typeDetail) {
                    case "views":
                        layoutId = R.layout.statistics_views_detail_adapter_views;
                        break;
                    case "comments":
                        headerId = R.layout.statistics_views_detail_header_comments;
                        layoutId = R.layout.statistics_views_detail_adapter_comments;
                        break;
                    case "likes":
                        headerId = R.layout.statistics_views_detail_header_likes;
                        // Likes and bookmarks share one user-row layout and differ only in their
                        // header.
                        layoutId = R.layout.statistics_users_list;
                        break;
                    case "bookmarks":
                        headerId = R.layout.statistics_views_detail_header_bookmarks;
                        layoutId = R.layout.statistics_users_list;
                        break;
                    case "claps":
                        headerId = R.layout.statistics_views_detail_header_claps;
                        layoutId = R.layout.statistics_views_detail_adapter_claps;
                        break;
                    case "read_time":
                        headerId = R.layout.statistics_views_detail_header_time;
                        layoutId = R.layout.statistics_views_detail_adapter_time;
                        break;
                }
            }
            switch (viewType) {
                case 0:
                    return new HeaderHolder(LayoutInflater.from(parent.getContext()).inflate(headerId, parent, false));
                case 1:
                    return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
                case 2:
                    return new UserHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
            }
            // An unexpected view type falls back to an item row.
            return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
        }

        private class HeaderHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView countView;
            TextView dateView;
            Button sortNewButton;
            Button sortPopularButton;

            private HeaderHolder(View view){
                super(view);
                titleView = view.findViewById(R.id.statisticsViewsDetailTvTypeName);
                countView = view.findViewById(R.id.statisticsViewsDetailTvCount);

                sortNewButton = view.findViewById(R.id.statisticsViewsDetailBtnSortNew);
                // In every header the first sort button's label is replaced by the "list" string,
                // whatever the layout holds.
                sortNewButton.setText(R.string.list);
                sortPopularButton = view.findViewById(R.id.statisticsViewsDetailBtnSortPopular);

                // User-list headers hide the sort buttons' block, since paged users are not
                // re-sorted.
                if (isUserList) {
                    view.findViewById(R.id.statisticsViewsDetailBtnBlock).setVisibility(View.GONE);
                }

                dateView = view.findViewById(R.id.statisticsViewsDetailTvDate);

                // The title follows typeDetail, and a value not listed keeps the layout's own
                // title text.
                switch (typeDetail) {
                    case "views":
                        titleView.setText(R.string.readings_book);
                        break;
                    case "comments":
                        titleView.setText(R.string.showAllCommentsToolBarTitle);
                        break;
                    case "likes":
                        titleView.setText(R.string.likeListToolBarTitle);
                        break;
                    case "bookmarks":
                        titleView.setText(R.string.inBookmarks);
                        break;
                    case "claps":
                        titleView.setText(R.string.applauseFUP);
                        break;
                    case "read_time":
                        titleView.setText(R.string.readTime);
                        break;
                }
            }
        }

        private class ItemHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            TextView countView;
            TextView dayCountView;

            private ItemHolder(View view){
                super(view);
                nameView = view.findViewById(R.id.statisticsViewsDetailNameItem);
                countView = view.findViewById(R.id.statisticsViewsDetailItemCount);
                if (typeDetail != null) {
                    switch (typeDetail) {
                        // Only the "read_time" layout has a day-count view; for the others it
                        // stays null, and binding checks for that.
                        case "read_time":
                            dayCountView = view.findViewById(R.id.statisticsViewsDetailDayCount);
                            break;
                    }
                }
            }
        }

        private class UserHolder extends RecyclerView.ViewHolder {
            CircleImageView avatar;
            TextView nameView;
            TextView usernameView;

            private UserHolder(View view) {
                super(view);
                avatar = view.findViewById(R.id.adapterUsersListAvatar);
                nameView = view.findViewById(R.id.adapterUsersListName);
                usernameView = view.findViewById(R.id.adapterUsersListUsername);
            }
        }
    }

    /**
     * One row of a stat list: a chapter or similar item, or the total row when viewType is 0.
     */
    private class StatEntry {
        String id;
        String title;
        /**
         * Display text for the count, either number-formatted or, for "read_time", a formatted
         * duration.
         */
        String countText;
        /**
         * Raw "sum_day" text, or a formatted duration for reading time; null when the server sent
         * none.
         */
        String dayCount;
        String createdAt;
        /**
         * Numeric value used by the "popular" sort and, for reading time, as the input to duration
         * formatting.
         */
        int sum;
        /**
         * The server's "sort" value, used by the default "sort" order.
         */
        int sortIndex;
        int viewType = viewTypeItem;

        StatEntry(String id, String title, String countText, int sum, String createdAt, int sortIndex, int viewType) {
            this.id = id;
            this.title = title;
            this.countText = countText;
            this.sum = sum;
            this.createdAt = createdAt;
            this.sortIndex = sortIndex;
            this.viewType = viewType;
        }
    }

    /**
     * One row of a user list; viewType 0 marks the header and 2 a user.
     */
    private class UserEntry {
        UserAccount user;
        String userId;
        int viewType = viewTypeUser;

        /**
         * Builds a user row from one element of the server's JSON array.
         */
        UserEntry(JSONObject userJson, int viewType) {
            this.user = new UserAccount(userJson);
            this.viewType = viewType;
        }

        /**
         * Used for the header row, which carries an empty UserAccount.
         */
        UserEntry(UserAccount user, String userId, int viewType) {
            this.user = user;
            this.userId = userId;
            this.viewType = viewType;
        }
    }
}
