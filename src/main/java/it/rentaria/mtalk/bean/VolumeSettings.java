/*
 * Turns a volume preference value into display text: -1 and -2 map to fixed preference
 * descriptions, -3 to the current gain, and 0 to 31 to decibel levels.
 */
package it.rentaria.mtalk.bean;

import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.config.UserPreference;

public class VolumeSettings {
    /**
     * Example: value 6 gives "-6dbFs"; for -3, mic chooses between mic and speaker gain; values
     * outside -3 to 31 return null.
     */
    public static String prefDesc(int value, boolean mic) {
        String desc = null;
        switch (value) {
            case -1:
                desc = UserPreference.prefDesc (2);
                break;
            case -2:
                desc = UserPreference.prefDesc (16);
                break;
            case -3:
                float gain = (mic) ?
                             ApplicationConfig.getInstance().getMicGain() :
                             ApplicationConfig.getInstance().getSpeakerGain();
                desc = String.format ("%2.1f x", gain);
                break;
            default:
                if (value >=0 && value <= 31) {
                    desc = String.format ("%ddbFs", value * -1);
                }
                break;
        }
        return desc;
    }
}
