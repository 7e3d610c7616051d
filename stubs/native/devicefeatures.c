/*
 * Stand-in for the native library "devicefeatures" (DeviceFeatures' natives): answers from the
 * machine it runs on. The CPU family is the compiler's target; ARM features come from the
 * kernel's hardware capabilities.
 */
#include <jni.h>
#include <unistd.h>
#include <stdlib.h>
#include <sys/auxv.h>

#define FN(name) Java_it_rentaria_mtalk_iptelephony_DeviceFeatures_##name

JNIEXPORT jboolean JNICALL FN(hasCpuFamilyArm)(JNIEnv *env, jclass cls)
{
#if defined(__arm__)
    return JNI_TRUE;
#else
    return JNI_FALSE;
#endif
}

JNIEXPORT jboolean JNICALL FN(hasCpuFamilyArm64)(JNIEnv *env, jclass cls)
{
#if defined(__aarch64__)
    return JNI_TRUE;
#else
    return JNI_FALSE;
#endif
}

JNIEXPORT jboolean JNICALL FN(hasCpuFamilyX86)(JNIEnv *env, jclass cls)
{
#if defined(__i386__)
    return JNI_TRUE;
#else
    return JNI_FALSE;
#endif
}

/* hasCpuFamilyX86_64: "_" in a Java name is "_1" in its JNI name */
JNIEXPORT jboolean JNICALL FN(hasCpuFamilyX86_164)(JNIEnv *env, jclass cls)
{
#if defined(__x86_64__)
    return JNI_TRUE;
#else
    return JNI_FALSE;
#endif
}

/* AArch64 is ARMv8, with FP and Advanced SIMD (NEON) listed in its hwcaps */
JNIEXPORT jboolean JNICALL FN(hasArmFeatureV7)(JNIEnv *env, jclass cls)
{
#if defined(__aarch64__)
    return JNI_TRUE;
#elif defined(__arm__)
    const char *platform = (const char *) getauxval(AT_PLATFORM);
    return platform != NULL && platform[0] == 'v' && atoi(platform + 1) >= 7;
#else
    return JNI_FALSE;
#endif
}

JNIEXPORT jboolean JNICALL FN(hasArmFeatureVFPv3)(JNIEnv *env, jclass cls)
{
#if defined(__aarch64__)
    return (getauxval(AT_HWCAP) & HWCAP_FP) != 0;
#elif defined(__arm__)
    return (getauxval(AT_HWCAP) & HWCAP_ARM_VFPv3) != 0;
#else
    return JNI_FALSE;
#endif
}

JNIEXPORT jboolean JNICALL FN(hasArmFeatureNeon)(JNIEnv *env, jclass cls)
{
#if defined(__aarch64__)
    return (getauxval(AT_HWCAP) & HWCAP_ASIMD) != 0;
#elif defined(__arm__)
    return (getauxval(AT_HWCAP) & HWCAP_ARM_NEON) != 0;
#else
    return JNI_FALSE;
#endif
}

JNIEXPORT jint JNICALL FN(cpuCores)(JNIEnv *env, jclass cls)
{
    return (jint) sysconf(_SC_NPROCESSORS_CONF);
}

/* NativeLibraries.buildVersion() */
JNIEXPORT jlong JNICALL FN(buildVersion)(JNIEnv *env, jclass cls)
{
    return 2092;
}
