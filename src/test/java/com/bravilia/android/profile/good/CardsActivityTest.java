/*
 * Tests the saved payment cards screen. It seeds two cards for the signed-in user and one for
 * another user, then expects only the user's two cards listed. The test then makes the second card
 * the default and deletes the first after confirmation. Finally it follows the add-card path to
 * the verification page, which ends with a toast that no card was added and the page finishing.
 */
package com.bravilia.android.profile.good;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.book.create.CreateBookTest;

import backend.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardsActivityTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Builds a visa card with the id the caller picks and adds it straight to the store's card
     * list.
     */
    static Store.Card card(Store store, int userId, int id, String mask, boolean isDefault) {
        Store.Card c = new Store.Card();
        c.id = id;
        c.userId = userId;
        c.mask = mask;
        c.paySystem = "visa";
        c.isDefault = isDefault;
        store.cards.add(c);
        return c;
    }

    /**
     * Reads the mask from child 1 of each visible row. The test also addresses rows by child
     * index, using child 2 to set the default and child 3 to delete.
     */
    static List<String> masks(RecyclerView rows) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            l.add(((TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(1)).getText().toString());
        return l;
    }

    @Test
    public void listSetDefaultDeleteWithConfirmAndAddingFailsVerification() throws Exception {
        int me = CreateBookTest.signIn(backend).id;
        Store.Card first = card(backend.server.store(), me, 1, "4111 **** 1111", true), second = card(backend.server.store(), me, 2, "5500 **** 0004", false);
        // Uses id me + 1, so this card belongs to a different user and must not be listed.
        card(backend.server.store(), me + 1, 3, "3700 **** 0005", true);    // someone else's
        CardsActivity cards = Robolectric.buildActivity(CardsActivity.class).setup().get();
        RecyclerView rows = cards.findViewById(R.id.rv);
        Backend.waitUntil("two cards", () -> masks(rows).equals(List.of("4111 **** 1111", "5500 **** 0004")));

        ((ViewGroup) rows.getChildAt(1)).getChildAt(2).performClick();
        Backend.waitUntil("the second card the default", () -> second.isDefault && !first.isDefault);

        ((ViewGroup) rows.getChildAt(0)).getChildAt(3).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitUntil("one card left", () -> masks(rows).equals(List.of("5500 **** 0004")));
        // The store keeps two of the three seeded cards: the other user's card and the new
        // default.
        assertEquals(2, backend.server.store().cards.size());

        ArrayList<android.view.View> add = new ArrayList<>();
        // The add button is located by its label text.
        cards.getWindow().getDecorView().findViewsWithText(add, cards.getString(R.string.db_label_add_card), android.view.View.FIND_VIEWS_WITH_TEXT);
        add.get(0).performClick();
        Intent toVerify = Backend.nextScreen(cards);
        VerificationCard verify = Robolectric.buildActivity(VerificationCard.class, toVerify).setup().get();
        // Once the verification page has been followed, the failure toast and the page finishing
        // are expected.
        GoodWebTest.followPage(verify);
        assertEquals("The card was not added", ShadowToast.getTextOfLatestToast());
        assertTrue(verify.isFinishing());
    }
}
