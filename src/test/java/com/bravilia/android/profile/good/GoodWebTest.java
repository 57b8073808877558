/*
 * Robolectric tests of the payment paths that run through the GoodWeb WebView: buying Pro from
 * Description, paying with a saved card, and gifting Pro from DescriptionGift, plus the Success
 * and Fail screens. Each test signs in against the Backend rule's server, builds screens with
 * open, and moves on by taking the next started intent from Backend.nextScreen. followPage fetches
 * the page a GoodWeb loaded and hands its android: address to the WebView's client, which is how
 * both web payments here reach Fail. The promo tests reuse it.
 */
package com.bravilia.android.profile.good;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.book.create.CreateBookTest;
import com.bravilia.android.home.HomePage;
import com.bravilia.android.support.HttpClientHolder;

import unnamed.CardsViewModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class GoodWebTest {

    @Rule
    public Backend backend = new Backend();

    /** plays the browser (pointed, as the app's calls are, at bravilia.server): fetches the page the WebView was given and follows it to its "android:" address */
    public static void followPage(Activity screen) throws Exception {
        WebView web = screen.findViewById(R.id.goodWebWebView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page body is read whole as UTF-8. It must hold a url=android:... address of
        // lowercase letters and underscores, or the assertion fails and prints the page.
        String page = new String(HttpClientHolder.redirect(new URL(url)).openStream().readAllBytes(), "UTF-8");
        Matcher m = Pattern.compile("url=(android:[a-z_]+)").matcher(page);
        assertTrue(page, m.find());
        // Calling the client's shouldOverrideUrlLoading directly acts as the WebView navigating to
        // that address. The tests then read the screen it started.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1));
    }

    /**
     * Builds the activity with the given intent, runs setup (create, start, resume) and returns
     * it.
     */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void buyingProByThePaymentPageFailsAndRetryOffersPlay() throws Exception {
        CreateBookTest.signIn(backend);
        Description description = open(Description.class, new Intent());
        Button month = description.findViewById(R.id.goodDescriptionBtnBuyMonth);
        // The prices arrive from the server, so the test waits on the month label before reading
        // the year label.
        Backend.waitUntil("the prices", () -> month.getText().toString().equals("2.99 USD a month"));
        assertEquals("26.99 USD a year", ((Button) description.findViewById(R.id.goodDescriptionBtnBuyYear)).getText().toString());
        // a Pro user (as get_login_user stored it) is sent home
        description.getSharedPreferences("settings", 0).edit().putString("login_profit", "1").commit();
        month.performClick();
        assertEquals("You already have Pro", ShadowToast.getTextOfLatestToast());
        assertEquals(HomePage.class.getName(), Backend.nextScreen(description).getComponent().getClassName());
        // Setting login_profit back to "0" lets the same click go on to the web payment. commit
        // writes synchronously, so the click sees the new value.
        description.getSharedPreferences("settings", 0).edit().putString("login_profit", "0").commit();
        month.performClick();
        Intent toWeb = Backend.nextScreen(description);
        // The month button sends period "m"; the gift test shows "y" for the year button in the
        // page address.
        assertEquals("m", toWeb.getStringExtra("period"));

        GoodWeb web = open(GoodWeb.class, toWeb);
        followPage(web);
        Intent toFail = Backend.nextScreen(web);
        assertEquals(Fail.class.getName(), toFail.getComponent().getClassName());
        Fail fail = open(Fail.class, toFail);
        fail.findViewById(R.id.goodFailBtnAgain).performClick();
        // Retry after a failed Pro purchase leads to the Play screen, not back to Description.
        assertEquals(DescriptionPlay.class.getName(), Backend.nextScreen(fail).getComponent().getClassName());
    }

    @Test
    public void payingWithTheDefaultSavedCardIsRefused() {
        int me = CreateBookTest.signIn(backend).id;
        // Two saved cards are stored, the second flagged true. The wait then requires card id 2 to
        // be the one selected before paying.
        CardsActivityTest.card(backend.server.store(), me, 1, "4111 **** 1111", false);
        CardsActivityTest.card(backend.server.store(), me, 2, "5500 **** 0004", true);
        Description description = open(Description.class, new Intent());
        Button month = description.findViewById(R.id.goodDescriptionBtnBuyMonth);
        CardsViewModel cards = new ViewModelProvider(description).get(CardsViewModel.class);
        Backend.waitUntil("the prices and the default card", () -> month.getVisibility() == View.VISIBLE
                && cards.getSelectedSku() != null && cards.getSelectedSku().getId().equals("2"));
        month.performClick();
        Button pay = description.findViewById(R.id.payCardNavigationBtnPay);
        // The pay button becomes visible only after the month click. The server's refusal reaches
        // Fail as its errorMsg extra.
        Backend.waitUntil("the pay button", () -> pay.getVisibility() == View.VISIBLE);
        pay.performClick();
        Intent toFail = Backend.nextScreen(description);
        assertEquals(Fail.class.getName(), toFail.getComponent().getClassName());
        assertEquals("The bank refused the payment", toFail.getStringExtra("errorMsg"));
    }

    @Test
    public void aGiftOfProFailsAndRetryOpensTheGiftAgain() throws Exception {
        CreateBookTest.signIn(backend);
        // The friend's id, as a string, is the userId extra the gift screen is opened with and the
        // one the retry must carry back.
        String friend = String.valueOf(backend.server.store().addUser("friend", "friend@example.org", "secret123").id);
        DescriptionGift gift = open(DescriptionGift.class, new Intent().putExtra("userId", friend));
        gift.findViewById(R.id.goodDescriptionGiftBtnBuyYear).performClick();
        ((EditText) gift.findViewById(R.id.goodDescriptionGiftGiftEtMsg)).setText("Enjoy!");
        gift.findViewById(R.id.goodDescriptionGiftGiftBtnBuy).performClick();
        Intent toWeb = Backend.nextScreen(gift);
        assertEquals(GoodWeb.class.getName(), toWeb.getComponent().getClassName());

        GoodWeb web = open(GoodWeb.class, toWeb);
        // The gift message is URL-encoded in the loaded address, so "Enjoy!" appears as Enjoy%21,
        // after period y and the friend's id.
        assertTrue(shadowOf((WebView) web.findViewById(R.id.goodWebWebView)).getLastLoadedUrl()
                .contains("period=y&gift_pro_id=" + friend + "&gift_msg=Enjoy%21"));
        followPage(web);
        Fail fail = open(Fail.class, Backend.nextScreen(web));
        fail.findViewById(R.id.goodFailBtnAgain).performClick();
        // Retry after a failed gift reopens DescriptionGift for the same friend.
        Intent retry = Backend.nextScreen(fail);
        assertEquals(DescriptionGift.class.getName(), retry.getComponent().getClassName());
        assertEquals(friend, retry.getStringExtra("userId"));
    }

    /** Success shows a Pro user's valid-to date; Fail shows the error it was given */
    @Test
    public void resultScreens() {
        backend.server.store().setPro(CreateBookTest.signIn(backend).id);
        // The expected date is user 1's proUntil formatted as dd.MM.yy. It must both end the label
        // and equal the stored login_profit_date.
        String validTo = new java.text.SimpleDateFormat("dd.MM.yy").format(new java.util.Date(backend.server.store().user(1).proUntil));
        Success success = open(Success.class, new Intent());
        TextView date = success.findViewById(R.id.goodSuccessTv2);
        Backend.waitUntil("the valid-to date", () -> date.getText().toString().endsWith(validTo));
        assertEquals(validTo, success.getSharedPreferences("settings", 0).getString("login_profit_date", ""));

        // Fail needs no server call: it shows the errorMsg extra it was given.
        Fail fail = open(Fail.class, new Intent().putExtra("errorMsg", "The bank refused the payment"));
        assertEquals("The bank refused the payment", ((TextView) fail.findViewById(R.id.textError)).getText().toString());
    }
}
