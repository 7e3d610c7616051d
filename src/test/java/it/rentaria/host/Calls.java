package it.rentaria.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import it.rentaria.mtalk.R;
import it.rentaria.mtalk.bean.KeyboardHandler;

/** The user's side of calls: keypads, the call screen's status line and the notifications shown. */
public final class Calls {
	private Calls() {
	}

	/** Taps the keys of the digits on the keypad inside the view. */
	public static void type(View keypad, String digits) {
		KeyboardHandler keys = KeyboardHandler.getInstance();
		for (char digit : digits.toCharArray())
			for (int i = 0; i < keys.getKeysCount(); i++)
				if (keys.getKeyLabel(i).equals(String.valueOf(digit)))
					keypad.findViewById(keys.getKeyViewResId(i)).performClick();
	}

	/** Dials the number on the dashboard's keypad, calls it from the first landline and returns the call screen. */
	public static Activity dial(Activity dashboard, String number) throws Exception {
		type(dashboard.findViewById(R.id.v_keyboard), number);
		dashboard.findViewById(R.id.v_dial_container).performClick();
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_options)).performItemClick(1);
		AppHost.settle();
		return AppHost.settle();
	}

	/** The status line of the call screen (the call's state, or its duration once connected). */
	public static String status(Activity callScreen) {
		TextSwitcher status = callScreen.findViewById(R.id.ts_status);
		return ((TextView) status.getCurrentView()).getText().toString();
	}

	/** The notification shown whose title starts with this text, or null. */
	public static Notification notification(String title) {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications())
			if (String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).startsWith(title))
				return notification;
		return null;
	}
}
