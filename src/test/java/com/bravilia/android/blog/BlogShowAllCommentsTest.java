/*
 * Robolectric tests of the blog comments screen against the stub backend. Each test seeds the
 * store with BlogViewTest.posts, logs a user in, opens the screen for the second post, and checks
 * both the visible rows and the stored comments after clicks. open waits for the first rows and
 * the page load that follows. row lays out the list so that row holders exist. send types and
 * submits a comment. menu long-presses a row and picks a dialog item. Both the list and the store
 * are ordered newest first.
 */
package com.bravilia.android.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlogShowAllCommentsTest {

    /**
     * The rule starts a fresh backend for each test and, after it, waits out the app's background
     * calls.
     */
    @Rule
    public Backend backend = new Backend();

    private BlogShowAllComments screen;

    /** opened from a blog list, which passes only the post's id */
    private RecyclerView open(Store.Work post, int rows) {
        // Only blogId is passed, unlike the extras BlogView sends, so the screen must work from
        // the id alone.
        screen = Robolectric.buildActivity(BlogShowAllComments.class, new Intent(RuntimeEnvironment.getApplication(), BlogShowAllComments.class)
                .putExtra("blogId", String.valueOf(post.id))).setup().get();
        RecyclerView list = screen.findViewById(R.id.showAllCommentsRvComments);
        Backend.waitUntil(rows + " comments", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        row(list, 0, R.id.bookViewCommentTvText);   // the first layout asks for the next page; it answers before anything is posted
        Backend.waitUntil("the next page", () -> screen.findViewById(R.id.showAllCommentsProgressBar).getVisibility() == View.GONE);
        return list;
    }

    private static <T extends View> T row(RecyclerView list, int position, int id) {
        // Without a measure and layout pass the RecyclerView has no holders, and
        // findViewHolderForAdapterPosition returns null. A row must fit in the 1000 by 3000 pixel
        // area to get one.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private void send(String text) {
        EditText input = screen.findViewById(R.id.showAllCommentsEtAddComment);
        // Appending keeps any text already in the field, such as the mention that a reply button
        // puts there.
        input.setText(input.getText() + text);
        screen.findViewById(R.id.showAllCommentsBtnAddComment).performClick();
        // The test takes an emptied input as the sign that the screen finished sending.
        Backend.waitUntil("the comment sent", () -> input.length() == 0);
    }

    /** long-presses a comment and picks an item of its menu, confirming a delete */
    private static void menu(RecyclerView list, int position, int item, boolean confirm) {
        // The menu items depend on who is logged in: on the reader's own comment, item 0 opens the
        // editor and item 1 deletes; for the post's author, item 0 on another user's comment
        // deletes.
        row(list, position, R.id.bookViewCommentTvText).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        // The delete item brings up a second dialog; its positive button confirms.
        if (confirm) ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static List<String> texts(Store store, Store.Work post) {
        List<String> l = new ArrayList<>();
        // The comment texts as the store keeps them, newest first.
        store.commentsOf(post.id).forEach(c -> l.add(c.text));
        return l;
    }

    @Test
    public void writesRepliesLikesEditsAndDeletesComments() {
        Store store = backend.server.store();
        // The second post starts with two comments: "Nice one" by the other user, then "Thanks" by
        // the author, which is newest and so is shown first.
        Store.Work post = BlogViewTest.posts(store)[1];
        Store.User reader = store.addUser("reader", "reader@example.org", "secret123");
        BlogViewTest.logIn(reader);
        RecyclerView list = open(post, 2);
        assertEquals("Thanks", ((TextView) row(list, 0, R.id.bookViewCommentTvText)).getText().toString());
        assertEquals("Ann Lee", ((TextView) row(list, 0, R.id.bookViewCommentTvAuthorName)).getText().toString());

        send("Great post");
        assertEquals("reader", ((TextView) row(list, 0, R.id.bookViewCommentTvAuthorName)).getText().toString());
        // After the first send the rows are "Great post", "Thanks" and "Nice one". Row 2 belongs
        // to the other user, so the reply button fills the input with a mention of that user's
        // name.
        row(list, 2, R.id.bookViewCommentBtnResponse).performClick();
        assertEquals("@bob ", ((EditText) screen.findViewById(R.id.showAllCommentsEtAddComment)).getText().toString());
        send("thank you");
        // The stored reply is only "thank you": the mention typed by the reply button is not kept
        // in the text, and the reply is linked to a parent user instead.
        assertEquals(List.of("thank you", "Great post", "Thanks", "Nice one"), texts(store, post));
        assertEquals(store.user(2).id, store.commentsOf(post.id).get(0).parentUserId);
        assertEquals("thank you", ((TextView) row(list, 0, R.id.bookViewCommentTvText)).getText().toString());

        // Row 3 is now "Nice one", which had no likes, so liking it takes the count from 0 to 1.
        row(list, 3, R.id.bookViewCommentRlBlockLike).performClick();
        Store.Comment nice = store.commentsOf(post.id).get(3);
        Backend.waitUntil("the like", () -> nice.likes.contains(reader.id));
        assertEquals("1", ((TextView) row(list, 3, R.id.bookViewCommentTvLike)).getText().toString());

        // Row 1 is the reader's own "Great post"; item 0 without a confirm opens the editor.
        menu(list, 1, 0, false);
        Intent edit = Backend.nextScreen(screen);
        CommentEditBlog editor = Robolectric.buildActivity(CommentEditBlog.class, edit).setup().get();
        EditText editText = editor.findViewById(R.id.commentEditEtEditComment);
        assertEquals("Great post", editText.getText().toString());
        // An empty edit is refused and the editor stays open; a non-empty one is saved and the
        // editor finishes.
        editText.setText("");
        editor.findViewById(R.id.commentEditBtnEditComment).performClick();
        assertFalse(editor.isFinishing());
        editText.setText("Great post, really");
        editor.findViewById(R.id.commentEditBtnEditComment).performClick();
        Backend.waitUntil("the edit", editor::isFinishing);
        assertEquals("Great post, really", store.commentsOf(post.id).get(1).text);

        // Deleting row 0, "thank you", takes the list from 4 rows to 3.
        menu(list, 0, 1, true);
        Backend.waitUntil("the delete", () -> list.getAdapter().getItemCount() == 3);
        assertEquals(List.of("Great post, really", "Thanks", "Nice one"), texts(store, post));
    }

    @Test
    public void thePostsAuthorMayOnlyDeleteOthersComments() {
        Store store = backend.server.store();
        Store.Work post = BlogViewTest.posts(store)[1];
        BlogViewTest.logIn(store.user(post.userId));
        RecyclerView list = open(post, 2);
        menu(list, 1, 0, true);
        Backend.waitUntil("the delete", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(List.of("Thanks"), texts(store, post));
    }
}
