/*
 * Shows bookmark statistics for books, poems and blogs as four line charts plus totals, switchable
 * between day, month and year periods. initViews binds the views, builds a LineChartManager for
 * each chart and selects the day period. selectPeriod records periodType and calls loadData.
 * loadData shows cached arrays for that period, or else runs LoadChartsTask. That task's
 * onPostExecute parses the response into the per-period arrays and calls loadData again, so the
 * cached path draws them. Tapping a chart point stores a date that the matching detail button
 * sends on.
 */
package com.bravilia.android.profile.statistics;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravilia.android.R;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.support.DateFormatter;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.NumberFormatter;
import com.bravilia.android.support.SessionCleaner;
import com.bravilia.android.support.SnackbarHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;

public class BookmarksStatistics extends AppCompatActivity {


    // Общий блок
    TextView commonAllLabel;
    /**
     * The Day labels show "+N" for the newest point of the current period. The All labels show the
     * lib_ totals from the latest response.
     */
    TextView commonDayLabel;

    // Блок с книгами
    TextView booksAllLabel;
    TextView booksDayLabel;

    // Блок со стихами
    TextView poemsAllLabel;
    TextView poemsDayLabel;

    // Блок с блогами
    TextView blogsAllLabel;
    TextView blogsDayLabel;

    // Кнопки с временными промежутками
    Button dayButton;
    /**
     * The disabled button marks the selected period. During a load all three are also made
     * unclickable.
     */
    Button monthButton;
    Button yearButton;

    /**
     * Each detail button's text shows the date picked on its chart, or detailLabel when nothing is
     * picked.
     */
    Button booksDetailButton;
    Button poemsDetailButton;
    Button blogsDetailButton;

    // Шаблоны для надписей на кнопках деталей
    String detailDatePrefix;
    /**
     * detailDatePrefix is built in initViews with a trailing space, so the formatted date follows
     * it directly.
     */
    String detailLabel;

    // Названия промежутков
    String periodLabel;

    // Текущее новедение для графика
    String periodType;

    // Выборанные даты с графиков
    String booksDate;
    /**
     * Null until a point is picked on that chart. It is still sent as inDate when null.
     */
    String poemsDate;
    String blogsDate;

    // Списки меток
    String[] dayLabels;
    /**
     * For each period the labels array also serves as the cache flag. loadData treats non-null
     * labels as loaded, and onRefresh sets every array back to null. Arrays are ordered oldest to
     * newest, so the last element is the newest point.
     */
    String[] monthLabels;
    String[] yearLabels;

    // Списки значений для общих сумм
    float[] dayTotals;
    float[] monthTotals;
    float[] yearTotals;

    // Списки значений для книг
    float[] dayBooks;
    float[] monthBooks;
    float[] yearBooks;

    // Списки значений для стихов
    float[] dayPoems;
    float[] monthPoems;
    float[] yearPoems;

    // Списки значений для блогов
    float[] dayBlogs;
    float[] monthBlogs;
    float[] yearBlogs;

    // Графики
    LineChartManager commonChart;
    LineChartManager booksChart;
    LineChartManager poemsChart;
    LineChartManager blogsChart;

    // Завершение анимации на графиках
    LineChartManager.OnAnimationEndListener chartListener;

    // Загрузка данных для графиков
    LoadChartsTask loadTask;
    /**
     * Its spinner is turned on in loadData before a network request and turned off by
     * chartListener.
     */
    SwipeRefreshLayout refreshLayout;


    /**
     * Works as a radio group: every button other than sender is re-enabled, and sender is disabled
     * at the end as the selected one. Only the branch matching sender sets periodType and
     * periodLabel, so sender must be one of the three period buttons or the old period stays.
     */
    private void selectPeriod(Button sender) {

        // day button
        if (dayButton != sender) {
            dayButton.setEnabled(true);
        }
        else {
            periodType = "day";
            periodLabel = getString(R.string.statisticsTvCountDay);
        }

        // month button
        if (monthButton != sender) {
            monthButton.setEnabled(true);
        }
        else {
            periodType = "month";
            periodLabel = getString(R.string.statisticsTvCountMonth);
        }

        // year button
        if (yearButton != sender) {
            yearButton.setEnabled(true);
        }
        else {
            periodType = "year";
            periodLabel = getString(R.string.statisticsTvCountYear);
        }

        // Dismiss chart tooltips
        if (booksChart != null) booksChart.dismissTooltips();
        if (poemsChart != null) poemsChart.dismissTooltips();
        if (blogsChart != null) blogsChart.dismissTooltips();

        sender.setEnabled(false);
        loadData();
    }

