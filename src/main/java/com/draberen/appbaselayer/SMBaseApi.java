/*
 * Two lazy caches live in static fields for the life of the process: the isMitaRa answer, filled
 * on the first isMitaRa call, and the device model, filled on the first getDeviceId call; neither
 * is ever cleared. Subscriber id and operator name are fetched on every call, with a null or empty
 * MitaRaProxy result replaced by the gated Android value. sDebug turns on debug logging here and
 * in AndroidOSProxy.
 */
package com.draberen.appbaselayer;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.draberen.appbaselayer.model.SmartisanDeviceModel;

/**
 * Chooses between MitaRaProxy and the stock Android APIs for device and SIM data.
 */
public class SMBaseApi {
    private static Boolean mitaRaCache;
    private static SmartisanDeviceModel deviceModelCache;
    public static boolean sDebug = SysProp.getInt("ro.debuggable", 0) == 1;

    static {
        Uri.parse("content://com.draberen.sailor.provider/user_mode_info/2");
    }

    public static int getVersion() {
        return 1;
    }

    public static boolean isSmartisanPCMode(Context context) {
        if (isMitaRa()) {
            return MitaRaProxy.isPCMode(context);
        }
        return false;
    }

    /**
     * On a MitaRa device the model is built from MitaRaProxy's id even when that id is null, so
     * AndroidOSProxy is consulted only on other devices; either way the first model is returned on
     * every later call.
     */
    public static SmartisanDeviceModel getDeviceId(Context context) {
        if (deviceModelCache != null) {
            return deviceModelCache;
        }
        if (isMitaRa()) {
            String id = MitaRaProxy.getDeviceId(context);
            deviceModelCache = new SmartisanDeviceModel(id, true);
        }
        if (deviceModelCache != null) {
            return deviceModelCache;
        }
        String id = AndroidOSProxy.getDeviceIdCompat(context);
        deviceModelCache = new SmartisanDeviceModel(id, true);
        return deviceModelCache;
    }

    public static String getSubscriberID(Context context) {
        String ret = null;
        if (isMitaRa()) {
            ret = MitaRaProxy.getSubscriberId(context);
        }
        // TextUtils.isEmpty treats null and "" alike, so either falls back to the Android path.
        return TextUtils.isEmpty(ret) ? AndroidOSProxy.getSubscriberIdCompat(context) : ret;
    }

    public static String getOperatorName(Context context) {
        String ret = null;
        if (isMitaRa()) {
            ret = MitaRaProxy.getOperatorName(context);
        }
        return TextUtils.isEmpty(ret) ? AndroidOSProxy.getOperatorNameCompat(context) : ret;
    }

    public static boolean hasFeature(String name) {
        try {
            return MitaRaProxy.hasFeature(name);
        } catch (NoSuchMethodError e) {
            if (sDebug) {
                Log.d("SMBaseApi", "NoSuchMethodError " + e.getMessage());
                return false;
            }
            return false;
        }
    }

    /**
     * A null cache means not yet checked; after the first call the Boolean is reused.
     */
    public static boolean isMitaRa() {
        if (mitaRaCache == null) {
            mitaRaCache = MitaRaProxy.isMitaRa();
        }
        if (sDebug) {
            Log.d("SMBaseApi", "isMitaRa " + mitaRaCache);
        }
        return mitaRaCache;
    }
}
