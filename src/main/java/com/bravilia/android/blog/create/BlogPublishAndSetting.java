/*
 * Collects publishing settings for a blog post (title, genres, language, age limit and pin flag)
 * and posts them as a multipart form to the server, either to create a new post or to update an
 * existing one. onCreate calls initViews, which wires the genre and language overlay panels and
 * picks default values. If a "blog" extra arrives, initViews also fills the fields from it and
 * switches the screen into update mode. The save handler checks the title, text and genre choice,
 * then starts CreateBlogTask or UpdateBlogTask, which read activity fields set just before on the
 * UI thread. After a successful create, BlogNotifyTask posts a notification request built from the
 * returned id and title.
 */
package com.bravilia.android.blog.create;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.bravilia.android.R;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.objects.BookDetail;
import com.bravilia.android.objects.ImageAttachment;
import com.bravilia.android.objects.Language;
import com.bravilia.android.profile.all.AllBooksPoemsAndOther;
import com.bravilia.android.support.BookCacheDatabase;
import com.bravilia.android.support.FontManager;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.SessionManager;
import com.bravilia.android.support.SnackbarHelper;
import com.bravilia.android.support.custom.CustomFontCheckBox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.GenreResolver;
import unnamed.TitleValidator;

public class BlogPublishAndSetting extends AppCompatActivity {

    /**
     * Keeps the latest create task so a repeated save cancels it first; cancel(false) does not
     * interrupt a request already running, it only makes AsyncTask call onCancelled instead of
     * onPostExecute.
     */
    CreateBlogTask createTask;
    UpdateBlogTask updateTask;
    GenreAdapter genreAdapter;
    RecyclerView genreList;
    Button confirmGenreButton, cancelGenreButton;
    TextView titleView;
    ImageButton backButton, saveButton;
    EditText titleEdit, genreEdit, languageEdit;
    ProgressBar progressBar;
    LinearLayout languageButtons;
    CustomFontCheckBox ageCheckBox, pinCheckBox;
    RelativeLayout bottomLayout, languageChooser;
    RelativeLayout genreChooser;
    /**
     * The three arrays are sized from the resolver's key count when the activity is constructed;
     * once initViews fills genreKeys, index i in all four refers to the same genre.
     */
    String[] genreNames = new String[GenreResolver.getInstance().getKeys().size()];
    int[] genreIndexes = new int[GenreResolver.getInstance().getKeys().size()];
    boolean[] genreSelected = new boolean[GenreResolver.getInstance().getKeys().size()];
    /**
     * Filled in the genre map's iteration order, which fixes each genre's adapter position and its
     * order in the "genres" form value.
     */
    ArrayList<String> genreKeys = new ArrayList<>();
    String bookId, bookTitle;
    /**
     * Stays true unless initViews receives a non-null "blog" extra; it decides between create and
     * update on save and on back.
     */
    boolean isNewBlog = true;
    String title = "", text, shortText, languageCode, genres;
    /**
     * Sent as the literal strings "0" or "1"; the checkbox listeners set them, including when
     * populateFromBlog calls setChecked.
     */
    String ageStatus = "0";
    String pinStatus = "0";
    String publishLabel;
    String genreTitle, languageTitle;
    /**
     * Stays true when no cached language matches the device language, which switches initViews to
     * the stored "languages_content" preference.
     */
    boolean useDefaultLanguage = true;
    /**
     * Empty means the create request carries no image; on save it is read from the draft
     * preferences for new posts only.
     */
    String imageUrl = "";
    ArrayList<Language> languages;
    BookDetail blog;

