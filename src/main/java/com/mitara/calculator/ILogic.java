/*
 * Calculator engine contract that EventListener drives: memory keys, operators, digit input,
 * delete and clear, angle-mode and advanced toggles, horizontal dragging of the input and
 * clipboard-menu visibility, plus state saving.
 */
package com.mitara.calculator;

import android.os.Bundle;

import java.math.BigDecimal;

public interface ILogic {
    /**
     * Interface field, so it is implicitly a public static final constant.
     */
    String ERROR = "ERROR";

    void madd();

    void mminus();

    void mr();

    void mc();

    void pi();

    void dealOp(Item op);

    void neg();

    void c();

    void ac();

    void insert(String op);

    void onEnter();

    String getClipValue();

    void setError();

    void setInitialValue(String value);

    void setCalculatorInstance(Calculator calculator);

    void onAdvanceClick();

    void onRadClick();

    void onDegClick();

    void showInputData();

    void onDelete();

    void clearLastOperator();

    void show(BigDecimal value);

    void beginTranslate(float startX);

    void updateTranslateX(float x);

    void endTranslate(float moveX);

    void restoreDisplay(IDisplay display);

    void rand();

    /**
     * Both state hooks do nothing by default. Implementations that keep state override them.
     */
    default void onSaveInstanceState(Bundle outState) {}

    default void onRestoreInstanceState(Bundle savedInstance) {}

    void setClipMenuVisibility(boolean b);

    void recordLastClickedButton(int buttonId);
}
