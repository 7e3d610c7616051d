/*
 * Lists three proxy kinds: phone, email and password.
 */
package it.rentaria.commons.bean;

public enum ProxyType {
	PHONE, EMAIL, PASSWORD
}
