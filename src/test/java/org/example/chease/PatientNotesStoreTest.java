/*
 * Exercises PatientNotesStore under Robolectric using the application context. The first test adds
 * notes for two contacts and reads each back through load, flattened by notes() into
 * "text@timestamp" strings. The second test writes raw JSON straight into the "chease_prefs"
 * preferences, which is the store load then reads.
 */
package org.example.chease;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PatientNotesStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private List<String> notes(String contactId) {
        List<String> out = new ArrayList<>();
        // Joining text and label with "@" lets one list equality check both fields and their
        // order.
        for (PatientNotesStore.Note n : PatientNotesStore.load(context, contactId)) out.add(n.text + "@" + n.timestampLabel);
        return out;
    }

    @Test
    public void keepsNotesNewestFirstPerContact() {
        PatientNotesStore.add(context, "dana", "first visit", "Mon");
        PatientNotesStore.add(context, "omer", "x-ray", "Tue");
        PatientNotesStore.add(context, "dana", "follow-up", "Wed");

        assertEquals(List.of("follow-up@Wed", "first visit@Mon"), notes("dana"));
        assertEquals(List.of("x-ray@Tue"), notes("omer"));
        assertEquals(List.of(), notes("nobody"));
    }

    @Test
    public void readingStopsAtABrokenEntry() {
        context.getSharedPreferences("chease_prefs", Context.MODE_PRIVATE).edit()
                .putString("patient_notes_dana", "[{\"text\":\"kept\",\"ts\":\"Mon\"},{\"text\":\"no time\"},"
                        + "{\"text\":\"after\",\"ts\":\"Wed\"}]").commit();

        // The second entry has no "ts", and load returns only "kept": the valid third entry after
        // it is dropped as well.
        assertEquals(List.of("kept@Mon"), notes("dana"));
    }
}
