package com.draberen.appbaselayer.quality;

public class NullSafe {

    /**
     * Returns the value, or throws NullPointerException when it is null.
     */
    public static <T> T nonNull(T value) {
        if (value == null) {
            throw new NullPointerException("value must not be null");
        }
        return value;
    }
}
