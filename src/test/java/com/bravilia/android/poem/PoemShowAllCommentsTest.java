/*
 * Robolectric tests of the comment screen for one poem, run against the Backend rule's server
 * store. Helpers lay out the comment list so its rows exist, type into the comment field and send,
 * and answer the long-press menu. commentBy then checks each result in the store rather than on
 * screen. The first test is one long session in which every step moves rows, so each position it
 * uses is the one left by the steps before it. The second test checks a reply whose mention the
 * user typed over.
 */
package com.bravilia.android.poem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import backend.Store;

import com.bravilia.android.Backend;
import com.bravilia.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PoemShowAllCommentsTest {

    @Rule
    public Backend backend = new Backend();

    private PoemShowAllComments screen;
    private RecyclerView list;

    private View row(int position) {
        // The list is measured and laid out in a 480 by 4000 box so its rows get view holders. A
        // position that gets none makes itemView throw a NullPointerException.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String row(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /**
     * append keeps what the field already holds, such as the mention a reply puts there, and adds
     * the text after it.
     */
    private void send(String text) {
        ((EditText) screen.findViewById(R.id.showAllCommentsEtAddComment)).append(text);
        screen.findViewById(R.id.showAllCommentsBtnAddComment).performClick();
    }

    private void longPressAndPick(int position, int option) {
        // The long press opens a list dialog, and option serves as both the item's position and
        // its id in that list.
        row(position).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
    }

    private Store.Comment commentBy(Store.User u, String text) {
        // Matches on author and exact text, and returns null when no stored comment fits.
        for (Store.Comment c : backend.server.store().comments.values()) if (c.userId == u.id && c.text.equals(text)) return c;
        return null;
    }

    @Test
    public void writesRepliesLikesEditsAndDeletesCommentsAndThePoetDeletesOthers() {
        PoemFixture fx = new PoemFixture(backend.server.store());
        Store store = backend.server.store();
        store.addComment(fx.first.id, fx.poet.id, "Thanks for reading");
        Store.Comment older = store.addComment(fx.first.id, fx.reader.id, "Nice rhythm");
        store.addComment(fx.second.id, fx.reader.id, "Not on this poem");
        PoemFixture.logIn(fx.reader);
        screen = Robolectric.buildActivity(PoemShowAllComments.class, new Intent().putExtra("poemId", String.valueOf(fx.first.id))
                .putExtra("poemAuthorId", String.valueOf(fx.poet.id)).putExtra("poemTitle", "Morning")).setup().get();
        list = screen.findViewById(R.id.showAllCommentsRvComments);
        // Only the two comments on Morning show; the one on Evening stays out.
        Backend.waitUntil("the comments", () -> screen.comments.size() == 2);
        // Newest first: the reader's comment is at the top, and the poet's is below it.
        assertEquals("Nice rhythm", row(0, R.id.bookViewCommentTvText));
        assertEquals("Anna Verse", row(1, R.id.bookViewCommentTvAuthorName));
        // Waits until the progress bar is gone, which means the screen has stopped looking for
        // more comments.
        Backend.waitUntil("the look for more", () -> screen.findViewById(R.id.showAllCommentsProgressBar).getVisibility() == View.GONE);

        send("Lovely lines");
        Backend.waitUntil("the new comment", () -> screen.comments.size() == 3);
        // A user with no first or last name is shown by user name.
        assertEquals("reader", row(0, R.id.bookViewCommentTvAuthorName));
        assertEquals("Lovely lines", row(0, R.id.bookViewCommentTvText));
        assertTrue(commentBy(fx.reader, "Lovely lines") != null);

        // The rows now read Lovely lines, Nice rhythm, Thanks for reading, so row 2 is the poet's
        // comment.
        row(2).findViewById(R.id.bookViewCommentBtnResponse).performClick();
        send("and thank you");
        Backend.waitUntil("the reply", () -> screen.comments.size() == 4);
        // The reply stores the author of the comment it answers as parentUserId, here the poet.
        assertEquals(fx.poet.id, commentBy(fx.reader, "and thank you").parentUserId);
        assertEquals("@Anna Verse ", row(0, R.id.bookViewCommentTvParentAuthorName));

        // Row 3 is again the poet's comment, pushed down by the reply.
        row(3).findViewById(R.id.bookViewCommentRlBlockLike).performClick();
        // older.id - 1 is used as the key of the poet's comment, which was stored just before
        // older. The wait ends once the reader's id is in its likes.
        Backend.waitUntil("the like", () -> store.comments.get(older.id - 1).likes.contains(fx.reader.id));

        // Row 1 is the reader's Lovely lines, and option 0 on the reader's own comment opens the
        // editor screen.
        longPressAndPick(1, 0);
        Intent edit = shadowOf(screen).getNextStartedActivity();
        CommentEditPoem editor = Robolectric.buildActivity(CommentEditPoem.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.commentEditEtEditComment)).setText("Lovely lines, truly");
        editor.findViewById(R.id.commentEditBtnEditComment).performClick();
        Backend.waitUntil("the edit", editor::isFinishing);
        assertTrue(commentBy(fx.reader, "Lovely lines, truly") != null);

        // Row 2 is Nice rhythm; option 1 deletes it once the dialog's positive button confirms.
        longPressAndPick(2, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.waitUntil("the deletion", () -> screen.comments.size() == 3);
        assertFalse(store.comments.containsKey(older.id));
        // Five stored comments less the deleted one leaves four: the poet's, the one on Evening,
        // Lovely lines and the reply.
        assertEquals(4, store.comments.size());

        // The screen is rebuilt with the poem's author logged in, so its menu offers what an
        // author may do.
        PoemFixture.logIn(fx.poet);
        screen = Robolectric.buildActivity(PoemShowAllComments.class, new Intent().putExtra("poemId", String.valueOf(fx.first.id))
                .putExtra("poemAuthorId", String.valueOf(fx.poet.id)).putExtra("poemTitle", "Morning")).setup().get();
        list = screen.findViewById(R.id.showAllCommentsRvComments);
        Backend.waitUntil("the author's view", () -> screen.comments.size() == 3);
        // Row 1 is the reader's edited comment, and for the author, option 0 on another user's
        // comment deletes it.
        longPressAndPick(1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.waitUntil("the author's deletion", () -> screen.comments.size() == 2);
        assertTrue(commentBy(fx.reader, "Lovely lines, truly") == null);
    }

    @Test
    public void aReplyTypedOverTheMentionIsSentWhole() {
        PoemFixture fx = new PoemFixture(backend.server.store());
        backend.server.store().addComment(fx.first.id, fx.poet.id, "Thanks for reading");
        PoemFixture.logIn(fx.reader);
        screen = Robolectric.buildActivity(PoemShowAllComments.class, new Intent().putExtra("poemId", String.valueOf(fx.first.id))
                .putExtra("poemAuthorId", String.valueOf(fx.poet.id)).putExtra("poemTitle", "Morning")).setup().get();
        list = screen.findViewById(R.id.showAllCommentsRvComments);
        Backend.waitUntil("the comments", () -> screen.comments.size() == 1);
        Backend.waitUntil("the look for more", () -> screen.findViewById(R.id.showAllCommentsProgressBar).getVisibility() == View.GONE);

        row(0).findViewById(R.id.bookViewCommentBtnResponse).performClick();
        EditText field = screen.findViewById(R.id.showAllCommentsEtAddComment);
        // Replaces the whole field, mention included, with new text.
        field.getText().replace(0, field.length(), "I really liked this one");
        // Appending nothing and tapping send submits the field as it now stands.
        send("");
        Backend.waitUntil("the reply", () -> screen.comments.size() == 2);
        assertTrue(commentBy(fx.reader, "I really liked this one") != null);
    }
}
