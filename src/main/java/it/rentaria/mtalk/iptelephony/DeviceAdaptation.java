/*
 * Chooses per-device audio, proximity, notification and alarm defaults by matching the upper-cased
 * device model, the vendor and the API level against fixed model strings. Most getters start from
 * a generic value and return an override when a check matches. getAudioManagerVoIPMode and
 * getMicSource derive that generic value from the stream type, API level or headset state and pass
 * it to a private helper holding the device table; getDeviceSampleRate does the same after an
 * emulator check. Most model checks use startsWith, so a constant also covers longer models
 * sharing its prefix; some use equals or contains.
 */
package it.rentaria.mtalk.iptelephony;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import it.rentaria.commons.utils.ApiLevel;
import it.rentaria.commons.utils.PlatformUtils;
import it.rentaria.mtalk.MtalkApplication;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.config.UserPreference;
import it.rentaria.mtalk.receiver.WiredHeadsetMonitor;

@SuppressWarnings("deprecation")
public class DeviceAdaptation {

    /*
     * HTC One
     */
    private static final String MODEL_HTC_ONE = "HTC ONE";

    /*
     * HTC ONE_M8
     */
    private static final String MODEL_HTC_ONE_M8 = "HTC ONE_M8";

    /*
     * HTC Evo 3D
     */
    private static final String MODEL_EVO_3D = "EVO 3D";

    /**
     * MODEL_MB860, MODEL_ME860 and MODEL_MB861 are always tested together by prefix, in the
     * proximity checks and in the MODE_NORMAL group.
     */
    private static final String MODEL_MB860 = "MB860";

    private static final String MODEL_ME860 = "ME860";

    private static final String MODEL_MB861 = "MB861";

    /**
     * GT-I9001 does not start with GT-I9000, so each needs its own entry wherever both are meant
     * to match.
     */
    private static final String MODEL_GT_I9000 = "GT-I9000";

    private static final String MODEL_GT_I9100 = "GT-I9100";

    private static final String MODEL_GT_I9001 = "GT-I9001";

    private static final String MODEL_GT_I5800 = "GT-I5800";

    private static final String MODEL_GT_S5570 = "GT-S5570";

    /*
     * Nexus 5
     */
    private static final String MODEL_NEXUS_5 = "NEXUS 5";

    /*
     * Nexus 5X
     */
    private static final String MODEL_NEXUS_5X = "NEXUS 5X";

    /*
     * Nexus 4
     */
    private static final String MODEL_NEXUS_4 = "NEXUS 4";

    /**
     * Matched by prefix in the AGC check only.
     */
    private static final String MODEL_K00E = "K00E";

    /*
     * Ascend G510
     */
    private static final String MODEL_ASCEND_G510   = "ASCEND G510";
    /**
     * Matched with contains, so this code counts anywhere in the model string, not just at its
     * start.
     */
    private static final String MODEL_G510_0100     = "G510-0100";

    private static final String MODEL_U9502 = "U9502";

    private static final String MODEL_U8836D = "U8836D";

    /**
     * MODEL_N9500 and MODEL_SK17I are matched with equals only, in the NS and AEC checks.
     */
    private static final String MODEL_N9500 = "N9500";

    private static final String MODEL_SK17I = "SK17I";

    /**
     * Shared by the MODE_IN_CALL list and the AGC check, but absent from the mic source list.
     */
    private static final String MODEL_T00P = "ASUS_T00P";

    /*
     * Emulator
     */
    private static final String MODEL_EMULATOR = "SDK";

    /**
     * Used only below API Level 11, where the current audio mode is kept.
     */
    private static final String MODEL_ST25 = "ST25";

    /**
     * Listed in the mic source, sample rate, AGC, NS and AEC checks.
     */
    private static final String MODEL_KFTT = "KFTT";

    /*
     * NGM Stylo
     */
    private static final String MODEL_NGM_STYLO = "STYLO";
    /**
     * Used only in the mic source check.
     */
    private static final String MODEL_HD1903 = "HD1903";

