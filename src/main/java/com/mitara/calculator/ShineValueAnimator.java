/*
 * Runs a staggered shine across size slots: each slot's alpha dims from maxAlpha to minAlpha and
 * then returns, starting a little later than the slot before. Each frame stores the current alpha
 * under the slot's key ("0", "1", ...) in a shared map and calls the listener, which can read the
 * map through getMap. The running flag ties it together: start sets it and empties the map, cancel
 * clears it and empties the map, and every update stops its own animator once the flag is false.
 */
package com.mitara.calculator;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;

import java.util.HashMap;
import java.util.Map;

public class ShineValueAnimator {
    private int size = 0;
    private int unitDelay = 30;
    private int dimOutDuration = 100;
    private int dimInDuration = 300;
    private float minAlpha = 0.1f;
    private float maxAlpha = 1.0f;
    private boolean running = false;

    AnimationListener listener;
    Map<String, Float> values = new HashMap<>();

    public ShineValueAnimator() {
        this.size = 0;
    }

    public ShineValueAnimator(int size) {
        this.size = size;
    }

    public void cancel() {
        running = false;
        values.clear();
    }

    /**
     * Builds one fade for a key; the listener is captured here, so setListener after start doesn't
     * reach animators already built. Duration and delay are in milliseconds.
     */
    public Animator getAnimator(final String key, float from, float to, int duration, int delay, final AnimationListener listener) {
        DebugLog.log("ShineValueAnimator", "start " + key);
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // cancel only clears the flag, so each animator stops itself at its next frame
                // instead of writing into the emptied map.
                if (!running) {
                    if (animation.isRunning()) {
                        animation.cancel();
                    }
                    return;
                }
                Float value = (Float) animation.getAnimatedValue();
                values.put(key, value);
                if (listener != null) {
                    listener.onAnimationUpdate(ShineValueAnimator.this);
                }
            }
        });
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        return animator;
    }

    public Map<String, Float> getMap() {
        return values;
    }

    public boolean isRunning() {
        return running;
    }

    public ShineValueAnimator setDimInDuration(int dimInDuration) {
        this.dimInDuration = dimInDuration;
        return this;
    }

    public ShineValueAnimator setDimOutDuration(int dimOutDuration) {
        this.dimOutDuration = dimOutDuration;
        return this;
    }

    public ShineValueAnimator setListener(AnimationListener listener) {
        this.listener = listener;
        return this;
    }

    public ShineValueAnimator setMaxAlpha(float maxAlpha) {
        this.maxAlpha = maxAlpha;
        return this;
    }

    public ShineValueAnimator setMinAlpha(float minAlpha) {
        this.minAlpha = minAlpha;
        return this;
    }

    public ShineValueAnimator setSize(int size) {
        this.size = size;
        return this;
    }

    public ShineValueAnimator setUnitDelay(int unitDelay) {
        this.unitDelay = unitDelay;
        return this;
    }

    public void start() {
        running = true;
        values.clear();
        // With the defaults, slot i starts dimming after (i + 2) * 30 ms, e.g. 60 ms for slot 0
        // and 120 ms for slot 2, then dims for 100 ms and brightens for 300 ms.
        for(int i = 0; i < size; i++) {
            AnimatorSet animatorSet = new AnimatorSet();
            Animator animatorOut = getAnimator(i + "", maxAlpha, minAlpha, dimOutDuration, (i + 2) * unitDelay, listener);
            Animator animatorIn = getAnimator(i + "", minAlpha, maxAlpha, dimInDuration, 0, listener);
            // The last slot has the longest delay and the same durations as the rest, so its
            // brighten step ends last and clears running for the whole run.
            if ( i == size - 1) {
                animatorIn.addListener(new AnimatorListenerImpl() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        running = false;
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        running = false;
                    }
                });
            }
            animatorSet.playSequentially(animatorOut, animatorIn);
            animatorSet.start();
        }
    }

    interface AnimationListener {
        void onAnimationUpdate(ShineValueAnimator animation);
    }
}
