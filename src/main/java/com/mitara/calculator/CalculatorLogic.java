/*
 * Turns calculator key presses into an editable list of Term objects (digits, operators and
 * variables) and drives the Calculator display from that list. Entry methods such as insert,
 * dealOp, dealVarible, mr and onDelete edit mTerms and then call onInputChanged. onInputChanged
 * redraws the typed procedure through showInputData and parses the trailing number into
 * mDisplayValue and the shared Result. onEnter appends an equals term and hands the list to
 * calculateAndShowResult, which trims it, reorders a lone function, merges digits and inserts
 * implicit multiplications before MathSupports.calculate evaluates it and show displays the value.
 * A DisplayMode flag makes the next entry after a result start a fresh list, and a BigDecimal
 * memory is kept apart from the expression. onSaveInstanceState and onRestoreInstanceState carry
 * the flags, memory, display value, mode and both lists through a Bundle.
 */
package com.mitara.calculator;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.mitara.calculator.MathSupports.MathSupports;
import com.mitara.calculator.MathSupports.NNumber;
import com.mitara.calculator.MathSupports.Operator;
import com.mitara.calculator.MathSupports.Term;
import com.mitara.calculator.MathSupports.TermFactory;
import com.mitara.calculator.MathSupports.Varible;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Many methods reach the screen through the Calculator.getInstance() singleton and return early
 * when it is null. UI flags such as showRad and showAC live in CalculatorApp's shared mUIState.
 * Only showInputData draws through the Calculator handed to the constructor.
 */
public class CalculatorLogic implements ILogic {
    private static final String TAG = "CalculatorLogic";

    /**
     * INPUT while an expression is being typed, DISPLAY once a result or memory value is on
     * screen. In DISPLAY, insert, dealOp, dealVarible and mr clear mTerms before adding, so the
     * next key starts a new expression; onInputChanged always sets INPUT again.
     */
    public enum DisplayMode {
        INPUT, DISPLAY
    }

    /**
     * The operators listed here are the one-argument functions that formatForCaseSqrtLikeCategory
     * may move from after a number to before it. isSqrtLikeCategory checks membership with
     * List.contains on the boxed operator id.
     */
    private static List<Integer> sSqrtLikeCategory = new ArrayList<Integer>();
    static {
        sSqrtLikeCategory.add(Operator.OP_SQRT);
        sSqrtLikeCategory.add(Operator.OP_SIN);
        sSqrtLikeCategory.add(Operator.OP_COS);
        sSqrtLikeCategory.add(Operator.OP_TAN);
        sSqrtLikeCategory.add(Operator.OP_SIN_1);
        sSqrtLikeCategory.add(Operator.OP_COS_1);
        sSqrtLikeCategory.add(Operator.OP_TAN_1);
        sSqrtLikeCategory.add(Operator.OP_SINH);
        sSqrtLikeCategory.add(Operator.OP_COSH);
        sSqrtLikeCategory.add(Operator.OP_TANH);
        sSqrtLikeCategory.add(Operator.OP_SINH_1);
        sSqrtLikeCategory.add(Operator.OP_COSH_1);
        sSqrtLikeCategory.add(Operator.OP_TANH_1);
        sSqrtLikeCategory.add(Operator.OP_LOG2);
        sSqrtLikeCategory.add(Operator.OP_2X);
        sSqrtLikeCategory.add(Operator.OP_LOG);
        sSqrtLikeCategory.add(Operator.OP_EX);
        sSqrtLikeCategory.add(Operator.OP_LN);
    }

    /**
     * Set by the first madd or mminus and cleared by mc. mr does nothing while it is false, and
     * dealOp's negate-on-empty path reads memory only when it is true.
     */
    private boolean              mExistMemo           = false;
    /**
     * Written only through setInputViewStatus: true after ac and c, false after any accepted
     * entry. setInitialValue redraws the procedure only when it is false.
     */
    private boolean              mInputFieldEmpty     = true;
    /**
     * True after madd, mminus or mr. A negate pressed then, on a cleared list, starts from the
     * memory value with its sign flipped. insert, ac, mc and the Ans path in dealOp reset it.
     */
    private boolean              mIsShowMemory        = false;
    private BigDecimal              mMemory              = BigDecimal.ZERO;

    /**
     * The value that madd and mminus operate on. It is set by show for results and by
     * onInputChanged from the trailing typed number, and zeroed by ac, c and dealOp.
     */
    private BigDecimal              mDisplayValue        = BigDecimal.ZERO;

    private Calculator           mCal;
    private CalculatorApp        mApp;
    /**
     * The expression as typed, normally one term per key, so "12" is two number terms. formatTerms
     * merges digits in place during evaluation, so after a result the list can hold
     * multi-character numbers, which onDelete trims one character at a time.
     */
    protected List<Term>         mTerms               = new ArrayList<Term>();
    /**
     * An Item copy of mTerms for the procedure view. showInputData rebuilds it, and
     * setInitialValue reuses it after a restore.
     */
    protected List<Item>         mSavedTmpList        = new ArrayList<Item>();
    private DisplayMode          mDisplayMode         = DisplayMode.INPUT;
    /**
     * While true, most keys are ignored; insert, ac and c clear it.
     */
    private boolean              mIsError             = false;

    /**
     * The Calculator passed here is kept only for showInputData. mApp is the application singleton
     * whose UI state this class writes.
     */
    public CalculatorLogic(Calculator calculator) {
        mCal = calculator;
        mApp = CalculatorApp.getInstance();
    }

    /**
     * onEnter is the only caller and calls it only on a non-empty list. The list then holds at
     * least two terms, so calculateAndShowResult's first step always removes this equals term
     * again before evaluation.
     */
    private void addEqualsTerm() {
        Term equal = TermFactory.createTerm(new Item(true, Item.OP_EQUALS, "0"));
        mTerms.add(equal);
    }

