/*
 * SignInInfoBase persists the ordinals, so constant order matters.
 */
package it.rentaria.commons.bean.base;

public enum SignInMethod {
    MNET, SPID, GOOGLE, FACEBOOK;
}
