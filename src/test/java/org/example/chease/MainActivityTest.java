/*
 * Checks MainActivity as a whole under Robolectric: tab switching, the no-clinic banner, a
 * rejected session, the request badge, unread counts and notifications, the chat-row menu,
 * contacts synced while stopped, and the update offer. Shell starts the backend and launches the
 * activity; tests seed state through backend calls made as another user, or through AuthStore and
 * AppRoutes before launch. Waits poll for results that arrive from asynchronous server answers.
 */
package org.example.chease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

import org.example.chease.stub.AppRoutes;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Shell shell;

    @Before
    public void setUp() throws IOException {
        shell = new Shell();
    }

    @After
    public void tearDown() {
        shell.close();
    }

    private void paid() {
        String until = LocalDate.now().plusDays(30).toString();
        shell.backend.setClinic("alice", "North Clinic", until);
        shell.backend.setClinic("bob", "North Clinic", until);
    }

    private static String shown(MainActivity main) {
        // Names the fragment now in the container, so tests compare simple class names.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass().getSimpleName();
    }

    @Test
    public void bottomTabsSwitchScreens() {
        MainActivity main = shell.launch();
        assertEquals("ChatsFragment", shown(main));
        // tabs and screens are parallel arrays; the last step returns to chats, showing the first
        // screen can be reached again.
        int[] tabs = {R.id.nav_patients, R.id.nav_contacts, R.id.nav_settings, R.id.nav_chats};
        String[] screens = {"PatientsFragment", "ContactsFragment", "SettingsFragment", "ChatsFragment"};
        for (int i = 0; i < tabs.length; i++) {
            Shell.tab(main, tabs[i]);
            assertEquals(screens[i], shown(main));
        }
    }

    @Test
    public void unpaidAccountShowsTheBanner() {
        MainActivity main = shell.launch();
        String banner = main.getString(R.string.auth_banner_no_clinic);
        // No clinic is set for alice here, so the banner text must appear somewhere among the
        // window's views.
        Wait.until(() -> Shell.texts(main.getWindow().getDecorView()).contains(banner));
    }

    @Test
    public void sessionRejectedReturnsToLoginWithTheMessage() {
        // Stores the token "ended-session" before launch; the backend rejects it, which sends the
        // activity back to login.
        AuthStore.saveSession(shell.app, "ended-session", "alice", "Alice Levi");
        MainActivity main = shell.launch();
        // The wait ends only once the next started activity is LoginActivity, not on just any
        // start.
        Wait.until(() -> shadowOf(main).peekNextStartedActivity() != null
                && LoginActivity.class.getName().equals(shadowOf(main).peekNextStartedActivity().getComponent().getClassName()));
        Intent toLogin = shadowOf(main).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        // The login screen built from that intent must show the session-ended message, and main
        // must be finishing.
        assertEquals(main.getString(R.string.auth_session_ended), Shell.texts(login.findViewById(R.id.text_error)).trim());
        assertTrue(main.isFinishing());
    }

    @Test
    public void requestBadgeCountsIncomingRequests() throws IOException {
        // carol's single request to alice must give the contacts tab a badge showing 1.
        shell.call(shell.backend.signIn("carol"), "/contacts/request", "from_user", "carol", "to_user", "alice");
        MainActivity main = shell.launch();
        BottomNavigationView nav = main.findViewById(R.id.bottom_nav);
        Wait.until(() -> nav.getBadge(R.id.nav_contacts) != null);
        assertEquals(1, nav.getBadge(R.id.nav_contacts).getNumber());
    }

    @Test
    public void chatsShowUnreadCountsAndANewMessageIsNotified() throws IOException {
        MainActivity main = shell.launch();
        RecyclerView list = main.findViewById(R.id.recycler_conversations);
        shell.call(shell.bob, "/messages/text", "from", "bob", "to", "alice", "body", "Hello");
        shell.call(shell.bob, "/messages/text", "from", "bob", "to", "alice", "body", "Are you there?");
        // The first row must read as bob's initials, his name and an unread count of 2; the two
        // messages must yield one notification, titled with the sender's name.
        Wait.until(() -> Shell.texts(Shell.row(list, 0)).equals("BC Bob Cohen 2 "));
        NotificationManager nm = main.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(main.getString(R.string.notif_msg_from, "Bob Cohen"),
                posted.get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void attachFromAChatRowOpensTheChatWithThePicker() {
        MainActivity main = shell.launch();
        Shell.menu(main.findViewById(R.id.recycler_conversations), 0, main.getString(R.string.attach_file));
        Intent chat = shadowOf(main).getNextStartedActivity();
        // The menu entry starts a chat with bob carrying the auto-attach flag, so the picker opens
        // there.
        assertEquals("bob", chat.getStringExtra("extra_contact_id"));
        assertTrue(chat.getBooleanExtra("extra_auto_attach", false));
    }

    @Test
    public void contactsThatChangeWhileStoppedAreShownOnReturn() throws IOException {
        MainActivity main = shell.launch();
        shell.call(shell.backend.signIn("carol"), "/contacts/request", "from_user", "carol", "to_user", "alice");
        // Carol's request is made and accepted directly on the backend while the activity runs, so
        // only a sync can bring her into the app.
        shell.call(shell.alice, "/contacts/requests/respond", "owner", "alice", "other", "carol", "action", "accept");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));   // the next check starts a sync
        shell.controller.pause().stop();   // the state is saved before the sync answers
        // The sync answer lands while stopped, raising the stored contacts to two; the list after
        // resume must show both.
        Wait.until(() -> MockData.contacts().size() == 2);
        shell.controller.start().resume();
        RecyclerView list = main.findViewById(R.id.recycler_conversations);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void newerVersionOffersTheUpdate() {
        // Makes the backend offer version 1.2, so the dialog compares it with the running 1.0 and
        // OK opens a view intent on the 1.2 APK.
        AppRoutes.offer("1.2");
        MainActivity main = shell.launch();
        Dialog update = Shell.nextDialog(null);
        assertTrue(Shell.texts(update.getWindow().getDecorView()).contains(main.getString(R.string.upd_text, "1.2", "1.0")));
        Shell.ok(update);
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertTrue(download.getDataString().endsWith("chease-1.2.apk"));
    }
}