    /*
     * Huawei Y530
     */
    private static final String MODEL_Y530 = "HUAWEI Y530";

    /*
     * LG E610
     */
    private static final String MODEL_E610 = "LG-E610";

    /*
     * LG E460
     */
    private static final String MODEL_E460 = "LG-E460";

    /*
     * LG P500
     */
    private static final String MODEL_P500 = "LG-P500";

    /*
     * Mi Note
     */
    private static final String MODEL_MI_NOTE = "MI NOTE";

    /*
     * Huawei P9 Plus
     */
    private static final String MODEL_HUAWEI_P9_PLUS = "VIE-L09";

    /*
     *  Huawei G6
     */
    private static final String MODEL_G6_U10 = "HUAWEI G6-U10";

    /*
     * Sony Xperia Z1
     */
    private static final String MODEL_XPERIA_Z1 = "D5503";

    /*
     * Sony Xperia Z Honami
     */
    private static final String MODEL_XPERIA_Z1_HONAMI = "C6903";

    /*
     * Sony Xperia Z2
     */
    private static final String MODEL_XPERIA_Z2 = "D6503";

    /*
     * Sony Xperia Z3
     */
    private static final String MODEL_XPERIA_Z3 = "D5803";

    /*
     * Sony Xperia Z3 LTE
     */
    private static final String MODEL_XPERIA_Z3_LTE = "D6603";

    /*
     * Sony Xperia Z3 Dual
     */
    private static final String MODEL_XPERIA_Z3_DUAL = "D6633";

    /*
     * Sony Xperia Z5 Compact
     */
    private static final String MODEL_XPERIA_Z5_COMPACT1 = "E5803";
    /**
     * Both Z5 Compact codes appear in the MODE_IN_CALL list and the mic source list.
     */
    private static final String MODEL_XPERIA_Z5_COMPACT2 = "E5823";

    /*
     * Sony Xperia SP
     */
    private static final String MODEL_XPERIA_SP = "C5303";

    /*
     * Sony Xperia M2
     */
    private static final String MODEL_XPERIA_M2 = "D2303";

    /*
     * Sony Xperia M2 aqua
     */
    private static final String MODEL_XPERIA_M2_AQUA = "D2403";

    /*
     * Sony Xperia L
     */
    private static final String MODEL_XPERIA_L = "C2105";

    /*
     * Sony Xperia T3
     */
    private static final String MODEL_XPERIA_T3 = "D5103";

    /*
     * Xiaomi Mi 4
     */
    private static final String MODEL_XIAOMI_MI4 = "MI 4W";

    /*
     * Xiaomi Mi 5S
     */
    private static final String MODEL_XIAOMI_MI5S = "MI 5S";

    /**
     * Xiaomi Redmi Note 3
     */
    private static final String MODEL_XIAOMI_REDMI_NOTE_3 = "REDMI NOTE 3";


    /**
     * Checks whether the device is affected by the head-up notification issue.
     *
     * @return true on Huawei and Xiaomi devices, false otherwise
     */
    public static final boolean hasHeadUpNotificationIssue() {
        return PlatformUtils.isHuawei() || PlatformUtils.isXiaomi();
    }

