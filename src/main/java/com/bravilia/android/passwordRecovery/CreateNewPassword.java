/*
 * Lets the user set a new password once a recovery code has been accepted. The email and code
 * arrive as intent extras, and the two password fields are checked on the device. A background
 * task then posts email, code and password as a form to the server. The task stores the HTTP
 * status and the response body without byte order marks, and onPostExecute maps the body "0", "1"
 * or "2" to going back to recovery or to clearing the session and opening login. The send button
 * stays unclickable and the spinner visible from submit until onPostExecute's finally block
 * restores them.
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
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.bravilia.android.R;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.help.HelpMessage;
import com.bravilia.android.login.Login;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.SessionManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

//класс управляет созданием нового пароля

public class CreateNewPassword extends AppCompatActivity {
    TextView statusText1, statusText2, messageText;
    Typeface boldTypeface, mediumTypeface;
    EditText passwordInput, confirmInput;
    Button sendButton, helpButton, showPasswordButton1, showPasswordButton2;
    ProgressBar progressBar;
    /**
     * Current visibility of each password field, false meaning masked; each is overwritten with
     * the value togglePasswordVisibility returns.
     */
    boolean passwordVisible1 = false, passwordVisible2 = false;
    /**
     * email and recoveryKey come from the intent extras; newPassword and confirmPassword are
     * captured, trimmed, when Send is pressed and then read by the background task.
     */
    String email, recoveryKey, newPassword, confirmPassword;
    /**
     * serverResponse is written by the background task and read in onPostExecute; the request URL
     * is serverName followed directly by requestFileName, with no separator added between them.
     */
    String serverName, requestFileName, serverResponse;
    SetPasswordTask setPasswordTask;


    //Показать или скрыть пароль
    private boolean togglePasswordVisibility(Button button, EditText input, boolean visible) {
        // Takes the current state and returns its opposite, so the caller must store the result:
        // visible true masks the text and labels the button Show, false unmasks it and labels it
        // Hide.
        if (visible) {
            input.setTransformationMethod(new PasswordTransformationMethod());
            // Puts the cursor after the last character so typing continues at the end of the text.
            input.setSelection(input.getText().length());
            button.setText(getString(R.string.passwordRecoveryNewBtnShowPassword));
        } else {
            input.setTransformationMethod(null);
            input.setSelection(input.getText().length());
            button.setText(getString(R.string.passwordRecoveryNewBtnHidePassword));
        }
        return !visible; // возвращаем новое состояние
    }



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
        requestFileName = getResources().getString(R.string.password_recovery_request_with_code_file_php_name);

        // Extras are read only when present; without them email and recoveryKey stay null.
        if (getIntent().getExtras() != null) {
            email = getIntent().getStringExtra("email");
            recoveryKey = getIntent().getStringExtra(("key"));
        }

        statusText1 = findViewById(R.id.passwordRecoveryNewTvStatus1);
        statusText2 = findViewById(R.id.passwordRecoveryNewTvStatus2);
        messageText = findViewById(R.id.passwordRecoveryNewTvMessage);
        passwordInput = findViewById(R.id.passwordRecoveryNewEtPassword1);
        confirmInput = findViewById(R.id.passwordRecoveryNewEtPassword2);
        showPasswordButton1 = findViewById(R.id.passwordRecoveryNewBtnShowPassword1);
        showPasswordButton2 = findViewById(R.id.passwordRecoveryNewBtnShowPassword2);
        sendButton = findViewById(R.id.passwordRecoveryNewBtnSend);
        helpButton = findViewById(R.id.passwordRecoveryNewBtnHelp);
        progressBar = findViewById(R.id.passwordRecoveryNewProgressBar);
        // Tints the indeterminate spinner with the recovery button color.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.password_recovery_btn_recovery), PorterDuff.Mode.SRC_ATOP);

        // Both fields start without the error tint.
        clearErrorTint(passwordInput);
        clearErrorTint(confirmInput);

        // Tapping a field, or starting to edit it through the watchers below, removes the tint
        // left by a failed check.
        passwordInput.setOnClickListener(myClick1 -> clearErrorTint(passwordInput));
        confirmInput.setOnClickListener(myClick2 -> clearErrorTint(confirmInput));

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                clearErrorTint(passwordInput);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The Show button is visible only while the field has text, e.g. it appears after
                // one character is typed and hides again when the field is emptied.
                if (s.length() > 0) {
                    showPasswordButton1.setVisibility(View.VISIBLE);
                } else {
                    showPasswordButton1.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        confirmInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
                clearErrorTint(confirmInput);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    showPasswordButton2.setVisibility(View.VISIBLE);
                } else {
                    showPasswordButton2.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        setupBackButton();
    }



    //реализация кнопки "назад"
    private void setupBackButton() {
        findViewById(R.id.passwordRecoveryNewBtnBack).setOnClickListener(new View.OnClickListener() {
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
        passwordInput.setTypeface(mediumTypeface);
        confirmInput.setTypeface(mediumTypeface);
        showPasswordButton1.setTypeface(mediumTypeface);
        showPasswordButton2.setTypeface(mediumTypeface);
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



    //управляет действиями по клику на кнопку создания нового пароля
    public void onClickCreateNewPassword(View view) {
        // One handler serves all buttons of this screen and dispatches on the clicked view's id.
        switch (view.getId()) {

            case R.id.passwordRecoveryNewBtnShowPassword1:
                passwordVisible1 = togglePasswordVisibility(showPasswordButton1, passwordInput, passwordVisible1);
                break;

            case R.id.passwordRecoveryNewBtnShowPassword2:
                passwordVisible2 = togglePasswordVisibility(showPasswordButton2, confirmInput, passwordVisible2);
                break;

            case R.id.passwordRecoveryNewBtnSend:
                // Both values are trimmed, so a field holding only spaces counts as empty and
                // surrounding spaces are never part of the sent password.
                newPassword = passwordInput.getText().toString().trim();
                confirmPassword = confirmInput.getText().toString().trim();
                //проверяет, не пусты ли оба поля пароля
                if (newPassword.isEmpty() && confirmPassword.isEmpty()) {
                    showSnackbar(getResources().getString(R.string.passwordRecoveryNewFieldsEmpty), R.color.password_recovery_new_error);
                    // Marks both fields with the error color; clearErrorTint removes it on the
                    // next tap or edit.
                    passwordInput.getBackground().setColorFilter(getResources().getColor(R.color.password_recovery_new_error), PorterDuff.Mode.SRC_ATOP);
                    confirmInput.getBackground().setColorFilter(getResources().getColor(R.color.password_recovery_new_error), PorterDuff.Mode.SRC_ATOP);
                } else {
                    //проверяет, не пустое ли поле "Новый пароль"
                    if (newPassword.isEmpty()) {
                        showSnackbar(getResources().getString(R.string.passwordRecoveryNewFieldEmpty1), R.color.password_recovery_new_error);
                        passwordInput.getBackground().setColorFilter(getResources().getColor(R.color.password_recovery_new_error), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        //проверяет, не пустое ли поле "Повторите пароль"
                        if (confirmPassword.isEmpty()) {
                            showSnackbar(getResources().getString(R.string.passwordRecoveryNewFieldEmpty2), R.color.password_recovery_new_error);
                            confirmInput.getBackground().setColorFilter(getResources().getColor(R.color.password_recovery_new_error), PorterDuff.Mode.SRC_ATOP);
                        } else {
                            //проверка на совпадение первого и второго введенных паролей
                            if (newPassword.equals(confirmPassword)) {
                                // The request starts only when both fields are filled and equal,
                                // e.g. "abc1" and "abc1"; "abc1" and "abc2" go to the mismatch
                                // branch.
                                progressBar.setVisibility(View.VISIBLE);
                                //отключает возможность нажатия на кнопку send пока обрабатывается запрос
                                sendButton.setClickable(false);
                                // A new task is created on each submit because an AsyncTask
                                // instance can run only once.
                                setPasswordTask = new SetPasswordTask();
                                setPasswordTask.execute();
                            } else {
                                showSnackbar(getResources().getString(R.string.passwordRecoveryNewDifferentPasswords), R.color.password_recovery_new_error);
                                passwordInput.getBackground().setColorFilter(getResources().getColor(R.color.password_recovery_new_error), PorterDuff.Mode.SRC_ATOP);
                                confirmInput.getBackground().setColorFilter(getResources().getColor(R.color.password_recovery_new_error), PorterDuff.Mode.SRC_ATOP);
                            }
                        }
                    }
                }
                break;

            case R.id.passwordRecoveryNewBtnHelp:
                Intent intent = new Intent(this, HelpMessage.class);
                startActivity(intent);
                break;
        }
    }




    //АСИНХРОННЫЕ задачи
    private class SetPasswordTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Kept as a field so the finally block can disconnect whichever step failed.
         */
        HttpURLConnection connection;
        /**
         * Stays null if an exception is thrown before the status is read; doInBackground then
         * returns null.
         */
        Integer responseCode;
        String link;


        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                link = serverName;
                link += requestFileName;
                // Builds the URL-encoded form body from email, code and password, each encoded as
                // UTF-8.
                String form = "email=" + URLEncoder.encode(String.valueOf(email), "UTF-8");
                form += "&code=" + URLEncoder.encode(String.valueOf(recoveryKey), "UTF-8");
                form += "&password=" + URLEncoder.encode(String.valueOf(newPassword), "UTF-8");
                //в лог пишется только адрес без параметров, чтобы не раскрывать код и пароль
                Log.i("NewPassword", "Ссылка: " + serverName + requestFileName);

                URL url = new URL(link);
                // The URL goes through HttpClientHolder.redirect before the connection is opened;
                // what that returns is decided there.
                connection = (HttpURLConnection) HttpClientHolder.redirect(url).openConnection();
                //Ограничивает время установки соединения с сервером — чтобы программа не зависала бесконечно.
                //Если соединение не установлено в течение 10 секунд — будет выброшено SocketTimeoutException
                connection.setConnectTimeout(10000);
                // Reading the response is capped at 10 seconds as well.
                connection.setReadTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // setDoOutput is required before a request body can be written.
                connection.setDoOutput(true);
                connection.connect();
                // The form becomes the POST body; getResponseCode below completes the request and
                // reads the status.
                connection.getOutputStream().write(form.getBytes("UTF-8"));

                responseCode = connection.getResponseCode();
                Log.i("NewPassword", "ответ сервера (200 - все ОК): " + responseCode.toString());

                // For an error status getInputStream throws, so the body is not read and
                // serverResponse is not updated; onPostExecute then takes the non-200 branch.
                InputStream stream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                String line;
                StringBuilder answer = new StringBuilder();

                // Lines are joined without separators, so a body of "2" followed by a newline
                // becomes "2".
                while ((line = reader.readLine()) != null) {
                    answer.append(line);
                }
                String sansWhiteSpace = answer.toString();
                // Strips byte order mark characters so a body that starts with one still matches
                // the cases "0", "1" and "2".
                sansWhiteSpace = sansWhiteSpace.replaceAll("\uFEFF", "");
                serverResponse = sansWhiteSpace;

                Log.i("NewPassword", "Полный ответ сервера:\n" + serverResponse);
                stream.close();
                reader.close();
            } catch (Exception e) {
                // Failures are only logged; the task still returns whatever responseCode holds at
                // this point.
                Log.i("NewPassword", "Ошибка соединения: " + e.getMessage());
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
                // When responseCode is null, unboxing it throws and the catch below shows the
                // connection message.
                if (responseCode == 200) {
                    // Only the exact bodies "0", "1" and "2" are handled; any other body with
                    // status 200 changes nothing but the spinner and button in finally.
                    switch (serverResponse) {
                        // "0" shows the expired message and opens PasswordRecovery, passing the
                        // email back when it is not empty; this screen is not finished here.
                        case "0":
                            Toast.makeText(CreateNewPassword.this, getResources().getString(R.string.passwordRecoveryNewExpired), Toast.LENGTH_LONG).show();
                            Intent intent0 = new Intent(getApplicationContext(), PasswordRecovery.class);
                            if(!email.isEmpty()) {
                                intent0.putExtra("email", email);
                            }
                            startActivity(intent0);
                            break;

                        // "1" does the same with the invalid-code message.
                        case "1":
                            Toast.makeText(CreateNewPassword.this, getResources().getString(R.string.passwordRecoveryKeyInvalid), Toast.LENGTH_LONG).show();
                            Intent intent1 = new Intent(getApplicationContext(), PasswordRecovery.class);
                            if(!email.isEmpty()) {
                                intent1.putExtra("email", email);
                            }
                            startActivity(intent1);
                            break;

                        // "2" opens Login with the email, clears the stored session through
                        // SessionManager and finishes this screen.
                        case "2":
                            Intent intent2 = new Intent(getApplicationContext(), Login.class);
                            intent2.putExtra("email", email);
                            startActivity(intent2);
                            SessionManager sessionManager = SessionManager.getInstance(getApplicationContext());
                            sessionManager.clearSession();
                            finish();
                            break;
                    }
                } else {
                    showSnackbar(getResources().getString(R.string.passwordRecoveryCheckConnect), R.color.password_recovery_tv_error);
                }
            } catch (Exception e) {
                Log.i("NewPassword", "Ошибка передачи данных:\n" + e.getMessage());
                showSnackbar(getResources().getString(R.string.passwordRecoveryCheckConnect), R.color.password_recovery_tv_error);
            } finally {
                // Runs on every outcome, so the spinner is hidden and Send is clickable again even
                // after an error.
                progressBar.setVisibility(View.GONE);
                sendButton.setClickable(true);
            }
        }
    }



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_new_password);

        // The activity is read back from the weak reference while this activity is alive, so
        // activity refers to this same instance.
        WeakReference<Activity> weakActivity = new WeakReference<>(this);
        Activity activity = weakActivity.get();

        ImageLoaderSetup.initImageLoader(activity);

        // initViews must run first because loadFonts applies fonts to the views found there.
        initViews();
        loadFonts();

    }
}
