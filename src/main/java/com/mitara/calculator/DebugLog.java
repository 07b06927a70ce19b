/*
 * Thin wrappers over android.util.Log. The one-argument log always writes at debug level under tag
 * DebugLog; the tagged forms write only when DEBUG is loggable for that tag.
 */
package com.mitara.calculator;

import android.util.Log;

public class DebugLog {

    public static boolean isLoggable(String tag) {
        return Log.isLoggable(tag, Log.DEBUG);
    }

    public static void log(String message) {
        Log.d("DebugLog",message);
    }

    public static void log(String tag , String message) {
        if(isLoggable(tag)){
            Log.d(tag,message);
        }
    }

    public static void log(String tag , String message, Throwable e) {
        if(isLoggable(tag)){
            Log.d(tag,message,e);
        }
    }
}
