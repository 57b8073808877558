package com.bravilia.android.poem.create;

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
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.zentato.ChipsInput;
import com.bravilia.android.R;
import com.bravilia.android.objects.BookSummary2;
import com.bravilia.android.objects.Language;
import com.bravilia.android.objects.Tag;
import com.bravilia.android.poem.PoemView;
import com.bravilia.android.support.BookCacheDatabase;
import com.bravilia.android.support.FontManager;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.ChipItem;
import unnamed.SpinnerAdapter;
import unnamed.GenreResolver2;
import unnamed.TitleValidator;

/**
 * The mode comes from the intent extras read in initViews: a non-null poem selects the update path
 * and a null one the create path, while settingMode changes the labels and how a successful save
 * ends.
 */
public class PoemPublishAndSetting extends AppCompatActivity {

    String serverName;

    ProgressBar progressBar;
    Button saveButton;

    Toolbar toolbar;
    ImageButton backButton;

    /**
     * Kept so a repeated save or onDestroy can cancel the earlier run; AsyncTask does not call
     * onPostExecute for a cancelled task, so its UI handling is skipped.
     */
    UpdatePoemTask updateTask ; // async task pointer
    CreatePoemTask createTask ;

    TextView titleView;
    /**
     * pageTitle is shown when no panel is open; genreTitle and languageTitle replace it while
     * their panel is visible.
     */
    String pageTitle;
    String genreTitle;
    String languageTitle;

    /**
     * Upper bound in pixels for the longer side of the cover, used by loadScaledBitmap.
     */
    int maxImageSize = 1280;
    int jpegQuality = 80;

    /**
     * Read from the intent and sent only by CreatePoemTask; UpdatePoemTask takes the title and
     * text from poem instead.
     */
    String requestTitle ;
    String requestText;
    /**
     * A null value selects creation when saving. After a successful save it is replaced by the
     * poem parsed from the server, so any later save goes through the update path.
     */
    BookSummary2 poem;

    RelativeLayout bottomBar;

    // genres
    RecyclerView genreList;
    GenreAdapter genreAdapter;
    RelativeLayout genreChooser;
    EditText genreEdit;
    Button confirmGenreButton;
    Button cancelGenreButton;

    RelativeLayout languageChooser;
    LinearLayout languageButtons;
    EditText languageEdit;

    AppCompatCheckBox limitAgeCheckBox;
    Spinner copyrightSpinner;

    ChipsInput tagsInput;
    TextView tagsMessage;
    ChipsInput.ChipsListener tagsListener;

    /**
     * Index i in genreKeys, genreNames and genreChecked always refers to the same genre; the order
     * is whatever order GenreResolver2's map iterates in.
     */
    ArrayList<String> genreKeys;

    String[] copyrightOptions;
    String[] genreNames;
    int[] genreCodes;
    /**
     * Written by the genre list checkboxes and by fillPoemForm, and read when the genre panel is
     * confirmed and when saving.
     */
    boolean[] genreChecked;

    /**
     * Each language button's view id is its index in this list, so the list must not be replaced
     * after populateLanguageButtons has built the buttons.
     */
    ArrayList<Language> languages = new ArrayList<>();

    TitleValidator selectionState = new TitleValidator();

    /**
     * Only the age checkbox listener changes this, to "1" when checked and "0" otherwise; the
     * value is sent as age_status.
     */
    String ageStatus = "0"; // 0 - нет ограничения
    String copyright = "all_rights_reserved";
    /**
     * Initial value only; initViews overwrites it from the system locale or from preferences, and
     * a language button click or fillPoemForm can change it again.
     */
    String languageCode = "94";
    // genre string = ;1;2;3;
    String genresString = ";";

    /**
     * Taken from the intent. When true, both tasks attach the cover saved under save_poem_url in
     * the settings_poem preferences; it goes back to false after a successful save.
     */
    boolean isSetCover ; // если коверы выбираем и было установлен кавер

    /**
     * True when the screen edits settings rather than publishing: the labels change, no "status" =
     * "publish" part is sent, and a successful save finishes with a result instead of opening
     * PoemView.
     */
    boolean settingMode; // если это настройки то true

    /**
     * Stays true unless a language matching the system locale is found, in which case the
     * preference fallback is skipped.
     */
    boolean useDefaultLanguage = true;

    /**
     * Draws the original onto a new bitmap of the same size in the requested config.
     * loadScaledBitmap passes RGB_565, so the result has no alpha channel and uses two bytes per
     * pixel.
     */
    private Bitmap flattenOnWhite(Bitmap original, Bitmap.Config config) {
        // create a new bitmap with the same size
        Bitmap result = Bitmap.createBitmap(original.getWidth(), original.getHeight(), config);

        // Создаём переменную canvas для рисования на результирующей битмапке
        Canvas canvas = new Canvas(result);

        canvas.drawColor(Color.WHITE);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);

        // Draw the bitmap onto the new canvas
        canvas.drawBitmap(original, 0, 0, paint);

