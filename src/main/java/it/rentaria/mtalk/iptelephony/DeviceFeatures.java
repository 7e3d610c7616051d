/*
 * Detects CPU, OS, audio and telephony capabilities once, when the class is first loaded, and
 * publishes them as public static fields that callers read directly. The static initializer loads
 * the native library, runs initialize() to fill the fields, then logs a one-line dump.
 * initialize() goes through CPU probes via native calls, the OS build, audio latency, audio
 * effects, telephony, notification priority and the native library version, in that order. Most
 * steps after the CPU probes catch their own failures, so a failing step leaves its fields false
 * or zero while the later steps still run. supportsComplexProcessing() and getCPUArchDesc() derive
 * answers from the CPU fields.
 */
package it.rentaria.mtalk.iptelephony;

import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.ApiLevel;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.LocaleUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.utils.MtalkUtils;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

/**
 * Note: manual loading of the 'DeviceFeatures' native library.
 */
public class DeviceFeatures
{
    public static boolean hasCpuArm = false;

    public static boolean hasCpuX86 = false;

    public static boolean hasArch64 = false;

    public static boolean hasArmFeatureV7 = false;

    public static boolean hasArmFeatureVFPv3 = false;

    public static boolean hasArmFeatureNeon = false;

    public static int cpuCores = 0;

    public static boolean deviceMayUseProximityWakeLock = false;

    public static boolean isCyanogenmod = false;

    /**
     * Approximate output latency in milliseconds, derived from the minimum AudioTrack buffer; 0
     * when the calculation fails.
     */
    public static int playerLatencyMs = 0;

    public static int samplerLatencyMs = 0;

    public static boolean hasGetAudioSessionIdMethod = false;

    public static boolean hasAEC = false;

    public static boolean hasNS = false;

    public static boolean hasAGC = false;

    public static boolean hasTelephony = false;

    public static boolean hasNotificationsPriority = false;

    /**
     * True only when the loaded native library reports the same build version as NativeLibraries
     * expects.
     */
    public static boolean isNativeLibraryVersionOK = false;

    private static final String FEATURE_CYANOGENMOD = "com.cyanogenmod.android";

    // native methods

    private static native boolean hasCpuFamilyArm();

    private static native boolean hasCpuFamilyArm64();

    private static native boolean hasCpuFamilyX86();

    private static native boolean hasCpuFamilyX86_64();

    private static native boolean hasArmFeatureV7();

    private static native boolean hasArmFeatureVFPv3();

    private static native boolean hasArmFeatureNeon();

    private static native int cpuCores();

    private static native long buildVersion();

    /**
     * Static initializer: loads the native library and detects the device features
     */
    static
    {
        // Must run before initialize(), because initialize() calls the native methods declared
        // above and those need the library already loaded.
        NativeLibrariesManager.loadDeviceFeaturesLibrary();

        initialize();

        // Runs after initialize(), so the log shows the detected values rather than the defaults.
        Logger.logd(null, dump(false));
    }

    // public

    public static String dump(boolean multiline)
    {
        // The delimiter follows every entry except the last, e.g. single-line output reads
        // "DeviceFeatures:hasCpuArm(true),hasCpuX86(false),...,isNativeLibraryVersionOK(true)";
        // multiline mode also puts the delimiter after the header, so each entry starts on its own
        // tab-indented line.
        String delimiter = multiline ? "\r\n\t" : ",";
        StringBuilder sb = new StringBuilder();

        sb.append(String.format("DeviceFeatures:%s", multiline ? delimiter : ""));
        sb.append(String.format("hasCpuArm(%b)%s", hasCpuArm, delimiter));
        sb.append(String.format("hasCpuX86(%b)%s", hasCpuX86, delimiter));
        sb.append(String.format("hasArch64(%b)%s", hasArch64, delimiter));
        sb.append(String.format("hasArmFeatureV7(%b)%s", hasArmFeatureV7, delimiter));
        sb.append(String.format("hasArmFeatureVFPv3(%b)%s", hasArmFeatureVFPv3, delimiter));
        sb.append(String.format("hasArmFeatureNeon(%b)%s", hasArmFeatureNeon, delimiter));
        sb.append(String.format("cpuCores(%d)%s", cpuCores, delimiter));
        sb.append(String.format("deviceMayUseProximityWakeLock(%b)%s", deviceMayUseProximityWakeLock, delimiter));
        sb.append(String.format("isCyanogenmod(%b)%s", isCyanogenmod, delimiter));
        sb.append(String.format("playerLatencyMs(%d)%s",playerLatencyMs,delimiter));
        sb.append(String.format("samplerLatencyMs(%d)%s",samplerLatencyMs,delimiter));
        sb.append(String.format("hasGetAudioSessionIdMethod(%b)%s", hasGetAudioSessionIdMethod, delimiter));
        sb.append(String.format("hasAEC(%b)%s", hasAEC, delimiter));
        sb.append(String.format("hasNS(%b)%s", hasNS, delimiter));
        sb.append(String.format("hasAGC(%b)%s", hasAGC, delimiter));
        sb.append(String.format("hasTelephony(%b)%s",hasTelephony, delimiter));
        sb.append(String.format("isNativeLibraryVersionOK(%b)", isNativeLibraryVersionOK));
        return sb.toString();
    }

