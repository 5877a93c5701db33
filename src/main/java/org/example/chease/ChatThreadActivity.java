/*
 * Shows one chat with a contact chosen by intent extra, rebuilding the message list from local
 * mock messages plus the backend conversation each time loadConversation succeeds. Sending (a
 * picked attachment or the trimmed note) and a 5-second poll both end in loadConversation. That
 * method marks incoming messages read, compares a signature string to skip unchanged results,
 * chimes only for messages absent from the previous load, and keeps the list at the bottom when
 * the user was already there or just sent something. Polling runs only between onResume and
 * onPause. File messages open in a viewer when previewable and are otherwise downloaded to app
 * storage.
 */
package org.example.chease;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A private 1:1 chat with one contact, loaded from the backend.
 * Only the current user's conversation with {@code contact_id} is requested here.
 */
public class ChatThreadActivity extends AppCompatActivity {

    /**
     * Intent extra keys: the contact id to open, and a boolean that opens the file picker as soon
     * as the screen is created.
     */
    public static final String EXTRA_CONTACT_ID = "extra_contact_id";
    public static final String EXTRA_AUTO_ATTACH = "extra_auto_attach";

    /**
     * Delay between background reloads; the first poll runs this long after onResume, not at once.
     */
    private static final long POLL_INTERVAL_MS = 5000L;

    private RecyclerView recyclerView;
    private MessageAdapter adapter;
    private Contact contact;
    /**
     * Backing list handed to the adapter by reference, so it is changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private final List<Message> displayedMessages = new ArrayList<>();
    /**
     * This device's id from DeviceId; compared with each item's senderId to decide which messages
     * are mine.
     */
    private String myId;

    private TextView attachmentNameLabel;
    private View attachmentPreview;
    /**
     * Set together with pendingAttachmentName by the picker and cleared together by
     * clearPendingAttachment; a non-null uri is what makes Send upload a file instead of sending
     * text.
     */
    private Uri pendingAttachmentUri;
    private String pendingAttachmentName;
    private EditText noteField;

    // true until the first load — any already-waiting messages are "seen" but should
    // not chime, since the user is opening the chat rather than waiting for new ones
    private boolean isFirstLoad = true;

