/*
 * Answers questions about the running Android device and drives its telephony: manufacturer and
 * model, screen size and density bucket, phone versus tablet, SIM and dual-SIM state, and default
 * dialer. It can also start a call, hang up, and show the in-call screen. Most queries go through
 * the Application singleton's system services. Failures are logged or swallowed and turned into a
 * fixed fallback value. Hanging up first tries a reflective handle to the internal telephony
 * service, which is built only below API level P. It then falls back to TelecomManager on P and
 * above.
 */
package it.rentaria.commons.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.Size;
import android.view.Display;
import android.view.WindowManager;

import it.rentaria.commons.Application;

import java.lang.reflect.Method;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public abstract class PlatformUtils {

  public enum DeviceDensity {UNKNOWN, LDPI, MDPI, HDPI, XHDPI, XXHDPI, XXXHDPI}

  private static final String INTERNAL_TELEPHONY_CLASS_NAME = "com.android.internal.telephony.ITelephony";
  private static final String INTERNAL_SERVICE_MANAGER_NATIVE_CLASS_NAME = "android.os.ServiceManagerNative";
  private static final String INTERNAL_SERVICE_MANAGER_CLASS_NAME = "android.os.ServiceManager";

  private static final String MANIFACTURER_HTC = "HTC";
  private static final String MANIFACTURER_SAMSUNG = "SAMSUNG";
  private static final String MANIFACTURER_MOTOROLA = "MOTOROLA";
  private static final String MANIFACTURER_XIAOMI = "XIAOMI";
  private static final String MANIFACTURER_HUAWEI = "HUAWEI";

  public static String dump() {
    final Size displaySize = getDisplaySize();
    // Read once so the system dialer package is looked up only when telephony hardware exists;
    // otherwise the dump prints null for it.
    final boolean telephonyHardware = hasTelephonyHardware();

    return String.format("PlatformUtils:\n" +
                             "\tdeviceManifacturerUpperCase(%s)\n" +
                             "\tdeviceModelUpperCase(%s)\n" +
                             "\tapiLevel(%d)\n" +
                             "\tdeviceDensity(%s)\n" +
                             "\tdisplaySize(%dx%d)\n" +
                             "\tisPhone(%b)\n" +
                             "\thasTelephonyHardware(%b)\n" +
                             "\tisDualSIM(%b)\n" +
                             "\tsystemTelephonyPackage(%s)",
                         getDeviceManifacturerUpperCase(),
                         getDeviceModelUpperCase(),
                         ApiLevel.get(),
                         getDeviceDensity(),
                         displaySize.getWidth(), displaySize.getHeight(),
                         isPhone(), telephonyHardware, isDualSIM(),
                         telephonyHardware ? getSystemTelephonyPackage() : null);
  }

  public static String getDeviceModelUpperCase() {
    return getDevicePropertyUpperCase(Build.MODEL);
  }

  public static String getDeviceManifacturerUpperCase() {
    return getDevicePropertyUpperCase(Build.MANUFACTURER);
  }

  public static Size getDisplaySize() {
    final WindowManager wm = (WindowManager)
        Application.getInstance().getSystemService(Context.WINDOW_SERVICE);

    final Display display = wm.getDefaultDisplay();
    final DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);
    // Returns raw pixel dimensions of the default display as reported by its metrics, with no
    // density scaling.
    return new Size(metrics.widthPixels, metrics.heightPixels);
  }

  public static DeviceDensity getDeviceDensity() {
    DeviceDensity deviceDensity = DeviceDensity.UNKNOWN;

    try {
      float density = Application.getInstance().getApplicationContext()
          .getResources().getDisplayMetrics().density;
      // Values below 2.0 fall into the nearest lower bucket, 2.0 is XHDPI, and every higher value
      // falls into XXHDPI or XXXHDPI. For example, 1.33 gives MDPI, 0.5 gives LDPI, 2.625 gives
      // XXHDPI and 4.0 gives XXXHDPI. Any error leaves UNKNOWN.
      if (density < 1.0f) {
        deviceDensity = DeviceDensity.LDPI;
      } else if (density < 1.5f) {
        deviceDensity = DeviceDensity.MDPI;
      } else if (density < 2.0f) {
        deviceDensity = DeviceDensity.HDPI;
      } else if (density == 2.0f) {
        deviceDensity = DeviceDensity.XHDPI;
      } else {
        if (density >= 3.5f) {
          deviceDensity = DeviceDensity.XXXHDPI;
        } else {
          deviceDensity = DeviceDensity.XXHDPI;
        }
      }
    } catch (final Throwable ignored) {
    }
    Logger.logd(null, "CommonUtils:density(%s)", deviceDensity);
    return deviceDensity;
  }

  public static boolean isHighYDensityDevice() {
    boolean highDensity = false;
    try {
      float ydpi = Application.getInstance().getApplicationContext()
          .getResources().getDisplayMetrics().ydpi;
      // Only the vertical physical dpi is checked; a screen reporting 400 ydpi or more counts as
      // high density. Errors leave false.
      if (ydpi >= 400f) {
        highDensity = true;
      }
    } catch (final Throwable ignored) {
    }

    return highDensity;
  }

  public static boolean isPhone() {
    boolean isPhone = true;

    try {
      final DisplayMetrics metrics = new DisplayMetrics();
      final WindowManager windowManager = (WindowManager)
          Application.getInstance().getSystemService(Context.WINDOW_SERVICE);
      windowManager.getDefaultDisplay().getMetrics(metrics);
      // Physical inches per side are pixels divided by dpi, and the diagonal is their hypotenuse.
      // For example, 1080x1920 at 420 dpi gives 2.57 and 4.57 inches, a diagonal of about 5.25, so
      // the device is a phone.
      double x = Math.pow(metrics.widthPixels / metrics.xdpi, 2);
      double y = Math.pow(metrics.heightPixels / metrics.ydpi, 2);
      double screenInches = Math.sqrt(x + y);

      // Screens at or above 6.5 inches count as tablets. On any error, isPhone stays at its
      // default of true.
      isPhone = screenInches < 6.5d;
      Logger.logd(null, "PlatformUtils.isPhone():screenSize(%dx%d),isPhone(%b)",
          metrics.widthPixels, metrics.heightPixels, isPhone);
    } catch (final Throwable throwable) {
      Logger.loge(null, "PlatformUtils.isPhone():%s",
          StackTraceUtil.printStackTrace(throwable));
    }

    return isPhone;
  }

  public static boolean hasTelephonyHardware() {
    boolean hasHardware = false;
    try {
      final TelephonyManager telephonyManager = (TelephonyManager)
          Application.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager != null) {
        // Only GSM and CDMA radios count. Any other phone type, such as none or SIP, leaves false.
        switch (telephonyManager.getPhoneType()) {
          case TelephonyManager.PHONE_TYPE_GSM:
          case TelephonyManager.PHONE_TYPE_CDMA:
            hasHardware = true;
            break;
        }
      }
    } catch (final Throwable throwable) {
      Logger.loge(null, "MNetUtils.isTelephonyCapable():%s",
          StackTraceUtil.printStackTrace(throwable));
    }
    return hasHardware;
  }

  // -------------------------------------------------------------------------
  // telephony package
  // -------------------------------------------------------------------------

  public static class TelephonyInfo {

    /**
     * Package of the system app that handles call intents, or null when none was found.
     */
    private final String mPackage;
    /**
     * Reflective telephony service proxy that mEndCallMethod is invoked on; null from API level P
     * on or when the lookup failed.
     */
    private final Object mObject;
    private final Method mEndCallMethod;

    private TelephonyInfo(final String packageName, final Object object, final Method endCallMethod) {
      mPackage = packageName;
      mObject = object;
      mEndCallMethod = endCallMethod;
    }

    public String getPackage() {
      return mPackage;
    }

    public Object getObject() {
      return mObject;
    }

    public Method getEndCallMethod() {
      return mEndCallMethod;
    }
  }

  public static TelephonyInfo getSystemTelephonyInfo() {
    if (hasTelephonyHardware()) {
      final Pair<Object, Method> telephonyInfo = getSystemTelephonyObjects();
      return new TelephonyInfo(getSystemTelephonyPackage(), telephonyInfo.first, telephonyInfo.second);
    }

    // Without telephony hardware, neither the package query nor the reflection is attempted, and
    // every field is null.
    return new TelephonyInfo(null, null, null);
  }

  private static String getSystemTelephonyPackage() {
    String defaultPackage = null;
    try {
      final Context context = Application.getInstance();
      // Lists the activities that can handle a call to a "tel:" URI and takes the first one whose
      // app carries FLAG_SYSTEM. The result is null when none qualifies or the query fails.
      final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"));
      final PackageManager manager = context.getPackageManager();
      final List<ResolveInfo> list = manager.queryIntentActivities(intent, 0);
      for (final ResolveInfo resolveInfo : list) {
        final ApplicationInfo applicationInfo = manager.getApplicationInfo(resolveInfo.activityInfo.packageName, 0);
        final boolean isSystem = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        if (isSystem) {
          defaultPackage = applicationInfo.packageName;
          break;
        }
      }
    } catch (final Throwable ignored) {
    }
    return defaultPackage;
  }

  private static Pair<Object, Method> getSystemTelephonyObjects() {
    Object telephonyObject = null;
    Method telephonyEndCallMethod = null;
    try {
      if (ApiLevel.doesNotSupport(Build.VERSION_CODES.P)) {
        final Class<?> telephonyClass = Class.forName(INTERNAL_TELEPHONY_CLASS_NAME);
        // Takes the first nested class of the interface as its binder stub, so this relies on the
        // order that getClasses() returns.
        final Class<?> telephonyStubClass = telephonyClass.getClasses()[0];
        final Class<?> serviceManagerClass = Class.forName(INTERNAL_SERVICE_MANAGER_CLASS_NAME);
        final Class<?> serviceManagerNativeClass = Class.forName(INTERNAL_SERVICE_MANAGER_NATIVE_CLASS_NAME);

        final Method getServiceMethod = serviceManagerClass.getMethod("getService", String.class);
        final Method tempInterfaceMethod = serviceManagerNativeClass.getMethod("asInterface", IBinder.class);
        // A local Binder is passed to the service manager's asInterface to get a proxy object,
        // whose getService("phone") returns the telephony binder. The stub's asInterface then
        // wraps that binder into the object endCall is invoked on.
        final Binder tmpBinder = new Binder();
        tmpBinder.attachInterface(null, "fake");

        final Object serviceManagerObject = tempInterfaceMethod.invoke(null, tmpBinder);
        final IBinder retbinder = (IBinder) getServiceMethod.invoke(serviceManagerObject, "phone");
        final Method serviceMethod = telephonyStubClass.getMethod("asInterface", IBinder.class);
        telephonyObject = serviceMethod.invoke(null, retbinder);

        telephonyEndCallMethod = telephonyClass.getMethod("endCall");
      }
    } catch (final Throwable throwable) {
      Logger.loge(null, "PlatformUtils.getSystemTelephonyObjects():%s",
          StackTraceUtil.printStackTrace(throwable));
    }
    // Both values are logged and returned together, and either may be null. Callers must check
    // both before invoking.
    if (telephonyObject != null && telephonyEndCallMethod != null) {
      Logger.logd(null, "PlatformUtils:getSystemTelephonyObjects()=>OK");
    } else if (ApiLevel.supports(Build.VERSION_CODES.P)) {
      Logger.logd(null, "PlatformUtils:getSystemTelephonyObjects():skip as apiLevel>=%d",
          Build.VERSION_CODES.P);
    } else {
      Logger.logw(null, "PlatformUtils:getSystemTelephonyObjects():" +
          "either telephonyObject or telephonyEndCallMethod NOT FOUND");
    }

    return new Pair<>(telephonyObject, telephonyEndCallMethod);
  }

  // -------------------------------------------------------------------------
  // SIM
  // -------------------------------------------------------------------------

  public static boolean isDualSIM() {
    boolean dualSim = false;
    try {
      final Context context = Application.getInstance();
      final TelephonyManager telephonyManager = (TelephonyManager)
          context.getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager != null) {
        try {
          // From LOLLIPOP_MR1 on, dual SIM means both slot 0 and slot 1 have an active
          // subscription. This needs READ_PHONE_STATE, and without it the result is false.
          if (ApiLevel.supports(Build.VERSION_CODES.LOLLIPOP_MR1)) {
            if (!PermissionsManagerBase.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
              Logger.loge(null, "PlatformUtils.isDualSIM():skip due to missing permissions!");
              return false;
            }
            final SubscriptionManager manager = SubscriptionManager.from(context);
            final SubscriptionInfo simSlot0 = manager.getActiveSubscriptionInfoForSimSlotIndex(0);
            final SubscriptionInfo simSlot1 = manager.getActiveSubscriptionInfoForSimSlotIndex(1);
            if (simSlot0 == null || simSlot1 == null) {
              return false;
            }
          } else {
            // Before LOLLIPOP_MR1, reflection on the concrete TelephonyManager class tries three
            // ways in turn: getSimStateGemini(int), getSimState(int), then getDefault(int). -1
            // marks a state that could not be read.
            final String className = telephonyManager.getClass().getName();
            final Class<?> telephony = Class.forName(className);

            int state1 = -1;
            int state2 = -1;

            try {
              final Method getSimStateGemini = telephony.getMethod("getSimStateGemini", int.class);
              state1 = Integer.parseInt(getSimStateGemini.invoke(telephonyManager, 0).toString());
              state2 = Integer.parseInt(getSimStateGemini.invoke(telephonyManager, 1).toString());
              Logger.logd(null, "PlatformUtils.isDualSIM():getSimStateGemini:sim1State(%d),sim2State(%d)", state1, state2);
            } catch (final Throwable throwable) {
              Logger.loge(null, "PlatformUtils:hasMultipleSIM():error using getSimStateGemini:%s",
                  throwable.getMessage());
              try {
                final Method getSimState = telephony.getMethod("getSimState", int.class);
                state1 = Integer.parseInt(getSimState.invoke(telephonyManager, 0).toString());
                state2 = Integer.parseInt(getSimState.invoke(telephonyManager, 1).toString());
                Logger.logd(null, "PlatformUtils.isDualSIM():getSimState:sim1State(%d),sim2State(%d)", state1, state2);
              } catch (Throwable throwable2) {
                Logger.loge(null, "PlatformUtils:hasMultipleSIM():error using getSimState:%s",
                    throwable2.getMessage());
              }
            }

            // getDefault is tried only when neither slot was read. A single readable slot leaves
            // the other at -1, which fails the check below.
            if (state1 == -1 && state2 == -1) {
              try {
                final Method getDefault = telephony.getMethod("getDefault", int.class);
                state1 = ((TelephonyManager) getDefault.invoke(null, 0)).getSimState();
                state2 = ((TelephonyManager) getDefault.invoke(null, 1)).getSimState();
              } catch (Throwable throwable2) {
                Logger.loge(null, "PlatformUtils:hasMultipleSIM():error using getDefault:%s",
                    throwable2.getMessage());
              }
            }

            // Both slots must report a state that is readable, not unknown and not absent.
            // Otherwise the result is false.
            if (state1 == -1 ||
                state1 == TelephonyManager.SIM_STATE_UNKNOWN ||
                state1 == TelephonyManager.SIM_STATE_ABSENT ||
                state2 == -1 ||
                state2 == TelephonyManager.SIM_STATE_UNKNOWN ||
                state2 == TelephonyManager.SIM_STATE_ABSENT) {
              return false;
            }
          }

          // Reached only when none of the branch checks returned false. Any exception in the
          // checks leaves false.
          dualSim = true;
        } catch (final Throwable throwable) {
          Logger.loge(null, "PlatformUtils:isDualSIM():%s", StackTraceUtil.printStackTrace(throwable));
        }
      }
    } catch (final Throwable ignored) {
    }
    return dualSim;
  }

  public static void startTelephonyCall(final Context context, final String phoneNumber,
                                        final Parcelable phoneAccount) throws Throwable {
    if (!hasTelephonyHardware()) {
      throw new Throwable("skip as hasTelephonyHardware is false");
    }

    // Uri.encode keeps '+' and escapes everything else, so "+39 06" becomes "tel:+39%2006".
    final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(String.format("tel:%s", Uri.encode(phoneNumber, "+"))));
    final String systemTelephonyPackage = getSystemTelephonyPackage();
    if (systemTelephonyPackage != null) {
      // Pinning the system dialer package skips the app chooser; when none is found, the intent is
      // left open to any handler.
      intent.setPackage(systemTelephonyPackage);
    }
    if (phoneAccount != null) {
      intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccount);
    }
    CommonUtils.startActivity(context, intent);
  }

  public static boolean hangupTelephonyCall() throws Throwable {
    if (!hasTelephonyHardware()) {
      throw new Throwable("skip as hasTelephonyHardware is false");
    }

    final TelephonyInfo telephonyInfo = PlatformUtils.getSystemTelephonyInfo();
    if (telephonyInfo.getObject() != null && telephonyInfo.getEndCallMethod() != null) {
      // Returns the boolean from the reflected endCall when the pre-P handle exists; otherwise
      // falls through to TelecomManager.
      return (boolean) telephonyInfo.getEndCallMethod().invoke(telephonyInfo.getObject());
    }

    if (ApiLevel.supports(Build.VERSION_CODES.P)) {
      final Context context = Application.getInstance();
      final TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
      if (telecomManager != null) {
        return telecomManager.endCall();
      }
    }

    // Reached below P when reflection failed, or on P and above when no TelecomManager is
    // available.
    throw new Throwable("either mTelephonyObject or mTelephonyEndCallMethod is null");
  }

  public static void showInCallScreen(final boolean showKeyPad) throws Throwable {
    // Silently does nothing below LOLLIPOP or when the telecom service is unavailable.
    if (ApiLevel.supports(Build.VERSION_CODES.LOLLIPOP)) {
      final TelecomManager telecomManager = (TelecomManager)
          Application.getInstance().getSystemService(Context.TELECOM_SERVICE);
      if (telecomManager != null) {
        telecomManager.showInCallScreen(showKeyPad);
      }
    }
  }

  // -------------------------------------------------------------------------
  // HELPERS
  // -------------------------------------------------------------------------

  public static boolean isSamsung() {
    // Matches the manufacturer exactly after upper-casing, so "samsung" and "Samsung" both match,
    // while a longer name containing it does not.
    return MANIFACTURER_SAMSUNG.equals(getDeviceManifacturerUpperCase());
  }

  public static boolean isHtc() {
    return MANIFACTURER_HTC.equals(getDeviceManifacturerUpperCase());
  }

  public static boolean isMotorola() {
    return MANIFACTURER_MOTOROLA.equals(getDeviceManifacturerUpperCase());
  }

  public static boolean isHuawei() {
    return MANIFACTURER_HUAWEI.equals(getDeviceManifacturerUpperCase());
  }

  public static boolean isXiaomi() {
    return MANIFACTURER_XIAOMI.equals(getDeviceManifacturerUpperCase());
  }

  private static String getDevicePropertyUpperCase(final String property) {
    // An empty or missing property becomes "" so the manufacturer checks compare against a
    // non-null string.
    return CommonUtils.isEmpty(property) ? "" : LocaleUtils.toUpperCaseUsingRootLocale(property);
  }

  public static boolean isTelephonyCapable(final Context context) {
    boolean isTelephonyCapable = PlatformUtils.hasTelephonyHardware();

    if (isTelephonyCapable) {
      try {
        final TelephonyManager telephonyManager = (TelephonyManager)
            context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
          final int simState = telephonyManager.getSimState();
          // A SIM that is ready or in an unknown state counts as capable. Absent, locked or other
          // states do not. On error, the hardware result stands.
          isTelephonyCapable = (TelephonyManager.SIM_STATE_READY == simState)
              || (TelephonyManager.SIM_STATE_UNKNOWN == simState);
        }
      } catch (final Throwable throwable) {
        Logger.loge(null, "MNetUtils.isTelephonyCapable():%s",
            StackTraceUtil.printStackTrace(throwable));
      }
    }

    return isTelephonyCapable;
  }

  public static boolean isDefaultDialer() {
    try {
      // Below API level N, or on any error, the app is never reported as the default dialer.
      if (ApiLevel.supports(Build.VERSION_CODES.N)) {
        final String defaultDialer = ((TelecomManager)
            Application.getInstance().getSystemService(Context.TELECOM_SERVICE))
            .getDefaultDialerPackage();
        return CommonUtils.equals(defaultDialer, Application.getInstance().getPackageName());
      }
    } catch (final Throwable throwable) {
      Logger.loge(null, "isDefaultDialer():%s", StackTraceUtil.printStackTrace(throwable));
    }
    return false;
  }

}
