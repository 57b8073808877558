// Stand-in backend for tests (not the real server): plain JDK HTTP server, state in memory.
// Start: mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp-test.txt
//        java -cp "target/test-classes:$(cat target/cp-test.txt)" backend.StubServer [port]   (127.0.0.1, port 8080 by default)
// In tests: StubServer s = StubServer.start(0); s.url(); s.store(); s.outbox(); s.stop().
/*
 * Paths served. Fields come as multipart, urlencoded or query parameters, all alike.
 * "A" = id + id2 (id2: the server's id2 or the user's password). "api{...}" = JSON
 * {info:{status,msg}, message, ...} as unnamed.ApiResponse reads it, always HTTP 200.
 * API token (the user object's "token"): header "Authorization: Bearer <token>" or field "token".
 *
 *  /api/auth_gsign          id_token (JWT; claims email, given_name, family_name, email_verified read,
 *                           signature not checked)          -> api{ok, user{USER, id2}} | api{error}
 *  /api/login               email, password                  -> api{ok, user{USER, id2}} | api{error "No account with
 *                                                               this email" | "Wrong password"}
 *  /api/register            username, email, password, avatar1 (base64 JPEG or ""), c_languages?
 *                                                            -> api{status username.unique | email.unique | password.min
 *                                                               | registered + user{USER}}; mails the verification link
 *  /api/check_username.php  username                         -> "1" taken | "0" free
 *  /api/get_login_user.php  A, token_fcm?                    -> "0" no such session | [USER]
 *  /email/resend (GET)      token                            -> api{ok "resent"} (mails a new link) | api{error} verified already
 *  /api/email/change        token, email                     -> api{ok "unique"} taken | api{ok "changed", user{USER}} (mails a new link)
 *  /email/verify/<t> (GET)  -                                -> api{ok "verified"} | api{error} unknown link
 *  /api/password_recovery_send_key.php      email            -> "0" no account | "1" key mailed (valid 1 hour)
 *  /api/password_recovery_check_key.php     email, code      -> "0" expired | "1" invalid | "2" valid
 *  /api/password_recovery_set_password.php  email, code, password -> "0" | "1" as above | "2" changed (new id2)
 *  /api/help_message_send.php   email, message               -> "1" stored | "0" empty
 *  /api/get_banned_data.php     A                            -> "0" no session | [{banned "0"/"1", reason, permanent "0"/"1",
 *                                                               created_at "yyyy-MM-dd HH:mm:ss", days}]
 *  /api/set_user_info_data.php  A + changed of first_name, last_name, username, birthday, gender, bio, site, instagram,
 *                               fb, is_set_avatar "1" + avatar, is_set_cover "1" + cover (base64 JPEG)
 *                                                            -> "0" no session | "01" username taken | "1" saved
 *  /uploads/user_<id>/avatar|coverprofile/<file> (GET)       -> the stored image
 *  /socket.io/              forwarded to the messenger's relay (Relay, polling transport)
 * USER = id, username, first_name, last_name (null when not given), avatar (file name), last_login, followers,
 *        do_user_follow, profit "0"/"1", banned, editor, moderator ("1" = yes), email, birthday, languages, token,
 *        email_verified_at ("0" = not verified), count_not_read, sum_time_read_mybooks.
 * Money: nothing here sells; only test code makes a user Pro (store().setPro(id)).
 * Mail goes to store().outbox (printed to stdout). More paths: a class like AccountApi adding to the route table.
 */
package backend;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer {

    public interface Route {
        Reply handle(Form f) throws Exception;
    }

    public record Reply(int status, String type, byte[] body) {
        static Reply text(String s) {
            return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(JsonElement e) {
            return new Reply(200, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private final Store store = new Store();
    /** exact paths, and prefixes ending in "/" */
    private final Map<String, Route> routes = new HashMap<>();
    private HttpServer http;
    private Relay relay;

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        new AccountApi(s.store).routes(s.routes);
        new WriteBookApi(s.store).routes(s.routes);
        new SettingsApi(s.store).routes(s.routes);
        new PoemsApi(s.store).routes(s.routes);
        new MessengerApi(s.store).routes(s.routes);
        new BooksApi(s.store).routes(s.routes);
        new ProfileApi(s.store).routes(s.routes);
        new BlogsApi(s.store).routes(s.routes);
        new MoneyApi(s.store).routes(s.routes);
        new HomeApi(s.store).routes(s.routes);
        s.routes.put("/uploads/", f -> {
            byte[] image = s.store.upload(f.path);
            return image == null ? new Reply(404, "text/plain", new byte[0]) : new Reply(200, "image/jpeg", image);
        });
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        s.http.createContext("/", s::serve);
        s.relay = new Relay();
        s.relay.server.start();
        s.http.start();
        s.store.baseUrl = s.url();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public Store store() {
        return store;
    }

    public List<Outbox.Mail> outbox() {
        return store.outbox.all();
    }

    public void stop() {
        http.stop(0);
        new Thread(relay.server::stop, "relay-stop").start();     // netty takes some 4 s to wind down
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            if (ex.getRequestURI().getPath().startsWith("/socket.io/")) {
                try {
                    forward(ex);
                } catch (IOException e) {
                    ex.close();     // the relay went away (stop) while a poll waited
                }
                return;
            }
            Form f = new Form(ex);
            Route route = routes.get(f.path);
            for (String p : routes.keySet())
                if (route == null && p.endsWith("/") && f.path.startsWith(p)) route = routes.get(p);
            if (route == null) {
                System.out.println("[stub-server] no route: " + f.method + " " + f.path + " " + f.fields.keySet());
                reply = new Reply(404, "text/plain", ("no route " + f.path).getBytes(StandardCharsets.UTF_8));
            } else {
                synchronized (store) {
                    reply = route.handle(f);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
    }

    /** passes a socket.io polling request to the relay, so the app's socket reaches it through url() */
    private void forward(HttpExchange ex) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + relay.port + ex.getRequestURI()).openConnection();
        c.setRequestMethod(ex.getRequestMethod());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null) c.setRequestProperty("Content-Type", type);
        byte[] body = ex.getRequestBody().readAllBytes();
        if (body.length > 0) {
            c.setDoOutput(true);
            c.getOutputStream().write(body);
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        byte[] answer = in == null ? new byte[0] : in.readAllBytes();
        if (c.getContentType() != null) ex.getResponseHeaders().set("Content-Type", c.getContentType());
        ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[stub-server] " + s.url() + " (socket.io relay behind it on port " + s.relay.port + ")");
    }
}
