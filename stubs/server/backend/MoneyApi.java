// Stand-in backend for tests (not the real server): Pro, payments, saved cards, promotions and the profile
// statistics. Nothing here ever pays: Google Play purchases cannot be verified here, card charges are refused,
// the payment pages report failure and card verification fails. Only test code makes a user Pro (Store.setPro).
// Start: java -cp "target/test-classes:$(cat target/cp-test.txt)" backend.StubServer [port] (see StubServer).
/*
 * "A" = id + id2; "api{...}" as in StubServer; the API token as in StubServer. PAGE = an HTML page that
 * sends the WebView to the "android:" address named.
 *
 *  /api/v1/gpurchase/information  token                     -> api{ok, data{is_free_available "1" never Pro | "0"}}
 *  /api/v1/gpurchase/process      token, productId, purchaseToken -> api{error "already pro"} Pro | api{error} not verified
 *  /api/check_prices.php          -                         -> [{month_uah, year_uah, month_usd, year_usd}]
 *  /api/get_login_user_date_pro.php  A                      -> "0" no session | [{valid_to "yyyy-MM-dd HH:mm:ss"}]
 *  /api/pay_portmone_android_pro_use_card  token, period, card_id (own), update_pro?, gift_pro_id?, gift_msg?,
 *                                 currency?                 -> api{ok, "already pro"} | api{error} refused
 *  /api/pay_portmone_android_start (GET)  user_id, token, period?, update_pro?, gift_pro_id? ... -> PAGE
 *                                 android:already (Pro, no renewal, no gift) | android:fail_pay
 *  /api/users/cards/get           token                     -> api{ok, data{cards[{id, user_id, card_mask, pay_system,
 *                                                               default_pay "0"/"1"}]}}
 *  /api/users/cards/set_default   token, card_id (own)      -> the same, that card the only default
 *  /api/users/cards/delete        token, card_id (own)      -> the same, without that card
 *  /api/users/cards/verification (GET)  token               -> PAGE android:fail_verification_card
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import backend.StubServer.Reply;
import backend.StubServer.Route;
import backend.Store.Card;
import backend.Store.User;

class MoneyApi {

    /** Pro prices: month and year, in UAH and USD */
    private static final String[] PRICES = {"99", "899", "2.99", "26.99"};

    private final Store store;

    MoneyApi(Store store) {
        this.store = store;
    }

    void routes(Map<String, Route> r) {
        r.put("/api/v1/gpurchase/information", f -> signed(f, u -> {
            JsonObject data = new JsonObject();
            data.addProperty("is_free_available", u.proUntil == 0 ? "1" : "0");
            return ok("", data);
        }));
        r.put("/api/v1/gpurchase/process", f -> signed(f, u -> AccountApi.api("error",
                u.pro ? "already pro" : "The purchase could not be verified with Google Play", null)));
        r.put("/api/check_prices.php", f -> {
            JsonObject o = new JsonObject();
            String[] keys = {"month_uah", "year_uah", "month_usd", "year_usd"};
            for (int i = 0; i < keys.length; i++) o.addProperty(keys[i], PRICES[i]);
            JsonArray a = new JsonArray();
            a.add(o);
            return Reply.json(a);
        });
        r.put("/api/get_login_user_date_pro.php", f -> {
            User u = store.session(f);
            if (u == null) return Reply.text("0");
            JsonObject o = new JsonObject();
            o.addProperty("valid_to", u.proUntil == 0 ? "" : Store.time(u.proUntil));
            JsonArray a = new JsonArray();
            a.add(o);
            return Reply.json(a);
        });
        r.put("/api/pay_portmone_android_pro_use_card", f -> signed(f, u -> {
            if (card(u, f.get("card_id")) == null) return AccountApi.api("error", "Unknown card", null);
            if (u.pro && !f.has("update_pro") && !f.has("gift_pro_id")) return ok("already pro", null);
            return AccountApi.api("error", "The bank refused the payment", null);
        }));
        r.put("/api/pay_portmone_android_start", f -> {
            User u = store.byToken(f);
            boolean already = u != null && u.pro && !f.has("update_pro") && !f.has("gift_pro_id");
            return page(already ? "android:already" : "android:fail_pay");
        });
        r.put("/api/users/cards/get", f -> signed(f, this::cards));
        r.put("/api/users/cards/set_default", f -> signed(f, u -> {
            Card c = card(u, f.get("card_id"));
            if (c == null) return AccountApi.api("error", "Unknown card", null);
            for (Card other : store.cards) if (other.userId == u.id) other.isDefault = other == c;
            return cards(u);
        }));
        r.put("/api/users/cards/delete", f -> signed(f, u -> {
            Card c = card(u, f.get("card_id"));
            if (c == null) return AccountApi.api("error", "Unknown card", null);
            store.cards.remove(c);
            return cards(u);
        }));
        r.put("/api/users/cards/verification", f -> page("android:fail_verification_card"));
    }

    interface UserAction {
        Reply on(User u) throws Exception;
    }

    /** runs the action for the user of the API token, else api{error} */
    private Reply signed(Form f, UserAction action) throws Exception {
        User u = store.byToken(f);
        return u == null ? AccountApi.api("error", "Unauthenticated", null) : action.on(u);
    }

    private static Reply ok(String msg, JsonObject data) {
        JsonObject o = new JsonObject();
        if (data != null) o.add("data", data);
        return AccountApi.api("ok", msg, o);
    }

    /** the payment service's page: it sends the WebView on to the given address */
    private static Reply page(String to) {
        String html = "<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + to + "\"></head>"
                + "<body><script>location.href='" + to + "';</script></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private Card card(User u, String id) {
        for (Card c : store.cards) if (c.userId == u.id && String.valueOf(c.id).equals(id.trim())) return c;
        return null;
    }

    private Reply cards(User u) {
        JsonArray a = new JsonArray();
        for (Card c : store.cards) {
            if (c.userId != u.id) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(c.id));
            o.addProperty("user_id", String.valueOf(c.userId));
            o.addProperty("card_mask", c.mask);
            o.addProperty("pay_system", c.paySystem);
            o.addProperty("default_pay", c.isDefault ? "1" : "0");
            a.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("cards", a);
        return ok("", data);
    }
}
