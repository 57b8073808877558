// Stand-in backend for tests (not the real server): the blog paths (a post, its comments, writing and editing).
// Start: java -cp "target/test-classes:$(cat target/cp-test.txt)" backend.StubServer [port] (see StubServer).
/*
 * Paths served (fields as in StubServer; "A" = id + id2):
 *  /api/get_blog_view_data.php      id | username + blog_slug, login_user_id?, is_reload? (absent: counts a view)
 *                                                          -> "error" no such post | [BLOG_ROW]
 *  /api/get_all_comments_blog.php   id, from, login_user_id? -> "null" none left | [C-row] (15 a page, newest first)
 *  /api/send_new_comment_blog.php   A, blog_id, parent_user_id, text -> the new comment's id | "0" no session or post
 *  /api/comment_edit_blog.php       A, comment_id, text    -> "1" changed | "0" not the comment's author
 *  /api/comment_delete_blog.php     A, comment_id          -> "1" deleted (by its author or the post's) | "0"
 *  /api/create_new_blog.php         A, title, text, genres, lang, age_status, pin_at, is_attach_image + attach_image?
 *                                                          -> "0" no session | "01" empty text | [{id, title}]
 *  /api/update_blog.php             A, blog_id, the fields above, delete_all_attaches | is_attach_image_one + attach_image
 *                                                          -> "0" no session | "01" not the author's post | "1"
 *  /uploads/user_<id>/attach/<file> and <file>_thumb (GET)  -> the post's image
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import backend.StubServer.Reply;
import backend.StubServer.Route;
import backend.Store.Comment;
import backend.Store.User;
import backend.Store.Work;

class BlogsApi {

    private final Store store;
    private final Rows rows;

    BlogsApi(Store store) {
        this.store = store;
        this.rows = new Rows(store);
    }

    void routes(Map<String, Route> r) {
        r.put("/api/get_blog_view_data.php", this::viewData);
        r.put("/api/get_all_comments_blog.php", this::comments);
        r.put("/api/send_new_comment_blog.php", this::newComment);
        r.put("/api/comment_edit_blog.php", this::editComment);
        r.put("/api/comment_delete_blog.php", this::deleteComment);
        r.put("/api/create_new_blog.php", f -> save(f, null));
        r.put("/api/update_blog.php", f -> save(f, store.work("blog", f.get("blog_id"))));
    }

    private Reply viewData(Form f) {
        Work w = store.work("blog", f.get("id"));
        User author = store.byUsername(f.get("username"));
        if (w == null && author != null)
            for (Work x : store.works("blog")) if (x.userId == author.id && x.slug.equals(f.get("blog_slug"))) w = x;
        if (w == null) return Reply.text("error");
        if (!f.has("is_reload")) w.views++;
        JsonArray a = new JsonArray();
        a.add(rows.blog(w, Rows.viewer(f)));
        return Reply.json(a);
    }

    private Reply comments(Form f) {
        Work w = store.work("blog", f.get("id"));
        List<Comment> all = w == null ? List.of() : store.commentsOf(w.id);
        int from = f.get("from").isEmpty() ? 0 : Integer.parseInt(f.get("from"));
        if (from >= all.size()) return Reply.text("null");
        JsonArray a = new JsonArray();
        for (Comment c : all.subList(from, Math.min(from + 15, all.size()))) a.add(rows.comment(c, Rows.viewer(f)));
        return Reply.json(a);
    }

    private Reply newComment(Form f) {
        User u = store.session(f);
        Work w = store.work("blog", f.get("blog_id"));
        if (u == null || w == null) return Reply.text("0");
        Comment c = store.addComment(w.id, u.id, f.get("text").trim());
        c.parentUserId = f.get("parent_user_id").isEmpty() ? 0 : Integer.parseInt(f.get("parent_user_id"));
        return Reply.text(String.valueOf(c.id));
    }

    private Comment blogComment(Form f) {
        try {
            Comment c = store.comments.get(Integer.parseInt(f.get("comment_id")));
            return c != null && store.work("blog", String.valueOf(c.workId)) != null ? c : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Reply editComment(Form f) {
        User u = store.session(f);
        Comment c = blogComment(f);
        if (u == null || c == null || c.userId != u.id) return Reply.text("0");
        c.text = f.get("text").trim();
        return Reply.text("1");
    }

    private Reply deleteComment(Form f) {
        User u = store.session(f);
        Comment c = blogComment(f);
        if (u == null || c == null || (c.userId != u.id && store.works.get(c.workId).userId != u.id)) return Reply.text("0");
        store.comments.remove(c.id);
        return Reply.text("1");
    }

    /** a new post (w null) or the author's changes to one */
    private Reply save(Form f, Work w) {
        User u = store.session(f);
        if (u == null) return Reply.text("0");
        if (f.get("text").trim().isEmpty() || (w != null && w.userId != u.id)) return Reply.text("01");
        boolean created = w == null;
        if (created) w = store.publish(store.addWork("blog", u.id, f.get("title").trim()));
        w.title = f.get("title").trim();
        w.text = f.get("text");
        w.genres = f.get("genres");
        w.lang = f.get("lang");
        w.ageStatus = f.get("age_status");
        w.pinned = f.get("pin_at").equals("1");
        w.updatedAt = store.now();
        if (f.has("delete_all_attaches")) w.attach = "";
        byte[] image = f.files.get("attach_image");
        if (image != null && (f.has("is_attach_image") || f.has("is_attach_image_one"))) {
            w.attach = store.saveUpload(u.id, "attach", image);
            store.uploads.put("/uploads/user_" + u.id + "/attach/" + w.attach + "_thumb", image);
        }
        if (!created) return Reply.text("1");
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(w.id));
        o.addProperty("title", w.title);
        JsonArray a = new JsonArray();
        a.add(o);
        return Reply.json(a);
    }

}
