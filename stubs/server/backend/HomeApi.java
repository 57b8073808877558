// Stand-in backend for tests (not the real server): the home feed, the lists of books, poems, blogs and authors,
// search, and likes and bookmarks of books, poems and blog posts.
// Start: java -cp "target/test-classes:$(cat target/cp-test.txt)" backend.StubServer [port] (see StubServer).
/*
 * Paths served. Lists hold published works only; "std" = login_user_id?, languages? (works in other languages
 * are left out), genre? ("0" = all), from (offset; PAGE rows each). [BOOK_ROW], [POEM_ROW], [BLOG_ROW],
 * [AUTHOR_ROW] as Rows builds them; "null" for an empty page, but [] where Home's chain of sections goes on
 * after the path (CHAINED) and there is nothing at all.
 *
 *  /api/get_popular_books_list_home.php, /api/get_popular_books_list.php   std -> [BOOK_ROW] most viewed first
 *  /api/get_new_books_list.php, /api/get_intr_new_books_home.php          std -> [BOOK_ROW] newest first
 *  /api/get_more_books_home.php           std -> [BOOK_ROW] most liked first
 *  /api/get_updated_books.php             std -> [BOOK_ROW] last updated first
 *  /api/get_ended_books.php               std (from or from_in) -> [BOOK_ROW] complete books, newest first
 *  /api/get_editors_choice.php            std -> [BOOK_ROW] editors' choice | "null" none
 *  /api/get_top_books_reading_time_home.php   std -> [BOOK_ROW] longest read first (readMinutes)
 *  /api/get_popular_authors_home_new_v2.php   login_user_id? -> [AUTHOR_ROW] authors of published works, most followed first ([] none)
 *  /api/get_top_blog_last_day.php         std -> [BLOG_ROW] posts of the last 24 hours, most liked first
 *  /api/check_version.php                 -> [{version_code}] (store().versionCode)
 *  /api/get_new_books_list_pro, /api/get_popular_books_list_pro, /api/get_new_poems_list_pro, /api/get_popular_poems_list_pro
 *                                         std -> works of Pro authors, newest / most viewed first
 *  /api/get_popular_blogs_list.php        std -> most viewed first
 *  /api/get_editors_choice_blogs.php, /api/get_new_blogs_list.php   std -> newest first
 *  /api/get_promotion_poems?page=N        as get_promotion_books, with poems:[Book2]
 *  /api/get_subscription_authors_blogs.php    A, from -> "no_following" | [BLOG_ROW] of the followed authors | "null"
 *  /api/users/{writers|poets|bloggers}/{with_foll|light}?page=N   -> api{users:{data:[UserProfile2], current_page,
 *                                         next_page_url, prev_page_url}}: authors of published books | poems | posts
 *  /api/users/search, /api/books/search, /api/poems/search, /api/blogs/search (?page=N)   search
 *                                         -> api{users|books|poems|blogs:{data:[UserProfile2 | BookSummary | Book2 | BookDetail], ...}}
 *  /api/search_books.php, /api/search_poems.php, /api/search_blogs.php   word
 *                                         -> [BOOK_ROW] | [POEM_ROW] | [BLOG_ROW] | "null"
 *  /api/liker_add_like.php (target_id), liker_add_like_poem.php (poem_id), liker_add_like_blog.php (blog_id),
 *  /api/bookmark_add.php (book_id), bookmark_add_poem.php (poem_id), bookmark_add_blog.php (blog_id), and their
 *  liker_un_like*.php / bookmark_un_add*.php        user_id -> "1" (Work.likes / Work.bookmarks, dated for the statistics) | "" unknown
 *  /api/blogs/set_like, /api/blogs/set_bookmark   token, blog_id -> api{result{do_like_it, likes}} | api{result{do_it}} (toggles)
 *  /api/best_books_2018?page=N, /api/best_books_year?page=N (year?, default this year)
 *                                         -> api{has_more, current_page, year, data:[BookSummary]} books published that year, most liked first
 *  /api/get_promotion_books?page=N        promotion_place, order (asc|desc|random seed), lang?, genre?
 *                                         -> api{data:{current_page, has_more, books:[BookSummary]}, books, next_page_url,
 *                                         prev_page_url} (Home and the lists read data, the paged sources the rest)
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
        long day = 24 * 3600 * 1000L;
        r.put("/api/get_top_blog_last_day.php", f -> rows(f, list(f, "blog", w -> w.datePublish > store.now() - day,
                Comparator.comparingInt((Work w) -> -w.likes.size())), rows::blog));
        r.put("/api/check_version.php", f -> Reply.text("[{\"version_code\":\"" + store.versionCode + "\"}]"));
        r.put("/api/get_promotion_books", f -> promoted(f, "book", "books"));
        Predicate<Work> pro = w -> store.user(w.userId).pro, all = w -> true;
        r.put("/api/get_new_books_list_pro", f -> books(f, pro, newest));
        r.put("/api/get_popular_books_list_pro", f -> books(f, pro, popular));
        r.put("/api/get_new_poems_list_pro", f -> rows(f, list(f, "poem", pro, newest), rows::poem));
        r.put("/api/get_popular_poems_list_pro", f -> rows(f, list(f, "poem", pro, popular), rows::poem));
        r.put("/api/get_promotion_poems", f -> promoted(f, "poem", "poems"));
        r.put("/api/get_editors_choice_blogs.php", f -> rows(f, list(f, "blog", w -> w.editorsChoice, newest), rows::blog));
        r.put("/api/get_new_blogs_list.php", f -> rows(f, list(f, "blog", all, newest), rows::blog));
        r.put("/api/get_popular_blogs_list.php", f -> rows(f, list(f, "blog", all, popular), rows::blog));
        r.put("/api/get_subscription_authors_blogs.php", this::subscriptions);
        for (String[] kind : new String[][]{{"writers", "book"}, {"poets", "poem"}, {"bloggers", "blog"}})
            for (String form : new String[]{"/with_foll", "/light"})
                r.put("/api/users/" + kind[0] + form, f -> users(f, authorsOf(kind[1], "")));
        r.put("/api/users/search", f -> users(f, authorsOf(null, f.get("search"))));
        r.put("/api/books/search", f -> paged(f, "books", found(f, "book", f.get("search")), rows::summary));
        r.put("/api/poems/search", f -> paged(f, "poems", found(f, "poem", f.get("search")), rows::summary));
        r.put("/api/blogs/search", f -> paged(f, "blogs", found(f, "blog", f.get("search")), rows::summary));
        r.put("/api/search_books.php", f -> rows(f, found(f, "book", f.get("word")), rows::book));
        r.put("/api/search_poems.php", f -> rows(f, found(f, "poem", f.get("word")), rows::poem));
        r.put("/api/search_blogs.php", f -> rows(f, found(f, "blog", f.get("word")), rows::blog));
        // likes and bookmarks: {path, kind, id field}; add or remove the user_id in Work.likes / Work.bookmarks
        for (String[] p : new String[][]{{"liker_add_like", "book", "target_id"}, {"liker_add_like_poem", "poem", "poem_id"},
                {"liker_add_like_blog", "blog", "blog_id"}, {"bookmark_add", "book", "book_id"}, {"bookmark_add_poem", "poem", "poem_id"},
                {"bookmark_add_blog", "blog", "blog_id"}}) {
            boolean like = p[0].startsWith("liker");
            String undo = like ? p[0].replace("add_like", "un_like") : p[0].replace("add", "un_add");
            r.put("/api/" + p[0] + ".php", f -> mark(f, p[1], p[2], like, true));
            r.put("/api/" + undo + ".php", f -> mark(f, p[1], p[2], like, false));
        }
        r.put("/api/blogs/set_like", f -> toggle(f, true));
        r.put("/api/blogs/set_bookmark", f -> toggle(f, false));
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

    /** Home's sections that start the next ones once their answer parses as a JSON array */
    static final java.util.Set<String> CHAINED = java.util.Set.of("/api/get_popular_books_list_home.php",
            "/api/get_top_books_reading_time_home.php", "/api/get_ended_books.php", "/api/get_intr_new_books_home.php");

    /** one page (from, or from_in, rows on) of rows; "null" when there is none */
    Reply rows(Form f, List<Work> l, java.util.function.BiFunction<Work, Integer, JsonObject> row) {
        int from = number(f.has("from_in") ? f.get("from_in") : f.get("from"));
        JsonArray a = new JsonArray();
        for (int i = from; i < Math.min(l.size(), from + PAGE); i++) a.add(row.apply(l.get(i), Rows.viewer(f)));
        return Reply.text(a.size() > 0 || l.isEmpty() && CHAINED.contains(f.path) ? a.toString() : "null");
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
        return Reply.text(a.toString());
    }

    Reply mark(Form f, String kind, String idField, boolean like, boolean add) {
        Work w = store.work(kind, f.get(idField));
        Store.User u = store.user(number(f.get("user_id")));
        if (w == null || u == null) return Reply.text("");
        java.util.Set<Integer> set = like ? w.likes : w.bookmarks;
        if (add) set.add(u.id);
        else set.remove(u.id);
        if (add && !like) w.bookmarkedAt.put(u.id, store.now());
        if (add) store.events.add(new Store.Event(like ? "like" : "bookmark", w.id, 0, u.id, 1, store.now()));
        return Reply.text("1");
    }

    /** the token's user likes or bookmarks blog_id, or takes it back: api{result{do_like_it, likes} | result{do_it}} */
    Reply toggle(Form f, boolean like) {
        Work w = store.work("blog", f.get("blog_id"));
        Store.User u = store.byToken(f);
        if (w == null || u == null) return AccountApi.api("error", "Not found", null);
        java.util.Set<Integer> set = like ? w.likes : w.bookmarks;
        if (!set.remove(u.id)) set.add(u.id);
        JsonObject result = new JsonObject(), o = new JsonObject();
        result.addProperty(like ? "do_like_it" : "do_it", set.contains(u.id) ? "1" : "0");
        if (like) result.addProperty("likes", String.valueOf(set.size()));
        o.add("result", result);
        return AccountApi.api("ok", "", o);
    }

    /** the posts of the authors the user (id, id2) follows: "no_following" | "null" none (more) | [BLOG_ROW] */
    Reply subscriptions(Form f) {
        Store.User me = store.session(f);
        if (me == null || me.following.isEmpty()) return Reply.text("no_following");
        return rows(f, list(f, "blog", w -> me.following.contains(w.userId), Comparator.comparingLong((Work w) -> -w.datePublish)), rows::blog);
    }

    /** authors with published works of the kind (null: any), matching the words if given, most followed first */
    List<Store.User> authorsOf(String kind, String words) {
        List<Store.User> l = new ArrayList<>();
        for (Work w : store.works.values()) {
            Store.User u = store.user(w.userId);
            if (w.status.equals("publish") && (kind == null || w.kind.equals(kind)) && !l.contains(u) && matches(words, u.username, u.firstName, u.lastName))
                l.add(u);
        }
        if (kind == null && !words.isEmpty())
            for (Store.User u : store.users.values()) if (!l.contains(u) && matches(words, u.username, u.firstName, u.lastName)) l.add(u);
        l.sort(Comparator.comparingInt(u -> -store.followersOf(u.id).size()));
        return l;
    }

    static boolean matches(String words, String... fields) {
        for (String x : fields) if (x != null && x.toLowerCase().contains(words.trim().toLowerCase())) return true;
        return words.trim().isEmpty();
    }

    /** published works of the kind whose title or text holds the words, newest first */
    List<Work> found(Form f, String kind, String words) {
        return list(f, kind, w -> !words.trim().isEmpty() && matches(words, w.title, w.text), Comparator.comparingLong((Work w) -> -w.datePublish));
    }

    Reply users(Form f, List<Store.User> l) {
        List<JsonObject> all = new ArrayList<>();
        for (Store.User u : l) all.add(rows.profile(u, Rows.viewer(f)));
        return paged(f, "users", all);
    }

    <T> Reply paged(Form f, String key, List<T> l, java.util.function.BiFunction<T, Integer, JsonObject> row) {
        List<JsonObject> all = new ArrayList<>();
        for (T t : l) all.add(row.apply(t, Rows.viewer(f)));
        return paged(f, key, all);
    }

    /** api{key:{data, current_page, next_page_url, prev_page_url}}: PAGE rows a page, the page URLs as the app requests them again */
    Reply paged(Form f, String key, List<JsonObject> all) {
        int page = Math.max(1, number(f.get("page")));
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * PAGE; i < Math.min(all.size(), page * PAGE); i++) data.add(all.get(i));
        JsonObject o = new JsonObject(), p = new JsonObject();
        p.add("data", data);
        p.addProperty("current_page", page);
        p.add("next_page_url", Rows.orNull(all.size() > page * PAGE ? store.baseUrl + f.path + "?page=" + (page + 1) : null));
        p.add("prev_page_url", Rows.orNull(page > 1 ? store.baseUrl + f.path + "?page=" + (page - 1) : null));
        o.add(key, p);
        return AccountApi.api("ok", "", o);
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
        List<Work> l = list(f, kind, w -> store.placesOf(w).contains(place), Comparator.comparingLong((Work w) -> w.datePublish));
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
        o.add(key, items);     // the paged sources read the items and page URLs at the top
        o.add("next_page_url", Rows.orNull(l.size() > page * PAGE ? store.baseUrl + f.path + "?page=" + (page + 1) : null));
        o.add("prev_page_url", Rows.orNull(page > 1 ? store.baseUrl + f.path + "?page=" + (page - 1) : null));
        return AccountApi.api("ok", "", o);
    }
}