	/**
	 * Each entry is written as name(value) followed by the separator, except the last. With
	 * inMultipleLines the header is followed by CRLF and a tab and every entry sits on its own
	 * indented line. Otherwise entries are comma separated after "DeviceAdaptation:", for example
	 * "DeviceAdaptation:getDeviceMayUseProximityWakeLock(true),...,hasHeadUpNotificationIssue(false)".
	 * Building the string queries the wired headset monitor through getMicSource, and on ST25
	 * below API Level 11 it reads the live audio mode.
	 */
	public static String dump(boolean inMultipleLines) {
		// Separator between entries, named comma even when it is a line break plus tab.
		String comma = inMultipleLines ? "\r\n\t" : ",";

		StringBuilder sb = new StringBuilder();
		sb
		.append(String.format("DeviceAdaptation:%s", (inMultipleLines ? comma : "")))
		.append(String.format("getDeviceMayUseProximityWakeLock(%b)%s", getDeviceMayUseProximityWakeLock(), comma))
		.append(String.format("getDeviceProximitySensorHasPositiveMinRange(%b)%s", getDeviceProximitySensorHasPositiveMinRange(), comma))
		.append(String.format("getDefaultAudioProcessingHWLatency(%s)%s",  UserPreference.prefDesc(getDefaultAudioProcessingHWLatency()), comma))
		.append(String.format("isRunningOnEmulator(%b)%s",  isRunningOnEmulator(), comma))
		.append(String.format(
				"getAudioManagerVoIPMode:VOICE_CALL(%s)%s", 
				UserPreference.audioManagerModeDesc(getAudioManagerVoIPMode(AudioManager.STREAM_VOICE_CALL)), 
				comma))
		.append(String.format(
				"getAudioManagerVoIPMode:MUSIC(%s)%s", 
				UserPreference.audioManagerModeDesc(getAudioManagerVoIPMode(AudioManager.STREAM_MUSIC)), 
				comma))
		.append(String.format("getMicSource:(%s)%s", UserPreference.micSourceDesc(getMicSource()), comma))
		.append(String.format("getSampleRate:VOICE_CALL(%d)%s", getDeviceSampleRate(AudioManager.STREAM_VOICE_CALL), comma))
		.append(String.format("getSampleRate:STREAM_MUSIC(%d)%s", getDeviceSampleRate(AudioManager.STREAM_MUSIC), comma))
		.append(String.format(
				"getDefaultAGCSetting(%s)%s", 
				UserPreference.agcSettingDesc(getDefaultAGCSetting()), 
				comma))
		.append(String.format(
				"getDefaultNSSetting(%s)%s", 
				UserPreference.nsSettingDesc(getDefaultNSSetting()), 
				comma))
				.append(String.format(
						"getDefaultAECSetting(%s)%s", 
						UserPreference.aecSettingDesc(getDefaultAECSetting()), 
						comma))
						.append(String.format("getDefaultSamplerClockSetting(%s)%s",  getDefaultSamplerClockSetting(), comma))
		.append(String.format("hasHeadUpNotificationIssue(%s)",  hasHeadUpNotificationIssue()))
		;
				String ret = sb.toString();
				return ret;
	}

