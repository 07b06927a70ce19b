/*
 * Turns input items into expression terms and converts between item ids and operator ids. A static
 * map pairs each item id with its operator id, and the two translation methods read that map.
 * createTerm instead switches on the item id directly, building either an Operator with its
 * binding flags and a fresh Operate, or a Varible for pi, random and Ans. Numbers come from
 * createNumber, which accepts either raw text or a BigDecimal.
 */
package com.mitara.calculator.MathSupports;

import com.mitara.calculator.Item;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class TermFactory {

    // Maps item ids (keys) to operator ids (values).
    private static Map<Integer, Integer> opIdByItemId = new HashMap<>();
    static {
        // Filled once at class load into one static map. The 38 pairs added all have distinct,
        // non-zero operator ids, which lets 0 serve as the not-found result of both translation
        // methods.
        opIdByItemId.put(Item.OP_MOD, Operator.OP_MOD);
        opIdByItemId.put(Item.OP_ADD, Operator.OP_ADD);
        opIdByItemId.put(Item.OP_MINUS, Operator.OP_MINUS);
        opIdByItemId.put(Item.OP_MUL, Operator.OP_MUL);
        opIdByItemId.put(Item.OP_DIV, Operator.OP_DIV);
        opIdByItemId.put(Item.OP_1X, Operator.OP_1X);
        opIdByItemId.put(Item.OP_X2, Operator.OP_X2);
        opIdByItemId.put(Item.OP_X3, Operator.OP_X3);
        opIdByItemId.put(Item.OP_YX, Operator.OP_YX);
        opIdByItemId.put(Item.OP_FAC, Operator.OP_FAC);
        opIdByItemId.put(Item.OP_SQRT, Operator.OP_SQRT);
        opIdByItemId.put(Item.OP_XY, Operator.OP_XY);
        opIdByItemId.put(Item.OP_LOG, Operator.OP_LOG);
        opIdByItemId.put(Item.OP_SIN, Operator.OP_SIN);
        opIdByItemId.put(Item.OP_COS, Operator.OP_COS);
        opIdByItemId.put(Item.OP_TAN, Operator.OP_TAN);
        opIdByItemId.put(Item.OP_LN, Operator.OP_LN);
        opIdByItemId.put(Item.OP_SIN_1, Operator.OP_SIN_1);
        opIdByItemId.put(Item.OP_COS_1, Operator.OP_COS_1);
        opIdByItemId.put(Item.OP_TAN_1, Operator.OP_TAN_1);
        opIdByItemId.put(Item.OP_LOG2, Operator.OP_LOG2);
        opIdByItemId.put(Item.OP_SINH, Operator.OP_SINH);
        opIdByItemId.put(Item.OP_COSH, Operator.OP_COSH);
        opIdByItemId.put(Item.OP_TANH, Operator.OP_TANH);
        opIdByItemId.put(Item.OP_EX, Operator.OP_EX);
        opIdByItemId.put(Item.OP_SINH_1, Operator.OP_SINH_1);
        opIdByItemId.put(Item.OP_COSH_1, Operator.OP_COSH_1);
        opIdByItemId.put(Item.OP_TANH_1, Operator.OP_TANH_1);
        opIdByItemId.put(Item.OP_2X, Operator.OP_2X);
        opIdByItemId.put(Item.OP_EE, Operator.OP_EE);
        opIdByItemId.put(Item.OP_LEFTPAREN, Operator.OP_LEFTPAREN);
        opIdByItemId.put(Item.OP_RIGHTPAREN, Operator.OP_RIGHTPAREN);
        opIdByItemId.put(Item.OP_PI, Operator.OP_PI);
        opIdByItemId.put(Item.OP_RANDOM, Operator.OP_RANDOM);
        opIdByItemId.put(Item.OP_ANS, Operator.OP_ANS);
        opIdByItemId.put(Item.OP_NEGATE, Operator.OP_NEGATE);
        opIdByItemId.put(Item.OP_POWER, Operator.OP_POWER);
        opIdByItemId.put(Item.OP_EQUALS, Operator.OP_EQUALS);
    }

    /**
     * Reverse lookup by scanning keys until one maps to opId, which is linear in the map size.
     * containsValue first rejects unknown ids, which return 0. Operator.OP_POINT_MULTIPLY is not
     * among the values, so it also gives 0.
     */
    public static int trans2ItemId(int opId){
        if (!opIdByItemId.containsValue(opId)) {
            return 0;
        }
        for (Integer itemId : opIdByItemId.keySet()) {
            // The map value is unboxed for ==, so equal ids match even though most of them, such
            // as 2598, lie outside the small cached Integer range.
            if (opId == opIdByItemId.get(itemId)) {
                return itemId;
            }
        }
        return 0;
    }

    /**
     * Direct map lookup. An item id with no entry returns 0, which is not any operator id.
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
     * false). An item id with no case returns null, including Item.OP_POWER, which the map does hold.
     */
    public static Term createTerm(Item item) {

        // The first switch builds Operators. A null term after it means the id is either one of
        // the value items or unknown, and the second switch sorts that out.
        Term term = null;
        switch (item.mOp) {
            // Parentheses get no Operate: "(" binds only to the right and ")" only to the left.
            case Item.OP_LEFTPAREN:
                term = new Operator(Operator.OP_LEFTPAREN, false, true, null);
                break;
            case Item.OP_RIGHTPAREN:
                term = new Operator(Operator.OP_RIGHTPAREN, true, false, null);
                break;
            // Binary operators take both sides, and each call makes a new Operate instance.
            case Item.OP_ADD:
                term = new Operator(Operator.OP_ADD, true, true, new MathSupports.Add());
                break;
            case Item.OP_MINUS:
                term = new Operator(Operator.OP_MINUS, true, true, new MathSupports.Minus());
                break;
            case Item.OP_DIV:
                term = new Operator(Operator.OP_DIV, true, true, new MathSupports.Div());
                break;
            case Item.OP_MUL:
                term = new Operator(Operator.OP_MUL, true, true, new MathSupports.Mul());
                break;
            case Item.OP_SQRT:
                term = new Operator(Operator.OP_SQRT, false, true, new MathSupports.Sqrt());
                break;
            case Item.OP_FAC:
                term = new Operator(Operator.OP_FAC, true, false, new MathSupports.Fac());
                break;
            case Item.OP_LOG:
                term = new Operator(Operator.OP_LOG, false, true, new MathSupports.Log10X());
                break;
            case Item.OP_LN:
                term = new Operator(Operator.OP_LN, false, true, new MathSupports.Ln());
                break;
            case Item.OP_X2:
                term = new Operator(Operator.OP_X2, true, false, new MathSupports.X2());
                break;
            case Item.OP_X3:
                term = new Operator(Operator.OP_X3, true, false, new MathSupports.X3());
                break;
            // OP_YX here and OP_XY below are binary, and both rank 4 (1032 >> 8 and 1035 >> 8),
            // above "*" and "/" at 3.
            case Item.OP_YX:
                term = new Operator(Operator.OP_YX, true, true, new MathSupports.XPowerY());
                break;
            case Item.OP_1X:
                term = new Operator(Operator.OP_1X, true, false, new MathSupports.X1());
                break;
            case Item.OP_XY:
                term = new Operator(Operator.OP_XY, true, true, new MathSupports.XSqrtY());
                break;
            case Item.OP_SIN:
                term = new Operator(Operator.OP_SIN, false, true, new MathSupports.Sin());
                break;
            case Item.OP_COS:
                term = new Operator(Operator.OP_COS, false, true, new MathSupports.Cos());
                break;
            case Item.OP_TAN:
                term = new Operator(Operator.OP_TAN, false, true, new MathSupports.Tan());
                break;
            case Item.OP_SIN_1:
                term = new Operator(Operator.OP_SIN_1, false, true, new MathSupports.Sin_1());
                break;
            case Item.OP_COS_1:
                term = new Operator(Operator.OP_COS_1, false, true, new MathSupports.Cos_1());
                break;
            case Item.OP_TAN_1:
                term = new Operator(Operator.OP_TAN_1, false, true, new MathSupports.Tan_1());
                break;
            case Item.OP_EX:
                term = new Operator(Operator.OP_EX, false, true, new MathSupports.EX());
                break;
            case Item.OP_2X:
                term = new Operator(Operator.OP_2X, false, true, new MathSupports.TwoX());
                break;
            case Item.OP_LOG2:
                term = new Operator(Operator.OP_LOG2, false, true, new MathSupports.Log2X());
                break;
            case Item.OP_SINH:
                term = new Operator(Operator.OP_SINH, false, true, new MathSupports.Sinh());
                break;
            case Item.OP_COSH:
                term = new Operator(Operator.OP_COSH, false, true, new MathSupports.Cosh());
                break;
            case Item.OP_TANH:
                term = new Operator(Operator.OP_TANH, false, true, new MathSupports.Tanh());
                break;
            // EE binds both ways, so it needs an operand on each side. Its id ranks 4 (1053 >> 8).
            case Item.OP_EE:
                term = new Operator(Operator.OP_EE, true, true, new MathSupports.EE());
                break;
            case Item.OP_SINH_1:
                term = new Operator(Operator.OP_SINH_1, false, true, new MathSupports.Sinh_1());
                break;
            case Item.OP_COSH_1:
                term = new Operator(Operator.OP_COSH_1, false, true, new MathSupports.Cosh_1());
                break;
            // Equals binds to neither side and has no Operate, so it computes nothing itself. Its
            // id ranks 10 (2598 >> 8).
            case Item.OP_EQUALS:
                term = new Operator(Operator.OP_EQUALS, false, false, null);
                break;
            case Item.OP_TANH_1:
                term = new Operator(Operator.OP_TANH_1, false, true, new MathSupports.Tanh_1());
                break;
            // Delegates so that a negation built from an item matches one built directly by
            // createNegate.
            case Item.OP_NEGATE:
                term = createNegate();
                break;
            // Mod binds to the left only, so "%" acts on the preceding operand. Its id ranks 8
            // (2048 >> 8).
            case Item.OP_MOD:
                term = new Operator(Operator.OP_MOD, true, false, new MathSupports.Mod());
                break;
            // Matched by the raw number 1573, the same value as Operator.OP_POINT_MULTIPLY. The
            // map has no value for that operator id, so trans2ItemId returns 0 for it.
            case 1573:
                term = new Operator(Operator.OP_POINT_MULTIPLY, true, true,
                        new MathSupports.PointMultiply());
                break;
            default:
                break;
        }

        // Pi, random and Ans become Varible values rather than Operators, keyed by their Operator
        // id. Any id still unmatched returns null.
        if (null == term) {
            switch (item.mOp) {
                case Item.OP_PI:
                    term = new Varible(Operator.OP_PI);
                    break;
                case Item.OP_RANDOM:
                    term = new Varible(Operator.OP_RANDOM);
                    break;
                case Item.OP_ANS:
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
     * Negation is a prefix operator; Item.OP_NEGATE in createTerm is built here too.
     */
    public static Operator createNegate() {
        return new Operator(Operator.OP_NEGATE, false, true, new MathSupports.Negate());
    }

    /**
     * The text is stored as given, including null or malformed text, and no parsing happens here.
     */
    public static Term createNumber(String value) {
        NNumber rst = new NNumber();
        rst.mValue = value;
        return rst;
    }

    /**
     * A null BigDecimal yields null. toPlainString avoids exponent form, so a value of 1E+3 is
     * stored as "1000". Unlike the String overload, this one returns NNumber.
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
