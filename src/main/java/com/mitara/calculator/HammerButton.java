/*
 * Calculator key that registers the shared EventListener for clicks and also forwards touches to
 * it. When highlighted, it draws a focus bitmap in its top-right corner.
 */
package com.mitara.calculator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class HammerButton extends ImageButton implements IHighlight {
    /**
     * Static, so all buttons share one decoded bitmap. It is decoded lazily and reloaded after
     * onRefreshBitmap clears it.
     */
    private static Bitmap focusBitmap;
    private boolean highlighted = false;

    public HammerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnClickListener(EventListener.getInstance());
        if (focusBitmap == null) {
            focusBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.focus);
        }
    }

    /**
     * In landscape only the mr button shows its highlight.
     */
    private boolean isHighlightVisible() {
        boolean ret = highlighted;
        boolean landscape = Utils.isLandscape(this.getContext());
        if (landscape && getId() != R.id.mr) {
            ret = false;
        }
        return ret;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (focusBitmap == null) {
            focusBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.focus);
        }
        if (isHighlightVisible() && focusBitmap != null) {
            // Example: width 120, bitmap 20 and right padding 8 give x = 92. y is the top padding.
            double locX = getWidth() - focusBitmap.getWidth();
            float hlPaddingRight = getResources().getInteger(R.integer.highlight_padding_right);
            float hlPaddingTop = getResources().getInteger(R.integer.highlight_padding_top);
            locX = locX - hlPaddingRight;
            double locY = hlPaddingTop;
            canvas.drawBitmap(focusBitmap, (float) locX, (float) locY, null);
        }
    }

    @Override
    public void setHighlight() {
        highlighted = true;
        invalidate();
    }

    @Override
    public void cancelHighlight() {
        highlighted = false;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super runs first so normal press and click handling still happens. The result comes from
        // EventListener.
        super.onTouchEvent(event);
        return EventListener.getInstance().onTouch(this, event);
    }

    /**
     * The next onDraw decodes the bitmap again from current resources.
     */
    public static void onRefreshBitmap() {
        focusBitmap = null;
    }
}
