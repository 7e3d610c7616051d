/*
 * Lists the account provisioning modes: create a new account, log in, or unknown.
 */
package it.rentaria.commons.bean;

public enum ProvisioningType {

	CREATE_NEW_ACCOUNT,
	LOGIN,
	UNKNOWN
}
