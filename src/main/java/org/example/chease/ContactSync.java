/*
 * Calls the contacts REST endpoints through Http.AUTHED on a shared background pool and delivers
 * results on the main thread via the main Handler. Each public call first needs
 * AuthStore.username(): without it, callback methods report 401 and the fire-and-forget ones do
 * nothing. Within this file, refresh alone rebuilds MockData's added list and writes it through
 * ContactStore. request (only on "connected"), respond (only on "accept") and remove (on any
 * success) chain into refresh so the UI sees the new list. pushCard and removeRemote send their
 * request and report nothing back.
 */
package org.example.chease;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Syncs the contact list with the server.
 *
 * Adding a contact sends a request that the peer must accept first.
 * Card edits are pushed to the server with pushCard.
 */
final class ContactSync {

    /**
     * code is the HTTP status on a server reply, 401 when no user is signed in, -1 on an
     * IOException and 500 on any other exception; detail carries a status word or an error text.
     */
    interface Done {
        void onDone(boolean ok, int code, String detail);
    }

    /** Callback with the incoming requests and the outgoing (sent) count. */
    interface RequestsCallback {
        /**
         * incoming holds full entries, while outgoing is reduced to the length of the server's
         * outgoing array.
         */
        void onResult(List<Req> incoming, int outgoingCount);

        void onError(int code);   // no network / 401
    }

    /** A pending request (incoming -> you respond, outgoing -> you cancel). */
    static final class Req {
        /**
         * Always set from the server's "username" field; displayName falls back to it when
         * display_name is null or missing.
         */
        final String username;
        final String displayName;

        Req(String username, String displayName) {
            this.username = username;
            this.displayName = displayName;
        }
    }

    interface OutgoingCallback {
        void onResult(List<Req> outgoing);

        void onError(int code);   // no network / 401
    }

