/*
 * Runs the calculator over the lock screen when it is launched with a CALLER extra of KEYGUARD or
 * PANEL_LOCK. In that mode onCreate sets the show-when-locked window flag and listens for the
 * device starting to go to sleep, at which point the activity finishes and then kills its own
 * process. onStart leaves the mode again, clearing the flag and the listener, once the keyguard is
 * unlocked and the intent lacks the FLAG_ACTIVITY_SECURITY_MODE bit.
 */
package com.mitara.calculator;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

public class SecureCalculator extends Calculator {

    public static final int FLAG_ACTIVITY_SECURITY_MODE = 0x00001000;

    private boolean lockScreenMode;
    private Handler handler = new Handler();
    /**
     * Finishes first, then posts the process kill to the handler, so the kill runs after onReceive
     * returns and the finish request has been made.
     */
    private BroadcastReceiver sleepReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SecureCalculator.this.finish();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    killProcess();
                }
            });
        }
    };
    /**
     * Guards unregisterSleepReceiver so onStart and onDestroy can both reach it without
     * unregistering twice, which the framework rejects with IllegalArgumentException.
     */
    private boolean receiverRegistered = false;

    private void registerSleepReceiver() {
        receiverRegistered = true;
        IntentFilter filter = new IntentFilter("android.os.action.ON_STARTED_GOING_TO_SLEEP");
        registerReceiver(sleepReceiver, filter);
    }

    private void unregisterSleepReceiver() {
        if(receiverRegistered) {
            unregisterReceiver(sleepReceiver);
            receiverRegistered = false;
        }
    }

    void addShowWhenLockedFlag() {
        Window win = this.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // Read-modify-write keeps the window's other flags; setAttributes then applies the change.
        winParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        win.setAttributes(winParams);
    }

    void clearShowWhenLockedFlag() {
        Window win = this.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        winParams.flags &= ~WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        win.setAttributes(winParams);
    }

    @Override
    public void finish() {
        super.finish();
        // On M and later the exit animation is replaced with none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            overridePendingTransition(0, 0);
        }
    }

    public void killProcess(){
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        lockScreenMode = "KEYGUARD".equals(intent.getStringExtra("CALLER")) ||
                         "PANEL_LOCK".equals(intent.getStringExtra("CALLER"));
        if (lockScreenMode) {
            addShowWhenLockedFlag();
            registerSleepReceiver();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (lockScreenMode) {
            unregisterSleepReceiver();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Afterwards lockScreenMode is false, so onDestroy skips unregistering and the activity no
        // longer closes when the device goes to sleep.
        if (lockScreenMode && keyguardManager != null && !keyguardManager.isKeyguardLocked() && (getIntent().getFlags() & FLAG_ACTIVITY_SECURITY_MODE) == 0) {
            lockScreenMode = false;
            clearShowWhenLockedFlag();
            unregisterSleepReceiver();
        }
    }
}
