/*
 * Holds the calculator's shared UI flags, such as showAC, showAdvance, showRad and highlightOp, in
 * one instance created on the first getInstance call and read and written directly by callers.
 */
package com.mitara.calculator;

public class UIState {

    private static UIState sInstance;

    public int showAC;
    public boolean showAdvance;
    public boolean showRad;
    public boolean existMemo;
    public int highlightOp;
    public boolean showClip;

    /**
     * Starts with showAC at Constants.SHOWAC, highlightOp at -1 and every boolean false.
     */
    private UIState() {
        this.showAC = Constants.SHOWAC;
        this.showAdvance = false;
        this.showRad = false;
        this.highlightOp = -1;
        this.existMemo = false;
        this.showClip = false;
    }

    public static UIState getInstance() {
        if (sInstance != null) {
            return sInstance;
        } else {
            sInstance = new UIState();
            return sInstance;
        }
    }

    /**
     * Restores the constructor's values except showAC, which becomes SHOWC rather than SHOWAC.
     */
    public void reset() {
        this.showAC = Constants.SHOWC;
        this.showAdvance = false;
        this.showRad = false;
        this.highlightOp = -1;
        this.existMemo = false;
        this.showClip = false;
    }
}
