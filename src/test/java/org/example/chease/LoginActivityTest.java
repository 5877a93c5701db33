/*
 * Exercises LoginActivity's sign-in paths under Robolectric: password then a mailed code, password
 * then an authenticator code, first-time authenticator setup, a wrong password, and a password
 * reset by mail. Each test fills fields through type, presses the activity's buttons and, on
 * success, uses assertOpensMain to check that MainActivity was started and AuthStore holds a
 * session. Codes are read back from the backend's mail to alice or computed with StubBackend.totp
 * from the shared secret.
 */
package org.example.chease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.example.chease.stub.StubBackend;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private Shell shell;
    private LoginActivity login;

    @Before
    public void setUp() throws IOException {
        shell = new Shell();
        // Clears any stored session so none from an earlier test carries into this one.
        AuthStore.clear(shell.app);
        shell.backend.addAccount("eli", "eli-pass", "Eli Katz", null);   // no mail: an authenticator
        login = Robolectric.setupActivity(LoginActivity.class);
    }

    @After
    public void tearDown() {
        shell.close();
    }

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private void signIn(String username, String password) {
        type(R.id.input_username, username);
        type(R.id.input_password, password);
        login.findViewById(R.id.button_login).performClick();
    }

    private void waitShown(int id) {
        Wait.until(() -> login.findViewById(id).getVisibility() == View.VISIBLE);
    }

    /** The code in the newest mail to alice. */
    private String mailedCode() {
        List<String> mails = shell.backend.mails("alice@clinic.test");
        // Takes the first run of six digits in the last mail sent to alice; assertTrue fails the
        // test when the mail holds none.
        Matcher m = Pattern.compile("\\d{6}").matcher(mails.get(mails.size() - 1));
        assertTrue(m.find());
        return m.group();
    }

    private void assertOpensMain() {
        // Waits because the start follows an asynchronous server answer; peeking leaves the intent
        // in place for getNextStartedActivity.
        Wait.until(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AuthStore.isLoggedIn());
    }

    @Test
    public void mailCodeSignsIn() {
        signIn("alice", "alice-pass");
        // The password step only reveals the code field; pressing the same login button again
        // submits the code.
        waitShown(R.id.input_code);
        type(R.id.input_code, mailedCode());
        login.findViewById(R.id.button_login).performClick();
        assertOpensMain();
        assertEquals("alice", AuthStore.username());
    }

    @Test
    public void authenticatorCodeSignsIn() throws Exception {
        // Enrols eli directly through the setup routes: start returns the secret, and confirm
        // takes a code computed from it at the current time. The sign-in below computes a fresh
        // code from the same secret.
        String secret = new JSONObject(shell.call(null, "/auth/setup/start",
                "username", "eli", "password", "eli-pass")).getString("secret");
        shell.call(null, "/auth/setup/confirm", "username", "eli", "password", "eli-pass",
                "code", StubBackend.totp(secret, System.currentTimeMillis()));
        signIn("eli", "eli-pass");
        waitShown(R.id.input_code);
        type(R.id.input_code, StubBackend.totp(secret, System.currentTimeMillis()));
        login.findViewById(R.id.button_login).performClick();
        assertOpensMain();
    }

    @Test
    public void firstTimeSetupShowsTheKeyInGroupsOfFourAndItsCodeSignsIn() {
        type(R.id.input_username, "eli");
        type(R.id.input_password, "eli-pass");
        login.findViewById(R.id.button_first_time).performClick();
        waitShown(R.id.group_setup);
        String key = ((TextView) login.findViewById(R.id.text_setup_key)).getText().toString();
        // The key must be four-character groups from the base32 alphabet separated by single
        // spaces; the spaces are removed before it is used as the TOTP secret.
        assertTrue(key, key.matches("[A-Z2-7]{4}( [A-Z2-7]{4})+"));
        type(R.id.input_setup_code, StubBackend.totp(key.replace(" ", ""), System.currentTimeMillis()));
        login.findViewById(R.id.button_finish).performClick();
        assertOpensMain();
    }

    @Test
    public void wrongPasswordShowsItsError() {
        signIn("alice", "not-her-pass");
        waitShown(R.id.text_error);
        assertEquals(login.getString(R.string.auth_err_wrong_password),
                ((TextView) login.findViewById(R.id.text_error)).getText().toString());
        // The code field stays hidden, so a failed password never reaches the second step.
        assertEquals(View.GONE, login.findViewById(R.id.input_code).getVisibility());
    }

    @Test
    public void passwordResetWithAMailCodeSignsIn() throws Exception {
        type(R.id.input_username, "alice");
        View root = login.findViewById(R.id.group_login);
        // The forgot-password button is found by its text among the touchable views of the login
        // group; the username has to be typed before it is clicked.
        for (View b : root.getTouchables()) {
            if (b instanceof Button && ((Button) b).getText().toString().equals(login.getString(R.string.auth2_forgot))) {
                b.performClick();
            }
        }
        Dialog reset = Shell.nextDialog(null);
        List<EditText> fields = Shell.fields(reset);
        // The reset dialog takes the mailed code in its first field and the new password in its
        // second.
        fields.get(0).setText(mailedCode());
        fields.get(1).setText("a-new-pass");
        Shell.ok(reset);
        assertOpensMain();
        // Starting a login with the new password answers with email set to true, so the reset
        // changed the password and mail is still alice's second factor.
        assertTrue(shell.call(null, "/auth/login/start", "username", "alice", "password", "a-new-pass")
                .contains("\"email\":true"));
    }
}
