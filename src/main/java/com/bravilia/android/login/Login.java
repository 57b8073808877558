/*
 * Runs the sign-in screen: onCreate picks one of two layouts depending on whether the launching
 * intent has extras, asks for permissions, then binds views and applies fonts. Button taps arrive
 * at onClickLogin, which validates the email and password fields, tints the fields that fail, and
 * on valid input hands off to sendLoginRequest. The email and password text are kept in fields
 * shared between the click handler and the request, and the enter button's clickability together
 * with the progress bar marks a request in flight. A successful response stores the account and a
 * logged-in flag, then moves to the home screen.
 */
package com.bravilia.android.login;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bravilia.android.R;
import com.bravilia.android.home.HomePage;
import com.bravilia.android.objects.UserAccount;
import com.bravilia.android.passwordRecovery.PasswordRecovery;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.SnackbarHelper;

import okhttp3.Call;

import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.EmailValidator;
import unnamed.ResponseCallback;

public class Login extends AppCompatActivity {

    /**
     * Request code for the single permission request issued by requestStoragePermissions.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;
    Typeface gilroyMediumFont, gilroyBoldFont;

    TextView welcomeText, welcomeSubtitleText;
    EditText emailField, passwordField;
    Button showPasswordButton, enterButton, passwordRecoveryButton;
    ProgressBar progressBar;

    String serverName, loginRequestFileName;

    /**
     * Starts empty so bindViews shows a blank email field unless onCreate replaced it with the
     * intent's email; on Enter it is overwritten with the trimmed field text, which
     * sendLoginRequest then sends.
     */
    String emailText = "";
    /**
     * Set on Enter without trimming, so leading or trailing spaces are sent as typed.
     */
    String passwordText;
    ApiRequest loginRequest;

    /**
     * Starts false, so the first tap on the show button unmasks the password and the next one
     * masks it again.
     */
    boolean passwordVisible = false;

    EmailValidator emailValidator = new EmailValidator();

