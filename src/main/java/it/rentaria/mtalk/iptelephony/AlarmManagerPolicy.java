/*
 * Names three alarm scheduling policies; getDefaultAlarmManagerPolicy returns one of two.
 */
package it.rentaria.mtalk.iptelephony;

public enum AlarmManagerPolicy {
    DEFAULT,
    USE_ALARM_CLOCK_ON_SCREEN_OFF,
    USE_ALARM_CLOCK_ALWAYS
}
