/*
 * Holds a number as decimal text in the public mValue, which digits are appended to as strings;
 * toBigDecimal parses that text, so it must be valid decimal by then.
 */
package com.mitara.calculator.MathSupports;

import java.math.BigDecimal;

public class NNumber extends Term {

    public String mValue;

    public NNumber(String value) {
        mValue = value;
    }

    public NNumber() {
        this("");
    }

    public void append(Number digit) {
        append(digit.toString());
    }

    public void append(String digit) {
        mValue += digit;
    }

    public BigDecimal toBigDecimal() {
        return new BigDecimal(mValue);
    }

    @Override
    public String toString() {
        return mValue;
    }

}
