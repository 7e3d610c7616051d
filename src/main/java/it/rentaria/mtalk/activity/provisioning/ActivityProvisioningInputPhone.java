/*
 * Screen that collects a mobile number, either during sign-up provisioning or in login mode, and
 * starts its SMS validation. Each edit is checked as an Italian mobile, and the go-ahead button is
 * enabled only for a valid number, stored in API format in mInput. After a confirmation dialog,
 * the number is saved to the application config and doGoAhead starts one of two request chains:
 * SendLightValidation alone, or CheckProxies followed by SendValidation. The listener callbacks
 * turn the JSON replies into a string resource id, where 0 means success. Success advances the
 * provisioning status and opens the next screen; any other id is shown as an error. onIdle
 * switches the screen between its busy and idle states, and mTask holds the one request in flight
 * so that it can be cancelled.
 */
package it.rentaria.mtalk.activity.provisioning;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.api.oauth.OAuthUtils;
import it.rentaria.commons.bean.ProxyType;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.CrashMonitor;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.PlatformUtils;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.base.ActivitySocialSignInProvisioningBase;
import it.rentaria.mtalk.analytics.FirebaseAnalyticsManager;
import it.rentaria.mtalk.bean.MobileValidationAction;
import it.rentaria.mtalk.bean.ProvisioningStatus;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.mtalk.protocol.api.SendLightValidation;
import it.rentaria.mtalk.protocol.api.SendValidation;
import it.rentaria.mtalk.protocol.api.oauth.CheckProxies;
import it.rentaria.mtalk.utils.MtalkUtils;
import it.rentaria.phonenumbers.PhoneNumbersUtils;

import org.json.JSONObject;

/**
 * Acts as its own click listener, text watcher and listener for all three request types, so every
 * callback arrives on this same instance.
 */
