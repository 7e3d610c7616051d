/*
 * Reads the developer-mode and test-environment flags from the application once, when this class
 * first loads.
 */
package it.rentaria.mtalk.analytics;

import it.rentaria.commons.Application;

public class BranchIoDefs {
	// external
	public static final boolean DEBUG	 = Application.getInstance().isDeveloperMode();
	public static final boolean TEST_MODE = Application.getInstance().isTestEnvironment();
}
