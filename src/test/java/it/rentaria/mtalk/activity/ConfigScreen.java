package it.rentaria.mtalk.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import it.rentaria.host.AppHost;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.fragment.SettingsScreen;

/** The user's way to the advanced settings (ActivityConfig) and to its rows. */
public final class ConfigScreen {
	private ConfigScreen() {
	}

	/** Signs mario in and opens the advanced settings from the Settings tab. */
	public static Activity open() throws Exception {
		SettingsScreen.open().findViewById(R.id.v_advanced).performClick();
		return AppHost.settle();
	}

	/** The row whose label is the string. */
	public static View row(Activity config, int label) {
		ViewGroup rows = config.findViewById(R.id.v_settings_container);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView text = rows.getChildAt(i).findViewById(R.id.tv_label);
			if (text != null && config.getString(label).equals(text.getText().toString()))
				return rows.getChildAt(i);
		}
		throw new AssertionError("No row " + config.getString(label));
	}

	/** Taps the row and settles. */
	public static void tap(Activity config, int label) throws Exception {
		row(config, label).performClick();
		AppHost.settle();
	}

	public static boolean isOn(Activity config, int label) {
		return ((Checkable) row(config, label).findViewById(R.id.sw_enable)).isChecked();
	}

	public static String sublabel(Activity config, int label) {
		return ((TextView) row(config, label).findViewById(R.id.tv_sublabel)).getText().toString();
	}
}
