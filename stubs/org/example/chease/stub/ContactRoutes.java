/*
 * STAND-IN (part of StubBackend): contacts, as ContactSync calls them (https://api.example/contacts/...).
 * A connection is made when one user asks (request) and the other accepts, or at once when the
 * other had asked first; it joins both users and is removed for both by delete. Each user's list
 * shows, for each contact, the card fields that user pushed for them (card), else the contact's
 * own name and work details. Error details, as ContactsFragment maps them: 404 "no_such_user",
 * 400 "cannot_add_yourself", 409 "already_connected" / "already_requested".
 */
package org.example.chease.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ContactRoutes {

    private static final String[] CARD = {"raw_name", "initials", "job", "company", "address", "phone", "age"};

    private final StubBackend b;
    /** owner -> contact -> the card the owner pushed for them (null: none). Guarded by b. */
    private final Map<String, Map<String, Map<String, String>>> contacts = new HashMap<>();
    /** Pending requests as {from, to}, oldest first. */
    private final List<String[]> requests = new ArrayList<>();

    private ContactRoutes(StubBackend b) {
        this.b = b;
    }

    static void register(StubBackend b) {
        ContactRoutes r = new ContactRoutes(b);
        b.route("GET", "/contacts/requests/([^/]+)", r::requests);
        b.route("POST", "/contacts/requests/respond", r::respond);
        b.route("POST", "/contacts/request", r::request);
        b.route("POST", "/contacts/card", r::card);
        b.route("GET", "/contacts/([^/]+)", r::list);
        b.route("DELETE", "/contacts/([^/]+)/([^/]+)", r::delete);
    }

    /** The signed-in user, who must be the given one (403 "not_you" else). */
    private String me(StubBackend.Call c, String claimed) {
        String user = b.requireUser(c);
        if (!user.equals(claimed)) throw new StubBackend.Reply(403, "not_you");
        return user;
    }

    private Map<String, Map<String, String>> of(String user) {
        return contacts.computeIfAbsent(user, k -> new LinkedHashMap<>());
    }

    private int pending(String from, String to) {
        for (int i = 0; i < requests.size(); i++) {
            if (requests.get(i)[0].equals(from) && requests.get(i)[1].equals(to)) return i;
        }
        return -1;
    }

    private void connect(String a, String o) {
        of(a).putIfAbsent(o, null);
        of(o).putIfAbsent(a, null);
    }

    private static String initials(String name) {
        StringBuilder s = new StringBuilder();
        for (String part : name.trim().split("\\s+")) {
            if (!part.isEmpty() && s.length() < 2) s.append(Character.toUpperCase(part.charAt(0)));
        }
        return s.length() > 0 ? s.toString() : "?";
    }

    private void list(StubBackend.Call c) throws Exception {
        JSONArray out = new JSONArray();
        synchronized (b) {
            String user = me(c, c.path[0]);
            for (Map.Entry<String, Map<String, String>> e : of(user).entrySet()) {
                JSONObject o = new JSONObject().put("contact_device_id", e.getKey());
                Map<String, String> card = e.getValue();
                if (card == null) {
                    StubBackend.Account a = b.accounts.get(e.getKey());
                    card = new HashMap<>(AuthRoutes.profile(b, e.getKey()));
                    card.put("raw_name", a.displayName);
                    card.put("initials", initials(a.displayName));
                }
                for (String k : CARD) {
                    if (card.get(k) != null && !card.get(k).isEmpty()) o.put(k, card.get(k));
                }
                out.put(o);
            }
        }
        c.json(200, out);
    }

    private void request(StubBackend.Call c) throws Exception {
        String status;
        synchronized (b) {
            String user = me(c, c.required("from_user"));
            String to = c.required("to_user");
            if (!b.accounts.containsKey(to)) throw new StubBackend.Reply(404, "no_such_user");
            if (to.equals(user)) throw new StubBackend.Reply(400, "cannot_add_yourself");
            if (of(user).containsKey(to)) throw new StubBackend.Reply(409, "already_connected");
            if (pending(user, to) >= 0) throw new StubBackend.Reply(409, "already_requested");
            int back = pending(to, user);
            if (back >= 0) {
                requests.remove(back);
                connect(user, to);
                status = "connected";
            } else {
                requests.add(new String[]{user, to});
                status = "requested";
            }
        }
        c.json(200, new JSONObject().put("status", status));
    }

    private JSONObject person(String username) throws Exception {
        return new JSONObject().put("username", username)
                .put("display_name", b.accounts.get(username).displayName);
    }

    private void requests(StubBackend.Call c) throws Exception {
        JSONArray in = new JSONArray(), out = new JSONArray();
        synchronized (b) {
            String user = me(c, c.path[0]);
            for (String[] r : requests) {
                if (r[1].equals(user)) in.put(person(r[0]));
                if (r[0].equals(user)) out.put(person(r[1]));
            }
        }
        c.json(200, new JSONObject().put("incoming", in).put("outgoing", out));
    }

    /** accept / decline a request from other, or cancel my own request to other. */
    private void respond(StubBackend.Call c) throws Exception {
        synchronized (b) {
            String user = me(c, c.required("owner"));
            String other = c.required("other");
            String action = c.required("action");
            boolean mine = action.equals("cancel");
            if (!mine && !action.equals("accept") && !action.equals("decline")) {
                throw new StubBackend.Reply(400, "bad_action");
            }
            int i = mine ? pending(user, other) : pending(other, user);
            if (i < 0) throw new StubBackend.Reply(404, "no_such_request");
            requests.remove(i);
            if (action.equals("accept")) connect(user, other);
        }
        c.json(200, "{\"status\":\"done\"}");
    }

    /** The owner's card for one of their contacts: the fields sent replace the card whole. */
    private void card(StubBackend.Call c) throws Exception {
        synchronized (b) {
            String user = me(c, c.required("owner_device_id"));
            String contact = c.required("contact_device_id");
            if (!of(user).containsKey(contact)) throw new StubBackend.Reply(404, "not_a_contact");
            Map<String, String> card = new HashMap<>();
            for (String k : CARD) card.put(k, c.param(k));
            of(user).put(contact, card);
        }
        c.json(200, "{\"status\":\"saved\"}");
    }

    /** Ends the connection for both users. */
    private void delete(StubBackend.Call c) throws Exception {
        synchronized (b) {
            String user = me(c, c.path[0]);
            if (!of(user).containsKey(c.path[1])) throw new StubBackend.Reply(404, "not_a_contact");
            of(user).remove(c.path[1]);
            of(c.path[1]).remove(user);
        }
        c.json(200, "{\"status\":\"deleted\"}");
    }
}
