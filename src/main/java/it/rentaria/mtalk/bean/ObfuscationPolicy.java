/*
 * Gives display text for a policy value: 0 shows the localized auto label, and any other value is
 * described by UserPreference.prefDesc.
 */
package it.rentaria.mtalk.bean;

import it.rentaria.commons.Application;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.config.UserPreference;

public class ObfuscationPolicy {
	
	public static String prefDesc(int obfuscationPolicy) {
		return obfuscationPolicy == 0 ? Application.getInstance().getString(R.string.auto) : UserPreference.prefDesc(obfuscationPolicy);
	}
	
}
