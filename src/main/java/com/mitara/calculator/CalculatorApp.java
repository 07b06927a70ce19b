/*
 * Application that publishes itself as a static singleton from its constructor; its onCreate
 * creates the UI state and sound singletons and initialises the tracking agent.
 */
package com.mitara.calculator;

import android.app.Application;

import mitara.app.tracker.Agent;

public class CalculatorApp extends Application{

    private static CalculatorApp sInstance;

    public CalculatorApp() {
        sInstance = this;
    }


    public static CalculatorApp getInstance() {
        return sInstance;
    }

    public UIState mUIState;
    public HammerSound mSound;

    public void onCreate() {
        super.onCreate();
        DebugLog.log("CalculatorApp","onCreate");
        mUIState = UIState.getInstance();
        mSound = HammerSound.getInstance(this);
        Agent.getInstance().init(this);
    }

    /**
     * Writes straight into the shared UIState, which is null until onCreate has run.
     */
    public void setClipVisibility(boolean visibility) {
        mUIState.showClip = visibility;
    }

}
