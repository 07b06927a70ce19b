/*
 * Fetches a reference time over the network in the background, retries failed attempts after
 * growing delays, and keeps the first valid result for the time getters. startSyncTime sets the
 * fetching flag, builds an HTTP fetcher and either starts an attempt or leaves the start to the
 * NetworkMonitor's connect callback. Each attempt runs as a FutureTask on one shared worker
 * thread. Its done() either queues a delayed retry or posts the result to a main-thread handler,
 * which stores it, resets state and tells a weakly held listener.
 */
package com.draberen.appbaselayer.time;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class NetworkTimeProvider extends TimeProvider {
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger threadCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "Time_Fetcher #" + this.threadCount.getAndIncrement());
        }
    };
    /**
     * One worker thread at most, and a SynchronousQueue that holds nothing, so under the default
     * abort policy an execute while the thread is busy throws RejectedExecutionException. Once
     * core timeout is enabled below, the idle thread exits after 5 s.
     */
    private static final Executor EXECUTOR = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new SynchronousQueue<>(), THREAD_FACTORY);
    /**
     * Seconds to wait, indexed by retryCount after fetchTime has incremented it. A first failed
     * attempt waits 1 s and the second waits 4 s; when retryCount reaches the length of 8, the
     * last result is posted instead of a retry.
     */
    private static final int[] RETRY_DELAYS = new int[]{0, 1, 4, 4, 8, 16, 32, 64};
    /**
     * Set from startSyncTime until a result is handled, the sync is cancelled or the network is
     * lost; while it is set, getNetworkTimeMillis reports SYNCTING_TIME.
     */
    private AtomicBoolean fetching = new AtomicBoolean(false);
    private FutureTask<ReferenceTime> fetchTask;
    /**
     * Bound to the main looper, so results and retries run on the main thread rather than the
     * worker that ran done(). what 0 carries a result and what 1 starts the next attempt.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    NetworkTimeProvider.this.onResultFetched((ReferenceTime) msg.obj);
                    return;
                case 1:
                    NetworkTimeProvider.this.fetchTime();
                    return;
                default:
                    return;
            }
        }
    };
    private WeakReference<OnTimeFetchedListener> listenerRef;
    private NetworkMonitor networkMonitor;
    private int retryCount = 0;
    private TimeFetcher request;
    private ReferenceTime timeResult;

    static {
        ((ThreadPoolExecutor) EXECUTOR).allowCoreThreadTimeOut(true);
    }

    NetworkTimeProvider() {
    }

    /**
     * A stored valid result is never replaced, and a null result never clears the old one. Either
     * way the sync ends, and the listener hears whether a valid time is now held.
     */
    private void onResultFetched(ReferenceTime result) {
        if ((this.timeResult == null || !this.timeResult.isValid()) && result != null) {
            this.timeResult = result;
        }
        resetState();
        notifyListener();
    }

    /**
     * A listener that has been garbage-collected is skipped. Success reflects the stored result,
     * not only the latest attempt.
     */
    private void notifyListener() {
        boolean success = false;
        if (this.listenerRef != null) {
            OnTimeFetchedListener listener = this.listenerRef.get();
            if (listener != null) {
                if (this.timeResult != null && this.timeResult.isValid()) {
                    success = true;
                }
                listener.onTimeFetched(success);
            }
        }
    }

    private void startNetworkMonitor() {
        if (this.networkMonitor != null) {
            Log.d("TimeProvider", "Network monitor has been monitoring.");
        } else {
            // Network loss cancels the running fetch and any pending retry and clears fetching, so
            // reconnecting starts a fetch again. It starts one only if fetching was not already set.
            this.networkMonitor = new NetworkMonitor(this.context, new NetworkMonitor.NetworkChangeListener() {
                @Override
                public void onDisconnected() {
                    Log.d("TimeProvider", "Network has lost and fetching=" + NetworkTimeProvider.this.fetching.get());
                    if (NetworkTimeProvider.this.fetching.get()) {
                        NetworkTimeProvider.this.cancelFetch();
                        // Drops a retry that was already queued. The cancelled task's done()
                        // queues none, because fetchTask is now null.
                        NetworkTimeProvider.this.handler.removeMessages(1);
                        // retryCount is kept, so attempts made before the loss still count toward
                        // the limit.
                        NetworkTimeProvider.this.fetching.set(false);
                    }
                }

                @Override
                public void onConnected() {
                    Log.d("TimeProvider", "Network become available and fetching= " + NetworkTimeProvider.this.fetching.get());
                    if (!NetworkTimeProvider.this.fetching.getAndSet(true)) {
                        NetworkTimeProvider.this.fetchTime();
                    }
                }
            });
        }
    }

    private boolean hasNetworkPermission() {
        // Runtime permission checks exist only from API 23.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (this.context.checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED && this.context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Synchronized with scheduleRetry, so done() reads the incremented retryCount when it picks a
     * delay. Returns false without fetching when request is null, as after resetState.
     */
    private synchronized boolean fetchTime() {
        if (this.request == null) {
            return false;
        }
        this.fetchTask = new FutureTask<ReferenceTime>(this.request) {
            // Runs on the worker thread when the task finishes, fails or is cancelled; get()
            // throws in the last two cases and leaves result null.
            protected void done() {
                ReferenceTime result = null;
                try {
                    result = get();
                } catch (Exception e) {
                    Log.e("TimeProvider", "Failed to fetch time by url: " + NetworkTimeProvider.this.request.getUrl() + " with ex: " + e);
                }
                if ((result == null || !result.isValid()) && NetworkTimeProvider.this.retryCount < NetworkTimeProvider.RETRY_DELAYS.length) {
                    NetworkTimeProvider.this.scheduleRetry();
                } else {
                    Message.obtain(NetworkTimeProvider.this.handler, 0, result).sendToTarget();
                }
            }
        };
        EXECUTOR.execute(this.fetchTask);
        this.retryCount++;
        return true;
    }

    /**
     * Queues nothing once the sync has been reset (request null), or when the task was cancelled
     * or cleared, which covers done() from a cancelled attempt.
     */
    private synchronized void scheduleRetry() {
        if (this.request != null) {
            if (!(this.fetchTask == null || this.fetchTask.isCancelled())) {
                Log.d("TimeProvider", "After " + RETRY_DELAYS[this.retryCount] + "s, will retry to fetch time again");
                this.handler.sendEmptyMessageDelayed(1, RETRY_DELAYS[this.retryCount] * 1000);
            }
        }
    }

    private synchronized void cancelFetch() {
        if (this.fetchTask != null) {
            this.fetchTask.cancel(true);
        }
        this.fetchTask = null;
    }

    /**
     * timeResult and listenerRef are kept, so a stored time survives a cancel or a new sync.
     */
    private synchronized void resetState() {
        if (this.networkMonitor != null) {
            this.networkMonitor.stop();
            this.networkMonitor = null;
        }
        this.handler.removeMessages(1);
        this.request = null;
        this.retryCount = 0;
        this.fetching.set(false);
        this.fetchTask = null;
    }

    public synchronized void cancelSyncTime() {
        cancelFetch();
        resetState();
    }

    public long getCurrentTimeMillis() {
        long networkTime = getNetworkTimeMillis();
        // SYNCTING_TIME means a fetch is running and INVALID_TIME means no result; both fall back to
        // the device clock.
        if (networkTime <= INVALID_TIME) {
            return System.currentTimeMillis();
        }
        return networkTime;
    }

    public long getNetworkTimeMillis() {
        if (this.fetching.get()) {
            return SYNCTING_TIME;
        }
        if (this.timeResult != null) {
            return this.timeResult.getCurrentTime();
        }
        return INVALID_TIME;
    }

    /**
     * Returns false when permissions are missing or a sync is already running, and getAndSet makes
     * that check atomic. With no network it returns true and leaves the start to onConnected.
     */
    public synchronized boolean startSyncTime(OnTimeFetchedListener onTimeFetchedListener) {
        if (!hasNetworkPermission()) {
            Log.e("TimeProvider", "Permission android.permission.INTERNET & android.permission.ACCESS_NETWORK_STATE must be needed.");
            return false;
        } else if (this.fetching.getAndSet(true)) {
            Log.d("TimeProvider", "Time is being fetching, you should cancel before starting a new.");
            return false;
        } else {
            this.request = new HttpTimeFetcher();
            this.listenerRef = new WeakReference<>(onTimeFetchedListener);
            startNetworkMonitor();
            if (this.networkMonitor.isConnected()) {
                return fetchTime();
            }
            // Cleared so that onConnected, which starts a fetch only when it flips fetching from
            // false to true, can begin the sync.
            this.fetching.set(false);
            Log.i("TimeProvider", "No available network to use and the fetcher will work once the network is connected unless you cancel the sync");
            return true;
        }
    }
}
