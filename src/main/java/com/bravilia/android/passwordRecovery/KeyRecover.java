/*
 * Checks a password recovery code typed by the user against the server, for the email passed in
 * the intent. Pressing Send with a non-empty trimmed code disables the button, shows the spinner
 * and runs a background task that posts email and code as a form. onPostExecute reads the body "0"
 * or "1" as an expired or invalid code and tints the field, while "2" opens CreateNewPassword with
 * the key and email and closes this screen. The spinner and button are restored in the task's
 * finally block, whatever the outcome.
 */
package com.bravilia.android.passwordRecovery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.bravilia.android.R;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.help.HelpMessage;
import com.bravilia.android.support.ImageLoaderSetup;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class KeyRecover extends AppCompatActivity {
    TextView statusText1, statusText2, messageText;
    Typeface boldTypeface, mediumTypeface;
    EditText keyInput;
    Button sendButton, helpButton;
    ProgressBar progressBar;

    /**
     * recoveryKey is captured, trimmed, on Send and read by the task; it is also passed on to
     * CreateNewPassword when the code is accepted.
     */
    String email, recoveryKey;
    /**
     * serverResponse is written by the background task and read in onPostExecute; the URL is
     * serverName with requestFileName appended directly.
     */
    String serverName, requestFileName, serverResponse;

    CheckCodeTask checkCodeTask;



    //убирает подсветку ошибки у поля ввода
    private void clearErrorTint(EditText editText) {
        // The filter is removed only on API 21 and above; on older versions this call changes
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText.getBackground().clearColorFilter();
        }
    }



    //инициализирует UI-компоненты и присваивает им значения. Вызывается в методе onCreate()
    private void initViews() {
        serverName = getResources().getString(R.string.server_name);
        requestFileName = getResources().getString(R.string.password_recovery_request_check_code_file_php_name);

        statusText1 = findViewById(R.id.passwordRecoveryKeyTvStatus1);
        statusText2 = findViewById(R.id.passwordRecoveryKeyTvStatus2);
        messageText = findViewById(R.id.passwordRecoveryKeyTvMessage);
        keyInput = findViewById(R.id.passwordRecoveryKeyEtKey);
        progressBar = findViewById(R.id.passwordRecoveryKeyProgressBar);
        sendButton = findViewById(R.id.passwordRecoveryKeyBtnSend);
        helpButton = findViewById(R.id.passwordRecoveryKeyBtnHelp);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.password_recovery_btn_recovery), PorterDuff.Mode.SRC_ATOP);

        //получение email из интента
        if (getIntent().getExtras() != null) {
            email = getIntent().getStringExtra("email");
        }
        // The field starts without the error tint.
        clearErrorTint(keyInput);

        // Tapping the field, or starting to edit it through the watcher below, removes the tint
        // from a rejected code.
        keyInput.setOnClickListener(myClick -> clearErrorTint(keyInput));

        keyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                clearErrorTint(keyInput);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit resets the field to 14 dip and the medium font; mediumTypeface is set
                // by loadFonts, which runs after this listener is attached but before any typing
                // can happen.
                keyInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                keyInput.setTypeface(mediumTypeface);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        setupBackButton();
    }



    //реализация кнопки "назад"
    private void setupBackButton() {
        findViewById(R.id.passwordRecoveryKeyBtnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }



    //подгрузка шрифтов и назначение их элементам интерфейса
    private void loadFonts() {
        mediumTypeface = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Medium.otf");
        boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Bold.otf");
        statusText1.setTypeface(boldTypeface);
        statusText2.setTypeface(mediumTypeface);
        messageText.setTypeface(mediumTypeface);
        keyInput.setTypeface(mediumTypeface);
        sendButton.setTypeface(boldTypeface);
        helpButton.setTypeface(mediumTypeface);
    }



    //показывает всплывающее уведомление
    public void showSnackbar(String text, int textColorId) {
        Snackbar snackbar = Snackbar.make(this.getWindow().getDecorView().findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG);
        TextView tv = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        View snackbarView = snackbar.getView();

        snackbarView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.password_recovery_snack_bar_background));
        tv.setTypeface(mediumTypeface);
        tv.setTextColor(getResources().getColor(textColorId));

        snackbar.show();
    }



    //управляет действиями по клику на кнопку проверки кода
    public void onClickKeyRecovery(View view) {
        // Dispatches on the clicked view's id for the Send and Help buttons.
        switch (view.getId()) {
            case R.id.passwordRecoveryKeyBtnSend:
                // Trimming makes a code of only spaces count as empty.
                recoveryKey = keyInput.getText().toString().trim();
                //проверяет, не пустое ли поле для ввода кода
                if (recoveryKey.isEmpty()) {
                    keyInput.getBackground().setColorFilter(getResources().getColor(R.color.password_recovery_key_error), PorterDuff.Mode.SRC_ATOP);
                    showSnackbar(getResources().getString(R.string.passwordRecoveryKeyFieldEmpty), R.color.password_recovery_key_error);
                } else {
                    //отключает возможность нажатия на кнопку send пока обрабатывается запрос
                    sendButton.setClickable(false);
                    progressBar.setVisibility(View.VISIBLE);
                    // A new task is created on each submit because an AsyncTask instance can run
                    // only once.
                    checkCodeTask = new CheckCodeTask();
                    checkCodeTask.execute();
                }
                break;

            case R.id.passwordRecoveryKeyBtnHelp:
                Intent intent = new Intent(this, HelpMessage.class);
                startActivity(intent);
                break;
        }
    }



    //АСИНХРОННЫЕ задачи
    private class CheckCodeTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Kept as a field so the finally block can disconnect whichever step failed.
         */
        HttpURLConnection connection;
        /**
         * Stays null if an exception is thrown before the status is read, and is returned as null.
         */
        Integer responseCode;
        String link;


        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                link = serverName;
                link += requestFileName;
                // Form body with email and code, each URL-encoded as UTF-8.
                String form = "email=" + URLEncoder.encode(String.valueOf(email), "UTF-8");
                form += "&code=" + URLEncoder.encode(String.valueOf(recoveryKey), "UTF-8");
                //в лог пишется только адрес без параметров, чтобы не раскрывать код восстановления
                Log.i("CheckCode", "Ссылка: " + serverName + requestFileName);

                URL url = new URL(link);
                // The URL goes through HttpClientHolder.redirect before the connection is opened.
                connection = (HttpURLConnection) HttpClientHolder.redirect(url).openConnection();
                //Ограничивает время установки соединения с сервером — чтобы программа не зависала бесконечно.
                //Если соединение не установлено в течение 10 секунд — будет выброшено SocketTimeoutException
                connection.setConnectTimeout(10000);
                // Reading the response is capped at 10 seconds as well.
                connection.setReadTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setDoOutput(true);
                connection.connect();
                // Writing the form sends it as the POST body, which needs setDoOutput above;
                // getResponseCode then completes the request.
                connection.getOutputStream().write(form.getBytes("UTF-8"));

                responseCode = connection.getResponseCode();
                Log.i("CheckCode", "ответ сервера (200 - все ОК): " + responseCode.toString());

                // For an error status getInputStream throws, so the body is skipped and
                // onPostExecute takes the non-200 branch.
                InputStream stream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                String line;
                StringBuilder answer = new StringBuilder();

                // Lines are joined without separators, e.g. "2" plus a newline becomes "2".
                while ((line = reader.readLine()) != null) {
                    answer.append(line);
                }
                String sansWhiteSpace = answer.toString();
                // Strips byte order mark characters so a body that starts with one still matches
                // the cases below.
                sansWhiteSpace = sansWhiteSpace.replaceAll("\uFEFF", "");
                serverResponse = sansWhiteSpace;

                Log.i("NewPasswordWithCode", "Полный ответ сервера:\n" + serverResponse);
                stream.close();
                reader.close();
            } catch (Exception e) {
                // Failures are only logged; the task returns whatever responseCode holds.
                Log.i("CheckCode", "Ошибка соединения: " + e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return responseCode;
        }


        @Override
        protected void onPostExecute(Integer responseCode) {
            try {
                // A null responseCode makes this unboxing throw, and the catch shows the
                // connection message.
                if (responseCode == 200) {
                    // Only "0", "1" and "2" are handled; any other body with status 200 only
                    // resets the spinner and button.
                    switch (serverResponse) {
                        case "0":
                            keyInput.getBackground().setColorFilter(getResources().getColor(R.color.password_recovery_key_error), PorterDuff.Mode.SRC_ATOP);
                            showSnackbar(getResources().getString(R.string.passwordRecoveryKeyExpired), R.color.password_recovery_key_error);
                            break;

                        case "1":
                            keyInput.getBackground().setColorFilter(getResources().getColor(R.color.password_recovery_key_error), PorterDuff.Mode.SRC_ATOP);
                            showSnackbar(getResources().getString(R.string.passwordRecoveryKeyInvalid), R.color.password_recovery_key_error);
                            break;

                        // An accepted code moves on with both key and email, and finish removes
                        // this screen from the back stack.
                        case "2":
                            Intent intent = new Intent(getApplicationContext(), CreateNewPassword.class);
                            intent.putExtra("key", recoveryKey);
                            intent.putExtra("email", email);
                            startActivity(intent);
                            finish();
                            break;
                    }
                } else {
                    showSnackbar(getResources().getString(R.string.passwordRecoveryCheckConnect), R.color.password_recovery_tv_error);
                }
            } catch (Exception e) {
                Log.i("CheckCode", "Ошибка передачи данных:\n" + e.getMessage());
                showSnackbar(getResources().getString(R.string.passwordRecoveryCheckConnect), R.color.password_recovery_tv_error);
            } finally {
                // Runs on every outcome, so Send is clickable again even after errors.
                progressBar.setVisibility(View.GONE);
                sendButton.setClickable(true);
            }
        }
    }



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.key_recover);

        // The activity is read straight back from the weak reference while it is alive, so
        // activity is this instance.
        WeakReference<Activity> weakActivity = new WeakReference<>(this);
        Activity activity = weakActivity.get();

        ImageLoaderSetup.initImageLoader(activity);

        // initViews must run before loadFonts, which sets fonts on the views found there.
        initViews();
        loadFonts();

    }
}
