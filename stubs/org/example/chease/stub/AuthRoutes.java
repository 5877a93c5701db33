/*
 * STAND-IN (part of StubBackend): sign-in, as AuthApi calls it, and the account's profile, as
 * ProfileApi calls it (https://app.example/auth/... and /account/...). A plain stand-in: passwords
 * are checked, codes by mail go to the outbox (StubBackend.mails), authenticator codes are checked
 * as TOTP (RFC 6238: HmacSHA1, 30 s steps, 6 digits, the adjacent steps accepted); no lockouts.
 * How an account signs in: with its authenticator once one is set up; else with a code mailed to
 * its address; an account with neither must set up an authenticator first (login answers 403).
 * Error details: 401 "wrong_password" / "wrong_code", 403 "setup_required", 409 "already_set_up",
 * 400 "setup_not_started" / "password_too_short", 429 "code just sent" (a sign-in code was mailed
 * less than a minute ago; it stays valid).
 */
package org.example.chease.stub;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class AuthRoutes {

    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final String[] PROFILE = {"job", "company", "address", "phone"};
    private static final long CODE_VALID_MS = 10 * 60_000;
    private static final long RESEND_MS = 60_000;
    private static final SecureRandom random = new SecureRandom();

    private final StubBackend b;

    private AuthRoutes(StubBackend b) {
        this.b = b;
    }

    static void register(StubBackend b) {
        AuthRoutes r = new AuthRoutes(b);
        b.route("POST", "/auth/login/start", r::loginStart);
        b.route("POST", "/auth/login", r::login);
        b.route("POST", "/auth/setup/start", r::setupStart);
        b.route("POST", "/auth/setup/confirm", r::setupConfirm);
        b.route("POST", "/auth/password/forgot", r::forgot);
        b.route("POST", "/auth/password/reset", r::reset);
        b.route("GET", "/account/whoami", r::whoami);
        b.route("GET", "/account/profile", r::profile);
        b.route("POST", "/account/profile", r::profile);
    }

    /** An account's work details (job, company, address, phone; absent: not saved). Call holding b. */
    static Map<String, String> profile(StubBackend b, String username) {
        return b.accounts.get(username).profile;
    }

    /** The 6-digit TOTP code of a base32 secret at the given time. */
    static String totp(String secret, long epochMillis) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(base32(secret), "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(epochMillis / 30_000).array());
            int o = h[h.length - 1] & 0xf;
            int bin = ByteBuffer.wrap(h, o, 4).getInt() & 0x7fffffff;
            return String.format("%06d", bin % 1_000_000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] base32(String s) {
        s = s.replace(" ", "").replace("=", "").toUpperCase();
        ByteBuffer out = ByteBuffer.allocate(s.length() * 5 / 8);
        int bits = 0, value = 0;
        for (char ch : s.toCharArray()) {
            int v = BASE32.indexOf(ch);
            if (v < 0) throw new IllegalArgumentException("not base32: " + ch);
            value = value << 5 | v;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out.put((byte) (value >> bits));
            }
        }
        return out.array();
    }

    /** A new authenticator secret: 32 random base32 letters (160 bits). */
    private static String newSecret() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 32; i++) s.append(BASE32.charAt(random.nextInt(32)));
        return s.toString();
    }

    private static boolean totpMatches(String secret, String code) {
        long now = System.currentTimeMillis();
        for (int step = -1; step <= 1; step++) {
            if (totp(secret, now + step * 30_000L).equals(code)) return true;
        }
        return false;
    }

    /** Mails a fresh 6-digit code to the account and returns it. */
    private String mail(StubBackend.Account a, String what) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        b.outbox.computeIfAbsent(a.email, k -> new ArrayList<>())
                .add("Your chease " + what + " code is " + code + ". It is valid for 10 minutes.");
        return code;
    }

    /** The account whose username and password the form names, or a 401. */
    private StubBackend.Account checked(StubBackend.Call c) {
        StubBackend.Account a = b.accounts.get(c.required("username"));
        if (a == null || !a.password.equals(c.required("password"))) {
            throw new StubBackend.Reply(401, "wrong_password");
        }
        return a;
    }

    private JSONObject session(StubBackend.Account a) throws Exception {
        return new JSONObject().put("token", b.signIn(a.username)).put("username", a.username)
                .put("display_name", a.displayName);
    }

    private void loginStart(StubBackend.Call c) throws Exception {
        JSONObject o = new JSONObject().put("email", false).put("setup_required", false);
        synchronized (b) {
            StubBackend.Account a = checked(c);
            long now = System.currentTimeMillis();
            if (a.secret == null && a.email != null) {
                if (a.mailCode != null && now - a.mailCodeAt < RESEND_MS) {
                    throw new StubBackend.Reply(429, "code just sent");
                }
                a.mailCode = mail(a, "sign-in");
                a.mailCodeAt = now;
                o.put("email", true).put("email_hint",
                        a.email.charAt(0) + "***" + a.email.substring(a.email.indexOf('@')));
            } else if (a.secret == null) {
                o.put("setup_required", true);
            }
        }
        c.json(200, o);
    }

    private void login(StubBackend.Call c) throws Exception {
        JSONObject o;
        synchronized (b) {
            StubBackend.Account a = checked(c);
            String code = c.required("code");
            if (a.secret != null) {
                if (!totpMatches(a.secret, code)) throw new StubBackend.Reply(401, "wrong_code");
            } else if (a.email != null) {
                if (!code.equals(a.mailCode) || System.currentTimeMillis() - a.mailCodeAt > CODE_VALID_MS) {
                    throw new StubBackend.Reply(401, "wrong_code");
                }
                a.mailCode = null;
            } else {
                throw new StubBackend.Reply(403, "setup_required");
            }
            o = session(a);
        }
        c.json(200, o);
    }

    private void setupStart(StubBackend.Call c) throws Exception {
        JSONObject o;
        synchronized (b) {
            StubBackend.Account a = checked(c);
            if (a.secret != null) throw new StubBackend.Reply(409, "already_set_up");
            a.pendingSecret = newSecret();
            o = new JSONObject().put("secret", a.pendingSecret).put("otpauth_uri",
                    "otpauth://totp/chease:" + a.username + "?secret=" + a.pendingSecret + "&issuer=chease");
        }
        c.json(200, o);
    }

    private void setupConfirm(StubBackend.Call c) throws Exception {
        JSONObject o;
        synchronized (b) {
            StubBackend.Account a = checked(c);
            if (a.secret != null) throw new StubBackend.Reply(409, "already_set_up");
            if (a.pendingSecret == null) throw new StubBackend.Reply(400, "setup_not_started");
            if (!totpMatches(a.pendingSecret, c.required("code"))) throw new StubBackend.Reply(401, "wrong_code");
            a.secret = a.pendingSecret;
            a.pendingSecret = null;
            o = session(a);
        }
        c.json(200, o);
    }

    /** Mails a reset code; an unknown username or an account without an address gets the same answer. */
    private void forgot(StubBackend.Call c) throws Exception {
        synchronized (b) {
            StubBackend.Account a = b.accounts.get(c.required("username"));
            if (a != null && a.email != null) {
                a.resetCode = mail(a, "password reset");
                a.resetCodeAt = System.currentTimeMillis();
            }
        }
        c.json(200, new JSONObject().put("ok", true));
    }

    /**
     * Sets the new password. An account that signs in by mail gets a session at once (the mailed
     * code is the same proof); one with an authenticator still signs in with its code.
     */
    private void reset(StubBackend.Call c) throws Exception {
        JSONObject o = new JSONObject().put("ok", true);
        synchronized (b) {
            StubBackend.Account a = b.accounts.get(c.required("username"));
            String code = c.required("code");
            if (a == null || !code.equals(a.resetCode) || System.currentTimeMillis() - a.resetCodeAt > CODE_VALID_MS) {
                throw new StubBackend.Reply(401, "wrong_code");
            }
            String password = c.required("password");
            if (password.length() < 8) throw new StubBackend.Reply(400, "password_too_short");
            a.password = password;
            a.resetCode = null;
            if (a.secret == null) o = session(a);
        }
        c.json(200, o);
    }

    private void whoami(StubBackend.Call c) throws Exception {
        JSONObject o;
        synchronized (b) {
            StubBackend.Account a = b.accounts.get(b.requireUser(c));
            boolean active = true;
            try {
                b.requirePaid(c);
            } catch (StubBackend.Reply unpaid) {
                active = false;
            }
            o = new JSONObject().put("username", a.username).put("display_name", a.displayName)
                    .put("clinic", a.clinic == null ? JSONObject.NULL : a.clinic)
                    .put("subscription_active", active)
                    .put("paid_until", a.paidUntil == null ? JSONObject.NULL : a.paidUntil);
        }
        c.json(200, o);
    }

    /** GET answers the account's work details; POST saves the fields it names first. */
    private void profile(StubBackend.Call c) throws Exception {
        JSONObject o = new JSONObject();
        boolean post = "POST".equals(c.exchange.getRequestMethod());
        synchronized (b) {
            Map<String, String> p = profile(b, b.requireUser(c));
            for (String k : PROFILE) {
                if (post && c.param(k) != null) p.put(k, c.param(k));
                o.put(k, p.getOrDefault(k, ""));
            }
        }
        c.json(200, o);
    }
}
