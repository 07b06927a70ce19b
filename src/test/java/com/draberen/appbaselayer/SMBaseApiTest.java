/*
 * Checks SMBaseApi's device and SIM lookups under Robolectric against a shadowed TelephonyManager.
 * Before each test, phone() clears the two static caches and sets one IMEI, subscriber id and
 * operator name. Each test then picks a path by setting system properties, the PC-mode global
 * setting, the granted permissions and the SDK level, and asserts what the API returns.
 */
package com.draberen.appbaselayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Device and SIM data, from the vendor OS first and from stock Android after.
 */
@RunWith(RobolectricTestRunner.class)
public class SMBaseApiTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowTelephonyManager telephony;

    @Before
    public void phone() {
        // The process caches these; each test starts a new process.
        ReflectionHelpers.setStaticField(SMBaseApi.class, "mitaRaCache", null);
        ReflectionHelpers.setStaticField(SMBaseApi.class, "deviceModelCache", null);
        // The shadow controls what TelephonyManager returns for the IMEI of slot 0, the subscriber
        // id and the operator name.
        telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setImei(0, "356938035643809");
        telephony.setSubscriberId("460001234567890");
        telephony.setNetworkOperatorName("Vendor Mobile");
    }

    @Test
    public void stockAndroidGivesNoPhoneDataFromSdk29On() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With the PC-mode setting at 1, isSmartisanPCMode is still expected false, so the setting
        // alone does not turn PC mode on.
        Settings.Global.putInt(app.getContentResolver(), "mitara_pc_mode", 1);
        assertFalse(SMBaseApi.isMitaRa());
        assertFalse(SMBaseApi.isSmartisanPCMode(app));
        assertNull(SMBaseApi.getDeviceId(app).getDeviceId());
        assertNull(SMBaseApi.getSubscriberID(app));
        assertNull(SMBaseApi.getOperatorName(app));
    }

    @Test
    public void vendorValuesComeFirstAndFallBackToStockAndroid() {
        // MitaRaProxy reads ro.mitara.sdk as the vendor mark when it is above 0, so "1" turns on
        // the vendor path.
        ShadowSystemProperties.override("ro.mitara.sdk", "1");
        // hasFeature is true only for a value of exactly 1, so pc_mode is on and the unset
        // sidebar, read with default 0, is off.
        ShadowSystemProperties.override("ro.mitara.feature.pc_mode", "1");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(SMBaseApi.isMitaRa());
        assertEquals("356938035643809", SMBaseApi.getDeviceId(app).getDeviceId());
        assertEquals("460001234567890", SMBaseApi.getSubscriberID(app));
        assertEquals("Vendor Mobile", SMBaseApi.getOperatorName(app));
        assertTrue(SMBaseApi.hasFeature("pc_mode"));
        assertFalse(SMBaseApi.hasFeature("sidebar"));
        // The setting is still unset here and reads as 0, so PC mode is off until it is written
        // below.
        assertFalse(SMBaseApi.isSmartisanPCMode(app));
        Settings.Global.putInt(app.getContentResolver(), "mitara_pc_mode", 1);
        assertTrue(SMBaseApi.isSmartisanPCMode(app));

        // The IMEI is changed after the first read, yet the first value is still expected back, so
        // the device id is kept from the earlier lookup.
        telephony.setImei(0, "866000000000000");
        assertEquals("356938035643809", SMBaseApi.getDeviceId(app).getDeviceId());
        // An empty operator name is expected back as null, not as an empty string.
        telephony.setNetworkOperatorName("");
        assertNull(SMBaseApi.getOperatorName(app));
    }

    @Test
    public void belowSdk29ThePhoneDataNeedsThePermission() {
        // The real SDK level is saved and put back in finally, so the lowered level does not
        // outlast this test even when an assertion fails.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            // The IMEI has only 14 digits. At level 28 without READ_PHONE_STATE, both lookups are
            // expected to give null.
            telephony.setImei(0, "35693803564380");
            assertNull(SMBaseApi.getSubscriberID(app));
            assertNull(SMBaseApi.getDeviceId(app).getDeviceId());

            // Once the permission is granted, the same calls succeed, so the earlier null was not
            // kept for later calls.
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            assertEquals("460001234567890", SMBaseApi.getSubscriberID(app));
            assertEquals("Vendor Mobile", SMBaseApi.getOperatorName(app));
            // A 14-digit IMEI gets its check digit; an id of zeros is no id.
            assertEquals("356938035643809", AndroidOSProxy.getDeviceIdCompat(app));
            telephony.setImei(0, "000000000000000");
            assertNull(AndroidOSProxy.getDeviceIdCompat(app));
            // An 8-digit id is expected back unchanged; no check digit is added to it.
            telephony.setImei(0, "12345678");
            assertEquals("12345678", AndroidOSProxy.getDeviceIdCompat(app));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
