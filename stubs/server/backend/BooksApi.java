// Stand-in backend for tests (not the real server): a book's page, reading, claps, views, comments, follows of its
// author, who liked it, editors' choice, the offline copy and the statistics.
// Start: java -cp "target/test-classes:$(cat target/cp-test.txt)" backend.StubServer [port] (see StubServer).
/*
 * Paths served ("A" = id + id2 as in StubServer; "viewer" = login_user_id, else user_id, else id; B-row = Rows.book).
 *  /api/get_book_view_data_reload_new.php  id | username + book_slug, viewer?
 *                     -> "error" | [{B-row, best_book_2018, best_book_2019, promo_book_id null}, {likes, do_user_like_it,
 *                        last_like_username, last_like_username2, is_add_as_bookmark}, {comments}, chapters {id, book_id,
 *                        title, sort, status, slug}...] (the owner sees unpublished chapters too)
 *  /api/get_three_comments.php        id, viewer?                  -> "null" | the 3 newest C-rows of the book
 *  /api/get_similar_books.php         genre1..genreN, languages?   -> published B-rows sharing a genre (in a language given)
 *  /api/get_time_read_new.php         id                           -> minutes to read the published chapters (200 words/min)
 *  /api/subscribe_to_follow.php       user_follow, id2, user_id    -> "1" | "2" the follower is banned | "0" no session
 *  /api/subscribe_un_follow.php       user_follow, user_id         -> "1"  (both kept in User.following)
 *  /api/get_who_like_book.php         book_id, from, viewer?       -> AUTHOR_ROWs of the likers, 10 from "from"
 *  /api/get_chapter_blocks.php        chapter_id                   -> [{id, chapter_id, content, sort}] (one block a chapter,
 *                                                                     its id the chapter's)
 *  /api/get_all_blocks.php            book_id                      -> [[block] per chapter, drafts too]
 *  /api/set_chapter_views.php         chapter_id                   -> "1" (the chapter's and the book's views)
 *  /api/get_chapter_claps.php         A, chapter_id                -> the user's claps for the chapter
 *  /api/set_chapter_claps.php         A, chapter_id, claps_count   -> "1" (added, at most 50 a user) | "0" no session
 *  /api/get_chapter_three_comments.php  id, chapter_id, viewer?    -> "null" | the chapter's 3 newest C-rows
 *  /api/get_all_comments.php          id, from, viewer?            -> "null" | 15 C-rows of the book from "from", newest first
 *  /api/send_new_comment.php          book_id, user_id, text, parent_user_id ("0" none), chapter_id? -> the new comment's id
 *  /api/comment_edit.php              A, comment_id, text          -> "1" | "0" not the writer's
 *  /api/comment_delete.php            A, comment_id                -> "1" | "0" neither the writer's nor on the user's book
 *  /api/add_book_to_editors_choice.php  A, add_book_id | remove_book_id -> "1" | "0" not an editor (Work.editorsChoice)
 *  /api/get_book_to_save.php          A, book_id                   -> "null" not Pro or no such book | [{B-row, time_read},
 *                                                                     published chapters {id, book_id, title, sort, status,
 *                                                                     block_id, content}...]
 *  /api/set_time_read_min.php         A, time_data "book:chapter:minutes;..." -> "1" (Work.readMinutes, Chapter.readMinutes by user)
 *  /api/get_book_statistics.php       A, book_id                   -> "0" not the owner's | [{title, cover, user_id, genres,
 *                                     likes, bookmarks, comments, book_views, claps, read (minutes), and *_day: the last 24 h}]
 *  /api/get_book_statistics_detail.php  A, type_detail, content_id, from? -> "0" not the owner's | likes|bookmarks: 20
 *                                     AUTHOR_ROWs from "from" | comments|views|claps|read_time: per chapter {id, title, sum,
 *                                     created_at, sort, book_views, sum_day (read_time)}
 *  /api/users/authors/<book id | 0>   token, page?   -> {info, users:{data: [{id, full_name, username, avatar_url,
 *                                     sum_time_read_book, last_login}], next_page_url, prev_page_url}}: the readers of the
 *                                     token user's book (0: of all the user's books), most minutes first, 15 a page
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.StubServer.Reply;
import backend.StubServer.Route;
import backend.Store.Chapter;
import backend.Store.User;
import backend.Store.Work;

class BooksApi {

    private final Store store;
    private final Rows rows;

    BooksApi(Store store) {
        this.store = store;
        this.rows = new Rows(store);
    }

    void routes(Map<String, Route> r) {
        r.put("/api/get_book_view_data_reload_new.php", this::viewData);
        r.put("/api/get_three_comments.php", f -> comments(f, 0, 3));
        r.put("/api/get_similar_books.php", this::similar);
        r.put("/api/get_time_read_new.php", f -> Reply.text(String.valueOf(minutes(book(f.get("id"))))));
        r.put("/api/subscribe_to_follow.php", f -> follow(f, true));
        r.put("/api/subscribe_un_follow.php", f -> follow(f, false));
        r.put("/api/get_who_like_book.php", this::whoLiked);
        r.put("/api/get_chapter_blocks.php", f -> Reply.json(blocks(store.chapters.get(number(f, "chapter_id")))));
        r.put("/api/get_all_blocks.php", this::allBlocks);
        r.put("/api/set_chapter_views.php", this::view);
        r.put("/api/get_chapter_claps.php", f -> claps(f, 0));
        r.put("/api/set_chapter_claps.php", f -> claps(f, number(f, "claps_count")));
        r.put("/api/get_chapter_three_comments.php", f -> comments(f, 0, 3));
        r.put("/api/get_all_comments.php", f -> comments(f, number(f, "from"), 15));
        r.put("/api/send_new_comment.php", this::sendComment);
        r.put("/api/comment_edit.php", f -> changeComment(f, true));
        r.put("/api/comment_delete.php", f -> changeComment(f, false));
        r.put("/api/add_book_to_editors_choice.php", this::editorsChoice);
        r.put("/api/get_book_to_save.php", this::toSave);
        r.put("/api/set_time_read_min.php", this::readTime);
        r.put("/api/get_book_statistics.php", this::statistics);
        r.put("/api/get_book_statistics_detail.php", this::statisticsDetail);
        r.putIfAbsent("/api/users/authors/", this::activeReaders);
    }

    /** an integer field, 0 when absent or not a number */
    static int number(Form f, String name) {
        try {
            return Integer.parseInt(f.get(name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Work book(String id) {
        return store.work("book", id);
    }

    private Reply viewData(Form f) {
        int viewer = Rows.viewer(f);
        Work w = book(f.get("id"));
        if (w == null && f.has("book_slug")) {
            User a = store.byUsername(f.get("username"));
            for (Work b : store.works("book"))
                if (a != null && b.userId == a.id && b.slug.equalsIgnoreCase(f.get("book_slug"))) w = b;
        }
        if (w == null || !w.status.equals("publish") && w.userId != viewer) return Reply.text("error");
        JsonArray a = new JsonArray();
        JsonObject o = rows.book(w, viewer);
        o.addProperty("best_book_2018", "0");
        o.addProperty("best_book_2019", "0");
        rows.promo(o, w);
        a.add(o);
        JsonObject likes = new JsonObject();
        likes.addProperty("likes", String.valueOf(w.likes.size()));
        likes.addProperty("do_user_like_it", w.likes.contains(viewer) ? "1" : "0");
        List<String> likers = new ArrayList<>();
        for (int id : w.likes) likers.add(0, store.user(id).username);
        likes.addProperty("last_like_username", likers.isEmpty() ? "" : likers.get(0));
        likes.addProperty("last_like_username2", likers.size() < 2 ? "" : likers.get(1));
        likes.addProperty("is_add_as_bookmark", w.bookmarks.contains(viewer) ? "1" : "0");
        a.add(likes);
        JsonObject comments = new JsonObject();
        comments.addProperty("comments", String.valueOf(store.commentsOf(w.id).size()));
        a.add(comments);
        for (Chapter c : visibleChapters(w, viewer)) a.add(chapter(c));
        return Reply.json(a);
    }

    private List<Chapter> visibleChapters(Work w, int viewer) {
        List<Chapter> l = new ArrayList<>();
        for (Chapter c : store.chaptersOf(w.id)) if (w.userId == viewer || c.status.equals("publish")) l.add(c);
        return l;
    }

    private static JsonObject chapter(Chapter c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(c.id));
        o.addProperty("book_id", String.valueOf(c.bookId));
        o.addProperty("title", c.title);
        o.addProperty("sort", String.valueOf(c.sort));
        o.addProperty("status", c.status);
        o.addProperty("slug", c.slug);
        return o;
    }

    /** the book's comments (a chapter's when chapter_id is given), newest first, count from "from" */
    private Reply comments(Form f, int from, int count) {
        Work w = book(f.get("id"));
        JsonArray a = new JsonArray();
        if (w != null) {
            List<Store.Comment> l = new ArrayList<>();
            for (Store.Comment c : store.commentsOf(w.id))
                if (!f.has("chapter_id") || String.valueOf(c.chapterId).equals(f.get("chapter_id"))) l.add(c);
            for (int i = from; i < Math.min(l.size(), from + count); i++) a.add(rows.comment(l.get(i), Rows.viewer(f)));
        }
        return a.size() == 0 ? Reply.text("null") : Reply.json(a);
    }

    private Reply similar(Form f) {
        JsonArray a = new JsonArray();
        for (Work w : store.works("book")) {
            boolean shared = false;
            for (int i = 1; f.has("genre" + i); i++) shared |= w.genres.contains(";" + f.get("genre" + i) + ";");
            if (shared && w.status.equals("publish") && (f.get("languages").isEmpty() || f.get("languages").contains(w.lang)))
                a.add(rows.book(w, Rows.viewer(f)));
        }
        return Reply.json(a);
    }

    /** minutes to read the book's published chapters at 200 words a minute */
    private float minutes(Work w) {
        int words = 0;
        if (w != null)
            for (Chapter c : visibleChapters(w, 0))
                words += c.content.replaceAll("<[^>]*>", " ").trim().split("\\s+").length;
        return words / 200f;
    }

    private Reply follow(Form f, boolean on) {
        User me = store.user(number(f, "user_follow")), author = store.user(number(f, "user_id"));
        if (me == null || author == null || on && !f.get("id2").equals(me.id2) && !f.get("id2").equals(me.password))
            return Reply.text("0");
        if (on && store.banned(me)) return Reply.text("2");
        if (on) me.following.add(author.id);
        else me.following.remove(author.id);
        return Reply.text("1");
    }

    private Reply whoLiked(Form f) {
        Work w = book(f.get("book_id"));
        List<Integer> likers = new ArrayList<>(w.likes);
        JsonArray a = new JsonArray();
        int from = number(f, "from");
        for (int i = from; i < Math.min(likers.size(), from + 10); i++) a.add(rows.author(store.user(likers.get(i)), Rows.viewer(f)));
        return Reply.json(a);
    }

    /** a chapter's text as the one block it has (its id the chapter's); none for an unknown chapter */
    private static JsonArray blocks(Chapter c) {
        JsonArray a = new JsonArray();
        if (c != null) {
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(c.id));
            o.addProperty("chapter_id", String.valueOf(c.id));
            o.addProperty("content", c.content);
            o.addProperty("sort", "0");
            a.add(o);
        }
        return a;
    }

    private Reply allBlocks(Form f) {
        JsonArray a = new JsonArray();
        Work w = book(f.get("book_id"));
        if (w != null) for (Chapter c : store.chaptersOf(w.id)) a.add(blocks(c));
        return Reply.json(a);
    }

    private Reply view(Form f) {
        Chapter c = store.chapters.get(number(f, "chapter_id"));
        if (c == null) return Reply.text("0");
        c.views++;
        store.works.get(c.bookId).views++;
        return Reply.text("1");
    }

    /** the session user's claps for a chapter, after adding "add" (up to 50 in all) */
    private Reply claps(Form f, int add) {
        User me = store.session(f);
        Chapter c = store.chapters.get(number(f, "chapter_id"));
        if (me == null || c == null) return Reply.text("0");
        if (add <= 0) return Reply.text(String.valueOf(c.claps.getOrDefault(me.id, 0)));
        int before = c.claps.getOrDefault(me.id, 0);
        c.claps.put(me.id, Math.min(50, before + add));
        store.events.add(new Store.Event("clap", c.bookId, c.id, me.id, c.claps.get(me.id) - before, store.now()));
        return Reply.text("1");
    }

    private Reply sendComment(Form f) {
        Work w = book(f.get("book_id"));
        if (w == null || store.user(number(f, "user_id")) == null || f.get("text").isBlank()) return Reply.text("0");
        Store.Comment c = store.addComment(w.id, number(f, "user_id"), f.get("text").trim());
        c.parentUserId = number(f, "parent_user_id");
        c.chapterId = number(f, "chapter_id");
        return Reply.text(String.valueOf(c.id));
    }

    /** edits the text of the session user's comment, or deletes it (the writer's, or any on the user's book) */
    private Reply changeComment(Form f, boolean edit) {
        User me = store.session(f);
        Store.Comment c = store.comments.get(number(f, "comment_id"));
        if (me == null || c == null || c.userId != me.id && (edit || store.works.get(c.workId).userId != me.id))
            return Reply.text("0");
        if (edit) c.text = f.get("text");
        else store.comments.remove(c.id);
        return Reply.text("1");
    }

    private Reply editorsChoice(Form f) {
        User me = store.session(f);
        Work w = book(f.has("add_book_id") ? f.get("add_book_id") : f.get("remove_book_id"));
        if (me == null || !me.editor || w == null) return Reply.text("0");
        w.editorsChoice = f.has("add_book_id");
        return Reply.text("1");
    }

    private Reply toSave(Form f) {
        User me = store.session(f);
        Work w = book(f.get("book_id"));
        if (me == null || !me.pro || w == null || !w.status.equals("publish")) return Reply.text("null");
        JsonArray a = new JsonArray();
        JsonObject o = rows.book(w, me.id);
        o.addProperty("time_read", String.valueOf(minutes(w)));
        a.add(o);
        for (Chapter c : visibleChapters(w, 0)) {
            JsonObject ch = chapter(c);
            ch.addProperty("block_id", String.valueOf(c.id));
            ch.addProperty("content", c.content);
            a.add(ch);
        }
        return Reply.json(a);
    }

    private Reply readTime(Form f) {
        User me = store.session(f);
        if (me == null) return Reply.text("0");
        for (String entry : f.get("time_data").split(";")) {
            String[] p = entry.split(":");
            Work w = p.length == 3 ? store.work("book", p[0]) : null;
            if (w != null) w.readMinutes += Integer.parseInt(p[2]);
            Chapter c = p.length == 3 ? store.chapters.get(Integer.parseInt(p[1])) : null;
            if (c == null) continue;
            c.readMinutes.merge(me.id, Integer.parseInt(p[2]), Integer::sum);
            store.events.add(new Store.Event("read", c.bookId, c.id, me.id, Integer.parseInt(p[2]), store.now()));
        }
        return Reply.text("1");
    }

    /** the amount of a kind of event on a work (a chapter: chapterId != 0) in the last 24 hours */
    private int lastDay(String what, int workId, int chapterId) {
        int sum = 0;
        for (Store.Event e : store.events)
            if (e.what().equals(what) && e.workId() == workId && (chapterId == 0 || e.chapterId() == chapterId)
                    && e.at() > store.now() - 86400000L) sum += e.amount();
        return sum;
    }

    /** the session user's own book, or null */
    private Work owned(Form f, String field) {
        User me = store.session(f);
        Work w = book(f.get(field));
        return me == null || w == null || w.userId != me.id ? null : w;
    }

    private static int sum(Map<Integer, Integer> m) {
        return m.values().stream().mapToInt(Integer::intValue).sum();
    }

    private Reply statistics(Form f) {
        Work w = owned(f, "book_id");
        if (w == null) return Reply.text("0");
        JsonObject o = new JsonObject();
        o.addProperty("title", w.title);
        o.add("cover", Rows.orNull(w.cover));
        o.addProperty("user_id", String.valueOf(w.userId));
        o.addProperty("genres", w.genres);
        o.addProperty("likes", String.valueOf(w.likes.size()));
        o.addProperty("bookmarks", String.valueOf(w.bookmarks.size()));
        o.addProperty("comments", String.valueOf(store.commentsOf(w.id).size()));
        o.addProperty("book_views", String.valueOf(w.views));
        int claps = 0, read = 0, commentsDay = 0;
        for (Chapter c : store.chaptersOf(w.id)) {
            claps += sum(c.claps);
            read += sum(c.readMinutes);
        }
        for (Store.Comment c : store.commentsOf(w.id)) if (c.createdAt > store.now() - 86400000L) commentsDay++;
        o.addProperty("claps", String.valueOf(claps));
        o.addProperty("read", String.valueOf(read));
        o.addProperty("likes_day", String.valueOf(lastDay("like", w.id, 0)));
        o.addProperty("bookmarks_day", String.valueOf(lastDay("bookmark", w.id, 0)));
        o.addProperty("comments_day", String.valueOf(commentsDay));
        o.addProperty("claps_day", String.valueOf(lastDay("clap", w.id, 0)));
        o.addProperty("read_day", String.valueOf(lastDay("read", w.id, 0)));
        JsonArray a = new JsonArray();
        a.add(o);
        return Reply.json(a);
    }

    private Reply statisticsDetail(Form f) {
        Work w = owned(f, "content_id");
        if (w == null) return Reply.text("0");
        String type = f.get("type_detail");
        JsonArray a = new JsonArray();
        if (type.equals("likes") || type.equals("bookmarks")) {
            List<Integer> users = new ArrayList<>(type.equals("likes") ? w.likes : w.bookmarks);
            for (int i = number(f, "from"); i < Math.min(users.size(), number(f, "from") + 20); i++)
                a.add(rows.author(store.user(users.get(i)), w.userId));
            return Reply.json(a);
        }
        for (Chapter c : store.chaptersOf(w.id)) {
            int n = 0;
            for (Store.Comment m : store.commentsOf(w.id)) if (m.chapterId == c.id) n++;
            JsonObject o = chapter(c);
            o.addProperty("sum", String.valueOf(switch (type) {
                case "comments" -> n;
                case "views" -> c.views;
                case "claps" -> sum(c.claps);
                default -> sum(c.readMinutes);
            }));
            o.addProperty("created_at", Store.time(w.createdAt));
            o.addProperty("book_views", String.valueOf(w.views));
            if (type.equals("read_time")) o.addProperty("sum_day", String.valueOf(lastDay("read", w.id, c.id)));
            a.add(o);
        }
        return Reply.json(a);
    }

    private Reply activeReaders(Form f) {
        User me = store.byToken(f);
        String id = f.path.substring(f.path.lastIndexOf('/') + 1);
        Map<Integer, Integer> minutes = new java.util.HashMap<>();
        for (Chapter c : store.chapters.values()) {
            Work w = store.works.get(c.bookId);
            if (me != null && w.userId == me.id && (id.equals("0") || id.equals(String.valueOf(w.id))))
                c.readMinutes.forEach((user, min) -> minutes.merge(user, min, Integer::sum));
        }
        List<Integer> readers = new ArrayList<>(minutes.keySet());
        readers.sort((x, y) -> minutes.get(y) - minutes.get(x));
        int page = Math.max(1, number(f, "page"));
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * 15; i < Math.min(readers.size(), page * 15); i++) {
            User u = store.user(readers.get(i));
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(u.id));
            o.addProperty("full_name", ((u.firstName == null ? "" : u.firstName) + " " + (u.lastName == null ? "" : u.lastName)).trim());
            o.addProperty("username", u.username);
            o.addProperty("avatar_url", u.avatar.isEmpty() ? "" : store.baseUrl + "/uploads/user_" + u.id + "/avatar/" + u.avatar);
            o.addProperty("sum_time_read_book", String.valueOf(minutes.get(u.id)));
            o.add("last_login", u.lastLogin == 0 ? null : new com.google.gson.JsonPrimitive(Store.time(u.lastLogin)));
            data.add(o);
        }
        JsonObject users = new JsonObject();
        users.add("data", data);
        String here = store.baseUrl + f.path + "?page=";
        users.add("next_page_url", readers.size() > page * 15 ? new com.google.gson.JsonPrimitive(here + (page + 1)) : null);
        users.add("prev_page_url", page > 1 ? new com.google.gson.JsonPrimitive(here + (page - 1)) : null);
        JsonObject o = new JsonObject();
        o.add("users", users);
        return AccountApi.api("ok", "", o);
    }
}
