/*
 * Shows one contact's profile, looked up by the id in the launching Intent, with editable personal
 * fields, a local notes history and a list of files exchanged with that contact. Saving the fields
 * builds a replacement Contact, hands it to MockData and persists MockData's added contacts
 * through ContactStore. Notes go through PatientNotesStore, and the history is redrawn from
 * storage after each add. The file list comes from the conversation between this device's id and
 * the contact's id via ApiClient, keeping only file items.
 */
package org.example.chease;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;

public class PatientProfileActivity extends AppCompatActivity {

    public static final String EXTRA_CONTACT_ID = "extra_contact_id";

    /**
     * This device's own id, used as the first party when fetching the conversation.
     */
    private String myId;

    private Contact contact;
    private EditText fieldAge;
    private EditText fieldPhone;
    private EditText fieldAddress;
    private EditText fieldJob;
    private EditText fieldCompany;
    private EditText fieldNewNote;
    private LinearLayout layoutHistory;
    private LinearLayout layoutFilesHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView so the locale is in place when the layout is inflated.
        LocaleHelper.applyLocale(this);
        setContentView(R.layout.activity_patient_profile);
        myId = DeviceId.getOrCreate(this);

        String id = getIntent().getStringExtra(EXTRA_CONTACT_ID);
        contact = findContact(id);
        // A missing extra or an id not in MockData.contacts closes the screen; the return keeps
        // the rest of setup from touching a null contact.
        if (contact == null) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.text_avatar)).setText(contact.getInitials());
        ((TextView) findViewById(R.id.text_name)).setText(contact.getDisplayName(this));

        findViewById(R.id.button_back).setOnClickListener(v -> finish());

        fieldAge = findViewById(R.id.field_age);
        fieldPhone = findViewById(R.id.field_phone);
        fieldAddress = findViewById(R.id.field_address);
        fieldJob = findViewById(R.id.field_job);
        fieldCompany = findViewById(R.id.field_company);
        fieldNewNote = findViewById(R.id.field_new_note);
        layoutHistory = findViewById(R.id.layout_history);
        layoutFilesHistory = findViewById(R.id.layout_files_history);

        // Prefill existing values.
        if (contact.getAge() != null) fieldAge.setText(contact.getAge());
        // Null fields are skipped, leaving the field empty.
        if (contact.getPhone() != null) fieldPhone.setText(contact.getPhone());
        if (contact.getAddress() != null) fieldAddress.setText(contact.getAddress());
        if (contact.getJob() != null) fieldJob.setText(contact.getJob());
        if (contact.getCompany() != null) fieldCompany.setText(contact.getCompany());

        findViewById(R.id.button_save).setOnClickListener(v -> savePersonalInfo());
        findViewById(R.id.button_add_note).setOnClickListener(v -> addNote());

        // Notes come from local storage right away; files arrive later through the conversation
        // callback.
        renderHistory();
        loadFileHistory();
    }

    /**
     * Linear search over MockData.contacts by exact id; a null id or no match returns null.
     */
    private Contact findContact(String id) {
        if (id == null) return null;
        for (Contact c : MockData.contacts()) {
            if (c.getId().equals(id)) return c;
        }
        return null;
    }

    /** Saves personal info into the contact list and persists the added contacts. */
    private void savePersonalInfo() {
        // A new Contact replaces the old one instead of being modified. Id, shown name and initials
        // are copied unchanged. Blank fields become null, so the prefill skips them next time.
        Contact updated = new Contact(
                contact.getId(),
                contact.getDisplayName(this),
                contact.getInitials(),
                nullIfBlank(fieldJob.getText().toString()),
                nullIfBlank(fieldCompany.getText().toString()),
                nullIfBlank(fieldAddress.getText().toString()),
                nullIfBlank(fieldPhone.getText().toString()),
                nullIfBlank(fieldAge.getText().toString()));

        // Re-add to the session list and persist the added contacts.
        MockData.addContact(updated);
        ContactStore.saveAll(this, MockData.getAddedContacts());
        // Later saves and notes use the replacement object.
        contact = updated;
        Toast.makeText(this, R.string.save, Toast.LENGTH_SHORT).show();
    }

    /**
     * Trims, and maps empty results to null; e.g. "  " becomes null and " 42 " becomes "42".
     */
    private String nullIfBlank(String s) {
        String trimmed = s.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private void addNote() {
        String text = fieldNewNote.getText().toString().trim();
        // Blank notes are ignored and the field keeps its text.
        if (text.isEmpty()) return;

        // The current UTC instant, as an ISO-8601 string, is converted once to a display label, so
        // the stored note keeps the time it was written.
        String timestamp = ApiClient.utcToLocalDisplay(OffsetDateTime.now(ZoneOffset.UTC).toString());
        PatientNotesStore.add(this, contact.getId(), text, timestamp);
        fieldNewNote.setText("");
        // Redraws from storage so the new note appears at the top.
        renderHistory();
    }

    private void renderHistory() {
        // Clearing first keeps repeated renders from stacking duplicate rows.
        layoutHistory.removeAllViews();
        List<PatientNotesStore.Note> notes = PatientNotesStore.load(this, contact.getId());
        for (PatientNotesStore.Note note : notes) {
            // Rows are inflated against the container for layout params but attached only by
            // addView.
            View row = LayoutInflater.from(this)
                    .inflate(R.layout.item_history_note, layoutHistory, false);
            ((TextView) row.findViewById(R.id.text_note_timestamp)).setText(note.timestampLabel);
            ((TextView) row.findViewById(R.id.text_note_body)).setText(note.text);
            layoutHistory.addView(row);
        }
    }

    private void loadFileHistory() {
        // Loads the whole conversation and keeps only entries whose type is exactly "file".
        ApiClient.getConversation(myId, contact.getId(), new ApiClient.Callback<List<ApiClient.ConversationItem>>() {
            @Override
            public void onSuccess(List<ApiClient.ConversationItem> items) {
                // Any earlier rows are cleared before the file entries are added in list order.
                layoutFilesHistory.removeAllViews();
                boolean anyFiles = false;
                for (ApiClient.ConversationItem item : items) {
                    if (!"file".equals(item.type)) continue;
                    anyFiles = true;
                    addFileRow(item);
                }
                View placeholder = findViewById(R.id.text_no_files);
                // The placeholder shows when no file entries were found, including an empty
                // conversation.
                placeholder.setVisibility(anyFiles ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onError(String message) {}
        });
    }

    private void addFileRow(ApiClient.ConversationItem item) {
        View row = LayoutInflater.from(this).inflate(R.layout.item_patient_file, layoutFilesHistory, false);
        ((TextView) row.findViewById(R.id.text_patient_file_name)).setText(item.content);
        ((TextView) row.findViewById(R.id.text_patient_file_date)).setText(ApiClient.utcToLocalDisplay(item.timestamp));
        // The icon depends only on the filename; whether tapping opens a viewer is checked
        // separately.
        int iconRes = FileTypeUtil.isImageFilename(item.content) ? R.drawable.ic_image : R.drawable.ic_file;
        ((ImageView) row.findViewById(R.id.icon_patient_file)).setImageResource(iconRes);
        row.setOnClickListener(v -> {
            // Previewable files open FileViewerActivity with the item id as blob id and the
            // filename; others just show their name.
            if (FileTypeUtil.isPreviewable(item.content)) {
                Intent open = new Intent(this, FileViewerActivity.class);
                open.putExtra("extra_blob_id", item.id);
                open.putExtra("extra_filename", item.content);
                startActivity(open);
            } else {
                Toast.makeText(this, item.content, Toast.LENGTH_SHORT).show();
            }
        });
        layoutFilesHistory.addView(row);
    }
}
