/*
 * Calls Utils directly with integer operation codes and BigDecimal operands. It expects null for
 * calculations that give no result, exact zeros or roots for a few special inputs, and fixed
 * strings from getDisplayByValueAndLength at a length of 10.
 */
package com.mitara.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The arithmetic rules the keys rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static BigDecimal number(String value) {
        return new BigDecimal(value);
    }

    /**
     * Calculator's digit limits are static and Robolectric keeps statics from one test to the
     * next, so they are set again before each test.
     */
    @Before
    public void digitLimits() {
        Calculator.mMaxNumberPort = 10;
        Calculator.mMaxNumberLand = 15;
    }

    @Test
    public void invalidCalculationsGiveNoResult() {
        assertNull(Utils.decimalValue(number("8"), 3588, BigDecimal.ZERO));
        assertNull(Utils.singleValue(4357, BigDecimal.ZERO, false));
        assertNull(Utils.singleValue(3855, number("90"), false));
        assertNull(Utils.singleValue(3855, number("-90"), false));
        assertNull(Utils.decimalValue(number("2"), 4107, number("-4")));
        assertNull(Utils.decimalValue(number("1e200"), 3331, number("1e200")));
        assertNull(Utils.singleValue(4358, number("1e200"), false));
        assertNull(Utils.singleValue(4361, number("-1"), false));
    }

    @Test
    public void rootsOfNegativesAndRightAngles() {
        // A root of a negative operand is expected to give a negative result here: -8 with 3 gives
        // -2 rather than null.
        assertEquals(0, number("-2").compareTo(Utils.decimalValue(number("3"), 4107, number("-8"))));
        assertEquals(0, BigDecimal.ZERO.compareTo(Utils.singleValue(3854, number("90"), false)));
        assertEquals(0, BigDecimal.ZERO.compareTo(Utils.singleValue(3853, number("180"), false)));
    }

    @Test
    public void displayRoundsToTheDigitLimitAndTurnsToExponentForm() {
        // Ten digits with the leading zero counted: 0.666666666666666 is cut to nine decimals and
        // rounded up to 0.666666667, and 2.50 drops its trailing zero.
        assertEquals("0.666666667", Utils.getDisplayByValueAndLength(number("0.666666666666666"), 10));
        assertEquals("2.5", Utils.getDisplayByValueAndLength(number("2.50"), 10));
        // 9999999999.5 rounds to 10000000000, eleven digits, so exponent form is used. In
        // 1.234568e13 the seven mantissa digits and the three-character e13 suffix make ten.
        assertEquals("1e10", Utils.getDisplayByValueAndLength(number("9999999999.5"), 10));
        assertEquals("1.234568e13", Utils.getDisplayByValueAndLength(number("12345678901234"), 10));
        assertEquals("1.234e-11", Utils.getDisplayByValueAndLength(number("0.00000000001234"), 10));
    }
}
