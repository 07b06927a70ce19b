/*
 * Display target for formatted values, input text, reset and errors.
 */
package com.mitara.calculator;

import java.math.BigDecimal;

public interface IDisplay {
    String displayValue(BigDecimal n);
    void displayInput(String op);
    void reset();
    void showError();
}
