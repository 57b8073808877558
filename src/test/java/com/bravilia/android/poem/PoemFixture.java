package com.bravilia.android.poem;

import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import backend.Store;

import com.bravilia.android.LoggedIn;


/** The poems' tests' shared start: an author with published poems, and the session the app keeps after logging in. */
public class PoemFixture {

    public final Store store;
    public final Store.User poet, reader;
    public final Store.Work first, second;

    public PoemFixture(Store store) {
        this.store = store;
        poet = store.addUser("poet", "poet@example.org", "secret123");
        poet.firstName = "Anna";
        poet.lastName = "Verse";
        reader = store.addUser("reader", "reader@example.org", "secret123");
        first = poem("Morning", "The sun comes up\nover the hill");
        second = poem("Evening", "The sun goes down\nbehind the sea");
    }

    public Store.Work poem(String title, String text) {
        Store.Work w = store.addWork("poem", poet.id, title);
        w.text = text;
        w.genres = ";3;";
        w.lang = "1";
        return store.publish(w);
    }

    /** what UserAccount.save leaves in the prefs "settings" */
    public static void logIn(Store.User u) {
        LoggedIn.as(u);
    }

    /** runs a toolbar menu item as a tap on it does */
    public static void tapMenu(Toolbar toolbar, int id) {
        Menu menu = toolbar.getMenu();
        menu.performIdentifierAction(id, 0);
    }
}