    /**
     * Only the four basic binary operators get a highlighted key; other operators leave the
     * current highlight as it is.
     */
    private void addHighLight(Item item) {
        if (item.mOp == Item.OP_ADD || item.mOp == Item.OP_MINUS
                || item.mOp == Item.OP_MUL || item.mOp == Item.OP_DIV) {
            Calculator.getInstance().highlight(item.mOp);
        }
    }

    /**
     * Replaces the trailing typed number, with any negate sign, by the memory digits. With memory
     * 5, [1, 2] gives [5], [3, +] gives [3, +, 5], and a trailing negate [3, +, -] loses the sign
     * and gives [3, +, 5]. When the last term is neither an operator nor a number term, nothing is
     * added.
     */
    private void addMemoryDataToInputField() {
        if (mMemory != null) {
            if (null != mTerms && mTerms.size() != 0) {
                Term lastTerm = mTerms.get(mTerms.size() - 1);
                if (lastTerm instanceof Operator) {
                    if (((Operator) lastTerm).mOpId == Operator.OP_NEGATE) {
                        removeLastNumber();
                    }
                } else if (lastTerm instanceof NNumber) {
                    removeLastNumber();
                } else {
                    return;
                }
            }
            addMemoryDataToList(mMemory.toPlainString());
        }
    }

    /**
     * Each character becomes its own term, mirroring typed input, so "-1.5" becomes negate, "1",
     * ".", "5". Empty text adds nothing.
     */
    private void addMemoryDataToList(String numbers) {
        if (TextUtils.isEmpty(numbers) || null == mTerms) {
            return;
        }
        int len = numbers.length();
        for (int i = 0; i < len; i++) {
            char ch = numbers.charAt(i);
            Term term = ch == '-' ? (TermFactory.createNegate())
                    : (TermFactory.createNumber(String.valueOf(ch)));
            mTerms.add(term);
        }

    }

    /**
     * Runs on the list that onEnter finished with an equals term. After that term is removed, a
     * trailing operator is dropped when it is not a right parenthesis and both isLeftOperator and
     * isRightOperator return false. A formatTerms status of -2 or -3, or a null result from
     * MathSupports.calculate, ends in setError. Status -1 (nothing left) returns and leaves the
     * display untouched.
     */
    private void calculateAndShowResult() {
        if (mTerms.size() > 1) {
            mTerms.remove(mTerms.size() - 1);
            Term termListTail = mTerms.get(mTerms.size() - 1);
            if (termListTail instanceof Operator) {
                if (((Operator) termListTail).mOpId == Operator.OP_RIGHTPAREN
                        || ((Operator) termListTail).mOpId == Operator.OP_RIGHTPAREN) {
                } else if (!((Operator) termListTail).isLeftOperator()) {
                    if (!((Operator) termListTail).isRightOperator()) {
                        mTerms.remove(termListTail);
                    }
                }
            }
        }
        // A lone number followed by a function ("9 sqrt") is evaluated as the function of it.
        formatForCaseSqrtLikeCategory(mTerms);
        // formatTerms mutates mTerms itself, so after evaluation the list keeps the merged numbers
        // and any inserted implicit multiplications.
        int status = formatTerms(mTerms);

        if (status < -1) {
            dumpList("result error ", mTerms);
        } else if (status == 0) {
            // The angle unit comes from mUIState.showRad, which onRadClick and onDegClick set.
            BigDecimal result = MathSupports.calculate(mTerms, mApp.mUIState.showRad,
                    Calculator.mMaxNumberLand);

            dumpList("result", mTerms);
            if (result != null) {
                DebugLog.log(TAG, "cal result:" + result.toString());
                show(result);
                // The result text is stored through Varible.setAns; ac, c and setError reset it
                // with Varible.resetAns, and dealOp inserts the OP_ANS variable when an operator
                // follows a result.
                Varible.setAns(result.toString());
                return;
            }
        } else {
            DebugLog.log(TAG, "errno:" + status);
            return;
        }
        setError();

    }

    /**
     * Builds terms from the plain-string form: a leading minus becomes a negate operator and every
     * other character one number term, so -2.5 becomes negate, "2", ".", "5". Returns null for
     * null input and an empty list for empty text.
     */
    private List<Term> convertBigDecimalToTerms(BigDecimal bigDecimal) {
        List<Term> terms = null;
        if (bigDecimal != null) {
            terms = new ArrayList<Term>();
            String bdStr = bigDecimal.toPlainString();
            if (!TextUtils.isEmpty(bdStr)) {
                int i = 0;
                if (bdStr.charAt(0) == '-') {
                    terms.add(new Operator(Operator.OP_NEGATE, false, true, new MathSupports.Negate()));
                    i++;
                }

                for (; i < bdStr.length(); i++) {
                    terms.add(TermFactory.createNumber(String.valueOf(bdStr.charAt(i))));
                }
            }
        }
        return terms;
    }

    /**
     * Example trace: [9, sqrt] passes the test (two terms, the last in sSqrtLikeCategory, the rest
     * number terms), so sqrt is copied to the front and the tail removed, giving [sqrt, 9]. The
     * first term may also be an operator: any non-negate operator passes, but a negate passes only
     * with more than two terms. So [-, 9, sqrt] becomes [sqrt, -, 9], while [-, sqrt] is left
     * alone. Any non-number term after the first leaves the list as it is.
     */
    private void formatForCaseSqrtLikeCategory(List<Term> terms) {
        dumpList("formatForCaseSqrtLikeCategory ", terms);
        boolean canChangePos = false;
        if (terms != null && terms.size() >= 2 && terms.get(terms.size() - 1) instanceof Operator
                && isSqrtLikeCategory((Operator) terms.get(terms.size() - 1))) {
            canChangePos = true;
            for (int i = 0; i < terms.size() - 1; i++) {
                boolean matches;
                if (i == 0 && terms.get(0) instanceof Operator) {
                    matches = ((Operator) terms.get(0)).mOpId != Operator.OP_NEGATE || terms.size() > 2;
                } else {
                    matches = terms.get(i) instanceof NNumber;
                }
                if (!matches) {
                    canChangePos = false;
                    break;
                }
            }

            if (canChangePos) {
                terms.add(0, terms.get(terms.size() - 1));
                terms.remove(terms.size() - 1);
                DebugLog.log(TAG, "changed");
            }
        }
        dumpList("after formatForCaseSqrtLikeCategory ", terms);
    }

