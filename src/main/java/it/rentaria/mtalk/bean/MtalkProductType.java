/*
 * Product type enumeration with the single constant MTALK.
 */
package it.rentaria.mtalk.bean;

public enum MtalkProductType {
	MTALK
}
