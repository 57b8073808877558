/*
 * Robolectric tests of the screen that lists one user's books, poems and blogs, run against the
 * in-process backend rule whose store each test fills before opening the activity. The helpers
 * seed published works plus one draft, start the activity with the user id, name and starting tab
 * as extras, read a row's text, and replay a finished drag on the item-touch adapter. Together the
 * tests check that the owner sees drafts and promotion states, that a drag writes the new sort
 * order to the store, that a dragged row opens its own book, that a reload flag refreshes the list
 * on return, and that another user's lists leave drafts out and cannot be reordered.
 */
package com.bravilia.android.profile.all;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.Store;

import com.bravilia.android.Backend;
import com.bravilia.android.LoggedIn;
import com.bravilia.android.R;
import com.bravilia.android.objects.Book;
import com.bravilia.android.profile.promo.ChoiceTypePayTest;
import com.bravilia.android.profile.Lists;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.ItemTouchAdapter;

@RunWith(RobolectricTestRunner.class)
public class AllBooksPoemsAndOtherTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Returns published + 1 works for the user. Indexes 0 to published - 1 are published and
     * titled with the kind and a 1-based number, and the last index is an unpublished draft. For
     * example, works(u, "book", 1) gives {"book 1" published, "draft book"}.
     */
    private Store.Work[] works(Store.User u, String kind, int published) {
        Store s = backend.server.store();
        Store.Work[] w = new Store.Work[published + 1];
        for (int i = 0; i < published; i++) w[i] = s.publish(s.addWork(kind, u.id, kind + " " + (i + 1)));
        w[published] = s.addWork(kind, u.id, "draft " + kind);
        return w;
    }

    private static AllBooksPoemsAndOther open(Store.User u, int tab) {
        // The user id travels as a String extra even though the store's id is numeric.
        return Robolectric.buildActivity(AllBooksPoemsAndOther.class, new Intent().putExtra("userId", String.valueOf(u.id))
                .putExtra("userName", u.username).putExtra("startTab", tab)).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** what DragSortCallback hands on when a row is long-pressed, dragged from one place to another and let go */
    private static void drag(ItemTouchAdapter adapter, int from, int to) {
        // Calls the two hooks in the order a drag produces them: the move first, then the finish.
        adapter.onItemMove(from, to);
        adapter.onDragFinished();
    }

    @Test
    public void ownListsShowDraftsAndPromotionsAndKeepTheOrderDragged() {
        Store.User me = LoggedIn.as(backend.server.store().addUser("writer", "writer@example.org", "secret123"));
        Store.Work[] books = works(me, "book", 1), poems = works(me, "poem", 1);
        // Three published blogs plus a draft, so four blog rows are expected further down.
        works(me, "blog", 3);
        Store s = backend.server.store();
        // The published book gets a placement with access lasting one day (86,400,000 ms past the
        // store's clock). The draft's placement is waiting with end time 0, which is why the two
        // rows below show different promo texts.
        Store.Promotion top = ChoiceTypePayTest.promotion(s, "book", "Top", 7, "Home");
        ChoiceTypePayTest.place(s, books[0], top, "access", s.now() + 86_400_000L);
        ChoiceTypePayTest.place(s, books[1], top, "waiting", 0);
        AllBooksPoemsAndOther all = open(me, 1);
        assertEquals("writer", ((TextView) all.findViewById(R.id.allListGenreTitle)).getText().toString());

        // Two book rows, with the draft at row 0 and the published book at row 1.
        RecyclerView bookList = Lists.rows(all.booksFragment.booksRecycler, 2);
        View draft = Lists.row(bookList, 0), book = Lists.row(bookList, 1);
        assertEquals("draft book", text(draft, R.id.profileViewTvBooksListName));
        assertEquals(all.getString(R.string.waitingModeration), text(draft, R.id.profileViewTvPromoText));
        assertTrue(text(book, R.id.profileViewTvPromoText).startsWith(all.getString(R.string.promoExpireAt) + " "));
        // Moving row 1 to row 0 puts the published book first. The store should then hold
        // books[0].sort == 0 and books[1].sort == 1, and waitUntil polls until the saved order
        // arrives.
        drag(all.booksFragment.adapter, 1, 0);
        Backend.waitUntil("the books' order", () -> books[0].sort == 0 && books[1].sort == 1);

        Lists.rows(all.poemsFragment.poemsRecycler, 2);
        drag(all.poemsFragment.adapter, 1, 0);
        Backend.waitUntil("the poems' order", () -> poems[0].sort == 0 && poems[1].sort == 1);

        // Four blog rows, with the draft listed first.
        RecyclerView blogs = Lists.rows(all.blogsFragment.recyclerView, 4);
        assertEquals("draft blog", text(Lists.row(blogs, 0), R.id.blogsListAdapterBodyTitle));
    }

    @Test
    public void aDraggedBookRowOpensItsOwnBook() {
        Store.User me = LoggedIn.as(backend.server.store().addUser("writer", "writer@example.org", "secret123"));
        works(me, "book", 1);
        AllBooksPoemsAndOther all = open(me, 1);
        RecyclerView bookList = Lists.rows(all.booksFragment.booksRecycler, 2);
        Lists.row(bookList, 1);
        drag(all.booksFragment.adapter, 1, 0);
        // After the move, row 0 holds "book 1", so the click must open that book rather than the
        // draft that sat at row 0 before the drag.
        Lists.row(bookList, 0).findViewById(R.id.profileViewRlBooksListRoot).performClick();
        Book opened = Backend.nextScreen(all).getParcelableExtra("book");
        assertEquals("book 1", opened.getTitle());
    }

    @Test
    public void aBookWrittenMeanwhileIsListedOnReturn() {
        Store.User me = LoggedIn.as(backend.server.store().addUser("writer", "writer@example.org", "secret123"));
        works(me, "book", 1);
        // The controller is kept so the lifecycle can be driven by hand further down.
        ActivityController<AllBooksPoemsAndOther> screen = Robolectric.buildActivity(AllBooksPoemsAndOther.class,
                new Intent().putExtra("userId", String.valueOf(me.id)).putExtra("userName", me.username).putExtra("startTab", 1)).setup();
        RecyclerView bookList = Lists.rows(screen.get().booksFragment.booksRecycler, 2);
        // what CreateBook does on saving a new book while this screen waits behind it
        backend.server.store().addWork("book", me.id, "new book");
        screen.get().getSharedPreferences("settings", 0).edit().putBoolean("user_books_need_reload", true).commit();
        // Stepping from pause through resume stands for coming back from another screen. With the
        // reload flag set, the list is expected to grow from two rows to three.
        screen.pause().stop().restart().start().resume();
        Lists.rows(bookList, 3);
        // The new work is never published, so it is a second draft. The expected order is the
        // newer draft, then the older draft, then the published book.
        assertEquals("new book", text(Lists.row(bookList, 0), R.id.profileViewTvBooksListName));
        assertEquals("draft book", text(Lists.row(bookList, 1), R.id.profileViewTvBooksListName));
        assertEquals("book 1", text(Lists.row(bookList, 2), R.id.profileViewTvBooksListName));
    }

    @Test
    public void anotherUsersListsLeaveDraftsOutAndCannotBeDragged() {
        Store.User writer = backend.server.store().addUser("writer", "writer@example.org", "secret123");
        // The logged-in user is the reader, while the lists opened belong to the writer.
        LoggedIn.as(backend.server.store().addUser("reader", "reader@example.org", "secret123"));
        works(writer, "book", 2);
        works(writer, "poem", 2);
        works(writer, "blog", 2);
        AllBooksPoemsAndOther all = open(writer, 0);
        Lists.rows(all.blogsFragment.recyclerView, 2);
        Lists.rows(all.poemsFragment.poemsRecycler, 2);
        // Two rows per list means each of the three drafts is left out for a visitor.
        RecyclerView bookList = Lists.rows(all.booksFragment.booksRecycler, 2);
        assertEquals(View.GONE, Lists.row(bookList, 0).findViewById(R.id.booksListItemBtnSort).getVisibility());
        // A hidden sort handle and a null touch callback mean rows cannot be dragged.
        assertEquals(null, all.booksFragment.touchCallback);
    }
}