    /* @return 0 on success;
     * errors:
     *     -1 the list is empty
     *     -2 a number is followed by a negate sign
     *     -3 a closing bracket is followed by a number
     */
    private int formatTerms(List<Term> terms) {
        // An empty or null list gives -1 before any logging or change.
        if (terms == null || terms.size() == 0) {
            return -1;
        }

        dumpList("formatTerms", terms);

        // state is 0 while no number is being collected and 1 while src gathers a run of digit
        // terms.
        int state = 0;
        NNumber src = null;
        int lastDigistPos = 0;
        // merge consecutive digit terms into a single number
        for (; lastDigistPos < terms.size(); ++lastDigistPos) {
            if (terms.get(lastDigistPos) instanceof NNumber
                    && !(terms.get(lastDigistPos) instanceof Varible)) {
                if (state == 0) {
                    src = new NNumber();
                    state = 1;
                }
                src.append(terms.get(lastDigistPos).toString());
                // The digit is removed and the index stepped back, so the next term slides into
                // this index and is examined on the next pass. Trace: [1, 2, +, 3] removes 1 and 2
                // into "12", inserts it at 0 before +, then gathers 3 at the end, giving [12, +,
                // 3].
                terms.remove(lastDigistPos--);
            } else if (state != 0) {
                // Inserting src where the run ended puts the merged number back in place. The
                // post-increment plus the loop increment skip the non-digit that ended the run.
                terms.add(lastDigistPos++, src);
                src = null;
                state = 0;
            }
        }

        // A list ending in digits still has src pending after the loop, so it is appended here.
        if (state != 0) {// NOT added:the last one is a number
            terms.add(src);
        }

        dumpList("after formatting1", terms);

        // Each adjacent pair is checked after merging; positions shift by one after every
        // insertion, which the i++ below accounts for.
        for (int i = 0; i < terms.size() - 1; ++i) {
            Term term1 = terms.get(i);
            Term term = terms.get(i + 1);
            if ((term1 instanceof NNumber) && (term instanceof Operator)) {
                if (((Operator) term).mOpId == Operator.OP_NEGATE) {
                    return -2;
                }
            } else if ((term1 instanceof Operator) && (((Operator) term1).mOpId == Operator.OP_RIGHTPAREN)
                    && (term instanceof NNumber)) {
                return -3;
            }

            // insert an implicit multiplication between adjacent operands, e.g. 2(xx) or (xx)2
            int leftState = 0;
            if (term1 instanceof Operator) {
                if (((Operator) term1).mLeftBinding && !((Operator) term1).mRightBinding) {
                    leftState = 1 << 2 | 1 << 2 << 1;
                }
            } else if (term1 instanceof NNumber) {
                leftState = 1 | 1 << 1;
            }

            int rightState = 0;
            if (term instanceof Operator) {
                if (!((Operator) term).mLeftBinding && ((Operator) term).mRightBinding) {
                    rightState = 1 << 1 | 1 << 3;
                }
            } else if (term instanceof Varible) {
                rightState = 1 | 1 << 2;
            }

            // The inserted OP_POINT_MULTIPLY is stepped over by i++, and transTerm2Item leaves it
            // out, so it never appears in the shown procedure.
            if ((leftState & rightState) != 0) {
                Operator implySign = new Operator(Operator.OP_POINT_MULTIPLY, true, true, new MathSupports.PointMultiply());
                terms.add(i + 1, implySign);
                i++;
            }
        }

        dumpList("after formatting2", terms);

        return 0;
    }

    /**
     * Callers must ensure mTerms is not empty, since the first term is read unguarded; onDelete
     * checks this. Returns '-' for a leading negate, the first character of a leading number term,
     * and '0' for anything else.
     */
    private char getFirstChar() {
        char result = '0';
        Term term = mTerms.get(0);
        if (term instanceof Operator && ((Operator) term).mOpId == Operator.OP_NEGATE) {
            result = '-';
        } else if (term instanceof NNumber && !(term instanceof Varible)) {
            NNumber number = (NNumber) term;
            result = number.mValue.charAt(0);
        }
        return result;
    }

    /**
     * Reads number terms backward from index until it reaches a non-number or a variable,
     * appending them in that backward order. insert only asks whether the result contains ".", for
     * which the order does not matter.
     */
    private String getNumberStringFromIndex(List<Term> list, int index) {
        String result = null;
        if (list == null || list.size() == 0) {
            return result;
        }

        if (index < 0 || index > list.size()) {
            return result;
        }

        StringBuilder sb = new StringBuilder();
        for (int j = index; j >= 0; j--) {
            if (!(list.get(j) instanceof NNumber) || (list.get(j) instanceof Varible)) {
                break;
            }
            sb.append(list.get(j).toString());
        }

        result = sb.toString();
        return result;
    }

    /**
     * Counts the characters of the trailing number without its decimal point, and a negate sign
     * counts. With a limit of 10, "-123456789" has size 10 and blocks further input, while
     * "12345.6789" has size 9 and allows one more character.
     */
    private boolean isExceedMaxLength() {
        String content = getLastNumber();
        DebugLog.log(TAG, "Last input content:" + content);
        if (!TextUtils.isEmpty(content)) {
            int contentSize = 0;
            boolean containsDot = content.contains(".");
            if (containsDot) {
                contentSize = content.length() - 1;
            } else {
                contentSize = content.length();
            }

            int maxLength = Calculator.getInstance().getMaxDigit();
            if (contentSize >= maxLength) {
                DebugLog.log(TAG, "Length of content is more than max");
                return true;
            }
        }
        return false;
    }

