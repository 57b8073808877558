/*
 * Lets the user pick which content languages to see from the list held in the local
 * BookCacheDatabase, and stores the pick as ids joined by ";" under "languages_content" in the
 * "settings" preferences. The checkbox rows write straight into the shared languages list, which
 * the confirm button then reads to build the stored string. Signed-in users also get the string
 * posted to the server in a background task, whose reply leads to a success toast, a return to the
 * login screen or a connection error. When opened with from=home, back and cancel are hidden,
 * earlier picks are not shown, and a confirmed pick leads to HomePage.
 */
package com.bravilia.android.profile.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.home.HomePage;
import com.bravilia.android.objects.Language;
import com.bravilia.android.support.BookCacheDatabase;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.SessionCleaner;
import com.bravilia.android.support.SnackbarHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LanguageContent extends AppCompatActivity {

    ProgressBar progressBar;
    RecyclerView genreList;
    /**
     * Filled by loadLanguages and read by both the adapter and the confirm handler; each
     * Language's selected flag is the only record of what the user ticked until confirm.
     */
    ArrayList<Language> languages = new ArrayList<>();
    /**
     * Semicolon-joined ids such as "3;7"; read from preferences in initViews, rebuilt on confirm,
     * then read by SaveLanguagesTask off the main thread.
     */
    String selectedLanguages;
    SaveLanguagesTask saveTask;
    boolean fromHome = false;

    private void loadLanguages() {
        // The database is closed as soon as the list is read, so it is not held open for the
        // activity's lifetime.
        BookCacheDatabase db = new BookCacheDatabase(getApplicationContext());
        languages = db.getLanguages();
        db.close();
    }

    private void initViews() {
        if(getIntent().getExtras()!=null && "home".equals(getIntent().getStringExtra("from"))) {
            findViewById(R.id.languageContentBtnBack).setVisibility(View.GONE);
            findViewById(R.id.languageContentBtnCancelGenre).setVisibility(View.GONE);
            fromHome = true;
        }
        genreList = findViewById(R.id.languageContentRvGenreList);
        progressBar = findViewById(R.id.languageContentPb);

        findViewById(R.id.languageContentBottom).bringToFront();

        genreList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        // The adapter keeps no list of its own and reads the outer languages field at bind time,
        // so the list loaded just below is the one it shows.
        genreList.setAdapter(new GenreAdapter());

        loadLanguages();

        SharedPreferences settings = getSharedPreferences(
                "settings", MODE_PRIVATE);

        selectedLanguages = settings.getString("languages_content", "");

        // With "3;7" stored this gives "3" and "7"; the isEmpty check below keeps the single empty
        // element from an empty string from being matched.
        String[] arrayLanguages = selectedLanguages.split(";");

        // Ids are compared as strings, so a stored "3" ticks only the language whose getId() is
        // exactly "3"; coming from home, or with nothing stored, every row starts unticked.
        for(int i=0; i<languages.size(); i++) {
            if(!selectedLanguages.isEmpty() && !fromHome) {
                for (String selectedLangId : arrayLanguages) {
                    if(languages.get(i).getId().equals(selectedLangId)) {
                        languages.get(i).setSelected(true);
                    }
                }
            } else {
                languages.get(i).setSelected(false);
            }
        }
    }

    public void onClickLanguageContent(View view) {
        switch (view.getId()) {
            case R.id.languageContentBtnBack: {
                onBackPressed();
                break;
            }
            case R.id.languageContentBtnCancelGenre: {
                onBackPressed();
                break;
            }
            case R.id.languageContentBtnConfirmGenre: {
                Log.e("Start Confirm", "1");
                selectedLanguages = "";
                // The string is rebuilt from the flags: ticking 3 and 7 yields "3;7;", trimmed
                // below to "3;7"; with nothing ticked it stays empty and only the snackbar
                // appears, nothing is saved.
                for(int i=0; i < languages.size(); i++) {
                    if (languages.get(i).isSelected())
                        selectedLanguages += languages.get(i).getId() + ";";
                }
                if (selectedLanguages.endsWith(";")) {
                    selectedLanguages = selectedLanguages.substring(0, selectedLanguages.length() - 1);
                }
                if(selectedLanguages.isEmpty()) {
                    SnackbarHelper.getInstance().showSnackbar(view, R.string.emptyLanguageContent);
                } else {

                    SharedPreferences settings = getSharedPreferences(
                            "settings", MODE_PRIVATE);
                    SharedPreferences.Editor editor;
                    editor = settings.edit();

                    editor.putString("languages_content", selectedLanguages);

                    // From home the write uses commit(), which is synchronous, and HomePage is
                    // started only when it reports success; otherwise apply() writes in the
                    // background.
                    if(fromHome) {
                        if(editor.commit()) {
                            startActivity( new Intent(getApplicationContext(), HomePage.class));
                            finish();
                        }
                    } else {
                        editor.apply();
                    }

                    // The server hears of the change only when is_login is set; a running save is
                    // cancelled first so that only the newest task's onPostExecute runs.
                    if(settings.getBoolean("is_login", false)) {
                        if (saveTask!=null) {
                            saveTask.cancel(false);
                        }
                        progressBar.setVisibility(View.VISIBLE);
                        saveTask = new SaveLanguagesTask();
                        saveTask.execute();
                    } else {
                        finish();
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_language_content);
        ImageLoaderSetup.initImageLoader(getApplicationContext());
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(false) lets a request already in flight finish, but AsyncTask then skips
        // onPostExecute, so a destroyed activity's views are not touched.
        if (saveTask!=null) {
            saveTask.cancel(false);
        }
    }

    private class SaveLanguagesTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {

            String response = "";
            // Besides the joined ids the form carries the stored id and id2, each an empty string
            // when absent.
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("languages", selectedLanguages);
            builder.addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""));
            Request request = new Request.Builder()
                    .url("https://www.books-site.example/api/set_user_languages.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(builder.build())
                    .build();
            try {
                Response resp = HttpClientHolder.getClient().newCall(request).execute();
                // Three outcomes reach onPostExecute: null for a non-200 status or an IOException,
                // an empty string for a 200 with no body, otherwise the body text.
                if (resp.code() != 200) {
                    Log.e("resp", " \ncode " + resp.code());
                    response = null;
                    if (resp.body() != null) {
                        resp.body().close();
                    }
                } else {
                    if(resp.body() != null) {
                        response = resp.body().string();
                        resp.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                response = null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            // A null result shows the connection toast, an empty one does nothing, "0" clears the
            // session through SessionCleaner and opens Authorization with the task cleared so Back
            // cannot return here, and any other reply counts as success.
            if(result == null) {
                Toast.makeText(LanguageContent.this, R.string.registrationCheckConnect, Toast.LENGTH_SHORT).show();
                return;
            }
            if(result.isEmpty()) {
                return;
            } else {
                Log.e("Вход.", result);

                if (result.equals("0")) {
                    new SessionCleaner(new WeakReference<>(getApplicationContext()));
                    Intent intent = new Intent(getApplicationContext(), Authorization.class);
                    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                } else {
                    Toast.makeText(LanguageContent.this, getString(R.string.settingsPasswordAndEmailTvMessageSucceed), Toast.LENGTH_SHORT).show();
                    if(fromHome) {
                        startActivity(new Intent(getApplicationContext(), HomePage.class));
                    }
                    finish();
                }
            }
        }
    }

    private class GenreAdapter extends RecyclerView.Adapter<GenreAdapter.GenreViewHolder> {

        public GenreAdapter() {
        }

        @Override
        public void onBindViewHolder(final GenreViewHolder holder, final int position) {

            // The listener is replaced before setChecked, so a recycled holder's old listener,
            // bound to its former position, never writes this row's state into another language;
            // the new one just stores the same value back.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    languages.get(position).setSelected(b);
                }
            });

            holder.checkBox.setText(languages.get(position).getName());
            holder.checkBox.setChecked(languages.get(position).isSelected());
        }

        @Override
        public GenreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.create_book_genre_list, parent, false);

            return new GenreViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            // A null list shows as an empty one rather than failing.
            return languages == null ? 0 : languages.size();
        }

        public class GenreViewHolder extends RecyclerView.ViewHolder {
            AppCompatCheckBox checkBox;

            public GenreViewHolder(View itemView) {
                super(itemView);

                checkBox = itemView.findViewById(R.id.checkBox);
            }
        }
    }
}
