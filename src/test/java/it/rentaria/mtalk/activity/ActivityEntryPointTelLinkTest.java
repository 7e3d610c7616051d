/*
 * Checks that a tel: link opened after sign-in places a call on the line picked in the dialog,
 * with the number in international form and the chosen line as the call's target.
 */
package it.rentaria.mtalk.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.AppHost;
import it.rentaria.host.Dialogs;
import it.rentaria.host.LoginBrowser;
import it.rentaria.mtalk.bean.MtalkInfo;
import it.rentaria.mtalk.protocol.CallManager;

@RunWith(RobolectricTestRunner.class)
public class ActivityEntryPointTelLinkTest {
	@Test
	public void aTelLinkCallsTheNumberFromTheChosenLine() throws Throwable {
		LoginBrowser.signInToDashboard("mario", "mario-pass");

		// The link's number has encoded spaces and no country prefix, but the call must carry +39
		// and no spaces.
		AppHost.open(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:02%203333%204444")));
		Dialogs.pick(MtalkInfo.class, line -> line.getUri().equals("5234567"));

		assertEquals("+390233334444", CallManager.getInstance().getCurrentCall().getNumber());
		assertEquals("5234567", CallManager.getInstance().getCurrentCall().getTargetUri());
	}
}