    private boolean isSqrtLikeCategory(Operator operator) {
        return sSqrtLikeCategory.contains(operator.mOpId);
    }

    /**
     * Strips the trailing run of number terms and negate signs, scanning from the end until it
     * meets another term. mr uses it to replace the typed number with memory.
     */
    private void removeLastNumber() {
        for (int j = mTerms.size() - 1; j >= 0; j--) {
            Term term = mTerms.get(j);
            boolean isNegate = term instanceof Operator
                    && ((Operator) term).mOpId == Operator.OP_NEGATE;
            if ((term instanceof NNumber) || isNegate) {
                mTerms.remove(term);
            } else {
                break;
            }
        }
    }

    private void resetHighLight() {
        Calculator.getInstance().cancelHighlightIfHave();
        Calculator.getInstance().setHighlightFlag(-1);
    }

    private void setInputViewStatus(boolean empty) {
        mInputFieldEmpty = empty;
    }

    /**
     * Full reset of the expression, error state, Ans and highlight. Memory contents and mExistMemo
     * survive; only mIsShowMemory is cleared. onInputChanged redraws with the empty list, which
     * selects the AC label.
     */
    @Override
    public void ac() {
        if (Calculator.getInstance() == null) {
            return;
        }
        Result.clear();
        Calculator.getInstance().reset();
        mDisplayMode = DisplayMode.INPUT;
        mDisplayValue = BigDecimal.ZERO;
        mTerms.clear();
        mIsError = false;
        setInputViewStatus(true);
        resetHighLight();
        Varible.resetAns();
        onInputChanged();

        mIsShowMemory = false;
    }

    /**
     * The translate methods only forward the horizontal offset to Calculator and leave the logic
     * state unchanged.
     */
    @Override
    public void beginTranslate(float x) {
        Calculator.getInstance().beginTranslateShowX(x);
    }

    /**
     * Same reset as ac, except that mIsShowMemory is left unchanged and the AC label is set and
     * pushed with updateUI before onInputChanged redraws.
     */
    @Override
    public void c() {
        if (Calculator.getInstance() == null) {
            return;
        }
        Result.clear();
        Calculator.getInstance().reset();
        mDisplayMode = DisplayMode.INPUT;
        mDisplayValue = BigDecimal.ZERO;
        mTerms.clear();
        mIsError = false;
        Varible.resetAns();
        setInputViewStatus(true);
        resetHighLight();
        mApp.mUIState.showAC = Constants.SHOWAC;
        Calculator.getInstance().updateUI();
        onInputChanged();
    }

    @Override
    public void clearLastOperator() {
    }

    /**
     * Ignored in error state. Otherwise memory returns to zero, which mminus relies on when it
     * next starts a memory by subtraction.
     */
    @Override
    public void mc() {
        if (mIsError) {
            return;
        } else {
            if (Calculator.getInstance() == null) {
                return;
            }
            mExistMemo = false;
            mMemory = BigDecimal.ZERO;
            Calculator.getInstance().updateMemoHighligh(mExistMemo);
            mIsShowMemory = false;
        }
    }

