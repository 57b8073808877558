// Stand-in backend for tests (not the real server): the settings paths (profile data for editing, password and
// email, content languages, documents and rules, black list, deleting one's profile).
// Start: java -cp "target/test-classes:$(cat target/cp-test.txt)" backend.StubServer [port] (see StubServer).
/*
 * Paths served ("A" = id + id2, as in StubServer):
 *  /api/get_login_user_for_settings.php  A                   -> "0" no session | [{id, username, first_name, last_name
 *                                                               (null when not given), birthday, gender, bio, avatar, cover
 *                                                               (file names, "" when none), instagram, fb, site}]
 *  /api/set_new_password_or_email.php    id, password (current), email?, new_password?
 *                                                            -> "0" wrong password | "01" email taken | "1" saved
 *  /api/set_user_languages.php  A, languages ("1;94")        -> "0" no session | "1" stored
 *  /api/check_documentation.php lang, abbreviation           -> [{text (HTML of all sections)}] | "null" no such document
 *  /api/get_doc                 lang, abbreviation           -> api{ok, doc{abbreviation, text_json (a string holding
 *                                                               [{title, text}])}} | api{error} no such document
 *  /api/get_black_list.php      A                            -> "0" no session | "null" none | [{id, username, first_name,
 *                                                               last_name, avatar, ...}] (AUTHOR_ROW of each blocked user)
 *  /api/delete_profile.php      A                            -> "0" no session | "1" deleted with its works and comments
 * Documents are what a test puts in store().documents (by abbreviation, one language).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.StubServer.Reply;
import backend.StubServer.Route;
import backend.Store.User;

class SettingsApi {

    private final Store store;
    private final Rows rows;

    SettingsApi(Store store) {
        this.store = store;
        this.rows = new Rows(store);
    }

    void routes(Map<String, Route> r) {
        r.put("/api/get_login_user_for_settings.php", this::userForSettings);
        r.put("/api/set_new_password_or_email.php", this::passwordOrEmail);
        r.put("/api/set_user_languages.php", this::languages);
        r.put("/api/check_documentation.php", this::checkDocumentation);
        r.put("/api/get_doc", this::doc);
        r.put("/api/get_black_list.php", this::blackList);
        r.put("/api/delete_profile.php", this::deleteProfile);
    }

    private Reply userForSettings(Form f) {
        User u = store.session(f);
        if (u == null) return Reply.text("0");
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(u.id));
        o.addProperty("username", u.username);
        o.add("first_name", Rows.orNull(u.firstName));
        o.add("last_name", Rows.orNull(u.lastName));
        o.addProperty("birthday", u.birthday);
        o.addProperty("gender", u.gender);
        o.addProperty("bio", u.bio);
        o.addProperty("avatar", u.avatar);
        o.addProperty("cover", u.cover);
        o.addProperty("instagram", u.instagram);
        o.addProperty("fb", u.fb);
        o.addProperty("site", u.site);
        JsonArray a = new JsonArray();
        a.add(o);
        return Reply.json(a);
    }

    private Reply passwordOrEmail(Form f) {
        User u;
        try {
            u = store.user(Integer.parseInt(f.get("id")));
        } catch (NumberFormatException e) {
            u = null;
        }
        if (u == null || u.password.isEmpty() || !u.password.equals(f.get("password"))) return Reply.text("0");
        if (f.has("email")) {
            User other = store.byEmail(f.get("email"));
            if (other != null && other != u) return Reply.text("01");
            u.email = f.get("email").trim();
        }
        if (f.has("new_password") && !f.get("new_password").isEmpty()) u.password = f.get("new_password");
        return Reply.text("1");
    }

    private Reply languages(Form f) {
        User u = store.session(f);
        if (u == null) return Reply.text("0");
        u.languages = f.get("languages");
        return Reply.text("1");
    }

    private Reply checkDocumentation(Form f) {
        List<String[]> doc = store.documents.get(f.get("abbreviation"));
        if (doc == null) return Reply.text("null");
        StringBuilder html = new StringBuilder();
        for (String[] section : doc) html.append("<h3>").append(section[0]).append("</h3>").append(section[1]);
        JsonObject o = new JsonObject();
        o.addProperty("text", html.toString());
        JsonArray a = new JsonArray();
        a.add(o);
        return Reply.json(a);
    }

    private Reply doc(Form f) {
        List<String[]> doc = store.documents.get(f.get("abbreviation"));
        if (doc == null) return AccountApi.api("error", "No such document", null);
        JsonArray sections = new JsonArray();
        for (String[] section : doc) {
            JsonObject s = new JsonObject();
            s.addProperty("title", section[0]);
            s.addProperty("text", section[1]);
            sections.add(s);
        }
        JsonObject d = new JsonObject();
        d.addProperty("abbreviation", f.get("abbreviation"));
        d.addProperty("text_json", sections.toString());
        JsonObject o = new JsonObject();
        o.add("doc", d);
        return AccountApi.api("ok", "", o);
    }

    private Reply blackList(Form f) {
        User u = store.session(f);
        if (u == null) return Reply.text("0");
        List<JsonObject> blocked = new ArrayList<>();
        for (int id : u.blocked) if (store.user(id) != null) blocked.add(rows.author(store.user(id), u.id));
        return Reply.text(blocked.isEmpty() ? "null" : Rows.array(blocked).toString());
    }

    private Reply deleteProfile(Form f) {
        User u = store.session(f);
        if (u == null) return Reply.text("0");
        store.users.remove(u.id);
        store.works.values().removeIf(w -> w.userId == u.id);
        store.comments.values().removeIf(c -> c.userId == u.id);
        for (User other : store.users.values()) {
            other.following.remove(u.id);
            other.blocked.remove(u.id);
        }
        return Reply.text("1");
    }
}
