package org.example.chease;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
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
 * The messenger: conversations between two users (optionally about one patient), texts, files,
 * read marks and erasing. User ids are usernames. Results arrive on the main thread.
 */
final class ApiClient {

    private static final String BASE = "https://api.messenger.example/messages";

    interface Callback<T> {
        void onSuccess(T result);

        /** A readable reason: the server's detail, or the network error. */
        void onError(String message);
    }

    /**
     * One entry of a conversation. type is "text" or "file"; content is the text, or the file's
     * name (id is then the blob id). readAt is null until the receiver read it. erasedBy is the
     * username of whoever erased it, else null: an erased text keeps an empty content, an erased
     * file keeps its name but no longer downloads.
     */
    static final class ConversationItem {
        final String id, type, content, senderId, timestamp, readAt, erasedBy;

        ConversationItem(JSONObject o) {
            id = o.optString("id");
            type = o.optString("type");
            content = o.optString("content");
            senderId = o.optString("sender_id");
            timestamp = o.optString("timestamp");
            readAt = o.isNull("read_at") ? null : o.optString("read_at");
            erasedBy = o.isNull("erased_by") ? null : o.optString("erased_by");
        }
    }

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private ApiClient() {
    }

    private interface Parser<T> {
        T parse(Response response) throws Exception;
    }

    private static <T> void run(Request req, Callback<T> cb, Parser<T> parser) {
        executor.execute(() -> {
            try (Response resp = Http.AUTHED.newCall(req).execute()) {
                if (!resp.isSuccessful()) {
                    String body = resp.body() != null ? resp.body().string() : "";
                    String detail = AuthApi.detailOf(body);
                    String message = detail == null || detail.isEmpty()
                            ? "HTTP " + resp.code() : detail;
                    main.post(() -> cb.onError(message));
                    return;
                }
                T result = parser.parse(resp);
                main.post(() -> cb.onSuccess(result));
            } catch (Exception e) {
                main.post(() -> cb.onError(String.valueOf(e.getMessage())));
            }
        });
    }

    private static String query(String patientId) {
        return patientId == null ? "" : "?patient_id=" + Uri.encode(patientId);
    }

    private static String idOf(Response r) throws Exception {
        return new JSONObject(r.body().string()).getString("id");
    }

    static void getConversation(String me, String other, Callback<List<ConversationItem>> cb) {
        getConversation(me, other, null, cb);
    }

    /** The conversation of me and other about one patient (null: all of it, every patient's chat and
     *  the plain one), oldest first. */
    static void getConversation(String me, String other, String patientId,
                                Callback<List<ConversationItem>> cb) {
        run(new Request.Builder().url(BASE + "/conversation/" + Uri.encode(me) + "/"
                + Uri.encode(other) + query(patientId)).get().build(), cb, r -> {
            JSONArray arr = new JSONArray(r.body().string());
            List<ConversationItem> items = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) items.add(new ConversationItem(arr.getJSONObject(i)));
            return items;
        });
    }

    static void sendText(String me, String other, String body, Callback<String> cb) {
        sendText(me, other, null, body, cb);
    }

    /** Gives the new text's id. */
    static void sendText(String me, String other, String patientId, String body, Callback<String> cb) {
        FormBody.Builder form = new FormBody.Builder().add("from", me).add("to", other).add("body", body);
        if (patientId != null) form.add("patient_id", patientId);
        run(new Request.Builder().url(BASE + "/text").post(form.build()).build(), cb, ApiClient::idOf);
    }

    static void upload(String me, String other, ContentResolver resolver, Uri uri, String filename,
                       Callback<String> cb) {
        upload(me, other, null, resolver, uri, filename, cb);
    }

    /** Sends the content behind uri as a file message; gives the blob id. */
    static void upload(String me, String other, String patientId, ContentResolver resolver, Uri uri,
                       String filename, Callback<String> cb) {
        executor.execute(() -> {
            byte[] bytes;
            try (InputStream in = resolver.openInputStream(uri)) {
                if (in == null) throw new IOException("cannot read " + uri);
                bytes = readAll(in);
            } catch (Exception e) {
                main.post(() -> cb.onError(String.valueOf(e.getMessage())));
                return;
            }
            String url = BASE + "/file?from=" + Uri.encode(me) + "&to=" + Uri.encode(other)
                    + "&filename=" + Uri.encode(filename)
                    + (patientId == null ? "" : "&patient_id=" + Uri.encode(patientId));
            run(new Request.Builder().url(url)
                    .post(RequestBody.create(bytes, MediaType.get("application/octet-stream")))
                    .build(), cb, ApiClient::idOf);
        });
    }

    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Writes the file's bytes to dest (replacing it); a failed download leaves no partial file. */
    static void download(String blobId, File dest, Callback<Void> cb) {
        run(new Request.Builder().url(BASE + "/file/" + Uri.encode(blobId)).get().build(), cb, r -> {
            save(r, dest);
            return null;
        });
    }

    static void save(Response r, File dest) throws IOException {
        File part = new File(dest.getPath() + ".part");
        try (InputStream in = r.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (IOException e) {
            part.delete();
            throw e;
        }
        if (!part.renameTo(dest)) {
            dest.delete();
            if (!part.renameTo(dest)) throw new IOException("cannot write " + dest);
        }
    }

    static void markRead(String me, String other, Callback<Void> cb) {
        markRead(me, other, null, cb);
    }

    /** Marks everything other sent me in this conversation (null patient: all of it) as read. */
    static void markRead(String me, String other, String patientId, Callback<Void> cb) {
        FormBody.Builder form = new FormBody.Builder().add("owner", me).add("other", other);
        if (patientId != null) form.add("patient_id", patientId);
        run(new Request.Builder().url(BASE + "/read").post(form.build()).build(), cb, r -> null);
    }

    static void eraseText(String id, Callback<Void> cb) {
        run(new Request.Builder().url(BASE + "/text/" + Uri.encode(id) + "/erase")
                .post(new FormBody.Builder().build()).build(), cb, r -> null);
    }

    static void eraseBlob(String id, Callback<Void> cb) {
        run(new Request.Builder().url(BASE + "/file/" + Uri.encode(id) + "/erase")
                .post(new FormBody.Builder().build()).build(), cb, r -> null);
    }

    /**
     * An ISO-8601 UTC time ("2026-12-16T20:12:45Z", with or without an offset) as local
     * "yyyy-MM-dd HH:mm"; text that does not parse is returned as it is.
     */
    static String utcToLocalDisplay(String utc) {
        if (utc == null) return "";
        try {
            OffsetDateTime t;
            try {
                t = OffsetDateTime.parse(utc);
            } catch (Exception noOffset) {
                t = LocalDateTime.parse(utc).atOffset(ZoneOffset.UTC);
            }
            return t.atZoneSameInstant(ZoneId.systemDefault()).format(DISPLAY);
        } catch (Exception e) {
            return utc;
        }
    }
}