    /**
     * Adds an operator key while keeping the list well formed. A left-binding operator first in
     * the list is dropped unless a result precedes it, a second operator can replace the previous
     * one, and negate toggles the sign of the trailing number instead of being appended. Keys are
     * ignored in error state.
     */
    @Override
    public void dealOp(Item item) {
        if (mIsError) {
            return;
        }

        if (Calculator.getInstance() == null) {
            return;
        }

        // After a result the old list goes, and a left-binding operator on the now empty list is
        // preceded by Ans below.
        if (mDisplayMode == DisplayMode.DISPLAY) {
            mTerms.clear();
        }

        DebugLog.log(TAG, "dealOp, terms size:" + mTerms.size());
        Operator operator = (Operator) (TermFactory.createTerm(item));
        if (null == operator) {
            return;
        }

        boolean needAdd = true;

        if (mTerms.isEmpty()) {
            // A left-binding operator right after a result continues from it: the list becomes Ans
            // (Varible OP_ANS) followed by the operator.
            if (operator.mLeftBinding && mDisplayMode == DisplayMode.DISPLAY) {

                mTerms.add(new Varible(Operator.OP_ANS));
                mIsShowMemory = false;
            } else if (item.mOp == Item.OP_NEGATE) {
                if (mExistMemo && mIsShowMemory) {
                    String memoryValue = mMemory.toPlainString();
                    // a negative memory value is toggled by dropping its sign
                    int startIndex = 1;
                    if (memoryValue.charAt(0) != '-') {
                        mTerms.add(operator);
                        startIndex = 0;
                    }

                    for (; startIndex < memoryValue.length(); startIndex++) {
                        mTerms.add(TermFactory.createNumber(String.valueOf(memoryValue
                                .charAt(startIndex))));
                    }

                } else {
                    mTerms.add(operator);
                    mTerms.add(TermFactory.createNumber("0"));
                }
                needAdd = false;
            } else if (operator.mLeftBinding) {
                return;
            }
        } else {
            Term lastTerm = mTerms.get(mTerms.size() - 1);

            // Two operators in a row: unless the earlier one reports isLeftOperator or the new one
            // isRightOperator, the earlier one is removed before the new one is appended. When the
            // earlier one is a negate, the term before it goes as well, so under those conditions
            // [2, +, -] followed by × ends as [2, ×].
            if (lastTerm instanceof Operator) {
                if (item.mOp != Item.OP_NEGATE) {
                    Operator lastTermOprator = (Operator) lastTerm;
                    if (!lastTermOprator.isLeftOperator()) {
                        if (operator != null) {
                            if (!operator.isRightOperator()) {
                                if (lastTermOprator.mOpId == Operator.OP_NEGATE) {
                                    mTerms.remove(mTerms.size() - 1);
                                }
                                mTerms.remove(mTerms.size() - 1);

                            }
                        }
                    }
                } else {
                    // Pressing negate right after the sign removes the sign instead of adding a
                    // second one.
                    if (((Operator) lastTerm).mOpId == Operator.OP_NEGATE) {
                        mTerms.remove(mTerms.size() - 1);
                        needAdd = false;
                    }
                }
            } else if (lastTerm instanceof NNumber && !(lastTerm instanceof Varible)) {
                // Negate after a plain number toggles that number's sign. The loop walks back over
                // number and negate terms, and removeIndex ends on the first term of that run.
                // With [3, +, 1, 2] it stops at +, removeIndex is 2, and the negate is inserted
                // there: [3, +, -, 1, 2]. Pressing negate again finds the "-" and removes the term
                // at index 2, restoring the list.
                if (item.mOp == Item.OP_NEGATE) {
                    StringBuilder sb = new StringBuilder();
                    int lastNumberIndex = mTerms.size() - 1;
                    int removeIndex = -1;
                    for (; lastNumberIndex >= 0; lastNumberIndex--) {
                        Term term = mTerms.get(lastNumberIndex);
                        if (term instanceof NNumber) {
                            sb.append(((NNumber) term).mValue);
                        } else if (term instanceof Operator) {
                            if (((Operator) term).mOpId != Operator.OP_NEGATE) {
                                break;
                            } else {
                                sb.append("-");
                            }
                        }
                        removeIndex = lastNumberIndex;
                    }
                    String showVal = sb.toString();
                    if (showVal.contains("-")) {
                        mTerms.remove(removeIndex);
                    } else {
                        // A sign is only added if the digit count, without the point, is below
                        // getMaxDigit(). At the limit the key is ignored and the screen is not
                        // refreshed.
                        int contentSize = 0;
                        boolean containsDot = showVal.contains(".");
                        if (containsDot) {
                            contentSize = showVal.length() - 1;
                        } else {
                            contentSize = showVal.length();
                        }

                        int maxLength = Calculator.getInstance().getMaxDigit();
                        if (contentSize >= maxLength) {
                            DebugLog.log(TAG, "Length of content is more than max");
                            return;
                        } else {
                            // put the negate in front of the number
                            mTerms.add(removeIndex, operator);
                        }
                    }
                    needAdd = false;
                }
            }
        }

        // Reached for ordinary operators and for the Ans-prefixed case; the negate branches above
        // have already placed their terms.
        if (needAdd) {
            mTerms.add(operator);
        }

        setInputViewStatus(false);

        // Cleared here and rebuilt from mTerms by onInputChanged through showInputData.
        mSavedTmpList.clear();
        // highlight the current operator
        addHighLight(item);
        dumpList("dealOp", mTerms);
        // onInputChanged overwrites this from the trailing number unless that number reads as Ans,
        // so zero survives only in that case.
        mDisplayValue = BigDecimal.ZERO;
        onInputChanged();// set the view under input display
    }

    /**
     * Appends a variable term, such as those pi and rand add, with no digit merging. formatTerms
     * later inserts an implied multiplication after a neighbouring number.
     */
    public void dealVarible(int eVarible) {
        if (mIsError) {
            return;
        }
        if (mDisplayMode == DisplayMode.DISPLAY) {
            mTerms.clear();
        }

        Varible v = new Varible(eVarible);

        mTerms.add(v);
        setInputViewStatus(false);

        onInputChanged();
    }

    /**
     * The text is built only when logging is enabled for TAG, so the many calls do little work
     * otherwise.
     */
    public void dumpList(String tag, List<Term> terms) {
        if (DebugLog.isLoggable(TAG)) {
            StringBuilder sb = new StringBuilder();
            sb.append(tag + ": ");
            if (terms == null || terms.size() == 0) {
                sb.append("terms is empty");
            } else {
                for (int i = 0; i < terms.size(); ++i) {
                    sb.append(terms.get(i).toString() + " ");
                }
            }
            DebugLog.log(TAG, sb.toString());
        }
    }

    @Override
    public void endTranslate(float x) {
        Calculator.getInstance().endTranslateShowX(x);
    }

    /**
     * Gives the error text in error state, otherwise the number text held by Result, falling back
     * to "0" when there is none.
     */
    @Override
    public String getClipValue() {
        if(mIsError){
            return ERROR;
        }
        
        if (null != Result.getInstance()) {
            NNumber number = Result.getInstance().mNumber;
            if (null != number) {
                return number.mValue;
            }
        }
        return "0";
    }

    /**
     * @brief Get last input number to be compute.
     * @return the number in the string format
     */
    public String getLastNumber() {

        // Stops at the first term that is neither a plain number nor a negate, so a variable ends
        // the read. Example: [5, +, -, 1, 2] yields "-12", and a list ending in an operator yields
        // "".
        StringBuilder sb = new StringBuilder();
        // Terms are read from the end and the text is reversed at the end. Each term's text is
        // reversed as it is added, so a merged number keeps its order.
        for (int j = mTerms.size() - 1; j >= 0; j--) {
            Term term = mTerms.get(j);
            if ((term instanceof NNumber && !(term instanceof Varible))
                    || (term instanceof Operator && ((Operator) term).mOpId == Operator.OP_NEGATE)) {
                sb.append(new StringBuilder(term.toString()).reverse());
            } else {
                break;
            }
        }

        return sb.reverse().toString();
    }

