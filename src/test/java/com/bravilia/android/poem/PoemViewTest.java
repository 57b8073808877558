/*
 * Robolectric tests of the single poem screen, run against the Backend rule's server store. Each
 * test opens PoemView with a poem id and its author's id and waits until the screen holds the
 * loaded poem. It then checks the text views, the toolbar menu and the store after taps. One test
 * also reaches the screen from a web link through UrlMappingActivity.
 */
package com.bravilia.android.poem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.support.UrlMappingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoemViewTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Returns only once the screen's poem field is set, so callers can read the views and the poem
     * straight away.
     */
    private PoemView open(Intent intent) {
        PoemView view = Robolectric.buildActivity(PoemView.class, intent).setup().get();
        Backend.waitUntil("the poem", () -> view.poem != null);
        return view;
    }

    private static String text(PoemView view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAPoemFromAListAndFromItsLink() {
        PoemFixture fx = new PoemFixture(backend.server.store());
        // Age status "1" makes the screen put the age18 notice line ahead of the text.
        fx.second.ageStatus = "1";
        PoemFixture.logIn(fx.reader);
        PoemView view = open(new Intent().putExtra("poemId", String.valueOf(fx.second.id)).putExtra("poemUserId", String.valueOf(fx.poet.id)));
        assertEquals("Evening", text(view, R.id.poemViewTvTitle));
        assertEquals("Anna Verse", text(view, R.id.poemViewTvAuthorName));
        // The text view holds the notice, a newline, the poem and a trailing newline, so the check
        // uses startsWith.
        assertTrue(text(view, R.id.poemViewTvText).startsWith(view.getString(R.string.age18) + "\nThe sun goes down\nbehind the sea\n"));
        // Opening the poem counts one view in the store.
        assertEquals(1, fx.second.views);
        // The reader is no editor, so the editors' choice item stays hidden.
        assertFalse(((Toolbar) view.findViewById(R.id.poemViewToolBar)).getMenu().findItem(R.id.poemViewMenuAddEditorsChoice).isVisible());

        String link = "https://www.bravilia.com/Poet/poem/" + fx.first.slug;
        UrlMappingActivity mapping = Robolectric.buildActivity(UrlMappingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // The mapping screen turns the slug link into an intent for PoemView, which opens as it
        // would from a list.
        PoemView linked = open(Backend.nextScreen(mapping));
        assertEquals("Morning", text(linked, R.id.poemViewTvTitle));
        assertTrue(text(linked, R.id.poemViewTvText).startsWith("The sun comes up\nover the hill\n"));
    }

    @Test
    public void likesByIconOrDoubleTapOnTheTextAndBookmarks() {
        PoemFixture fx = new PoemFixture(backend.server.store());
        // The poet's like seeds a count of 1 before the reader acts.
        fx.second.likes.add(fx.poet.id);
        PoemFixture.logIn(fx.reader);
        PoemView view = open(new Intent().putExtra("poemId", String.valueOf(fx.second.id)).putExtra("poemUserId", String.valueOf(fx.poet.id)));
        assertEquals("1", text(view, R.id.poemViewTvLike));

        view.findViewById(R.id.poemViewIvLike).performClick();
        Backend.waitUntil("the like", () -> "1".equals(view.poem.getLiked()));
        assertTrue(fx.second.likes.contains(fx.reader.id));
        assertEquals("2", text(view, R.id.poemViewTvLike));

        // Two clicks in a row on the text count as a double tap, which undoes the like made above.
        view.findViewById(R.id.poemViewTvText).performClick();
        view.findViewById(R.id.poemViewTvText).performClick();
        Backend.waitUntil("the unlike", () -> "0".equals(view.poem.getLiked()));
        assertFalse(fx.second.likes.contains(fx.reader.id));
        assertEquals("1", text(view, R.id.poemViewTvLike));

        view.findViewById(R.id.poemViewIvBookmark).performClick();
        Backend.waitUntil("the bookmark", () -> fx.second.bookmarks.contains(fx.reader.id));
        // A second tap removes the bookmark again.
        view.findViewById(R.id.poemViewIvBookmark).performClick();
        Backend.waitUntil("the bookmark gone", () -> fx.second.bookmarks.isEmpty());
        // Only Evening was touched.
        assertTrue(fx.first.likes.isEmpty() && fx.first.bookmarks.isEmpty());
    }

    @Test
    public void anEditorPutsAPoemIntoEditorsChoiceAndTakesItOut() {
        PoemFixture fx = new PoemFixture(backend.server.store());
        // The editor flag makes the editors' choice item show.
        fx.reader.editor = true;
        PoemFixture.logIn(fx.reader);
        PoemView view = open(new Intent().putExtra("poemId", String.valueOf(fx.first.id)).putExtra("poemUserId", String.valueOf(fx.poet.id)));
        Toolbar toolbar = view.findViewById(R.id.poemViewToolBar);
        assertTrue(toolbar.getMenu().findItem(R.id.poemViewMenuAddEditorsChoice).isVisible());

        PoemFixture.tapMenu(toolbar, R.id.poemViewMenuAddEditorsChoice);
        // The screen's poem reports isHasCover once it is in editors' choice, and the wait keys on
        // that.
        Backend.waitUntil("the editors' choice", () -> view.poem.isHasCover());
        assertTrue(fx.first.editorsChoice);
        // After adding, the menu shows the item that takes the poem out again.
        assertTrue(toolbar.getMenu().findItem(R.id.poemViewMenuRemoveEditorsChoice).isVisible());

        PoemFixture.tapMenu(toolbar, R.id.poemViewMenuRemoveEditorsChoice);
        Backend.waitUntil("out of editors' choice", () -> !view.poem.isHasCover());
        assertFalse(fx.first.editorsChoice || fx.second.editorsChoice);
    }
}
