package it.rentaria.mtalk.analytics;

import it.rentaria.commons.Application;
import it.rentaria.facebooksdk.FacebookAnalyticsManagerBase;

/**
 * Singleton built on first getInstance(). All user-data hooks below report no data and no advanced
 * matching.
 */
public class FacebookAnalyticsManager extends FacebookAnalyticsManagerBase {
	// ==================== external static methods.
	public static FacebookAnalyticsManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	// ==================== private methods.
	private FacebookAnalyticsManager() {
		// The debug flag is taken from developer mode once, when the single instance is built.
		super(Application.getInstance().isDeveloperMode());
	}

	// ==================== PROTECTED METHODS
	/**
	 * Retrieves email associated with current user if any
	 * @return user's email or null
	 */
	@Override
	protected String getEmail() {
		// TODO
		return null;
	}	

	/**
	 * Retrieves phone number associated with current user if any
	 * @return user's phone number or null
	 */
	@Override
	protected String getPhoneNumber() {
		// TODO
		return null;
	}	

	/**
	 * Should save in preferences provided reference
	 * @param reference The user data reference
	 */
	@Override
	protected void saveUserDataReference(String reference) {
		// TODO
	}

	/**
	 * Should retrieve from preferences user data reference
	 * @return The user data reference or null
	 */
	@Override
	protected String readUserDataReference() {
		// TODO
		return null;
	}

	/**
	 * Should use advanced matching
	 * @return True if advanced matching is used
	 */
	@Override
	protected boolean useAdvancedMatching() {
		// TODO
		return false;
	}

	/**
	 * Class initialization makes creation lazy and single, even when getInstance() is called from
	 * several threads.
	 */
	private static class SingletonHolder {
		public static final FacebookAnalyticsManager INSTANCE = new FacebookAnalyticsManager();
	}
}
