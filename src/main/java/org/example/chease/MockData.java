package org.example.chease;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The in-memory contact list. It holds no built-in people: the list comes from the server
 * (ContactSync.refresh) and from the local cache (ContactStore.load). Used on the main thread.
 */
final class MockData {

    private static final List<Contact> added = new ArrayList<>();

    private MockData() {
    }

    /** A copy of the contact list. */
    static List<Contact> contacts() {
        return new ArrayList<>(added);
    }

    /** The list itself, for saving and for clearing on refresh and logout. */
    static List<Contact> getAddedContacts() {
        return added;
    }

    /** Adds the contact, or replaces the one with the same id, and pushes its card to the server. */
    static void addContact(Contact contact) {
        addContactSilently(contact);
        ContactSync.pushCard(contact);
    }

    /** Adds or replaces without telling the server (loading the cache, refreshing). */
    static void addContactSilently(Contact contact) {
        for (int i = 0; i < added.size(); i++) {
            if (added.get(i).getId().equals(contact.getId())) {
                added.set(i, contact);
                return;
            }
        }
        added.add(contact);
    }

    /** Removes the contact here and on the server, so the next refresh does not bring it back. */
    static void removeContact(String id) {
        for (int i = 0; i < added.size(); i++) {
            if (added.get(i).getId().equals(id)) {
                added.remove(i);
                ContactSync.removeRemote(id);
                return;
            }
        }
    }

    static boolean isRemovable(Contact contact) {
        for (Contact c : added) {
            if (c.getId().equals(contact.getId())) return true;
        }
        return false;
    }

    /** One conversation per contact. */
    static List<Conversation> conversations() {
        List<Conversation> list = new ArrayList<>();
        for (Contact c : added) list.add(new Conversation(c));
        return list;
    }

    /** The contact's local messages: none are kept locally, the chat comes from the server. */
    static List<Message> messagesFor(Contact contact) {
        return Collections.emptyList();
    }
}
