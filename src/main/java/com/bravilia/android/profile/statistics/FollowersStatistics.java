/*
 * An activity that shows follower statistics: a line chart of follower counts for the chosen day,
 * month or year period, and a pie chart of the male and female split. Picking a period sets
 * periodType and periodLabel, then calls loadData. loadData either draws that period's cached
 * arrays or starts a StatisticsLoadTask that POSTs to the backend. The task's onPostExecute parses
 * the JSON, stores the reversed arrays in that period's cache and calls loadData again, which now
 * draws them. The period buttons stay unclickable until chartListener fires, and a swipe refresh
 * clears the caches so that the next load fetches again.
 */
package com.bravilia.android.profile.statistics;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.MPPointF;
import com.bravilia.android.R;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.NumberFormatter;
import com.bravilia.android.support.SnackbarHelper;
import com.bravilia.android.support.SessionCleaner;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.FontManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;

public class FollowersStatistics extends AppCompatActivity {

    /**
     * totalCountView shows the overall "fo" total from the response, and dayCountView shows
     * periodLabel plus the newest point of the drawn period.
     */
    TextView totalCountView, dayCountView;
    /**
     * periodType is sent as type_view and picks which cache slot loadData reads and onPostExecute
     * fills; the code only ever sets it to "day", "month" or "year".
     */
    String periodType, periodLabel;
    Button dayButton, monthButton, yearButton;
    StatisticsLoadTask loadTask;
    SwipeRefreshLayout refreshLayout;
    PieChart pieChart;
    /**
     * Per-period caches, where a null label array means the period is not loaded yet; labels and
     * values for a period are assigned and cleared together.
     */
    String[] dayLabels, monthLabels, yearLabels;
    float[] dayValues, monthValues, yearValues;
    /**
     * Gender counts from the latest response, shared by all periods; zero in either count keeps
     * the pie chart from being redrawn.
     */
    float femaleCount, maleCount;
    LineChartManager commonChart;
    /**
     * Makes the period buttons clickable again and stops the refresh spinner; LineChartManager
     * calls it after drawing, and the code calls it directly when there is nothing to draw or a
     * load fails.
     */
    LineChartManager.OnAnimationEndListener chartListener;

    /**
     * Sends each period button to selectPeriod and the back button to onBackPressed; any other id
     * is ignored.
     */
    public void onClickFollowersStatistics(View view){
        switch (view.getId()){
            case R.id.statisticsFollowersBtnBack:
                onBackPressed();
                break;
            case R.id.statisticsFollowersBtnDay:
                selectPeriod(dayButton);
                break;
            case R.id.statisticsFollowersBtnMonth:
                selectPeriod(monthButton);
                break;
            case R.id.statisticsFollowersBtnYear:
                selectPeriod(yearButton);
                break;
        }
    }

    /**
     * Enables every period button except select, and the branch matching select sets the period
     * and label. For example, monthButton enables day and year and sets "month". The chosen button
     * is disabled, so tapping it again cannot start another load.
     */
    private void selectPeriod(Button select){
        if(dayButton != select) dayButton.setEnabled(true);
        else{
            periodType = "day";
            periodLabel = getString(R.string.statisticsTvCountDay);
        }
        if(monthButton != select) monthButton.setEnabled(true);
        else{
            periodType = "month";
            periodLabel = getString(R.string.statisticsTvCountMonth);
        }
        if(yearButton != select) yearButton.setEnabled(true);
        else{
            periodType = "year";
            periodLabel = getString(R.string.statisticsTvCountYear);
        }
        select.setEnabled(false);
        loadData();
    }

    /**
     * Draws values as percentages in a ring whose hole covers 55% with a faded edge out to 59%;
     * rotation and the legend are off, and the no-data text shows until showGenderChart supplies
     * data.
     */
    private void setupPieChart(){
        pieChart = findViewById(R.id.statisticsFollowersPieChart);
        pieChart.setUsePercentValues(true);
        pieChart.getDescription().setEnabled(false);
        pieChart.setDragDecelerationFrictionCoef(0.95f);
        pieChart.setCenterTextTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        pieChart.setCenterText(getString(R.string.registrationInfoUserRBtnGender));
        pieChart.setCenterTextColor(0xFFBCC3CE);
        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColor(Color.WHITE);
        pieChart.setTransparentCircleColor(Color.WHITE);
        pieChart.setTransparentCircleAlpha(110);
        pieChart.setHoleRadius(55f);
        pieChart.setTransparentCircleRadius(59f);
        pieChart.setDrawCenterText(true);
        pieChart.setNoDataText(getString(R.string.noData));
        pieChart.setNoDataTextColor(0xFFBCC3CE);
        pieChart.setNoDataTextTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        pieChart.setRotationAngle(0);
        pieChart.setRotationEnabled(false);
        pieChart.setHighlightPerTapEnabled(true);
        pieChart.animateY(500, Easing.EasingOption.EaseInOutQuad);
        pieChart.getLegend().setEnabled(false);
        pieChart.setEntryLabelColor(Color.WHITE);
        pieChart.setEntryLabelTextSize(11);
    }

