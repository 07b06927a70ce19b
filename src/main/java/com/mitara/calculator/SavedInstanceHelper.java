/*
 * Keeps one process-wide Bundle, created on the first getInstance call through
 * android.util.Singleton; getBundle hands out that live Bundle, so any caller's writes are seen by
 * all until clear empties it.
 */
package com.mitara.calculator;

import android.os.Bundle;
import android.util.Singleton;

public class SavedInstanceHelper{

    private static Singleton<SavedInstanceHelper> sInstance = new Singleton<SavedInstanceHelper>() {
        @Override
        protected SavedInstanceHelper create() {
            return new SavedInstanceHelper();
        }
    };

    private Bundle bundle = new Bundle();

    private SavedInstanceHelper() {}

    public static SavedInstanceHelper getInstance() {
        return sInstance.get();
    }

    public Bundle getBundle() {
        return bundle;
    }

    /**
     * Clears the saved state bundle.
     */
    public void clear() {
        bundle.clear();
    }

}
