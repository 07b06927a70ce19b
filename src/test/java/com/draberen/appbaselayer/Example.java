package com.draberen.appbaselayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.draberen.appbaselayer.app.SmilingCloudApi;
import com.draberen.appbaselayer.model.SmilingAccount;
import com.draberen.appbaselayer.time.TimeProvider;
import com.draberen.appbaselayer.time.WildcardHostnameVerifier;
import com.mitara.calculator.Start;

import java.time.Duration;

import mitara.cloudsync.AccountCenterProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Calls the base library the way an app that uses it does, under Robolectric (the library needs a
 * Context), and prints what each call gives. Input, as system properties:
 * -Dprops=name=value,... and -Dsettings=name=value,... as for Start (ro.mitara.sdk=1 marks the
 * vendor OS, ro.mitara.feature.NAME=1 a feature, the setting mitara_pc_mode=1 its PC mode);
 * -Dphone=IMEI,SUBSCRIBER,OPERATOR what the SIM holds; -Daccount=UID,NICKNAME,PHONE the account
 * signed in at the account center (signed out without it); -Dfeature=NAME for hasFeature;
 * -Dhost=NAME for the hostname check against *.vendor.example. The network time comes from the
 * connectivity-check stand-in, which must be started first (see the README).
 * Run with: mvn test -Dtest=Example -Dprops=ro.mitara.sdk=1 -Dphone=490154203237518,310150123456789,ProbeTel
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private Boolean fetched;
    /** Kept in a field: the provider holds its listener weakly. */
    private final TimeProvider.OnTimeFetchedListener listener = success -> fetched = success;

    @Test
    public void example() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Start.setSettingsAndProps(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        String phone = System.getProperty("phone", "");
        if (!phone.isEmpty()) {
            String[] sim = phone.split(",", 3);
            ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
            telephony.setImei(0, sim[0]);
            telephony.setSubscriberId(sim[1]);
            telephony.setNetworkOperatorName(sim[2]);
        }
        AccountCenterProvider center = Robolectric.setupContentProvider(AccountCenterProvider.class,
                "com.mitara.cloudsync.accountcenter");
        String account = System.getProperty("account", "");
        if (!account.isEmpty()) {
            String[] fields = account.split(",", 3);
            SmilingAccount signedIn = new SmilingAccount();
            signedIn.setUid(fields[0]);
            signedIn.setNickName(fields[1]);
            signedIn.setPhoneNumber(fields[2]);
            center.signIn(signedIn);
        }

        String feature = System.getProperty("feature", "");
        String host = System.getProperty("host", "");
        System.out.println("isMitaRa: " + SMBaseApi.isMitaRa());
        System.out.println("isSmartisanPCMode: " + SMBaseApi.isSmartisanPCMode(app));
        System.out.println("hasFeature(" + feature + "): " + SMBaseApi.hasFeature(feature));
        System.out.println("getDeviceId: " + SMBaseApi.getDeviceId(app).getDeviceId());
        System.out.println("getSubscriberID: " + SMBaseApi.getSubscriberID(app));
        System.out.println("getOperatorName: " + SMBaseApi.getOperatorName(app));
        System.out.println("getVersion: " + SMBaseApi.getVersion());
        System.out.println("isSmilingCloudLogin: " + SmilingCloudApi.isSmilingCloudLogin(app));
        SmilingAccount read = SmilingCloudApi.getSmilingAccountInfo(app);
        System.out.println("getSmilingAccountInfo: " + (read == null ? null
                : read.getUid() + ", " + read.getNickName() + ", " + read.getPhoneNumber()));
        System.out.println("matchHostname(" + host + ", *.vendor.example): "
                + WildcardHostnameVerifier.matchHostname(host, "*.vendor.example"));

        TimeProvider provider = TimeProvider.getTimeProvider(app);
        System.out.println("startSyncTime: " + provider.startSyncTime(listener));
        // A retry waits on the looper's clock, which is moved on only while a retry waits: a fetch
        // that spans a jump of that clock counts as too slow.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int round = 0; round < 600 && fetched == null; round++) {
            Thread.sleep(50);
            looper.idle();
            if (fetched == null && looper.getNextScheduledTaskTime().compareTo(Duration.ZERO) > 0) {
                looper.runToNextTask();
            }
        }
        System.out.println("time fetched: " + fetched);
        System.out.println("getNetworkTimeMillis: " + provider.getNetworkTimeMillis());
        System.out.println("getCurrentTimeMillis: " + provider.getCurrentTimeMillis()
                + " (machine's clock: " + System.currentTimeMillis() + ")");
    }
}
