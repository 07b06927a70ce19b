/*
 * Renders the calculator's current text as bitmap glyphs, right-aligned and drawn from the right
 * edge toward the left. The IDisplay methods set the text or an error flag and then call
 * invalidate. onDraw then scales the glyphs by the shared mScale factor so the text fits the view
 * width, and tiles background bitmaps across the width left over on the left. All bitmaps are
 * decoded once by loadResource in the constructor, before any drawing.
 */
package com.mitara.calculator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * The warning is suppressed because onDraw and getBitmapByChar create scaled bitmaps on every
 * draw.
 */
@SuppressLint("DrawAllocation")
public class DisplayView extends View implements IDisplay {
    private static final String TAG = DisplayView.class.getSimpleName();
    
    private String mDisplay = "0";
    private double mScale = 1.0;
    private boolean mIsError = false;
    private Bitmap mD0, mD1, mD2, mD3, mD4, mD5, mD6, mD7, mD8, mD9;
    private Bitmap mE, mPoint, mAdd, mMinus, mBG;
    private Bitmap mError;

    public DisplayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DisplayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadResource();
        // Touches on the display go to the shared EventListener instance.
        setOnTouchListener(EventListener.getInstance());
    }

    public DisplayView(Context context) {
        this(context, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int right = getWidth();
        int left, top;
        Bitmap scaleBG;
        if (mIsError) {
            // Error mode forces scale 1, so the error bitmap and the background tiles are drawn at
            // native size.
            mScale = 1;
            scaleBG = Bitmap.createScaledBitmap(mBG, (int) (mBG.getWidth() * mScale),
                    (int) (mBG.getHeight() * mScale), true);
            left = right - mError.getWidth();
            // The shift by one halves the spare height, which centres the bitmap vertically.
            top = (getHeight() - mError.getHeight()) >> 1;
            canvas.drawBitmap(mError, left, top, null);
            right = left;
        } else {
            // The scale is recomputed from the current text length before any glyph is fetched,
            // because getBitmapByChar reads mScale.
            tryToSetLength(mDisplay.length());
            scaleBG = Bitmap.createScaledBitmap(mBG, (int) (mBG.getWidth() * mScale),
                    (int) (mBG.getHeight() * mScale), true);
            // Characters are walked right to left, and `right` tracks the left edge of the last
            // glyph drawn.
            for (int i = mDisplay.length() - 1; i >= 0; --i) {
                char ch = mDisplay.charAt(i);
                Bitmap b = getBitmapByChar(ch);
                // Each non-point glyph gets a background cell behind it and moves `right` left by
                // its own width.
                if (ch != '.') {
                    left = right - b.getWidth();
                    top = (getHeight() - b.getHeight()) >> 1;
                    canvas.drawBitmap(scaleBG, left, top, null);
                    canvas.drawBitmap(b, left, top, null);
                    right = right - b.getWidth();
                } else {
                    // The point's bottom is aligned with the bottom of a centred '0' glyph. For
                    // example, with height 100 and a '0' height of 60, down = 100 - 20 = 80; a
                    // point 10 high then gets top = 70. The point does not move `right`, so the
                    // next glyph is placed at the same right edge.
                    int down = getHeight() - ((getHeight() - getBitmapByChar('0').getHeight()) / 2);
                    left = right - b.getWidth();
                    top = down - b.getHeight();
                    canvas.drawBitmap(b, left, top, null);
                }
            }
        }
        // This fills the remaining width with whole background tiles and stops when less than one
        // tile fits. The zero-width check stops the loop from running forever.
        while (scaleBG.getWidth() > 0 && right > 0 && right >= scaleBG.getWidth()) {
            left = right - scaleBG.getWidth();
            top = (getHeight() - scaleBG.getHeight()) >> 1;
            canvas.drawBitmap(scaleBG, left, top, null);
            right = right - scaleBG.getWidth();
        }
    }

    private Bitmap getBitmapByChar(char ch) {
        // An unrecognised character falls back to the '0' glyph.
        Bitmap b = mD0;
        switch (ch) {
            case '0':
                b = mD0;
                break;
            case '1':
                b = mD1;
                break;
            case '2':
                b = mD2;
                break;
            case '3':
                b = mD3;
                break;
            case '4':
                b = mD4;
                break;
            case '5':
                b = mD5;
                break;
            case '6':
                b = mD6;
                break;
            case '7':
                b = mD7;
                break;
            case '8':
                b = mD8;
                break;
            case '9':
                b = mD9;
                break;
            case '.':
                b = mPoint;
                break;
            case 'e':
                b = mE;
                break;
            case '+':
                b = mAdd;
                break;
            case '-':
                b = mMinus;
                break;
            default:
                break;
        }
        return Bitmap.createScaledBitmap(b, (int) (b.getWidth() * mScale), (int) (b.getHeight() * mScale),
                true);
    }

    public void tryToSetLength(int length) {
        if (length > 0) {
            // The scale assumes every glyph is as wide as '0'. For example, width 400, '0' width
            // 50 and length 10 give 400/500 - 0.001 = 0.799. The small subtraction keeps the
            // truncated glyph widths from overrunning the view. Length 4 gives 2.0, which is
            // capped to 1, so glyphs are never enlarged. Length 0 leaves mScale unchanged.
            mScale = getWidth() * 1.0 / (mD0.getWidth() * length) - 0.001;
            if (mScale > 1) {
                mScale = 1;
            }
        }
    }

    private int getMaxLength() {
        CalculatorApp app = CalculatorApp.getInstance();
        int result = app.getMaxDigit();
        return result;
    }

    private void loadResource() {
        mD1 = BitmapFactory.decodeResource(getResources(), R.drawable.pic1);
        mD2 = BitmapFactory.decodeResource(getResources(), R.drawable.pic2);
        mD3 = BitmapFactory.decodeResource(getResources(), R.drawable.pic3);
        mD4 = BitmapFactory.decodeResource(getResources(), R.drawable.pic4);
        mD5 = BitmapFactory.decodeResource(getResources(), R.drawable.pic5);
        mD6 = BitmapFactory.decodeResource(getResources(), R.drawable.pic6);
        mD7 = BitmapFactory.decodeResource(getResources(), R.drawable.pic7);
        mD8 = BitmapFactory.decodeResource(getResources(), R.drawable.pic8);
        mD9 = BitmapFactory.decodeResource(getResources(), R.drawable.pic9);
        mD0 = BitmapFactory.decodeResource(getResources(), R.drawable.pic0);
        mPoint = BitmapFactory.decodeResource(getResources(), R.drawable.point);
        mE = BitmapFactory.decodeResource(getResources(), R.drawable.pic_e);
        mAdd = BitmapFactory.decodeResource(getResources(), R.drawable.pic_add);
        mMinus = BitmapFactory.decodeResource(getResources(), R.drawable.pic_minus);
        mBG = BitmapFactory.decodeResource(getResources(), R.drawable.pic_bg);
        mError = BitmapFactory.decodeResource(getResources(), R.drawable.pic_error);
    }

    @Override
    public void displayValue(double v) {
        // Formatting is delegated to Utils, limited by the app's maximum digit count.
        String ret = Utils.getDisplayByValueAndLength(v, getMaxLength());
        mDisplay = ret;
        mIsError = false;
        invalidate();
    }

    @Override
    public void displayInput(String str) {
        // Empty input is shown as "0".
        if (str.length() <= 0) str = "0";
        // Input longer than the digit limit is parsed and reformatted to fit, instead of being
        // shown raw.
        if (str.length() > getMaxLength()) {
            double data = Utils.parseStringToDouble(str);
            str = Utils.getDisplayByValueAndLength(data, getMaxLength());
        }
        mDisplay = str;
        mIsError = false;
        invalidate();
    }

    @Override
    public void showError() {
        // The text is kept, so the next displayValue, displayInput or reset clears the error and
        // shows text again.
        mIsError = true;
        invalidate();
    }

    public void reset() {
        this.mDisplay = "0";
        this.mIsError = false;
        invalidate();
    }
}
