package com.bravilia.android.login;

import static org.junit.Assert.assertEquals;
import android.widget.EditText;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.home.HomePage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void logsInWithEmailAndPassword() {
        backend.server.store().addUser("reader", "reader@example.org", "secret123");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.loginEtEmail)).setText("reader@example.org");
        ((EditText) login.findViewById(R.id.loginEtPassword)).setText("secret123");
        login.findViewById(R.id.loginBtnEnter).performClick();

        assertEquals(HomePage.class.getName(), Backend.nextScreen(login).getComponent().getClassName());
        assertEquals(true, login.getSharedPreferences("settings", 0).getBoolean("is_login", false));
    }
}
