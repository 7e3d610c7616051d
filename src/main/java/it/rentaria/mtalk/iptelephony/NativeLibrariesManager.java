/*
 * Loads the named native libraries with System.loadLibrary, trying up to three times and pausing
 * 100 ms after each UnsatisfiedLinkError. If every attempt fails, the failure is only logged and
 * the method returns normally, so the caller gets no error.
 */
package it.rentaria.mtalk.iptelephony;

import it.rentaria.commons.utils.Logger;

/**
 * Loads native libraries, retrying a few times on failure.
 *
 */
public class NativeLibrariesManager
{

   private static final int LOAD_ATTEMPTS = 3;
   private static final int LOAD_ATTEMPTS_INTERVAL_MS = 100;

   public static void loadDeviceFeaturesLibrary()
   {
      doLoadLibrary("devicefeatures");
   }

   public static void loadIPTelephonyLibrary()
   {
      doLoadLibrary("iptelephony");
   }


   private static void doLoadLibrary(String sLibraryName)
   {
      // The loop returns as soon as one load succeeds, so a library is loaded at most once per
      // call.
      for (int i = 0; i < LOAD_ATTEMPTS; i++)
      {
         try
         {
            System.loadLibrary(sLibraryName);

            Logger.logd(null, "NativeLibrariesManager.doLoadLibrary():loaded %s at attempt(%d)", sLibraryName, i);

            // We got here so we are done.
            return;
         }
         catch (java.lang.UnsatisfiedLinkError e)
         {
            Logger.loge(null, "NativeLibrariesManager.doLoadLibrary(%s):attempt(%d)=>UnsatisfiedLinkError", sLibraryName, i);

            try
            {
               // The pause also follows the last failed attempt, so three failures take about 300
               // ms. An interrupt during the pause is swallowed.
               Thread.sleep(LOAD_ATTEMPTS_INTERVAL_MS);
            }
            catch (Throwable th)
            {
            }
         }
      }
   }

}
