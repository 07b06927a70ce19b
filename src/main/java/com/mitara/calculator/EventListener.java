/*
 * Turns calculator button taps and touches into calls on an ILogic instance, which holds the
 * calculator state. One shared instance gets clicks and touches from every HammerButton, and from
 * the two display views through onTouch. Digit keys insert text, operator keys wrap an Item for
 * dealOp, and a held delete key repeats through a Timer whose task posts back to the main thread.
 * Dragging on the input view scrolls it and a force touch there opens the clipboard sidebar, while
 * touches on the result view go to an ExpandGestureDetector, whose long press also opens the
 * sidebar. setHandler, setGestureDetector and setViewManager must be called first; until logic is
 * set, clicks and touches do nothing.
 */
package com.mitara.calculator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import mitara.api.ViewSmt;

public class EventListener implements GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener {
    /**
     * Timer tasks run on the Timer's own thread, so the repeat task posts through this main-looper
     * handler; onDelete and the flag update then run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private ILogic logic;
    private Timer timer;
    private RepeatDeleteTask deleteTask;
    /**
     * Created on the first getInstance call and returned from then on.
     */
    private static EventListener instance;
    private HammerSound sound;
    /**
     * Set by each repeated delete from RepeatDeleteTask. The next del click reads and clears it,
     * or ACTION_CANCEL clears it.
     */
    private boolean longPressFired = false;
    private ExpandGestureDetector gestureDetector;
    private ViewManager viewManager;

    /**
     * isDragMode is true when the sidebar comes from a force touch on the input view and false
     * when it comes from a long press on the result view.
     */
    public interface ViewManager {
        void showSidebarClipboard(View v, boolean isDragMode);
    }

