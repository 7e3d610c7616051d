/*
 * Starts and cancels device vibration through one system service looked up when the class loads: a
 * VibratorManager on API S and later, a plain Vibrator before it. Both methods branch on the same
 * API check, so each cast matches the service that was stored, and each catches and logs any
 * failure instead of throwing.
 */
package it.rentaria.commons.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.CombinedVibration;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import it.rentaria.commons.Application;

public abstract class VibratorUtils {
    /**
     * Waveform timings in milliseconds, alternating off and on from an initial off period: no
     * delay, 500 ms on, 3000 ms off, 2000 ms on.
     */
    public static final long[] PATTERN_HANDLED_INCOMING_CALL = new long[]{0, 500, 3000, 2000};

    /**
     * Typed as Object because the service class differs by API level; every use casts it back
     * under the same check.
     */
    private static final Object mVibrator = Application.getInstance()
            .getSystemService(ApiLevel.supports(Build.VERSION_CODES.S) ? Context.VIBRATOR_MANAGER_SERVICE : Context.VIBRATOR_SERVICE);

    public static void vibrateStop() {
        try {
            if (ApiLevel.supports(Build.VERSION_CODES.S))
                ((VibratorManager) mVibrator).cancel();
            else
                ((Vibrator) mVibrator).cancel();
        } catch (Throwable t) {
            Logger.loge(null, "VibratorUtils.vibrateStop():%s", StackTraceUtil.printStackTrace(t));
        }
    }

    public static void vibrateStart(final long[] pattern, int repeat) {
        try {
            // Cancelling first makes a new pattern replace any running one.
            vibrateStop();

            if (ApiLevel.supports(Build.VERSION_CODES.S)) {
                // repeat is the pattern index to loop back to, or -1 to play the pattern once.
                VibrationEffect effect = VibrationEffect.createWaveform(pattern, repeat);

                ((VibratorManager) mVibrator).vibrate(CombinedVibration.createParallel(effect));
            } else {
                final Vibrator vibrator = (Vibrator) mVibrator;

                if (ApiLevel.supports(Build.VERSION_CODES.O))
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeat));
                else
                    vibrator.vibrate(
                            pattern, repeat, new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                                    .build()
                    );
            }
        } catch (Throwable t) {
            Logger.loge(null, "VibratorUtils.vibrateStart():%s", StackTraceUtil.printStackTrace(t));
        }
    }
}
