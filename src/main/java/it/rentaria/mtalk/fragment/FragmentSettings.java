/*
 * Builds and drives the dashboard's settings screen: call-blocking switches, a theme row, battery,
 * test-call and advanced rows, and one block of rows for each of the user's landlines. setLayout
 * wires the fixed rows and fills the fields that every later method reads, so it must run before
 * updateUI, updateBlockUI or any click. Clicks go through onClick to toggles that first check
 * smart status and permissions, then flip a switch and save it to ApplicationConfig, or open a
 * dashboard screen or activity. Reachability and CLI changes are asynchronous: a request goes to
 * PushHandler or SetCLI with this fragment as listener, and the matching callback dismisses the
 * progress dialog or reports an error. mSwitchers and mIsChangingPushReachability are the state
 * shared between those requests, their callbacks and onResume.
 */
package it.rentaria.mtalk.fragment;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityConfig;
import it.rentaria.mtalk.activity.ActivityDashboard;
import it.rentaria.mtalk.activity.ActivityEditBlacklist;
import it.rentaria.mtalk.adapter.CLIAdapter;
import it.rentaria.mtalk.bean.ActivityRequestCode;
import it.rentaria.mtalk.bean.CLI;
import it.rentaria.mtalk.bean.DashboardFragment;
import it.rentaria.mtalk.bean.HelpUtils;
import it.rentaria.mtalk.bean.Landline;
import it.rentaria.mtalk.bean.MtalkInfo;
import it.rentaria.mtalk.bean.UserInfo;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.config.Constants;
import it.rentaria.mtalk.dialog.InputDialogListener;
import it.rentaria.mtalk.fragment.base.FragmentBase;
import it.rentaria.mtalk.protocol.PermissionsManager;
import it.rentaria.mtalk.protocol.PowerHandler;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.mtalk.protocol.api.oauth.SetCLI;
import it.rentaria.mtalk.pushservice.PushHandler;
import it.rentaria.mtalk.utils.MtalkUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

@SuppressWarnings("all")
public class FragmentSettings extends FragmentBase implements View.OnClickListener, PushHandler.PushReachabilityChangedListener, SetCLI.SetCLIListener {

	/**
	 * Maps each landline URI to its reachability switch. updateUI clears and refills it, and
	 * updateReachabilityUI and toggleReachability read it. A URI with no entry gives a null
	 * switch, and the enclosing catch absorbs the resulting exception.
	 */
	private final Map<String, SwitchCompat> mSwitchers = new HashMap<>();
	/**
	 * Label height for rows whose sublabel is hidden, so they match the height of rows that show a
	 * label and a sublabel. setLayout computes it by measuring the sublabel once empty and once
	 * filled and adding the two heights. For example, 20 px empty plus 20 px filled gives 40 px.
	 */
	private int mNoSublabelItemHeight;
	/**
	 * Extra left padding added on top of each row's own left padding, both in setLayout and in
	 * every landline block.
	 */
	private int mLeftOffset;
	private ViewGroup mLandlinesList;
	/**
	 * SetCLI transaction in flight. It is set when the user picks a CLI, cleared in
	 * onSetCLIComplete and cancelled in onViewDestroyed.
	 */
	private APITransactionBase mTask;

	private SwitchCompat mSwitcherBlockUnknown;
	private SwitchCompat mSwitcherBlockAnonymous;
	private SwitchCompat mSwitcherNotifyBlockedCalls;
	private ImageView mSmartIconBlockUnknown;
	private ImageView mSmartIconBlockAnonymous;
	private ImageView mSmartIconBlacklist;
	private ImageView mSmartIconNotifyBlockedCalls;
	private TextView mTheme;
	private View mBlockAnonymous;
	private View mBatteryOptimization;
	/**
	 * True from the moment a reachability change is sent until onPushReachabilityChanged runs.
	 * While it is true, onResume leaves the switches alone so it does not overwrite the state
	 * shown during the change.
	 */
	private boolean mIsChangingPushReachability = false;

	public FragmentSettings() {
		super(DashboardFragment.Settings);
	}

	@Override
	protected void onViewCreating() {
	}

	@Override
	protected void setLayout(View view) {
		try {

			Typeface regular = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR, getDashboard());
			Typeface medium = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_MEDIUM, getDashboard());
			int smallPadding = (int) getResources().getDimension(R.dimen.header_medium_padding);
			ProfileHandler.getInstance().getUser().isSmartUser();

			mLeftOffset = (int) getResources().getDimension(R.dimen.settings_left_offet);
			TextView label;

			View header = view.findViewById(R.id.v_header);
			label = header.findViewById(R.id.tv_title);
			label.setTypeface(regular);

