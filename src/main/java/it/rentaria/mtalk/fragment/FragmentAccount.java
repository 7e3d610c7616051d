/*
 * Builds and refreshes an account screen hosted by a dashboard. setLayout runs once per view and
 * sets every row's typeface, icon, label height and click handler. updateUI then reads the current
 * user profile and switches between two modes: a single free number shows a formatted header,
 * share button, upgrade row and extended rates; any other case lists each landline and shows the
 * plain rates row. Balance text comes from BalanceHandler: it is requested on each start, and the
 * handler calls back through onBalanceUpdated between the listener registration in onViewCreating
 * and its removal in onViewDestroyed. onClick routes taps by view id, and rows that act on a
 * landline carry their MtalkInfo in the view tag.
 */
package it.rentaria.mtalk.fragment;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.bean.DashboardFragment;
import it.rentaria.mtalk.bean.MtalkInfo;
import it.rentaria.mtalk.bean.UserInfo;
import it.rentaria.mtalk.fragment.base.FragmentBase;
import it.rentaria.mtalk.protocol.BalanceHandler;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.phonenumbers.PhoneNumbersUtils;

/**
 * Acts as its own click listener for every tappable row and as the balance listener, so both kinds
 * of event come back to this one instance.
 */
public class FragmentAccount extends FragmentBase implements View.OnClickListener, BalanceHandler.BalanceUpdatedListener
{
	private static final boolean FORCE_MULTIPLE_LANDLINES = false;

	private ImageView mShare;
	private TextView mHeaderTitle;
	private TextView mHeaderSubTitle;

	private View mLandlinesContainer;
	private ViewGroup mLandlinesList;

	private View mUpgrade;

	private TextView mBalance;

	private View mExtendedRatesContainer;

	private View mRates;

	private TextView mLoggedInAs;

	/**
	 * Sum of the upgrade row's label and sublabel heights, measured in setLayout. It is then set
	 * as the label height of rows whose sublabel is hidden, so single-line rows stay as tall as
	 * two-line rows.
	 */
	private int mNoSubLabelItemHeight;

	public FragmentAccount()
	{
		super(DashboardFragment.Account);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		try
		{
			// Requests a fresh balance on every start. Any failure is swallowed so the screen
			// still opens, and setBalance shows "--" if no balance can be read.
			BalanceHandler.getInstance().update(false);
		}
		catch (Throwable t_)
		{
		}
	}

