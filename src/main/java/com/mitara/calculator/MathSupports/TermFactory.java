package com.mitara.calculator.MathSupports;

import com.mitara.calculator.Item;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class TermFactory {

    // Maps item ids (keys) to operator ids (values).
    private static Map<Integer, Integer> opIdByItemId = new HashMap<>();
    static {
        // Every value is distinct, so trans2ItemId() can find at most one item id per operator id.
        opIdByItemId.put(4352, Operator.OP_MOD);
        opIdByItemId.put(2817, Operator.OP_ADD);
        opIdByItemId.put(3074, Operator.OP_MINUS);
        opIdByItemId.put(3331, Operator.OP_MUL);
        opIdByItemId.put(3588, Operator.OP_DIV);
        opIdByItemId.put(4357, Operator.OP_1X);
        opIdByItemId.put(4358, Operator.OP_X2);
        opIdByItemId.put(4359, Operator.OP_X3);
        opIdByItemId.put(4104, Operator.OP_YX);
        opIdByItemId.put(4361, Operator.OP_FAC);
        opIdByItemId.put(3850, Operator.OP_SQRT);
        opIdByItemId.put(4107, Operator.OP_XY);
        opIdByItemId.put(3852, Operator.OP_LOG);
        opIdByItemId.put(3853, Operator.OP_SIN);
        opIdByItemId.put(3854, Operator.OP_COS);
        opIdByItemId.put(3855, Operator.OP_TAN);
        opIdByItemId.put(3856, Operator.OP_LN);
        opIdByItemId.put(3857, Operator.OP_SIN_1);
        opIdByItemId.put(3858, Operator.OP_COS_1);
        opIdByItemId.put(3859, Operator.OP_TAN_1);
        opIdByItemId.put(3860, Operator.OP_LOG2);
        opIdByItemId.put(3861, Operator.OP_SINH);
        opIdByItemId.put(3862, Operator.OP_COSH);
        opIdByItemId.put(3863, Operator.OP_TANH);
        opIdByItemId.put(4376, Operator.OP_EX);
        opIdByItemId.put(3865, Operator.OP_SINH_1);
        opIdByItemId.put(3866, Operator.OP_COSH_1);
        opIdByItemId.put(3867, Operator.OP_TANH_1);
        opIdByItemId.put(4380, Operator.OP_2X);
        opIdByItemId.put(4125, Operator.OP_EE);
        opIdByItemId.put(4894, Operator.OP_LEFTPAREN);
        opIdByItemId.put(2335, Operator.OP_RIGHTPAREN);
        opIdByItemId.put(2080, Operator.OP_PI);
        opIdByItemId.put(2081, Operator.OP_RANDOM);
        opIdByItemId.put(2082, Operator.OP_ANS);
        opIdByItemId.put(4643, Operator.OP_NEGATE);
        opIdByItemId.put(2084, Operator.OP_POWER);
        opIdByItemId.put(1829, Operator.OP_EQUALS);
    }

    /**
     * Reverse lookup by linear scan. Returns 0 when no item id maps to opId, e.g.
     * OP_POINT_MULTIPLY, which createTerm accepts as item 1573 but the map lacks.
     */
    public static int trans2ItemId(int opId){
        if (!opIdByItemId.containsValue(opId)) {
            return 0;
        }
        for (Integer itemId : opIdByItemId.keySet()) {
            if (opId == opIdByItemId.get(itemId)) {
                return itemId;
            }
        }
        return 0;
    }

    /**
     * Returns 0 for unknown item ids. No operator id is 0; the smallest is OP_LEFTPAREN at 30.
     */
    public static int trans2OpertatorId(int itemId){
        if (!opIdByItemId.containsKey(itemId)) {
            return 0;
        } else {
            return opIdByItemId.get(itemId);
        }
    }

    /**
     * Each call builds a new Operator and a new Operate. Binary operators bind (true, true),
     * prefix functions (false, true), and postfix ones such as "!", "^2" and "%" bind (true,
     * false). An item id with no case returns null, including 2084, which the map does hold.
     */
    public static Term createTerm(Item item) {

        Term term = null;
        switch (item.mOp) {
            // Parentheses carry no Operate. "(" binds right and ")" binds left, so each faces the
            // expression it encloses.
            case 4894:
                term = new Operator(Operator.OP_LEFTPAREN, false, true, null);
                break;
            case 2335:
                term = new Operator(Operator.OP_RIGHTPAREN, true, false, null);
                break;
            case 2817:
                term = new Operator(Operator.OP_ADD, true, true, new MathSupports.Add());
                break;
            case 3074:
                term = new Operator(Operator.OP_MINUS, true, true, new MathSupports.Minus());
                break;
            case 3588:
                term = new Operator(Operator.OP_DIV, true, true, new MathSupports.Div());
                break;
            case 3331:
                term = new Operator(Operator.OP_MUL, true, true, new MathSupports.Mul());
                break;
            case 3850:
                term = new Operator(Operator.OP_SQRT, false, true, new MathSupports.Sqrt());
                break;
            case 4361:
                term = new Operator(Operator.OP_FAC, true, false, new MathSupports.Fac());
                break;
            case 3852:
                term = new Operator(Operator.OP_LOG, false, true, new MathSupports.Log10X());
                break;
            case 3856:
                term = new Operator(Operator.OP_LN, false, true, new MathSupports.Ln());
                break;
            case 4358:
                term = new Operator(Operator.OP_X2, true, false, new MathSupports.X2());
                break;
            case 4359:
                term = new Operator(Operator.OP_X3, true, false, new MathSupports.X3());
                break;
            case 4104:
                term = new Operator(Operator.OP_YX, true, true, new MathSupports.XPowerY());
                break;
            case 4357:
                term = new Operator(Operator.OP_1X, true, false, new MathSupports.X1());
                break;
            case 4107:
                term = new Operator(Operator.OP_XY, true, true, new MathSupports.XSqrtY());
                break;
            case 3853:
                term = new Operator(Operator.OP_SIN, false, true, new MathSupports.Sin());
                break;
            case 3854:
                term = new Operator(Operator.OP_COS, false, true, new MathSupports.Cos());
                break;
            case 3855:
                term = new Operator(Operator.OP_TAN, false, true, new MathSupports.Tan());
                break;
            case 3857:
                term = new Operator(Operator.OP_SIN_1, false, true, new MathSupports.Sin_1());
                break;
            case 3858:
                term = new Operator(Operator.OP_COS_1, false, true, new MathSupports.Cos_1());
                break;
            case 3859:
                term = new Operator(Operator.OP_TAN_1, false, true, new MathSupports.Tan_1());
                break;
            case 4376:
                term = new Operator(Operator.OP_EX, false, true, new MathSupports.EX());
                break;
            case 4380:
                term = new Operator(Operator.OP_2X, false, true, new MathSupports.TwoX());
                break;
            case 3860:
                term = new Operator(Operator.OP_LOG2, false, true, new MathSupports.Log2X());
                break;
            case 3861:
                term = new Operator(Operator.OP_SINH, false, true, new MathSupports.Sinh());
                break;
            case 3862:
                term = new Operator(Operator.OP_COSH, false, true, new MathSupports.Cosh());
                break;
            case 3863:
                term = new Operator(Operator.OP_TANH, false, true, new MathSupports.Tanh());
                break;
            case 4125:
                term = new Operator(Operator.OP_EE, true, true, new MathSupports.EE());
                break;
            case 3865:
                term = new Operator(Operator.OP_SINH_1, false, true, new MathSupports.Sinh_1());
                break;
            case 3866:
                term = new Operator(Operator.OP_COSH_1, false, true, new MathSupports.Cosh_1());
                break;
            // "=" binds to neither side and carries no Operate.
            case 1829:
                term = new Operator(Operator.OP_EQUALS, false, false, null);
                break;
            case 3867:
                term = new Operator(Operator.OP_TANH_1, false, true, new MathSupports.Tanh_1());
                break;
            case 4643:
                term = createNegate();
                break;
            // "%" is postfix here, taking only the operand before it.
            case 4352:
                term = new Operator(Operator.OP_MOD, true, false, new MathSupports.Mod());
                break;
            case 1573:
                term = new Operator(Operator.OP_POINT_MULTIPLY, true, true,
                        new MathSupports.PointMultiply());
                break;
            default:
                break;
        }

        // Constants are tried only after no operator matched, and they become Varible numbers
        // rather than Operators.
        if (null == term) {
            switch (item.mOp) {
                case 2080:
                    term = new Varible(Operator.OP_PI);
                    break;
                case 2081:
                    term = new Varible(Operator.OP_RANDOM);
                    break;
                case 2082:
                    term = new Varible(Operator.OP_ANS);
                    break;
                default:
                    term = null;
                    break;
            }
        }

        return term;
    }

    /**
     * Negation is a prefix operator; item 4643 in createTerm is built here too.
     */
    public static Operator createNegate() {
        return new Operator(Operator.OP_NEGATE, false, true, new MathSupports.Negate());
    }

    /**
     * The string is stored as given, without parsing or checking.
     */
    public static Term createNumber(String lenStr) {
        Term rst = new NNumber();
        ((NNumber) rst).mValue = lenStr;
        return rst;
    }

    /**
     * A null BigDecimal gives null. toPlainString() avoids exponent form, e.g. 1E+3 becomes
     * "1000".
     */
    public static NNumber createNumber(BigDecimal bg){
        NNumber number = null;
        if (bg != null) {
            number = new NNumber();
            number.mValue =  bg.toPlainString();
        }
        return number;
    }
}
