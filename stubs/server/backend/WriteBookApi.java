// Stand-in backend for tests (not the real server): the paths of writing a book (create it, its settings,
// its chapters and their text) and the publishing rules shown before a writer's first book, blog post or poem.
// Start: java -cp "target/test-classes:$(cat target/cp-test.txt)" backend.StubServer [port] (see StubServer).
/*
 * "A" = id + id2; "own" = the book is the caller's, else "01". BOOK_ROW = Rows.book.
 *
 *  /api/check_documentation.php  lang, abbreviation (p_book | p_blog | p_poem)   -> [{text}] | "null" unknown
 *  /api/create_new_book.php      A, title, genres ";k;", lang, status_book, age_status, copyright, tags (JSON array),
 *                                description?, is_set_cover_file "1" + cover_file (JPEG file)
 *                                                            -> "0" no session | "01" no title | [BOOK_ROW]
 *  /api/update_book.php          A, book_id (own), the fields above, publish_status? -> "0" | "01" | [BOOK_ROW]
 *  /api/get_lang_and_copyright.php  book_id                  -> [{lang, copyright, tags}] | "null"
 *  /api/get_not_publish_chapters.php  A, book_id (own)       -> "0" | "null" none | [{id, book_id, title, sort, status}]
 *  /api/add_chapter_to_book.php  A, book_id (own), title, status, do_notify? -> "0" | "01" | new chapter id
 *  /api/set_chapter_sort.php     token, book_id (own), sort_data[i] = chapter id in its new place i -> "1" | "0"
 *  /api/set_chapter_publish.php  A, book_id (own), chapter_id, status publish|unpublish, do_notify? -> "1" | "0" | "01"
 *  /api/set_chapter_title.php    A, book_id (own), chapter_id, title (EditChapterName) -> "1" | "0" | "01"
 *  /api/delete_chapter.php       A, book_id (own), book_chapter_id -> "1" | "0" | "01"
 *  /api/set_book_publish.php     A, book_id (own), publish_status, to_notification? -> "1" | "0" | "01"
 *  /api/delete_book.php          A, book_id (own)            -> "1" (the book and its chapters gone) | "0" | "01"
 *  /api/set_block_content_new.php  A, book_id (own), block_id (a chapter's one block has the chapter's id), content
 *                                (HTML), title? + book_chapter_id? (rename) -> "1" | "0" | "01"
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

import backend.StubServer.Reply;
import backend.StubServer.Route;
import backend.Store.Chapter;
import backend.Store.User;
import backend.Store.Work;

class WriteBookApi {

    private final Store store;
    private final Rows rows;

    WriteBookApi(Store store) {
        this.store = store;
        this.rows = new Rows(store);
    }

    void routes(Map<String, Route> r) {
        r.put("/api/create_new_book.php", this::createBook);
        r.put("/api/update_book.php", f -> own(f, w -> settings(f, w)));
        r.put("/api/get_lang_and_copyright.php", this::langAndCopyright);
        r.put("/api/get_not_publish_chapters.php", f -> own(f, this::chapters));
        r.put("/api/add_chapter_to_book.php", f -> own(f, w -> {
            Chapter c = store.addChapter(w.id, f.get("title").trim(), "");
            c.status = f.get("status").equals("publish") ? "publish" : "unpublish";
            return Reply.text(String.valueOf(c.id));
        }));
        r.put("/api/set_chapter_sort.php", this::sortChapters);
        r.put("/api/set_chapter_publish.php", f -> chapter(f, "chapter_id", c -> c.status = f.get("status")));
        r.put("/api/set_chapter_title.php", f -> chapter(f, "chapter_id", c -> c.title = f.get("title")));
        r.put("/api/delete_chapter.php", f -> chapter(f, "book_chapter_id", c -> store.chapters.remove(c.id)));
        r.put("/api/set_block_content_new.php", f -> chapter(f, "block_id", c -> {
            c.content = f.get("content");
            if (!f.get("title").isEmpty()) c.title = f.get("title");
        }));
        r.put("/api/set_book_publish.php", f -> own(f, w -> {
            if (f.get("publish_status").equals("publish")) store.publish(w);
            else w.status = "unpublish";
            return Reply.text("1");
        }));
        r.put("/api/delete_book.php", f -> own(f, w -> {
            store.chaptersOf(w.id).forEach(c -> store.chapters.remove(c.id));
            store.works.remove(w.id);
            return Reply.text("1");
        }));
    }

    interface BookAction {
        Reply on(Work w) throws Exception;
    }

    interface ChapterAction {
        void on(Chapter c);
    }

    /** runs the action on the caller's own book (book_id): "0" no session, "01" not theirs */
    private Reply own(Form f, BookAction action) throws Exception {
        User u = store.session(f);
        if (u == null) return Reply.text("0");
        Work w = store.work("book", f.get("book_id"));
        if (w == null || w.userId != u.id) return Reply.text("01");
        synchronized (store) {
            return action.on(w);
        }
    }

    /** runs the action on a chapter (by the given field) of the caller's own book */
    private Reply chapter(Form f, String field, ChapterAction action) throws Exception {
        return own(f, w -> {
            Chapter c = chapter(f.get(field));
            if (c == null || c.bookId != w.id) return Reply.text("01");
            action.on(c);
            w.updatedAt = store.now();
            return Reply.text("1");
        });
    }

    private Chapter chapter(String id) {
        return store.chapters.get(number(id));
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonObject one(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static JsonArray array(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    /** a chapter's text as its one block, under the chapter's id */
    private static JsonObject block(Chapter c) {
        JsonObject o = one("id", String.valueOf(c.id));
        o.addProperty("chapter_id", String.valueOf(c.id));
        o.addProperty("content", c.content);
        o.addProperty("sort", "0");
        return o;
    }

    private Reply createBook(Form f) {
        User u = store.session(f);
        if (u == null) return Reply.text("0");
        if (f.get("title").trim().isEmpty()) return Reply.text("01");
        Work w = store.addWork("book", u.id, f.get("title").trim());
        return settings(f, w);
    }

    /** the book's settings from the form; publish_status publish | unpublish when given */
    private Reply settings(Form f, Work w) {
        synchronized (store) {
            if (!f.get("title").trim().isEmpty()) w.title = f.get("title").trim();
            w.text = f.get("description");
            w.genres = f.get("genres");
            w.lang = f.get("lang");
            w.statusBook = f.get("status_book");
            w.ageStatus = f.get("age_status");
            w.copyright = f.get("copyright");
            w.tags = f.get("tags");
            if (f.get("is_set_cover_file").equals("1") && f.files.containsKey("cover_file"))
                w.cover = store.saveUpload(w.userId, "covers", f.files.get("cover_file"));
            if (f.get("publish_status").equals("publish")) store.publish(w);
            else if (f.get("publish_status").equals("unpublish")) w.status = "unpublish";
            w.updatedAt = store.now();
            return Reply.json(array(rows.book(w, w.userId)));
        }
    }

    private Reply langAndCopyright(Form f) {
        Work w = store.work("book", f.get("book_id"));
        if (w == null) return Reply.text("null");
        JsonObject o = one("lang", w.lang);
        o.addProperty("copyright", w.copyright);
        o.addProperty("tags", w.tags);
        return Reply.json(array(o));
    }

    private Reply chapters(Work w) {
        JsonArray a = new JsonArray();
        for (Chapter c : store.chaptersOf(w.id)) {
            JsonObject o = one("id", String.valueOf(c.id));
            o.addProperty("book_id", String.valueOf(c.bookId));
            o.addProperty("title", c.title);
            o.addProperty("sort", String.valueOf(c.sort));
            o.addProperty("status", c.status);
            a.add(o);
        }
        return a.size() == 0 ? Reply.text("null") : Reply.json(a);
    }

    private Reply sortChapters(Form f) {
        User u = store.byToken(f);
        Work w = store.work("book", f.get("book_id"));
        if (u == null || w == null || w.userId != u.id) return Reply.text("0");
        synchronized (store) {
            for (int i = 0; f.has("sort_data[" + i + "]"); i++) {
                Chapter c = chapter(f.get("sort_data[" + i + "]"));
                if (c != null && c.bookId == w.id) c.sort = i;
            }
        }
        return Reply.text("1");
    }
}
