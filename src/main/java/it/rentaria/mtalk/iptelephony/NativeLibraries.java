package it.rentaria.mtalk.iptelephony;

abstract public class NativeLibraries
{
   /*
    * Expected native library build version, compared with the one reported by the loaded library.
    */
   public static long buildVersion()
   {
      // Service compares this with the loaded library's buildVersion(); any difference sets
      // isNativeLibraryVersionOK to false.
      return 2092;
   }

}
