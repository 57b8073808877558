// Stand-in backend for tests (not the real server): the messenger's paths (conversations, finding a user, the
// private chat, blocking, the messenger push). Its live events go through Relay.
// Start: java -cp "target/test-classes:$(cat target/cp-test.txt)" backend.StubServer [port] (see StubServer).
/*
 * Paths served ("A" = id + id2 as in StubServer; every answer is "0" when A names no session).
 * MSG = id, from_user_id, to_user_id, deleted_to, read "0"/"1", edited "0"/"1", created_at "yyyy-MM-dd HH:mm:ss" (UTC),
 * content. A member sees the messages of a conversation that they have not deleted for themselves.
 *
 *  /api/get_messages_list_new_2.php   A, from                -> "null" none from there | 20 conversations from offset
 *                                     from, latest first: [{MSG of the last message, user_id (partner), count_not_read,
 *                                     first_name, last_name (null when not given), username, avatar (file or ""), last_login}]
 *  /api/delete_all_messages_from_dialogs_list.php  A         -> "1" (every message of the caller deleted for them)
 *  /api/search_authors.php            word, login_user_id?   -> "null" | [AUTHOR_ROW (Rows), avatar "" when none] whose
 *                                                               username or name holds the word
 *  /api/get_start_dialog.php          A, to_user_id          -> "null" no such user | [{first_name, last_name, username,
 *                                                               avatar, i_blocked "0"/"1", blocked_me "0"/"1"}]
 *  /api/get_messages.php              A, to_user_id, from    -> "null" | 20 messages from offset from, newest first [MSG]
 *                                     A, to_user_id, from_id -> "null" | the partner's newer than from_id, newest first [MSG]
 *                                     (both mark the partner's messages read)
 *  /api/get_one_message.php           A, message_id          -> "null" | [MSG]
 *  /api/send_new_message.php          A, to_user_id, content -> "01" the partner blocked the caller | the new message id
 *  /api/edit_message.php              A, message_id, message_content -> "1" edited | "01" not the caller's message
 *  /api/delete_message.php            A, message_id, my_message? "1" -> "1" (one's own with my_message: gone for both,
 *                                                               else deleted for the caller)
 *  /api/delete_all_messages.php       A, to_user_id          -> "1" (the conversation deleted for the caller)
 *  /api/block_user_messenger.php      A, block_user_id | un_block_user_id -> "1"
 *  /api/send_push_notification_messenger.php  type_notification, to_user_id, from_user_id, message_content, username,
 *                                     url_user_avatar        -> "1"; the push is kept in store().pushes
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.StubServer.Reply;
import backend.StubServer.Route;
import backend.Store.Message;
import backend.Store.User;

class MessengerApi {

    static final int PAGE = 20;
    private final Store store;
    private final Rows rows;

    MessengerApi(Store store) {
        this.store = store;
        this.rows = new Rows(store);
    }

    interface Signed {
        String answer(User me, Form f);
    }

    void routes(Map<String, Route> r) {
        r.put("/api/get_messages_list_new_2.php", signed(this::dialogs));
        r.put("/api/delete_all_messages_from_dialogs_list.php", signed((me, f) -> deleteFor(me, 0)));
        r.put("/api/search_authors.php", this::searchAuthors);
        r.put("/api/get_start_dialog.php", signed(this::startDialog));
        r.put("/api/get_messages.php", signed(this::messages));
        r.put("/api/get_one_message.php", signed((me, f) -> {
            Message m = visible(me, f.get("message_id"));
            return m == null ? "null" : array(List.of(message(m))).toString();
        }));
        r.put("/api/send_new_message.php", signed(this::send));
        r.put("/api/edit_message.php", signed((me, f) -> {
            Message m = visible(me, f.get("message_id"));
            if (m == null || m.from != me.id) return "01";
            m.content = f.get("message_content");
            m.edited = true;
            return "1";
        }));
        r.put("/api/delete_message.php", signed((me, f) -> {
            Message m = visible(me, f.get("message_id"));
            if (m != null && m.from == me.id && f.get("my_message").equals("1")) store.messages.remove(m);
            else if (m != null) hide(m, me.id);
            return "1";
        }));
        r.put("/api/delete_all_messages.php", signed((me, f) -> deleteFor(me, id(f.get("to_user_id")))));
        r.put("/api/block_user_messenger.php", signed((me, f) -> {
            if (f.has("block_user_id")) me.blocked.add(id(f.get("block_user_id")));
            if (f.has("un_block_user_id")) me.blocked.remove(id(f.get("un_block_user_id")));
            return "1";
        }));
        r.put("/api/send_push_notification_messenger.php", f -> {
            store.pushes.add(new HashMap<>(f.fields));
            return Reply.text("1");
        });
    }

    private Route signed(Signed s) {
        return f -> {
            User me = store.session(f);
            return Reply.text(me == null ? "0" : s.answer(me, f));
        };
    }

    private static int id(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonArray array(List<JsonObject> l) {
        JsonArray a = new JsonArray();
        l.forEach(a::add);
        return a;
    }

    private static String page(List<JsonObject> l) {
        return l.isEmpty() ? "null" : array(l).toString();
    }

    /** the messages between me and partner (any partner when 0) that I still see, newest first */
    private List<Message> conversation(User me, int partner) {
        List<Message> l = new ArrayList<>();
        for (Message m : store.messages)
            if ((m.from == me.id || m.to == me.id) && m.deletedTo != me.id
                    && (partner == 0 || m.from == partner || m.to == partner)) l.add(0, m);
        return l;
    }

    private Message visible(User me, String id) {
        for (Message m : conversation(me, 0)) if (m.id == id(id)) return m;
        return null;
    }

    /** deleted for one member only; once both have deleted it, it is gone */
    private void hide(Message m, int userId) {
        if (m.deletedTo != 0 && m.deletedTo != userId) store.messages.remove(m);
        else m.deletedTo = userId;
    }

    private String deleteFor(User me, int partner) {
        for (Message m : conversation(me, partner)) hide(m, me.id);
        return "1";
    }

    private JsonObject message(Message m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(m.id));
        o.addProperty("from_user_id", String.valueOf(m.from));
        o.addProperty("to_user_id", String.valueOf(m.to));
        o.addProperty("deleted_to", String.valueOf(m.deletedTo));
        o.addProperty("read", m.read ? "1" : "0");
        o.addProperty("edited", m.edited ? "1" : "0");
        o.addProperty("created_at", Store.time(m.createdAt));
        o.addProperty("content", m.content);
        return o;
    }

    /** the partner's name fields as the messenger reads them: avatar a file name or "" */
    private JsonObject person(User u, JsonObject o) {
        o.add("first_name", Rows.orNull(u.firstName));
        o.add("last_name", Rows.orNull(u.lastName));
        o.addProperty("username", u.username);
        o.addProperty("avatar", u.avatar);
        return o;
    }

    private String dialogs(User me, Form f) {
        Map<Integer, List<Message>> byPartner = new LinkedHashMap<>();
        for (Message m : conversation(me, 0))
            byPartner.computeIfAbsent(m.from == me.id ? m.to : m.from, k -> new ArrayList<>()).add(m);
        List<JsonObject> l = new ArrayList<>();
        for (Map.Entry<Integer, List<Message>> e : byPartner.entrySet()) {
            User p = store.user(e.getKey());
            JsonObject o = person(p, message(e.getValue().get(0)));
            o.addProperty("user_id", String.valueOf(p.id));
            o.addProperty("count_not_read", String.valueOf(e.getValue().stream().filter(m -> m.from == p.id && !m.read).count()));
            o.addProperty("last_login", p.lastLogin == 0 ? "" : Store.time(p.lastLogin));
            l.add(o);
        }
        int from = Math.min(id(f.get("from")), l.size());
        return page(l.subList(from, Math.min(from + PAGE, l.size())));
    }

    private Reply searchAuthors(Form f) {
        String word = f.get("word").trim().toLowerCase();
        List<JsonObject> l = new ArrayList<>();
        for (User u : store.users.values()) {
            String names = u.username + " " + u.firstName + " " + u.lastName;
            if (!word.isEmpty() && names.toLowerCase().contains(word)) {
                JsonObject o = rows.author(u, Rows.viewer(f));
                o.addProperty("avatar", u.avatar);
                l.add(o);
            }
        }
        return Reply.text(page(l));
    }

    private String startDialog(User me, Form f) {
        User p = store.user(id(f.get("to_user_id")));
        if (p == null) return "null";
        JsonObject o = person(p, new JsonObject());
        o.addProperty("i_blocked", me.blocked.contains(p.id) ? "1" : "0");
        o.addProperty("blocked_me", p.blocked.contains(me.id) ? "1" : "0");
        return array(List.of(o)).toString();
    }

    private String messages(User me, Form f) {
        int partner = id(f.get("to_user_id"));
        List<Message> all = conversation(me, partner);
        List<JsonObject> l = new ArrayList<>();
        if (f.has("from_id")) {
            for (Message m : all) if (m.from == partner && m.id > id(f.get("from_id"))) l.add(message(m));
        } else {
            int from = Math.min(id(f.get("from")), all.size());
            for (Message m : all.subList(from, Math.min(from + PAGE, all.size()))) l.add(message(m));
        }
        for (Message m : all) if (m.from == partner) m.read = true;
        return page(l);
    }

    private String send(User me, Form f) {
        User p = store.user(id(f.get("to_user_id")));
        if (p == null) return "";
        if (p.blocked.contains(me.id)) return "01";
        return String.valueOf(store.addMessage(me.id, p.id, f.get("content")).id);
    }
}
