/*
 * Tracks whether the device has a connected network and reports each change to a
 * NetworkChangeListener. The constructor seeds the state from getActiveNetworkInfo and registers
 * at once. From API 21 it registers a NetworkCallback; below 21 it uses a CONNECTIVITY_ACTION
 * receiver. Every event goes through setConnected, which notifies only when the value flips.
 * stop() unregisters whichever was registered and clears the fields, after which isConnected
 * returns false.
 */
package com.draberen.appbaselayer.time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

class NetworkMonitor {
    private Context context;
    private boolean connected;
    private ConnectivityManager connectivityManager;
    private NetworkChangeListener listener;
    private ConnectivityManager.NetworkCallback networkCallback;
    private BroadcastReceiver receiver;

    /**
     * Repeated onAvailable calls, or a broadcast repeating the current state, are absorbed here,
     * so the listener sees only true-to-false and false-to-true transitions.
     */
    private void setConnected(boolean connected) {
        if (this.connected != connected) {
            this.connected = connected;
            notifyListener(this.connected);
        }
    }

    private void notifyListener(boolean connected) {
        if (this.listener != null) {
            if (connected) {
                this.listener.onConnected();
            } else {
                this.listener.onDisconnected();
            }
        }
    }

    NetworkMonitor(Context context, NetworkChangeListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null for network monitor.");
        }
        this.context = context;
        this.listener = listener;
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = this.connectivityManager.getActiveNetworkInfo();
        // The listener is not told about this starting value, only about later changes.
        this.connected = network != null && network.isConnected();
        register();
    }

    private void register() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            registerNetworkCallback();
        } else {
            registerReceiver();
        }
    }

    private void registerNetworkCallback() {
        this.networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                NetworkMonitor.this.setConnected(true);
            }

            @Override
            public void onLost(Network network) {
                NetworkMonitor.this.setConnected(false);
            }
        };
        // From API 26 the callback follows only the system default network; on 21 to 25 it hears
        // every network matching a request built with no added criteria.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.connectivityManager.registerDefaultNetworkCallback(this.networkCallback);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkRequest request = new NetworkRequest.Builder().build();
            this.connectivityManager.registerNetworkCallback(request, this.networkCallback);
        }
    }

    private void registerReceiver() {
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    NetworkInfo network = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    NetworkMonitor.this.setConnected(network != null && network.isConnected());
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.context.registerReceiver(this.receiver, filter);
    }

    private void unregister() {
        // Since O is above LOLLIPOP the test reduces to whether a callback was registered; without
        // one, the receiver from registerReceiver is removed.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this.networkCallback != null) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && this.networkCallback != null)) {
            this.connectivityManager.unregisterNetworkCallback(this.networkCallback);
            this.networkCallback = null;
            return;
        }
        this.context.unregisterReceiver(this.receiver);
        this.receiver = null;
    }

    boolean isConnected() {
        return this.connected;
    }

    /**
     * connected is written directly, not through setConnected, and the listener is already
     * cleared, so stopping sends no onDisconnected.
     */
    void stop() {
        unregister();
        this.listener = null;
        this.context = null;
        this.connectivityManager = null;
        this.connected = false;
    }

    interface NetworkChangeListener {
        void onConnected();

        void onDisconnected();
    }
}