    /**
     * Stores date in the field matching the button's id, so the detail click sends it later. The
     * text is formatted with the periodType current at the call, so a date picked under "month" is
     * shown month-style.
     */
    private void setDetailDate(String date, Button sender) {
        switch (sender.getId()) {
            case R.id.statisticsBookmarksBtnDetailBlogs:
                blogsDate = date;
                break;
            case R.id.statisticsBookmarksBtnDetailBooks:
                booksDate = date;
                break;
            case R.id.statisticsBookmarksBtnDetailPoems:
                poemsDate = date;
                break;
        }

        // A null date means the selection was cleared, so the button falls back to its generic
        // label.
        if (date == null) sender.setText(detailLabel);
        else sender.setText(detailDatePrefix + DateFormatter.getInstance().formatDateByPeriod(date, periodType));
    }


    /**
     * Either draws cached data at once or starts a fetch. Both paths leave the period buttons
     * unclickable until chartListener runs, which keeps periodType fixed while a request is in
     * flight.
     */
    private void loadData() {

        dayButton.setClickable(false);
        monthButton.setClickable(false);
        yearButton.setClickable(false);


        // A cache hit returns early and makes no network call. For example, switching back to
        // "day" after a load redraws dayLabels and the day arrays directly.
        switch (periodType) {

            case "day":
                if (dayLabels != null) {
                    showCharts(dayLabels, dayTotals, dayBooks, dayPoems, dayBlogs);
                    return;
                }
                break;

            case "month":
                if (monthLabels != null) {
                    showCharts(monthLabels, monthTotals, monthBooks, monthPoems, monthBlogs);
                    return;
                }
                break;

            case "year":
                if (yearLabels != null) {
                    showCharts(yearLabels, yearTotals, yearBooks, yearPoems, yearBlogs);
                    return;
                }
                break;

        }


        // Any earlier task is cancelled without interrupting it. AsyncTask then skips
        // onPostExecute for it, so a stale response cannot overwrite the arrays.
        if (loadTask != null) loadTask.cancel(false);
        refreshLayout.setRefreshing(true);
        loadTask = new LoadChartsTask();
        // Runs on the thread pool executor so this fetch does not queue behind other AsyncTasks on
        // the serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    /**
     * The order matters here. The charts, labels and period buttons must all be bound before
     * selectPeriod(dayButton), because that call touches the buttons and leads to showCharts,
     * which uses the charts and labels.
     */
    private void initViews() {

        refreshLayout = findViewById(R.id.statisticsBookmarksRefresh);
        detailLabel = getString(R.string.statisticsBtnDetail);
        detailDatePrefix = getString(R.string.statisticsBtnDetailDate) + " ";

        // Кнопки детально
        blogsDetailButton = findViewById(R.id.statisticsBookmarksBtnDetailBlogs);
        poemsDetailButton = findViewById(R.id.statisticsBookmarksBtnDetailPoems);
        booksDetailButton = findViewById(R.id.statisticsBookmarksBtnDetailBooks);


        // Блок с графиками
        chartListener = new LineChartManager.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                dayButton.setClickable(true);
                monthButton.setClickable(true);
                yearButton.setClickable(true);
                refreshLayout.setRefreshing(false);
            }
        };

        commonChart = new LineChartManager(findViewById(R.id.statisticsBookmarksChartCommon), chartListener);

        // The three detail charts report picked points through their own callbacks. The common
        // chart takes no such listener and has no detail button.
        booksChart = new LineChartManager(findViewById(R.id.statisticsBookmarksChartBooks), chartListener,
                new LineChartManager.OnPointSelectedListener() {
                    @Override
                    public void onPointSelected(String date) {
                        setDetailDate(date, booksDetailButton);
                    }
                });

