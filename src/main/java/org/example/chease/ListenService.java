package org.example.chease;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Foreground service that keeps the /unread long-poll running while the app is in the background,
 * and hands each answer to Notifier.onCounts (which posts the message notifications).
 */
public class ListenService extends Service {

    /** The long-poll client: the server holds an /unread call for up to its wait (20 s). */
    static final OkHttpClient LONG = Http.AUTHED.newBuilder().readTimeout(60, TimeUnit.SECONDS).build();

    private static final int ONGOING_ID = 1;
    /** The running poll thread; cleared to end it. */
    private volatile Thread loop;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification ongoing = new NotificationCompat.Builder(this, Notifier.CHANNEL_LISTENING)
                .setSmallIcon(R.drawable.ic_chat)
                .setContentTitle(getString(R.string.notif_listening))
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ONGOING_ID, ongoing, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(ONGOING_ID, ongoing);
        }
        // Restarted by the system after the app was gone: the session is read again.
        if (!AuthStore.isLoggedIn()) AuthStore.load(this);
        if (!AuthStore.isLoggedIn()) {
            stopSelf();
        } else if (loop == null) {
            loop = new Thread(this::poll, "chease-listen");
            loop.start();
        }
        return START_STICKY;
    }

    private void poll() {
        int last = -1;
        while (loop == Thread.currentThread() && AuthStore.isLoggedIn()) {
            try {
                last = pollOnce(getApplicationContext(), last);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                try {
                    Thread.sleep(10_000);  // back off after network errors
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }
    }

    /**
     * One /unread long-poll (ChatsFragment's and this service's): hands the counts to Notifier and
     * returns the new total; after a failed answer it waits 10 s and returns last.
     */
    static int pollOnce(Context app, int last) throws Exception {
        Request request = new Request.Builder()
                .url("https://api.messenger.example/unread/" + AuthStore.username()
                        + "?last=" + last + "&wait=20")
                .get()
                .build();
        try (Response response = LONG.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                Thread.sleep(10_000);
                return last;
            }
            JSONObject body = new JSONObject(response.body().string());
            Notifier.onCounts(app, Notifier.parseSenders(body));
            return body.optInt("total", 0);
        }
    }

    @Override
    public void onDestroy() {
        Thread t = loop;
        loop = null;
        if (t != null) t.interrupt();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
