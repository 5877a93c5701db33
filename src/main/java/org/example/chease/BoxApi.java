/*
 * Wraps the patient box endpoints of the clinic server: summaries, listing, adding text or file
 * entries, erasing and downloading. Each call builds a request and passes it to run. run executes
 * it with the authenticated client on a cached thread pool, then posts either the parsed result or
 * an error code and detail to the main thread. addFile first reads the whole content into memory
 * on that pool and only then calls run, so the upload goes out as a second pool task. Downloads
 * reuse ApiClient.save.
 */
package org.example.chease;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A patient's work boxes on the server: remarks (text entries) and five boxes of files. Results
 * arrive on the main thread; error codes as in PatientApi: the HTTP status, -1 for a network
 * failure, 0 when the reply cannot be read.
 */
final class BoxApi {

    /**
     * summary reads only the keys named here, so a box the server reports under any other name is
     * left out of its map.
     */
    static final String[] BOXES = {"remarks", "order", "photo", "digital", "dynamic", "invoice"};

    /** One entry: a text (body) or a file (filename). createdBy is the author's display name. */
    static final class Item {
        final String id, body, filename, createdAt, createdBy;

        Item(JSONObject o) {
            id = o.optString("id");
            body = o.isNull("body") ? null : o.optString("body");
            filename = o.isNull("filename") ? null : o.optString("filename");
            createdAt = o.isNull("created_at") ? null : o.optString("created_at");
            // Prefers created_by_name and falls back to created_by when that is null or absent;
            // when both are missing, optString yields an empty string.
            createdBy = o.optString(o.isNull("created_by_name") ? "created_by" : "created_by_name");
        }

        /**
         * An entry whose filename is present but empty still counts as a file; only a null or
         * missing filename makes it a text.
         */
        boolean isFile() {
            return filename != null;
        }
    }

    /** A box's entry count and the time of its newest entry (null when empty). */
    static final class Summary {
        final int count;
        final String latestAt;

        Summary(JSONObject o) {
            count = o.optInt("count");
            latestAt = o.isNull("latest_at") ? null : o.optString("latest_at");
        }
    }

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private BoxApi() {
    }

    private interface Parser<T> {
        T parse(Response response) throws Exception;
    }

    /**
     * Error codes: a non-2xx reply gives its status and detail. An IOException from the call or
     * from reading a body gives -1. Any other exception, such as a parser meeting malformed JSON,
     * gives 0.
     */
    private static <T> void run(Request req, AuthApi.Callback<T> cb, Parser<T> parser) {
        executor.execute(() -> {
            try (Response resp = Http.AUTHED.newCall(req).execute()) {
                if (!resp.isSuccessful()) {
                    String body = resp.body() != null ? resp.body().string() : "";
                    String detail = AuthApi.detailOf(body);
                    int code = resp.code();
                    main.post(() -> cb.onError(code, detail));
                    return;
                }
                // The parser runs before try-with-resources closes the response, which lets
                // download stream the body straight to disk.
                T result = parser.parse(resp);
                main.post(() -> cb.onSuccess(result));
            } catch (IOException e) {
                main.post(() -> cb.onError(-1, String.valueOf(e.getMessage())));
            } catch (Exception e) {
                main.post(() -> cb.onError(0, String.valueOf(e.getMessage())));
            }
        });
    }

    /**
     * Each id is encoded as a single path segment; for example, patient "a b" with box "photo"
     * gives .../patients/a%20b/boxes/photo. A null box gives the collection path that summary
     * uses.
     */
    private static String url(String patientId, String box) {
        return "https://api.clinic.example/patients/" + Uri.encode(patientId) + "/boxes"
                + (box == null ? "" : "/" + Uri.encode(box));
    }

    /** Every box's summary, by box name. */
    static void summary(String patientId, AuthApi.Callback<Map<String, Summary>> cb) {
        run(new Request.Builder().url(url(patientId, null)).get().build(), cb, r -> {
            JSONObject o = new JSONObject(r.body().string());
            Map<String, Summary> out = new HashMap<>();
            for (String box : BOXES) {
                JSONObject s = o.optJSONObject(box);
                // A box missing from the reply has no map entry at all, rather than a zero-count
                // Summary.
                if (s != null) out.put(box, new Summary(s));
            }
            return out;
        });
    }

    /** The box's entries, newest first. */
    static void list(String patientId, String box, AuthApi.Callback<List<Item>> cb) {
        run(new Request.Builder().url(url(patientId, box)).get().build(), cb, r -> {
            JSONArray arr = new JSONArray(r.body().string());
            List<Item> out = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) out.add(new Item(arr.getJSONObject(i)));
            return out;
        });
    }

    static void addText(String patientId, String box, String text, AuthApi.Callback<Void> cb) {
        run(new Request.Builder().url(url(patientId, box) + "/text")
                .post(new FormBody.Builder().add("body", text).build()).build(), cb, r -> null);
    }

    /** Uploads the content behind uri as a file entry named filename. */
    static void addFile(String patientId, String box, ContentResolver resolver, Uri uri,
                        String filename, AuthApi.Callback<Void> cb) {
        executor.execute(() -> {
            byte[] bytes;
            try (InputStream in = resolver.openInputStream(uri)) {
                // A null stream is turned into an IOException so that it is reported through
                // onError with code -1, the same as a failed read.
                if (in == null) throw new IOException("cannot read " + uri);
                bytes = ApiClient.readAll(in);
            } catch (IOException e) {
                main.post(() -> cb.onError(-1, String.valueOf(e.getMessage())));
                return;
            }
            run(new Request.Builder().url(url(patientId, box) + "/file?filename=" + Uri.encode(filename))
                    .post(RequestBody.create(bytes, MediaType.get("application/octet-stream")))
                    .build(), cb, r -> null);
        });
    }

    static void erase(String patientId, String box, String itemId, AuthApi.Callback<Void> cb) {
        run(new Request.Builder().url(url(patientId, box) + "/" + Uri.encode(itemId) + "/erase")
                .post(new FormBody.Builder().build()).build(), cb, r -> null);
    }

    /** Downloads a file entry into dest (replacing it) and gives dest back. */
    static void download(String patientId, String box, String itemId, File dest,
                         AuthApi.Callback<File> cb) {
        run(new Request.Builder().url(url(patientId, box) + "/" + Uri.encode(itemId)).get().build(),
                cb, r -> {
                    // save writes to dest plus ".part" and then renames that file over dest, so a
                    // failed transfer never leaves a half-written dest.
                    ApiClient.save(r, dest);
                    return dest;
                });
    }
}
