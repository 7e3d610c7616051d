/*
 * Connects the shared APIEnvironmentBase logic to this app: the chosen environment is read from
 * and written to ApplicationConfig, clearing resets the whole ApplicationConfig rather than only
 * the environment, and developer mode can be forced by a build constant.
 */
package it.rentaria.mtalk.protocol.api;

import it.rentaria.commons.api.APIEnvironmentBase;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.config.Constants;

public class APIEnvironment extends APIEnvironmentBase {

	public static APIEnvironment getInstance() {
		return SingletonHolder.INSTANCE;
	}

	@Override
	protected Environment readByPrefs() {
		return ApplicationConfig.getInstance().getAPIEnvironment();
	}

	@Override
	protected void storeToPrefs(Environment environment) {
		ApplicationConfig.getInstance().setAPIEnvironment(environment);
	}

	@Override
	protected boolean isDeveloperModeForced() {
		return Constants.FORCE_DEVELOPER_MODE;
	}

	@Override
	protected void clearPrefs() {
		ApplicationConfig.getInstance().reset();
	}

	/**
	 * Holder idiom: INSTANCE is created when getInstance first touches this class, and class
	 * initialization yields one instance across threads.
	 */
	private static class SingletonHolder {
		public static final APIEnvironment INSTANCE = new APIEnvironment();
	}
	
	
}
