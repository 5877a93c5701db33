package org.example.chease;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in session (token, username, display name) and the account's clinic and
 * subscription status, kept in the "chease_prefs" preferences; and the listener that the
 * authenticated client tells about a 401 or a 402.
 */
final class AuthStore {

    /** Called on the main thread. */
    interface Listener {
        void onAuthFailed();

        /** state is the server's detail: "no_clinic" or "subscription_expired". */
        void onSubscriptionBlocked(String state);
    }

    private static final String PREFS = "chease_prefs";
    private static final String KEY_TOKEN = "auth_token";
    private static final String KEY_USERNAME = "auth_username";
    private static final String KEY_DISPLAY_NAME = "auth_display_name";
    private static final String KEY_CLINIC = "auth_clinic";
    private static final String KEY_ACTIVE = "auth_subscription_active";
    private static final String KEY_PAID_UNTIL = "auth_paid_until";

    private static volatile String token;
    private static volatile String username;
    private static volatile Listener listener;

    private AuthStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Reads the stored session into memory. */
    static void load(Context context) {
        SharedPreferences p = prefs(context);
        token = p.getString(KEY_TOKEN, null);
        username = p.getString(KEY_USERNAME, null);
    }

    static void saveSession(Context context, String token, String username, String displayName) {
        prefs(context).edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_USERNAME, username)
                .putString(KEY_DISPLAY_NAME, displayName)
                .apply();
        AuthStore.token = token;
        AuthStore.username = username;
    }

    /** clinic null: the account has no clinic. */
    static void saveStatus(Context context, String clinic, boolean subscriptionActive, String paidUntil) {
        prefs(context).edit()
                .putString(KEY_CLINIC, clinic)
                .putBoolean(KEY_ACTIVE, subscriptionActive)
                .putString(KEY_PAID_UNTIL, paidUntil)
                .apply();
    }

    /** The server answered 402: the subscription is no longer active. */
    static void markInactive(Context context) {
        prefs(context).edit().putBoolean(KEY_ACTIVE, false).apply();
    }

    /** Ends the session; other settings in the same preferences (the language) stay. */
    static void clear(Context context) {
        prefs(context).edit()
                .remove(KEY_TOKEN).remove(KEY_USERNAME).remove(KEY_DISPLAY_NAME)
                .remove(KEY_CLINIC).remove(KEY_ACTIVE).remove(KEY_PAID_UNTIL)
                .apply();
        token = null;
        username = null;
    }

    static boolean isLoggedIn() {
        return token != null;
    }

    /** The signed-in username, or null. */
    static String username() {
        return username;
    }

    static String displayName(Context context) {
        return prefs(context).getString(KEY_DISPLAY_NAME, null);
    }

    /** The clinic from the last status, or null. */
    static String clinic(Context context) {
        return prefs(context).getString(KEY_CLINIC, null);
    }

    static boolean subscriptionActive(Context context) {
        return prefs(context).getBoolean(KEY_ACTIVE, false);
    }

    /** The ISO date the subscription is paid until, or null. */
    static String paidUntil(Context context) {
        return prefs(context).getString(KEY_PAID_UNTIL, null);
    }

    static String token() {
        return token;
    }

    static void setListener(Listener l) {
        listener = l;
    }

    static Listener listener() {
        return listener;
    }
}