        poemsChart = new LineChartManager(findViewById(R.id.statisticsBookmarksChartPoems), chartListener,
                new LineChartManager.OnPointSelectedListener() {
                    @Override
                    public void onPointSelected(String date) {
                        setDetailDate(date, poemsDetailButton);
                    }
                });

        blogsChart = new LineChartManager(findViewById(R.id.statisticsBookmarksChartBlogs), chartListener,
                new LineChartManager.OnPointSelectedListener() {
                    @Override
                    public void onPointSelected(String date) {
                        setDetailDate(date, blogsDetailButton);
                    }
                });


        // Блок с данными
        commonAllLabel = findViewById(R.id.statisticsBookmarksTvCommonAll);
        commonDayLabel = findViewById(R.id.statisticsBookmarksTvCommonDay);

        booksDayLabel = findViewById(R.id.statisticsBookmarksTvBooksDay);
        booksAllLabel = findViewById(R.id.statisticsBookmarksTvBooksAll);

        poemsDayLabel = findViewById(R.id.statisticsBookmarksTvPoemsDay);
        poemsAllLabel = findViewById(R.id.statisticsBookmarksTvPoemsAll);

        blogsDayLabel = findViewById(R.id.statisticsBookmarksTvBlogsDay);
        blogsAllLabel = findViewById(R.id.statisticsBookmarksTvBlogsAll);


        // Блок с кнопками времени
        dayButton = findViewById(R.id.statisticsBookmarksBtnDay);
        monthButton = findViewById(R.id.statisticsBookmarksBtnMonth);
        yearButton = findViewById(R.id.statisticsBookmarksBtnYear);

