package it.rentaria.mtalk.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.bean.CDR;
import it.rentaria.mtalk.protocol.CallManager;

@RunWith(RobolectricTestRunner.class)
public class ActivityEntryPointTelLinkTest {
	@Test
	public void aTelLinkCallsTheNumberAndTheCallLogCallsItBack() throws Throwable {
		ActivityDashboard dashboard = LoginBrowser.signInToDashboard("mario", "mario-pass");

		dashboard.getApplication().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:0212345678")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		AppHost.settle();
		Activity callScreen = onLine(1);
		assertEquals(ActivityCall.class, callScreen.getClass());
		assertEquals("+390212345678", CallManager.getInstance().getCurrentCall().getNumber());
		callScreen.findViewById(R.id.v_hangup).performClick();
		dashboard = (ActivityDashboard) AppHost.settle();

		dashboard.findViewById(R.id.tab_call_log).performClick();
		AppHost.settle();
		ListView log = dashboard.findViewById(R.id.lv_recents);
		int row = 0;
		while (((CDR) log.getAdapter().getItem(row)).isSectionHeader())
			row++;
		shadowOf(log).performItemClick(row);
		callScreen = onLine(1);
		assertEquals(ActivityCall.class, callScreen.getClass());
		assertEquals("+390212345678", CallManager.getInstance().getCurrentCall().getNumber());
	}

	/** Picks the line to call from in the dialog shown, and returns the screen that settles. */
	private static Activity onLine(int row) throws Exception {
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_options)).performItemClick(row);
		return AppHost.settle();
	}
}
