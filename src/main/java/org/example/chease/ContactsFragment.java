/*
 * Shows the contact list from MockData.contacts() and routes each action to a chat screen, the
 * contact card, local deletion or the server request flow. Tapping a contact opens chat, and the
 * row's menu adds attach, details and delete. The add button first loads the user's sent requests,
 * then shows a dialog that asks the server to connect. When the view is created, pending incoming
 * requests are fetched and offered for accept or decline. Each async callback checks isAdded
 * before touching views, and after MockData changes the adapter is reloaded with updateItems.
 */
package org.example.chease;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ContactsFragment extends Fragment {

    /**
     * Created in onViewCreated and reused by every later callback to reload the list.
     */
    private ContactAdapter adapter;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_contacts);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The first callback handles a plain tap and opens chat without attaching; the second gets
        // the anchor view used to place the popup.
        adapter = new ContactAdapter(
                MockData.contacts(),
                contact -> openChat(contact, false),
                (contact, anchorView) -> showContextMenu(contact, anchorView)
        );
        recyclerView.setAdapter(adapter);

        View addButton = view.findViewById(R.id.button_add_contact);
        addButton.setOnClickListener(v -> showAddContactDialog());

        // Check for incoming requests from others.
        checkIncomingRequests();
    }

    /**
     * The extras carry the contact id and whether the chat should start in attach mode.
     */
    private void openChat(Contact contact, boolean autoAttach) {
        Intent intent = new Intent(requireContext(), PatientTabActivity.class);
        intent.putExtra("extra_contact_id", contact.getId());
        intent.putExtra("extra_auto_attach", autoAttach);
        startActivity(intent);
    }

    private void showContextMenu(Contact contact, View anchorView) {
        PopupMenu popup = new PopupMenu(requireContext(), anchorView);
        // Menu items are added without ids, so clicks are matched by their title text; details and
        // delete appear only for contacts MockData reports as removable.
        popup.getMenu().add(getString(R.string.send));
        popup.getMenu().add(getString(R.string.attach_file));
        if (MockData.isRemovable(contact)) {
            popup.getMenu().add(getString(R.string.details));
            popup.getMenu().add(getString(R.string.delete_contact));
        }

        popup.setOnMenuItemClickListener(item -> {
            String title = item.getTitle().toString();
            if (title.equals(getString(R.string.send))) {
                openChat(contact, false);
            } else if (title.equals(getString(R.string.attach_file))) {
                openChat(contact, true);
            } else if (title.equals(getString(R.string.details))) {
                // Passes a callback that reloads the list, so card edits show up in the list.
                ContactCardHelper.show(requireContext(), contact, () -> adapter.updateItems(MockData.contacts()));
            } else if (title.equals(getString(R.string.delete_contact))) {
                confirmAndDelete(contact);
            }
            return true;
        });
        popup.show();
    }

    /**
     * Only the local list and its stored copy change here: the contact is removed, the rest is
     * saved, then the adapter reloads.
     */
    private void confirmAndDelete(Contact contact) {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.delete_contact)
                .setMessage(contact.getDisplayName(requireContext()))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    MockData.removeContact(contact.getId());
                    ContactStore.saveAll(requireContext(), MockData.getAddedContacts());
                    adapter.updateItems(MockData.contacts());
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Step 1: fetch our sent requests so they can be shown and cancelled. */
    private void showAddContactDialog() {
        // Both outcomes open the dialog, so the user can type a username even when the sent list
        // could not be loaded.
        ContactSync.listOutgoing(new ContactSync.OutgoingCallback() {
            @Override
            public void onResult(java.util.List<ContactSync.Req> outgoing) {
                if (!isAdded()) return;
                showAddContactDialog(outgoing);
            }

            @Override
            public void onError(int code) {
                // No network: still let the user type a username (request() will
                // report the error on send); just no sent-list this time.
                if (!isAdded()) return;
                showAddContactDialog(new java.util.ArrayList<>());
            }
        });
    }

    /**
     * Add = ASK, not add blindly. Possible outcomes: "requested" (waiting for
     * the peer) or instant auto-connect.
     * The neutral button shows the count of pending outgoing requests.
     */
    private void showAddContactDialog(java.util.List<ContactSync.Req> outgoing) {
        // The visible-password variation without suggestions stops the keyboard from
        // autocorrecting or capitalizing usernames, and LTR keeps them left-to-right even in
        // right-to-left locales.
        EditText input = new EditText(requireContext());
        input.setInputType(
                android.text.InputType.TYPE_CLASS_TEXT
                        | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                        | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        input.setSingleLine(true);
        input.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        input.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

        FrameLayout box = new FrameLayout(requireContext());
        // Converts 20 dp to pixels: at density 2.0 the sides get 40 px and the top 20 px.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(input);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.new_contact)
                .setMessage(R.string.auth_add_by_username)
                .setView(box)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String username = input.getText().toString().trim();
                    // Blank input sends nothing, though the dialog still closes.
                    if (username.isEmpty()) return;
                    ContactSync.request(requireContext(), username, (ok, code, detail) -> {
                        if (!isAdded()) return;
                        if (ok) {
                            // "connected" means refresh has already replaced MockData's list, so
                            // the adapter reloads; other successes mean the request is waiting on
                            // the peer.
                            if ("connected".equals(detail)) {
                                adapter.updateItems(MockData.contacts());
                                Toast.makeText(requireContext(),
                                        getString(R.string.auth_req_connected, username), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(requireContext(),
                                        getString(R.string.auth_req_sent, username), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(requireContext(), addErrorText(code, detail), Toast.LENGTH_LONG).show();
                        }
                    });
                })
                .setNegativeButton(android.R.string.cancel, null);

        // Sent-requests button: only when there are pending sent requests.
        if (!outgoing.isEmpty()) {
            // The label includes the pending count, and the button exists only when at least one
            // sent request is pending.
            builder.setNeutralButton(
                    getString(R.string.auth_req_sent_title, outgoing.size()),
                    (d, w) -> showSentRequests(outgoing));
        }
        builder.show();
    }

    /** List and cancel your sent requests. */
    private void showSentRequests(java.util.List<ContactSync.Req> outgoing) {
        // Each label reads "displayName  (username)", and its index matches the outgoing list so
        // which selects the right request.
        String[] names = new String[outgoing.size()];
        for (int i = 0; i < names.length; i++) {
            ContactSync.Req r = outgoing.get(i);
            names[i] = r.displayName + "  (" + r.username + ")";
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.auth_req_sent_title, outgoing.size()))
                .setItems(names, (d, which) -> {
                    ContactSync.Req req = outgoing.get(which);
                    new AlertDialog.Builder(requireContext())
                            .setMessage(getString(R.string.auth_req_cancel_q,
                                    req.displayName + " (" + req.username + ")"))
                            .setPositiveButton(R.string.auth_req_cancel, (d2, w2) ->
                                    ContactSync.respond(requireContext(), req.username, "cancel", (ok, code, detail) -> {
                                        if (!isAdded()) return;
                                        if (ok) Toast.makeText(requireContext(),
                                                R.string.auth_req_cancelled, Toast.LENGTH_SHORT).show();
                                    }))
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                })
                .setNegativeButton(R.string.auth_req_later, null)
                .show();
    }

    /**
     * 409 is split by detail: "already_connected" versus any other value, which counts as already
     * requested. Every unlisted code, including -1 and 401, maps to the generic server error.
     */
    private String addErrorText(int code, String detail) {
        if (code == 404) return getString(R.string.auth_err_no_such_user);
        if (code == 400) return getString(R.string.auth_err_add_yourself);
        if (code == 409) return getString("already_connected".equals(detail)
                ? R.string.auth_err_already_connected : R.string.auth_err_already_requested);
        return getString(R.string.auth_err_server);
    }

    /** Someone else asked to connect with me -> show the list. */
    private void checkIncomingRequests() {
        // On success the badge is refreshed and a list appears only when something is pending;
        // errors leave the screen unchanged.
        ContactSync.listRequests(new ContactSync.RequestsCallback() {
            @Override
            public void onResult(java.util.List<ContactSync.Req> incoming, int outgoingCount) {
                if (!isAdded()) return;
                updateBadge();
                if (!incoming.isEmpty()) showRequestList(incoming);
            }

            @Override
            public void onError(int code) {
                // Errors are ignored.
            }
        });
    }

    /** Pick the request you want to answer -> respond view. */
    private void showRequestList(java.util.List<ContactSync.Req> incoming) {
        String[] names = new String[incoming.size()];
        for (int i = 0; i < names.length; i++) {
            ContactSync.Req r = incoming.get(i);
            names[i] = r.displayName + "  (" + r.username + ")";
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.auth_req_title)
                .setItems(names, (dialog, which) -> showRequestAnswer(incoming.get(which)))
                .setNegativeButton(R.string.auth_req_later, null)
                .show();
    }

    private void showRequestAnswer(ContactSync.Req r) {
        new AlertDialog.Builder(requireContext())
                .setTitle(r.displayName)
                .setMessage(getString(R.string.auth_req_wants, r.displayName + " (" + r.username + ")"))
                .setPositiveButton(R.string.auth_req_accept, (dialog, which) ->
                        ContactSync.respond(requireContext(), r.username, "accept", (ok, code, detail) -> {
                            // After either outcome the badge is refreshed and requests are fetched
                            // again, so any still pending reappear in a new list.
                            if (!isAdded()) return;
                            if (ok) {
                                // An accept that succeeds has already run refresh, so reloading
                                // shows the new contact.
                                adapter.updateItems(MockData.contacts());
                                Toast.makeText(requireContext(),
                                        getString(R.string.auth_req_accepted, r.displayName), Toast.LENGTH_SHORT).show();
                            }
                            updateBadge();        // refresh the request badge
                            checkIncomingRequests();
                        }))
                .setNegativeButton(R.string.auth_req_decline, (dialog, which) ->
                        ContactSync.respond(requireContext(), r.username, "decline", (ok, code, detail) -> {
                            // Decline leaves the contact list alone, so only a toast on success
                            // and the same badge and list refresh follow.
                            if (!isAdded()) return;
                            if (ok) Toast.makeText(requireContext(), R.string.auth_req_declined, Toast.LENGTH_SHORT).show();
                            updateBadge();
                            checkIncomingRequests();
                        }))
                .setNeutralButton(R.string.auth_req_later, null)
                .show();
    }

    /** Refresh the request badge in MainActivity. */
    private void updateBadge() {
        // Only acts when the host is MainActivity.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).refreshRequestBadge();
        }
    }

    /**
     * Takes the first letter of up to two whitespace-separated words, uppercased: " ada  lovelace
     * king" gives "AL". Blank input splits into one empty part and yields "?".
     */
    private String initialsFrom(String name) {
        String[] parts = name.trim().split("\\s+");
        StringBuilder initials = new StringBuilder();
        for (int i = 0; i < Math.min(2, parts.length); i++) {
            if (!parts[i].isEmpty()) {
                initials.append(Character.toUpperCase(parts[i].charAt(0)));
            }
        }
        return initials.length() > 0 ? initials.toString() : "?";
    }
}
