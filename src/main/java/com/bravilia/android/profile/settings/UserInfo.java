/*
 * Lets a signed-in user view and edit their profile. onCreate starts LoadUserInfoTask, which posts
 * the stored id and id2 preferences, parses the JSON reply into a UserAccount, saves it in the
 * session and only then attaches a two-tab pager of basic and link fragments. The fragments report
 * edits through listener callbacks; each one stores the value, raises its own changed flag and
 * shows the save button. Avatar and cover images come back from a crop screen, are scaled and
 * flattened, and go to the basic fragment. Save runs SaveUserInfoTask, which sends only the
 * changed fields and images.
 */
package com.bravilia.android.profile.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.bravilia.android.R;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.objects.UserAccount;
import com.bravilia.android.support.CacheCleaner;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.SessionManager;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.FontManager;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as the host for both settings fragments: they read the loaded account through
 * getUserAccount() and push every edit back through the listener methods near the end of the
 * class.
 */
public class UserInfo extends AppCompatActivity implements SettingsBasicFragment.BasicSettingsListener,
        LinksSettingsFragment.LinksSettingsListener {
    ImageButton saveButton;
    ProgressBar progressBar;
    Toolbar toolbar;
    TextView titleView;
    TabLayout tabLayout;
    /**
     * Longest allowed side, in pixels, for a cropped image before it is kept for upload;
     * loadBitmap scales anything larger down to it.
     */
    int maxImageSize = 1280;
    /**
     * JPEG quality, on the 0 to 100 scale of Bitmap.compress, used by encodeJpeg for uploaded
     * images.
     */
    int jpegQuality = 60;

    UserAccount currentUser;
    private SettingsPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    SettingsBasicFragment infoFragment;
    LinksSettingsFragment linksFragment;
    String serverName;
    /**
     * Holds "avatar" or "cover" while the crop screen is open, so onActivityResult knows which
     * image the result belongs to; any other value, or null, makes the result be ignored.
     */
    String cropTarget;

    Bitmap coverBitmap;
    Bitmap coverPreview;
    Bitmap avatarBitmap;
    Bitmap avatarPreview;
    /**
     * One flag per editable field. SaveUserInfoTask adds a form part only for a field whose flag
     * is set, and hasChanges() gates the save click on them. Nothing here clears them, because a
     * successful save finishes the activity.
     */
    boolean coverChanged = false;
    boolean avatarChanged = false;
    boolean usernameChanged = false;
    boolean firstNameChanged = false;
    boolean lastNameChanged = false;
    boolean birthdayChanged = false;
    boolean genderChanged = false;
    boolean bioChanged = false;
    boolean facebookChanged = false;
    boolean instagramChanged = false;
    boolean websiteChanged = false;


    /**
     * Pending edited values from the fragments. Each is read only when its matching flag is true.
     */
    String username;
    String firstName;
    String lastName;
    String birthday;
    String gender;
    String bio;
    String facebook;
    String instagram;
    String website;

    /**
     * Kept so a newer run can cancel an older one and onDestroy can cancel both.
     */
    LoadUserInfoTask loadTask;
    SaveUserInfoTask saveTask;


    /**
     * Request code for the gallery pick started in pickImage.
     */
    private int PICK_IMAGE_REQUEST = 1;

    /**
     * Must run after setContentView, since it looks up views in that layout. The two fragments are
     * created here once and reused by the pager adapter.
     */
    private void initViews(){
        serverName = getResources().getString(R.string.server_name);

        infoFragment = new SettingsBasicFragment();
        linksFragment = new LinksSettingsFragment();

        saveButton = findViewById(R.id.settingsUserInfoBtnSave);
        progressBar = findViewById(R.id.settingsUserInfoProgressBar);
        toolbar = findViewById(R.id.settingsUserInfoToolBar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        titleView = findViewById(R.id.settingsUserInfoTvTitle);

        // Loading starts at the end, after the toolbar and title exist, because the result
        // callbacks touch the views.
        loadUser();
    }

    /**
     * True if any field or image has been edited since the screen opened; the save button click
     * does nothing while this is false.
     */
    private boolean hasChanges(){
        return websiteChanged || instagramChanged || facebookChanged || bioChanged || birthdayChanged
                || genderChanged || firstNameChanged || lastNameChanged || usernameChanged
                || avatarChanged || coverChanged;
    }

    private void loadUser(){
        // cancel(false) does not stop a request already in flight, but it keeps the old task's
        // onPostExecute from running, so only the newest reply builds the pager.
        if (loadTask != null)
            loadTask.cancel(false);
        loadTask = new LoadUserInfoTask();
        loadTask.execute();
    }


    private class LoadUserInfoTask extends AsyncTask<Void, Void, String> {

        /**
         * Runs off the main thread. It returns the body text only for an HTTP 200 reply; any other
         * status or an IOException yields "", never null.
         */
        @Override
        protected String doInBackground(Void... strings) {
            // Both ids are read from the "settings" preferences and default to "" when absent.
            MultipartBody.Builder body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", UserInfo.this.getSharedPreferences("settings",
                            Context.MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", UserInfo.this.getSharedPreferences("settings",
                            Context.MODE_PRIVATE).getString("id2", ""));

            // The final post() call sets the multipart form built above as the request body.
            Request.Builder builder = new Request.Builder()
                    .url("https://www.appserver.example/api/get_login_user_for_settings.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(body.build());

            Request request = builder.build();

            String resp = "";

            Response response;
            try {
                response = HttpClientHolder.getClient().newCall(request).execute();
                // The body is read fully as a string before being closed; for other statuses it is
                // only closed.
                if (response.code() == 200) {
                    if (response.body() != null) {
                        resp = response.body().string();
                        response.body().close();
                    }

                } else {
                    Log.e("resp", " \ncode " + response.code());
                    resp = "";
                    if (response.body() != null)
                        response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return resp;

        }

        /**
         * Maps the reply to one of three outcomes: "" means no usable response and shows a
         * connection error; "0" ends the session; anything else is parsed as a JSON array whose
         * first object holds the user.
         */
        @Override
        protected void onPostExecute(String strings) {
            if(strings.isEmpty()){
                showSnackbar(getResources().getString(R.string.registrationCheckConnect),
                        R.color.registration_tv_status_error);
            }else {

                Log.e("пролучение данных.",strings);
                // A "0" reply clears the stored session and opens Authorization with NEW_TASK and
                // CLEAR_TASK, which removes this screen from the back stack.
                if (strings.equals("0")){
                 SessionManager.getInstance(getApplicationContext()).clearSession();
                Intent i = new Intent(getApplicationContext(), Authorization.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                UserInfo.this.startActivity(i);
                } else {
                    try {
                        // Any missing key or non-array reply throws JSONException, which is only
                        // printed, so the screen stays without tabs.
                        JSONArray json = new JSONArray(strings);
                        currentUser = new UserAccount();
                        currentUser.setId(json.getJSONObject(0).getString("id"));
                        currentUser.setUsername(json.getJSONObject(0).getString("username"));
                        currentUser.setMute(json.getJSONObject(0).getString("first_name"));
                        currentUser.setCreatedAt(json.getJSONObject(0).getString("last_name"));
                        currentUser.setBirthday(json.getJSONObject(0).getString("birthday"));
                        currentUser.setNickname(json.getJSONObject(0).getString("gender"));
                        currentUser.setRegion(json.getJSONObject(0).getString("bio"));
                        // The display name is built from the two name parts, skipping any that the
                        // server sends as the literal text "null". Example: "Ann" and "Lee" give
                        // "Ann Lee"; "null" and "Lee" give "Lee"; "Ann" and "null" give "Ann "
                        // with its trailing space.
                        currentUser.setName("");

                        if (!json.getJSONObject(0).getString("first_name").equals("null")) {
                            currentUser.setName(json.getJSONObject(0).getString("first_name").trim() + " ");
                        }
                        if (!json.getJSONObject(0).getString("last_name").equals("null")) {
                            currentUser.setName(currentUser.getName() + json.getJSONObject(0).getString("last_name").trim());
                        }
                        // A lone space, as when first_name is "" and last_name is "null", is
                        // reduced to an empty name.
                        if (currentUser.getName().equals(" ") || currentUser.getName().isEmpty()) {
                            currentUser.setName("");
                        }


                        // Image fields carry only a file name; the full URL is built from
                        // serverName, the user id and a per-type folder. Empty names leave the
                        // field unset.
                        if (!json.getJSONObject(0).getString("avatar").isEmpty()) {
                            currentUser.setAvatar(serverName + "uploads/user_" + currentUser.getId() + "/avatar/" +
                                    json.getJSONObject(0).getString("avatar"));
                        }

                        if (!json.getJSONObject(0).getString("instagram").isEmpty()) {
                            currentUser.setLastName(json.getJSONObject(0).getString("instagram"));
                        }

                        if (!json.getJSONObject(0).getString("fb").isEmpty()) {
                            currentUser.setFacebook(json.getJSONObject(0).getString("fb"));
                        }

                        if (!json.getJSONObject(0).getString("site").isEmpty()) {
                            currentUser.setCountry(json.getJSONObject(0).getString("site"));
                        }

                        if (!json.getJSONObject(0).getString("cover").isEmpty()) {
                            currentUser.setStatus(serverName + "/uploads/user_" + currentUser.getId() +"/coverprofile/" +
                                    json.getJSONObject(0).getString("cover"));
                        }
                        // The parsed account is stored in the session before the fragments are
                        // created, so what they read matches the saved copy.
                        SessionManager.getInstance(getApplicationContext()).saveUser(currentUser);

                        // The pager is created only after a successful load, because the fragments
                        // read currentUser through getUserAccount(). If the JSON fails to parse, no tabs
                        // are shown.
                        pagerAdapter = new SettingsPagerAdapter(getSupportFragmentManager());
                        viewPager = findViewById(R.id.settingsUserInfoContainer);
                        viewPager.setAdapter(pagerAdapter);
                        tabLayout = findViewById(R.id.settingsUserInfoTabs);
                        tabLayout.setupWithViewPager(viewPager);
                        applyTabFont(tabLayout);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void applyTitleTypeface(){
        titleView.setTypeface(FontManager.getRegularTypeface(this));
    }

    /**
     * Swaps the save button for the progress bar until the reply arrives; error replies swap them
     * back.
     */
    private void saveUser(){
        progressBar.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.GONE);
        // As in loadUser, an older save is cancelled so its result handler does not run.
        if (saveTask != null)
            saveTask.cancel(false);
        saveTask = new SaveUserInfoTask();
        saveTask.execute();
    }

    /**
     * Sends one multipart POST with the id pair, every field whose flag is set and any newly
     * cropped images.
     */
    private class SaveUserInfoTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... strings) {
            MultipartBody.Builder body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", UserInfo.this.getSharedPreferences("settings",
                            Context.MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", UserInfo.this.getSharedPreferences("settings",
                            Context.MODE_PRIVATE).getString("id2", ""));

            // Fields are added independently, so a save can carry any subset of the nine text
            // fields.
            if (websiteChanged)
                body.addFormDataPart("site", website);
            if (instagramChanged)
                body.addFormDataPart("instagram", instagram);
            if (facebookChanged)
                body.addFormDataPart("fb", facebook);
            if (bioChanged)
                body.addFormDataPart("bio", bio);
            if (birthdayChanged)
                body.addFormDataPart("birthday", birthday);
            if (genderChanged)
                body.addFormDataPart("gender", gender);
            if (firstNameChanged)
                body.addFormDataPart("first_name", firstName);
            if (lastNameChanged)
                body.addFormDataPart("last_name", lastName);
            if (usernameChanged)
                body.addFormDataPart("username", username);

            // Images are sent as Base64 JPEG text with an is_set flag beside them. Both the
            // changed flag and a non-null bitmap are needed, so a crop that failed to load sends
            // nothing for that image.
            if (avatarChanged && avatarBitmap != null) {
                body.addFormDataPart("is_set_avatar", "1");
                body.addFormDataPart("avatar", encodeJpeg(avatarBitmap));
            }
            if (coverChanged && coverBitmap != null) {
                body.addFormDataPart("is_set_cover", "1");
                body.addFormDataPart("cover", encodeJpeg(coverBitmap));
            }
            // The form above becomes the body of the POST through the final post() call.
            Request.Builder builder = new Request.Builder()
                    .url("https://www.appserver.example/api/set_user_info_data.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(body.build());

            Request request = builder.build();

            String resp = "";

            Response response;
            try {
                response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() == 200) {
                    if (response.body() != null) {
                        resp = response.body().string();
                        response.body().close();
                    }

                } else {
                    Log.e("resp", " \ncode " + response.code());
                    resp = "";
                    if (response.body() != null)
                        response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return resp;

        }

        /**
         * Replies: "" or "01" restore the save button and show a connection error, "0" ends the
         * session, any other text counts as success.
         */
        @Override
        protected void onPostExecute(String strings) {
            // An empty string covers both a non-200 status and an IOException in doInBackground.
            if(strings.isEmpty()){

                saveButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                showSnackbar(getResources().getString(R.string.registrationCheckConnect),
                        R.color.registration_tv_status_error);
            }else {

                Log.e("setUserData",strings);
                // Same session reset as in LoadUserInfoTask: clear the session and restart at
                // Authorization in a new task.
                if (strings.equals("0")){

                SessionManager.getInstance(getApplicationContext()).clearSession();
                Intent i = new Intent(getApplicationContext(), Authorization.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                UserInfo.this.startActivity(i);

                }else if(strings.equals("01")){
                    // The "01" reply is handled like a failed connection, so the user can press
                    // save again.
                    saveButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    showSnackbar(getResources().getString(R.string.registrationCheckConnect),
                            R.color.registration_tv_status_error);
                }else {
                        // On success the screen closes, which also discards all pending flags and
                        // bitmaps.
                        Toast.makeText(UserInfo.this,
                                getResources().getString(R.string.settingsPasswordAndEmailTvMessageSucceed),
                                Toast.LENGTH_SHORT).show();
                        finish();
                }
            }
        }
    }


    /**
     * Opens an ACTION_PICK chooser for images with the public Pictures directory as its data URI,
     * tagged with PICK_IMAGE_REQUEST.
     */
    private void pickImage(){
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(Uri.parse(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()
), "image/*");
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    /**
     * Only the crop library's request code is handled; the cropped file's URI is taken from its
     * ActivityResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
            if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
                CropImage.ActivityResult result = CropImage.getActivityResult(data);

                // A cancelled crop or an unset cropTarget leaves both images and flags unchanged.
                if (resultCode == RESULT_OK && cropTarget!=null) {
                    switch (cropTarget){
                        case "avatar":
                            // loadBitmap may return null on a read error or out-of-memory; the
                            // fragment then gets null and the upload skips this image.
                            avatarBitmap = loadBitmap(result.getUri());
                            infoFragment.setAvatar(avatarBitmap);
                            avatarChanged = true;
                            // The save button is made visible only if it is not already shown, the
                            // same pattern every change callback uses.
                            if (!saveButton.isShown()){
                                saveButton.setVisibility(View.VISIBLE);
                            }
                            break;
                        case "cover":
                            coverBitmap = loadBitmap(result.getUri());
                            infoFragment.setCover(coverBitmap);
                            coverChanged = true;
                            if (!saveButton.isShown()){
                                saveButton.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                }
            }
    }

    /**
     * Click handler for the back and save buttons. Save with no pending changes does nothing.
     */
    public void onClickSettingsUserInfo(View view) {
        switch (view.getId()){
            case R.id.settingsUserInfoBtnBack:
                onBackPressed();
                break;
            case R.id.settingsUserInfoBtnSave:
                if(hasChanges())
                saveUser();
                break;
        }
    }

    /**
     * ImageLoaderSetup.init runs before initViews, so it is done before loading starts. The title
     * typeface is applied after initViews has found titleView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_user_info);
        ImageLoaderSetup.init(UserInfo.this);
        initViews();
        applyTitleTypeface();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling keeps the tasks' onPostExecute from touching views of a destroyed activity; a
        // request already sent still finishes in the background.
        if (loadTask != null)
            loadTask.cancel(false);
        if (saveTask != null)
            saveTask.cancel(false);
        CacheCleaner.clean();

    }

    /**
     * Opens the crop screen for the cover with a fixed 15:10 rectangle. cropTarget is set after
     * start() returns; the result comes in a later onActivityResult call, so it is already set by
     * then.
     */
    @Override
    public void onAddCoverClicked() {
        CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.OFF)
                .setFixAspectRatio(true)
                .setCropMenuCropButtonIcon(R.drawable.crop_image_menu_crop)
                .setCropShape(CropImageView.CropShape.RECTANGLE)
                .setAllowFlipping(false)
                .setAspectRatio(15,10)
                .start(UserInfo.this);
        cropTarget = "cover";

    }

    /**
     * Same as the cover crop, but with an oval shape and no aspect ratio given.
     */
    @Override
    public void onAddAvatarClicked() {
        CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.OFF)
                .setFixAspectRatio(true)
                .setCropMenuCropButtonIcon(R.drawable.crop_image_menu_crop)
                .setCropShape(CropImageView.CropShape.OVAL)
                .setAllowFlipping(false)
                .start(UserInfo.this);
        cropTarget = "avatar";
    }

    /**
     * Serves the two fragment instances made in initViews rather than new ones, so the listener
     * callbacks and setAvatar/setCover reach the fragments on screen.
     */
    public class SettingsPagerAdapter extends FragmentPagerAdapter {

        public SettingsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 is the basic info tab and 1 the links tab; getCount() limits positions to
         * these two, so the null branch is not reached.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position){
                case 0:
                    return infoFragment;
                case 1:
                    return linksFragment;
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * Tab titles come from string resources in the same order as getItem.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position){
                case 0:
                    return UserInfo.this.getString(R.string.settingsUserInfoMain);
                case 1:
                    return UserInfo.this.getString(R.string.settingsUserInfoLinks);
                default:
                    return null;
            }
        }
    }

    /**
     * Walks the TabLayout's view tree: its first child is taken as a ViewGroup holding one
     * ViewGroup per tab. Every AppCompatTextView inside gets the bold font and loses all-caps. It
     * must run after setupWithViewPager, when the tab views exist.
     */
    protected void applyTabFont(TabLayout tabLayout) {
        int tabsCount;
        int childCount;
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            childCount = vgTab.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof AppCompatTextView) {
                    TextView tv = (TextView) tabViewChild;
                    tv.setTypeface(FontManager.getBoldTypeface(getApplicationContext()));
                    tv.setAllCaps(false);
                }
            }
        }
    }

    /**
     * color is a color resource id, resolved here; the background is always the fixed snackbar
     * color resource. Anchored to the content view so it shows whatever fragment is visible.
     */
    public void showSnackbar(String text, int color) {
        final Snackbar snackbar = Snackbar.make(this.getWindow().getDecorView()
                .findViewById(android.R.id.content), text, Snackbar.LENGTH_SHORT);
        TextView tvSnack = snackbar.getView().findViewById(R.id.snackbar_text);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.password_recovery_snack_bar_background));
        tvSnack.setTypeface(FontManager.getMediumTypeface(UserInfo.this));
        tvSnack.setTextColor(getResources().getColor(color));
        snackbar.show();
    }

    // Redraws the bitmap into a new one with the given config
    private Bitmap flattenBitmap(Bitmap bmp, Bitmap.Config c){
        Bitmap b = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), c);
        Canvas canvas = new Canvas(b);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawBitmap(bmp, 0, 0, paint);
        return b;
    }

    /**
     * Reads the cropped image, shrinks it so neither side exceeds maxImageSize while keeping its
     * aspect ratio, and copies it into RGB_565. Returns null if reading fails or memory runs out.
     */
    private Bitmap loadBitmap(Uri intentData) {
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), intentData);
            int originalHeight = bitmap.getHeight();
            int originalWidth = bitmap.getWidth();
            // Images already within the limit on both sides keep their size and are only copied.
            if (originalHeight > maxImageSize || originalWidth > maxImageSize) {
                int newWidth, newHeight;
                float aspect;
                // The longer side becomes maxImageSize. Example: 3000x2000 gives aspect 1.5, width
                // 1280 and height round(1280 / 1.5) = 853; a 2000x4000 portrait gives height 1280
                // and width 640.
                if (originalHeight > originalWidth) {
                    newHeight = maxImageSize;
                    aspect = (float) originalHeight / (float) originalWidth;
                    newWidth = Math.round((float)maxImageSize / aspect);
                } else {
                    aspect = (float) originalWidth / (float) originalHeight;
                    newHeight = Math.round((float)maxImageSize / aspect);
                    newWidth = maxImageSize;
                }
                // записали в соотнош размер
                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);

            }
            // RGB_565 has no alpha channel and uses 16 bits per pixel, which halves memory against
            // ARGB_8888.
            return flattenBitmap(bitmap, Bitmap.Config.RGB_565);

        } catch (IOException e) {
            Log.e("", "-- Error in setting image");
        } catch (OutOfMemoryError oom) {
            Log.e("", "-- OOM Error in setting image");
        }
        return null;
    }

    /**
     * Compresses to JPEG at jpegQuality and returns Base64 text. Base64.DEFAULT breaks lines every
     * 76 characters, and that text is placed in the form as is.
     */
    public String encodeJpeg(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, baos);
        byte[] byteArray = baos.toByteArray();

        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Read by the fragments; null until LoadUserInfoTask has parsed a reply, but the fragments are
     * only attached after that point.
     */
    @Override
    public UserAccount getUserAccount() {
        return currentUser;
    }

    /**
     * Unlike the other callbacks, this one takes the flag from the caller, so a false update
     * clears a pending username change. The save button is still shown either way.
     */
    @Override
    public void onUsernameChecked(boolean update, String name) {
        this.usernameChanged = update;
        this.username = name;
        if (!saveButton.isShown()) {
            saveButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each change callback marks its field changed without comparing it to the loaded value, so
     * re-entering the same text still counts as a change and is sent.
     */
    @Override
    public void onNameChanged(String name) {
        this.firstNameChanged = true;
        this.firstName = name;
        if (!saveButton.isShown()) {
            saveButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSurnameChanged(String lastName) {
        this.lastNameChanged = true;
        this.lastName = lastName;
        if (!saveButton.isShown()) {
            saveButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBirthdayChanged(String birthday) {
        this.birthdayChanged = true;
        this.birthday = birthday;
        if (!saveButton.isShown()) {
            saveButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onGenderChanged(String gender) {
        this.genderChanged = true;
        this.gender = gender;
        if (!saveButton.isShown()) {
            saveButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAboutChanged(String bio) {
        this.bioChanged = true;
        this.bio = bio;
        if (!saveButton.isShown()) {
            saveButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The three link setters follow the same pattern for the links tab: store the value, set its
     * flag, show save.
     */
    @Override
    public void setFacebookLink(String facebook) {
        this.facebookChanged = true;
        this.facebook = facebook;
        if (!saveButton.isShown()) {
            saveButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setInstagramLink(String instagram) {
        this.instagramChanged = true;
        this.instagram = instagram;
        if (!saveButton.isShown()) {
            saveButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setWebLink(String website) {
        this.websiteChanged = true;
        this.website = website;
        if (!saveButton.isShown()) {
            saveButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The preview bitmap is kept apart from avatarBitmap. SaveUserInfoTask uploads avatarBitmap,
     * which only the crop result in onActivityResult sets.
     */
    @Override
    public void onAvatarPicked(Bitmap avatar) {
        this.avatarChanged = true;
        this.avatarPreview = avatar;
        if (!saveButton.isShown()) {
            saveButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same as onAvatarPicked for the cover: coverPreview is kept apart from coverBitmap, the field
     * the upload uses.
     */
    @Override
    public void onCoverPicked(Bitmap cover) {
        this.coverChanged = true;
        this.coverPreview = cover;
        if (!saveButton.isShown()) {
            saveButton.setVisibility(View.VISIBLE);
        }
    }
}
