/*
 * Kinds of call, plus UNDEFINED as the value outside the three named kinds.
 */
package it.rentaria.mtalk.bean;

public enum CallType {

    UNDEFINED,

    OUTGOING,

    INCOMING,

    MISSED;
	
}
