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
        Backend.waitUntil("the free-trial answer", () -> !play.viewModel.trialAvailable.get());
        assertEquals("0", com.google.gson.JsonParser.parseString(new DatabaseWriteTask().loadValue("get_purchase_information"))
                .getAsJsonObject().getAsJsonObject("data").get("is_free_available").getAsString());
        assertEquals(0, play.plansContainer.getChildCount());

        play.onClickPurchase(null);
        assertNull(shadowOf(play).getNextStartedActivity());
        play.findViewById(R.id.btnRestore).performClick();
        assertEquals("Subscription not found", ShadowToast.getTextOfLatestToast());
    }
}
