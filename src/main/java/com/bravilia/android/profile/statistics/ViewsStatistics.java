/*
 * Shows the signed-in user's view counts as a total and split into books, poems and blogs, and
 * opens a detail screen per category. onCreate sets the layout, prepares the image loader and
 * calls initViews, which binds the text views, hooks swipe-to-refresh and starts the first load.
 * Every load goes through refresh, so only one StatisticsLoadTask is current at a time. The task
 * posts the stored id and id2 to the statistics endpoint on a background thread and hands the raw
 * body back to the UI thread. There an empty string means failure, "0" ends the session, and
 * anything else is parsed as JSON into the four text views.
 */
package com.bravilia.android.profile.statistics;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravilia.android.R;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.NumberFormatter;
import com.bravilia.android.support.SnackbarHelper;
import com.bravilia.android.support.SessionCleaner;
import com.bravilia.android.support.ImageLoaderSetup;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;

public class ViewsStatistics extends AppCompatActivity {

    /**
     * The most recent load, kept only so refresh can cancel it before starting another.
     */
    StatisticsLoadTask loadTask;
    TextView allViewsText, booksViewsText, poemsViewsText, blogsViewsText;
    SwipeRefreshLayout refreshLayout;

    /**
     * cancel(false) lets an in-flight HTTP call finish, but AsyncTask then calls onCancelled
     * instead of onPostExecute. A stale result therefore never overwrites the texts or the spinner
     * state of the newer load. The thread-pool executor starts the new task at once instead of
     * queueing it behind the old one on the serial executor.
     */
    private void refresh() {
        if(loadTask!=null) loadTask.cancel(false);
        loadTask = new StatisticsLoadTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initViews() {
        allViewsText = findViewById(R.id.statisticsViewsAll);
        booksViewsText = findViewById(R.id.statisticsViewsBooks);
        poemsViewsText = findViewById(R.id.statisticsViewsPoems);
        blogsViewsText = findViewById(R.id.statisticsViewsBlogs);

        refreshLayout = findViewById(R.id.statisticsViewsRefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // The first load starts without the swipe spinner shown; onPostExecute calls
        // setRefreshing(false) anyway, which is harmless here.
        refresh();
    }

    /**
     * Each detail button opens ViewsDetailStatistics with a "type" extra of blog_type, book_type
     * or poem_type. Ids not listed are ignored.
     */
    public void onClickStatisticsViews(View button) {
        switch (button.getId()){
            case R.id.statisticsViewsBtnBack:
                onBackPressed();
                break;
            case R.id.statisticsViewsBlogsDetail:

                startActivity(new Intent(getApplicationContext(), ViewsDetailStatistics.class).putExtra("type", "blog_type"));

                break;
            case R.id.statisticsViewsBooksDetail:
                startActivity(new Intent(getApplicationContext(), ViewsDetailStatistics.class).putExtra("type", "book_type"));
                break;
            case R.id.statisticsViewsPoemsDetail:
                startActivity(new Intent(getApplicationContext(), ViewsDetailStatistics.class).putExtra("type", "poem_type"));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistics_views);

        ImageLoaderSetup.initImageLoader(getApplicationContext());

        initViews();
    }


    /**
     * Takes no input and returns the response body as a string. "" stands for every kind of
     * failure: a non-200 code, a missing body or an IOException.
     */
    private class StatisticsLoadTask extends AsyncTask<Void, Void,String> {
        @Override
        protected String doInBackground(Void... voids) {

            // Both form fields come from the "settings" preferences. A missing key is sent as an
            // empty string rather than being left out.
            MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            multipartBodyBuilder
                    .addFormDataPart("id", getSharedPreferences("settings",MODE_PRIVATE).getString("id",""))
                    .addFormDataPart("id2", getSharedPreferences("settings",MODE_PRIVATE).getString("id2",""));

            // post() replaces the empty body given to method(), so the multipart form is what is
            // actually sent.
            Request sendRequest = new Request.Builder()
                    .url("https://www.storyhub.example/api/get_user_statistics_views.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(multipartBodyBuilder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(sendRequest).execute();
                ResponseBody responseBody = response.body();

                // The body is closed before returning so the connection is released. The caller
                // sees the same "" as for a network error and shows the connection snackbar.
                if (response.code() != 200) {
                    Log.e("resp"," \ncode "+response.code());
                    if(responseBody !=null) {
                        responseBody.close();
                    }
                    return "";
                }
                String response_server = "";
                if(responseBody !=null) {
                    // string() reads the whole body before it is closed. A null body leaves "",
                    // which is also treated as a connection failure.
                    response_server = responseBody.string();
                    responseBody.close();
                }
                return response_server;
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }

        }

        @Override
        protected void onPostExecute(String result) {
            // Stops the spinner on every outcome, including errors, so a swipe never leaves it
            // spinning.
            refreshLayout.setRefreshing(false);
            if (result.isEmpty()) {
                SnackbarHelper.getInstance().showConnectSnackbar(allViewsText);
                return;
            }
            Log.e("Стат",result);
            // "0" means the session is no longer accepted: clear it and go back to sign-in
            if (result.equals("0")) {
                new SessionCleaner(new WeakReference<Context>(getApplicationContext()));
                startActivity(new Intent(getApplicationContext(), Authorization.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } else {
                try {
                    // Only the first array element is read, and its bo, po and bl fields are
                    // string-encoded integers. For example, "12", "3" and "5" give a total of 20.
                    // A JSONException leaves the previous texts on screen.
                    JSONArray jsonArray=new JSONArray(result);
                    int allViews=Integer.parseInt(jsonArray.getJSONObject(0).getString("bo"))+
                            Integer.parseInt(jsonArray.getJSONObject(0).getString("po"))+
                            Integer.parseInt(jsonArray.getJSONObject(0).getString("bl"));

                    allViewsText.setText(NumberFormatter.getInstance().formatNumber(allViews));
                    // The total is passed to formatNumber as an int, and each category as the raw
                    // server string.
                    booksViewsText.setText(NumberFormatter.getInstance().formatNumber(jsonArray.getJSONObject(0).getString("bo")));
                    poemsViewsText.setText(NumberFormatter.getInstance().formatNumber(jsonArray.getJSONObject(0).getString("po")));
                    blogsViewsText.setText(NumberFormatter.getInstance().formatNumber(jsonArray.getJSONObject(0).getString("bl")));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
