/*
 * Lists one row per conversation from MockData and opens a contact's chat on tap or through a
 * long-press menu. While resumed it listens to Notifier for unread counts and runs a background
 * thread that calls ListenService.pollOnce in a loop; onPause stops both the listener and the
 * loop. The menu also offers a contact card editor and a delete confirmation for contacts MockData
 * marks removable, rebuilding the list after either.
 */
package org.example.chease;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Chat list: one chat per contact, tap a row to open it.
 */
public class ChatsFragment extends Fragment {

    private ConversationAdapter adapter;

    // while the chat tab is on screen, keep a /unread long-poll loop running
    private volatile boolean polling = false;
    /**
     * volatile so the poll thread sees the values written on the main thread.
     */
    private volatile int pollGeneration = 0;   // bumped on every start, ends stale loops

    /**
     * The null check covers a callback arriving when no adapter has been built.
     */
    private final Notifier.UnreadListener unreadListener = map -> {
        if (adapter != null) adapter.setUnread(map);
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chats, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_conversations);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        adapter = new ConversationAdapter(
                MockData.conversations(),
                conversation -> openChat(conversation.getContact(), false),
                (conversation, anchorView) -> showContextMenu(conversation.getContact(), anchorView)
        );
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        Notifier.addListener(unreadListener);
        // Seeds the rows with Notifier's last known unread map, so counts appear before the next
        // callback.
        adapter.setUnread(Notifier.lastUnread());
        startPolling();
    }

    @Override
    public void onPause() {
        super.onPause();
        Notifier.removeListener(unreadListener);
        polling = false;
    }

    /** Starts a fresh long-poll loop, ending any previous one. No-op if not logged in. */
    private void startPolling() {
        if (!AuthStore.isLoggedIn()) return;
        polling = true;
        // Example: a resume starts generation 1, pause clears polling, a quick resume sets polling
        // again and starts generation 2; thread 1 may still be inside pollOnce but exits at its
        // next check because 1 != 2, leaving one loop.
        final int generation = ++pollGeneration;
        // Taken on the main thread before the loop starts, since requireContext throws once the
        // fragment is detached and the thread can outlive the view.
        final Context app = requireContext().getApplicationContext();

        new Thread(() -> {
            // -1 goes into the first call; each returned value is fed into the next call.
            int last = -1;
            while (polling && generation == pollGeneration) {
                try {
                    last = ListenService.pollOnce(app, last);
                } catch (Exception ignored) {
                    try {
                        // An interruption is swallowed, and the loop then re-checks polling and
                        // the generation.
                        Thread.sleep(10_000);  // back off after network errors
                    } catch (InterruptedException e) { }
                }
            }
        }, "chease-unread").start();
    }

    /** Opens the contact's chat screen. */
    private void openChat(Contact contact, boolean autoAttach) {
        // The contact id and the auto-attach flag go under keys equal to
        // ChatThreadActivity.EXTRA_CONTACT_ID and EXTRA_AUTO_ATTACH.
        Intent intent = new Intent(requireContext(), PatientTabActivity.class);
        intent.putExtra("extra_contact_id", contact.getId());
        intent.putExtra("extra_auto_attach", autoAttach);
        startActivity(intent);
    }

    private void showContextMenu(Contact contact, View anchorView) {
        PopupMenu popup = new PopupMenu(requireContext(), anchorView);
        popup.getMenu().add(getString(R.string.send));
        popup.getMenu().add(getString(R.string.attach_file));
        if (MockData.isRemovable(contact)) {
            popup.getMenu().add(getString(R.string.details));
            popup.getMenu().add(getString(R.string.delete_contact));
        }
        // Items are matched by their title text, not by id, so the four strings must differ for
        // each action to be told apart.
        popup.setOnMenuItemClickListener(item -> {
            String title = item.getTitle().toString();
            if (title.equals(getString(R.string.send))) {
                openChat(contact, false);
            } else if (title.equals(getString(R.string.attach_file))) {
                openChat(contact, true);
            } else if (title.equals(getString(R.string.details))) {
                // The list is rebuilt only when the card is saved, through the OnSaved callback.
                ContactCardHelper.show(requireContext(), contact, () ->
                        adapter.updateItems(MockData.conversations()));
            } else if (title.equals(getString(R.string.delete_contact))) {
                confirmAndDelete(contact);
            }
            return true;
        });
        popup.show();
    }

    private void confirmAndDelete(Contact contact) {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.delete_contact)
                .setMessage(contact.getDisplayName(requireContext()))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Removal is persisted by saving the whole list of added contacts; the rows
                    // are then rebuilt from MockData.
                    MockData.removeContact(contact.getId());
                    ContactStore.saveAll(requireContext(), MockData.getAddedContacts());
                    adapter.updateItems(MockData.conversations());
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
