// Stand-in backend for tests (not the real server): the row shapes that the app's lists read, built from the Store.
// Start: java -cp "target/test-classes:$(cat target/cp-test.txt)" backend.StubServer [port] (see StubServer).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Collection;

import backend.Store.Comment;
import backend.Store.User;
import backend.Store.Work;

/** JSON rows as the app reads them; every value a string, JSON null where the code compares with "null" */
class Rows {

    private final Store store;

    Rows(Store store) {
        this.store = store;
    }

    /** the user a request speaks for: login_user_id, else user_id, else id; 0 = nobody */
    static int viewer(Form f) {
        for (String k : new String[]{"login_user_id", "user_id", "id"}) {
            try {
                if (f.has(k)) return Integer.parseInt(f.get(k).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return 0;
    }

    /** the work's promotion as the rows carry it; promo_<kind>_id is null while none runs or waits */
    JsonObject promo(JsonObject o, Work w) {
        Store.Promoted c = store.promotedOf(w);
        String alias = c == null ? "" : store.promotion(c.promotionId).alias;
        o.add("promo_" + w.kind + "_id", c == null ? JsonNull.INSTANCE : orNull(String.valueOf(w.id)));
        o.add("promo_status", c == null ? JsonNull.INSTANCE : orNull(c.status));
        o.add("promo_expire_at", c == null || c.expireAt == 0 ? JsonNull.INSTANCE : orNull(Store.time(c.expireAt)));
        o.addProperty("promo_alias", alias);
        o.addProperty("promo_logo_url", store.baseUrl + "/uploads/promo/");
        o.addProperty("promo_logo", alias + ".png");
        return o;
    }

    static JsonArray array(Collection<JsonObject> rows) {
        JsonArray a = new JsonArray();
        rows.forEach(a::add);
        return a;
    }

    static JsonElement orNull(String s) {
        return s == null || s.isEmpty() ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(s);
    }

    /** AUTHOR_ROW: id, username, first_name, last_name, avatar, followers, do_user_follow, last_login */
    JsonObject author(User u, int viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(u.id));
        o.addProperty("username", u.username);
        o.add("first_name", orNull(u.firstName));
        o.add("last_name", orNull(u.lastName));
        o.add("avatar", orNull(u.avatar));
        o.addProperty("followers", String.valueOf(store.followersOf(u.id).size()));
        User me = store.user(viewer);
        o.addProperty("do_user_follow", me != null && me.following.contains(u.id) ? "1" : "0");
        o.addProperty("last_login", u.lastLogin == 0 ? "" : Store.time(u.lastLogin));
        return o;
    }

    /** the fields common to the rows of books, poems and blog posts */
    private JsonObject work(Work w, int viewer) {
        User a = store.user(w.userId);
        JsonObject o = author(a, viewer);
        o.addProperty("id", String.valueOf(w.id));
        o.addProperty("user_id", String.valueOf(w.userId));
        o.addProperty("title", w.title);
        o.addProperty("slug", w.slug);
        o.addProperty("genres", w.genres);
        o.addProperty("age_status", w.ageStatus);
        o.addProperty("views", String.valueOf(w.views));
        o.addProperty("likes", String.valueOf(w.likes.size()));
        o.addProperty("comments", String.valueOf(store.commentsOf(w.id).size()));
        o.addProperty("do_user_like_it", w.likes.contains(viewer) ? "1" : "0");
        o.addProperty("is_add_as_bookmark", w.bookmarks.contains(viewer) ? "1" : "0");
        o.addProperty("status", w.status);
        o.addProperty("lang", w.lang);
        o.addProperty("copyright", w.copyright);
        o.addProperty("tags", w.tags);
        o.addProperty("created_at", Store.time(w.createdAt));
        o.addProperty("updated_at", Store.time(w.updatedAt));
        o.add("date_publish", w.datePublish == 0 ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(Store.time(w.datePublish)));
        o.addProperty("editors_choice", w.editorsChoice ? "1" : "0");
        return o;
    }

    /** BOOK_ROW (+ description, status_book, cover_thumb) */
    JsonObject book(Work w, int viewer) {
        JsonObject o = work(w, viewer);
        o.add("cover", orNull(w.cover));
        o.add("cover_thumb", orNull(w.cover));
        o.addProperty("description", w.text);
        o.addProperty("status_book", w.statusBook);
        return o;
    }

    /** POEM_ROW */
    JsonObject poem(Work w, int viewer) {
        JsonObject o = work(w, viewer);
        o.add("cover", orNull(w.cover));
        o.addProperty("text", w.text);
        o.addProperty("editors_choice_date", Store.time(w.updatedAt));
        return o;
    }

    /** BLOG_ROW: attach is a string holding [{id, type:"image", src}] */
    JsonObject blog(Work w, int viewer) {
        JsonObject o = work(w, viewer);
        o.addProperty("text", w.text);
        o.add("pin_at", orNull(w.pinned ? "1" : null));       // null when not pinned, as the app reads it
        JsonArray attach = new JsonArray();
        if (!w.attach.isEmpty()) {
            JsonObject a = new JsonObject();
            a.addProperty("id", String.valueOf(w.id));
            a.addProperty("blog_id", String.valueOf(w.id));
            a.addProperty("type", "image");
            a.addProperty("src", w.attach);
            attach.add(a);
        }
        o.addProperty("attach", attach.toString());
        return o;
    }

    /** C-row: the comment, its author and the author it answers; chapter_id and chapter_title for books */
    JsonObject comment(Comment c, int viewer) {
        User a = store.user(c.userId), p = store.user(c.parentUserId);
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(c.id));
        o.addProperty("user_id", String.valueOf(c.userId));
        o.addProperty("text", c.text);
        o.add("first_name", orNull(a.firstName));
        o.add("last_name", orNull(a.lastName));
        o.addProperty("username", a.username);
        o.add("avatar", orNull(a.avatar));
        o.addProperty("created_at", Store.time(c.createdAt));
        o.addProperty("likes", String.valueOf(c.likes.size()));
        o.addProperty("do_user_like_it", c.likes.contains(viewer) ? "1" : "0");
        o.addProperty("last_login", a.lastLogin == 0 ? "" : Store.time(a.lastLogin));
        o.addProperty("parent_user_id", String.valueOf(p == null ? 0 : p.id));
        o.add("parent_user_data_first_name", p == null ? JsonNull.INSTANCE : orNull(p.firstName));
        o.add("parent_user_data_last_name", p == null ? JsonNull.INSTANCE : orNull(p.lastName));
        o.add("parent_user_data_username", p == null ? JsonNull.INSTANCE : orNull(p.username));
        o.add("parent_user_data_avatar", p == null ? JsonNull.INSTANCE : orNull(p.avatar));
        Store.Chapter ch = store.chapters.get(c.chapterId);
        o.add("chapter_id", ch == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(String.valueOf(ch.id)));
        o.add("chapter_title", ch == null ? JsonNull.INSTANCE : orNull(ch.title));
        return o;
    }

    /** UserProfile2: id, full_name, username, avatar_url, followers_records_count, is_follower_count, last_login */
    JsonObject profile(User a, int viewer) {
        JsonObject u = new JsonObject();
        String name = ((a.firstName == null ? "" : a.firstName) + " " + (a.lastName == null ? "" : a.lastName)).trim();
        u.addProperty("id", String.valueOf(a.id));
        u.addProperty("full_name", name.isEmpty() ? a.username : name);
        u.addProperty("username", a.username);
        u.addProperty("avatar_url", a.avatar.isEmpty() ? "" : store.baseUrl + "/uploads/user_" + a.id + "/avatar/" + a.avatar);
        u.addProperty("followers_records_count", String.valueOf(store.followersOf(a.id).size()));
        User me = store.user(viewer);
        u.addProperty("is_follower_count", me != null && me.following.contains(a.id) ? "1" : "0");
        u.add("last_login", a.lastLogin == 0 ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(Store.time(a.lastLogin)));
        return u;
    }

    /** BookSummary / Book2 of the newer API: full URLs, *_count fields and user{id, full_name, username, avatar_url} */
    JsonObject summary(Work w, int viewer) {
        JsonObject o = work(w, viewer);
        o.add("user", profile(store.user(w.userId), viewer));
        if (o.get("date_publish").isJsonNull()) o.remove("date_publish");
        String cover = w.cover.isEmpty() ? "" : store.baseUrl + "/uploads/user_" + w.userId + "/covers/" + w.cover;
        o.addProperty("cover", w.cover);
        o.addProperty("cover_url", cover);
        o.addProperty("cover_thumb_url", cover);
        o.addProperty("cover_thumb", w.cover);
        o.addProperty("has_cover", w.cover.isEmpty() ? "0" : "1");
        o.addProperty("text", w.text);
        o.addProperty("description", w.text);
        o.addProperty("comments_count", o.get("comments").getAsString());
        o.addProperty("likes_count", o.get("likes").getAsString());
        o.addProperty("is_liked_count", o.get("do_user_like_it").getAsString());
        o.addProperty("is_bookmarked_count", o.get("is_add_as_bookmark").getAsString());
        return o;
    }
}
