/*
 * A named number term standing for pi, a random draw or the last answer, with the answer held in
 * one static string shared by every instance.
 */
package com.mitara.calculator.MathSupports;

public class Varible extends NNumber {

    /**
     * Ans terms read this on each toString, so setAns changes the text of terms already built.
     * resetAns restores it to "0".
     */
    protected static String sAns = "0";
    public int mId = 0;

    public Varible(final int id) {
        mId = id;
        // A random value is fixed once, when the term is created.
        if (id == Operator.OP_RANDOM) {
            mValue = getValue(id);
        }
    }

    protected static String getValue(final int id) {
        String value = "";

        switch (id) {
            case Operator.OP_PI:
                value = "" + Math.PI;
                break;
            case Operator.OP_RANDOM:
                value = "" + Math.random();
                break;
            case Operator.OP_ANS:
                value = sAns;
                break;
            default:
                break;
        }
        return value;
    }

    @Override
    public String toString() {
        return mId == Operator.OP_RANDOM ? mValue : getValue(mId);
    }

    public static String getAns() {
        return sAns;
    }

    public static void resetAns() {
        sAns = "0";
    }

    public static void setAns(final String ans) {
        sAns = ans;
    }
}
