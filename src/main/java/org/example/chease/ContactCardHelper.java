/*
 * Shows a dialog with the contact's initials, name and id plus editable job, company, address and
 * phone fields prefilled from the contact. Save builds a new Contact from the fields, passes it to
 * MockData.addContact, persists the added contacts through ContactStore and then calls the
 * optional onSaved callback; Cancel changes nothing.
 */
package org.example.chease;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Shows a contact card (ID, job, company, address, phone) in a dialog
 * and saves the entered data on the contact.
 */
final class ContactCardHelper {

    private ContactCardHelper() { }

    interface OnSaved {
        void onSaved();
    }

    static void show(Context context, Contact contact, OnSaved onSaved) {
        // Inflated with a null root because the dialog supplies the parent through setView.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.dialog_contact_card, null);

        ((TextView) view.findViewById(R.id.card_avatar)).setText(contact.getInitials());
        ((TextView) view.findViewById(R.id.card_name)).setText(
                contact.getDisplayName(context));
        ((TextView) view.findViewById(R.id.card_id)).setText(
                "ID: " + contact.getId());

        EditText jobField = view.findViewById(R.id.card_job);
        EditText companyField = view.findViewById(R.id.card_company);
        EditText addressField = view.findViewById(R.id.card_address);
        EditText phoneField = view.findViewById(R.id.card_phone);

        // Only non-null values are filled in; null fields are left empty.
        if (contact.getJob() != null) jobField.setText(contact.getJob());
        if (contact.getCompany() != null) companyField.setText(contact.getCompany());
        if (contact.getAddress() != null) addressField.setText(contact.getAddress());
        if (contact.getPhone() != null) phoneField.setText(contact.getPhone());

        new AlertDialog.Builder(context)
                .setTitle(R.string.contact_card)
                .setView(view)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    // The name is resolved to a plain string here, so a contact named by a string
                    // resource is saved with its text in the current locale; id, initials and age
                    // carry over unchanged.
                    Contact updated = new Contact(
                            contact.getId(),
                            contact.getDisplayName(context),
                            contact.getInitials(),
                            nullIfBlank(jobField.getText().toString()),
                            nullIfBlank(companyField.getText().toString()),
                            nullIfBlank(addressField.getText().toString()),
                            nullIfBlank(phoneField.getText().toString()),
                            contact.getAge()
                    );
                    MockData.addContact(updated);
                    ContactStore.saveAll(context, MockData.getAddedContacts());
                    // onSaved may be null, in which case only the stored data changes.
                    if (onSaved != null) onSaved.onSaved();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // blank input becomes null
    private static String nullIfBlank(String value) {
        // Example: "  " becomes null and " Nurse " becomes "Nurse", so cleared fields are stored
        // as absent rather than as empty strings.
        String v = value.trim();
        return v.isEmpty() ? null : v;
    }
}