    /**
     * Buttons are made unclickable rather than disabled, so the disabled state that marks the
     * selected period is kept; chartListener later makes them clickable again.
     */
    private void loadData(){
        dayButton.setClickable(false);
        monthButton.setClickable(false);
        yearButton.setClickable(false);
        if(femaleCount != 0 && maleCount != 0) showGenderChart(femaleCount, maleCount);
        // Data already loaded for the selected period is shown without a new request
        switch (periodType){
            case "day":
                if(dayLabels != null){
                    showPeriodChart(dayLabels, dayValues);
                    return;
                }
                break;
            case "month":
                if(monthLabels != null){
                    showPeriodChart(monthLabels, monthValues);
                    return;
                }
                break;
            case "year":
                if(yearLabels != null){
                    showPeriodChart(yearLabels, yearValues);
                    return;
                }
                break;
        }
        // Cancelling the earlier task stops its onPostExecute from running, so a late response
        // cannot overwrite a newer one; the network call itself is not interrupted.
        if(loadTask != null) loadTask.cancel(false);
        refreshLayout.setRefreshing(true);
        // An AsyncTask instance can run only once, so each load builds a new task; the thread-pool
        // executor lets it run in parallel.
        loadTask = new StatisticsLoadTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Order matters here: chartListener must exist before LineChartManager receives it, and
     * refreshLayout and the buttons must be found before selectPeriod(dayButton) starts the first
     * load. The pie chart is set up afterwards, which works because the gender counts are still
     * zero and the response only arrives later on the main thread.
     */
    private void initViews(){
        refreshLayout = findViewById(R.id.statisticsFollowersRefresh);
        chartListener = new LineChartManager.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                dayButton.setClickable(true);
                monthButton.setClickable(true);
                yearButton.setClickable(true);
                refreshLayout.setRefreshing(false);
            }
        };
        commonChart = new LineChartManager(findViewById(R.id.statisticsFollowersChartCommon), chartListener);
        totalCountView = findViewById(R.id.statisticsFollowersTvCommonAll);
        dayCountView = findViewById(R.id.statisticsFollowersTvCommonDay);
        dayButton = findViewById(R.id.statisticsFollowersBtnDay);
        monthButton = findViewById(R.id.statisticsFollowersBtnMonth);
        yearButton = findViewById(R.id.statisticsFollowersBtnYear);
        selectPeriod(dayButton);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only the period caches are cleared, so loadData fetches the current period now
                // and fetches the others when they are next selected; the gender counts stay until
                // a response replaces them.
                dayLabels = null;
                monthLabels = null;
                yearLabels = null;
                dayValues = null;
                monthValues = null;
                yearValues = null;
                loadData();
            }
        });
        refreshLayout.setColorSchemeResources(R.color.drawer_background, R.color.authorization_btn_reg_color, R.color.drawer_background, R.color.authorization_btn_reg_color);
        setupPieChart();
    }

    /**
     * dates and values come from the same response and have the same length, with the oldest point
     * first after the reversal in onPostExecute.
     */
    private void showPeriodChart(String[] dates, float[] values){
        // A period without points is not drawn; the buttons and the spinner are released as after
        // a drawing.
        if (values.length == 0) {
            chartListener.onAnimationEnd();
            return;
        }
        commonChart.setData(dates, values, periodType).show();
        // The label shows the last element, which after the reversal is pos0/fo0 from the server.
        dayCountView.setText(periodLabel+" +"+NumberFormatter.getInstance().formatNumber(Integer.valueOf(Math.round(values[values.length-1]))));
    }

    /**
     * Dividing by a hundredth of the total turns each count into its share in percent. For
     * example, female 30 and male 70 give a divider of 1.0 and entries of 70 and 30. The caller
     * draws only when both counts are nonzero, so the divider is never zero.
     */
    private void showGenderChart(float femaleScores, float maleScores){
        float divider = (femaleScores + maleScores) / 100;
        ArrayList<PieEntry> genderEntries = new ArrayList<>();
        genderEntries.add(new PieEntry(maleScores/divider, getString(R.string.registrationInfoUserRBtnMale)));
        genderEntries.add(new PieEntry(femaleScores/divider, getString(R.string.registrationInfoUserRBtnFemale)));
        PieDataSet dataSet = new PieDataSet(genderEntries, getString(R.string.registrationInfoUserRBtnGender));
        dataSet.setDrawIcons(false);
        dataSet.setSliceSpace(3f);
        dataSet.setIconsOffset(new MPPointF(0, 40));
        dataSet.setSelectionShift(5f);
        // Colours are applied in entry order, so male gets dark_sky_blue and female gets
        // watermelon.
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(getResources().getColor(R.color.dark_sky_blue));
        colors.add(getResources().getColor(R.color.watermelon));
        dataSet.setColors(colors);
        PieData data = new PieData(dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(10f);
        data.setValueTextColor(Color.WHITE);
        data.setValueTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        pieChart.setData(data);
        // Clears any slice that is still highlighted from a previous dataset before redrawing.
        pieChart.highlightValues(null);
        pieChart.invalidate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistics_followers);
        ImageLoaderSetup.initImageLoader(getApplicationContext());
        // initViews starts the first request through selectPeriod(dayButton).
        initViews();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Releasing the chart and cancelling the task stop a pending result from reaching the
        // views of a destroyed activity.
        if(commonChart != null) commonChart.release();
        if(loadTask != null) loadTask.cancel(false);
    }

    /**
     * An inner class, so it reads periodType and writes the activity's caches and counts directly;
     * doInBackground returns the raw body, or an empty string on any failure.
     */
    private class StatisticsLoadTask extends AsyncTask<Void, Void, String>{

        @Override
        protected String doInBackground(Void... params) {
            // Uses periodType as it stands when the background work starts.
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("type", "followers")
                    .addFormDataPart("type_view", periodType);
            // The id and id2 values come from the "settings" preferences, and an empty string is
            // sent when either is missing.
            builder = builder.addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""));
            Request request = new Request.Builder()
                    .url("https://www.app-backend.example/api/get_user_charts.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(builder.build())
                    .build();
            try {
                // Runs the call synchronously on the background thread using the shared client.
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                ResponseBody body = response.body();
                // Only a 200 status returns the body text, and the body is closed on both paths.
                if(response.code() == 200){
                    String result = "";
                    if(body != null){
                        result = body.string();
                        body.close();
                    }
                    return result;
                }else{
                    Log.e("resp", " \ncode "+ response.code());
                    if(body != null) body.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String response) {
            // An empty string covers a non-200 status, a missing body and an IOException alike;
            // all of them show the connection snackbar and release the buttons and the refresh
            // spinner.
            if(response.isEmpty()) {
                SnackbarHelper.getInstance().showConnectSnackbar(totalCountView);
                chartListener.onAnimationEnd();
            }
            else {
                Log.e("Chart", response);
                // A literal "0" clears the session and opens Authorization as a fresh task,
                // closing this screen; chartListener is not called on this path.
                if(response.equals("0")){
                    new SessionCleaner(new WeakReference<>(getApplicationContext()));
                    startActivity(new Intent(getApplicationContext(), Authorization.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                }else {
                    try {
                        // Every field is read from the first object: load_amount, female, male,
                        // posN and foN for N from 0 to load_amount-1, and fo for the total.
                        JSONArray array = new JSONArray(response);
                        int loadCount = Integer.parseInt(array.getJSONObject(0).getString("load_amount"));
                        femaleCount = Integer.parseInt(array.getJSONObject(0).getString("female"));
                        maleCount = Integer.parseInt(array.getJSONObject(0).getString("male"));
                        String[] dates = new String[loadCount];
                        float[] values = new float[loadCount];
                        // Points are stored in reverse of the server's order
                        for(int i = 0; i < loadCount; i++){
                            // With loadCount 3, i=0 writes index 2 and i=2 writes index 0.
                            dates[loadCount-i-1] = array.getJSONObject(0).getString("pos"+i);
                            values[loadCount-i-1] = Integer.parseInt(array.getJSONObject(0).getString("fo"+i));
                        }
                        // The arrays are stored under the period current when the response
                        // arrives.
                        switch (periodType){
                            case "day":
                                dayLabels = dates;
                                dayValues = values;
                                break;
                            case "month":
                                monthLabels = dates;
                                monthValues = values;
                                break;
                            case "year":
                                yearLabels = dates;
                                yearValues = values;
                                break;
                        }
                        totalCountView.setText(NumberFormatter.getInstance().formatNumber(Integer.valueOf(Integer.parseInt(array.getJSONObject(0).getString("fo")))));
                        // This second pass finds the arrays it just stored and draws them, along
                        // with the gender chart, without sending another request.
                        loadData();
                    } catch (JSONException e) {
                        // A malformed response is handled like a failed connection: a snackbar,
                        // then the buttons and spinner are released.
                        e.printStackTrace();
                        SnackbarHelper.getInstance().showConnectSnackbar(totalCountView);
                        chartListener.onAnimationEnd();
                    }
                }
            }
        }
    }
}