        return result;

    }

    /**
     * Loads the languages from BookCacheDatabase into the languages field and adds one styled
     * button per language to the layout. Because it fills languages, it must run before initViews
     * matches the system locale.
     */
    private void populateLanguageButtons(LinearLayout layout) {
        // fetch languages from database
        BookCacheDatabase dbHelper = new BookCacheDatabase(getApplicationContext());
        languages = dbHelper.getLanguages();
        dbHelper.close();

        final int lButtonHeight = getResources().getDimensionPixelSize(R.dimen.height_button_language);
        final int lButtonLeftPadding = getResources().getDimensionPixelSize(R.dimen.left_padding_button_language);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, lButtonHeight);

        // color
        final int textColor = getResources().getColor(R.color.settings_text);

        Button lButton;

        View.OnClickListener lButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // v.getId() is the index given by setId(i) in the loop below. A click stores that
                // language's code, shows its name and closes the panel.
                languageCode = languages.get(v.getId()).getCode();
                languageEdit.setText(languages.get(v.getId()).getName());
                toggleLanguagePanel();

            }
        };

        // Button i gets id i so the shared listener can find its language, and all buttons share
        // one LayoutParams.
        for (int i = 0; i < languages.size(); i++) {
            lButton = new Button(getApplicationContext());
            lButton.setLayoutParams(buttonParams);
            lButton.setId(i);
            lButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            lButton.setOnClickListener(lButtonListener);
            lButton.setBackgroundResource(R.drawable.genres_list_adapter_click);
            lButton.setTextColor(textColor);
            lButton.setPadding(lButtonLeftPadding, 0, 0, 0);
            lButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            lButton.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
            lButton.setAllCaps(false);
            lButton.setText(languages.get(i).getName());

            layout.addView(lButton);
        }


    }

    /**
     * Shows the spinner and makes Save unclickable until onPostExecute runs. cancel(false) does
     * not interrupt a request already in flight, but it stops that task's onPostExecute, so only
     * the newest task updates the UI.
     */
    private void submitNewPoem () {
        progressBar.setVisibility(View.VISIBLE);
        saveButton.setClickable(false);
        if (createTask != null) {
            createTask.cancel(false);
        }
        createTask = new CreatePoemTask();
        createTask.execute();
    }

    /**
     * Same flow as submitNewPoem, but it starts UpdatePoemTask for an existing poem.
     */
    private void submitUpdate () {
        progressBar.setVisibility(View.VISIBLE);
        saveButton.setClickable(false);
        if (updateTask != null) {
            updateTask.cancel(false);
        }
        updateTask = new UpdatePoemTask();
        updateTask.execute();
    }

    // loads the image and scales it down so that neither side exceeds maxImageSize
    private Bitmap loadScaledBitmap(Uri uri) {
        // Runs inside doInBackground, so the decoding and scaling happen off the main thread.
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            int height = bitmap.getHeight();
            int width = bitmap.getWidth();
            if (height > maxImageSize || width > maxImageSize) {
                int newHeight;
                int newWidth;
                // The longer side becomes maxImageSize and the aspect ratio is kept. A 3000×4000
                // portrait gives height 1280 and width round(1280 / 1.333) = 960; a 4000×3000
                // landscape gives width 1280 and height 960. Images within 1280 on both sides are
                // left as they are.
                if (height > width) {
                    newHeight = maxImageSize;
                    newWidth = Math.round(maxImageSize / ((float) height / width));
                } else {
                    newHeight = Math.round(maxImageSize / ((float) width / height));
                    newWidth = maxImageSize;
                }
                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
            }
            // Every successful path, scaled or not, goes through the RGB_565 redraw.
            return flattenOnWhite(bitmap, Bitmap.Config.RGB_565);
        } catch (IOException e) {
            Log.e("", "-- Error in setting image");
        } catch (OutOfMemoryError e) {
            Log.e("", "-- OOM Error in setting image");
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poem_publish_and_setting);

        // All view lookup and state setup is in initViews, which runs after setContentView so
        // findViewById can resolve the layout.
        initViews ();
    }

    /**
     * The order matters: the language buttons fill languages before the locale match, the genre
     * arrays exist before fillPoemForm ticks them, and initTagsInput creates tagsListener before
     * fillPoemForm registers it.
     */
    private void initViews () {
        serverName = getResources().getString(R.string.server_name);

        // With no extras, poem stays null and the flags stay false, so the screen publishes a new
        // poem.
        if (getIntent().getExtras() != null) {
            isSetCover = getIntent().getBooleanExtra("isSetCover", false);
            settingMode = getIntent().getBooleanExtra("isSetting", false);
            requestTitle = getIntent().getStringExtra("titleRequest");
            requestText = getIntent().getStringExtra("textRequest");
            poem = (BookSummary2) getIntent().getSerializableExtra("poem");
            Log.e("poem", "" + poem);
        }

        pageTitle = getString(R.string.editBlockMenuPublish);

        backButton = findViewById(R.id.poemPublishBtnBack);

        toolbar = findViewById(R.id.poemPublishToolBar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        titleView = findViewById(R.id.poemPublishTitle);

        progressBar = findViewById(R.id.poemPublishPb);
        saveButton = findViewById(R.id.poemPublishBtnSave);

        // In settings mode, the Save label and the page title switch to the settings strings.
        if (settingMode) {
            saveButton.setText(getString(R.string.editChapterTextSave1));
            pageTitle = getString(R.string.settingsListTitle);
            titleView.setText(pageTitle);
        }

        limitAgeCheckBox = findViewById(R.id.poemPublishCbLimitAge);

        // This listener is also triggered when fillPoemForm calls setChecked, so ageStatus follows
        // the loaded poem.
        limitAgeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ageStatus = "1";
                } else {
                    ageStatus = "0";
                }

            }
        });

        // choose genres panel
        genreTitle = getResources().getString(R.string.createBookTvGenreChoicerTitle);

        genreChooser = findViewById(R.id.poemPublishRlGenreChoicer);
        confirmGenreButton = findViewById(R.id.poemPublishBtnConfirmGenre);
        cancelGenreButton = findViewById(R.id.poemPublishBtnCancelGenre);
        genreList = findViewById(R.id.poemPublishRvGenreList);


        // The adapter is attached before genreNames is filled, and getItemCount returns 0 while
        // genreNames is null.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this.getApplicationContext());
        genreList.setLayoutManager(mLayoutManager);
        genreAdapter = new GenreAdapter();
        genreList.setAdapter(genreAdapter);

        bottomBar = findViewById(R.id.poemPublishBottom);
        bottomBar.bringToFront();

        genreEdit = findViewById(R.id.poemPublishEtGenre);


        // Keys are copied in map iteration order; the loop below uses the same index to fill
        // genreNames, so names line up with keys.
        genreKeys = new ArrayList<>();

        for (Map.Entry<String, Integer> entry : GenreResolver2.getGenreMap().entrySet()) {
            genreKeys.add(entry.getKey() );
        }


        genreNames = new String[GenreResolver2.getGenreKeys().size()];
        genreCodes = new int[GenreResolver2.getGenreKeys().size()];
        genreChecked = new boolean[GenreResolver2.getGenreKeys().size()];
        int resID ;
        // Each display name is resolved from the string resource that GenreResolver2 gives for the
        // key at the same index. Every checkbox starts unticked.
        for (int i = 0; i < GenreResolver2.getGenreKeys().size(); i++) {
            resID = GenreResolver2.getGenreResId(genreKeys.get(i));
            genreNames[i] = getResources().getString(resID);
            genreChecked[i] = false;

        }
        
        // Both a click and gaining focus open the panel, and the soft keyboard is hidden first so
        // it does not cover the list.
        genreEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide keyboard
                hideKeyboard();
                toggleGenrePanel();
            }
        });

        genreEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // hide keyboard
                    hideKeyboard();

                    toggleGenrePanel();
                }
            }
        });

        cancelGenreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the checked flags to the genres shown in the field.
                List<String> shown = Arrays.asList(genreEdit.getText().toString().split(", "));
                for (int i = 0; i < genreNames.length; i++) {
                    genreChecked[i] = shown.contains(genreNames[i]);
                }
                genreAdapter.notifyDataSetChanged();
                toggleGenrePanel();
            }
        });
        // Builds the comma-separated label from the ticked genres in list order. With names A and
        // B ticked, the first step gives (" " + "A").trim() = "A" and the next gives "A, B".
        confirmGenreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                genreEdit.setText("");
                int selectionCount = 0;
                for (int i = 0; i < genreNames.length; i++) {
                    if (genreChecked[i]) {
                        selectionCount++;
                        if (selectionCount == 1) {
                            genreEdit.setText((genreEdit.getText() + " " + genreNames[i]).trim());
                        } else {
                            genreEdit.setText((genreEdit.getText() + ", " + genreNames[i]).trim());
                        }
                    }
                }

                // More than three ticked genres clears the label, shows an error and leaves the
                // panel open. The ticks in genreChecked are kept, so the save button would still
                // send them.
                if (selectionCount > 3) {
                    genreEdit.setText("");
                    showSnackbar(getResources().getString(R.string.createBookErrorThree), R.color.registration_tv_status_error);
                } else {
                    toggleGenrePanel();
                }
            }
        });

        // initialize language chooser;
        languageTitle = getResources().getString(R.string.createBookLanguageTitle);

        languageChooser = findViewById(R.id.poemPublishRlLanguageChoicer);
        languageEdit = findViewById(R.id.poemPublishEtLanguage);

        languageButtons = findViewById(R.id.poemPublishLlLanguageButtons);
        // Language buttons are built and languages is loaded here, before the locale lookup below.
        populateLanguageButtons(languageButtons);

        // language settings
        String sysLanguage = Locale.getDefault().getLanguage();
        for (int i = 0; i < languages.size(); i++) {
            if (languages.get(i).getIsoCode().equals(sysLanguage)) {
                languageEdit.setText(languages.get(i).getName());
                languageCode = languages.get(i).getCode();
                useDefaultLanguage = false;
                break;
            }
        }

        // The preference may hold several codes joined by ";". Only the first is used: "1;4"
        // selects the language with code "1" if one exists.
        if (useDefaultLanguage) {
            SharedPreferences sp = this.getSharedPreferences("settings", MODE_PRIVATE);
            languageCode = sp.getString("languages_content", "1");
            String[] temp = languageCode.split(";");
            for (int i = 0; i < languages.size(); i++) {
                if (languages.get(i).getCode().equals(temp[0])) {
                    languageEdit.setText(languages.get(i).getName());
                    languageCode = temp[0];

                    break;
                }
            }
        }

        // copyright initialization

        copyrightOptions = new String[3];
        copyrightOptions[0] = getResources().getString(R.string.createBookCopyrightAllRightsReserved);
        copyrightOptions[1] = getResources().getString(R.string.createBookCopyrightCreativeCommons);
        copyrightOptions[2] = getResources().getString(R.string.createBookCopyrightPublic);

        // Spinner positions 0, 1 and 2 map to all_rights_reserved, creative_commons and public;
        // fillPoemForm uses the same mapping in reverse.
        copyrightSpinner = findViewById(R.id.poemPublishSpinnerCopyright);
        SpinnerAdapter adapter = new SpinnerAdapter(this, R.layout.spinner_text, copyrightOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        copyrightSpinner.setAdapter(adapter);

        copyrightSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                switch (position) {
                    case 0:
                        copyright = "all_rights_reserved";
                        break;
                    case 1:
                        copyright = "creative_commons";
                        break;
                    case 2:
                        copyright = "public";
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Must come before fillPoemForm and the registration below, which use the tagsListener created here.
        initTagsInput();

        if (poem != null) {
            fillPoemForm();
        }
        tagsInput.addChipsListener(tagsListener);

    }

    /**
     * Creates tagsListener; initViews passes it to tagsInput.addChipsListener, after fillPoemForm when a poem came
     * with the intent.
     */
    private void initTagsInput() {
        tagsInput = findViewById(R.id.tagsChipsInput);
        tagsMessage = findViewById(R.id.tagsMsg);

        tagsListener = new ChipsInput.ChipsListener(){
            @Override
            public void onChipAdded(ChipItem chipItem, int i) {
               // Both this override and onChipRemoved pass their int argument to updateTagLimit as the count
               // compared with 5.
               updateTagLimit (i);
            }

            @Override
            public void onChipRemoved(ChipItem chipItem, int i) {

                updateTagLimit(i);

            }

            @Override
            public void onTextChanged(CharSequence charSequence) {
                // Acts only when the typed text ends with a space. If fewer than 5 chips are
                // selected, a Tag built from the whole text, trailing space included, is passed to
                // tagsInput.addChip; otherwise a toast shows the tag limit.
                if (!charSequence.toString().isEmpty() && charSequence.length()> 0) {
                    if (charSequence.toString().endsWith(" ")) {
                        if (tagsInput.getSelectedChipList().size() < 5) {
                            tagsInput.addChip(new Tag(charSequence.toString()));
                        } else {
                            Toast.makeText(PoemPublishAndSetting.this,
                                    getString(R.string.maxTagsMsg), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        };


    }

    private void fillPoemForm () {
        if (poem != null) {

            BookSummary2 poem = this.poem;

            if (poem.getGenreNames() != null && poem.getCoverThumb() != null) {
                genreEdit.setText(this.poem.getGenreNames());

                // getCoverThumb holds the genre string here. Splitting ";k3;k7;" gives ["", "k3",
                // "k7"], because trailing empty parts are dropped, so j starts at 1 to skip the
                // empty first part.
                String[] temp = this.poem.getCoverThumb().split(";");
                for (int i = 0; i < genreKeys.size(); i++) {
                    for (int j = 1; j < temp.length; j++) {
                        if (genreKeys.get(i).equals(temp[j])) {
                            genreChecked[i] = true;
                        }
                    }
                }
            }


            // Any age status other than "0" ticks the box, and the checkbox listener then sets
            // ageStatus to "1".
            if (poem.getAgeStatus() != null) {
                if (poem.getAgeStatus().equals("0")) {
                    limitAgeCheckBox.setChecked(false);
                } else {
                    limitAgeCheckBox.setChecked(true);
                }
            }

            if (poem.getCopyright() != null) {
                switch (poem.getCopyright()) {
                    case "all_rights_reserved":
                        copyrightSpinner.setSelection(0);
                        break;
                    case "creative_commons":
                        copyrightSpinner.setSelection(1);
                        break;
                    case "public":
                        copyrightSpinner.setSelection(2);
                        break;
                }

            }

            if (poem.getLang() != null) {
                // The loop has no break, so if several languages share the code, the last match
                // sets the name and code.
                for (int i = 0; i < languages.size(); i++) {
                    if (languages.get(i).getCode().equals(poem.getLang())) {
                        languageEdit.setText(languages.get(i).getName());
                        languageCode = languages.get(i).getCode();
                    }
                }
            }

            if (poem.getTags() != null && poem.getTags().size() > 0) {
                for (int i = 0; i< poem.getTags().size(); i++) {
                    // Each stored tag is cast to ChipItem before it is passed to tagsInput.addChip.
                    tagsInput.addChip((ChipItem) poem.getTags().get(i));
                }
            }

            // Registered only after the stored tags have been passed in.
            tagsInput.addChipsListener(tagsListener);
        }

    }

    /**
     * isShown decides the direction. The back button is hidden while the panel is open, so Cancel,
     * Confirm or the system back key close it.
     */
    private void toggleGenrePanel () {
        if (genreChooser.isShown()) {
            genreChooser.setVisibility(View.GONE);
            titleView.setText(pageTitle);
            backButton.setVisibility(View.VISIBLE);
        } else {
            genreChooser.setVisibility(View.VISIBLE);
            titleView.setText(genreTitle);
            backButton.setVisibility(View.GONE);
        }
    }

    private void toggleLanguagePanel () {
        if (languageChooser.isShown()) {
            languageChooser.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            titleView.setText(pageTitle);
        } else {
            languageChooser.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
            titleView.setText(languageTitle);
        }
    }

    // shows the limit message once five tags are selected
    private void updateTagLimit (int count) {
        // The threshold of 5 is the same limit the text listener enforces before passing a new
        // Tag.
        if (count < 5) {
            tagsInput.setFocusAfterAddChip(true);
            tagsMessage.setVisibility(View.GONE);
        } else {
            tagsInput.setFocusAfterAddChip(false);
            tagsMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Public with a View parameter so the layout can bind it; it hides the keyboard before showing
     * or hiding the language panel.
     */
    public void onClickChangeLanguage(View view) {
        // hide keyboard
        hideKeyboard();
        toggleLanguagePanel();
    }

    /**
     * Handles the back and save buttons by view id. Save rebuilds genresString from genreChecked
     * and then chooses update or create by whether poem is null.
     */
    public void onClickPoemPublishAndSetting (View view) {
        switch (view.getId()) {
            case R.id.poemPublishBtnBack:
                onBackPressed();
                break;
            case R.id.poemPublishBtnSave:

                // Reset first so genres from a previous attempt are not appended twice.
                genresString = ";";

                // genres string stuff
                for (int i = 0; i < genreChecked.length; i++) {
                    if (genreChecked[i]) {
                        genresString = genresString + genreKeys.get(i) + ";";
                    }
                }

                // At least one genre is required: a bare ";" shows an error and sends nothing.
                if (!genresString.equals(";")) {
                    if (poem != null) {

                        submitUpdate();
                    } else {

                        submitNewPoem();
                    }
                } else {
                    showSnackbar(getResources().getString(R.string.createBookErrorNoGenres), R.color.registration_tv_status_error);
                }
        }
    }


    /**
     * Casts each selected chip to Tag and collects its text into a JSON array string, such as
     * ["a","b"]. With no chips the result is "[]".
     */
    private String selectedTagsJson() {
        JSONArray tagArray = new JSONArray();
        for (int i = 0; i < tagsInput.getSelectedChipList().size(); i++) {
            tagArray.put(((Tag) tagsInput.getSelectedChipList().get(i)).getTag());
        }
        return tagArray.toString();
    }

    /**
     * Opens PoemView for the saved poem's id and owner and finishes this screen, so back does not
     * return to the form. Nothing happens if poem is null.
     */
    private void openPoemView () {
        if (poem != null) {
            startActivity(new Intent(PoemPublishAndSetting.this,
                    PoemView.class)
                    .putExtra("poemId", poem.getId())
                    .putExtra("poemUserId", poem.getUserId())
            );
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps a request that finishes after the screen is gone from running
        // onPostExecute against the destroyed views.
        if (updateTask != null) { updateTask.cancel(false); }
        if (createTask != null) { createTask.cancel(false); }
        if (updateTask != null) { updateTask.cancel(false); }
    }



    /**
     * Anchored to the window's content view, with a fixed background and the caller's text color
     * resource, for example the error color used for validation.
     */
    public void showSnackbar(String message, int colorId) {
        Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content),
                message, Snackbar.LENGTH_SHORT);

        TextView tvSnack = snackbar.getView().findViewById(R.id.snackbar_text);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.password_recovery_snack_bar_background));

        tvSnack.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        tvSnack.setTextColor(getResources().getColor(colorId)) ;

        snackbar.show();
    }

    // base 64
    public String encodeBitmapBase64(Bitmap image) {
        // A null bitmap, such as a failed load, becomes an empty string, so the cover part is
        // still added but carries no data.
        if (image == null) {
            return "";
        }
        Bitmap immagex=image;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The JPEG quality here is fixed at 50. Base64.DEFAULT wraps the output with line breaks.
        immagex.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        byte[] b = baos.toByteArray();
        String imageEncoded= Base64.encodeToString(b,Base64.DEFAULT);
        return imageEncoded;
    }

    /**
     * Needs a focused view with a window token to find the window; if none is focused the keyboard
     * is left as it is.
     */
    public void hideKeyboard() {
        View view = this.getCurrentFocus();
        // Check if no view has focus:
        if (view != null && view.getWindowToken() != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }


    @Override
    public void onBackPressed() {
        // An open genre or language panel is closed first. Only when both are closed does the
        // screen go back to WritePoem, passing poem when editing, and then finish.
        if (genreChooser.isShown()) {
            cancelGenreButton.performClick();
        } else if (languageChooser.isShown()) {
            toggleLanguagePanel();
        } else {
            if (poem == null) {
                startActivity(new Intent(PoemPublishAndSetting.this, WritePoem.class));
                finish();
            } else {
                startActivity(new Intent(PoemPublishAndSetting.this,
                        WritePoem.class).putExtra("poem", poem));
                finish();
            }
        }
    }

    // genre panel class

    private class GenreAdapter extends RecyclerView.Adapter<GenreAdapter.GenreViewHolder> {

        @NonNull
        @Override
        public GenreViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each row is a checkbox inflated from create_book_genre_list, without attaching it to
            // the parent yet.
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View genreRow = inflater.inflate(R.layout.create_book_genre_list, parent, false);


            return new GenreViewHolder(genreRow);
        }

        @Override
        public void onBindViewHolder(@NonNull GenreViewHolder holder, final int position) {

            // The listener is replaced before setChecked runs. Otherwise a recycled row's old
            // listener would fire on setChecked and write this row's state into the previous
            // position.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    genreChecked[position] = isChecked;
                }
            });

            holder.checkBox.setText(genreNames[position]);
            holder.checkBox.setChecked(genreChecked[position]);
        }

        @Override
        public int getItemCount() {
            // Returns 0 until initViews fills genreNames, since the adapter is attached before the
            // arrays exist.
            if (genreNames == null) { return 0;}
            return genreNames.length;
        }

        public class GenreViewHolder extends RecyclerView.ViewHolder {
            /**
             * The only view a row needs; onBindViewHolder sets its label, state and listener.
             */
            AppCompatCheckBox checkBox;

            public GenreViewHolder(View view) {
                super(view);
                checkBox = view.findViewById(R.id.checkBox);

            }


        }
    }


    // sends the push notification about a newly published poem
    private class PushNotifyTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Reads the poem field when the task runs rather than when it was created, and sends
            // nothing if there is no poem id.
            if (poem != null && poem.getId() != null) {

                // The sender's id, username and avatar URL come from the settings preferences,
                // with empty strings when they are missing.
                RequestBody formBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("type_notification", "poem_new")
                        .addFormDataPart("to_user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                        .addFormDataPart("book_id", poem.getId())
                        .addFormDataPart("username", getSharedPreferences("settings", MODE_PRIVATE).getString("login_username", ""))
                        .addFormDataPart("book_title", poem.getTitle())
                        .addFormDataPart("url_user_avatar", getSharedPreferences("settings", MODE_PRIVATE).getString("login_avatar_url", ""))
                        .build();

                // The later post() call replaces the empty body given to method(), so the form
                // built above is what gets sent.
                Request request = new Request.Builder()
                        .url("https://www.poetry-site.example/api/send_push_notification2.php")
                        .method("POST", RequestBody.create(null, new byte[0] ) )
                        .post(formBody)
                        .build();

                try {
                    // Only the body is closed; any IO error is printed and the task ends without
                    // notifying the UI.
                    Response response = HttpClientHolder.getClient().newCall(request).execute();
                    if (response.body() != null) {
                        response.body().close();

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }


    private class UpdatePoemTask extends AsyncTask<Void, Void, String> {
        String responseData = "";

        @Override
        protected String doInBackground(Void... params) {

            String bstn = "poem_id";
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(bstn, poem.getId())
                    .addFormDataPart("copyright", copyright)
                    .addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", "") + "")
                    .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""))
                    .addFormDataPart("tags", selectedTagsJson())
                    ;
            // When publishing, status is set to publish. to_notification is added only when the
            // poem's updatedAt is the literal string "null"; the parse below fills updatedAt from
            // the server's date_publish.
            if (!settingMode) {
                // если это не настройки, а публикация, надо и статус паблишить
                builder.addFormDataPart("status", "publish");

                if (poem != null && poem.getUpdatedAt() != null && poem.getUpdatedAt().equals("null")){
                    builder.addFormDataPart("to_notification", "1");
                }
            }

            // Title and text are sent only when they are not blank.
            if (poem.getTitle() != null && !poem.getTitle().trim().isEmpty()) {
                builder.addFormDataPart("title", poem.getTitle());
            }
            if (poem.getText() != null && !poem.getText().trim().isEmpty()) {
                builder.addFormDataPart("text", poem.getText());
            }

            // if this group changed
            if (!poem.getLang().equals(languageCode)) {
                // The value is compared with the poem as it was loaded, so an unchanged language
                // is left out of the request.
                builder.addFormDataPart("lang", languageCode) ;
            }

            if (!poem.getAgeStatus().equals(ageStatus)) {
                builder.addFormDataPart("age_status", ageStatus) ;
            }

            // getCoverThumb holds the genre string, so genres are sent only if the newly built
            // ";k;…;" string differs from the stored one.
            if (!poem.getCoverThumb().equals(genresString)) {
                builder.addFormDataPart("genres", genresString) ;
            }


            // The cover is added only if the flag is set and a saved cover URI exists. It is
            // scaled, redrawn and base64-encoded on this background thread.
            if (isSetCover) {
                String RPath = getSharedPreferences("settings_poem", MODE_PRIVATE).getString("save_poem_url", "");
                if (!RPath.isEmpty()) {
                    builder.addFormDataPart("is_set_cover", "1");
                    Uri coverUri = Uri.parse(RPath);
                    Bitmap currentBitmap = loadScaledBitmap(coverUri);
                    String base64CoverData = encodeBitmapBase64(currentBitmap);
                    builder.addFormDataPart("cover", base64CoverData);
                }
            }



            RequestBody body = builder.build();
            Request request = new Request.Builder()
                    .url("https://www.poetry-site.example/api/update_poem.php")
                    .method("POST", RequestBody.create(null, new byte[0] ))
                    .post(body)
                    .build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                // Any status other than 200 returns an empty string, which onPostExecute shows as
                // a connection error.
                if (response.code() == 200) {
                    if (response.body() != null) {
                        responseData = response.body().string();
                        response.body().close();
                    }
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }

            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }

            return responseData;
        }



        @Override
        protected void onPostExecute(final String response) {

            // The spinner is hidden and Save re-enabled before the response is checked, so every
            // outcome lets the user try again.
            progressBar.setVisibility(View.GONE);
            saveButton.setClickable(true);


            // An empty response covers both IO failures and non-200 codes.
            if (response.isEmpty()) {
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                return;
            }


            if (response != null && !response.isEmpty()) {

                Log.e ("update стих", response);

                // "0" clears the session and opens Authorization with NEW_TASK and CLEAR_TASK,
                // which removes this screen and the rest of the back stack.
                if (response.equals("0")) {
                    SessionManager.getInstance(getApplicationContext()).clearSession();
                    startActivity(new Intent(getApplicationContext(), com.bravilia.android.enter.Authorization.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

                } else if (response.equals("01")){
                    // "01" gets the same connection message as a failed request.
                    showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                } else {
                    try {
                        // если это не режим настройки - то посылаем пуш

                        boolean sendPush = false;
                        if (!settingMode && poem != null && poem.getUpdatedAt() != null) {
                            // This check runs before poem is replaced, so it tests the date of the
                            // poem as loaded. The push task starts only after poem has been
                            // replaced.
                            if (poem.getUpdatedAt().equals("null")) {
                                sendPush = true;
                            }
                        }
                        // Only the first object of the JSON array is used. A missing key throws
                        // JSONException, which is printed and leaves the form as it was.
                        JSONArray poemArray = new JSONArray(response);
                        poem = new BookSummary2();
                        poem.setId(poemArray.getJSONObject(0).getString("id"));
                        poem.setUserId(poemArray.getJSONObject(0).getString("user_id"));
                        poem.setViews(poemArray.getJSONObject(0).getString("views"));
                        poem.setTitle(poemArray.getJSONObject(0).getString("title"));
                        poem.setText(poemArray.getJSONObject(0).getString("text"));
                        // Several fields go into differently named properties: status into slug,
                        // genres into coverThumb, updated_at into sortOrder, date_publish into
                        // updatedAt and username into userFirstName.
                        poem.setSlug(poemArray.getJSONObject(0).getString("status"));
                        poem.setCoverUrl(poemArray.getJSONObject(0).getString("cover"));
                        poem.setCoverThumb(poemArray.getJSONObject(0).getString("genres"));
                        poem.setAgeStatus(poemArray.getJSONObject(0).getString("age_status"));
                        poem.setSortOrder(poemArray.getJSONObject(0).getString("updated_at"));
                        poem.setUpdatedAt(poemArray.getJSONObject(0).getString("date_publish"));
                        poem.setUserAvatar(poemArray.getJSONObject(0).getString("avatar"));
                        poem.setUserFirstName(poemArray.getJSONObject(0).getString("username"));
                        poem.setLang(poemArray.getJSONObject(0).getString("lang"));
                        poem.setCopyright(poemArray.getJSONObject(0).getString("copyright"));

                        // display name from first and last name, username as fallback
                        String newLastName = "";
                        // Builds the display name. first "X" and last "Y" give "X Y"; first "X"
                        // with last "null" gives "X " with the space kept; if both are "null" the
                        // result is "", and an empty first name with a "null" last name gives " ",
                        // and in both of those cases username is used.
                        if (!poemArray.getJSONObject(0).getString("first_name").equals("null")) {
                            newLastName = newLastName + poemArray.getJSONObject(0).getString("first_name").trim() + " " ;
                        }
                        if (!poemArray.getJSONObject(0).getString("last_name").equals("null")) {
                            newLastName = newLastName + poemArray.getJSONObject(0).getString("last_name").trim();
                        }

                        if (newLastName.equals(" ") || newLastName.isEmpty()){
                            newLastName = poemArray.getJSONObject(0).getString("username");
                        }
                        poem.setUserLastName(newLastName);

                        String coverExt = poem.getCoverUrl();
                        // A real file name becomes an absolute URL: for user 12 and cover "a.jpg"
                        // it is serverName + "uploads/user_12/covers/a.jpg". The values "null", ""
                        // and " " become "".
                        if (!coverExt.equals("null") && !coverExt.isEmpty() && !coverExt.equals(" ")) {
                            poem.setCoverUrl(serverName + "uploads/user_" + poem.getUserId() + "/covers/" + coverExt);
                        } else {
                            poem.setCoverUrl("");
                        }

                        coverExt = poem.getUserAvatar();
                        if (!coverExt.equals("null") && !coverExt.isEmpty() && !coverExt.equals(" ")) {
                            poem.setUserAvatar(serverName + "uploads/user_" + poem.getUserId() + "/avatar/" + coverExt);
                        } else {
                            poem.setUserAvatar("");
                        }

                        // update genres names
                        int temp = 0;
                        // Rebuilds the readable genre label from the server's genre string,
                        // skipping the empty first part; ";k3;k7;" gives the names for k3 and k7
                        // joined by ", ".
                        String[] tempGenres = poem.getCoverThumb().split(";");
                        for (int i=1; i < tempGenres.length; i++) {
                            temp = GenreResolver2.getGenreResId(tempGenres[i]);
                            if (i == 1) {
                                poem.setGenreNames(getResources().getString(temp));
                            } else {
                                poem.setGenreNames(poem.getGenreNames() + ", " + getResources().getString(temp));
                            }
                        }

                        // Cleared so a later save does not upload the same cover again.
                        isSetCover = false;
                        Toast.makeText(PoemPublishAndSetting.this, R.string.editChapterTextSave, Toast.LENGTH_SHORT).show();

                        // Clearing settings_poem removes save_poem_url along with any other draft
                        // values kept there.
                        getSharedPreferences("settings_poem", MODE_PRIVATE)
                                .edit().clear().apply();

                        // ставим флаг в настройках
                        SharedPreferences.Editor spEditor = getSharedPreferences("settings", MODE_PRIVATE).edit();
                        // This flag is set in the shared settings preferences, where other screens
                        // can check it and reload the user's poems.
                        spEditor.putBoolean("user_poems_need_reload", true);
                        spEditor.apply();



                        // In settings mode the updated poem is returned to the caller as the
                        // result; otherwise PoemView is opened.
                        if (settingMode) {
                            setResult(RESULT_OK, new Intent().putExtra("poem", poem));
                            finish();
                        } else {
                            if (sendPush) {
                                PushNotifyTask pushTask = new PushNotifyTask();
                                pushTask.execute();
                            }
                            openPoemView();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Creates a new poem from requestTitle and requestText and the form state, and handles the
     * reply with the same rules as UpdatePoemTask.
     */
    private class CreatePoemTask extends AsyncTask<Void, Void, String> {
        String responseData = "";

        @Override
        protected String doInBackground(Void... params) {

            // Unlike an update, every field is sent unconditionally, because there is no earlier
            // poem to compare against.
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("title", requestTitle)
                    .addFormDataPart("text", requestText)
                    .addFormDataPart("genres", genresString)
                    .addFormDataPart("lang", languageCode)
                    .addFormDataPart("age_status", ageStatus)
                    .addFormDataPart("copyright", copyright)
                    .addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""))
                    .addFormDataPart("tags", selectedTagsJson());

            if (!settingMode) {
                // если это не настройки, а публикация, надо и статус паблишить
                builder.addFormDataPart("status", "publish");
            }

            // Same cover handling as in UpdatePoemTask: it needs isSetCover and a non-empty
            // save_poem_url.
            if (isSetCover) {
                String RPath = getSharedPreferences("settings_poem", MODE_PRIVATE).getString("save_poem_url", "");
                if (!RPath.isEmpty()) {
                    builder.addFormDataPart("is_set_cover", "1");
                    Uri coverUri = Uri.parse(RPath);
                    Bitmap currentBitmap = loadScaledBitmap(coverUri);
                    String base64CoverData = encodeBitmapBase64(currentBitmap);
                    builder.addFormDataPart("cover", base64CoverData);
                }
            }



            RequestBody body = builder.build();
            Request request = new Request.Builder()
                    .url("https://www.poetry-site.example/api/create_new_poem.php")
                    .method("POST", RequestBody.create(null, new byte[0] ))
                    .post(body)
                    .build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                // A non-200 status or an IO error returns an empty string, which onPostExecute
                // treats as a connection failure.
                if (response.code() == 200) {
                    if (response.body() != null) {
                        responseData = response.body().string();
                        response.body().close();
                    }
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }


            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }

            return responseData;
        }



        @Override
        protected void onPostExecute(final String response) {

            // The UI is restored first, so every outcome lets the user save again.
            progressBar.setVisibility(View.GONE);
            saveButton.setClickable(true);


            if (response.isEmpty()) {
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                return;
            }


            if (response != null && !response.isEmpty()) {

                Log.e ("Ответ стих", response);

                // "0" ends the session and clears the task stack, and "01" shows the connection
                // message, as in UpdatePoemTask.
                if (response.equals("0")) {
                    SessionManager.getInstance(getApplicationContext()).clearSession();
                    startActivity(new Intent(getApplicationContext(), com.bravilia.android.enter.Authorization.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

                } else if (response.equals("01")){
                    showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                } else {
                    try {
                        // Parsed into a new BookSummary2 with the same field mapping as the update
                        // path; after this, poem is non-null, so a later save from this screen
                        // would update the poem.
                        JSONArray poemArray = new JSONArray(response);
                        poem = new BookSummary2();
                        poem.setId(poemArray.getJSONObject(0).getString("id"));
                        poem.setUserId(poemArray.getJSONObject(0).getString("user_id"));
                        poem.setViews(poemArray.getJSONObject(0).getString("views"));
                        poem.setTitle(poemArray.getJSONObject(0).getString("title"));
                        poem.setText(poemArray.getJSONObject(0).getString("text"));
                        poem.setSlug(poemArray.getJSONObject(0).getString("status"));
                        poem.setCoverUrl(poemArray.getJSONObject(0).getString("cover"));
                        poem.setCoverThumb(poemArray.getJSONObject(0).getString("genres"));
                        poem.setAgeStatus(poemArray.getJSONObject(0).getString("age_status"));
                        poem.setSortOrder(poemArray.getJSONObject(0).getString("updated_at"));
                        poem.setUpdatedAt(poemArray.getJSONObject(0).getString("date_publish"));
                        poem.setUserAvatar(poemArray.getJSONObject(0).getString("avatar"));
                        poem.setUserFirstName(poemArray.getJSONObject(0).getString("username"));
                        poem.setLang(poemArray.getJSONObject(0).getString("lang"));
                        poem.setCopyright(poemArray.getJSONObject(0).getString("copyright"));

                        // display name from first and last name, username as fallback
                        String newLastName = "";
                        // Same display name rule: the first and last names joined by a space,
                        // falling back to username when both are "null" or only a space is left.
                        if (!poemArray.getJSONObject(0).getString("first_name").equals("null")) {
                            newLastName = newLastName + poemArray.getJSONObject(0).getString("first_name").trim() + " " ;
                        }

                        if (!poemArray.getJSONObject(0).getString("last_name").equals("null")) {
                            newLastName = newLastName + poemArray.getJSONObject(0).getString("last_name").trim();
                        }

                        if (newLastName.equals(" ") || newLastName.isEmpty()){
                            newLastName = poemArray.getJSONObject(0).getString("username");
                        }

                        poem.setUserLastName(newLastName);

                        String coverExt = poem.getCoverUrl();

                        // A real file name is expanded to serverName +
                        // "uploads/user_<id>/covers/<name>"; "null", "" and " " become an empty
                        // URL.
                        if (!coverExt.equals("null") && !coverExt.isEmpty() && !coverExt.equals(" ")) {
                            poem.setCoverUrl(serverName + "uploads/user_" + poem.getUserId() + "/covers/" + coverExt);
                        } else {
                            poem.setCoverUrl("");
                        }

                        coverExt = poem.getUserAvatar();
                        if (!coverExt.equals("null") && !coverExt.isEmpty() && !coverExt.equals(" ")) {
                            poem.setUserAvatar(serverName + "uploads/user_" + poem.getUserId() + "/avatar/" + coverExt);
                        } else {
                            poem.setUserAvatar("");
                        }

                        // update genres names
                        int temp = 0;
                        // Turns the returned ";k;…;" string into a comma-separated label of
                        // resource names, skipping the empty first part.
                        String[] tempGenres = poem.getCoverThumb().split(";");
                        for (int i=1; i < tempGenres.length; i++) {
                            temp = GenreResolver2.getGenreResId(tempGenres[i]);
                            if (i == 1) {
                                poem.setGenreNames(getResources().getString(temp));
                            } else {
                                poem.setGenreNames(poem.getGenreNames() + ", " + getResources().getString(temp));
                            }
                        }

                        // Reset the cover flag and clear the draft preferences so the same cover
                        // is not uploaded again.
                        isSetCover = false;
                        Toast.makeText(PoemPublishAndSetting.this, R.string.editChapterTextSave, Toast.LENGTH_SHORT).show();

                        getSharedPreferences("settings_poem", MODE_PRIVATE)
                                .edit().clear().apply();

                        // ставим флаг в настройках
                        SharedPreferences.Editor spEditor = getSharedPreferences("settings", MODE_PRIVATE).edit();
                        spEditor.putBoolean("user_poems_need_reload", true);
                        spEditor.apply();

                        // When publishing, the push task starts after poem has been replaced, so
                        // it sends the new poem's id and title; then PoemView opens.
                        if (settingMode) {
                            setResult(RESULT_OK, new Intent().putExtra("poem", poem));
                            finish();
                        } else {

                            PushNotifyTask pushTask = new PushNotifyTask();
                            pushTask.execute();

                            openPoemView();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }



}
