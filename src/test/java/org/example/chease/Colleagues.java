package org.example.chease;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.example.chease.stub.StubBackend;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * For the screen tests: the stand-in with two paid colleagues of one clinic, alice (signed in on
 * this device) and bob (in her contacts), and a few small tools.
 */
final class Colleagues extends ExternalResource {

    StubBackend backend;
    Context app;
    private String bobToken;

    @Override
    protected void before() throws IOException {
        app = RuntimeEnvironment.getApplication();
        backend = StubBackend.start();
        backend.addAccount("alice", "alice-pass", "Alice Levi", "alice@clinic.test");
        backend.addAccount("bob", "bob-pass", "Bob Cohen", "bob@clinic.test");
        String until = LocalDate.now().plusDays(30).toString();
        backend.setClinic("alice", "North Clinic", until);
        backend.setClinic("bob", "North Clinic", until);
        AuthStore.saveSession(app, backend.signIn("alice"), "alice", "Alice Levi");
        bobToken = backend.signIn("bob");
        MockData.getAddedContacts().clear();
        MockData.addContactSilently(new Contact("bob", "Bob Cohen", "BC"));
    }

    @Override
    protected void after() {
        backend.stop();
    }

    /** A call as bob, straight to the stand-in (the app holds alice's session); the reply's text. */
    String asBob(String path, String... form) {
        return Shell.send(backend, bobToken, path, form);
    }

    /** A new patient of alice's, through the app's PatientApi. */
    String patient(String name) {
        AtomicReference<String> id = new AtomicReference<>();
        PatientApi.create(name, "", "", callback(p -> id.set(p.id)));
        Wait.until(() -> id.get() != null);
        return id.get();
    }

    /** A file in the app's cache and its file: uri. */
    Uri file(String name, byte[] bytes) throws IOException {
        File f = new File(app.getCacheDir(), name);
        Files.write(f.toPath(), bytes);
        return Uri.fromFile(f);
    }

    /** A box entry added by alice through the app's BoxApi. */
    void boxFile(String patientId, String box, String name, byte[] bytes) throws IOException {
        AtomicReference<Boolean> done = new AtomicReference<>();
        BoxApi.addFile(patientId, box, app.getContentResolver(), file(name, bytes), name,
                callback(v -> done.set(true)));
        Wait.until(() -> done.get() != null);
    }

    interface Ok<T> {
        void ok(T result);
    }

    static <T> AuthApi.Callback<T> callback(Ok<T> ok) {
        return new AuthApi.Callback<T>() {
            @Override public void onSuccess(T result) { ok.ok(result); }
            @Override public void onError(int code, String detail) { throw new AssertionError(code + " " + detail); }
        };
    }

    /** What each row of a message list shows, bound through its own adapter. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static List<String> rows(RecyclerView list) {
        RecyclerView.Adapter a = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getItemCount(); i++) {
            RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            out.add(texts(h.itemView).trim());
        }
        return out;
    }

    /** The visible texts under a view, space-separated. */
    static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) s.append(texts(g.getChildAt(i)));
        }
        return s.toString();
    }

    /** The first view of a type under root, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A tiny real PNG (w x h, one colour). */
    static byte[] png(int w, int h) throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static final byte[] STL = ("solid t\nfacet normal 0 0 1\nouter loop\nvertex 0 0 0\nvertex 10 0 0\n"
            + "vertex 0 10 0\nendloop\nendfacet\nendsolid t\n").getBytes();
}
