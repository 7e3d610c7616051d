/*
 * Builds the items of an input dialog for choosing a caller line identity. It reads the allowed
 * CLIs and the current CLI from the MtalkInfo passed as init data. Each entry's display name is
 * formatted according to whether the user has single-country landlines. The entry equal to the
 * current CLI is flagged as selected. The constructor must receive an MtalkInfo, since
 * getItemsInfo casts the init data to it.
 */
package it.rentaria.mtalk.adapter;

import android.app.Activity;
import android.widget.LinearLayout;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.adapter.base.InputDialogAdapterBase;
import it.rentaria.mtalk.bean.CLI;
import it.rentaria.mtalk.bean.MtalkInfo;
import it.rentaria.mtalk.protocol.ProfileHandler;

import java.util.List;

public class CLIAdapter extends InputDialogAdapterBase {

	public CLIAdapter(final Activity activity, final MtalkInfo info) {
		super(activity, info);
	}

	@Override
	protected ItemInfo[] getItemsInfo() throws Throwable {
		final MtalkInfo mInitOpaqueData = (MtalkInfo)this.mInitOpaqueData;
		final List<CLI> mCLIs = mInitOpaqueData.allowedClis();
		final CLI mCLI = mInitOpaqueData.getCLI();
		// Passed to getDisplayName so every entry is rendered in the same number format.
		final boolean mSingleCountryLandLines = ProfileHandler.getInstance().getUser().hasSingleCountryLandlines();
		final int mCount = mCLIs.size();
		// One item per allowed CLI, in list order; an empty list yields an empty array.
		final ItemInfo[] mItems = new ItemInfo[mCount];
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// One LayoutParams instance is shared by every item.
		params.rightMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.dashboard_item_horizontal_margin);

		for (int i = 0; i < mCount; i++) {
			final CLI item = mCLIs.get(i);
			final ItemInfo info;
			// Selection uses CommonUtils.equals; if the current CLI is not among the allowed ones,
			// no item is flagged.
			final boolean mCurrentCli = CommonUtils.equals(item, mCLI);

			info = new ItemInfo(item,
					R.mipmap.selected_item, params, 4,
					item.getDisplayName(mSingleCountryLandLines), R.color.mtalk_red,
					null, R.color.mtalk_red_dimmed_low, true, mCurrentCli,
					-1);

			mItems[i] = info;
		}

		return mItems;
	}
}