    /**
     * Returns the last number, skipping operators that follow it; the answer variable gives "ans".
     */
    public String getLastNumberFilterOper() {
        // Unlike getLastNumber, operators and non-Ans variables after the number are skipped while
        // nothing has been read, so [1, 2, ×, pi] yields "12". A negate is taken even before any
        // digit, which makes [1, +, -] yield "-". Reaching the Ans variable adds its reversed text
        // and ends the scan.
        StringBuilder sb = new StringBuilder();
        if (mTerms != null) {
            for (int j = mTerms.size() - 1; j >= 0; j--) {
                Term term = mTerms.get(j);
                if (term instanceof NNumber && !(term instanceof Varible)) {
                    sb.append(new StringBuilder(term.toString()).reverse());
                } else if (term instanceof Varible) {
                    if (((Varible) term).mId == Operator.OP_ANS) {
                        sb.append("sna");
                        break;
                    } else {
                        continue;
                    }
                } else {
                    if (term instanceof Operator && ((Operator) term).mOpId == Operator.OP_NEGATE) {
                        sb.append(term.toString());
                    } else if (!TextUtils.isEmpty(sb.toString())) {
                        break;
                    }
                }
            }
        }
        return sb.reverse().toString();
    }

    /**
     * Appends one typed character, a digit or ".", as its own number term. A pending error is
     * cleared rather than blocking the key, and after a result the list starts over.
     */
    @Override
    public void insert(String ch) {
        if (mIsError) {
            mIsError = false;
        }

        if (mDisplayMode == DisplayMode.DISPLAY) {
            mTerms.clear();
            mDisplayMode = DisplayMode.INPUT;
        }

        // A point on an empty list or after an operator gets a leading "0", so "." then "5" reads
        // "0.5". A second point in the same number is ignored.
        if (TextUtils.equals(ch, ".")) {
            if (mTerms.isEmpty()) {
                mTerms.add(TermFactory.createNumber("0"));
            } else {

                Term lastTerm = mTerms.get(mTerms.size() - 1);

                if (lastTerm instanceof Operator) {
                    mTerms.add(TermFactory.createNumber("0"));
                } else if (lastTerm instanceof NNumber) {
                    String value = getNumberStringFromIndex(mTerms, mTerms.size() - 1);
                    if (value != null && value.contains(".")) {
                        return;
                    }
                }
            }
        } else {
            // A lone "0" or "-0" is replaced by the next digit instead of extended. Typing 0 there
            // is ignored, and "-0" followed by 7 gives "-7".
            if (mTerms.size() > 0) {
                String inputString = getLastNumber();
                if (TextUtils.equals(inputString, "0") || TextUtils.equals(inputString, "-0")) {
                    if (ch.equals("0")) {
                        return;
                    }
                    mTerms.remove(mTerms.size() - 1);
                }
            }
        }
        // Both paths end at this length check, so a point is also refused once the number is at
        // the digit limit.
        if (isExceedMaxLength()) {
            return;
        }
        setInputViewStatus(false);

        mIsShowMemory = false;
        mTerms.add(TermFactory.createNumber(ch));
        dumpList("insert", mTerms);

        resetHighLight();
        onInputChanged();

    }

    /**
     * Adds mDisplayValue to memory; the first use after mc just stores it. Example: memory 5 and
     * display 3 give 8. DISPLAY mode makes the next key start a new expression, and mIsShowMemory
     * lets a following negate start from memory.
     */
    @Override
    public void madd() {
        if (mIsError) {
            return;
        } else {
            if (Calculator.getInstance() == null) {
                return;
            }
            BigDecimal result = mDisplayValue;
            if (mExistMemo) {
                result = mMemory.add(result);
            } else {
                mExistMemo = true;
            }
            mMemory = result;

            mApp.mUIState.showAC = Constants.SHOWC;
            Calculator.getInstance().updateUI();

            Calculator.getInstance().updateMemoHighligh(true);
            mDisplayMode = DisplayMode.DISPLAY;
            mIsShowMemory = true;
        }
    }

    /**
     * Subtracts mDisplayValue from memory without the first-use special case, relying on mMemory
     * being zero when no memory exists. From an empty memory, display 3 gives -3; memory 5 with
     * display 3 gives 2.
     */
    @Override
    public void mminus() {
        if (mIsError) {
            return;
        } else {
            if (Calculator.getInstance() == null) {
                return;
            }
            BigDecimal result = mDisplayValue;
            if (!mExistMemo) {
                mExistMemo = true;
            }

            mMemory = mMemory.subtract(result);

            mApp.mUIState.showAC = Constants.SHOWC;
            Calculator.getInstance().updateUI();

            Calculator.getInstance().updateMemoHighligh(true);
            mDisplayMode = DisplayMode.DISPLAY;
            mIsShowMemory = true;
        }

    }

    @Override
    public void neg() {
    }

    @Override
    public void onAdvanceClick() {
        if (Calculator.getInstance() == null) {
            return;
        }

        mApp.mUIState.showAdvance = !mApp.mUIState.showAdvance;

        Calculator.getInstance().updateUI();
    }

    /**
     * showRad is read by calculateAndShowResult at the next evaluation; a result already on screen
     * is not recomputed.
     */
    @Override
    public void onDegClick() {
        if (Calculator.getInstance() == null) {
            return;
        }
        mApp.mUIState.showRad = false;

        Calculator.getInstance().updateUI();
    }

    /**
     * Removes the last typed character. The special case covers a list of exactly a negate and one
     * digit: [-, 7] becomes [-, 0], and [-, 0] becomes [0], so the sign disappears only once the
     * digit is 0. onInputChanged runs even on an empty list, so the label and view are refreshed.
     */
    @Override
    public void onDelete() {
        if (mTerms != null && mTerms.size() > 0) {
            char chFirst = getFirstChar();
            String inputNumberString = getLastNumber();
            if (chFirst == '-' && mTerms.size() == 2 && inputNumberString.length() == 2) {
                if (inputNumberString.charAt(1) != '0') {
                    mTerms.remove(1);
                    mTerms.add(TermFactory.createNumber("0"));
                } else {
                    mTerms.remove(0);
                }
            } else {
                // Otherwise the last term goes. A multi-character number, as left by evaluation,
                // is put back without its last character, so 12.5 becomes "12." and a
                // one-character number disappears.
                Term term = mTerms.remove(mTerms.size() - 1);
                if (term instanceof NNumber && !(term instanceof Varible)) {
                    NNumber nNumber = (NNumber) term;
                    String value = nNumber.mValue;
                    if (value.length() > 1) {
                        value = value.substring(0, value.length() - 1);
                        mTerms.add(mTerms.size(), new NNumber(value));
                    }
                }
            }
            dumpList("onDelete", mTerms);
        }
        onInputChanged();
    }

