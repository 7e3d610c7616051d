/*
 * Main-thread-only singleton for landline checks: every public method first throws
 * IllegalAccessException when called from any other thread.
 */
package it.rentaria.mtalk.protocol;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.mtalk.bean.ContactDetail;

public class MnetLandlinesChecker {
	
	public interface MnetLandlinesCheckerListener {
		public void onMnetLandlinesCheckerComplete();
	}
	
	public static MnetLandlinesChecker getInstance() {
		return SingletonHolder.INSTANCE;
	}
	private MnetLandlinesChecker() {		
	}
	
	/**
	 * Once the thread check passes, returns false for every landline.
	 */
	public boolean isLandlineFree(String landline) throws Throwable {
		if (!CommonUtils.isCurrentThreadMain()) {
			throw new IllegalAccessException("Unable to call isLandlineFree out of main thread");
		}

		return false;
	}

	/**
	 * The body is the thread check alone, here and in unregisterListener() and lookupContact().
	 */
	public void registerListener(MnetLandlinesCheckerListener listener) throws Throwable {
		if (!CommonUtils.isCurrentThreadMain()) {
			throw new IllegalAccessException("Unable to call registerListener out of main thread");
		}
	}

	public void unregisterListener(MnetLandlinesCheckerListener listener) throws Throwable {
		if (!CommonUtils.isCurrentThreadMain()) {
			throw new IllegalAccessException("Unable to call unregisterListener out of main thread");
		}
	}

	public void lookupContact(ContactDetail contactDetail) throws Throwable {
		if (!CommonUtils.isCurrentThreadMain()) {
			throw new IllegalAccessException("Unable to call lookup out of main thread");
		}
	}
	
	private static class SingletonHolder {
		public static final MnetLandlinesChecker INSTANCE = new MnetLandlinesChecker();
	}
}
