/*
 * Reads an integer system property, falling back to a default when unset.
 */
package com.draberen.appbaselayer;

import android.os.SystemProperties;

/**
 * Reads system properties.
 */
public class SysProp {

    public static int getInt(String key, int def) {
        return SystemProperties.getInt(key, def);
    }
}
