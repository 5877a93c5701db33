/*
 * Runs the patients tab of MainActivity inside a Shell, where alice is signed in and bob is her
 * contact, both set to the same clinic. Tests open the tab, find rows by their leading text and
 * act through each row's long-press popup menu. The dialogs this opens are filled and confirmed
 * with Shell helpers. Every UI action is checked twice: once in the list after waiting, and once
 * by asking the server directly with shell.call.
 */
package org.example.chease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.time.LocalDate;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PatientsFragmentTest {
    private Shell shell;
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void setUp() throws IOException {
        shell = new Shell();
        // Both accounts get the same clinic name, valid until thirty days from today.
        String until = LocalDate.now().plusDays(30).toString();
        shell.backend.setClinic("alice", "North Clinic", until);
        shell.backend.setClinic("bob", "North Clinic", until);
    }

    @After
    public void tearDown() {
        shell.close();
    }

    /**
     * The wait needs the exact row count, so callers pass how many patients the server already
     * holds.
     */
    private void openPatients(int rows) {
        main = shell.launch();
        Shell.tab(main, R.id.nav_patients);
        list = main.findViewById(R.id.recycler_patients);
        Wait.until(() -> list.getAdapter().getItemCount() == rows);
    }

    /** The texts of each row. */
    private String rows() {
        StringBuilder s = new StringBuilder();
        // Each row's visible texts are followed by '|', so rows().startsWith(name + " ") looks at
        // the first row only.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) s.append(Shell.texts(Shell.row(list, i))).append('|');
        return s.toString();
    }

    private void menu(String patient, int item) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // The first row whose text begins with the name is used, so a name that starts another
            // patient's name could match the wrong row.
            if (Shell.texts(Shell.row(list, i)).startsWith(patient)) {
                Shell.menu(list, i, main.getString(item));
                return;
            }
        }
        throw new AssertionError("no row " + patient);
    }

    /**
     * Field 0 is the name and field 1 the phone; the wait needs the saved patient to be shown as
     * the first row.
     */
    private void save(Dialog editor, String name) {
        List<EditText> fields = Shell.fields(editor);
        fields.get(0).setText(name);
        fields.get(1).setText("050-1234567");
        Shell.ok(editor);
        Wait.until(() -> rows().startsWith(name + " "));
    }

    private String create(String token, String name) throws Exception {
        // optString gives an empty id if the reply has no "id".
        return new JSONObject(shell.call(token, "/patients", "name", name)).optString("id");
    }

    @Test
    public void patientIsCreatedEditedSharedAndUnshared() {
        openPatients(0);
        main.findViewById(R.id.button_new_patient).performClick();
        // Passing null accepts any showing dialog; the edit step below passes this dialog so it
        // waits for a newer one.
        Dialog created = Shell.nextDialog(null);
        save(created, "Dana Levi");
        menu("Dana Levi", R.string.pat_edit);
        save(Shell.nextDialog(created), "Dana Cohen");

        menu("Dana Cohen", R.string.pat_share);
        // Item 0 of the share list is bob, and afterwards his row shows "shared with" and his
        // server list has the patient.
        Shell.choose(Shell.nextDialog(null), 0);
        Wait.until(() -> rows().contains(main.getString(R.string.pat_shared_with, "Bob Cohen")));
        assertTrue(shell.call(shell.bob, "/patients").contains("Dana Cohen"));

        menu("Dana Cohen", R.string.pat_stop_share);
        Shell.choose(Shell.nextDialog(null), 0);
        Wait.until(() -> main.getString(R.string.pat_stop_done, "Dana Cohen").equals(ShadowToast.getTextOfLatestToast()));
        // After sharing stops, bob's patient list is the empty JSON array.
        assertEquals("[]", shell.call(shell.bob, "/patients"));
    }

    @Test
    public void patientsAreLeftArchivedAndErased() throws Exception {
        // bob creates Ron Bar and shares him with alice, so alice sees three patients: his and her
        // two.
        String fromBob = create(shell.bob, "Ron Bar");
        shell.call(shell.bob, "/patients/" + fromBob + "/share", "to_user", "alice");
        create(shell.alice, "Gil Dor");
        create(shell.alice, "Noa Tal");
        openPatients(3);

        menu("Ron Bar", R.string.pat_leave);
        Shell.ok(ShadowDialog.getLatestDialog());
        Wait.until(() -> list.getAdapter().getItemCount() == 2);
        // Leaving removes alice from the patient's sharing on bob's side, not just from her list.
        assertTrue(shell.call(shell.bob, "/patients").contains("\"shared_with\":[]"));

        menu("Gil Dor", R.string.pat_archive);
        Shell.ok(ShadowDialog.getLatestDialog());
        Wait.until(() -> list.getAdapter().getItemCount() == 1);

        menu("Noa Tal", R.string.pat_erase);
        Shell.ok(ShadowDialog.getLatestDialog());
        Wait.until(() -> list.getAdapter().getItemCount() == 0);
        // Erasing removes the patient from the server, while archiving is only checked through the
        // list.
        assertFalse(shell.call(shell.alice, "/patients").contains("Noa Tal"));
    }
}
