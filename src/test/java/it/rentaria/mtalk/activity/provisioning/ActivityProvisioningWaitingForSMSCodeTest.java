/*
 * Logs in by mobile number all the way to the dashboard, with the verification code arriving in
 * the SMS Retriever broadcast rather than being typed. MobileNumber opens the number screen in
 * login mode and submits the number. The test then sends the broadcast the app listens for and
 * runs the host until the dashboard shows. Finally it reads the result from the shared
 * ProfileHandler singleton.
 */
package it.rentaria.mtalk.activity.provisioning;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.PhoneSide;
import it.rentaria.mtalk.activity.ActivityDashboard;
import it.rentaria.mtalk.bean.ProvisioningStatus;
import it.rentaria.mtalk.protocol.ProfileHandler;

@RunWith(RobolectricTestRunner.class)
public class ActivityProvisioningWaitingForSMSCodeTest {
	@Test
	public void mobileLoginWithTheCodeReadByTheSmsRetriever() throws Throwable {
		Activity waiting = MobileNumber.enter(MobileNumber.openLogin(), "3331234567");
		// A number that can log in moves the flow on to the waiting screen.
		assertEquals(ActivityProvisioningWaitingForSMSCode.class, waiting.getClass());

		// Play services hands the retrieved text to the app's receiver.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
				.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
				.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, PhoneSide.sms("393331234567")));

		// No code is typed on any screen, so the login can only complete from the message carried
		// by the broadcast above; the message is the SMS sent to the typed number prefixed with
		// 39.
		LoginBrowser.goOnUntil(AppHost.settle(), ActivityDashboard.class);
		// The provisioning status and the username are both read from the profile singleton that
		// the login filled in.
		assertEquals(ProvisioningStatus.PROVISIONED, ProfileHandler.getInstance().getProvisioningStatus());
		assertEquals("mario", ProfileHandler.getInstance().getUser().getUsername());
	}
}
