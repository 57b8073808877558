/*
 * Shows why and for how long the account is banned, and re-reads the ban state from the server
 * each time the activity comes to the foreground. onResume starts a background POST with the
 * stored ids, and onPause cancels it. The reply is applied on the main thread. A reply of "0"
 * sends the user back to the sign-in screen with a cleared task, an active ban fills the reason
 * and remaining-days texts, and a lifted ban saves the new status and opens the home page.
 * countDaysLeft turns the ban's start date and length into whole days remaining.
 */
package com.bravilia.android.profile.ban;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravilia.android.R;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.home.HomePage;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.SessionCleaner;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class Banned extends AppCompatActivity {
    TextView rulesText,daysLeftText;
    /**
     * Holds the most recent request so that a new load or onPause can cancel it before it touches
     * the views.
     */
    BannedDataTask dataTask;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.banned);

        bindViews();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Loading on every resume, not once in onCreate, picks up a ban that was lifted or changed
        // while the screen was in the background.
        loadBannedData();

    }
    private void bindViews()
    {
        rulesText = findViewById(R.id.bannedRules);
        daysLeftText = findViewById(R.id.bannedDaysLeft);

    }

    private  void loadBannedData()
    {
        // cancel(false) lets a running network call finish, but AsyncTask then skips its
        // onPostExecute. Only the newest task updates the views.
        if(dataTask != null) dataTask.cancel(false);

        dataTask = new BannedDataTask();
        dataTask.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(dataTask != null)
        {
            // Cancelling here keeps onPostExecute from changing views or starting activities after
            // the screen has left the foreground. onResume starts a fresh task.
            dataTask.cancel(false);
        }
    }

    /**
     * Adds daysAllowed calendar days to a yyyy-MM-dd start date parsed as UTC midnight, then
     * rounds the time left until now up to whole days. An end 36 hours away gives 1.5 and returns
     * 2, and one that passed 12 hours ago gives -0.5 and returns 0. An unparseable date is logged
     * and yields 0.
     */
    public long countDaysLeft(String datetYMD, int daysAllowed)
    {
        long daysLeft = 0;
        SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            Date date = timestampFormat.parse(datetYMD);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.DAY_OF_MONTH, daysAllowed);

            Date endDate = calendar.getTime();
            Date nowDate = Calendar.getInstance().getTime();

            long diff = endDate.getTime() - nowDate.getTime();
            // Seconds and minutes are cut by integer division before the fractional hours and days
            // are formed, so any remainder under a minute is dropped.
            long seconds = diff / 1000;
            long minutes = seconds / 60;
            float hours = (float) minutes / 60;
            float days = hours / 24;
            daysLeft = (int) Math.ceil(days);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return daysLeft;
    }

    public void onClickExit(View v){
           // Builds a session cleaner from the application context and opens the sign-in screen.
           // NEW_TASK with CLEAR_TASK drops every activity in the task, so Back cannot return
           // here.
           SessionCleaner cleaner = new SessionCleaner(new WeakReference<Context>(getApplicationContext()));
           startActivity(new Intent(getApplicationContext(), Authorization.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    private class BannedDataTask extends AsyncTask<Void,Void,String>{
        @Override
        protected String doInBackground(Void... voids) {

            MultipartBody.Builder requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);

            // Both ids come from the private "settings" preferences, and a missing one is sent as
            // an empty string.
            String id = getSharedPreferences("settings", MODE_PRIVATE)
                    .getString("id","");
            String id2 = getSharedPreferences("settings", MODE_PRIVATE)
                    .getString("id2","");

            requestBody
                    .addFormDataPart("id",id)
                    .addFormDataPart("id2",id2);

            // The later post() replaces the empty body given to method(), so the multipart form is
            // what gets sent.
            Request request = new Request.Builder()
                    .url("https://www.bookshelf.example/api/get_banned_data.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(requestBody.build())
                    .build();
            String resp = "";
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                // A status other than 200 closes the body and returns an empty string, and an
                // IOException ends the same way. onPostExecute ignores an empty result.
                if(response.code() != 200){
                    Log.e("resp"," \ncode "+ response.code());
                    if(response.body() != null)
                        response.body().close();
                    return resp;
                }
                if(response.body() != null){
                    resp = response.body().string();
                    response.body().close();
                }

            }catch (IOException ex){
                ex.printStackTrace();
            }
            return resp;
        }

        @Override
        protected void onPostExecute(String s) {
            // An empty result means the request failed, so the current texts and saved ban status
            // are left as they were.
            if(s.isEmpty()) return;

            // A bare "0" reply is not parsed as JSON. It builds a session cleaner and restarts at
            // the sign-in screen with the task cleared.
            if(s.equals("0")){
                new SessionCleaner(new WeakReference<Context>(getApplicationContext()));
                startActivity(new Intent(getApplicationContext(), Authorization.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }else{
                try {
                    JSONArray array = new JSONArray(s);
                    // Only the first array element is read, and an empty array throws
                    // JSONException, leaving the screen unchanged. Any banned value other than "0"
                    // counts as banned.
                    boolean serverBanned = !array.getJSONObject(0).getString("banned").equals("0");
                    if(serverBanned){
                        if(!array.getJSONObject(0).getString("reason").isEmpty()){
                            // The reason is compared after lower-casing, so "MassFollowing" also
                            // gets the localized text. Any other reason is shown as the server
                            // sent it.
                            if(array.getJSONObject(0).getString("reason").toLowerCase().equals("massfollowing")){
                                rulesText.setText(getString(R.string.bannedReason)+" "+getString(R.string.massfollowing)+"\n");
                            }
                            else{
                                rulesText.setText(getString(R.string.bannedReason)+" " + array.getJSONObject(0).getString("reason") + "\n");
                            }
                        }else{
                            rulesText.setText("");
                        }

                        // A permanent ban shows its fixed text and skips the date arithmetic.
                        // Otherwise created_at and days feed countDaysLeft.
                        if(array.getJSONObject(0).getString("permanent").equals("1")){
                            daysLeftText.setText(R.string.bannedPermanent);
                        }else{
                            try{
                                String createdTime = array.getJSONObject(0).getString("created_at");
                                int allowedTime = Integer.parseInt(array.getJSONObject(0).getString("days"));
                                int daysLeft = (int)countDaysLeft(createdTime,allowedTime);

                                // Zero or negative means the term has run out by the device clock,
                                // so the zero-days text replaces the plural one.
                                if(daysLeft <= 0){
                                    daysLeftText.setText(R.string.bannedDayLeftZero);
                                }else{
                                    // getQuantityString picks the plural form from daysLeft and
                                    // also formats that number into the text.
                                    String daysLeftString = getResources().getQuantityString(R.plurals.bannedDaysLeft,
                                            daysLeft,daysLeft
                                    );
                                    daysLeftText.setText(daysLeftString);
                                }
                            }
                            catch(Resources.NotFoundException ex){
                                ex.printStackTrace();
                            }

                        }
                    }

                    //сохраняем статус бана
                    SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so the home page can read the new value right away.
                    editor.putBoolean("login_banned", serverBanned);
                    editor.apply();
                    if(!serverBanned){ //если бан снят, запускаем домашнюю страницу
                        startActivity(new Intent(getApplicationContext(), HomePage.class));
                        // finishAffinity closes this screen and the activities beneath it with the
                        // same affinity, so Back from the home page does not return to the ban
                        // screen.
                        finishAffinity();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
