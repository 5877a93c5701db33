package org.example.chease;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's HTTP clients. When the system property chease.server is set (for example
 * http://127.0.0.1:8123), every request goes to that scheme, host and port, keeping its path and
 * query; unset, requests go where the code says.
 */
final class Http {
    private static final Handler main = new Handler(Looper.getMainLooper());

    /** No session: the sign-in calls. */
    static final OkHttpClient PLAIN = new OkHttpClient.Builder().addInterceptor(Http::redirect).build();

    /**
     * Sends the session token. A 401 answer calls the AuthStore listener's onAuthFailed(), a 402
     * its onSubscriptionBlocked(detail), on the main thread.
     */
    static final OkHttpClient AUTHED = PLAIN.newBuilder().addInterceptor(Http::authorize).build();

    private Http() {
    }

    private static Response redirect(Interceptor.Chain chain) throws IOException {
        Request req = chain.request();
        String server = System.getProperty("chease.server");
        HttpUrl to = server == null || server.isEmpty() ? null : HttpUrl.parse(server);
        if (to == null) return chain.proceed(req);
        HttpUrl url = req.url().newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build();
        return chain.proceed(req.newBuilder().url(url).build());
    }

    private static Response authorize(Interceptor.Chain chain) throws IOException {
        Request req = chain.request();
        String token = AuthStore.token();
        if (token != null) req = req.newBuilder().header("Authorization", "Bearer " + token).build();
        Response resp = chain.proceed(req);
        if (resp.code() == 401 || resp.code() == 402) {
            // Peeked, so the caller still reads the whole body.
            String detail = AuthApi.detailOf(resp.peekBody(4096).string());
            int code = resp.code();
            main.post(() -> {
                AuthStore.Listener l = AuthStore.listener();
                if (l == null) return;
                if (code == 401) l.onAuthFailed();
                else l.onSubscriptionBlocked(detail);
            });
        }
        return resp;
    }
}
