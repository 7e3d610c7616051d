package it.rentaria.mtalk.fragment;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.mtalk.R;

/** The user's way to the Settings tab and to its rows. */
public final class SettingsScreen {
	public static final String SMART = "06 1234 5678";

	private SettingsScreen() {
	}

	/** Signs mario in and opens the Settings tab of the dashboard. */
	public static Activity open() throws Exception {
		Activity dashboard = LoginBrowser.signInToDashboard("mario", "mario-pass");
		dashboard.findViewById(R.id.tab_settings).performClick();
		return AppHost.settle();
	}

	/** The row of the landline's block. */
	public static View row(Activity dashboard, String landline, int id) {
		ViewGroup list = dashboard.findViewById(R.id.v_landlines_list);
		for (int i = 0; i < list.getChildCount(); i++)
			if (landline.equals(sublabel(list.getChildAt(i).findViewById(R.id.v_primary_landline))))
				return list.getChildAt(i).findViewById(id);
		throw new AssertionError("No landline " + landline);
	}

	public static String sublabel(View row) {
		return ((TextView) row.findViewById(R.id.tv_sublabel)).getText().toString();
	}

	public static boolean isOn(View row) {
		return ((Checkable) row.findViewById(R.id.sw_enable)).isChecked();
	}
}
