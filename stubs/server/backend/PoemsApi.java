// Stand-in backend for tests (not the real server): the poem paths (view, feeds, comments, write, publish,
// settings, delete, editors' choice; likes and bookmarks of a poem and of comments until the lists' class has them).
// Start: java -cp "target/test-classes:$(cat target/cp-test.txt)" backend.StubServer [port] (see StubServer).
/*
 * Paths served ("A" = id + id2, as in StubServer; a poem hidden = unpublished and not the viewer's own):
 *  /api/get_poem_view_data.php    id | username + poem_slug, login_user_id?, is_reload? (no view counted)
 *                                 -> "error" no such poem or hidden | [POEM_ROW + promo_poem_id, promo_status (null)]
 *  /api/get_popular_poems_list.php  from, count_plus_one?, login_user_id?, languages? ("1;94"), genre?
 *                                 -> published poems, most liked first: 10 rows (11 with count_plus_one) from "from"
 *  /api/get_new_poems_list.php    as popular + firs_position_id? (the poems published up to that one), newest first
 *  /api/get_editors_choice_poems.php  as new, only editors' choice
 *  /api/get_all_comments_poem.php id, from, login_user_id? -> "null" | up to 15 C-rows, newest first
 *  /api/send_new_comment_poem.php A, poem_id, parent_user_id ("0" = none), text -> "0" no session | new comment id
 *  /api/comment_edit_poem.php     A, comment_id, text        -> "0" | "01" not the author's | "1"
 *  /api/comment_delete_poem.php   A, comment_id              -> "0" | "01" neither its nor the poem's author | "1"
 *  /api/create_new_poem.php       A, title, text, genres?, lang?, age_status?, copyright?, tags?, status=publish?,
 *                                 is_set_cover=1 + cover (base64 JPEG)? -> "0" | "01" no title or text | [POEM_ROW]
 *  /api/update_poem.php           A, poem_id + any of the fields above, status publish|unpublish
 *                                 -> "0" | "01" not the user's poem | [POEM_ROW]
 *  /api/delete_poem.php           A, poem_id                 -> "0" | "01" | "1" (its comments go too)
 *  /api/add_to_editors_choice.php A (an editor), type_content=poem, add_id | remove_id -> "0" | "1"
 *  /api/liker_add_like_poem.php, /api/liker_un_like_poem.php, /api/bookmark_add_poem.php,
 *  /api/bookmark_un_add_poem.php  poem_id, user_id          -> "1"
 *  /api/liker_comment_add_like.php, /api/liker_comment_un_like.php  user_id, target_comment_id -> "1"
 *  /uploads/user_<id>/covers/<file> (GET)                    -> the stored cover (StubServer's /uploads/)
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import backend.StubServer.Reply;
import backend.StubServer.Route;
import backend.Store.Comment;
import backend.Store.User;
import backend.Store.Work;

class PoemsApi {

    private static final int PAGE = 10, COMMENTS_PAGE = 15;

    private final Store store;
    private final Rows rows;

    PoemsApi(Store store) {
        this.store = store;
        this.rows = new Rows(store);
    }

    void routes(Map<String, Route> r) {
        r.put("/api/get_poem_view_data.php", this::view);
        r.put("/api/get_popular_poems_list.php", f -> feed(f, w -> true, Comparator.comparingInt((Work w) -> -w.likes.size())));
        r.put("/api/get_new_poems_list.php", f -> feed(f, w -> true, null));
        r.put("/api/get_editors_choice_poems.php", f -> feed(f, w -> w.editorsChoice, null));
        r.put("/api/get_all_comments_poem.php", this::comments);
        r.put("/api/send_new_comment_poem.php", this::sendComment);
        r.put("/api/comment_edit_poem.php", f -> changeComment(f, false));
        r.put("/api/comment_delete_poem.php", f -> changeComment(f, true));
        r.put("/api/create_new_poem.php", f -> save(f, true));
        r.put("/api/update_poem.php", f -> save(f, false));
        r.put("/api/delete_poem.php", this::delete);
        r.put("/api/add_to_editors_choice.php", this::editorsChoice);
        r.put("/api/liker_add_like_poem.php", f -> mark(f, true, true));
        r.put("/api/liker_un_like_poem.php", f -> mark(f, true, false));
        r.put("/api/bookmark_add_poem.php", f -> mark(f, false, true));
        r.put("/api/bookmark_un_add_poem.php", f -> mark(f, false, false));
        r.put("/api/liker_comment_add_like.php", f -> likeComment(f, true));
        r.put("/api/liker_comment_un_like.php", f -> likeComment(f, false));
    }

    private boolean hidden(Work w, int viewer) {
        return w == null || (!w.status.equals("publish") && w.userId != viewer);
    }

    private JsonObject row(Work w, int viewer) {
        return rows.promo(rows.poem(w, viewer), w);
    }

    private Reply view(Form f) {
        int viewer = Rows.viewer(f);
        Work w = store.work("poem", f.get("id"));
        if (f.has("poem_slug")) {
            User author = store.byUsername(f.get("username"));
            for (Work p : store.works("poem"))
                if (author != null && p.userId == author.id && p.slug.equalsIgnoreCase(f.get("poem_slug"))) w = p;
        }
        if (hidden(w, viewer)) return Reply.text("error");
        if (!f.has("is_reload")) w.views++;
        JsonArray a = new JsonArray();
        a.add(row(w, viewer));
        return Reply.json(a);
    }

    /** a page of the published poems that pass the filter, in the given order (newest published first if null) */
    private Reply feed(Form f, Predicate<Work> filter, Comparator<Work> order) {
        int viewer = Rows.viewer(f);
        boolean drafts = f.has("user_id") && !f.has("publish") && f.get("user_id").equals(String.valueOf(viewer));
        List<String> languages = Arrays.asList(f.get("languages").split(";"));
        Work anchor = store.work("poem", f.get("firs_position_id"));
        List<Work> l = new ArrayList<>();
        for (Work w : store.works("poem"))
            if (filter.test(w) && (drafts || w.status.equals("publish"))
                    && (!f.has("genre") || f.get("genre").equals("0") || w.genres.contains(";" + f.get("genre") + ";"))
                    && (f.get("languages").isEmpty() || w.lang.isEmpty() || languages.contains(w.lang))
                    && (anchor == null || w.datePublish <= anchor.datePublish)) l.add(w);
        l.sort(Comparator.comparingLong((Work w) -> -w.datePublish));
        if (order != null) l.sort(order);
        int from = Integer.parseInt(f.get("from").isEmpty() ? "0" : f.get("from"));
        int to = Math.min(l.size(), from + PAGE + (f.has("count_plus_one") ? 1 : 0));
        List<JsonObject> page = new ArrayList<>();
        for (int i = from; i < to; i++) page.add(rows.poem(l.get(i), viewer));
        return Reply.json(Rows.array(page));
    }

    private Reply comments(Form f) {
        Work w = store.work("poem", f.get("id"));
        List<Comment> l = w == null ? List.of() : store.commentsOf(w.id);
        int from = Integer.parseInt(f.get("from").isEmpty() ? "0" : f.get("from"));
        List<JsonObject> page = new ArrayList<>();
        for (int i = from; i < Math.min(l.size(), from + COMMENTS_PAGE); i++) page.add(rows.comment(l.get(i), Rows.viewer(f)));
        return page.isEmpty() ? Reply.text("null") : Reply.json(Rows.array(page));
    }

    private Reply sendComment(Form f) {
        User u = store.session(f);
        Work w = store.work("poem", f.get("poem_id"));
        if (u == null || w == null || f.get("text").trim().isEmpty()) return Reply.text("0");
        Comment c = store.addComment(w.id, u.id, f.get("text").trim());
        c.parentUserId = store.user(parse(f.get("parent_user_id"))) == null ? 0 : parse(f.get("parent_user_id"));
        return Reply.text(String.valueOf(c.id));
    }

    private Reply changeComment(Form f, boolean delete) {
        User u = store.session(f);
        if (u == null) return Reply.text("0");
        Comment c = store.comments.get(parse(f.get("comment_id")));
        Work w = c == null ? null : store.work("poem", String.valueOf(c.workId));
        if (w == null || (c.userId != u.id && !(delete && w.userId == u.id))) return Reply.text("01");
        if (delete) store.comments.remove(c.id);
        else c.text = f.get("text").trim();
        return Reply.text("1");
    }

    private Reply save(Form f, boolean create) {
        User u = store.session(f);
        if (u == null) return Reply.text("0");
        Work w;
        if (create) {
            if (f.get("title").trim().isEmpty() || f.get("text").trim().isEmpty()) return Reply.text("01");
            w = store.addWork("poem", u.id, f.get("title").trim());
        } else {
            w = store.work("poem", f.get("poem_id"));
            if (w == null || w.userId != u.id) return Reply.text("01");
            if (f.has("title")) w.title = f.get("title").trim();
        }
        if (f.has("text")) w.text = f.get("text").trim();
        if (f.has("genres")) w.genres = f.get("genres");
        if (f.has("lang")) w.lang = f.get("lang");
        if (f.has("age_status")) w.ageStatus = f.get("age_status");
        if (f.has("copyright")) w.copyright = f.get("copyright");
        if (f.has("tags")) w.tags = f.get("tags");
        if (f.get("is_set_cover").equals("1")) w.cover = store.saveUpload(u.id, "covers", f.get("cover"));
        w.updatedAt = store.now();
        if (f.get("status").equals("publish")) store.publish(w);
        if (f.get("status").equals("unpublish")) w.status = "unpublish";
        JsonArray a = new JsonArray();
        a.add(row(w, u.id));
        return Reply.json(a);
    }

    private Reply delete(Form f) {
        User u = store.session(f);
        if (u == null) return Reply.text("0");
        Work w = store.work("poem", f.get("poem_id"));
        if (w == null || w.userId != u.id) return Reply.text("01");
        store.works.remove(w.id);
        store.comments.values().removeIf(c -> c.workId == w.id);
        return Reply.text("1");
    }

    private Reply editorsChoice(Form f) {
        User u = store.session(f);
        Work w = store.work("poem", f.has("add_id") ? f.get("add_id") : f.get("remove_id"));
        if (u == null || !u.editor || w == null || !f.get("type_content").equals("poem")) return Reply.text("0");
        w.editorsChoice = f.has("add_id");
        return Reply.text("1");
    }

    private Reply mark(Form f, boolean like, boolean add) {
        Work w = store.work("poem", f.get("poem_id"));
        int user = parse(f.get("user_id"));
        if (w == null || store.user(user) == null) return Reply.text("0");
        if (add) (like ? w.likes : w.bookmarks).add(user);
        else (like ? w.likes : w.bookmarks).remove(user);
        return Reply.text("1");
    }

    private Reply likeComment(Form f, boolean add) {
        Comment c = store.comments.get(parse(f.get("target_comment_id")));
        int user = parse(f.get("user_id"));
        if (c == null || store.user(user) == null) return Reply.text("0");
        if (add) c.likes.add(user);
        else c.likes.remove(user);
        return Reply.text("1");
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
