/*
 * Evaluates an infix calculator expression held as a list of Term objects, using BigDecimal
 * arithmetic. ShuntingYard reorders the NNumber and Operator terms into postfix order with an
 * operator stack. calculateRPN then reduces that postfix list in place, replacing each operator
 * and its operands with the NNumber that the operator's Operate returns. The nested Operate
 * classes turn their NNumber operands into BigDecimal through their text and hand them to Utils
 * with an Item opcode. Null is the failure signal at every stage: unmatched parentheses, too few
 * operands, a wrong operand count or a leftover term all end in a null result.
 */
package com.mitara.calculator.MathSupports;

import com.mitara.calculator.DebugLog;
import com.mitara.calculator.Item;
import com.mitara.calculator.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class MathSupports {

    /**
     * Log tag that dumpList passes to DebugLog.
     */
    public static final String TAG = "MathSupports";

    /**
     * Binary operators start here: Add, Minus, Mul, Div, XSqrtY, XPowerY, EE and PointMultiply all
     * follow this shape, a BigDecimal overload plus the Operate entry point.
     */
    public static class Add implements Operate {
        public NNumber calc(BigDecimal x, BigDecimal y) {
            // Rounding and scale of the sum come from Utils.decimalValue, not from BigDecimal.add.
            return TermFactory.createNumber(Utils.decimalValue(x, Item.OP_ADD, y));
        }

        /**
         * Ignores isRad, as every binary operator here does.
         */
        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            // Fewer than two operands yields null, which calculateRPN passes on as a failed
            // evaluation; any elements after the second are ignored.
            if (number == null || number.length < 2) {
                return null;
            }
            // Operands are rebuilt from their text, so an NNumber whose mValue is not valid
            // decimal text throws NumberFormatException, which calculate catches.
            return calc(new BigDecimal(number[0].toString()), new BigDecimal(number[1].toString()));
        }
    }

    public static class Minus implements Operate {
        public NNumber calc(BigDecimal x, BigDecimal y) {
            return TermFactory.createNumber(Utils.decimalValue(x, Item.OP_MINUS, y));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            if (number == null || number.length < 2) {
                return null;
            }
            return calc(new BigDecimal(number[0].toString()), new BigDecimal(number[1].toString()));
        }
    }

    public static class Mul implements Operate {
        public NNumber calc(BigDecimal x, BigDecimal y) {
            return TermFactory.createNumber(Utils.decimalValue(x, Item.OP_MUL, y));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            if (number == null || number.length < 2) {
                return null;
            }
            return calc(new BigDecimal(number[0].toString()), new BigDecimal(number[1].toString()));
        }
    }

    public static class Div implements Operate {
        public NNumber calc(BigDecimal x, BigDecimal y) {
            // Division by zero and the result's precision are handled inside Utils.decimalValue,
            // not here.
            return TermFactory.createNumber(Utils.decimalValue(x, Item.OP_DIV, y));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            if (number == null || number.length < 2) {
                return null;
            }
            return calc(new BigDecimal(number[0].toString()), new BigDecimal(number[1].toString()));
        }
    }

    public static class XSqrtY implements Operate {
        public NNumber calc(BigDecimal x, BigDecimal y) {
            return TermFactory.createNumber(Utils.decimalValue(x, Item.OP_XY, y));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            if (number == null || number.length < 2) {
                return null;
            }
            return calc(new BigDecimal(number[0].toString()), new BigDecimal(number[1].toString()));
        }
    }

    public static class XPowerY implements Operate {
        public NNumber calc(BigDecimal x, BigDecimal y) {
            return TermFactory.createNumber(Utils.decimalValue(x, Item.OP_YX, y));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            if (number == null || number.length < 2) {
                return null;
            }
            return calc(new BigDecimal(number[0].toString()), new BigDecimal(number[1].toString()));
        }
    }

    public static class EE implements Operate {
        public NNumber calc(BigDecimal x, BigDecimal y) {
            return TermFactory.createNumber(Utils.decimalValue(x, Item.OP_EE, y));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            if (number == null || number.length < 2) {
                return null;
            }
            return calc(new BigDecimal(number[0].toString()), new BigDecimal(number[1].toString()));
        }
    }

    /**
     * Unlike the other binary operators, this one never goes through Utils.
     */
    public static class PointMultiply implements Operate {
        public NNumber calc(BigDecimal x, BigDecimal y) {
            // BigDecimal.multiply is exact, so the scale is the sum of the operand scales: 1.5
            // times 2.25 gives 3.375 with scale 3.
            return TermFactory.createNumber(x.multiply(y));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            if (number == null || number.length < 2) {
                return null;
            }
            return calc(new BigDecimal(number[0].toString()), new BigDecimal(number[1].toString()));
        }
    }

    /**
     * Unary operators start here: Sin through Mod all take exactly one operand and pass the Item
     * opcode to Utils.singleValue.
     */
    public static class Sin implements Operate {
        public NNumber calc(BigDecimal x, boolean isRad) {
            // isRad is forwarded to Utils.singleValue, which decides how the angle is read.
            return TermFactory.createNumber(Utils.singleValue(Item.OP_SIN, x, isRad));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            // Exactly one operand is required; an empty array or two operands both give null.
            if (number == null || number.length != 1) {
                return null;
            }
            // Even operators that need no angle mode still receive and forward isRad, so every
            // unary class has the same call shape.
            return calc(new BigDecimal(number[0].toString()), isRad);
        }
    }

    public static class Cos implements Operate {
        public NNumber calc(BigDecimal x, boolean isRad) {
            return TermFactory.createNumber(Utils.singleValue(Item.OP_COS, x, isRad));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            if (number == null || number.length != 1) {
                return null;
            }
            return calc(new BigDecimal(number[0].toString()), isRad);
        }
    }

    public static class Tan implements Operate {
        public NNumber calc(BigDecimal x, boolean isRad) {
            return TermFactory.createNumber(Utils.singleValue(Item.OP_TAN, x, isRad));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            if (number == null || number.length != 1) {
                return null;
            }
            return calc(new BigDecimal(number[0].toString()), isRad);
        }
    }

    public static class Ln implements Operate {
        public NNumber calc(BigDecimal x, boolean isRad) {
            return TermFactory.createNumber(Utils.singleValue(Item.OP_LN, x, isRad));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            if (number == null || number.length != 1) {
                return null;
            }
            return calc(new BigDecimal(number[0].toString()), isRad);
        }
    }

    public static class Sinh implements Operate {
        public NNumber calc(BigDecimal x, boolean isRad) {
            return TermFactory.createNumber(Utils.singleValue(Item.OP_SINH, x, isRad));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            if (number == null || number.length != 1) {
                return null;
            }
            return calc(new BigDecimal(number[0].toString()), isRad);
        }
    }

    public static class Cosh implements Operate {
        public NNumber calc(BigDecimal x, boolean isRad) {
            return TermFactory.createNumber(Utils.singleValue(Item.OP_COSH, x, isRad));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            if (number == null || number.length != 1) {
                return null;
            }
            return calc(new BigDecimal(number[0].toString()), isRad);
        }
    }

    public static class Tanh implements Operate {
        public NNumber calc(BigDecimal x, boolean isRad) {
            return TermFactory.createNumber(Utils.singleValue(Item.OP_TANH, x, isRad));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            if (number == null || number.length != 1) {
                return null;
            }
            return calc(new BigDecimal(number[0].toString()), isRad);
        }
    }

    public static class EX implements Operate {
        public NNumber calc(BigDecimal x, boolean isRad) {
            return TermFactory.createNumber(Utils.singleValue(Item.OP_EX, x, isRad));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            if (number == null || number.length != 1) {
                return null;
            }
            return calc(new BigDecimal(number[0].toString()), isRad);
        }
    }

    public static class Tan_1 implements Operate {
        public NNumber calc(BigDecimal x, boolean isRad) {
            return TermFactory.createNumber(Utils.singleValue(Item.OP_TAN_1, x, isRad));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            if (number == null || number.length != 1) {
                return null;
            }
            return calc(new BigDecimal(number[0].toString()), isRad);
        }
    }

    public static class Cos_1 implements Operate {
        public NNumber calc(BigDecimal x, boolean isRad) {
            return TermFactory.createNumber(Utils.singleValue(Item.OP_COS_1, x, isRad));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            if (number == null || number.length != 1) {
                return null;
            }
            return calc(new BigDecimal(number[0].toString()), isRad);
        }
    }

    public static class Sin_1 implements Operate {
        public NNumber calc(BigDecimal x, boolean isRad) {
            return TermFactory.createNumber(Utils.singleValue(Item.OP_SIN_1, x, isRad));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            if (number == null || number.length != 1) {
                return null;
            }
            return calc(new BigDecimal(number[0].toString()), isRad);
        }
    }

    public static class Log2X implements Operate {
        public NNumber calc(BigDecimal x, boolean isRad) {
            return TermFactory.createNumber(Utils.singleValue(Item.OP_LOG2, x, isRad));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            if (number == null || number.length != 1) {
                return null;
            }
            return calc(new BigDecimal(number[0].toString()), isRad);
        }
    }

    public static class Log10X implements Operate {
        public NNumber calc(BigDecimal x, boolean isRad) {
            return TermFactory.createNumber(Utils.singleValue(Item.OP_LOG, x, isRad));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            if (number == null || number.length != 1) {
                return null;
            }
            return calc(new BigDecimal(number[0].toString()), isRad);
        }
    }

    public static class Sinh_1 implements Operate {
        public NNumber calc(BigDecimal x, boolean isRad) {
            return TermFactory.createNumber(Utils.singleValue(Item.OP_SINH_1, x, isRad));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            if (number == null || number.length != 1) {
                return null;
            }
            return calc(new BigDecimal(number[0].toString()), isRad);
        }
    }

    public static class Cosh_1 implements Operate {
        public NNumber calc(BigDecimal x, boolean isRad) {
            return TermFactory.createNumber(Utils.singleValue(Item.OP_COSH_1, x, isRad));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            if (number == null || number.length != 1) {
                return null;
            }
            return calc(new BigDecimal(number[0].toString()), isRad);
        }
    }

    public static class Tanh_1 implements Operate {
        public NNumber calc(BigDecimal x, boolean isRad) {
            return TermFactory.createNumber(Utils.singleValue(Item.OP_TANH_1, x, isRad));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            if (number == null || number.length != 1) {
                return null;
            }
            return calc(new BigDecimal(number[0].toString()), isRad);
        }
    }

    public static class TwoX implements Operate {
        public NNumber calc(BigDecimal x, boolean isRad) {
            return TermFactory.createNumber(Utils.singleValue(Item.OP_2X, x, isRad));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            if (number == null || number.length != 1) {
                return null;
            }
            return calc(new BigDecimal(number[0].toString()), isRad);
        }
    }

    public static class Sqrt implements Operate {
        public NNumber calc(BigDecimal x, boolean isRad) {
            return TermFactory.createNumber(Utils.singleValue(Item.OP_SQRT, x, isRad));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            if (number == null || number.length != 1) {
                return null;
            }
            return calc(new BigDecimal(number[0].toString()), isRad);
        }
    }

    public static class Negate implements Operate {
        public NNumber calc(BigDecimal x, boolean isRad) {
            return TermFactory.createNumber(Utils.singleValue(Item.OP_NEGATE, x, isRad));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            if (number == null || number.length != 1) {
                return null;
            }
            return calc(new BigDecimal(number[0].toString()), isRad);
        }
    }

    public static class Fac implements Operate {
        public NNumber calc(BigDecimal x, boolean isRad) {
            return TermFactory.createNumber(Utils.singleValue(Item.OP_FAC, x, isRad));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            if (number == null || number.length != 1) {
                return null;
            }
            return calc(new BigDecimal(number[0].toString()), isRad);
        }
    }

    public static class X1 implements Operate {
        public NNumber calc(BigDecimal x, boolean isRad) {
            return TermFactory.createNumber(Utils.singleValue(Item.OP_1X, x, isRad));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            if (number == null || number.length != 1) {
                return null;
            }
            return calc(new BigDecimal(number[0].toString()), isRad);
        }
    }

    public static class X2 implements Operate {
        public NNumber calc(BigDecimal x, boolean isRad) {
            return TermFactory.createNumber(Utils.singleValue(Item.OP_X2, x, isRad));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            if (number == null || number.length != 1) {
                return null;
            }
            return calc(new BigDecimal(number[0].toString()), isRad);
        }
    }

    public static class X3 implements Operate {
        public NNumber calc(BigDecimal x, boolean isRad) {
            return TermFactory.createNumber(Utils.singleValue(Item.OP_X3, x, isRad));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            if (number == null || number.length != 1) {
                return null;
            }
            return calc(new BigDecimal(number[0].toString()), isRad);
        }
    }

    /**
     * Although this calls Utils.singleValue like the other unary classes, calculateRPN picks the
     * operand count from the Operator's binding flags, so those flags must also mark it as taking
     * one operand or calc returns null.
     */
    public static class Mod implements Operate {
        public NNumber calc(BigDecimal x, boolean isRad) {
            return TermFactory.createNumber(Utils.singleValue(Item.OP_MOD, x, isRad));
        }

        @Override
        public NNumber calc(NNumber[] number, boolean isRad) {
            if (number == null || number.length != 1) {
                return null;
            }
            return calc(new BigDecimal(number[0].toString()), isRad);
        }
    }

    /**
     * Converts infix terms to postfix order, returning a new list and leaving the input list
     * unchanged. Numbers go straight to the output; operators wait on a stack until an incoming
     * operator or a closing parenthesis forces them out. Returns null when a closing parenthesis
     * has no matching opening one.
     */
    public static List<Term> ShuntingYard(List<Term> terms) {
        List<Term> rpn = new ArrayList<Term>();
        Stack<Operator> stack = new Stack<Operator>();

        for (int i = 0; i < terms.size(); i++) {
            Term term = terms.get(i);
            // Terms that are neither NNumber nor Operator match neither test and are dropped from
            // the output.
            if (term instanceof NNumber) {
                rpn.add(term);
            }
            if (term instanceof Operator) {
                Operator operator = (Operator) term;

                if (operator.mOpId == Operator.OP_RIGHTPAREN) {
                    // closing bracket: pop operators until the opening bracket
                    boolean find = false;
                    // Everything above the nearest opening parenthesis goes to the output in stack
                    // order; the opening parenthesis itself is popped and discarded.
                    while (!stack.empty()) {
                        Operator op = stack.pop();
                        if (op.mOpId == Operator.OP_LEFTPAREN) {
                            find = true;
                            break;
                        } else {
                            rpn.add(op);
                        }
                    }
                    // The stack emptied without finding an opening parenthesis, so the closing one
                    // is unmatched.
                    if (!find) {
                        return null;
                    }
                } else if (operator.mOpId == Operator.OP_LEFTPAREN) {
                    // Opening parentheses are pushed without popping anything, so they mark where
                    // a closing parenthesis must stop.
                    stack.push(operator);
                } else {
                    // With an empty stack there is nothing to compare, and the operator is pushed
                    // at once.
                    if (stack.size() != 0) {
                        do {
                            Operator top = stack.peek();
                            // Left-binding operators pop stacked operators of equal or higher
                            // priority. Other operators pop only strictly higher ones, so chains
                            // of equal priority group to the right. OP_POINT_MULTIPLY never pops an
                            // equal-priority top, so it groups to the right even when it is
                            // left-binding.
                            if (((operator.mLeftBinding && (operator.getPri() <= top.getPri())) || (!operator.mLeftBinding && (operator.getPri() < top.getPri()))) &&
                                    !(operator.mOpId == Operator.OP_POINT_MULTIPLY && operator.getPri() == top.getPri())) {
                                // Worked case for terms 2 a 3 b 4, with a and b left-binding and
                                // of equal priority: when b arrives, a is popped first, giving 2 3
                                // a 4 b. If b were not left-binding, a would stay below it and the
                                // result would be 2 3 4 b a.
                                rpn.add(top);
                                stack.pop();
                            } else {//push pri high opNode
                                // The first stacked operator that is not popped stops the loop,
                                // because those below it were pushed under the same rule.
                                break;
                            }
                        } while (!stack.empty());
                    }
                    // The incoming operator is pushed after the pops, so it is emitted only once a
                    // later operator, a closing parenthesis or the final drain removes it.
                    stack.push(operator);
                }

            }
        }
        // Drains the remaining operators in stack order.
        while (!stack.empty()) {
            if (stack.peek().mOpId == Operator.OP_LEFTPAREN) {
                // A leftover opening parenthesis is simply dropped, so an expression with an
                // unclosed "(" still evaluates.
                stack.pop();
            } else if (stack.peek().mOpId == Operator.OP_RIGHTPAREN) {
                return null;
            } else {
                rpn.add(stack.pop());
            }
        }
        return rpn;
    }


    /**
     * Chains ShuntingYard and calculateRPN. A null postfix list from unmatched parentheses flows
     * through calculateRPN as null. Only NumberFormatException is caught and turned into null; any
     * other exception reaches the caller.
     */
    public static BigDecimal calculate(List<Term> terms, boolean isRad, int formatLen) {
        List<Term> rpn = ShuntingYard(terms);
        BigDecimal result = null;
        try {
            // calculateRPN changes the list it is given, but here that is the fresh list from
            // ShuntingYard, not the caller's terms.
            result = calculateRPN(rpn, isRad, formatLen);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Evaluates a postfix list by scanning left to right and changing the list in place. Every
     * operator reached so far has already been replaced by an NNumber, so every term before index
     * i is a number and the casts below hold. Returns null when an operator lacks operands, an
     * Operate returns null, or more than one term is left at the end.
     */
    public static BigDecimal calculateRPN(List<Term> terms, boolean isRad, int formatLen) {

        if (terms == null) {
            return null;
        }

        for (int i = 0; i < terms.size(); i++) {
            if (terms.get(i) instanceof Operator) {
                Operator op = (Operator) terms.get(i);
                NNumber[] num = null;
                NNumber resultNum = null;

                // The operand count comes from the Operator's binding flags, not from the Operate:
                // binding on both sides means two operands, anything else means one.
                if (op.mLeftBinding && op.mRightBinding) {// 两个参数
                    // A binary operator at index 0 or 1 cannot have two operands before it.
                    if (i < 2)
                        return null;
                    num = new NNumber[]{(NNumber) terms.get(i - 2), (NNumber) terms.get(i - 1)};
                } else {// 一个参数
                    if (i < 1)
                        return null;
                    num = new NNumber[]{(NNumber) terms.get(i - 1)};
                }
                // Operands are passed in order, first operand then second, which matters for
                // Minus, Div and the other non-commutative operators.
                resultNum = op.mOperate.calc(num, isRad);
                if (resultNum == null) {
                    return null;
                }
                // The result is rewritten to the text Utils.getDisplayByValueAndLength gives for
                // formatLen before it is stored, so later operators read that formatted value, and
                // it must still parse as a BigDecimal.
                resultNum.mValue = Utils.getDisplayByValueAndLength(resultNum.toBigDecimal(), formatLen);
                // The result takes the operator's slot; the operand slots before it are then
                // removed.
                terms.set(i, resultNum);

                if (num.length == 1) {
                    terms.remove(i - 1);
                    i--;
                }
                if (num.length == 2) {
                    // Index i-1 is removed before i-2 so that the i-2 element does not shift
                    // first. Trace for [2, 3, +] at i=2: the result 5 goes to index 2, index 1 and
                    // then index 0 are removed, leaving [5]; i becomes 0 and the loop's i++
                    // resumes at index 1.
                    terms.remove(i - 1);
                    terms.remove(i - 2);
                    i = i - 2;
                }
            }
        }
        // An empty list or leftover numbers, as in [2, 3] with no operator between them, fail this
        // check and give null.
        if (!(terms.size() == 1 && terms.get(0) instanceof NNumber))
            return null;

        // The final value is rebuilt from its stored text, which is the formatted text whenever at
        // least one operator ran.
        return new BigDecimal(terms.get(0).toString());
    }

    /**
     * Logs the terms in their current order on one line, using each term's toString; a null or
     * empty list logs "terms is empty" instead.
     */
    public static void dumpList(String hint, List<Term> terms) {
        StringBuilder builder = new StringBuilder();
        builder.append(hint + ": ");
        if (terms == null || terms.size() == 0) {
            builder.append("terms is empty");
        } else {
            for (int i = 0; i < terms.size(); i++) {
                builder.append(terms.get(i).toString() + " ");
            }
        }

        DebugLog.log(TAG, builder.toString());
    }

}