			mLandlinesList = view.findViewById(R.id.v_landlines_list);

			View sectionLabel = view.findViewById(R.id.v_label_unwanted_calls);
			label = sectionLabel.findViewById(R.id.tv_label);
			label.setTypeface(medium);
			label.setText(R.string.settings_unwanted_calls);

			View item = view.findViewById(R.id.v_block_unknown);
			item.setClickable(true);
			item.setOnClickListener(this);
			CommonUtils.selectableViewBackground(item, false);
			CommonUtils.setViewPaddingLeft(item, item.getPaddingLeft() + mLeftOffset);
			label = item.findViewById(R.id.tv_label);
			label.setTypeface(regular);
			label.setText(R.string.settings_incoming_call_block_unknown);

			// Height used for items without sublabel: empty sublabel plus filled sublabel
			TextView sublabel = item.findViewById(R.id.tv_sublabel);
			// measure(0, 0) passes UNSPECIFIED specs, so the measured height is the natural height
			// of the text. Measuring before and after setText gives the two parts of
			// mNoSublabelItemHeight.
			sublabel.measure(0, 0);
			mNoSublabelItemHeight = sublabel.getMeasuredHeight();
			sublabel.setTypeface(regular);
			sublabel.setText(R.string.settings_incoming_call_block_unknown_subtext);
			sublabel.measure(0, 0);
			mNoSublabelItemHeight += sublabel.getMeasuredHeight();

			mSwitcherBlockUnknown = item.findViewById(R.id.sw_enable);
			// The switch ignores taps, so the whole row's onClick decides whether it flips
			// (upgrade dialog, permission request) before changing the switch.
			mSwitcherBlockUnknown.setClickable(false);

			mSmartIconBlockUnknown = item.findViewById(R.id.iv_left_icon);
			mSmartIconBlockUnknown.setImageResource(R.mipmap.smart_label);
			CommonUtils.setViewPaddingRight(mSmartIconBlockUnknown, smallPadding);

			item = view.findViewById(R.id.v_block_anonymous);
			item.setClickable(true);
			item.setOnClickListener(this);
			CommonUtils.selectableViewBackground(item, false);
			CommonUtils.setViewPaddingLeft(item, item.getPaddingLeft() + mLeftOffset);
			label = item.findViewById(R.id.tv_label);
			label.setTypeface(regular);
			label.setText(R.string.settings_incoming_call_block_anonymous);

			sublabel = item.findViewById(R.id.tv_sublabel);
			sublabel.setTypeface(regular);
			sublabel.setText(R.string.settings_incoming_call_block_anonymous_subtext);

			mSwitcherBlockAnonymous = item.findViewById(R.id.sw_enable);
			mSwitcherBlockAnonymous.setClickable(false);
			mSwitcherBlockAnonymous.setVisibility(View.VISIBLE);
			// Kept so updateBlockUI can hide this row and toggleBlockUnknown can collapse or
			// expand it.
			mBlockAnonymous = item;

			mSmartIconBlockAnonymous = item.findViewById(R.id.iv_left_icon);
			mSmartIconBlockAnonymous.setImageResource(R.mipmap.smart_label);
			CommonUtils.setViewPaddingRight(mSmartIconBlockAnonymous, smallPadding);

			item = view.findViewById(R.id.v_blocked_call_notification);
			item.setClickable(true);
			item.setOnClickListener(this);
			CommonUtils.selectableViewBackground(item, false);
			CommonUtils.setViewPaddingLeft(item, item.getPaddingLeft() + mLeftOffset);
			label = item.findViewById(R.id.tv_label);
			label.setTypeface(regular);
			label.setText(R.string.settings_incoming_call_notify_blocked_calls);
			label.setEllipsize(TextUtils.TruncateAt.END);

			sublabel = item.findViewById(R.id.tv_sublabel);
			sublabel.setTypeface(regular);
			sublabel.setText(R.string.settings_incoming_call_notify_blocked_calls_subtext);

			mSwitcherNotifyBlockedCalls = item.findViewById(R.id.sw_enable);
			mSwitcherNotifyBlockedCalls.setClickable(false);
			mSwitcherNotifyBlockedCalls.setVisibility(View.VISIBLE);

			mSmartIconNotifyBlockedCalls = item.findViewById(R.id.iv_left_icon);
			mSmartIconNotifyBlockedCalls.setImageResource(R.mipmap.smart_label);
			CommonUtils.setViewPaddingRight(mSmartIconNotifyBlockedCalls, smallPadding);

