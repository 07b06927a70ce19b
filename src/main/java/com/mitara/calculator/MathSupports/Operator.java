/*
 * Defines the calculator's operator vocabulary: display strings, integer ids that also carry an
 * ordering rank, and an Operator term that pairs an id with two binding flags and an Operate.
 * getPri reads the rank out of the id, and the two flags classify the operator as postfix, prefix,
 * binary or none of these. toString goes back from the id to its display text through the static
 * getOperator table.
 */
package com.mitara.calculator.MathSupports;

public class Operator extends Term {

    /**
     * L0 to L10 span the ranks 0 to 10 that getPri yields for the ids below. BIT is the shift that
     * strips the low byte, and it shares its value 8 with L8.
     */
    public static final int L0 = 0, L1 = 1, L2 = 2, L3 = 3, L4 = 4, L5 = 5, L6 = 6, L7 = 7, L8 = 8, L9 = 9, BIT = 8;
    public static final int L10 = 10;
    /**
     * Display text for each operator. STR_OP_MINUS and STR_OP_NEGATE share "-", and STR_OP_YX and
     * STR_OP_POWER share "^", so text alone cannot tell those pairs apart. getOperator maps only
     * from id to text.
     */
    public static final String STR_OP_ADD = "+",
            STR_OP_MINUS = "-",
            STR_OP_MUL = "*",
            STR_OP_DIV = "/",
            STR_OP_1X = "^-1",
            STR_OP_X2 = "^2",
            STR_OP_X3 = "^3",
            STR_OP_YX = "^",
            STR_OP_SQRT = "\u221a",
            STR_OP_FAC = "!",
            STR_OP_XY = "y\u221ax",
            STR_OP_SIN = "sin",
            STR_OP_COS = "cos",
            STR_OP_TAN = "tan",
            STR_OP_LOG = "log",
            STR_OP_LOG2 = "log2",
            STR_OP_LN = "ln",
            STR_OP_SIN_1 = "asin",
            STR_OP_COS_1 = "acos",
            STR_OP_TAN_1 = "atan",
            STR_OP_COSH = "cosh",
            STR_OP_SINH = "sinh",
            STR_OP_TANH = "tanh",
            STR_OP_SINH_1 = "asinh",
            STR_OP_COSH_1 = "acosh",
            STR_OP_TANH_1 = "atanh",
            STR_OP_EX = "e^",
            STR_OP_2X = "2^",
            STR_OP_EE = "ee",
            STR_OP_LEFTPAREN = "(",
            STR_OP_RIGHTPAREN = ")",
            STR_OP_PI = "\u03c0",
            STR_OP_RANDOM = "Ran#",
            STR_OP_ANS = "Ans",
            STR_OP_MOD = "%",
            STR_OP_EQUALS = "=",
            STR_OP_NEGATE = "-",
            STR_OP_POWER = "^";


    // The high byte of an operator id is its priority (see getPri()).
    public static final int OP_MOD = 2048, // %
    OP_EQUALS = 2598, // =
    OP_ADD = 513, // +
    OP_MINUS = 514, // -
    OP_MUL = 771, // *
    OP_DIV = 772, // /
    OP_1X = 2053, // ^-1
    OP_X2 = 2054, // ^2
    OP_X3 = 2055, // ^3
    OP_YX = 1032, // ^
    OP_FAC = 2057, // !
    OP_SQRT = 1546, // square root
    OP_XY = 1035, // y-th root of x
    OP_LOG = 1548,
    OP_SIN = 1549,
    OP_COS = 1550,
    OP_TAN = 1551,
    OP_LN = 1552,
    OP_SIN_1 = 1553,
    OP_COS_1 = 1554,
    OP_TAN_1 = 1555,
    OP_LOG2 = 1556,
    OP_SINH = 1557,
    OP_COSH = 1558,
    OP_TANH = 1559,
    OP_EX = 1560,
    OP_SINH_1 = 1561,
    OP_COSH_1 = 1562,
    OP_TANH_1 = 1563,
    OP_2X = 1564,
    OP_EE = 1053, // ee

    OP_LEFTPAREN = 30,
    OP_RIGHTPAREN = 2335, // )

    OP_PI = 2592, // pi
    OP_RANDOM = 2593,
    OP_ANS = 2594,

    OP_NEGATE = 1571; // negate
    /**
     * 2084 = 8*256 + 36, so OP_POWER ranks 8, well above OP_YX at 4. getOperator has no case for
     * it, so its text is empty.
     */
    public static final int OP_POWER = 2084;
    /**
     * 1573 = 6*256 + 37, so point multiply ranks 6, alongside the prefix functions and OP_NEGATE
     * rather than with OP_MUL at 3.
     */
    public static final int OP_POINT_MULTIPLY = 1573;

