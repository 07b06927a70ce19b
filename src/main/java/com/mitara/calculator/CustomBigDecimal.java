package com.mitara.calculator;

import java.math.BigDecimal;

/** Custom BigDecimal which considers -0 to be not exactly zero */
public class CustomBigDecimal extends BigDecimal {
    // Original text representing number, used to detect -0
    private String numberText;

    /**
     * val must be parseable by BigDecimal. The text is kept because BigDecimal itself has no
     * negative zero.
     */
    public CustomBigDecimal(String val) {
        super(val);
        numberText = val;
    }

    public boolean isNegativeZero() {
        return Utils.isNegativeZero(numberText);
    }

    @Override
    public BigDecimal negate() {
        if (Utils.isNegativeZero(numberText)) {
            // Parsing "-0" yields plain zero, so negating -0 gives 0.
            return new BigDecimal(numberText);
        } else {
            return super.negate();
        }
    }

    @Override
    public String toString() {
        if (Utils.isNegativeZero(numberText)) {
            // super.toString() prints "0" for -0, so the sign is restored here, giving "-0".
            return "-" + super.toString();
        } else {
            return super.toString();
        }
    }

}
