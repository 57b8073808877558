/*
 * Lists the users the signed-in user has blocked and reloads on each resume. LoadBlackListTask
 * posts the stored id and id2 to get_black_list. The reply "0" clears the session and restarts at
 * Authorization, and an empty reply shows a connection message in the empty view. Any other reply
 * refills two parallel lists from JSON rows: the name list backs the ListView, and the id list
 * maps a tapped row to the profile to open.
 */
package com.bravilia.android.profile.settings;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravilia.android.R;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.profile.ProfileViewV2;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.SessionCleaner;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The users the signed-in user has blocked; a tap opens the profile, where the block is lifted.
 */
public class BlackList extends AppCompatActivity {

    ListView listView;
    TextView emptyView;
    ProgressBar progressBar;
    /**
     * Both lists grow together, one entry per user, so index i in each refers to the same user.
     */
    ArrayList<String> userIds = new ArrayList<>();
    ArrayList<String> userNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.black_list);
        listView = findViewById(R.id.blackListLv);
        emptyView = findViewById(R.id.blackListTvEmpty);
        progressBar = findViewById(R.id.blackListProgressBar);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes userIds directly, which holds because the adapter shows
                // userNames in the same order.
                startActivity(new Intent(getApplicationContext(), ProfileViewV2.class).putExtra("userId", userIds.get(position)));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, since a block may have been lifted on the profile.
        progressBar.setVisibility(View.VISIBLE);
        new LoadBlackListTask().execute();
    }

    public void onClickBlackList(View v) {
        if (v.getId() == R.id.blackListBtnBack) onBackPressed();
    }

    private class LoadBlackListTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            Request request = new Request.Builder()
                    .url("https://www.bravilia.com/api/get_black_list.php")
                    .post(new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                            .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""))
                            .build())
                    .build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                String result = response.code() == 200 && response.body() != null ? response.body().string() : "";
                if (response.body() != null) response.body().close();
                return result;
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e("get_black_list", result);
            progressBar.setVisibility(View.GONE);
            // "0" means the stored session was rejected; the task stops after sending the user to
            // sign in.
            if (result.equals("0")) {
                new SessionCleaner(new WeakReference<Context>(getApplicationContext()));
                startActivity(new Intent(getApplicationContext(), Authorization.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                return;
            }
            // On a failed load the list keeps its previous entries and the empty view shows the
            // connection message.
            if (result.isEmpty()) {
                emptyView.setText(R.string.registrationCheckConnect);
                return;
            }
            // Cleared before refilling so a reload on resume does not duplicate rows.
            userIds.clear();
            userNames.clear();
            // The text "null" means no blocked users and leaves both lists empty.
            if (!result.equals("null")) {
                try {
                    JSONArray users = new JSONArray(result);
                    for (int i = 0; i < users.length(); i++) {
                        String name = "";
                        // Same fallback as for authors: e.g. first null and last "Lee" gives
                        // "Lee", and both null give the username.
                        if (!users.getJSONObject(i).getString("first_name").equals("null")) name += users.getJSONObject(i).getString("first_name").trim() + " ";
                        if (!users.getJSONObject(i).getString("last_name").equals("null")) name += users.getJSONObject(i).getString("last_name").trim();
                        if (name.trim().isEmpty()) name = users.getJSONObject(i).getString("username");
                        userIds.add(users.getJSONObject(i).getString("id"));
                        userNames.add(name);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The empty message shows only when no names were parsed; each load sets a new
            // adapter.
            emptyView.setText(userNames.isEmpty() ? getString(R.string.blackListEmpty) : "");
            listView.setAdapter(new ArrayAdapter<>(BlackList.this, android.R.layout.simple_list_item_1, userNames));
        }
    }
}