	@Override
	protected void setLayout(View v_)
	{
		Typeface tfRobotoRegular = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR, getDashboard());
		Typeface tfRobotoCondensed = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_CONDENSED, getDashboard());

		// Header
		View header = v_.findViewById(R.id.v_header);
		mHeaderTitle = (TextView)header.findViewById(R.id.tv_title);
		mHeaderTitle.setTypeface(tfRobotoRegular);
		mHeaderSubTitle = (TextView)header.findViewById(R.id.tv_subtitle);
		mHeaderSubTitle.setTypeface(tfRobotoRegular);
		mShare = (ImageView)header.findViewById(R.id.iv_share);
		CommonUtils.selectableViewBackground(mShare, true);
		mShare.setClickable(true);
		mShare.setOnClickListener(this);

		mLandlinesContainer = v_.findViewById(R.id.v_landlines_container);
		TextView landlinesLabel = (TextView)mLandlinesContainer.findViewById(R.id.tv_landline_label);
		landlinesLabel.setTypeface(tfRobotoRegular);
		mLandlinesList = (ViewGroup)mLandlinesContainer.findViewById(R.id.v_landlines_list);

		//Upgrade
		mUpgrade = v_.findViewById(R.id.v_upgrade);
		mUpgrade.setClickable(true);
		mUpgrade.setOnClickListener(this);
		CommonUtils.selectableViewBackground(mUpgrade, false);
		ImageView icon = (ImageView)mUpgrade.findViewById(R.id.iv_left_icon);
		icon.setImageResource(R.mipmap.upgrade);
		CommonUtils.setViewPaddingRight(icon, (int)getResources().getDimension(R.dimen.header_half_padding));
		icon.setVisibility(View.VISIBLE);
		TextView subLabel = (TextView)mUpgrade.findViewById(R.id.tv_sublabel);
		// measure(0, 0) passes an UNSPECIFIED spec of size 0, giving the text's natural height.
		// This happens before the sublabel is hidden so its height can still be counted.
		subLabel.measure(0, 0);
		mNoSubLabelItemHeight = subLabel.getMeasuredHeight();
		subLabel.setVisibility(View.GONE);
		TextView label = (TextView)mUpgrade.findViewById(R.id.tv_label);
		label.setTypeface(tfRobotoRegular);
		label.setText(CommonUtils.getHtmlFormattedText(R.string.account_upgrade));
		label.measure(0, 0);
		// Example: a sublabel measuring 40 and a label measuring 50 give a stored row height of
		// 90.
		mNoSubLabelItemHeight += label.getMeasuredHeight();
		LayoutParams lp = label.getLayoutParams();
		// The layout params object is changed in place, so the new height takes effect when the
		// row is next laid out.
		lp.height = mNoSubLabelItemHeight;

		//Add landline
		View addLandline = v_.findViewById(R.id.v_add_landline);
		addLandline.setClickable(true);
		addLandline.setOnClickListener(this);
		CommonUtils.selectableViewBackground(addLandline, false);
		// The icon, label, subLabel and lp locals are reused for each row below; each row looks
		// its own views up again before changing them.
		icon = (ImageView)addLandline.findViewById(R.id.iv_left_icon);
		icon.setImageResource(R.mipmap.add);
		CommonUtils.setViewPaddingRight(icon, (int)getResources().getDimension(R.dimen.header_half_padding));
		icon.setVisibility(View.VISIBLE);
		label = (TextView)addLandline.findViewById(R.id.tv_label);
		label.setTypeface(tfRobotoRegular);
		label.setText(R.string.account_add_landline);
		lp = label.getLayoutParams();
		lp.height = mNoSubLabelItemHeight;
		subLabel = (TextView)addLandline.findViewById(R.id.tv_sublabel);
		subLabel.setVisibility(View.GONE);

		// Balance
		View balance = v_.findViewById(R.id.v_balance);
		balance.setClickable(true);
		balance.setOnClickListener(this);
		CommonUtils.selectableViewBackground(balance, false);
		label = (TextView)balance.findViewById(R.id.tv_label);
		label.setTypeface(tfRobotoRegular);
		label.setText(R.string.balance);
		mBalance = (TextView)balance.findViewById(R.id.tv_sublabel);
		mBalance.setTypeface(tfRobotoCondensed);
		icon = (ImageView)balance.findViewById(R.id.iv_right_icon);
		icon.setImageResource(R.mipmap.cart);
		icon.setVisibility(View.VISIBLE);

		//Extended rates (visible only with a single free number)
		mExtendedRatesContainer = v_.findViewById(R.id.v_extended_rates_container);
		// The whole extended rates block is one click target and leads to the same rates screen as
		// the plain rates row.
		mExtendedRatesContainer.setClickable(true);
		mExtendedRatesContainer.setOnClickListener(this);

		TextView extendedRatesLabel = (TextView)mExtendedRatesContainer.findViewById(R.id.tv_extended_rates_label);
		extendedRatesLabel.setTypeface(tfRobotoRegular);

		//Italy Fixed
		View ratesItem = mExtendedRatesContainer.findViewById(R.id.v_italian_rate_fixed);
		CommonUtils.setViewPaddingLeft(ratesItem, 0);
		TextView fixedLabel = (TextView)ratesItem.findViewById(R.id.tv_label);
		CommonUtils.setTextSizeByDimension(fixedLabel, R.dimen.daytime_text_size);
		fixedLabel.setTextColor(CommonUtils.getColor(R.color.gray));
		fixedLabel.setTypeface(tfRobotoRegular);
		fixedLabel.setText(R.string.account_italian_fixed);
		TextView fixedSubLabel = (TextView)ratesItem.findViewById(R.id.tv_sublabel);
		CommonUtils.setTextSizeByDimension(fixedSubLabel, R.dimen.common_text_size_small);
		fixedSubLabel.setTypeface(tfRobotoCondensed);
		fixedSubLabel.setText(R.string.account_italian_fixed_rate);
		icon = (ImageView)ratesItem.findViewById(R.id.iv_right_icon);
		icon.setVisibility(View.GONE);
		//Italy Mobile
		ratesItem = mExtendedRatesContainer.findViewById(R.id.v_italian_rate_mobile);
		label = (TextView)ratesItem.findViewById(R.id.tv_label);
		CommonUtils.setTextSizeByDimension(label, R.dimen.daytime_text_size);
		label.setTextColor(CommonUtils.getColor(R.color.gray));
		label.setTypeface(tfRobotoRegular);
		label.setText(R.string.account_italian_mobile);
		subLabel = (TextView)ratesItem.findViewById(R.id.tv_sublabel);
		CommonUtils.setTextSizeByDimension(subLabel, R.dimen.common_text_size_small);
		subLabel.setTypeface(tfRobotoCondensed);
		icon = (ImageView)ratesItem.findViewById(R.id.iv_right_icon);
		icon.setVisibility(View.GONE);
		subLabel.setText(R.string.account_italian_mobile_rate);

		TextView extendedRatesDescription = (TextView)mExtendedRatesContainer.findViewById(R.id.tv_extended_rates_description);
		extendedRatesDescription.setTypeface(tfRobotoCondensed);
		TextView mOtherRates = (TextView)mExtendedRatesContainer.findViewById(R.id.tv_other_rates);
		mOtherRates.setTypeface(tfRobotoCondensed);

		//Rates (hidden for a single free number)
		mRates = v_.findViewById(R.id.v_rates);
		mRates.setClickable(true);
		mRates.setOnClickListener(this);
		CommonUtils.selectableViewBackground(mRates, false);
		label = (TextView)mRates.findViewById(R.id.tv_label);
		label.setTypeface(tfRobotoRegular);
		label.setText(R.string.rates);
		lp = label.getLayoutParams();
		lp.height = mNoSubLabelItemHeight;
		subLabel = (TextView)mRates.findViewById(R.id.tv_sublabel);
		subLabel.setVisibility(View.GONE);

		//FAQ
		View item = v_.findViewById(R.id.v_faq);
		item.setClickable(true);
		item.setOnClickListener(this);
		CommonUtils.selectableViewBackground(item, false);
		label = (TextView)item.findViewById(R.id.tv_label);
		label.setTypeface(tfRobotoRegular);
		label.setText(R.string.account_faq);
		lp = label.getLayoutParams();
		lp.height = mNoSubLabelItemHeight;
		subLabel = (TextView)item.findViewById(R.id.tv_sublabel);
		subLabel.setVisibility(View.GONE);
		icon = (ImageView)item.findViewById(R.id.iv_right_icon);
		icon.setImageResource(R.mipmap.faq);
		icon.setVisibility(View.VISIBLE);

		//Support
		item = v_.findViewById(R.id.v_support);
		item.setClickable(true);
		item.setOnClickListener(this);
		CommonUtils.selectableViewBackground(item, false);
		label = (TextView)item.findViewById(R.id.tv_label);
		label.setTypeface(tfRobotoRegular);
		label.setText(R.string.account_support);
		lp = label.getLayoutParams();
		lp.height = mNoSubLabelItemHeight;
		subLabel = (TextView)item.findViewById(R.id.tv_sublabel);
		subLabel.setVisibility(View.GONE);
		icon = (ImageView)item.findViewById(R.id.iv_right_icon);
		icon.setImageResource(R.mipmap.support);
		icon.setVisibility(View.VISIBLE);

		//ToS
		item = v_.findViewById(R.id.v_terms_of_service);
		item.setClickable(true);
		item.setOnClickListener(this);
		CommonUtils.selectableViewBackground(item, false);
		label = (TextView)item.findViewById(R.id.tv_label);
		label.setTypeface(tfRobotoRegular);
		label.setText(R.string.account_terms_of_service);
		lp = label.getLayoutParams();
		lp.height = mNoSubLabelItemHeight;
		subLabel = (TextView)item.findViewById(R.id.tv_sublabel);
		subLabel.setVisibility(View.GONE);
		icon = (ImageView)item.findViewById(R.id.iv_right_icon);
		icon.setImageResource(R.mipmap.terms_of_service);
		icon.setVisibility(View.VISIBLE);

		//Communication preferences
		item = v_.findViewById(R.id.v_communication_preferences);
		item.setClickable(true);
		item.setOnClickListener(this);
		CommonUtils.selectableViewBackground(item, false);
		label = (TextView)item.findViewById(R.id.tv_label);
		label.setTypeface(tfRobotoRegular);
		label.setText(R.string.account_marketing_preferences);
		lp = label.getLayoutParams();
		lp.height = mNoSubLabelItemHeight;
		subLabel = (TextView)item.findViewById(R.id.tv_sublabel);
		subLabel.setVisibility(View.GONE);
		icon = (ImageView)item.findViewById(R.id.iv_right_icon);
		icon.setImageResource(R.mipmap.marketing_preferences);
		icon.setVisibility(View.VISIBLE);

		//Logged in as
		mLoggedInAs = (TextView)v_.findViewById(R.id.tv_logged_in_as);
		mLoggedInAs.setTypeface(tfRobotoRegular);
		//Logout
		TextView logout = (TextView)v_.findViewById(R.id.tv_logout);
		logout.setTypeface(tfRobotoRegular);
		logout.setClickable(true);
		logout.setOnClickListener(this);
	}

	/**
	 * Posted by updateUI when the header text changes. Its body is empty in this class.
	 */
	@Override
	protected void adjustLayout()
	{
	}

	@Override
	protected void onViewCreating()
	{
		try
		{
			// Registration here pairs with the removal in onViewDestroyed, so onBalanceUpdated
			// only reaches this fragment while its views exist.
			BalanceHandler.getInstance().registerListener(this);
		}
		catch (Throwable t_)
		{
		}
	}

	@Override
	protected void onViewDestroyed()
	{
		try
		{
			BalanceHandler.getInstance().unregisterListener(this);
		}
		catch (Throwable t_)
		{
		}
	}

	@Override
	public void updateUI(boolean refreshing_)
	{
		try
		{
			// Any failure from here on, such as a missing user or landline, is caught and logged
			// at the end, leaving the views as they were.
			UserInfo user = ProfileHandler.getInstance().getUser();

			// The header texts are captured before any change so they can be compared after this
			// update.
			CharSequence titleBefore = mHeaderTitle.getText();
			CharSequence subTitleBefore = mHeaderSubTitle.getText();

			// Single free number mode: the number itself becomes the header, and the share and
			// upgrade actions act on it through the view tags.
			if (user.hasSingleFreeNumber())
			{
				// In this branch the user's first landline is taken as the one free number.
				MtalkInfo landline = user.getLandlines().get(0);
				mHeaderTitle.setText(
					CommonUtils.getHtmlFormattedText(String.format(
						getString(R.string.account_title_freenumber_format),
					    landline.getPrimaryLandline().getDisplayName(user.hasSingleCountryLandlines()))));
				mHeaderSubTitle.setVisibility(View.VISIBLE);
				mShare.setVisibility(View.VISIBLE);
				// onClick reads this tag to know which landline to share.
				mShare.setTag(landline);
				//Hide the landlines container
				mLandlinesContainer.setVisibility(View.GONE);
				mUpgrade.setVisibility(View.VISIBLE);
				mUpgrade.setTag(landline);
				mRates.setVisibility(View.GONE);
				mExtendedRatesContainer.setVisibility(View.VISIBLE);
			}
			else
			{
				mHeaderTitle.setText(R.string.account);
				mHeaderSubTitle.setVisibility(View.GONE);
				mShare.setVisibility(View.GONE);
				//Add every landline
				mLandlinesContainer.setVisibility(View.VISIBLE);
				mUpgrade.setVisibility(View.GONE);

				// Old rows are cleared first so repeated calls to updateUI do not stack duplicate
				// landline rows.
				mLandlinesList.removeAllViews();
				for (MtalkInfo landline : user.getLandlines())
					addLandline(landline);

				mRates.setVisibility(View.VISIBLE);
				mExtendedRatesContainer.setVisibility(View.GONE);
			}

			setBalance();

			mLoggedInAs.setText(CommonUtils.getHtmlFormattedText(String.format(
				getString(R.string.account_logged_in_as_format), user.getMnetInfo().getDisplayname())));

			// While refreshing, no layout pass is scheduled. Otherwise a change in either header
			// text posts adjustLayout. Example: going from several landlines to one free number
			// replaces the plain account title with the formatted number, which triggers the post.
			if (!refreshing_)
			{
				if (CommonUtils.doesNotEqual(titleBefore, mHeaderTitle.getText()) ||
				    CommonUtils.doesNotEqual(subTitleBefore, mHeaderSubTitle.getText()))
				{
					// Need to adjust layout!
					((View)mHeaderTitle.getParent()).post(this::adjustLayout);
				}
			}
		}
		catch (Throwable throwable_)
		{
			Logger.loge(this, "updateUI():%s", StackTraceUtil.printStackTrace(throwable_));
		}
	}

	/**
	 * Inflates one action row for a landline and appends it to the list. The inflater gets the
	 * list as parent but does not attach, so the list's layout params are used and addView at the
	 * end attaches the row. A smart number makes the whole row the share target. Other numbers
	 * keep the row itself inert and expose two targets instead: the share icon and an upgrade
	 * label, both tagged with the landline.
	 */
	private void addLandline(MtalkInfo info_) throws Throwable
	{
		View view = LayoutInflater.from(getContext()).inflate(
			R.layout.component_action_item, mLandlinesList, false);
		boolean smartNumber = info_.isSmartNumber();
		Typeface tfRobotoMedium = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_MEDIUM, getDashboard());
		Typeface tfRobotoRegular = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR, getDashboard());
		Typeface tfRobotoCondensed = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_CONDENSED, getDashboard());

		TextView label = (TextView)view.findViewById(R.id.tv_label);
		label.setTextColor(CommonUtils.getColor(R.color.mtalk_red));
		// getFormattedLandlineLabelResId supplies the resource id for the row's title.
		label.setText(info_.getFormattedLandlineLabelResId());
		label.setTypeface(tfRobotoMedium);
		TextView subLabel = (TextView)view.findViewById(R.id.tv_sublabel);
		// The number's display form depends on whether all of the user's landlines share a single
		// country.
		subLabel.setText(info_.getPrimaryLandline().getDisplayName(
			ProfileHandler.getInstance().getUser().hasSingleCountryLandlines()));
		subLabel.setTypeface(tfRobotoRegular);

		ImageView icon = (ImageView)view.findViewById(R.id.iv_right_icon);
		icon.setImageResource(R.mipmap.share_black);
		icon.setVisibility(View.VISIBLE);

		if (smartNumber)
		{
			view.setTag(info_);
			// The row takes the list's own id so that onClick routes it to the share case. Every
			// smart number row therefore shares that id and is told apart only by its tag.
			view.setId(R.id.v_landlines_list);
			view.setClickable(true);
			view.setOnClickListener(this);
			CommonUtils.selectableViewBackground(view, false);
		}
		else
		{
			// The same half-header padding spaces the row's right edge and both sides of the icon
			// and the upgrade label.
			int pad = (int)getResources().getDimension(R.dimen.header_half_padding);

			CommonUtils.setViewPaddingRight(view, pad);

			icon.setTag(info_);
			icon.setClickable(true);
			icon.setFocusable(true);
			icon.setOnClickListener(this);
			LayoutParams lp = icon.getLayoutParams();
			// The icon and the upgrade label get the single-line row height so their ripple or
			// press area spans the full row.
			lp.height = mNoSubLabelItemHeight;
			CommonUtils.setViewPaddingLeftRight(icon, pad, pad);
			icon.setBackgroundResource(R.drawable.ripple_circle_white);

			label = (TextView)view.findViewById(R.id.tv_right_label);
			label.setText(CommonUtils.getHtmlFormattedText(R.string.account_upgrade_small));
			label.setTypeface(tfRobotoCondensed);
			label.setVisibility(View.VISIBLE);
			// onClick reads this tag to find the number to upgrade.
			label.setTag(info_);
			label.setClickable(true);

			CommonUtils.setViewPaddingLeftRight(label, pad, pad);

			lp = label.getLayoutParams();
			lp.height = mNoSubLabelItemHeight;

			label.setOnClickListener(this);

			CommonUtils.selectableViewBackground(label, false);
		}

		mLandlinesList.addView(view);
	}

	protected void setBalance()
	{
		// "--" is shown whenever any step of the balance chain throws, including when no balance
		// has been fetched yet.
		String balance = "--";
		try
		{
			balance = BalanceHandler.getInstance().getBalance().getMnetBalance().getHtml();
		}
		catch (Throwable t_)
		{
		}
		// The balance HTML, or the fallback, is placed into the format string and the result is
		// rendered as formatted text.
		mBalance.setText(CommonUtils.getHtmlFormattedText(String.format(getString(R.string.account_balance_format), balance)));
	}

	/**
	 * Opens the platform share flow with text of the form "<displayname> <number>", using the same
	 * number display rule as the landline rows. Any failure, for example a missing profile, is
	 * swallowed, so the tap then does nothing.
	 */
	private void shareLandline(MtalkInfo info_)
	{
		try
		{
			String displayname = ProfileHandler.getInstance().getUser().getMnetInfo().getDisplayname();
			CommonUtils.shareText(getDashboard(), getString(R.string.account_share_subject),
			                      String.format("%s %s",
			                                    displayname,
			                                    info_.getPrimaryLandline().getDisplayName(
			                                        ProfileHandler.getInstance().getUser().hasSingleCountryLandlines())),
			                      getString(R.string.account_share_title));
		}
		catch (Throwable t_)
		{
		}
	}

	@Override
	public void onClick(View view_)
	{
		// The share and upgrade cases read the MtalkInfo from the view tag. That tag is set on the
		// header share icon and the upgrade row in updateUI, and on the row, icon or label in
		// addLandline.
		switch (view_.getId())
		{
			case R.id.iv_share:
			case R.id.iv_right_icon:
			case R.id.v_landlines_list:
				// The share icon in the header and the icons, rows and labels built in addLandline
				// all end here.
				shareLandline((MtalkInfo)view_.getTag());
				break;
			case R.id.v_balance:
				getDashboard().buyCredit();
				break;
			case R.id.v_add_landline:
				getDashboard().addNumber();
				break;
			case R.id.v_upgrade:
			case R.id.tv_right_label:
				MtalkInfo mtalkInfo = (MtalkInfo)view_.getTag();
				// The primary number's E.164 form is converted to the API format with "IT" as the
				// region before the upgrade flow starts.
				String number = PhoneNumbersUtils.getNumberInAPIFormat(mtalkInfo.getPrimaryLandline().getNumberE164(), "IT");
				getDashboard().freeToSmartNumberUpgrade(number);
				break;
			case R.id.v_rates:
			case R.id.v_extended_rates_container:
				getDashboard().showRates();
				break;
			case R.id.v_faq:
				getDashboard().showFAQ();
				break;
			case R.id.v_support:
				try
				{
					// Failures while reading the contact email are swallowed, so the help screen
					// is not opened in that case.
					getDashboard().showHelp("EMAIL", ProfileHandler.getInstance().getContactEmail());
				}
				catch (Throwable t_)
				{
				}
				break;
			case R.id.v_terms_of_service:
				getDashboard().showServiceConditions();
				break;
			case R.id.v_communication_preferences:
				getDashboard().showCommunicationPreferences();
				break;
			case R.id.tv_logout:
				getDashboard().logout();
				break;
		}
	}

	@Override
	public void onBalanceUpdated()
	{
		// Only the balance text is rewritten. The rest of the screen waits for the next updateUI
		// call.
		setBalance();
	}

}
