/*
 * Plays two short notification tones through one SoundPool kept in static fields. init must run
 * first: until then pool is null, and playSent and playReceived do nothing. Loading is
 * asynchronous, so a tone played straight after init can stay silent.
 */
package org.example.chease;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

/** The short tones for a message sent (R.raw.sent) and one received (R.raw.received). */
final class SoundHelper {

    private static SoundPool pool;
    private static int sent, received;

    private SoundHelper() {
    }

    /** Loads both tones once; later calls do nothing. */
    static void init(Context context) {
        if (pool != null) return;
        // Two streams let both tones overlap; the attributes mark them as notification
        // sonification, so the system routes them like notification sounds.
        pool = new SoundPool.Builder().setMaxStreams(2)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .build();
        // The application context is passed in, so no activity context reaches the static pool.
        Context app = context.getApplicationContext();
        sent = pool.load(app, R.raw.sent, 1);
        received = pool.load(app, R.raw.received, 1);
    }

    static void playSent() {
        play(sent);
    }

    static void playReceived() {
        play(received);
    }

    private static void play(int soundId) {
        // Full volume on both channels, priority 1, no loop and normal speed; the tone plays once.
        if (pool != null) pool.play(soundId, 1f, 1f, 1, 0, 1f);
    }
}
