package it.rentaria.host;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import java.util.function.Predicate;

import org.robolectric.shadows.ShadowDialog;

import it.rentaria.mtalk.R;

/** The user's taps on the app's dialogs: the choice lists and the message dialogs. */
public final class Dialogs {
	private Dialogs() {
	}

	/** Taps the first option of the type, on the choice dialog on screen, that the predicate accepts. */
	public static <T> void pick(Class<T> type, Predicate<T> option) throws Exception {
		ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.lv_options);
		for (int i = 0; i < options.getAdapter().getCount(); i++)
			if (type.isInstance(options.getAdapter().getItem(i)) && option.test(type.cast(options.getAdapter().getItem(i)))) {
				options.performItemClick(null, i, i);
				AppHost.settle();
				return;
			}
		throw new AssertionError("No such option");
	}

	/** Taps the option at the position on the radio-button dialog on screen, then its OK. */
	public static void radio(int position) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView options = dialog.findViewById(R.id.lv_dialog_list);
		options.getAdapter().getView(position, null, options).performClick();
		dialog.findViewById(R.id.tv_dialog_button_ok).performClick();
		AppHost.settle();
	}

	/** Types the text into the input dialog on screen and taps its OK. */
	public static void type(String text) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_input)).setText(text);
		dialog.findViewById(R.id.v_ok).performClick();
		AppHost.settle();
	}

	/** Taps OK on the message dialog on screen, first ticking its check box if asked. */
	public static void ok(boolean tick) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (tick)
			dialog.findViewById(R.id.checkBox).performClick();
		dialog.findViewById(R.id.dialog_button_ok).performClick();
		AppHost.settle();
	}
}
