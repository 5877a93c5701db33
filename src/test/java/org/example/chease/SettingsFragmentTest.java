/*
 * Works the settings tab of MainActivity inside a Shell, where alice is signed in. setUp launches
 * the activity and selects the settings tab before each test. The tests save and reload the
 * details dialog, switch the language, which recreates the activity, and log out. Each dialog is
 * found through Shell.nextDialog, with the previous one passed in so that a newer one is awaited.
 */
package org.example.chease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private Shell shell;
    private MainActivity main;

    @Before
    public void setUp() throws IOException {
        shell = new Shell();
        main = shell.launch();
        Shell.tab(main, R.id.nav_settings);
    }

    @After
    public void tearDown() {
        shell.close();
    }

    /**
     * Passing the earlier dialog makes the wait skip it, even if it is still the latest one.
     */
    private Dialog openDetails(Dialog before) {
        main.findViewById(R.id.button_my_details).performClick();
        return Shell.nextDialog(before);
    }

    @Test
    public void myDetailsAreSavedAndLoadedAgain() {
        // The settings screen shows the signed-in user name, "alice".
        assertTrue(Shell.texts(main.findViewById(R.id.fragment_container)).contains("alice"));
        Dialog details = openDetails(null);
        // The test fills field 0 and field 3 only, then checks that both come back when the dialog
        // opens again.
        Shell.fields(details).get(0).setText("Dentist");
        Shell.fields(details).get(3).setText("050-7654321");
        Shell.ok(details);
        // The saved toast marks the end of the save round trip, so the reopened dialog loads the
        // stored values.
        Wait.until(() -> main.getString(R.string.prof_saved).equals(ShadowToast.getTextOfLatestToast()));
        Dialog again = openDetails(details);
        assertEquals("Dentist", Shell.fields(again).get(0).getText().toString());
        assertEquals("050-7654321", Shell.fields(again).get(3).getText().toString());
    }

    @Test
    public void hebrewShowsHebrewText() {
        main.findViewById(R.id.pill_hebrew).performClick();
        // Idling lets the language change run and the activity be recreated, and recreated()
        // returns the new instance.
        shadowOf(main.getMainLooper()).idle();
        MainActivity shown = shell.recreated();
        String texts = Shell.texts(shown.getWindow().getDecorView());
        // After the switch, the Hebrew texts for settings and for logout are shown, and the Hebrew
        // pill stays selected.
        assertTrue(texts, texts.contains("הגדרות") && texts.contains("התנתקות"));
        assertTrue(shown.findViewById(R.id.pill_hebrew).isSelected());
    }

    @Test
    public void logoutReturnsToLogin() {
        main.findViewById(R.id.button_logout).performClick();
        Shell.ok(Shell.nextDialog(null));
        // Started intents without a component are skipped until the explicit one that opens
        // LoginActivity.
        Intent next = shadowOf(main).getNextStartedActivity();
        while (next.getComponent() == null) next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(AuthStore.isLoggedIn());
        // Logging out also clears the session and the cached contacts.
        assertTrue(MockData.contacts().isEmpty());
    }
}
