/*
 * Checks three controls of the provisioning entry screen in developer mode. The environment
 * selector must store the picked environment and show its name. The disclaimer must open the
 * privacy-policy address with a VIEW intent. The login button must move on to the user-consent
 * screen with status LOGIN.
 */
package it.rentaria.mtalk.activity.provisioning;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import it.rentaria.commons.api.APIEnvironmentBase.Environment;
import it.rentaria.host.AppHost;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.bean.ProvisioningStatus;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.config.Constants;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.mtalk.protocol.api.API;

@RunWith(RobolectricTestRunner.class)
public class ActivityProvisioningEntryPointTest {
	@Test
	public void aDeveloperPicksTheEnvironmentOpensThePrivacyPolicyAndLogsIn() throws Throwable {
		// Set before launch so that the entry screen is built in developer mode, where the
		// environment selector is used; being a static field, it stays set for the rest of the
		// run.
		Constants.FORCE_DEVELOPER_MODE = true;
		Activity entry = AppHost.launch();

		TextView selector = entry.findViewById(R.id.environment_selector);
		selector.performClick();
		// The item index is the ordinal of TEST, so the dialog's items must follow the enum's
		// order.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Environment.TEST.ordinal());
		assertEquals(Environment.TEST, ApplicationConfig.getInstance().getAPIEnvironment());
		assertEquals("TEST", selector.getText().toString());

		entry.findViewById(R.id.tv_disclaimer).performClick();
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(API.WEB_PRIVACY_POLICY.getBaseURL(), browser.getDataString());

		entry.findViewById(R.id.v_login).performClick();
		assertEquals(ActivityProvisioningUserConsent.class, AppHost.settle().getClass());
		assertEquals(ProvisioningStatus.LOGIN, ProfileHandler.getInstance().getProvisioningStatus());
	}
}
