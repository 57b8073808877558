/*
 * Shows a screen of on/off switches for notification categories and keeps each one in step with a
 * boolean in the app's private "settings" preferences file. Each time the screen resumes,
 * initViews finds the switches, hides the sound, vibration and light rows on Android O and later,
 * and calls initSwitchStates. That method loads each stored value, defaulting to on, and then
 * attaches one shared listener that writes every later toggle back under the same key.
 * applyTypeface then gives all switch labels the medium font, so it must run after initViews has
 * filled the fields.
 */
package com.bravilia.android.profile.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.bravilia.android.R;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.FontManager;

/**
 * All setup runs from onResume rather than onCreate, so preferences and every switch field stay
 * null until the first resume has run initViews.
 */
public class NotificationSettings extends AppCompatActivity {

    /**
     * Handle to the "settings" preferences file; both the initial switch states and every toggle
     * go through this one object.
     */
    SharedPreferences preferences;

    /**
     * One field per notification category, each bound to a single preference key by
     * initSwitchStates; the key names differ from the field names (for example newFollowSwitch
     * uses "subscribe"), so look up the pairing there rather than guessing it.
     */
    SwitchCompat newFollowSwitch;
    SwitchCompat likeBookSwitch;
    SwitchCompat clapChapterSwitch;
    SwitchCompat newCommentSwitch;
    SwitchCompat answeredCommentSwitch;
    SwitchCompat likeCommentSwitch;
    SwitchCompat likePoemSwitch;
    SwitchCompat newCommentPoemSwitch;
    SwitchCompat answeredCommentPoemSwitch;
    SwitchCompat likeCommentPoemSwitch;
    SwitchCompat likeBlogSwitch;
    SwitchCompat newCommentBlogSwitch;
    SwitchCompat answeredCommentBlogSwitch;
    SwitchCompat likeCommentBlogSwitch;
    SwitchCompat newChapterSwitch;
    SwitchCompat newBooksSwitch;
    SwitchCompat newPoemsSwitch;
    SwitchCompat newBlogsSwitch;
    SwitchCompat newMessagesSwitch;

    /**
     * Device-wide alert options; they are still loaded and saved on every Android version, but
     * they are only visible below Android O.
     */
    SwitchCompat soundSwitch;
    SwitchCompat vibrationSwitch;
    SwitchCompat lightSwitch;


    /**
     * Binds preferences and all switch fields, then calls initSwitchStates last because that
     * method dereferences every field set here; any switch id missing from the layout would leave
     * its field null and fail there.
     */
    private void initViews() {
        // MODE_PRIVATE keeps the file readable only by this app; any other reader of these keys
        // must open the same "settings" name.
        preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);

        newFollowSwitch = findViewById(R.id.settingsNotificationScNewFollow);
        likeBookSwitch = findViewById(R.id.settingsNotificationScLikeBook);
        clapChapterSwitch = findViewById(R.id.settingsNotificationScClapChapter);
        newCommentSwitch = findViewById(R.id.settingsNotificationScNewComment);
        answeredCommentSwitch = findViewById(R.id.settingsNotificationScAnswerComment);
        likeCommentSwitch = findViewById(R.id.settingsNotificationScLikeComment);
        likePoemSwitch = findViewById(R.id.settingsNotificationScLikePoem);
        newCommentPoemSwitch = findViewById(R.id.settingsNotificationScNewCommentPoem);
        answeredCommentPoemSwitch = findViewById(R.id.settingsNotificationScAnswerCommentPoem);
        likeCommentPoemSwitch = findViewById(R.id.settingsNotificationScLikeCommentPoem);
        likeBlogSwitch = findViewById(R.id.settingsNotificationScLikeBlog);
        newCommentBlogSwitch = findViewById(R.id.settingsNotificationScNewCommentBlog);
        answeredCommentBlogSwitch = findViewById(R.id.settingsNotificationScAnswerCommentBlog);
        likeCommentBlogSwitch = findViewById(R.id.settingsNotificationScLikeCommentBlog);
        newChapterSwitch = findViewById(R.id.settingsNotificationScNewChapter);
        newBooksSwitch = findViewById(R.id.settingsNotificationScNewBooks);
        newPoemsSwitch = findViewById(R.id.settingsNotificationScNewPoems);
        newBlogsSwitch = findViewById(R.id.settingsNotificationScNewBlogs);
        newMessagesSwitch = findViewById(R.id.settingsNotificationScNewMessages);

