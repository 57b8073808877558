// Stand-in backend for tests (not the real server): profiles, follows, a user's works and their order, bookmarks,
// notifications (stored from the push path), bans by editors and moderators.
// Start: java -cp "target/test-classes:$(cat target/cp-test.txt)" backend.StubServer [port] (see StubServer).
/*
 * Paths served (see StubServer for "A" and "api{...}"). Lists page by "from", PAGE rows a page; "null" = no rows.
 *  /api/get_more_data_profile_user.php   id or username, login_user_id? -> "error" no such user | [{PROFILE}, {books, blogs,
 *                                         poems}, {followers}, {following}]; is_block "0" | "i_block" (the viewer blocked
 *                                         the profile) | "me_block" (the profile blocked the viewer)
 *  /api/get_all_user_books2.php          from, user_id, login_user_id?, publish? (only published) -> [BOOK_ROW + PROMO]
 *  /api/get_all_user_poems.php           the same, firs_position_id? (from that poem on) -> [POEM_ROW + PROMO]
 *  /api/get_all_user_blogs.php, /api/get_all_user_blogs_for_profile.php   from, user_id, login_user_id? -> [BLOG_ROW]
 *                                         (drafts only for their author)
 *  /api/set_book_sort, /api/set_poem_sort   token, sort_data[0..n] = own work ids in order -> api{ok} | api{error}
 *  /api/get_followers.php, /api/get_follow.php   from, user_id, login_user_id? -> [AUTHOR_ROW] (maybe [])
 *  /api/send_push_notification2.php      type_notification, to_user_id, username (the sender), user_id?, book_id | poem_id
 *                                         | blog_id, chapter_id?, comment_text? -> "1" stored as a notification row for
 *                                         to_user_id; new_book, new_chapter, poem_new, blog_new: one for each follower;
 *                                         the push is kept in store().pushes
 *  /api/add_user_to_ban.php              A (an editor or moderator), ban_user_id, days, permanent "0"/"1", reason -> "1" | "0"
 *  /api/get_my_bookmarks_book.php | _poem.php | _blog.php   login_user_id, from -> [BOOK_ROW | POEM_ROW | BLOG_ROW]
 *  /api/get_user_notification.php        A, from, off_notifications? / where_in_notifications? ("like;poem_like")
 *                                         -> "0" no session | [NOTIFICATION], newest first
 *  /api/delete_all_notifications.php     A                         -> "1" | "0" no session
 * PROMO = promo_book_id | promo_poem_id (null = none), promo_status, promo_expire_at, promo_alias, promo_logo_url, promo_logo.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.StubServer.Reply;
import backend.StubServer.Route;
import backend.Store.Notification;
import backend.Store.User;
import backend.Store.Work;

class ProfileApi {

    static final int PAGE = 10;
    private static final List<String> FAN_OUT = Arrays.asList("new_book", "new_chapter", "poem_new", "blog_new");

    private final Store store;
    private final Rows rows;

    ProfileApi(Store store) {
        this.store = store;
        this.rows = new Rows(store);
    }

    void routes(Map<String, Route> r) {
        r.put("/api/get_more_data_profile_user.php", this::profile);
        r.put("/api/get_all_user_books2.php", f -> works(f, "book"));
        r.put("/api/get_all_user_poems.php", f -> works(f, "poem"));
        r.put("/api/get_all_user_blogs.php", f -> works(f, "blog"));
        r.put("/api/get_all_user_blogs_for_profile.php", f -> works(f, "blog"));
        r.put("/api/set_book_sort", f -> sort(f, "book"));
        r.put("/api/set_poem_sort", f -> sort(f, "poem"));
        r.put("/api/get_followers.php", f -> users(f, true));
        r.put("/api/get_follow.php", f -> users(f, false));
        r.put("/api/send_push_notification2.php", this::push);
        r.put("/api/add_user_to_ban.php", this::ban);
        r.put("/api/get_my_bookmarks_book.php", f -> bookmarks(f, "book"));
        r.put("/api/get_my_bookmarks_poem.php", f -> bookmarks(f, "poem"));
        r.put("/api/get_my_bookmarks_blog.php", f -> bookmarks(f, "blog"));
        r.put("/api/get_user_notification.php", this::notifications);
        r.put("/api/delete_all_notifications.php", f -> {
            User me = store.session(f);
            if (me != null) store.notifications.removeIf(n -> n.toUserId == me.id);
            return Reply.text(me == null ? "0" : "1");
        });
    }

    private static int id(Form f, String key) {
        try {
            return Integer.parseInt(f.get(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** one page of rows from "from" on; "null" when the page is empty */
    private static Reply page(Form f, List<JsonObject> all) {
        return page(f, all, "null");
    }

    private static Reply page(Form f, List<JsonObject> all, String empty) {
        int from = Math.min(Math.max(id(f, "from"), 0), all.size());
        List<JsonObject> page = all.subList(from, Math.min(from + PAGE, all.size()));
        return Reply.text(page.isEmpty() ? empty : Rows.array(page).toString());
    }

    private Reply profile(Form f) {
        User u = f.has("id") ? store.user(id(f, "id")) : store.byUsername(f.get("username"));
        if (u == null) return Reply.text("error");
        int viewer = id(f, "login_user_id");
        User me = store.user(viewer);
        JsonObject o = rows.author(u, viewer);
        o.addProperty("avatar", u.avatar);
        o.addProperty("profit", u.pro ? "1" : "0");
        o.addProperty("gender", u.gender);
        o.addProperty("verifed", u.verified ? "1" : "0");
        o.addProperty("bio", u.bio);
        o.addProperty("instagram", u.instagram);
        o.addProperty("fb", u.fb);
        o.addProperty("site", u.site);
        o.addProperty("cover", u.cover);
        o.addProperty("is_block", me != null && me.blocked.contains(u.id) ? "i_block" : u.blocked.contains(viewer) ? "me_block" : "0");
        JsonObject counts = new JsonObject();
        for (String kind : new String[]{"book", "blog", "poem"})
            counts.addProperty(kind + "s", String.valueOf(worksOf(u.id, kind, u.id != viewer).size()));
        JsonObject followers = new JsonObject(), following = new JsonObject();
        followers.addProperty("followers", String.valueOf(store.followersOf(u.id).size()));
        following.addProperty("following", String.valueOf(u.following.size()));
        JsonArray a = new JsonArray();
        a.add(o);
        a.add(counts);
        a.add(followers);
        a.add(following);
        return Reply.json(a);
    }

    /** a user's works of a kind in the author's order (newest first where none is set) */
    private List<Work> worksOf(int userId, String kind, boolean publishedOnly) {
        List<Work> l = new ArrayList<>();
        for (Work w : store.works(kind))
            if (w.userId == userId && (!publishedOnly || w.status.equals("publish"))) l.add(w);
        l.sort(Comparator.comparingInt(w -> w.sort));
        return l;
    }

    private JsonObject row(Work w, int viewer) {
        return rows.promo(w.kind.equals("book") ? rows.book(w, viewer) : w.kind.equals("poem") ? rows.poem(w, viewer) : rows.blog(w, viewer), w);
    }

    private Reply works(Form f, String kind) {
        int owner = id(f, "user_id"), viewer = id(f, "login_user_id");
        boolean publishedOnly = f.has("publish") || (kind.equals("blog") && owner != viewer);
        List<JsonObject> l = new ArrayList<>();
        List<Work> works = worksOf(owner, kind, publishedOnly);
        Work first = store.work(kind, f.get("firs_position_id"));   // a feed opened at a tapped work starts there
        for (Work w : works.subList(Math.max(0, works.indexOf(first)), works.size())) l.add(row(w, viewer));
        return page(f, l);
    }

    private Reply sort(Form f, String kind) {
        User me = store.byToken(f);
        if (me == null) return AccountApi.api("error", "Unauthenticated", null);
        for (int i = 0; f.has("sort_data[" + i + "]"); i++) {
            Work w = store.work(kind, f.get("sort_data[" + i + "]"));
            if (w != null && w.userId == me.id) w.sort = i;
        }
        return AccountApi.api("ok", "", null);
    }

    private Reply users(Form f, boolean followers) {
        User u = store.user(id(f, "user_id"));
        List<JsonObject> l = new ArrayList<>();
        if (u != null) {
            List<User> users = new ArrayList<>();
            if (followers) users.addAll(store.followersOf(u.id));
            else for (int id : u.following) users.add(store.user(id));
            for (User x : users) l.add(rows.author(x, id(f, "login_user_id")));
        }
        return page(f, l, "[]");
    }

    private Reply push(Form f) {
        User from = store.byUsername(f.get("username"));     // the sender's name from its prefs
        if (from == null) from = store.user(id(f, "user_id"));
        String type = f.get("type_notification");
        if (from == null || type.isEmpty()) return Reply.text("0");
        store.pushes.add(new HashMap<>(f.fields));
        List<Integer> to = new ArrayList<>();
        if (FAN_OUT.contains(type)) for (User u : store.followersOf(from.id)) to.add(u.id);
        else if (store.user(id(f, "to_user_id")) != null) to.add(id(f, "to_user_id"));
        for (int t : to) {
            Notification n = store.notify(type, from.id, t);
            for (String k : new String[]{"book_id", "poem_id", "blog_id"}) if (f.has(k)) n.workId = id(f, k);
            n.chapterId = id(f, "chapter_id");
            n.text = f.get("comment_text");
        }
        return Reply.text("1");
    }

    private Reply ban(Form f) {
        User me = store.session(f), u = store.user(id(f, "ban_user_id"));
        if (me == null || !(me.editor || me.moderator) || u == null) return Reply.text("0");
        store.ban(u.id, id(f, "days"), f.get("permanent").equals("1"), f.get("reason"));
        return Reply.text("1");
    }

    private Reply bookmarks(Form f, String kind) {
        int viewer = id(f, "login_user_id");
        List<JsonObject> l = new ArrayList<>();
        for (Work w : store.works(kind)) if (w.bookmarks.contains(viewer)) l.add(row(w, viewer));
        return page(f, l);
    }

    private Reply notifications(Form f) {
        User me = store.session(f);
        if (me == null) return Reply.text("0");
        List<String> off = Arrays.asList(f.get("off_notifications").split(";")), only = Arrays.asList(f.get("where_in_notifications").split(";"));
        List<JsonObject> l = new ArrayList<>();
        for (Notification n : store.notifications)
            if (n.toUserId == me.id && !off.contains(n.type) && (!f.has("where_in_notifications") || only.contains(n.type)))
                l.add(0, notification(n, me));
        return page(f, l);
    }

    /** NOTIFICATION: the sender, and the book, poem or blog post (and chapter) it is about; what is absent is null */
    private JsonObject notification(Notification n, User me) {
        User from = store.user(n.fromUserId);
        Work w = store.works.get(n.workId);
        Store.Chapter ch = store.chapters.get(n.chapterId);
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(n.id));
        o.addProperty("type_notification", n.type);
        o.addProperty("from_user_id", String.valueOf(from.id));
        o.addProperty("to_user_id", String.valueOf(n.toUserId));
        o.add("comment_id", JsonNull.INSTANCE);
        o.add("chapter_id", ch == null ? JsonNull.INSTANCE : Rows.orNull(String.valueOf(ch.id)));
        o.add("chapter_title", ch == null ? JsonNull.INSTANCE : Rows.orNull(ch.title));
        o.add("chapter_clap", ch == null ? JsonNull.INSTANCE : Rows.orNull(String.valueOf(ch.claps.getOrDefault(from.id, 0))));
        o.add("from_user_avatar", Rows.orNull(from.avatar));
        o.addProperty("from_user_username", from.username);
        o.add("from_user_first_name", Rows.orNull(from.firstName));
        o.add("from_user_last_name", Rows.orNull(from.lastName));
        o.addProperty("do_user_follow_this", me.following.contains(from.id) ? "1" : "0");
        o.addProperty("created_at", Store.time(n.createdAt));
        for (String kind : new String[]{"book", "poem", "blog"}) {
            Work k = w != null && w.kind.equals(kind) ? w : null;
            String to = "to_" + kind + "_";
            o.add(kind + "_id", k == null ? JsonNull.INSTANCE : Rows.orNull(String.valueOf(k.id)));
            o.add(to + "author_id", k == null ? JsonNull.INSTANCE : Rows.orNull(String.valueOf(k.userId)));
            o.add(to + "title", k == null ? JsonNull.INSTANCE : Rows.orNull(k.title));
            o.add(kind.equals("book") ? "comment_text" : kind + "_comment_text", k == null ? JsonNull.INSTANCE : Rows.orNull(n.text));
            o.add(to + (kind.equals("book") ? "description" : "text"), k == null ? JsonNull.INSTANCE : Rows.orNull(k.text));
            o.add(to + "genres", k == null ? JsonNull.INSTANCE : Rows.orNull(k.genres));
            o.add(to + "cover", k == null ? JsonNull.INSTANCE : Rows.orNull(k.cover));
        }
        o.add("to_blog_src", w == null ? JsonNull.INSTANCE : Rows.orNull(w.attach));
        o.add("gift_msg", Rows.orNull(n.text));
        for (String k : new String[]{"gift_prod", "gift_amount", "promo_content_id", "promo_status", "promo_expire_at", "promo_alias", "promo_name", "promo_comment"})
            o.add(k, JsonNull.INSTANCE);     // gifts and promotions are told by their own paths
        return o;
    }
}
