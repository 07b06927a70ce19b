/*
 * Runs the calculator screen. It inflates and caches one layout per orientation and PC or phone
 * mode, binds the input and result views, and hands input handling to a CalculatorLogic registered
 * with EventListener. Hardware keys are turned into clicks on the matching on-screen buttons, so
 * they follow the same path as touches. updateUI applies the shared UIState to the clear keys,
 * second-function keys, rad/deg keys, copy label and operator highlights. Input state goes into
 * SavedInstanceHelper's shared bundle in onDestroy and is read back in the next onCreate, unless
 * the window was dismissed. The static instance and the static digit limits are shared with other
 * classes.
 */
package com.mitara.calculator;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draberen.appbaselayer.quality.NullSafe;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import mitara.api.VibratorSmt;
import mitara.app.tracker.Agent;
import mitara.util.SidebarUtils;

/**
 * Serves as both the IDisplay that CalculatorLogic writes to and the ViewManager given to
 * EventListener. The logic receives this activity in its constructor, and onDestroy detaches it
 * again.
 */
public class Calculator extends StatusBarActivity
            implements EventListener.ViewManager,IDisplay{


    /**
     * Created in onCreate before bindViews and restoreInputState; the save and restore helpers
     * still check it for null.
     */
    public ILogic  mLogic;

    /**
     * Both display views are looked up again in each bindViews, because every cached layout holds
     * its own instances.
     */
    private DisplayInputView inputView;
    private DisplayResultView resultView;

    /**
     * Keypad container; onCreate sets its height from a PC or a phone dimension.
     */
    private View controller;
    private Vibrator vibrator;
    /**
     * The same UIState object as CalculatorApp's, so state set elsewhere shows up here on the next
     * updateUI.
     */
    private UIState uiState;
    /**
     * Set in onCreate from the configuration's densityDpi, or -1 when the configuration is null.
     */
    private int density;

    /**
     * Set as a side effect of getLayoutForOrientation. onResume compares it with the current
     * configuration to catch a change it missed; it also picks the tracker label and turns off
     * operator highlighting in landscape.
     */
    private int orientation;
    /**
     * Floating copy label; showCopyButton places it just above the result text.
     */
    private TextView copyView = null;
    private RelativeLayout rootLayout = null;
    /**
     * Set in onCreate and again in onResume, and cleared in onDestroy only if it still points to
     * this activity, so a newer activity's reference survives an older one being destroyed.
     */
    private static Calculator instance;
    /**
     * Returned by isStatusBarForceUpdate; this class never changes it.
     */
    private boolean statusBarForceUpdate = false;
    /**
     * Set when the first layout pass in PC portrait comes before the result view's resources have
     * loaded; the RESOURCE_LOADED event consumes it.
     */
    private boolean pendingMaxNumberUpdate = false;
    /**
     * Set by onWindowDismissed. onDestroy reads it to choose between clearing and saving input,
     * then resets it.
     */
    private boolean windowDismissed = false;

    /**
     * The digit limits are static, so getMaxDigit returns the values from the most recent
     * updateMaxNumber, whichever activity ran it.
     */
    public static int mMaxNumberPort;
    public static int mMaxNumberLand;


    /**
     * Keyed by orientation and mode; a phone in portrait gives "1-phone" and PC landscape gives
     * "2-pc". Cleared in onDestroy.
     */
    HashMap<String, View> viewCache = new HashMap<String, View>();

    /**
     * Looks up the cache key; on a miss it inflates R.layout.main, sets the top padding and, in PC
     * landscape, the height of the top area, then stores the view. Later calls with the same key
     * reuse that view and skip all this setup.
     */
    private View getLayoutForOrientation(int orientation) {
        this.orientation = orientation;
        boolean isShowInPcMode = Utils.isShowInPCMode(this);
        if (viewCache.get("" + orientation + "-" + (isShowInPcMode ? "pc" : "phone")) == null) {
            View ret = getLayoutInflater().inflate(R.layout.main, null, false);
            if (this instanceof StatusBarActivity) {
                // Only a layout with no top padding gets one, so padding set in XML is kept. Phone
                // mode uses the title-bar height and PC mode uses 0.
                if (ret.getPaddingTop() == 0) {
                    int padding = mStatusBarHeight;
                    if (!Utils.isShowInPCMode(this)) {
                        padding = getResources().getDimensionPixelSize(R.dimen.title_bar_h);
                    } else {
                        padding = 0;
                    }
                    ret.setPadding(ret.getPaddingLeft(), padding, ret.getPaddingRight(), ret.getPaddingBottom());
                }
            }
            // In PC mode landscape the top area uses its own height
            if (Utils.isShowInPCMode(this) && isLandscape()) {
                View topView = ret.findViewById(R.id.top);
                if (topView != null) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topView.getLayoutParams();
                    layoutParams.height = getResources().getDimensionPixelSize(R.dimen.typebox_height_tnt);
                    topView.setLayoutParams(layoutParams);
                }
            }
            viewCache.put("" + orientation + "-" + (isShowInPcMode ? "pc" : "phone"), ret);
        }
        return viewCache.get("" + orientation + "-" + (isShowInPcMode ? "pc" : "phone"));
    }
    /**
     * Must run after setContentView, because it looks up views in the current layout. It reloads
     * uiState, adjusts PC margins, recomputes the digit limits and builds a new animator and copy
     * listener. In landscape it also sends the science tracker event, which that method limits to
     * once per flag reset.
     */
    private void bindViews() {
        inputView = findViewById(R.id.show_input);
        resultView = findViewById(R.id.show_result);
        rootLayout = findViewById(R.id.calculator_root);
        uiState = CalculatorApp.getInstance().mUIState;
        updateMarginsForPcMode();
        updateMaxNumber();
        initShineAnimator();
        if (Utils.isLandscape(this)) {
            sendScienceTrackerInfo();
        }
    }

    /**
     * Writes the input view's state and the logic's state into the same bundle; restoreInputState
     * reads them back in the same order.
     */
    private void saveInputState(Bundle outState) {
        if (inputView != null) {
            inputView.onSaveInstanceState(outState);
        }
        if (mLogic != null) {
            mLogic.onSaveInstanceState(outState);
        }
    }

    private void setViewVisibility(View view, int visible) {
        if (view != null) {
            view.setVisibility(visible);
        }
    }

    /**
     * Centers the label over the right-aligned result text. With the result view at x=100, width
     * 600, result text 200 wide and label 120 wide: x = 100 + 600 - (120-200)/2 - 200 = 540, so
     * the label's center (600) matches the text's center, which runs from 500 to 700.
     */
    private void showCopyButton(boolean show) {
        if (show) {
            int copyWidth = copyView.getWidth();
            int resultWidth = resultView.getResultWidth();
            int[] loc = new int[2];
            resultView.getLocationInWindow(loc);
            int x = loc[0] + resultView.getWidth() -
                    (copyWidth - resultWidth) / 2 - resultWidth;
            copyView.setX(x);
            copyView.setY(loc[1] - copyView.getHeight());
            copyView.setVisibility(View.VISIBLE);
        } else {
            copyView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Copies the logic's clip value, not the displayed string, as plain text labelled "calc". It
     * then clears showClip and calls updateUI to hide the label, and starts the shine animation
     * over the result digits.
     */
    private void copyResultToClipboard() {

        String value = mLogic.getClipValue();

        DebugLog.log("testc", value);

        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setPrimaryClip(ClipData.newPlainText("calc", value));
        uiState.showClip = false;
        updateUI();
        startShineAnimation();
    }

    /**
     * Selects the clear key: SHOWDEL shows delete, SHOWC shows C and SHOWAC shows AC. Any other
     * value leaves all three unchanged.
     */
    private void updateClearButtons(int showAC) {
        // Looked up on every call because the layout can change; setViewVisibility skips any key
        // the current layout lacks.
        View delView = findViewById(R.id.del);
        View acView = findViewById(R.id.ac);
        View cView = findViewById(R.id.c);
        switch (showAC) {
            case Constants.SHOWC:
                setViewVisibility(delView, View.INVISIBLE);
                setViewVisibility(acView, View.INVISIBLE);
                setViewVisibility(cView, View.VISIBLE);
                break;
            case Constants.SHOWAC:
                setViewVisibility(delView, View.INVISIBLE);
                setViewVisibility(acView, View.VISIBLE);
                setViewVisibility(cView, View.INVISIBLE);
                break;
            case Constants.SHOWDEL:
                setViewVisibility(delView, View.VISIBLE);
                setViewVisibility(acView, View.INVISIBLE);
                setViewVisibility(cView, View.INVISIBLE);
                break;
        }
    }

    /**
     * Reads the input view's state and then the logic's state, the same order in which
     * saveInputState wrote them.
     */
    private void restoreInputState(Bundle inState) {
        if(inputView != null)
        {
            inputView.onRestoreInstanceState(inState);
        }
        if(mLogic != null)
        {
            mLogic.onRestoreInstanceState(inState);
        }
    }

    /**
     * Swaps each primary scientific key with its second-function twin. Hidden keys are INVISIBLE
     * rather than GONE, so each twin keeps the same slot. The method returns early when the layout
     * has no sin key, and tan is checked separately because it can be missing.
     */
    private void setSecondFunctionMode(boolean showAdvance) {
        View showsecond = findViewById(R.id.sin);
        if (showsecond == null) {
            return ;
        }

        if (showAdvance) {
            findViewById(R.id.sin).setVisibility(View.INVISIBLE);
            findViewById(R.id.cos).setVisibility(View.INVISIBLE);
            if (findViewById(R.id.tan) != null) {
                findViewById(R.id.tan).setVisibility(View.INVISIBLE);
            }
            findViewById(R.id.ln).setVisibility(View.INVISIBLE);
            findViewById(R.id.sin_reci).setVisibility(View.VISIBLE);
            findViewById(R.id.cos_reci).setVisibility(View.VISIBLE);
            findViewById(R.id.tan_reci).setVisibility(View.VISIBLE);
            findViewById(R.id.log2x).setVisibility(View.VISIBLE);

            findViewById(R.id.sinh).setVisibility(View.INVISIBLE);
            findViewById(R.id.cosh).setVisibility(View.INVISIBLE);
            findViewById(R.id.tanh).setVisibility(View.INVISIBLE);
            findViewById(R.id.ex).setVisibility(View.INVISIBLE);
            findViewById(R.id.sinh_reci).setVisibility(View.VISIBLE);
            findViewById(R.id.cosh_reci).setVisibility(View.VISIBLE);
            findViewById(R.id.tanh_reci).setVisibility(View.VISIBLE);
            findViewById(R.id.twoc).setVisibility(View.VISIBLE);
            ((ImageButton) findViewById(R.id.second)).setImageResource(R.drawable.nd2_highlight);

        } else {
            findViewById(R.id.sin).setVisibility(View.VISIBLE);
            findViewById(R.id.cos).setVisibility(View.VISIBLE);
            if (findViewById(R.id.tan) != null) {
                findViewById(R.id.tan).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.ln).setVisibility(View.VISIBLE);
            findViewById(R.id.sin_reci).setVisibility(View.INVISIBLE);
            findViewById(R.id.cos_reci).setVisibility(View.INVISIBLE);
            findViewById(R.id.tan_reci).setVisibility(View.INVISIBLE);
            findViewById(R.id.log2x).setVisibility(View.INVISIBLE);

            findViewById(R.id.sinh).setVisibility(View.VISIBLE);
            findViewById(R.id.cosh).setVisibility(View.VISIBLE);
            findViewById(R.id.tanh).setVisibility(View.VISIBLE);
            findViewById(R.id.ex).setVisibility(View.VISIBLE);
            findViewById(R.id.sinh_reci).setVisibility(View.INVISIBLE);
            findViewById(R.id.cosh_reci).setVisibility(View.INVISIBLE);
            findViewById(R.id.tanh_reci).setVisibility(View.INVISIBLE);
            findViewById(R.id.twoc).setVisibility(View.INVISIBLE);
            ((ImageButton) findViewById(R.id.second)).setImageResource(R.drawable.nd2);
        }
    }

    // Maps an operator code to its button; other codes give null
    private HammerButton getButtonForOpcode(int opcode) {
        // Resource ids are positive, so id staying 0 marks an opcode with no button.
        int id = 0;
        switch (opcode) {
            case Item.OP_ADD:
                id = R.id.add;
                break;
            case Item.OP_MINUS:
                id = R.id.minus;
                break;
            case Item.OP_MUL:
                id = R.id.mul;
                break;
            case Item.OP_DIV:
                id = R.id.div;
                break;
            case Item.OP_YX:
                id = R.id.yx;
                break;
            case Item.OP_XY:
                id = R.id.x_sqrt_y;
                break;
            case Item.OP_EE:
                id = R.id.ee;
                break;
        }
        if (id > 0)
            return findViewById(id);
        return null;
    }

    /**
     * Together with updateShowX and endTranslateShowX, forwards a horizontal drag on the input
     * line to the input view as begin, move and end.
     */
    public void beginTranslateShowX(float x) {
        inputView.beginTranslate(x);
    }

    /**
     * Clears the four basic operators and also the flagged op, which covers yx, x_sqrt_y and ee
     * when one of those is highlighted.
     */
    public void cancelHighlightIfHave() {
        int[] opcodes = {Item.OP_ADD, Item.OP_MINUS, Item.OP_MUL, Item.OP_DIV, uiState.highlightOp};
        for (int opcode : opcodes) {
            HammerButton button = getButtonForOpcode(opcode);
            if (button != null) {
                button.cancelHighlight();
            }
        }
    }


    /**
     * Only acts once rootLayout is bound, and never on Back. Key-up events are consumed, so each
     * press clicks a button once, on key-down. A mapped key calls performClick, so it goes through
     * the same listener as a touch. Unmapped keys go to the superclass; an exception thrown there
     * is logged and the event counts as consumed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        if(rootLayout != null) {
            int keyCode = event.getKeyCode();
            int action = event.getAction();
            if (keyCode != KeyEvent.KEYCODE_BACK) {
                if (action == KeyEvent.ACTION_UP) {
                    return true;
                }
                View view = null;
                switch (keyCode) {
                    // A C without the modifier is still consumed and does nothing.
                    case KeyEvent.KEYCODE_C:
                        // Copy shortcut: Meta+C when flag 0x800 is set, Ctrl+C otherwise
                        if ((event.getFlags() & 0x800) != 0 ? event.isMetaPressed() : event.isCtrlPressed()) {
                            copyResultToClipboard();
                        }
                        return true;
                    case KeyEvent.KEYCODE_DEL:
                        view = rootLayout.findViewById(R.id.del);
                        break;
                    case KeyEvent.KEYCODE_NUMPAD_0:
                    case KeyEvent.KEYCODE_0:
                        view = rootLayout.findViewById(R.id.digit0);
                        break;
                    case KeyEvent.KEYCODE_NUMPAD_1:
                    case KeyEvent.KEYCODE_1:
                        // The modifier with 1 locks portrait and with 2 locks landscape; without
                        // the modifier these keys type digits.
                        if ((event.getFlags() & 0x800) != 0 ? event.isMetaPressed() : event.isCtrlPressed()) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            return true;
                        } else {
                            view = rootLayout.findViewById(R.id.digit1);
                        }
                        break;
                    case KeyEvent.KEYCODE_NUMPAD_2:
                    case KeyEvent.KEYCODE_2:
                        if ((event.getFlags() & 0x800) != 0 ? event.isMetaPressed() : event.isCtrlPressed()) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            return true;
                        } else {
                            view = rootLayout.findViewById(R.id.digit2);
                        }
                        break;
                    case KeyEvent.KEYCODE_NUMPAD_3:
                    case KeyEvent.KEYCODE_3:
                        view = rootLayout.findViewById(R.id.digit3);
                        break;
                    case KeyEvent.KEYCODE_NUMPAD_4:
                    case KeyEvent.KEYCODE_4:
                        view = rootLayout.findViewById(R.id.digit4);
                        break;
                    case KeyEvent.KEYCODE_NUMPAD_5:
                    case KeyEvent.KEYCODE_5:
                        view = rootLayout.findViewById(R.id.digit5);
                        break;
                    case KeyEvent.KEYCODE_NUMPAD_6:
                    case KeyEvent.KEYCODE_6:
                        view = rootLayout.findViewById(R.id.digit6);
                        break;
                    case KeyEvent.KEYCODE_NUMPAD_7:
                    case KeyEvent.KEYCODE_7:
                        view = rootLayout.findViewById(R.id.digit7);
                        break;
                    // NUMPAD_8 is kept apart from KEYCODE_8 because Shift+8 on the main row means
                    // '*' on US keyboards, while the numpad key is always 8.
                    case KeyEvent.KEYCODE_NUMPAD_8:
                        view = rootLayout.findViewById(R.id.digit8);
                        break;
                    case KeyEvent.KEYCODE_8:
                        if (event.isShiftPressed()) {
                            view = rootLayout.findViewById(R.id.mul);
                        } else {
                            view = rootLayout.findViewById(R.id.digit8);
                        }
                        break;
                    case KeyEvent.KEYCODE_NUMPAD_9:
                    case KeyEvent.KEYCODE_9:
                        view = rootLayout.findViewById(R.id.digit9);
                        break;
                    case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
                    case KeyEvent.KEYCODE_STAR:
                        view = rootLayout.findViewById(R.id.mul);
                        break;
                    case KeyEvent.KEYCODE_SLASH:
                    case KeyEvent.KEYCODE_NUMPAD_DIVIDE:
                        view = rootLayout.findViewById(R.id.div);
                        break;
                    case KeyEvent.KEYCODE_MINUS:
                    case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                        view = rootLayout.findViewById(R.id.minus);
                        break;
                    // Some layouts have no add key; the event is then consumed without a click.
                    case KeyEvent.KEYCODE_PLUS:
                    case KeyEvent.KEYCODE_NUMPAD_ADD:
                        view = rootLayout.findViewById(R.id.add);
                        if (view == null) {
                            return true;
                        }
                        break;
                    case KeyEvent.KEYCODE_EQUALS:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        if (event.isShiftPressed()) { // Shift turns '=' into '+'
                            view = rootLayout.findViewById(R.id.add);
                            if (view == null) {
                                return true;
                            }
                        } else {
                            view = rootLayout.findViewById(R.id.equal);
                        }
                        break;
                    case KeyEvent.KEYCODE_ENTER:
                        view = rootLayout.findViewById(R.id.equal);
                        break;
                    case KeyEvent.KEYCODE_NUMPAD_DOT:
                    case KeyEvent.KEYCODE_PERIOD:
                        view = rootLayout.findViewById(R.id.dot);
                        break;
                    // Chooses between AC and C by uiState, whereas NUM_LOCK below chooses by which
                    // key is actually visible.
                    case KeyEvent.KEYCODE_SPACE:
                        // Space clicks AC when showAC is SHOWAC, and C otherwise.
                        view = NullSafe.nonNull(Constants.SHOWAC == uiState.showAC ? rootLayout.findViewById(R.id.ac) : rootLayout.findViewById(R.id.c));
                        break;
                    case KeyEvent.KEYCODE_NUM_LOCK:
                        // Clicks whichever of AC / C is currently shown
                        view = rootLayout.findViewById(R.id.ac);
                        if (view.getVisibility() != View.VISIBLE) {
                            view = rootLayout.findViewById(R.id.c);
                            if (view.getVisibility() != View.VISIBLE) {
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.dispatchKeyEvent(event);
                }
                // Every branch that reaches here has set view; the earlier branches either return
                // or set it.
                view.performClick();
                return true;
            }
        }
        try {
            return super.dispatchKeyEvent(event);
        }
        catch(Exception e) {
            DebugLog.log("Calculator-dev", "super dispatchKey exception:" + e.toString());
            return true;
        }
    }

    /**
     * Runs on every rebind, so the animator and copy listener belong to the current layout. The
     * listener pushes per-digit alpha into the result view, which holds the copied value.
     */
    private void initShineAnimator() {
        shineAnimator = new ShineValueAnimator();
        // The listener reads the animator's per-digit map on each update and redraws the result
        // view, so the shine runs digit by digit over the value that was just copied.
        shineAnimator.setDimInDuration(300)
                .setDimOutDuration(100).setMaxAlpha(1.0f).setMinAlpha(0.1f).setUnitDelay(30).
                        setListener(new ShineValueAnimator.AnimationListener() {
                            @Override
                            public void onAnimationUpdate(ShineValueAnimator animator) {
                                if (resultView != null) {
                                    resultView.updateDigitAlphaMap(animator.getMap());
                                    resultView.invalidate();
                                }
                            }
                        });
        // Each layout has its own copy label, so its click listener is attached again on every
        // rebind.
        copyView = findViewById(R.id.copy);
        if (copyView != null) {
            copyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copyResultToClipboard();
                }
            });
        }
    }

    /**
     * Note the crossing: typed input is drawn by the result view, while the expression (procedure)
     * goes to the input view.
     */
    @Override
    public void displayInput(String num) {
        resultView.displayInput(num);
    }

    public void displayProcedure(List<Item> procedure) {
        inputView.showProcedure(procedure);
    }

    /**
     * Returns whatever text the result view produced for this value.
     */
    @Override
    public String displayValue(BigDecimal displayValue) {
        return resultView.displayValue(displayValue);
    }

    public void endTranslateShowX(float offset) {
        inputView.endTranslate(offset);
    }

    /**
     * Read from the input view, not the result view.
     */
    public String getDisplayValue() {
        return inputView.getDisplayValue();
    }

    /**
     * Returns early when the layout has no rad/deg indicator. In radians the indicator shows
     * pic_rad and only the deg key is visible; otherwise the indicator shows pic_deg and only the
     * rad key is visible.
     */
    private void setRadDegMode(boolean isRad) {
        if (findViewById(R.id.rad_deg) == null) {
            return ;
        }
        ImageView imageView = findViewById(R.id.rad_deg);
        if (isRad) {
            if (imageView != null) {
                imageView.setBackgroundResource(R.drawable.pic_rad);
            }
            findViewById(R.id.rad).setVisibility(View.INVISIBLE);
            findViewById(R.id.deg).setVisibility(View.VISIBLE);
        } else {
            if (imageView != null) {
                imageView.setBackgroundResource(R.drawable.pic_deg);
            }
            findViewById(R.id.rad).setVisibility(View.VISIBLE);
            findViewById(R.id.deg).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Replaced with a newly configured instance by every initShineAnimator; onPause cancels
     * whichever instance is current.
     */
    ShineValueAnimator shineAnimator = new ShineValueAnimator();

    /**
     * Sizing by the displayed length gives each visible digit its own entry in the alpha map.
     */
    private void startShineAnimation() {
        shineAnimator.setSize(resultView.getDisplayedLength());
        shineAnimator.start();
    }

    /**
     * Reads the resource configuration; other methods in this class use Utils.isLandscape instead.
     */
    private boolean isLandscape(){
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            return true;
        }else {
            return false;
        }
    }

    /**
     * In PC portrait the digit limit depends on the measured result width, so it is computed after
     * the first layout pass. The listener removes itself, so it runs only once per call. If the
     * result view's resources are not loaded yet, the work is deferred until CommonEvent
     * RESOURCE_LOADED arrives. The landscape limit always comes from resources.
     */
    private void updateMaxNumber(){
        if (resultView== null) {
            return;
        }
        if (Utils.isShowInPCMode(this) && !Utils.isLandscape(this)) {
            resultView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    resultView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (resultView.isResourceLoaded()) {
                        updateMaxNumberPcMode();
                    } else {
                        pendingMaxNumberUpdate = true;
                    }
                }
            });
        } else {
            // Phone mode and PC landscape use the fixed portrait limit from resources.
            mMaxNumberPort = getResources().getInteger(R.integer.max_number_port);
        }
        mMaxNumberLand = getResources().getInteger(R.integer.max_number_land);
        DebugLog.log("Calculator-dev", "updateMaxNumber, port:" + mMaxNumberPort + " land:" + mMaxNumberLand);
    }

    /**
     * The limit is the number of whole characters that fit in the measured width: 730 px / 36 px
     * per character = 20. The resource value is used when either measurement is 0 or the screen is
     * in landscape.
     */
    private void updateMaxNumberPcMode() {
        int width = resultView.getSingleCharWidth();
        int w = resultView.getMeasuredWidth();
        if (width > 0 && w > 0 && !Utils.isLandscape(this)) {
            mMaxNumberPort = w / width;
        } else {
            mMaxNumberPort = getResources().getInteger(R.integer.max_number_port);
        }
        DebugLog.log("Calculator-dev", "updateMaxNumber, pc mode, port:" + mMaxNumberPort);
    }

    /**
     * Returns null after onDestroy clears it and before the next onCreate.
     */
    public static Calculator getInstance(){
        return instance;
    }

    /**
     * Only changes anything in PC mode. Portrait gets PC top margins for the display and keypad
     * and halves both bottom margins; landscape divides them by three. A 30 px input margin
     * becomes 15 or 10. The LayoutParams casts follow the parent types in the portrait and
     * landscape layouts.
     */
    private void updateMarginsForPcMode() {
        if (Utils.isShowInPCMode(this)) {
            DebugLog.log("Calculator-dev", "updateBottomMargin, PC mode");
            int inputFieldMargin = (int) getResources().getDimension(R.dimen.input_field_bottom);
            int resultFieldMargin = (int) getResources().getDimension(R.dimen.result_field_bottom);

            ViewGroup.MarginLayoutParams params;
            if (!Utils.isLandscape(this)) {
                View showView = findViewById(R.id.show_view);
                View controller = findViewById(R.id.controller);
                if (showView != null) {
                    int mTopMargin = (int) getResources().getDimension(R.dimen.top_marginTop_pc);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) showView.getLayoutParams();
                    layoutParams.topMargin = mTopMargin;
                    showView.setLayoutParams(layoutParams);
                }
                int topMargin = (int)getResources().getDimension(R.dimen.controller_margin_top_pc);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) controller.getLayoutParams();
                layoutParams.topMargin = topMargin;
                controller.setLayoutParams(layoutParams);
                inputFieldMargin = inputFieldMargin / 2;
                resultFieldMargin = resultFieldMargin / 2;
                LinearLayout.LayoutParams inputParams = (LinearLayout.LayoutParams)inputView.getLayoutParams();
                inputParams.bottomMargin = inputFieldMargin;
                inputView.setLayoutParams(inputParams);
                params = (LinearLayout.LayoutParams)resultView.getLayoutParams();
                params.bottomMargin = resultFieldMargin;
            } else {
                inputFieldMargin = inputFieldMargin / 3;
                resultFieldMargin = resultFieldMargin / 3;
                RelativeLayout.LayoutParams inputParams = (RelativeLayout.LayoutParams)inputView.getLayoutParams();
                inputParams.bottomMargin = inputFieldMargin;
                inputView.setLayoutParams(inputParams);
                params = (RelativeLayout.LayoutParams)resultView.getLayoutParams();
                params.bottomMargin = resultFieldMargin;
            }
            resultView.setLayoutParams(params);
        }
    }

    /**
     * onNewUser is sent only on the first start, after which the flag is cleared; onLaunch is sent
     * on every call. The first start on a new day also sends the day event and stores the current
     * time. Exceptions are logged, so tracking never stops onCreate.
     */
    private void sendStartTrackerInfo() {
        try {
            if (CommonUtils.isFirstStart(this)) {
                Agent.getInstance().onNewUser();
                CommonUtils.setFirstStart(this, false);
                DebugLog.log("Calculator-dev", "sendStartTrackerInfo first");
            }
            Agent.getInstance().onLaunch();
            if (!CommonUtils.isSameDay(this)){
                Agent.getInstance().onEvent(Constants.EVENT_DAY_FIRST_START);
                CommonUtils.setStartTime(this, Calendar.getInstance().getTimeInMillis());
                DebugLog.log("Calculator-dev", "sendStartTrackerInfo not same day");
            }
        } catch (Exception e) {
            DebugLog.log("Calculator-dev", "sendStartTrackerInfo, exception:" + e.toString());
        }
    }

    /**
     * The flag is reset in onCreate and onDestroy, so the science event goes out at most once per
     * activity instance, even across several landscape rebinds.
     */
    private void sendScienceTrackerInfo() {
        try {
            if (!CommonUtils.isSecienceDataUploaded(this)) {
                Agent.getInstance().onEvent(Constants.EVENT_SCIENCE);
                CommonUtils.setScienceDataUploaded(this, true);
                DebugLog.log("Calculator-dev", "sendStartTrackerInfo science");
            }
        } catch (Exception e) {
            DebugLog.log("Calculator-dev", "sendScienceTrackerInfo, exception:" + e.toString());
        }
    }

    @Override
    public boolean isStatusBarDynamic() {
        return true;
    }

    @Override
    public boolean isStatusBarForceUpdate() {
        return statusBarForceUpdate;
    }

    /**
     * Picks the immersive background when the status bar is drawn over the layout, and the plain
     * one otherwise.
     */
    protected void updateCustomizedStatusBarStatus(boolean statusBarIsDrawed) {
        View mainLayout = findViewById(R.id.main_layout);
        if (mainLayout != null) {
            mainLayout.setBackgroundResource(statusBarIsDrawed ?
                    R.drawable.cal_bg_immersive : R.drawable.cal_bg);
        }
    }

    /**
     * Only mode 1 counts as a drawn status bar; any other value picks the plain background.
     */
    @Override
    public void updateUIForStatusBar(int mode) {
        updateCustomizedStatusBarStatus(mode == 1);
    }

    /**
     * Setting the content view must come before bindViews, which looks up views in the
     * new layout. reset empties both displays, and setInitialValue then reloads the last result.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DebugLog.log("Calculator-dev", "onConfigurationChanged");
        // Takes the orientation from the resources, not from newConfig, because onResume also
        // calls this method with the current configuration.
        setContentView(getLayoutForOrientation(getResources().getConfiguration().orientation));
        bindViews();
        reset();
        setInitialValue();
        DebugLog.log("Calculator", "switch " + (isLandscape() ? "landscape" : "portrait"));
        Agent.getInstance().onStatusDataChanged("STATUS_ON_CALCULATOR", "CALCULATOR_ORIENTATION",
                Utils.getJSONData("orientation", isLandscape() ? "landscape" : "portrait"));
    }

    /**
     * instance is set first, so getInstance works during the rest of setup.
     * getLayoutForOrientation sets the orientation field before onAttach reads it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        DebugLog.log("Calculator-dev", "onCreate....");
        setContentView(getLayoutForOrientation(getResources().getConfiguration().orientation));
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Resetting the flag lets a landscape start send the science event once for this instance.
        CommonUtils.setScienceDataUploaded(this, false);
        controller = findViewById(R.id.controller);
        if(controller != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) controller.getLayoutParams();
            if(Utils.isShowInPCMode(this)){
                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.controller_height_tnt_scale_normal);
            }else{
                layoutParams.height =  getResources().getDimensionPixelSize(R.dimen.controller_height);
            }
            controller.setLayoutParams(layoutParams);
        }
        DebugLog.log("Calculator", isLandscape() ? "attach landscape" : "attach portrait");
        // Uses the orientation field rather than isLandscape for the tracker label, the same field
        // onDestroy uses for the matching onDetach.
        Agent.getInstance().onAttach("Calculator", orientation == Configuration.ORIENTATION_LANDSCAPE ? "LANDSCAPE" : "PORTRAIT");
        // mLogic must exist before bindViews and before restoring state, because both
        // work with it.
        mLogic = new CalculatorLogic(this);

        // The logic receives input events and this activity receives gestures and view requests;
        // onDestroy clears only the gesture detector.
        EventListener.getInstance().setHandler(mLogic);
        EventListener.getInstance().setGestureDetector(this);
        EventListener.getInstance().setViewManager(this);

        sendStartTrackerInfo();
        bindViews();
        density = getResources().getConfiguration()!= null?
                getResources().getConfiguration().densityDpi:
                -1;
        // Registered for onHandleEvent and unregistered in onDestroy.
        EventBus.getDefault().register(this);
        // The shared bundle is cleared right after it is read, so the same state is never applied
        // to a second activity.
        restoreInputState(SavedInstanceHelper.getInstance().getBundle());
        SavedInstanceHelper.getInstance().clear();
    }

    /**
     * Input is saved for the next activity unless the window was dismissed, in which case pending
     * state is discarded. After that, references to this activity are released and the cached
     * layouts are dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.log("Calculator-dev", "onDestroy()");
        if (windowDismissed) { //clean input when window is dismissed
            SavedInstanceHelper.getInstance().clear();
        } else {
            saveInputState(SavedInstanceHelper.getInstance().getBundle());
        }
        windowDismissed = false;
        EventListener.getInstance().setGestureDetector(null);
        // The logic outlives the activity through EventListener, so its back-reference is cleared
        // here.
        mLogic.setCalculatorInstance(null);
        if (instance == this) {
            instance = null;
        }
        CommonUtils.setScienceDataUploaded(this, false);
        DebugLog.log("Calculator", orientation == Configuration.ORIENTATION_LANDSCAPE ? "detach landscape" : "detach portrait");
        Agent.getInstance().onDetach("Calculator", orientation == Configuration.ORIENTATION_LANDSCAPE ? "LANDSCAPE" : "PORTRAIT");
        Agent.getInstance().flush();
        DebugLog.log("Calculator-dev", "flush");
        viewCache.clear();
        EventBus.getDefault().unregister(this);
        HammerButton.onRefreshBitmap();
    }

    /**
     * RESOURCE_LOADED completes a max-number update that was deferred because resources were not
     * loaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleEvent(CommonEvent commandEvent) {
        DebugLog.log("Calculator-dev", "handleEvent :" + commandEvent.command);
        switch (commandEvent.command) {
            case CommonEvent.RESOURCE_LOADED:
                if (pendingMaxNumberUpdate) {
                    updateMaxNumberPcMode();
                    pendingMaxNumberUpdate = false;
                }
                break;
        }
    }

    /**
     * Stops a running shine so it does not keep updating the result view while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        DebugLog.log("Calculator-dev", "onPause()");
        if (shineAnimator.isRunning()) {
            shineAnimator.cancel();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d("Calculator-dev", "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Posted to the handler so it runs after onResume returns. It rebuilds the layout if the
     * orientation changed while the activity was not receiving configuration changes, then
     * reapplies UIState and has the logic redraw the display.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.log("Calculator-dev", "onResume()");
        instance = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (orientation != getResources().getConfiguration().orientation) {
                    onConfigurationChanged(getResources().getConfiguration());
                }

                updateUI();
                mLogic.restoreDisplay(Calculator.this);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d("Calculator-dev", "onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Reloads the last result each time the activity becomes visible, as onConfigurationChanged
     * does after it resets.
     */
    @Override
    protected void onStart() {
        super.onStart();
        DebugLog.log("Calculator-dev", "onStart");
        setInitialValue();
    }

    /**
     * Sends pending tracker data whenever the activity leaves the screen, not only when it is
     * destroyed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        DebugLog.log("Calculator-dev", "onStop");
        Agent.getInstance().flush();
        DebugLog.log("Calculator-dev", "flush");
    }

    /**
     * Recorded so that onDestroy discards input instead of saving it.
     */
    @Override
    public void onWindowDismissed(boolean finishTask, boolean suppressWindowTransition) {
        super.onWindowDismissed(finishTask, suppressWindowTransition);
        windowDismissed = true;
    }

    /**
     * Empties both displays, while resetShowView below empties only the input view.
     */
    @Override
    public void reset() {
        if (inputView != null) {
            inputView.reset();
        }
        if (resultView != null) {
            resultView.reset();
        }
    }

    public void resetShowView() {
        if (inputView != null) {
            inputView.reset();
        }
    }

    /**
     * Created with the thread that builds the activity, the main thread, so posted work runs on
     * the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Only records the flag; the button shows the highlight at the next updateUI.
     */
    public void setHighlightFlag(int flag) {
        uiState.highlightOp = flag;
    }

    /**
     * An error result puts the logic into error state, shows its input and returns, leaving showAC
     * as it was. Otherwise a stored number such as 12.5 becomes "12.5" and is passed to the logic
     * if it is not empty, and the clear key is then set to AC.
     */
    public void setInitialValue() {
        Result result = Result.getInstance();
        if (result != null) {
            if (result.mIsError) {
                mLogic.setError();
                mLogic.showInputData();
                return;
            } else if (result.mNumber != null) {
                String res = result.mNumber.toString();
                if (!TextUtils.isEmpty(res)) {
                    mLogic.setInitialValue(res);
                }
            }
        }
        uiState.showAC = Constants.SHOWAC;
    }

    @Override
    public void showError() {
        resultView.showError();
    }

    /**
     * Drag mode drags the clip value out directly. When the sidebar is showing it drags the value
     * together with a rendered bitmap and background. Otherwise it asks the logic to show the clip
     * menu.
     */
    @Override
    public void showSidebarClipboard(View v, boolean isDragMode) {
        if (isDragMode) {
            SidebarUtils.dragText(v, this, mLogic.getClipValue(), true);
        } else if (SidebarUtils.isSidebarShowing(this)) {
            Bitmap bmp = resultView.getClipboardContentBitmap(mLogic.getClipValue(), 4);
            SidebarUtils.dragText(v, this, mLogic.getClipValue(), resultView.getClipboardBg(), bmp, null);
        } else {
            mLogic.setClipMenuVisibility(true);
        }
    }

    public void showVibrator() {
        VibratorSmt.vibrateEffect(vibrator, 0);
    }

    /**
     * Stores the memory flag in the shared state, then updateUI highlights the mr key or clears
     * it.
     */
    public void updateMemoHighligh(boolean existMemo) {
        uiState.existMemo = existMemo;
        updateUI();
    }

    public void updateShowX(float x) {
        inputView.movePosition(x);
    }

    public void updateUI() {
        updateUI(uiState);
    }

    /**
     * Each step runs in its own try, so a layout missing one group of keys does not stop the
     * others. showClip is consumed after it is applied, so the copy label stays up only until the
     * next update. Operator highlighting is skipped in landscape, and the memo state comes from
     * the field rather than the parameter.
     */
    public void updateUI(UIState uiState) {
        try {
            updateClearButtons(uiState.showAC);
        } catch (Exception e) {
            DebugLog.log("Calculator-dev", "showAC error", e);
        }
        try {
            setSecondFunctionMode(uiState.showAdvance);
        } catch (Exception e) {
            DebugLog.log("Calculator-dev", "showAdvance error", e);
        }
        try {
            setRadDegMode(uiState.showRad);
        } catch (Exception e) {
            DebugLog.log("Calculator-dev", "showRad error", e);
        }
        try {
            showCopyButton(uiState.showClip);
            uiState.showClip = false;
        } catch (Exception e) {
            DebugLog.log("Calculator-dev", "showClip error", e);
        }
        cancelHighlightIfHave();
        HammerButton highlightButton = getButtonForOpcode(uiState.highlightOp);
        if (highlightButton != null && orientation != Configuration.ORIENTATION_LANDSCAPE) {
            highlightButton.setHighlight();
        }

        HammerButton memoButton = findViewById(R.id.mr);
        if (memoButton != null) {
            if (this.uiState.existMemo) {
                memoButton.setHighlight();
            } else {
                memoButton.cancelHighlight();
            }
        }
    }

    /**
     * Chooses between the landscape and portrait limits set by updateMaxNumber.
     */
    public int getMaxDigit() {
        return Utils.isLandscape(this) ? mMaxNumberLand : mMaxNumberPort;
    }

    /**
     * Clears the current highlights first so that only the new operator will be lit when updateUI
     * next runs.
     */
    public void highlight(int highlightOp) {
        cancelHighlightIfHave();
        setHighlightFlag(highlightOp);
    }
}