    public static boolean supportsComplexProcessing()
    {
        // Only a 32-bit CPU that is neither x86 nor ARMv7, such as a 32-bit ARM without the v7
        // feature, gets false here.
        return hasArch64 || hasCpuX86 || hasArmFeatureV7;
    }

    public static String getCPUArchDesc()
    {
        // ARM is checked before x86; for example hasCpuArm with hasArch64 false and
        // hasArmFeatureV7 false yields "ARMv5".
        if (hasCpuArm)
            return hasArch64 ? "ARM64" : hasArmFeatureV7 ? "ARMv7a" : "ARMv5";

        if (hasCpuX86)
            return hasArch64 ? "x86_64" : "x86";

        return "UNKNOWN";
    }

    // private

    private static void initialize()
    {
        // cpu

        hasCpuArm = hasCpuFamilyArm() || hasCpuFamilyArm64();
        // The 64-bit family probes also count toward their base family, so an ARM64 device has
        // both hasCpuArm and hasArch64 set.
        hasCpuX86 = hasCpuFamilyX86() || hasCpuFamilyX86_64();
        hasArch64 = hasCpuFamilyArm64() || hasCpuFamilyX86_64();
        hasArmFeatureV7 = hasArmFeatureV7();
        hasArmFeatureVFPv3 = hasArmFeatureVFPv3();
        hasArmFeatureNeon = hasArmFeatureNeon();
        cpuCores = cpuCores();

        // device

        deviceMayUseProximityWakeLock = DeviceAdaptation.getDeviceMayUseProximityWakeLock();

        try
        {
            String osVersion = System.getProperty("os.version");

            // With an empty or missing os.version, isCyanogenmod stays false and the package
            // manager feature is not consulted either.
            if (CommonUtils.isNotEmpty(osVersion))
            {
                osVersion = LocaleUtils.toLowerCaseUsingASCIILocale(osVersion);

                // The version was lowercased first, so these checks ignore case; because both
                // digit parts of the pattern are optional, any occurrence of "cm" in the version
                // string is enough for it to match.
                isCyanogenmod = osVersion.contains("cyanogenmod")
                        || Pattern.matches(".*cm\\d?\\d*.*", osVersion)  // "cm" followed by optional digits in the kernel version
                        || osVersion.contains("sweetnsour")
                        || Application.getInstance().getPackageManager().hasSystemFeature(FEATURE_CYANOGENMOD);
            }
        }
        catch (Throwable t)
        {
            Logger.loge(null, "DeviceFeatures.initialize():%s", StackTraceUtil.printStackTrace(t));
            isCyanogenmod = false;
        }

        // audio latency

        try
        {
            int sampleRate = DeviceAdaptation.getDeviceSampleRate(0);

            // The minimum buffer size is in bytes and 16-bit mono uses 2 bytes per frame, so
            // dividing by sampleRate * 2 gives seconds; e.g. 3840 bytes at 48000 Hz gives 1000 *
            // 3840 / 96000 = 40 ms, with integer division truncating any fraction.
            playerLatencyMs = 1000 * AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) / (sampleRate * 2);
            samplerLatencyMs = 1000 * AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) / (sampleRate * 2);
        }
        catch (Exception e)
        {
            // Reached, for example, when the sample rate is 0 and the division throws
            // ArithmeticException; both latencies then report 0.
            playerLatencyMs = 0;
            samplerLatencyMs = 0;

            Logger.loge(null, "DeviceFeatures.initialize():%s", StackTraceUtil.printStackTrace(e));
        }

        // system audio

        try
        {
            // Only checks that the method exists; the flag later decides whether the pre-API-16
            // effect probe can run at all.
            AudioRecord.class.getDeclaredMethod("getAudioSessionId");
            hasGetAudioSessionIdMethod = true;
        }
        catch (NoSuchMethodException e)
        {
            hasGetAudioSessionIdMethod = false;
        }

        // From API 16 the effect classes offer static isAvailable() checks, so no audio session is
        // needed.
        if (ApiLevel.supports(16))
        {
            boolean isUnrecoverableException = false;

            try // AEC
            {
                hasAEC = AcousticEchoCanceler.isAvailable();
            }
            catch (Exception e)
            {
                hasAEC = false;
            }
            catch (Error e)
            {
                // an Error skips the remaining effect checks
                hasAEC = false;
                // After an Error, the NS and AGC checks skip their isAvailable() calls and report
                // false instead of probing again.
                isUnrecoverableException = true;
            }

            try // NS
            {
                if (isUnrecoverableException)
                {
                    hasNS = false;
                }
                else
                {
                    hasNS = NoiseSuppressor.isAvailable();
                }
            }
            catch (Exception e)
            {
                hasNS = false;
            }
            catch (Error e)
            {
                hasNS = false;
                isUnrecoverableException = true;
            }

            try // AGC
            {
                if (isUnrecoverableException)
                {
                    hasAGC = false;
                }
                else
                {
                    hasAGC = AutomaticGainControl.isAvailable();
                }
            }
            catch (Exception | Error e)
            {
                // AGC is the last check, so Exceptions and Errors are handled the same way and no
                // flag needs to be set.
                hasAGC = false;
            }
        }
        else // probe the effects on a temporary audio session
        {
            // Reset first so each effect is reported only when creating it on the temporary
            // session actually succeeds.
            hasAEC = false;
            hasNS = false;
            hasAGC = false;

            if (hasGetAudioSessionIdMethod)
            {
                try
                {
                    int sampleRate = DeviceAdaptation.getDeviceSampleRate(0);
                    int bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    // The recorder is created only to obtain an audio session id to attach test
                    // effects to.
                    AudioRecord audioRecord = new AudioRecord(DeviceAdaptation.getMicSource(), sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);

                    Method getAudioSessionId = AudioRecord.class.getDeclaredMethod("getAudioSessionId");
                    // Called by reflection, matching the earlier lookup that confirmed the method
                    // exists.
                    int audioSession = (int) getAudioSessionId.invoke(audioRecord);

                    AudioEffect aec = MtalkUtils.createAudioEffect("EFFECT_TYPE_AEC", audioSession);

                    // A null result means the effect could not be created; a created effect is
                    // released at once because only its existence matters.
                    if (aec != null)
                    {
                        aec.release();
                        hasAEC = true;
                    }

                    AudioEffect agc = MtalkUtils.createAudioEffect("EFFECT_TYPE_AGC", audioSession);

                    if (agc != null)
                    {
                        agc.release();
                        hasAGC = true;
                    }

                    AudioEffect ns = MtalkUtils.createAudioEffect("EFFECT_TYPE_NS", audioSession);

                    if (ns != null)
                    {
                        ns.release();
                        hasNS = true;
                    }

                    audioRecord.release();
                }
                catch (Exception e)
                {
                    // Effects already found before an exception keep their true value; the
                    // remaining ones stay false.
                    Logger.loge(null, "DeviceFeatures.initialize():%s", e.getMessage());
                }
            }
        }

        // telephony

        try
        {
            PackageManager pm = Application.getInstance().getPackageManager();

            // Any one of the generic, CDMA or GSM telephony features is enough.
            hasTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) ||
                    pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA) ||
                    pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM);
        }
        catch (Exception e)
        {
            // On failure hasTelephony keeps its current value, which is the false default, since
            // this runs only once during static initialization.
            Logger.loge(null, "DeviceFeatures.initialize():%s", e.getMessage());
        }

        // notifications

        hasNotificationsPriority = ApiLevel.supports(16);

        // native library version

        try
        {
            // A mismatch is logged but does not stop class loading; callers are expected to check
            // isNativeLibraryVersionOK.
            long loadedNativeLibVersion = buildVersion();
            long expectedNativeLibVersion = NativeLibraries.buildVersion();

            isNativeLibraryVersionOK = loadedNativeLibVersion == expectedNativeLibVersion;

            if (!isNativeLibraryVersionOK)
                Logger.loge(null, "DeviceFeatures.initialize():unexpected native lib version=>loadedNativeLibVersion(%s),expectedNativeLibVersion(%s)", loadedNativeLibVersion,expectedNativeLibVersion);
        }
        catch (Exception e)
        {
            // An Exception while reading the versions is treated the same as a version mismatch.
            isNativeLibraryVersionOK = false;
            Logger.loge(null, "DeviceFeatures.initialize():error getting loadedNativeLibVersion:%s", StackTraceUtil.printStackTrace(e));
        }
    }
}
