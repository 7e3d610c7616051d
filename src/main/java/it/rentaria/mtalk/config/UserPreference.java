/*
 * Defines integer codes for user choices, from on and off through telephony modes to mic gain
 * styles, and turns them and the audio settings from Constants into readable text. prefDesc uses a
 * code directly as an index into PREFERENCES_DESCRIPTION, so each code must equal the position of
 * its text in that array. The remaining describers map Android audio mode and mic source values
 * and the AEC, AGC and NS settings to names through switches, and return the plain number for
 * anything they do not list.
 */
package it.rentaria.mtalk.config;

import android.media.AudioManager;
import android.media.MediaRecorder.AudioSource;

import it.rentaria.commons.Application;
import it.rentaria.mtalk.R;

/**
 * User preferences describer and codes
 */
public class UserPreference {
    // Auto
    public static final int AUTO = 0;

    // Pro/Smart
    public static final int USE_WITH_APP = 10;
    /**
     * Codes 10 to 16 run without gaps and point at array entries 10 to 16, from Use with app to
     * the native setting.
     */
    public static final int ADVANCED = 11;
    public static final int USE_MTALK = 12;
    public static final int USE_NATIVE_TELEPHONY = 13;
    public static final int USE_MTALK_SUGGEST_NATIVE_TELEPHONY = 14;
    public static final int USE_NATIVE_TELEPHONY_SUGGEST_MTALK = 15;
    public static final int USE_NATIVE = 16;

    // mic gain
    public static final int ADAPTIVE_AGC = 17;
    /**
     * Codes 17 to 20 are the last four array entries, so NORMAL = 20 is the highest valid index.
     */
    public static final int FIXED_GAIN = 18;
    public static final int AUDIO_BOOST = 19;
    public static final int NORMAL = 20;

    public static String prefDesc(int preference) {

        // Codes outside 0 to 20 skip the array lookup; for example prefDesc(12) gives Use app,
        // while prefDesc(21) or prefDesc(-1) gives UNKNOWN.
        return ((preference >= 0) && (preference < PREFERENCES_DESCRIPTION.length)) ? PREFERENCES_DESCRIPTION[preference] : "UNKNOWN";
    }

    /**
     * Codes 1 to 9 fill the gap between AUTO (0) and USE_WITH_APP (10), so all 21 codes from 0 to
     * 20 map one to one onto the array.
     */
    public final static int ON = 1;
    public final static int OFF = 2;
    public final static int DEVICE_DEFAULT = 3;
    public final static int MTALK_DEFAULT = 4;
    public final static int CUSTOM = 5;
    public final static int IF_SILENT = 6;
    public final static int IF_DIFFERENT_BY_SILENT = 7;
    public final static int ALWAYS = 8;
    public final static int NEVER = 9;

    /**
     * The order must follow the codes exactly, so a new code needs its text at the same index.
     * Localized entries are fetched once, when the class is first used, so the application
     * instance must exist by then, and later language changes do not update them.
     */
    public final static String[] PREFERENCES_DESCRIPTION = {
            Application.getInstance().getString(R.string.settings_auto),
            "On",
            "Off",
            "Device default",
            "App default",
            "custom",
            Application.getInstance().getString(R.string.settings_if_silent),
            Application.getInstance().getString(R.string.settings_if_different_by_silent),
            "Always",
            "Never",
            "Use with app",
            "Advanced",
            "Use app",
            "Use native telephony",
            "Use app suggest native telephony",
            "Use native telephony suggest app",
            Application.getInstance().getString(R.string.settings_use_native),
            "Adaptive AGC",
            Application.getInstance().getString(R.string.settings_fixed_gain),
            "Audio boost",
            "Normal"
    };

    /**
     * Returns a description of current AudioManager mode
     *
     * @return a formatted string describing mode
     * @see AudioManager#getMode()
     */
    public static String audioManagerModeDesc(int mode) {
        // Any mode not listed returns its plain number, so a value of 7 comes back as 7.
        switch (mode) {
            case AudioManager.MODE_NORMAL:
                return "MODE_NORMAL";
            case AudioManager.MODE_RINGTONE:
                return "MODE_RINGTONE";
            case AudioManager.MODE_IN_CALL:
                return "MODE_IN_CALL";
            case AudioManager.MODE_IN_COMMUNICATION:
                return "MODE_IN_COMMUNICATION";
            default:
                return Integer.toString(mode);
        }
    }

    /**
     * @param micSource a MediaRecorder.AudioSource value
     * @return a formatted description of the mnemmonic
     * @see android.media.AudioRecord
     */
    public static String micSourceDesc(int micSource) {
        switch (micSource) {
            case AudioSource.DEFAULT:
                return "DEFAULT";
            case AudioSource.MIC:
                return "MIC";
            case AudioSource.VOICE_UPLINK:
                return "VOICE_UPLINK";
            case AudioSource.VOICE_DOWNLINK:
                return "VOICE_DOWNLINK";
            case AudioSource.VOICE_CALL:
                return "VOICE_CALL";
            case AudioSource.VOICE_COMMUNICATION:
                return "VOICE_COMMUNICATION";
            case AudioSource.CAMCORDER:
                return "CAMCORDER";
            case AudioSource.VOICE_RECOGNITION:
                return "VOICE_RECOGNITION";
            case 8 /*MediaRecorder.AudioSource.REMOTE_SUBMIX*/:
                return "REMOTE_SUBMIX";

            default:
                return Integer.toString(micSource);
        }
    }

    /**
     * There is no case for AEC_NATIVE, so -2 comes back as the text -2.
     */
    public static String aecSettingDesc(int aec) {
        switch (aec) {
            case Constants.AEC_DISABLED:
                return "DISABLED";
            case Constants.AEC_MTALK_ECHO_CANCEL:
                return "MTALK_ECHO_CANCEL";
            case Constants.AEC_MTALK_ECHO_CONTROL_CNG:
                return "MTALK_ECHO_CONTROL_CNG";
            default:
                return Integer.toString(aec);
        }
    }

    /**
     * Only the three negative mode codes get names; levels such as AGC_DEFAULT_LEVEL come back as
     * numbers, e.g. 6.
     */
    public static String agcSettingDesc(int agc) {
        switch (agc) {
            case Constants.AGC_NATIVE:
                return "NATIVE";
            case Constants.AGC_DISABLED:
                return "DISABLED";
            case Constants.AGC_ABSOLUTE_GAIN:
                return "ABSOLUTE_GAIN";
            default:
                return Integer.toString(agc);
        }
    }

    /**
     * Every NS constant has its own case; only values outside -2 to 3 fall back to their number.
     */
    public static String nsSettingDesc(int ns) {
        switch (ns) {
            case Constants.NS_NATIVE:
                return "NATIVE";
            case Constants.NS_DISABLED:
                return "DISABLED";
            case Constants.NS_LOW:
                return "LOW";
            case Constants.NS_MODERATE:
                return "MODERATE";
            case Constants.NS_HIGH:
                return "HIGH";
            case Constants.NS_VERY_HIGH:
                return "VERY_HIGH";
            default:
                return Integer.toString(ns);
        }
    }

    public static String prefDescDetail(int preference) {
        return null;
    }
}
