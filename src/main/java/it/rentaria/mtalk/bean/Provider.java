package it.rentaria.mtalk.bean;

/**
 * Specify supported providers
 *
 */
public enum Provider {
    GOOGLE,
    FACEBOOK,
    APPLE,
    /**
     * Stands for any provider not named above.
     */
    UNKNOWN
}
