/*
 * Builds the option list for an input dialog of AEC settings. It first collects the candidate
 * setting values the device can use, in display order, checking DeviceFeatures. Then it wraps each
 * value in an ItemInfo carrying its description and detail text from AECSettings. The item whose
 * value equals the one stored in ApplicationConfig is flagged as selected.
 */
package it.rentaria.mtalk.adapter;

import android.app.Activity;
import android.widget.LinearLayout;

import it.rentaria.mtalk.R;
import it.rentaria.mtalk.adapter.base.InputDialogAdapterBase;
import it.rentaria.mtalk.bean.AECSettings;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.iptelephony.DeviceFeatures;

import java.util.ArrayList;
import java.util.List;

public class AECAdapter extends InputDialogAdapterBase {

	public AECAdapter(Activity activity) {
		super(activity, null);
	}

	@Override
	protected ItemInfo[] getItemsInfo() throws Throwable {
		// Insertion order is the order shown; for example, with hasAEC true and no complex
		// processing support the list is -2, 1, -1, giving three items.
		final List<Integer> mInfo = new ArrayList<Integer>();

		// Valori delle impostazioni AEC proposte
		if (DeviceFeatures.hasAEC) {
			mInfo.add(-2);
		}

		mInfo.add(1);
		if (DeviceFeatures.supportsComplexProcessing()) {
			mInfo.add(0);
		}
		mInfo.add(-1);

		final ItemInfo[] mItems = new ItemInfo[mInfo.size()];
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// A single LayoutParams instance is shared by every item built below.
		params.rightMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.dashboard_item_horizontal_margin);

		for (int i = 0; i < mInfo.size(); i++) {
			final int mSetting = mInfo.get(i);
			final ItemInfo item;

			// The selected flag is true only where the stored sampler AEC value equals this
			// setting, so a stored value outside the candidates leaves no item selected.
			item = new ItemInfo(mSetting,
					R.mipmap.selected_item, params, 4,
					AECSettings.prefDesc(mSetting), R.color.mtalk_red,
					AECSettings.prefDescDetail(mSetting), R.color.mtalk_red_dimmed_low, true,
					ApplicationConfig.getInstance().getSamplerApAec() == mSetting,
					-1);

			mItems[i] = item;
		}

		return mItems;
	}

}
