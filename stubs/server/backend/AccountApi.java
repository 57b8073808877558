// Stand-in backend for tests (not the real server): the sign-in paths (Google sign-in, log in, register,
// email verification, session check, password recovery, help, ban state, profile info).
// Start: java -cp "target/test-classes:$(cat target/cp-test.txt)" backend.StubServer [port] (see StubServer).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import backend.StubServer.Reply;
import backend.StubServer.Route;
import backend.Store.User;

/**
 * Registers handlers by request path into the caller's map (routes must be called before any
 * request reaches them); each handler reads form fields, looks up or changes users in the shared
 * Store, and answers either with a plain-text code or with JSON built by api(), which wraps an
 * info status and message around optional extra fields. Google sign-in and login both finish in
 * signedIn, which stamps the last-login time and adds id2 to userJson's fields. Password recovery
 * is ordered: sendKey stores a timed key under the lowercased email, which checkKey and
 * setPassword then compare against the form's code and the current time, and setPassword removes
 * it once used.
 */
class AccountApi {

    private final Store store;

    AccountApi(Store store) {
        this.store = store;
    }

    void routes(Map<String, Route> r) {
        r.put("/api/auth_gsign", this::googleSignIn);
        r.put("/api/login", this::login);
        r.put("/api/register", this::register);
        r.put("/api/check_username.php", f -> Reply.text(store.byUsername(f.get("username")) != null ? "1" : "0"));
        r.put("/api/get_login_user.php", this::loginUser);
        r.put("/email/resend", this::resend);
        r.put("/api/email/change", this::changeEmail);
        r.put("/email/verify/", this::verify);
        r.put("/api/password_recovery_send_key.php", this::sendKey);
        r.put("/api/password_recovery_check_key.php", f -> Reply.text(checkKey(f)));
        r.put("/api/password_recovery_set_password.php", this::setPassword);
        r.put("/api/help_message_send.php", this::help);
        r.put("/api/get_banned_data.php", this::bannedData);
        r.put("/api/set_user_info_data.php", this::setUserInfo);
    }

