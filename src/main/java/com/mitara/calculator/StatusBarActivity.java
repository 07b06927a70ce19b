/*
 * Makes the window's status bar translucent and paints a plain View of status-bar height at the
 * top of the decor view beneath it. Each setContentView reads a per-package level from
 * Settings.Global and builds or reuses that view, and onResume rereads the level and redraws only
 * when it changed. Subclasses choose whether the color follows the level, in which case
 * updateUIForStatusBar passes them the level, and whether the view is rebuilt on every update.
 */
package com.mitara.calculator;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * A base activity that draws a colored view behind the translucent status bar.
 */
public abstract class StatusBarActivity extends Activity {

    protected int mStatusLeveral = 0;
    /**
     * Set in onCreate; a setContentView made before super.onCreate sees 0, and updateStatusBarView
     * then draws nothing.
     */
    protected int mStatusBarHeight;

    private void updateStatusBarView() {
        if (mStatusBarHeight <= 0) {
            return;
        }
        int bgColor;
        final ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        View statusBarView = decorView.findViewById(R.id.decorview);
        // The view is found again by its id, so repeat calls reuse it unless the subclass forces a
        // fresh one; errors while removing the old view are ignored so the new one is still added.
        if (statusBarView == null || isStatusBarForceUpdate()) {
            if (statusBarView != null) {
                try {
                    decorView.removeView(statusBarView);
                } catch (Exception ignored) {
                }
            }
            statusBarView = new View(this);
            statusBarView.setId(R.id.decorview);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mStatusBarHeight);
            lp.gravity = Gravity.TOP;
            statusBarView.setLayoutParams(lp);
            decorView.addView(statusBarView);
        }
        if (isStatusBarDynamic()) {
            // Level 0 gives black and any other level gives the underline color, e.g. a setting of
            // 2 paints status_bar_underline.
            bgColor = mStatusLeveral == 0 ? Color.BLACK : getResources().getColor(R.color.status_bar_underline);
            statusBarView.setBackgroundColor(bgColor);
            updateUIForStatusBar(mStatusLeveral);
        } else {
            statusBarView.setBackgroundColor(getResources().getColor(R.color.status_bar_underline));
        }
    }

    /**
     * Yields 0 when the setting is absent.
     */
    public int getLeveral(){
        return Settings.Global.getInt(getContentResolver(),
                "system_app_customized_status_bar_" + getPackageName(),
                0);
    }

    public int getStatusBarHeight() {
        int statusBarHeight;
        // getIdentifier returns 0 when the platform has no status_bar_height dimen, and the app's
        // title_bar_h is used instead.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        } else {
            statusBarHeight = getResources().getDimensionPixelSize(R.dimen.title_bar_h);
        }

        return statusBarHeight;
    }

    protected void initParams() {
        mStatusLeveral = getLeveral();
        try {
            initStatusBar();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    protected void initStatusBar() {
        final Window w = getWindow();
        final WindowManager.LayoutParams attrs = w.getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        w.setAttributes(attrs);

        updateStatusBarView();
    }

    public abstract boolean isStatusBarDynamic();

    protected boolean isStatusBarForceUpdate() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStatusBarHeight = getStatusBarHeight();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setStatusBackground();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initParams();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initParams();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        initParams();
    }

    protected void setStatusBackground() {
        int leveral = getLeveral();
        // An unchanged level skips the redraw on resume.
        if (leveral != mStatusLeveral) {
            mStatusLeveral = leveral;
            updateStatusBarView();
        }
    }

    public abstract void updateUIForStatusBar(int leveral);
}
