/*
 * Names the sign-in providers. parse uppercases text with the root locale and returns the matching
 * constant, or UNKNOWN when the text is empty or any step fails, so "google" gives GOOGLE.
 */
package it.rentaria.commons.bean;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.LocaleUtils;

public enum SignInProvider {
    UNKNOWN,
    FACEBOOK,
    GOOGLE,
	SPID;

    public static SignInProvider parse(String value) {
        SignInProvider provider = UNKNOWN;
        try {
			if (CommonUtils.isNotEmpty(value))
			{
                provider = SignInProvider.valueOf(LocaleUtils.toUpperCaseUsingRootLocale(value));
            }
        }
        catch(Throwable tr) {
        }

        return provider;
    }
}
