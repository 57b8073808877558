/*
 * Shows the pending-verification screen for a signed-in user and moves them on once their email
 * counts as verified. On every resume a background task reloads the user and, if verification is
 * no longer needed, opens either RegistrationInfoUser or HomePage depending on the stored
 * "login_need_info_user" flag. A verification link passed in the launching intent is checked on
 * creation and follows the same routing on a "verified" reply. The user can also resend the
 * verification mail, switch to a form that changes the email, or log out. All network calls toggle
 * one shared loading state, and the "settings" preferences are the common store read for display
 * and routing.
 */
package com.bravilia.android.registration;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravilia.android.R;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.home.HomePage;
import com.bravilia.android.objects.UserAccount;
import com.bravilia.android.passwordRecovery.PasswordRecovery;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.KeyboardHelper;
import com.bravilia.android.support.SessionCleaner;
import com.bravilia.android.support.SnackbarHelper;
import com.bravilia.android.support.ImageLoaderSetup;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.EmailValidator;
import unnamed.ResponseCallback;

public class VerificationEmail extends AppCompatActivity {

    TextView emailText, messageText, emailStatusText;
    /**
     * email holds the trimmed address captured when the send button passes its checks; changeEmail
     * reads it as the POST parameter, so it must be set before that call.
     */
    String verificationUri, email;
    LinearLayout infoBlock;
    ImageView emailStatusIcon;
    RelativeLayout changeEmailBlock, emailNotFreeBlock;
    Button changeEmailButton, resendButton, sendButton;
    EditText emailInput;
    /**
     * Holds the single in-flight reload so onPause and startLoginUserTask can cancel it before it
     * acts.
     */
    LoginUserTask loginUserTask;
    SharedPreferences settings;
    CircleImageView avatar;
    EmailValidator validator = new EmailValidator();
    /**
     * Each request object is replaced on every call; the fields only keep the latest instance
     * referenced.
     */
    ApiRequest changeEmailRequest, resendRequest, verifyRequest;
    AppCompatImageButton backButton;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout must be set before bindViews, and bindViews before showUserInfo, because
        // showUserInfo uses both the views and the settings field that bindViews assigns.
        setContentView(R.layout.verification_email);

        ImageLoaderSetup.initImageLoader(getApplicationContext());
        bindViews();
        showUserInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (loginUserTask != null) {
            // Cancelling with false does not interrupt a request already running, but AsyncTask
            // then skips onPostExecute, so the screen is never finished or redirected while
            // paused.
            loginUserTask.cancel(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first start as well as on every return, so the verification state is
        // rechecked each time the user comes back, for example after opening the mail link
        // elsewhere.
        startLoginUserTask();
    }

    private void startLoginUserTask() {
        // Cancel any earlier reload first so two tasks never race to redirect; an AsyncTask
        // instance can run only once, so a new one is created each time.
        if (loginUserTask != null) {
            loginUserTask.cancel(false);
        }
        loginUserTask = new LoginUserTask();
        loginUserTask.execute();
    }

    private void bindViews() {
        avatar = findViewById(R.id.verificationAvatar);
        infoBlock = findViewById(R.id.verificationBlockInfo);
        emailText = findViewById(R.id.verificationTvEmail);
        changeEmailButton = findViewById(R.id.registrationBtnEmailChange);
        resendButton = findViewById(R.id.verificationBtnResend);
        messageText = findViewById(R.id.verificationTvMessage);
        changeEmailBlock = findViewById(R.id.verificationRlBlockChangeEmail);
        backButton = findViewById(R.id.verificationBtnBack);
        emailInput = findViewById(R.id.verificationEtEmail);
        emailStatusIcon = findViewById(R.id.verificationIvEmailStatus);
        emailStatusText = findViewById(R.id.verificationTvEmailStatus);
        emailNotFreeBlock = findViewById(R.id.verificationRlEmailNotFree);
        sendButton = findViewById(R.id.verificationBtnEmailSend);
        progressBar = findViewById(R.id.verificationProgressBar);

        // Assigned here, before showUserInfo reads it in onCreate.
        settings = getSharedPreferences("settings", MODE_PRIVATE);

        // The link check starts from inside bindViews, after progressBar, sendButton and
        // resendButton are bound, because verifyLink calls setLoading straight away.
        if (getIntent().hasExtra("verificationUri")) {
            verificationUri = getIntent().getStringExtra("verificationUri");
            verifyLink();
        }
    }

    private void showUserInfo() {
        // The stored "id3" value fills both the editable field and the read-only label, falling
        // back to an empty string when it is absent.
        emailInput.setText(settings.getString("id3", ""));
        emailText.setText(settings.getString("id3", ""));

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.empty_avatar)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // An empty stored URL makes the loader show empty_avatar instead of a downloaded image.
        ImageLoader.getInstance().displayImage(settings.getString("login_avatar_url", ""), avatar, options);
    }

