/*
 * Drives one signed-in outgoing call through its in-call controls and checks each effect in app
 * state, not only in the views. It covers mute on the current call, the typed keypad digits, the
 * speaker route in AudioManager, the hold and resume status text, and the quality label. Hanging
 * up must return to the dashboard, end the call, turn the speaker off and leave a call record. All
 * steps share one call screen and run in order, so each later check depends on the taps before it.
 */
package it.rentaria.mtalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.AppHost;
import it.rentaria.host.Calls;
import it.rentaria.host.LoginBrowser;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.bean.CDR;
import it.rentaria.mtalk.protocol.CDRHandler;
import it.rentaria.mtalk.protocol.CallManager;

@RunWith(RobolectricTestRunner.class)
public class ActivityCallTest {
	@Test
	public void inCallControlsMuteSendTonesUseTheSpeakerHoldResumeShowQualityAndHangUp() throws Throwable {
		ActivityDashboard dashboard = LoginBrowser.signInToDashboard("mario", "mario-pass");
		// The record check at the end expects this national number back as "+390212345678", its
		// E.164 form with the +39 prefix added.
		Activity callScreen = Calls.dial(dashboard, "0212345678");

		callScreen.findViewById(R.id.v_mute).performClick();
		assertTrue(CallManager.getInstance().getCurrentCall().isMuted());

		callScreen.findViewById(R.id.v_keypad).performClick();
		View keypad = callScreen.findViewById(R.id.v_keypad_container);
		assertEquals(View.VISIBLE, keypad.getVisibility());
		Calls.type(keypad, "12#");
		assertEquals("12#", ((TextView) keypad.findViewById(R.id.tv_typed_number)).getText().toString());

		callScreen.findViewById(R.id.v_speaker).performClick();
		AudioManager audio = (AudioManager) callScreen.getSystemService(Context.AUDIO_SERVICE);
		assertTrue(audio.isSpeakerphoneOn());

		callScreen.findViewById(R.id.v_hold).performClick();
		// The status is read only after settle returns, both after holding and after resuming.
		AppHost.settle();
		assertEquals(callScreen.getString(R.string.call_on_hold), Calls.status(callScreen));
		callScreen.findViewById(R.id.v_hold).performClick();
		AppHost.settle();
		// After resuming, the status must be an elapsed-time label of the form 00:ss, which
		// matches only while the call has lasted under one minute. The status is also passed as
		// the failure message.
		assertTrue(Calls.status(callScreen), Calls.status(callScreen).matches("00:\\d\\d"));

		TextView quality = callScreen.findViewById(R.id.tv_connection_quality);
		assertTrue(quality.isShown());
		assertEquals("Connection quality: " + callScreen.getString(R.string.call_connection_quality_5), quality.getText().toString());

		callScreen.findViewById(R.id.v_hangup).performClick();
		// settle returns the activity now in front, and that activity must be the dashboard.
		assertEquals(ActivityDashboard.class, AppHost.settle().getClass());
		assertFalse(CallManager.getInstance().hasCall());
		assertFalse(audio.isSpeakerphoneOn());
		// The first entry that is not a section header must be this call; get() throws
		// NoSuchElementException and fails the test if the list holds only headers.
		CDR entry = CDRHandler.getInstance().getAll().stream().filter(cdr -> !cdr.isSectionHeader()).findFirst().get();
		assertEquals("+390212345678", entry.getRemote());
		assertTrue(entry.isOutgoingAnswered());
		// The duration is passed as the message, so a zero shows up in the failure.
		assertTrue(String.valueOf(entry.getDurationSec()), entry.getDurationSec() > 0);
	}
}
