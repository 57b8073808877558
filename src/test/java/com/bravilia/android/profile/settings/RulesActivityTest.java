/*
 * Opens RulesActivity with an "abbreviation" extra that names a server document, as the rules
 * helper does, and waits for its spinner to go. Accepting the blog-image rules finishes that
 * screen, while accepting the book-publishing rules starts CreateBook. Both acceptances are stored
 * as booleans in the "settings" preferences. For a document the server lacks, the accept button
 * stays hidden.
 */
package com.bravilia.android.profile.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.book.create.CreateBook;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void showsTheRulesAndKeepsTheirAcceptance() {
        backend.server.store().documents.put("blog_img", List.of(new String[]{"Images", "Only your own pictures."},
                new String[]{"Faces", "No one else's face."}));
        backend.server.store().documents.put("p_book", List.<String[]>of(new String[]{"Books", "Your own words."}));
        RulesActivity blog = rules("blog_img");
        String shown = ((TextView) blog.findViewById(R.id.rulesActivityTv)).getText().toString();
        // Every section of the document is shown in one TextView, so the test checks only that
        // both bodies are present, not their order.
        assertEquals(true, shown.contains("Only your own pictures.") && shown.contains("No one else's face."));
        blog.findViewById(R.id.rulesActivitySuccess).performClick();
        RulesActivity book = rules("p_book");
        book.findViewById(R.id.rulesActivitySuccess).performClick();
        // Unlike the blog rules, acceptance here leads on to CreateBook.
        assertEquals(CreateBook.class.getName(), shadowOf(book).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = book.getSharedPreferences("settings", 0);
        // "blog_img" is recorded as "blog_image_rules" and "p_book" as "book_publish_rules"; the
        // blog screen has finished.
        assertEquals(true, blog.isFinishing() && prefs.getBoolean("blog_image_rules", false) && prefs.getBoolean("book_publish_rules", false));

        // Removing "book_img" makes the server answer without a document.
        backend.server.store().documents.remove("book_img");
        RulesActivity missing = rules("book_img");
        assertEquals(View.GONE, missing.findViewById(R.id.rulesActivitySuccess).getVisibility());
    }

    /** the rules screen as CreateBlog and EditBlockV3 open it, once its text has come */
    private static RulesActivity rules(String abbreviation) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RulesActivity.class).putExtra("abbreviation", abbreviation);
        RulesActivity screen = Robolectric.buildActivity(RulesActivity.class, intent).setup().get();
        // The spinner hides both when the text arrives and when the document is missing, so this
        // wait serves both cases.
        Backend.waitUntil("the rules", () -> screen.findViewById(R.id.rulesActivityPb).getVisibility() == View.GONE);
        return screen;
    }
}
