package com.draberen.appbaselayer;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * The vendor OS side of SMBaseApi. The OS marks itself with ro.mitara.sdk and keeps its PC mode
 * in a global setting; it lets the app read phone state without the runtime gate.
 */
public class MitaRaProxy {

    public static boolean isMitaRa() {
        return SysProp.getInt("ro.mitara.sdk", 0) > 0;
    }

    public static boolean isPCMode(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "mitara_pc_mode", 0) == 1;
    }

    public static boolean hasFeature(String name) {
        return SysProp.getInt("ro.mitara.feature." + name, 0) == 1;
    }

    /**
     * The IMEI of slot 0, or null when it may not be read.
     */
    public static String getDeviceId(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei(0);
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getSubscriberId(Context context) {
        return AndroidOSProxy.getSubscriberIdInner(context);
    }

    public static String getOperatorName(Context context) {
        return AndroidOSProxy.getNetworkOperatorNameInner(context);
    }
}
