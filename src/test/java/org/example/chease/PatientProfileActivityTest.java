/*
 * Drives PatientProfileActivity for contact "bob" against the Colleagues rule, which supplies the
 * app context, patients, files and calls made as bob. Each test opens a fresh activity with
 * open(), then works its views by id. The first test saves personal info, clears the in-memory
 * contacts and reloads them from ContactStore, so a second open shows only what was stored. The
 * last test uploads files through ApiClient and waits on shared boolean flags before it opens the
 * profile, since the files list fills asynchronously.
 */
package org.example.chease;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Bob's profile as alice sees it: personal info, her notes, the files they exchanged. */
@RunWith(RobolectricTestRunner.class)
public class PatientProfileActivityTest {

    @Rule
    public final Colleagues c = new Colleagues();

    private PatientProfileActivity open() {
        // The "extra_contact_id" extra selects whose profile opens; every test here uses bob.
        Intent i = new Intent(c.app, PatientProfileActivity.class).putExtra("extra_contact_id", "bob");
        // setup() carries the activity through create, start and resume, so its views are ready to
        // use.
        return Robolectric.buildActivity(PatientProfileActivity.class, i).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void personalInfoIsSavedAndKept() {
        PatientProfileActivity a = open();
        ((EditText) a.findViewById(R.id.field_age)).setText("41");
        ((EditText) a.findViewById(R.id.field_phone)).setText(" 050-1234567 ");
        a.findViewById(R.id.button_save).performClick();
        // Saving reports itself with a toast whose text is "Save".
        assertEquals("Save", ShadowToast.getTextOfLatestToast());
        // the app starts again: the contacts come back from the local store
        MockData.getAddedContacts().clear();
        // With the added contacts cleared, bob's details can only come back through
        // ContactStore.load, so the fields read below prove they were persisted.
        ContactStore.load(c.app);
        PatientProfileActivity again = open();
        assertEquals("41", text(again.getWindow().getDecorView(), R.id.field_age));
        // The phone was typed with a leading and a trailing space and is read back without them,
        // so the surrounding spaces are removed on save or on display.
        assertEquals("050-1234567", text(again.getWindow().getDecorView(), R.id.field_phone));
        assertEquals("Bob Cohen", text(again.getWindow().getDecorView(), R.id.text_name));
    }

    @Test
    public void aNoteIsAddedOnTop() {
        PatientProfileActivity a = open();
        for (String note : new String[]{"Prefers mornings", "Allergic to latex"}) {
            ((EditText) a.findViewById(R.id.field_new_note)).setText(note);
            // Each click adds the typed note; the second note, "Allergic to latex", must then be
            // the first child in the history.
            a.findViewById(R.id.button_add_note).performClick();
        }
        LinearLayout history = a.findViewById(R.id.layout_history);
        assertEquals(2, history.getChildCount());
        assertEquals("Allergic to latex", text(history.getChildAt(0), R.id.text_note_body));
        // Adding a note empties the input field.
        assertEquals("", text(a.getWindow().getDecorView(), R.id.field_new_note));
    }

    @Test
    public void theFilesListShowsTheExchangedFiles() throws Exception {
        // one file in the plain chat, one in a patient's chat: the profile lists both
        String miriam = c.patient("Miriam");
        // A one-element array lets the anonymous callbacks set a flag that the Wait lambdas can
        // read.
        boolean[] sent = {false};
        // A null patient id sends the file into the plain chat, and Miriam's id sends it into her
        // patient chat.
        for (String[] f : new String[][]{{null, "xray.png"}, {miriam, "crown.png"}}) {
            sent[0] = false;
            // Each upload is awaited before the next starts, so xray.png reaches the server before
            // crown.png.
            ApiClient.upload("alice", "bob", f[0], c.app.getContentResolver(),
                    c.file(f[1], Colleagues.png(4, 4)), f[1], new ApiClient.Callback<String>() {
                        @Override public void onSuccess(String id) { sent[0] = true; }
                        @Override public void onError(String message) { throw new AssertionError(message); }
                    });
            Wait.until(() -> sent[0]);
        }
        // The text message flips the flag back to false, so the wait below ends only once it has
        // been sent; it must not show up in the files list.
        ApiClient.sendText("alice", "bob", "not a file", new ApiClient.Callback<String>() {
            @Override public void onSuccess(String id) { sent[0] = false; }
            @Override public void onError(String message) { throw new AssertionError(message); }
        });
        Wait.until(() -> !sent[0]);
        PatientProfileActivity a = open();
        LinearLayout files = a.findViewById(R.id.layout_files_history);
        // The files load after the activity opens, so the test waits for the first row before
        // counting.
        Wait.until(() -> files.getChildCount() > 0);
        assertEquals(2, files.getChildCount());
        // The plain-chat file comes first and the patient-chat file second, which is their upload
        // order.
        assertEquals("xray.png", text(files.getChildAt(0), R.id.text_patient_file_name));
        assertEquals("crown.png", text(files.getChildAt(1), R.id.text_patient_file_name));
        // Once files are listed, the empty-list label is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.text_no_files).getVisibility());
    }
}
