package org.example.chease;

/** One chat in the chat list: the conversation with one contact. */
final class Conversation {

    private final Contact contact;

    Conversation(Contact contact) {
        this.contact = contact;
    }

    Contact getContact() {
        return contact;
    }
}
