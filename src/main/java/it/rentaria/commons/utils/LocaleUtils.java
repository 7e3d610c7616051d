/*
 * Fixed Locale values and helpers for case conversion under the root locale, US English, or the
 * device's current default locale.
 */
package it.rentaria.commons.utils;

import java.util.Locale;

public abstract class LocaleUtils
{
    /**
     * Uses Locale.ROOT when ApiLevel.supports(9) is true, otherwise an equivalent locale with
     * empty language, country and variant.
     */
    @SuppressWarnings("deprecation")
    private static final Locale LOCALE_ROOT = ApiLevel.supports(9) ? Locale.ROOT : new Locale("", "", "");
    /**
     * US rules map ASCII letters one to one, so identifiers keep plain ASCII case; under Turkish
     * rules, for example, "TITLE".toLowerCase gives a dotless ı.
     */
    private static final Locale LOCALE_ASCII = Locale.US;

    //======================================================================================================================================
    //Public Methods
    //======================================================================================================================================

    public static Locale getPresentationLocale()
    {
        // Read on every call, so a change of the device locale is picked up without restarting.
        return Locale.getDefault();
    }

    public static Locale getASCIILocale()
    {
        return LOCALE_ASCII;
    }

    @SuppressWarnings("deprecation")
    public static Locale getROOTLocale()
    {
        return LOCALE_ROOT;
    }

    @SuppressWarnings("deprecation")
    public static String toLowerCaseUsingRootLocale(String value)
    {
        // A null value throws NullPointerException, here and in every conversion helper below.
        return value.toLowerCase(LOCALE_ROOT);
    }

    @SuppressWarnings("deprecation")
    public static String toUpperCaseUsingRootLocale(String value)
    {
        return value.toUpperCase(LOCALE_ROOT);
    }

    public static String toLowerCaseUsingASCIILocale(String value)
    {
        return value.toLowerCase(LOCALE_ASCII);
    }

    public static String toUpperCaseUsingASCIILocale(String value)
    {
        return value.toUpperCase(LOCALE_ASCII);
    }

    public static String toLowerCaseUsingDefaultLocale(String value)
    {
        return value.toLowerCase(Locale.getDefault());
    }

    public static String toUpperCaseUsingDefaultLocale(String value)
    {
        return value.toUpperCase(Locale.getDefault());
    }

    //======================================================================================================================================
}