    /**
     * A cached pool creates threads as needed, so concurrent calls do not wait on each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Every callback is posted through this Handler, so callers may touch views directly inside
     * them.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    private ContactSync() {
    }

    /** Pull contacts from the server, replace the in-memory list and the local cache. */
    static void refresh(Context context, Done done) {
        // The application context is captured for the later saveAll, so the posted task keeps no
        // reference to the caller's context.
        Context app = context.getApplicationContext();
        String me = AuthStore.username();
        if (me == null) {
            // This early 401 is delivered synchronously on the calling thread, whereas every other
            // outcome is posted.
            if (done != null) done.onDone(false, 401, "");
            return;
        }
        executor.execute(() -> {
            try {
                Request req = new Request.Builder()
                        .url("https://api.example/contacts/" + Uri.encode(me))
                        .get()
                        .build();
                try (Response response = Http.AUTHED.newCall(req).execute()) {
                    // The body is read before the status check, so a failed reply can still yield
                    // a detail through AuthApi.detailOf.
                    String body = response.body() != null ? response.body().string() : "";
                    if (!response.isSuccessful()) {
                        finish(done, false, response.code(), AuthApi.detailOf(body));
                        return;
                    }
                    // The server returns an array of contacts in which contact_device_id is
                    // required; raw_name defaults to that id and initials defaults to "?".
                    JSONArray arr = new JSONArray(body);
                    List<Contact> fresh = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        fresh.add(new Contact(
                                o.getString("contact_device_id"),
                                o.optString("raw_name", o.getString("contact_device_id")),
                                o.optString("initials", "?"),
                                str(o, "job"), str(o, "company"), str(o, "address"),
                                str(o, "phone"), str(o, "age")));
                    }
                    // The whole array is parsed before anything is posted, so a parse error leaves
                    // the current list and cache unchanged.
                    main.post(() -> {
                        // Clear-then-add replaces the list rather than merging it, and the result
                        // is saved immediately so the next ContactStore.load sees the server's
                        // list.
                        MockData.getAddedContacts().clear();
                        for (Contact x : fresh) MockData.addContactSilently(x);
                        ContactStore.saveAll(app, MockData.getAddedContacts());
                        if (done != null) done.onDone(true, 200, "");
                    });
                }
            } catch (IOException e) {
                finish(done, false, -1, e.getMessage());
            } catch (Exception e) {
                // JSON errors land here and are reported as 500.
                finish(done, false, 500, e.getMessage());
            }
        });
    }

    /**
     * Ask to connect with a username. If the server reports "connected",
     * the list is pulled so the new contact shows immediately.
     */
    static void request(Context context, String username, Done done) {
        // The target username is trimmed and lowercased before it is URL-encoded, so " Bob "
        // requests "bob".
        String me = AuthStore.username();
        if (me == null) {
            if (done != null) done.onDone(false, 401, "");
            return;
        }
        executor.execute(() -> {
            try {
                Request req = new Request.Builder()
                        .url("https://api.example/contacts/request"
                                + "?from_user=" + Uri.encode(me)
                                + "&to_user=" + Uri.encode(username.trim().toLowerCase()))
                        .post(RequestBody.create(new byte[0], null))
                        .build();
                try (Response response = Http.AUTHED.newCall(req).execute()) {
                    String body = response.body() != null ? response.body().string() : "";
                    if (!response.isSuccessful()) {
                        finish(done, false, response.code(), AuthApi.detailOf(body));
                        return;
                    }
                    // A reply without "status" counts as "requested"; any non-"connected" status
                    // is handed to done as detail.
                    String status = new JSONObject(body).optString("status", "requested");
                    if ("connected".equals(status)) {
                        // The outcome of refresh is not passed on, so done always reports ok with
                        // the detail "connected" after the refresh finishes.
                        main.post(() -> refresh(context, (ok, code, d) -> {
                            if (done != null) done.onDone(true, 200, "connected");
                        }));
                    } else {
                        finish(done, true, 200, status);
                    }
                }
            } catch (IOException e) {
                finish(done, false, -1, e.getMessage());
            } catch (Exception e) {
                finish(done, false, 500, e.getMessage());
            }
        });
    }

    /** Fetch pending incoming + outgoing requests in one call. */
    static void listRequests(RequestsCallback cb) {
        // Unlike the Done-based methods, the 401 here is posted, so cb always runs on the main
        // thread.
        String me = AuthStore.username();
        if (me == null) {
            main.post(() -> cb.onError(401));
            return;
        }
        executor.execute(() -> {
            try {
                Request req = new Request.Builder()
                        .url("https://api.example/contacts/requests/" + Uri.encode(me))
                        .get()
                        .build();
                try (Response response = Http.AUTHED.newCall(req).execute()) {
                    String body = response.body() != null ? response.body().string() : "";
                    if (!response.isSuccessful()) {
                        int code = response.code();
                        main.post(() -> cb.onError(code));
                        return;
                    }
                    JSONObject json = new JSONObject(body);
                    // Both "incoming" and "outgoing" must be arrays, or the call ends in
                    // onError(500); only the size of outgoing is kept.
                    JSONArray in = json.getJSONArray("incoming");
                    List<Req> incoming = new ArrayList<>();
                    for (int i = 0; i < in.length(); i++) {
                        JSONObject o = in.getJSONObject(i);
                        String u = o.getString("username");
                        incoming.add(new Req(u, o.isNull("display_name") ? u : o.optString("display_name", u)));
                    }
                    int outgoing = json.getJSONArray("outgoing").length();
                    main.post(() -> cb.onResult(incoming, outgoing));
                }
            } catch (IOException e) {
                main.post(() -> cb.onError(-1));
            } catch (Exception e) {
                main.post(() -> cb.onError(500));
            }
        });
    }

    /** Your own outgoing (sent) requests - to cancel the ones you changed your mind about. */
    static void listOutgoing(OutgoingCallback cb) {
        // Hits the same endpoint as listRequests but reads only the "outgoing" array, keeping its
        // entries.
        String me = AuthStore.username();
        if (me == null) {
            main.post(() -> cb.onError(401));
            return;
        }
        executor.execute(() -> {
            try {
                Request req = new Request.Builder()
                        .url("https://api.example/contacts/requests/" + Uri.encode(me))
                        .get()
                        .build();
                try (Response response = Http.AUTHED.newCall(req).execute()) {
                    String body = response.body() != null ? response.body().string() : "";
                    if (!response.isSuccessful()) {
                        int code = response.code();
                        main.post(() -> cb.onError(code));
                        return;
                    }
                    JSONArray out = new JSONObject(body).getJSONArray("outgoing");
                    List<Req> list = new ArrayList<>();
                    for (int i = 0; i < out.length(); i++) {
                        JSONObject o = out.getJSONObject(i);
                        String u = o.getString("username");
                        list.add(new Req(u, o.isNull("display_name") ? u : o.optString("display_name", u)));
                    }
                    main.post(() -> cb.onResult(list));
                }
            } catch (IOException e) {
                main.post(() -> cb.onError(-1));
            } catch (Exception e) {
                main.post(() -> cb.onError(500));
            }
        });
    }

    /**
     * Answer a request involving `other`: action is "accept", "decline" or "cancel".
     * Accept also pulls the list so the new contact shows immediately.
     */
    static void respond(Context context, String other, String action, Done done) {
        // action is sent as given without a check, so the server decides which values it accepts.
        String me = AuthStore.username();
        if (me == null) {
            if (done != null) done.onDone(false, 401, "");
            return;
        }
        executor.execute(() -> {
            try {
                Request req = new Request.Builder()
                        .url("https://api.example/contacts/requests/respond"
                                + "?owner=" + Uri.encode(me)
                                + "&other=" + Uri.encode(other)
                                + "&action=" + Uri.encode(action))
                        .post(RequestBody.create(new byte[0], null))
                        .build();
                try (Response response = Http.AUTHED.newCall(req).execute()) {
                    String body = response.body() != null ? response.body().string() : "";
                    if (!response.isSuccessful()) {
                        finish(done, false, response.code(), AuthApi.detailOf(body));
                        return;
                    }
                    // On accept, done receives refresh's own result; decline and cancel report ok
                    // with the detail "removed" and leave the local list alone.
                    if ("accept".equals(action)) {
                        main.post(() -> refresh(context, done));
                    } else {
                        finish(done, true, 200, "removed");
                    }
                }
            } catch (IOException e) {
                finish(done, false, -1, e.getMessage());
            }
        });
    }

    /** Delete the contact on the server, then pull the list again. */
    static void remove(Context context, String contactUsername, Done done) {
        // Removes on the server, and the local list changes only through the refresh that follows
        // success.
        String me = AuthStore.username();
        if (me == null) {
            if (done != null) done.onDone(false, 401, "");
            return;
        }
        executor.execute(() -> {
            try {
                Request req = new Request.Builder()
                        .url("https://api.example/contacts/" + Uri.encode(me) + "/" + Uri.encode(contactUsername))
                        .delete()
                        .build();
                try (Response response = Http.AUTHED.newCall(req).execute()) {
                    if (response.isSuccessful()) {
                        main.post(() -> refresh(context, done));
                    } else {
                        // The body is read only on failure, where it supplies the error detail.
                        String body = response.body() != null ? response.body().string() : "";
                        finish(done, false, response.code(), AuthApi.detailOf(body));
                    }
                }
            } catch (IOException e) {
                finish(done, false, -1, e.getMessage());
            }
        });
    }

    /**
     * Push the contact's card to the server.
     * Fire-and-forget: errors are ignored.
     */
    static void pushCard(Contact c) {
        // Silently does nothing when signed out; each form field is sent only if non-null, with
        // owner and contact ids in the query.
        String me = AuthStore.username();
        if (me == null) return;
        executor.execute(() -> {
            try {
                FormBody.Builder form = new FormBody.Builder();
                addField(form, "raw_name", c.getRawName());
                addField(form, "initials", c.getInitials());
                addField(form, "job", c.getJob());
                addField(form, "company", c.getCompany());
                addField(form, "address", c.getAddress());
                addField(form, "phone", c.getPhone());
                addField(form, "age", c.getAge());
                Request req = new Request.Builder()
                        .url("https://api.example/contacts/card"
                                + "?owner_device_id=" + Uri.encode(me)
                                + "&contact_device_id=" + Uri.encode(c.getId()))
                        .post(form.build())
                        .build();
                Response ignored = Http.AUTHED.newCall(req).execute();
                // The response is closed right away to release the connection, since its content
                // is not needed.
                if (ignored != null) ignored.close();
            } catch (IOException ignored) {
            }
        });
    }

    /**
     * Delete the contact on the server without a callback.
     * Fire-and-forget: errors are ignored.
     */
    static void removeRemote(String contactUsername) {
        // Same DELETE as remove, but with no refresh and no report of the result.
        String me = AuthStore.username();
        if (me == null) return;
        executor.execute(() -> {
            try {
                Request req = new Request.Builder()
                        .url("https://api.example/contacts/" + Uri.encode(me) + "/" + Uri.encode(contactUsername))
                        .delete()
                        .build();
                Response ignored = Http.AUTHED.newCall(req).execute();
                if (ignored != null) ignored.close();
            } catch (IOException ignored) {
            }
        });
    }

    private static void addField(FormBody.Builder form, String key, String value) {
        if (value != null) form.add(key, value);   // null fields are not sent
    }

    /**
     * isNull is checked first, so a JSON null or a missing key both give Java null rather than a
     * string.
     */
    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key, null);
    }

    /**
     * Does nothing when done is null; otherwise the callback is always posted to the main thread.
     */
    private static void finish(Done done, boolean ok, int code, String detail) {
        if (done != null) {
            main.post(() -> done.onDone(ok, code, detail));
        }
    }
}
