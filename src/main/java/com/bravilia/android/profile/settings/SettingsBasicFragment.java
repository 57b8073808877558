/*
 * Shows and edits a user's basic profile: username, first and last name, birthday, gender, about
 * text, avatar and cover. Each edit is reported to the host activity through
 * BasicSettingsListener. The profile comes from SessionManager, or, when the session holds none,
 * from a multipart POST that UserInfoLoadTask parses, saves to the session and then shows.
 * fillFields writes the values into the views and only then attaches the text and click listeners,
 * so the initial filling sends no callbacks. Username edits are cleaned as they are typed, checked
 * with UsernameValidator, and then checked for availability on the server by a UsernameCheckTask;
 * a newer check cancels the older one.
 */
package com.bravilia.android.profile.settings;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravilia.android.R;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.objects.UserAccount;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.KeyboardHelper;
import com.bravilia.android.support.FontManager;
import com.bravilia.android.support.GlobalApplication;
import com.bravilia.android.support.SessionManager;
import com.bravilia.android.support.SpinnerDatePickerDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.TitleValidator;
import unnamed.UsernameValidator;

/**
 * The host activity must implement BasicSettingsListener, because bindViews casts getActivity() to
 * it without a check.
 */
public class SettingsBasicFragment extends Fragment {

    /**
     * Indexed by the zero-based Calendar month, so index 4 gives "05".
     */
    private String [] monthNames =  {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
    /**
     * Index 0 is "00", so a day of month from 1 to 31 is used as the index directly and needs no
     * offset.
     */
    private String [] dayNames =  {"00","01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31"};

    /**
     * Callbacks for the host. onUsernameChecked gets true only when the server answered "0" for a
     * name that differs from the stored one; in every other case it gets false.
     */
    public interface BasicSettingsListener{
        public void onAvatarPicked(Bitmap readyBitmap);
        public void onAddAvatarClicked();
        public void onCoverPicked(Bitmap readyBitmap);
        public void onAddCoverClicked();
        public void onUsernameChecked(boolean isValid, String username);
        public void onNameChanged(String name);
        public void onSurnameChanged(String surname);
        public void onBirthdayChanged(String birthday);
        public void onGenderChanged(String gender);
        public void onAboutChanged(String about);
    }
    String serverUrl;
    /**
     * Written by UsernameCheckTask on its background thread and read in onPostExecute on the main
     * thread.
     */
    String serverResponse;
    BasicSettingsListener listener;
    /**
     * The last candidate name sent for an availability check; doInBackground reads this field when
     * it runs.
     */
    String username;
    /**
     * The field length after the previous watcher call. The username watcher compares it with the
     * new length to tell typing from deletion.
     */
    int previousUsernameLength;
    UsernameValidator validator = new UsernameValidator();
    String usernameCheckFile;
    /**
     * The most recent availability check. Any earlier one is cancelled before a new one starts.
     */
    UsernameCheckTask usernameCheckTask;
    boolean hasLoaded = false;
    /**
     * Taken from the session in bindViews, or replaced by UserInfoLoadTask when the session has no
     * user.
     */
    UserAccount userProfile;
    View rootView;
    ImageButton addAvatarButton;
    ImageButton addCoverButton;
    ImageView coverImage;
    View coverBlurOverlay;
    CircleImageView avatarImage;
    TextView usernameLabel;
    EditText usernameInput;
    TextView usernameStatusText;
    ImageView usernameStatusIcon;
    ProgressBar progressBar;
    TextView nameLabel;
    EditText nameInput;
    TextView surnameLabel;
    EditText surnameInput;
    TextView birthdayLabel;
    EditText birthdayInput;
    TextView genderLabel;
    RadioButton maleRadio;
    RadioButton femaleRadio;
    TextView aboutLabel;
    EditText aboutInput;
    TextView aboutCounter;
    String aboutCounterText;
    int birthdayYear;
    int birthdayMonth;
    int birthdayDay;
    boolean birthdayChosen = false;
    Calendar birthdayCalendar;
    UserInfoLoadTask userLoadTask;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public SettingsBasicFragment(){
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root must exist before bindViews, which looks up every view through
        // rootView.
        rootView = inflater.inflate(R.layout.settings_fragment_basic_settings, container, false);
        bindViews();
        setupButtons();
        applyTypefaces();
        return rootView;
    }

    //<editor-fold desc="Привязка вью">
    /**
     * Привязываем вью.
     */
    private void bindViews(){
        // The base server address, used both by the username check and to build the avatar and
        // cover URLs in UserInfoLoadTask.
        serverUrl = getResources().getString(R.string.server_name);
        usernameCheckFile = getResources().getString(R.string.check_username_request_file_php_name);
        // Throws ClassCastException if the host activity does not implement BasicSettingsListener.
        listener = (BasicSettingsListener)getActivity();
        // A null user means no cached profile, and the branch below then starts a network load.
        userProfile = SessionManager.getInstance(getActivity()).getUser();
        addAvatarButton = rootView.findViewById(R.id.settingsInfoUserBasicBtnAddAvatar);
        addCoverButton = rootView.findViewById(R.id.settingsInfoUserBasicBtnAddCover);
        usernameLabel = rootView.findViewById(R.id.settingsInfoUserBasicTvUserName);
        usernameInput = rootView.findViewById(R.id.settingsInfoUserBasicEtUserName);
        usernameStatusText = rootView.findViewById(R.id.settingsInfoUserBasicTvUsernameStatus);
        usernameStatusIcon = rootView.findViewById(R.id.settingsInfoUserBasicIvUsernameStatus);
        progressBar = rootView.findViewById(R.id.settingsInfoUserBasicProgressBar);
        nameLabel = rootView.findViewById(R.id.settingsInfoUserBasicTvName);
        nameInput = rootView.findViewById(R.id.settingsInfoUserBasicEtName);
        surnameLabel = rootView.findViewById(R.id.settingsInfoUserBasicTvSurname);
        surnameInput = rootView.findViewById(R.id.settingsInfoUserBasicEtSurname);
        birthdayLabel = rootView.findViewById(R.id.settingsInfoUserBasicTvBirthday);
        birthdayInput = rootView.findViewById(R.id.settingsInfoUserBasicEtBirthday);
        genderLabel = rootView.findViewById(R.id.settingsInfoUserBasicTvGender);
        maleRadio = rootView.findViewById(R.id.settingsInfoUserBasicRBtnMale);
        femaleRadio = rootView.findViewById(R.id.settingsInfoUserBasicRBtnFemale);
        aboutLabel = rootView.findViewById(R.id.settingsInfoUserBasicTvAboutSelf);
        aboutInput = rootView.findViewById(R.id.settingsInfoUserBasicEtAboutSelf);
        aboutCounter = rootView.findViewById(R.id.settingsInfoUserBasicEtAboutSelfCounter);
        coverImage = rootView.findViewById(R.id.settingsInfoUserBasicCover);
        coverBlurOverlay = rootView.findViewById(R.id.settingsInfoUserBasicIvBlurImageCover);
        avatarImage = rootView.findViewById(R.id.settingsInfoUserBasicAvatar);
        // Runs before the fill so that fillFields can overwrite the today-date defaults with a
        // stored birthday.
        setupBirthdayPicker();
        // Without a cached user, the views stay empty until UserInfoLoadTask finishes, and the
        // watchers are attached only when it succeeds and calls fillFields.
        if (userProfile==null){
            loadUserInfo();
        }
        else{
            fillFields();
        }
    }
    private void setupBirthdayPicker(){
        // Defaults to today, so the date dialog opens on the current date when there is no stored
        // birthday.
        birthdayCalendar = Calendar.getInstance();
        birthdayYear = birthdayCalendar.get(Calendar.YEAR);
        birthdayMonth = birthdayCalendar.get(Calendar.MONTH);
        birthdayDay = birthdayCalendar.get(Calendar.DAY_OF_MONTH);
        // The birthday field is edited only through the dialog, so a text cursor would be
        // misleading.
        birthdayInput.setCursorVisible(false);
        birthdayInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBirthdayDialog();
            }
        });
        // A first tap on an unfocused field can move focus without a click, so gaining focus also
        // opens the dialog.
        birthdayInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    showBirthdayDialog();
                }
            }
        });
    }
    /**
     * Called only at the end of fillFields, after the views are filled, so the setText calls made
     * during the fill do not reach the listener.
     */
    private void bindFieldListeners(){
        aboutInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Shows the current length against 90, for example "Hello" gives "5/90". Every
                // change, including an empty text, is forwarded to the host.
                aboutCounterText = charSequence.length()+"/90";
                aboutCounter.setText(aboutCounterText);
                listener.onAboutChanged(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // i is the position where the change starts. On an invalid result the text is cut
                // to the part before that position, so typing "1" after "Anna" (i = 4) leaves
                // "Anna".
                if(!new TitleValidator().isValid(charSequence.toString())){
                    Toast.makeText(getActivity(), getString(R.string.nameValidate), Toast.LENGTH_SHORT).show();
                    // This setText runs the same watcher again on the shortened text, and if that
                    // text passes the check, the host gets onNameChanged from that nested call.
                    nameInput.setText(charSequence.subSequence(0,i));
                    nameInput.setSelection(i);
                }
                else{
                    listener.onNameChanged(charSequence.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        surnameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Same cut-back rule as the first-name watcher: an invalid change keeps only the
                // text before position i.
                if(!new TitleValidator().isValid(charSequence.toString())){
                    Toast.makeText(getActivity(), getString(R.string.surnameValidate), Toast.LENGTH_SHORT).show();
                    // Re-enters this watcher with the shortened text, which then reaches
                    // onSurnameChanged if it is valid.
                    surnameInput.setText(charSequence.subSequence(0,i));
                    surnameInput.setSelection(i);
                }
                else{
                    listener.onSurnameChanged(charSequence.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        birthdayInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Sends the date from the fields, not from the field text, as yyyy-MM-dd. For
                // example year 1990, month 4 and day 7 give "1990-05-07".
                listener.onBirthdayChanged(birthdayYear+"-"+monthNames[birthdayMonth]+"-"+dayNames[birthdayDay]);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Only clicks report gender. setChecked in fillFields does not trigger these listeners.
        maleRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onGenderChanged("male");
            }
        });
        femaleRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onGenderChanged("female");
            }
        });
    }
    /**
     * Настраиваем поле имени пользователя.
     */
    private void setupUsernameWatcher(){
        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // Не требуется.
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Если текст добавляют.
                if (previousUsernameLength<charSequence.length()) {
                    // The length grew, so the text has at least one character and the
                    // last-character check cannot go out of range.
                    if (charSequence.toString().substring(charSequence.length()-1).equals(" ")||
                            charSequence.toString().substring(charSequence.length()-1).equals("_")){
                        // The watcher detaches itself so that its own setText does not call it
                        // again. It is attached again right after.
                        usernameInput.removeTextChangedListener(this);
                        // Turns spaces into underscores and merges a doubled underscore. Typing a
                        // space after "ab" gives "ab_", and typing "_" after "ab_" turns "ab__"
                        // into "ab_". charSequence is reassigned, so the checks below see the
                        // corrected text.
                        charSequence = charSequence.toString().replaceAll(" ", "_").toString().replaceAll("__", "_");
                        usernameInput.setText(charSequence);
                        // The cursor goes to the end because setText replaced the whole content.
                        usernameInput.setSelection(charSequence.length());
                        usernameInput.addTextChangedListener(this);
                    }
                }
                if (validator.isValid(charSequence.toString())){
                    // Names of two characters or fewer are never sent to the server.
                    if (charSequence.length()>2){
                        username = charSequence.toString();
                        // Returning to the stored username is not a change. The status is hidden,
                        // the host gets false with the stored name, and any pending check is
                        // dropped so its result cannot show up later.
                        if (username.equals(userProfile.getUsername())){
                            usernameStatusText.setVisibility(View.GONE);
                            usernameStatusIcon.setVisibility(View.GONE);
                            listener.onUsernameChecked(false, userProfile.getUsername());
                            if(usernameCheckTask!=null){
                                // cancel(false) lets the request finish, but AsyncTask then skips
                                // onPostExecute, so the result is never shown.
                                usernameCheckTask.cancel(false);
                            }
                        }
                        else{
                            if(usernameCheckTask!=null){
                                usernameCheckTask.cancel(false);
                            }
                            // An AsyncTask can run only once, so each check needs a new instance.
                            usernameCheckTask = new UsernameCheckTask();
                            usernameCheckTask.execute();
                        }
                    }
                    else{

                        usernameStatusText.setVisibility(View.GONE);
                        usernameStatusIcon.setVisibility(View.GONE);
                        // A short name is reported as not valid, with an empty name.
                        listener.onUsernameChecked(false, "");
                    }
                }
                else{
                    // Only growing edits are reverted. A deletion that leaves invalid text keeps
                    // it, shows no error, and sends no callback.
                    if (previousUsernameLength<charSequence.length()){
                        usernameInput.removeTextChangedListener(this);
                        // Drop the characters just typed, which are invalid, and keep the text
                        // around them.
                        charSequence = charSequence.toString().substring(0, start) + charSequence.toString().substring(start + count);
                        // The cut text is put back while the watcher is detached, so this change
                        // does not run the checks again.
                        usernameInput.setText(charSequence);
                        usernameInput.setSelection(charSequence.length());
                        usernameInput.addTextChangedListener(this);
                        usernameStatusText.setVisibility(View.VISIBLE);
                        usernameStatusText.setTextColor(getResources().getColor(R.color.registration_tv_status_error));
                        usernameStatusText.setText(getString(R.string.registrationTvUserNameValidError));
                        usernameStatusIcon.setVisibility(View.GONE);
                    }
                }
                // Stores the length after any correction, so the next call compares against what
                // is actually in the field.
                previousUsernameLength = charSequence.length();
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // Не требуется.
            }
        });
    }
    /**
     * Привязываем кнопки.
     */
    private void setupButtons(){
        // The icon is made clickable only in the taken-name state set by UsernameCheckTask. A tap
        // clears the field, which runs the username watcher on empty text.
        usernameStatusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                usernameInput.setText("");
                usernameStatusIcon.setVisibility(View.GONE);
            }
        });
        addAvatarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAddAvatarClicked();
            }
        });
        addCoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAddCoverClicked();
            }
        });
    }
    /**
     * Загружаем основную информацию.
     */
    private void loadUserInfo(){
        // An earlier load is cancelled so that only the newest result fills the views.
        if (userLoadTask!=null){
            userLoadTask.cancel(false);
        }
        userLoadTask = new UserInfoLoadTask();
        userLoadTask.execute();
    }
    /**
     * Заполняем поля.
     */
    private void fillFields(){
        // Sets the texts before the watchers exist, so none of these setText calls reaches the
        // host.
        usernameInput.setText(userProfile.getUsername());
        // org.json returns the text "null" for a JSON null. Together with the empty check, this
        // leaves the field blank for a missing value. UserInfoLoadTask stores first_name through
        // setMute.
        if (!userProfile.getMute().isEmpty()&&!userProfile.getMute().equals("null")){
            nameInput.setText(userProfile.getMute());
        }
        // UserInfoLoadTask stores last_name through setCreatedAt, and that value goes into the
        // surname field.
        if (!userProfile.getCreatedAt().isEmpty()&&!userProfile.getCreatedAt().equals("null")){
            surnameInput.setText(userProfile.getCreatedAt());
        }
        // A birthday stored as "0000-00-00", "null" or empty shows as "00.00.0000", and the date
        // fields keep today's date from setupBirthdayPicker.
        if(!userProfile.getBirthday().isEmpty()&&
                !userProfile.getBirthday().equals("null")&&
                !userProfile.getBirthday().equals("0000-00-00")
        ){
            // Reads fixed positions of a yyyy-MM-dd text. "1990-05-07" gives year 1990, month 5 -
            // 1 = 4 (zero-based) and day 7, shown as "07.05.1990".
            char[] bCharArray = userProfile.getBirthday().toCharArray();
            birthdayYear = Integer.parseInt(""+bCharArray[0]+bCharArray[1]+bCharArray[2]+bCharArray[3]);
            birthdayMonth = Integer.parseInt(""+bCharArray[5]+bCharArray[6])-1;
            birthdayDay=Integer.parseInt(""+bCharArray[8]+bCharArray[9]);
            birthdayInput.setText(dayNames[birthdayDay]+"."+monthNames[birthdayMonth]+"."+birthdayYear);
        }
        else{
            birthdayInput.setText("00.00.0000");
        }
        // The value the loader stores from "bio" fills the about field, and its length sets the
        // counter.
        aboutInput.setText(userProfile.getRegion());
        aboutCounter.setText(userProfile.getRegion().length()+"/90");
        // The value the loader stores from "gender" picks the radio button. Any other value leaves
        // both unchecked.
        switch(userProfile.getNickname()){
            case "male":
                maleRadio.setChecked(true);
                break;
            case "female":
                femaleRadio.setChecked(true);
                break;
            default:
                femaleRadio.setChecked(false);
                maleRadio.setChecked(false);
                break;
        }
        if (!userProfile.getAvatar().isEmpty()){
            // The image is kept in the disk cache only, decoded as RGB_565. The given drawable is
            // shown when the URI is empty.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.profile_view_cover)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            ImageLoader.getInstance().displayImage(userProfile.getAvatar(), avatarImage, options);
        }
        if (!userProfile.getStatus().isEmpty()){
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.profile_view_cover)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            ImageLoader.getInstance().displayImage(userProfile.getStatus(), coverImage, options);
            // The overlay is made visible only when a cover is set, here or in setCover.
            coverBlurOverlay.setVisibility(View.VISIBLE);
        }
        // The watchers are attached last, so only the user's edits from here on are reported.
        setupUsernameWatcher();
        bindFieldListeners();
    }
    /**
     * Применяем шрифты.
     */
    private void applyTypefaces(){
        // Labels and most fields use the medium typeface; only the username input uses the bold
        // one.
        usernameLabel.setTypeface(FontManager.getMediumTypeface(getActivity()));
        usernameInput.setTypeface(FontManager.getBoldTypeface(getActivity()));
        nameLabel.setTypeface(FontManager.getMediumTypeface(getActivity()));
        nameInput.setTypeface(FontManager.getMediumTypeface(getActivity()));
        surnameLabel.setTypeface(FontManager.getMediumTypeface(getActivity()));
        surnameInput.setTypeface(FontManager.getMediumTypeface(getActivity()));
        birthdayLabel.setTypeface(FontManager.getMediumTypeface(getActivity()));
        birthdayInput.setTypeface(FontManager.getMediumTypeface(getActivity()));
        genderLabel.setTypeface(FontManager.getMediumTypeface(getActivity()));
        maleRadio.setTypeface(FontManager.getMediumTypeface(getActivity()));
        femaleRadio.setTypeface(FontManager.getMediumTypeface(getActivity()));
        aboutLabel.setTypeface(FontManager.getMediumTypeface(getActivity()));
        aboutInput.setTypeface(FontManager.getMediumTypeface(getActivity()));
        aboutCounter.setTypeface(FontManager.getMediumTypeface(getActivity()));
    }
    /**
     * Показывает диалог даты рождения.
     */
    private void showBirthdayDialog(){
        // Hides the keyboard that focusing the field may have opened.
        KeyboardHelper.getInstance().hideKeyboardFromView(getActivity(), birthdayInput);
        final Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
        // Opens on the current birthday fields: a stored birthday, an earlier pick, or today by
        // default.
        DatePickerDialog datePickerDialog = new SpinnerDatePickerDialog(contextThemeWrapper, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // The fields are set before setText, because the birthday watcher builds its
                // yyyy-MM-dd value from these fields while setText runs.
                birthdayYear = year;
                birthdayMonth = month;
                birthdayDay = day;
                birthdayChosen = true;
                birthdayInput.setText(dayNames[birthdayDay]+"."+monthNames[birthdayMonth]+"."+birthdayYear);
            }
        }, birthdayYear, birthdayMonth, birthdayDay);
        // Limits the choice to today or earlier.
        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
        datePickerDialog.getDatePicker();
        datePickerDialog.show();
    }
    /**
     * Отображает выбранный аватар.
     */
    public void setAvatar(Bitmap readyAvatar){
        // The host can call this before onCreateView has bound the views. In that case the bitmap
        // is not shown.
        if (avatarImage!=null){
            avatarImage.setImageBitmap(readyAvatar);
        }
    }
    /**
     * Отображает выбранный фон.
     */
    public void setCover(Bitmap readyCover){
        // Same null guard as setAvatar. A picked cover also shows the blur overlay.
        if (coverImage!=null){
            coverImage.setImageBitmap(readyCover);
            coverBlurOverlay.setVisibility(View.VISIBLE);
        }
    }
    //</editor-fold>

    /**
     * Проверка доступности имени пользователя.
     */
    private class UsernameCheckTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Stays null if the request fails before a status code is read. onPostExecute depends on
         * that.
         */
        Integer responseCode;
        HttpURLConnection connection;

        @Override
        protected Integer doInBackground(Void... voids){
            try {
                // The name goes in the query string, URL-encoded in UTF-8, even though the method
                // is set to POST below.
                String requestURL = serverUrl + usernameCheckFile+"?username=" +
                        URLEncoder.encode(String.valueOf(username), "UTF-8");
                Log.i("checkUsername","Ссылка: "+requestURL);
                URL url = new URL(requestURL);
                // Opens the connection on the URL that HttpClientHolder.redirect returns for the
                // request URL.
                connection = (HttpURLConnection) HttpClientHolder.redirect(url).openConnection();
                // The 2000 ms limit applies only to establishing the connection.
                connection.setConnectTimeout(2000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.connect();
                responseCode = connection.getResponseCode();
                Log.i("checkUsername","ответ сервера (200 - все ОК): "+responseCode.toString());
                // HttpURLConnection throws IOException here for error statuses. The catch logs it,
                // and serverResponse keeps its old value, which onPostExecute reads only on a 200.
                InputStream inputStream = connection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line;
                StringBuilder stringBuilder = new StringBuilder();
                while ((line = bufferedReader.readLine())!=null){
                    stringBuilder.append(line);
                }
                // Lines are joined without separators, and any U+FEFF byte order mark is removed
                // so that an exact match against "0" can work.
                serverResponse = stringBuilder.toString().replaceAll("\uFEFF", "");
                Log.i("checkUsername","Полный ответ сервера:\n"+serverResponse);
                inputStream.close();
                bufferedReader.close();
                }
            catch (Exception e) {
                Log.i("checkUsername","Ошибка соединения: "+e.getMessage());
            }
            finally {
                // The finally block runs on success and on failure, so the connection is always
                // released once it was opened.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return responseCode;
        }

        /**
         * Not called for a cancelled task, so only the latest check updates the status.
         */
        @Override
        protected void onPostExecute(Integer response) {
            try {
                // The field is re-checked because the user may have shortened the text while the
                // request ran. Unboxing a null response throws here, and the catch below reports
                // the name as not valid, so a failed request leaves the status shown unchanged but
                // no earlier valid name is saved.
                if (response == 200 && usernameInput.getText().toString().length()>2){
                    // "0" is treated as available. Any other body is treated as taken.
                    if (serverResponse.equals("0")){
                        usernameStatusText.setText(getString(R.string.registrationTvUserNameOk));
                        usernameStatusText.setTextColor(getResources().getColor(R.color.registration_tv_status_ok));
                        usernameStatusText.setVisibility(View.VISIBLE);
                        usernameStatusIcon.setImageResource(R.drawable.ic_ok_green);
                        usernameStatusIcon.setVisibility(View.VISIBLE);
                        // The icon is not clickable in the success state, so a tap does not clear
                        // a good name.
                        usernameStatusIcon.setClickable(false);
                        listener.onUsernameChecked(true, username);
                    }
                    else{
                        usernameStatusText.setText(getString(R.string.registrationTvUserNameError));
                        usernameStatusText.setTextColor(getResources().getColor(R.color.registration_tv_status_error));
                        usernameStatusText.setVisibility(View.VISIBLE);
                        usernameStatusIcon.setImageResource(R.drawable.ic_username_email_error_watermelon);
                        usernameStatusIcon.setVisibility(View.VISIBLE);
                        // Being clickable lets a tap on the error icon clear the field (see
                        // setupButtons).
                        usernameStatusIcon.setClickable(true);
                        listener.onUsernameChecked(false, username);
                    }
                }
            }
            catch (Exception e) {
                listener.onUsernameChecked(false, username);
            }
        }
    }

    //<editor-fold desc="Асихнрон загрузки информации профиля">
    private class UserInfoLoadTask extends AsyncTask<Void, Void, String> {
        /**
         * Fetches the profile as a JSON array, fills userProfile and the views from its first
         * object, and saves the profile to the session.
         */
        @Override
        protected String doInBackground(Void... voids){
            String userInfo = "";
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            // Both ids come from the "settings" preferences, and a missing key is sent as an empty
            // string.
            multipartBuilder.addFormDataPart("id", GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id",""));
            multipartBuilder.addFormDataPart("id2", GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id2",""));
            // The later post() call replaces the empty body set by method(), so the request goes
            // out as a multipart form POST to a fixed absolute URL.
            Request request = new Request.Builder().url("https://www.writers-portal.example/api/get_login_user_for_settings.php").method("POST", RequestBody.create(null, new byte[0])).post(multipartBuilder.build()).build();
            try {
                // A blocking call, allowed here because doInBackground runs off the main thread.
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code()==200) {
                    if(response.body()!=null){
                        // The body can be read only once. It is read into a string, then closed.
                        userInfo = response.body().string();
                        response.body().close();
                    }
                }
                else{
                    Log.e("resp", " \n"+"code "+response.code());
                    if(response.body()!=null){
                        response.body().close();
                    }
                }
            }
            catch(IOException e){
                e.printStackTrace();
            }
            // An empty string means a failed request: a non-200 code, no body, or an IOException.
            return userInfo;
        }

        @Override
        protected void onPostExecute(String response) {
            // After a failed load the views stay blank and fillFields is not called.
            if(response.isEmpty()){
                return;
            }
            Log.e("пролучение данных.", response);
            // A reply of "0" clears the session and opens Authorization in a new task that
            // replaces the current back stack.
            if(response.equals("0")){
                SessionManager.getInstance(getActivity()).clearSession();
                startActivity(new Intent(getActivity(), Authorization.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
            else {
                try{
                    JSONArray jsonResponse = new JSONArray(response);
                    // userProfile is replaced before parsing, so a JSONException part way through
                    // leaves a partly filled account here that was not saved to the session.
                    userProfile = new UserAccount();
                    userProfile.setId(jsonResponse.getJSONObject(0).getString("id"));
                    userProfile.setUsername(jsonResponse.getJSONObject(0).getString("username"));
                    userProfile.setMute(jsonResponse.getJSONObject(0).getString("first_name"));
                    userProfile.setCreatedAt(jsonResponse.getJSONObject(0).getString("last_name"));
                    userProfile.setBirthday(jsonResponse.getJSONObject(0).getString("birthday"));
                    userProfile.setNickname(jsonResponse.getJSONObject(0).getString("gender"));
                    userProfile.setRegion(jsonResponse.getJSONObject(0).getString("bio"));
                    // Builds the full name from the trimmed first and last names, skipping "null"
                    // values. "Anna" and "null" give "Anna ", "null" and "Lee" give "Lee", and ""
                    // and "null" give " ", which the check below resets to "".
                    userProfile.setName("");
                    if (!jsonResponse.getJSONObject(0).getString("first_name").equals("null")){
                        userProfile.setName(jsonResponse.getJSONObject(0).getString("first_name").trim()+" ");
                    }
                    if (!jsonResponse.getJSONObject(0).getString("last_name").equals("null")){
                        userProfile.setName(userProfile.getName()+jsonResponse.getJSONObject(0).getString("last_name").trim());
                    }
                    if (userProfile.getName().equals(" ")||userProfile.getName().isEmpty()){
                        userProfile.setName("");
                    }
                    if (!jsonResponse.getJSONObject(0).getString("avatar").isEmpty()){
                        // With serverUrl S, an id of 42 and a file "a.jpg", this gives S +
                        // "uploads/user_42/avatar/a.jpg".
                        userProfile.setAvatar(serverUrl + "uploads/user_" + userProfile.getId() + "/avatar/" + jsonResponse.getJSONObject(0).getString("avatar"));
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .showImageForEmptyUri(R.drawable.profile_view_cover)
                                .cacheInMemory(false)
                                .cacheOnDisk(true)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .build();
                        ImageLoader.getInstance().displayImage(userProfile.getAvatar(), avatarImage, options);
                    }
                    // The handle is turned into a full profile address and stored through
                    // setLastName.
                    if (!jsonResponse.getJSONObject(0).getString("instagram").isEmpty()){
                        userProfile.setLastName("https://www.instagram.com/"+jsonResponse.getJSONObject(0).getString("instagram"));
                    }
                    if (!jsonResponse.getJSONObject(0).getString("fb").isEmpty()){
                        userProfile.setFacebook("https://www.facebook.com/"+jsonResponse.getJSONObject(0).getString("fb"));
                    }
                    // The site value is stored unchanged through setCountry.
                    if (!jsonResponse.getJSONObject(0).getString("site").isEmpty()){
                        userProfile.setCountry(jsonResponse.getJSONObject(0).getString("site"));
                    }
                    if (!jsonResponse.getJSONObject(0).getString("cover").isEmpty()){
                        // The cover address is built like the avatar one, under the "coverprofile"
                        // folder.
                        userProfile.setStatus(serverUrl + "/uploads/user_" + userProfile.getId() + "/coverprofile/" + jsonResponse.getJSONObject(0).getString("cover"));
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .showImageForEmptyUri(R.drawable.profile_view_cover)
                                .cacheInMemory(false)
                                .cacheOnDisk(true)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .build();
                        ImageLoader.getInstance().displayImage(userProfile.getStatus(), coverImage, options);
                    }
                    // Saving before filling the views lets the next bindViews read the profile
                    // from the session and skip this load.
                    SessionManager.getInstance(getActivity()).saveUser(userProfile);
                    usernameInput.setText(userProfile.getUsername());
                    nameInput.setText(userProfile.getMute());
                    surnameInput.setText(userProfile.getCreatedAt());
                    if(!userProfile.getBirthday().isEmpty()&&
                            !userProfile.getBirthday().equals("null")&&
                            !userProfile.getBirthday().equals("0000-00-00")
                         ){
                        char[] bCharArray = userProfile.getBirthday().toCharArray();
                        birthdayYear = Integer.parseInt(""+bCharArray[0]+bCharArray[1]+bCharArray[2]+bCharArray[3]);
                        birthdayMonth = Integer.parseInt(""+bCharArray[5]+bCharArray[6])-1;
                        birthdayDay=Integer.parseInt(""+bCharArray[8]+bCharArray[9]);
                        birthdayInput.setText(dayNames[birthdayDay]+"."+monthNames[birthdayMonth]+"."+birthdayYear);
                    }
                    else{
                        birthdayInput.setText("00.00.0000");
                    }
                    aboutInput.setText(userProfile.getRegion());
                    switch(userProfile.getNickname()){
                        case "male":
                            maleRadio.setChecked(true);
                        break;
                        case "female":
                            femaleRadio.setChecked(true);
                        break;
                        default:
                            femaleRadio.setChecked(false);
                            maleRadio.setChecked(false);
                        break;
                    }
                    // fillFields writes most of these views again and also sets the about counter
                    // and the cover overlay. Only here, after the load, does it attach the
                    // watchers.
                    fillFields();
                }
                catch(JSONException e){
                    // A parse error is only logged: the views stay as they were and no watchers
                    // are attached.
                    e.printStackTrace();
                }
            }
        }
    }
    //</editor-fold>

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(false) does not stop a request that is already running, but it keeps
        // onPostExecute from touching the views after the fragment is destroyed.
        if(userLoadTask!=null){
            userLoadTask.cancel(false);
        }
        if(usernameCheckTask!=null){
            usernameCheckTask.cancel(false);
        }
	}

}
