/*
 * Tests comments on a book, both in BookView's comment block and on the full ShowAllComments
 * screen: posting, replying, liking, the first comment on a book with none, paging, editing one's
 * own comment through CommentEdit, and deletion by the book's owner. row and rowText lay out a
 * list so that a bound row can be read, and choose answers the long-press menu and its
 * confirmation dialog. all() opens the full list and waits for its first page. The assertions read
 * comments back from the Books rule's store, where commentsOf lists the newest first.
 */
package com.bravilia.android.book;

import static com.bravilia.android.book.Books.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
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
public class ShowAllCommentsTest {

    @Rule
    public Books b = new Books();

    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // Without a measure and layout pass the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        return list.findViewHolderForAdapterPosition(position);
    }

    static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).itemView.findViewById(id)).getText().toString();
    }

    /** picks an item of the long-press menu, then says yes when asked to confirm */
    static void choose(int item, boolean confirm) {
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null view is enough here, since performItemClick passes item as both the position and
        // the id to the menu's item listener.
        menu.getListView().performItemClick(null, item, item);
        // Actions that need confirming open a second dialog, and its positive button carries them
        // out.
        if (confirm) ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void writesRepliesAndLikesOnTheBookPage() {
        logIn(b.reader);
        BookView page = open(bookIntent(b.book));
        RecyclerView list = page.findViewById(R.id.bookViewContentRvCommentsBlock);
        Backend.waitUntil("the comments", () -> list.getAdapter() != null);
        ((EditText) page.findViewById(R.id.bookViewContentEtAddComment)).setText("five");
        click(page, R.id.bookViewContentBtnAddComment);
        // The newest comment comes first, so the one just posted is at index 0 and in row 0.
        Store.Comment five = b.store.commentsOf(b.book.id).get(0);
        assertEquals("five", five.text);
        assertEquals("reader", rowText(list, 0, R.id.bookViewCommentTvAuthorName));
        // The counter goes from the four seeded comments to 5.
        assertEquals("5", text(page, R.id.bookViewContentTvCommentsCounter));

        // Row 1 is a seeded comment written by the reader; Response prefills the input, so the
        // text is appended, yet the stored reply is just "agreed" and records the parent comment's
        // author.
        row(list, 1).itemView.findViewById(R.id.bookViewCommentBtnResponse).performClick();
        EditText input = page.findViewById(R.id.bookViewContentEtAddComment);
        input.setText(input.getText() + "agreed");
        click(page, R.id.bookViewContentBtnAddComment);
        Store.Comment reply = b.store.commentsOf(b.book.id).get(0);
        assertEquals("agreed", reply.text);
        assertEquals(b.reader.id, reply.parentUserId);

        // After the reply, row 0 holds "agreed" and row 1 holds "five", so this like goes to the
        // comment "five".
        row(list, 1).itemView.findViewById(R.id.bookViewCommentRlBlockLike).performClick();
        Backend.waitUntil("the like", () -> five.likes.contains(b.reader.id));
    }

    private ShowAllComments all() {
        ShowAllComments screen = Robolectric.buildActivity(ShowAllComments.class, new Intent().putExtra("bookId", String.valueOf(b.book.id))
                .putExtra("bookAuthorId", b.author.id).putExtra("bookTitle", b.book.title)).setup().get();
        RecyclerView list = screen.findViewById(R.id.showAllCommentsRvComments);
        // At least 15 rows mark the first page as loaded.
        Backend.waitUntil("a page of comments", () -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 15);
        return screen;
    }

    @Test
    public void takesTheFirstCommentOfABookWithoutComments() {
        // Clearing the store leaves the list empty, so the wait below is on the progress bar
        // rather than on an adapter.
        b.store.comments.clear();
        logIn(b.reader);
        ShowAllComments screen = Robolectric.buildActivity(ShowAllComments.class, new Intent().putExtra("bookId", String.valueOf(b.book.id))
                .putExtra("bookAuthorId", b.author.id).putExtra("bookTitle", b.book.title)).setup().get();
        Backend.waitUntil("no comments", () -> screen.findViewById(R.id.showAllCommentsProgressBar).getVisibility() == android.view.View.GONE);
        ((EditText) screen.findViewById(R.id.showAllCommentsEtAddComment)).setText("first");
        screen.findViewById(R.id.showAllCommentsBtnAddComment).performClick();
        RecyclerView list = screen.findViewById(R.id.showAllCommentsRvComments);
        Backend.waitUntil("the comment shown", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals("first", rowText(list, 0, R.id.bookViewCommentTvText));
        assertEquals("first", b.store.commentsOf(b.book.id).get(0).text);
    }

    @Test
    public void pagesEditsOwnCommentsAndTheOwnerDeletesAny() {
        // The 14 extra comments plus the four seeded ones make 18, more than a first page of 15.
        for (int i = 0; i < 14; i++) b.store.addComment(b.book.id, b.author.id, "more " + i);
        logIn(b.reader);
        ShowAllComments screen = all();
        RecyclerView list = screen.findViewById(R.id.showAllCommentsRvComments);
        list.scrollToPosition(14);
        // Scrolling to row 14 loads the remaining rows, up to 18.
        Backend.waitUntil("the next page", () -> list.getAdapter().getItemCount() == 18);
        // The oldest seeded comment, "one", sits last at row 17.
        assertEquals("one", rowText(list, 17, R.id.bookViewCommentTvText));

        row(list, 17).itemView.performLongClick();
        // On the reader's own comment, the first menu item opens CommentEdit without a
        // confirmation dialog.
        choose(0, false);
        Intent edit = Backend.nextScreen(screen);
        CommentEdit editor = Robolectric.buildActivity(CommentEdit.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.commentEditEtEditComment)).setText("one, edited");
        editor.findViewById(R.id.commentEditBtnEditComment).performClick();
        // The editor finishes once the server has answered, and the store's index 17 is still the
        // comment "one".
        Backend.waitUntil("the edit", editor::isFinishing);
        assertEquals("one, edited", b.store.commentsOf(b.book.id).get(17).text);

        logIn(b.author);
        ShowAllComments owner = all();
        RecyclerView ownerList = owner.findViewById(R.id.showAllCommentsRvComments);
        Store.Comment four = b.store.commentsOf(b.book.id).get(14);
        // The fourteen "more" comments fill rows 0 to 13, so row 14 is the newest seeded comment,
        // "four".
        assertEquals("four", rowText(ownerList, 14, R.id.bookViewCommentTvText));
        row(ownerList, 14).itemView.performLongClick();
        // For the book's owner, the first menu item on a comment written by someone else deletes
        // it after a confirmation.
        choose(0, true);
        Backend.waitUntil("the deletion", () -> !rowText(ownerList, 14, R.id.bookViewCommentTvText).equals("four"));
        // The following comment, "three", moves up into row 14.
        assertEquals("three", rowText(ownerList, 14, R.id.bookViewCommentTvText));
        assertTrue(!b.store.comments.containsKey(four.id));
    }
}