        // Selects "day" at startup, which also starts the first load because no arrays are cached
        // yet.
        selectPeriod(dayButton);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears every period, not just the current one. The current one reloads now and
                // the others reload when next selected.
                dayLabels = null; monthLabels = null; yearLabels = null;
                dayTotals = null; monthTotals = null; yearTotals = null;
                dayBooks = null; monthBooks = null; yearBooks = null;
                dayPoems = null; monthPoems = null; yearPoems = null;
                dayBlogs = null; monthBlogs = null; yearBlogs = null;
                loadData();
            }
        });

        refreshLayout.setColorSchemeResources(R.color.drawer_background, R.color.authorization_btn_reg_color,
                R.color.drawer_background, R.color.authorization_btn_reg_color);
    }


    /**
     * Each setData returns the manager, so show() is chained onto it. The last element of each
     * array is the newest point, because parsing stores values in reverse. A period without points
     * is not drawn; the buttons and the spinner are released as after a drawing.
     */
    private void showCharts(String[] labels, float[] commonData, float[] booksData, float[] poemsData, float[] blogsData) {
        if (labels.length == 0) {
            chartListener.onAnimationEnd();
            return;
        }

        commonChart.setData(labels, commonData, periodType).show();
        booksChart.setData(labels, booksData, periodType).show();
        poemsChart.setData(labels, poemsData, periodType).show();
        blogsChart.setData(labels, blogsData, periodType).show();

        // Math.round turns the float point back into a whole count, for example 12.0f becomes 12
        // and is shown as periodLabel + " +12".
        commonDayLabel.setText(periodLabel + " +" + NumberFormatter.getInstance().formatNumber(Math.round(commonData[commonData.length - 1])));
        booksDayLabel.setText(periodLabel + " +" + NumberFormatter.getInstance().formatNumber(Math.round(booksData[booksData.length - 1])));
        poemsDayLabel.setText(periodLabel + " +" + NumberFormatter.getInstance().formatNumber(Math.round(poemsData[poemsData.length - 1])));
        blogsDayLabel.setText(periodLabel + " +" + NumberFormatter.getInstance().formatNumber(Math.round(blogsData[blogsData.length - 1])));

    }


    // Обработка нажатий
    public void onClickStatisticsBookmarks(View sender) {
        switch (sender.getId()) {

            case R.id.statisticsBookmarksBtnBack:
                onBackPressed();
                break;

            case R.id.statisticsBookmarksBtnDetailBooks:
                // The detail screen gets the content type, the "bookmarks" category, the date
                // picked on the books chart (null if none) and the current period.
                startActivity(
                        new Intent(getApplicationContext(), ViewsDetailStatistics.class)
                                .putExtra("type", "book_type")
                                .putExtra("typeDetail", "bookmarks")
                                .putExtra("inDate", booksDate)
                                .putExtra("typeView", periodType)
                );
                break;

            case R.id.statisticsBookmarksBtnDetailPoems:
                startActivity(
                        new Intent(getApplicationContext(), ViewsDetailStatistics.class)
                                .putExtra("type", "poem_type")
                                .putExtra("typeDetail", "bookmarks")
                                .putExtra("inDate", poemsDate)
                                .putExtra("typeView", periodType)
                );
                break;

            case R.id.statisticsBookmarksBtnDetailBlogs:
                startActivity(
                        new Intent(getApplicationContext(), ViewsDetailStatistics.class)
                                .putExtra("type", "blog_type")
                                .putExtra("typeDetail", "bookmarks")
                                .putExtra("inDate", blogsDate)
                                .putExtra("typeView", periodType)
                );
                break;

            // Each period button passes its own field so selectPeriod can compare by identity.
            case R.id.statisticsBookmarksBtnDay:
                selectPeriod(dayButton);
                break;

            case R.id.statisticsBookmarksBtnMonth:
                selectPeriod(monthButton);
                break;

            case R.id.statisticsBookmarksBtnYear:
                selectPeriod(yearButton);
                break;

            // Tapping the area around a chart clears its tooltips.
            case R.id.statisticsBookmarksLlWrapperBooks:
                if (booksChart != null) booksChart.dismissTooltips();
                break;

            case R.id.statisticsBookmarksLlWrapperPoems:
                if (poemsChart != null) poemsChart.dismissTooltips();
                break;

            case R.id.statisticsBookmarksLlWrapperBlogs:
                if (blogsChart != null) blogsChart.dismissTooltips();
                break;

            case R.id.statisticsBookmarksLlWrapperCommon:
                if (commonChart != null) commonChart.dismissTooltips();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistics_bookmarks);

        // The image loader is set up before initViews, ahead of any view that might need it.
        ImageLoaderSetup.initImageLoader(getApplicationContext());

        initViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each chart manager is released. The null checks cover a destroy that happens before
        // initViews built them.
        if (commonChart != null) commonChart.release();
        if (booksChart != null) booksChart.release();
        if (poemsChart != null) poemsChart.release();
        if (blogsChart != null) blogsChart.release();
        if (loadTask != null) loadTask.cancel(false);
    }

    /**
     * Fetches the chart data for the period in periodType, read on the background thread when the
     * task runs. It returns an empty string for any failure and the raw response body otherwise.
     */
    private class LoadChartsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {

            // The form sends the category, the period and both stored ids from the "settings"
            // preferences. A missing id is sent as an empty string.
            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("type", "bookmarks")
                    .addFormDataPart("type_view", periodType)
                    .addFormDataPart("id", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id2", ""))
                    .build();

            // The later post(body) replaces the empty POST body set by method(), so the multipart
            // form is what gets sent.
            Request request = new Request.Builder()
                    .url("https://www.books-app.example/api/get_user_charts.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(body)
                    .build();

            try {
                okhttp3.Response response = HttpClientHolder.getClient().newCall(request).execute();
                ResponseBody responseBody = response.body();

                // Any non-200 status closes the body and returns "", which onPostExecute treats
                // the same as a connection failure.
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (responseBody != null) responseBody.close();
                    return "";
                }

                String result = "";
                // A null body also yields "", so an empty result always means no usable data.
                if (responseBody != null) {
                    result = responseBody.string();
                    responseBody.close();
                }

                return result;

            } catch (IOException e) {
                e.printStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String json) {

            // An empty result shows the connection snackbar, anchored to a view in this layout.
            if (json.isEmpty()) {
                SnackbarHelper.getInstance().showConnectSnackbar(commonAllLabel);
                chartListener.onAnimationEnd();
            }
            else {

                Log.e("Chart", json);

                // A body of exactly "0" ends the session: SessionCleaner is built with the app
                // context, and Authorization starts as a new task that clears this one.
                if (json.equals("0")) {
                    new SessionCleaner(new WeakReference<Context>(getApplicationContext()));
                    startActivity(new Intent(getApplicationContext(), Authorization.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                else {

                    try {
                        JSONArray array = new JSONArray(json);

                        String[] labels;
                        float[] commonData;
                        float[] booksData;
                        float[] poemsData;
                        float[] blogsData;

                        // Only the first object of the array is read. It holds flat keys:
                        // load_amount gives the point count, and pos{i}, bo{i}, po{i} and bl{i}
                        // give each point's label and its book, poem and blog counts.
                        int size = Integer.parseInt(array.getJSONObject(0).getString("load_amount"));

                        labels = new String[size];
                        commonData = new float[size];
                        booksData = new float[size];
                        poemsData = new float[size];
                        blogsData = new float[size];

                        for (int i = 0; i < size; i++) {

                            // This reverses the server's order into oldest-to-newest. With size 3,
                            // i=0 goes to index 2, i=1 to index 1 and i=2 to index 0, so server
                            // point 0 ends up last and feeds the "+N" labels.
                            int m = size-i-1;

                            labels[m] = array.getJSONObject(0).getString("pos" + i);
                            // The common series is the sum of the three categories at each point,
                            // for example bo=4, po=1, bl=2 gives 7.
                            commonData[m] =
                                    (Integer.parseInt(array.getJSONObject(0).getString("bo" + i))) +
                                            (Integer.parseInt(array.getJSONObject(0).getString("po" + i))) +
                                            (Integer.parseInt(array.getJSONObject(0).getString("bl" + i)));

                            booksData[m] = Integer.parseInt(array.getJSONObject(0).getString("bo" + i));
                            poemsData[m] = Integer.parseInt(array.getJSONObject(0).getString("po" + i));
                            blogsData[m] = Integer.parseInt(array.getJSONObject(0).getString("bl" + i));

                        }

                        // The results are stored under the period that was current when the
                        // response arrived. The period buttons stay unclickable during the load,
                        // so it is the same period that was requested.
                        switch (periodType) {
                            case "day":
                                dayLabels = labels;
                                dayTotals = commonData;
                                dayBooks = booksData;
                                dayPoems = poemsData;
                                dayBlogs = blogsData;
                                break;

                            case "month":
                                monthLabels = labels;
                                monthTotals = commonData;
                                monthBooks = booksData;
                                monthPoems = poemsData;
                                monthBlogs = blogsData;
                                break;

                            case "year":
                                yearLabels = labels;
                                yearTotals = commonData;
                                yearBooks = booksData;
                                yearPoems = poemsData;
                                yearBlogs = blogsData;
                                break;
                        }

                        // The All labels use the lib_ totals, not the chart series. The common
                        // total is their sum, for example 10 + 5 + 3 gives 18.
                        commonAllLabel.setText(NumberFormatter.getInstance().formatNumber(
                                Integer.parseInt(array.getJSONObject(0).getString("lib_bo")) +
                                        Integer.parseInt(array.getJSONObject(0).getString("lib_po")) +
                                        Integer.parseInt(array.getJSONObject(0).getString("lib_bl"))));

                        booksAllLabel.setText(NumberFormatter.getInstance().formatNumber(Integer.parseInt(array.getJSONObject(0).getString("lib_bo"))));
                        poemsAllLabel.setText(NumberFormatter.getInstance().formatNumber(Integer.parseInt(array.getJSONObject(0).getString("lib_po"))));
                        blogsAllLabel.setText(NumberFormatter.getInstance().formatNumber(Integer.parseInt(array.getJSONObject(0).getString("lib_bl"))));

                        // The arrays for this period are now non-null, so loadData takes its
                        // cached path and draws the charts without another request.
                        loadData();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        SnackbarHelper.getInstance().showConnectSnackbar(commonAllLabel);
                        chartListener.onAnimationEnd();
                    }

                }

            }

        }
    }


}