    /**
     * Ignored in error state, on an empty list, or while a result is already shown, so pressing =
     * twice does not re-evaluate. The equals term is added before showInputData, so the procedure
     * line shows it; calculateAndShowResult removes it again before computing.
     */
    @Override
    public void onEnter() {
        if (mIsError) {
            return;
        } else {
            if (Calculator.getInstance() == null) {
                return;
            }
            if (mTerms.isEmpty()) {
                return;
            } else if (mDisplayMode == DisplayMode.DISPLAY) {
                return;
            } else {
                addEqualsTerm();
                mDisplayMode = DisplayMode.DISPLAY;
                mApp.mUIState.showAC = Constants.SHOWC;
                Calculator.getInstance().updateUI();

                showInputData();

                calculateAndShowResult();
            }
        }
    }

    /**
     * This method will handle the inputView's update UI. e.g. showInputData, showResult, show AC or C, etc.
     */
    public void onInputChanged() {
        if (Calculator.getInstance() == null) {
            return;
        }

        // Every call leaves the logic in INPUT mode, whatever mode the caller set before.
        mDisplayMode = DisplayMode.INPUT;
        if (mTerms == null || mTerms.size() == 0) {
            // AC is shown for an empty list and delete otherwise.
            mApp.mUIState.showAC = Constants.SHOWAC;
        } else {
            mApp.mUIState.showAC = Constants.SHOWDEL;
        }
        Calculator.getInstance().updateUI();
        showInputData();

        // The trailing number, with operators after it skipped, is shown as the current input.
        // Unless it reads as Ans, it is parsed into mDisplayValue, which madd and mminus use, and
        // Result gets its normalised text; "-0" keeps its typed form.
        String last = getLastNumberFilterOper();
        Calculator.getInstance().displayInput(last);
        String result = last;
        if (!TextUtils.equals(result, Constants.ANS)) {
            mDisplayValue = Utils.parseStringToDecimal(result);
            if(!Utils.isNegativeZero(result)){// keep "-0" as typed
                result = mDisplayValue.toString();
            }
        }
        Result.setResult(result, Result.MODE_SCIENCE);
        DebugLog.log(TAG, "onInputChanged, last:" + last + " dis:" + result);
    }

    @Override
    public void onRadClick() {
        if (Calculator.getInstance() == null) {
            return;
        }

        mApp.mUIState.showRad = true;

        Calculator.getInstance().updateUI();
    }

    /**
     * Keys match onSaveInstanceState. Absent booleans read false, so mInputFieldEmpty becomes
     * false rather than its initial true, and absent serializable values keep the current fields.
     * Both lists are replaced, casting each Parcelable back to Term or Item.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        mIsError = savedInstanceState.getBoolean("logic-error", false);
        mExistMemo = savedInstanceState.getBoolean("logic-existmemo", false);
        mInputFieldEmpty = savedInstanceState.getBoolean("logic-inputfieldempty", false);

        mIsShowMemory = savedInstanceState.getBoolean("logic-isshowmemory", false);

        Serializable inst = savedInstanceState.getSerializable("logic-memory");
        if (inst != null) {
            mMemory = (BigDecimal) inst;
        }

        inst = savedInstanceState.getSerializable("logic-DisplayValue");
        if (inst != null) {
            mDisplayValue = (BigDecimal) inst;
        }

        inst = savedInstanceState.getSerializable("logic-displayMode");
        if (inst != null) {
            mDisplayMode = (DisplayMode) inst;
        }

        mTerms.clear();
        Parcelable[] parcelables = savedInstanceState.getParcelableArray("logic-terms");
        if (parcelables != null && parcelables.length > 0) {
            for (Parcelable parcelable : parcelables) {
                mTerms.add((Term) parcelable);
            }
        }
        mSavedTmpList.clear();
        parcelables = savedInstanceState.getParcelableArray("logic-tmp");
        if (parcelables != null && parcelables.length > 0) {
            for (Parcelable parcelable : parcelables) {
                mSavedTmpList.add((Item) parcelable);
            }
        }
    }

    /**
     * Terms and Items are written as Parcelable arrays, and the BigDecimals and DisplayMode as
     * Serializable; onRestoreInstanceState reads them back key by key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("logic-error", mIsError);
        outState.putBoolean("logic-existmemo", mExistMemo);
        outState.putBoolean("logic-inputfieldempty", mInputFieldEmpty);
        outState.putBoolean("logic-isshowmemory", mIsShowMemory);

        outState.putSerializable("logic-memory", mMemory);
        outState.putSerializable("logic-DisplayValue", mDisplayValue);
        outState.putSerializable("logic-displayMode", mDisplayMode);

        outState.putParcelableArray("logic-terms", mTerms.toArray(new Term[0]));
        outState.putParcelableArray("logic-tmp", mSavedTmpList.toArray(new Item[0]));
    }

    @Override
    public void pi() {
        dealVarible(Operator.OP_PI);
    }

    @Override
    public void rand() {
        dealVarible(Operator.OP_RANDOM);
    }

    /**
     * Ignored without memory or in error state. After a result the list is cleared, and on an
     * empty list the memory value is shown at once. The trailing typed number is then replaced by
     * the memory digits and onInputChanged redraws, so [3, +] with memory 5 becomes [3, +, 5].
     */
    @Override
    public void mr() {
        if (mIsError || !mExistMemo) { // no memory or in error state, ignore
            return;
        }

        if (Calculator.getInstance() == null) {
            return;
        }

        mIsShowMemory = true;

        if (mDisplayMode == DisplayMode.DISPLAY) {
            mTerms.clear();
        } else if (mTerms == null || mTerms.isEmpty()) {
            mDisplayMode = DisplayMode.DISPLAY;
            show(mMemory);
        }
        addMemoryDataToInputField();
        onInputChanged();
    }

