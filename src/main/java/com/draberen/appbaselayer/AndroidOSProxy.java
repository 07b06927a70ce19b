/*
 * Reads the device id (an IMEI), the network operator name and the subscriber id through
 * TelephonyManager. Each Compat method reads directly below API 23, reads on 23 to 28 only when
 * READ_PHONE_STATE is granted, and returns null otherwise. The device id is tried through
 * reflection on getDefault and getImei, then the public getImei(0), then getDeviceId. An all-zero
 * result is dropped, and a 14-digit result gets a Luhn check digit. Results are logged when
 * SMBaseApi.sDebug is set.
 */
package com.draberen.appbaselayer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

public class AndroidOSProxy {

    /**
     * Below API 23 the permission is granted at install, so the id is read without a check. From
     * 23 to 28 READ_PHONE_STATE must be granted at runtime. From 29 on
     * this always returns null. context must be non-null on 23 to 28.
     */
    protected static String getDeviceIdCompat(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return fetchDeviceId(context);
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            return fetchDeviceId(context);
        }
        return null;
    }

    /**
     * Appends a Luhn check digit. Digits at even indices are added as they are. Digits at odd
     * indices are doubled and, when 10 or more, replaced by the sum of their two digits. For
     * "12345678901234" the even-index digits sum to 29 and the doubled odd ones to 34, total 63,
     * so the digit is 10 - 3 = 7 and the result is "123456789012347". A non-digit makes parseInt
     * throw, which ends the sum there while a digit is still appended.
     */
    private static String appendLuhnCheckDigit(String imei) {
        int cDigit;
        char[] cArray = imei.toCharArray();
        int checkSum = 0;
        int i = 0;
        while (true) {
            try {
                if (i >= cArray.length) {
                    break;
                }
                if (i % 2 != 0) {
                    int temp = Integer.parseInt(String.valueOf(cArray[i])) * 2;
                    if (temp >= 10) {
                        checkSum = checkSum + (temp / 10) + (temp % 10);
                    } else {
                        checkSum += temp;
                    }
                } else {
                    checkSum += Integer.parseInt(String.valueOf(cArray[i]));
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
            i++;
        }
        // A sum already divisible by 10 gets 0 rather than 10, keeping the check digit to one
        // character.
        int checkLast = checkSum % 10;
        if (checkLast == 0) {
            cDigit = checkLast;
        } else {
            cDigit = 10 - checkLast;
        }
        return new StringBuilder(imei).append(cDigit).toString();
    }

    /**
     * Asks the object from TelephonyManager.getDefault() for its phone count by reflection; more
     * than one counts as multiple SIMs, and any of the four caught reflection failures counts as
     * one.
     */
    private static boolean hasMultipleSims() {
        try {
            Class<?> telephonyManagerClazz = Class.forName("android.telephony.TelephonyManager");
            Method getDefault = telephonyManagerClazz.getMethod("getDefault");
            Object telephonyManager = getDefault.invoke(telephonyManagerClazz);
            Method getSimCount = telephonyManagerClazz.getMethod("getPhoneCount");
            int simCount = (Integer) getSimCount.invoke(telephonyManager);
            if (simCount <= 1) {
                return false;
            }
            return true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (NoSuchMethodException e2) {
            e2.printStackTrace();
            return false;
        } catch (InvocationTargetException e3) {
            e3.printStackTrace();
            return false;
        } catch (IllegalAccessException e4) {
            e4.printStackTrace();
            return false;
        }
    }

    private static String fetchDeviceId(Context context) {
        String deviceId = null;
        // The legacy getDeviceId() is only tried when reading the IMEI failed with an exception
        boolean needFallback;
        try {
            Class<?> telephonyManagerClazz = Class.forName("android.telephony.TelephonyManager");
            Method getDefault = telephonyManagerClazz.getMethod("getDefault");
            Object telephonyManager = getDefault.invoke(telephonyManagerClazz);
            // On a multi-SIM device slot 0 is read explicitly.
            if (hasMultipleSims()) {
                deviceId = (String) telephonyManagerClazz.getMethod("getImei", Integer.TYPE).invoke(telephonyManager, 0);
            } else {
                deviceId = (String) telephonyManagerClazz.getMethod("getImei").invoke(telephonyManager);
            }
            needFallback = false;
        } catch (Exception e) {
            needFallback = true;
        }
        // Reached only when reflection succeeded; if it gave an empty id, the public getImei(0) is
        // tried, and an exception there moves on to getDeviceId. A null context skips both steps.
        if (!needFallback) {
            try {
                if (TextUtils.isEmpty(deviceId) && context != null) {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    deviceId = tm.getImei(0);
                }
            } catch (Exception e2) {
                needFallback = true;
            }
        }
        if (needFallback) {
            try {
                if (TextUtils.isEmpty(deviceId) && context != null) {
                    deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                }
            } catch (Exception e4) {
                deviceId = null;
            }
        }
        String result = null;
        // A 14-character id is taken as an IMEI without its check digit and gets one appended;
        // other lengths are kept as they are.
        if (deviceId != null && !isAllZeros(deviceId)) {
            result = deviceId.length() == 14 ? appendLuhnCheckDigit(deviceId) : deviceId;
        }
        if (SMBaseApi.sDebug) {
            Log.d("AndroidOSProxy", "getDeviceIdInner " + result);
        }
        return result;
    }

    /**
     * The whole string must match, so "000" returns true and "0001" returns false.
     */
    private static boolean isAllZeros(String src) {
        return Pattern.compile("[0]*").matcher(src).matches();
    }

    /**
     * Uses the same API-level and permission gate as getDeviceIdCompat, so it returns null from
     * API 29 on.
     */
    protected static String getOperatorNameCompat(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return getNetworkOperatorNameInner(context);
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            return getNetworkOperatorNameInner(context);
        }
        return null;
    }

    protected static String getSubscriberIdCompat(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return getSubscriberIdInner(context);
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            return getSubscriberIdInner(context);
        }
        return null;
    }

    /**
     * Reads without any version or permission test, and context must be non-null because it is
     * dereferenced directly; the Compat methods are the gated paths to this and
     * getSubscriberIdInner.
     */
    public static String getNetworkOperatorNameInner(Context context) {
        String ret = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        if (SMBaseApi.sDebug) {
            Log.d("AndroidOSProxy", "getNetworkOperatorNameInner " + ret);
        }
        return ret;
    }

    public static String getSubscriberIdInner(Context context) {
        String ret = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        if (SMBaseApi.sDebug) {
            Log.d("AndroidOSProxy", "getSubscriberIdInner " + ret);
        }
        return ret;
    }
}
