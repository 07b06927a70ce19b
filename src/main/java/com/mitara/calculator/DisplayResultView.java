/*
 * Shows a calculator result as a right-aligned row of pre-drawn character bitmaps on a grid of
 * background cells, and builds clipboard preview bitmaps from the same glyphs. The constructor
 * decodes every bitmap on a background thread; the volatile resourcesReady flag keeps onDraw and
 * onMeasure idle until decoding ends, and onResourcesLoaded then posts a RESOURCE_LOADED event and
 * requests a new layout. displayInput, displayValue, reset and showError change displayedText or
 * showingError, refresh the accessibility description and invalidate. Per-position transparency
 * comes from a map set through updateDigitAlphaMap, keyed by position index as a string.
 */
package com.mitara.calculator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

/**
 * ZH: 展示结果的View
 */
public class DisplayResultView extends View implements IDisplay {

    private static final String TAG = "DisplayResultView";

    /**
     * The glyph fields are written on the loader thread and read on the UI thread; the later
     * volatile write to resourcesReady, checked first in onDraw and onMeasure, is what makes them
     * visible there.
     */
    private Bitmap oneBitmap;
    private Bitmap twoBitmap;
    private Bitmap threeBitmap;
    private Bitmap fourBitmap;
    private Bitmap fiveBitmap;
    private Bitmap sixBitmap;
    private Bitmap sevenBitmap;
    private Bitmap eightBitmap;
    private Bitmap nineBitmap;
    private Bitmap zeroBitmap;
    private Bitmap pointBitmap;
    private Bitmap addBitmap;
    private Bitmap minusBitmap;
    private Bitmap eBitmap;
    private Bitmap commaBitmap;
    private Bitmap errorBitmap;
    /**
     * One empty cell: its width is the horizontal step for each drawn character, and it also tiles
     * the unused width left of the number.
     */
    private Bitmap backgroundBitmap;
    private Bitmap contentBgBitmap;
    private Bitmap moreDigitBitmap;
    private Bitmap clipboardBgBitmap;
    private Bitmap aBitmap;
    private Bitmap nBitmap;
    private Bitmap sBitmap;

    private String displayedText = "0";
    private boolean showingError = false;
    /**
     * resourcesReady is set at the end of loadBitmapsInBackground; resourceLoaded is set
     * afterwards in onResourcesLoaded and is what isResourceLoaded reports.
     */
    private volatile boolean resourcesReady = false;
    /**
     * Gap width used to centre a comma between two digit cells in onDraw.
     */
    private int resultMargin;
    private Paint digitPaint = new Paint();
    /**
     * Null means every position is drawn fully opaque, because getValue then returns its default.
     */
    private Map<String, Float> valueMap = null;
    private AtomicBoolean resourceLoaded = new AtomicBoolean(false);

    public DisplayResultView(Context context) {
        this(context, null);
    }

