/*
 * Wraps the server's patient endpoints as static asynchronous calls. Each call builds an OkHttp
 * request, runs it on a shared cached thread pool through the authenticated client, and posts
 * exactly one result or error back to the main thread through AuthApi.Callback. list, create and
 * update turn JSON replies into Patient objects through one shared field mapping, while share,
 * unshare, erase and archive ignore the reply body and only report success. Calls may run at the
 * same time, so their callbacks can arrive in any order.
 */
package org.example.chease;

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
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** Patient list, loaded from and changed on the server. */
final class PatientApi {
    /**
     * Value holder for one patient as the server returns it. When built by parse, phone, age and
     * sharedFrom hold "" rather than null, and owned is true unless the server says otherwise.
     */
    static final class Patient {
        final String id, name, phone, age, createdByName;
        final boolean owned;
        final String sharedFrom;
        final List<String> sharedWith;

        Patient(String id, String name, String phone, String age, String createdByName,
                boolean owned, String sharedFrom, List<String> sharedWith) {
            this.owned = owned; this.sharedFrom = sharedFrom; this.sharedWith = sharedWith;
            this.id = id; this.name = name; this.phone = phone;
            this.age = age;
            this.createdByName = createdByName;
        }

        /**
         * Joins phone and age with a middle-dot separator and skips whichever is empty: "555" and
         * "40" give "555  ·  40", only age "40" gives "40", and both empty give "". It relies on
         * neither value being null, which parse ensures.
         */
        String subtitle() {
            StringBuilder s = new StringBuilder();
            if (!phone.isEmpty()) s.append(phone);
            if (!age.isEmpty()) {
                if (s.length() > 0) s.append("  ·  ");
                s.append(age);
            }
            return s.toString();
        }
    }

    /**
     * Grows as needed, so several requests can run at once; idle threads are reused.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Posts every callback to the UI thread, so callers can touch views directly.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    private PatientApi() {}

    /**
     * Turns a successful response body into the callback's result; anything it throws is reported
     * by run as error code 0.
     */
    private interface Parser<T> { T parse(String body) throws Exception; }

    /**
     * Maps outcomes to callbacks: a non-2xx status gives onError with that status and the server's
     * detail text, an IOException gives code -1, and any other exception (including a JSON parse
     * failure) gives code 0. The body is read before the status check so the error detail is
     * available, and try-with-resources closes the response.
     */
    private static <T> void run(Request req, AuthApi.Callback<T> cb, Parser<T> parser) {
        executor.execute(() -> {
            try (Response resp = Http.AUTHED.newCall(req).execute()) {
                // A missing body counts as "", so both the detail lookup and the parser get a
                // non-null string.
                String bodyStr = resp.body() != null ? resp.body().string() : "";
                if (!resp.isSuccessful()) {
                    String detail = AuthApi.detailOf(bodyStr);
                    int code = resp.code();
                    main.post(() -> cb.onError(code, detail));
                    return;
                }
                T result = parser.parse(bodyStr);
                main.post(() -> cb.onSuccess(result));
            } catch (IOException e) {
                main.post(() -> cb.onError(-1, String.valueOf(e.getMessage())));
            } catch (Exception e) {
                main.post(() -> cb.onError(0, String.valueOf(e.getMessage())));
            }
        });
    }

    static void list(AuthApi.Callback<List<Patient>> cb) {
        // Expects a top-level JSON array. getJSONObject throws if any element is not an object,
        // which turns the whole list call into a code-0 error rather than a partial list.
        run(new Request.Builder().url("https://api.clinic.example/patients").get().build(), cb, body -> {
            JSONArray arr = new JSONArray(body);
            List<Patient> out = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                out.add(parse(o));
            }
            return out;
        });
    }

    /**
     * Shared by create and update; all three fields are always sent, even when empty.
     */
    private static FormBody form(String name, String phone, String age) {
        return new FormBody.Builder()
                .add("name", name).add("phone", phone).add("age", age).build();
    }

    /**
     * A missing or non-array shared_with gives an empty list. isNull is true for both absent and
     * JSON-null keys, so {"created_by":"ann"} yields creator "ann" through the fallback key. owned
     * defaults to true when absent.
     */
    private static Patient parse(JSONObject o) {
        List<String> with = new ArrayList<>();
        JSONArray w = o.optJSONArray("shared_with");
        if (w != null) for (int i = 0; i < w.length(); i++) with.add(w.optString(i));
        return new Patient(o.optString("id"), o.optString("name"),
                o.isNull("phone") ? "" : o.optString("phone"),
                o.isNull("age") ? "" : o.optString("age"),
                o.optString(o.isNull("created_by_name") ? "created_by" : "created_by_name"),
                o.optBoolean("owned", true),
                o.isNull("shared_from") ? "" : o.optString("shared_from"), with);
    }

    /**
     * The reply is expected to be the created patient as a single JSON object.
     */
    static void create(String name, String phone, String age,
                       AuthApi.Callback<Patient> cb) {
        run(new Request.Builder().url("https://api.clinic.example/patients").post(form(name, phone, age)).build(),
                cb, body -> parse(new JSONObject(body)));
    }

    static void update(String id, String name, String phone, String age,
                       AuthApi.Callback<Patient> cb) {
        // The id is URL-encoded as one path segment, so characters such as '/' cannot change the
        // route.
        run(new Request.Builder().url("https://api.clinic.example/patients/" + Uri.encode(id) + "/update")
                        .post(form(name, phone, age)).build(),
                cb, body -> parse(new JSONObject(body)));
    }

    /**
     * The reply body is ignored and success carries null.
     */
    static void share(String id, String toUser, AuthApi.Callback<Void> cb) {
        run(new Request.Builder().url("https://api.clinic.example/patients/" + Uri.encode(id) + "/share")
                        .post(new FormBody.Builder().add("to_user", toUser).build()).build(),
                cb, body -> null);
    }

    /**
     * When username is null, to_user is left out and an empty form is posted.
     */
    static void unshare(String id, String username, AuthApi.Callback<Void> cb) {
        FormBody.Builder b = new FormBody.Builder();
        if (username != null) b.add("to_user", username);
        run(new Request.Builder().url("https://api.clinic.example/patients/" + Uri.encode(id) + "/unshare")
                        .post(b.build()).build(),
                cb, body -> null);
    }

    /**
     * An empty form body is used because OkHttp requires a body for POST.
     */
    static void erase(String id, AuthApi.Callback<Void> cb) {
        run(new Request.Builder().url("https://api.clinic.example/patients/" + Uri.encode(id) + "/erase")
                        .post(new FormBody.Builder().build()).build(),
                cb, body -> null);
    }

    /**
     * Same empty-POST pattern as erase, sent to the archive route.
     */
    static void archive(String id, AuthApi.Callback<Void> cb) {
        run(new Request.Builder().url("https://api.clinic.example/patients/" + Uri.encode(id) + "/archive")
                        .post(new FormBody.Builder().build()).build(),
                cb, body -> null);
    }
}
