/*
 * Plays the key click through one app-wide SoundPool. getInstance builds the pool once from the
 * application context, the constructor loads the click into slot 0 of soundIds, and play(index)
 * plays that loaded id at full volume on both sides, once, at normal rate. A sound index outside
 * soundIds throws ArrayIndexOutOfBoundsException, since 0 is the only slot.
 */
package com.mitara.calculator;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

/**
 * Plays the key sound. The sound is loaded once into a SoundPool; sound 0 is the key click.
 */
public class HammerSound {

    private static HammerSound sInstance;

    private final SoundPool soundPool;
    private final int[] soundIds;

    private HammerSound(Context context) {
        soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build()).build();
        soundIds = new int[]{soundPool.load(context, R.raw.key_click, 1)};
    }

    public static synchronized HammerSound getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new HammerSound(context.getApplicationContext());
        }
        return sInstance;
    }

    public void play(int sound) {
        soundPool.play(soundIds[sound], 1.0f, 1.0f, 1, 0, 1.0f);
    }
}
