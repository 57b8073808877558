/*
 * Runs the sign-up screen. As the user types, it checks the username, email and password, and it
 * asks the server whether the username is free on each qualifying keystroke. It lets the user crop
 * and attach an oval avatar, then submits the registration. The Next handler checks the fields
 * locally; registerUser then sends every field, including the avatar as Base64 JPEG, through
 * ApiRequest and routes the returned status to field errors or to the email verification screen.
 * Activity fields carry state between UI callbacks and background tasks: username, email and
 * password are captured on Next and read later by the tasks, and usernameAvailable gates
 * submission. RegistrationTask and RegisterRequestTask post the same fields over OkHttp or
 * HttpURLConnection, save the returned id in the "settings" preferences and may chain into
 * AvatarUploadTask before opening the user info screen.
 */
package com.bravilia.android.registration;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.bravilia.android.R;
import com.bravilia.android.objects.UserAccount;
import com.bravilia.android.passwordRecovery.PasswordRecovery;
import com.bravilia.android.profile.settings.DocumentationWithListActivity;
import com.bravilia.android.support.GlobalApplication;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageLoaderSetup;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.EmailValidator;
import unnamed.ResponseCallback;
import unnamed.UsernameValidator;

/**
 * Views are bound in initViews, so any member that touches a view must run after onCreate has
 * called it.
 */
public class Registration extends AppCompatActivity {

    // код запроса разрешений
    private static final int DEFAULT_CODE = 0;

    /**
     * Base URL read from resources; the username check and RegisterRequestTask append a script
     * name to it, and AvatarUploadTask puts it in front of the path the server returns to build
     * the avatar URL.
     */
    String serverUrl;
    String checkUsernameFile;
    CheckUsernameTask checkUsernameTask;
    /**
     * Latest username handed to CheckUsernameTask; being a shared field, a task reads whatever
     * value it holds when its background work starts, not necessarily the text of the keystroke
     * that launched it.
     */
    String usernameToCheck;
    /**
     * Raw body of the last availability reply with byte-order marks removed; stays null until a
     * request succeeds.
     */
    String checkUsernameResponse;

    RegisterRequestTask registerRequestTask;
    String registrationFile;
    String avatarUploadFile;
    String registrationResponse; // полный ответ сервера регистрации
    /**
     * Trimmed values captured from the inputs when Next is pressed; every submission path and the
     * avatar upload read these rather than the live inputs.
     */
    String username;
    String email;
    String password;

    CircleImageView avatarImageView;
    /**
     * Scaled RGB_565 copy of the cropped avatar, or null when none was picked or decoding failed;
     * encodeBitmapToBase64 turns null into an empty string.
     */
    Bitmap avatarBitmap;
    float avatarRotation = 0;
    /**
     * Set after any successful crop result, even when decoding returned null; RegistrationTask and
     * RegisterRequestTask use it to decide whether to chain into uploadAvatar.
     */
    boolean avatarSelected = false;

    private int pickImageRequestCode = 1;

    /**
     * Recreated on every registerUser call, so each send carries its own callback and field set.
     */
    ApiRequest registrationApi;
    /**
     * Holds the current upload so uploadAvatar can cancel the previous one before starting
     * another.
     */
    AvatarUploadTask avatarUploadTask;
    RegistrationTask registrationTask;

    TextView footer1Text;
    TextView footer2Text;
    TextView footer3Text;
    TextView footer4Text;

    /**
     * Length of the username text after the last watcher pass. Comparing against it tells an
     * insertion (longer text) from a deletion, so the space cleanup and invalid-character
     * stripping run only on insertions.
     */
    int previousUsernameLength;
    int maxImageSize = 1280; // Функция loadScaledBitmap(Uri filePath) уменьшает размер фотографии до указанной величины
    int jpegQuality = 60; // от 0 до 100
    boolean passwordVisible = false;
    /**
     * Becomes true only when an availability reply other than "1" arrives while the field holds
     * more than two characters. It is reset on short input and on "taken" replies, and the Next
     * handler refuses to submit while it is false.
     */
    boolean usernameAvailable = false;

    EmailValidator emailValidator = new EmailValidator();
    UsernameValidator usernameValidator = new UsernameValidator();

    Typeface fontMedium;
    Typeface fontBold;
    Typeface fontRegular;

    TextView mainTitle;
    TextView statusText;

    EditText usernameInput;
    ImageView usernameStatusIcon;
    TextView usernameStatusText;


    EditText emailInput;
    ImageView emailStatusIcon;
    TextView emailStatusText;
    RelativeLayout emailNotFreeLayout;
    TextView emailNotFreeText;
    TextView emailRecoveryText;

    ProgressBar progressBar;

    EditText passwordInput;
    Button nextButton;
    Button showPasswordButton;

