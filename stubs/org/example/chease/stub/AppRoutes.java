/*
 * STAND-IN (part of StubBackend): the app's release channel. GET /app/version answers the newest
 * version and where to download it: {"version": "1.0", "url": "https://app.example/download/chease-1.0.apk"}.
 * It offers 1.0 (the app's own version) until a test calls offer().
 */
package org.example.chease.stub;

import org.json.JSONObject;

public final class AppRoutes {

    private static volatile String version;

    private AppRoutes() {
    }

    static void register(StubBackend b) {
        version = "1.0";
        b.route("GET", "/app/version", c -> c.json(200, new JSONObject().put("version", version)
                .put("url", "https://app.example/download/chease-" + version + ".apk")));
    }

    /** Test-facing: the version the backend offers from now on. */
    public static void offer(String newest) {
        version = newest;
    }
}
