/*
 * STAND-IN for the app's backend (the hosts app.example, api.example, api.messenger.example and
 * api.clinic.example do not exist). One small in-memory HTTP server (the JDK's com.sun.net.httpserver)
 * on a free loopback port; tests and the start run it in-process, and start() sets the system property
 * chease.server so that the app's Http clients send every request here (path and query kept). It does the
 * real work with in-memory state; sign-in and billing are plain stand-ins. Accounts are unpaid until a
 * test's own call to setClinic.
 * Accounts (AuthRoutes, https://app.example/auth/... and /account/...): addAccount with an email
 * address signs in with codes mailed there (mails reads them); with email null it needs the
 * first-time authenticator setup, then signs in with TOTP codes (totp computes them). signIn gives a
 * session token without the sign-in steps; whoami answers unpaid until setClinic. The other parts
 * read an account's name as accounts.get(u).displayName and its work details (job, company,
 * address, phone) as AuthRoutes.profile(this, u), holding this object's monitor.
 */
package org.example.chease.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubBackend {

    /** One account, as the clinic's administrator created it. */
    static final class Account {
        final String username;
        String password;
        final String displayName;
        String email;
        String clinic;        // null: no clinic
        String paidUntil;     // ISO date, null: never paid
        // Sign-in (AuthRoutes): the authenticator's base32 secret once set up, the one being set up,
        // the last sign-in and password-reset codes mailed and when; the work details (ProfileApi).
        String secret;
        String pendingSecret;
        String mailCode;
        long mailCodeAt;
        String resetCode;
        long resetCodeAt;
        final Map<String, String> profile = new HashMap<>();
        Account(String username, String password, String displayName, String email) {
            this.username = username;
            this.password = password;
            this.displayName = displayName;
            this.email = email;
        }
    }

    interface Handler {
        void handle(Call c) throws Exception;
    }

    /** A reply that ends the handler early (thrown by the require... helpers). */
    static final class Reply extends RuntimeException {
        final int code;
        final String detail;
        Reply(int code, String detail) {
            super(detail, null, false, false);
            this.code = code;
            this.detail = detail;
        }
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;
        Route(String method, String regex, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
        }
    }

    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();
    /** All state is guarded by this object's monitor. */
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();   // token -> username
    final Map<String, List<String>> outbox = new HashMap<>();   // mail address -> texts sent, oldest first

    private StubBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::dispatch);
        // Each part of the backend registers its routes here.
        AuthRoutes.register(this);
        AppRoutes.register(this);
        ContactRoutes.register(this);
        MessengerRoutes.register(this);
        ClinicRoutes.register(this);
    }

    /** Starts the stand-in on a free loopback port and points the app's clients at it. */
    public static StubBackend start() throws IOException {
        StubBackend b = new StubBackend();
        b.server.start();
        System.setProperty("chease.server", b.url());
        return b;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        System.clearProperty("chease.server");
        server.stop(0);
    }

    /**
     * Adds an account (tests' call; usernames are lower case, as LoginActivity sends them). With an
     * email address it signs in with a code mailed there (see mails); with email null it has to set
     * up an authenticator first (LoginActivity's first-time setup), then signs in with its TOTP
     * code. Either kind, once it has set up an authenticator, signs in with that. Unpaid (no clinic)
     * until setClinic.
     */
    public synchronized void addAccount(String username, String password, String displayName, String email) {
        accounts.put(username, new Account(username, password, displayName, email));
    }

    /**
     * A new session token for an existing account, as a finished sign-in gives (a test that starts
     * signed in passes it to AuthStore.saveSession(context, token, username, displayName)).
     */
    public synchronized String signIn(String username) {
        if (!accounts.containsKey(username)) throw new IllegalArgumentException("no account " + username);
        String token = java.util.UUID.randomUUID().toString();
        sessions.put(token, username);
        return token;
    }

    /**
     * Gives the account a clinic, paid up to and including the given ISO date (a past date: the
     * subscription has expired). The ONLY way an account becomes paid.
     */
    public synchronized void setClinic(String username, String clinic, String paidUntilIsoDate) {
        Account a = accounts.get(username);
        a.clinic = clinic;
        a.paidUntil = paidUntilIsoDate;
    }

    /** The texts mailed to an address (sign-in and password-reset codes, 6 digits each), oldest first. */
    public synchronized List<String> mails(String email) {
        return new ArrayList<>(outbox.getOrDefault(email, List.of()));
    }

    /** The 6-digit authenticator code (TOTP: HmacSHA1, 30 s steps) of a base32 secret at a time. */
    public static String totp(String secret, long epochMillis) {
        return AuthRoutes.totp(secret, epochMillis);
    }

    /** Adds a route: method and a regex over the path; the regex's groups are the call's path parts. */
    void route(String method, String regex, Handler handler) {
        routes.add(new Route(method, regex, handler));
    }

    /** The signed-in user or a 401. */
    synchronized String requireUser(Call c) {
        String auth = c.exchange.getRequestHeaders().getFirst("Authorization");
        String user = auth != null && auth.startsWith("Bearer ") ? sessions.get(auth.substring(7)) : null;
        if (user == null) throw new Reply(401, "not_authenticated");
        return user;
    }

    /** The signed-in user whose clinic subscription is paid up, or a 401 / 402. */
    synchronized String requirePaid(Call c) {
        Account a = accounts.get(requireUser(c));
        if (a.clinic == null) throw new Reply(402, "no_clinic");
        if (a.paidUntil == null || LocalDate.parse(a.paidUntil).isBefore(LocalDate.now())) {
            throw new Reply(402, "subscription_expired");
        }
        return a.username;
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            for (Route r : routes) {
                Matcher m = r.pattern.matcher(path);
                if (!r.method.equals(ex.getRequestMethod()) || !m.matches()) continue;
                String[] parts = new String[m.groupCount()];
                for (int i = 0; i < parts.length; i++) parts[i] = decode(m.group(i + 1));
                Call c = new Call(ex, parts);
                try {
                    r.handler.handle(c);
                } catch (Reply reply) {
                    c.error(reply.code, reply.detail);
                }
                return;
            }
            new Call(ex, new String[0]).error(404, "not_found");
        } catch (Exception e) {
            byte[] b = ("{\"detail\":\"server_error\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, b.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(b);
            }
        } finally {
            ex.close();
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** One request: its path parts, query and form parameters, and the reply. */
    static final class Call {
        final HttpExchange exchange;
        final String[] path;
        final Map<String, String> params = new HashMap<>();
        byte[] body = new byte[0];

        Call(HttpExchange exchange, String[] path) throws IOException {
            this.exchange = exchange;
            this.path = path;
            parse(exchange.getRequestURI().getRawQuery());
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parse(String raw) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) params.put(decode(pair), "");
                else params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }

        /** A parameter from the query or the form, or null. */
        String param(String name) {
            return params.get(name);
        }

        /** A parameter that must be there, else a 400 "missing_NAME". */
        String required(String name) {
            String v = params.get(name);
            if (v == null || v.isEmpty()) throw new Reply(400, "missing_" + name);
            return v;
        }

        /** Sends a JSON text (an org.json object's or array's toString()). */
        void json(int code, Object json) throws IOException {
            send(code, "application/json", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
        }

        void error(int code, String detail) throws IOException {
            json(code, "{\"detail\":" + org.json.JSONObject.quote(detail) + "}");
        }

        void send(int code, String type, byte[] bytes) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream o = exchange.getResponseBody()) {
                    o.write(bytes);
                }
            }
        }
    }
}