    /**
     * Vector resource support is switched on before super.onCreate so that the layout inflated by
     * setContentView can resolve vector drawables.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // включение поддержки векторных изображений из ресурсов
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration);

        // Инициализация загрузчика изображений
        ImageLoaderSetup.initImageLoader(this);


        // The permission request is asynchronous; the screen keeps building while the system
        // dialog is pending.
        requestStoragePermissions();
        // Must precede applyTypefaces and setupTextWatchers, because both dereference the views
        // bound here.
        initViews();
        applyTypefaces();
        // Watchers are attached last, so an email prefilled in initViews does not trigger the
        // email watcher's reset.
        setupTextWatchers();
    }

    private void initViews() {
        // получение адреса сервера
        serverUrl = getResources().getString(R.string.server_name);
        // получение названия файла проверки имени пользователя
        checkUsernameFile = getResources().getString(R.string.check_username_request_file_php_name);
        // получение названия файла регистрации
        registrationFile = getResources().getString(R.string.registration_file_php_name);
        // Получение названия файла для загрузки аватара
        avatarUploadFile = getResources().getString(R.string.registration_avatar_upload_file_php_name);


        mainTitle = findViewById(R.id.registrationTvMain);
        statusText = findViewById(R.id.registrationTvStatus);

        usernameInput = findViewById(R.id.registrationEtUserName);
        usernameStatusIcon = findViewById(R.id.registrationIvUsernameStatus);
        usernameStatusText = findViewById(R.id.registrationTvUsernameStatus);

        emailNotFreeLayout = findViewById(R.id.registrationRlEmailNotFree);
        emailInput = findViewById(R.id.registrationEtEmail);
        emailStatusIcon = findViewById(R.id.registrationIvEmailStatus);
        emailStatusText = findViewById(R.id.registrationTvEmailStatus);
        emailNotFreeText = findViewById(R.id.registrationTvEmailNotFree);
        emailRecoveryText = findViewById(R.id.registrationTvEmailNotFreeRecovery);

        passwordInput = findViewById(R.id.registrationEtPassword);
        nextButton = findViewById(R.id.registrationBtnNext);
        showPasswordButton = findViewById(R.id.registrationBtnShowPassword);

        footer1Text = findViewById(R.id.registrationTvFooter1);
        footer2Text = findViewById(R.id.registrationTvFooter2);
        footer3Text = findViewById(R.id.registrationTvFooter3);
        footer4Text = findViewById(R.id.registrationTvFooter4);

        avatarImageView = findViewById(R.id.registrationAvatar);
        progressBar = findViewById(R.id.registrationProgressBar);
        // Tints the spinner with the same color used for positive status text; SRC_ATOP keeps the
        // drawable's shape and replaces its color.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.registration_tv_status_ok), PorterDuff.Mode.SRC_ATOP);

        // Проверка, пришел ли в активити E-mail
        Bundle extras = getIntent().getExtras();
        // A caller may pass an email to prefill. If extras exist without an "email" entry,
        // getStringExtra returns null and setText(null) leaves the field empty.
        if (extras != null) {
            emailInput.setText(getIntent().getStringExtra("email"));
        }
    }

    /**
     * The username watcher normalizes and checks the text and launches availability checks. The
     * email watcher clears error state, and the password watcher shows or hides the visibility
     * toggle.
     */
    private void setupTextWatchers() {
        // Установка в поле ввода имени учетной записи обработчика событий
        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Замена пробелов в имени
                if (previousUsernameLength < s.length() && (s.toString().substring(s.length() - 1).equals(" ") || s.toString().substring(s.length() - 1).equals("_"))) {
                    // Detaching the watcher before setText stops the rewrite from re-entering
                    // onTextChanged; it is reattached once text and cursor are set. Example:
                    // typing a space after "john" gives "john ", which becomes "john_"; typing
                    // another underscore then gives "john__", which collapses to "john_".
                    usernameInput.removeTextChangedListener(this);

                    // Every space in the text becomes an underscore, not just the new one, so
                    // pasted text is normalized in one pass.
                    String replaceSpace = s.toString().replaceAll(" ", "_");
                    String replaceDoubleUnderscore = replaceSpace.toString().replaceAll("__", "_");
                    // s is reassigned so the checks and the stored length below see the rewritten
                    // text rather than the raw keystroke.
                    s = replaceDoubleUnderscore;
                    usernameInput.setText(replaceDoubleUnderscore);
                    usernameInput.setSelection(replaceDoubleUnderscore.length());

                    usernameInput.addTextChangedListener(this);
                }
                // Only text that passes the validator and has more than two characters reaches the
                // server. Each such keystroke starts a fresh CheckUsernameTask, and a reply for
                // text that later became short is discarded in onPostExecute.
                if (usernameValidator.isValid(s.toString())) {
                    if (s.length() > 2) {
                        usernameToCheck = s.toString();
                        checkUsernameTask = new CheckUsernameTask();
                        checkUsernameTask.execute();
                    } else {
                        // For one or two valid characters, the status line and tint are cleared
                        // and availability is reset, so Next stays blocked until a longer name is
                        // checked.
                        usernameStatusText.setVisibility(View.GONE);
                        usernameStatusIcon.setVisibility(View.GONE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            usernameInput.getBackground().clearColorFilter();
                        }
                        usernameAvailable = false;
                    }
                } else if (previousUsernameLength < s.length()) {
                    // Invalid text is corrected only when the edit made it longer; deletions are
                    // never reverted.
                    usernameInput.removeTextChangedListener(this);

                    // Removes the count characters just inserted at start. Example: with "ab" in
                    // the field, typing "!" gives start 2 and count 1, so "ab" plus "" restores
                    // "ab"; the cursor then moves to the end.
                    String inputText = s.toString().substring(0, start) + s.toString().substring(start + count);
                    s = inputText;
                    usernameInput.setText(inputText);
                    usernameInput.setSelection(inputText.length());

                    usernameInput.addTextChangedListener(this);

                    // The error line is shown in red with the clear icon hidden, and the field
                    // background takes the error tint.
                    usernameStatusText.setVisibility(View.VISIBLE);
                    usernameStatusText.setTextColor(getResources().getColor(R.color.registration_tv_status_error));
                    usernameStatusText.setText(getString(R.string.registrationTvUserNameValidError));
                    usernameStatusIcon.setVisibility(View.GONE);
                    usernameInput.getBackground().setColorFilter(getResources().getColor(R.color.registration_tv_status_error), PorterDuff.Mode.SRC_ATOP);
                }

                // Stored after any rewrite, so the next call compares against the text actually in
                // the field.
                previousUsernameLength = s.length();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Установка в поле ввода email учетной записи обработчика событий
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to the email clears its tint, status line, icon and "already used"
                // panel; those come back only from Next or from a server reply.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    emailInput.getBackground().clearColorFilter();
                }
                emailStatusText.setVisibility(View.GONE);
                emailStatusIcon.setVisibility(View.GONE);
                emailNotFreeLayout.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Установка в поле ввода пароля учетной записи обработчика событий
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The show/hide button appears only while the password has at least one character.
                if (s.length() > 0) {
                    showPasswordButton.setVisibility(View.VISIBLE);
                } else {
                    showPasswordButton.setVisibility(View.GONE);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    passwordInput.getBackground().clearColorFilter();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Sends usernameToCheck as a URL-encoded query parameter on a POST with an empty body, then
     * updates the username status line on the UI thread.
     */
    private class CheckUsernameTask extends AsyncTask<Void, Void, Integer> {

        Integer responseCode;
        /**
         * Opened inside doInBackground and disconnected in finally, so each run releases its own
         * connection.
         */
        HttpURLConnection connection;

        @Override
        protected Integer doInBackground(Void... params) {
            String urlString; // адрес, по которому отправляется запрос
            try {
                // задание адреса, по которому будет отправлен запрос
                urlString = serverUrl + checkUsernameFile +
                        "?username=" + URLEncoder.encode(String.valueOf(usernameToCheck), "UTF-8");
                // Encoding the name as UTF-8 keeps characters such as spaces or ampersands from
                // breaking the query string.
                URL urlconnect = new URL(urlString);
                // The URL passes through HttpClientHolder.redirect before opening, and the
                // resulting connection is cast to HttpURLConnection.
                connection = (HttpURLConnection) HttpClientHolder.redirect(urlconnect).openConnection();
                // время ожидания
                int timeoutSettings = 2000; // милли секунды
                // Only the connect phase is limited, to 2000 ms; no read timeout is set here.
                connection.setConnectTimeout(timeoutSettings);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // соединение
                connection.connect();
                // If getResponseCode throws, responseCode stays null. If the server answers with
                // an error status, getInputStream throws, the body is not read, and
                // checkUsernameResponse keeps its previous value.
                responseCode = connection.getResponseCode();
                Log.i("checkUsername", "ответ сервера (200 - все ОК): " + responseCode.toString());
                // Чтение ответа сервера
                InputStream in = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder responseStringBuilder = new StringBuilder();
                String response;
                while ((response = reader.readLine()) != null) {
                    responseStringBuilder.append(response);
                }
                // Lines are joined without separators and byte-order marks are stripped, so a
                // reply of "1" followed by a newline compares equal to "1".
                checkUsernameResponse = responseStringBuilder.toString().replaceAll("\uFEFF", "");

                in.close();
                reader.close();
            } catch (Exception e) {
                Log.i("checkUsername", "Ошибка соединения: " + e.getMessage());
            } finally {
                if (connection != null) {
                    // Runs on success and on failure; connection is null only when building or
                    // opening the URL failed.
                    connection.disconnect();
                }
            }
            // May return null when the request failed before a status was read.
            return responseCode;
        }

        /**
         * Runs on the UI thread. A null responseCode makes the == 200 comparison throw on
         * unboxing, and the catch below turns that into the connection-error snackbar; any other
         * non-200 code leaves the status UI unchanged.
         */
        @Override
        protected void onPostExecute(Integer responseCode) {
            try {
                // если через сервер связь прошла успешно
                if (responseCode == 200) {
                    // Rechecks the live field, so a reply that arrives after the user shortened
                    // the name to two characters or fewer does not overwrite the cleared state.
                    if (usernameInput.getText().toString().length() > 2) {
                        // A null reply body makes this switch throw, which also lands in the catch
                        // below.
                        switch (checkUsernameResponse) {
                            // "1" marks the name as taken: red text and tint, and the error icon
                            // becomes clickable so onClickClearInputReg can wipe the field.
                            // Submission is blocked.
                            case "1":
                                usernameStatusText.setText(getString(R.string.registrationTvUserNameError));
                                usernameStatusText.setTextColor(getResources().getColor(R.color.registration_tv_status_error));
                                usernameStatusText.setVisibility(View.VISIBLE);
                                usernameStatusIcon.setImageResource(R.drawable.ic_username_email_error_watermelon);
                                usernameStatusIcon.setVisibility(View.VISIBLE);
                                usernameStatusIcon.setClickable(true);
                                usernameInput.getBackground().setColorFilter(getResources().getColor(R.color.registration_tv_status_error), PorterDuff.Mode.SRC_ATOP);
                                usernameAvailable = false;
                                break;
                            // Any other body, including an empty one, is treated as available and
                            // enables submission.
                            default: {
                                usernameStatusText.setText(getString(R.string.registrationTvUserNameOk));
                                usernameStatusText.setTextColor(getResources().getColor(R.color.registration_tv_status_ok));
                                usernameStatusText.setVisibility(View.VISIBLE);
                                usernameStatusIcon.setImageResource(R.drawable.ic_ok_green);
                                usernameStatusIcon.setVisibility(View.VISIBLE);
                                usernameStatusIcon.setClickable(false);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    usernameInput.getBackground().clearColorFilter();
                                }
                                usernameAvailable = true;
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.i("checkUsername", "Ошибка передачи данных:\n" + e.getMessage());
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
            }
        }
    }

    /**
     * Loads three font files from assets and applies them to the views. It must run after
     * initViews, and showSnackbar relies on fontMedium being set here.
     */
    private void applyTypefaces() {
        // Подключение кастомных шрифтов
        fontMedium = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Medium.otf");
        fontBold = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Bold.otf");
        fontRegular = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Regular.otf");
        // Установка полученных шрифтов
        mainTitle.setTypeface(fontBold);
        statusText.setTypeface(fontMedium);
        usernameInput.setTypeface(fontMedium);
        usernameStatusText.setTypeface(fontMedium);
        emailInput.setTypeface(fontMedium);
        emailStatusText.setTypeface(fontMedium);
        emailNotFreeText.setTypeface(fontMedium);
        emailRecoveryText.setTypeface(fontBold);
        passwordInput.setTypeface(fontMedium);
        nextButton.setTypeface(fontBold);
        showPasswordButton.setTypeface(fontMedium);

        footer1Text.setTypeface(fontRegular);
        footer2Text.setTypeface(fontBold);
        footer3Text.setTypeface(fontRegular);
        footer4Text.setTypeface(fontBold);
    }

    // Отработка нажатий
    public void onClickReg(View v) {
        // Dispatches clicks by view id; ids not listed fall through with no effect.
        Intent intent;
        String emailFromInput;
        switch (v.getId()) {
            // Открытие окна выбора изображения для аватара
            case R.id.registrationBtnAddAvatar:
                // Opens the cropping activity with an oval, fixed-ratio frame and flipping
                // disabled; its result returns to onActivityResult under the library's crop
                // request code.
                CropImage.activity()
                        .setGuidelines(CropImageView.Guidelines.OFF)
                        .setCropMenuCropButtonIcon(R.drawable.crop_image_menu_crop)
                        .setFixAspectRatio(true)
                        .setCropShape(CropImageView.CropShape.OVAL)
                        .setAllowFlipping(false)
                        .start(this);
                break;
            // Показать или скрыть пароль на экране Регистрации
            case R.id.registrationBtnShowPassword:
                // In both branches the flag flips before the change, so after a click it describes
                // the new state. A null transformation shows plain text, and moving the cursor to
                // the end keeps it from jumping when the method changes.
                if (passwordVisible) {
                    passwordVisible = !passwordVisible;
                    passwordInput.setTransformationMethod(new PasswordTransformationMethod());
                    passwordInput.setSelection(passwordInput.getText().length()); // Устанавливает курсор на конец поля ввода
                    showPasswordButton.setText(getString(R.string.registrationBtnShowPassword));
                } else {
                    passwordVisible = !passwordVisible;
                    passwordInput.setTransformationMethod(null);
                    passwordInput.setSelection(passwordInput.getText().length()); // Устанавливает курсор на конец поля ввода
                    showPasswordButton.setText(getString(R.string.registrationBtnHidePassword));
                }
                break;
            case R.id.registrationBtnBack:
                onBackPressed();
                break;
            // Проверка введенных данных и регистрация
            case R.id.registrationBtnNext:
                // Values are trimmed before the checks and reused by every request, so spaces
                // around the password are never sent.
                username = usernameInput.getText().toString().trim();
                email = emailInput.getText().toString().trim();
                password = passwordInput.getText().toString().trim();

                // Если все поля ввода пусты
                if (username.isEmpty() && email.isEmpty() && password.isEmpty()) {
                    // All three fields are tinted at once only when all are empty. Otherwise the
                    // checks run in order: username, email and password presence, password length,
                    // availability, email format. Only the first failure is reported; for example,
                    // an empty username with a filled email goes straight to the final branch.
                    showSnackbar(getResources().getString(R.string.registrationAllFieldsEmpty), R.color.registration_tv_status_error);
                    usernameInput.getBackground().setColorFilter(getResources().getColor(R.color.registration_tv_status_error), PorterDuff.Mode.SRC_ATOP);
                    emailInput.getBackground().setColorFilter(getResources().getColor(R.color.registration_tv_status_error), PorterDuff.Mode.SRC_ATOP);
                    passwordInput.getBackground().setColorFilter(getResources().getColor(R.color.registration_tv_status_error), PorterDuff.Mode.SRC_ATOP);
                }
                // Если поле для ввода имени учетной записи не пустое
                else if (!username.isEmpty()) {
                    // Если поле для ввода email учетной записи не пустое
                    if (!email.isEmpty()) {
                        // Если поле для ввода пароля учетной записи не пустое
                        if (!password.isEmpty()) {
                            // если пароль не короче 6 символов
                            if (password.length() >= 6) {
                                // если имя учетной записи свободно
                                if (usernameAvailable) {
                                    // если email валиден
                                    if (emailValidator.isValid(email)) {
                                        // With every check passed, the email error UI is cleared,
                                        // Next is disabled through showLoading, and registerUser
                                        // sends the request; Next is re-enabled only when its
                                        // callback runs.
                                        emailStatusText.setVisibility(View.GONE);
                                        emailStatusIcon.setVisibility(View.GONE);
                                        emailNotFreeLayout.setVisibility(View.GONE);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            emailInput.getBackground().clearColorFilter();
                                        }
                                        showLoading(true);
                                        registerUser();
                                    }
                                    // если email не валиден
                                    else {
                                        // A bad format shows the email icon and status line but
                                        // hides the "already used" panel.
                                        emailStatusIcon.setVisibility(View.VISIBLE);
                                        emailStatusText.setVisibility(View.VISIBLE);
                                        emailNotFreeLayout.setVisibility(View.GONE);
                                        emailInput.getBackground().setColorFilter(getResources().getColor(R.color.registration_tv_status_error), PorterDuff.Mode.SRC_ATOP);
                                        showSnackbar(getResources().getString(R.string.registrationTvEmailValidError), R.color.registration_tv_status_error);
                                    }
                                }
                                // если имя учетной записи не свободно
                                else {
                                    // usernameAvailable is false both when the name is taken and
                                    // when no check has succeeded yet, so this one message covers
                                    // a pending or failed check too.
                                    showSnackbar(getResources().getString(R.string.registrationTvUserNameError), R.color.registration_tv_status_error);
                                }
                            }
                            // если пароль меньше 6 символов
                            else {
                                // Length counts the trimmed password: "  abc  " has length 3 and
                                // is rejected.
                                showSnackbar(getResources().getString(R.string.registrationPasswordMin6), R.color.registration_tv_status_error);
                            }
                        }
                        // если поле для ввода пароля учетной записи пустое
                        else {
                            showSnackbar(getResources().getString(R.string.registrationPasswordEmpty), R.color.registration_tv_status_error);
                            passwordInput.getBackground().setColorFilter(getResources().getColor(R.color.registration_tv_status_error), PorterDuff.Mode.SRC_ATOP);
                        }
                    }
                    // если поле для ввода email учетной записи пустое
                    else {
                        showSnackbar(getResources().getString(R.string.registrationEmailEmpty), R.color.registration_tv_status_error);
                        emailInput.getBackground().setColorFilter(getResources().getColor(R.color.registration_tv_status_error), PorterDuff.Mode.SRC_ATOP);
                    }
                }
                // если поле для ввода имени учетной записи пустое
                else {
                    showSnackbar(getResources().getString(R.string.registrationUsernameEmpty), R.color.registration_tv_status_error);
                    usernameInput.getBackground().setColorFilter(getResources().getColor(R.color.registration_tv_status_error), PorterDuff.Mode.SRC_ATOP);
                }
                break;
            case R.id.registrationRlEmailNotFree:
                // Opens password recovery, passing the trimmed email only when one was typed.
                intent = new Intent(this.getApplicationContext(), PasswordRecovery.class);
                emailFromInput = emailInput.getText().toString().trim();
                if (!emailFromInput.isEmpty()) {
                    intent.putExtra("email", emailFromInput);
                }
                startActivity(intent);
                break;
            case R.id.registrationTvFooter2:
                // Both footer links open the same documentation screen; the "abbreviation" extra
                // and a title string tell them apart.
                startActivity(new Intent(this.getApplicationContext(), DocumentationWithListActivity.class).putExtra("abbreviation", "tou").putExtra("title", getString(R.string.aboutAppTermsOfUse)));
                break;
            case R.id.registrationTvFooter4:
                startActivity(new Intent(this.getApplicationContext(), DocumentationWithListActivity.class).putExtra("abbreviation", "pp").putExtra("title", getString(R.string.aboutAppPrivacyPolicy)));
                break;
        }

    }

    // обработчик нажатий кнопок очистки введенного имени или email внутри поля для ввода
    public void onClickClearInputReg(View v) {
        // The status icons act as clear buttons, and the username one is clickable only in its
        // error state. Clearing the text also fires that field's watcher.
        switch (v.getId()) {
            case R.id.registrationIvUsernameStatus:
                usernameInput.setText("");
                usernameStatusIcon.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    usernameInput.getBackground().clearColorFilter();
                }
                break;
            case R.id.registrationIvEmailStatus:
                emailInput.setText("");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    emailInput.getBackground().clearColorFilter();
                }
                emailStatusText.setVisibility(View.GONE);
                emailStatusIcon.setVisibility(View.GONE);
                emailNotFreeLayout.setVisibility(View.GONE);
                break;
        }
    }

    // Получение обрезанного изображения для аватара
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the crop result is handled. The library result is read before resultCode is
        // checked; on cancel nothing changes and any earlier avatar stays.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK) {
                    // loadScaledBitmap may return null on a read or memory failure; the view is
                    // then cleared, yet avatarSelected is still set.
                    avatarBitmap = loadScaledBitmap(result.getUri());
                    avatarImageView.setImageBitmap(avatarBitmap);
                    avatarSelected = true;
                }
                break;
        }
    }

    // копирование изображения в заданную конфигурацию
    private Bitmap copyBitmap(Bitmap bitmap, Bitmap.Config configToReturnBitmapTo) {
        // Draws the source onto a new bitmap of the same size in the requested configuration; with
        // RGB_565 each pixel takes two bytes and any transparency is dropped.
        Bitmap copy = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), configToReturnBitmapTo);
        Canvas canvas = new Canvas(copy);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return copy;
    }

    /**
     * Returns a copy converted to RGB_565 whose longer side is at most maxImageSize, keeping the
     * aspect ratio; returns null on IOException or OutOfMemoryError.
     */
    private Bitmap loadScaledBitmap(Uri filePath) {
        int srcWidth;
        int srcHeight;
        int dstWidth;
        int dstHeight;

        try {
            // Подгрузка полноразмерной фотографии
            Bitmap sourceBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
            // Настройка первоначальных размеров фотографии
            srcHeight = sourceBitmap.getHeight();
            srcWidth = sourceBitmap.getWidth();
            // Если размеры фотографии больше заданных
            if ((srcHeight > maxImageSize) || (srcWidth > maxImageSize)) {
                // Расчет новых размеров с сохранением пропорций
                if (srcHeight > srcWidth) {
                    // Portrait case, where the height is clamped. Example: 3000x4000 has ratio
                    // 4000/3000 ≈ 1.333, so dstHeight is 1280 and dstWidth is round(1280/1.333) =
                    // 960.
                    dstHeight = maxImageSize;
                    dstWidth = Math.round(dstHeight / ((float) srcHeight / srcWidth));
                } else {
                    // Landscape and square images clamp the width: 4000x3000 becomes 1280x960, and
                    // 2000x2000 becomes 1280x1280. An image with both sides at or below 1280 skips
                    // scaling.
                    dstWidth = maxImageSize;
                    dstHeight = Math.round(dstWidth / ((float) srcWidth / srcHeight));
                }
                // Filtering is off, so downscaling uses nearest-neighbour sampling.
                sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, dstWidth, dstHeight, false);
            }
            // The conversion happens even when no scaling was needed.
            sourceBitmap = copyBitmap(sourceBitmap, Bitmap.Config.RGB_565);
            return sourceBitmap;
        } catch (IOException e) {
            Log.e("", "-- Error in setting image");
        } catch (OutOfMemoryError oom) {
            Log.e("", "-- OOM Error in setting image");
        }
        return null;
    }

    // Открытие галереи
    private void openImagePicker() {
        // Launches a generic pick intent for images, with the public Pictures directory path as
        // data; the result returns under pickImageRequestCode.
        Intent intent = new Intent(Intent.ACTION_PICK);
        File fileDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        Uri data = Uri.parse(fileDirectory.getPath());
        intent.setDataAndType(data, "image/*");
        startActivityForResult(intent, pickImageRequestCode);
    }

    // Переключение анимации загрузки
    private void showLoading(boolean show) {
        // Showing the spinner hides the username status icon and disables Next. Hiding it always
        // makes the icon visible again, whatever state it had before.
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            usernameStatusIcon.setVisibility(View.GONE);
            nextButton.setClickable(false);
        } else {
            progressBar.setVisibility(View.GONE);
            usernameStatusIcon.setVisibility(View.VISIBLE);
            nextButton.setClickable(true);
        }
    }

    /**
     * Makes the same UI changes as showLoading(true), then cancels any previous upload.
     * cancel(false) does not interrupt a running request, but a cancelled AsyncTask skips
     * onPostExecute, so only the newest upload updates the screen.
     */
    private void uploadAvatar() {
        progressBar.setVisibility(View.VISIBLE);
        usernameStatusIcon.setVisibility(View.GONE);
        nextButton.setClickable(false);

        if (avatarUploadTask != null) {
            avatarUploadTask.cancel(false);
        }
        avatarUploadTask = new AvatarUploadTask();
        avatarUploadTask.execute();
    }

    private class AvatarUploadTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // The avatar travels as a Base64 form field, not as a file part. It goes with the
            // email and with the id and id2 values read from "settings" at send time; missing keys
            // become empty strings.
            MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("image", encodeBitmapToBase64(avatarBitmap))
                    .addFormDataPart("email", email)
                    .addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""));

            // The later post(...) call replaces the method and body set by method(...), so the
            // multipart body is what is sent.
            Request request = new Request.Builder()
                    .url("https://www.storyhub.example/" + avatarUploadFile)
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(requestBodyBuilder.build())
                    .build();
            try {
                // execute() blocks the background thread. A non-200 status closes the body and
                // yields "", the same value a network exception gives, so onPostExecute cannot
                // tell the two apart.
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
                String responseBody = "";
                if (response.body() != null) {
                    // string() reads the whole body, and closing afterwards releases the
                    // connection.
                    responseBody = response.body().string();
                    response.body().close();
                }
                return responseBody;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // On an empty result the spinner is hidden, Next is re-enabled and a connection error
            // is shown.
            if (result.isEmpty()) {
                progressBar.setVisibility(View.GONE);
                usernameStatusIcon.setVisibility(View.VISIBLE);
                nextButton.setClickable(true);
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                return;
            }
            progressBar.setVisibility(View.GONE);
            usernameStatusIcon.setVisibility(View.VISIBLE);
            nextButton.setClickable(true);
            // "0" is shown as a connection error. Any other reply longer than 8 characters is
            // taken as a path relative to serverUrl: the user info screen opens with it and this
            // activity finishes. A reply of 1 to 8 characters other than "0" only restores the
            // button.
            switch (result) {
                case "0":
                    showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                    break;
                default:
                    if (result.length() > 8) {
                        Log.i("uploadImage", "ответ: " + result);
                        Intent intent = new Intent(getApplicationContext(), RegistrationInfoUser.class);
                        intent.putExtra("username", username);
                        intent.putExtra("avatarUrl", serverUrl + result);
                        startActivity(intent);
                        finish();
                    }
                    break;
            }
        }
    }

    // запрос на регистрацию
    private class RegistrationTask extends AsyncTask<Void, Void, String> {

        // Регистрация пользователя. Получение id пользователя
        @Override
        protected String doInBackground(Void... params) {
            // Posts the trimmed username, password and email as multipart form fields; the stored
            // languages string is added only when it is non-empty.
            MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("username", username)
                    .addFormDataPart("password", password)
                    .addFormDataPart("email", email);

            if (!getSharedPreferences("settings", MODE_PRIVATE).getString("languages_content", "").equals("")) {
                // Языки
                requestBodyBuilder.addFormDataPart("languages", getSharedPreferences("settings", MODE_PRIVATE).getString("languages_content", ""));
            }

            Request request = new Request.Builder()
                    .url("https://www.storyhub.example/api/registration_new.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(requestBodyBuilder.build())
                    .build();
            // Handles the response as AvatarUploadTask does: every failure collapses to "".
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
                String responseBody = "";
                if (response.body() != null) {
                    responseBody = response.body().string();
                    response.body().close();
                }
                return responseBody;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty result shows the connection snackbar and returns without reading the reply
            // further.
            if (result.isEmpty()) {
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                return;
            }
            switch (result) {
                // "1" flags the email as used: the email icon and the panel linking to password
                // recovery appear, and the field is tinted.
                case "1":
                    emailStatusIcon.setVisibility(View.VISIBLE);
                    emailNotFreeLayout.setVisibility(View.VISIBLE);
                    emailInput.getBackground().setColorFilter(getResources().getColor(R.color.registration_tv_status_error), PorterDuff.Mode.SRC_ATOP);
                    // Скрытие индикатора загрузки
                    progressBar.setVisibility(View.GONE);
                    usernameStatusIcon.setVisibility(View.VISIBLE);
                    nextButton.setClickable(true);
                    break;
                // "0" puts the username into its taken state and blocks submission until a new
                // check succeeds.
                case "0":
                    usernameStatusText.setText(getString(R.string.registrationTvUserNameError));
                    usernameStatusText.setTextColor(getResources().getColor(R.color.registration_tv_status_error));
                    usernameStatusIcon.setImageResource(R.drawable.ic_username_email_error_watermelon);
                    usernameStatusIcon.setVisibility(View.VISIBLE);
                    usernameStatusIcon.setClickable(true);
                    usernameInput.getBackground().setColorFilter(getResources().getColor(R.color.registration_tv_status_error), PorterDuff.Mode.SRC_ATOP);
                    usernameAvailable = false;
                    // Скрытие индикатора загрузки
                    progressBar.setVisibility(View.GONE);
                    usernameStatusIcon.setVisibility(View.VISIBLE);
                    nextButton.setClickable(true);
                    break;
                // Any other reply is stored as the account id, with the password under "id2" and
                // the email under "id3". apply() updates the in-memory preferences at once, so the
                // upload started next reads the new id and id2 before the disk write finishes.
                default:
                    // Сохранение id, id2 и email в настройках приложения
                    SharedPreferences settings;
                    SharedPreferences.Editor editor;
                    settings = getSharedPreferences("settings", MODE_PRIVATE);
                    editor = settings.edit();
                    editor.putString("id", result);
                    editor.putString("id2", password);
                    editor.putString("id3", email);
                    editor.putString("login_username", username);
                    editor.putBoolean("is_login", true);
                    editor.apply();
                    // With an avatar, navigation is left to AvatarUploadTask; without one, the
                    // user info screen opens with an empty avatar URL and this activity finishes.
                    if (avatarSelected) {
                        uploadAvatar();
                    } else {
                        // Скрытие индикатора загрузки
                        progressBar.setVisibility(View.GONE);
                        usernameStatusIcon.setVisibility(View.VISIBLE);
                        nextButton.setClickable(true);

                        // переход на экран информации о пользователе
                        Intent intent = new Intent(getApplicationContext(), RegistrationInfoUser.class);
                        intent.putExtra("username", username);
                        intent.putExtra("avatarUrl", "");
                        startActivity(intent);
                        finish();
                    }
                    break;
            }
        }
    }

    // запрос на регистрацию
    private class RegisterRequestTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Null until getResponseCode succeeds; onPostExecute does the == 200 unboxing inside its
         * try block, as CheckUsernameTask does.
         */
        Integer responseCode;
        HttpURLConnection connection;

        // Регистрация пользователя. Получение id пользователя
        @Override
        protected Integer doInBackground(Void... params) {
            String urlString; // адрес, по которому отправляется запрос
            try {
                // задание адреса, по которому будет отправлен запрос
                urlString = serverUrl + registrationFile;
                // Builds an application/x-www-form-urlencoded body; each value is encoded on its
                // own, so "&" or "=" inside a password cannot split fields.
                String form = "username=" + URLEncoder.encode(String.valueOf(username), "UTF-8") +
                        "&email=" + URLEncoder.encode(String.valueOf(email), "UTF-8") +
                        "&password=" + URLEncoder.encode(String.valueOf(password), "UTF-8");
                Log.i("registrationRequest", "Ссылка: " + serverUrl + registrationFile);
                URL urlconnect = new URL(urlString);
                connection = (HttpURLConnection) HttpClientHolder.redirect(urlconnect).openConnection();
                // время ожидания
                int timeoutSettings = 10000; // милли секунды
                // Allows 10000 ms to connect, longer than the 2000 ms used by the availability
                // check.
                connection.setConnectTimeout(timeoutSettings);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // setDoOutput(true) must come before connect and getOutputStream for the body to
                // be written.
                connection.setDoOutput(true);
                // соединение
                connection.connect();
                // The body is written after connect; getResponseCode then completes the request
                // and waits for the status.
                connection.getOutputStream().write(form.getBytes("UTF-8"));
                responseCode = connection.getResponseCode();
                Log.i("registrationRequest", "ответ сервера (200 - все ОК): " + responseCode.toString());
                // Чтение ответа сервера
                InputStream in = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder responseStringBuilder = new StringBuilder();
                String response;
                while ((response = reader.readLine()) != null) {
                    responseStringBuilder.append(response);
                }
                registrationResponse = responseStringBuilder.toString().replaceAll("\uFEFF", "");
                Log.i("registrationRequest", "Полный ответ сервера:\n" + registrationResponse);

                in.close();
                reader.close();
            } catch (Exception e) {
                Log.i("registrationRequest", "Ошибка соединения: " + e.getMessage());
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
                // если через сервер связь прошла успешно
                if (responseCode == 200) {
                    switch (registrationResponse) {
                        case "1":
                            emailStatusIcon.setVisibility(View.VISIBLE);
                            emailNotFreeLayout.setVisibility(View.VISIBLE);
                            emailInput.getBackground().setColorFilter(getResources().getColor(R.color.registration_tv_status_error), PorterDuff.Mode.SRC_ATOP);
                            // Скрытие индикатора загрузки
                            progressBar.setVisibility(View.GONE);
                            usernameStatusIcon.setVisibility(View.VISIBLE);
                            nextButton.setClickable(true);
                            break;
                        case "0":
                            usernameStatusText.setText(getString(R.string.registrationTvUserNameError));
                            usernameStatusText.setTextColor(getResources().getColor(R.color.registration_tv_status_error));
                            usernameStatusIcon.setImageResource(R.drawable.ic_username_email_error_watermelon);
                            usernameStatusIcon.setVisibility(View.VISIBLE);
                            usernameStatusIcon.setClickable(true);
                            usernameInput.getBackground().setColorFilter(getResources().getColor(R.color.registration_tv_status_error), PorterDuff.Mode.SRC_ATOP);
                            usernameAvailable = false;
                            // Скрытие индикатора загрузки
                            progressBar.setVisibility(View.GONE);
                            usernameStatusIcon.setVisibility(View.VISIBLE);
                            nextButton.setClickable(true);
                            break;
                        default:
                            // With an avatar, control passes to uploadAvatar, which sends whatever
                            // id and id2 the settings already hold. Without one, the reply is
                            // stored as the id before the user info screen opens.
                            if (avatarSelected) {
                                uploadAvatar();
                            } else {
                                // Скрытие индикатора загрузки
                                progressBar.setVisibility(View.GONE);
                                usernameStatusIcon.setVisibility(View.VISIBLE);
                                nextButton.setClickable(true);

                                // Сохранение id, id2 и email в настройках приложения
                                SharedPreferences settings;
                                SharedPreferences.Editor editor;
                                settings = getSharedPreferences("settings", MODE_PRIVATE);
                                editor = settings.edit();
                                editor.putString("id", registrationResponse);
                                editor.putString("id2", password);
                                editor.putString("id3", email);
                                editor.putString("login_username", username);
                                editor.putBoolean("is_login", true);
                                editor.apply();

                                // переход на экран информации о пользователе
                                Intent intent = new Intent(getApplicationContext(), RegistrationInfoUser.class);
                                intent.putExtra("username", username);
                                intent.putExtra("avatarUrl", "");
                                startActivity(intent);
                                finish();
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                Log.i("registrationRequest", "Ошибка передачи данных:\n" + e.getMessage());
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
            }
        }
    }

    // Отображение Snackbar с сообщением
    public void showSnackbar(String inputText, int textColor) {
        // Init Snackbar
        Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), inputText, Snackbar.LENGTH_LONG);
        // Get the Snackbar's text view
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        // Change the background color
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.password_recovery_snack_bar_background));
        // textColor is a color resource id resolved here, not a color value; fontMedium comes from
        // applyTypefaces.
        textView.setTypeface(fontMedium);
        textView.setTextColor(getResources().getColor(textColor));
        snackbar.show();
    }

    // Consists of converting image to string
    public String encodeBitmapToBase64(Bitmap image) {
        // A null image yields an empty string, so callers can always add the field.
        if (image == null) {
            return "";
        }
        Bitmap immagex = image;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Compresses to JPEG at jpegQuality; the RGB_565 bitmaps from loadScaledBitmap have no
        // alpha, so JPEG's lack of transparency loses nothing.
        immagex.compress(Bitmap.CompressFormat.JPEG, jpegQuality, baos);
        byte[] b = baos.toByteArray();
        // Base64.DEFAULT inserts line breaks every 76 characters, so the server receives a
        // multi-line string.
        String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);
        return imageEncoded;
    }

    /**
     * Builds a fresh ApiRequest with a callback, adds the form fields and sends it. The callback
     * maps the status either to field errors or to completion.
     */
    public void registerUser() {
        registrationApi = new ApiRequest(new ResponseCallback() {
            @Override
            public void onResponse(JSONObject json, ApiResponse response, Call call, String body) {
                // The status string is first mapped to a small code; an unknown status leaves -1,
                // so only the loading state is reset.
                int c = -1;
                switch (String.valueOf(response.getStatus())) {
                    case "username.unique":
                        c = 0;
                        break;
                    case "email.unique":
                        c = 1;
                        break;
                    case "password.min":
                        c = 2;
                        break;
                    case "registered":
                        c = 3;
                        break;
                }
                switch (c) {
                    // "username.unique" puts the username into the same taken state that
                    // CheckUsernameTask shows for "1", and blocks submission.
                    case 0:
                        usernameStatusText.setText(getString(R.string.registrationTvUserNameError));
                        usernameStatusText.setTextColor(getResources().getColor(R.color.registration_tv_status_error));
                        usernameStatusIcon.setImageResource(R.drawable.ic_username_email_error_watermelon);
                        usernameStatusIcon.setVisibility(View.VISIBLE);
                        usernameStatusIcon.setClickable(true);
                        usernameInput.getBackground().setColorFilter(getResources().getColor(R.color.registration_tv_status_error), PorterDuff.Mode.SRC_ATOP);
                        usernameAvailable = false;
                        break;
                    // "email.unique" shows the email icon and the recovery panel and tints the
                    // field.
                    case 1:
                        emailStatusIcon.setVisibility(View.VISIBLE);
                        emailNotFreeLayout.setVisibility(View.VISIBLE);
                        emailInput.getBackground().setColorFilter(getResources().getColor(R.color.registration_tv_status_error), PorterDuff.Mode.SRC_ATOP);
                        break;
                    case 2:
                        showSnackbar(getResources().getString(R.string.registrationPasswordMin6), R.color.registration_tv_status_error);
                        break;
                    case 3:
                        // On success, the "user" object is saved and the login flags are set, with
                        // the password stored under "id2". A JSONException is only logged, and the
                        // verification screen still opens.
                        try {
                            UserAccount user = new UserAccount(json.getJSONObject("user"));
                            user.save();

                            SharedPreferences.Editor settings = getSharedPreferences("settings", MODE_PRIVATE).edit();
                            settings.putBoolean("is_login", true);
                            settings.putBoolean("login_need_verification_email", true);
                            settings.putBoolean("login_need_info_user", true);
                            settings.putString("id2", password);
                            settings.apply();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // NEW_TASK with CLEAR_TASK finishes every activity in the task, this one
                        // included, so Back cannot return to the form. Starting from the
                        // application context also requires NEW_TASK.
                        startActivity(new Intent(GlobalApplication.getAppContext(), VerificationEmail.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        break;
                }
                // Runs for every mapped and unmapped status and re-enables Next.
                showLoading(false);
            }

            @Override
            public void onFailure(ApiResponse response, Call call, String body) {
                // A failed request only restores the loading state; no message is shown here.
                showLoading(false);
            }
        });
        registrationApi.addField("username", username);
        registrationApi.addField("password", password);
        registrationApi.addField("email", email);
        // Sends an empty string when no avatar was chosen or decoding failed.
        registrationApi.addField("avatar1", encodeBitmapToBase64(avatarBitmap));
        // Languages come from the languages_content key in "settings" and are sent as c_languages
        // only when non-empty.
        if (!getSharedPreferences("settings", MODE_PRIVATE).getString("languages_content", "").equals("")) {
            // Языки
            registrationApi.addField("c_languages", getSharedPreferences("settings", MODE_PRIVATE).getString("languages_content", ""));
        }
        registrationApi.send("https://www.storyhub.example/api/register", usernameInput, this);
    }

    //Разрешения на чтение, запись и интернет
    public void requestStoragePermissions() {
        // On KitKat and later, requests the listed permissions with request code 0. Only dangerous
        // ones such as the storage pair bring up a prompt; install-time ones such as INTERNET are
        // granted without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String[] permissions = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.MANAGE_DOCUMENTS,
                    Manifest.permission.INTERNET,
            };
            ActivityCompat.requestPermissions(this, permissions, DEFAULT_CODE);
        }
    }
}
