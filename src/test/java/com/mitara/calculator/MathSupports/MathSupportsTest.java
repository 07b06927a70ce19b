/*
 * Builds term lists from strings and integer item codes, then evaluates them through MathSupports.
 * It checks whole expressions through calculate. It also checks two stages separately:
 * ShuntingYard, which answers null for a list it rejects, and calculateRPN, which answers null
 * when the list does not reduce to a single number.
 */
package com.mitara.calculator.MathSupports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mitara.calculator.Item;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Evaluation of term lists: brackets and the postfix reduction.
 */
@RunWith(RobolectricTestRunner.class)
public class MathSupportsTest {

    /** Numbers as text, operators as item codes. */
    private static List<Term> terms(Object... parts) {
        List<Term> terms = new ArrayList<>();
        for (Object part : parts) {
            // Strings become number terms and any other part is cast to Integer, so a part of
            // another type fails with ClassCastException; each operator item is built with the
            // flag true and the text "0".
            terms.add(part instanceof String ? TermFactory.createNumber((String) part)
                    : TermFactory.createTerm(new Item(true, (Integer) part, "0")));
        }
        return terms;
    }

    private static BigDecimal calculate(Object... parts) {
        return MathSupports.calculate(terms(parts), false, 15);
    }

    @Test
    public void brackets() {
        assertEquals(0, new BigDecimal("20").compareTo(calculate(4894, "2", 2817, "3", 2335, 3331, "4")));
        assertEquals(0, new BigDecimal("14").compareTo(calculate("2", 2817, "3", 3331, "4")));
        // An unclosed bracket is accepted, a closing one without its opening one is not.
        assertEquals(0, new BigDecimal("5").compareTo(calculate(4894, "2", 2817, "3")));
        assertNull(MathSupports.ShuntingYard(terms("2", 2817, "3", 2335)));
    }

    @Test
    public void termsThatDoNotReduceToOneNumberGiveNoResult() {
        // Two numbers with nothing joining them, a number with only one operand, and a lone code
        // are each expected to give null rather than a partial value.
        assertNull(MathSupports.calculateRPN(terms("2", "3"), false, 15));
        assertNull(MathSupports.calculateRPN(terms("2", 2817), false, 15));
        assertNull(MathSupports.calculateRPN(terms(3850), false, 15));
    }
}
