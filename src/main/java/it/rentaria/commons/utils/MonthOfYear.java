/*
 * Maps each month to the string resource of its localized name.
 */
package it.rentaria.commons.utils;

import it.rentaria.commons.R;

/**
 * January first, as Calendar.MONTH counts from 0.
 */
public enum MonthOfYear {
    /**
     * Declaration order matters: ordinal() equals Calendar.MONTH, so values()[Calendar.MARCH] is
     * MARCH, both 2.
     */
    JANUARY(R.string.month_january),
    FEBRUARY(R.string.month_february),
    MARCH(R.string.month_march),
    APRIL(R.string.month_april),
    MAY(R.string.month_may),
    JUNE(R.string.month_june),
    JULY(R.string.month_july),
    AUGUST(R.string.month_august),
    SEPTEMBER(R.string.month_september),
    OCTOBER(R.string.month_october),
    NOVEMBER(R.string.month_november),
    DECEMBER(R.string.month_december);

    private final int mStringResId;

    MonthOfYear(int stringResId) {
        mStringResId = stringResId;
    }

    /**
     * A null month throws NullPointerException.
     */
    public static int getLocalizedStringResourceId(MonthOfYear month) {
        return month.mStringResId;
    }
}
