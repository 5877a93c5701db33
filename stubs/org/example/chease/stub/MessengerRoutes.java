/*
 * STAND-IN (part of StubBackend): the messenger, as ApiClient and the unread poll call it
 * (https://api.messenger.example). Users are usernames; each pair of users has one plain
 * conversation and one per patient (patient_id). Asking for the conversation or marking it read
 * with a patient_id covers that patient's chat only; without one, all the pair's entries (the plain
 * chat and every patient's), oldest first. Sending without a patient_id goes to the plain chat.
 * Texts, files (bytes kept in memory), read marks, erasing (either side may erase an entry: it
 * stays in the conversation with erased_by set, an erased text loses its content, an erased file
 * keeps its name but its bytes are dropped and a download answers 410 "erased"), and the unread
 * long-poll:
 *
 *   GET /unread/{user}?last=N&wait=S  ->  {"total": 3, "senders": {"alice": 2, "bob": 1}}
 *
 * total is the number of unread, not erased entries sent to the user (all conversations);
 * senders holds the count per sender username (senders with none are left out). The answer
 * comes at once when total differs from last (use last=-1 for the first call), else when it
 * changes, or after S seconds (default 20) with the unchanged counts.
 */
package org.example.chease.stub;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class MessengerRoutes {

    private static final class Entry {
        final String id, type, from, to, patientId, timestamp;
        String content;
        String readAt, erasedBy;
        byte[] bytes;
        Entry(String id, String type, String from, String to, String patientId, String content) {
            this.id = id;
            this.type = type;
            this.from = from;
            this.to = to;
            this.patientId = patientId;
            this.content = content;
            this.timestamp = Instant.now().toString();
        }
    }

    private final StubBackend b;
    private final List<Entry> entries = new ArrayList<>();   // oldest first; guarded by b
    private int nextId = 1;

    private MessengerRoutes(StubBackend b) {
        this.b = b;
    }

    static void register(StubBackend b) {
        MessengerRoutes r = new MessengerRoutes(b);
        b.route("GET", "/messages/conversation/([^/]+)/([^/]+)", r::conversation);
        b.route("POST", "/messages/text", r::sendText);
        b.route("POST", "/messages/file", r::sendFile);
        b.route("GET", "/messages/file/([^/]+)", r::download);
        b.route("POST", "/messages/read", r::markRead);
        b.route("POST", "/messages/(text|file)/([^/]+)/erase", r::erase);
        b.route("GET", "/unread/([^/]+)", r::unread);
    }

    /** The signed-in user, who must be the given one (403 "not_you" else). */
    private String me(StubBackend.Call c, String claimed) {
        String user = b.requireUser(c);
        if (!user.equals(claimed)) throw new StubBackend.Reply(403, "not_you");
        return user;
    }

    private static boolean between(Entry e, String a, String o, String patientId) {
        return (patientId == null || patientId.equals(e.patientId))
                && (e.from.equals(a) && e.to.equals(o) || e.from.equals(o) && e.to.equals(a));
    }

    private void conversation(StubBackend.Call c) throws Exception {
        JSONArray out = new JSONArray();
        synchronized (b) {
            String user = me(c, c.path[0]);
            for (Entry e : entries) {
                if (!between(e, user, c.path[1], c.param("patient_id"))) continue;
                out.put(new JSONObject().put("id", e.id).put("type", e.type)
                        .put("content", e.content).put("sender_id", e.from)
                        .put("timestamp", e.timestamp)
                        .put("read_at", e.readAt == null ? JSONObject.NULL : e.readAt)
                        .put("erased_by", e.erasedBy == null ? JSONObject.NULL : e.erasedBy));
            }
        }
        c.json(200, out);
    }

    private String add(StubBackend.Call c, String type, String content, byte[] bytes) {
        synchronized (b) {
            String from = me(c, c.required("from"));
            String to = c.required("to");
            if (!b.accounts.containsKey(to)) throw new StubBackend.Reply(404, "no_such_user");
            Entry e = new Entry(type.charAt(0) + String.valueOf(nextId++), type, from, to,
                    c.param("patient_id"), content);
            e.bytes = bytes;
            entries.add(e);
            b.notifyAll();
            return e.id;
        }
    }

    private void sendText(StubBackend.Call c) throws Exception {
        c.json(200, new JSONObject().put("id", add(c, "text", c.required("body"), null)));
    }

    private void sendFile(StubBackend.Call c) throws Exception {
        c.json(200, new JSONObject().put("id", add(c, "file", c.required("filename"), c.body)));
    }

    private Entry find(StubBackend.Call c, String type, String id) {
        String user = b.requireUser(c);
        for (Entry e : entries) {
            if (e.id.equals(id) && e.type.equals(type)) {
                if (!e.from.equals(user) && !e.to.equals(user)) throw new StubBackend.Reply(403, "not_yours");
                return e;
            }
        }
        throw new StubBackend.Reply(404, "not_found");
    }

    private void download(StubBackend.Call c) throws Exception {
        byte[] bytes;
        synchronized (b) {
            Entry e = find(c, "file", c.path[0]);
            if (e.erasedBy != null) throw new StubBackend.Reply(410, "erased");
            bytes = e.bytes;
        }
        c.send(200, "application/octet-stream", bytes);
    }

    private void markRead(StubBackend.Call c) throws Exception {
        synchronized (b) {
            String user = me(c, c.required("owner"));
            String other = c.required("other");
            String now = Instant.now().toString();
            for (Entry e : entries) {
                if (e.readAt == null && between(e, user, other, c.param("patient_id"))
                        && e.to.equals(user)) {
                    e.readAt = now;
                }
            }
            b.notifyAll();
        }
        c.json(200, "{\"status\":\"read\"}");
    }

    private void erase(StubBackend.Call c) throws Exception {
        synchronized (b) {
            Entry e = find(c, c.path[0], c.path[1]);
            if (e.erasedBy == null) {
                e.erasedBy = b.requireUser(c);
                if (e.type.equals("text")) e.content = "";
                e.bytes = null;
            }
            b.notifyAll();
        }
        c.json(200, "{\"status\":\"erased\"}");
    }

    private JSONObject counts(String user) throws Exception {
        Map<String, Integer> senders = new HashMap<>();
        int total = 0;
        for (Entry e : entries) {
            if (e.to.equals(user) && e.readAt == null && e.erasedBy == null) {
                senders.merge(e.from, 1, Integer::sum);
                total++;
            }
        }
        return new JSONObject().put("total", total).put("senders", new JSONObject(senders));
    }

    private void unread(StubBackend.Call c) throws Exception {
        JSONObject out;
        synchronized (b) {
            String user = me(c, c.path[0]);
            int last = c.param("last") == null ? -1 : Integer.parseInt(c.param("last"));
            long end = System.currentTimeMillis()
                    + 1000L * (c.param("wait") == null ? 20 : Integer.parseInt(c.param("wait")));
            out = counts(user);
            while (out.getInt("total") == last && System.currentTimeMillis() < end) {
                b.wait(Math.max(1, end - System.currentTimeMillis()));
                out = counts(user);
            }
        }
        c.json(200, out);
    }
}
