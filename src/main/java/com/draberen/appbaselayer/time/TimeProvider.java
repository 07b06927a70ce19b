/*
 * Gives one process-wide TimeProvider, a NetworkTimeProvider created lazily by the holder class on
 * first access. getTimeProvider stores the application context only on its first call, which must
 * pass a non-null context; later calls ignore their argument. INVALID_TIME equals the -1 that
 * ReferenceTime uses for an invalid value.
 */
package com.draberen.appbaselayer.time;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TimeProvider {
    public static final long INVALID_TIME = -1;
    public static final long SYNCTING_TIME = -2;
    protected Context context;
    private AtomicBoolean initialized = new AtomicBoolean(false);

    public interface OnTimeFetchedListener {
        void onTimeFetched(boolean success);
    }

    public abstract void cancelSyncTime();

    public abstract long getCurrentTimeMillis();

    public abstract long getNetworkTimeMillis();

    public abstract boolean startSyncTime(OnTimeFetchedListener onTimeFetchedListener);

    private static class InstanceHolder {
        private static TimeProvider instance = new NetworkTimeProvider();

        private InstanceHolder() {
        }
    }

    private void initialize(Context context) {
        // getAndSet lets only the first caller, across threads, go on to store a context.
        if (this.initialized.getAndSet(true)) {
            return;
        }
        if (context != null) {
            this.context = context.getApplicationContext();
            return;
        }
        throw new IllegalArgumentException("context can't be null when first call TimeProvider instance.");
    }

    public static final TimeProvider getTimeProvider(Context context) {
        InstanceHolder.instance.initialize(context);
        return InstanceHolder.instance;
    }
}
