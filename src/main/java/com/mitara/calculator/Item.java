/*
 * Models one token of a calculator expression: either an operator, function or named value
 * identified by an int code in mOp, or a number held both as its entered text and as a BigDecimal.
 * Each operator code carries its priority level in the bits above BIT, so priority and pri recover
 * the level with a right shift, and the L constants list those levels. getOperator maps a code to
 * its on-screen symbol, getOperatorString maps it to a descriptive string from app resources, and
 * getOpType sorts it into binary, suffix and prefix groups. Items are passed through Parcelable,
 * whose read and write orders must stay matched.
 */
package com.mitara.calculator;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class Item implements Parcelable {
    /**
     * Display symbols; several codes share one symbol (both "^" entries, and "-" for subtraction
     * and negation), so the code can't be recovered from the display text alone.
     */
    public static final String STR_OP_LEFTPAREN     = "(";
    public static final String STR_OP_RIGHTPAREN    = ")";
    public static final String STR_OP_ADD           = "+";
    public static final String STR_OP_MINUS         = "-";
    public static final String STR_OP_MUL           = "*";
    public static final String STR_OP_DIV           = "/";
    public static final String STR_OP_POWER         = "^";
    public static final String STR_OP_RANDOM        = "Ran#";
    public static final String STR_OP_EE            = "ee";
    public static final String STR_OP_EQUALS        = "=";
    public static final String STR_OP_SQRT          = "\u221A";
    public static final String STR_OP_MOD           = "%";
    public static final String STR_OP_SIN           = "sin";
    public static final String STR_OP_COS           = "cos";
    public static final String STR_OP_TAN           = "tan";
    public static final String STR_OP_LN            = "ln";
    public static final String STR_OP_SIN_1         = "asin";
    public static final String STR_OP_COS_1         = "acos";
    public static final String STR_OP_TAN_1         = "atan";
    public static final String STR_OP_1X            = "^-1";
    public static final String STR_OP_FAC           = "!";
    public static final String STR_OP_YX            = "^";
    public static final String STR_OP_XY            = "y\u221Ax";
    public static final String STR_OP_LOG           = "log";
    public static final String STR_OP_LOG2          = "log2";
    public static final String STR_OP_EX            = "e^";
    public static final String STR_OP_2X            = "2^";
    public static final String STR_OP_X2            = "^2";
    public static final String STR_OP_X3            = "^3";
    public static final String STR_OP_COSH          = "cosh";
    public static final String STR_OP_COSH_1        = "acosh";
    public static final String STR_OP_SINH          = "sinh";
    public static final String STR_OP_SINH_1        = "asinh";
    public static final String STR_OP_TANH_1        = "atanh";
    public static final String STR_OP_TANH          = "tanh";

    public static final String STR_OP_PI            = "\u03C0";
    public static final String STR_OP_ANS           = "Ans";
    public static final String STR_OP_NEGATE        = STR_OP_MINUS;

    /**
     * The high byte of each code (code >> BIT) is its priority level, and the low byte tells apart
     * codes on the same level; e.g. OP_SIN 3853 = 15*256+13 shares level 15 with cos, tan, ln,
     * log, log2, sqrt and the hyperbolic and inverse functions.
     */
    public static final int OP_LEFTPAREN     = 4894;     // "("
    public static final int OP_RIGHTPAREN    = 2335;     // ")"
    public static final int OP_ADD           = 2817;     // "+"
    public static final int OP_MINUS         = 3074;     // "-"
    public static final int OP_MUL           = 3331;     // "*"
    public static final int OP_DIV           = 3588;     // "/"
    /**
     * OP_POWER shows the same "^" as OP_YX but sits on level 8 (2084 >> 8), beside OP_PI,
     * OP_RANDOM and OP_ANS, while OP_YX is on level 16 (4104 >> 8).
     */
    public static final int OP_POWER         = 2084;     // "^"
    public static final int OP_RANDOM        = 2081;     // "Ran#"
    public static final int OP_EE            = 4125;     // "ee"
    public static final int OP_EQUALS        = 1829;     // "="
    public static final int OP_SQRT          = 3850;     // "√"
    public static final int OP_MOD           = 4352;     // "%"
    public static final int OP_SIN           = 3853;     // "sin"
    public static final int OP_COS           = 3854;     // "cos"
    public static final int OP_TAN           = 3855;     // "tan"
    public static final int OP_LN            = 3856;     // "ln"
    public static final int OP_SIN_1         = 3857;     // "asin"
    public static final int OP_COS_1         = 3858;     // "acos"
    public static final int OP_TAN_1         = 3859;     // "atan"
    public static final int OP_1X            = 4357;     // "^-1"
    public static final int OP_FAC           = 4361;     // "!"
    public static final int OP_YX            = 4104;     // "^"
    public static final int OP_XY            = 4107;     // "y√x"
    public static final int OP_LOG           = 3852;     // "log"
    public static final int OP_LOG2          = 3860;     // "log2"
    public static final int OP_EX            = 4376;     // "e^"
    public static final int OP_2X            = 4380;     // "2^"
    public static final int OP_X2            = 4358;     // "^2"
    public static final int OP_X3            = 4359;     // "^3"
    public static final int OP_COSH          = 3862;     // "cosh"
    public static final int OP_COSH_1        = 3866;     // "acosh"
    public static final int OP_SINH          = 3861;     // "sinh"
    public static final int OP_SINH_1        = 3865;     // "asinh"
    public static final int OP_TANH_1        = 3867;     // "atanh"
    public static final int OP_TANH          = 3863;     // "tanh"

    public static final int OP_PI            = 2080;     // "π"
    public static final int OP_ANS           = 2082;     // "Ans"
    /**
     * Shares the "-" symbol with OP_MINUS but is on level 18 (4643 >> 8 = L_NEGATIVE) rather than
     * 12; getOperatorString describes it differently from subtraction.
     */
    public static final int OP_NEGATE        = 4643;     // "-"

    // Strength priority: an operator's priority is its code shifted right by BIT.
    public static final int BIT=8;

    /**
     * Levels as produced by priority(): OP_LEFTPAREN 4894 >> 8 = 19 (L0), OP_ADD 2817 >> 8 = 11
     * (L7), OP_EQUALS 1829 >> 8 = 7 (L11).
     */
    public static final int L0=19;
    public static final int L_NEGATIVE = 18;
    public static final int L1=17;
    public static final int L2=16;
    public static final int L3=15;
    public static final int L4=14;
    public static final int L5=13;
    public static final int L6=12;
    public static final int L7=11;
    public static final int L8=10;
    public static final int L9=9;
    public static final int L10=8;
    public static final int L11=7;

    // Types
    public static final int OP_TYPE_MUL = 0;
    /**
     * getOpType returns this for 1/x, x², x³, ! and %, whose symbols are written after the
     * operand.
     */
    public static final int OP_TYPE_SINGLE_LEFT = 1;
    /**
     * getOpType's default group: every code not listed there, including functions, parentheses,
     * named values and negation.
     */
    public static final int OP_TYPE_SINGLE_RIGHT = 2;

    /**
     * A number item has mIsOp false and carries mValue and mValueString; an operator item has
     * mIsOp true with its code in mOp and keeps the value fields at zero and "0" unless set.
     */
    public boolean mIsOp = false;
    public int mOp=OP_ADD;
    public String mValueString = "0";
    public BigDecimal mValue = BigDecimal.ZERO;

    /**
     * Reads the flag, code, BigDecimal and text in the order writeToParcel writes them; changing
     * one side without the other would misread every later field.
     */
    protected Item(Parcel in) {
        mIsOp = in.readByte() != 0;
        mOp = in.readInt();
        mValue = (BigDecimal) in.readValue(BigDecimal.class.getClassLoader());
        mValueString = in.readString();
    }

    /**
     * Factory the framework uses to rebuild single items and arrays of items from a Parcel.
     */
    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    /**
     * Number item from a BigDecimal: the text comes from toString, so it keeps the value's scale,
     * e.g. 2.50 stays "2.50"; a null num throws NullPointerException.
     */
    public Item(boolean isop, int op_or_num, BigDecimal num) {
        this(isop, op_or_num);
        mValue = num;
        mValueString = mValue.toString();
    }

    /**
     * Base constructor used by the others; the value fields keep their initial zero and "0", which
     * is how operator items end up.
     */
    public Item(boolean isOp, int op) {
        this.mIsOp = isOp;
        this.mOp = op;
    }

    /**
     * Number item from typed text: a lone "." (no digits yet) gets value zero because BigDecimal
     * would reject it, any other text goes to BigDecimal's parser and throws NumberFormatException
     * if malformed, and the text itself is stored as given.
     */
    public Item(boolean isop, int op_or_num, String num) {
        this(isop, op_or_num);
        mValueString = num;
        mValue = ".".equals(mValueString)?BigDecimal.ZERO:new BigDecimal(mValueString);
    }

    /**
     * Works for any code, e.g. OP_MUL 3331 >> 8 = 13 (L5) and OP_DIV 3588 >> 8 = 14 (L4).
     */
    public static int priority(int op) {
        return op >> BIT;
    }

    public int pri() {
        return priority(mOp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor: flag, code, value, text.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeBoolean(mIsOp);
        parcel.writeInt(mOp);
        parcel.writeValue(mValue);
        parcel.writeString(mValueString);
    }

    /**
     * Debug text: the numeric code for operators and the BigDecimal for numbers, e.g. "isop: 2817"
     * for an addition item.
     */
    public String dump() {
        StringBuilder buf = new StringBuilder();
        if (mIsOp) {
            buf.append("isop: ").append(mOp);
        } else {
            buf.append("isnumber: ").append(mValue);
        }
        return  buf.toString();
    }

    public String getOperator() {
        // Named values pass this check even when built as non-operator items, so π, Ran# and Ans
        // still get their symbol; other number items get an empty string.
        if (!mIsOp && !isOpValue()) {
            return "";
        }
        // Codes without a case here, such as OP_POWER, fall to the default and give an empty
        // string.
        switch (mOp) {
            case OP_SIN:
                return STR_OP_SIN;
            case OP_COS:
                return STR_OP_COS;
            case OP_TAN:
                return STR_OP_TAN;
            case OP_SIN_1:
                return STR_OP_SIN_1;
            case OP_COS_1:
                return STR_OP_COS_1;
            case OP_TAN_1:
                return STR_OP_TAN_1;
            case OP_LN:
                return STR_OP_LN;
            case OP_LOG:
                return STR_OP_LOG;
            case OP_LOG2:
                return STR_OP_LOG2;
            case OP_EX:
                return STR_OP_EX;
            case OP_2X:
                return STR_OP_2X;
            case OP_SINH:
                return STR_OP_SINH;
            case OP_SINH_1:
                return STR_OP_SINH_1;
            case OP_COSH:
                return STR_OP_COSH;
            case OP_COSH_1:
                return STR_OP_COSH_1;
            case OP_TANH:
                return STR_OP_TANH;
            case OP_TANH_1:
                return STR_OP_TANH_1;
            case OP_PI:
                return STR_OP_PI;
            case OP_ANS:
                return STR_OP_ANS;
            case OP_RANDOM:
                return STR_OP_RANDOM;
            case OP_RIGHTPAREN:
                return STR_OP_RIGHTPAREN;
            case OP_LEFTPAREN:
                return STR_OP_LEFTPAREN;
            case OP_SQRT:
                return STR_OP_SQRT;
            case OP_XY:
                return STR_OP_XY;
            case OP_YX:
                return STR_OP_YX;
            case OP_ADD:
                return STR_OP_ADD;
            // Subtraction and negation print the same "-"; getOperatorString still tells them
            // apart.
            case OP_MINUS:
            case OP_NEGATE:
                return STR_OP_MINUS;
            case OP_MUL:
                return STR_OP_MUL;
            case OP_DIV:
                return STR_OP_DIV;
            case OP_EE:
                return STR_OP_EE;
            case OP_EQUALS:
                return STR_OP_EQUALS;
            case OP_FAC:
                return STR_OP_FAC;
            case OP_MOD:
                return STR_OP_MOD;
            case OP_1X:
                return STR_OP_1X;
            case OP_X2:
                return STR_OP_X2;
            case OP_X3:
                return STR_OP_X3;
            default:
                return "";
        }
    }

    /**
     * Fetches the string through CalculatorApp's instance; returns null for number items and for
     * codes without a case, e.g. OP_POWER.
     */
    public String getOperatorString() {
        if (!mIsOp && !isOpValue()) {
            return null;
        }
        int resId = 0;
        switch (mOp) {
            case OP_SIN:
                resId = R.string.cd_sine;
                break;
            case OP_COS:
                resId = R.string.cd_cosine;
                break;
            case OP_TAN:
                resId = R.string.cd_tangent;
                break;
            case OP_SIN_1:
                resId = R.string.cd_sine_reci;
                break;
            case OP_COS_1:
                resId = R.string.cd_cos_reci;
                break;
            case OP_TAN_1:
                resId = R.string.cd_tan_reci;
                break;
            case OP_LN:
                resId = R.string.cd_natural_logarithm;
                break;
            case OP_LOG:
                resId = R.string.cd_log;
                break;
            case OP_LOG2:
                resId = R.string.cd_log2x;
                break;
            case OP_EX:
                resId = R.string.cd_exponential;
                break;
            case OP_2X:
                resId = R.string.cd_two_x;
                break;
            case OP_SINH:
                resId = R.string.cd_hyperbolic_sine;
                break;
            case OP_SINH_1:
                resId = R.string.cd_sinh_reci;
                break;
            case OP_COSH:
                resId = R.string.cd_hyperbolic_cosine;
                break;
            case OP_COSH_1:
                resId = R.string.cd_cosh_reci;
                break;
            case OP_TANH_1:
                resId = R.string.cd_tanh_reci;
                break;
            case OP_TANH:
                resId = R.string.cd_hyperbolic_tangent;
                break;
            case OP_PI:
                resId = R.string.cd_pie;
                break;
            case OP_ANS:
                resId = R.string.cd_ans;
                break;
            case OP_RANDOM:
                resId = R.string.cd_random;
                break;
            case OP_RIGHTPAREN:
                resId = R.string.cd_right_parent;
                break;
            case OP_LEFTPAREN:
                resId = R.string.cd_left_parent;
                break;
            case OP_SQRT:
                resId = R.string.cd_square_root;
                break;
            case OP_XY:
                resId = R.string.cd_root;
                break;
            case OP_YX:
                resId = R.string.cd_power;
                break;
            case OP_ADD:
                resId = R.string.cd_add;
                break;
            case OP_MINUS:
                resId = R.string.cd_subtract;
                break;
            case OP_MUL:
                resId = R.string.cd_multiply;
                break;
            case OP_DIV:
                resId = R.string.cd_divide;
                break;
            case OP_EE:
                resId = R.string.cd_engineering_experiment;
                break;
            case OP_EQUALS:
                resId = R.string.cd_equals;
                break;
            case OP_FAC:
                resId = R.string.cd_factorial;
                break;
            case OP_MOD:
                resId = R.string.cd_percent;
                break;
            case OP_1X:
                resId = R.string.cd_reciprocal;
                break;
            case OP_X2:
                resId = R.string.cd_square;
                break;
            case OP_X3:
                resId = R.string.cd_cubed;
                break;
            case OP_NEGATE:
                resId = R.string.cd_negative;
                break;
            default:
                break;
        }

        // Resource ids are positive, so a resId still at 0 means no case matched.
        return resId > 0 ? CalculatorApp.getInstance().getString(resId) : null;
    }

    /**
     * Only mOp is checked, so the result depends on the code alone; a number item is grouped by
     * whatever code it carries.
     */
    public int getOpType() {

        switch (mOp) {
        case OP_ADD:
        case OP_MINUS:
        case OP_MUL:
        case OP_DIV:
        case OP_YX:
        case OP_XY:
        case OP_EE:
            return OP_TYPE_MUL;
        case OP_1X:
        case OP_X2:
        case OP_X3:
        case OP_FAC:
        case OP_MOD:
            return OP_TYPE_SINGLE_LEFT;
        default:
            return OP_TYPE_SINGLE_RIGHT;
        }
    }

    /**
     * True only for π, Ran# and Ans, which stand for a value rather than an operation; getOperator
     * and getOperatorString use it to print such items even when mIsOp is false.
     */
    public boolean isOpValue() {
        return mOp == OP_PI || mOp == OP_RANDOM || mOp == OP_ANS;
    }

    public boolean isPowerType() {
        return mOp == OP_YX || mOp == OP_EX;
    }

    public boolean isSqrtType() {
        return mOp == OP_XY;
    }
}
