/*
 * Collects a support message and a contact email, validates them on the send click, and posts them
 * as a multipart form. onClickHelpMessage checks the input in a fixed order and focuses the first
 * bad field with a snackbar. Valid input disables the button, shows the progress bar and starts
 * SendMessageTask, which reads the message and email fields written just before. The task makes
 * the request off the UI thread, then on the UI thread restores the button and either reports a
 * connection problem or, on a body of exactly "1", opens HelpMessageSend and finishes.
 */
package com.bravilia.android.help;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.bravilia.android.R;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageLoaderSetup;

import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import unnamed.EmailValidator;

public class HelpMessage extends AppCompatActivity {

    EmailValidator emailValidator = new EmailValidator();

    Typeface mediumFont, boldFont;

    TextView mainText;
    TextView descriptionText;
    TextView emailLabel;
    TextView emailStar;

    EditText messageInput;
    EditText emailInput;

    /**
     * Written by onClickHelpMessage in trimmed form before sendMessage starts, then read by
     * SendMessageTask on its background thread.
     */
    String message;
    String email;

    ProgressBar progressBar;
    Button sendButton;

    String serverName;
    String phpFileName;

    SendMessageTask sendTask;

    private void initViews() {

        serverName = getResources().getString(R.string.server_name);
        phpFileName = getResources().getString(R.string.help_message_file_php_name);

        mainText = findViewById(R.id.helpMessageTvMain);
        descriptionText = findViewById(R.id.helpMessageTvDescription);
        emailLabel = findViewById(R.id.helpMessageTvEmail);
        emailStar = findViewById(R.id.helpMessageTvEmailStar);

        messageInput = findViewById(R.id.helpMessageEtMessage);
        emailInput = findViewById(R.id.helpMessageEtEmail);

        sendButton = findViewById(R.id.helpMassageBtnSend);

        progressBar = findViewById(R.id.helpMessageProgressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.help_message_send_background), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * cancel(false) does not interrupt a request already running, but a cancelled task gets
     * onCancelled instead of onPostExecute, so only the newest task updates the screen.
     */
    private void sendMessage() {
        if (sendTask != null)
            sendTask.cancel(false);
        sendTask = new SendMessageTask();
        sendTask.execute();
    }

    private class SendMessageTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {

            // An empty string is the failure marker: a non-200 code, a missing body and an
            // IOException all leave it empty, and onPostExecute reports an empty string as a
            // connection problem.
            String respondString = "";

            MultipartBody.Builder dataBodyBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("email", email)
                    .addFormDataPart("message", message);

            // The URL is serverName followed directly by phpFileName, with no separator added, so
            // the two string resources must join into a complete address.
            Request request = new Request.Builder()
                    .url(serverName + phpFileName)
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(dataBodyBuilder.build())
                    .build();

            Response response;
            try {
                response = HttpClientHolder.getInstance().newCall(request).execute();
                // The body is read only for HTTP 200; string() consumes the whole body, and
                // closing it releases the connection in both branches.
                if (response.code() == 200) {
                    if (response.body() != null) {
                        respondString = response.body().string();
                        response.body().close();
                    }
                }
                else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                        response.body().close();
                }

            }
            catch (IOException e) {
                e.printStackTrace();
            }

            return respondString;
        }

        @Override
        protected void onPostExecute(String respondString) {
            // The button and progress bar are restored before the result is checked, so every
            // outcome, including an unrecognised body, leaves the form usable again.
            progressBar.setVisibility(View.GONE);
            sendButton.setClickable(true);
            if (respondString.isEmpty()) {
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
            }
            else {
                // Any non-empty body other than "1", for example "0", shows nothing and leaves the
                // user on the form.
                if (respondString.equals("1")) {
                    startActivity(new Intent(getApplicationContext(), HelpMessageSend.class));
                    finish();
                }
            }
        }

    }

    private void setupFonts() {

        mediumFont = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Medium.otf");
        boldFont = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Bold.otf");

        mainText.setTypeface(boldFont);
        descriptionText.setTypeface(mediumFont);
        emailLabel.setTypeface(mediumFont);
        emailStar.setTypeface(mediumFont);

        messageInput.setTypeface(mediumFont);
        emailInput.setTypeface(mediumFont);
        emailInput.setTypeface(mediumFont);

        sendButton.setTypeface(boldFont);
    }

    /**
     * color is a color resource id, resolved through getResources; mediumFont must already be
     * loaded, which setupFonts does in onCreate.
     */
    public void showSnackbar(String status, int color) {

        Snackbar statusSnackBar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), status, Snackbar.LENGTH_LONG);
        TextView snackBarText = statusSnackBar.getView().findViewById(R.id.snackbar_text);

        statusSnackBar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.password_recovery_snack_bar_background));
        snackBarText.setTypeface(mediumFont);
        snackBarText.setTextColor(getResources().getColor(color));
        statusSnackBar.show();
    }

    public void hideKeyboard() {

        // Hides the keyboard only when a focused view with a window token exists; HIDE_NOT_ALWAYS
        // leaves a keyboard open if the user forced it open explicitly.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {

            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (inputMethodManager != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void onClickHelpMessage(View v) {

        switch (v.getId()) {

            case R.id.helpMassageBtnSend:

                message = messageInput.getText().toString().trim();
                email = emailInput.getText().toString().trim();

                // Checks run in order: message present, email present, then email format, and only
                // the first failure is reported. For example, an empty message plus a malformed
                // email shows only the empty-message snackbar.
                if (message.isEmpty()) {

                    messageInput.requestFocus();

                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    assert inputMethodManager != null;
                    inputMethodManager.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);

                    showSnackbar(getResources().getString(R.string.helpMessageEmptyMessage), R.color.help_message_error);
                }
                else {
                    if (email.isEmpty()) {

                        emailInput.requestFocus();

                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        assert inputMethodManager != null;
                        inputMethodManager.showSoftInput(emailInput, InputMethodManager.SHOW_IMPLICIT);

                        showSnackbar(getResources().getString(R.string.helpMessageEmptyEmail), R.color.help_message_error);
                    }
                    else {

                        if (emailValidator.isValid(email)) {
                            progressBar.setVisibility(View.VISIBLE);
                            // The button stays unclickable until onPostExecute runs, which blocks
                            // a second submission while a request is in flight.
                            sendButton.setClickable(false);
                            hideKeyboard();
                            sendMessage();
                        }
                        else {
                            emailInput.requestFocus();

                            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            assert inputMethodManager != null;
                            inputMethodManager.showSoftInput(emailInput, InputMethodManager.SHOW_IMPLICIT);

                            showSnackbar(getResources().getString(R.string.helpMessageErrorValidationEmail), R.color.help_message_error);
                        }
                    }
                }
                break;

            case R.id.helpMessageBtnBack:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_message);

        ImageLoaderSetup.initImageLoader(this);

        // initViews must come first because setupFonts and showSnackbar use the view fields it
        // assigns.
        initViews();
        setupFonts();
    }

}
