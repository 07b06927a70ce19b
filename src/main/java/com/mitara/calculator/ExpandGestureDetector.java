/*
 * A GestureDetector that keeps its Context and the view of the latest touch, because listener
 * callbacks receive only MotionEvents.
 */
package com.mitara.calculator;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class ExpandGestureDetector extends GestureDetector {

    private Context context = null;
    private View touchedView = null;

    public ExpandGestureDetector(Context context, OnGestureListener listener){
        super(context,listener);
        this.context = context;
    }

    public Context getContext() {
        return this.context;
    }

    public View getTouchedView() {
        return this.touchedView;
    }

    /**
     * Stores the view before delegating, so callbacks fired during this event can read it through
     * getTouchedView.
     */
    public boolean onTouchEvent(View view, MotionEvent motionEvent) {
        this.touchedView = view;
        return super.onTouchEvent(motionEvent);
    }
}
