/*
 * Checks for a newer release in the background and, on the main thread, offers a link to it. run
 * sends one GET on a single shared worker, reads "version" and "url" from the JSON reply, compares
 * the version with the installed versionName through newer, and posts show to the main looper only
 * when the reply is higher. Any failure along the way, network, JSON or number parsing, ends the
 * check silently.
 */
package org.example.chease;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/** Asks the backend for the newest version; when it is newer than this app, offers the download. */
final class UpdateCheck {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private UpdateCheck() {
    }

    static void run(Activity activity) {
        executor.execute(() -> {
            Request request = new Request.Builder().url("https://app.example/app/version").get().build();
            // try-with-resources closes the response on every path, including the early return for
            // a failed status or an empty body.
            try (Response r = Http.PLAIN.newCall(request).execute()) {
                if (!r.isSuccessful() || r.body() == null) return;
                JSONObject o = new JSONObject(r.body().string());
                // getString throws when "version" is missing, which lands in the catch below;
                // "url" uses optString, which gives an empty string instead.
                String latest = o.getString("version");
                String mine = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0).versionName;
                // The dialog must be built on the main thread, hence the post.
                if (newer(latest, mine)) main.post(() -> show(activity, latest, mine, o.optString("url")));
            } catch (Exception ignored) {
                // no answer: ask again on the next start
            }
        });
    }

    /** Compares dotted versions number by number: "1.10" is newer than "1.9". */
    private static boolean newer(String latest, String mine) {
        // Parts are split on literal dots; a part that is not a whole number throws
        // NumberFormatException, which run's catch swallows, so no dialog appears.
        String[] a = latest.split("\\.");
        String[] b = mine.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Missing parts count as 0: "2.0" against "2" compares 2 with 2, then 0 with 0, and
            // returns false.
            int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
            int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
            // The first differing part decides: "1.10" against "1.9" gives 1 equal, then 10
            // greater than 9, so true.
            if (x != y) return x > y;
        }
        return false;
    }

    private static void show(Activity activity, String latest, String mine, String url) {
        // The activity may have closed while the request ran, and a dialog needs a live window.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.upd_title)
                .setMessage(activity.getString(R.string.upd_text, latest, mine))
                .setPositiveButton(R.string.upd_download, (d, w) -> {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException ignored) {
                        // no browser
                    }
                })
                .setNegativeButton(R.string.upd_later, null)
                .show();
    }
}