    /**
     * Needs the gesture detector only for its Context, so force touch is never detected before
     * setGestureDetector. When ViewSmt judges the pressure a force touch, it opens the sidebar in
     * drag mode and returns true so the caller skips scrolling. viewManager must already be set at
     * that point.
     */
    private boolean handleForceTouch(View view, MotionEvent e) {
        if (gestureDetector != null) {
            Context context = gestureDetector.getContext();
            if (context != null && ViewSmt.getInstance().isForceTouch(view, context, e.getPressure())) {
                viewManager.showSidebarClipboard(view, true);
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the sound player from the application object, so CalculatorApp must exist before the
     * first getInstance call.
     */
    private EventListener() {
        sound = CalculatorApp.getInstance().mSound;
    }

    public static EventListener getInstance() {
        return instance != null ? instance : (instance = new EventListener());
    }

    /**
     * Hides the clip menu, then sends the button id to one ILogic call. Scientific and arithmetic
     * keys pass an operator Item to dealOp, digits and the dot go to insert as text, and memory,
     * pi, rand, mode and clear keys have their own methods.
     */
    public void onClick(View v) {
        if (logic == null || Calculator.getInstance() == null) {
            return;
        }
        logic.setClipMenuVisibility(false);
        final int id = v.getId();
        // Operator buttons pass their Item operator codes to dealOp
        switch (id) {
            case R.id.second:
                logic.onAdvanceClick();
                break;
            case R.id.mr:
                logic.mr();
                break;
            case R.id.mc:
                logic.mc();
                break;
            case R.id.rad:
                logic.onRadClick();
                break;
            case R.id.deg:
                logic.onDegClick();
                break;
            case R.id.madd:
                logic.madd();
                break;
            case R.id.mminus:
                logic.mminus();
                break;
            case R.id.ee:
                logic.dealOp(new Item(true, Item.OP_EE, "0"));
                break;
            case R.id.pi:
                logic.pi();
                break;
            case R.id.c:
                logic.c();
                break;
            case R.id.del:
                // skip the single delete if the repeat-delete timer already fired
                if (!longPressFired)
                logic.onDelete();
                longPressFired = false;
                break;
            case R.id.x_sqrt_y:
                logic.dealOp(new Item(true, Item.OP_XY, "0"));
                break;
            case R.id.neg:
                logic.dealOp(new Item(true, Item.OP_NEGATE));
                break;
            case R.id.x2:
                logic.dealOp(new Item(true, Item.OP_X2, "0"));
                break;
            case R.id.x3:
                logic.dealOp(new Item(true, Item.OP_X3, "0"));
                break;
            case R.id.yx:
                logic.dealOp(new Item(true, Item.OP_YX, "0"));
                break;
            case R.id.twoc:
                logic.dealOp(new Item(true, Item.OP_2X, "0"));
                break;
            case R.id.reci:
                logic.dealOp(new Item(true, Item.OP_1X, "0"));
                break;
            case R.id.ex:
                logic.dealOp(new Item(true, Item.OP_EX, "0"));
                break;
            case R.id.fac:
                logic.dealOp(new Item(true, Item.OP_FAC, "0"));
                break;
            case R.id.mod:
                logic.dealOp(new Item(true, Item.OP_MOD, "0"));
                break;
            case R.id.sin:
                logic.dealOp(new Item(true, Item.OP_SIN, "0"));
                break;
            case R.id.sinh:
                logic.dealOp(new Item(true, Item.OP_SINH, "0"));
                break;
            case R.id.cos:
                logic.dealOp(new Item(true, Item.OP_COS, "0"));
                break;
            case R.id.cosh:
                logic.dealOp(new Item(true, Item.OP_COSH, "0"));
                break;
            case R.id.tan:
                logic.dealOp(new Item(true, Item.OP_TAN, "0"));
                break;
            case R.id.tanh:
                logic.dealOp(new Item(true, Item.OP_TANH, "0"));
                break;
            case R.id.sin_reci:
                logic.dealOp(new Item(true, Item.OP_SIN_1, "0"));
                break;
            case R.id.sinh_reci:
                logic.dealOp(new Item(true, Item.OP_SINH_1, "0"));
                break;
            case R.id.cos_reci:
                logic.dealOp(new Item(true, Item.OP_COS_1, "0"));
                break;
            case R.id.cosh_reci:
                logic.dealOp(new Item(true, Item.OP_COSH_1, "0"));
                break;
            case R.id.tan_reci:
                logic.dealOp(new Item(true, Item.OP_TAN_1, "0"));
                break;
            case R.id.tanh_reci:
                logic.dealOp(new Item(true, Item.OP_TANH_1, "0"));
                break;
            case R.id.log2x:
                logic.dealOp(new Item(true, Item.OP_LOG2, "0"));
                break;
            case R.id.rand:
                logic.rand();
                break;
            case R.id.sqrt:
                logic.dealOp(new Item(true, Item.OP_SQRT, "0"));
                break;
            case R.id.ln:
                logic.dealOp(new Item(true, Item.OP_LN, "0"));
                break;
            case R.id.log:
                logic.dealOp(new Item(true, Item.OP_LOG, "0"));
                break;
            case R.id.add:
                logic.dealOp(new Item(true, Item.OP_ADD, "0"));
                break;
            case R.id.minus:
                logic.dealOp(new Item(true, Item.OP_MINUS, "0"));
                break;
            case R.id.mul:
                logic.dealOp(new Item(true, Item.OP_MUL, "0"));
                break;
            case R.id.div:
                logic.dealOp(new Item(true, Item.OP_DIV, "0"));
                break;
            case R.id.rightparen:
                logic.dealOp(new Item(true, Item.OP_RIGHTPAREN, "0"));
                break;
            case R.id.leftparen:
                logic.dealOp(new Item(true, Item.OP_LEFTPAREN, "0"));
                break;
            case R.id.digit7:
                logic.insert("7");
                break;
            case R.id.digit8:
                logic.insert("8");
                break;
            case R.id.digit9:
                logic.insert("9");
                break;
            case R.id.digit4:
                logic.insert("4");
                break;
            case R.id.digit5:
                logic.insert("5");
                break;
            case R.id.digit6:
                logic.insert("6");
                break;
            case R.id.digit1:
                logic.insert("1");
                break;
            case R.id.digit2:
                logic.insert("2");
                break;
            case R.id.digit3:
                logic.insert("3");
                break;
            case R.id.digit0:
                logic.insert("0");
                break;
            case R.id.dot:
                logic.insert(".");
                break;
            case R.id.equal:
                logic.onEnter();
                break;
            // Any id not listed above, such as a dedicated all-clear key, ends up here and calls
            // ac().
            default:
                logic.ac();
                break;
        }
        // Runs after every dispatched click, the default branch included, but not after the early
        // return above.
        logic.recordLastClickedButton(id);
    }

    /**
     * Always returns true, so every event is consumed, except on the result view, where the
     * gesture detector's answer is returned. While logic or the Calculator is missing, events are
     * swallowed with no effect.
     */
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (logic == null || Calculator.getInstance() == null) {
            return true;
        }
        int id = view.getId();
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The two display views give no key feedback. Other keys vibrate, except in PC
                // mode, and play sound 0 on each press.
                if (id != R.id.show_result && id != R.id.show_input) {
                    if (!Utils.isShowInPCMode(CalculatorApp.getInstance())) {
                        Calculator.getInstance().showVibrator();
                    }
                    sound.play(0);
                }
                if (logic != null) {
                    logic.setClipMenuVisibility(false);
                }
                if (id != R.id.show_input) {
                    // Example: holding delete for 800 ms deletes at 500, 650 and 800 ms. The click
                    // that follows the release is then skipped because longPressFired is true.
                    if (id == R.id.del) {
                        // holding delete repeats it after 500 ms, every 150 ms
                        timer = new Timer();
                        deleteTask = new RepeatDeleteTask();
                        timer.schedule(deleteTask, 500, 150);
                    }
                }
                if (id == R.id.show_input) {
                    if (handleForceTouch(view, motionEvent)) {
                        return true;
                    }
                    // Records the raw X where the drag starts. Move and up events pass later raw X
                    // values so logic can scroll the input by the difference.
                    logic.beginTranslate(motionEvent.getRawX());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (id == R.id.show_input) {
                    if (handleForceTouch(view, motionEvent)) {
                        return true;
                    }
                    logic.updateTranslateX(motionEvent.getRawX());
                }
                break;
            case MotionEvent.ACTION_UP:
                // Stops further repeats. The flag is left set for the del click that follows the
                // release.
                if (id == R.id.del) {
                    timer.cancel();
                    deleteTask.cancel();
                } else if (id == R.id.show_input) {
                    logic.endTranslate(motionEvent.getRawX());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (id == R.id.del) {
                    timer.cancel();
                    deleteTask.cancel();
                    // No click follows a cancel to clear the repeat flag.
                    longPressFired = false;
                } else if (id == R.id.show_input) {
                    logic.endTranslate(motionEvent.getRawX());
                }
                break;
            default:
                break;
        }
        // Only the result view feeds the gesture detector, which records the view for onLongPress.
        if (id == R.id.show_result && gestureDetector != null) {
            return gestureDetector.onTouchEvent(view, motionEvent);
        }
        return true;
    }

    /**
     * Each run posts one delete to the main thread and marks that a repeat happened.
     */
    class RepeatDeleteTask extends TimerTask {
        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    logic.onDelete();
                    longPressFired = true;
                }
            });
        }
    }

    /**
     * Supplies the ILogic target. Until it is non-null, onClick and onTouch return at once.
     */
    public void setHandler(ILogic logic) {
        this.logic = logic;
    }

    /**
     * Passes this listener to the detector. Long press on the result view and force-touch
     * detection depend on this call.
     */
    public void setGestureDetector(Context context) {
        this.gestureDetector = new ExpandGestureDetector(context,this);
    }

    /**
     * Only onLongPress acts. The other gesture callbacks return false or do nothing.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Opens the sidebar, not in drag mode, for the view whose events last reached the detector.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        viewManager.showSidebarClipboard(gestureDetector.getTouchedView(), false);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Must be set before a long press or force touch, because both call it directly.
     */
    public void setViewManager(ViewManager viewManager) {
        this.viewManager = viewManager;
    }
}