    /**
     * Must run after setContentView, because every findViewById here looks in the inflated layout,
     * and both layouts chosen in onCreate need these ids.
     */
    private void bindViews() {

        serverName = getResources().getString(R.string.server_name);
        loginRequestFileName = getResources().getString(R.string.login_request_file_php_name);
        welcomeText = findViewById(R.id.loginTvWelcome);
        welcomeSubtitleText = findViewById(R.id.loginTvWelcome2);
        emailField = findViewById(R.id.loginEtEmail);
        passwordField = findViewById(R.id.loginEtPassword);
        showPasswordButton = findViewById(R.id.loginBtnShowPassword);
        enterButton = findViewById(R.id.loginBtnEnter);
        passwordRecoveryButton = findViewById(R.id.loginBtnPasswordRecovery);
        progressBar = findViewById(R.id.loginProgressBar);

        // Colors the spinner with the same color resource as the enter button.
        progressBar.getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.login_btn_enter)
                        , PorterDuff.Mode.SRC_ATOP);

        emailField.setText(emailText);

        // bind editText listeners
        clearErrorTint(emailField);
        clearErrorTint(passwordField);

        // Clicking or editing a field removes the red tint onClickLogin puts on it;
        // beforeTextChanged fires before every edit, so the tint goes as soon as the user starts
        // typing.
        emailField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearErrorTint(emailField);
            }
        });

        passwordField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearErrorTint(passwordField);
            }
        });

        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                clearErrorTint(emailField);
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable editable) {}
        });

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                clearErrorTint(passwordField);
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Shows the show/hide button only while the password has text; deleting the last
                // character gives length 0 and hides it again.
                if (text.length() > 0)
                    showPasswordButton.setVisibility(View.VISIBLE);
                else
                    showPasswordButton.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

    }

    /**
     * Dereferences the views, so it must follow bindViews; both typefaces are loaded from the app
     * assets on each call.
     */
    private void applyFonts() {

        gilroyMediumFont = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Medium.otf");
        gilroyBoldFont = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Bold.otf");

        welcomeText.setTypeface(gilroyBoldFont);
        welcomeSubtitleText.setTypeface(gilroyMediumFont);
        emailField.setTypeface(gilroyMediumFont);
        passwordField.setTypeface(gilroyMediumFont);
        showPasswordButton.setTypeface(gilroyMediumFont);
        enterButton.setTypeface(gilroyBoldFont);
        passwordRecoveryButton.setTypeface(gilroyMediumFont);
    }

    /**
     * Sends the emailText and passwordText values stored by onClickLogin, which has already
     * disabled the enter button and shown the spinner; each callback below undoes both so another
     * attempt is possible.
     */
    public void sendLoginRequest() {

        loginRequest = new ApiRequest(new ResponseCallback() {
            @Override
            public void onError(ApiResponse response, Call call, String result) {

                // Only restores the button and hides the spinner, so the user stays here and can
                // tap Enter again.
                progressBar.setVisibility(View.GONE);
                enterButton.setClickable(true);
            }

            @Override
            public void onSuccess(JSONObject jsonObject, ApiResponse response, Call call, String result) {
                try {
                    // Needs a "user" object in the response; if it or its "id2" key is missing, a
                    // JSONException goes to the catch below and no navigation happens.
                    UserAccount userAccount = new UserAccount(jsonObject.getJSONObject("user"));
                    userAccount.save();

                    SharedPreferences sharedPreferences = getSharedPreferences("settings",
                            MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // commit writes synchronously and returns whether the write succeeded, so the
                    // home screen opens only once "id2" and the is_login flag are stored.
                    boolean success = editor.putString("id2",
                            jsonObject.getJSONObject("user").getString("id2"))
                            .putBoolean("is_login", true).commit();

                    if(success) {
                        Intent home = new Intent(getApplicationContext(), HomePage.class);
                        startActivity(home);
                        // finishAffinity closes this activity and those below it in the task, so
                        // Back from the home screen does not return to the login screen.
                        finishAffinity();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs on success, on a failed commit and after a caught exception alike, so the
                // screen is never left with a disabled button.
                progressBar.setVisibility(View.GONE);
                enterButton.setClickable(true);
            }
        });

        loginRequest.addParam("email", emailText);
        loginRequest.addParam("password", passwordText);
        loginRequest.send("https://www.app-service.example/api/login", passwordField, this);
    }

    public void requestStoragePermissions() {

        // The request is made only on API 19 and up; older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.MANAGE_DOCUMENTS,
                            Manifest.permission.INTERNET},
                    PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Dispatches every button tap on this screen by the tapped view's id.
     */
    public void onClickLogin(View v) {

        switch(v.getId()) {

            case R.id.loginBtnShowPassword:

                // Each branch flips the flag and swaps the transformation; setSelection puts the
                // cursor back at the end of the text, since changing the transformation method
                // moves it.
                if (passwordVisible) {
                    passwordVisible = !passwordVisible;
                    passwordField.setTransformationMethod(new PasswordTransformationMethod());
                    passwordField.setSelection(passwordField.getText().length());
                    showPasswordButton.setText(getString(R.string.loginBtnShowPassword));
                } else {
                    passwordVisible = !passwordVisible;
                    passwordField.setTransformationMethod(null);
                    passwordField.setSelection(passwordField.getText().length());
                    showPasswordButton.setText(getString(R.string.loginBtnHidePassword));
                }

                break;

            case R.id.loginBtnEnter:

                /* get email and password text */
                emailText = emailField.getText().toString().trim();
                passwordText = passwordField.getText().toString();

                /* check errors */
                if (emailText.isEmpty() && passwordText.isEmpty()) {
                    // Checks run in order: both empty, then email, then password, then format; for
                    // example an email of "  " trims to "" and with password "x" gives the
                    // email-empty message.
                    SnackbarHelper.getInstance().showSnackbar(enterButton,
                            R.string.loginFieldsEmpty);

                    // tint the fields to mark the error
                    emailField.getBackground()
                            .setColorFilter(getResources().getColor(R.color.login_error)
                                    , PorterDuff.Mode.SRC_ATOP);
                    passwordField.getBackground()
                            .setColorFilter(getResources().getColor(R.color.login_error)
                                    , PorterDuff.Mode.SRC_ATOP);

                } else if (emailText.isEmpty()) {
                    SnackbarHelper.getInstance().showSnackbar(enterButton,
                            R.string.loginEmailEmpty);

                    // tint the field to mark the error
                    emailField.getBackground()
                            .setColorFilter(getResources().getColor(R.color.login_error)
                                    , PorterDuff.Mode.SRC_ATOP);

                } else if (passwordText.isEmpty()) {
                    SnackbarHelper.getInstance().showSnackbar(enterButton,
                            R.string.loginPasswordEmpty);

                    // tint the field to mark the error
                    passwordField.getBackground()
                            .setColorFilter(getResources().getColor(R.color.login_error)
                                    , PorterDuff.Mode.SRC_ATOP);

                } else {
                    // Only a well-formed email gets through; disabling the button before sending
                    // stops a second request while the first is pending.
                    if (emailValidator.isValid(emailText)) {
                        // disable button click while sending login request
                        enterButton.setClickable(false);
                        progressBar.setVisibility(View.VISIBLE);
                        // send login request
                        sendLoginRequest();
                    } else {
                        // Format errors tint only the email field, even though the password is not
                        // empty.
                        SnackbarHelper.getInstance().showSnackbar(enterButton,
                                R.string.loginEmailValidError);

                        // tint the field to mark the error
                        emailField.getBackground()
                                .setColorFilter(getResources().getColor(R.color.login_error)
                                        , PorterDuff.Mode.SRC_ATOP);
                    }
                }
                break;

            case R.id.loginBtnPasswordRecovery:
                Intent recovery = new Intent(getBaseContext(), PasswordRecovery.class);
                String email = emailField.getText().toString().trim();
                // The trimmed email is passed to the recovery screen only when non-empty, so a
                // blank field adds no extra.
                if (!email.isEmpty()) {
                    recovery.putExtra("email", email);
                }
                startActivity(recovery);
                break;

            case R.id.loginBtnBack:
                // Shares the back-button behavior.
                onBackPressed();
                break;
        }
    }

    /**
     * Clears the tint only on Lollipop and later; on older versions a red tint stays until the
     * screen is rebuilt.
     */
    private void clearErrorTint(EditText editText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText.getBackground().clearColorFilter();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start Imageloader
        ImageLoaderSetup.initImageLoader(getApplicationContext());

        // any extras switch to the changed-password layout and carry the email
        if (getIntent().getExtras() != null) {
            // Any extra at all, not only "email", selects the change-password layout; emailText
            // then takes the "email" extra for bindViews to show.
            setContentView(R.layout.login_change_password);
            emailText = getIntent().getStringExtra("email");
        } else {
            setContentView(R.layout.login);
        }

        // request permissions from user
        requestStoragePermissions();

        // Comes after setContentView and before applyFonts, because applyFonts uses the views
        // bound here.
        bindViews();

        applyFonts();
    }
}
