/*
 * Drives the about screen into the terms-of-use document through the server stub that the Backend
 * rule provides. The first test seeds the "tou" document with two sections and builds
 * DocumentationWithListActivity from the intent the about screen started. It then opens one
 * section and backs out twice. The second test removes the document and checks that the spinner
 * still goes away. The click on the about screen must come before getNextStartedActivity(),
 * because that intent is what the list screen is built from.
 */
package com.bravilia.android.profile.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.Backend;
import com.bravilia.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AboutAppTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void opensADocumentSectionBySection() {
        // Two sections, so the list later holds exactly two rows; the "<b>" markup in the first
        // body is expected back as plain text, "You keep one account."
        backend.server.store().documents.put("tou", List.of(new String[]{"Accounts", "You keep <b>one</b> account."},
                new String[]{"Content", "You own your texts."}));
        AboutApp about = Robolectric.buildActivity(AboutApp.class).setup().get();
        about.findViewById(R.id.aboutAppBtnTermsOfUse).performClick();
        DocumentationWithListActivity doc = Robolectric.buildActivity(DocumentationWithListActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().get();
        RecyclerView sections = doc.findViewById(R.id.rv);
        // Rows arrive from the server after setup, so the test polls until both are laid out
        // before it reads them.
        Backend.waitUntil("the sections", () -> sections.getChildCount() == 2);
        TextView title = doc.findViewById(R.id.rulesActivityTitle), text = doc.findViewById(R.id.rulesActivityTv);
        assertEquals(doc.getString(R.string.aboutAppTermsOfUse), title.getText().toString());
        // While the list shows, both the section text and the spinner are hidden; joining the two
        // visibilities checks both in one assertion.
        assertEquals(View.GONE + " " + View.GONE, text.getVisibility() + " " + doc.findViewById(R.id.rulesActivityPb).getVisibility());

        // Each row is a ViewGroup whose first child is the title TextView.
        TextView first = (TextView) ((ViewGroup) sections.getChildAt(0)).getChildAt(0);
        assertEquals("Accounts", first.getText().toString());
        first.performClick();
        Backend.waitUntil("the section", () -> text.getVisibility() == View.VISIBLE);
        assertEquals("Accounts You keep one account.", title.getText() + " " + text.getText());
        // The first back press returns from the open section to the list rather than closing the
        // screen; only the second one finishes the activity.
        doc.onBackPressed();
        Backend.waitUntil("the list again", () -> text.getVisibility() == View.GONE);
        assertEquals(doc.getString(R.string.aboutAppTermsOfUse), title.getText().toString());
        doc.onBackPressed();
        assertEquals(true, doc.isFinishing());
    }

    @Test
    public void aDocumentTheSiteLacksStopsLoading() {
        // With the key gone, the server answers without the document.
        backend.server.store().documents.remove("tou");
        AboutApp about = Robolectric.buildActivity(AboutApp.class).setup().get();
        about.findViewById(R.id.aboutAppBtnTermsOfUse).performClick();
        DocumentationWithListActivity doc = Robolectric.buildActivity(DocumentationWithListActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().get();
        Backend.settle();                            // the server has answered that it has no such document
        Backend.waitUntil("the spinner gone", () -> doc.findViewById(R.id.rulesActivityPb).getVisibility() == View.GONE);
    }
}
