package com.mitara.calculator;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The keypad jobs, pressed as a user would on the launched app.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

    @Test
    public void launchShowsZeroAndAllClear() throws Exception {
        Calculator activity = Screen.launch(Calculator.class, null).get();
        assertEquals("0", Screen.result(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ac).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.c).getVisibility());
    }
}
