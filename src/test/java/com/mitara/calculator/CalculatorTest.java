/*
 * Tests the calculator through its launched UI under Robolectric with native graphics. A Screen
 * helper launches the activity, presses keys by id name or by prefixed commands (hold:, long:,
 * key:, drag:, plus rotate, recreate and dismiss), and reads the input and result displays. State
 * with no getter, such as a key's highlighted flag and the input view's offset, is read by
 * reflection. uiState reaches the app-wide UIState.
 */
package com.mitara.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The keypad, pressed as a user would on the launched app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalculatorTest {

    /**
     * Reads the key's private highlighted flag, which marks the active operator key and a
     * non-empty memory on mr.
     */
    private static boolean highlighted(View key) {
        return ReflectionHelpers.getField(key, "highlighted");
    }

    /**
     * Used to check the radian flag, which no view exposes.
     */
    private static UIState uiState() {
        return CalculatorApp.getInstance().mUIState;
    }

    @Test
    public void launchShowsZeroAndAllClear() throws Exception {
        Screen screen = Screen.launch();
        // A fresh start shows 0 with the ac key visible and the c key hidden.
        assertEquals("0", screen.result());
        assertEquals(View.VISIBLE, screen.view("ac").getVisibility());
        assertEquals(View.INVISIBLE, screen.view("c").getVisibility());
    }

    @Test
    public void displaysMadeInCodeLoadTheirGlyphsAndSizeToThem() throws Exception {
        Screen screen = Screen.launch();
        // The extra displays go into the same parent as the laid-out ones, so their heights can be
        // compared under the same layout.
        ViewGroup parent = (ViewGroup) screen.view("show_result").getParent();
        DisplayResultView result = new DisplayResultView(screen.activity);
        DisplayInputView input = new DisplayInputView(screen.activity);
        parent.addView(result, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parent.addView(input, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The heights are compared only after the glyphs have loaded, since the views size
        // themselves to them.
        Screen.waitForGlyphs(result, input);
        assertEquals(screen.view("show_result").getHeight(), result.getHeight());
        assertEquals(screen.view("show_input").getHeight(), input.getHeight());
    }

    @Test
    public void arithmeticShowsProcedureAndContinuesFromTheAnswer() throws Exception {
        Screen screen = Screen.launch();
        screen.press("digit1", "digit2", "add", "digit7", "equal");
        // The input display reads the procedure in words, so 12 + 7 = reads 12plus7equals.
        assertEquals("12plus7equals", screen.input());
        assertEquals("19", screen.result());
        // An operator right after = continues from the last result, which the procedure shows as
        // answer.
        screen.press("mul", "digit2", "equal");
        assertEquals("answertimes2equals", screen.input());
        assertEquals("38", screen.result());
    }

    @Test
    public void invalidCalculationShowsTheErrorUntilADigitIsTyped() throws Exception {
        Screen screen = Screen.launch();
        // Division by zero shows error. A following operator leaves error shown, and a digit
        // starts a fresh number.
        screen.press("digit8", "div", "digit0", "equal");
        assertEquals("error", screen.result());
        screen.press("add");
        assertEquals("error", screen.result());
        screen.press("digit5");
        assertEquals("5", screen.result());
    }

    @Test
    public void clearKeys() throws Exception {
        Screen screen = Screen.launch();
        screen.press("digit1", "digit2", "add", "digit7", "equal");
        // After a result, the c key shows; c resets to 0 and brings ac back.
        assertEquals(View.VISIBLE, screen.view("c").getVisibility());
        screen.press("c");
        assertEquals("0", screen.result());
        assertEquals(View.VISIBLE, screen.view("ac").getVisibility());
        screen.press("digit1", "digit2", "digit3");
        // Typing digits makes del visible, and del removes the last digit, so 123 becomes 12.
        assertEquals(View.VISIBLE, screen.view("del").getVisibility());
        screen.press("del");
        assertEquals("12", screen.result());
        // ac drops the pending 12 + 4, so 5 = gives 5.
        screen.press("add", "digit4", "ac");
        assertEquals("0", screen.result());
        screen.press("digit5", "equal");
        assertEquals("5", screen.result());
        // del right after 12 + 7 = is expected to show 12, the first operand, not 19 with a digit
        // removed, which would read 1.
        screen.press("digit1", "digit2", "add", "digit7", "equal", "del");
        assertEquals("12", screen.result());
    }

    @Test
    public void holdingDeleteRepeatsIt() throws Exception {
        Screen screen = Screen.launch();
        // hold:del keeps delete pressed, and six digits must drop below five characters, so the
        // delete repeated at least twice.
        screen.press("digit1", "digit2", "digit3", "digit4", "digit5", "digit6", "hold:del");
        assertTrue(screen.result(), screen.result().length() < 5);
    }

    @Test
    public void signAndPercent() throws Exception {
        Screen screen = Screen.launch();
        // neg flips the sign of the number being typed, and a second press flips it back.
        screen.press("digit5", "neg");
        assertEquals("-5", screen.result());
        screen.press("neg");
        assertEquals("5", screen.result());
        // The 0 turns 5 into 50, and mod then acts as percent: 50 % = shows 0.5.
        screen.press("digit0", "mod", "equal");
        assertEquals("0.5", screen.result());
        // neg pressed right after an operator negates the next number, so 3 + -2 = 1.
        screen.press("digit3", "add", "neg", "digit2", "equal");
        assertEquals("1", screen.result());
    }

    @Test
    public void memoryKeys() throws Exception {
        Screen screen = Screen.launch();
        // madd adds the shown value to memory and lights mr. mminus subtracts, so 7 − 2 gives 5
        // and adding 3 gives 8. mc clears both memory and the light, so mr then recalls 0.
        screen.press("digit7", "madd");
        assertTrue(highlighted(screen.view("mr")));
        screen.press("ac", "mr");
        assertEquals("7", screen.result());
        screen.press("ac", "digit2", "mminus", "ac", "mr");
        assertEquals("5", screen.result());
        screen.press("ac", "digit3", "madd", "ac", "mr");
        assertEquals("8", screen.result());
        screen.press("mc");
        assertFalse(highlighted(screen.view("mr")));
        screen.press("ac", "mr");
        assertEquals("0", screen.result());
    }

    @Test
    public void scientificKeys() throws Exception {
        // The +land qualifier makes the activity launch with the landscape layout, which has the
        // scientific keys.
        RuntimeEnvironment.setQualifiers("+land");
        Screen screen = Screen.launch();
        // In degrees, sin works both before its number and after it: sin 30 and 30 sin both give
        // 0.5.
        screen.press("sin", "digit3", "digit0", "equal");
        assertEquals("0.5", screen.result());
        screen.press("digit3", "digit0", "sin", "equal");
        assertEquals("0.5", screen.result());
        screen.press("digit9", "sqrt", "equal");
        assertEquals("3", screen.result());
        // x2 squares the bracketed sum: (1 + 2)² = 9.
        screen.press("leftparen", "digit1", "add", "digit2", "rightparen", "x2", "equal");
        assertEquals("9", screen.result());

        // second shows sin_reci in place of sin, and sin_reci 1 gives 90 degrees.
        screen.press("second");
        assertEquals(View.VISIBLE, screen.view("sin_reci").getVisibility());
        assertEquals(View.INVISIBLE, screen.view("sin").getVisibility());
        screen.press("sin_reci", "digit1", "equal");
        assertEquals("90", screen.result());

        // rad sets showRad and makes the deg key visible; cos pi then gives −1.
        screen.press("rad");
        assertTrue(uiState().showRad);
        assertEquals(View.VISIBLE, screen.view("deg").getVisibility());
        screen.press("cos", "pi", "equal");
        assertEquals("-1", screen.result());
    }

    @Test
    public void operatorKeysShowTheFocusMarkerInPortrait() throws Exception {
        Screen screen = Screen.launch();
        // In portrait, an operator is highlighted when pressed, a second operator moves the
        // highlight, and a digit clears it.
        screen.press("digit1", "add");
        assertTrue(highlighted(screen.view("add")));
        screen.press("mul");
        assertFalse(highlighted(screen.view("add")));
        assertTrue(highlighted(screen.view("mul")));
        screen.press("digit2");
        assertFalse(highlighted(screen.view("mul")));

        // After rotating to landscape, add stays unlit when pressed.
        screen.press("rotate", "add");
        assertFalse(highlighted(screen.view("add")));
    }

    @Test
    public void copyPutsTheResultOnTheClipboardAndShinesIt() throws Exception {
        Screen screen = Screen.launch();
        // long:show_result long-presses the result display, which reveals the copy key.
        screen.press("digit1", "digit2", "digit3", "long:show_result");
        View copy = screen.view("copy");
        assertEquals(View.VISIBLE, copy.getVisibility());
        // Clicked without idling: an idle main looper runs all animation frames at once, one task
        // at a time lets the shine be watched.
        copy.performClick();
        // Copying puts the shown 123 on the clipboard and hides the copy key again.
        ClipboardManager clipboard = (ClipboardManager) screen.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(View.INVISIBLE, copy.getVisibility());

        DisplayResultView result = screen.view("show_result");
        // Single tasks are run, at most 100 of them, until 100 ms of uptime have passed, so the
        // shine can be checked partway through.
        long shown = SystemClock.uptimeMillis();
        for (int task = 0; task < 100 && SystemClock.uptimeMillis() < shown + 100; task++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Partway through, getValue for key 0 must be below 0.9. After a further second, it is 1
        // for key 2.
        assertTrue(result.getValue("0", 1f) < 0.9f);
        Screen.idleFor(1000);
        assertEquals(1f, result.getValue("2", 0f), 0.01f);

        // CTRL+C from a hardware keyboard copies the shown value, as the copy key does.
        screen.press("ac", "digit4", "key:CTRL+C");
        assertEquals("4", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void hardwareKeys() throws Exception {
        Screen screen = Screen.launch();
        // Hardware keys map onto the keypad: SHIFT+EQUALS is plus, NUMPAD_7 is 7 and ENTER is
        // equals, so 12 + 7 gives 19.
        screen.press("key:1", "key:2", "key:SHIFT+EQUALS", "key:NUMPAD_7", "key:ENTER");
        assertEquals("19", screen.result());
        // SHIFT+8 is times, and DEL removes the 5 just typed, so 8 × 3. evaluates to 24.
        screen.press("key:8", "key:SHIFT+8", "key:3", "key:PERIOD", "key:5", "key:DEL", "key:EQUALS");
        assertEquals("24", screen.result());
        // SPACE clears to 0 and brings back ac, as the ac key does.
        screen.press("key:SPACE");
        assertEquals("0", screen.result());
        assertEquals(View.VISIBLE, screen.view("ac").getVisibility());
        // 9 ÷ 3 − 1 = 2 exercises numpad divide, subtract and enter.
        screen.press("key:9", "key:NUMPAD_DIVIDE", "key:3", "key:NUMPAD_SUBTRACT", "key:1", "key:NUMPAD_ENTER");
        assertEquals("2", screen.result());

        // CTRL+2 requests landscape and META+1 requests portrait.
        screen.press("key:CTRL+2");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.activity.getRequestedOrientation());
        screen.press("key:META+1");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.activity.getRequestedOrientation());
    }

    @Test
    public void aWideProcedureCanBeDragged() throws Exception {
        Screen screen = Screen.launch();
        DisplayInputView input = screen.view("show_input");
        // A short procedure fits in the view, so dragging leaves the offset at 0.
        screen.press("digit1", "add", "digit2", "drag:show_input");
        assertEquals(0, (int) ReflectionHelpers.getField(input, "offset"));

        String[] number = {"digit1", "digit2", "digit3", "digit4", "digit5", "digit6", "digit7", "digit8", "digit9"};
        screen.press(number);
        screen.press("add");
        screen.press(number);
        // Two nine-digit numbers make the procedure wider than the view, so the same drag moves
        // the offset to 60.
        screen.press("equal", "drag:show_input");
        assertEquals(60, (int) ReflectionHelpers.getField(input, "offset"));
    }

    @Test
    public void rotationKeepsTheShownValue() throws Exception {
        Screen screen = Screen.launch();
        // The portrait layout has no sin key. Rotating shows the landscape keys and rotating again
        // hides them, and 19 stays shown throughout.
        assertNull(screen.view("sin"));
        screen.press("digit1", "digit2", "add", "digit7", "equal", "rotate");
        assertNotNull(screen.view("sin"));
        assertEquals("19", screen.result());
        screen.press("rotate");
        assertNull(screen.view("sin"));
        assertEquals("19", screen.result());
    }

    @Test
    public void aRecreatedActivityGetsItsInputBackUnlessTheWindowWasDismissed() throws Exception {
        Screen screen = Screen.launch();
        // recreate rebuilds the activity. The pending 12 + 7 and its shown 7 come back, = still
        // gives 19, and memory keeps the 5 stored earlier.
        screen.press("digit5", "madd", "digit1", "digit2", "add", "digit7", "recreate");
        assertEquals("12plus7", screen.input());
        assertEquals("7", screen.result());
        screen.press("equal");
        assertEquals("19", screen.result());
        screen.press("mr");
        assertEquals("5", screen.result());

        // After dismiss, the recreated activity gets no input back. The procedure reads null, and
        // = gives 4, the last number typed, not 3 + 4.
        screen.press("ac", "digit3", "add", "digit4", "dismiss", "recreate");
        assertEquals("null", screen.input());
        screen.press("equal");
        assertEquals("4", screen.result());
    }

    @Test
    public void inputRules() throws Exception {
        Screen screen = Screen.launch();
        // A second dot in one number is ignored, so 1.5.2 shows 1.52.
        screen.press("digit1", "dot", "digit5", "dot", "digit2");
        assertEquals("1.52", screen.result());
        // Leading zeros are dropped, so 005 shows 5. A leading dot gets a 0, so .5 shows 0.5.
        screen.press("ac", "digit0", "digit0", "digit5");
        assertEquals("5", screen.result());
        screen.press("ac", "dot", "digit5");
        assertEquals("0.5", screen.result());
        screen.press("ac");
        // Twelve 9s stop at ten digits. At that limit, a dot and a further digit leave the shown
        // value unchanged.
        for (int i = 0; i < 12; i++) {
            screen.press("digit9");
        }
        assertEquals("9999999999", screen.result());
        screen.press("dot", "digit1");
        assertEquals("9999999999", screen.result());
    }
}
