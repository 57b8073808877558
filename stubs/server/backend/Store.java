// Stand-in backend for tests (not the real server): all state, in memory.
// Start: java -cp "target/test-classes:$(cat target/cp-test.txt)" backend.StubServer [port] (see StubServer).
package backend;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class Store {

    public static class User {
        public final int id;
        public String username, email, password, id2, token;
        public String firstName, lastName;                // null = not given
        public String avatar = "", cover = "";             // file names under /uploads/user_<id>/avatar|coverprofile/
        public String birthday = "", gender = "", bio = "", site = "", instagram = "", fb = "";
        public String languages = "", tokenFcm = "";
        public String verifyToken;                         // last segment of the /email/verify/ link
        public long lastLogin, emailVerifiedAt;            // 0 = never / not verified
        public boolean pro, editor, moderator;
        public Ban ban;

        User(int id) {
            this.id = id;
        }
    }

    public static class Ban {
        public long createdAt;
        public int days;
        public boolean permanent;
        public String reason;
    }

    static class Key {
        String code;
        long expiresAt;
    }

    static final Duration KEY_LIFETIME = Duration.ofHours(1);

    public final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Key> recoveryKeys = new HashMap<>();      // by lower-case email
    final Map<String, byte[]> uploads = new HashMap<>();        // by path, e.g. /uploads/user_1/avatar/ab12.jpg
    public final List<String[]> helpMessages = new ArrayList<>();  // {email, message}
    public final Outbox outbox = new Outbox();
    String baseUrl = "";
    private long clockOffset;

    private static final SecureRandom RANDOM = new SecureRandom();

    public synchronized long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** moves the server's clock on, for keys and bans that expire */
    public synchronized void advance(Duration d) {
        clockOffset += d.toMillis();
    }

    /** the only way a user becomes Pro: test code calls it */
    public synchronized void setPro(int userId) {
        users.get(userId).pro = true;
    }

    /** what an editor's or moderator's ban does: for days (from today, UTC) or permanent */
    public synchronized void ban(int userId, int days, boolean permanent, String reason) {
        Ban b = new Ban();
        b.createdAt = now();
        b.days = days;
        b.permanent = permanent;
        b.reason = reason;
        users.get(userId).ban = b;
    }

    /** a ban for n days ends n days after midnight (UTC) of the day it was made, as the app counts */
    synchronized boolean banned(User u) {
        if (u.ban == null) return false;
        if (u.ban.permanent) return true;
        long day = Duration.ofDays(1).toMillis();
        return now() < (u.ban.createdAt / day + u.ban.days) * day;
    }

    public synchronized User user(int id) {
        return users.get(id);
    }

    synchronized User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    synchronized User byUsername(String username) {
        for (User u : users.values()) if (u.username.equalsIgnoreCase(username.trim())) return u;
        return null;
    }

    /** the user of an "id" + "id2" pair; the app keeps as id2 either the server's id2 or the typed password */
    synchronized User session(Form f) {
        try {
            User u = users.get(Integer.parseInt(f.get("id")));
            if (u != null && !f.get("id2").isEmpty() && (f.get("id2").equals(u.id2) || f.get("id2").equals(u.password))) return u;
        } catch (NumberFormatException ignored) {
        }
        return null;
    }

    /** the user of an API token: header "Authorization: Bearer <token>" or a field "token" */
    synchronized User byToken(Form f) {
        String auth = f.header("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : f.get("token");
        for (User u : users.values()) if (!token.isEmpty() && token.equals(u.token)) return u;
        return null;
    }

    public synchronized User addUser(String username, String email, String password) {
        User u = new User(users.size() + 1);
        u.username = username;
        u.email = email;
        u.password = password;
        u.id2 = random(16);
        u.token = random(24);
        users.put(u.id, u);
        return u;
    }

    /** stores a base64 JPEG as /uploads/user_<id>/<dir>/<new name>.jpg and returns the file name */
    synchronized String saveUpload(int userId, String dir, String base64) {
        String name = random(8) + ".jpg";
        uploads.put("/uploads/user_" + userId + "/" + dir + "/" + name, Base64.getMimeDecoder().decode(base64));
        return name;
    }

    synchronized byte[] upload(String path) {
        return uploads.get(path);
    }

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String code() {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }

    /** "yyyy-MM-dd HH:mm:ss" in UTC */
    static String time(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }
}
