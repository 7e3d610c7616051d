/*
 * Feeds the ActivityEditBlacklist list with the blocked numbers. Each time it loads, it hands a
 * copy of BlacklistHandler's blacklist to a background BlockedNumberFormatter. That task sorts the
 * entries and formats each number, and resolves contact names when the contacts permission is
 * granted. When it completes, its result replaces mList, the base class redraws the list and the
 * activity is told. Starting a new load cancels any pending one, so at most one formatter is
 * tracked. Row clicks go to the activity, which maps the clicked view back to a position and raw
 * number through getViewPosition and getBlockedNumber.
 */
package it.rentaria.mtalk.adapter;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.rentaria.commons.adapter.AdapterBase;
import it.rentaria.commons.compatibility.os.AsyncTaskWrapper;
import it.rentaria.commons.contacts.ContactsAccessor;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityEditBlacklist;
import it.rentaria.mtalk.bean.BlacklistItem;
import it.rentaria.mtalk.protocol.BlacklistHandler;
import it.rentaria.mtalk.protocol.PermissionsManager;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.phonenumbers.PhoneNumbersUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BlacklistAdapter extends AdapterBase {
	private static final BlacklistItem.BlacklistItemComparator<BlacklistItem> mBlackListItemComparator = new BlacklistItem.BlacklistItemComparator<BlacklistItem>();
	/**
	 * Replaced wholesale by the formatter result rather than filled in place.
	 */
	private List<BlockedNumber> mList = new ArrayList<BlockedNumber>();
	/**
	 * The pending background task, or null when none is running or it has completed.
	 */
	private BlockedNumberFormatter mFormatter;
	private int mItemHeight = -1;

	/**
	 * mNumber keeps the raw blacklist value returned by getBlockedNumber; mDisplayname is the main
	 * row text; a null or empty mLabel hides the second line.
	 */
	private static class BlockedNumber {
		private final String mNumber;
		private final String mDisplayname;
		private final String mLabel;
	
		private BlockedNumber(final String number, final String displayname, final String label) {
			mNumber = number;
			mDisplayname = displayname;
			mLabel = label;
		}
	}

	/**
	 * mPosition is rewritten on every getView so a recycled row always reports its current
	 * position.
	 */
	static class ViewHolder {
		TextView mDisplayname;
		TextView mLabel;
		int mPosition;
	}

	/*
	 * Elabora il contenuto della blacklist in modo asincrono
	 */
	private class BlockedNumberFormatter extends AsyncTaskWrapper<Void, Void, List<BlockedNumber>> {
		private final List<BlacklistItem> mBlacklist;
		private boolean mHasSingleCountryLandlines;
		private boolean mHasContactsPermission;

		/**
		 * Works on a copy so sorting in the background never touches the handler's list. If either
		 * lookup throws, landlines default to true, and the permission flag stays false, so only
		 * formatted numbers are shown.
		 */
		private BlockedNumberFormatter(final List<BlacklistItem> blacklist) {
			mBlacklist = new ArrayList<BlacklistItem>(blacklist);

			try {
				mHasSingleCountryLandlines = ProfileHandler.getInstance().getUser().hasSingleCountryLandlines();
				mHasContactsPermission = PermissionsManager.getInstance().hasReadContactsPermissions();
			} catch (Throwable mThrowable) {
				// Gli diamo il valore "permissivo"
				mHasSingleCountryLandlines = true;
			}
		}
		
		@Override
		protected void onPostExecute(final List<BlockedNumber> result) {
			onBlockedNumberFormatterComplete(result);
			cleanup();
		}

		@Override
		protected void onCancelled(final List<BlockedNumber> value) {
			cleanup();
		}

		/**
		 * Drops the copied entries once the task has ended, whether it finished or was cancelled.
		 */
		private void cleanup() {
			mBlacklist.clear();
		}

		/**
		 * Full URIs are returned unchanged; other numbers are formatted with the "IT" region, in
		 * national format when the user has single-country landlines.
		 */
		private String getFormattedNumber(String number) throws Throwable {
			// Gestisco gli URI
			if (PhoneNumbersUtils.isFullUri(number)) {
				return number;
			}

			String mFormattedNumber;

			if (mHasSingleCountryLandlines) {
				// Formato nazionale
				mFormattedNumber = PhoneNumbersUtils.getFormattedPhoneNumberInNationalFormat(number, "IT");
			} else {
				mFormattedNumber = PhoneNumbersUtils.getFormattedPhoneNumber(number, "IT");
			}

			return mFormattedNumber;
		}

		/**
		 * Returns null as soon as cancellation is seen. Any exception ends the loop and returns
		 * the entries built so far, so the list may be partial.
		 */
		@Override
		protected List<BlockedNumber> doInBackground(final Void... params) {
			final List<BlockedNumber> mResult = new ArrayList<BlockedNumber>();
			Object[] lookupInfo;

			try {
				String mDisplayname;
				String mNumber;

				Collections.sort(mBlacklist, mBlackListItemComparator);
				if (!mHasContactsPermission) {
					for (final BlacklistItem item : mBlacklist) {
						if (isCancelled()) {
							return null;
						}

						mNumber = item.getNumber();

						// Senza permesso sui contatti mostro il numero formattato
						mResult.add(new BlockedNumber(mNumber, getFormattedNumber(mNumber), null));
					}
				} else {
					for (final BlacklistItem item : mBlacklist) {
						if (isCancelled()) {
							return null;
						}

						mNumber = item.getNumber();

						lookupInfo = ContactsAccessor.lookupContactInfoByPhoneNumber(mNumber);
						// A matched contact shows its name on top with the formatted number as
						// label; an unmatched number shows the formatted number on top and no
						// label.
						if (lookupInfo != null) {
							// Recupero il nome del contatto; il numero formattato diventa la label
							mDisplayname = (String)lookupInfo[0];
							mResult.add(new BlockedNumber(mNumber, mDisplayname, getFormattedNumber(mNumber)));
						} else {
							// Trovato solo in blacklist
							mResult.add(new BlockedNumber(mNumber, getFormattedNumber(mNumber), null));
						}
					}
				}
			} catch (Throwable mThrowable) {
				Logger.loge(this, "doInBackground():%s", StackTraceUtil.printStackTrace(mThrowable));
			}

			return mResult;
		}
	}

	public BlacklistAdapter(final ActivityEditBlacklist caller) {
		super(caller, null);
		loadDataSafe();
	}

	/**
	 * Cancelling first keeps an older task from overwriting mList after a newer load. On failure
	 * the current list is kept.
	 */
	private void loadDataSafe() {
		try {
			cleanPendingTaskSafe();

			mFormatter = new BlockedNumberFormatter(BlacklistHandler.getInstance().getBlacklist());
			mFormatter.parallelRun();
		} catch (Throwable mThrowable) {
			// Errori ignorati
		}
	}

	private void cleanPendingTaskSafe() {
		if (mFormatter != null) {
			mFormatter.cancel(true);
			mFormatter = null;
		}
	}

	/**
	 * Cancels any load and empties the list, so getCount drops to zero.
	 */
	@Override
	public void notifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();

		cleanPendingTaskSafe();
		mList.clear();
	}

	/**
	 * Does not redraw directly; it restarts the load, and the redraw happens when the formatter
	 * completes.
	 */
	@Override
	public void notifyDataSetChanged() {
		loadDataSafe();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final BlockedNumber item = (BlockedNumber)getItem(position);

		View mItem;
		ViewHolder mHolder;
		if (convertView != null) {
			mItem = convertView;
			mHolder = (ViewHolder)mItem.getTag();
		} else {
			mItem = mActivity.getLayoutInflater().inflate(R.layout.blacklist_item, parent, false);
			final Typeface mRobotoRegularFont = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR, mActivity);

			mHolder = new ViewHolder();
			mHolder.mDisplayname = mItem.findViewById(R.id.tv_displayname);
			mHolder.mDisplayname.setTypeface(mRobotoRegularFont);
			mHolder.mLabel = mItem.findViewById(R.id.tv_label);
			mHolder.mLabel.setTypeface(mRobotoRegularFont);

			mItem.setTag(mHolder);
			mItem.setOnClickListener((ActivityEditBlacklist)mActivity);
			CommonUtils.selectableViewBackground(mItem, false);
			// A newly inflated row is measured unconstrained and its layout height pinned to that
			// measured value.
			mItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			mItemHeight = mItem.getMeasuredHeight();
			mItem.getLayoutParams().height = mItemHeight;
		}

		mHolder.mPosition = position;
		mHolder.mDisplayname.setText(item.mDisplayname);

		if (CommonUtils.isEmpty(item.mLabel)) {
			mHolder.mLabel.setVisibility(View.GONE);
		} else {
			mHolder.mLabel.setText(item.mLabel);
			mHolder.mLabel.setVisibility(View.VISIBLE);
		}

		return mItem;
	}

	/**
	 * Clearing mFormatter stops a later cleanPendingTaskSafe from cancelling a finished task.
	 * super.notifyDataSetChanged is called because this class's override would start another load.
	 */
	private void onBlockedNumberFormatterComplete(List<BlockedNumber> result) {
		mFormatter = null;

		// Informo l'adapter che deve mostrare nuovi elementi
		mList = result;
		super.notifyDataSetChanged();

		// Informo activity che l'adapter e' diventato attivo
		((ActivityEditBlacklist)mActivity).onBlockedNumberFormatterComplete();
	}

	/**
	 * Relies on the ViewHolder tag set in getView; views not produced by this adapter have no such
	 * tag.
	 */
	public int getViewPosition(final View view) {
		return ((ViewHolder)view.getTag()).mPosition;
	}

	public String getBlockedNumber(int position) {
		return ((BlockedNumber)getItem(position)).mNumber;
	}
}
