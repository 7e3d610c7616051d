package it.rentaria.mtalk.activity.provisioning;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.SmsOtp;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.base.ActivityProvisioningSMSCodeValidationBase;
import it.rentaria.mtalk.bean.ProvisioningStatus;
import it.rentaria.mtalk.protocol.ProfileHandler;

/**
 * Attende il codice di conferma via SMS
 */
public class ActivityProvisioningWaitingForSMSCode extends ActivityProvisioningSMSCodeValidationBase implements View.OnClickListener, SmsOtp.SmsOtpListener {
	/**
	 * Passed as the timeout to SmsOtp.startMonitoring when automatic SMS reading starts.
	 */
	private static final int SMS_MONITOR_TIMEOUT = 60000;
	private TextView mAlreadyReceived = null;
	private ProgressBar mProgressBar = null;

	@Override
	protected Integer getNavigationBarColor() {
		return CommonUtils.getColor(R.color.white);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_provisioning_waiting_for_sms_code;
	}

	@Override
	public View getRootView() {
		return findViewById(R.id.v_root);
	}

	@Override
	protected boolean isHeaderBackVisible() {
		return false;
	}

	@Override
	protected boolean isHeaderHelpVisible() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The views must be set up before the branch below, because both paths use mProgressBar
		// and mAlreadyReceived.
		setLayout();

		final String action = getIntent().getAction();
		// Monitoring starts only when the action begins with "ACTION_SKIP_CONSISTENCY_CHECK", or
		// in test mode. An empty action always goes straight to manual entry, even in test mode.
		if (CommonUtils.isNotEmpty(action) && (action.startsWith("ACTION_SKIP_CONSISTENCY_CHECK") || (isTestMode()))) {
			// Avvio il monitoraggio degli SMS in arrivo
			startSMSInboxMonitor();
		} else {
			mProgressBar.setVisibility(View.GONE);
			// Entro nella fase di validazione manuale del codice di conferma
			goAhead();
		}
	}

	private void setLayout() {
		final Typeface mRalewayBoldFont = FontsCache.getInstance().getFont(FontsCache.FontId.RALEWAY_BOLD, this);
		final Typeface mRobotoRegularFont = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR, this);

		TextView tvTitle = findViewById(R.id.tv_title);
		tvTitle.setLines(2);
		tvTitle.setSingleLine(false);
		tvTitle.setTypeface(mRalewayBoldFont);
		tvTitle.setText(CommonUtils.getHtmlFormattedText(R.string.provisioning_waiting_for_sms_code_title));

		mProgressBar = findViewById(R.id.pb_waiting);
		// INVISIBLE keeps the bar's space in the layout while it waits to be shown. Only the
		// manual path hides it with GONE.
		mProgressBar.setVisibility(View.INVISIBLE);

		mAlreadyReceived = findViewById(R.id.tv_already_received);
		mAlreadyReceived.setOnClickListener(this);
		mAlreadyReceived.setText(R.string.provisioning_waiting_for_sms_code_already_received);
		mAlreadyReceived.setTextColor(CommonUtils.getColor(R.color.provisioning_text_color));
		CommonUtils.setViewLayoutMarginBottom(mAlreadyReceived, (int)CommonUtils.dpToPx(this, 10));
		mAlreadyReceived.setEnabled(true);
		mAlreadyReceived.setTypeface(mRobotoRegularFont);
	}

	@Override
	protected void onRootViewLayoutComplete() throws Throwable {
		super.onRootViewLayoutComplete();
		adjustLayout();
	}

	private void adjustLayout() {
		// Ridimensiono automaticamente il testo del titolo tra la dimensione minima
		// e quella attuale, con passo di 1sp
		final int mMinTextSizeSp = CommonUtils.getDimensionInSp(this, R.dimen.min_text_size);
		final TextView tvTitle = findViewById(R.id.tv_title);
		final int mMaxTextSize = CommonUtils.getTextViewTextSizeSp(tvTitle);
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvTitle, mMinTextSizeSp, mMaxTextSize, 1, TypedValue.COMPLEX_UNIT_SP);

		ViewGroup.LayoutParams params = tvTitle.getLayoutParams();
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		tvTitle.setLayoutParams(params);

		// Prima di dimensionare la progressbar devo attendere che il titolo
		// sia stato correttamente dimensionato
		tvTitle.post(() -> {
			// Adeguo la larghezza della progress bar a quella del titolo
			ViewGroup.LayoutParams pParams = mProgressBar.getLayoutParams();
			pParams.width = tvTitle.getMeasuredWidth();
			mProgressBar.setLayoutParams(pParams);
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stop a run in progress
		SmsOtp.stopMonitoring(this);
	}

	private void startSMSInboxMonitor() {
		final int mResult = SmsOtp.startMonitoring(this, this, SMS_MONITOR_TIMEOUT);
		// Only a result of 0 counts as started. The button stays enabled so the user can stop
		// waiting and type the code.
		if (mResult == 0) {
			ProfileHandler.getInstance().setProvisioningStatus(ProvisioningStatus.INPUT_SMS_CODE);
			mAlreadyReceived.setEnabled(true);
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			// Monitoraggio non avviato: l'utente potra' sempre
			// inserire il codice manualmente
			goAhead();
		}
	}

	/*
	 * View.OnClickListener
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_already_received) {
			// Stop a run in progress
			SmsOtp.stopMonitoring(this);

			// Entro nella fase di validazione manuale del codice di conferma
			goAhead();
		}
	}

	/**
	 * Reached from onCreate, from the button, from an empty OTP result and from a failed automatic
	 * validation. The button is disabled first, so repeated triggers do nothing, and it is enabled
	 * again if the launch throws.
	 */
	private void goAhead() {
		try {
			// Disabilito il pulsante per evitare avvii multipli
			mAlreadyReceived.setEnabled(false);

			// Prima di uscire dallo stato di attesa SMS setto il provisioning
			// status al livello successivo
			ProfileHandler.getInstance().setProvisioningStatus(ProvisioningStatus.INPUT_SMS_CODE);

			// The next screen gets the same skip action that enables monitoring here.
			launchNextActivity("ACTION_SKIP_CONSISTENCY_CHECK");
		} catch (Throwable mThrowable) {
			// Ripristino lo stato del pulsante
			mAlreadyReceived.setEnabled(true);

			Logger.loge(this, "goAhead():%s",
						StackTraceUtil.printStackTrace(mThrowable));
		}
	}

	/*
	 * SmsOtpListener
	 */
	@Override
	public void OnSmsOtpComplete(String result) {
		Logger.logd(this, "OnSmsOtpComplete():result(%s)", result);

		// No code was read, so the user enters it by hand.
		if (CommonUtils.isEmpty(result)) {
			// Nessun codice ricevuto: proseguo il flusso
			goAhead();
		} else {
			try {
				// Memorizzo il codice ricevuto via SMS
				mCode = result;
	
				// Effettuo la validazione automatica del codice SMS ricevuto
				validateCode();
			} catch (Throwable mThrowable) {
				// A failed automatic validation falls back to manual entry, so the user is never
				// left on the waiting screen.
				Logger.loge(this, "OnSmsOtpComplete():%s", StackTraceUtil.printStackTrace(mThrowable));

				goAhead();
			}
		}
	}
}
