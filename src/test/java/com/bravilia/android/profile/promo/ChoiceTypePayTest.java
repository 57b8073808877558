/*
 * Robolectric test of promoting a book, plus static helpers that the poem promo test reuses.
 * promotion and place add Store promotions and promoted works whose ids come from list sizes;
 * names reads the plan titles a RecyclerView shows; submit presses the confirm button of the
 * latest dialog. The test goes from the book Choice screen to ChoiceTypePay. It shows that card
 * payment needs the public offer accepted and fails through the web page, then spends an owned
 * package, which places the book as waiting and ends on Success.
 */
package com.bravilia.android.profile.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.book.create.CreateBookTest;
import com.bravilia.android.profile.good.Fail;
import com.bravilia.android.profile.good.GoodWebTest;
import com.bravilia.android.profile.good.Success;
import com.bravilia.android.profile.promo.book.Choice;
import com.bravilia.android.profile.promo.book.ChoiceTypePay;

import backend.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChoiceTypePayTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Ids are the list size plus one, unique only while promotions enter an empty list solely
     * through here. Every promotion costs 300 UAH and 9 USD.
     */
    public static Store.Promotion promotion(Store store, String kind, String name, int days, String... places) {
        Store.Promotion p = new Store.Promotion();
        p.id = store.promotions.size() + 1;
        p.kind = kind;
        p.name = name;
        // The alias is the name lowercased with spaces turned to underscores, for example "Top of
        // home" becomes top_of_home.
        p.alias = name.toLowerCase().replace(' ', '_');
        p.days = days;
        p.priceUah = "300";
        p.priceUsd = "9";
        p.places = places;
        store.promotions.add(p);
        return p;
    }

    /** the work placed by the promotion, as moderation leaves it: waiting, or access until expireAt */
    public static Store.Promoted place(Store store, Store.Work w, Store.Promotion p, String status, long expireAt) {
        Store.Promoted placed = new Store.Promoted();
        // Uses the same size-based id rule as promotion. The owner is taken from the work's
        // userId.
        placed.id = store.promoted.size() + 1;
        placed.workId = w.id;
        placed.userId = w.userId;
        placed.promotionId = p.id;
        placed.status = status;
        placed.expireAt = expireAt;
        store.promoted.add(placed);
        return placed;
    }

    /**
     * Reads only the rows currently laid out as children, in view order, so it fits short lists
     * that show whole.
     */
    static List<String> names(RecyclerView rows) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            l.add(((TextView) rows.getChildAt(i).findViewById(R.id.promoAdapterTvName)).getText().toString());
        return l;
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Clicks submit on the most recent dialog, so it must follow the click that opened that
     * dialog.
     */
    static void submit() {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.promoAnotherBtnSubmit).performClick();
    }

    @Test
    public void promoteABookPayingFailsAndAnOwnedPackageIsUsed() throws Exception {
        Store store = backend.server.store();
        Store.Work book = store.publish(store.addWork("book", CreateBookTest.signIn(backend).id, "The Long Road"));
        promotion(store, "book", "Top of home", 7, "Home", "Top");
        Store.Promotion banner = promotion(store, "book", "Genre banner", 14, "Genres");
        promotion(store, "poem", "Poem of the day", 1, "Home");
        // The writer owns one Genre banner package. The pay screen lists it as owned, and spending
        // it brings the count to 0.
        banner.owned.put(book.userId, 1);

        Choice choice = open(Choice.class, new Intent().putExtra("bookId", String.valueOf(book.id)));
        RecyclerView plans = choice.findViewById(R.id.promoChoiceRvMain);
        TextView title = choice.findViewById(R.id.promoChoiceTitleBook);
        // The poem promotion is left out: only the two book plans show, in the order they were
        // added.
        Backend.waitUntil("the plans and the book", () -> names(plans).equals(List.of("Top of home", "Genre banner"))
                && title.getText().toString().equals("The Long Road"));
        // A promotion's places are joined with blank lines between them.
        assertEquals("Home\n\nTop", ((TextView) plans.getChildAt(0).findViewById(R.id.promoAdapterTvPlaces)).getText().toString());
        plans.getChildAt(0).findViewById(R.id.promoAdapterBtnBuy).performClick();
        ChoiceTypePay pay = open(ChoiceTypePay.class, Backend.nextScreen(choice));

        // paying needs the public offer accepted
        pay.findViewById(R.id.promoChoiceTypeRlPayBankCard).performClick();
        // Without the offer box ticked, the card row shows a dialog with the contract text and
        // starts no screen.
        assertEquals(pay.getString(R.string.promoPayPublicOfferContract2),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.promoAnotherTvMessage)).getText().toString());
        assertNull(shadowOf(pay).getNextStartedActivity());
        ((CheckBox) pay.findViewById(R.id.promoChoiceTypeCbOffer)).setChecked(true);
        pay.findViewById(R.id.promoChoiceTypeRlPayBankCard).performClick();
        GoodWebPromo web = open(GoodWebPromo.class, Backend.nextScreen(pay));
        GoodWebTest.followPage(web);
        // The web page leads to Fail. Its retry returns to Choice with the same book id as a
        // string.
        Fail fail = open(Fail.class, Backend.nextScreen(web));
        fail.findViewById(R.id.goodFailBtnAgain).performClick();
        Intent retry = Backend.nextScreen(fail);
        assertEquals(Choice.class.getName(), retry.getComponent().getClassName());
        assertEquals(String.valueOf(book.id), retry.getStringExtra("bookId"));

        // the owned package: switch to it, then pay with it
        RecyclerView owned = pay.findViewById(R.id.promoChoiceTypeRvHavePromotion);
        // The pay screen is still open, and its owned list shows only Genre banner.
        Backend.waitUntil("the owned package", () -> names(owned).equals(List.of("Genre banner")));
        // The first click plus submit makes Genre banner the chosen promotion; the second pair
        // pays with it.
        owned.getChildAt(0).findViewById(R.id.promoAdapterBtnBuy).performClick();
        submit();
        assertEquals("Genre banner", ((TextView) pay.findViewById(R.id.promoChoiceTypeTvPromoName)).getText().toString());
        owned.getChildAt(0).findViewById(R.id.promoAdapterBtnBuy).performClick();
        submit();
        Intent toSuccess = Backend.nextScreen(pay);
        assertEquals(Success.class.getName(), toSuccess.getComponent().getClassName());
        // Paying with the owned package adds one promoted entry in waiting status and lowers the
        // owned count from 1 to 0.
        assertEquals(1, store.promoted.size());
        assertEquals("waiting", store.promoted.get(0).status);
        assertEquals(0, (int) banner.owned.get(book.userId));
        Success success = open(Success.class, toSuccess);
        // Success names the promotion and its 14 days.
        assertEquals("Promotion Genre banner 14 days",
                ((TextView) success.findViewById(R.id.goodSuccessPromoTvInfo)).getText().toString());
    }
}
