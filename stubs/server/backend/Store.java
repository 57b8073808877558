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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
        public long proUntil;                              // Pro valid to (setPro: a month from now)
        public boolean pro, editor, moderator, verified;   // verified: the profile's tick
        public Ban ban;
        public final Set<Integer> following = new LinkedHashSet<>();   // ids of the users this one follows
        public final Map<Integer, Long> followedAt = new HashMap<>();  // when it began to follow each of them, where known
        public final Set<Integer> blocked = new LinkedHashSet<>();     // ids of the users this one blocked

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

    /** a book, a poem or a blog post ("book", "poem", "blog"); ids are unique over all three */
    public static class Work {
        public final String kind;
        public final int id, userId;
        public String title = "", text = "";               // text: a poem's or post's text, a book's description
        public String slug = "", cover = "";               // cover: file name under /uploads/user_<userId>/covers/
        public String genres = ";", lang = "", copyright = "", tags = "[]";   // genres ";k1;k2;", tags a JSON array
        public String status = "unpublish";                // publish | unpublish
        public String statusBook = "in_work";              // books: in_work | complete
        public String ageStatus = "0";                     // "1" = 18+
        public String attach = "";                         // blog posts: image file name under /uploads/user_<userId>/attach/
        public boolean editorsChoice, pinned;
        public long createdAt, updatedAt, datePublish;     // datePublish 0 = never published
        public int views, sort, readMinutes;               // readMinutes: reading time sent by set_time_read_min.php
        public final Set<Integer> likes = new LinkedHashSet<>(), bookmarks = new LinkedHashSet<>();   // user ids
        public final Map<Integer, Long> bookmarkedAt = new HashMap<>();   // when each user bookmarked it, where known

        Work(String kind, int id, int userId) {
            this.kind = kind;
            this.id = id;
            this.userId = userId;
        }
    }

    public static class Chapter {
        public final int id, bookId;
        public String title = "", slug = "", status = "unpublish", content = "";   // content: the chapter's HTML
        public int sort, views;
        public final Map<Integer, Integer> claps = new HashMap<>();               // by user id
        public final Map<Integer, Integer> readMinutes = new HashMap<>();         // by user id

        Chapter(int id, int bookId) {
            this.id = id;
            this.bookId = bookId;
        }
    }

    /** a comment on a work (kind and workId), a chapter's when chapterId != 0; a reply names parentUserId */
    public static class Comment {
        public final int id, workId, userId;
        public int parentUserId, chapterId;
        public String text = "";
        public long createdAt;
        public final Set<Integer> likes = new LinkedHashSet<>();

        Comment(int id, int workId, int userId) {
            this.id = id;
            this.workId = workId;
            this.userId = userId;
        }
    }

    /** a private message; deletedTo: the member who deleted it for themselves only (0 = nobody) */
    public static class Message {
        public final int id, from, to;
        public String content;
        public long createdAt;
        public boolean read, edited;
        public int deletedTo;

        Message(int id, int from, int to) {
            this.id = id;
            this.from = from;
            this.to = to;
        }
    }

    /** a notification row for toUserId: what send_push_notification2.php was asked to send */
    public static class Notification {
        public final int id, fromUserId, toUserId;
        public final String type;
        public int workId, chapterId;
        public String text = "";                           // a comment's text or a gift's message
        public long createdAt;

        Notification(int id, String type, int fromUserId, int toUserId) {
            this.id = id;
            this.type = type;
            this.fromUserId = fromUserId;
            this.toUserId = toUserId;
        }
    }

    /** a saved payment card of a user (cards come only from test code: verification always fails) */
    public static class Card {
        public int id, userId;
        public String mask = "", paySystem = "";
        public boolean isDefault;
    }

    /** a paid placement of a book or a poem (kind); owned: packages bought and not used yet, by user id */
    public static class Promotion {
        public int id, days;
        public String kind = "book", name = "", alias = "", priceUah = "", priceUsd = "";
        public String[] places = {};
        public final Map<Integer, Integer> owned = new HashMap<>();
    }

    /** a work placed by a promotion: "waiting" for moderation, then "access" until expireAt */
    public static class Promoted {
        public int id, userId, workId, promotionId;
        public String status = "waiting", comment;
        public long createdAt, expireAt;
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
    public final Map<String, List<String[]>> documents = new HashMap<>();   // by abbreviation: sections {title, HTML text}

    {   // the site's documents and rules (one language); tests may put others
        documents.put("p_book", List.<String[]>of(new String[]{"Books", "<p>Publish only books you wrote yourself. No hate, no spam, no stolen texts.</p>"}));
        documents.put("p_blog", List.<String[]>of(new String[]{"Blogs", "<p>Post only your own words and pictures. No hate, no spam, no advertising.</p>"}));
        documents.put("p_poem", List.<String[]>of(new String[]{"Poems", "<p>Publish only poems you wrote yourself. No hate, no spam, no stolen texts.</p>"}));
        documents.put("book_img", List.<String[]>of(new String[]{"Images in books", "<p>Insert only pictures you may use. No violence, no adult images.</p>"}));
        documents.put("blog_img", List.<String[]>of(new String[]{"Images in blogs", "<p>Attach only pictures you may use. No violence, no adult images.</p>"}));
        documents.put("tou", List.<String[]>of(new String[]{"Terms of use", "<p>One account per person. You keep the rights to what you publish.</p>"}));
        documents.put("pp", List.<String[]>of(new String[]{"Privacy policy", "<p>We keep your email and what you publish, and share neither.</p>"}));
        documents.put("tou_sub", List.<String[]>of(new String[]{"Subscription terms", "<p>Pro is paid in advance for the period chosen.</p>"}));
        documents.put("public_offer", List.<String[]>of(new String[]{"Public offer", "<p>Promotions are shown for the period paid, after moderation.</p>"}));
    }
    public final Map<Integer, Work> works = new LinkedHashMap<>();
    public final Map<Integer, Chapter> chapters = new LinkedHashMap<>();
    public final Map<Integer, Comment> comments = new LinkedHashMap<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<Map<String, String>> pushes = new ArrayList<>();   // the pushes the app asked the server to send
    /** dated reactions for the statistics' last-day figures: "like", "bookmark", "clap", "read" of a work (and chapter) */
    public record Event(String what, int workId, int chapterId, int userId, int amount, long at) {}
    public final List<Event> events = new ArrayList<>();
    public final List<Notification> notifications = new ArrayList<>();
    public final List<Card> cards = new ArrayList<>();
    public final List<Promotion> promotions = new ArrayList<>();
    public final List<Promoted> promoted = new ArrayList<>();
    public final Outbox outbox = new Outbox();
    public int versionCode;                                     // the newest app version (check_version.php)
    private int nextId;
    String baseUrl = "";
    private long clockOffset;

    private static final SecureRandom RANDOM = new SecureRandom();

    public Promotion promotion(int id) {
        for (Promotion p : promotions) if (p.id == id) return p;
        return null;
    }

    /** the work's promotion waiting for moderation or running, else null */
    public Promoted promotedOf(Work w) {
        for (Promoted c : promoted) {
            Promotion p = promotion(c.promotionId);
            if (c.workId == w.id && p != null && p.kind.equals(w.kind) && (c.status.equals("waiting") || c.expireAt > now())) return c;
        }
        return null;
    }

    /** where the work is shown now: the places of its promotion once moderation let it run */
    public List<String> placesOf(Work w) {
        Promoted c = promotedOf(w);
        return c == null || !c.status.equals("access") ? List.of() : List.of(promotion(c.promotionId).places);
    }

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
        users.get(userId).proUntil = now() + Duration.ofDays(30).toMillis();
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
        User u = new User(users.isEmpty() ? 1 : java.util.Collections.max(users.keySet()) + 1);   // ids stay unique after a delete
        u.username = username;
        u.email = email;
        u.password = password;
        u.id2 = random(16);
        u.token = random(24);
        users.put(u.id, u);
        return u;
    }

    /** a new book, poem or blog post of the user, unpublished, made now */
    public synchronized Work addWork(String kind, int userId, String title) {
        Work w = new Work(kind, ++nextId, userId);
        w.title = title;
        w.slug = slug(title) + "-" + w.id;
        w.createdAt = w.updatedAt = now();
        works.put(w.id, w);
        return w;
    }

    /** what a test or the app's publish does: the work shows in lists from now */
    public synchronized Work publish(Work w) {
        w.status = "publish";
        if (w.datePublish == 0) w.datePublish = now();
        w.updatedAt = now();
        return w;
    }

    public synchronized Chapter addChapter(int bookId, String title, String content) {
        Chapter c = new Chapter(++nextId, bookId);
        c.title = title;
        c.slug = slug(title) + "-" + c.id;
        c.content = content;
        c.sort = chaptersOf(bookId).size();
        chapters.put(c.id, c);
        return c;
    }

    public synchronized Comment addComment(int workId, int userId, String text) {
        Comment c = new Comment(++nextId, workId, userId);
        c.text = text;
        c.createdAt = now();
        comments.put(c.id, c);
        return c;
    }

    public synchronized Message addMessage(int from, int to, String content) {
        Message m = new Message(++nextId, from, to);
        m.content = content;
        m.createdAt = now();
        messages.add(m);
        return m;
    }

    public synchronized Work work(String kind, String id) {
        try {
            Work w = works.get(Integer.parseInt(id.trim()));
            return w != null && w.kind.equals(kind) ? w : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** the works of a kind, newest first */
    public synchronized List<Work> works(String kind) {
        List<Work> l = new ArrayList<>();
        for (Work w : works.values()) if (w.kind.equals(kind)) l.add(0, w);
        return l;
    }

    /** a book's chapters in their order */
    public synchronized List<Chapter> chaptersOf(int bookId) {
        List<Chapter> l = new ArrayList<>();
        for (Chapter c : chapters.values()) if (c.bookId == bookId) l.add(c);
        l.sort(java.util.Comparator.comparingInt(c -> c.sort));
        return l;
    }

    /** a work's comments, newest first */
    public synchronized List<Comment> commentsOf(int workId) {
        List<Comment> l = new ArrayList<>();
        for (Comment c : comments.values()) if (c.workId == workId) l.add(0, c);
        return l;
    }

    public synchronized Notification notify(String type, int fromUserId, int toUserId) {
        Notification n = new Notification(++nextId, type, fromUserId, toUserId);
        n.createdAt = now();
        notifications.add(n);
        return n;
    }

    public synchronized List<User> followersOf(int userId) {
        List<User> l = new ArrayList<>();
        for (User u : users.values()) if (u.following.contains(userId)) l.add(u);
        return l;
    }

    static String slug(String title) {
        String s = title.toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", "-").replaceAll("^-|-$", "");
        return s.isEmpty() ? "untitled" : s;
    }

    /** stores a base64 JPEG as /uploads/user_<id>/<dir>/<new name>.jpg and returns the file name */
    synchronized String saveUpload(int userId, String dir, String base64) {
        return saveUpload(userId, dir, Base64.getMimeDecoder().decode(base64));
    }

    /** stores an uploaded file's bytes the same way */
    synchronized String saveUpload(int userId, String dir, byte[] jpeg) {
        String name = random(8) + ".jpg";
        uploads.put("/uploads/user_" + userId + "/" + dir + "/" + name, jpeg);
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