    public DisplayResultView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DisplayResultView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // runAsync uses the common fork-join pool, so decoding never blocks the UI thread; if
        // loading throws, the thenRun stage is skipped and no RESOURCE_LOADED event is sent.
        CompletableFuture.runAsync(this::loadBitmapsInBackground).thenRun(this::onResourcesLoaded);
        resultMargin = (int) getResources().getDimension(R.dimen.result_number_margin);
    }

    /**
     * Maps one character to its glyph and returns the result of createScaledBitmap at the glyph's
     * own size. Calling it before loading ends throws a NullPointerException, since the fields are
     * still null.
     */
    private Bitmap getCharBitmap(char c) {
        Bitmap bitmap;
        switch (c) {
            case '0':
                bitmap = zeroBitmap;
                break;
            case '1':
                bitmap = oneBitmap;
                break;
            case '2':
                bitmap = twoBitmap;
                break;
            case '3':
                bitmap = threeBitmap;
                break;
            case '4':
                bitmap = fourBitmap;
                break;
            case '5':
                bitmap = fiveBitmap;
                break;
            case '6':
                bitmap = sixBitmap;
                break;
            case '7':
                bitmap = sevenBitmap;
                break;
            case '8':
                bitmap = eightBitmap;
                break;
            case '9':
                bitmap = nineBitmap;
                break;
            case '.':
                bitmap = pointBitmap;
                break;
            case '+':
                bitmap = addBitmap;
                break;
            case '-':
                bitmap = minusBitmap;
                break;
            case 'e':
                bitmap = eBitmap;
                break;
            case ',':
                bitmap = commaBitmap;
                break;
            case 'a':
                bitmap = aBitmap;
                break;
            case 'n':
                bitmap = nBitmap;
                break;
            case 's':
                bitmap = sBitmap;
                break;
            // Any unmapped character, such as an upper-case 'E', is drawn as the zero glyph.
            default:
                bitmap = zeroBitmap;
                break;
        }
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    /**
     * Decodes each drawable synchronously; it is only called from loadBitmapsInBackground, off the
     * UI thread.
     */
    private void loadBitmaps() {
        zeroBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic0);
        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_bg);
        oneBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic1);
        twoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic2);
        threeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic3);
        fourBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic4);
        fiveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic5);
        sixBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic6);
        sevenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic7);
        eightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic8);
        nineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic9);
        pointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.point);
        eBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_e);
        addBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_add);
        minusBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_minus);
        errorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_error);
        commaBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.comma);
        contentBgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.content_bg);
        moreDigitBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.more_digit);
        clipboardBgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.clipboard_bg);
        aBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_a);
        nBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_n);
        sBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_s);
    }

    /**
     * In error mode the description is the error string resource; otherwise it is the raw
     * displayedText, including any sign, point or exponent.
     */
    private void updateContentDescription() {
        setContentDescription(showingError
                ? CalculatorApp.getInstance().getString(R.string.cd_error)
                : displayedText);
    }

    private void onResourcesLoaded() {
        DebugLog.log(TAG, "complete load resource");
        // compareAndSet only moves false to true; loadBitmapsInBackground cleared the flag before
        // decoding started.
        resourceLoaded.compareAndSet(false, true);
        EventBus.getDefault().post(new CommonEvent(CommonEvent.RESOURCE_LOADED));
        // onMeasure skipped sizing before loading, so layout is requested again, on the UI thread,
        // now that the bitmaps exist.
        post(this::requestLayout);
    }

    private void loadBitmapsInBackground() {
        // Cleared first, so isResourceLoaded reports false for the whole time decoding runs.
        resourceLoaded.set(false);
        loadBitmaps();
        // The touch listener is attached only after every bitmap has been decoded.
        setOnTouchListener(EventListener.getInstance());
        // Written last, so any reader that sees true also sees all the decoded bitmaps.
        resourcesReady = true;
        DebugLog.log(TAG, "Loading image resources finished in thread");
    }

    private int getMaxLength() {
        return Calculator.getInstance().getMaxDigit();
    }

    /***
     * ZH：显示输入的数字
     */
    @Override
    public void displayInput(String input) {
        // Empty input shows as "0".
        String displayInput = input.length() > 0 ? input : "0";
        // A decimal point gets one extra character of room. Example with a maximum of 10:
        // "1234567.891" has 11 characters and a limit of 11, so it is kept as typed; "12345678901"
        // exceeds 10 and is reformatted through Utils.getDisplayByValueAndLength.
        int maxLimit = displayInput.contains(".") ? getMaxLength() + 1 : getMaxLength();
        if (displayInput.length() > maxLimit) {
            BigDecimal number = Utils.parseStringToDecimal(displayInput);
            displayInput = Utils.getDisplayByValueAndLength(number, getMaxLength());
        }
        displayedText = displayInput;
        showingError = false;
        updateContentDescription();
        invalidate();
    }

    /***
     * ZH：显示BigDecimal类型的数字
     */
    @Override
    public String displayValue(BigDecimal value) {
        String display;
        // A negative zero keeps its plain toString form; every other value is passed through the
        // length-limited formatter.
        if (Utils.isNegativeZero(value.toString())) {
            display = value.toString();
        } else {
            display = Utils.getDisplayByValueAndLength(value, Calculator.mMaxNumberPort);
        }
        displayedText = display;
        showingError = false;
        updateContentDescription();
        invalidate();
        return display;
    }

    /**
     * Returns glyphs for the first N characters. N is length, or length + 1 when a '.' occurs
     * before index length; a string that already fits returns all its characters, and null or
     * empty input returns null. Example: "123.4567" with length 5 has its point at index 3, so N
     * is 6 and the glyphs spell "123.45".
     */
    public Bitmap[] getBitmapByDecimal(String decimal, int length) {
        if (!TextUtils.isEmpty(decimal)) {
            int decimalLen = decimal.length();
            int maxNeedDrawLen = decimal.contains(".") && decimal.indexOf(".") < length ? length + 1 : length;
            if (decimal.length() <= maxNeedDrawLen) {
                maxNeedDrawLen = decimalLen;
            }
            Bitmap[] bitmaps = new Bitmap[maxNeedDrawLen];
            for (int i = 0; i < bitmaps.length; i++) {
                bitmaps[i] = getCharBitmap(decimal.charAt(i));
            }
            return bitmaps;
        }
        return null;
    }

    public Bitmap getClipboardBg() {
        return clipboardBgBitmap;
    }

    /**
     * Draws onto a mutable ARGB_8888 copy of contentBgBitmap, so the shared background stays
     * unchanged. Glyphs are scaled by the ratio of the more-digit marker's size to the zero
     * glyph's size, so a zero-width glyph fills one marker cell. The row of textItemMaxCharNum
     * cells is centred: with bgW 300, moreX 20 and 10 cells, squareBaseX = 300 - (300 - 200) / 2 =
     * 250, and the cells span 50 to 250.
     */
    public Bitmap getClipboardContentBitmap(String content, int textItemMaxCharNum) {
        Bitmap[] bitmaps = getBitmapByDecimal(content, textItemMaxCharNum);
        Bitmap background = contentBgBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(background);
        if (bitmaps != null && bitmaps.length > 0) {
            boolean needShowMore = needShowMore(content, textItemMaxCharNum);
            canvas.save();
            int moreX = moreDigitBitmap.getWidth();
            int moreY = moreDigitBitmap.getHeight();
            int bgW = contentBgBitmap.getWidth();
            int bgH = contentBgBitmap.getHeight();
            float scaleX = moreX * 1F / zeroBitmap.getWidth();
            float scaleY = moreY * 1F / zeroBitmap.getHeight();
            int squareBaseX = bgW - (bgW - moreX * textItemMaxCharNum) / 2;
            int sourceY = 0;
            int squareTopY = (bgH - moreY) / 2;
            int squareBottomY = squareTopY + moreY;

            Rect src = new Rect();
            RectF square = new RectF();
            // For the error text, the marker fills the rightmost cell and a left strip of
            // errorBitmap, zero-glyph width times (cells - 1), is stretched into the cells to its
            // left.
            if (ILogic.ERROR.equals(content)) {
                canvas.drawBitmap(moreDigitBitmap, squareBaseX - moreX, squareTopY, null);
                src.set(0, sourceY, zeroBitmap.getWidth() * (textItemMaxCharNum - 1), zeroBitmap.getHeight());
                square.set(squareBaseX - moreX - (textItemMaxCharNum - 1) * moreX, squareBottomY - moreY, squareBaseX - moreX,
                        squareBottomY);
                canvas.drawBitmap(errorBitmap, src, square, null);
            } else {
                int squareLeftX = squareBaseX;
                // Walks from the last glyph to the first, moving squareLeftX left by each scaled
                // width. When content is truncated, the last slot becomes the marker, and a '.'
                // just before it is skipped so the row never ends in a point.
                for (int i = bitmaps.length - 1; i >= 0; i--) {
                    if (needShowMore && i == bitmaps.length - 1) {
                        squareLeftX -= moreX;
                        canvas.drawBitmap(moreDigitBitmap, squareLeftX, squareTopY, null);
                    } else if (needShowMore && i == bitmaps.length - 2 && content.charAt(i) == '.') {
                        //do not show '.'
                    } else {
                        Bitmap bitmap = bitmaps[i];
                        src.set(0, sourceY, bitmap.getWidth(), bitmap.getHeight());
                        // Right edge at squareLeftX and bottom at squareBottomY, so glyphs of
                        // different heights share a baseline.
                        square.set(squareLeftX - bitmap.getWidth() * scaleX,
                                squareBottomY - bitmap.getHeight() * scaleY, squareLeftX, squareBottomY);
                        canvas.drawBitmap(bitmap, src, square, null);
                        squareLeftX -= bitmap.getWidth() * scaleX;
                    }
                }
            }
            canvas.restore();
        }
        return background;
    }

    /***
     * ZH: 获取当前显示的数字长度
     */
    public int getDisplayedLength() {
        // Error counts as 5, matching the five error segments in onDraw. Otherwise the point is
        // not counted but sign and exponent characters are: "-12.5" gives 4.
        return showingError && errorBitmap != null
                ? 5
                : (this.displayedText != null ? (displayedText.contains(".") ? displayedText.length() - 1 : displayedText.length()) : 0);
    }

    /***
     * ZH: 获取当前显示的数字宽度
     */
    public int getResultWidth() {
        // Text width assumes every character is as wide as the zero glyph; it throws if called
        // outside error mode before loading.
        return showingError && errorBitmap != null
                ? errorBitmap.getWidth()
                : (getDisplayedLength() * zeroBitmap.getWidth());
    }

    /***
     * ZH: 获取单个字符的宽度
     */
    public int getSingleCharWidth() {
        // Returns 0 until the bitmaps are loaded.
        return backgroundBitmap != null ? backgroundBitmap.getWidth() : 0;
    }

    /***
     * ZH：获取key对应的值，没有则返回默认值
     */
    public float getValue(String key, Float defaultValue) {
        if (valueMap == null) {
            return defaultValue;
        }
        if (valueMap.containsKey(key)) {
            return valueMap.get(key);
        }
        return defaultValue;
    }

    /**
     * Keeps the caller's map itself, so later changes to it show on the next draw.
     */
    public void updateDigitAlphaMap(Map<String, Float> digitAlphaMap) {
        this.valueMap = digitAlphaMap;
    }

    /***
     * ZH：返回是否资源加载完毕
     */
    public boolean isResourceLoaded() {
        return resourceLoaded.get();
    }

    /**
     * Uses the same limit as getBitmapByDecimal: true when content is longer than what fits.
     * "123.4567" with 5 gives 8 > 6, so true.
     */
    public boolean needShowMore(String content, int textItemMaxCharNum) {
        return content.contains(".") && content.indexOf(".") < textItemMaxCharNum
                ? content.length() > textItemMaxCharNum + 1
                : (content.length() > textItemMaxCharNum);
    }

    /***
     * ZH：绘制数字
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn, not even the background, until loading ends.
        if (!resourcesReady) {
            DebugLog.log(TAG, "onDraw, prepare is not ready");
            return;
        }
        if (backgroundBitmap == null) {
            DebugLog.log(TAG, "onDraw, image is null");
            return;
        }

        int boardWidth = getWidth();
        int startX;
        int charWidth;
        int charHeight;
        boolean isLand = Utils.isLandscape(getContext());
        // The error image is cut into five equal strips by integer division (a width of 250 gives
        // strips of 50), each using the alpha stored under keys "0" to "4".
        if (showingError) {
            // ZH: 错误图片分5段绘制，每段可单独设置透明度
            startX = boardWidth - errorBitmap.getWidth();
            charHeight = getHeight() - errorBitmap.getHeight();
            // Landscape aligns the image to the bottom of the view; portrait centres it
            // vertically.
            int startY = isLand ? charHeight : (charHeight >> 1);
            for (int i = 0; i < 5; i++) {
                int startLeftX = errorBitmap.getWidth() / 5 * i;
                int startRightX = errorBitmap.getWidth() / 5 * (i + 1);
                float value = getValue(String.valueOf(i), 1.0F);
                digitPaint.setAlpha((int) (value * 255.0F));
                // In landscape the last segment is widened by 2 pixels
                Rect srcRect = new Rect(startLeftX, 0, isLand && i == 4 ? startRightX + 2 : startRightX, errorBitmap.getHeight());
                Rect dstRect = new Rect(startLeftX + startX, startY, startRightX + startX + (isLand && i == 4 ? 2 : 0),
                        errorBitmap.getHeight() + startY);
                canvas.drawBitmap(errorBitmap, srcRect, dstRect, digitPaint);
            }
        } else {
            // signIndex is the alpha key of each character, counted from the left without the
            // point. For "12.5" it starts at 2: '5' uses key "2", the '.' reuses key "1" of the
            // digit to its left, '2' uses "1" and '1' uses "0".
            boolean isPoint = false;
            int index = 0;
            int signIndex = displayedText.length() - 1;
            if (displayedText.contains(".")) {
                signIndex = signIndex - 1;
                isPoint = true;
            }
            // ZH: 从右往左，整数部分每三位数字添加‘,’
            int commaIndex = 0;
            // Characters are drawn right to left; each non-point character takes one cell and
            // reduces boardWidth, which right-aligns the number.
            for (int i = displayedText.length() - 1; i >= 0; --i) {
                char c = displayedText.charAt(i);
                Bitmap bitmap = getCharBitmap(c);
                float value = getValue(String.valueOf(signIndex), 1.0F);
                digitPaint.setAlpha((int) (value * 255.0F));
                if (c != '.') {
                    signIndex--;
                    startX = boardWidth - backgroundBitmap.getWidth();
                    charHeight = getHeight();
                    // The top y of the cell: bottom-aligned in landscape, centred in portrait.
                    int charTop = isLand ? (charHeight - backgroundBitmap.getHeight()) : (charHeight - bitmap.getHeight()) >> 1;
                    canvas.drawBitmap(backgroundBitmap, startX, charTop, null);
                    canvas.drawBitmap(bitmap, startX, charTop, digitPaint);
                    boardWidth -= backgroundBitmap.getWidth();
                    // No commas are drawn while still in the fraction (the point not yet passed)
                    // or anywhere in exponent form.
                    if (isPoint && index == 0 || displayedText.contains("e")) {
                        continue;
                    }
                    // commaIndex counts integer cells; on the fourth, a comma goes in the gap to
                    // the right of that cell and the count restarts at 1. "1234567" gets commas
                    // after '4' and after '1', showing 1,234,567.
                    commaIndex++;
                    // A leading minus sign never gets a comma after it, so "-123" does not show
                    // "-,123".
                    if (!(displayedText.contains("-") && i == 0)) {
                        if (commaIndex == 4) {
                            Bitmap commaBitmap = getCharBitmap(',');
                            canvas.drawBitmap(commaBitmap,
                                    startX + bitmap.getWidth() + (resultMargin - commaBitmap.getWidth()) / 2,
                                    charTop, digitPaint);
                            commaIndex = 1;
                        }
                    }
                } else {
                    // The point takes no cell: it sits just right of the current boardWidth,
                    // bottom-aligned to the view.
                    canvas.drawBitmap(bitmap, boardWidth - bitmap.getWidth(), getHeight() - bitmap.getHeight(),
                            digitPaint);
                    index++;
                }
            }

        }
        // Fills the remaining width left of the number with empty cells at the same top as the
        // digits; a leftover narrower than one cell stays blank.
        charHeight = isLand ? (getHeight() - backgroundBitmap.getHeight())
                : (getHeight() - backgroundBitmap.getHeight()) >> 1;
        charWidth = backgroundBitmap.getWidth();
        while (boardWidth >= charWidth) {
            boardWidth -= charWidth;
            canvas.drawBitmap(backgroundBitmap, boardWidth, charHeight, null);
        }
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(DisplayResultView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(DisplayResultView.class.getName());
        // The node text is always displayedText, even in error mode, while the content description
        // shows the error string.
        info.setText(displayedText);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Before loading, the measurement from super stands; onResourcesLoaded asks for a new
        // layout once the bitmaps exist.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!resourcesReady) {
            DebugLog.log(TAG, "onMeasure, prepare is not ready");
            return;
        }
        if (zeroBitmap == null) {
            DebugLog.log(TAG, "onMeasure, image is null");
            return;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        // With a wrap_content height, the view is as tall as the zero glyph and takes its width
        // from the spec size.
        if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), zeroBitmap.getHeight());
        }
    }

    @Override
    public void reset() {
        // Clears any error and shows "0".
        displayedText = "0";
        showingError = false;
        updateContentDescription();
        invalidate();
    }

    /***
     * ZH：显示错误
     */
    @Override
    public void showError() {
        // displayedText is kept; the next displayInput, displayValue or reset leaves error mode.
        showingError = true;
        updateContentDescription();
        invalidate();
    }

}