			item = view.findViewById(R.id.v_blacklist);
			item.setClickable(true);
			item.setOnClickListener(this);
			CommonUtils.selectableViewBackground(item, false);
			CommonUtils.setViewPaddingLeft(item, item.getPaddingLeft() + mLeftOffset);
			label = item.findViewById(R.id.tv_label);
			label.setTypeface(regular);
			label.setText(R.string.settings_incoming_call_blacklist);
			// This row hides its sublabel below, so the label takes the height computed above to
			// match rows that show one.
			label.getLayoutParams().height = mNoSublabelItemHeight;

			item.findViewById(R.id.tv_sublabel).setVisibility(View.GONE);
			mSmartIconBlacklist = item.findViewById(R.id.iv_left_icon);
			mSmartIconBlacklist.setImageResource(R.mipmap.smart_label);
			CommonUtils.setViewPaddingRight(mSmartIconBlacklist, smallPadding);

			sectionLabel = view.findViewById(R.id.v_label_appearance);
			label = sectionLabel.findViewById(R.id.tv_label);
			label.setTypeface(medium);
			label.setText(R.string.settings_appearance);

			item = view.findViewById(R.id.v_theme);
			item.setClickable(true);
			item.setOnClickListener(this);
			CommonUtils.selectableViewBackground(item, false);
			CommonUtils.setViewPaddingLeft(item, item.getPaddingLeft() + mLeftOffset);
			mTheme = item.findViewById(R.id.tv_sublabel);
			label = item.findViewById(R.id.tv_label);
			label.setTypeface(regular);
			label.setText(R.string.settings_theme);

			sectionLabel = view.findViewById(R.id.v_label_others);
			label = sectionLabel.findViewById(R.id.tv_label);
			label.setTypeface(medium);
			label.setText(R.string.settings_others);

