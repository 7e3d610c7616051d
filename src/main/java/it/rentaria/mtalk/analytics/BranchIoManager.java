/*
 * Provides a single lazily created Branch manager built with the test and debug flags, ignores
 * deep-link referring params, and clears the user id on reset.
 */
package it.rentaria.mtalk.analytics;

import it.rentaria.branchio.BranchIoManagerBase;
import it.rentaria.commons.utils.CommonUtils;

import org.json.JSONObject;

public class BranchIoManager extends BranchIoManagerBase {
	// ==================== external static methods.
	public static BranchIoManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	// ==================== private methods.
	private BranchIoManager() {
		super(BranchIoDefs.TEST_MODE, BranchIoDefs.DEBUG);
	}

	// ==================== PUBLIC METHODS
	@Override
	protected void onGotDeepLinkReferringParams(JSONObject referringParams) {
		// NOP
	}

	public void reset() throws Throwable {
		// main thread only
		if (!CommonUtils.isCurrentThreadMain()) {
			// reset works only on the main thread; from any other thread it throws
			// IllegalAccessException and leaves the user id as it was.
			throw new IllegalAccessException("Unable to call reset out of main thread");
		}

		setUserId(null);
	}

	/**
	 * Holder class defers building the instance until getInstance first runs, relying on JVM class
	 * initialization to create it once.
	 */
	private static class SingletonHolder {
		public static final BranchIoManager INSTANCE = new BranchIoManager();
	}
}
