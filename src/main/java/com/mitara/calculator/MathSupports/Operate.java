/*
 * Computes an NNumber result from an array of operand NNumbers and an isRad flag.
 */
package com.mitara.calculator.MathSupports;

public interface Operate {
    public NNumber calc(NNumber[] number, boolean isRad);
}
