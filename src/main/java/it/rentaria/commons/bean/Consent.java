/*
 * Only groups enums describing a consent: its kind, whether it is granted, denied or unknown, and
 * its showing status.
 */
package it.rentaria.commons.bean;

/**
 * Class that represents a Consent.
 */
public abstract class Consent {
    public enum Type {SERVICE_CONDITION_OVERALL, SERVICE_CONDITION_SPECIFIC, PRIVACY_POLICY_INTERNAL_MARKETING,
        PRIVACY_POLICY_EXTERNAL_MARKETING, ANY}
    public enum Value {UNKNOWN, GRANTED, DENIED}
    public enum ShowingStatus {NOT_SHOWN, SHOWN, DONT_SHOW_ANYMORE}
}
