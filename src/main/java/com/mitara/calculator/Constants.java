/*
 * Shared constants: a length threshold, three integer mode codes, the default display text, the
 * answer token, the preference file name and keys that CommonUtils uses, and two event
 * identifiers.
 */
package com.mitara.calculator;

public class Constants {


    public static final int LENGTH_TO_IGNORE = 6;

    public static final int SHOWDEL = 0;
    public static final int SHOWC = 1;
    public static final int SHOWAC = 2;

    public static final String DEFAULT_VALUE = "0";
    public static final String ANS = "ans";

    public static final String SHARED_CONFIG_NAME = "config";
    public static final String KEY_FIRST_START = "first_start";
    public static final String KEY_SCIENCE_UPLOAD = "science_data_upload";
    public static final String KEY_START_TIME = "day_start_time";
    public static final String EVENT_SCIENCE = "A580002";
    public static final String EVENT_DAY_FIRST_START = "A580050";

}
