/*
 * Shows one documentation page, chosen by the "abbreviation" intent extra, in the device language.
 * On creation it binds the layout to a DocumentationViewModel, reads the extras and posts lang and
 * abbreviation to a get_doc endpoint through ApiRequest. The reply's embedded array becomes one
 * DocumentItem per element in a RecyclerView adapter that is handed the same view model. The view
 * model's loading flag is raised before the request and lowered on each outcome, and its
 * itemOpened and title fields let Back close an open item before leaving the screen. A nested
 * AsyncTask holds a separate POST whose first result's HTML text goes into the body TextView.
 */
package com.bravilia.android.profile.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;
import com.bravilia.android.support.HttpClientHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.DocumentItem;
import unnamed.DocumentationAdapter;
import unnamed.DocumentationBinding;
import unnamed.DocumentationViewModel;
import unnamed.ResponseCallback;

public class DocumentationWithListActivity extends AppCompatActivity {

    TextView titleView;
    TextView bodyView;
    String abbreviation;
    ProgressBar progressBar;
    DocumentationAdapter adapter;
    RecyclerView recyclerView;
    String languageCode;

    DocumentationViewModel viewModel;
    String title;
    ScrollView scrollView;

    /**
     * The view model is obtained and the layout bound through DataBindingUtil before any
     * findViewById, since that call creates these views; the request is started last, once
     * languageCode, abbreviation and the scroll listener are in place.
     */
    private void initViews() {
        viewModel = ViewModelProviders.of(this).get(DocumentationViewModel.class);
        final DocumentationBinding activityBinding = DataBindingUtil.setContentView(this, R.layout.activity_documentation_with_list);
        activityBinding.setViewModel(viewModel);

        bodyView = findViewById(R.id.rulesActivityTv);
        titleView = findViewById(R.id.rulesActivityTitle);
        progressBar = findViewById(R.id.rulesActivityPb);

        recyclerView = findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        scrollView = findViewById(R.id.scrollView);

        // The default locale's language code is what goes out as the lang form field, both here
        // and in CheckDocumentationTask.
        languageCode = Locale.getDefault().getLanguage();

        if(languageCode == null) {
            languageCode = "en";
        }

        if(getIntent().getExtras() != null) {
            abbreviation = getIntent().getExtras().getString("abbreviation");
            title = getIntent().getExtras().getString("title");
            if(title != null) {
                viewModel.title.set(title);
            }
        }

        viewModel.setScrollToTopListener(new DocumentationViewModel.ScrollToTopListener() {
            @Override
            public void onScrollToTop() {
                // Posting to the ScrollView queues the scroll behind pending layout, so it lands
                // at the top of the content as laid out after the change that asked for it.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_UP);
                    }
                });
            }
        });

        fetchDocument();
    }

    private void fetchDocument() {
        viewModel.loading.set(true);
        final ApiRequest apiRequest = new ApiRequest(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json, ApiResponse apiResponse, Call call, String response) {
                try {

                    JSONArray jsonArray;
                    List<DocumentItem> docList = new ArrayList<>();

                    // The reply must hold a "doc" object whose "text_json" is itself a string of
                    // JSON, parsed a second time into an array; for a text_json of ["a",{"b":1}]
                    // the list gets two items, the text a and the text {"b":1}, because each
                    // element is turned into its string form.
                    JSONObject obj = json.getJSONObject("doc");
                    jsonArray = new JSONArray(obj.getString("text_json"));

                    Log.e("dasdasd", response);
                    Log.e("dasdasd", json.toString());

                    for (int i = 0; i < jsonArray.length(); i++) {
                        docList.add(new DocumentItem(jsonArray.get(i).toString()));
                    }
                    // A new adapter is built for each reply and handed the same view model the
                    // layout is bound to, which is the state onBackPressed reads.
                    adapter = new DocumentationAdapter(docList, viewModel);
                    recyclerView.setAdapter(adapter);

                    // Loading is cleared once the list is filled; a JSONException or a failure
                    // callback clears it as well.
                    viewModel.loading.set(false);

                } catch (JSONException e) {
                    e.printStackTrace();
                    viewModel.loading.set(false);
                }
            }

            @Override
            public void onFailure(ApiResponse apiResponse, Call call, String response) {
                viewModel.loading.set(false);
            }
        });

        apiRequest.addParam("lang", languageCode);
        apiRequest.addParam("abbreviation", abbreviation);

        apiRequest.send("https://www.books-site.example/api/get_doc", recyclerView, DocumentationWithListActivity.this);
    }


    @Override
    public void onBackPressed() {
        // With an item open, Back only sets itemOpened to false and restores the title taken from
        // the intent extras; only a Back with nothing open leaves the activity.
        if(viewModel.itemOpened.get()) {
            viewModel.itemOpened.set(false);
            viewModel.title.set(title);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Layout click handler; only the back button's id is handled, and it goes through
     * onBackPressed so an open item is closed first.
     */
    public void onClickRulesActivity(View view) {
        switch (view.getId()) {
            case R.id.rulesActivityBtnBack:{
                onBackPressed();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
    }

    private class CheckDocumentationTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {

            String response = "";
            // Same two form fields as fetchDocument: the language code and the abbreviation from
            // the intent.
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("lang", languageCode).addFormDataPart("abbreviation", abbreviation);

            // post() replaces the empty body given to method(), so the multipart form is what is
            // actually sent.
            Request request = new Request.Builder().url("https://www.books-site.example/api/check_documentation.php").method("POST", RequestBody.create(null, new byte[0])).post(builder.build()).build();
            try {
                Response resp = HttpClientHolder.getClient().newCall(request).execute();
                ResponseBody responseBody = resp.body();
                // A non-200 status or an IOException leaves response as the empty string; the body
                // is closed on both branches so OkHttp can release the connection.
                if (resp.code() != 200) {
                    Log.e("resp", " \ncode " + resp.code());
                    if (responseBody != null) {
                        responseBody.close();
                    }
                } else {
                    if (responseBody != null) {
                        response = responseBody.string();
                        responseBody.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e("doc", result);

            progressBar.setVisibility(View.GONE);
            // The empty string stands for every failure path of doInBackground, so the body text
            // is left as it was; the spinner is hidden first so it never stays visible.
            if (result.isEmpty()) {
                return;
            }

            try {
                JSONArray jArray = new JSONArray(result);
                // Only the first array element's "text" is used, rendered as HTML.
                String text = jArray.getJSONObject(0).getString("text");
                bodyView.setText(Html.fromHtml(text));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
