/*
 * Robolectric test of the poem promotion's status screen, built on ChoiceTypePayTest's helpers and
 * GoodWebTest.followPage. The poem already has a waiting Poem of the day placement, so buying
 * another plan through the web page lands on PromoStatus instead of Fail, and that screen shows
 * the waiting state. The test then switches the placement to access with an expiry. A freshly
 * opened PromoStatus shows the running state and its end date.
 */
package com.bravilia.android.profile.promo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.book.create.CreateBookTest;
import com.bravilia.android.profile.good.GoodWebTest;
import com.bravilia.android.profile.promo.poem.Choice;
import com.bravilia.android.profile.promo.poem.ChoiceTypePay;

import backend.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PromoStatusTest {

    @Rule
    public Backend backend = new Backend();

    static String text(PromoStatus s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    /** a poem whose promotion waits for moderation: paying again leads to its status; then it runs until its expiry */
    @Test
    public void waitingForModerationThenAccessWithExpiry() throws Exception {
        Store store = backend.server.store();
        Store.Work poem = store.publish(store.addWork("poem", CreateBookTest.signIn(backend).id, "Rain"));
        // The book promotion is added so the wait below also checks that the poem Choice lists
        // only the two poem plans.
        ChoiceTypePayTest.promotion(store, "book", "Top of home", 7, "Home");
        Store.Promotion day = ChoiceTypePayTest.promotion(store, "poem", "Poem of the day", 1, "Home");
        ChoiceTypePayTest.promotion(store, "poem", "Poem of the week", 7, "Home");
        Store.Promoted placed = ChoiceTypePayTest.place(store, poem, day, "waiting", 0);

        Choice choice = ChoiceTypePayTest.open(Choice.class, new Intent().putExtra("poemId", String.valueOf(poem.id)));
        RecyclerView plans = choice.findViewById(R.id.promoChoiceRvMain);
        TextView title = choice.findViewById(R.id.promoPoemTvTitle);
        Backend.waitUntil("the poem plans and the poem", () -> ChoiceTypePayTest.names(plans).equals(List.of("Poem of the day", "Poem of the week"))
                && title.getText().toString().equals("Rain"));
        // Index 1 buys Poem of the week, yet the status screen describes the existing Poem of the
        // day placement.
        plans.getChildAt(1).findViewById(R.id.promoAdapterBtnBuy).performClick();
        ChoiceTypePay pay = ChoiceTypePayTest.open(ChoiceTypePay.class, Backend.nextScreen(choice));
        ((CheckBox) pay.findViewById(R.id.promoChoiceTypeCbOffer)).setChecked(true);
        pay.findViewById(R.id.promoChoiceTypeRlPayBankCard).performClick();
        GoodWebPromo web = ChoiceTypePayTest.open(GoodWebPromo.class, Backend.nextScreen(pay));
        GoodWebTest.followPage(web);

        // Because a placement is waiting, the web page leads to PromoStatus rather than to Fail.
        PromoStatus waiting = ChoiceTypePayTest.open(PromoStatus.class, Backend.nextScreen(web));
        Backend.waitUntil("the moderation status", () -> text(waiting, R.id.promoStatusTvTitle).equals("Waiting for moderation"));
        // A one-day promotion is written with the singular "day".
        assertEquals("Promotion Poem of the day 1 day", text(waiting, R.id.promoStatusTvPromo));

        // The store entry is changed in place; a new PromoStatus opened with the poemId reads it
        // afresh.
        placed.status = "access";
        // expireAt is one day past the store's clock, and the message prints it as dd.MM.yy.
        placed.expireAt = store.now() + Duration.ofDays(1).toMillis();
        PromoStatus running = ChoiceTypePayTest.open(PromoStatus.class, new Intent().putExtra("poemId", String.valueOf(poem.id)));
        Backend.waitUntil("the running status", () -> text(running, R.id.promoStatusTvTitle).equals("Promoted"));
        assertEquals("The promotion Poem of the day runs until " + new SimpleDateFormat("dd.MM.yy").format(new Date(placed.expireAt)) + ".",
                text(running, R.id.promoStatusTvMessage));
    }
}