    /**
     * Fits the bitmap inside a side-by-side square, keeping the aspect ratio, then redraws it onto
     * an RGB_565 copy. For example, 2000x1000 with side 1280 gives ratio 2.0, width 1280 and
     * height 640. Returns null if memory runs out.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int side) {
        try {
            int outWidth;
            int outHeight;
            int height = bitmap.getHeight();
            int width = bitmap.getWidth();
            // Images already within the limit keep their size, so 800x600 is only copied to
            // RGB_565, not scaled.
            if (height > side || width > side) {
                if (height > width) {
                    float ratio = (float) height / width;
                    outWidth = Math.round(side / ratio);
                    outHeight = side;
                } else {
                    float ratio = (float) width / height;
                    outWidth = side;
                    outHeight = Math.round(side / ratio);
                }
                bitmap = Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, false);
            }
            // RGB_565 stores two bytes per pixel and has no alpha channel, so any transparency in
            // the source is lost in the copy.
            Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(resultBitmap);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            return resultBitmap;
        } catch (OutOfMemoryError error) {
            Log.e("", "-- OOM Error in setting image");
            return null;
        }
    }

    /**
     * Loads the language list from the local cache database and stores it in the languages field,
     * which initViews and populateFromBlog read afterwards. It then adds one styled button per
     * language to the parent, and a shared listener picks the language and closes the chooser.
     */
    private void fillLanguageButtons(LinearLayout parent) {
        BookCacheDatabase bookCacheDatabase = new BookCacheDatabase(getApplicationContext());
        languages = bookCacheDatabase.getLanguages();
        bookCacheDatabase.close();
        int height = getResources().getDimensionPixelSize(R.dimen.height_button_language);
        int padding = getResources().getDimensionPixelSize(R.dimen.left_padding_button_language);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        int color = getResources().getColor(R.color.settings_text);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clicked view's id is its index in languages, which holds only because each
                // button gets setId(i) below.
                languageCode = languages.get(view.getId()).getCode();
                languageEdit.setText(languages.get(view.getId()).getName());
                toggleLanguageChooser();
            }
        };

        for (int i = 0; i < languages.size(); i++) {
            Button button = new Button(getApplicationContext());
            button.setLayoutParams(params);
            button.setId(i);
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            button.setOnClickListener(listener);
            button.setBackgroundResource(R.drawable.genres_list_adapter_click);
            button.setTextColor(color);
            button.setPadding(padding, 0, 0, 0);
            button.setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);
            button.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
            button.setAllCaps(false);
            button.setText(languages.get(i).getName());
            parent.addView(button);
        }
    }

    /**
     * Scales to at most 1280 pixels per side, encodes as JPEG at quality 75 and writes the bytes
     * to a fixed cache file. Returns null for a null bitmap or on an IOException.
     */
    private File saveBitmapToFile(Bitmap bitmap){
        if (bitmap == null) {
            return null;
        }
        bitmap = scaleBitmap(bitmap, 1280);
        // Create and update both use this same cache path, so each call replaces the previous
        // file's contents.
        File file = new File(getCacheDir(), "file");
        try {
            file.createNewFile();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // scaleBitmap returns null on OutOfMemoryError; then nothing is compressed and the
            // file is written with zero bytes.
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
            }
            byte[] byteArray = stream.toByteArray();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(byteArray);
            fileOutputStream.flush();
            fileOutputStream.close();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows progress and hides save until onPostExecute restores them, so the button cannot be
     * pressed again mid-request.
     */
    private void startCreateBlog() {
        progressBar.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.GONE);
        if (createTask != null) {
            createTask.cancel(false);
        }
        createTask = new CreateBlogTask();
        createTask.execute();
    }

    /**
     * Builds the create form from fields the save handler set, adds the image when one is
     * available, and posts it. Returns the body on HTTP 200, otherwise an empty string.
     */
    private class CreateBlogTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("title", title)
                    .addFormDataPart("text", text)
                    .addFormDataPart("genres", genres)
                    .addFormDataPart("lang", languageCode)
                    .addFormDataPart("age_status", ageStatus)
                    .addFormDataPart("pin_at", pinStatus)
                    .addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""));
            if (!imageUrl.isEmpty()) {
                File preparedFile = null;
                try {
                    // Picasso's synchronous get() blocks while loading and must not run on the
                    // main thread; doInBackground satisfies that.
                    Bitmap bitmap = Picasso.get().load(Uri.parse(imageUrl)).get();
                    preparedFile = saveBitmapToFile(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // If loading or writing the image failed, the post still goes out, only without
                // the attachment fields.
                if (preparedFile != null) {
                    builder.addFormDataPart("is_attach_image", "1");
                    builder.addFormDataPart("attach_image", "file.jpeg", RequestBody.create(MediaType.parse("multipart/form-data"), preparedFile));
                }
            }
            // The later post() call replaces the method and empty body set by method(), so the
            // multipart form is what gets sent.
            Request request = new Request.Builder()
                    .url("https://www.writers-hub.example/api/create_new_blog.php")
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(builder.build())
                    .build();
            // An empty string is the single failure signal: a non-200 status, a missing body and
            // an IOException all leave it empty.
            String responseInString = "";
            Response response;
            try {
                response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() == 200) {
                    if (response.body() != null) {
                        // string() consumes the body, so it is read once and the body is then
                        // closed.
                        responseInString = response.body().string();
                        response.body().close();
                    }
                } else {
                    Log.e("resp", " \n" + "code " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return responseInString;
        }

        @Override
        protected void onPostExecute(String response) {

            Log.e("Ответ blog", response);

            progressBar.setVisibility(View.GONE);
            saveButton.setVisibility(View.VISIBLE);

            if(response.isEmpty()){//если сервер не ответил или ошибка
                SnackbarHelper.getInstance().showSnackbar(getWindow().getDecorView(), R.string.registrationCheckConnect);
            } else if (response.equals("0")) {
                // get() on a reference created on the same line simply returns the application
                // context.
                SessionManager.getInstance(getApplicationContext()).clearSession();
                startActivity(new Intent(getApplicationContext(), Authorization.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } else if (response.equals("01")) {
                SnackbarHelper.getInstance().showSnackbar(getWindow().getDecorView(), R.string.registrationCheckConnect);
            } else {

                try {
                    JSONArray jsonArray = new JSONArray(response);
                    bookId = jsonArray.getJSONObject(0).getString("id");
                    bookTitle = jsonArray.getJSONObject(0).getString("title");
                    // The notification starts only when both fields were parsed; a JSONException
                    // skips it, but the draft is still cleared and navigation still happens.
                    new BlogNotifyTask().execute();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The draft's text and image are removed, and the user's blog list reloads.
                getSharedPreferences("blog_file_settings", Context.MODE_PRIVATE).edit().remove("blog_text").remove("blog_image").apply();
                getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("user_blogs_need_reload", true).apply();
                startActivity(
                        new Intent(getApplicationContext(), AllBooksPoemsAndOther.class)
                        .putExtra("userId", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                        .putExtra("userName", getSharedPreferences("settings", MODE_PRIVATE).getString("login_username", ""))
                        .putExtra("startTab", 0)
                );
                // Finishing removes this screen so back from the profile list does not return to
                // the publish settings.
                finish();
            }
        }
    }

    /**
     * Hides the soft keyboard using the focused view's window token and does nothing when no view
     * has focus.
     */
    private void hideKeyboard() {
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Order matters here: genreKeys must be filled before the name loop reads it, and
     * fillLanguageButtons must fill languages before the device-language match. The checkbox
     * listeners must also be attached before populateFromBlog calls setChecked, so that ageStatus
     * and pinStatus follow the loaded values.
     */
    private void initViews() {
        titleView = findViewById(R.id.blogPublishAndSettingTitle);
        backButton = findViewById(R.id.blogPublishAndSettingBtnBack);
        titleEdit = findViewById(R.id.blogPublishAndSettingEtTitleBook);
        progressBar = findViewById(R.id.blogPublishAndSettingPb);
        saveButton = findViewById(R.id.blogPublishAndSettingBtnSave);
        publishLabel = getResources().getString(R.string.editBlockMenuPublish);
        genreTitle = getResources().getString(R.string.blogPublishAndSettingTvGenre);
        genreChooser = findViewById(R.id.blogPublishAndSettingRlGenreChoicer);
        confirmGenreButton = findViewById(R.id.blogPublishAndSettingBtnConfirmGenre);
        cancelGenreButton = findViewById(R.id.blogPublishAndSettingBtnCancelGenre);
        genreList = findViewById(R.id.blogPublishAndSettingRvGenreList);
        genreList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        genreAdapter = new GenreAdapter();
        genreList.setAdapter(genreAdapter);
        bottomLayout = findViewById(R.id.blogPublishAndSettingBottom);
        bottomLayout.bringToFront();
        genreEdit = findViewById(R.id.blogPublishAndSettingEtGenre);

        // Appends without clearing, so it relies on initViews running once, from onCreate.
        for (Map.Entry<String, Integer> entry : GenreResolver.getInstance().getGenreMap().entrySet()) {
            genreKeys.add(entry.getKey());
        }

        //заполнение списка жанров и их выбранности
        for (int i = 0; i < GenreResolver.getInstance().getKeys().size(); i++) {
            // Indexes genreKeys up to the resolver's key count, so the genre map must have exactly
            // as many entries as getKeys.
            genreNames[i] = getResources().getString(GenreResolver.getInstance().getResourceId(genreKeys.get(i)));
            genreSelected[i] = false;
        }
        //выбрать жанр книги
        for (int i = 0; i < genreKeys.size(); i++) {
            // Key "1" is preselected and shown as the default genre for a new post.
            if (genreKeys.get(i).equals("1")) {
                genreSelected[i]= true;
                genreEdit.setText(genreNames[i]);
            }
        }
        genreEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                toggleGenreChooser();
            }
        });

        // Gaining focus opens the chooser as well, so reaching the field by keyboard navigation
        // behaves like a tap and never opens the keyboard.
        genreEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hideKeyboard();
                    toggleGenreChooser();
                }
            }
        });
        cancelGenreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the selected flags to the genres shown in the field.
                List<String> shown = Arrays.asList(genreEdit.getText().toString().split(", "));
                for (int i = 0; i < genreNames.length; i++) {
                    genreSelected[i] = shown.contains(genreNames[i]);
                }
                genreAdapter.notifyDataSetChanged();
                toggleGenreChooser();
            }
        });
        confirmGenreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rebuilds the field text from the selected flags in index order; the first name
                // goes in alone after trim, later ones are joined with ", ". Three or fewer
                // selections close the panel, while four or more clear the text and leave the
                // panel open with an error snackbar.
                genreEdit.setText("");
                int count = 0;
                for (int i = 0; i < genreNames.length; i++) {
                    if (genreSelected[i]) {
                        count++;
                        if (count == 1) {
                            genreEdit.setText((genreEdit.getText() + " " + genreNames[i]).trim());
                        } else {
                            genreEdit.setText((genreEdit.getText() + ", " + genreNames[i]).trim());
                        }
                    }
                }
                if (count <= 3) {
                    toggleGenreChooser();
                } else {
                    genreEdit.setText("");
                    SnackbarHelper.getInstance().showSnackbar(view, R.string.createBookErrorThree);
                }
            }
        });

        languageTitle = getResources().getString(R.string.createBookLanguageTitle);
        languageChooser = findViewById(R.id.blogPublishAndSettingRlLanguageChoicer);
        languageEdit = findViewById(R.id.blogPublishAndSettingEtLanguage);
        languageButtons = findViewById(R.id.blogPublishAndSettingLlLanguageButtons);
        fillLanguageButtons(languageButtons);
        // The device's language code is compared with each cached language's ISO code; the first
        // match wins.
        String currentDevice = Locale.getDefault().getLanguage();

        for (int j = 0; j < languages.size(); j++) {
            if (languages.get(j).getIsoCode().equals(currentDevice)) {
                languageEdit.setText(languages.get(j).getName());
                languageCode = languages.get(j).getCode();
                useDefaultLanguage = false;
                break;
            }
        }
        if (useDefaultLanguage) {
            // The preference holds semicolon-separated codes and defaults to "1"; only the first
            // is matched, so "3;5" looks for code "3". If nothing matches, languageCode keeps the
            // whole stored string.
            languageCode = getSharedPreferences("settings", MODE_PRIVATE).getString("languages_content", "1");
            String[] langCodes = languageCode.split(";");
            for (int i = 0; i < languages.size(); i++) {
                if (languages.get(i).getCode().equals(langCodes[0])) {
                    languageEdit.setText(languages.get(i).getName());
                    languageCode = langCodes[0];
                    break;
                }
            }
        }
        languageEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                toggleLanguageChooser();
            }
        });
        languageEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hideKeyboard();
                    toggleLanguageChooser();
                }
            }
        });
        // The age and pin listeners turn each checkbox state into the "1" or "0" string sent in
        // both requests.
        ageCheckBox = findViewById(R.id.blogPublishAndSettingCbLimitAge);
        ageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    ageStatus = "1";
                } else {
                    ageStatus = "0";
                }
            }
        });
        pinCheckBox = findViewById(R.id.blogPublishAndSettingCbPin);
        pinCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    pinStatus = "1";
                } else {
                    pinStatus = "0";
                }
            }
        });
        // A serialized BookDetail under "blog" puts the screen into update mode; without it the
        // screen creates a new post.
        if (getIntent().getExtras() != null) {
            blog = (BookDetail) getIntent().getSerializableExtra("blog");
            if (blog != null) {
                populateFromBlog();
                isNewBlog = false;
            }
        }
    }

    /**
     * Copies an existing post's title, genres, age flag, pin flag and language into the controls.
     * It first clears every genre flag, including the default set by initViews.
     */
    private void populateFromBlog() {
        if (blog != null) {
            for (int i = 0; i < genreSelected.length; i++) {
                genreSelected[i] = false;
            }
            titleEdit.setText(blog.getTitle());

            if (blog.getGenreNames() != null && blog.getGenresRaw() != null) {
                genreEdit.setText(blog.getGenreNames());
                // The raw value has the same form as the one built on save: ";1;4;" splits to "",
                // "1", "4" (split drops trailing empties), which is why j starts at 1.
                String[] genresRaw = blog.getGenresRaw().split(";");

                for (int i = 0; i < genreKeys.size(); i++) {
                    for (int j = 1; j < genresRaw.length; j++) {
                        if (genreKeys.get(i).equals(genresRaw[j])) {
                            genreSelected[i] = true;
                        }
                    }
                }
            }
            if (blog.getAgeStatus() !=  null) {
                if (blog.getAgeStatus().equals("0")) {
                    ageCheckBox.setChecked(false);
                } else {
                    ageCheckBox.setChecked(true);
                }
            }
            // The pin box is checked when the cover is neither null nor the text "null"; it is
            // never unchecked here.
            if (blog.getCover() != null && !blog.getCover().equals("null")) {
                pinCheckBox.setChecked(true);
            }
            // There is no break, so if several cached languages share the code, the last one is
            // shown.
            if (blog.getLang() != null) {
                for (int i = 0; i < languages.size(); i++) {
                    if (languages.get(i).getCode().equals(blog.getLang())) {
                        languageEdit.setText(languages.get(i).getName());
                        languageCode = languages.get(i).getCode();
                    }
                }
            }
        }
    }

    /**
     * isShown also needs every ancestor to be visible. While the panel is open the header shows
     * the genre title and back and save are hidden; closing it restores the publish label and both
     * buttons.
     */
    private void toggleGenreChooser() {
        if (genreChooser.isShown()) {
            genreChooser.setVisibility(View.GONE);
            titleView.setText(publishLabel);
            backButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
        } else {
            genreChooser.setVisibility(View.VISIBLE);
            titleView.setText(genreTitle);
            backButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
        }
    }

    /**
     * Does for the language panel what toggleGenreChooser does for genres; it is opened from the
     * language field and closed by a language button.
     */
    private void toggleLanguageChooser() {
        if (languageChooser.isShown()) {
            languageChooser.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            titleView.setText(publishLabel);
        } else {
            languageChooser.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            titleView.setText(languageTitle);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blog_publish_and_setting);
        initViews();
    }

    /**
     * An open panel is closed first. Otherwise the screen returns to CreateBlog, passing the blog
     * back in update mode so the editor reopens the same post.
     */
    @Override
    public void onBackPressed() {
        if (genreChooser.isShown()) {
            cancelGenreButton.performClick();
        } else if (languageChooser.isShown()) {
            toggleLanguageChooser();
        } else if (isNewBlog) {
            startActivity(new Intent(getApplicationContext(), CreateBlog.class));
            finish();
        } else {
            startActivity(new Intent(getApplicationContext(), CreateBlog.class).putExtra("blog", blog));
            finish();
        }
    }

    /**
     * Dispatches by view id. Save reads and validates the title, loads the text (the draft from
     * preferences for a new post, the blog's own text when updating), and rejects empty text. It
     * then builds the genres string, rejects an empty selection, and starts the matching network
     * task.
     */
    public void onClickBlogPublishAndSetting(View view) {
        switch (view.getId()) {
            case R.id.blogPublishAndSettingBtnBack:
                onBackPressed();
                break;

            case R.id.blogPublishAndSettingBtnSave:
                title = titleEdit.getText().toString();

                // Validate title
                TitleValidator titleValidator = new TitleValidator();
                if(!titleValidator.isValid(title)){
                    Toast.makeText(this, getString(R.string.writePoemErrorTitleValidation), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (isNewBlog) {
                    // New posts take the text and image URL from the "blog_file_settings" draft;
                    // both default to an empty string.
                    text = getSharedPreferences("blog_file_settings", MODE_PRIVATE).getString("blog_text", "");
                    imageUrl = getSharedPreferences("blog_file_settings", MODE_PRIVATE).getString("blog_image", "");
                } else {
                    text = blog.getText();
                }

                if (text.isEmpty()) {
                    SnackbarHelper.getInstance().showSnackbar(view, R.string.createBlogEmpty);
                } else {
                    // Genre keys are wrapped in semicolons: selecting "1" and "7" gives ";1;7;",
                    // so a bare ";" means nothing was selected.
                    genres = ";";
                    for (int i = 0; i < genreSelected.length; i++) {
                        if (genreSelected[i]) {
                            genres = genres + genreKeys.get(i) + ";";
                        }
                    }

                    if (!genres.equals(";")) {
                        if (isNewBlog) {
                            // Keeps the first 70 characters and adds "...", so a 100-character
                            // text becomes 73 characters; BlogNotifyTask sends this as book_title.
                            if (text.length() > 70) {
                                shortText = text.substring(0, 70) + "...";
                            } else {
                                shortText = text;
                            }
                            startCreateBlog();
                        } else {
                            toggleUpdateTask();
                        }

                    } else {
                        SnackbarHelper.getInstance().showSnackbar(view, R.string.createBookErrorNoGenres);
                    }
                }
                break;
        }
    }

    /**
     * Shows one checkbox per genre and reads and writes genreSelected directly, so ticks survive
     * scrolling and the confirm and save handlers see them.
     */
    private class GenreAdapter extends RecyclerView.Adapter<GenreAdapter.GenreViewHolder> {

        @NonNull
        @Override
        public GenreViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.create_book_genre_list, parent, false);
            return new GenreViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull GenreViewHolder holder, int position) {
            // The new listener is attached before setChecked, so on a recycled row setChecked
            // writes this position's own value back; reversing the order would let the old
            // listener overwrite another position's flag.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    genreSelected[position] = b;
                }
            });
            holder.checkBox.setText(genreNames[position]);
            holder.checkBox.setChecked(genreSelected[position]);
        }

        @Override
        public int getItemCount() {
            // genreNames is set at construction, so this always returns the genre count.
            return genreNames == null ? 0 : genreNames.length;
        }

        public class GenreViewHolder extends RecyclerView.ViewHolder {
            AppCompatCheckBox checkBox;

            public GenreViewHolder(@NonNull View itemView) {
                super(itemView);
                checkBox = itemView.findViewById(R.id.checkBox);
            }
        }
    }

    /**
     * Sends one notification request after a successful create; the reply is ignored and only its
     * body is closed. It does nothing unless both bookId and bookTitle were parsed.
     */
    private class BlogNotifyTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            if (bookId != null && bookTitle != null) {

                RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("type_notification", "blog_new")
                        .addFormDataPart("to_user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                        .addFormDataPart("book_id", bookId)
                        .addFormDataPart("username", getSharedPreferences("settings", MODE_PRIVATE).getString("login_username", ""))
                        .addFormDataPart("book_title", shortText)
                        .addFormDataPart("url_user_avatar", getSharedPreferences("settings", MODE_PRIVATE).getString("login_avatar_url", ""))
                        .build();
                // Built the same way as the create request; the post() call supplies the real
                // method and form body.
                Request request = new Request.Builder()
                        .url("https://www.writers-hub.example/api/send_push_notification2.php")
                        .method("POST", RequestBody.create(null, new byte[]{}))
                        .post(requestBody)
                        .build();
                try {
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

    /**
     * Works like startCreateBlog for updates: it shows progress, hides save, cancels any earlier
     * update task and starts a new one.
     */
    private void toggleUpdateTask() {
        progressBar.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.GONE);

        if (updateTask != null) {
            updateTask.cancel(false);
        }
        updateTask = new UpdateBlogTask();
        updateTask.execute();
    }

    /**
     * Sends the same fields as a create plus blog_id and not_notification "0". Only a pinned post
     * with a non-null attachment list touches images, and it uses the same empty-string failure
     * signal as CreateBlogTask.
     */
    private class UpdateBlogTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("blog_id", blog.getId())
                    .addFormDataPart("title", title)
                    .addFormDataPart("text", text)
                    .addFormDataPart("genres", genres)
                    .addFormDataPart("lang", languageCode)
                    .addFormDataPart("age_status", ageStatus)
                    .addFormDataPart("pin_at", pinStatus)
                    .addFormDataPart("not_notification", "0")
                    .addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""));
            // An empty attachment list sends delete_all_attaches. Otherwise the first attachment,
            // which must be an ImageAttachment, is loaded from its caption as a URI and uploaded.
            if (blog.isPinned() && blog.getAttachments() != null) {
                if (blog.getAttachments().size() == 0) {
                    builder.addFormDataPart("delete_all_attaches", "1");
                    Log.e("delete_all_attaches", "1");
                } else {
                    File file = null;
                    try {
                        Bitmap bitmap = Picasso.get().load(Uri.parse(((ImageAttachment) blog.getAttachments().get(0)).getCaption())).get();
                        file = saveBitmapToFile(bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // If the image could not be loaded or written, the update still goes out with
                    // no attachment fields.
                    if (file != null) {
                        builder.addFormDataPart("is_attach_image_one", "1");
                        builder.addFormDataPart("attach_image", "file.jpeg", RequestBody.create(MediaType.parse("multipart/form-data"), file));
                    }
                }
            }
            Request request = new Request.Builder()
                    .url("https://www.writers-hub.example/api/update_blog.php")
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(builder.build())
                    .build();
            String responseInString = "";
            Response response;
            try {
                response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() == 200) {
                    if (response.body() != null) {
                        responseInString = response.body().string();
                        response.body().close();
                    }
                } else {
                    Log.e("resp", " \n" + "code " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return responseInString;
        }

        /**
         * An empty reply shows the connection snackbar and "0" sends the user to Authorization.
         * Every other reply, including "01", opens the profile list and finishes this screen.
         */
        @Override
        protected void onPostExecute(String response) {
            progressBar.setVisibility(View.GONE);
            saveButton.setVisibility(View.VISIBLE);

            if(response.isEmpty()){//если сервер не ответил или ошибка
                SnackbarHelper.getInstance().showSnackbar(getWindow().getDecorView(), R.string.registrationCheckConnect);
            } else {
                Log.e("update blog", response);
                if(response.equals("0")){
                    SessionManager.getInstance(getApplicationContext()).clearSession();
                    startActivity(new Intent(getApplicationContext(), Authorization.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                } else {
                    Log.e("Ответ blog update", response);
                    getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("user_blogs_need_reload", true).apply();
                    startActivity(
                            new Intent(getApplicationContext(), AllBooksPoemsAndOther.class)
                                    .putExtra("userId", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                                    .putExtra("userName", getSharedPreferences("settings", MODE_PRIVATE).getString("login_username", ""))
                                    .putExtra("startTab", 0)
                    );
                    finish();
                }
            }
        }
    }
}
