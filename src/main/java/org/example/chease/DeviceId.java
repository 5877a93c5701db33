package org.example.chease;

import android.content.Context;

/** The user's id: the signed-in username (contacts' ids and message senders are usernames). */
final class DeviceId {
    private DeviceId() {
    }

    static String getOrCreate(Context context) {
        if (AuthStore.username() == null) AuthStore.load(context);
        return AuthStore.username();
    }
}