    /**
     * Registered as a field initializer so it exists before the activity starts, which the
     * Activity Result API requires.
     */
    private final ActivityResultLauncher<String> filePicker =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                // Null means the picker was cancelled; any earlier pending attachment is then kept
                // as it was.
                if (uri == null) return;
                pendingAttachmentUri = uri;
                pendingAttachmentName = queryFileName(uri);
                attachmentNameLabel.setText(pendingAttachmentName);
                attachmentPreview.setVisibility(View.VISIBLE);
            });

    // last seen signature of the conversation; used to detect ANY change (new message
    // or a sent message's read status update) and not just the count going up
    private String lastSignature = null;
    // IDs of messages already shown in a previous load, so a real NEW message can be
    // told apart from an existing one whose status just changed
    private final Set<String> knownMessageIds = new HashSet<>();

    /**
     * Bound to the main looper, so the poll runnable and the views it touches run on the UI
     * thread.
     */
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // forceScrollToBottom = false: don't yank the user down while they're reading
            loadConversation(false);
            // Reschedules itself after each run, giving one reload every POLL_INTERVAL_MS until
            // onPause removes it.
            pollHandler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.applyLocale(this);
        setContentView(R.layout.activity_chat_thread);

        myId = DeviceId.getOrCreate(this);
        SoundHelper.init(this);
        String contactId = getIntent().getStringExtra(EXTRA_CONTACT_ID);
        // Null when the extra is missing or matches no contact; the header then stays unfilled and
        // send and load return early.
        contact = findContact(contactId);

        TextView nameView = findViewById(R.id.text_contact_name);
        TextView avatarView = findViewById(R.id.text_avatar);
        if (contact != null) {
            nameView.setText(contact.getDisplayName(this));
            avatarView.setText(contact.getInitials());
        }

        recyclerView = findViewById(R.id.recycler_messages);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // onFileClicked is passed to the adapter as the handler for taps on file messages.
        adapter = new MessageAdapter(displayedMessages, this::onFileClicked);
        recyclerView.setAdapter(adapter);

        findViewById(R.id.button_back).setOnClickListener(v -> finish());

        findViewById(R.id.button_refresh).setOnClickListener(v -> loadConversation(false));

        noteField = findViewById(R.id.edit_note);
        attachmentPreview = findViewById(R.id.attachment_preview);
        attachmentNameLabel = findViewById(R.id.text_attachment_name);

        findViewById(R.id.button_attach).setOnClickListener(v -> filePicker.launch("*/*"));

        // remove only the pending attachment; the note field is untouched
        findViewById(R.id.button_remove_attachment).setOnClickListener(
                v -> clearPendingAttachment());

        // a pending attachment takes priority over the text
        findViewById(R.id.button_send).setOnClickListener(v -> onSendClicked());

        // Forced so the chat opens at its newest message; this first successful load is also the
        // one that never chimes.
        loadConversation(true);

        // The picker's result only fills the pending attachment, so nothing is sent until the user
        // taps Send.
        if (getIntent().getBooleanExtra(EXTRA_AUTO_ATTACH, false)) {
            filePicker.launch("*/*");
        }
    }

    /**
     * Linear search of MockData.contacts() by exact id; returns null for a null id or when nothing
     * matches.
     */
    private Contact findContact(String id) {
        if (id == null) return null;
        for (Contact contact : MockData.contacts()) {
            if (contact.getId().equals(id)) return contact;
        }
        return null;
    }

    /**
     * Reads the provider's display-name column for the picked uri, falling back to "file" when
     * there is no cursor, no row or no such column, or when the query throws.
     */
    private String queryFileName(Uri uri) {
        String name = "file";
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) name = cursor.getString(index);
            }
        } catch (Exception ignored) { }
        return name;
    }

    /**
     * Only the preview is hidden; the label keeps its old text until the next pick overwrites it.
     */
    private void clearPendingAttachment() {
        pendingAttachmentUri = null;
        pendingAttachmentName = null;
        attachmentPreview.setVisibility(View.GONE);
    }

    /**
     * With both a file and text present, only the file is uploaded and the note stays in the field
     * for a later send; whitespace-only text is ignored.
     */
    private void onSendClicked() {
        if (contact == null) return;
        if (pendingAttachmentUri != null) {
            sendAttachment();
        } else {
            String text = noteField.getText().toString().trim();
            if (!text.isEmpty()) sendText(text);
        }
    }

    /**
     * The pending attachment is cleared only on success, so after an error the same file stays
     * ready for another try.
     */
    private void sendAttachment() {
        ApiClient.upload(myId, contact.getId(), getContentResolver(),
                pendingAttachmentUri, pendingAttachmentName, new ApiClient.Callback<String>() {
                    @Override
                    public void onSuccess(String blobId) {
                        clearPendingAttachment();
                        SoundHelper.playSent();
                        loadConversation(true);   // forced: this is my own action
                    }

                    @Override
                    public void onError(String message) {
                        Toast.makeText(ChatThreadActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * The note field is cleared only on success; on error the text stays so it can be resent.
     */
    private void sendText(String body) {
        ApiClient.sendText(myId, contact.getId(), body, new ApiClient.Callback<String>() {
            @Override
            public void onSuccess(String textId) {
                noteField.setText("");
                SoundHelper.playSent();
                loadConversation(true);   // forced: this is my own action
            }

            @Override
            public void onError(String message) {
                Toast.makeText(ChatThreadActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A forced call scrolls to the last message wherever the user is; otherwise it only scrolls
     * when they were already at the bottom. Returns without a request when no contact was
     * resolved.
     */
    private void loadConversation(boolean forceScrollToBottom) {
        if (contact == null) return;

        ApiClient.getConversation(myId, contact.getId(),
                new ApiClient.Callback<List<ApiClient.ConversationItem>>() {
                    @Override
                    public void onSuccess(List<ApiClient.ConversationItem> items) {
                        // unread INCOMING messages in this chat get marked as read; the
                        // signature holds each message id plus the read state of sent ones
                        boolean hasUnreadIncoming = false;
                        // Example: A (mine, unread) and B (theirs) give "A:0;B:0;"; once the
                        // recipient reads A it becomes "A:1;B:0;", a change. Incoming read state
                        // never enters the signature, so marking those read does not by itself
                        // cause a re-render.
                        StringBuilder sig = new StringBuilder();
                        for (ApiClient.ConversationItem item : items) {
                            boolean mine = item.senderId.equals(myId);
                            if (!mine && item.readAt == null) hasUnreadIncoming = true;
                            sig.append(item.id).append(':')
                              .append(mine && item.readAt != null ? '1' : '0')
                              .append(';');
                        }
                        // Result and error are both ignored; the list built below still shows
                        // readAt from this response.
                        if (hasUnreadIncoming) {
                            ApiClient.markRead(myId, contact.getId(),
                                    new ApiClient.Callback<Void>() {
                                        @Override public void onSuccess(Void result) { }
                                        @Override public void onError(String message) { }
                                    });
                        }

                        String signature = sig.toString();
                        // unchanged -> nothing to re-render or re-animate, full stop; only
                        // the user's own just-sent message (forced) still needs its scroll
                        if (signature.equals(lastSignature)) {
                            if (forceScrollToBottom && !displayedMessages.isEmpty()) {
                                recyclerView.scrollToPosition(displayedMessages.size() - 1);
                            }
                            return;
                        }

                        // lastSignature starts null, so the first successful load always gets
                        // here, even with an empty list whose signature is "".
                        lastSignature = signature;

                        // only play a sound for a genuinely NEW message, not for an
                        // existing one that merely changed status (e.g. sent -> read)
                        boolean hasNewReceivedMessage = false;
                        Set<String> currentIds = new HashSet<>();
                        for (ApiClient.ConversationItem item : items) {
                            currentIds.add(item.id);
                            boolean isMine = item.senderId.equals(myId);
                            // On the first load every id is unknown, so isFirstLoad blocks the
                            // chime; later only incoming ids missing from the previous load count,
                            // never my own.
                            if (!isFirstLoad && !knownMessageIds.contains(item.id) && !isMine) {
                                hasNewReceivedMessage = true;
                            }
                        }
                        // Replaced rather than accumulated, so an id that vanishes and later
                        // returns counts as new again.
                        knownMessageIds.clear();
                        knownMessageIds.addAll(currentIds);
                        isFirstLoad = false;
                        if (hasNewReceivedMessage) SoundHelper.playReceived();

                        LinearLayoutManager lm =
                                (LinearLayoutManager) recyclerView.getLayoutManager();
                        // Measured before the list is replaced. Example: 10 messages shown with
                        // last visible position 9 gives 9 >= 9, so true; an empty list counts as
                        // at the bottom.
                        boolean wasAtBottom = displayedMessages.isEmpty()
                                || (lm != null && lm.findLastVisibleItemPosition()
                                        >= displayedMessages.size() - 1);

                        displayedMessages.clear();
                        // Local messages for the contact come first, followed by every server item
                        // in response order.
                        displayedMessages.addAll(
                                contact != null ? MockData.messagesFor(contact)
                                        : Collections.emptyList());
                        for (ApiClient.ConversationItem item : items) {
                            boolean isMine = item.senderId.equals(myId);
                            String timestamp = ApiClient.utcToLocalDisplay(item.timestamp);
                            // Only type "file" becomes a file message, marked IMAGE or DOCUMENT
                            // from the filename in content; every other type is shown as text.
                            if (item.type.equals("file")) {
                                Message.FileType fileType =
                                        FileTypeUtil.isImageFilename(item.content)
                                                ? Message.FileType.IMAGE : Message.FileType.DOCUMENT;
                                displayedMessages.add(new Message(isMine, timestamp, item.content,
                                        fileType, item.id, item.readAt));
                            } else {
                                displayedMessages.add(Message.text(isMine, timestamp,
                                        item.content, item.id, item.readAt));
                            }
                        }
                        adapter.notifyDataSetChanged();

                        // follow the conversation for NEW messages (polling) while the
                        // user is at the bottom; a forced scroll is for the user's own
                        // just-sent message
                        if ((forceScrollToBottom || wasAtBottom) && !displayedMessages.isEmpty()) {
                            recyclerView.scrollToPosition(displayedMessages.size() - 1);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        // silent during background polling
                    }
                });
    }

    /**
     * Messages with no blob id are ignored. Previewable names open FileViewerActivity with the
     * blob id and filename; all others are saved to storage.
     */
    private void onFileClicked(Message message) {
        if (message.getBlobId() == null) return;
        String filename = message.getFileName(this);
        if (FileTypeUtil.isPreviewable(filename)) {
            Intent intent = new Intent(this, FileViewerActivity.class);
            intent.putExtra("extra_blob_id", message.getBlobId());
            intent.putExtra("extra_filename", filename);
            startActivity(intent);
        } else {
            saveToDownloads(message);
        }
    }

    private void saveToDownloads(Message message) {
        if (message.getBlobId() == null) return;
        // App-specific external Downloads folder; it can be null when shared storage is
        // unavailable, which is reported with a toast.
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            Toast.makeText(this, "Could not access storage", Toast.LENGTH_SHORT).show();
            return;
        }
        File dest = new File(dir, message.getFileName(this));
        // A short notice using the attach_file string shows before the download; the saved path
        // follows in another toast on success.
        Toast.makeText(this, R.string.attach_file, Toast.LENGTH_SHORT).show();
        ApiClient.download(message.getBlobId(), dest, new ApiClient.Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Toast.makeText(ChatThreadActivity.this, "Saved: " + dest.getAbsolutePath(),
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(ChatThreadActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first poll runs one interval after resume; the load in onCreate covers the initial
        // view.
        pollHandler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the queued poll, so no reloads are scheduled while the activity is not in the
        // foreground.
        pollHandler.removeCallbacks(pollRunnable);
    }
}
