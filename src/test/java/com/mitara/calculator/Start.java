package com.mitara.calculator;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Starts the app the way a user does, under Robolectric (the app's host here), carries out the
 * steps named in -Dkeys (comma separated; see Screen.press), prints both displays and what the
 * vendor stand-ins were handed, and draws the window into target/start.png.
 * -Dland=true starts in landscape; -Dsecure=true starts SecureCalculator from the locked screen;
 * -Dsettings=name=value,... sets global settings and -Dprops=name=value,... system properties
 * (e.g. ro.mitara.sdk=1) before the start.
 * Run with: mvn test -Dtest=Start -Dkeys=digit1,digit2,add,digit7,equal
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("land")) {
            RuntimeEnvironment.setQualifiers("+land");
        }
        setSettingsAndProps(app);
        boolean secure = Boolean.getBoolean("secure");
        Class<? extends Calculator> type = secure ? SecureCalculator.class : Calculator.class;
        Intent intent = new Intent(app, type);
        if (secure) {
            shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
            intent.putExtra("CALLER", "KEYGUARD");
        }
        Screen screen = Screen.launch(type, intent);
        if (secure) {
            System.out.println("shown over the keyguard: " + ((screen.activity.getWindow().getAttributes().flags
                    & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0));
        }
        String keys = System.getProperty("keys", "");
        if (!keys.isEmpty()) {
            screen.press(keys.split(","));
        }
        System.out.println("input display:  " + screen.input());
        System.out.println("result display: " + screen.result());
        for (String tag : new String[] {"Agent", "SidebarUtils"}) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                System.out.println(tag + ": " + item.msg);
            }
        }
        if (secure) {
            System.out.println("finishing: " + screen.activity.isFinishing()
                    + ", process ended: " + ShadowProcess.wasKilled(android.os.Process.myPid()));
        }
        screen.draw("target/start.png");
        System.out.println("window drawn to target/start.png");
    }

    /** Sets the global settings named in -Dsettings and the system properties named in -Dprops. */
    public static void setSettingsAndProps(Context app) {
        for (String setting : System.getProperty("settings", "").split(",")) {
            if (!setting.isEmpty()) {
                String[] pair = setting.split("=", 2);
                Settings.Global.putInt(app.getContentResolver(), pair[0], Integer.parseInt(pair[1]));
            }
        }
        for (String property : System.getProperty("props", "").split(",")) {
            if (!property.isEmpty()) {
                String[] pair = property.split("=", 2);
                ShadowSystemProperties.override(pair[0], pair[1]);
            }
        }
    }
}
