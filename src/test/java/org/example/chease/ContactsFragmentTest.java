/*
 * Drives the contacts tab of MainActivity under Robolectric against the backend that Shell starts,
 * with dan added beside the accounts Shell already knows. Each test clicks through the tab's
 * dialogs, then checks both the UI (toasts, adapter counts) and the server state read back through
 * shell.call on the contacts and requests routes. openContacts must run before add or any lookup
 * on main, since it sets that field.
 */
package org.example.chease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {
    private Shell shell;
    private MainActivity main;

    @Before
    public void setUp() throws IOException {
        shell = new Shell();
        shell.backend.addAccount("dan", "dan-pass", "Dan Ron", "dan@clinic.test");
    }

    @After
    public void tearDown() {
        shell.close();
    }

    private void openContacts() {
        main = shell.launch();
        Shell.tab(main, R.id.nav_contacts);
    }

    private void asks(String who) throws IOException {
        // Signs in as who on the backend and posts a request from who to alice, so alice has an
        // incoming request waiting.
        shell.call(shell.backend.signIn(who), "/contacts/request", "from_user", who, "to_user", "alice");
    }

    private void toast(String text) {
        // Polls rather than reading once, because the toast follows a server answer that arrives
        // asynchronously.
        Wait.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void add(String username) {
        // The dialog that was latest before the click is kept so Shell.nextDialog can be told
        // which dialog to look past.
        Dialog before = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.button_add_contact).performClick();
        Dialog add = Shell.nextDialog(before);
        Shell.fields(add).get(0).setText(username);
        Shell.ok(add);
    }

    @Test
    public void addByUsernameRequestsOrConnectsWhenTheOtherAskedFirst() throws IOException {
        openContacts();
        add("carol");
        toast(main.getString(R.string.auth_req_sent, "carol"));
        assertTrue(shell.call(shell.alice, "/contacts/requests/alice").contains("carol"));

        // dan now asks first, so adding him connects at once instead of sending a request; the
        // count of 2 is the contact alice starts with plus dan, while carol is still only pending.
        asks("dan");
        add("dan");
        toast(main.getString(R.string.auth_req_connected, "dan"));
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.recycler_contacts)).getAdapter().getItemCount());
    }

    @Test
    public void sentRequestCanBeCancelled() throws IOException {
        shell.call(shell.alice, "/contacts/request", "from_user", "alice", "to_user", "carol");
        openContacts();
        main.findViewById(R.id.button_add_contact).performClick();
        Dialog add = Shell.nextDialog(null);
        // The neutral button of the add dialog leads to the list of sent requests; item 0 is the
        // request to carol, and confirming the dialog that follows cancels it.
        Shell.press(add, DialogInterface.BUTTON_NEUTRAL);
        Shell.choose(Shell.nextDialog(add), 0);
        Shell.ok(ShadowDialog.getLatestDialog());
        toast(main.getString(R.string.auth_req_cancelled));
        assertEquals("{\"incoming\":[],\"outgoing\":[]}", shell.call(shell.alice, "/contacts/requests/alice"));
    }

    @Test
    public void incomingRequestsAreAcceptedAndDeclined() throws IOException {
        asks("carol");
        asks("dan");
        openContacts();
        // Two pending requests make the tab open a requests dialog by itself; item 0 is carol's,
        // as the toast naming Carol Mor shows.
        Dialog requests = Shell.nextDialog(null);
        Shell.choose(requests, 0);
        Dialog answer = Shell.nextDialog(requests);
        Shell.ok(answer);
        toast(main.getString(R.string.auth_req_accepted, "Carol Mor"));

        Dialog remaining = Shell.nextDialog(answer);
        Shell.choose(remaining, 0);
        // The negative button on dan's request declines it, so he must not appear in alice's
        // contacts.
        Shell.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        toast(main.getString(R.string.auth_req_declined));
        String list = shell.call(shell.alice, "/contacts/alice");
        assertTrue(list.contains("carol") && !list.contains("dan"));
        assertEquals("{\"incoming\":[],\"outgoing\":[]}", shell.call(shell.alice, "/contacts/requests/alice"));
    }

    @Test
    public void cardSavesAndDeleteRemovesTheContactForGood() throws IOException {
        openContacts();
        RecyclerView list = main.findViewById(R.id.recycler_contacts);
        Shell.menu(list, 0, main.getString(R.string.details));
        Dialog card = Shell.nextDialog(null);
        Shell.fields(card).get(0).setText("Dentist");
        Shell.ok(card);
        Wait.until(() -> shell.call(shell.alice, "/contacts/alice").contains("Dentist"));

        Shell.menu(list, 0, main.getString(R.string.delete_contact));
        Shell.ok(Shell.nextDialog(card));
        Wait.until(() -> shell.call(shell.alice, "/contacts/alice").equals("[]"));
        // Bob's own list is empty as well, so deleting removes the connection on both sides, not
        // only alice's entry.
        assertEquals("[]", shell.call(shell.bob, "/contacts/bob"));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void cardOfAContactNamedByAResourceKeepsTheName() {
        main = shell.launch();
        // Added after launch without a server call, the contact lands at index 1 behind the one
        // alice starts with; switching tabs afterwards makes the list show it, and confirming its
        // card unchanged must keep the name resolving through the string resource.
        MockData.addContactSilently(new Contact("dan", R.string.app_name, "DR"));
        Shell.tab(main, R.id.nav_contacts);
        Shell.menu(main.findViewById(R.id.recycler_contacts), 1, main.getString(R.string.details));
        Shell.ok(Shell.nextDialog(null));
        assertEquals(main.getString(R.string.app_name), MockData.contacts().get(1).getDisplayName(main));
    }
}
