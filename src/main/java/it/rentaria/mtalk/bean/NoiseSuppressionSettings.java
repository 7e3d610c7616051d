/*
 * Turns a noise suppression level into display text, either for the level stored in
 * ApplicationConfig or for a level passed in.
 */
package it.rentaria.mtalk.bean;

import it.rentaria.commons.Application;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.config.UserPreference;

public class NoiseSuppressionSettings {

	public static String prefDesc() {
		return prefDesc(ApplicationConfig.getInstance().getSamplerApNs());
	}

	/**
	 * Levels 0 to 3 map to the low, moderate, high and very high strings, and -1 and -2 defer to
	 * UserPreference.prefDesc with fixed arguments. Any other level returns null.
	 */
	public static String prefDesc(int noiseSuppressionLevel) {
		String desc = null;
		switch (noiseSuppressionLevel) {
		case -1:
			desc = UserPreference.prefDesc(2);
			break;

		case -2:
			desc = UserPreference.prefDesc(16);
			break;

		case 0: {
			desc = Application.getInstance().getString(R.string.settings_ns_low);
			break;
		}

		case 1: {
			desc = Application.getInstance().getString(R.string.settings_ns_moderate);
			break;
		}

		case 2: {
			desc = Application.getInstance().getString(R.string.settings_ns_high);
			break;
		}

		case 3: {
			desc = Application.getInstance().getString(R.string.settings_ns_very_high);
			break;
		}
		}
		return desc;
	}
}
