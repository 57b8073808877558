/*
 * Edits the signed-in reader's profile in UserInfo against the server stub. The screen loads the
 * user's fields and checks a typed username live against existing accounts. It takes the birthday
 * from a DatePickerDialog and the avatar through the cropper activity, and it finishes after
 * saving. lastName is changed on the server just before the save, and the saved user must keep
 * that value while the edited fields take their new values. waitForStatus and text read the
 * username status line and field texts by view id.
 */
package com.bravilia.android.profile.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import backend.Store;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.registration.RegistrationTest;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void checksTheUsernameAndSendsOnlyTheChangedFields() throws Exception {
        Store.User u = SignedIn.as(backend, "reader");
        u.firstName = "Ann";
        u.lastName = "Lee";
        u.fb = "ann.fb";
        backend.server.store().addUser("taken", "taken@example.org", "secret123");
        UserInfo info = Robolectric.buildActivity(UserInfo.class).setup().get();
        // The links field exists only once the profile has loaded.
        Backend.waitUntil("the profile", () -> info.findViewById(R.id.settingsUserInfoLinksEtFacebook) != null);
        EditText username = info.findViewById(R.id.settingsInfoUserBasicEtUserName);
        assertEquals("reader Ann Lee ann.fb", username.getText() + " " + text(info, R.id.settingsInfoUserBasicEtName)
                + " " + text(info, R.id.settingsInfoUserBasicEtSurname) + " " + text(info, R.id.settingsUserInfoLinksEtFacebook));

        username.setText("taken");
        // "taken" belongs to another account, so the status shows the error text; the free
        // "reader_two" then shows the OK text.
        waitForStatus(info, R.string.registrationTvUserNameError);
        username.setText("reader_two");
        waitForStatus(info, R.string.registrationTvUserNameOk);
        ((EditText) info.findViewById(R.id.settingsInfoUserBasicEtName)).setText("Anna");
        ((EditText) info.findViewById(R.id.settingsInfoUserBasicEtAboutSelf)).setText("Writes by day");
        info.findViewById(R.id.settingsInfoUserBasicRBtnFemale).performClick();
        info.findViewById(R.id.settingsInfoUserBasicEtBirthday).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 6 is July: the field shows "15.07.1990" and
        // the server later holds "1990-07-15".
        date.updateDate(1990, 6, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitUntil("the birthday", () -> "15.07.1990".equals(text(info, R.id.settingsInfoUserBasicEtBirthday)));
        ((EditText) info.findViewById(R.id.settingsUserInfoLinksEtFacebook)).setText("anna.fb");

        info.findViewById(R.id.settingsInfoUserBasicBtnAddAvatar).performClick();
        Intent toCropper = Backend.nextScreen(info);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, toCropper).setup().get();
        // The cropper starts its own picker; answering that with RESULT_OK and a picture file lets
        // the cropper produce a result, which is then handed to UserInfo for the intent that
        // started the cropper.
        shadowOf(cropper).receiveResult(shadowOf(cropper).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(RegistrationTest.picture())));
        shadowOf(info).receiveResult(toCropper, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // This change happens on the server after the screen has loaded; lastName is not edited on
        // screen, so the save must not overwrite it.
        u.lastName = "Changed elsewhere";
        info.findViewById(R.id.settingsUserInfoBtnSave).performClick();
        // The screen finishes only after a successful save.
        Backend.waitUntil("the save", info::isFinishing);
        assertEquals("reader_two Anna Changed elsewhere Writes by day female 1990-07-15 anna.fb",
                String.join(" ", u.username, u.firstName, u.lastName, u.bio, u.gender, u.birthday, u.fb));
        // The uploaded picture leaves a non-empty avatar value on the server.
        assertEquals(false, u.avatar.isEmpty());
    }

    private static void waitForStatus(Activity a, int status) {
        String expected = a.getString(status);
        Backend.waitUntil("username status " + expected, () -> expected.equals(text(a, R.id.settingsInfoUserBasicTvUsernameStatus)));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
