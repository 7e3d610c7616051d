/*
 * Maps each weekday to the string resource of its localized name.
 */
package it.rentaria.commons.utils;

import it.rentaria.commons.R;

/**
 * Sunday first, as Calendar.DAY_OF_WEEK counts from 1 (Sunday): index with DAY_OF_WEEK - 1.
 */
public enum DayOfWeek {
    /**
     * Declaration order matters: ordinal() plus 1 equals the Calendar.DAY_OF_WEEK value; MONDAY
     * has ordinal 1 and Calendar.MONDAY is 2.
     */
    SUNDAY(R.string.day_sunday),
    MONDAY(R.string.day_monday),
    TUESDAY(R.string.day_tuesday),
    WEDNESDAY(R.string.day_wednesday),
    THURSDAY(R.string.day_thursday),
    FRIDAY(R.string.day_friday),
    SATURDAY(R.string.day_saturday);

    private final int mStringResId;

    DayOfWeek(int stringResId) {
        mStringResId = stringResId;
    }

    /**
     * A null day throws NullPointerException.
     */
    public static int getLocalizedStringResourceId(DayOfWeek day) {
        return day.mStringResId;
    }
}