    @Override
    public void recordLastClickedButton(int viewId){
    }
    /**
     * Redraws the value line when the display is recreated. It shows the error screen on the given
     * display in error state, Ans text as input when Result holds it, and otherwise mDisplayValue.
     */
    @Override
    public void restoreDisplay(IDisplay cal) {
        if (Calculator.getInstance() == null) {
            return;
        }

        if (mIsError) {
            cal.showError();
        } else if (mDisplayValue != null) {
            Result result = Result.getInstance();
            if (result != null) {
                String data = result.mNumber.toString();
                if (TextUtils.equals(data, Constants.ANS)) {
                    Calculator.getInstance().displayInput(data);
                } else {
                    Calculator.getInstance().displayValue(mDisplayValue);
                }
            } else {
                Calculator.getInstance().displayValue(mDisplayValue);
            }
        }
    }

    @Override
    public void setCalculatorInstance(Calculator cal) {
    }

    /**
     * Stores the clip menu visibility on the application object and redraws.
     */
    @Override
    public void setClipMenuVisibility(boolean visible) {
        if (Calculator.getInstance() == null) {
            return;
        }
        // add visibility to calculator logic
        mApp.setClipVisibility(visible);
        Calculator.getInstance().updateUI();
    }

    /**
     * Besides setting the flag, it clears Ans and marks Result as an error, and getClipValue then
     * returns ERROR. Most keys stay blocked until insert, ac or c.
     */
    @Override
    public void setError() {
        if (Calculator.getInstance() == null) {
            return;
        }
        mIsError = true;

        Calculator.getInstance().updateUI();
        Calculator.getInstance().showError();

        Varible.resetAns();
        // set error Value
        Result.setIsError();

    }

    /**
     * Shows a value handed in from outside; empty text does nothing. Ans text is shown as input;
     * anything else is parsed with CustomBigDecimal and shown, with 0 used when parsing throws.
     * When typed input exists, the procedure line is redrawn from the saved Items if any,
     * otherwise rebuilt from mTerms.
     */
    @Override
    public void setInitialValue(String result) {
        if (Calculator.getInstance() == null) {
            return;
        }
        DebugLog.log(TAG, "set InitialValue:" + result);
        if (!TextUtils.isEmpty(result)) {
            Calculator.getInstance().updateUI();
            if (TextUtils.equals(result, Constants.ANS)) {
                Calculator.getInstance().displayInput(result);
            } else {
                BigDecimal bigResult = null;
                try {
                    bigResult = new CustomBigDecimal(result);
                } catch(Exception e) {
                    bigResult = new BigDecimal("0");
                }
                show(bigResult);
            }
            if (!mInputFieldEmpty) {
                if (mSavedTmpList.size() > 0) {
                    Calculator.getInstance().displayProcedure(mSavedTmpList);
                } else {
                    showInputData();
                }
            }
        }
    }

    /**
     * Displays a computed value and makes it mDisplayValue, and a null value becomes an error.
     * Negative zero keeps its raw text; anything else is shortened by
     * Utils.getDisplayByValueAndLength to getMaxDigit(). A NumberFormatException while displaying
     * or formatting also becomes an error and leaves mDisplayValue unchanged.
     */
    @Override
    public void show(BigDecimal result) {
        if (Calculator.getInstance() == null) {
            return;
        }
        if (result == null) {
            setError();
        } else {
            try {
                Calculator.getInstance().displayValue(result);
                String valueString;
                if (Utils.isNegativeZero(result.toString())) {// keep the value as is instead of formatting it to -0
                    valueString = result.toString();
                } else {
                    valueString = Utils.getDisplayByValueAndLength(result,
                            Calculator.getInstance().getMaxDigit());
                }

                DebugLog.log(TAG, "show, original:" + result + " result " + valueString);

                Result.setResult(valueString, Result.MODE_SCIENCE);
                mDisplayValue = result;
            } catch (NumberFormatException ex) {
                setError();
                ex.printStackTrace();
            }

        }
    }

    /**
     * Rebuilds mSavedTmpList from mTerms on every call and hands it to the Calculator from the
     * constructor; an empty list resets the view instead.
     */
    @Override
    public void showInputData() {
        mSavedTmpList.clear();
        if (mTerms != null && mTerms.size() > 0) {
            transTerm2Item();
            mCal.displayProcedure(mSavedTmpList);
        } else {
            mCal.resetShowView();
        }
    }

    /**
     * Appends to mSavedTmpList without clearing it, so callers clear it first, as showInputData
     * does. Operators and variables map through TermFactory.trans2ItemId, number terms keep their
     * text with id 0, and implicit multiplications are left out. A term whose conversion throws
     * NumberFormatException is skipped while the rest still appear.
     */
    public void transTerm2Item() {
        if (null == mTerms) {
            return;
        }

        for (int i = 0; i < mTerms.size(); i++) {
            try {
                Term term = mTerms.get(i);

                Item item = null;
                if (term instanceof Operator) {
                    // implicit multiplication is not shown
                    if (((Operator) term).mOpId == Operator.OP_POINT_MULTIPLY) {
                        continue;
                    } else {
                        item = new Item(true, TermFactory.trans2ItemId(((Operator) term).mOpId),
                                "0");
                    }
                } else {
                    if (term instanceof Varible) {
                        item = new Item(false, TermFactory.trans2ItemId(((Varible) term).mId), "0");
                    } else {// number
                        item = new Item(false, 0, term.toString());
                    }
                }
                mSavedTmpList.add(item);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void updateTranslateX(float x) {
        Calculator.getInstance().updateShowX(x);
    }

}
