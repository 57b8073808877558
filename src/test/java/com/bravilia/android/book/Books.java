package com.bravilia.android.book;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import backend.Store;

import com.bravilia.android.Backend;
import com.bravilia.android.LoggedIn;
import com.bravilia.android.R;
import com.bravilia.android.objects.Book;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The book tests' rule: the stub backend holding a published book of an author, with chapters and comments, and a reader */
public class Books extends Backend {

    public Store store;
    public Store.User author, reader;
    public Store.Work book;
    public Store.Chapter first, second;

    /** an author's published book with two chapters (and a draft), four comments and a second book of its genre */
    @Override
    protected void before() throws Throwable {
        super.before();
        store = server.store();
        author = store.addUser("ann", "ann@example.org", "secret123");
        author.firstName = "Ann";
        author.lastName = "Writer";
        reader = store.addUser("reader", "reader@example.org", "secret123");
        book = store.publish(store.addWork("book", author.id, "Sea Tales"));
        book.genres = ";1;2;";
        book.text = "Stories of the sea.";
        first = store.addChapter(book.id, "The Harbour", "<p>" + "word ".repeat(300) + "</p>");
        second = store.addChapter(book.id, "The Storm", "<p>" + "word ".repeat(100) + "</p>");
        store.addChapter(book.id, "Draft", "<p>unseen</p>");
        first.status = second.status = "publish";
        for (String text : new String[]{"one", "two", "three", "four"}) store.addComment(book.id, reader.id, text);
        store.publish(store.addWork("book", author.id, "River Tales")).genres = ";2;";
    }

    public static SharedPreferences logIn(Store.User u) {
        LoggedIn.as(u);
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
    }

    public static BookView open(Intent intent) {
        BookView screen = Robolectric.buildActivity(BookView.class, intent).setup().get();
        View progress = screen.findViewById(R.id.bookViewRlPb);
        Backend.waitUntil("the book", () -> progress.getVisibility() == View.GONE);
        return screen;
    }

    public static Intent bookIntent(Store.Work w) {
        return new Intent(RuntimeEnvironment.getApplication(), BookView.class).putExtra("book", new Book(w.id, w.userId));
    }

    /** clicks a button that the screen makes clickable again once the server has answered */
    public static void click(BookView screen, int id) {
        View v = screen.findViewById(id);
        v.performClick();
        Backend.waitUntil("the answer", v::isClickable);
    }

    public static String text(BookView screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
