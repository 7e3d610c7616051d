/*
 * Screen where the user types the SMS PIN sent to the provisioning mobile number. Each edit is
 * checked, and a valid PIN enables the go-ahead button; the first valid PIN is also submitted
 * without a tap. Submitting goes through goAhead, which needs a network connection and calls the
 * base class's validateCode. onLoginStart and onLoginComplete lock and unlock the button around
 * that request. Both Back and "not received" set the provisioning status back to LOGIN and move
 * on, skipping the consistency check.
 */
package it.rentaria.mtalk.activity.provisioning;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import it.rentaria.commons.api.oauth.LoginStatus;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.base.ActivityProvisioningSMSCodeValidationBase;
import it.rentaria.mtalk.bean.ProvisioningStatus;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.phonenumbers.PhoneNumbersUtils;

public class ActivityProvisioningInputSMSCode extends ActivityProvisioningSMSCodeValidationBase implements View.OnClickListener, TextWatcher {

	public View getRootView() {
		return findViewById(R.id.v_root);
	}

	private TextView mGoAhead;
	private EditText mEditText;
	private TextView mNotReceived;
	/**
	 * True from onCreate until the first valid code is submitted automatically; after that, a
	 * valid code needs a tap or the keyboard's Done action.
	 */
	private boolean mAutoTap;

	protected Integer getNavigationBarColor() {
		return CommonUtils.getColor(R.color.white);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setLayout();

		// Relies on setLayout having assigned mEditText just above.
		mEditText.requestFocus();

		mAutoTap = true;
	}

	@Override
	public void onBackPressed() {
		// LOGIN is recorded before launchNextActivity, with the action that skips the consistency
		// check.
		ProfileHandler.getInstance().setProvisioningStatus(ProvisioningStatus.LOGIN);
		launchNextActivity("ACTION_SKIP_CONSISTENCY_CHECK");
	}

