/*
 * Reads the device SDK level once and compares it with a requested level: equal to it, at least
 * it, or below it.
 */
package it.rentaria.commons.utils;

import android.os.Build;

public abstract class ApiLevel {
    private static final int apiLevel = Build.VERSION.SDK_INT;

    public static int get() {
        return apiLevel;
    }

    public static boolean is(final int levelToCheck) {
        return (apiLevel == levelToCheck);
    }

    public static boolean supports(final int levelToCheck) {
        return (apiLevel >= levelToCheck);
    }

    public static boolean doesNotSupport(final int levelToCheck) {
        return (apiLevel < levelToCheck);
    }
}
