/*
 * Static helpers that read and write flags and a start timestamp in the private "config"
 * preferences file. A null context gives no preferences, so reads return defaults and writes are
 * skipped.
 */
package com.mitara.calculator;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

public class CommonUtils {

    private static SharedPreferences getPreferences(Context context) {
        if (context != null) {
            return context.getSharedPreferences(Constants.SHARED_CONFIG_NAME, Context.MODE_PRIVATE);
        }
        return null;
    }

    /**
     * Compares the year and day-of-year of the stored start time with the current ones in the
     * default time zone. The last day of one year and the first of the next differ in both fields,
     * so the result is false. With no stored time, 0 is used, which falls on the epoch day.
     */
    public static boolean isSameDay(Context context) {
        long startTime = getDayStartTime(context);
        Calendar savedCalendar = Calendar.getInstance();
        savedCalendar.setTimeInMillis(startTime);
        int savedYear = savedCalendar.get(Calendar.YEAR);
        int savedDay = savedCalendar.get(Calendar.DAY_OF_YEAR);

        Calendar currentCalendar = Calendar.getInstance();
        int currentYear = currentCalendar.get(Calendar.YEAR);
        int currentDay = currentCalendar.get(Calendar.DAY_OF_YEAR);
        DebugLog.log("savedYear:" + savedYear + " savedDay:" + savedDay + "currentYear:" + currentYear + " currentDay:" + currentDay);
        return (savedYear == currentYear) && (savedDay == currentDay);
    }


    /**
     * A missing key counts as a first start, so this is true until setFirstStart has written a
     * value.
     */
    public static boolean isFirstStart(Context context) {
        SharedPreferences sharedPreferences = getPreferences(context);
        if (sharedPreferences == null || !sharedPreferences.contains(Constants.KEY_FIRST_START)) {
            return true;
        }
        return sharedPreferences.getBoolean(Constants.KEY_FIRST_START, false);
    }

    public static void setFirstStart(Context context, boolean status) {
        SharedPreferences sharedPreferences = getPreferences(context);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(Constants.KEY_FIRST_START, status);
            // commit writes synchronously, so the value is on disk when this returns; its boolean
            // result is ignored.
            editor.commit();
        }
    }

    public static boolean isSecienceDataUploaded(Context context) {
        SharedPreferences sharedPreferences = getPreferences(context);
        if (sharedPreferences != null) {
            return sharedPreferences.getBoolean(Constants.KEY_SCIENCE_UPLOAD, false);
        }
        return false;
    }

    public static void setScienceDataUploaded(Context context, boolean status) {
        SharedPreferences sharedPreferences = getPreferences(context);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(Constants.KEY_SCIENCE_UPLOAD, status);
            editor.commit();
        }
    }

    public static void setStartTime(Context context, long startTime){
        SharedPreferences sharedPreferences = getPreferences(context);
        if(sharedPreferences != null){
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(Constants.KEY_START_TIME,startTime);
            editor.commit();
        }
    }

    private static long getDayStartTime(Context context){
        SharedPreferences sharedPreferences = getPreferences(context);
        if (sharedPreferences != null) {
            return sharedPreferences.getLong(Constants.KEY_START_TIME, 0);
        }
        return 0;
    }
}
