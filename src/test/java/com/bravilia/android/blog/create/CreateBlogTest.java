/*
 * Drives the blog editor end to end under Robolectric against the stub backend held by the Backend
 * rule, then checks what the store and the shared preferences hold afterwards. The first test
 * takes a new post from CreateBlog through the pro gate, the rules screen, the gallery picker and
 * the cropper, out to BlogPublishAndSetting and back, and finally publishes it. The second opens
 * an existing post from BlogView, edits it and saves it again. Each screen is built from the
 * intent that the previous one started, as Backend.nextScreen reports it, so the steps only work
 * in the order written. galleryPicture feeds the image picker and clickRow ticks genre rows.
 */
package com.bravilia.android.blog.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import backend.Store;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.blog.BlogView;
import com.bravilia.android.blog.BlogViewTest;
import com.bravilia.android.profile.all.AllBooksPoemsAndOther;
import com.bravilia.android.profile.good.DescriptionPlay;
import com.bravilia.android.profile.settings.RulesActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CreateBlogTest {

    /**
     * JUnit makes a new instance of the test class for each test method, so each test gets its own
     * Backend rule; the results are read back through backend.server.store().
     */
    @Rule
    public Backend backend = new Backend();

    /** one picture in the device's gallery, as the image picker lists it */
    private static void galleryPicture() throws Exception {
        // Encodes a blank 40x30 JPEG in memory, and every stream served for the picture below
        // repeats these bytes.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Inserting empty values gives the MediaStore images table a row and returns its content
        // Uri, which is the entry the picker lists at position 0.
        Uri picture = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        // The supplier builds a fresh stream on each call, so every reader of the Uri gets the
        // whole JPEG from its first byte.
        shadowOf(resolver).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(jpeg.toByteArray()));
    }

    private static void clickRow(RecyclerView list, int position) {
        // A RecyclerView binds no rows until it is measured and laid out; the tall 1000x5000
        // layout binds enough rows that findViewHolderForAdapterPosition returns a holder and not
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.checkBox).performClick();
    }

    @Test
    public void writesAPostWithAnImageBehindProAndRulesAndPublishesIt() throws Exception {
        Store store = backend.server.store();
        // Seeds the store with BlogViewTest's sample posts, and the final count of blog works
        // includes them.
        BlogViewTest.posts(store);
        Store.User me = store.addUser("writer", "writer@example.org", "secret123");
        BlogViewTest.logIn(me);
        CreateBlog create = Robolectric.buildActivity(CreateBlog.class).setup().get();
        ((EditText) create.findViewById(R.id.blogCreateEtText)).setText("A day by the sea");
        // While the writer is not pro, pressing plus leads to DescriptionPlay and attaches
        // nothing.
        create.findViewById(R.id.blogCreateBtnPlus).performClick();
        assertEquals(DescriptionPlay.class.getName(), Backend.nextScreen(create).getComponent().getClassName());

        store.setPro(me.id);
        // The login is repeated after setPro so that the saved login state reflects the pro flag,
        // and the next press of plus takes the pro path.
        BlogViewTest.logIn(me);
        create.findViewById(R.id.blogCreateBtnPlus).performClick();
        Intent toRules = Backend.nextScreen(create);
        // The first pro press opens the rules screen for blog images, which is chosen by the
        // "blog_img" abbreviation extra.
        assertEquals("blog_img", toRules.getStringExtra("abbreviation"));
        RulesActivity rules = Robolectric.buildActivity(RulesActivity.class, toRules).setup().get();
        rules.findViewById(R.id.rulesActivitySuccess).performClick();
        // Grants storage and camera permissions so that the third press opens the picker without
        // asking for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        galleryPicture();
        create.findViewById(R.id.blogCreateBtnPlus).performClick();
        // The picker sheet appears only after the press has been handled, so the test polls until
        // the fragment tagged ImagePickerSheet exists.
        Backend.waitUntil("the image picker", () -> create.getSupportFragmentManager().findFragmentByTag("ImagePickerSheet") != null);
        RecyclerView gallery = (RecyclerView) create.getSupportFragmentManager().findFragmentByTag("ImagePickerSheet").getView();
        // An exact 900x900 measure and layout bind the sheet's first row, which holds the picture
        // inserted by galleryPicture, so that it can be clicked.
        gallery.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        gallery.layout(0, 0, 900, 900);
        gallery.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent toCropper = Backend.nextScreen(create);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, toCropper).setup().get();
        // The cropper's result code and intent are delivered to CreateBlog as if the cropper had
        // returned on its own.
        shadowOf(create).receiveResult(toCropper, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // Once an image is attached, the plus button is hidden.
        assertEquals(View.GONE, create.findViewById(R.id.blogCreateBtnPlus).getVisibility());

        create.findViewById(R.id.blogCreateBtnSave).performClick();
        Intent toSettings = Backend.nextScreen(create);
        ActivityController<BlogPublishAndSetting> back = Robolectric.buildActivity(BlogPublishAndSetting.class, toSettings).setup();
        back.get().onBackPressed();
        // Pressing back on the settings screen starts a fresh CreateBlog, and the assertions below
        // show that the draft text and the attachment survive the round trip.
        CreateBlog again = Robolectric.buildActivity(CreateBlog.class, Backend.nextScreen(back.get())).setup().get();
        assertEquals("A day by the sea", ((EditText) again.findViewById(R.id.blogCreateEtText)).getText().toString());
        // The attach strip holds two views for the single image; in the edit test, clicking the
        // second of them empties the strip.
        assertEquals(2, ((LinearLayout) again.findViewById(R.id.blogCreateLlAttaches)).getChildCount());
        again.findViewById(R.id.blogCreateBtnSave).performClick();

        BlogPublishAndSetting settings = Robolectric.buildActivity(BlogPublishAndSetting.class, Backend.nextScreen(again)).setup().get();
        ((EditText) settings.findViewById(R.id.blogPublishAndSettingEtTitleBook)).setText("By the sea");
        settings.findViewById(R.id.blogPublishAndSettingEtGenre).performClick();
        RecyclerView genres = settings.findViewById(R.id.blogPublishAndSettingRvGenreList);
        // Rows 1 to 3 are ticked, and confirming then leaves the genre chooser shown, so this
        // selection is not accepted.
        for (int i = 1; i <= 3; i++) clickRow(genres, i);
        settings.findViewById(R.id.blogPublishAndSettingBtnConfirmGenre).performClick();
        assertTrue(settings.findViewById(R.id.blogPublishAndSettingRlGenreChoicer).isShown());
        // After row 3 is clicked again, the confirm goes through and the field lists three genre
        // names, which the store later holds as ";1;2;3;".
        clickRow(genres, 3);
        settings.findViewById(R.id.blogPublishAndSettingBtnConfirmGenre).performClick();
        assertEquals("Blog genre 1, Blog genre 2, Blog genre 3", ((EditText) settings.findViewById(R.id.blogPublishAndSettingEtGenre)).getText().toString());
        settings.findViewById(R.id.blogPublishAndSettingEtLanguage).performClick();
        LinearLayout languages = settings.findViewById(R.id.blogPublishAndSettingLlLanguageButtons);
        // Clicks the language button labelled Deutsch; the saved post holds language code "23" for
        // it.
        for (int i = 0; i < languages.getChildCount(); i++)
            if (((Button) languages.getChildAt(i)).getText().toString().equals("Deutsch")) languages.getChildAt(i).performClick();
        settings.findViewById(R.id.blogPublishAndSettingCbLimitAge).performClick();
        // Ticking the age limit and pin boxes gives ageStatus "1" and pinned true on the saved
        // post.
        settings.findViewById(R.id.blogPublishAndSettingCbPin).performClick();
        settings.findViewById(R.id.blogPublishAndSettingBtnSave).performClick();

        Intent profile = Backend.nextScreen(settings);
        assertEquals(AllBooksPoemsAndOther.class.getName(), profile.getComponent().getClassName());
        // Publishing opens the profile's works screen at startTab 0.
        assertEquals(0, profile.getIntExtra("startTab", -1));
        // The assertions expect the new post at index 0 of the store's blog works.
        Store.Work post = store.works("blog").get(0);
        assertEquals(me.id, post.userId);
        assertEquals("By the sea", post.title);
        assertEquals("A day by the sea", post.text);
        assertEquals(";1;2;3;", post.genres);
        assertEquals("23", post.lang);
        assertEquals("1", post.ageStatus);
        assertTrue(post.pinned && post.status.equals("publish"));
        assertEquals(3, store.works("blog").size());
        // The stored attach name is fetched from the user's attach folder on the stub server, and
        // a non-empty body shows that the cropped image was uploaded.
        try (java.io.InputStream in = new URL(backend.server.url() + "/uploads/user_" + me.id + "/attach/" + post.attach).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }
        SharedPreferences prefs = settings.getSharedPreferences("settings", 0);
        // Publishing flags the user's blog list for reload and records that the image rules were
        // accepted, while the draft text under blog_file_settings is removed.
        assertTrue(prefs.getBoolean("user_blogs_need_reload", false) && prefs.getBoolean("blog_image_rules", false));
        assertFalse(settings.getSharedPreferences("blog_file_settings", 0).contains("blog_text"));
    }

    @Test
    public void theAuthorEditsAPostFromItsView() {
        Store store = backend.server.store();
        // Pinning and age-limiting the second sample post first lets the settings screen show both
        // checkboxes already ticked.
        Store.Work post = BlogViewTest.posts(store)[1];
        post.pinned = true;
        post.ageStatus = "1";
        BlogViewTest.logIn(store.user(post.userId));
        BlogView view = BlogViewTest.open(post);
        view.findViewById(R.id.blogViewBtnEdit).performClick();

        // The edit button on BlogView starts CreateBlog loaded with this post.
        CreateBlog edit = Robolectric.buildActivity(CreateBlog.class, Backend.nextScreen(view)).setup().get();
        EditText text = edit.findViewById(R.id.blogCreateEtText);
        assertEquals("On writing", text.getText().toString());
        LinearLayout attaches = edit.findViewById(R.id.blogCreateLlAttaches);
        // A post that already has an attachment shows no plus button.
        assertEquals(View.GONE, edit.findViewById(R.id.blogCreateBtnPlus).getVisibility());
        attaches.getChildAt(1).performClick();
        // Clicking the second view of the strip removes the whole attachment, so the saved post
        // ends with an empty attach.
        assertEquals(0, attaches.getChildCount());
        text.setText("On writing, again");
        edit.findViewById(R.id.blogCreateBtnSave).performClick();

        BlogPublishAndSetting settings = Robolectric.buildActivity(BlogPublishAndSetting.class, Backend.nextScreen(edit)).setup().get();
        EditText title = settings.findViewById(R.id.blogPublishAndSettingEtTitleBook);
        // The settings screen is prefilled from the stored post: its title, its genres 2 and 5,
        // its language, and the ticked age and pin boxes.
        assertEquals("Second post", title.getText().toString());
        assertEquals("Blog genre 2, Blog genre 5", ((EditText) settings.findViewById(R.id.blogPublishAndSettingEtGenre)).getText().toString());
        assertEquals("English", ((EditText) settings.findViewById(R.id.blogPublishAndSettingEtLanguage)).getText().toString());
        assertTrue(((CheckBox) settings.findViewById(R.id.blogPublishAndSettingCbLimitAge)).isChecked());
        CheckBox pin = settings.findViewById(R.id.blogPublishAndSettingCbPin);
        assertTrue(pin.isChecked());
        title.setText("Second post, edited");
        // Unticking pin makes the saved post unpinned, while ageStatus stays "1".
        pin.performClick();
        settings.findViewById(R.id.blogPublishAndSettingBtnSave).performClick();

        assertEquals(AllBooksPoemsAndOther.class.getName(), Backend.nextScreen(settings).getComponent().getClassName());
        assertEquals("Second post, edited", post.title);
        assertEquals("On writing, again", post.text);
        assertEquals(";2;5;", post.genres);
        assertEquals("", post.attach);
        assertFalse(post.pinned);
        assertEquals("1", post.ageStatus);
        // The blog work at index 1 keeps its text "Hello", which shows that only the edited post
        // changed.
        assertEquals("Hello", store.works("blog").get(1).text);
        assertTrue(settings.getSharedPreferences("settings", 0).getBoolean("user_blogs_need_reload", false));
    }
}
