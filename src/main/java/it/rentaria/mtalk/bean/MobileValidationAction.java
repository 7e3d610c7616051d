/*
 * Enumerates four mobile validation action values, NONE among them.
 */
package it.rentaria.mtalk.bean;

public enum MobileValidationAction {
	ADDING_TO_MNET, ADDING_TO_SOCIAL_SIGN_IN, STANDALONE, NONE
}
