package org.example.chease;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The sign-in calls (password, then a code by mail or from an authenticator app; first-time
 * authenticator setup; forgotten password) and whoami. Every answer arrives on the main thread.
 */
final class AuthApi {

    /** code is the HTTP status, -1 when the server can't be reached, 0 for any other failure. */
    interface Callback<T> {
        void onSuccess(T result);

        void onError(int code, String detail);
    }

    /** A session. */
    static final class LoginResult {
        final String token;
        final String username;
        final String displayName;

        LoginResult(String token, String username, String displayName) {
            this.token = token;
            this.username = username;
            this.displayName = displayName;
        }
    }

    /** After the password: where the code comes from. */
    static final class StartInfo {
        final boolean email;          // mailed to emailHint's address
        final String emailHint;
        final boolean setupRequired;  // the authenticator is not set up yet

        StartInfo(boolean email, String emailHint, boolean setupRequired) {
            this.email = email;
            this.emailHint = emailHint;
            this.setupRequired = setupRequired;
        }
    }

    /** The authenticator's new secret (base32) and the same as an otpauth:// link. */
    static final class SetupInfo {
        final String secret;
        final String otpauthUri;

        SetupInfo(String secret, String otpauthUri) {
            this.secret = secret;
            this.otpauthUri = otpauthUri;
        }
    }

    /** The account's clinic (null: none) and subscription. */
    static final class Status {
        final String clinic;
        final boolean subscriptionActive;
        final String paidUntil;

        Status(String clinic, boolean subscriptionActive, String paidUntil) {
            this.clinic = clinic;
            this.subscriptionActive = subscriptionActive;
            this.paidUntil = paidUntil;
        }
    }

    private interface Parser<T> {
        T parse(JSONObject o) throws Exception;
    }

    private static final String BASE = "https://app.example";
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private AuthApi() {
    }

    /** The "detail" of an error body, else the body itself. */
    static String detailOf(String body) {
        try {
            return new JSONObject(body).optString("detail", body);
        } catch (Exception e) {
            return body;
        }
    }

    static void whoami(Callback<Status> cb) {
        run(Http.AUTHED, new Request.Builder().url(BASE + "/account/whoami").get().build(), cb,
                o -> new Status(str(o, "clinic"), o.optBoolean("subscription_active"), str(o, "paid_until")));
    }

    /** Checks the password and has the code sent (by mail) or asked (authenticator). */
    static void loginStart(String username, String password, Callback<StartInfo> cb) {
        post("/auth/login/start", cb, o -> new StartInfo(o.optBoolean("email"), o.optString("email_hint"),
                o.optBoolean("setup_required")), "username", username, "password", password);
    }

    static void login(String username, String password, String code, Callback<LoginResult> cb) {
        post("/auth/login", cb, AuthApi::session, "username", username, "password", password, "code", code);
    }

    static void setupStart(String username, String password, Callback<SetupInfo> cb) {
        post("/auth/setup/start", cb, o -> new SetupInfo(o.getString("secret"), o.getString("otpauth_uri")),
                "username", username, "password", password);
    }

    static void setupConfirm(String username, String password, String code, Callback<LoginResult> cb) {
        post("/auth/setup/confirm", cb, AuthApi::session,
                "username", username, "password", password, "code", code);
    }

    /** Has a reset code mailed. */
    static void forgotPassword(String username, Callback<Boolean> cb) {
        post("/auth/password/forgot", cb, o -> true, "username", username);
    }

    /** Sets the new password; the result is a session, or null when the user still has to sign in. */
    static void resetPassword(String username, String code, String password, Callback<LoginResult> cb) {
        post("/auth/password/reset", cb, o -> o.has("token") ? session(o) : null,
                "username", username, "code", code, "password", password);
    }

    private static LoginResult session(JSONObject o) throws Exception {
        return new LoginResult(o.getString("token"), o.getString("username"), o.optString("display_name"));
    }

    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    private static <T> void post(String path, Callback<T> cb, Parser<T> parser, String... form) {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) body.add(form[i], form[i + 1]);
        run(Http.PLAIN, new Request.Builder().url(BASE + path).post(body.build()).build(), cb, parser);
    }

    private static <T> void run(OkHttpClient client, Request req, Callback<T> cb, Parser<T> parser) {
        executor.execute(() -> {
            try (Response resp = client.newCall(req).execute()) {
                String body = resp.body() != null ? resp.body().string() : "";
                if (!resp.isSuccessful()) {
                    String detail = detailOf(body);
                    int code = resp.code();
                    main.post(() -> cb.onError(code, detail));
                    return;
                }
                T result = parser.parse(new JSONObject(body));
                main.post(() -> cb.onSuccess(result));
            } catch (IOException e) {
                main.post(() -> cb.onError(-1, String.valueOf(e.getMessage())));
            } catch (Exception e) {
                main.post(() -> cb.onError(0, String.valueOf(e.getMessage())));
            }
        });
    }
}
