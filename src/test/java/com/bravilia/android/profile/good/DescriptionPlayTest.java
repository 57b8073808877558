/*
 * Robolectric tests of the DescriptionPlay screen, run against the Backend rule's server. The
 * first test opens the screen with the "updatePro" extra for a signed-in Pro user and binds no
 * billing service. It checks the free-trial flag against the stored purchase information, and
 * checks that neither purchase nor restore leads anywhere. The second test installs PlayBilling
 * first, so plans appear, then drives a purchase result and a restore to their failure outcomes.
 */
package com.bravilia.android.profile.good;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.book.create.CreateBookTest;
import com.bravilia.android.support.DatabaseWriteTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DescriptionPlayTest {

    @Rule
    public Backend backend = new Backend();

    /** a user who has had Pro renews (Success's button): no free trial; no Play service here, so no plan and no purchase */
    @Test
    public void renewalReadsTheFreeTrialAndFindsNoPlayPurchase() {
        backend.server.store().setPro(CreateBookTest.signIn(backend).id);
        DescriptionPlay play = Robolectric.buildActivity(DescriptionPlay.class, new Intent().putExtra("updatePro", true)).setup().get();
        // The condition also requires a non-empty stored get_purchase_information value, so the
        // JSON parse below never runs on an empty string.
        Backend.waitUntil("the free-trial answer", () -> !play.viewModel.trialAvailable.get()
                && !new DatabaseWriteTask().loadValue("get_purchase_information").isEmpty());
        assertEquals("0", com.google.gson.JsonParser.parseString(new DatabaseWriteTask().loadValue("get_purchase_information"))
                .getAsJsonObject().getAsJsonObject("data").get("is_free_available").getAsString());
        // With no billing service bound, no plan row is added to the container.
        assertEquals(0, play.plansContainer.getChildCount());

        // The click handler is called directly with a null view. Without any plan, no purchase
        // screen starts and restore finds no subscription.
        play.onClickPurchase(null);
        assertNull(shadowOf(play).getNextStartedActivity());
        play.findViewById(R.id.btnRestore).performClick();
        assertEquals("Subscription not found", ShadowToast.getTextOfLatestToast());
    }

    /** with a Play service: the plans show; a purchase fails the placeholder licence key; a restored subscription is refused by the server */
    @Test
    public void plansShownPurchaseAndRestoreEndInFailure() {
        CreateBookTest.signIn(backend);
        PlayBilling play = new PlayBilling().install();
        play.owned.add("pro1month");
        DescriptionPlay screen = Robolectric.buildActivity(DescriptionPlay.class).setup().get();
        // The plans are the three that PlayBilling.getSkuDetails describes, and the first one,
        // pro1month, is the one selected.
        Backend.waitUntil("the three plans", () -> screen.plansContainer.getChildCount() == 3);
        assertEquals("pro1month", screen.viewModel.selectedSku.get().productId);

        screen.onClickPurchase(null);
        // Play's answer to the purchase flow (the library's request code 32459)
        screen.onActivityResult(32459, android.app.Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PlayBilling.purchase("pro1month")).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
        // Even with an OK result code and purchase data in the intent, the screen must report
        // billing as unavailable.
        assertEquals("Google Play billing is not available", ShadowToast.getTextOfLatestToast());

        // Restore meets pro1month among PlayBilling's owned subscriptions. The Fail intent that
        // follows carries the error text in its errorMsg extra.
        screen.findViewById(R.id.btnRestore).performClick();
        Intent toFail = Backend.nextScreen(screen);
        assertEquals(Fail.class.getName(), toFail.getComponent().getClassName());
        assertEquals("The purchase could not be verified with Google Play", toFail.getStringExtra("errorMsg"));
    }
}