    static boolean getDeviceMayUseProximityWakeLock() {
        // ret marks a model that must not use the wake lock and is inverted on return. On an HTC
        // device whose model is not exactly HTC ONE or HTC ONE_M8 the result is false. On a
        // non-HTC model outside the MB860 family it is true.
        boolean ret = false;
        try {
            // HTC devices other than the HTC One / One M8 must not use the proximity wake lock
            if (PlatformUtils.isHtc() &&
               !PlatformUtils.getDeviceModelUpperCase().equals(MODEL_HTC_ONE) &&
               !PlatformUtils.getDeviceModelUpperCase().equals(MODEL_HTC_ONE_M8)) {
                // NOT HTC ONE M8
                ret = true;
            }

            // Excluded by prefix regardless of vendor, so this also catches HTC ONE models if
            // their prefix ever matched, and any longer MB860 family model.
            if (PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_MB860) ||
                PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_ME860) ||
                PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_MB861)) {
                ret = true;
            }

        } catch (Throwable tr) {
        }

        // A Throwable caught above leaves ret unchanged, so a failure before either match returns
        // true.
        return !ret;
    }

    /**
     * Checks whether the device proximity sensor has a positive min range
     * @return true if the device proximity sensor has a positive min range
     */
    public static boolean getDeviceProximitySensorHasPositiveMinRange() {
        // Only models starting with MB860, ME860 or MB861 answer true; a failure reading the model
        // returns false.
        boolean ret = false;

        try {
            if (PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_MB860) ||
                PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_ME860) ||
                PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_MB861)) {
                ret = true;
            }

        } catch (Throwable tr) {
        }

        return ret;
    }

    /**
     * @return the default audio processing HW latency to be used on this device
     */
    static int getDefaultAudioProcessingHWLatency() {
        // Value for every other model, in the same unit as the 20 below, including GT-I9100, which
        // matches neither prefix. Unlike the proximity checks, a failure reading the model is not
        // caught here and reaches the caller.
        int ret = 11;

        /*
         * GT-I9000 and GT-I9001 use a latency of 20 millisecs.
         */
        if (PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_GT_I9000) ||
            PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_GT_I9001)) {
            ret = 20;
        }

        return ret;
    }

    /**
     * API Level 8 always answers true. Otherwise only GT-S5570 or GT-I9000 prefixes below API
     * Level 11 do, so a GT-I9000 on level 10 gives true and on level 15 false.
     */
    public static boolean getDefaulBluetoothReInitStreamsOnSCOChanges() {
        // Android 2.2 (API Level 8)
        if (ApiLevel.is(8)) {
            return true;
        }

        // below API Level 11 some devices need the streams to be reinitialised
        final boolean unreliableBtStack = (ApiLevel.doesNotSupport(11) &&
                                           (PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_GT_S5570) ||
                                            PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_GT_I9000)));

        return unreliableBtStack;
    }

    /**
     * Uses contains, so SDK anywhere in the upper-cased model counts. A true result forces 8000 in
     * getDeviceSampleRate before the device table is consulted.
     */
    public static boolean isRunningOnEmulator() {
        return PlatformUtils.getDeviceModelUpperCase().contains(MODEL_EMULATOR);
    }


    public static int getAudioManagerVoIPMode(int streamType) {
        // The voice-call stream on API Level 11 or later defaults to MODE_IN_COMMUNICATION. The
        // music stream, or any stream below level 11, defaults to MODE_IN_CALL.
        int mode = (streamType == AudioManager.STREAM_VOICE_CALL && ApiLevel.supports(11)) ?
                    AudioManager.MODE_IN_COMMUNICATION :
                    AudioManager.MODE_IN_CALL;
        return doGetAudioManagerVoIPMode(mode);
    }


    /**
     * Checks run in order and the first match wins. GT-I9100 or GT-I9000 below 11 gives
     * IN_COMMUNICATION. Then the listed models give IN_CALL, and ST25 below 11 keeps the current
     * mode. The NORMAL group follows, then CyanogenMod on LG-P500 or EVO 3D gives IN_CALL, and
     * anything else gets defaultMode. Because of this order, a GT-I9000 on level 8 gets
     * MODE_IN_COMMUNICATION even if it also meets the later level 8 vendor rule.
     */
    private static int doGetAudioManagerVoIPMode(int defaultMode) {
        if ((PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_GT_I9100) ||
             PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_GT_I9000)) &&
             ApiLevel.doesNotSupport(11)) {
            // Returned for both stream types, so it replaces even the MODE_IN_CALL default
            // computed for the music stream.
            return AudioManager.MODE_IN_COMMUNICATION;
        }

        else if /* devices that need AudioManager.MODE_IN_CALL */
                (
                // GT-I5800 on API Level 8
                (PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_GT_I5800) && ApiLevel.is(8)) ||

                // Xiaomi Mi Note
                PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_MI_NOTE) ||

                // Huawei G6-U10
                PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_G6_U10) ||

                // Sony Xperia T3
                PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XPERIA_T3) ||

                // Sony Xperia SP
                PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XPERIA_SP) ||

                // Sony Xperia M2
                PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XPERIA_M2) ||

                // Sony Xperia M2 aqua
                PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XPERIA_M2_AQUA) ||

                // Sony Xperia Z1
                PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XPERIA_Z1) ||

                // Sony Xperia Z1 Honami
                PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XPERIA_Z1_HONAMI) ||

                // Sony Xperia Z2
                PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XPERIA_Z2) ||

                // Sony Xperia Z3
                PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XPERIA_Z3) ||

                // Sony Xperia Z3 LTE
                PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XPERIA_Z3_LTE) ||

                // Sony Xperia Z3 Dual
                PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XPERIA_Z3_DUAL) ||

                // Sony Xperia Z5 Compact
                PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XPERIA_Z5_COMPACT1) ||

                // Sony Xperia Z5 Compact
                PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XPERIA_Z5_COMPACT2) ||

                // Sony Xperia L
                PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XPERIA_L) ||

                // ASUS_T00P
                PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_T00P) ||

                // Xiaomi Mi 4
                PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XIAOMI_MI4) ||

                // Xiaomi Redmi Note 3
                PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XIAOMI_REDMI_NOTE_3) ||

                // Xiaomi Mi 5S
                PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XIAOMI_MI5S) ||

                // Huawei P9 Plus
                PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_HUAWEI_P9_PLUS)) {
            // Returned whatever the stream type or API level, except for GT-I5800, which matches
            // only on level 8.
            return AudioManager.MODE_IN_CALL;
        } else if /* ST25 below API Level 11 keeps the current mode */
                  (PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_ST25) && ApiLevel.doesNotSupport(11)) {
            // Reads the live mode from the system AudioManager, so the answer depends on the mode
            // set when this runs. It also needs MtalkApplication.getInstance() to return a usable
            // context.
            return ((AudioManager) MtalkApplication.getInstance().getSystemService(Context.AUDIO_SERVICE)).getMode() ;
        } else if /* devices that need AudioManager.MODE_NORMAL */
                ((ApiLevel.is(8) && (PlatformUtils.isSamsung() || PlatformUtils.isMotorola())) ||
                 ((PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_MB860) ||
                   PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_ME860) ||
                   PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_MB861)) && ApiLevel.doesNotSupport(11)) ||
                 PlatformUtils.getDeviceModelUpperCase().startsWith("DROID PRO") ||
                 PlatformUtils.getDeviceModelUpperCase().contains(MODEL_G510_0100) ||
                 PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_ASCEND_G510) ||
                 PlatformUtils.getDeviceModelUpperCase().contains(MODEL_U8836D)) {
            // The group also contains a DROID PRO prefix given as a literal, and contains checks
            // for G510-0100 and U8836D that match anywhere in the model.
            return AudioManager.MODE_NORMAL;
        } else if /* CyanogenMod on LG-P500 and EVO 3D */
        (DeviceFeatures.isCyanogenmod && (PlatformUtils.getDeviceModelUpperCase().equals(MODEL_P500) || PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_EVO_3D))) {
            // LG-P500 must match exactly but EVO 3D only as a prefix, and only when DeviceFeatures
            // reports CyanogenMod.
            return AudioManager.MODE_IN_CALL;
        }

        // Reached only when no device rule matched; every matched branch ignores defaultMode.
        return defaultMode;
    }

    public static int getMicSource() {
        /*
         * Without a wired headset, API Level 11+ uses VOICE_COMMUNICATION; otherwise MIC is used.
         */
        WiredHeadsetMonitor wiredHeadsetMonitor = WiredHeadsetMonitor.getInstance();
        // The headset monitor is asked on every call, so the result can change as a headset is
        // plugged or unplugged. For example, with a headset on API Level 21 the default is MIC,
        // and without one it is VOICE_COMMUNICATION.
        int micSource = ((!wiredHeadsetMonitor.isHeadsetConnected()) && (ApiLevel.supports(11))) ?
                         MediaRecorder.AudioSource.VOICE_COMMUNICATION :
                         MediaRecorder.AudioSource.MIC;

        return doGetMicSource(micSource);
    }

    /**
     * Every listed model gets MIC whatever the default, so on them the headset state and API level
     * do not matter. The list shares its Sony, Xiaomi, Mi Note, G6-U10 and P9 Plus entries with
     * the MODE_IN_CALL list. It adds HD1903, KFTT, Y530 and CyanogenMod EVO 3D, and lacks T00P and
     * GT-I5800.
     */
    private static int doGetMicSource(int defaultSource) {

        if (
            // HD1903
            PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_HD1903) ||

            // KFTT
            PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_KFTT) ||

            // Huawei Y530
            PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_Y530) ||

            // Xiaomi Mi Note
            PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_MI_NOTE) ||

            // Huawei G6-U10
            PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_G6_U10) ||

            // Sony Xperia Z1
            PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XPERIA_Z1) ||

            // Sony Xperia Z1 Honami
            PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XPERIA_Z1_HONAMI) ||

            // Sony Xperia Z2
            PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XPERIA_Z2) ||

            // Sony Xperia Z3
            PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XPERIA_Z3) ||

            // Sony Xperia Z3 LTE
            PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XPERIA_Z3_LTE) ||

            // Sony Xperia Z3 Dual
            PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XPERIA_Z3_DUAL) ||

            // Sony Xperia SP
            PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XPERIA_SP) ||

            // Sony Xperia M2
            PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XPERIA_M2) ||

            // Sony Xperia M2 aqua
            PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XPERIA_M2_AQUA) ||

            // Sony Xperia Z5 Compact
            PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XPERIA_Z5_COMPACT1) ||

            // Sony Xperia Z5 Compact
            PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XPERIA_Z5_COMPACT2) ||

            // Sony Xperia L
            PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XPERIA_L) ||

            // Sony Xperia T3
            PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XPERIA_T3) ||

            // Xiaomi Mi 4
            PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XIAOMI_MI4) ||

            // Xiaomi Redmi Note 3
            PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XIAOMI_REDMI_NOTE_3) ||

            // Xiaomi Mi 5S
            PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_XIAOMI_MI5S) ||

            // Huawei P9 Plus
            PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_HUAWEI_P9_PLUS) ||

            // CyanogenMod on EVO 3D
            (DeviceFeatures.isCyanogenmod && (PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_EVO_3D)))
           ) {
            return MediaRecorder.AudioSource.MIC;
        }

        // All models not listed keep the headset and API level based default.
        return defaultSource;
    }

    public static int getDeviceSampleRate(int streamType) {
        // Rate for every model except the emulator and KFTT, passed on as the default to
        // doGetDeviceSampleRate.
        int ret = 16000;

        if (isRunningOnEmulator()) {
            /* The emulator always uses 8 kHz */
            ret = 8000;
            return ret;
        }

        return doGetDeviceSampleRate(ret, streamType);
    }

    private static int doGetDeviceSampleRate(int defaultRateToUse, int streamType) {
        int ret = defaultRateToUse;

        if (PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_KFTT)) {
            // KFTT asks the platform for the native output rate of the given stream, so its
            // voice-call and music answers can differ; every other model keeps defaultRateToUse.
            ret = AudioTrack.getNativeOutputSampleRate(streamType);
        }

        return ret;
    }

    public static int getDefaultStreamVolume(AudioManager am, int streamType) {
        /* The music stream defaults to 80% of its max volume */
        int ret = am.getStreamMaxVolume(streamType);

        // Only the music stream is scaled, and the cast truncates: a max of 7 gives (int)(7 * 0.8)
        // = 5, while a voice-call max of 7 stays 7.
        if (streamType == AudioManager.STREAM_MUSIC) {
            final double percentage = 0.80;
            ret = (int) (ret * percentage);
        }

        return ret;
    }

    public static int getDefaultAGCSetting() {
        try {

            // The prefix MODEL_HTC_ONE also covers HTC ONE_M8 and other longer HTC ONE models, all
            // giving 3.
            if (PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_HTC_ONE) ||
                PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_KFTT)) {
                return 3;
            } else if
            (PlatformUtils.getDeviceModelUpperCase().equals(MODEL_NEXUS_4)   ||
                    PlatformUtils.getDeviceModelUpperCase().equals(MODEL_NEXUS_5)   ||
                    PlatformUtils.getDeviceModelUpperCase().equals(MODEL_NEXUS_5X)  ||
                    PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_K00E)  ||
                    PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_T00P)
                    ) {
                return 6;
            }
        } catch (Throwable tr) {
        }

        // A model with no override, or a failure reading the model, gets -2 when
        // DeviceFeatures.hasAGC is set and -1 otherwise. dump shows these through
        // UserPreference.agcSettingDesc.
        return DeviceFeatures.hasAGC ? -2 : -1;
    }

    public static int getDefaultNSSetting() {
        boolean disableNSOnAndroidHW = false;
        try {


            // HTC ONE is matched exactly here, unlike the AGC prefix check, so HTC ONE_M8 gets no
            // NS override.
            if (

               PlatformUtils.getDeviceModelUpperCase().equals(MODEL_HTC_ONE) ||
               PlatformUtils.getDeviceModelUpperCase().equals(MODEL_NEXUS_4)   ||
               PlatformUtils.getDeviceModelUpperCase().equals(MODEL_N9500) ||
               PlatformUtils.getDeviceModelUpperCase().equals(MODEL_SK17I) ||
               PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_KFTT) ||
               // NGM Stylo
               PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_NGM_STYLO)
               ) {
                disableNSOnAndroidHW = true;
            }

            // A listed model also needs supportsComplexProcessing to return 0. Without it, the
            // model falls through to the -2 or -1 result like any other.
            if (DeviceFeatures.supportsComplexProcessing() && disableNSOnAndroidHW) {
                // turn noise suppression off
                return 0;
            }
        } catch (Throwable tr) {
        }

        return DeviceFeatures.hasNS ? -2 : -1;
    }

    public static int getDefaultAECSetting() {
        try {
            // This list matches the NS list plus LG-E610 and LG-E460, all compared with equals
            // except the KFTT and STYLO prefixes.
            if (
                PlatformUtils.getDeviceModelUpperCase().equals(MODEL_HTC_ONE) ||
                PlatformUtils.getDeviceModelUpperCase().equals(MODEL_NEXUS_4)   ||

                // LG E610
                PlatformUtils.getDeviceModelUpperCase().equals(MODEL_E610) ||

                PlatformUtils.getDeviceModelUpperCase().equals(MODEL_N9500) ||

                PlatformUtils.getDeviceModelUpperCase().equals(MODEL_SK17I) ||

                PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_KFTT) ||

                // NGM Stylo
                PlatformUtils.getDeviceModelUpperCase().startsWith(MODEL_NGM_STYLO) ||

                // LG E460
                PlatformUtils.getDeviceModelUpperCase().equals(MODEL_E460)) {

                return 1;
            }
        } catch (Throwable tr) {
        }

        // Unmatched models get -2 only when DeviceFeatures.hasAEC is set, and otherwise 1. So
        // listed models differ from the rest only on devices that report AEC.
        return DeviceFeatures.hasAEC ? -2 : 1;
    }

    /*
     * Returns the vendor specific battery optimizations warning message, or -1 if none applies.
     */
    public static int getVendorBatteryOptimizationsMessageResourceId() {
        // Huawei is checked first, so it wins if both vendor checks held. Huawei needs API Level
        // 11 or later and Samsung needs 21 or later; below those, -1 is returned.
        if (PlatformUtils.isHuawei() && ApiLevel.supports(11)) {
            return R.string.vendor_battery_opts_warning_message_huawei;
        }

        if (PlatformUtils.isSamsung() && ApiLevel.supports(21)) {
            return R.string.vendor_battery_opts_warning_message_samsung;
        }

        return -1;
    }

    static AlarmManagerPolicy getDefaultAlarmManagerPolicy() {

        // USE_ALARM_CLOCK_ALWAYS is never returned here; older levels get DEFAULT.
        if (ApiLevel.supports(21)) {
            return AlarmManagerPolicy.USE_ALARM_CLOCK_ON_SCREEN_OFF;
        }

        return AlarmManagerPolicy.DEFAULT;
    }

    public static boolean getDefaultSamplerClockSetting() {
        /*
         * Down-sampling with clock correction is disabled by default.
         */
        boolean needsAudioRecordDownsamplingWithClockCorrection = false;
        // No model check applies, so every device gets false.
        return needsAudioRecordDownsamplingWithClockCorrection;
    }

}