        soundSwitch = findViewById(R.id.settingsNotificationScSound);
        vibrationSwitch = findViewById(R.id.settingsNotificationScVibration);
        lightSwitch = findViewById(R.id.settingsNotificationScLight);

        // On Android O and later sound, vibration and light are configured per notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only the views are hidden: the hidden switches keep their stored value and listener,
            // so their preferences are unchanged, just no longer editable here.
            findViewById(R.id.settingsNotificationTvNotification).setVisibility(View.GONE);
            soundSwitch.setVisibility(View.GONE);
            vibrationSwitch.setVisibility(View.GONE);
            lightSwitch.setVisibility(View.GONE);
        }

        // Back returns through onBackPressed, so leaving via this button behaves the same as the
        // system back key.
        ImageButton btnBack = findViewById(R.id.settingsNotificationBtnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Must follow the findViewById calls above, since it both reads and attaches listeners to
        // these switches.
        initSwitchStates();
    }


    /**
     * Loads every switch from storage before attaching the listener. On the first resume no
     * listener exists yet, so these setChecked calls write nothing; on later resumes the previous
     * listener is still attached and writes back the value just read, which leaves storage
     * unchanged.
     */
    private void initSwitchStates() {
        // Defaults are true, so a key never written, as on a fresh install, shows as on; a switch
        // reads as off only after the user turned it off here.
        newFollowSwitch.setChecked(preferences.getBoolean("subscribe", true));
        likeBookSwitch.setChecked(preferences.getBoolean("like", true));
        clapChapterSwitch.setChecked(preferences.getBoolean("chapter_clap", true));
        newCommentSwitch.setChecked(preferences.getBoolean("new_comment", true));
        answeredCommentSwitch.setChecked(preferences.getBoolean("answered_comment", true));
        likeCommentSwitch.setChecked(preferences.getBoolean("book_like_comment", true));
        likePoemSwitch.setChecked(preferences.getBoolean("poem_like", true));
        newCommentPoemSwitch.setChecked(preferences.getBoolean("poem_new_comment", true));
        answeredCommentPoemSwitch.setChecked(preferences.getBoolean("poem_answered_comment", true));
        likeCommentPoemSwitch.setChecked(preferences.getBoolean("poem_like_comment", true));
        likeBlogSwitch.setChecked(preferences.getBoolean("blog_like", true));
        newCommentBlogSwitch.setChecked(preferences.getBoolean("blog_new_comment", true));
        answeredCommentBlogSwitch.setChecked(preferences.getBoolean("blog_answered_comment", true));
        likeCommentBlogSwitch.setChecked(preferences.getBoolean("blog_like_comment", true));
        newChapterSwitch.setChecked(preferences.getBoolean("new_chapter", true));
        newBooksSwitch.setChecked(preferences.getBoolean("new_book", true));
        newPoemsSwitch.setChecked(preferences.getBoolean("poem_new", true));
        newBlogsSwitch.setChecked(preferences.getBoolean("blog_new", true));
        newMessagesSwitch.setChecked(preferences.getBoolean("new_message", true));

        // The keys end in "_push" unlike the category keys; the write cases below must use exactly
        // these strings or a toggle would be saved under a key that is never read back.
        soundSwitch.setChecked(preferences.getBoolean("sound_push", true));
        vibrationSwitch.setChecked(preferences.getBoolean("vibration_push", true));
        lightSwitch.setChecked(preferences.getBoolean("light_push", true));

        // A single listener serves all 22 switches and picks the key from the view id, so adding a
        // switch means a new field, a findViewById, a getBoolean line, a case here and a
        // setOnCheckedChangeListener call, all with the same key string.
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // An id with no matching case falls through the switch and nothing is saved, so an
                // attached view without a case would toggle on screen but revert to its stored
                // value on the next resume.
                switch (compoundButton.getId()) {
                    case R.id.settingsNotificationScNewFollow:
                        // apply() updates the in-memory preferences at once and writes to disk in
                        // the background, so rapid toggling does not block the UI thread and a
                        // later getBoolean sees the new value straight away.
                        preferences.edit().putBoolean("subscribe", b).apply();
                        break;

                    case R.id.settingsNotificationScLikeBook:
                        preferences.edit().putBoolean("like", b).apply();
                        break;

                    case R.id.settingsNotificationScClapChapter:
                        preferences.edit().putBoolean("chapter_clap", b).apply();
                        break;

                    case R.id.settingsNotificationScNewComment:
                        preferences.edit().putBoolean("new_comment", b).apply();
                        break;

                    case R.id.settingsNotificationScAnswerComment:
                        preferences.edit().putBoolean("answered_comment", b).apply();
                        break;

                    case R.id.settingsNotificationScLikeComment:
                        preferences.edit().putBoolean("book_like_comment", b).apply();
                        break;

                    case R.id.settingsNotificationScLikePoem:
                        preferences.edit().putBoolean("poem_like", b).apply();
                        break;

                    case R.id.settingsNotificationScNewCommentPoem:
                        preferences.edit().putBoolean("poem_new_comment", b).apply();
                        break;

                    case R.id.settingsNotificationScAnswerCommentPoem:
                        preferences.edit().putBoolean("poem_answered_comment", b).apply();
                        break;

                    case R.id.settingsNotificationScLikeCommentPoem:
                        preferences.edit().putBoolean("poem_like_comment", b).apply();
                        break;

                    case R.id.settingsNotificationScLikeBlog:
                        preferences.edit().putBoolean("blog_like", b).apply();
                        break;

                    case R.id.settingsNotificationScNewCommentBlog:
                        preferences.edit().putBoolean("blog_new_comment", b).apply();
                        break;

                    case R.id.settingsNotificationScAnswerCommentBlog:
                        preferences.edit().putBoolean("blog_answered_comment", b).apply();
                        break;

                    case R.id.settingsNotificationScLikeCommentBlog:
                        preferences.edit().putBoolean("blog_like_comment", b).apply();
                        break;

                    case R.id.settingsNotificationScNewChapter:
                        preferences.edit().putBoolean("new_chapter", b).apply();
                        break;

                    case R.id.settingsNotificationScNewBooks:
                        preferences.edit().putBoolean("new_book", b).apply();
                        break;

                    case R.id.settingsNotificationScNewPoems:
                        preferences.edit().putBoolean("poem_new", b).apply();
                        break;

                    case R.id.settingsNotificationScNewBlogs:
                        preferences.edit().putBoolean("blog_new", b).apply();
                        break;

                    case R.id.settingsNotificationScNewMessages:
                        preferences.edit().putBoolean("new_message", b).apply();
                        break;

                    // These three cases still run on Android O and later whenever setChecked fires
                    // the listener on resume, even though the switches themselves are hidden.
                    case R.id.settingsNotificationScSound:
                        preferences.edit().putBoolean("sound_push", b).apply();
                        break;

                    case R.id.settingsNotificationScVibration:
                        preferences.edit().putBoolean("vibration_push", b).apply();
                        break;

                    case R.id.settingsNotificationScLight:
                        preferences.edit().putBoolean("light_push", b).apply();
                        break;
                }
            }
        };
        // Attached after all setChecked calls above so the first load does not echo values back to
        // storage; setOnCheckedChangeListener replaces any earlier listener, so repeated resumes
        // leave exactly one per switch.
        newFollowSwitch.setOnCheckedChangeListener(checkedChangeListener);
        likeBookSwitch.setOnCheckedChangeListener(checkedChangeListener);
        clapChapterSwitch.setOnCheckedChangeListener(checkedChangeListener);
        newCommentSwitch.setOnCheckedChangeListener(checkedChangeListener);
        answeredCommentSwitch.setOnCheckedChangeListener(checkedChangeListener);
        likeCommentSwitch.setOnCheckedChangeListener(checkedChangeListener);
        likePoemSwitch.setOnCheckedChangeListener(checkedChangeListener);
        newCommentPoemSwitch.setOnCheckedChangeListener(checkedChangeListener);
        answeredCommentPoemSwitch.setOnCheckedChangeListener(checkedChangeListener);
        likeCommentPoemSwitch.setOnCheckedChangeListener(checkedChangeListener);
        likeBlogSwitch.setOnCheckedChangeListener(checkedChangeListener);
        newCommentBlogSwitch.setOnCheckedChangeListener(checkedChangeListener);
        answeredCommentBlogSwitch.setOnCheckedChangeListener(checkedChangeListener);
        likeCommentBlogSwitch.setOnCheckedChangeListener(checkedChangeListener);
        newChapterSwitch.setOnCheckedChangeListener(checkedChangeListener);
        newBooksSwitch.setOnCheckedChangeListener(checkedChangeListener);
        newPoemsSwitch.setOnCheckedChangeListener(checkedChangeListener);
        newBlogsSwitch.setOnCheckedChangeListener(checkedChangeListener);
        newMessagesSwitch.setOnCheckedChangeListener(checkedChangeListener);
        soundSwitch.setOnCheckedChangeListener(checkedChangeListener);
        vibrationSwitch.setOnCheckedChangeListener(checkedChangeListener);
        lightSwitch.setOnCheckedChangeListener(checkedChangeListener);
    }


    /**
     * Sets the medium typeface on all 22 switches, the hidden ones included; it needs the fields
     * set by initViews, which is why onResume calls it second.
     */
    private void applyTypeface() {
        // Each line asks FontManager again with the application context, so the same font is
        // applied to every switch whether or not that helper caches it.
        newFollowSwitch.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        likeBookSwitch.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        clapChapterSwitch.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        newCommentSwitch.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        answeredCommentSwitch.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        likeCommentSwitch.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        newChapterSwitch.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        newBooksSwitch.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        soundSwitch.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        vibrationSwitch.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        lightSwitch.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        likePoemSwitch.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        newCommentPoemSwitch.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        answeredCommentPoemSwitch.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        likeCommentPoemSwitch.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        newPoemsSwitch.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        likeBlogSwitch.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        newCommentBlogSwitch.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        answeredCommentBlogSwitch.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        likeCommentBlogSwitch.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        newBlogsSwitch.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        newMessagesSwitch.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
    }


    /**
     * Only inflates the layout; binding is left to onResume, so the views exist before initViews
     * searches them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every switch id used in initViews must exist in this layout, or its findViewById returns
        // null.
        setContentView(R.layout.settings_notification);
    }


    /**
     * Runs on first display and again on every return to the screen, so the switches are re-read
     * from storage each time and pick up changes saved elsewhere under the same keys.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The image loader is set up here with the application context before the views are built;
        // this screen shows no images itself.
        ImageLoaderSetup.initImageLoader(getApplicationContext());
        // Rebinds views and reloads stored states; it must come before applyTypeface, which uses
        // the fields this call sets.
        initViews();
        // Applied on every resume, so the font is set again even though the views were already
        // styled on an earlier visit.
        applyTypeface();
    }
}
