// Stand-in backend for tests (not the real server): the home feed, the lists of books, poems, blogs and authors,
// search, and likes and bookmarks from list rows and comments.
// Start: java -cp "target/test-classes:$(cat target/cp-test.txt)" backend.StubServer [port] (see StubServer).
/*
 * Paths served. Lists hold published works only; "std" = login_user_id?, languages? (works in other languages
 * are left out), genre? ("0" = all), from (offset; PAGE rows each). [BOOK_ROW], [POEM_ROW], [BLOG_ROW],
 * [AUTHOR_ROW] as Rows builds them; "null" where nothing is found and the app reads it so.
 *
 *  /api/get_popular_books_list_home.php, /api/get_popular_books_list.php   std -> [BOOK_ROW] most viewed first
 *  /api/get_new_books_list.php, /api/get_intr_new_books_home.php          std -> [BOOK_ROW] newest first
 *  /api/get_more_books_home.php           std -> [BOOK_ROW] most liked first
 *  /api/get_updated_books.php             std -> [BOOK_ROW] last updated first
 *  /api/get_ended_books.php               std (from or from_in) -> [BOOK_ROW] complete books, newest first
 *  /api/get_editors_choice.php            std -> [BOOK_ROW] editors' choice | "null" none
 *  /api/get_top_books_reading_time_home.php   std -> [BOOK_ROW] longest read first (readMinutes)
 *  /api/get_popular_authors_home_new_v2.php   login_user_id? -> [AUTHOR_ROW] authors of published works, most followed first
 *  /api/get_new_poems_list.php            std -> [POEM_ROW] newest first
 *  /api/get_top_blog_last_day.php         std -> [BLOG_ROW] posts of the last 24 hours, most liked first
 *  /api/set_time_read_min.php             A, time_data "bookId:chapterId:minutes;..." -> "1" (adds to readMinutes)
 *  /api/check_version.php                 -> [{version_code}] (store().versionCode)
 *  /api/best_books_2018?page=N, /api/best_books_year?page=N (year?, default this year)
 *                                         -> api{has_more, current_page, year, data:[BookSummary]} books published that year, most liked first
 *  /api/get_promotion_books?page=N        promotion_place, order (asc|desc|random seed), lang?, genre?
 *                                         -> {data:{current_page, has_more, books:[BookSummary]}} (PAGE a page)
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import backend.StubServer.Reply;
import backend.StubServer.Route;
import backend.Store.Work;

class HomeApi {

    static final int PAGE = 10;

    private final Store store;
    private final Rows rows;

    HomeApi(Store store) {
        this.store = store;
        this.rows = new Rows(store);
    }

    void routes(Map<String, Route> r) {
        Comparator<Work> popular = Comparator.comparingInt((Work w) -> -w.views);
        Comparator<Work> newest = Comparator.comparingLong((Work w) -> -w.datePublish);
        r.put("/api/get_popular_books_list_home.php", f -> books(f, w -> true, popular));
        r.put("/api/get_popular_books_list.php", f -> books(f, w -> true, popular));
        r.put("/api/get_new_books_list.php", f -> books(f, w -> true, newest));
        r.put("/api/get_intr_new_books_home.php", f -> books(f, w -> true, newest));
        r.put("/api/get_more_books_home.php", f -> books(f, w -> true, Comparator.comparingInt((Work w) -> -w.likes.size())));
        r.put("/api/get_updated_books.php", f -> books(f, w -> true, Comparator.comparingLong((Work w) -> -w.updatedAt)));
        r.put("/api/get_ended_books.php", f -> books(f, w -> w.statusBook.equals("complete"), newest));
        r.put("/api/get_editors_choice.php", f -> books(f, w -> w.editorsChoice, newest));
        r.put("/api/get_top_books_reading_time_home.php", f -> books(f, w -> true, Comparator.comparingInt((Work w) -> -w.readMinutes)));
        r.put("/api/get_popular_authors_home_new_v2.php", this::popularAuthors);
        r.put("/api/get_new_poems_list.php", f -> rows(f, list(f, "poem", w -> true, newest), rows::poem));
        long day = 24 * 3600 * 1000L;
        r.put("/api/get_top_blog_last_day.php", f -> rows(f, list(f, "blog", w -> w.datePublish > store.now() - day,
                Comparator.comparingInt((Work w) -> -w.likes.size())), rows::blog));
        r.put("/api/set_time_read_min.php", this::timeRead);
        r.put("/api/check_version.php", f -> Reply.text("[{\"version_code\":\"" + store.versionCode + "\"}]"));
        r.put("/api/get_promotion_books", f -> promoted(f, "book", "books"));
        r.put("/api/best_books_2018", f -> best(f, "2018"));
        r.put("/api/best_books_year", f -> best(f, f.has("year") ? f.get("year") : Store.time(store.now()).substring(0, 4)));
    }

    /** the published works of a kind that the request's filters let through, in the given order */
    List<Work> list(Form f, String kind, Predicate<Work> which, Comparator<Work> order) {
        String langs = f.has("languages") ? f.get("languages") : f.get("lang");
        String genre = f.get("genre");
        List<Work> l = new ArrayList<>();
        for (Work w : store.works(kind))
            if (w.status.equals("publish") && which.test(w) && (langs.isEmpty() || w.lang.isEmpty() || langs.contains(w.lang))
                    && (genre.isEmpty() || genre.equals("0") || w.genres.contains(";" + genre + ";")))
                l.add(w);
        l.sort(order);
        return l;
    }

    /** one page (from, or from_in, rows on) of rows; "null" when there is none */
    Reply rows(Form f, List<Work> l, java.util.function.BiFunction<Work, Integer, JsonObject> row) {
        int from = number(f.has("from_in") ? f.get("from_in") : f.get("from"));
        JsonArray a = new JsonArray();
        for (int i = from; i < Math.min(l.size(), from + PAGE); i++) a.add(row.apply(l.get(i), Rows.viewer(f)));
        return Reply.text(a.size() == 0 ? "null" : a.toString());
    }

    Reply books(Form f, Predicate<Work> which, Comparator<Work> order) {
        return rows(f, list(f, "book", which, order), rows::book);
    }

    static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    Reply popularAuthors(Form f) {
        List<Store.User> authors = new ArrayList<>();
        for (Work w : store.works.values())
            if (w.status.equals("publish") && !authors.contains(store.user(w.userId))) authors.add(store.user(w.userId));
        authors.sort(Comparator.comparingInt(u -> -store.followersOf(u.id).size()));
        JsonArray a = new JsonArray();
        for (Store.User u : authors.subList(0, Math.min(PAGE, authors.size()))) a.add(rows.author(u, Rows.viewer(f)));
        return Reply.text(a.size() == 0 ? "null" : a.toString());
    }

    Reply timeRead(Form f) {
        if (store.session(f) == null) return Reply.text("0");
        for (String entry : f.get("time_data").split(";")) {
            String[] p = entry.split(":");
            Work w = p.length == 3 ? store.work("book", p[0]) : null;
            if (w != null) w.readMinutes += number(p[2]);
        }
        return Reply.text("1");
    }

    /** books published in the year, most liked first: {has_more, current_page, year, data:[BookSummary + cover_thumb]} */
    Reply best(Form f, String year) {
        List<Work> l = list(f, "book", w -> Store.time(w.datePublish).startsWith(year), Comparator.comparingInt((Work w) -> -w.likes.size()));
        int page = Math.max(1, number(f.get("page")));
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * PAGE; i < Math.min(l.size(), page * PAGE); i++) data.add(rows.summary(l.get(i), Rows.viewer(f)));
        JsonObject o = new JsonObject();
        o.addProperty("has_more", l.size() > page * PAGE);
        o.addProperty("current_page", page);
        o.addProperty("year", year);
        o.add("data", data);
        return AccountApi.api("ok", "", o);
    }

    /** a page of the works promoted in promotion_place: asc oldest first, desc newest first, else mixed by the seed */
    Reply promoted(Form f, String kind, String key) {
        String place = f.get("promotion_place"), order = f.get("order");
        List<Work> l = list(f, kind, w -> w.promotions.contains(place), Comparator.comparingLong((Work w) -> w.datePublish));
        if (order.equals("desc")) java.util.Collections.reverse(l);
        else if (!order.equals("asc")) java.util.Collections.shuffle(l, new java.util.Random(number(order)));
        int page = Math.max(1, number(f.get("page")));
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * PAGE; i < Math.min(l.size(), page * PAGE); i++) items.add(rows.summary(l.get(i), Rows.viewer(f)));
        JsonObject data = new JsonObject();
        data.addProperty("current_page", page);
        data.addProperty("has_more", l.size() > page * PAGE);
        data.add(key, items);
        JsonObject o = new JsonObject();
        o.add("data", data);
        return AccountApi.api("ok", "", o);
    }
}
