package org.example.chease;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.example.chease.stub.StubBackend;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * For the shell tests: the stand-in with alice signed in on this device and bob, her contact on the
 * server (carol has an account too); MainActivity and small tools to work its screens.
 */
final class Shell {

    final StubBackend backend = StubBackend.start();
    final Context app = RuntimeEnvironment.getApplication();
    final String alice;
    final String bob;
    ActivityController<MainActivity> controller;

    Shell() throws IOException {
        backend.addAccount("alice", "alice-pass", "Alice Levi", "alice@clinic.test");
        backend.addAccount("bob", "bob-pass", "Bob Cohen", "bob@clinic.test");
        backend.addAccount("carol", "carol-pass", "Carol Mor", "carol@clinic.test");
        alice = backend.signIn("alice");
        bob = backend.signIn("bob");
        call(bob, "/contacts/request", "from_user", "bob", "to_user", "alice");
        call(alice, "/contacts/requests/respond", "owner", "alice", "other", "bob", "action", "accept");
        AuthStore.saveSession(app, alice, "alice", "Alice Levi");
        MockData.getAddedContacts().clear();
    }

    /** A call straight to the stand-in with a session token: a POST with the form, else a GET. */
    String call(String token, String path, String... form) {
        return send(backend, token, path, form);
    }

    static String send(StubBackend backend, String token, String path, String... form) {
        Request.Builder req = new Request.Builder().url(backend.url() + path);
        if (token != null) req.header("Authorization", "Bearer " + token);
        if (form.length > 0) {
            FormBody.Builder body = new FormBody.Builder();
            for (int i = 0; i < form.length; i += 2) body.add(form[i], form[i + 1]);
            req.post(body.build());
        }
        try (Response r = new OkHttpClient().newCall(req.build()).execute()) {
            return r.body().string();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** MainActivity started and shown, after its first pull of the contacts. */
    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Wait.until(() -> !MockData.contacts().isEmpty() || !AuthStore.isLoggedIn());
        return controller.get();
    }

    /** The activity shown now (a recreate replaces it). */
    MainActivity recreated() {
        return controller.get();
    }

    /** Picks a bottom tab and lets its screen come up. */
    static void tab(MainActivity main, int id) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).setSelectedItemId(id);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Ends the screen's polling and the stand-in. */
    void close() {
        if (controller != null) controller.pause().stop().destroy();
        Notifier.forget(app);
        backend.stop();
    }

    /** Waits for a newer dialog than the given one and returns it. */
    static Dialog nextDialog(Dialog before) {
        Wait.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a button of an android.app.AlertDialog or androidx AlertDialog. */
    static void press(Dialog d, int which) {
        View b = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(which);
        b.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void ok(Dialog d) {
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    /** Chooses an item of an android.app.AlertDialog list. */
    static void choose(Dialog d, int index) {
        shadowOf((android.app.AlertDialog) d).clickOnItem(index);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The row views of a list, laid out. */
    static View row(RecyclerView list, int index) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(index);
    }

    /** Long-presses a row and picks the item of its popup menu with the given title. */
    static void menu(RecyclerView list, int index, String title) {
        row(list, index).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The visible texts under a view, space-separated. */
    static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    /** The text fields under a view, in order. */
    static List<EditText> fields(View v) {
        List<EditText> out = new ArrayList<>();
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(fields(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    static List<EditText> fields(Dialog d) {
        return fields(d.getWindow().getDecorView());
    }
}
