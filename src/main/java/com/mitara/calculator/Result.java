/*
 * Holds the most recent calculation outcome (a number, an error flag and the mode it came from) in
 * one lazily created shared instance that the static setters write. setResult clears the error
 * flag, parses the text into an NNumber through TermFactory and records the mode, and clear
 * returns the shared instance to zero, no error and simple mode.
 */
package com.mitara.calculator;

import com.mitara.calculator.MathSupports.NNumber;
import com.mitara.calculator.MathSupports.TermFactory;

public class Result {
    public static final int MODE_SCIENCE = 1;
    public static final int MODE_SIMPLE = 2;

    public NNumber  mNumber;
    public boolean  mIsError;
    public int      mParentMode;

    private static Result sInstance;
    public Result() {
        reset();
    }

    /**
     * Creation happens under the class lock, so concurrent first calls get one instance.
     */
    public static Result getInstance() {
        synchronized(Result.class) {
            if (sInstance == null) {
                sInstance = new Result();
            }
            return sInstance;
        }
    }

    public static void clear() {
        getInstance().reset();
    }

    public static void setResult(String result, int parentType) {
        setIsError(false);
        setNumber(result);
        setMode(parentType);
    }

    public static void setNumber(NNumber number) {
        getInstance().mNumber = number; 
    }
    
    public static void setNumber(String number) {
        setNumber((NNumber) TermFactory.createNumber(number));
    }

    public static void setIsError() {
        setIsError(true);
    }

    public static void setIsError(boolean error) {
        getInstance().mIsError = error;
    }

    public static void setMode(int mode) {
        getInstance().mParentMode = mode;
    }

    public void reset() {
        mNumber = (NNumber) TermFactory.createNumber("0");
        mIsError = false;
        mParentMode = MODE_SIMPLE;
    }
}
