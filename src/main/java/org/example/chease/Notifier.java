package org.example.chease;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Message notifications: the channels, the background listener (ListenService), the unread counts
 * per sender that the /unread long-poll brings, and a notification when a sender's count grows.
 */
final class Notifier {

    /** Gets the unread count per sender username, on the main thread. */
    interface UnreadListener {
        void onUnread(Map<String, Integer> unread);
    }

    static final String CHANNEL_MESSAGES = "messages";
    static final String CHANNEL_LISTENING = "listening";
    /** MainActivity.onRequestPermissionsResult asks for the battery exemption after this one. */
    static final int PERMISSION_REQUEST = 77;
    private static final String KEY_BATTERY_ASKED = "battery_asked";

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final List<UnreadListener> listeners = new CopyOnWriteArrayList<>();
    private static volatile Map<String, Integer> last = Collections.emptyMap();

    private Notifier() {
    }

    /** Creates the channels and starts the background listener. */
    static void start(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_MESSAGES,
                    context.getString(R.string.notif_channel), NotificationManager.IMPORTANCE_HIGH));
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_LISTENING,
                    context.getString(R.string.notif_listening_channel), NotificationManager.IMPORTANCE_MIN));
        }
        ContextCompat.startForegroundService(context, new Intent(context, ListenService.class));
    }

    /** On Android 13+ asks for the notification permission; true when it asked. */
    static boolean askPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(activity,
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST);
        return true;
    }

    /** Asks once to leave the app out of battery saving, so the listener keeps running. */
    static void askBatteryExemption(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (prefs.getBoolean(KEY_BATTERY_ASKED, false)
                || pm.isIgnoringBatteryOptimizations(activity.getPackageName())) return;
        prefs.edit().putBoolean(KEY_BATTERY_ASKED, true).apply();
        try {
            activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (ActivityNotFoundException ignored) {
            // no such settings screen on this device
        }
    }

    static void addListener(UnreadListener l) {
        listeners.add(l);
    }

    static void removeListener(UnreadListener l) {
        listeners.remove(l);
    }

    /** The counts of the last answer (empty before the first). */
    static Map<String, Integer> lastUnread() {
        return last;
    }

    /** The "senders" of an /unread answer: unread count per sender username. */
    static Map<String, Integer> parseSenders(JSONObject body) {
        Map<String, Integer> counts = new HashMap<>();
        JSONObject senders = body.optJSONObject("senders");
        if (senders == null) return counts;
        for (Iterator<String> it = senders.keys(); it.hasNext(); ) {
            String sender = it.next();
            counts.put(sender, senders.optInt(sender));
        }
        return counts;
    }

    /**
     * New counts from a poll (any thread). On the main thread: a notification for each sender whose
     * count grew, a sender's notification taken away when all are read, and the listeners told.
     */
    static void onCounts(Context app, Map<String, Integer> counts) {
        main.post(() -> {
            Map<String, Integer> before = last;
            last = Collections.unmodifiableMap(new HashMap<>(counts));
            for (String sender : before.keySet()) {
                if (!counts.containsKey(sender)) NotificationManagerCompat.from(app).cancel(sender.hashCode());
            }
            for (Map.Entry<String, Integer> e : counts.entrySet()) {
                Integer was = before.get(e.getKey());
                if (was == null || e.getValue() > was) notifyMessages(app, e.getKey(), e.getValue());
            }
            for (UnreadListener l : listeners) l.onUnread(last);
        });
    }

    private static void notifyMessages(Context app, String sender, int count) {
        String name = sender;
        for (Contact c : MockData.contacts()) {
            if (c.getId().equals(sender)) name = c.getDisplayName(app);
        }
        Intent open = new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent tap = PendingIntent.getActivity(app, 0, open, PendingIntent.FLAG_IMMUTABLE);
        NotificationManagerCompat.from(app).notify(sender.hashCode(),
                new NotificationCompat.Builder(app, CHANNEL_MESSAGES)
                        .setSmallIcon(R.drawable.ic_chat)
                        .setContentTitle(app.getString(R.string.notif_msg_from, name))
                        .setContentText(count == 1 ? app.getString(R.string.notif_msg)
                                : app.getString(R.string.notif_msgs, count))
                        .setContentIntent(tap)
                        .setAutoCancel(true)
                        .build());
    }

    /** On logout: stops the listener, takes the notifications away and forgets the counts. */
    static void forget(Context context) {
        context.stopService(new Intent(context, ListenService.class));
        NotificationManagerCompat.from(context).cancelAll();
        last = Collections.emptyMap();
    }
}
