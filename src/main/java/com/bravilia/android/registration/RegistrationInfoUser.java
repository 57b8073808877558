/*
 * Sends the optional profile fields as a multipart form in a background task, then moves on
 * according to the reply text. The click handler builds the form from the stored "id" and "id2" of
 * the "settings" preferences plus only the fields the user filled in. If no field was filled, it
 * skips the network and goes straight to openHome. While the request runs, the button is disabled
 * and the progress bar is shown. onPostExecute undoes both before it chooses between signing in
 * again, a toast and openHome.
 */
package com.bravilia.android.registration;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bravilia.android.R;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.home.HomePage;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.SessionCleaner;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks a newly registered user for first name, last name and gender, then opens HomePage and
 * clears "login_need_info_user". With nothing filled in, nothing is sent.
 */
public class RegistrationInfoUser extends AppCompatActivity {

    /**
     * Set in onCreate after setContentView. The click handler and the task's onPostExecute both
     * read them.
     */
    EditText nameInput;
    EditText surnameInput;
    RadioGroup genderGroup;
    Button nextButton;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_info_user);
        nameInput = findViewById(R.id.registrationInfoUserEtName);
        surnameInput = findViewById(R.id.registrationInfoUserEtSurname);
        genderGroup = findViewById(R.id.registrationInfoUserRgGender);
        nextButton = findViewById(R.id.registrationInfoUserBtnNext);
        progressBar = findViewById(R.id.registrationInfoUserProgressBar);
    }

    /**
     * Wired from the layout, it reacts only to the next button's id. Each field is trimmed before
     * the empty check and sent trimmed, so " Anna " goes out as "Anna" and a field of spaces is
     * left out.
     */
    public void onClickRegistrationInfoUser(View v) {
        if (v.getId() == R.id.registrationInfoUserBtnNext) {
            // An id missing from the preferences is sent as an empty string, because getString
            // falls back to "".
            MultipartBody.Builder form = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""));
            // Records whether any optional part was added; the two ids alone do not count.
            boolean changed = false;
            if (!nameInput.getText().toString().trim().isEmpty()) {
                form.addFormDataPart("first_name", nameInput.getText().toString().trim());
                changed = true;
            }
            if (!surnameInput.getText().toString().trim().isEmpty()) {
                form.addFormDataPart("last_name", surnameInput.getText().toString().trim());
                changed = true;
            }
            // -1 means no radio button is checked. Any checked button other than the male one is
            // sent as "female".
            if (genderGroup.getCheckedRadioButtonId() != -1) {
                form.addFormDataPart("gender", genderGroup.getCheckedRadioButtonId() == R.id.registrationInfoUserRBtnMale ? "male" : "female");
                changed = true;
            }
            if (changed) {
                // Disabling the button stops a second tap from starting a parallel request;
                // onPostExecute enables it again.
                nextButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                new SaveInfoTask(form).execute();
            } else {
                openHome();
            }
        }
    }

    /**
     * Marks the info step done in the "settings" preferences, opens HomePage and finishes this
     * screen so Back does not return to it.
     */
    private void openHome() {
        getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("login_need_info_user", false).apply();
        startActivity(new Intent(getApplicationContext(), HomePage.class));
        finish();
    }

    /**
     * An inner class, so it can reach the activity's views and openHome. The form builder it
     * receives is only built in doInBackground.
     */
    private class SaveInfoTask extends AsyncTask<Void, Void, String> {
        final MultipartBody.Builder form;

        SaveInfoTask(MultipartBody.Builder form) {
            this.form = form;
        }

        @Override
        protected String doInBackground(Void... voids) {
            Request request = new Request.Builder()
                    .url("https://www.bravilia.com/api/set_user_info_data.php")
                    .post(form.build())
                    .build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                // Any status other than 200, or a missing body, yields "", which onPostExecute
                // treats as an error. The body is closed whether or not it was read.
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
            Log.e("setUserData", result);
            nextButton.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            // Replies as in the settings screen: "0" is a rejected session, "01" or nothing an error.
            if (result.equals("0")) {
                // The session is cleared first. Authorization then starts in a new task that
                // clears the old one, so Back does not lead here.
                new SessionCleaner(new WeakReference<Context>(getApplicationContext()));
                startActivity(new Intent(getApplicationContext(), Authorization.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } else if (result.isEmpty() || result.equals("01")) {
                Toast.makeText(RegistrationInfoUser.this, R.string.registrationCheckConnect, Toast.LENGTH_SHORT).show();
            } else {
                // Any reply that is not empty, "0" or "01" counts as saved.
                openHome();
            }
        }
    }
}
