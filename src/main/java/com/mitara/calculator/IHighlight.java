/*
 * Lets a key show or clear a focus mark.
 */
package com.mitara.calculator;

public interface IHighlight {
    void setHighlight();
    void cancelHighlight();
}
