/*
 * Walks the three password recovery screens, PasswordRecovery, KeyRecover and CreateNewPassword,
 * against the local backend. The intent each screen starts is passed in to build the next one. The
 * key is read from the store's outbox, and the store's clock is moved forward to expire a key. A
 * third test swaps in a bare JDK HttpServer to record the raw requests. The requestKey, screen,
 * type and snackbar helpers keep the steps short.
 */
package com.bravilia.android.passwordRecovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.home.HomePage;
import com.bravilia.android.login.Login;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PasswordRecoveryTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void recoversThePasswordAndLogsInWithTheNewOne() {
        backend.server.store().addUser("reader", "reader@example.org", "old-secret");
        Intent next = requestKey("reader@example.org");

        KeyRecover keyRecover = Robolectric.buildActivity(KeyRecover.class, next).setup().get();
        // The key is taken from the last mail the store sent to the reader's address.
        type(keyRecover, R.id.passwordRecoveryKeyEtKey, backend.server.store().outbox.last("reader@example.org").code());
        keyRecover.findViewById(R.id.passwordRecoveryKeyBtnSend).performClick();
        // screen checks which activity was started and returns its intent, whose extras feed the
        // next screen.
        next = screen(keyRecover, CreateNewPassword.class);

        CreateNewPassword create = Robolectric.buildActivity(CreateNewPassword.class, next).setup().get();
        type(create, R.id.passwordRecoveryNewEtPassword1, "new-secret");
        type(create, R.id.passwordRecoveryNewEtPassword2, "new-secret");
        create.findViewById(R.id.passwordRecoveryNewBtnSend).performClick();
        next = screen(create, Login.class);
        // The reader, the first user added, has id 1, and its stored password is now the new one.
        assertEquals("new-secret", backend.server.store().user(1).password);

        Login login = Robolectric.buildActivity(Login.class, next).setup().get();
        // Login opens with the email already filled in from the intent.
        assertEquals("reader@example.org", ((EditText) login.findViewById(R.id.loginEtEmail)).getText().toString());
        // The old password must now be refused: the progress bar goes, the screen stays and no
        // login is saved.
        type(login, R.id.loginEtPassword, "old-secret");
        login.findViewById(R.id.loginBtnEnter).performClick();
        Backend.waitUntil("the old password's answer", () -> login.findViewById(R.id.loginProgressBar).getVisibility() == View.GONE);
        assertFalse(login.isFinishing());
        assertFalse(login.getSharedPreferences("settings", 0).getBoolean("is_login", false));

        type(login, R.id.loginEtPassword, "new-secret");
        login.findViewById(R.id.loginBtnEnter).performClick();
        screen(login, HomePage.class);
    }

    @Test
    public void refusesAWrongKeyAndAnExpiredOne() {
        backend.server.store().addUser("reader", "reader@example.org", "old-secret");
        Intent next = requestKey("reader@example.org");
        String key = backend.server.store().outbox.last("reader@example.org").code();

        KeyRecover keyRecover = Robolectric.buildActivity(KeyRecover.class, next).setup().get();
        // A six-digit key that differs from the real one: "000000", or "111111" if the real key is
        // "000000".
        type(keyRecover, R.id.passwordRecoveryKeyEtKey, key.equals("000000") ? "111111" : "000000");
        keyRecover.findViewById(R.id.passwordRecoveryKeyBtnSend).performClick();
        Backend.waitUntil("the invalid key message", () -> snackbar(keyRecover, R.string.passwordRecoveryKeyInvalid));
        // A wrong key starts no next screen.
        assertNull(shadowOf(keyRecover).getNextStartedActivity());

        // the key was right, but its life ends while the new password is typed
        CreateNewPassword create = Robolectric.buildActivity(CreateNewPassword.class,
                new Intent().putExtra("email", "reader@example.org").putExtra("key", key)).setup().get();
        // Two hours pass after the screen opens and before the password is sent, so the key is
        // stale when used.
        backend.server.store().advance(Duration.ofHours(2));
        type(create, R.id.passwordRecoveryNewEtPassword1, "new-secret");
        type(create, R.id.passwordRecoveryNewEtPassword2, "new-secret");
        create.findViewById(R.id.passwordRecoveryNewBtnSend).performClick();
        // An expired key leads back to PasswordRecovery with the email and an expiry toast, and
        // the password stays unchanged.
        assertEquals("reader@example.org", screen(create, PasswordRecovery.class).getStringExtra("email"));
        assertEquals(create.getString(R.string.passwordRecoveryNewExpired), ShadowToast.getTextOfLatestToast());
        assertEquals("old-secret", backend.server.store().user(1).password);
    }

    @Test
    public void theKeyAndTheNewPasswordTravelInTheBodyNotTheAddress() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Each request is recorded as its URI, a space, then its body.
            requests.add(ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A body of exactly one byte, the character '2'.
            ex.sendResponseHeaders(200, 1);
            ex.getResponseBody().write('2');     // the key is valid, the password is changed
            ex.close();
        });
        server.start();
        // The bravilia.server property points the app at this server; the finally block stops it
        // and points the app back at the backend.
        System.setProperty("bravilia.server", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            KeyRecover keyRecover = Robolectric.buildActivity(KeyRecover.class, new Intent().putExtra("email", "reader@example.org")).setup().get();
            type(keyRecover, R.id.passwordRecoveryKeyEtKey, "123456");
            keyRecover.findViewById(R.id.passwordRecoveryKeyBtnSend).performClick();
            CreateNewPassword create = Robolectric.buildActivity(CreateNewPassword.class, screen(keyRecover, CreateNewPassword.class)).setup().get();
            type(create, R.id.passwordRecoveryNewEtPassword1, "new-secret");
            type(create, R.id.passwordRecoveryNewEtPassword2, "new-secret");
            create.findViewById(R.id.passwordRecoveryNewBtnSend).performClick();
            screen(create, Login.class);
        } finally {
            server.stop(0);
            System.setProperty("bravilia.server", backend.server.url());
        }
        // Neither address carries a query; the email's @ is form-encoded as %40, and the key and
        // password travel only in the body.
        assertEquals(List.of("/api/password_recovery_check_key.php email=reader%40example.org&code=123456",
                "/api/password_recovery_set_password.php email=reader%40example.org&code=123456&password=new-secret"), requests);
    }

    /** PasswordRecovery as Login's "forgot" opens it: the typed email goes to the server, KeyRecover follows */
    private Intent requestKey(String email) {
        // Opened with no extras, then the typed email is submitted; the KeyRecover intent must
        // carry that email.
        PasswordRecovery recovery = Robolectric.buildActivity(PasswordRecovery.class).setup().get();
        type(recovery, R.id.passwordRecoveryEtEmail, email);
        recovery.findViewById(R.id.passwordRecoveryBtnRecovery).performClick();
        Intent next = screen(recovery, KeyRecover.class);
        assertEquals(email, next.getStringExtra("email"));
        return next;
    }

    private static Intent screen(Activity from, Class<?> expected) {
        Intent next = Backend.nextScreen(from);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns false while no snackbar is shown, so waitUntil keeps polling instead of throwing.
     */
    private static boolean snackbar(Activity activity, int text) {
        TextView shown = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return shown != null && shown.getText().toString().equals(activity.getString(text));
    }
}
