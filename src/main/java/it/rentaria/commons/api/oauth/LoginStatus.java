/*
 * Outcome handed to LoginCompleteListener; CANCELLED marks a dropped request.
 */
package it.rentaria.commons.api.oauth;

public enum LoginStatus {
	GRANT, ERROR_UNAUTHORIZED, ERROR_NETWORK, ERROR_GENERIC, ERROR_INACTIVE_USER, ERROR_MAINTENANCE,
	CANCELLED
}
