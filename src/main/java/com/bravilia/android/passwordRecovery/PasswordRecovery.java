/*
 * Lets a user ask the server for a password-recovery code by email. The email is prefilled from
 * the "email" extra, then trimmed and checked when the recovery button is pressed; a valid address
 * starts RequestCodeTask, which sends it to the server. While the task runs, the progress bar
 * shows and the button is not clickable. A "0" reply reveals the not-found panel, which opens
 * Registration. Any other reply on status 200 opens KeyRecover with the email. Connection failures
 * show a snackbar.
 */
package com.bravilia.android.passwordRecovery;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.bravilia.android.R;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.help.HelpMessage;
import com.bravilia.android.registration.Registration;
import com.bravilia.android.support.ImageLoaderSetup;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import unnamed.EmailValidator;

public class PasswordRecovery extends AppCompatActivity {

    TextView mainText;
    TextView mainText2;
    EditText emailInput;
    AppCompatImageView emailLogo;
    AppCompatImageView emailStatus;
    ProgressBar progressBar;
    RelativeLayout emailNotFoundLayout;
    TextView emailNotFoundText1;
    TextView emailNotFoundText2;
    TextView emailNotFoundText3;
    Button recoveryButton;
    Button helpButton;

    Typeface regularFont;
    Typeface boldFont;
    /**
     * Set in initViews from string resources; serverName followed by requestCodeFileName forms the
     * request path.
     */
    String serverName;
    String requestCodeFileName;
    String requestWithCodeFileName;
    /**
     * Trimmed address captured when the recovery button is pressed; RequestCodeTask reads this
     * field for both the query string and the KeyRecover extra.
     */
    String email;
    /**
     * Body text of the last reply with line breaks and BOM characters removed, written by the
     * background task and read in onPostExecute.
     */
    String serverResponse;

    EmailValidator validator = new EmailValidator();
    RequestCodeTask recoveryTask;

    /**
     * Below Lollipop the call does nothing, so any error tint already set stays on the field.
     */
    private void clearErrorTint(EditText editText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            editText.getBackground().clearColorFilter();
    }

