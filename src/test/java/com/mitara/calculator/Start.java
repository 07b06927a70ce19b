package com.mitara.calculator;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way a user does, under Robolectric (the app's host here), carries out the
 * steps named in -Dkeys (comma separated; see Screen.press), prints both displays and draws the
 * window into target/start.png. -Dland=true starts in landscape, -Dsecure=true starts
 * SecureCalculator from the lock screen.
 * Run with: mvn test -Dtest=Start -Dkeys=digit1,digit2,add,digit7,equal
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("land")) {
            RuntimeEnvironment.setQualifiers("+land");
        }
        boolean secure = Boolean.getBoolean("secure");
        Class<? extends Calculator> type = secure ? SecureCalculator.class : Calculator.class;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        if (secure) {
            intent.putExtra("CALLER", "KEYGUARD");
        }
        Screen screen = Screen.launch(type, intent);
        String keys = System.getProperty("keys", "");
        if (!keys.isEmpty()) {
            screen.press(keys.split(","));
        }
        System.out.println("input display:  " + screen.input());
        System.out.println("result display: " + screen.result());
        screen.draw("target/start.png");
        System.out.println("window drawn to target/start.png");
    }
}
