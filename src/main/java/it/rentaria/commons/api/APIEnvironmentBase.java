package it.rentaria.commons.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;

import java.io.InputStream;
import java.util.Properties;

/**
 * Per-environment settings of the backend. The values ship with the app in the asset
 * api_environment.properties, one "ENVIRONMENT.KEY=value" line each; they are read for the
 * environment stored now, so switching the environment switches every value.
 */
public abstract class APIEnvironmentBase {

	/**
	 * Stored by ordinal: constants must only be appended.
	 */
	public enum Environment {
		PROD,
		TEST
	}

	public enum Key {
		BASE_URL_API_OAUTH,
		BASE_URL_API_TALK,
		BASE_URL_API_TALK2,
		BASE_URL_API_WEBSITE,
		BASE_URL_WEB_MTALK,
		BASE_URL_WEB_MY_MNET,
		API_VERSION_OAUTH,
		API_VERSION_TALK,
		API_VERSION_WEBSITE,
		OAUTH_CLIENT_ID_MTALK_ANDROID,
		OAUTH_CLIENT_SECRET_MTALK_ANDROID,
		PUSH_TOKEN_ENV_MTALK,
		VALIDATION_PIN_PROTOCOL_VERSION,
		SIP_DOMAIN,
		SIP_DEFAULT_TRANSPORT,
		SIP_REGISTER_EXPIRE
	}

	private static final String SETTINGS_ASSET = "api_environment.properties";

	private Properties mSettings;

	protected abstract Environment readByPrefs();

	protected abstract void storeToPrefs(Environment environment);

	protected abstract boolean isDeveloperModeForced();

	protected abstract void clearPrefs();

	public Environment getEnvironment() {
		return readByPrefs();
	}

	public String getStringParam(Key key) throws Throwable {
		return getSettings().getProperty(getEnvironment().name() + "." + key.name());
	}

	public int getIntParam(Key key) throws Throwable {
		return Integer.parseInt(getStringParam(key));
	}

	public boolean isTest() {
		return getEnvironment() != Environment.PROD;
	}

	/**
	 * Forced by the app, or implied by a test environment (which only the developer selector sets).
	 */
	public boolean isDeveloperMode() {
		return isDeveloperModeForced() || isTest();
	}

	/**
	 * Shows the selector, which names the current environment and offers them all on a click. A
	 * new choice resets the stored settings and then stores the environment.
	 */
	public void setEnvSelector(final Activity activity, final View selector) {
		try {
			final Environment[] environments = Environment.values();
			final String[] names = new String[environments.length];
			for (int i = 0; i < environments.length; i++) {
				names[i] = environments[i].name();
			}
			showEnvironment(selector);
			selector.setVisibility(View.VISIBLE);
			selector.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(activity)
							.setSingleChoiceItems(names, getEnvironment().ordinal(), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									if (environments[which] != getEnvironment()) {
										Logger.logd(APIEnvironmentBase.this, "setEnvSelector():%s", environments[which]);
										// The reset clears the whole store, the environment included, so it comes first.
										clearPrefs();
										storeToPrefs(environments[which]);
										showEnvironment(selector);
									}
								}
							})
							.show();
				}
			});
		}
		catch (Throwable th) {
			Logger.loge(this, "setEnvSelector():%s", StackTraceUtil.printStackTrace(th));
		}
	}

	private void showEnvironment(View selector) {
		if (selector instanceof TextView) {
			((TextView) selector).setText(getEnvironment().name());
		}
	}

	private synchronized Properties getSettings() throws Throwable {
		if (mSettings == null) {
			Properties settings = new Properties();
			try (InputStream in = Application.getInstance().getAssets().open(SETTINGS_ASSET)) {
				settings.load(in);
			}
			mSettings = settings;
		}
		return mSettings;
	}
}
