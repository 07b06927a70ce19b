package mitara.api;

import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Stand-in for the vendor OS's vibration effects: every effect is the platform's predefined click.
 */
public class VibratorSmt {

    public static void vibrateEffect(Vibrator vibrator, int effect) {
        vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK));
    }
}
