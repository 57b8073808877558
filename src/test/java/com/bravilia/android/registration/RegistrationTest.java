/*
 * Robolectric tests of the sign-up screen against the in-process test backend. The first test
 * types a username one keystroke at a time and waits for its availability check. It attaches an
 * avatar through the crop activity and submits. It then checks the verification screen, the stored
 * user, the mailed code, the saved preferences and that the uploaded avatar is served back as an
 * image. The second test checks how a username or email that is already taken is marked. The
 * helpers drive the username field, wait on its check, read view text and make a small PNG to
 * stand in as the picked image.
 */
package com.bravilia.android.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import backend.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Native graphics mode makes Bitmap and Canvas calls do real pixel work instead of Robolectric's
 * shadow no-ops.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegistrationTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void registersWithAnAvatarAndOpensVerification() throws Exception {
        Registration reg = Robolectric.buildActivity(Registration.class).setup().get();
        type(reg, "new writer");
        waitForStatus(reg, R.string.registrationTvUserNameOk);
        // The typed space comes back as an underscore: "new writer" becomes "new_writer".
        assertEquals("new_writer", text(reg, R.id.registrationEtUserName));

        reg.findViewById(R.id.registrationBtnAddAvatar).performClick();
        Intent toCropper = Backend.nextScreen(reg);
        // The intent the screen started is replayed into a real CropImageActivity. The cropper's
        // own request for an image is answered with the temporary PNG, and the cropper's result is
        // handed back to the registration screen as if cropping had finished.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, toCropper).setup().get();
        shadowOf(cropper).receiveResult(shadowOf(cropper).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture())));
        shadowOf(reg).receiveResult(toCropper, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        ((EditText) reg.findViewById(R.id.registrationEtEmail)).setText("writer@example.org");
        ((EditText) reg.findViewById(R.id.registrationEtPassword)).setText("secret123");
        reg.findViewById(R.id.registrationBtnNext).performClick();

        Intent next = Backend.nextScreen(reg);
        assertEquals(VerificationEmail.class.getName(), next.getComponent().getClassName());
        // Masking keeps other flags out of the comparison; both of these must be set, so the
        // verification screen replaces the task's back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // The store starts empty, so the new account gets id 1.
        Store.User user = backend.server.store().user(1);
        assertEquals("writer@example.org", user.email);
        // Sign-up sent one mail, and only the presence of its code is checked.
        assertNotNull(backend.server.outbox().get(0).code());
        SharedPreferences prefs = reg.getSharedPreferences("settings", 0);
        assertEquals("1", prefs.getString("id", ""));
        assertEquals("secret123", prefs.getString("id2", ""));
        // Both follow-up steps, email verification and user details, are pending right after
        // sign-up.
        assertTrue(prefs.getBoolean("login_need_verification_email", false) && prefs.getBoolean("login_need_info_user", false));
        // the avatar the app stored is served back as a JPEG (Robolectric's MediaStore hands over a blank 100x100 bitmap)
        String avatar = prefs.getString("login_avatar_url", "");
        assertTrue(avatar, avatar.endsWith("/uploads/user_1/avatar/" + user.avatar));
        // Only the path of the saved URL is kept and joined to the test server's own address, so
        // the host the app stored does not matter. ImageIO.read returns null for data it cannot
        // decode, which the assertion rejects.
        try (InputStream in = new URL(backend.server.url() + new URL(avatar).getPath()).openStream()) {
            assertNotNull(ImageIO.read(in));
        }
    }

    @Test
    public void marksTheTakenUsernameOrEmail() {
        backend.server.store().addUser("reader", "reader@example.org", "secret123");
        Registration reg = Robolectric.buildActivity(Registration.class).setup().get();
        type(reg, "reader");
        waitForStatus(reg, R.string.registrationTvUserNameError);

        ((EditText) reg.findViewById(R.id.registrationEtUserName)).setText("");
        // The field is emptied first, so the typed text is "newbie" alone and a fresh check
        // starts.
        type(reg, "newbie");
        waitForStatus(reg, R.string.registrationTvUserNameOk);
        ((EditText) reg.findViewById(R.id.registrationEtEmail)).setText("reader@example.org");
        ((EditText) reg.findViewById(R.id.registrationEtPassword)).setText("secret123");
        reg.findViewById(R.id.registrationBtnNext).performClick();
        // The username was free, so only the email box is marked.
        Backend.waitUntil("the taken email marked", () -> reg.findViewById(R.id.registrationRlEmailNotFree).getVisibility() == View.VISIBLE);

        // The name is taken after its check passed. The next submit therefore reports the username
        // as taken, hides the email box for the now-free address and creates no account.
        backend.server.store().addUser("newbie", "newbie@example.org", "secret123");
        ((EditText) reg.findViewById(R.id.registrationEtEmail)).setText("fresh@example.org");
        reg.findViewById(R.id.registrationBtnNext).performClick();
        waitForStatus(reg, R.string.registrationTvUserNameError);
        assertEquals(View.GONE, reg.findViewById(R.id.registrationRlEmailNotFree).getVisibility());
        // Only the seeded reader and the newbie added above exist; neither submit created a user.
        assertEquals(2, backend.server.store().users.size());
    }

    private static void type(Registration reg, String text) {
        EditText input = reg.findViewById(R.id.registrationEtUserName);
        // Appending one character at a time fires a text change per keystroke, as real typing
        // would.
        for (char c : text.toCharArray()) input.append(String.valueOf(c));
    }

    /**
     * Polls through Backend.waitUntil, reading the screen's checkUsernameTask field; the cast
     * assumes it holds an AsyncTask.
     */
    private static void waitForStatus(Registration reg, int status) {
        String expected = reg.getString(status);
        // the last keystroke's check has answered, so no earlier answer lands later
        Backend.waitUntil("username status " + expected, () -> ((AsyncTask<?, ?, ?>) reg.checkUsernameTask).getStatus() == AsyncTask.Status.FINISHED
                && expected.equals(text(reg, R.id.registrationTvUsernameStatus)));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static File picture() throws Exception {
        File file = File.createTempFile("avatar", ".png");
        file.deleteOnExit();
        // A new BufferedImage is all black; this writes a 40x30 RGB PNG to a temporary file that
        // is removed when the JVM exits.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }
}
