/*
 * Launches the calculator through Screen under Robolectric and checks what it hands to the
 * platform: vibration and the key sound, the status bar strip and background, analytics lines
 * logged under the Agent tag, PC-mode sizes, sidebar drag logs and SecureCalculator's lock-screen
 * behaviour. Vendor switches are set through Settings.Global and ShadowSystemProperties, mostly
 * before launch; where a setting changes on a running activity, the lifecycle is cycled so it
 * applies. CommonUtils' first-start and same-day preferences and the status bar height fallback
 * are called directly.
 */
package com.mitara.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/**
 * What reaches the platform and the vendor OS: key feedback, status bar, analytics, PC
 * mode, the sidebar and the lock screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlatformTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void putSetting(String name, int value) {
        Settings.Global.putInt(app.getContentResolver(), name, value);
    }

    /**
     * ShadowLog keeps every message since the last ShadowLog.clear(), so a later read in the same
     * test also holds the earlier messages.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static int backgroundResource(View view) {
        // Gives the resource id the background drawable was created from, so backgrounds are
        // compared by id rather than by pixels.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void keyDownVibratesAndPlaysTheKeySoundExceptVibrationInPcMode() throws Exception {
        // Overridden before launch, so the activity sees the property from its first key press.
        ShadowSystemProperties.override("ro.mitara.sdk", "1");
        Screen screen = Screen.launch();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        screen.touch(screen.view("digit7"), MotionEvent.ACTION_DOWN, 10, 1f);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(VibrationEffect.EFFECT_CLICK, shadowOf(vibrator).getEffectId());
        // The sound pool is a private field of the app's mSound object, so it is fetched by
        // reflection to ask its shadow which resources were played.
        ShadowSoundPool sound = shadowOf(ReflectionHelpers.<android.media.SoundPool>getField(
                CalculatorApp.getInstance().mSound, "soundPool"));
        assertTrue(sound.wasResourcePlayed(R.raw.key_click));

        // Both recorders are reset so the second press is judged only on its own feedback.
        vibrator.cancel();
        sound.clearPlayed();
        // Written on the running activity and read at the next key press: the click sound is still
        // expected, vibration is not.
        putSetting("mitara_pc_mode", 1);
        screen.touch(screen.view("digit8"), MotionEvent.ACTION_DOWN, 10, 1f);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(sound.wasResourcePlayed(R.raw.key_click));
    }

    @Test
    public void statusBarStripFollowsTheVendorSetting() throws Exception {
        Screen screen = Screen.launch();
        View strip = screen.activity.getWindow().getDecorView().findViewById(R.id.decorview);
        assertEquals(Color.BLACK, ((ColorDrawable) strip.getBackground()).getColor());
        assertEquals(R.drawable.cal_bg, backgroundResource(screen.view("main_layout")));

        putSetting("system_app_customized_status_bar_com.mitara.calculator", 1);
        // The setting changes after launch, so a pause and resume is used to make the activity
        // apply it before the strip colour and background are checked again.
        screen.controller.pause().resume();
        assertEquals(app.getColor(R.color.status_bar_underline), ((ColorDrawable) strip.getBackground()).getColor());
        assertEquals(R.drawable.cal_bg_immersive, backgroundResource(screen.view("main_layout")));
    }

    @Test
    public void analyticsEvents() throws Exception {
        Screen screen = Screen.launch();
        List<String> first = logs("Agent");
        assertTrue(first.contains("onNewUser"));
        assertTrue(first.contains("onLaunch"));
        // The first launch after resetStatics is expected to log the new-user and launch events;
        // A580002 must not appear until after a rotation.
        assertTrue(first.contains("onEvent A580050"));
        assertTrue(first.contains("onAttach Calculator PORTRAIT"));
        assertFalse(first.contains("onEvent A580002"));

        screen.press("rotate", "rotate", "rotate");
        List<String> rotated = logs("Agent");
        assertTrue(rotated.contains("onStatusDataChanged STATUS_ON_CALCULATOR CALCULATOR_ORIENTATION {\"orientation\":\"landscape\"}"));
        assertTrue(rotated.contains("onStatusDataChanged STATUS_ON_CALCULATOR CALCULATOR_ORIENTATION {\"orientation\":\"portrait\"}"));
        // Three rotations go portrait to landscape, to portrait, to landscape, yet A580002 is
        // expected exactly once; the final landscape state shows up later in the onDetach line.
        assertEquals(1, rotated.stream().filter("onEvent A580002"::equals).count());

        // Clearing here isolates what stop logs (the flush) from everything logged before it.
        ShadowLog.clear();
        screen.controller.pause().stop();
        assertTrue(logs("Agent").contains("flush"));
        screen.controller.destroy();
        assertTrue(logs("Agent").contains("onDetach Calculator LANDSCAPE"));

        ShadowLog.clear();
        // The second launch resets the app's static state but not what the first launch stored, so
        // the first-launch events must not be repeated.
        Screen.launch();
        List<String> again = logs("Agent");
        assertTrue(again.contains("onLaunch"));
        assertFalse(again.contains("onNewUser"));
        assertFalse(again.contains("onEvent A580050"));
    }

    @Test
    public void pcModeLayout() throws Exception {
        // The qualifiers, the SDK property and PC mode are all set before launch; each check
        // compares a layout value with the dimen it is expected to come from.
        RuntimeEnvironment.setQualifiers("w400dp-h640dp");
        ShadowSystemProperties.override("ro.mitara.sdk", "1");
        putSetting("mitara_pc_mode", 1);
        Screen screen = Screen.launch();
        Resources resources = screen.activity.getResources();
        assertEquals(0, screen.view("main_layout").getPaddingTop());
        assertEquals(resources.getDimensionPixelSize(R.dimen.controller_height_tnt_scale_normal),
                screen.view("controller").getLayoutParams().height);
        assertEquals((int) resources.getDimension(R.dimen.input_field_bottom) / 2,
                ((ViewGroup.MarginLayoutParams) screen.view("show_input").getLayoutParams()).bottomMargin);
        DisplayResultView result = screen.view("show_result");
        // The static mMaxNumberPort is expected to equal how many single characters fit the result
        // view's measured width, with integer division dropping any partial character.
        assertEquals(result.getMeasuredWidth() / result.getSingleCharWidth(), Calculator.mMaxNumberPort);
        assertEquals(12, screen.activity.getMaxDigit());
    }

    @Test
    public void forceTouchAndLongPressHandTheValueToTheSidebar() throws Exception {
        Screen screen = Screen.launch();
        // The force step presses with pressure 2, and the typed 42 is expected to reach
        // SidebarUtils as a dragText message.
        screen.press("digit4", "digit2", "force:show_input");
        assertEquals(List.of("dragText 42"), logs("SidebarUtils"));

        // With the sidebar flagged as showing, the long press is expected to add a second
        // SidebarUtils message carrying a bitmap, and to leave the copy view invisible.
        putSetting("sidebar_showing", 1);
        screen.press("long:show_result");
        assertTrue(logs("SidebarUtils").get(1).startsWith("dragText 42 with bitmap"));
        assertEquals(View.INVISIBLE, screen.view("copy").getVisibility());
    }

    private Screen lockScreen(boolean locked, int flags) throws Exception {
        // The keyguard state is set before launch; every launch here names KEYGUARD as caller, and
        // only the flags differ between tests.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(locked);
        Intent intent = new Intent(app, SecureCalculator.class).putExtra("CALLER", "KEYGUARD").addFlags(flags);
        return Screen.launch(SecureCalculator.class, intent);
    }

    private static boolean showsWhenLocked(Screen screen) {
        return (screen.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0;
    }

    private boolean listensForSleep() {
        // True while any registered receiver matches the going-to-sleep action, which tells
        // whether SecureCalculator is listening for it.
        return shadowOf(app).hasReceiverForIntent(new Intent("android.os.action.ON_STARTED_GOING_TO_SLEEP"));
    }

    @Test
    public void lockScreenCalculatorEndsWhenTheDeviceSleeps() throws Exception {
        Screen screen = lockScreen(true, 0);
        assertTrue(showsWhenLocked(screen));
        // The sleep step broadcasts that action; the activity is expected both to finish and to
        // kill its own process.
        screen.press("sleep");
        assertTrue(screen.activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void lockScreenModeEndsOnceUnlocked() throws Exception {
        // Unlocked and without the security flag, the activity is expected to neither show over
        // the lock screen nor listen for sleep.
        Screen unlocked = lockScreen(false, 0);
        assertFalse(showsWhenLocked(unlocked));
        assertFalse(listensForSleep());
        unlocked.controller.pause().stop().destroy();

        // With FLAG_ACTIVITY_SECURITY_MODE the window shows over the lock screen although the
        // keyguard is unlocked; the sleep receiver must be gone once the activity is destroyed.
        Screen secured = lockScreen(false, SecureCalculator.FLAG_ACTIVITY_SECURITY_MODE);
        assertTrue(showsWhenLocked(secured));
        assertTrue(listensForSleep());
        secured.controller.pause().stop().destroy();
        assertFalse(listensForSleep());
    }

    @Test
    public void firstStartAndSameDayRules() {
        assertTrue(CommonUtils.isFirstStart(app));
        // A null context also counts as a first start.
        assertTrue(CommonUtils.isFirstStart(null));
        CommonUtils.setFirstStart(app, false);
        assertFalse(CommonUtils.isFirstStart(app));

        // No start time has been stored yet, so this is not the same day.
        assertFalse(CommonUtils.isSameDay(app));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        CommonUtils.setStartTime(app, yesterday.getTimeInMillis());
        assertFalse(CommonUtils.isSameDay(app));
        // One year back usually falls on the same day of the year, so this case expects the year
        // to matter as well.
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        CommonUtils.setStartTime(app, lastYear.getTimeInMillis());
        assertFalse(CommonUtils.isSameDay(app));
        CommonUtils.setStartTime(app, System.currentTimeMillis());
        assertTrue(CommonUtils.isSameDay(app));
    }

    /** A screen whose resources lack the platform's status bar height. */
    public static class NoStatusBarDimen extends StatusBarActivity {
        @Override
        public Resources getResources() {
            Resources base = RuntimeEnvironment.getApplication().getResources();
            // Every identifier lookup answers 0, the not-found id, so the platform's status bar
            // dimen cannot be found.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public int getIdentifier(String name, String defType, String defPackage) {
                    return 0;
                }
            };
        }

        @Override
        public boolean isStatusBarDynamic() {
            return false;
        }

        @Override
        public void updateUIForStatusBar(int leveral) {
        }
    }

    @Test
    public void statusBarHeightFallsBackToTheTitleBarHeight() throws Exception {
        Resources resources = app.getResources();
        // Without the platform dimen the height is expected to fall back to title_bar_h, while a
        // normally launched screen reports the platform's status_bar_height.
        assertEquals(resources.getDimensionPixelSize(R.dimen.title_bar_h), new NoStatusBarDimen().getStatusBarHeight());
        int platform = resources.getIdentifier("status_bar_height", "dimen", "android");
        assertEquals(resources.getDimensionPixelSize(platform), Screen.launch().activity.getStatusBarHeight());
    }
}
