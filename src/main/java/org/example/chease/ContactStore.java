/*
 * Persists the contacts in MockData's added list as one JSON array string under a single key in
 * the "chease_prefs" SharedPreferences file. load parses that string and hands each entry to
 * MockData.addContactSilently, while saveAll rebuilds and overwrites the whole array from the list
 * it is given. Callers save after they change the in-memory list, so the stored copy mirrors
 * whatever was last passed to saveAll.
 */
package org.example.chease;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON persistence for contacts added to the list.
 * Stored in SharedPreferences.
 *
 * JSON format: [{ "id", "rawName", "initials", "job", "company", "address", "phone", "age" }, ...]
 */
final class ContactStore {

    /**
     * Key for the JSON array; the same string is used for both reading and writing.
     */
    private static final String KEY_ADDED_CONTACTS = "added_contacts";

    private ContactStore() {
    }

    /** Load the saved list and populate MockData silently. */
    static void load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("chease_prefs", Context.MODE_PRIVATE);
        // Null means nothing has been saved yet, so nothing is added to MockData.
        String json = prefs.getString(KEY_ADDED_CONTACTS, null);
        if (json == null) return;

        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                // id, rawName and initials are required, and a missing one throws and stops the
                // loop. isNull is true for both an absent key and a JSON null, so either one gives
                // Java null for the optional fields.
                Contact c = new Contact(
                        obj.getString("id"),
                        obj.getString("rawName"),
                        obj.getString("initials"),
                        obj.isNull("job") ? null : obj.optString("job", null),
                        obj.isNull("company") ? null : obj.optString("company", null),
                        obj.isNull("address") ? null : obj.optString("address", null),
                        obj.isNull("phone") ? null : obj.optString("phone", null),
                        obj.isNull("age") ? null : obj.optString("age", null)
                );
                // Entries are added one at a time, so those parsed before a bad entry stay in
                // MockData.
                MockData.addContactSilently(c);
            }
        } catch (JSONException ignored) {
            // corrupt storage: keep whatever was loaded so far
        }
    }

    /** Save the full list. */
    static void saveAll(Context context, List<Contact> addedContacts) {
        JSONArray arr = new JSONArray();
        try {
            for (Contact c : addedContacts) {
                JSONObject obj = new JSONObject();
                obj.put("id", c.getId());
                obj.put("rawName", c.getRawName());
                obj.put("initials", c.getInitials());
                // With a null value, put drops the key, so null fields are simply absent and load
                // reads them back as null.
                obj.put("job", c.getJob());
                obj.put("company", c.getCompany());
                obj.put("address", c.getAddress());
                obj.put("phone", c.getPhone());
                obj.put("age", c.getAge());
                arr.put(obj);
            }
        } catch (JSONException ignored) {
            // Returning here leaves the previously stored array untouched.
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("chease_prefs", Context.MODE_PRIVATE);
        // apply commits asynchronously, so the call returns before the write reaches disk.
        prefs.edit().putString(KEY_ADDED_CONTACTS, arr.toString()).apply();
    }
}
