// Stand-in backend for tests (not the real server): Pro, payments, saved cards, promotions and the profile
// statistics. Nothing here ever pays: Google Play purchases cannot be verified here, card charges are refused,
// the payment pages report failure and card verification fails. Only test code makes a user Pro (Store.setPro).
// Start: java -cp "target/test-classes:$(cat target/cp-test.txt)" backend.StubServer [port] (see StubServer).
/*
 * "A" = id + id2; "api{...}" as in StubServer; the API token as in StubServer. PAGE = an HTML page that
 * sends the WebView to the "android:" address named.
 *
 *  /api/v1/gpurchase/information  token                     -> api{ok, data{is_free_available "1" never Pro | "0"}}
 *  /api/v1/gpurchase/process      token, productId, purchaseToken -> api{ok "already pro"} Pro | api{error} not verified
 *  /api/check_prices.php          -                         -> [{month_uah, year_uah, month_usd, year_usd}]
 *  /api/get_login_user_date_pro.php  A                      -> "0" no session | [{valid_to "yyyy-MM-dd HH:mm:ss"}]
 *  /api/pay_portmone_android_pro_use_card  token, period, card_id (own), update_pro?, gift_pro_id?, gift_msg?,
 *                                 currency?                 -> api{ok "already pro"} | api{error} refused
 *  /api/pay_portmone_android_start (GET)  user_id, token, period?, update_pro?, gift_pro_id? ... -> PAGE
 *                                 android:already (Pro, no renewal, no gift) | android:fail_pay
 *  /api/users/cards/get           token                     -> api{ok, data{cards[{id, user_id, card_mask, pay_system,
 *                                                               default_pay "0"/"1"}]}}
 *  /api/users/cards/set_default   token, card_id (own)      -> the same, that card the only default
 *  /api/users/cards/delete        token, card_id (own)      -> the same, without that card
 *  /api/users/cards/verification (GET)  token               -> PAGE android:fail_verification_card
 * PROMOTION = {id, name, alias, active "1", days, price_uah, price_usd, has_logo "0", logo_url "", name_lang_json null,
 *   promotion_places[{id, alias, name}], active_user_promotion_count (the caller's unused packages)}
 * "in process" = the work has a promotion waiting for moderation or running (access, not expired).
 *  /api/get_book_by_id            book_id                   -> api{ok, data{book{id, user_id, title, description, genres,
 *                                                               cover_thumb_url, views, age_status, user{USER2}}}} | api{error}
 *  /api/get_poem_by_id            poem_id                   -> api{ok, data{poem{Book2 fields, user{USER2}}}} | api{error}
 *  /api/get_all_promotions/book|poem, /api/have_promotions (books), /api/have_promotions/poem
 *                                 token                     -> api{ok, data{promotions[PROMOTION]}}
 *  /api/pay_android_promotion_use_my    token, promotion_id, promoted_id, promoted_type (own work)
 *                                 -> api{ok "content in process"} | api{ok "successfully. wait for confirmation"} (a package
 *                                    used: the work waits for moderation) | api{error} no such package
 *  /api/pay_android_promotion_use_card  the same + card_id (own) -> api{ok "content in process"} | api{error} refused
 *  /api/pay_portmone_android_promotion_start (GET)  token, promotion_id, promoted_id, promoted_type
 *                                 -> PAGE android:content_in_process | android:fail_pay_promo
 *  /api/get_promotion_info        token, promoted_id, promoted_type -> api{ok, data{promotion_content{id, user_id,
 *                                 promoted_id, promoted_type, status waiting|access, promotion_id, comment, expire_at
 *                                 (null while waiting), promotion{PROMOTION}}}} | HTTP 404 api{error} none
 * USER2 = {id, full_name, username, avatar_url}.
 * Statistics of the caller's own works (KIND: type book_type | poem_type | blog_type); "0" = no session. A period
 * (type_view day | month | year) is one of the last 7 days, months or years, UTC; follows and bookmarks count in
 * the period they were made (Store followedAt, bookmarkedAt), those of unknown time in the totals only.
 *  /api/get_user_statistics_views.php  A                    -> [{bo, po, bl}] views of the books, poems, blog posts
 *  /api/get_user_statistics_views.php  A, type KIND          -> [{id, title, views, created_at}] newest first
 *  /api/get_user_statistics_detail.php A, type KIND, type_detail bookmarks | likes | comments, type_view_date? +
 *                                 in_date? (a period's first day) -> [{id, title, sum, created_at, sum_day (made
 *                                 in that period)?}]
 *  /api/get_user_charts.php       A, type followers, type_view -> [{load_amount 7, pos0..pos6 (period starts,
 *                                 newest first), fo0..fo6 (new followers), fo (all followers), female, male}]
 *  /api/get_user_charts.php       A, type bookmarks, type_view -> [{load_amount 7, pos0.., bo0.., po0.., bl0.. (new
 *                                 bookmarks of books, poems, blog posts), lib_bo, lib_po, lib_bl (all)}]
 *  /api/users/authors/0           token                     -> api{ok, users{data[USER2 + followers_records_count,
 *                                 is_follower_count], next_page_url null, prev_page_url null}}: the caller's active
 *                                 readers, those who bookmarked, liked or commented the most of their works first.
 *                                 (Only "0", the caller: other ids are a book's readers, served with the books.)
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import backend.StubServer.Reply;
import backend.StubServer.Route;
import backend.Store.Card;
import backend.Store.Promoted;
import backend.Store.Promotion;
import backend.Store.User;
import backend.Store.Work;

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
        r.put("/api/v1/gpurchase/process", f -> signed(f, u -> u.pro ? ok("already pro", null)
                : AccountApi.api("error", "The purchase could not be verified with Google Play", null)));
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
        r.put("/api/get_book_by_id", f -> workReply(store.work("book", f.get("book_id")), "book"));
        r.put("/api/get_poem_by_id", f -> workReply(store.work("poem", f.get("poem_id")), "poem"));
        for (String kind : new String[]{"book", "poem"}) {
            r.put("/api/get_all_promotions/" + kind, f -> promotions(f, kind));
            r.put(kind.equals("book") ? "/api/have_promotions" : "/api/have_promotions/poem", f -> promotions(f, kind));
        }
        r.put("/api/pay_android_promotion_use_my", f -> promote(f, (u, w, p) -> {
            if (p.owned.getOrDefault(u.id, 0) == 0) return AccountApi.api("error", "You have no such package", null);
            p.owned.merge(u.id, -1, Integer::sum);
            Promoted c = new Promoted();
            c.id = store.promoted.size() + 1;
            c.userId = u.id;
            c.workId = w.id;
            c.promotionId = p.id;
            c.createdAt = store.now();
            store.promoted.add(c);
            return ok("successfully. wait for confirmation", null);
        }));
        r.put("/api/pay_android_promotion_use_card", f -> promote(f, (u, w, p) -> card(u, f.get("card_id")) == null
                ? AccountApi.api("error", "Unknown card", null) : AccountApi.api("error", "The bank refused the payment", null)));
        r.put("/api/pay_portmone_android_promotion_start", f -> {
            Work w = store.work(f.get("promoted_type"), f.get("promoted_id"));
            return page(w != null && store.promotedOf(w) != null ? "android:content_in_process" : "android:fail_pay_promo");
        });
        r.put("/api/get_promotion_info", this::promotionInfo);
        r.put("/api/get_user_statistics_views.php", f -> statistics(f, (u, mine) -> {
            JsonArray a = new JsonArray();
            if (f.has("type")) {
                for (Work w : mine) a.add(row(w, "views", w.views));
            } else {
                JsonObject o = new JsonObject();
                for (String kind : KINDS) o.addProperty(kind.substring(0, 2), String.valueOf(
                        store.works(kind).stream().filter(w -> w.userId == u.id).mapToInt(w -> w.views).sum()));
                a.add(o);
            }
            return Reply.json(a);
        }));
        r.put("/api/get_user_statistics_detail.php", f -> statistics(f, (u, mine) -> {
            long[] period = f.has("in_date") ? period(f.get("type_view_date"), f.get("in_date")) : null;
            JsonArray a = new JsonArray();
            for (Work w : mine) {
                Map<Integer, Long> times = new java.util.HashMap<>();
                switch (f.get("type_detail")) {
                    case "bookmarks" -> w.bookmarks.forEach(id -> times.put(id, w.bookmarkedAt.getOrDefault(id, 0L)));
                    case "likes" -> w.likes.forEach(id -> times.put(id, 0L));
                    case "comments" -> store.commentsOf(w.id).forEach(c -> times.put(c.id, c.createdAt));
                    default -> { }
                }
                JsonObject o = row(w, "sum", times.size());
                if (period != null) o.addProperty("sum_day", String.valueOf(count(times.values(), period)));
                a.add(o);
            }
            return Reply.json(a);
        }));
        r.put("/api/get_user_charts.php", this::charts);
        r.put("/api/users/authors/0", f -> signed(f, this::activeReaders));
    }

    private Reply activeReaders(User me) {
        Map<Integer, Integer> acts = new java.util.HashMap<>();   // reader id -> bookmarks, likes and comments
        for (Work w : store.works.values()) {
            if (w.userId != me.id) continue;
            w.bookmarks.forEach(id -> acts.merge(id, 1, Integer::sum));
            w.likes.forEach(id -> acts.merge(id, 1, Integer::sum));
            store.commentsOf(w.id).forEach(c -> acts.merge(c.userId, 1, Integer::sum));
        }
        acts.remove(me.id);
        JsonArray data = new JsonArray();
        acts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).forEach(e -> {
            User u = store.user(e.getKey());
            JsonObject o = user2(u);
            o.addProperty("followers_records_count", String.valueOf(store.followersOf(u.id).size()));
            o.addProperty("is_follower_count", u.following.contains(me.id) ? "1" : "0");
            data.add(o);
        });
        JsonObject users = new JsonObject();
        users.add("data", data);
        users.add("next_page_url", JsonNull.INSTANCE);
        users.add("prev_page_url", JsonNull.INSTANCE);
        JsonObject o = new JsonObject();
        o.add("users", users);
        return AccountApi.api("ok", "", o);
    }

    private static final String[] KINDS = {"book", "poem", "blog"};

    interface StatisticsAction {
        Reply on(User u, java.util.List<Work> mine) throws Exception;
    }

    /** the session's user and their works of the requested kind (type), newest first */
    private Reply statistics(Form f, StatisticsAction action) throws Exception {
        User u = store.session(f);
        if (u == null) return Reply.text("0");
        java.util.List<Work> mine = new java.util.ArrayList<>();
        for (Work w : store.works(f.get("type").replace("_type", ""))) if (w.userId == u.id) mine.add(w);
        return action.on(u, mine);
    }

    private static JsonObject row(Work w, String count, int n) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(w.id));
        o.addProperty("title", w.title);
        o.addProperty(count, String.valueOf(n));
        o.addProperty("created_at", Store.time(w.createdAt));
        return o;
    }

    /** the start of the i-th last period (0 = the current one) of day | month | year, UTC */
    private java.time.ZonedDateTime start(String view, int i) {
        java.time.ZonedDateTime today = java.time.Instant.ofEpochMilli(store.now()).atZone(java.time.ZoneOffset.UTC)
                .truncatedTo(java.time.temporal.ChronoUnit.DAYS);
        return switch (view) {
            case "month" -> today.withDayOfMonth(1).minusMonths(i);
            case "year" -> today.withDayOfYear(1).minusYears(i);
            default -> today.minusDays(i);
        };
    }

    /** {from, to} in ms of the period of the given view that begins on day (yyyy-MM-dd) */
    private static long[] period(String view, String day) {
        java.time.ZonedDateTime from = java.time.LocalDate.parse(day.substring(0, 10)).atStartOfDay(java.time.ZoneOffset.UTC);
        java.time.ZonedDateTime to = view.equals("month") ? from.plusMonths(1) : view.equals("year") ? from.plusYears(1) : from.plusDays(1);
        return new long[]{from.toInstant().toEpochMilli(), to.toInstant().toEpochMilli()};
    }

    private static int count(java.util.Collection<Long> times, long[] period) {
        int n = 0;
        for (long t : times) if (t >= period[0] && t < period[1]) n++;
        return n;
    }

    private Reply charts(Form f) {
        User u = store.session(f);
        if (u == null) return Reply.text("0");
        String view = f.get("type_view");
        boolean followers = f.get("type").equals("followers");
        JsonObject o = new JsonObject();
        o.addProperty("load_amount", "7");
        Map<String, java.util.List<Long>> times = new java.util.HashMap<>();   // series -> when each event was
        if (followers) {
            times.put("fo", new java.util.ArrayList<>());
            int female = 0, male = 0;
            for (User fan : store.followersOf(u.id)) {
                times.get("fo").add(fan.followedAt.getOrDefault(u.id, 0L));
                if (fan.gender.equals("female")) female++;
                if (fan.gender.equals("male")) male++;
            }
            o.addProperty("female", String.valueOf(female));
            o.addProperty("male", String.valueOf(male));
        } else {
            for (String kind : KINDS) {
                java.util.List<Long> l = new java.util.ArrayList<>();
                for (Work w : store.works(kind))
                    if (w.userId == u.id) for (int id : w.bookmarks) l.add(w.bookmarkedAt.getOrDefault(id, 0L));
                times.put(kind.substring(0, 2), l);
            }
        }
        for (int i = 0; i < 7; i++) {
            java.time.ZonedDateTime from = start(view, i);
            long[] period = period(view, from.toLocalDate().toString());
            o.addProperty("pos" + i, from.toLocalDate().toString());
            for (Map.Entry<String, java.util.List<Long>> e : times.entrySet())
                o.addProperty(e.getKey() + i, String.valueOf(count(e.getValue(), period)));
        }
        for (Map.Entry<String, java.util.List<Long>> e : times.entrySet())
            o.addProperty(followers ? e.getKey() : "lib_" + e.getKey(), String.valueOf(e.getValue().size()));
        JsonArray a = new JsonArray();
        a.add(o);
        return Reply.json(a);
    }

    interface PromoteAction {
        Reply on(User u, Work w, Promotion p) throws Exception;
    }

    /** the caller's own work and a promotion of its kind: "content in process" when one runs or waits already */
    private Reply promote(Form f, PromoteAction action) throws Exception {
        return signed(f, u -> {
            Work w = store.work(f.get("promoted_type"), f.get("promoted_id"));
            Promotion p = promotion(f.get("promotion_id"));
            if (w == null || w.userId != u.id || p == null || !p.kind.equals(w.kind))
                return AccountApi.api("error", "Nothing to promote", null);
            return store.promotedOf(w) != null ? ok("content in process", null) : action.on(u, w, p);
        });
    }

    private Promotion promotion(String id) {
        try {
            return store.promotion(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Reply promotions(Form f, String kind) {
        User u = store.byToken(f);
        JsonArray a = new JsonArray();
        for (Promotion p : store.promotions) if (p.kind.equals(kind)) a.add(promotionJson(p, u));
        JsonObject data = new JsonObject();
        data.add("promotions", a);
        return ok("", data);
    }

    private static JsonObject promotionJson(Promotion p, User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(p.id));
        o.addProperty("name", p.name);
        o.addProperty("alias", p.alias);
        o.addProperty("active", "1");
        o.addProperty("days", String.valueOf(p.days));
        o.addProperty("price_uah", p.priceUah);
        o.addProperty("price_usd", p.priceUsd);
        o.addProperty("has_logo", "0");
        o.addProperty("logo_url", "");
        o.add("name_lang_json", JsonNull.INSTANCE);
        JsonArray places = new JsonArray();
        for (int i = 0; i < p.places.length; i++) {
            JsonObject place = new JsonObject();
            place.addProperty("id", String.valueOf(i + 1));
            place.addProperty("alias", Store.slug(p.places[i]));
            place.addProperty("name", p.places[i]);
            places.add(place);
        }
        o.add("promotion_places", places);
        o.addProperty("active_user_promotion_count", String.valueOf(u == null ? 0 : p.owned.getOrDefault(u.id, 0)));
        return o;
    }

    private Reply promotionInfo(Form f) throws Exception {
        return signed(f, u -> {
            Work w = store.work(f.get("promoted_type"), f.get("promoted_id"));
            Promoted c = w == null ? null : store.promotedOf(w);
            if (c == null) {
                Reply none = AccountApi.api("error", "No promotion", null);
                return new Reply(404, none.type(), none.body());
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(c.id));
            o.addProperty("user_id", String.valueOf(c.userId));
            o.addProperty("promoted_id", String.valueOf(w.id));
            o.addProperty("promoted_type", w.kind);
            o.addProperty("status", c.status);
            o.addProperty("promotion_id", String.valueOf(c.promotionId));
            o.add("comment", Rows.orNull(c.comment));
            o.add("expire_at", c.status.equals("access") ? Rows.orNull(Store.time(c.expireAt)) : JsonNull.INSTANCE);
            o.add("promotion", promotionJson(store.promotion(c.promotionId), u));
            JsonObject data = new JsonObject();
            data.add("promotion_content", o);
            return ok("", data);
        });
    }

    /** USER2 */
    private JsonObject user2(User a) {
        JsonObject user = new JsonObject();
        user.addProperty("id", String.valueOf(a.id));
        user.addProperty("full_name", a.firstName == null ? a.username : (a.firstName + " " + (a.lastName == null ? "" : a.lastName)).trim());
        user.addProperty("username", a.username);
        user.addProperty("avatar_url", a.avatar.isEmpty() ? "" : store.baseUrl + "/uploads/user_" + a.id + "/avatar/" + a.avatar);
        return user;
    }

    /** a book or poem as the promotion screens read it, with its author */
    private Reply workReply(Work w, String kind) {
        if (w == null) return AccountApi.api("error", "Not found", null);
        JsonObject user = user2(store.user(w.userId));
        String cover = w.cover.isEmpty() ? "" : store.baseUrl + "/uploads/user_" + w.userId + "/covers/" + w.cover;
        JsonObject o = new JsonObject();
        String[][] fields = {{"id", String.valueOf(w.id)}, {"user_id", String.valueOf(w.userId)}, {"title", w.title},
                {"description", w.text}, {"text", w.text}, {"slug", w.slug}, {"status", w.status}, {"cover", w.cover},
                {"genres", w.genres}, {"lang", w.lang}, {"cover_url", cover}, {"cover_thumb_url", cover},
                {"views", String.valueOf(w.views)}, {"age_status", w.ageStatus}, {"created_at", Store.time(w.createdAt)},
                {"updated_at", Store.time(w.updatedAt)}, {"has_cover", w.cover.isEmpty() ? "0" : "1"}};
        for (String[] kv : fields) o.addProperty(kv[0], kv[1]);
        o.add("user", user);
        JsonObject data = new JsonObject();
        data.add(kind, o);
        return ok("", data);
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