    /**
     * Holds the computation for the operator. TermFactory leaves it null for both parentheses and
     * for "=".
     */
    protected Operate mOperate = null;
    /**
     * These flags say which sides take an operand: both true is binary, left only is postfix,
     * right only is prefix, and neither is used for "=".
     */
    public boolean mLeftBinding = false;
    public boolean mRightBinding = false;
    public int mOpId = 0;

    /**
     * Shifts off the low byte, which only tells apart ids of the same rank. Examples: OP_ADD 513 =
     * 2*256 + 1 gives 2, OP_MUL 771 gives 3, OP_SIN 1549 gives 6, OP_FAC 2057 gives 8 and
     * OP_LEFTPAREN 30 gives 0.
     */
    public int getPri() {
        return mOpId >> BIT;
    }

    /**
     * True only for a postfix operator such as "!". A binary operator has both flags set, so it is
     * neither left nor right.
     */
    public boolean isLeftOperator() {
        return mLeftBinding && !mRightBinding;
    }

    public boolean isRightOperator() {
        return !mLeftBinding && mRightBinding;
    }

    /**
     * Reverse lookup from id to display text. Any id without a case, OP_POWER among them, falls to
     * default and yields an empty string, so the initial "-" is always replaced. OP_POINT_MULTIPLY
     * is shown as "@".
     */
    public static String getOperator(final int op) {
        String text = "-";

        switch (op) {
            case Operator.OP_LEFTPAREN:
                text = STR_OP_LEFTPAREN;
                break;
            case Operator.OP_RIGHTPAREN:
                text = STR_OP_RIGHTPAREN;
                break;
            case Operator.OP_ADD:
                text = STR_OP_ADD;
                break;
            case Operator.OP_MINUS:
                text = STR_OP_MINUS;
                break;
            case Operator.OP_DIV:
                text = STR_OP_DIV;
                break;
            case Operator.OP_MUL:
                text = STR_OP_MUL;
                break;
            case Operator.OP_SQRT:
                text = STR_OP_SQRT;
                break;
            case Operator.OP_EQUALS:
                text = STR_OP_EQUALS;
                break;
            case Operator.OP_FAC:
                text = STR_OP_FAC;
                break;
            case Operator.OP_LOG:
                text = STR_OP_LOG;
                break;
            case Operator.OP_LN:
                text = STR_OP_LN;
                break;
            case Operator.OP_ANS:
                text = STR_OP_ANS;
                break;
            case Operator.OP_X2:
                text = STR_OP_X2;
                break;
            case Operator.OP_X3:
                text = STR_OP_X3;
                break;
            case Operator.OP_YX:
                text = STR_OP_YX;
                break;
            case Operator.OP_1X:
                text = STR_OP_1X;
                break;
            case Operator.OP_XY:
                text = STR_OP_XY;
                break;
            case Operator.OP_SIN:
                text = STR_OP_SIN;
                break;
            case Operator.OP_COS:
                text = STR_OP_COS;
                break;
            case Operator.OP_TAN:
                text = STR_OP_TAN;
                break;
            case Operator.OP_SIN_1:
                text = STR_OP_SIN_1;
                break;
            case Operator.OP_COS_1:
                text = STR_OP_COS_1;
                break;
            case Operator.OP_TAN_1:
                text = STR_OP_TAN_1;
                break;
            case Operator.OP_EX:
                text = STR_OP_EX;
                break;
            case Operator.OP_2X:
                text = STR_OP_2X;
                break;
            case Operator.OP_LOG2:
                text = STR_OP_LOG2;
                break;
            case Operator.OP_COSH:
                text = STR_OP_COSH;
                break;
            case Operator.OP_COSH_1:
                text = STR_OP_COSH_1;
                break;
            case Operator.OP_SINH:
                text = STR_OP_SINH;
                break;
            case Operator.OP_SINH_1:
                text = STR_OP_SINH_1;
                break;
            case Operator.OP_TANH:
                text = STR_OP_TANH;
                break;
            case Operator.OP_TANH_1:
                text = STR_OP_TANH_1;
                break;
            case Operator.OP_EE:
                text = STR_OP_EE;
                break;
            case Operator.OP_PI:
                text = STR_OP_PI;
                break;
            case Operator.OP_RANDOM:
                text = STR_OP_RANDOM;
                break;
            case Operator.OP_NEGATE:
                text = STR_OP_NEGATE;
                break;
            case Operator.OP_MOD:
                text = STR_OP_MOD;
                break;
            case Operator.OP_POINT_MULTIPLY:
                text = "@";
                break;
            default:
                text = "";
                break;
        }

        return text;
    }

    /**
     * Stores the id and flags as given. Nothing checks that the flags fit the id or that operate
     * is non-null.
     */
    public Operator(final int op, final boolean leftBinding, final boolean rightBinding
            , final Operate operate) {
        mOpId = op;
        mLeftBinding = leftBinding;
        mRightBinding = rightBinding;
        mOperate = operate;
    }

    @Override
    public String toString() {
        // Text comes from the id alone, so OP_MINUS and OP_NEGATE both print as "-".
        return getOperator(mOpId);
    }
}
