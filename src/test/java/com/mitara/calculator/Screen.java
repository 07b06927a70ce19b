package com.mitara.calculator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.draberen.appbaselayer.SMBaseApi;
import com.mitara.calculator.MathSupports.Varible;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: runs the app as a user does. It starts a screen, waits for the displays' glyphs,
 * carries out steps (key presses by view id name, touches, hardware keys, rotation, re-creation)
 * and reads or draws the window.
 */
final class Screen {

    final Class<? extends Calculator> type;
    final Intent intent;
    ActivityController<? extends Calculator> controller;
    Calculator activity;

    private Screen(Class<? extends Calculator> type, Intent intent) {
        this.type = type;
        this.intent = intent != null ? intent : new Intent(RuntimeEnvironment.getApplication(), type);
    }

    /**
     * Robolectric keeps the app's static state from one test to the next; a new process starts with
     * none of it.
     */
    static void resetStatics() {
        ReflectionHelpers.setStaticField(UIState.class, "sInstance", null);
        ReflectionHelpers.setStaticField(EventListener.class, "instance", null);
        ReflectionHelpers.setStaticField(HammerSound.class, "sInstance", null);
        ReflectionHelpers.setStaticField(Result.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SMBaseApi.class, "mitaRaCache", null);
        ReflectionHelpers.setStaticField(SMBaseApi.class, "deviceModelCache", null);
        SavedInstanceHelper.getInstance().clear();
        Varible.resetAns();
    }

    /** Starts the screen with the given intent (null: a plain one) in a fresh process state. */
    static Screen launch(Class<? extends Calculator> type, Intent intent) throws InterruptedException {
        resetStatics();
        Screen screen = new Screen(type, intent);
        screen.create();
        return screen;
    }

    static Screen launch() throws InterruptedException {
        return launch(Calculator.class, null);
    }

    private void create() throws InterruptedException {
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller.get();
        waitForDisplays();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The two displays decode their glyphs on background threads. */
    void waitForDisplays() throws InterruptedException {
        waitForGlyphs(activity.findViewById(R.id.show_result), activity.findViewById(R.id.show_input));
    }

    static void waitForGlyphs(DisplayResultView result, DisplayInputView input) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (result.isResourceLoaded() && (boolean) ReflectionHelpers.getField(input, "ready")) {
                Thread.sleep(20);
                idle();
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the displays did not load their glyphs");
    }

    <T extends View> T view(String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    /**
     * Each step is a view id name to click, or: long:ID (long press), hold:ID (held for a second),
     * drag:ID (a finger moved 60 px to the right), force:ID (a hard press), key:MODIFIERS+NAME (a
     * hardware key, e.g. key:CTRL+C or key:NUMPAD_7), rotate, dismiss (the window is dismissed),
     * recreate (the activity is destroyed and made again) and sleep (the device starts going to
     * sleep).
     */
    void press(String... steps) throws InterruptedException {
        for (String step : steps) {
            String[] parts = step.split(":", 2);
            switch (parts[0]) {
                case "long":
                    touch(view(parts[1]), MotionEvent.ACTION_DOWN, 10, 1f);
                    idleFor(ViewConfiguration.getLongPressTimeout() + 100);
                    touch(view(parts[1]), MotionEvent.ACTION_UP, 10, 1f);
                    break;
                case "hold":
                    touch(view(parts[1]), MotionEvent.ACTION_DOWN, 10, 1f);
                    Thread.sleep(1000);
                    idle();
                    touch(view(parts[1]), MotionEvent.ACTION_UP, 10, 1f);
                    break;
                case "drag":
                    // A device shows the display before the finger lands; Robolectric draws only
                    // when asked.
                    render();
                    touch(view(parts[1]), MotionEvent.ACTION_DOWN, 100, 1f);
                    touch(view(parts[1]), MotionEvent.ACTION_MOVE, 130, 1f);
                    touch(view(parts[1]), MotionEvent.ACTION_MOVE, 160, 1f);
                    touch(view(parts[1]), MotionEvent.ACTION_UP, 160, 1f);
                    break;
                case "force":
                    touch(view(parts[1]), MotionEvent.ACTION_DOWN, 10, 2f);
                    touch(view(parts[1]), MotionEvent.ACTION_UP, 10, 2f);
                    break;
                case "key":
                    key(parts[1]);
                    break;
                case "rotate":
                    boolean land = activity.getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_LANDSCAPE;
                    RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
                    controller.configurationChange();
                    waitForDisplays();
                    break;
                case "dismiss":
                    activity.onWindowDismissed(false, false);
                    break;
                case "sleep":
                    activity.sendBroadcast(new Intent("android.os.action.ON_STARTED_GOING_TO_SLEEP"));
                    break;
                case "recreate":
                    controller.pause().stop().destroy();
                    create();
                    break;
                default:
                    view(step).performClick();
            }
            idle();
        }
    }

    void touch(View view, int action, float x, float pressure) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 10, pressure, 1f, 0, 1f, 1f, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A key with modifiers, e.g. CTRL+C; META also sets the 0x800 flag the app checks. */
    void key(String spec) {
        String[] names = spec.split("\\+");
        int meta = 0;
        int flags = 0;
        for (int i = 0; i < names.length - 1; i++) {
            switch (names[i]) {
                case "CTRL":
                    meta |= KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON;
                    break;
                case "SHIFT":
                    meta |= KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON;
                    break;
                case "META":
                    meta |= KeyEvent.META_META_ON | KeyEvent.META_META_LEFT_ON;
                    flags |= 0x800;
                    break;
                default:
                    throw new IllegalArgumentException(spec);
            }
        }
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + names[names.length - 1]);
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, meta, -1, 0, flags));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, meta, -1, 0, flags));
    }

    String input() {
        return String.valueOf(view("show_input").getContentDescription());
    }

    String result() {
        return String.valueOf(view("show_result").getContentDescription());
    }

    Bitmap render() {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    void draw(String file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            render().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