	private void setLayout() {

		final Typeface ralewayBold = FontsCache.getInstance().getFont(FontsCache.FontId.RALEWAY_BOLD, this);
		final Typeface robotoRegular = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR, this);
		final Typeface robotoMedium = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_MEDIUM, this);

		final TextView tvTitle = findViewById(R.id.tv_title);
		tvTitle.setLines(1);
		tvTitle.setSingleLine(true);
		tvTitle.setTypeface(ralewayBold);

		final TextView tvDescription = findViewById(R.id.tv_description);
		tvDescription.setLines(2);
		tvDescription.setSingleLine(false);
		tvDescription.setTypeface(robotoMedium);
		// The provisioning mobile number is formatted with region "IT", inserted into the format
		// string and rendered as HTML over two lines.
		tvDescription.setText(CommonUtils.getHtmlFormattedText(String.format(getString(R.string.provisioning_input_sms_code_description_format), PhoneNumbersUtils.getFormattedPhoneNumberByApiFormat(ApplicationConfig.getInstance().getProvisioningMobile(), "IT"))));

		final View vInputCode = findViewById(R.id.v_input_code);
		vInputCode.setOnClickListener(this);
				
		final ImageView ivRight = vInputCode.findViewById(R.id.iv_right);
		ivRight.setImageResource(R.mipmap.pin_sms);
		ivRight.setVisibility(View.VISIBLE);
		
		mEditText = vInputCode.findViewById(R.id.et_input);
		mEditText.setInputType(CommonUtils.getTextInputTypeNumber());
		mEditText.setTypeface(robotoRegular);
		mEditText.addTextChangedListener(this);
		mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// With the button enabled, goAhead runs and false is returned, so default handling
				// of Done still happens; any other action id also returns false.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (mGoAhead.isEnabled()) {
						goAhead();
					} else {
						// consume the action while the code is not valid
						return true;
					}
				}
				return false;
			}
		});

		vInputCode.findViewById(R.id.tv_label).setVisibility(View.GONE);

		mGoAhead = findViewById(R.id.v_goahead);
		mGoAhead.setOnClickListener(this);
		// Stays disabled until afterTextChanged finds a valid PIN.
		mGoAhead.setEnabled(false);
		setupLargestRoundedButton(mGoAhead, R.drawable.ripple_bigroundedrect_mtalk_red, R.color.white, R.string.provisioning_go_ahead, robotoMedium);

		mNotReceived = findViewById(R.id.tv_not_received);
		mNotReceived.setOnClickListener(this);
		mNotReceived.setText(R.string.provisioning_input_sms_code_not_received);
		mNotReceived.setTextColor(CommonUtils.getColor(R.color.provisioning_text_color));
		CommonUtils.setViewLayoutMarginBottom(mNotReceived, (int) CommonUtils.dpToPx(this, 10));
		mNotReceived.setEnabled(true);
		mNotReceived.setTypeface(robotoRegular);
	}

	@Override
	protected void onRootViewLayoutComplete() throws Throwable {
		super.onRootViewLayoutComplete();

		adjustLayout();

		// Skips showing the keyboard when the activity is already finishing.
		if (!isFinishing()) {
			setVirtualKeyboardVisibility(mEditText, true);
		}
	}

	private void adjustLayout() {
		int minTextSize = CommonUtils.getDimensionInSp(this, R.dimen.min_text_size);

		final TextView tvTitle = findViewById(R.id.tv_title);
		// Autosize runs from the minimum size up to the current size in 1sp steps, so text can
		// only shrink to fit.
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvTitle, minTextSize, CommonUtils.getTextViewTextSizeSp(tvTitle), 1, TypedValue.COMPLEX_UNIT_SP);

		final TextView tvDescription = findViewById(R.id.tv_description);
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvDescription, minTextSize, CommonUtils.getTextViewTextSizeSp(tvDescription), 1, TypedValue.COMPLEX_UNIT_SP);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.v_input_code: {
				mEditText.requestFocus();
				setVirtualKeyboardVisibility(mEditText, true);
				break;
			}
			case R.id.v_goahead: {
				goAhead();
				break;
			}
			case R.id.tv_not_received: {
				setVirtualKeyboardVisibility(mEditText, false);
				// Hides the keyboard, then takes the same path as Back.
				onBackPressed();
				break;
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {

		boolean valid = false;

		try {
			// mCode is overwritten on every edit, including to empty text, so it always holds the
			// field's current content.
			mCode = s.toString();

			if (CommonUtils.isNotEmpty(mCode)) {
				// Empty text skips validation and leaves valid false; an exception is logged and
				// also leaves the button disabled.
				valid = CommonUtils.validateSmsPin(mCode);
			}
		} catch (Throwable t) {
			Logger.loge(this, "afterTextChanged():%s", StackTraceUtil.printStackTrace(t));
		}

		mGoAhead.setEnabled(valid);

		// submit automatically only the first time a valid code is entered
		if (valid && mAutoTap) {
			mAutoTap = false;
			goAhead();
		}
	}

	private void goAhead() {
		try {
			// With no connection, goAhead returns without validating or hiding the keyboard.
			if (isNetworkConnectionAvailable()) {
				setVirtualKeyboardVisibility(null, false);
				validateCode();
			}
		} catch (Throwable t) {
			// A failure is reported as CANCELLED, which makes the button clickable again through
			// onLoginComplete.
			onLoginComplete(LoginStatus.CANCELLED, null);
			Logger.loge(this, "goAhead():%s", StackTraceUtil.printStackTrace(t));
		}
	}

	@Override
	protected void onLoginStart() {
		// Only clickability is turned off, to block repeat taps during the request; the enabled
		// look is kept.
		mGoAhead.setClickable(false);
		super.onLoginStart();
	}

	@Override
	protected void onLoginComplete(LoginStatus loginStatus, DialogInterface.OnClickListener listener) {
		// Only a non-GRANT result makes the button clickable again; after GRANT it stays locked.
		if (loginStatus != LoginStatus.GRANT) {
			mGoAhead.setClickable(true);
		}
		super.onLoginComplete(loginStatus, listener);
	}

	protected int getLayoutId() {
		return R.layout.activity_provisioning_input_sms_code;
	}

	protected boolean isHeaderBackVisible() {
		return true;
	}

	protected boolean isHeaderHelpVisible() {
		return true;
	}

}