    /** the caller's own user object, as UserAccount(JSONObject) reads it */
    JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(u.id));
        o.addProperty("username", u.username);
        o.addProperty("first_name", u.firstName);
        o.addProperty("last_name", u.lastName);
        o.addProperty("avatar", u.avatar);
        o.addProperty("last_login", u.lastLogin == 0 ? "" : Store.time(u.lastLogin));
        o.addProperty("followers", "0");       // follows come with their paths
        o.addProperty("do_user_follow", "0");
        o.addProperty("profit", u.pro ? "1" : "0");
        o.addProperty("banned", store.banned(u) ? "1" : "0");
        o.addProperty("editor", u.editor ? "1" : "0");
        o.addProperty("moderator", u.moderator ? "1" : "0");
        o.addProperty("email", u.email);
        o.addProperty("birthday", u.birthday);
        o.addProperty("languages", u.languages);
        o.addProperty("token", u.token);
        o.addProperty("email_verified_at", u.emailVerifiedAt == 0 ? "0" : Store.time(u.emailVerifiedAt));
        o.addProperty("count_not_read", String.valueOf(store.messages.stream().filter(m -> m.to == u.id && !m.read && m.deletedTo != u.id).count()));
        o.addProperty("sum_time_read_mybooks", "0");  // reading time comes with the books
        return o;
    }

    /** what unnamed.ApiResponse reads: info.status, info.msg, and a top-level message */
    static Reply api(String status, String msg, JsonObject extra) {
        JsonObject o = extra != null ? extra : new JsonObject();
        JsonObject info = new JsonObject();
        info.addProperty("status", status);
        info.addProperty("msg", msg);
        o.add("info", info);
        o.addProperty("message", msg);
        return Reply.json(o);
    }

    private Reply signedIn(User u) {
        u.lastLogin = store.now();
        JsonObject user = userJson(u);
        user.addProperty("id2", u.id2);
        JsonObject o = new JsonObject();
        o.add("user", user);
        return api("ok", "", o);
    }

    // stand-in: reads the claims of the Google id_token (a JWT) without checking Google's signature
    private Reply googleSignIn(Form f) {
        JsonObject claims;
        try {
            String[] parts = f.get("id_token").split("\\.");
            claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return api("error", "invalid id_token", null);
        }
        if (!claims.has("email")) return api("error", "invalid id_token", null);
        String email = claims.get("email").getAsString();
        User u = store.byEmail(email);
        if (u == null) {
            String base = email.substring(0, email.indexOf('@')).toLowerCase().replaceAll("[^a-z0-9_]", "_");
            String name = base;
            for (int i = 1; store.byUsername(name) != null; i++) name = base + i;
            u = store.addUser(name, email, "");
            if (claims.has("given_name")) u.firstName = claims.get("given_name").getAsString();
            if (claims.has("family_name")) u.lastName = claims.get("family_name").getAsString();
        }
        if (u.emailVerifiedAt == 0 && claims.has("email_verified") && claims.get("email_verified").getAsBoolean())
            u.emailVerifiedAt = store.now();
        return signedIn(u);
    }

    private Reply login(Form f) {
        User u = store.byEmail(f.get("email"));
        if (u == null) return api("error", "No account with this email", null);
        if (u.password.isEmpty() || !u.password.equals(f.get("password"))) return api("error", "Wrong password", null);
        return signedIn(u);
    }

    private Reply register(Form f) {
        String username = f.get("username").trim(), email = f.get("email").trim(), password = f.get("password");
        if (username.isEmpty() || email.isEmpty() || password.isEmpty())
            return api("error", "username, email and password are required", null);
        if (store.byUsername(username) != null) return api("username.unique", "This username is taken", null);
        if (store.byEmail(email) != null) return api("email.unique", "This email is taken", null);
        if (password.length() < 6) return api("password.min", "The password needs at least 6 characters", null);
        User u = store.addUser(username, email, password);
        u.languages = f.get("c_languages");
        if (!f.get("avatar1").isEmpty()) u.avatar = store.saveUpload(u.id, "avatar", f.get("avatar1"));
        sendVerification(u);
        JsonObject o = new JsonObject();
        o.add("user", userJson(u));
        return api("registered", "", o);
    }

    /** the site's own address, as the manifest's link filter and the code name it (the app's bravilia.server brings its calls here) */
    static final String SITE = "https://www.bravilia.com";

    private void sendVerification(User u) {
        u.verifyToken = Store.random(20);
        String link = SITE + "/email/verify/" + u.verifyToken;
        store.outbox.send(u.email, "Confirm your email", "Open this link to confirm your email address:\n" + link, link);
    }

    private Reply loginUser(Form f) {
        User u = store.session(f);
        if (u == null) return Reply.text("0");
        if (f.has("token_fcm")) u.tokenFcm = f.get("token_fcm");
        u.lastLogin = store.now();
        JsonArray a = new JsonArray();
        a.add(userJson(u));
        return Reply.json(a);
    }

    private Reply resend(Form f) {
        User u = store.byToken(f);
        if (u == null) return api("error", "Unauthenticated", null);
        if (u.emailVerifiedAt != 0) return api("error", "The email is already verified", null);
        sendVerification(u);
        return api("ok", "resent", null);
    }

    private Reply changeEmail(Form f) {
        User u = store.byToken(f);
        if (u == null) return api("error", "Unauthenticated", null);
        String email = f.get("email").trim();
        if (email.isEmpty()) return api("error", "The email is required", null);
        User other = store.byEmail(email);
        if (other != null && other != u) return api("ok", "unique", null);
        u.email = email;
        u.emailVerifiedAt = 0;
        sendVerification(u);
        JsonObject o = new JsonObject();
        o.add("user", userJson(u));
        return api("ok", "changed", o);
    }

    private Reply verify(Form f) {
        String token = f.path.substring("/email/verify/".length());
        for (User u : store.users.values()) {
            if (token.equals(u.verifyToken)) {
                if (u.emailVerifiedAt == 0) u.emailVerifiedAt = store.now();
                return api("ok", "verified", null);
            }
        }
        return api("error", "This verification link is invalid", null);
    }

    private Reply sendKey(Form f) {
        User u = store.byEmail(f.get("email"));
        if (u == null) return Reply.text("0");
        Store.Key k = new Store.Key();
        k.code = Store.code();
        k.expiresAt = store.now() + Store.KEY_LIFETIME.toMillis();
        store.recoveryKeys.put(u.email.toLowerCase(), k);
        store.outbox.send(u.email, "Password recovery", "Your password recovery key: " + k.code
                + "\nIt is valid for " + Store.KEY_LIFETIME.toMinutes() + " minutes.", k.code);
        return Reply.text("1");
    }

    /** "0" expired, "1" invalid, "2" valid */
    private String checkKey(Form f) {
        Store.Key k = store.recoveryKeys.get(f.get("email").trim().toLowerCase());
        if (k == null || !k.code.equals(f.get("code").trim())) return "1";
        return store.now() > k.expiresAt ? "0" : "2";
    }

    private Reply setPassword(Form f) {
        String check = checkKey(f);
        if (!check.equals("2")) return Reply.text(check);
        User u = store.byEmail(f.get("email"));
        u.password = f.get("password");
        u.id2 = Store.random(16);
        store.recoveryKeys.remove(u.email.toLowerCase());
        return Reply.text("2");
    }

    private Reply help(Form f) {
        if (f.get("email").isEmpty() || f.get("message").isEmpty()) return Reply.text("0");
        store.helpMessages.add(new String[]{f.get("email"), f.get("message")});
        System.out.println("[help] from " + f.get("email") + ":\n" + f.get("message"));
        return Reply.text("1");
    }

    private Reply bannedData(Form f) {
        User u = store.session(f);
        if (u == null) return Reply.text("0");
        JsonObject o = new JsonObject();
        o.addProperty("banned", store.banned(u) ? "1" : "0");
        o.addProperty("reason", u.ban == null ? "" : u.ban.reason);
        o.addProperty("permanent", u.ban != null && u.ban.permanent ? "1" : "0");
        o.addProperty("created_at", u.ban == null ? "" : Store.time(u.ban.createdAt));
        o.addProperty("days", String.valueOf(u.ban == null ? 0 : u.ban.days));
        JsonArray a = new JsonArray();
        a.add(o);
        return Reply.json(a);
    }

    /** only the fields sent change; "0" = no session, "01" = not saved (username taken), "1" = saved */
    private Reply setUserInfo(Form f) {
        User u = store.session(f);
        if (u == null) return Reply.text("0");
        if (f.has("username")) {
            User other = store.byUsername(f.get("username"));
            if (f.get("username").trim().isEmpty() || other != null && other != u) return Reply.text("01");
            u.username = f.get("username").trim();
        }
        if (f.has("first_name")) u.firstName = f.get("first_name");
        if (f.has("last_name")) u.lastName = f.get("last_name");
        if (f.has("birthday")) u.birthday = f.get("birthday");
        if (f.has("gender")) u.gender = f.get("gender");
        if (f.has("bio")) u.bio = f.get("bio");
        if (f.has("site")) u.site = f.get("site");
        if (f.has("instagram")) u.instagram = f.get("instagram");
        if (f.has("fb")) u.fb = f.get("fb");
        if (f.get("is_set_avatar").equals("1")) u.avatar = store.saveUpload(u.id, "avatar", f.get("avatar"));
        if (f.get("is_set_cover").equals("1")) u.cover = store.saveUpload(u.id, "coverprofile", f.get("cover"));
        return Reply.text("1");
    }
}