    private void resendVerification() {
        resendRequest = new ApiRequest(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject result, ApiResponse response, Call call, String url) {
                // Only the message changes on success; a failure just ends the loading state
                // without notice.
                messageText.setText(R.string.verifivationMessageNew);
                setLoading(false);
            }

            @Override
            public void onFailure(ApiResponse response, Call call, String url) {
                setLoading(false);
            }
        });

        setLoading(true);
        resendRequest.sendRequest("https://www.service.example/email/resend", emailInput, VerificationEmail.this, "GET");
    }

    private void changeEmail() {
        changeEmailRequest = new ApiRequest(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject result, ApiResponse response, Call call, String url) {
                try {
                    // Only the "unique" and "changed" messages act; any other message skips the
                    // switch and just ends loading.
                    switch (response.getMessage()) {
                        case "unique":
                            // This shows the status icon and the not-free block with its password
                            // recovery link, and tints the field, but leaves emailStatusText
                            // hidden.
                            emailStatusIcon.setVisibility(View.VISIBLE);

                            emailNotFreeBlock.setVisibility(View.VISIBLE);
                            emailInput.getBackground().setColorFilter(getResources().getColor(R.color.registration_tv_status_error), PorterDuff.Mode.SRC_ATOP);
                            break;
                        case "changed":
                            // With no "user" object in the reply, nothing is saved and the form
                            // stays open.
                            if (result.has("user")) {
                                KeyboardHelper.getInstance().hideKeyboard(VerificationEmail.this);
                                UserAccount userAccount = new UserAccount(result.getJSONObject("user"));
                                userAccount.save();
                                // Toggling here returns from the change form to the info block,
                                // and showUserInfo then re-reads the preferences to refresh the
                                // shown email and avatar.
                                toggleInfoBlock();
                                showUserInfo();
                            }
                            break;
                    }
                } catch (JSONException e) {
                    // A malformed user object is only logged; the code after the catch still
                    // clears loading.
                    e.printStackTrace();
                }
                setLoading(false);
            }

            @Override
            public void onFailure(ApiResponse response, Call call, String url) {
                setLoading(false);
            }
        });
        changeEmailRequest.addParameter("email", email);

        setLoading(true);
        changeEmailRequest.sendPost("https://www.service.example/api/email/change", emailInput, VerificationEmail.this);
    }

    private void verifyLink() {
        verifyRequest = new ApiRequest(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject result, ApiResponse response, Call call, String url) {
                // Loading ends before the message is checked, so a reply other than "verified"
                // just leaves the user on this screen with no message.
                setLoading(false);
                if (response.getMessage().equals("verified")) {
                    SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
                    // Clearing the flag is written before navigating, and the routing below
                    // matches the one in LoginUserTask.onPostExecute.
                    editor.putBoolean("login_need_verification_email", false);
                    editor.apply();
                    if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("login_need_info_user", false)) {
                        startActivity(new Intent(getApplicationContext(), RegistrationInfoUser.class));
                    } else {
                        startActivity(new Intent(getApplicationContext(), HomePage.class));
                    }
                    // finish removes this screen so Back does not return to the verification
                    // prompt.
                    finish();
                }
            }

            @Override
            public void onFailure(ApiResponse response, Call call, String url) {
                // Only transport or API failures show the toast; a successful reply without
                // "verified" is silent.
                Toast.makeText(VerificationEmail.this, R.string.verificationError, Toast.LENGTH_LONG).show();
                setLoading(false);
            }
        });

        setLoading(true);
        verifyRequest.sendRequest(verificationUri, emailInput, VerificationEmail.this, "GET");
    }

    /**
     * Uses clickability rather than the enabled state, so only send and resend are blocked; the
     * change, back and log-out controls stay usable during a request.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
            sendButton.setClickable(false);
            resendButton.setClickable(false);
        } else {
            progressBar.setVisibility(View.GONE);
            sendButton.setClickable(true);
            resendButton.setClickable(true);
        }
    }

    private void toggleInfoBlock() {
        // isShown is also false when an ancestor is hidden, so the state is read from what is on
        // screen rather than from this view's own flag alone.
        if (infoBlock.isShown()) {
            infoBlock.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            changeEmailBlock.setVisibility(View.VISIBLE);
        } else {
            infoBlock.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
            changeEmailBlock.setVisibility(View.GONE);
        }
    }

    /**
     * One click handler for all controls, chosen by view id; the change button and the back button
     * both call the same toggle, moving between the info block and the change form.
     */
    public void onClickVerificationEmail(View view) {
        switch (view.getId()) {
            case R.id.registrationBtnEmailChange:
                toggleInfoBlock();
                break;
            case R.id.verificationBtnResend:
                resendVerification();
                break;
            case R.id.verificationBtnBack:
                toggleInfoBlock();
                break;
            case R.id.verificationIvEmailStatus:
                // Tapping the status icon clears the typed email and every error indicator so the
                // user can start over.
                emailInput.setText("");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The tint is cleared only on API 21 and above, although the error tint is
                    // applied on every level.
                    emailInput.getBackground().clearColorFilter();
                }
                emailStatusText.setVisibility(View.GONE);
                emailStatusIcon.setVisibility(View.GONE);
                emailNotFreeBlock.setVisibility(View.GONE);
                break;
            case R.id.verificationRlEmailNotFree:
                // Opens password recovery, handing over the typed address only when it is
                // non-empty after trimming.
                Intent passwordRecoveryIntent = new Intent(getApplicationContext(), PasswordRecovery.class);
                String emailTmp = emailInput.getText().toString().trim();
                if (!emailTmp.isEmpty()) {
                    passwordRecoveryIntent.putExtra("email", emailTmp);
                }
                startActivity(passwordRecoveryIntent);
                break;
            case R.id.verificationBtnEmailSend:
                // Checks run in order: empty, then format; only a value that passes both reaches
                // changeEmail.
                email = emailInput.getText().toString().trim();
                if (!email.isEmpty()) {
                    if (validator.isValid(email)) {
                        emailStatusText.setVisibility(View.GONE);
                        emailStatusIcon.setVisibility(View.GONE);
                        emailNotFreeBlock.setVisibility(View.GONE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            emailInput.getBackground().clearColorFilter();
                        }
                        changeEmail();
                    } else {
                        // On a format error the status text is shown with the icon, and the
                        // not-free block is hidden so the two error states never appear together.
                        emailStatusIcon.setVisibility(View.VISIBLE);
                        emailStatusText.setVisibility(View.VISIBLE);
                        emailNotFreeBlock.setVisibility(View.GONE);

                        emailInput.getBackground().setColorFilter(getResources().getColor(R.color.registration_tv_status_error), PorterDuff.Mode.SRC_ATOP);
                        SnackbarHelper.getInstance().showSnackbar(emailInput, R.string.registrationTvEmailValidError);
                    }
                } else {
                    SnackbarHelper.getInstance().showSnackbar(emailInput, R.string.registrationEmailEmpty);

                    // An empty field gets the snackbar and tint but no status icon, so the icon's
                    // reset action is not offered here.
                    emailInput.getBackground().setColorFilter(getResources().getColor(R.color.registration_tv_status_error), PorterDuff.Mode.SRC_ATOP);
                }
                break;
            case R.id.verificationBtnLogOut:
                // The session clearer is created only for the work its constructor does; the
                // clear-task flags then make Authorization the sole activity, so Back cannot
                // return to a signed-in screen.
                new SessionCleaner(new WeakReference<>(getApplicationContext()));
                Intent intent = new Intent(getApplicationContext(), Authorization.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                break;
        }
    }

    // Reloads the logged-in user and leaves this screen once the email no longer needs verification
    private class LoginUserTask extends AsyncTask<Void, Void, String> {

        /**
         * Posts the stored "id" and "id2" values and returns the raw body only for HTTP 200; any
         * other code, an IOException or a missing body yields "", which onPostExecute ignores.
         */
        @Override
        protected String doInBackground(Void... url) {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""));

            Request request = new Request.Builder()
                    .url("https://www.service.example/api/get_login_user.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(builder.build())
                    .build();

            Response response;
            String respons = "";
            try {
                response = HttpClientHolder.getClient().newCall(request).execute();

                ResponseBody body = response.body();
                if (response.code() == 200) {
                    if (body != null) {
                        respons = body.string();
                        // The body is closed on both the 200 and the error path so the connection
                        // is released.
                        body.close();
                    }
                    return respons;
                }
                Log.e("resp", " \ncode " + response.code());
                if (body != null) {
                    body.close();
                }
                return "";

            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }


        }

        /**
         * Runs on the main thread, and only if the task was not cancelled.
         */
        @Override
        protected void onPostExecute(String result) {
            // An empty result means the request failed and is skipped quietly; the next onResume
            // tries again.
            if (result.isEmpty()) {
                return;
            }
            // A literal "0" reply ends the session the same way as the log-out button.
            if (result.equals("0")) {
                new SessionCleaner(new WeakReference<>(getApplicationContext()));
                Intent intent = new Intent(getApplicationContext(), Authorization.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                return;
            }

            try {
                JSONArray jArray = new JSONArray(result);
                // The reply is read as a JSON array whose first element is the user; an empty
                // array or bad JSON throws JSONException and is only logged.
                UserAccount user = new UserAccount(jArray.getJSONObject(0));
                // save() is called first and its returned object decides; when verification is
                // still needed the user stays on this screen.
                if (!user.save().needsEmailVerification()) {
                    if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("login_need_info_user", false)) {
                        startActivity(new Intent(getApplicationContext(), RegistrationInfoUser.class));
                    } else {
                        startActivity(new Intent(getApplicationContext(), HomePage.class));
                    }
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }
}
