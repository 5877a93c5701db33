/*
 * Loads and saves the account's work profile over HTTP off the main thread. Both public calls send
 * a request to the same profile URL and hand it to run, which executes it through Http.AUTHED on a
 * shared cached thread pool. A successful JSON reply becomes a Profile, and a non-success status
 * becomes an error carrying the HTTP code and AuthApi.detailOf's text. Every outcome is posted to
 * a main-looper Handler, so callbacks may update views directly.
 */
package org.example.chease;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Reads and saves the account's work details (job, company, address, phone)
 * on the server using the authenticated HTTP client.
 */
final class ProfileApi {
    static final class Profile {
        final String job;
        final String company;
        final String address;
        final String phone;

        Profile(String job, String company, String address, String phone) {
            this.job = job;
            this.company = company;
            this.address = address;
            this.phone = phone;
        }
    }

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private ProfileApi() {
    }

    /** Fetch the saved details. */
    static void load(AuthApi.Callback<Profile> cb) {
        run(new Request.Builder().url("https://app.example/account/profile").get().build(), cb);
    }

    /** Save the given details and return what the server now holds. */
    static void save(Profile p, AuthApi.Callback<Profile> cb) {
        FormBody body = new FormBody.Builder()
                .add("job", p.job)
                .add("company", p.company)
                .add("address", p.address)
                .add("phone", p.phone)
                .build();
        run(new Request.Builder().url("https://app.example/account/profile").post(body).build(), cb);
    }

    private static void run(final Request request, final AuthApi.Callback<Profile> cb) {
        executor.execute(() -> {
            try (Response r = Http.AUTHED.newCall(request).execute()) {
                // A missing body becomes an empty string, so a successful empty reply fails in the
                // JSONObject constructor and reaches the generic catch with code 0.
                String text = r.body() != null ? r.body().string() : "";
                if (!r.isSuccessful()) {
                    String detail = AuthApi.detailOf(text);
                    int code = r.code();
                    main.post(() -> cb.onError(code, detail));
                    return;
                }
                JSONObject o = new JSONObject(text);
                // optString turns any missing key into an empty string rather than failing the
                // whole parse.
                final Profile result = new Profile(
                        o.optString("job"),
                        o.optString("company"),
                        o.optString("address"),
                        o.optString("phone"));
                main.post(() -> cb.onSuccess(result));
            } catch (IOException e) {
                // A code of -1 marks a transport failure, and String.valueOf yields "null" when
                // the exception has no message.
                main.post(() -> cb.onError(-1, String.valueOf(e.getMessage())));
            } catch (Exception e) {
                // A code of 0 marks any other failure, such as a body that is not valid JSON.
                main.post(() -> cb.onError(0, String.valueOf(e.getMessage())));
            }
        });
    }
}