public class ActivityProvisioningInputPhone extends ActivitySocialSignInProvisioningBase
        implements View.OnClickListener, TextWatcher, SendLightValidation.SendLightValidationListener,
            CheckProxies.CheckProxiesListener, SendValidation.SendValidationListener {

    //region Constants
    public static final String INTENT_EXTRA_LOGIN_MODE = "LOGIN_MODE";
    //endregion

    //region Fields
    private boolean mLoginMode;
    /**
     * Phone number field; its text changes drive afterTextChanged.
     */
    private EditText mEditText;
    /**
     * Go-ahead button; it stays disabled until afterTextChanged accepts the number.
     */
    private TextView mGoAhead;
    /**
     * Disclaimer text; it opens a browser page when tapped and is visible only in test mode or
     * when adding to the network.
     */
    private TextView mDisclaimer;
    /**
     * Last checked input, converted to API format when valid and set to null when the prefix check
     * fails; goAhead formats it and saves it on confirmation.
     */
    private String mInput;
    /**
     * Chooses which request chain doGoAhead runs; onCreate closes the screen when no action can be
     * resolved.
     */
    private MobileValidationAction mMobileValidationAction;
    /**
     * Request in flight, cleared by each listener callback and cancelled by clearPendingTask on
     * progress-dialog cancel or destroy.
     */
    private APITransactionBase mTask;
    //endregion

    //region ActivityFramework events
    @Override
    protected void onCreate (Bundle savedInstanceState) {
         // The base class is set up first, so layout helpers and the intent are ready before the
         // fields below are filled.
         super.onCreate(savedInstanceState);

        // Any failure while reading the extra falls back to signup mode rather than aborting
        // creation.
        try {
             mLoginMode = (getIntent().hasExtra(INTENT_EXTRA_LOGIN_MODE)) ? getIntent().getBooleanExtra(INTENT_EXTRA_LOGIN_MODE, false) : false;
        } catch (Throwable exception) {
             mLoginMode = false;
        }

         // Must run before anything below touches mEditText, mGoAhead or mDisclaimer, since
         // setLayout is where they are looked up.
         setLayout();


        // Gets the application config
        ApplicationConfig applicationConfig = ApplicationConfig.getInstance();

        // Get the mobile validation action and ensuring its consistency
        mMobileValidationAction = MtalkUtils.getMobileValidationAction(this.getClass().getSimpleName());
        // The action is looked up by this class's simple name, so renaming the class changes which
        // action is found.
        Logger.logd(this, "onCreate():mMobileValidationAction(%s)", mMobileValidationAction);
        if (mMobileValidationAction == null) {
            Logger.loge(this, "onCreate():unexpected NULL mMobileValidationAction!");
            finishAffinity();
            return;
        }

        // Disclaimer visibility
        mDisclaimer.setVisibility((isTestMode() || (mMobileValidationAction == MobileValidationAction.ADDING_TO_MNET)) ? View.VISIBLE : View.INVISIBLE);

        // Input the mobile
        String mobile = applicationConfig.getProvisioningMobile();
        // The saved number is the API-format value written at confirmation, which passed the
        // two-character prefix check, so dropping two characters shows only the local part; for
        // example "39" followed by ten digits shows just the ten digits.
        String input = (CommonUtils.isNotEmpty(mobile) ? mobile.substring(2) : "");
        // Setting the text fires afterTextChanged, so a prefilled valid number enables the
        // go-ahead button right away.
        mEditText.setText(input);
        mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The keyboard's Done key mirrors a tap on the go-ahead button.
        mEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Returning true while the button is disabled consumes the key, so an invalid
                // number never reaches goAhead.
                if (!mGoAhead.isEnabled()) {
                    return true;
                }

                goAhead();

                return false;
            }

            return false;
        });
        // Puts the cursor after the prefilled digits.
        mEditText.setSelection(input.length());
        mEditText.requestFocus();
    }

    @Override
    public void onBackPressed() {
        // Login mode closes the whole task, while signup mode goes back a step by setting the
        // status to SIGNUP_AS.
        if (mLoginMode) {
            // Back key is disabled when signing-in is active
            if (isSigningIn()) {
                return;
            }

            // Default action
            finishAffinity();
        } else {
            // Updates the provisioning status
            ProfileHandler.getInstance().setProvisioningStatus(ProvisioningStatus.SIGNUP_AS);

            // Launches next activity skipping the provisioning consistency check
            launchNextActivity("ACTION_SKIP_CONSISTENCY_CHECK");
        }
    }
    //endregion

    //region ActivitySocialSignInProvisioningBase overrides
    @Override
    protected int getLayoutId() {
        return R.layout.activity_provisioning_input_phone;
    }

    @Override
    protected int getSocialLoginResId(boolean loginMode) {
        // A Google login view is used only in login mode; -1 means no social login view in signup
        // mode.
        return loginMode ? R.id.v_google_login : -1;
    }

    @Override
    protected  boolean isHeaderBackVisible() {
         return true;
    }

    @Override
    protected  boolean isHeaderHelpVisible() {
         return true;
    }

    @Override
    public View getRootView() {
        return findViewById(R.id.v_root);
    }

    @Override
    protected Integer getNavigationBarColor() {
        return CommonUtils.getColor(R.color.white);
    }
    //endregion

    //region Window layout methods

    private void setLayout() {
        // Fonts come from a shared cache keyed by font id.
        Typeface textFontBold = FontsCache.getInstance().getFont(FontsCache.FontId.RALEWAY_BOLD, this);
        Typeface textFontRegular = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR, this);
        Typeface textFontMedium = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_MEDIUM, this);

        // Layout
        setSocialLoginVisible(mLoginMode);

        // Title
        TextView title = findViewById(R.id.tv_title);
        // Title text depends on mLoginMode, which onCreate must set before calling setLayout.
        title.setText(mLoginMode ? R.string.provisioning_input_phone_title_login : R.string.provisioning_input_phone_title_signup);
        title.setLines(2);
        title.setSingleLine(false);
        title.setTypeface(textFontBold);

        // Description
        TextView description = findViewById(R.id.tv_description);
        description.setLines(1);
        description.setSingleLine(true);
        description.setTypeface(textFontMedium);

        // Input phone
        View vinput = findViewById(R.id.v_input_phone);
        // Tapping anywhere on the input row focuses the field and opens the keyboard, as handled
        // in onClick.
        vinput.setOnClickListener(this);

        // Phone flag
        ImageView left = vinput.findViewById(R.id.iv_left);
        left.setImageResource(R.mipmap.flag);
        left.setVisibility(View.VISIBLE);

        // Phone
        ImageView right = vinput.findViewById(R.id.iv_right);
        right.setImageResource(R.mipmap.phone);
        right.setVisibility(View.VISIBLE);

        mEditText = vinput.findViewById(R.id.et_input);
        mEditText.setInputType(CommonUtils.getTextInputTypePhone());
        mEditText.setTypeface(textFontRegular);
        mEditText.addTextChangedListener(this);

        // Label
        View tvLabel = vinput.findViewById(R.id.tv_label);
        tvLabel.setVisibility(View.GONE);

        // Go ahead
        mGoAhead = findViewById(R.id.v_goahead);
        mGoAhead.setOnClickListener(this);
        // Starts disabled; only afterTextChanged enables it.
        mGoAhead.setEnabled(false);
        setupLargestRoundedButton(mGoAhead, R.drawable.ripple_bigroundedrect_mtalk_red, R.color.white, R.string.provisioning_go_ahead, textFontMedium);

        // Disclaimer
        mDisclaimer = findViewById(R.id.tv_disclaimer);
        mDisclaimer.setOnClickListener(this);
        mDisclaimer.setText(R.string.provisioning_input_phone_disclaimer);
        mDisclaimer.setTextColor(CommonUtils.getColor(R.color.provisioning_text_color));
        // 10 dp is converted to pixels for the current screen density before being applied as the
        // bottom margin.
        CommonUtils.setViewLayoutMarginBottom(mDisclaimer, (int) CommonUtils.dpToPx(this, 10));
        mDisclaimer.setEnabled(true);
        mDisclaimer.setTypeface(textFontRegular);
    }

    /**
     * Runs once the root view has been laid out, so the auto-size bounds can use the measured text
     * sizes.
     */
    @Override
    protected void onRootViewLayoutComplete() throws Throwable {
        // Left to parent
        super.onRootViewLayoutComplete();

        // Adjusts the layout
        adjustLayout();

        // Brings up the virtual keyboard
        if (!isFinishing()) {
            // Skipped when the activity is already finishing, for example after onCreate called
            // finishAffinity.
            setVirtualKeyboardVisibility(mEditText, true);
        }
    }

    /**
     * Title, description and disclaimer shrink uniformly in 1 sp steps, from their current size
     * down to the min_text_size dimension, so long translations fit without growing past the
     * layout size.
     */
    private void adjustLayout() {
        final int minTextSizeSp = CommonUtils.getDimensionInSp(this, R.dimen.min_text_size);
        final int stepSp = 1;

        // Title
        TextView tvTitle = findViewById(R.id.tv_title);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvTitle, minTextSizeSp, CommonUtils.getTextViewTextSizeSp(tvTitle), stepSp, TypedValue.COMPLEX_UNIT_SP);

        // Description
        TextView tvDescription = findViewById(R.id.tv_description);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvDescription, minTextSizeSp, CommonUtils.getTextViewTextSizeSp(tvDescription), stepSp, TypedValue.COMPLEX_UNIT_SP);

        // Disclaimer
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mDisclaimer, minTextSizeSp, CommonUtils.getTextViewTextSizeSp(mDisclaimer), stepSp, TypedValue.COMPLEX_UNIT_SP);
    }

    //endregion

    //region Switching events
    @Override
    public void onClick(View view) {
        // The three clickable views registered in setLayout are handled by view id; other ids are
        // ignored.
        switch(view.getId()) {
            case R.id.v_goahead:
                goAhead();
                break;
            case R.id.tv_disclaimer:
                // The disclaimer URL comes from a string resource.
                launchBrowser(getString(R.string.provisioning_input_phone_disclaimer_url), false);
                break;
            case R.id.v_input_phone:
                mEditText.requestFocus();
                setVirtualKeyboardVisibility(mEditText, true);
                break;
            default:
        }
    }

    @Override
    public void onDestroy(){
        // The pending request is cancelled after the base class is torn down, so a validation in
        // flight does not outlive the screen.
        super.onDestroy();

        // Clears the pending task
        clearPendingTask();
    }
    //endregion

    //region TextWatcher iface
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Starts false, so empty input or any exception leaves the go-ahead button disabled.
        boolean valid = false;

        try {
            mInput = s.toString();
            if (CommonUtils.isNotEmpty(mInput)) {
                // The number is parsed with "IT" as the default region, so a number typed without
                // an international prefix is read as Italian.
                valid = PhoneNumbersUtils.isValidMobile(mInput, "IT");

                Logger.logd(this, "afterTextChanged():checking mInput(%s),isValidMobile(%b)", mInput, valid);
                if (valid) {
                    // After conversion, mInput holds the API format that later gets saved and
                    // sent.
                    mInput = PhoneNumbersUtils.getNumberInAPIFormat(mInput, "IT");
                    // Only Italian numbers are accepted
                    if (!mInput.startsWith("39")) {
                        // Clearing mInput keeps a number with another prefix from being confirmed,
                        // and the snackbar tells the user why.
                        mInput = null;
                        showSnackbar(CommonUtils.getHtmlFormattedText(R.string.provisioning_input_phone_mobile_warning), true);
                        valid = false;
                    }
                }
            }
        } catch (Throwable th) {
            valid = false;
            Logger.loge(this, "afterTextChanged():%s", StackTraceUtil.printStackTrace(th));
        }

        // The button is re-enabled or disabled on every edit, so it always reflects the current
        // text.
        mGoAhead.setEnabled(valid);
    }
    //endregion

    //region Methods
    private void goAhead() {
        // Busy mode comes first, which disables the field so mInput cannot change while the dialog
        // is open.
        try {
            // Sets loading mode
            onIdle(false);

            // Hides virtual keyboard
            setVirtualKeyboardVisibility(null, false);

            // Asks for confirmation
            showMessageDialog(CommonUtils.getHtmlFormattedText(String.format(getString(R.string.provisioning_input_phone_confirmation_format), PhoneNumbersUtils.getFormattedPhoneNumberByApiFormat(mInput, "IT"))),
                    getString(R.string.confirm),
                    (dialogInterface, i) -> {
                        // The confirm branch saves the checked number before doGoAhead, which
                        // reads it back from the config rather than from mInput.
                        ApplicationConfig applicationConfig = ApplicationConfig.getInstance();

                        // Save into config
                        applicationConfig.setProvisioningMobile(mInput);

                        // Also update crash monitor
                        if (applicationConfig.getPersonalDataDisclaimerAccepted()) {
                            // The crash monitor gets the number only if the personal data
                            // disclaimer was accepted.
                            CrashMonitor.setProvisioningMobile(mInput);
                        }

                        // Goes ahead with the validation
                        doGoAhead();
                    },
                    null, null,
                    getString(R.string.cancel),
                    (dialogInterface, i) -> {
                        // Cancel undoes the busy mode and reopens the keyboard after a 300 ms
                        // delay, letting the dialog close first.
                        onIdle(true);
                        Application.getInstance().getMainThreadHandler().postDelayed(() -> {
                            setVirtualKeyboardVisibility(mEditText, true);
                        }, 300);
                    },
                    true);
        } catch (Throwable th) {
            onIdle(true);
            Logger.loge(this, "goAhead():%s", StackTraceUtil.printStackTrace(th));
        }
    }


    private void clearPendingTask() {
        // Cancels the pending task if any
        if (mTask != null) {
            // Passing true asks the task to interrupt if it is already running; clearing the field
            // stops a second cancel.
            mTask.cancel(true);
            mTask = null;
        }
    }


    /**
     * The result is passed to the validation requests as their SMS retriever flag and depends only
     * on whether the device can use telephony.
     */
    private boolean useSMMRetriever() {
        Application.getInstance().isTestEnvironment();
        return PlatformUtils.isTelephonyCapable(this);
    }

    private void doGoAhead() {
        // Without a network connection, no request is made and the screen goes back to idle.
        if (isNetworkConnectionAvailable()) {
                // Set loading mode
                onIdle(false);

                // Sets the progress dialog
                DialogInterface.OnCancelListener cancelListener = dialogInterface -> {
                    // Cancelling the progress dialog cancels the request and closes the whole
                    // task, not just this screen.
                    try {
                        // Clears the pending task if any
                        clearPendingTask();
                        // Back
                        finishAffinity();
                    } catch (Throwable th) {
                        // ignored
                    }
                };
                showProgressDialog(R.string.loading, cancelListener, null);

                // Reads the number saved by the confirm branch in goAhead.
                String mobile = ApplicationConfig.getInstance().getProvisioningMobile();
                String email = null;
                // STANDALONE sends the code directly; the other actions first check the number
                // with CheckProxies, which then chains SendValidation.
                if (mMobileValidationAction == MobileValidationAction.STANDALONE) {
                    Logger.logd(this, "doGoAhead(%s): validating mobileInApiFormat(%s)...", mMobileValidationAction, mobile);
                    mTask = new SendLightValidation(ProxyType.PHONE, mobile, useSMMRetriever(), this);
                } else {
                    try {
                        String command;
                        // ADDING_TO_MNET leaves email null, and any other action sends the saved
                        // provisioning email with the create-user command.
                        if (mMobileValidationAction == MobileValidationAction.ADDING_TO_MNET) {
                            command = "mtalk.add-phone.app";
                        } else {
                            email = ApplicationConfig.getInstance().getProvisioningEmail();
                            command = "mtalk.create-user.app";
                        }

                        if (Application.getInstance().isDeveloperMode()) {
                            Logger.logd(this, "doGoAhead(%s):checking email(%s) and mobileInApiFormat(%s)...", mMobileValidationAction, email, mobile);
                        }

                        // Stored in mTask so cancel and destroy can stop it; the result comes back
                        // through onCheckProxiesComplete.
                        mTask = new CheckProxies(mobile, email, command, this);
                    } catch (Throwable th) {
                        Logger.loge(this, "doGoAhead(%s);%s", mMobileValidationAction, StackTraceUtil.printStackTrace(th));
                        // A failure while building the request restores idle mode, but the
                        // progress dialog shown above is still open.
                        onIdle(true);
                    }
                }
        } else {
            // Go back to idle mode
            onIdle(true);
        }
    }

    /**
     * true means idle, re-enabling input and dismissing the progress dialog, and false means busy;
     * the super sign-in calls are made directly, so the overrides below, which call back into
     * onIdle, do not recurse.
     */
    private void onIdle(boolean activate) {
        if (activate) {
            super.onSignInStop(0);

            dismissProgressDialog();
            mGoAhead.setClickable(true);
            mDisclaimer.setClickable(true);
            mEditText.setEnabled(true);
        } else {
            super.onSignInStart();

            mGoAhead.setClickable(false);
            mDisclaimer.setClickable(false);
            mEditText.setEnabled(false);
        }
    }

    @Override
    protected void onSignInStart() {
        // Social sign-in start from the base class puts this screen into busy mode too.
        onIdle(false);
    }

    @Override
    protected void onSignInStop(int errorCode) {
        super.onSignInStop(errorCode);

        // onIdle(true) also calls the base stop with 0 after the base has already been told the
        // real error code.
        onIdle(true);
    }

    @Override
    protected void onLoginStart() {
        // A login started from the base class shows a progress dialog before entering busy mode.
        showProgressDialog(R.string.loading);
        onSignInStart();
    }

    /**
     * errorCode is a string resource id, with 0 for success, produced by either validation
     * callback. The abused code still advances to manual code entry once the dialog is dismissed,
     * while other codes restore idle mode and only show the error.
     */
    private void onSendValidationComplete(int errorCode, boolean usingSMSRetriever) {
        // Error
        if (errorCode != 0) {
            if (errorCode == R.string.provisioning_input_phone_abused) {
                FirebaseAnalyticsManager.getInstance().onProvisioningEvent("validate_mobile");
                FirebaseAnalyticsManager.getInstance().onProvisioningEvent("mobile_abused");

                // Shows the warning and goes ahead
                showMessageDialog(CommonUtils.getHtmlFormattedText(errorCode), getString(R.string.ok),
                        (dialog, which) -> {
                            try {
                                // Updates the provisioning status
                                ProfileHandler.getInstance().setProvisioningStatus(ProvisioningStatus.INPUT_SMS_CODE);
                                // Skip the provisioning consistency check
                                launchNextActivity("ACTION_SKIP_CONSISTENCY_CHECK");
                            } catch (Throwable th) {
                                // ignored
                            }
                        },
                        null, null, null, null, false);
            } else {
                // Go back to idle mode
                onIdle(true);

                // Show the error
                showMessageDialog(CommonUtils.getHtmlFormattedText(errorCode), true);
            }
        } else {
            FirebaseAnalyticsManager.getInstance().onProvisioningEvent("validate_mobile");

            // Updates the provisioning status
            ProvisioningStatus provisioningStatus = usingSMSRetriever ? ProvisioningStatus.WAITING_FOR_SMS_CODE : ProvisioningStatus.INPUT_SMS_CODE;
            ProfileHandler.getInstance().setProvisioningStatus(provisioningStatus);

            // Goes to the next screen
            launchNextActivity("ACTION_SKIP_CONSISTENCY_CHECK");
        }
    }
    //endregion

    //region SendLightValidation.SendLightValidationListener iface

    @Override
    public void onSendLightValidationComplete(JSONObject result, boolean usingSMSRetriever) {
        // Holds a string resource id; 0 means the code was sent.
        int message = 0;

        Logger.logd(this, "onSendLightValidationComplete():hasResult(%b),usingSmsRetriever(%b)", (result != null), usingSMSRetriever);

        // The request has finished, so there is nothing left to cancel.
        mTask = null;

        // Process the result
        int errorCode = OAuthUtils.preProcessAPIResult(result);
        if (errorCode == 0) {
            // Preset so that an exception while parsing the reply ends as a generic error.
            message = R.string.generic_error;
            try {
                if (Application.getInstance().isDeveloperMode()) {
                    Logger.logd(this, "onSendLightValidationComplete():result(%s)", result);
                }

                String sent = CommonUtils.getJSONStringValue(result, "sent");
                String guid = CommonUtils.getJSONStringValue(result, "guid");

                // Only "OK" with a non-empty guid is success. "ABUSED" still saves the guid, but
                // is reported with the abused message, and a missing "sent" field counts as a
                // server error.
                if (CommonUtils.isNotEmpty(sent)) {
                    if (sent.equals("OK") && CommonUtils.isNotEmpty(guid)) {
                        // Saves the session guid
                        ApplicationConfig.getInstance().setLastSessionGuid(guid);
                        message = 0;
                    } else if (sent.equals("ABUSED")) {
                        ApplicationConfig.getInstance().setLastSessionGuid(guid);
                        message = R.string.provisioning_input_phone_abused;
                    } else {
                        message = R.string.generic_error;
                    }
                } else {
                    message = R.string.server_error;
                }
            } catch (Throwable th) {
                Logger.loge(this, "onSendLightValidationComplete():%s", StackTraceUtil.printStackTrace(th));
            }
        } else {
            // preProcessAPIResult returns a nonzero string resource id for a failed call, and that
            // id is shown as it is.
            message = errorCode;
        }

        dismissProgressDialog();

        // Passes the result to the private overload that handles the outcome.
        onSendValidationComplete(message, usingSMSRetriever);
    }
    //endregion

    //region CheckProxies.CheckProxiesListener iface
    @Override
    public void onCheckProxiesComplete(JSONObject result) {
        // Here 0 means either that a follow-up request was started or that nothing more needs
        // showing; only nonzero ids lead to the error dialog.
        int message = 0;

        Logger.logd(this, "onCheckProxiesComplete():hasResult(%b)", (result != null));

        mTask = null;

        // Process the result
        int errorCode = OAuthUtils.preProcessAPIResult(result);
        if (errorCode == 0) {
            // Preset so that an exception while parsing ends as a generic error.
            message = R.string.generic_error;
            try {
                if (Application.getInstance().isDeveloperMode()) {
                    Logger.logd(this, "onCheckProxiesComplete():result(%s)", result);
                }

                Integer conflict = CommonUtils.getJSONIntegerValue(result, "conflict");
                String guid = CommonUtils.getJSONStringValue(result, "guid");
                String phone = CommonUtils.getJSONStringValue(result, "phone");

                Logger.logd(this, "onCheckProxiesComplete():phone(%s),conflict(%s)", phone, conflict);
                // Both conflict and phone must be present, or the reply counts as a server error.
                if ((conflict != null) && CommonUtils.isNotEmpty(phone)) {
                    if ((conflict == 0)) {
                        // Conflict 0 with phone "NEW" or "PRESENT" and a guid saves the guid, then
                        // starts SendValidation, whose reply arrives in onSendValidationComplete
                        // with the progress dialog still open.
                        if (CommonUtils.isNotEmpty(guid) && (phone.equals("NEW") || (phone.equals("PRESENT")))) {
                            // Saves the session guid
                            ApplicationConfig.getInstance().setLastSessionGuid(guid);

                            // Validate the mobile number
                            mTask = new SendValidation(ProxyType.PHONE, ApplicationConfig.getInstance().getProvisioningMobile(), useSMMRetriever(), this);
                            message = 0;
                        } else {
                            message = R.string.generic_error;
                        }
                    } else {
                        // "ALREADY" means the number is already validated: the local status is
                        // rechecked and a toast is shown instead of an error dialog.
                        if (phone.equals("ALREADY")) {
                            // Reloads the local config
                            checkProvisioningStatusConsistencySafe();

                            CommonUtils.showToast(R.string.provisioning_input_phone_already_validated, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, true);
                            message = 0;
                        } else {
                            // "conflict" means the number belongs to someone else; any other phone
                            // value is a generic error.
                            if (phone.equals("conflict")) {
                                Logger.logw(this, "onCheckProxiesComplete():phone exists and it's not linked to user");
                                message = R.string.provisioning_input_phone_exists;
                            } else {
                                message = R.string.generic_error;
                            }
                        }
                    }
                } else {
                    message = R.string.server_error;
                }
            } catch (Throwable th) {
                Logger.loge(this, "onCheckProxiesComplete():%s", StackTraceUtil.printStackTrace(th));
            }
        } else {
            message = errorCode;
        }

        // Only errors reach this point with a nonzero id; success paths have already started the
        // next step.
        if (message != 0) {
            // Go back to idle mode
            onIdle(true);

            // Show the error
            showMessageDialog(CommonUtils.getHtmlFormattedText(message), true);
        }
    }
    //endregion

    //region SendValidation.SendValidationListener iface
    @Override
    public void onSendValidationComplete(JSONObject result, boolean usingSMSRetriever) {
        // Same reply handling as the light variant, except that no guid is read or saved here,
        // since CheckProxies already saved it.
        int message = 0;

        Logger.logd(this, "onSendValidationComplete():hasResult(%b)", (result != null));

        // The request has finished, so there is nothing left to cancel.
        mTask = null;

        // Process the result
        int errorCode = OAuthUtils.preProcessAPIResult(result);
        if (errorCode == 0) {
            message = R.string.generic_error;
            try {
                if (Application.getInstance().isDeveloperMode()) {
                    Logger.logd(this, "onSendValidationComplete():result(%s)", result);
                }

                String sent = CommonUtils.getJSONStringValue(result, "sent");
                // Success needs "sent" equal to "OK"; "ABUSED" maps to the abused message, which
                // still leads on to code entry.
                if (CommonUtils.isNotEmpty(sent)) {
                    if (sent.equals("OK")) {
                        message = 0;
                    } else if (sent.equals("ABUSED")) {
                        message = R.string.provisioning_input_phone_abused;
                    } else {
                        message = R.string.generic_error;
                    }
                } else {
                    message = R.string.server_error;
                }
            } catch (Throwable th) {
                Logger.loge(this, "onSendValidationComplete():%s", StackTraceUtil.printStackTrace(th));
            }
        } else {
            message = errorCode;
        }

        dismissProgressDialog();

        // Calls the private overload with the resource id; overload resolution picks it because
        // message is an int.
        onSendValidationComplete(message, usingSMSRetriever);
    }
    //endregion
}
