/*
 * Maps a sampler echo-cancellation mode to a user-facing description, reusing user preference
 * descriptions for three modes and a string resource for mode 0.
 */
package it.rentaria.mtalk.bean;

import it.rentaria.commons.Application;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.config.UserPreference;

public class AECSettings {

    /**
     * Describes the mode currently stored in the application config.
     */
    public static String prefDesc() {
        return prefDesc(ApplicationConfig.getInstance().getSamplerApAec());
    }

    public static String prefDesc(int mode) {
        // mode values come from the sampler AEC setting
        switch (mode) {
            case -2:
                return UserPreference.prefDesc(16);

            case 0:
                return Application.getInstance().getString(R.string.settings_aec_echo_cancel);

            case -1:
                return UserPreference.prefDesc(2);

            case 1:
                return UserPreference.prefDesc(1);
        }
        // Any mode other than -2, -1, 0 or 1 has no description and yields null.
        return null;
    }

    /**
     * Only mode 0 has a detail subtext; every other mode returns null.
     */
    public static String prefDescDetail(int mode) {
        switch (mode) {
            case 0:
                return Application.getInstance().getString(R.string.settings_aec_echo_cancel_subtext);
        }
        return null;
    }
}
