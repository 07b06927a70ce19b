/*
 * Renders a calculator's input expression as a right-aligned row of dot-matrix glyph images, and
 * lets the row be dragged sideways when it is wider than the view. The constructor decodes the
 * glyph bitmaps on a background thread. Until the volatile ready flag is set, onDraw and onMeasure
 * do nothing, and a posted requestLayout re-measures once loading ends. The expression arrives as
 * a list of Item objects through showProcedure or the saved-state methods, and onDraw turns those
 * items into glyph slots via getDisplayBitmap; displayInput and displayValue store a separate
 * formatted text that getDisplayValue and accessibility report but onDraw never draws. The
 * scrolling methods beginTranslate, movePosition and endTranslate share offset, maxOffset and the
 * translating flag with onDraw.
 */
package com.mitara.calculator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DisplayInputView extends View implements IDisplay{

	/**
	 * Glyph images, all null until loadBitmaps runs on the loader thread; the UI thread sees these
	 * writes through the later volatile write of ready.
	 */
	private Bitmap bgBitmap = null;
	private Bitmap backBitmap = null;
	private Bitmap fracBitmap = null;
	private Bitmap modBitmap = null;
	private Bitmap leftParenBitmap = null;
	private Bitmap rightParenBitmap = null;
	private Bitmap piBitmap = null;
	private Bitmap sqrtBitmap = null;
	private Bitmap plusBitmap = null;
	private Bitmap minusBitmap = null;
	private Bitmap multiplyBitmap = null;
	private Bitmap divBitmap = null;
	private Bitmap digit0Bitmap = null;
	private Bitmap digit1Bitmap = null;
	private Bitmap digit2Bitmap = null;
	private Bitmap digit3Bitmap = null;
	private Bitmap digit4Bitmap = null;
	private Bitmap digit5Bitmap = null;
	private Bitmap digit6Bitmap = null;
	private Bitmap digit7Bitmap = null;
	private Bitmap digit8Bitmap = null;
	private Bitmap digit9Bitmap = null;
	private Bitmap dotBitmap = null;
	private Bitmap eBitmap = null;
	private Bitmap rBitmap = null;
	private Bitmap aBitmap = null;
	private Bitmap xUpperBitmap = null;
	private Bitmap negativeBitmap = null;
	private Bitmap powerBitmap = null;
	private Bitmap poundBitmap = null;
	private Bitmap equalsBitmap = null;
	private Bitmap power0Bitmap = null;
	private Bitmap power1Bitmap = null;
	private Bitmap power2Bitmap = null;
	private Bitmap power3Bitmap = null;
	private Bitmap power4Bitmap = null;
	private Bitmap power5Bitmap = null;
	private Bitmap power6Bitmap = null;
	private Bitmap power7Bitmap = null;
	private Bitmap power8Bitmap = null;
	private Bitmap power9Bitmap = null;
	private Bitmap powerMinus1Bitmap = null;
	private Bitmap xSmallBitmap = null;
	private Bitmap lSmallBitmap = null;
	private Bitmap oSmallBitmap = null;
	private Bitmap gSmallBitmap = null;
	private Bitmap sSmallBitmap = null;
	private Bitmap iSmallBitmap = null;
	private Bitmap nSmallBitmap = null;
	private Bitmap cSmallBitmap = null;
	private Bitmap aSmallBitmap = null;
	private Bitmap tSmallBitmap = null;
	private Bitmap hSmallBitmap = null;
	private Bitmap eSmallBitmap = null;

	/**
	 * Formatted text from displayInput or displayValue, returned by getDisplayValue and used as
	 * accessibility node text; onDraw draws items instead.
	 */
	private String displayText = "0";

	/**
	 * Expression pieces in display order; showProcedure and onRestoreInstanceState replace the
	 * whole list, and reset empties it.
	 */
	private List<Item> items = new ArrayList<Item>();

	private boolean showBack = false;
	/**
	 * Set only by the loader thread after every decode; volatile so the UI thread sees it,
	 * together with the bitmap fields assigned before it.
	 */
	private volatile boolean ready = false;

	private Map<String, Float> digitAlphaMap = null;

	/**
	 * Pixel spacing between glyph slots, recomputed on each onDraw: zero in landscape, a dimension
	 * resource in portrait. isOverflow uses whatever value the last draw left.
	 */
	private int gap = 0;

	/**
	 * While true, onDraw keeps the current drag offset instead of resetting it to zero.
	 */
	private boolean translating = false;

	/**
	 * Last touch x seen by beginTranslate or movePosition, so each move applies only the change
	 * since the previous event.
	 */
	private int lastTouchX = 0;
	/**
	 * Horizontal shift in pixels added to every background tile and glyph; positive values push
	 * the right-aligned row rightwards to reveal its start. maxOffset is the row's overflow width
	 * as computed by the last onDraw.
	 */
	private int offset = 0;
	private int maxOffset = 0;

	public DisplayInputView(Context context) {
		this(context, null);
	}

	public DisplayInputView(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}

	/**
	 * Setting ready only after loadBitmaps returns keeps onDraw and onMeasure off half-loaded
	 * fields, and requestLayout is posted so the view is measured again with the digit height once
	 * glyphs exist.
	 */
	public DisplayInputView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				loadBitmaps();
				setOnTouchListener(EventListener.getInstance());
				ready = true;
				postDelayed(new Runnable() {
					
					@Override
					public void run() {
						requestLayout();
					}
				}, 0);
				DebugLog.log(DisplayInputView.class.getSimpleName(),"Loading image resources finished");
			}
		}).start();
	}

	/**
	 * Maps one character of a value string to its glyph; any character not listed, such as '+', is
	 * drawn as a zero.
	 */
	private Bitmap getCharBitmap(char ch){
		switch (ch) {
		case '0':
			return digit0Bitmap;
		case '1':
			return digit1Bitmap;
		case '2':
			return digit2Bitmap;
		case '3':
			return digit3Bitmap;
		case '4':
			return digit4Bitmap;
		case '5':
			return digit5Bitmap;
		case '6':
			return digit6Bitmap;
		case '7':
			return digit7Bitmap;
		case '8':
			return digit8Bitmap;
		case '9':
			return digit9Bitmap;
		case '.':
			return dotBitmap;
		case 'e':
			return eBitmap;
		case '-':
			return negativeBitmap;
		}
		return digit0Bitmap;
	}

	/**
	 * Runs on the loader thread before ready is set; every glyph the view can draw is decoded here
	 * up front, so later drawing only looks up fields.
	 */
	private void loadBitmaps() {

		bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_bg);
		backBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_back);

		fracBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_frac);
		modBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_mod);
		leftParenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_left_parent);
		rightParenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_right_parent);
		piBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_pi);
		sqrtBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_sqrt);

		plusBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_plus);
		minusBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_minus);
		multiplyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_multiply);
		minusBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_minus);
		divBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_div);

		digit0Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_0);
		digit1Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_1);
		digit2Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_2);
		digit3Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_3);
		digit4Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_4);
		digit5Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_5);
		digit6Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_6);
		digit7Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_7);
		digit8Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_8);
		digit9Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_9);

		power0Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_power_0);
		power1Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_power_1);
		power2Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_power_2);
		power3Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_power_3);
		power4Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_power_4);
		power5Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_power_5);
		power6Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_power_6);
		power7Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_power_7);
		power8Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_power_8);
		power9Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_power_9);
		powerMinus1Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_power_minus_1);

		xSmallBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_x_small);
		lSmallBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_l_small);
		oSmallBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_o_small);
		gSmallBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_g_small);
		sSmallBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_s_small);
		iSmallBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_i_small);
		nSmallBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_n_small);
		cSmallBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_c_small);
		tSmallBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_t_small);
		aSmallBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_a_small);
		hSmallBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_h_small);
		eSmallBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_e_small);

		dotBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_dot);
		eBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_e);
		rBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_r);
		aBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_a);
		xUpperBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_x_uper);
		negativeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_negative);
		powerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_power);

		poundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_pound);
		equalsBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_array_equals);

	}

	// Glyphs for an operator item; function names end with a null slot that is left blank when drawn.
	private Bitmap[] getOperatorBitmaps(Item item){
		Bitmap[] array = null;
		// Items that are neither operators nor operator-values, and operator codes with no case
		// below, yield null, which both callers treat as nothing to draw or count.
		if (item.mIsOp || item.isOpValue()){
			switch (item.mOp) {
			case Item.OP_EQUALS:
				array = new Bitmap[]{equalsBitmap};
				break;
			case Item.OP_RIGHTPAREN:
				array = new Bitmap[]{rightParenBitmap};
				break;
			case Item.OP_ADD:
				array = new Bitmap[]{plusBitmap};
				break;
			case Item.OP_MINUS:
				array = new Bitmap[]{minusBitmap};
				break;
			case Item.OP_MUL:
				array = new Bitmap[]{multiplyBitmap};
				break;
			case Item.OP_DIV:
				array = new Bitmap[]{divBitmap};
				break;
			case Item.OP_SQRT:
				array = new Bitmap[]{sqrtBitmap};
				break;
			case Item.OP_YX:
				array = new Bitmap[]{powerBitmap};
				break;
			case Item.OP_XY:
				array = new Bitmap[]{xUpperBitmap,sqrtBitmap};
				break;
			case Item.OP_EE:
				array = new Bitmap[]{eBitmap,eBitmap};
				break;
			case Item.OP_MOD:
				array = new Bitmap[]{modBitmap};
				break;
			case Item.OP_FAC:
				array = new Bitmap[]{fracBitmap};
				break;
			case Item.OP_EX:
				array = new Bitmap[]{eSmallBitmap};
				break;
			case Item.OP_2X:
				array = new Bitmap[]{digit2Bitmap};
				break;
			case Item.OP_NEGATE:
				array = new Bitmap[]{negativeBitmap};
				break;
			case Item.OP_LEFTPAREN:
				array = new Bitmap[]{leftParenBitmap};
				break;
			case Item.OP_PI:
				array = new Bitmap[]{piBitmap};
				break;
			case Item.OP_RANDOM:
				array = new Bitmap[]{rBitmap,aSmallBitmap,nSmallBitmap,poundBitmap};
				break;
			case Item.OP_ANS:
				array = new Bitmap[]{aBitmap,nSmallBitmap,sSmallBitmap};
				break;
			case Item.OP_LOG:
				array = new Bitmap[]{lSmallBitmap,oSmallBitmap,gSmallBitmap,null};
				break;
			case Item.OP_SIN:
				array = new Bitmap[]{sSmallBitmap,iSmallBitmap,nSmallBitmap,null};
				break;
			case Item.OP_COS:
				array = new Bitmap[]{cSmallBitmap,oSmallBitmap,sSmallBitmap,null};
				break;
			case Item.OP_TAN:
				array = new Bitmap[]{tSmallBitmap,aSmallBitmap,nSmallBitmap,null};
				break;
			case Item.OP_LN:
				array = new Bitmap[]{lSmallBitmap,nSmallBitmap,null};
				break;
			case Item.OP_SIN_1:
				array = new Bitmap[]{sSmallBitmap,iSmallBitmap,nSmallBitmap,powerMinus1Bitmap,null};
				break;
			case Item.OP_COS_1:
				array = new Bitmap[]{cSmallBitmap,oSmallBitmap,sSmallBitmap,powerMinus1Bitmap,null};
				break;
			case Item.OP_TAN_1:
				array = new Bitmap[]{tSmallBitmap,aSmallBitmap,nSmallBitmap,powerMinus1Bitmap,null};
				break;
			case Item.OP_LOG2:
				array = new Bitmap[]{lSmallBitmap,oSmallBitmap,gSmallBitmap,power2Bitmap,null};
				break;
			case Item.OP_SINH:
				array = new Bitmap[]{sSmallBitmap,iSmallBitmap,nSmallBitmap,hSmallBitmap,null};
				break;
			case Item.OP_COSH:
				array = new Bitmap[]{cSmallBitmap,oSmallBitmap,sSmallBitmap,hSmallBitmap,null};
				break;
			case Item.OP_TANH:
				array = new Bitmap[]{tSmallBitmap,aSmallBitmap,nSmallBitmap,hSmallBitmap,null};
				break;
			case Item.OP_SINH_1:
				array = new Bitmap[]{sSmallBitmap,iSmallBitmap,nSmallBitmap,hSmallBitmap,powerMinus1Bitmap,null};
				break;
			case Item.OP_COSH_1:
				array = new Bitmap[]{cSmallBitmap,oSmallBitmap,sSmallBitmap,hSmallBitmap,powerMinus1Bitmap,null};
				break;
			case Item.OP_TANH_1:
				array = new Bitmap[]{tSmallBitmap,aSmallBitmap,nSmallBitmap,hSmallBitmap,powerMinus1Bitmap,null};
				break;
			case Item.OP_1X:
				array = new Bitmap[]{powerMinus1Bitmap};
				break;
			case Item.OP_X2:
				array = new Bitmap[]{power2Bitmap};
				break;
			case Item.OP_X3:
				array = new Bitmap[]{power3Bitmap};
				break;
			default:
				break;
			}
		}
		return array;
	}

	/**
	 * Compares the row's pixel width (slots times digit width plus gap, less one trailing gap)
	 * with the view width. For 10 slots, 20-pixel digits and a 4-pixel gap the row is 10*24-4 =
	 * 236 pixels, overflowing a 230-pixel view. Needs digit0Bitmap loaded.
	 */
	private boolean isOverflow() {
		int l = getDisplayedLength();
		int w = digit0Bitmap.getWidth();
		int aL = l * (w + gap) - gap;
		return aL > getWidth();
	}

	/**
	 * One glyph per character of a value item's string; operator items and empty strings give
	 * null.
	 */
	private Bitmap[] getValueBitmaps(Item item) {
		if (!item.mIsOp && !TextUtils.isEmpty(item.mValueString)) {
			int length = item.mValueString.length();
			Bitmap[] array = new Bitmap[length];
			for (int i = 0; i < length; ++i) {
				array[i] = getCharBitmap(item.mValueString.charAt(i));
			}
			return array;
		}
		return null;
	}

	/**
	 * When the item list is empty getAllContent returns null, and the previous description is left
	 * in place.
	 */
	private void updateContentDescription() {
		String content = getAllContent();
		if (!TextUtils.isEmpty(content)) {
			setContentDescription(content);
		}
	}

	/**
	 * Joins operator strings and value strings in list order; null for an empty list.
	 */
	private String getAllContent() {
		if (items.size() > 0 ) {
			StringBuilder sb = new StringBuilder();
			for (Item item : items) {
				sb.append(item.mIsOp || item.isOpValue() ? item.getOperatorString() : item.mValueString);
			}
			return sb.toString();
		}
		return null;
	}

	/**
	 * Walks the items from last to first and passes each item's glyphs ahead of those gathered so
	 * far, so the result follows list order; items with no glyphs add nothing. Null entries stay
	 * in the array as blank slots. Also clears showBack on every call.
	 */
	private Bitmap[] getDisplayBitmap() {
		showBack = false;
		Bitmap[] displayBitmaps = new Bitmap[0];
		for (int i = items.size()-1; i >= 0 ; --i) {
			Item item = items.get(i);
			Bitmap[] bitmaps;
			if (item.mIsOp || item.isOpValue()) {
				bitmaps = getOperatorBitmaps(item);
			}else {
				bitmaps = getValueBitmaps(item);
			}
			if (bitmaps != null  && bitmaps.length > 0) {
				displayBitmaps = Utils.mergeArray(bitmaps,displayBitmaps);
			}
		}
		return displayBitmaps;
	}

	/**
	 * From here until endTranslate's delayed reset, onDraw keeps the offset, and this touch x
	 * becomes the base for movePosition's deltas.
	 */
	public void beginTranslate(float x){
		translating = true;
		lastTouchX = (int) x;
	}

	public void endTranslate(float x){
		// translating is cleared 50 ms later; after that the next onDraw resets offset to zero and
		// the row snaps back flush right. No redraw is requested here.
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				translating = false;
			}
		}, 50);
	}

	public String getDisplayValue() {
		return displayText;
	}
	
	/**
	 * Counts glyph slots: each operator's glyph array length, null slots included, plus every
	 * character of the value strings, minus one if the joined value text holds a dot. A value 12.5
	 * followed by a plus gives 4 characters plus 1 slot minus 1, so 4.
	 */
	public int getDisplayedLength() {
		if (items != null) {
			StringBuilder sb = new StringBuilder();
			int size = items.size();
			int opCount = 0;
			for (int i = 0; i < size; i++) {
				Item item = items.get(i);
				if (item.mIsOp || item.isOpValue()) {
					if (getOperatorBitmaps(item) != null) {
						opCount += getOperatorBitmaps(item).length;
					}
				} else {
					sb.append(item.mValueString);
				}
			}
			int length = sb.length();
			opCount += length;
			if (sb.toString().contains(".")) {
				opCount -= 1;
			}
			return opCount;
		}
		return 0;
	}


	@Override
	public void displayInput(String content) {
		// Empty input shows as 0; content must not be null, since length() is called on it first.
		if(content.length() <= 0) {
			content = "0";
		}
		int maxDigit = Calculator.getInstance().getMaxDigit();
		// A dot earns one extra allowed character. With a limit of 9, 1234567890 (10 characters,
		// no dot) is reformatted by Utils to fit, while 12345678.9 (10 characters with a dot) is
		// kept as is.
		if (content.length() > (content.contains(".") ? maxDigit+1 : maxDigit)) {
			content = Utils.getDisplayByValueAndLength(Utils.parseStringToDecimal(content), maxDigit);
		}
		displayText = content;
		invalidate();
	}

	@Override
	public String displayValue(BigDecimal value) {
		// Uses Calculator.mMaxNumberPort as the length, not the getMaxDigit limit of displayInput,
		// and hands the stored text back to the caller.
		String displayValue = Utils.getDisplayByValueAndLength(value, Calculator.mMaxNumberPort);
		displayText = displayValue;
		invalidate();
		return displayValue;
	}

	@Override
	public void showError(){
	}
	
	/**
	 * Scrolls only when the row is wider than the view. Dragging right grows offset and dragging
	 * left shrinks it, and a step that would reach maxOffset or zero is dropped whole, not
	 * clamped: with maxOffset 100 and offset 90, a +15 step gives 105 and is ignored, leaving 90.
	 * lastTouchX is updated either way.
	 */
	public void movePosition(float toX) {
		if (isOverflow()) {
			int moveDistance = (int) toX - lastTouchX;
			int move = offset + moveDistance;
			// Only accept the new offset while it stays inside the scrollable range
			if (moveDistance > 0 ? move < maxOffset : move > 0) {
				offset = move;
			}
			// maxOffset comes from the last onDraw, so this range check uses the row width as last
			// drawn.
			if(offset >= 0 && offset <= maxOffset){
				invalidate();
			}
		}
		lastTouchX = (int) toX;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Draws nothing until the loader thread sets ready.
		if (!ready) {
			DebugLog.log(DisplayInputView.class.getSimpleName(), "onDraw, prepare is not ready");
			return;
		}
		// decodeResource returns null when a resource cannot be decoded; both images are needed
		// for the slot width and the overflow size.
		if (bgBitmap == null || digit0Bitmap == null) {
			DebugLog.log(DisplayInputView.class.getSimpleName(), "onDraw, image are null, bg:" + (bgBitmap == null)
					+ " d0:" + (digit0Bitmap == null));
			return;
		}
		int width = getWidth();
		int tileRight = width;
		int step = bgBitmap.getWidth();
		boolean land = Utils.isLandscape(getContext());
		if (land) {
			gap = 0;
		} else {
			gap = (int)getContext().getResources().getDimension(R.dimen.display_input_gap);
		}
		// Every slot, background or glyph, advances by the background tile width plus the gap.
		int stageWidth = step + gap;
		int displayedLength = getDisplayedLength();
		int len = digit0Bitmap.getWidth() + gap;
		// Pixels by which the row exceeds the view, the isOverflow width minus the view width: 12
		// slots of 20-pixel digits with gap 4 in a 240-pixel view give 12*24-4-240 = 44. The value
		// is negative when the row fits.
		maxOffset = (displayedLength * len ) - gap - getWidth();
		// Outside a drag the row is drawn flush right.
		if (!translating) {
			offset = 0;
		}
		// Background tiles are laid from the right edge leftwards, one per slot, stopping once a
		// whole tile no longer fits, and they shift with offset like the glyphs.
		while (tileRight >= step) {
			canvas.drawBitmap(bgBitmap, tileRight - step + offset, 0, null);
			tileRight = tileRight - stageWidth;
		}
		Bitmap[] bitmaps = getDisplayBitmap();
		int left = width;
		if (bitmaps != null && bitmaps.length > 0) {
			// Glyphs are placed from the last one leftwards, each right-aligned in its slot; a
			// null entry, such as the blank after a function name, draws nothing but still uses up
			// a slot.
			for (int i = bitmaps.length - 1; i >= 0; --i) {
				Bitmap bmp = bitmaps[i];
				if (bmp != null) {
					int bitmapWidth = bmp.getWidth();
					canvas.drawBitmap(bmp, left - bitmapWidth + offset, 0 , null);
				}
				left = left - stageWidth;
			}
		}
		if (land) {
			if (showBack) {
				canvas.drawBitmap(backBitmap, 0, 0, null);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (!ready) {
			DebugLog.log(DisplayInputView.class.getSimpleName(), "onMeasure, prepare is not ready");
			return;
		}
		if (digit0Bitmap != null) {
			if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
				setMeasuredDimension(getDefaultSize(MeasureSpec.getSize(widthMeasureSpec), widthMeasureSpec),
						digit0Bitmap.getHeight());
			}
		} else {
			DebugLog.log(DisplayInputView.class.getSimpleName(), "onMeasure, image is null");
		}
	}

	/**
	 * Takes a Bundle rather than View's Parcelable state, so the owner must call it with the
	 * bundle filled by onSaveInstanceState. Items are replaced only when the saved input array is
	 * non-empty, each entry cast to Item; displayText and the content description are not
	 * restored.
	 */
	public void onRestoreInstanceState(Bundle bundle) {
		Parcelable[] pbs = bundle.getParcelableArray("input");
		if (pbs != null && pbs.length > 0) {
			items.clear();
			for (int i = 0; i < pbs.length; i++) {
				items.add((Item) pbs[i]);
			}
		}
		invalidate();
	}

	/**
	 * Writes nothing for an empty list, so a later restore keeps whatever items the view already
	 * holds.
	 */
	public void onSaveInstanceState(Bundle bundle) {
		if (items.size() > 0) {
			bundle.putParcelableArray("input", items.toArray(new Item[0]));
		}
	}
	
	/**
	 * Returns to the starting state, text 0 and no items, so onDraw shows only the background
	 * tiles.
	 */
	public void reset() {
		displayText = "0";
		items.clear();
		invalidate();
		updateContentDescription();
	}

	/**
	 * Copies the list's elements into items, so later changes to the caller's list are not seen,
	 * though the Item objects themselves are shared; null leaves the display unchanged.
	 */
	public void showProcedure(List<Item> procedure) {
		if (procedure != null) {
			items.clear();
			items.addAll(procedure);
			invalidate();
			updateContentDescription();
		}
	}

	public void updateDigitAlphaMap(Map<String, Float> digitAlphaMap) {
		this.digitAlphaMap = digitAlphaMap;
	}

	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);
		event.setClassName(DisplayInputView.class.getName());
	}

	/**
	 * Node text reports displayText, while the content description is built from items, so the two
	 * can differ.
	 */
	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		info.setClassName(DisplayInputView.class.getName());
		info.setText(displayText);
	}
}
