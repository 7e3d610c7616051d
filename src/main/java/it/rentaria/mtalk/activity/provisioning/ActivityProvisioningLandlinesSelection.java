/*
 * Lists the user's landlines, each with a switch preset to on. Go-ahead sends the URIs of the
 * switched-on landlines to PushHandler and waits for onPushReachabilityChanged, then moves on,
 * skipping the consistency check. Row i in mLandlinesContainer shows landline i of mLandlines, and
 * both onClick and goAhead rely on this index match. If the user has no landlines, the user is
 * invalidated and the task's activities are finished instead of building the layout.
 */
package it.rentaria.mtalk.activity.provisioning;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.TextViewCompat;

import it.rentaria.commons.api.oauth.LoginHandlerBase;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.commons.utils.Logger;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.base.ActivityHelpedProvisioningBase;
import it.rentaria.mtalk.bean.MtalkInfo;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.mtalk.pushservice.PushHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActivityProvisioningLandlinesSelection extends ActivityHelpedProvisioningBase implements View.OnClickListener,
		PushHandler.PushReachabilityChangedListener {

	public View getRootView() {
		return findViewById(R.id.v_root);
	}

	/**
	 * Filled once in onCreate from the profile; created in the constructor, so it is never null.
	 */
	private final List<MtalkInfo> mLandlines;
	private TextView mGoahed;
	private ViewGroup mLandlinesContainer;

	public ActivityProvisioningLandlinesSelection() {
		super();
		mLandlines = new ArrayList<MtalkInfo>();
	}

	protected Integer getNavigationBarColor() {
		return CommonUtils.getColor(R.color.white);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		try {
			// Any failure while reading the user or its landlines leaves the list empty, which the
			// branch below treats as the no-landlines case.
			mLandlines.addAll(ProfileHandler.getInstance().getUser().getLandlines());
		} catch (Throwable ignore) {
		}

		if (mLandlines.isEmpty()) {
			try {
				Logger.loge(this, "onCreate():unxpected empty landlines");
				ProfileHandler.getInstance().invalidateUser(LoginHandlerBase.LogoutReason.UnauthorizedUser);
				// finishAffinity closes this activity and the ones below it in the same task.
				finishAffinity();
			} catch (Throwable ignore) {
			}
		} else {
			setLayout();
			// Runs only when there are landlines and the layout has been built.
			onConsistencyCheckComplete();
		}
	}

	private void setLayout() {

		final Typeface ralewayBold = FontsCache.getInstance().getFont(FontsCache.FontId.RALEWAY_BOLD, this);
		final Typeface robotoMedium = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_MEDIUM, this);

		mLandlinesContainer = findViewById(R.id.v_landlines_container);

		final TextView tvTitle = findViewById(R.id.tv_title);
		tvTitle.setTypeface(ralewayBold);
		tvTitle.setText(CommonUtils.getHtmlFormattedText(R.string.provisioning_landlines_selection));

		mGoahed = findViewById(R.id.v_goahead);
		mGoahed.setOnClickListener(this);
		mGoahed.setEnabled(true);
		setupLargestRoundedButton(mGoahed, R.drawable.ripple_bigroundedrect_mtalk_red, R.color.white, R.string.provisioning_go_ahead, robotoMedium);

		try {
			// An exception at one row stops creating rows from that index on and is printed; rows
			// already added stay.
			for (int i = 0; (i < mLandlines.size()); i++) {
				addLandlineItem(i);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private void addLandlineItem(int index) throws Throwable {

		final MtalkInfo landline = mLandlines.get(index);
		// Inflated against the container without attaching, so the view gets the container's
		// layout params, which get the margins below.
		final View view = LayoutInflater.from(this).inflate(R.layout.component_selectable_landline, mLandlinesContainer, false);
		final Typeface robotoMedium = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_MEDIUM, this);
		final Typeface robotoRegular = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR, this);

		final TextView tvLabel = view.findViewById(R.id.tv_label);
		tvLabel.setText(landline.getFormattedLandlineLabelResId());
		tvLabel.setTypeface(robotoMedium);

		final TextView tvNumber = view.findViewById(R.id.tv_number);
		tvNumber.setText(landline.getPrimaryLandline().getDisplayName(ProfileHandler.getInstance().getUser().hasSingleCountryLandlines()));
		tvNumber.setTypeface(robotoRegular);

		final SwitchCompat swEnable = view.findViewById(R.id.sw_enable);
		// Every landline starts enabled.
		swEnable.setChecked(true);

		// the tag holds the item position, used by onClick
		view.setTag(index);
		view.setOnClickListener(this);

		final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		int m = (int) CommonUtils.dpToPx(this, 20);
		// With m as 20dp in pixels, row 0 gets margins (m, m, m, m) and row 1 gets (m, 0, m, m).
		// Each row's bottom margin alone spaces it from the next row, so the gap is m.
		lp.setMargins(m, ((index == 0) ? m : 0), m, m);

		mLandlinesContainer.addView(view, lp);
	}

	@Override
	protected void onRootViewLayoutComplete() throws Throwable {
		super.onRootViewLayoutComplete();

		adjustLayout();
	}

	private void adjustLayout() {
		int minTextSize = CommonUtils.getDimensionInSp(this, R.dimen.min_text_size);

		final TextView tvTitle = findViewById(R.id.tv_title);
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvTitle, minTextSize, CommonUtils.getTextViewTextSizeSp(tvTitle), 1, TypedValue.COMPLEX_UNIT_SP);

		final ScrollView vScroll = findViewById(R.id.v_scroll);
		final LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) vScroll.getLayoutParams();
		int scrollViewHeight = vScroll.getMeasuredHeight();
		// The target height is the container's content height plus 35dp.
		final int landlinesContainerHeight = mLandlinesContainer.getHeight() + (int)CommonUtils.dpToPx(this, 35);
		int targetScrollViewHeight = landlinesContainerHeight;

		int heightDiff = scrollViewHeight - targetScrollViewHeight;

		// shrink the scroll view to its content and give the spare weight to the bottom padding
		if (heightDiff >= 0) {
			// Example: weight 1, scroll height 1000px, target 600px gives heightDiff 400, so the
			// scroll weight becomes 0.6 and the bottom padding 0.4; the total weight stays 1. When
			// content is taller, nothing changes and the view scrolls.
			float weightPerPixel = lp1.weight / scrollViewHeight;
			float newWeight1 = weightPerPixel * (scrollViewHeight - heightDiff);
			lp1.weight = newWeight1;
			vScroll.setLayoutParams(lp1);

			final View vBottom = findViewById(R.id.v_bottom_padding);
			final LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) vBottom.getLayoutParams();
			float newWeight2 = weightPerPixel * heightDiff;
			lp2.weight = newWeight2;
			vBottom.setLayoutParams(lp2);
			vBottom.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.v_goahead: {
				goAhead();
				break;
			}
			case R.id.v_selectable_landline: {
				int i = (Integer) v.getTag();
				final SwitchCompat sw = mLandlinesContainer.getChildAt(i).findViewById(R.id.sw_enable);
				sw.setChecked(!sw.isChecked());
				break;
			}
		}
	}

	private void goAhead() {
		// Both outcomes below lead to the next activity, so clickability is not restored here.
		mGoahed.setClickable(false);
		try {
			// Collecting into a set merges duplicate URIs into one entry.
			Set<String> enabledUris = new HashSet<String>();
			for (int i = 0; (i < mLandlines.size()); i++) {
				if (((SwitchCompat) mLandlinesContainer.getChildAt(i).findViewById(R.id.sw_enable)).isChecked()) {
					enabledUris.add(mLandlines.get(i).getUri());
				}
			}

			// This activity is the listener; the result comes back in onPushReachabilityChanged,
			// which dismisses the progress dialog.
			PushHandler.getInstance().changePushReachability(enabledUris, "onLandlinesSelection", this);

			showProgressDialog(R.string.loading);
		} catch (Throwable t) {
			launchNextActivity("ACTION_SKIP_CONSISTENCY_CHECK");
		}
	}

	@Override
	public void onPushReachabilityChanged(Set<String> requestedUris, Set<String> enabledUris) {
		dismissProgressDialog();
		// A mismatch only logs a warning and shows a toast; navigation goes ahead either way.
		if (CommonUtils.equals(requestedUris, enabledUris)) {
			Logger.logd(this, "onPushReachabilityChanged():OK => enabledUris(%s)", enabledUris);
		} else {
			Logger.logw(this, "onPushReachabilityChanged():KO => enabledUris(%s)", enabledUris);
			CommonUtils.showToast(R.string.provisioning_landlines_selection_error, Gravity.CENTER, true);
		}
		launchNextActivity("ACTION_SKIP_CONSISTENCY_CHECK");
	}

	protected int getLayoutId() {
		return R.layout.activity_provisioning_landlines_selection;
	}

	protected boolean isHeaderBackVisible() {
		return false;
	}

	protected boolean isHeaderHelpVisible() {
		return true;
	}

}
