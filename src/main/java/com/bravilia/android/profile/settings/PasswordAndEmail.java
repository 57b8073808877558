/*
 * Lets the signed-in user change their email and/or password in two steps. The first Save press on
 * the email and new-password form validates the entries and reveals the current-password section.
 * The second Save press requires the current password and sends the change to the server on a
 * background task. Text watchers keep the Save button and the show/hide buttons in step with what
 * is typed. The email, newPassword and newPasswordAgain fields are filled on the first press and
 * read again on the second press, by emailChanged and passwordChanged, and by the task. The
 * server's reply decides whether the session's stored values are updated and the form is reset, or
 * an error is shown.
 */
package com.bravilia.android.profile.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.bravilia.android.R;
import com.bravilia.android.passwordRecovery.PasswordRecovery;
import com.bravilia.android.support.FontManager;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.SessionManager;

import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import unnamed.EmailValidator;

public class PasswordAndEmail extends AppCompatActivity {

    /**
     * Looks up every view in the layout set in onCreate and creates the validator. The toolbar
     * title is blanked so only titleText shows the name of the current step.
     */
    private void initViews() {
        serverName = getResources().getString(R.string.server_name);
        toolbar = findViewById(R.id.settingsPasswordAndEmailListToolBar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        titleText = findViewById(R.id.settingsPasswordAndEmailListTitle);
        saveButton = findViewById(R.id.settingsPasswordAndEmailListBtnSave);
        emailValidator = new EmailValidator();
        successMessage = findViewById(R.id.settingsPasswordAndEmailTvMessageSucceed);
        changePasswordText = findViewById(R.id.settingsPasswordAndEmailTvChangePassword);
        changeEmailText = findViewById(R.id.settingsPasswordAndEmailTvChangeEmail);
        progressBar = findViewById(R.id.settingsPasswordAndEmailProgressBar);
        showPasswordButton = findViewById(R.id.settingsPasswordAndEmailBtnPasswordShow);
        showNewPasswordButton = findViewById(R.id.settingsPasswordAndEmailBtnNewPasswordShow);
        showNewPasswordAgainButton = findViewById(R.id.settingsPasswordAndEmailBtnNewPasswordAgainShow);
        emailEditText = findViewById(R.id.settingsPasswordAndEmailEtEmail);
        emailStatusIcon = findViewById(R.id.settingsPasswordAndEmailIvEmailStatus);
        emailStatusText = findViewById(R.id.settingsPasswordAndEmailTvEmailStatus);
        emailTakenLayout = findViewById(R.id.settingsPasswordAndEmailRlEmailNotFree);
        passwordEditText = findViewById(R.id.settingsPasswordAndEmailEtPassword);
        newPasswordEditText = findViewById(R.id.settingsPasswordAndEmailEtNewPassword);
        newPasswordAgainEditText = findViewById(R.id.settingsPasswordAndEmailEtNewPasswordAgain);
        passwordScrollView = findViewById(R.id.settingsPasswordAndEmailSvPassword);
        emailLabel = findViewById(R.id.settingsPasswordAndEmailTvEmail);
        newPasswordLabel = findViewById(R.id.settingsPasswordAndEmailTvNewPassword);
        newPasswordAgainLabel = findViewById(R.id.settingsPasswordAndEmailTvNewPasswordAgain);
        emailTakenText = findViewById(R.id.settingsPasswordAndEmailTvEmailNotFree);
        recoveryLink = findViewById(R.id.settingsPasswordAndEmailTvEmailNotFreeRecovery);
        passwordMessage = findViewById(R.id.settingsPasswordAndEmailTvMessagePassword);
        recoveryButton = findViewById(R.id.settingsPasswordAndEmailBtnRecoveryPassword);
    }

    private void addTextWatchers() {
        // The email is prefilled from the session before its watcher is attached, so this setText
        // does not run the watcher's reset.
        emailEditText.setText(SessionManager.getInstance(this).getId3());
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the invalid or taken markers from an earlier check, since they
                // no longer describe the text.
                emailStatusText.setVisibility(View.GONE);
                emailStatusIcon.setVisibility(View.GONE);
                emailTakenLayout.setVisibility(View.GONE);
                updateSaveButton();
            }
        });
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The show/hide button is offered only while the field has something to reveal.
                if (s.length() > 0) {
                    showPasswordButton.setVisibility(View.VISIBLE);
                } else {
                    showPasswordButton.setVisibility(View.GONE);
                }
                // Every watcher re-evaluates Save, because its visibility depends on several
                // fields at once.
                updateSaveButton();
            }
        });
        newPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    showNewPasswordButton.setVisibility(View.VISIBLE);
                } else {
                    showNewPasswordButton.setVisibility(View.GONE);
                }
                updateSaveButton();
            }
        });
        newPasswordAgainEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    showNewPasswordAgainButton.setVisibility(View.VISIBLE);
                } else {
                    showNewPasswordAgainButton.setVisibility(View.GONE);
                }
                updateSaveButton();
            }
        });
    }

    /**
     * Uses regular for the title, bold for section headings and the recovery link, and medium for
     * the rest.
     */
    private void applyTypefaces() {
        titleText.setTypeface(FontManager.getRegularTypeface(this));
        changeEmailText.setTypeface(FontManager.getBoldTypeface(this));
        changePasswordText.setTypeface(FontManager.getBoldTypeface(this));
        emailEditText.setTypeface(FontManager.getMediumTypeface(this));
        passwordEditText.setTypeface(FontManager.getMediumTypeface(this));
        newPasswordEditText.setTypeface(FontManager.getMediumTypeface(this));
        newPasswordAgainEditText.setTypeface(FontManager.getMediumTypeface(this));
        successMessage.setTypeface(FontManager.getMediumTypeface(this));
        showPasswordButton.setTypeface(FontManager.getMediumTypeface(this));
        showNewPasswordButton.setTypeface(FontManager.getMediumTypeface(this));
        showNewPasswordAgainButton.setTypeface(FontManager.getMediumTypeface(this));
        emailStatusText.setTypeface(FontManager.getMediumTypeface(this));
        emailTakenText.setTypeface(FontManager.getMediumTypeface(this));
        recoveryLink.setTypeface(FontManager.getBoldTypeface(this));
        emailLabel.setTypeface(FontManager.getMediumTypeface(this));
        newPasswordLabel.setTypeface(FontManager.getMediumTypeface(this));
        newPasswordAgainLabel.setTypeface(FontManager.getMediumTypeface(this));
        passwordMessage.setTypeface(FontManager.getMediumTypeface(this));
        recoveryButton.setTypeface(FontManager.getMediumTypeface(this));
    }

    /**
     * Clears the earlier email markers and swaps Save for the progress bar until the task's
     * onPostExecute restores Save or resets the form.
     */
    private void startSave() {
        emailStatusText.setVisibility(View.GONE);
        emailStatusIcon.setVisibility(View.GONE);
        emailTakenLayout.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // The previous task is cancelled without interrupting its thread, and AsyncTask then calls
        // onCancelled instead of onPostExecute, so only the newest reply updates the screen. A
        // fresh instance is needed because an AsyncTask can be executed only once.
        if (saveTask != null) {
            saveTask.cancel(false);
        }
        saveTask = new PasswordChangeTask();
        saveTask.execute();
    }

    public void onClickPasswordAndEmail(View v) {
        switch (v.getId()) {
            // Tapping the status icon empties the email field and removes its markers; the
            // background tint is cleared only on Lollipop and later.
            case R.id.settingsPasswordAndEmailIvEmailStatus:
                emailEditText.setText("");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    emailEditText.getBackground().clearColorFilter();
                }
                emailStatusText.setVisibility(View.GONE);
                emailStatusIcon.setVisibility(View.GONE);
                emailTakenLayout.setVisibility(View.GONE);
                break;
            case R.id.settingsPasswordAndEmailListBtnBack:
                onBackPressed();
                break;
            case R.id.settingsPasswordAndEmailListBtnSave:
                // Second step: the current-password section is showing, so email and the
                // new-password values were already read on the first press.
                if (passwordScrollView.isShown()) {
                    password = passwordEditText.getText().toString().trim();
                    // An empty current password is rejected before anything is compared or sent.
                    if (password.isEmpty()) {
                        showKeyboard(passwordEditText);
                        showSnackbar(getResources().getString(R.string.registrationPasswordEmpty), R.color.registration_tv_status_error);
                    } else {
                        // When nothing differs from the session's values there is nothing to send,
                        // so the form is reset as if the save had succeeded.
                        if (emailChanged() || passwordChanged()) {
                            startSave();
                        } else {
                            onPasswordSaved();
                        }
                    }
                } else {
                    // First step: check the email and new-password entries before revealing the
                    // current-password section.
                    email = emailEditText.getText().toString().trim();
                    newPassword = newPasswordEditText.getText().toString().trim();
                    newPasswordAgain = newPasswordAgainEditText.getText().toString().trim();
                    // The new-password checks run only if either field has text. For example, new
                    // password 'abc' with an empty confirmation stops at the second check with its
                    // message.
                    if (newPassword.length() > 0 || newPasswordAgain.length() > 0) {
                        if (newPassword.isEmpty()) {
                            showKeyboard(newPasswordEditText);
                            showSnackbar(getResources().getString(R.string.settingsPasswordAndEmailNewPasswordEmpty), R.color.registration_tv_status_error);
                            return;
                        } else if (newPasswordAgain.isEmpty()) {
                            showKeyboard(newPasswordAgainEditText);
                            showSnackbar(getResources().getString(R.string.settingsPasswordAndEmailNewPasswordAgainEmpty), R.color.registration_tv_status_error);
                            return;
                        } else if (!newPassword.equals(newPasswordAgain)) {
                            showKeyboard(newPasswordAgainEditText);
                            showSnackbar(getResources().getString(R.string.settingsPasswordAndEmailPasswordsDoNotMatch), R.color.registration_tv_status_error);
                            return;
                        } else if (!email.isEmpty() && !emailValidator.isValid(email)) {
                            emailStatusIcon.setVisibility(View.VISIBLE);
                            emailStatusText.setVisibility(View.VISIBLE);
                            emailTakenLayout.setVisibility(View.GONE);
                            showKeyboard(emailEditText);
                            showSnackbar(getResources().getString(R.string.registrationTvEmailValidError), R.color.registration_tv_status_error);
                            return;
                        }
                    }
                    // With no new password, the email must be valid by itself, so an empty email
                    // fails here. With new password 'abc' confirmed and email empty, this test is
                    // false and the flow moves to the second step.
                    if (!emailValidator.isValid(email) && newPassword.length() == 0) {
                        emailStatusIcon.setVisibility(View.VISIBLE);
                        emailStatusText.setVisibility(View.VISIBLE);
                        emailTakenLayout.setVisibility(View.GONE);
                        showKeyboard(emailEditText);
                        showSnackbar(getResources().getString(R.string.registrationTvEmailValidError), R.color.registration_tv_status_error);
                    } else {
                        toggleSettingsSection();
                    }
                }
                break;

        }
    }

    /**
     * Each flag holds the state before the tap. It is passed to togglePasswordVisibility first and
     * flipped afterwards, so the helper acts on the old value.
     */
    public void onClickPasswordAndEmailShow(View v) {
        switch (v.getId()) {
            case R.id.settingsPasswordAndEmailBtnNewPasswordAgainShow:
                togglePasswordVisibility(showNewPasswordAgainButton, newPasswordAgainVisible, newPasswordAgainEditText);
                newPasswordAgainVisible = !newPasswordAgainVisible;
                break;
            case R.id.settingsPasswordAndEmailBtnNewPasswordShow:
                togglePasswordVisibility(showNewPasswordButton, newPasswordVisible, newPasswordEditText);
                newPasswordVisible = !newPasswordVisible;
                break;
            case R.id.settingsPasswordAndEmailBtnPasswordShow:
                togglePasswordVisibility(showPasswordButton, passwordVisible, passwordEditText);
                passwordVisible = !passwordVisible;
                break;
        }
    }

    /**
     * visible is the state before the tap. True masks the text and relabels the button to show;
     * false removes the mask and relabels it to hide. In both cases the cursor is put back at the
     * end of the text.
     */
    public void togglePasswordVisibility(Button b, boolean visible, EditText et) {
        if (visible) {
            et.setTransformationMethod(new PasswordTransformationMethod());
            et.setSelection(et.getText().length());
            b.setText(getString(R.string.registrationBtnShowPassword));
        } else {
            et.setTransformationMethod(null);
            et.setSelection(et.getText().length());
            b.setText(getString(R.string.registrationBtnHidePassword));
        }
    }

    /**
     * Shows a short snackbar on the content view with a fixed background colour. The given colour
     * resource and the medium typeface are used for its text.
     */
    public void showSnackbar(String message, int color) {
        Snackbar sn = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);
        View sbView = sn.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.password_recovery_snack_bar_background));
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTypeface(FontManager.getMediumTypeface(this));
        textView.setTextColor(getResources().getColor(color));
        sn.show();
    }

    /**
     * True only when the typed email is non-empty and differs from the session's stored email. It
     * reads the field set on the first Save press, so that press must have happened.
     */
    public boolean emailChanged() {
        return !email.isEmpty()
                && !email.equals(SessionManager.getInstance(getApplicationContext()).getId3());
    }

    /**
     * True only when both new-password entries are non-empty and equal, and differ from the value
     * the session stores. For example, 'abc'/'abc' with 'xyz' stored counts as a change, while
     * 'abc'/'abd' does not.
     */
    public boolean passwordChanged() {
        return !newPassword.isEmpty()
                && !newPasswordAgain.isEmpty()
                && newPassword.equals(newPasswordAgain)
                && !newPassword.equals(SessionManager.getInstance(getApplicationContext()).getId2());
    }

    /**
     * Acts only when a focused view with a window token exists. HIDE_NOT_ALWAYS leaves the
     * keyboard up if it was shown with SHOW_FORCED.
     */
    public void hideKeyboard() {
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Save shows for an email-only edit (email has text, new password empty) or when both
     * new-password fields have text. For example, email filled, new password 'a' and confirmation
     * empty hides it.
     */
    public void updateSaveButton() {
        if ((emailEditText.length() > 0 && newPasswordEditText.length() == 0)
                || (newPasswordEditText.length() > 0 && newPasswordAgainEditText.length() > 0)) {
            if (!saveButton.isShown()) {
                saveButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (saveButton.isShown()) {
                saveButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Switches between the two steps and sets the title for the step now showing. Back and the
     * save paths use it to move in either direction.
     */
    public void toggleSettingsSection() {
        if (passwordScrollView.isShown()) {
            passwordScrollView.setVisibility(View.GONE);
            titleText.setText(getResources().getString(R.string.settingsPasswordAndEmailListTitle));
        } else {
            passwordScrollView.setVisibility(View.VISIBLE);
            titleText.setText(getResources().getString(R.string.settingsPasswordAndEmailCheckPassword));
        }
    }

    /**
     * Focuses the field before asking for the keyboard, so the keyboard opens for that field.
     */
    public void showKeyboard(EditText editText) {
        editText.requestFocus();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Resets after success or when nothing changed: it empties the three password fields and
     * returns from the current-password section to the first step. Save is hidden after the fields
     * are emptied, because emptying them fires the watchers, which can show Save again.
     */
    public void onPasswordSaved() {
        newPasswordAgainEditText.setText("");
        newPasswordEditText.setText("");
        passwordEditText.setText("");
        Toast.makeText(this, getString(R.string.settingsPasswordAndEmailTvMessageSucceed), Toast.LENGTH_SHORT).show();
        toggleSettingsSection();
        saveButton.setVisibility(View.GONE);
        hideKeyboard();
        passwordEditText.requestFocus();
    }

    /**
     * Opens the password recovery screen.
     */
    public void onClickPasswordAndEmailRecovery(View v) {
        startActivity(new Intent(this, PasswordRecovery.class));

    }

    TextView titleText, successMessage, changeEmailText, changePasswordText, emailLabel, newPasswordLabel, newPasswordAgainLabel, emailTakenText, recoveryLink, recoveryButton, passwordMessage;
    Toolbar toolbar;
    ImageButton saveButton;
    ProgressBar progressBar;
    EditText emailEditText, passwordEditText, newPasswordEditText, newPasswordAgainEditText;
    ScrollView passwordScrollView;
    Button showPasswordButton, showNewPasswordButton, showNewPasswordAgainButton;
    ImageView emailStatusIcon;
    TextView emailStatusText;
    RelativeLayout emailTakenLayout;
    EmailValidator emailValidator;

    InputMethodManager inputMethodManager;
    /**
     * A false flag means that field is treated as masked by the show/hide toggle.
     */
    boolean passwordVisible = false, newPasswordVisible = false, newPasswordAgainVisible = false, saving = false;
    /**
     * Values read from the form on Save presses; the task and the changed checks read them later.
     */
    String password, newPassword, newPasswordAgain, email, serverName;
    /**
     * The latest save task, kept so that a new save or onDestroy can cancel it.
     */
    PasswordChangeTask saveTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_password_and_email);
        ImageLoaderSetup.initImageLoader(this);
        // initViews must run first, because the watcher and typeface setup use the views it finds.
        initViews();
        addTextWatchers();
        applyTypefaces();
    }

    @Override
    public void onBackPressed() {
        // Back from the current-password section returns to the first step instead of leaving the
        // screen.
        if (passwordScrollView.isShown()) {
            toggleSettingsSection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps onPostExecute from running against views of a destroyed activity.
        if (saveTask != null) {
            saveTask.cancel(false);
        }
    }

    /**
     * Posts the change on a background thread. It returns the response text, or an empty string on
     * a non-200 code or an I/O error; onPostExecute treats the empty string as a connection
     * failure.
     */
    private class PasswordChangeTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(final Void... arg0) {

            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);
            // The user id comes from the 'settings' preferences, and a missing id is sent as an
            // empty string.
            SharedPreferences savedUserData1 = getSharedPreferences(
                    "settings", 0);

            String id = savedUserData1.getString("id", "");
            // The current password is always sent. email and new_password are added only when they
            // differ from the session's values.
            multipartBuilder
                    .addFormDataPart(
                            "id",
                            id)
                    .addFormDataPart(
                            "password", password);
            if (emailChanged()) {
                multipartBuilder.addFormDataPart("email", email);
            }
            if (passwordChanged()) {
                multipartBuilder.addFormDataPart("new_password", newPassword);
            }
            // post() replaces the empty body and method set just before it, so the multipart form
            // is what gets sent.
            Request restService = new Request.Builder()
                    .url("https://www.bravilia.com/api/set_new_password_or_email.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(multipartBuilder.build())
                    .build();
            String res = "";
            try {
                Response response = HttpClientHolder.getClient().newCall(restService)
                        .execute();
                if(response.code()!=200){
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return res;
                }
                if (response.body() != null) {
                    res = response.body().string();
                    response.body().close();
                }

            } catch (IOException e) {
                e.printStackTrace();
                return res;
            }

            return res;
        }

        @Override
        protected void onPostExecute(final String result) {
            // An empty result means no usable reply, so Save comes back and the user is told to
            // check the connection.
            if (result.isEmpty()) {
                progressBar.setVisibility(View.GONE);
                saveButton.setVisibility(View.VISIBLE);
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
            } else {
                progressBar.setVisibility(View.GONE);
                // "0": wrong current password, "01": email already in use, "1": saved
                if (result.equals("0")) {
                    showKeyboard(passwordEditText);
                    showSnackbar(getString(R.string.passwordAndEmailIncorrectPassword), R.color.registration_tv_status_error);
                    saveButton.setVisibility(View.VISIBLE);
                    successMessage.setVisibility(View.GONE);
                }
                if (result.equals("01")) {
                    showKeyboard(emailEditText);
                    showSnackbar(getString(R.string.passwordAndEmailEmailBusy), R.color.registration_tv_status_error);
                    saveButton.setVisibility(View.VISIBLE);
                    successMessage.setVisibility(View.GONE);
                    emailTakenLayout.setVisibility(View.VISIBLE);
                    emailStatusIcon.setVisibility(View.VISIBLE);
                    // This runs while the current-password section is showing, so toggling returns
                    // to the first step with the taken marker visible next to the email.
                    toggleSettingsSection();
                }
                if (result.equals("1")) {
                    // The session is updated only after the server confirms, and before
                    // onPasswordSaved resets the form, so later comparisons use the new values.
                    if (emailChanged()) {
                        SessionManager session = SessionManager.getInstance(getApplicationContext());
                        session.setId3(email);
                    }
                    if (passwordChanged()) {
                        SessionManager session = SessionManager.getInstance(getApplicationContext());
                        session.setId2(newPassword);
                    }
                    onPasswordSaved();
                }
            }
        }

    }

}
