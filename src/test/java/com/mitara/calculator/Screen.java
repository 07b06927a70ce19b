package com.mitara.calculator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

import com.mitara.calculator.MathSupports.Varible;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: waits for the displays' glyphs, presses keys by view id name and draws the window.
 */
final class Screen {

    private Screen() {
    }

    /**
     * Robolectric keeps the app's static state from one test to the next; the app starts with
     * none of it.
     */
    static void resetStatics() {
        ReflectionHelpers.setStaticField(UIState.class, "sInstance", null);
        ReflectionHelpers.setStaticField(EventListener.class, "instance", null);
        ReflectionHelpers.setStaticField(HammerSound.class, "sInstance", null);
        ReflectionHelpers.setStaticField(Result.class, "sInstance", null);
        ReflectionHelpers.setStaticField(com.draberen.appbaselayer.SMBaseApi.class, "mitaRaCache", null);
        ReflectionHelpers.setStaticField(com.draberen.appbaselayer.SMBaseApi.class, "deviceModelCache", null);
        SavedInstanceHelper.getInstance().clear();
        Varible.resetAns();
    }

    /** Starts the screen with the given intent (null: the launcher's) and waits for its displays. */
    static <T extends Calculator> ActivityController<T> launch(Class<T> screen, Intent intent)
            throws InterruptedException {
        resetStatics();
        if (intent == null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        waitForDisplays(controller.get());
        return controller;
    }

    /** The two displays decode their glyphs on background threads. */
    static void waitForDisplays(Calculator activity) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            DisplayResultView result = activity.findViewById(R.id.show_result);
            DisplayInputView input = activity.findViewById(R.id.show_input);
            if (result.isResourceLoaded() && (boolean) ReflectionHelpers.getField(input, "ready")) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the displays did not load their glyphs");
    }

    static void press(Calculator activity, String... names) {
        for (String name : names) {
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            activity.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String input(Calculator activity) {
        return String.valueOf(activity.findViewById(R.id.show_input).getContentDescription());
    }

    static String result(Calculator activity) {
        return String.valueOf(activity.findViewById(R.id.show_result).getContentDescription());
    }

    static void draw(Calculator activity, String file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
