package com.draberen.appbaselayer.quality;

import java.util.Objects;

public class NullSafe {

    /**
     * Returns the value, or throws NullPointerException when it is null.
     */
    public static <T> T nonNull(T value) {
        return Objects.requireNonNull(value);
    }
}
