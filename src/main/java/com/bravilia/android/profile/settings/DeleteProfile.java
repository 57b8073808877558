/*
 * Deletes the signed-in user's profile. Delete opens a yes/no dialog, and only yes disables the
 * button, shows progress and runs DeleteProfileTask, which posts the stored id and id2 to
 * delete_profile. A reply of "1" or "0" ends the session and opens Authorization in a cleared
 * task. Any other reply, including a failed request, re-enables the button and shows a connection
 * toast.
 */
package com.bravilia.android.profile.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bravilia.android.R;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.SessionCleaner;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Deletes the signed-in user's profile after a confirmation, then logs out to Authorization.
 */
public class DeleteProfile extends AppCompatActivity {

    Button deleteButton;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete_profile);
        deleteButton = findViewById(R.id.deleteProfileBtnDelete);
        progressBar = findViewById(R.id.deleteProfileProgressBar);
    }

    public void onClickDeleteProfile(View v) {
        switch (v.getId()) {
            case R.id.deleteProfileBtnBack:
                onBackPressed();
                break;
            case R.id.deleteProfileBtnDelete:
                // The no button has a null listener, so it only dismisses the dialog.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.label_delete_profile)
                        .setPositiveButton(R.string.commentEditYes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Disabled before the task starts so the request cannot be sent
                                // twice while it runs.
                                deleteButton.setEnabled(false);
                                progressBar.setVisibility(View.VISIBLE);
                                new DeleteProfileTask().execute();
                            }
                        })
                        .setNegativeButton(R.string.commentEditNo, null).create().show();
                break;
        }
    }

    private class DeleteProfileTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            Request request = new Request.Builder()
                    .url("https://www.bravilia.com/api/delete_profile.php")
                    .post(new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                            .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""))
                            .build())
                    .build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                // Non-200 replies and network errors both give "", which falls into the toast
                // branch.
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
            Log.e("delete_profile", result);
            // Re-enabled before the result check so a failed delete can be retried.
            deleteButton.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            // "1" is a deleted profile and "0" a rejected session; both end the session.
            if (result.equals("1") || result.equals("0")) {
                // The SessionCleaner is built with a weak reference to the application context and
                // not kept.
                new SessionCleaner(new WeakReference<Context>(getApplicationContext()));
                // Clearing the task removes this screen and the screens behind it from the back
                // stack.
                startActivity(new Intent(getApplicationContext(), Authorization.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } else {
                Toast.makeText(DeleteProfile.this, R.string.registrationCheckConnect, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
