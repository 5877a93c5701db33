/*
 * STAND-IN (part of StubBackend): the clinic's patients and their work boxes, as PatientApi and
 * BoxApi call them (https://api.clinic.example/patients/...). Every call needs a paid-up clinic
 * subscription (402 otherwise). A patient belongs to the user who created it (the owner) and is
 * seen by the colleagues the owner shared it with. Only the owner edits, shares, stops sharing,
 * archives or erases (403 "not_owner" for a colleague, who can only leave: unshare with no
 * to_user). Erasing removes the patient and its boxes for everyone; archiving hides it from
 * everyone's list.
 */
package org.example.chease.stub;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ClinicRoutes {

    private static final String BOX = "(remarks|order|photo|digital|dynamic|invoice)";
    private static final String[] BOXES = {"remarks", "order", "photo", "digital", "dynamic", "invoice"};

    private static final class Patient {
        final String id, owner;
        String name, phone, age;
        final Set<String> sharedWith = new LinkedHashSet<>();
        boolean archived;
        final List<Entry> entries = new ArrayList<>();   // oldest first
        Patient(String id, String owner) {
            this.id = id;
            this.owner = owner;
        }
    }

    /** One box entry: a text (body) or a file (filename and bytes). */
    private static final class Entry {
        final String id, box, body, filename, createdAt, createdBy;
        final byte[] bytes;
        Entry(String id, String box, String body, String filename, byte[] bytes, String createdBy) {
            this.id = id;
            this.box = box;
            this.body = body;
            this.filename = filename;
            this.bytes = bytes;
            this.createdBy = createdBy;
            this.createdAt = Instant.now().toString();
        }
    }

    private final StubBackend b;
    private final Map<String, Patient> patients = new LinkedHashMap<>();   // guarded by b
    private int nextId = 1;

    private ClinicRoutes(StubBackend b) {
        this.b = b;
    }

    static void register(StubBackend b) {
        ClinicRoutes r = new ClinicRoutes(b);
        b.route("GET", "/patients", r::list);
        b.route("POST", "/patients", r::create);
        b.route("POST", "/patients/([^/]+)/update", r::update);
        b.route("POST", "/patients/([^/]+)/share", r::share);
        b.route("POST", "/patients/([^/]+)/unshare", r::unshare);
        b.route("POST", "/patients/([^/]+)/erase", r::erase);
        b.route("POST", "/patients/([^/]+)/archive", r::archive);
        b.route("GET", "/patients/([^/]+)/boxes", r::summary);
        b.route("GET", "/patients/([^/]+)/boxes/" + BOX, r::entries);
        b.route("POST", "/patients/([^/]+)/boxes/" + BOX + "/text", r::addText);
        b.route("POST", "/patients/([^/]+)/boxes/" + BOX + "/file", r::addFile);
        b.route("POST", "/patients/([^/]+)/boxes/" + BOX + "/([^/]+)/erase", r::eraseEntry);
        b.route("GET", "/patients/([^/]+)/boxes/" + BOX + "/([^/]+)", r::download);
    }

    private String displayName(String username) {
        StubBackend.Account a = b.accounts.get(username);
        return a == null ? username : a.displayName;
    }

    /** The patient if the user owns it or it is shared with them, else a 404. */
    private Patient visible(StubBackend.Call c, String user) {
        Patient p = patients.get(c.path[0]);
        if (p == null || p.archived || !(p.owner.equals(user) || p.sharedWith.contains(user))) {
            throw new StubBackend.Reply(404, "no_such_patient");
        }
        return p;
    }

    private Patient owned(StubBackend.Call c, String user) {
        Patient p = visible(c, user);
        if (!p.owner.equals(user)) throw new StubBackend.Reply(403, "not_owner");
        return p;
    }

    private JSONObject json(Patient p, String user) throws Exception {
        boolean owned = p.owner.equals(user);
        JSONArray with = new JSONArray();
        for (String u : p.sharedWith) with.put(displayName(u));
        return new JSONObject()
                .put("id", p.id).put("name", p.name).put("phone", p.phone).put("age", p.age)
                .put("created_by", p.owner).put("created_by_name", displayName(p.owner))
                .put("owned", owned)
                .put("shared_from", owned ? JSONObject.NULL : displayName(p.owner))
                .put("shared_with", owned ? with : new JSONArray());
    }

    private void list(StubBackend.Call c) throws Exception {
        JSONArray out = new JSONArray();
        synchronized (b) {
            String user = b.requirePaid(c);
            for (Patient p : patients.values()) {
                if (!p.archived && (p.owner.equals(user) || p.sharedWith.contains(user))) {
                    out.put(json(p, user));
                }
            }
        }
        c.json(200, out);
    }

    private void fill(StubBackend.Call c, Patient p) {
        p.name = c.required("name").trim();
        p.phone = c.param("phone") == null ? "" : c.param("phone").trim();
        p.age = c.param("age") == null ? "" : c.param("age").trim();
    }

    private void create(StubBackend.Call c) throws Exception {
        JSONObject out;
        synchronized (b) {
            String user = b.requirePaid(c);
            Patient p = new Patient("p" + nextId++, user);
            fill(c, p);
            patients.put(p.id, p);
            out = json(p, user);
        }
        c.json(200, out);
    }

    private void update(StubBackend.Call c) throws Exception {
        JSONObject out;
        synchronized (b) {
            String user = b.requirePaid(c);
            Patient p = owned(c, user);
            fill(c, p);
            out = json(p, user);
        }
        c.json(200, out);
    }

    private void share(StubBackend.Call c) throws Exception {
        synchronized (b) {
            String user = b.requirePaid(c);
            Patient p = owned(c, user);
            String to = c.required("to_user").trim().toLowerCase();
            if (!b.accounts.containsKey(to)) throw new StubBackend.Reply(404, "no_such_user");
            if (to.equals(user)) throw new StubBackend.Reply(400, "cannot_share_with_yourself");
            p.sharedWith.add(to);
        }
        c.json(200, "{\"status\":\"shared\"}");
    }

    /** The owner stops sharing with to_user; a colleague without to_user leaves the patient. */
    private void unshare(StubBackend.Call c) throws Exception {
        synchronized (b) {
            String user = b.requirePaid(c);
            Patient p = visible(c, user);
            String to = c.param("to_user");
            if (p.owner.equals(user)) {
                if (to == null || !p.sharedWith.remove(to)) throw new StubBackend.Reply(404, "not_shared");
            } else {
                if (to != null && !to.equals(user)) throw new StubBackend.Reply(403, "not_owner");
                p.sharedWith.remove(user);
            }
        }
        c.json(200, "{\"status\":\"unshared\"}");
    }

    private void erase(StubBackend.Call c) throws Exception {
        synchronized (b) {
            patients.remove(owned(c, b.requirePaid(c)).id);
        }
        c.json(200, "{\"status\":\"erased\"}");
    }

    private void archive(StubBackend.Call c) throws Exception {
        synchronized (b) {
            owned(c, b.requirePaid(c)).archived = true;
        }
        c.json(200, "{\"status\":\"archived\"}");
    }

    // ---- boxes

    private void summary(StubBackend.Call c) throws Exception {
        JSONObject out = new JSONObject();
        synchronized (b) {
            Patient p = visible(c, b.requirePaid(c));
            for (String box : BOXES) {
                int count = 0;
                String latest = null;
                for (Entry e : p.entries) {
                    if (!e.box.equals(box)) continue;
                    count++;
                    latest = e.createdAt;
                }
                out.put(box, new JSONObject().put("count", count)
                        .put("latest_at", latest == null ? JSONObject.NULL : latest));
            }
        }
        c.json(200, out);
    }

    /** The box's entries, newest first. */
    private void entries(StubBackend.Call c) throws Exception {
        JSONArray out = new JSONArray();
        synchronized (b) {
            Patient p = visible(c, b.requirePaid(c));
            for (int i = p.entries.size() - 1; i >= 0; i--) {
                Entry e = p.entries.get(i);
                if (!e.box.equals(c.path[1])) continue;
                out.put(new JSONObject().put("id", e.id)
                        .put("body", e.body == null ? JSONObject.NULL : e.body)
                        .put("filename", e.filename == null ? JSONObject.NULL : e.filename)
                        .put("created_at", e.createdAt)
                        .put("created_by", e.createdBy)
                        .put("created_by_name", displayName(e.createdBy)));
            }
        }
        c.json(200, out);
    }

    private void add(StubBackend.Call c, String body, String filename, byte[] bytes) throws Exception {
        synchronized (b) {
            String user = b.requirePaid(c);
            Patient p = visible(c, user);
            p.entries.add(new Entry("e" + nextId++, c.path[1], body, filename, bytes, user));
        }
        c.json(200, "{\"status\":\"added\"}");
    }

    private void addText(StubBackend.Call c) throws Exception {
        add(c, c.required("body"), null, null);
    }

    private void addFile(StubBackend.Call c) throws Exception {
        add(c, null, c.required("filename"), c.body);
    }

    private Entry entry(Patient p, StubBackend.Call c) {
        for (Entry e : p.entries) {
            if (e.id.equals(c.path[2]) && e.box.equals(c.path[1])) return e;
        }
        throw new StubBackend.Reply(404, "no_such_entry");
    }

    private void eraseEntry(StubBackend.Call c) throws Exception {
        synchronized (b) {
            Patient p = visible(c, b.requirePaid(c));
            p.entries.remove(entry(p, c));
        }
        c.json(200, "{\"status\":\"erased\"}");
    }

    private void download(StubBackend.Call c) throws Exception {
        byte[] bytes;
        synchronized (b) {
            Entry e = entry(visible(c, b.requirePaid(c)), c);
            if (e.bytes == null) throw new StubBackend.Reply(404, "not_a_file");
            bytes = e.bytes;
        }
        c.send(200, "application/octet-stream", bytes);
    }
}
