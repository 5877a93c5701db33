/*
 * Keeps a newest-first list of free-text notes per contact as one JSON array string in the
 * chease_prefs SharedPreferences file. add reads the current list through load, prepends the new
 * note and writes the whole array back under the same per-contact key, so both methods must agree
 * on the file name and key format.
 */
package org.example.chease;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores patient notes per contact in SharedPreferences.
 * Keyed by contact ID so each contact has its own note history.
 */
final class PatientNotesStore {

    private PatientNotesStore() {}

    static class Note {
        final String text;
        final String timestampLabel;

        Note(String text, String timestampLabel) {
            this.text = text;
            this.timestampLabel = timestampLabel;
        }
    }

    private static String keyFor(String contactId) {
        return "patient_notes_" + contactId;
    }

    /**
     * A missing key gives an empty list. If parsing fails, the notes read before the failing entry
     * are returned and the rest are left out without notice.
     */
    static List<Note> load(Context context, String contactId) {
        List<Note> notes = new ArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences("chease_prefs", Context.MODE_PRIVATE);
        String json = prefs.getString(keyFor(contactId), null);
        if (json == null) return notes;

        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                notes.add(new Note(obj.getString("text"), obj.getString("ts")));
            }
        } catch (JSONException ignored) {}
        return notes;
    }

    static void add(Context context, String contactId, String text, String timestampLabel) {
        List<Note> notes = load(context, contactId);
        notes.add(0, new Note(text, timestampLabel)); // newest first

        // Entries are stored as objects with text and ts fields, the names load reads back.
        JSONArray array = new JSONArray();
        try {
            for (Note n : notes) {
                JSONObject obj = new JSONObject();
                obj.put("text", n.text);
                obj.put("ts", n.timestampLabel);
                array.put(obj);
            }
        } catch (JSONException e) {
            // On a serialization failure nothing is written and the stored list stays as it was.
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("chease_prefs", Context.MODE_PRIVATE);
        // apply writes to disk in the background, but a load right after already sees the new
        // value through the in-memory SharedPreferences.
        prefs.edit().putString(keyFor(contactId), array.toString()).apply();
    }
}