			item = view.findViewById(R.id.v_battery_optimization);
			item.setClickable(true);
			item.setOnClickListener(this);
			CommonUtils.selectableViewBackground(item, false);
			CommonUtils.setViewPaddingLeft(item, item.getPaddingLeft() + mLeftOffset);
			label = item.findViewById(R.id.tv_label);
			label.setTypeface(regular);
			label.setText(R.string.settings_battery_optimization);
			label.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.header_medium_padding));
			// Error icon to the right of the label. onBatteryOptimizationsRequestComplete shows
			// the whole row only while the app is not ignoring battery optimizations.
			label.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.check_error_small, 0);
			label.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			label.getLayoutParams().height = mNoSublabelItemHeight;

			item.findViewById(R.id.tv_sublabel).setVisibility(View.GONE);
			mBatteryOptimization = item;

			item = view.findViewById(R.id.v_test_call);
			item.setClickable(true);
			item.setOnClickListener(this);
			CommonUtils.selectableViewBackground(item, false);
			CommonUtils.setViewPaddingLeft(item, item.getPaddingLeft() + mLeftOffset);
			label = item.findViewById(R.id.tv_label);
			label.setTypeface(regular);
			label.setText(R.string.call_test);
			label.getLayoutParams().height = mNoSublabelItemHeight;

			item.findViewById(R.id.tv_sublabel).setVisibility(View.GONE);

			item = view.findViewById(R.id.v_advanced);
			item.setClickable(true);
			item.setOnClickListener(this);
			CommonUtils.selectableViewBackground(item, false);
			CommonUtils.setViewPaddingLeft(item, item.getPaddingLeft() + mLeftOffset);
			label = item.findViewById(R.id.tv_label);
			label.setTypeface(regular);
			label.setText(R.string.settings_advanced);
			label.getLayoutParams().height = mNoSublabelItemHeight;

			item.findViewById(R.id.tv_sublabel).setVisibility(View.GONE);
			// Only in developer mode does a long press flip the global forced-smart flag and
			// rebuild the whole screen through updateUI.
			if (Application.getInstance().isDeveloperMode()) {
				// Developer mode: long click toggles the forced smart features
				item.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						Constants.FORCE_SMART_FEATURES_ENABLED = !Constants.FORCE_SMART_FEATURES_ENABLED;
						FragmentSettings.this.updateUI(false);
						return true;
					}
				});
			}

			// Runs after every switch, icon and mBlockAnonymous field above has been assigned,
			// because updateBlockUI reads all of them.
			updateBlockUI();

		} catch (Throwable e) {
		}
	}

	@Override
	protected void adjustLayout() {
	}

	/**
	 * Cancels the pending push-reachability change, the user refresh and any SetCLI transaction,
	 * so no callback arrives after the view is gone.
	 */
	@Override
	protected void onViewDestroyed() {
		try {
			PushHandler.getInstance().changePushReachabilityCancel(this);
			ProfileHandler.getInstance().refreshUserCancel(getDashboard());

			if (mTask != null) {
				mTask.cancel(true);
				mTask = null;
			}

		} catch (Throwable e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Skipped while a reachability change is pending; the battery row is refreshed on every
		// resume.
		if (!mIsChangingPushReachability) {
			updateReachabilityUI();
			updateBlockUI();
		}
		onBatteryOptimizationsRequestComplete();
	}

	/**
	 * Sets each landline's switch on if its URI is among the URIs the user has enabled for the
	 * current push token. For example, with landlines A and B and enabled set {A}, A is checked
	 * and B unchecked. A missing switch or profile error is logged under the onResume tag.
	 */
	private void updateReachabilityUI() {
		try {

			UserInfo user = ProfileHandler.getInstance().getUser();
			Set<String> enabledUris = user.getEnabledUris(PushHandler.getInstance().getToken());
			for (MtalkInfo info : user.getLandlines()) {
				SwitchCompat control = mSwitchers.get(info.getUri());
				control.setChecked(enabledUris.contains(info.getUri()));
			}

		} catch (Throwable e) {
			Logger.loge(this, "onResume():%s", StackTraceUtil.printStackTrace(e));
		}
	}

	@Override
	public void updateUI(boolean isSilently) {
		try {

			// Rebuilds every landline block from the current profile. Views and the switch map are
			// cleared first so that URIs of removed landlines leave nothing behind. The switch
			// states are then refreshed. The theme sublabel is always set to the "auto" text.
			UserInfo user = ProfileHandler.getInstance().getUser();
			mLandlinesList.removeAllViews();
			mSwitchers.clear();
			for (MtalkInfo info : user.getLandlines()) {
				addLandline(info);
			}

			updateReachabilityUI();
			updateBlockUI();

			mTheme.setText(R.string.auto);

		} catch (Throwable e) {
			Logger.loge(this, "updateUI():%s", StackTraceUtil.printStackTrace(e));
		}
	}

	/**
	 * Syncs the blocking rows with ApplicationConfig and permissions. Without contacts permission
	 * the unknown-caller switch is INVISIBLE, so it keeps its space. The anonymous row is GONE
	 * only when permission is granted and unknown callers are blocked. For example, permission
	 * true and block-unknown false shows it; true and true hides it. The smart badges appear only
	 * for users who are not smart users.
	 */
	private void updateBlockUI() {
		try {

			mSwitcherBlockUnknown.setChecked(ApplicationConfig.getInstance().getBlockUnknownCaller());
			mSwitcherBlockUnknown.setVisibility(PermissionsManager.getInstance().hasReadContactsPermissions() ? View.VISIBLE : View.INVISIBLE);

			mSwitcherBlockAnonymous.setChecked(ApplicationConfig.getInstance().getBlockAnonymousCaller());
			mBlockAnonymous.setVisibility((!PermissionsManager.getInstance().hasReadContactsPermissions() || !ApplicationConfig.getInstance().getBlockUnknownCaller()) ? View.VISIBLE : View.GONE);

			mSwitcherNotifyBlockedCalls.setChecked(ApplicationConfig.getInstance().getNotifyBlockedCalls());

			if (ProfileHandler.getInstance().getUser().isSmartUser()) {
				mSmartIconBlockUnknown.setVisibility(View.GONE);
				mSmartIconBlockAnonymous.setVisibility(View.GONE);
				mSmartIconBlacklist.setVisibility(View.GONE);
				mSmartIconNotifyBlockedCalls.setVisibility(View.GONE);
			} else {
				mSmartIconBlockUnknown.setVisibility(View.VISIBLE);
				mSmartIconBlockAnonymous.setVisibility(View.VISIBLE);
				mSmartIconBlacklist.setVisibility(View.VISIBLE);
				mSmartIconNotifyBlockedCalls.setVisibility(View.VISIBLE);
			}

		} catch (Throwable e) {
		}
	}

	/**
	 * Inflates one landline block without attaching it, so the parent's layout params apply, fills
	 * its rows and appends it to mLandlinesList. The CLI, reachable, voicemail and customize rows
	 * carry the MtalkInfo as their tag, which onClick and the handlers read back. Smart badges are
	 * added only for non-smart users.
	 */
	private void addLandline(MtalkInfo info) throws Throwable {

		Landline primaryLandline = info.getPrimaryLandline();
		List<Landline> secondaryLandlines = info.getSecondaryLandlines();
		UserInfo user = ProfileHandler.getInstance().getUser();
		boolean hasSingleCountryLandlines = user.hasSingleCountryLandlines();
		boolean isSmartUser = user.isSmartUser();

		View parent = LayoutInflater.from(getContext()).inflate(R.layout.component_landline_settings, mLandlinesList, false);
		View child;
		TextView label;

		Typeface medium = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_MEDIUM, getDashboard());
		Typeface regular = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR, getDashboard());
		int greyColor = CommonUtils.getColor(R.color.lightgray);
		int smallPadding = (int) getResources().getDimension(R.dimen.header_medium_padding);

		child = parent.findViewById(R.id.v_primary_landline);

		label = child.findViewById(R.id.tv_label);
		label.setTextColor(CommonUtils.getColor(R.color.mtalk_red));
		label.setTextSize(CommonUtils.getDimensionInSp(getContext(), R.dimen.goahead_text_size));
		label.setText(info.getFormattedLandlineLabelResId());
		label.setTypeface(medium);

		label = child.findViewById(R.id.tv_sublabel);
		label.setText(primaryLandline.getDisplayName(hasSingleCountryLandlines));
		label.setTextSize(CommonUtils.getDimensionInSp(getContext(), R.dimen.action_item_label_text_size));
		label.setTextColor(CommonUtils.getColor(R.color.action_item_label_color));
		label.setTypeface(regular);

		child = parent.findViewById(R.id.v_secondary_landlines);
		// Landlines with no secondary numbers drop the whole secondary row.
		if (secondaryLandlines.isEmpty()) {
			child.setVisibility(View.GONE);
		} else {
			child.setClickable(false);
			CommonUtils.setViewPaddingLeft(child, child.getPaddingLeft() + mLeftOffset);

			label = child.findViewById(R.id.tv_label);
			label.setText(R.string.settings_secondary_landlines);
			label.setTypeface(regular);

			label = child.findViewById(R.id.tv_sublabel);
			label.setTextColor(greyColor);
			// One secondary number fits on a single line; several are joined by HTML line breaks
			// and need multiple lines.
			label.setSingleLine(secondaryLandlines.size() == 1);
			label.setText(formatSecondaryLandlines(secondaryLandlines));
			label.setTypeface(regular);
		}

		child = parent.findViewById(R.id.v_cli);
		child.setClickable(true);
		child.setOnClickListener(this);
		child.setTag(info);
		CommonUtils.selectableViewBackground(child, false);
		CommonUtils.setViewPaddingLeft(child, child.getPaddingLeft() + mLeftOffset);

		label = child.findViewById(R.id.tv_label);
		label.setText(R.string.settings_cli);
		label.setTypeface(regular);

		label = child.findViewById(R.id.tv_sublabel);
		label.setTextColor(greyColor);
		label.setText(info.getCLI().getDisplayName(hasSingleCountryLandlines));
		label.setTypeface(regular);

		child = parent.findViewById(R.id.v_reachable);
		child.setClickable(true);
		child.setOnClickListener(this);
		child.setTag(info);
		CommonUtils.selectableViewBackground(child, false);
		CommonUtils.setViewPaddingLeft(child, child.getPaddingLeft() + mLeftOffset);

		label = child.findViewById(R.id.tv_label);
		label.setSingleLine(false);
		label.setText(R.string.settings_reachable);
		if (!isSmartUser) {
			ImageView imageView = child.findViewById(R.id.iv_left_icon);
			imageView.setImageResource(R.mipmap.smart_label);
			CommonUtils.setViewPaddingRight(imageView, smallPadding);
			imageView.setVisibility(View.VISIBLE);
		}
		label.setTypeface(regular);
		label.getLayoutParams().height = mNoSublabelItemHeight;

		child.findViewById(R.id.tv_sublabel).setVisibility(View.GONE);
		// Made INVISIBLE rather than GONE, so the switch keeps the same horizontal position as on
		// rows that show the right icon.
		child.findViewById(R.id.iv_right_icon).setVisibility(View.INVISIBLE);
		SwitchCompat control = child.findViewById(R.id.sw_enable);
		control.setClickable(false);
		control.setVisibility(View.VISIBLE);
		// Registers the switch under the landline URI. A second landline with the same URI would
		// replace the earlier entry.
		mSwitchers.put(info.getUri(), control);

		child = parent.findViewById(R.id.v_voicemail);
		child.setClickable(true);
		child.setOnClickListener(this);
		child.setTag(info);
		CommonUtils.selectableViewBackground(child, false);
		CommonUtils.setViewPaddingLeft(child, child.getPaddingLeft() + mLeftOffset);

		label = child.findViewById(R.id.tv_label);
		label.setText(R.string.settings_voicemail);
		if (!isSmartUser) {
			ImageView imageView = child.findViewById(R.id.iv_left_icon);
			imageView.setImageResource(R.mipmap.smart_label);
			CommonUtils.setViewPaddingRight(imageView, smallPadding);
			imageView.setVisibility(View.VISIBLE);
		}
		label.setTypeface(regular);

		label = child.findViewById(R.id.tv_sublabel);
		label.setTextColor(greyColor);
		label.setText(info.getDivert().getStatusDisplayName());
		label.setTypeface(regular);

		child = parent.findViewById(R.id.v_customize);
		child.setClickable(true);
		child.setOnClickListener(this);
		child.setTag(info);
		CommonUtils.selectableViewBackground(child, false);
		CommonUtils.setViewPaddingLeft(child, child.getPaddingLeft() + mLeftOffset);

		label = child.findViewById(R.id.tv_label);
		label.setText(R.string.settings_customize);
		if (!isSmartUser) {
			ImageView imageView = child.findViewById(R.id.iv_left_icon);
			imageView.setImageResource(R.mipmap.smart_label);
			CommonUtils.setViewPaddingRight(imageView, smallPadding);
			imageView.setVisibility(View.VISIBLE);
		}
		label.setTypeface(regular);
		label.getLayoutParams().height = mNoSublabelItemHeight;

		child.findViewById(R.id.tv_sublabel).setVisibility(View.GONE);

		mLandlinesList.addView(parent);
	}

	/**
	 * Returns null for an empty list. Otherwise it joins the display names with "<br>" and renders
	 * the result as HTML. For example, [X, Y, Z] becomes "X<br>Y<br>Z", which shows as three
	 * lines.
	 */
	private CharSequence formatSecondaryLandlines(List<Landline> landlines) throws Throwable {

		if (landlines.isEmpty()) {
			return null;
		} else {

			UserInfo user = ProfileHandler.getInstance().getUser();
			boolean hasSingleCountryLandlines = user.hasSingleCountryLandlines();

			StringBuilder text = new StringBuilder();

			text.append(landlines.get(0).getDisplayName(hasSingleCountryLandlines));
			for (int i = 1; i < landlines.size(); i++) {
				text.append(String.format("<br>%s", landlines.get(i).getDisplayName(hasSingleCountryLandlines)));
			}
			return CommonUtils.getHtmlFormattedText(text.toString());
		}
	}

	/**
	 * Dispatches by view id. Landline rows share ids across blocks and are told apart by the
	 * MtalkInfo in their tag.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.v_block_unknown: {
				toggleBlockUnknown();
				break;
			}
			case R.id.v_block_anonymous: {
				toggleBlockAnonymous();
				break;
			}
			case R.id.v_blocked_call_notification: {
				toggleNotifyBlockedCalls();
				break;
			}
			case R.id.v_blacklist: {
				editBlacklist();
				break;
			}
			case R.id.v_reachable: {
				toggleReachability(v);
				break;
			}
			case R.id.v_cli: {
				setCLI(v);
				break;
			}
			case R.id.v_voicemail: {
				getDashboard().showDivert((MtalkInfo) v.getTag());
				break;
			}
			case R.id.v_customize: {
				getDashboard().showCustomize((MtalkInfo) v.getTag());
				break;
			}
			// The battery request may throw; any failure is ignored and the row keeps its current
			// state.
			case R.id.v_battery_optimization: {

				try {

					MtalkUtils.showIgnoreBatteryOptimizationsRequest(getDashboard());

				} catch (Throwable e) {
				}

				break;
			}
			case R.id.v_test_call: {
				getDashboard().makeTestCall();
				break;
			}
			case R.id.v_advanced: {
				// The request code is the enum ordinal, so the result can be matched back to the
				// Config entry.
				getDashboard().openActivityForResult(ActivityConfig.class, false, ActivityRequestCode.Config.ordinal(), 0);
				break;
			}
		}
	}

	/**
	 * Non-smart users get the upgrade dialog and nothing changes. Otherwise the switch is flipped
	 * first and the config is saved from the switch, so both always agree.
	 */
	private void toggleNotifyBlockedCalls() {
		try {

			UserInfo user = ProfileHandler.getInstance().getUser();
			if (!user.isSmartUser()) {
				getDashboard().showUpgradeDialog(user.getFreeNumber());
				return;
			}

			mSwitcherNotifyBlockedCalls.setChecked(!mSwitcherNotifyBlockedCalls.isChecked());
			ApplicationConfig.getInstance().setNotifyBlockedCalls(mSwitcherNotifyBlockedCalls.isChecked());

		} catch (Throwable e) {
		}
	}

	private void editBlacklist() {
		getDashboard().openActivityForResult(ActivityEditBlacklist.class, false, ActivityRequestCode.EditBlacklist.ordinal(), 0);
	}

	private void toggleBlockUnknown() {
		try {

			UserInfo user = ProfileHandler.getInstance().getUser();
			if (!user.isSmartUser()) {
				getDashboard().showUpgradeDialog(user.getFreeNumber());
				return;
			}

			// Without contacts permission a request is shown instead. onPermissionRequestComplete
			// later calls this method again if permission is granted.
			if (!PermissionsManager.getInstance().hasReadContactsPermissions()) {
				getDashboard().showPermissionsRequest(ActivityRequestCode.PermissionsBlockingCall);
				return;
			}

			mSwitcherBlockUnknown.setChecked(!mSwitcherBlockUnknown.isChecked());
			ApplicationConfig config = ApplicationConfig.getInstance();
			config.setBlockUnknownCaller(mSwitcherBlockUnknown.isChecked());
			if (mSwitcherBlockUnknown.isChecked()) {
				// Blocking unknown callers implies blocking anonymous ones: keep the previous choice to restore it later
				CommonUtils.collapse(mBlockAnonymous);
				config.setBlockAnonymousCallerBackup(config.getBlockAnonymousCaller());
				config.setBlockAnonymousCaller(true);
			} else {
				// Restores the anonymous choice saved when unknown blocking was turned on. For
				// example, anonymous off, then unknown on, stores false and forces anonymous true;
				// unknown off then writes false back and unchecks the switch.
				boolean blockAnonymousCallerBackup = config.getBlockAnonymousCallerBackup();
				config.setBlockAnonymousCaller(blockAnonymousCallerBackup);
				mSwitcherBlockAnonymous.setChecked(blockAnonymousCallerBackup);
				CommonUtils.expand(mBlockAnonymous);
			}

		} catch (Throwable e) {
		}
	}

	/**
	 * Same smart-user gate as the other toggles, then flip the switch and save its new state.
	 */
	private void toggleBlockAnonymous() {
		try {

			UserInfo user = ProfileHandler.getInstance().getUser();
			if (!user.isSmartUser()) {
				getDashboard().showUpgradeDialog(user.getFreeNumber());
				return;
			}

			mSwitcherBlockAnonymous.setChecked(!mSwitcherBlockAnonymous.isChecked());
			ApplicationConfig.getInstance().setBlockAnonymousCaller(mSwitcherBlockAnonymous.isChecked());

		} catch (Throwable e) {
		}
	}

	/**
	 * Decides on or off from the profile's enabled URIs for the current push token, not from the
	 * switch. It edits a copy of the stored enabling set so the stored set is not changed here.
	 * For example, enabled {A, B} and a tap on B sends {A} and unchecks B. Non-smart users may
	 * enable a landline, but disabling one shows the upgrade dialog.
	 */
	private void toggleReachability(View view) {

		final ActivityDashboard dashboard = getDashboard();

		try {

			UserInfo user = ProfileHandler.getInstance().getUser();
			MtalkInfo info = (MtalkInfo) view.getTag();
			String uri = info.getUri();
			SwitchCompat control = mSwitchers.get(uri);

			Set<String> setupUris = user.getEnabledUris(PushHandler.getInstance().getToken());
			Set<String> updateUris = ApplicationConfig.getInstance().getEnablingUris();

			updateUris = updateUris != null ? new HashSet<>(updateUris) : new HashSet<>();

			boolean isEnabled = setupUris.contains(uri);
			if (!user.isSmartUser() && isEnabled) {
				getDashboard().showUpgradeDialog(info);
				return;
			}

			// The switch is set to the expected result before the request is sent;
			// onPushReachabilityChanged later redraws it from the profile.
			dashboard.showProgressDialog(R.string.loading);
			if (isEnabled) {
				updateUris.remove(uri);
				control.setChecked(false);
			} else {
				updateUris.add(uri);
				control.setChecked(true);
			}

			PushHandler.getInstance().changePushReachability(updateUris, "toggleReachability", this);
			mIsChangingPushReachability = true;

		} catch (Throwable e) {
			// If sending fails, the pending flag, progress dialog and toast are handled here,
			// because no callback will arrive.
			mIsChangingPushReachability = false;
			dashboard.dismissProgressDialog();
			CommonUtils.showToast(R.string.settings_change_error, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, true);
			Logger.loge(this, "toggleReachability():%s", StackTraceUtil.printStackTrace(e));
		}
	}

	/**
	 * When the landline cannot show a CLI, a message dialog offers a support button that opens
	 * help on the account-info topic, plus a cancel button that does nothing. Otherwise an input
	 * dialog lists CLI choices from CLIAdapter. Its text differs for Pro and Business numbers.
	 */
	private void setCLI(View view) {

		final ActivityDashboard dashboard = getDashboard();

		final MtalkInfo info = (MtalkInfo) view.getTag();
		if (!info.canShowCli()) {
			dashboard.showMessageDialog(
					CommonUtils.getHtmlFormattedText(R.string.settings_cannot_show_cli),
					getString(R.string.support),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface di, int which) {
							getDashboard().showHelp("TOPIC", HelpUtils.Topic.ACCOUNT_INFO.toString(), "MSG", getString(R.string.settings_cli));
						}
					},
					null,
					null,
					getString(R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface di, int which) {
						}
					},
					true);
		} else {

			String title = getString(R.string.settings_cli);
			CharSequence message = CommonUtils.getHtmlFormattedText(!info.isSmartNumberPro() && !info.isSmartNumberBusiness() ? R.string.settings_cli_details : R.string.settings_cli_details_smartnumberx);
			CLIAdapter adapter = new CLIAdapter(getActivity(), info);

			dashboard.showInputDialog(title, message, adapter, new InputDialogListener() {

				@Override
				public void onInput(Object input) {
					try {

						dashboard.showProgressDialog(R.string.loading);
						CLI cli = (CLI) input;
						// The transaction is stored in mTask so onViewDestroyed can cancel it. Its
						// result comes back through onSetCLIComplete.
						mTask = new SetCLI(info.getUri(), cli, FragmentSettings.this);

					} catch (Throwable e) {
						// A failure here gets the same toast as a failed request.
						dashboard.dismissProgressDialog();
						CommonUtils.showToast(R.string.settings_change_error, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, true);
					}
				}

				@Override
				public void onCancel() {
				}

				@Override
				public void onDismiss() {
				}
			});
		}

	}

	/**
	 * The change counts as successful only when the requested URI set equals the resulting set;
	 * otherwise an error toast appears. In both cases the pending flag is cleared and the switches
	 * are redrawn from the profile.
	 */
	@Override
	public void onPushReachabilityChanged(Set<String> updateUris, Set<String> setupUris) {

		try {
			mIsChangingPushReachability = false;

			getDashboard().dismissProgressDialog();

			if (CommonUtils.equals(updateUris, setupUris)) {
				Logger.logd(this, "onPushReachabilityChanged():OK => enabledUris(%s)", setupUris);
			} else {
				Logger.loge(this, "onPushReachabilityChanged():KO => enabledUris(%s)", setupUris);
				CommonUtils.showToast(R.string.settings_change_error, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, true);
			}

			updateReachabilityUI();

		} catch (Throwable e) {
		}
	}

	/**
	 * A "result" of "OK" starts a user refresh and returns without dismissing the progress dialog
	 * here. Any other result, a missing field or an exception falls through to dismiss the dialog
	 * and show the error toast.
	 */
	@Override
	public void onSetCLIComplete(final JSONObject response, final CLI cli, final APITransactionBase transaction) {

		try {
			mTask = null;

			String result = CommonUtils.getJSONStringValue(response, "result");

			if (CommonUtils.equals("OK", result)) {
				Logger.logd(this, "onSetCLIComplete()=>OK");
				ProfileHandler.getInstance().refreshUser(getDashboard());
				return;
			}
			Logger.loge(this, "onSetCLIComplete()=>KO");
		} catch (Throwable e) {
			Logger.loge(this, "onSetCLIComplete():%s", StackTraceUtil.printStackTrace(e));
		}

		getDashboard().dismissProgressDialog();
		CommonUtils.showToast(R.string.settings_change_error, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, true);
	}

	/**
	 * Finishes the tap that asked for permission: once contacts access is granted, the switch is
	 * shown and unknown blocking is turned on through the normal toggle, unless it is already on.
	 * If access is denied, nothing changes.
	 */
	public void onPermissionRequestComplete() {
		if (PermissionsManager.getInstance().hasReadContactsPermissions()) {
			mSwitcherBlockUnknown.setVisibility(View.VISIBLE);
			if (!ApplicationConfig.getInstance().getBlockUnknownCaller()) {
				toggleBlockUnknown();
			}
		}
	}

	/**
	 * Hides the battery row once the app already ignores battery optimizations, and shows it
	 * otherwise.
	 */
	public void onBatteryOptimizationsRequestComplete() {
		mBatteryOptimization.setVisibility(PowerHandler.getInstance().isIgnoringBatteryOptimizations() ? View.GONE : View.VISIBLE);
	}
}