    private void initViews() {
        serverName = getResources().getString(R.string.server_name);
        requestCodeFileName = getResources().getString(R.string.password_recovery_request_code_file_php_name);
        requestWithCodeFileName = getResources().getString(R.string.password_recovery_request_with_code_file_php_name);

        mainText = findViewById(R.id.passwordRecoveryTvMain);
        mainText2 = findViewById(R.id.passwordRecoveryTvMain2);
        emailInput = findViewById(R.id.passwordRecoveryEtEmail);
        emailLogo = findViewById(R.id.passwordRecoveryEmailLogo);
        emailStatus = findViewById(R.id.passwordRecoveryIvEmailStatus);
        progressBar = findViewById(R.id.passwordRecoveryProgressBar);
        emailNotFoundLayout = findViewById(R.id.passwordRecoveryRlEmailNotFound);
        emailNotFoundText1 = findViewById(R.id.passwordRecoveryTvEmailNotFound1);
        emailNotFoundText2 = findViewById(R.id.passwordRecoveryTvEmailNotFound2);
        emailNotFoundText3 = findViewById(R.id.passwordRecoveryTvEmailNotFound3);
        recoveryButton = findViewById(R.id.passwordRecoveryBtnRecovery);
        helpButton = findViewById(R.id.passwordRecoveryBtnHelp);

        // The listeners read the view fields only when clicked, so they depend on the findViewById
        // calls above having run before any click.
        initClickListeners();

        // The prefill happens before the TextWatcher below is attached, so it does not trigger the
        // reset logic.
        if (getIntent().getExtras() != null)
            emailInput.setText(getIntent().getStringExtra("email"));

        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.password_recovery_btn_recovery), PorterDuff.Mode.SRC_ATOP);

        clearErrorTint(emailInput);
        emailInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearErrorTint(emailInput);
                emailNotFoundLayout.setVisibility(View.GONE);
                emailStatus.setVisibility(View.GONE);
            }
        });

        // Any edit to the field resets the error state: the tint, the not-found panel and the
        // status icon set by a failed request or validation.
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                clearErrorTint(emailInput);
                emailNotFoundLayout.setVisibility(View.GONE);
                emailStatus.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    private void initClickListeners() {
        findViewById(R.id.passwordRecoveryBtnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onBackPressed();
            }
        });

        findViewById(R.id.passwordRecoveryIvEmailStatus).setOnClickListener(new View.OnClickListener() {
            // The status icon acts as a clear button: it empties the field and resets the same
            // error state as typing does.
            @Override
            public void onClick(View v) {
                emailInput.setText("");
                clearErrorTint(emailInput);
                emailNotFoundLayout.setVisibility(View.GONE);
                emailStatus.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Must run after initViews, because it sets typefaces on the view fields that initViews
     * assigns; showSnackbar also reads regularFont.
     */
    private void initFonts() {
        regularFont = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Medium.otf");
        boldFont = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Bold.otf");

        mainText.setTypeface(boldFont);
        mainText2.setTypeface(regularFont);
        emailInput.setTypeface(regularFont);
        emailNotFoundText1.setTypeface(regularFont);
        emailNotFoundText2.setTypeface(regularFont);
        emailNotFoundText3.setTypeface(regularFont);
        recoveryButton.setTypeface(boldFont);
        helpButton.setTypeface(regularFont);
    }

    public void showSnackbar(String message, int colorID){
        Snackbar mySnackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        View snackbarView = mySnackbar.getView();
        TextView snackbarTV = snackbarView.findViewById(R.id.snackbar_text);
        snackbarView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.password_recovery_snack_bar_background));
        snackbarTV.setTypeface(regularFont);
        snackbarTV.setTextColor(getResources().getColor(colorID));
        mySnackbar.show();
    }

    /**
     * Dispatches on the id of the clicked view. Help opens HelpMessage, recovery validates and
     * starts the request, and the not-found panel opens Registration.
     */
    public void onClickRecovery(View view) {
        switch (view.getId()) {
            case R.id.passwordRecoveryBtnHelp:
                startActivity(new Intent(PasswordRecovery.this, HelpMessage.class));
                break;

            case R.id.passwordRecoveryBtnRecovery:
                email = emailInput.getText().toString().trim();

                // Blank input and malformed input both tint the field red and show a snackbar,
                // each with its own message. Only a valid address reaches the network.
                if (!email.isEmpty()) {
                    if (!validator.isValid(email)) {
                        emailInput.getBackground().setColorFilter(getResources().getColor(R.color.password_recovery_tv_error), PorterDuff.Mode.SRC_ATOP);
                        showSnackbar(getResources().getString(R.string.passwordRecoveryEmailValidError), R.color.password_recovery_tv_error);
                    }

                    else {
                        // Disabling the button here keeps a second task from starting;
                        // onPostExecute's finally block re-enables it.
                        recoveryButton.setClickable(false);
                        progressBar.setVisibility(View.VISIBLE);
                        recoveryTask = new RequestCodeTask();
                        recoveryTask.execute();
                    }
                }

                else {
                    emailInput.getBackground().setColorFilter(getResources().getColor(R.color.password_recovery_tv_error), PorterDuff.Mode.SRC_ATOP);
                    showSnackbar(getResources().getString(R.string.passwordRecoveryEmailRecoveryEmpty), R.color.password_recovery_tv_error);
                }
                break;

            case R.id.passwordRecoveryRlEmailNotFound:
                Intent intent = new Intent(PasswordRecovery.this, Registration.class);
                // A local variable that shadows the email field, so opening Registration leaves
                // the field unchanged; the extra is added only when the trimmed text is non-empty.
                String email = emailInput.getText().toString().trim();

                if (!email.isEmpty())
                    intent.putExtra("email", email);

                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.password_recovery);
        WeakReference<Context> ref = new WeakReference<Context>(PasswordRecovery.this);
        ImageLoaderSetup.initImageLoader(ref.get());        initViews();
        initFonts();
    }

    /**
     * Sends the email to the code-request script and returns the HTTP status, or null if it was
     * never read; the reply text goes to serverResponse.
     */
    private class RequestCodeTask extends AsyncTask<Void, Void, Integer> {

        HttpURLConnection connection;
        Integer responseCode;

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                String requestURL = serverName + requestCodeFileName + "?" + "email" + "=" + URLEncoder.encode(String.valueOf(email), "UTF-8");
                Log.i("RequestCode", "Ссылка: " + requestURL);
                URL url = new URL(requestURL);
                connection = (HttpURLConnection) HttpClientHolder.redirect(url).openConnection();
                // 10000 ms limits connecting and each read, so a stalled response ends in the
                // catch instead of keeping the task waiting.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("User-Agent","Mozilla/5.0");
                connection.connect();
                // If an exception occurs before this assignment, responseCode stays null and that
                // null is what doInBackground returns.
                responseCode = connection.getResponseCode();
                Log.i("RequestCode", "ответ сервера (200 - все ОК): " + responseCode.toString());
                    InputStream inputStream = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    String line;

                    // readLine drops the line terminators, so a multi-line reply is joined into
                    // one string with no separators.
                    while ((line = reader.readLine()) != null)
                        response.append(line);

                    String filteredResult = response.toString();
                    // strip the byte order mark
                    serverResponse = filteredResult.replaceAll("\uFEFF", "");

                    Log.i("RequestCode", "Полный ответ сервера:\n" + serverResponse);
                    inputStream.close();
                    reader.close();
            }

            catch (Exception e) {
                Log.i("RequestCode", "Ошибка соединения: " + e.getMessage());
            }

            finally {
                // Checked because an exception before openConnection leaves connection null.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return responseCode;
        }

        @Override
        protected void onPostExecute(Integer response) {
            try {
                // A null response (no status code was read) fails to unbox here and lands in the
                // catch below, which shows the connection snackbar. Any non-200 code shows the
                // same snackbar.
                if (response == 200) {
                    // The server replies with "0" when it has no match for the address; that case
                    // shows the not-found panel and the status icon instead of moving on.
                    if (serverResponse.equals("0")) {
                        emailInput.getBackground().setColorFilter(getResources().getColor(R.color.password_recovery_tv_error), PorterDuff.Mode.SRC_ATOP);
                        emailNotFoundLayout.setVisibility(View.VISIBLE);
                        emailStatus.setVisibility(View.VISIBLE);
                    }

                    else {
                        // Any reply other than "0" counts as success and opens KeyRecover, passing
                        // on the address that was sent.
                        Intent keyRecoverIntent = new Intent(getApplicationContext(), KeyRecover.class);
                        keyRecoverIntent.putExtra("email", email);
                        startActivity(keyRecoverIntent);
                    }
                } else {
                    showSnackbar(getResources().getString(R.string.passwordRecoveryCheckConnect), R.color.password_recovery_tv_error);
                }
            }

            catch (Exception e) {
                Log.i("RequestCode", "Ошибка передачи данных:\n" + e.getMessage());
                showSnackbar(getResources().getString(R.string.passwordRecoveryCheckConnect), R.color.password_recovery_tv_error);
            }

            finally {
                // Runs on every path, so the spinner always hides and the button is always
                // clickable again after a request.
                progressBar.setVisibility(View.GONE);
                recoveryButton.setClickable(true);
            }
        }
    }
}
