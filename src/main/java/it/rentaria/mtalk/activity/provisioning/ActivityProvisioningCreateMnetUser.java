/*
 * Drives a form that either creates a new Mnet account or fills in the details an existing one
 * still lacks, picking the mode from whether the current user already has MnetInfo. Every edit
 * reruns validateInput, which enables the go-ahead button only when each visible, unmasked field
 * passes; fields the server already holds are masked read-only. The municipality field is an
 * autocomplete: typed text becomes a name filter, a delayed Comuni request returns JSON that a
 * MunicipalitiesLoader parses into a hint list, and picking an entry fills the postcode. Go-ahead
 * saves the inputs to ApplicationConfig, then chains an optional email proxy check and an optional
 * postcode check before sending ValidationAction or MnetProfile; success goes through a token or
 * user refresh into onUserUpdated, which sets the provisioning status and starts the next
 * activity. A failure anywhere on that chain ends in onError, which dismisses the progress dialog
 * and makes the button clickable again.
 */
package it.rentaria.mtalk.activity.provisioning;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.TextViewCompat;

import it.rentaria.commons.Application;
import it.rentaria.commons.adapter.HintAdapterBase;
import it.rentaria.commons.adapter.MunicipalitiesHintAdapter;
import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.api.ComuniBase;
import it.rentaria.commons.api.oauth.LoginHandlerBase;
import it.rentaria.commons.api.oauth.LoginStatus;
import it.rentaria.commons.api.oauth.OAuthUtils;
import it.rentaria.commons.bean.MunicipalitiesFilter;
import it.rentaria.commons.bean.Municipality;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.MunicipalitiesLoader;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.base.ActivityHelpedProvisioningBase;
import it.rentaria.mtalk.analytics.FirebaseAnalyticsManager;
import it.rentaria.mtalk.bean.MnetAccountType;
import it.rentaria.mtalk.bean.MnetInfo;
import it.rentaria.mtalk.bean.ProvisioningStatus;
import it.rentaria.mtalk.bean.UserInfo;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.protocol.LoginHandler;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.mtalk.protocol.api.Comuni;
import it.rentaria.mtalk.protocol.api.oauth.CheckProxies;
import it.rentaria.mtalk.protocol.api.oauth.MnetProfile;
import it.rentaria.mtalk.protocol.api.oauth.ValidationAction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The activity itself is the listener for its views, its text and focus events, the hint adapter's
 * data and every API task it starts, so all callbacks land on the main-thread state held in the
 * fields below.
 */
public class ActivityProvisioningCreateMnetUser extends ActivityHelpedProvisioningBase implements
        View.OnClickListener,
        TextWatcher,
        View.OnFocusChangeListener,
        LoginHandlerBase.LoginCompleteListener,
        ProfileHandler.UserUpdatedListener,
        ComuniBase.ComuniListener,
        MunicipalitiesLoader.MunicipalitiesLoaderListener,
        AdapterView.OnItemClickListener,
        HintAdapterBase.DataSource,
        ViewTreeObserver.OnScrollChangedListener,
        MnetProfile.MnetProfileListener,
        CheckProxies.CheckProxiesListener,
        ValidationAction.ValidationActionListener,
        TextView.OnEditorActionListener
{

    /**
     * Delay in milliseconds between a municipality text change and the run of
     * mMunicipalityAPIDelayer, so a request is not sent for every single keystroke.
     */
    private static final int    API_REQUEST_HYSTERESIS_MS   = 300;// ms

    /**
     * Each row is view id, input type, label and hint string id, and the key the server uses for
     * that field. The order matters: setLayout handles the municipality row before the postcode
     * row so a restored selection can override the postcode, adjustLayout gives the last row no
     * bottom margin, and onValidationActionComplete lists rejected fields in this order.
     */
    private static final Object[][] FIELDS_DESCRIPTION  =   {//view id,input type,string id,api key
            {R.id.v_email,              CommonUtils.getTextInputTypeEmail(),            R.string.provisioning_create_mnet_user_email,               "email"},
            {R.id.v_name,              CommonUtils.getTextInputTypeCapWords(),          R.string.provisioning_create_mnet_user_name,                "first_name"},
            {R.id.v_surname,           CommonUtils.getTextInputTypeCapWords(),          R.string.provisioning_create_mnet_user_surname,             "last_name"},
            {R.id.v_business_name,     CommonUtils.getTextInputTypeCapWords(),          R.string.provisioning_create_mnet_user_business_name,       "business_name"},
            {R.id.v_municipality,       CommonUtils.getTextInputTypeCapWords(),         R.string.provisioning_create_mnet_user_municipality,        "istat_code"},
            {R.id.v_address,            CommonUtils.getTextInputTypeCapWords(),         R.string.provisioning_create_mnet_user_address,             "address"},
            {R.id.v_postcode,           CommonUtils.getTextInputTypeNumber(),           R.string.provisioning_create_mnet_user_postcode,            "postcode"},
            {R.id.v_tax_code,     CommonUtils.getTextInputTypeCapChars(),   R.string.provisioning_create_mnet_user_taxcode,  "cf"},
            {R.id.v_vat_number,     CommonUtils.getTextInputTypeNumber(),    R.string.provisioning_create_mnet_user_vat,                 "pi"},
    };

    /**
     * Red marks a focused field's label and border and the company label when the switch is on;
     * light gray marks an unfocused, filled label and the private state.
     */
    private final int           mColorFieldSelected     = CommonUtils.getColor(R.color.mtalk_red);
    private final int           mColorFieldUnselected   = CommonUtils.getColor(R.color.lightgray);
    /**
     * The hint text turns transparent while a field has focus, because the label above the field
     * then shows the same string.
     */
    private final int           mColorVisibleHint       = CommonUtils.getColor(R.color.hint_color);
    private final int           mColorInvisibleHint     = CommonUtils.getColor(R.color.transparent);

    private TextView            mTitle;
    private View                mAccountType;
    private TextView            mAccountTypeLabel;
    private SwitchCompat        mAccountTypeSwitcher;
    private View                mMunicipalityEditContainer;
    private EditText            mMunicipalityEditText;
    private ProgressBar            mMunicipalityProgressBar;
    private View                mPasswordContainer;
    private TextView            mPasswordLabel;
    private EditText            mPassword;
    private ImageView           mPasswordShowingIcon;
    private TextView            mGoAhead;

    /**
     * True when the user has no MnetInfo; it picks the title, hides or shows the password and
     * account type, decides whether the email proxy check runs and which request doGoAhead sends.
     */
    private boolean             mIsCreatingUser;
    /**
     * The three Has flags come from the existing MnetInfo and stay false when creating; each one
     * masks its group of fields in setUI and keeps that group out of the MnetProfile parameters.
     */
    private boolean             mHasHomeInformation;
    private boolean             mHasAdminInformation;
    private boolean             mHasTaxInformation;
    /**
     * True for a private account, false for a company; it decides which of the name, surname and
     * tax code fields or the business name and VAT fields are shown, validated and sent.
     */
    private boolean             mIsPrivateUser;
    /**
     * True while the password is masked; the eye icon flips it and onPasswordVisibilityChanged
     * applies it.
     */
    private boolean             mHidePassword;
    /**
     * The municipality picked from the hint list or restored from the cache; plain typed text
     * never sets it, and validateInput keeps the button disabled while it is null and the field is
     * editable.
     */
    private Municipality        mMunicipalitySelected;

    /**
     * The hint list floats over the form under the municipality field; setHintVisibility positions
     * it and the adapter reads its rows through getData.
     */
    private ListView            mMunicipalityHint;
    private BaseAdapter         mMunicipalityHintAdapter;

    /**
     * The one account request in flight (CheckProxies, ValidationAction or MnetProfile); each
     * completion callback nulls it and clearPendingTasks cancels it.
     */
    private APITransactionBase              mTask;
    private MunicipalitiesLoader            mMunicipalityLoader;
    /**
     * Starts as a name filter with no text; afterTextChanged replaces it with a name filter for
     * the typed text and validateHomeInformationIfNeeded with a postcode filter, and its type
     * later decides how onComuniComplete and onMunicipalitiesLoaderComplete treat the result.
     */
    private MunicipalitiesFilter            mMunicipalityFilter = MunicipalitiesFilter.createNameFilter(null);/*no need for protection as only change & read main thread*/
    /**
     * Rows shown in the hint list; onMunicipalitiesLoaderComplete replaces the reference or clears
     * it, and the adapter reaches it only through getData, so a new list is picked up on the next
     * notifyDataSetChanged.
     */
    private List<Municipality>              mMunicipalityFiltered               =   new ArrayList<>();

    /**
     * The last municipality text already handled; afterTextChanged returns early when the text
     * equals it, which is how programmatic setText calls avoid starting a new search.
     */
    private String                          mMunicipalityInput;
    private Comuni                          mMunicipalityAPI;
    /**
     * Reads mMunicipalityFilter when it runs, not when it was posted, so the request always uses
     * the most recent filter; any exception is only logged and leaves the progress bar as it was.
     */
    private final Runnable                  mMunicipalityAPIDelayer      =   new Runnable() {
        @Override
        public void run() {
            try {
                mMunicipalityAPI = new Comuni(mMunicipalityFilter,ActivityProvisioningCreateMnetUser.this,null);
            }catch(Throwable t)    {Logger.loge(this, "run():%s", StackTraceUtil.printStackTrace(t));}
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_provisioning_create_mnet_user;
    }

    @Override
    protected View getRootView() {
        return findViewById(R.id.v_root);
    }

    @Override
    protected boolean isHeaderBackVisible() {
        return false;
    }

    @Override
    protected boolean isHeaderHelpVisible() {
        return true;
    }

    @Override
    protected Integer getNavigationBarColor()   {
        return CommonUtils.getColor(R.color.white);
    }

    /**
     * After the base teardown, removes a still-pending delayed request, cancels every running task
     * and drops the municipality state so no list or adapter outlives the activity.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        Application.getInstance().getMainThreadHandler().removeCallbacks(mMunicipalityAPIDelayer);
        clearPendingTasks();

        mMunicipalityInput                              =   null;
        mMunicipalityHintAdapter.notifyDataSetInvalidated();
        mMunicipalityHintAdapter                        =   null;
        mMunicipalitySelected                           =   null;
        mMunicipalityFiltered.clear();
        mMunicipalityFilter                             =   null;
        mMunicipalityFiltered                           =   null;
    }

    /**
     * Back first closes an open hint list; only a second press reaches the base behaviour.
     */
    @Override
    public void onBackPressed() {
        if  ( isHintVisible() ) {
            setHintVisibility(false);
        }
        else    {super.onBackPressed();}
    }

    private boolean isHintVisible() {
        return  mMunicipalityHint.getVisibility() == View.VISIBLE;
    }

    /**
     * Showing is refused while the adapter has no rows; each show repositions the list against the
     * content container and the municipality field, which is why onScrollChanged calls this again
     * with true to move it.
     */
    private void setHintVisibility( boolean isVisible ) {

        if ( isVisible ) {
            if ( !mMunicipalityHintAdapter.isEmpty() )  {
                layoutHint(mMunicipalityHint,findViewById(R.id.v_content_container),getField(R.id.v_municipality),true);
                mMunicipalityHint.setVisibility(View.VISIBLE);
            }
        }
        else                            {mMunicipalityHint.setVisibility(View.GONE);}
    }

    /**
     * Cancels the account task, then the pending user refresh, the access token request and the
     * municipality tasks; an exception from the handlers is logged so the rest of onDestroy still
     * runs.
     */
    private void clearPendingTasks() {

        if  ( mTask != null )   {
            mTask.cancel(true);// cancel on destroy completing pending task
            mTask = null;
        }
        try {

            ProfileHandler.getInstance().refreshUserCancel(ActivityProvisioningCreateMnetUser.this);
            LoginHandler.getInstance().getAccessTokenCancelSafe(ActivityProvisioningCreateMnetUser.this,"clearPendingTasks()",ActivityProvisioningCreateMnetUser.this);
            cancelMunicipalitiesTasks();
        }catch(Throwable t) {Logger.loge(this, "clearPendingTasks():%s", StackTraceUtil.printStackTrace(t));}
    }

    /**
     * Cancels the Comuni request and the loader in either stage and hides the progress bar, since
     * a cancelled task will not call back to hide it.
     */
    private void cancelMunicipalitiesTasks() {
        if ( mMunicipalityAPI != null ) {
            mMunicipalityAPI.cancel(true);
            mMunicipalityAPI = null;
        }
        if ( mMunicipalityLoader != null ) {
            mMunicipalityLoader.cancel(true);
            mMunicipalityLoader = null;
        }
        mMunicipalityProgressBar.setVisibility(View.GONE);
    }

    /**
     * setLayout must run before setUI because it sets the mode flags and finds the views that
     * setUI masks and hides; the loop then styles every field as unfocused so empty fields hide
     * their label and prefilled invalid values show the error icon at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setLayout();
        setUI();

        for( int i = 0; i < FIELDS_DESCRIPTION.length; i++ )   {
            onFieldFocusChanged((int)FIELDS_DESCRIPTION[i][0],false);
        }

        try {

            // The analytics event name depends on the mode; any exception here, including one from
            // the logging line, is ignored so the screen still opens.
            if ( mIsCreatingUser )  {FirebaseAnalyticsManager.getInstance().onProvisioningEvent("create_mnet");}
            else                    {FirebaseAnalyticsManager.getInstance().onProvisioningEvent("data_requested");}

            ProfileHandler profileHandler = ProfileHandler.getInstance();
            Logger.logd(this, "onCreate():mIsCreatingUser(%b),mnetInfo(%s)", mIsCreatingUser, profileHandler.isProvisioned() ? profileHandler.getUser().getMnetInfo() : null);
        }
        catch(Throwable t)  {/*ignore exception*/}
    }

    /**
     * Builds the form: reads the existing MnetInfo, styles the header, account type cell, each
     * table field and the password field, prefills values from the server or from the saved draft,
     * and wires every listener.
     */
    private void setLayout() {

        Typeface    typefaceBold                =   FontsCache.getInstance().getFont(FontsCache.FontId.RALEWAY_BOLD,this);
        Typeface    typefaceRegular             =   FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR,this);
        Typeface    typefaceCondensed           =   FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_CONDENSED,this);
        Typeface    typefaceMedium              =   FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_MEDIUM,this);
        ApplicationConfig applicationConfig     =   ApplicationConfig.getInstance();

        int         textSizeStandard            =   CommonUtils.getDimensionInSp(this,R.dimen.dialog_message_text_size);
        int         textSizeBig                 =   CommonUtils.getDimensionInSp(this,R.dimen.bottom_action_text_size);

        // A failure to read the user is treated like a missing MnetInfo, which puts the screen
        // into creation mode.
        MnetInfo    mnetInfo                    =   null;
        try {
            mnetInfo = ProfileHandler.getInstance().getUser().getMnetInfo();
        } catch( Throwable t ) {/*ignore exception*/}
        // In creation mode the private or company choice comes back from the saved draft; for an
        // existing user home information counts only when it is both present and validated, so
        // unvalidated home data stays editable.
        if ( mnetInfo == null ) {
            mIsCreatingUser         = true;
            mIsPrivateUser          = applicationConfig.getCreatingMnetUserIsPrivate();
        }
        else {
            mIsCreatingUser         =   false;
            mHasHomeInformation     =   mnetInfo.hasHomeInformation() && mnetInfo.hasValidatedHomeInformation();
            mHasAdminInformation    =   mnetInfo.hasAdminInformation();
            mHasTaxInformation      =   mnetInfo.hasTaxInformation();
            mIsPrivateUser          =   CommonUtils.equals( mnetInfo.getAccountType(), MnetAccountType.PRIVATE );
        }

        mTitle                      =   (TextView) findViewById(R.id.tv_title);
        mTitle.setLines(1);
        mTitle.setSingleLine(true);
        mTitle.setTypeface(typefaceBold);

        // The account type cell reuses a row layout, so its number view is hidden and its label
        // shows the company text next to the switch.
        mAccountType                =   findViewById(R.id.v_account_type);
        mAccountType.setOnClickListener(this);
        mAccountTypeLabel           =   (TextView) mAccountType.findViewById(R.id.tv_label);
        mAccountTypeLabel.setTextSize(textSizeStandard);
        mAccountTypeLabel.setTypeface(typefaceMedium);
        mAccountTypeLabel.setText(R.string.provisioning_create_mnet_user_account_type_company);
        mAccountType.findViewById(R.id.tv_number).setVisibility(View.GONE);
        mAccountTypeSwitcher        =   (SwitchCompat)mAccountType.findViewById(R.id.sw_enable);
        // The switch does not take taps itself; a tap on the whole cell reaches onClick, which
        // flips mIsPrivateUser and redraws the switch through onAccountTypeChanged.
        mAccountTypeSwitcher.setClickable(false);/*cell click take care of the click service*/

        // Shared watcher for every field except the municipality, which uses the activity's own
        // afterTextChanged to run the search; each finished edit revalidates the form.
        TextWatcher textWatcher                     =   new TextWatcher() {

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {validateInput();}
        };

        for( int i = 0; i < FIELDS_DESCRIPTION.length; i++  ) {

            int     currentViewId               =   (int)FIELDS_DESCRIPTION[i][0];

            // A tap on the row container, not only on its EditText, is routed to onClick so the
            // keyboard opens for that field.
            findViewById(currentViewId).setOnClickListener(this);

            TextView label                          =   getFieldLabel(currentViewId);
            label.setVisibility(View.VISIBLE);
            label.setTypeface(typefaceCondensed);
            label.setText((int)FIELDS_DESCRIPTION[i][2]);

            EditText    field                       =   getFieldEditText(currentViewId);
            field.setInputType( (int)FIELDS_DESCRIPTION[i][1] );
            field.setCursorVisible(true);
            field.setTypeface(typefaceRegular);
            // The view id stored as tag lets onFocusChange map the focused EditText back to its
            // table row.
            field.setTag(currentViewId);
            field.setHint((int)FIELDS_DESCRIPTION[i][2]);
            field.setHintTextColor(mColorVisibleHint);
            field.setTextSize(textSizeBig);
            field.setOnFocusChangeListener(this);
            // Server value first and saved draft second, per getPreferencesValue.
            String value                            =   getPreferencesValue(mnetInfo,currentViewId);

            field.setOnEditorActionListener(this);

            // The overlay starts hidden; disableField shows it to make the field read-only, a tap
            // on it shows a toast, and isFieldVisible treats a masked field as hidden so
            // validation skips it.
            View    editMask                        =   getFieldMask(currentViewId);
            editMask.setTag(currentViewId);
            editMask.setVisibility(View.GONE);
            editMask.setOnClickListener(this);

            switch(currentViewId)    {

                case    R.id.v_municipality:

                    mMunicipalityEditContainer      =   getField(currentViewId);
                    mMunicipalityEditText           =   field;
                    mMunicipalityProgressBar        =   (ProgressBar) mMunicipalityEditContainer.findViewById(R.id.pb_checking);
                    mMunicipalityProgressBar.setVisibility(View.GONE);

                    try {

                        // Tries to restore the full municipality saved last time: the cache key is
                        // built from the municipality name, postcode and province exactly as
                        // saveInput writes it. Any failure, such as a missing entry or bad JSON,
                        // leaves mMunicipalitySelected null and the field shows the plain saved
                        // name.
                        String  lastProvince        =   null;
                        if ( mnetInfo != null )     {lastProvince = mnetInfo.getProvince();}
                        if ( CommonUtils.isEmpty(lastProvince) )    {lastProvince = applicationConfig.getCreatingMnetUserProvince(); }

                        mMunicipalitySelected   =   Municipality.fromJSON(new JSONObject(applicationConfig.getHomeInformationCache(Municipality.buildKey(value, getPreferencesValue(mnetInfo,R.id.v_postcode),lastProvince))));
                    }
                    catch(Throwable t)  {/*ignore exception*/}

                    // mMunicipalityInput is set to the shown text and the watcher is attached only
                    // after setText, so the prefilled name does not start a search.
                    if (mMunicipalitySelected != null) {value = mMunicipalitySelected.getName();}
                    mMunicipalityInput                  =   value;
                    setEditTextValue(mMunicipalityEditText,value);
                    mMunicipalityEditText.addTextChangedListener(this);
                    break;


                default:

                    // The municipality row comes before the postcode row in the table, so a
                    // restored municipality's postcode is already known here and replaces the
                    // saved one.
                    if  ( currentViewId == R.id.v_postcode && mMunicipalitySelected != null )   {value = mMunicipalitySelected.getPostcode();}
                    setEditTextValue(field,value);
                    field.addTextChangedListener(textWatcher);
                    break;
            }
        }

        // Length caps: postcode 5 characters, tax code 16 and forced upper case, VAT number 11;
        // each setFilters call replaces any filters the field had.
        getFieldEditText(R.id.v_postcode).setFilters( new InputFilter[] {new InputFilter.LengthFilter( 5 )});

        // The tax code watcher is detached while its filters are replaced and attached again, so
        // the field still ends up with exactly one shared watcher.
        getFieldEditText(R.id.v_tax_code).removeTextChangedListener(textWatcher);
        getFieldEditText(R.id.v_tax_code).setFilters( new InputFilter[] {
                new InputFilter.LengthFilter( 16 ),
                new InputFilter.AllCaps()
        });
        getFieldEditText(R.id.v_tax_code).addTextChangedListener(textWatcher);

        getFieldEditText(R.id.v_vat_number).setFilters( new InputFilter[] {new InputFilter.LengthFilter(11)});

        // A scroll listener on the view tree lets the floating hint list follow the municipality
        // field when the form scrolls.
        mMunicipalityHint           =   (ListView) findViewById(R.id.lv_hint);
        mMunicipalityHint.setOnItemClickListener(this);
        mMunicipalityHint.getViewTreeObserver().addOnScrollChangedListener(this);

        // The adapter pulls its rows and the current filter through getData, since this activity
        // is its DataSource.
        mMunicipalityHintAdapter    =   new MunicipalitiesHintAdapter(this,this);
        mMunicipalityHint.setAdapter(mMunicipalityHintAdapter);
        setHintVisibility(false);

        // The password sits in a separate container outside the table, so it gets its own label,
        // hint, tag, focus, watcher and editor setup here.
        mHidePassword               =   true;

        mPasswordContainer          =   findViewById(R.id.v_password_container);
        View    passwordField       =   mPasswordContainer.findViewById(R.id.v_password);

        View editContainer          =   passwordField.findViewById(R.id.v_edit_container);
        editContainer.setBackgroundResource(R.drawable.rounded_rect_white);
        CommonUtils.setViewLayoutMarginTopBottom(passwordField.findViewById(R.id.v_edit_container),0,0);

        mPasswordLabel              =   (TextView) passwordField.findViewById(R.id.tv_label);
        mPasswordLabel.setVisibility(View.VISIBLE);
        mPasswordLabel.setTypeface(typefaceCondensed);
        mPasswordLabel.setText(R.string.provisioning_create_mnet_user_password);

        mPassword                   =   (EditText) passwordField.findViewById(R.id.et_input);
        mPassword.setCursorVisible(true);
        mPassword.setTypeface(typefaceRegular);
        mPassword.setHint(R.string.provisioning_create_mnet_user_password);
        mPassword.setHintTextColor(mColorVisibleHint);
        mPassword.setTextSize(textSizeBig);
        mPassword.setTag(R.id.v_password);
        mPassword.setOnFocusChangeListener(this);
        mPassword.addTextChangedListener(textWatcher);
        mPassword.setOnEditorActionListener(this);

        passwordField.findViewById(R.id.v_separator).setVisibility(View.VISIBLE);
        mPasswordShowingIcon        =   (ImageView)passwordField.findViewById(R.id.iv_right);
        // A height of -1 is MATCH_PARENT, so the eye icon fills the field height; its left padding
        // is set equal to its right padding.
        mPasswordShowingIcon.getLayoutParams().height =   -1;
        CommonUtils.setViewPaddingLeftRight(mPasswordShowingIcon,mPasswordShowingIcon.getPaddingRight(),mPasswordShowingIcon.getPaddingRight());
        mPasswordShowingIcon.setOnClickListener(this);
        mPasswordShowingIcon.setVisibility(View.VISIBLE);

        // Gives the password the same unfocused styling the table fields get in onCreate.
        onFieldFocusChanged(R.id.v_password,false);

        mGoAhead                    =   (TextView) findViewById(R.id.v_goahead);
        mGoAhead.setOnClickListener(this);
        // The button starts disabled; setUI ends in onAccountTypeChanged, which calls
        // validateInput and enables it if the prefilled values already pass.
        mGoAhead.setEnabled(false);
        setupLargestRoundedButton(mGoAhead, R.drawable.ripple_bigroundedrect_mtalk_red, R.color.white, R.string.provisioning_go_ahead,typefaceMedium);
    }

    /**
     * Private shows name, surname and tax code and hides business name and VAT; company does the
     * reverse and turns the switch on. validateInput follows because hidden fields stop counting
     * and newly shown ones may be empty.
     */
    private void onAccountTypeChanged()   {
        
        if ( mIsPrivateUser )   {

            mAccountTypeLabel.setTextColor(mColorFieldUnselected);
            mAccountTypeSwitcher.setChecked(false);

            getField(R.id.v_name).setVisibility(View.VISIBLE);
            getField(R.id.v_surname).setVisibility(View.VISIBLE);
            getField(R.id.v_business_name).setVisibility(View.GONE);
            getField(R.id.v_tax_code).setVisibility(View.VISIBLE);
            getField(R.id.v_vat_number).setVisibility(View.GONE);
        }
        else    {

            mAccountTypeLabel.setTextColor(mColorFieldSelected);
            mAccountTypeSwitcher.setChecked(true);

            getField(R.id.v_name).setVisibility(View.GONE);
            getField(R.id.v_surname).setVisibility(View.GONE);
            getField(R.id.v_business_name).setVisibility(View.VISIBLE);
            getField(R.id.v_tax_code).setVisibility(View.GONE);
            getField(R.id.v_vat_number).setVisibility(View.VISIBLE);
        }

        validateInput();
    }

    /**
     * Masked input with the show icon while hidden, plain text with the hide icon otherwise.
     */
    private void onPasswordVisibilityChanged()   {
        
        if  ( mHidePassword )   {
            
            mPassword.setInputType(CommonUtils.getTextInputTypePassword(true));
            mPasswordShowingIcon.setImageResource(R.mipmap.password_show);
        }
        else    {
            
            mPassword.setInputType(CommonUtils.getTextInputTypePassword(false));
            mPasswordShowingIcon.setImageResource(R.mipmap.password_hide);
        }
    }

    /**
     * Shows the overlay and disables the EditText; the text stays in place, so getters still read
     * it for saveInput and the MnetProfile parameters.
     */
    private void disableField(int fieldViewId)  {

        View    mask                =   getFieldMask(fieldViewId);
        mask.setVisibility(View.VISIBLE);

        EditText    editText        =   getFieldEditText(fieldViewId);
        editText.setEnabled(false);
    }

    /**
     * Applies the mode: creating shows the new-account title and locks the email only when a
     * provisioning email is configured; an existing user loses the account type cell and the
     * password, always has the email locked, and has each group locked that the server already
     * holds.
     */
    private void setUI() {

        if  ( mIsCreatingUser )   {

            mTitle.setText(R.string.provisioning_create_mnet_user_title_new);
            
            // A configured provisioning email was prefilled by getPreferencesValue; masking it
            // also makes checkEmailProxyIfNeeded skip the proxy check.
            if ( CommonUtils.isNotEmpty( ApplicationConfig.getInstance().getProvisioningEmail() )) {disableField(R.id.v_email);}
        }
        else    {

            mTitle.setText(R.string.provisioning_create_mnet_user_title_existing);

            mAccountType.setVisibility(View.GONE);

            disableField(R.id.v_email);

            if ( mIsPrivateUser )   {

                getField(R.id.v_business_name).setVisibility(View.GONE);
                getField(R.id.v_vat_number).setVisibility(View.GONE);

                // A private user's name, surname and tax code are locked only when both admin and
                // tax information exist; with either missing, all three stay editable.
                if ( mHasAdminInformation && mHasTaxInformation )   {
                    disableField(R.id.v_name);
                    disableField(R.id.v_surname);
                    disableField(R.id.v_tax_code);
                }
            }
            else    {

                getField(R.id.v_name).setVisibility(View.GONE);
                getField(R.id.v_surname).setVisibility(View.GONE);
                getField(R.id.v_tax_code).setVisibility(View.GONE);

                // For a company, business name and VAT are locked independently, each by its own
                // flag.
                if ( mHasAdminInformation ) {disableField(R.id.v_business_name);}
                if ( mHasTaxInformation )   {disableField(R.id.v_vat_number);}
            }

            if ( mHasHomeInformation )  {

                disableField(R.id.v_municipality);
                disableField(R.id.v_postcode);
                disableField(R.id.v_address);
            }
            
            // Hiding the password container removes the password from validateInput, which checks
            // it only while the container is visible.
            mPasswordContainer.setVisibility(View.GONE);
        }

        // Runs even for existing users so the switch, label colour and field visibility match
        // mIsPrivateUser, and so the first validation happens.
        onAccountTypeChanged();
        onPasswordVisibilityChanged();
    }

    /**
     * Each getter returns the trimmed field text; validation, saving and request parameters all
     * read values through these.
     */
    private String getEmail()       {return CommonUtils.trim(getFieldEditText(R.id.v_email).getText().toString());}
    private String getName()        {return CommonUtils.trim(getFieldEditText(R.id.v_name).getText().toString());}
    private String getSurname()     {return CommonUtils.trim(getFieldEditText(R.id.v_surname).getText().toString());}
    private String getBusinessName(){return CommonUtils.trim(getFieldEditText(R.id.v_business_name).getText().toString());}
    private String getAddress()     {return CommonUtils.trim(getFieldEditText(R.id.v_address).getText().toString());}
    private String getPostcode()    {return CommonUtils.trim(getFieldEditText(R.id.v_postcode).getText().toString());}
    private String getTaxCode()     {return CommonUtils.trim(getFieldEditText(R.id.v_tax_code).getText().toString());}
    private String getVatNumber()   {return CommonUtils.trim(getFieldEditText(R.id.v_vat_number).getText().toString());}
    private String getPassword()    {return CommonUtils.trim(mPassword.getText().toString());}

    /**
     * Places the cursor after the new text; a null value leaves an empty field with the cursor at
     * 0.
     */
    private void setEditTextValue( EditText editText , String value )    {
        editText.setText(value);
        editText.setSelection(editText.getText().length());
    }

    /**
     * Every table row holds an overlay, a label and an et_input EditText, found by id inside the
     * row view.
     */
    private View getField( int fieldViewId )         {return findViewById(fieldViewId);}
    private View getFieldMask( int fieldViewId )    {return getField(fieldViewId).findViewById(R.id.v_overlay);}
    private TextView getFieldLabel( int fieldViewId )   {return (TextView) getField(fieldViewId).findViewById(R.id.tv_label);}
    private EditText getFieldEditText( int fieldViewId )   {return (EditText) getField(fieldViewId).findViewById(R.id.et_input);}

    /**
     * A non-empty server value wins, otherwise the cached one is used; for example a server value
     * of "" with a cached "Rossi" gives "Rossi", and both missing gives null.
     */
    private String getLastValue( String valueMnetInfo , String lastCacheValue)    {

        if  ( CommonUtils.isNotEmpty(valueMnetInfo) ) {return valueMnetInfo;}
        return  lastCacheValue;
    }

    /**
     * Picks the prefill for one field: the MnetInfo value when present and non-empty, otherwise
     * the draft saved by saveInput; ids not listed return null.
     */
    private String getPreferencesValue(MnetInfo mnetInfo, int fieldViewId)   {

        ApplicationConfig applicationConfig     =   ApplicationConfig.getInstance();
        String  result                          =   null;

        switch(fieldViewId)    {

            case    R.id.v_address:
                result  =   getLastValue((mnetInfo != null) ? mnetInfo.getAddress() : null,applicationConfig.getCreatingMnetUserAddress());
                break;

            case    R.id.v_business_name:
                result  =   getLastValue((mnetInfo != null) ? mnetInfo.getBusinessName() : null,applicationConfig.getCreatingMnetUserBusinessName());
                break;

            case    R.id.v_email:
                // For the email the fallback prefers the configured provisioning email over the
                // email saved in the draft.
                result  =   getLastValue((mnetInfo != null) ? mnetInfo.getEmail() : null,CommonUtils.isNotEmpty( applicationConfig.getProvisioningEmail() ) ? applicationConfig.getProvisioningEmail() : applicationConfig.getCreatingMnetUserEmail());
                break;

            case    R.id.v_municipality:
                result  =   getLastValue((mnetInfo != null) ? mnetInfo.getPlace() : null,applicationConfig.getCreatingMnetUserMunicipality());
                break;

            case    R.id.v_name:
                result  =   getLastValue((mnetInfo != null) ? mnetInfo.getName() : null,applicationConfig.getCreatingMnetUserName());
                break;

            case    R.id.v_postcode:
                result  =   getLastValue((mnetInfo != null) ? mnetInfo.getPostcode() : null,applicationConfig.getCreatingMnetUserPostcode());
                break;

            case    R.id.v_surname:
                result  =   getLastValue((mnetInfo != null) ? mnetInfo.getSurname() : null,applicationConfig.getCreatingMnetUserSurname());
                break;

            case    R.id.v_tax_code:
                result  =   getLastValue((mnetInfo != null) ? mnetInfo.getTaxCode() : null,applicationConfig.getCreatingMnetUserTaxCode());
                break;

            case    R.id.v_vat_number:
                result  =   getLastValue((mnetInfo != null) ? mnetInfo.getVatNumber() : null,applicationConfig.getCreatingMnetUserVatNumber());
                break;

            default:
                break;
        }

        return  result;
    }

    /**
     * A field counts only when its row is shown and its overlay is hidden, so locked fields and
     * the fields of the other account type are left out of validation and error icons.
     */
    private boolean isFieldVisible(int fieldId) {
        return ( getField(fieldId).getVisibility() == View.VISIBLE &&
                 getFieldMask(fieldId).getVisibility() == View.GONE );
    }

    /**
     * Recomputes whether the form can be sent; in developer mode it first logs every value with
     * its check result.
     */
    private void validateInput()    {

        if ( Application.getInstance().isDeveloperMode() )  {Logger.logd(this, "validateInput():\n" +
                "email(%s,%b)\n" +
                "mHasHomeInformation(%b)\n" +
                "mMunicipalitySelected(%b)\n" +
                "address(%s,%b)\n" +
                "postcode(%s,%b)\n" +
                "mIsPrivateUser(%b)\n" +
                "name(%s,%b)\n" +
                "surname(%s,%b)\n" +
                "taxCode(%s,%b)\n" +
                "businessName(%s,%b)\n" +
                "vat(%s,%b)\n" +
                "password(%b)",
                getEmail(),                 CommonUtils.validateAddress(getEmail(),false),
                mHasHomeInformation,
                mMunicipalitySelected != null,
                getAddress(),               CommonUtils.validateAddress(getAddress(),false),
                getPostcode(),              CommonUtils.validatePostCode(getPostcode(),false),
                mIsPrivateUser,
                getName(),                  CommonUtils.validateName(getName(),false),
                getSurname(),               CommonUtils.validateName(getSurname(),false),
                getTaxCode(),               CommonUtils.validateTaxCode(getTaxCode(),false),
                getBusinessName(),          CommonUtils.validateAddress(getBusinessName(),false),
                getVatNumber(),             CommonUtils.validateVatCode(getVatNumber(),false),
                CommonUtils.validatePassword(getPassword(),false));
        }

        // Each clause is gated by isFieldVisible, so only shown, editable fields can block; the
        // municipality passes only with a selection from the list, not with typed text alone.
        boolean error = ( ( isFieldVisible(R.id.v_email) && !CommonUtils.validateEmail(getEmail(),false) ) ||
                ( isFieldVisible(R.id.v_name) && !CommonUtils.validateName(getName(),false) ) ||
                ( isFieldVisible(R.id.v_surname) && !CommonUtils.validateName(getSurname(),false) )  ||
                ( isFieldVisible(R.id.v_business_name) && !CommonUtils.validateBusinessName(getBusinessName(),false) )  ||
                ( isFieldVisible(R.id.v_municipality) && mMunicipalitySelected == null ) ||
                ( isFieldVisible(R.id.v_address) && !CommonUtils.validateAddress(getAddress(),false) ) ||
                ( isFieldVisible(R.id.v_postcode) && !CommonUtils.validatePostCode(getPostcode(),false) ) ||
                ( isFieldVisible(R.id.v_tax_code) && !CommonUtils.validateTaxCode(getTaxCode(),false) ) ||
                ( isFieldVisible(R.id.v_vat_number) && !CommonUtils.validateVatCode(getVatNumber(),false) ) ||
                ( isFieldVisible(R.id.v_password_container) && !CommonUtils.validatePassword(getPassword(),false)));

        mGoAhead.setEnabled(!error);
    }

    /**
     * Routes taps from the account type cell, the row containers, the eye icon, the go-ahead
     * button and any field overlay.
     */
    @Override
    public void onClick(View v) {

        switch(v.getId())   {

            case R.id.v_account_type:
                // Flipping the account type also flips which fields are shown and revalidates
                // through onAccountTypeChanged.
                mIsPrivateUser      =   !mIsPrivateUser;
                onAccountTypeChanged();
                break;

            case R.id.v_name:
            case R.id.v_surname:
            case R.id.v_business_name:
            case R.id.v_email:
            case R.id.v_municipality:
            case R.id.v_address:
            case R.id.v_tax_code:
            case R.id.v_vat_number:
                setVirtualKeyboardVisibility(getFieldEditText(v.getId()),true);
                break;

            // The eye icon has id iv_right inside the password field.
            case R.id.iv_right:
                mHidePassword   =   !mHidePassword;
                onPasswordVisibilityChanged();
                break;

            case R.id.v_goahead:
                goAhead();
                break;

            // Overlays only become visible on locked fields, so this toast answers a tap on a
            // read-only value.
            case R.id.v_overlay:
                CommonUtils.showToast(R.string.provisioning_create_mnet_user_unable_to_edit_field, Gravity.CENTER,false);
                break;
        }
    }

    /**
     * Runs once the root layout is measured, because adjustLayout needs the real label heights.
     */
    @Override
    protected void onRootViewLayoutComplete() throws Throwable {

        super.onRootViewLayoutComplete();

        adjustLayout();
    }

    /**
     * Lets the title shrink in 1 sp steps from its current size down to the minimum so it fits one
     * line, then gives every label the tallest label's height and sets the edit containers'
     * margins from it, so all rows line up.
     */
    private void adjustLayout() {

        int     textSizeMin     =   CommonUtils.getDimensionInSp(this,R.dimen.min_text_size);
        TextView titleText              =   (TextView) findViewById(R.id.tv_title);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(titleText,textSizeMin,CommonUtils.getTextViewTextSizeSp(titleText),1, TypedValue.COMPLEX_UNIT_SP);

        int     labelHeight     =   0;
        for( int i = 0; i < FIELDS_DESCRIPTION.length; i++  ) {labelHeight =   Math.max(labelHeight,getFieldLabel((int)FIELDS_DESCRIPTION[i][0]).getHeight());}

        // For a tallest label of 37 px: ceil(18.5) is 19, plus 1 gives a top margin of 20 px.
        int     topMargin       =   (int)Math.ceil((float)labelHeight * 0.5f) + 1;// half label height, rounded up plus one pixel
        int     bottomMargin    =   (int) CommonUtils.dpToPx(this,2);

        for( int i = 0; i < FIELDS_DESCRIPTION.length; i++  ) {

            int     currentFieldViewId  =   (int)FIELDS_DESCRIPTION[i][0];
            View    editContainer       =   findViewById(currentFieldViewId).findViewById(R.id.v_edit_container);
            ViewGroup.MarginLayoutParams marginLayoutParams   = (ViewGroup.MarginLayoutParams) editContainer.getLayoutParams();
            marginLayoutParams.topMargin = topMargin;
            // The last table row keeps its own bottom margin.
            if ( i != FIELDS_DESCRIPTION.length - 1 )   {marginLayoutParams.bottomMargin = bottomMargin;}// spacing between fields only

            editContainer.setLayoutParams(marginLayoutParams);

            TextView    label               =   getFieldLabel(currentFieldViewId);
            ViewGroup.LayoutParams layoutParams                               = label.getLayoutParams();
            layoutParams.height                                               = labelHeight;
            label.setLayoutParams(layoutParams);
        }

        // The password's edit container is the direct parent of mPassword and gets the same
        // margins and label height as the table rows, including the bottom margin.
        View    passwordContainer           =   (View) mPassword.getParent();
        ViewGroup.MarginLayoutParams marginLayoutParams   = (ViewGroup.MarginLayoutParams) passwordContainer.getLayoutParams();
        marginLayoutParams.topMargin        =   topMargin;
        marginLayoutParams.bottomMargin     =   bottomMargin;
        passwordContainer.setLayoutParams(marginLayoutParams);

        ViewGroup.LayoutParams     labelLayoutParams                         = mPasswordLabel.getLayoutParams();
        labelLayoutParams.height                                             = labelHeight;
        mPasswordLabel.setLayoutParams(labelLayoutParams);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    /**
     * Municipality text watcher: a new text cancels running lookups, builds a name filter and,
     * when the filter changed, clears the current selection; if the filter is usable it shows the
     * progress bar, disables go-ahead and posts the delayed request.
     */
    @Override
    public void afterTextChanged(Editable s) {

        String  input               =   s.toString();
        // onMunicipalitySelectionChanged and setLayout store the text in mMunicipalityInput before
        // setting it, so the watcher call caused by their setText ends here and the selection
        // survives.
        if  ( CommonUtils.equals(input,mMunicipalityInput) )    {return;}

        cancelMunicipalitiesTasks();
        mMunicipalityInput      =   input;

        // An unchanged filter still falls through to the request below; onFocusChange uses this by
        // nulling mMunicipalityInput so that refocusing a filled field searches again with the
        // same filter.
        if  ( setQueryParamsAndCheckIfChanged() )   {

            Logger.logd(this, "afterTextChanged():new filter(%s)", mMunicipalityFilter);

            setHintVisibility(false);
            // Any change of the search text drops the selected municipality, which also empties
            // the postcode if one was selected.
            onMunicipalitySelectionChanged(null);
            // An invalid filter sends no request; the error icon is shown only when the field is
            // not empty.
            if  ( !mMunicipalityFilter.isValid() ) {
                mMunicipalityEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, CommonUtils.isNotEmpty(mMunicipalityInput) ? R.mipmap.check_error : 0, 0);
                return;
            }
        }
        else    {Logger.logw(this,"afterTextChanged():unchanged filter(%s)",mMunicipalityFilter);}

        if  (   mMunicipalityFilter != null &&
                mMunicipalityFilter.isValid() ) {

            mMunicipalityEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mMunicipalityProgressBar.setVisibility(View.VISIBLE);
            // Go-ahead stays disabled while the lookup runs; it is enabled again only by
            // validateInput after a selection or another edit.
            mGoAhead.setEnabled(false);
            // debounce the municipalities request while the user is typing
            Application.getInstance().getMainThreadHandler().postDelayed(mMunicipalityAPIDelayer,API_REQUEST_HYSTERESIS_MS);
        }
    }

    /**
     * Builds a name filter from the current input and keeps it only when it differs from the
     * current one; returns whether it was replaced.
     */
    private boolean setQueryParamsAndCheckIfChanged() {

        MunicipalitiesFilter   newFilter                       =   MunicipalitiesFilter.createNameFilter(mMunicipalityInput);
        if  ( CommonUtils.equals(newFilter,mMunicipalityFilter) )   {return false;}
        mMunicipalityFilter    =   newFilter;

        return  true;
    }

    /**
     * Clearing an existing selection empties the postcode; a new selection writes its name into
     * the field without starting a search, fills and restyles the postcode, then revalidates.
     */
    private void onMunicipalitySelectionChanged(Municipality selected) {

        if  ( selected == null && mMunicipalitySelected != null )   {
            setEditTextValue(getFieldEditText(R.id.v_postcode), null);
        }

        mMunicipalitySelected   =   selected;

        if  ( selected != null )   {

            String  value   =   mMunicipalitySelected.getName();
            // Storing the name before setText makes the watcher ignore the text change it
            // triggers.
            mMunicipalityInput  =   value;
            mMunicipalityEditText.setText(value);
            mMunicipalityEditText.setSelection(mMunicipalityEditText.getText().length());

            setEditTextValue(getFieldEditText(R.id.v_postcode),mMunicipalitySelected.getPostcode());
            // Restyles the postcode as unfocused so its label shows and its error icon reflects
            // the new value.
            onFieldFocusChanged(R.id.v_postcode,false);
        }

        validateInput();
    }

    /**
     * Focused: red label and border (white background for the password), hint hidden and error
     * icon cleared. Unfocused: gray border, label hidden when the field is empty so the hint takes
     * its place, gray label otherwise, hint shown again and the error icon rechecked.
     */
    private void onFieldFocusChanged( int fieldViewId , boolean hasFocus )    {

        TextView    label           =   getFieldLabel(fieldViewId);
        if  ( hasFocus )    {

            label.setTextColor(mColorFieldSelected);
            label.setVisibility(View.VISIBLE);
            getField(fieldViewId).findViewById(R.id.v_edit_container).setBackgroundResource(fieldViewId == R.id.v_password? R.drawable.rounded_rect_white_mtalk_red_border : R.drawable.rounded_rect_transparent_mtalk_red_border);
            getFieldEditText(fieldViewId).setHintTextColor(mColorInvisibleHint);

            hideCheckError(fieldViewId);
        }
        else    {

            getField(fieldViewId).findViewById(R.id.v_edit_container).setBackgroundResource(fieldViewId == R.id.v_password? R.drawable.rounded_rect_white : R.drawable.rounded_rect_transparent_gray_border);
            if  ( CommonUtils.isEmpty( getFieldEditText(fieldViewId).getText() ) )    {
                label.setVisibility(View.INVISIBLE);
            }
            else    {
                label.setVisibility(View.VISIBLE);
                label.setTextColor(mColorFieldUnselected);
            }
            getFieldEditText(fieldViewId).setHintTextColor(mColorVisibleHint);

            showCheckErrorIfNeeded(fieldViewId);
        }
    }

    /**
     * The password EditText is taken from the mPassword field; every other field is found through
     * its table row.
     */
    private void hideCheckError(int fieldViewId)    {

        EditText    field           =   fieldViewId == R.id.v_password ? mPassword : getFieldEditText(fieldViewId);
        field.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    /**
     * Shows the error icon on a shown, unmasked field whose value fails its check; hidden or
     * masked fields keep whatever icon they already had.
     */
    private void showCheckErrorIfNeeded(int fieldViewId) {

        if ( !isFieldVisible(fieldViewId) ) {return;}

        int     error   =   R.mipmap.check_error;

        switch(fieldViewId) {

            case R.id.v_name:
                getFieldEditText(fieldViewId).setCompoundDrawablesWithIntrinsicBounds(0, 0, isFieldVisible(R.id.v_name) && !CommonUtils.validateName(getName(),true) ? error : 0, 0);
                break;

            case R.id.v_surname:
                getFieldEditText(fieldViewId).setCompoundDrawablesWithIntrinsicBounds(0, 0, isFieldVisible(R.id.v_surname) && !CommonUtils.validateName(getSurname(),true) ? error : 0, 0);
                break;

            case R.id.v_business_name:
                getFieldEditText(fieldViewId).setCompoundDrawablesWithIntrinsicBounds(0, 0, isFieldVisible(R.id.v_business_name) && !CommonUtils.validateBusinessName(getBusinessName(),true) ? error : 0, 0);
                break;

            case R.id.v_email:
                getFieldEditText(fieldViewId).setCompoundDrawablesWithIntrinsicBounds(0, 0, isFieldVisible(R.id.v_email) && !CommonUtils.validateEmail(getEmail(),true)? error : 0, 0);
                break;

            case R.id.v_municipality:
                // Municipality and postcode are flagged only when not empty and either malformed
                // or without a selected municipality; for example "12345" typed with no
                // municipality picked shows the error on the postcode.
                getFieldEditText(fieldViewId).setCompoundDrawablesWithIntrinsicBounds(0, 0, isFieldVisible(R.id.v_municipality) && CommonUtils.isNotEmpty(mMunicipalityInput) && ( !CommonUtils.validateName(mMunicipalityInput,false) || mMunicipalitySelected == null ) ? error : 0, 0);
                break;

            case R.id.v_address:
                getFieldEditText(fieldViewId).setCompoundDrawablesWithIntrinsicBounds(0, 0, isFieldVisible(R.id.v_address) && !CommonUtils.validateAddress(getAddress(),true) ? error : 0, 0);
                break;

            case R.id.v_postcode:
                getFieldEditText(fieldViewId).setCompoundDrawablesWithIntrinsicBounds(0, 0, isFieldVisible(R.id.v_postcode) && CommonUtils.isNotEmpty(getPostcode()) && (!CommonUtils.validatePostCode(getPostcode(),false) || mMunicipalitySelected == null ) ? error : 0, 0);
                break;

            case R.id.v_tax_code:
                getFieldEditText(fieldViewId).setCompoundDrawablesWithIntrinsicBounds(0, 0, isFieldVisible(R.id.v_tax_code) && !CommonUtils.validateTaxCode(getTaxCode(),true) ? error : 0, 0);
                break;

            case R.id.v_vat_number:
                getFieldEditText(fieldViewId).setCompoundDrawablesWithIntrinsicBounds(0, 0, isFieldVisible(R.id.v_vat_number) && !CommonUtils.validateVatCode(getVatNumber(),true) ? error : 0, 0);
                break;

            case R.id.v_password:
                mPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, isFieldVisible(R.id.v_password) && !CommonUtils.validatePassword(getPassword(),true) ? error : 0, 0);
                break;
        }
    }

    /**
     * Applies focus styling, keeps an open hint list only while the municipality field has focus,
     * and reruns the search when that field gains focus with text; focus anywhere else cancels
     * municipality lookups.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        onFieldFocusChanged((int)v.getTag(),hasFocus);

        if  ( isHintVisible() ) {setHintVisibility(mMunicipalityEditText.hasFocus());}

        if  (   mMunicipalityEditText.hasFocus() )    {

            Editable    currentText         =   mMunicipalityEditText.getText();
            if  ( CommonUtils.isNotEmpty(currentText) ) {

                // Nulling the remembered input defeats the early return in afterTextChanged, so
                // the current text is searched again and the hint list can reopen.
                mMunicipalityInput  = null;
                afterTextChanged(currentText);
            }
        }
        else    {cancelMunicipalitiesTasks();}
    }

    /**
     * Receives the parsed municipalities; a name filter fills the hint list, while a postcode
     * filter checks that the selected municipality belongs to the typed postcode before sending
     * the account request.
     */
    @Override
    public void onMunicipalitiesLoaderComplete(List<Municipality> result) {

        mMunicipalityLoader         =   null;

        MunicipalitiesFilter.Type   filterType     =   mMunicipalityFilter.getType();
        Logger.logd(this, "onMunicipalitiesLoaderComplete():filterType(%s),result(%s)", filterType, result != null ? result.size() : null);

        if  ( filterType == MunicipalitiesFilter.Type.NAME )    {

            mMunicipalityProgressBar.setVisibility(View.GONE);

            // A null result empties the list in place; otherwise the adapter gets the new list
            // through getData at the next refresh.
            if ( result == null )   {mMunicipalityFiltered.clear();}
            else                    {mMunicipalityFiltered = result;}

            mMunicipalityHintAdapter.notifyDataSetChanged();
            boolean hasElementsToShow       =   mMunicipalityHintAdapter.getCount() > 0;
            if ( hasElementsToShow )    {
                setHintVisibility(true);
                mMunicipalityHint.smoothScrollToPosition(0);
            }
            else                        {setHintVisibility(false);}
        }
        else    {

            // Postcode check: a municipality with the same istat code as the selection means the
            // typed postcode belongs to it, so the selection is cached under that postcode and the
            // request goes out; no match shows the mismatch error, and a null result shows a
            // server error.
            if ( result != null )   {

                for( Municipality municipality : result )   {

                    if  ( CommonUtils.equals(municipality.getIstatCode(),mMunicipalitySelected.getIstatCode())  ) {

                        try {ApplicationConfig.getInstance().setHomeInformationCache(Municipality.buildKey(mMunicipalitySelected.getName(),getPostcode(),mMunicipalitySelected.getProvince()),mMunicipalitySelected.toJSON().toString());}
                        catch(Throwable t)  {/*ignore error*/}
                        doGoAhead();
                        return;
                    }
                }
                onError("onMunicipalitiesLoaderComplete",R.string.provisioning_create_mnet_user_postcode_error_mismatch);
            }
            else    {onError("onMunicipalitiesLoaderComplete",R.string.server_error);}
        }
    }

    /**
     * The picked row closes the list and becomes the selection, which also fills the postcode and
     * revalidates.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Municipality    selected    =   (Municipality)mMunicipalityHintAdapter.getItem(position);
        setHintVisibility(false);
        onMunicipalitySelectionChanged(selected);
    }

    /**
     * The adapter receives the filtered list first and the current filter second.
     */
    @Override
    public Object[] getData() {
        return new Object[]{mMunicipalityFiltered,   mMunicipalityFilter};
    }

    /**
     * Last on-screen Y of the municipality container, -1 until the first visible scroll; the hint
     * is repositioned only when this changes.
     */
    private int     mLastMunicipalityEditContainerYPosition = -1;
    @Override
    public void onScrollChanged() {

        if ( isHintVisible() )   {
            int[]   location    =   new int[2];
            mMunicipalityEditContainer.getLocationOnScreen(location);
            if  (   mLastMunicipalityEditContainerYPosition == -1 ||
                    mLastMunicipalityEditContainerYPosition != location[1]) {

                mLastMunicipalityEditContainerYPosition =   location[1];
                setHintVisibility(true); // force position change
            }
        }
    }

    /**
     * Hides the keyboard, blocks further taps until onError restores them, and saves the draft
     * before any request so the input survives a failure. Each check that starts a request returns
     * true and lets its callback continue the chain; otherwise doGoAhead runs straight away.
     */
    private void goAhead()  {

        setVirtualKeyboardVisibility(null,false);
        mGoAhead.setClickable(false);

        showProgressDialog(R.string.loading);

        saveInput();

        if  ( checkEmailProxyIfNeeded("goAhead") )  {return;}
        if  ( validateHomeInformationIfNeeded("goAhead") )   {return;}

        doGoAhead();
    }

    /**
     * Runs only when creating and the email is editable; a locked provisioning email skips the
     * check. The request carries the provisioning mobile, the typed email and a fixed client
     * string, and onCheckProxiesComplete continues the chain.
     */
    private boolean checkEmailProxyIfNeeded(String caller)  {

        if  ( mIsCreatingUser && isFieldVisible(R.id.v_email) ) {
            Logger.logd(this, "checkEmailProxyIfNeeded(%s):checking email(%s)", caller, getEmail());
            mTask = new CheckProxies(ApplicationConfig.getInstance().getProvisioningMobile(), getEmail(), "mtalk.create-user.app", this);

            return  true;
        }
        else    {return false;}
    }

    /**
     * Applies when creating or when home information is missing, and only if the typed postcode
     * differs from the selected municipality's own postcode; the lookup then runs by postcode at
     * once, without the typing delay, and ends in onMunicipalitiesLoaderComplete.
     */
    private boolean validateHomeInformationIfNeeded(String caller) {

        if  (   ( mIsCreatingUser || !mHasHomeInformation )  &&
                CommonUtils.doesNotEqual(mMunicipalitySelected.getPostcode(),getPostcode()) )   {

            Logger.logd(this,"validateHomeInformationIfNeeded(%s):default post code(%s) does not macth the user one(%s) => check",caller,mMunicipalitySelected.getPostcode(),getPostcode());

            // The filter type switches to postcode, so the completion callbacks treat the result
            // as a check rather than hint rows; the next typed municipality text builds a name
            // filter again.
            mMunicipalityFilter = MunicipalitiesFilter.createPostcodeFilter(getPostcode());
            mMunicipalityAPI    =   new Comuni(mMunicipalityFilter,this,null);

            return  true;
        }
        else    {return false;}
    }

    /**
     * Ends a failed attempt: logs the caller, dismisses the progress dialog, shows the message
     * unless errorId is 0, and makes the button clickable again.
     */
    private void onError( String caller , @StringRes int errorId )   {

        Logger.loge(this, "onError(%s)", caller);

        dismissProgressDialog();

        if ( errorId != 0 ) {showMessageDialog( CommonUtils.getHtmlFormattedText(errorId) , true );}
        mGoAhead.setClickable(true);
    }

    /**
     * Sends the final request: creation uses a CREATE_MNET_USER ValidationAction that takes no
     * field values here, after saveInput stored them; an update builds MnetProfile parameters. Any
     * exception shows a generic error.
     */
    private  void doGoAhead() {

        try {

            if ( mIsCreatingUser )  {
                mTask = new ValidationAction(ValidationAction.RequestType.CREATE_MNET_USER,this);
            }
            else    {

                JSONObject  params  =   new JSONObject();
                // The account type is sent as the enum's ordinal, so its value depends on the
                // declaration order of MnetAccountType.
                params.put("account_type",ProfileHandler.getInstance().getUser().getMnetInfo().getAccountType().ordinal());

                // Each group is sent only when the server lacks it, matching the fields setUI left
                // editable; for a private user without tax information only "cf" is added, for a
                // company only "pi".
                if ( !mHasAdminInformation )    {

                    if  ( mIsPrivateUser )  {
                        params.put("first_name",getName());
                        params.put("last_name",getSurname());
                    }
                    else                    {params.put("business_name",getBusinessName());}
                }

                if ( !mHasTaxInformation )  {

                    if  ( mIsPrivateUser )  {params.put("cf",getTaxCode());}
                    else                    {params.put("pi",getVatNumber());}
                }

                if ( !mHasHomeInformation ) {

                    params.put("comune",mMunicipalitySelected.getName());
                    params.put("provincia",mMunicipalitySelected.getProvince());
                    params.put("istat_code",mMunicipalitySelected.getIstatCode());
                    params.put("address",getAddress());
                    params.put("postcode",getPostcode());
                }

                mTask = new MnetProfile(params,this);
            }
        }
        catch(Throwable t)    {onError("doGoAhead",R.string.generic_error);}
    }

    /**
     * Stores the whole draft, including values of hidden fields and the password, so setLayout can
     * prefill it next time; municipality data and its cache entry are written only when a
     * municipality is selected.
     */
    private void saveInput() {

        ApplicationConfig   applicationConfig   =   ApplicationConfig.getInstance();

        applicationConfig.setCreatingMnetUserIsPrivate(mIsPrivateUser);
        applicationConfig.setCreatingMnetUserEmail(getEmail());
        applicationConfig.setCreatingMnetUserName(getName());
        applicationConfig.setCreatingMnetUserSurname(getSurname());
        applicationConfig.setCreatingMnetUserBusinessName(getBusinessName());

        // The cache key uses the typed postcode, so setLayout rebuilds the same key from the saved
        // name, postcode and province.
        if  ( mMunicipalitySelected != null ) {

            applicationConfig.setCreatingMnetUserMunicipality(mMunicipalitySelected.getName());
            try {applicationConfig.setHomeInformationCache(Municipality.buildKey(mMunicipalitySelected.getName(),getPostcode(),mMunicipalitySelected.getProvince()),mMunicipalitySelected.toJSON().toString());}
            catch(Throwable t)  {/*ignore error*/}
            applicationConfig.setCreatingMnetUserIstatCode(mMunicipalitySelected.getIstatCode());
            applicationConfig.setCreatingMnetUserProvince(mMunicipalitySelected.getProvince());
        }

        applicationConfig.setCreatingMnetUserAddress(getAddress());
        applicationConfig.setCreatingMnetUserPostcode(getPostcode());
        applicationConfig.setCreatingMnetUserTaxCode(getTaxCode());
        applicationConfig.setCreatingMnetUserVatNumber(getVatNumber());

        applicationConfig.setCreatingMnetUserPassword(getPassword());
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // The keyboard's Done action submits only when the button is enabled; returning false lets
        // the default IME handling still run.
        if  ( actionId == EditorInfo.IME_ACTION_DONE && mGoAhead.isEnabled() )  {goAhead();}

        return  false;
    }

    /**
     * Completion of a municipality request for either filter type: success hands the "comuni"
     * array to a MunicipalitiesLoader, while failure marks the field with the error icon for a
     * name search or ends the attempt for a postcode check.
     */
    @Override
    public void onComuniComplete(JSONObject result, MunicipalitiesFilter municipalitiesFilter, Object extra) {

        // The request has finished, so cancelMunicipalitiesTasks has nothing left to cancel for
        // it.
        mMunicipalityAPI            =   null;

        Boolean     success         =   CommonUtils.getJSONBooleanValue(result,"success");
        MunicipalitiesFilter.Type   filterType = municipalitiesFilter.getType();
        Logger.logd(this, "onComuniComplete():filterType(%s),success(%s)", filterType, success);

        if  ( success != null && success ) {

            mMunicipalityLoader     =   new MunicipalitiesLoader(CommonUtils.getJSONArrayValue(result, "comuni"),this);
            // Name searches sort the rows by how they match the typed text; postcode checks keep
            // the server order.
            if ( filterType == MunicipalitiesFilter.Type.NAME ) {mMunicipalityLoader.sortResultByMatchingString(municipalitiesFilter.getName());}
            mMunicipalityLoader.parallelRun();
        }
        else    {

            // A failed name search shows no error dialog except in maintenance mode, because no
            // account request is running.
            if  ( filterType == MunicipalitiesFilter.Type.NAME ) {

                mMunicipalityProgressBar.setVisibility(View.GONE);
                mMunicipalityEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.mipmap.check_error, 0);
                if  ( OAuthUtils.isMaintenanceMode(result) )    {showMessageDialog(CommonUtils.getHtmlFormattedText(R.string.maintenance_mode_error), true);}
            }
            else    {
                onError("onComuniComplete", OAuthUtils.isMaintenanceMode(result) ? R.string.maintenance_mode_error : R.string.generic_error);
            }
        }
    }

    /**
     * Completion of the profile update: preProcessAPIResult yields a string id or 0; with 0 the
     * body is checked, and a success refreshes the user so onUserUpdated continues, while every
     * other path ends in onError.
     */
    @Override
    public void onMnetProfileComplete(JSONObject params, JSONObject result, APITransactionBase task) {

        Logger.logd(this, "onMnetProfileComplete():hasResult(%b)", result != null);

        mTask    =   null;

        @StringRes  int     error   =   OAuthUtils.preProcessAPIResult(result);
        if  ( error == 0 )  {

            // Stays generic_error unless the result names a specific error or the refresh starts.
            error                       =   R.string.generic_error;

            try {

                if ( Application.getInstance().isDeveloperMode() )   {Logger.logd(this, "onMnetProfileComplete():result(%s)", result);}

                if ( OAuthUtils.hasError(result) )   {

                    if ( OAuthUtils.isAccessTokenUnknown(result) )  {error = R.string.oauth_unauthorized_user;}
                    else if ( OAuthUtils.isUserUnknown(result) )    {error = R.string.oauth_inactive_user;}
                    else                                            {error = R.string.server_error;}
                }
                else    {

                    String  validation          =   CommonUtils.getJSONStringValue(result,"validation");
                    Logger.logd(this, "onMnetProfileComplete():validation(%s)", validation);

                    // Anything but "KO", including a missing validation field, counts as accepted.
                    if  ( !CommonUtils.equals(validation,"KO") ) {
                        try {
                            ProfileHandler.getInstance().refreshUser(this);
                            return;
                        }
                        catch(Throwable t)  {/*ignore error*/}
                    }
                }
            }
            catch(Throwable t)  {Logger.loge(this, "onInfoComplete():%s", StackTraceUtil.printStackTrace(t));}
        }

        onError("onMnetProfileComplete",error);
    }

    /**
     * Completion of the email proxy check: a usable result needs both a conflict value and an
     * email status, and the status decides whether to refresh the user, continue the chain or show
     * an email error.
     */
    @Override
    public void onCheckProxiesComplete(JSONObject result) {

        Logger.logd(this, "onCheckProxiesComplete():hasResult(%b)", result != null);

        mTask = null;

        @StringRes int  error           =   OAuthUtils.preProcessAPIResult(result);
        if  ( error == 0 ) {

            error                       =   R.string.generic_error;

            try {
                if ( Application.getInstance().isDeveloperMode() )   {Logger.logd(this, "onCheckProxiesComplete():result(%s)", result);}

                Integer conflict        =   CommonUtils.getJSONIntegerValue(result,"conflict");
                String  email           =   CommonUtils.getJSONStringValue(result,"email");
                String  phone           =   CommonUtils.getJSONStringValue(result,"phone");
                String  guid            =   CommonUtils.getJSONStringValue(result,"guid");
                Logger.logd(this, "onCheckProxiesComplete():email(%s),phone(%s),conflict(%s)", email, phone, conflict);

                // If conflict or email is missing this stays 0, so onError shows no dialog and
                // only re-enables the button.
                @StringRes int  emailError      =   0;

                if  ( conflict != null && CommonUtils.isNotEmpty(email) ) {

                    // A returned guid is stored as the last session guid only when conflict is 0.
                    if  ( conflict == 0 && CommonUtils.isNotEmpty(guid) )   {ApplicationConfig.getInstance().setLastSessionGuid(guid);}

                    // OK or VALIDATED means the email is already tied to this user, so the user is
                    // refreshed and onUserUpdated decides the next screen.
                    if  ( CommonUtils.equals(email,"OK") || CommonUtils.equals(email,"VALIDATED") )   {
                        Logger.logw(this, "onCheckProxiesComplete():unexpected email(%s):refresh user as something probably changed meanwhile and goahead", email);
                        ProfileHandler.getInstance().refreshUser(this);
                        return;
                    }
                    else if ( CommonUtils.equals(email,"NEW") )  {
                        Logger.logd(this, "onCheckProxiesComplete():entered email is new => goahead", email);
                        // A new email lets the chain move on to the postcode check or, if none is
                        // needed, to the final request.
                        if ( validateHomeInformationIfNeeded("onCheckProxiesComplete") )    {return;}
                        doGoAhead();
                        return;
                    }
                    else if ( CommonUtils.equals(email,"EXISTS") ||
                              CommonUtils.equals(email,"TAKEN") ) {
                        emailError = R.string.provisioning_create_mnet_user_email_error_exists;
                        Logger.logw(this, "onCheckProxiesComplete():mail exists and it's not linked to mobile => error");
                    }
                    else if ( email.equals("FAX") )  {
                        emailError = R.string.provisioning_create_mnet_user_email_error_fax;
                        Logger.loge(this, "onCheckProxiesComplete():mail exists as FAX");
                    }
                    else if ( email.equals("BLACKLIST") )        {
                        emailError = R.string.provisioning_create_mnet_user_email_error_blacklist;
                        Logger.loge(this, "onCheckProxiesComplete():mail blacklisted");
                    }
                    else if ( email.equals("NOT VALID")) {
                        emailError = R.string.provisioning_create_mnet_user_email_error_blacklist;
                        Logger.loge(this, "onCheckProxiesComplete():mail format not valid");
                    }
                    else    {emailError = R.string.generic_error;}
                }

                error = emailError;
            }
            catch(Throwable t)  {Logger.loge(this, "onCheckProxiesComplete():%s", StackTraceUtil.printStackTrace(t));}
        }

        onError("onCheckProxiesComplete",error);
    }

    /**
     * Completion of the account creation: a returned user with an auth code is exchanged for an
     * access token, a user without one triggers a refresh, field errors are listed by label, and
     * an expired validation session logs the user out.
     */
    @Override
    public void onValidationActionComplete(ValidationAction.RequestType requestType, JSONObject result) {

        Logger.logd(this, "onValidationActionComplete():hasResult(%b)", result != null);

        mTask    =   null;

        @StringRes  int     error   =   OAuthUtils.preProcessAPIResult(result);
        if  ( error == 0 )  {

            // Stays server_error unless one of the branches below returns first.
            error                       =   R.string.server_error;

            try {

                if ( Application.getInstance().isDeveloperMode() )   {Logger.logd(this, "onValidationActionComplete():result(%s)", result);}

                // The "user" object, the "auth_code" string and the "error" object are read
                // independently; the user object takes priority over the error.
                JSONObject validationResult =   CommonUtils.getJSONObjectValue(result,"user");
                String authCode             =   CommonUtils.getJSONStringValue(result,"auth_code");
                JSONObject  errorData       =   CommonUtils.getJSONObjectValue(result,"error");

                boolean     hasValidationResult =   ( validationResult != null );
                boolean     hasAuthCode         =   CommonUtils.isNotEmpty(authCode);

                Logger.logd(this, "onValidationActionComplete():hasUser(%b),hasAuthCode(%b)", hasValidationResult, hasAuthCode);
                if  ( hasValidationResult ) {

                    Logger.logd(this, "onValidationActionComplete():userInfo(%s)", new UserInfo(validationResult));

                    // The token request reports to onLoginComplete, which then refreshes the user.
                    if  ( hasAuthCode ) {

                        Logger.logd(this, "onValidationActionComplete():getting new access token");
                        LoginHandler.getInstance().getAccessTokenSafe(ActivityProvisioningCreateMnetUser.this, "onValidationActionComplete()", authCode, ActivityProvisioningCreateMnetUser.this, null);
                    }
                    else    {

                        Logger.logd(this, "onValidationActionComplete():unexpected empty authCode => refresh user");
                        ProfileHandler.getInstance().refreshUser(this);
                    }

                    return;
                }
                else if ( errorData != null )   {

                    JSONObject  details     =   CommonUtils.getJSONObjectValue(errorData,"details");
                    if  ( details != null && details.length() > 0 ) {

                        StringBuilder   message     =   new StringBuilder();
                        // Walks the table so the rejected fields appear in table order; for
                        // example details with keys "cf" and "email" list the email label first
                        // and then the tax code label, each as an HTML bullet line.
                        for( int i = 0; i < FIELDS_DESCRIPTION.length; i++ )   {
                            String  index   =   (String)FIELDS_DESCRIPTION[i][3];
                            String  data    =   CommonUtils.getJSONStringValue(details,index);
                            if  ( data != null )    {
                                message.append(String.format("- %s<br>",getString((int)FIELDS_DESCRIPTION[i][2])));
                            }
                        }

                        // Called with 0 to dismiss the progress dialog and re-enable the button
                        // without a generic dialog, so the field list below is the only message.
                        onError("onValidationActionComplete",0);
                        showMessageDialog(CommonUtils.getHtmlFormattedText(String.format(getString(R.string.provisioning_create_mnet_user_error_format),message.toString())), true);
                        /*message is already html formatted*/

                        return;
                    }
                }
            }
            catch(Throwable t)  {Logger.loge(this, "onValidationActionComplete():%s", StackTraceUtil.printStackTrace(t));}
        }

        // An expired validation session logs the user out as SessionExpired and closes this
        // activity along with those below it in the same task.
        if  ( error == R.string.oauth_validation_session_expired )  {

            onError("onValidationActionComplete",0);

            try {

                ProfileHandler.getInstance().invalidateUser(LoginHandlerBase.LogoutReason.SessionExpired);

                finishAffinity();
            }
            catch(Throwable t)  {/*ignore error*/}
        }
        else    {onError("onValidationActionComplete",error);}
    }

    /**
     * Result of the token request; a granted token refreshes the user so onUserUpdated continues.
     */
    @Override
    public void onLoginComplete(LoginStatus loginStatus, Object extra) {

        Logger.logd(this, "onLoginComplete():loginStatus(%s)", loginStatus);

        if  ( loginStatus == LoginStatus.GRANT ) {

            try {
                ProfileHandler.getInstance().refreshUser(this);
                return;
            }
            catch(Throwable t)  {loginStatus = LoginStatus.ERROR_GENERIC;}
        }

        // Passing 0 ends the attempt without a dialog.
        onError("onLoginComplete",0);

        onLoginComplete(loginStatus, null);
    }

    /**
     * Final step after any user refresh: a Mnet user is marked PROVISIONED when it has landlines,
     * or CREATE_LANDLINE otherwise, and the next activity starts; other outcomes end in onError.
     */
    @Override
    public void onUserUpdated(int rc) {

        dismissProgressDialog();

        // Stays generic_error when the user is not Mnet or an exception is thrown.
        @StringRes int  actionErrorCode     =   R.string.generic_error;

        try {

            Logger.logd(this,"onUserUpdated():mIsCreatingUser(%s)",mIsCreatingUser);

            // A non-zero rc is used directly as the string id shown by onError.
            if  ( rc == 0 ) {

                ProfileHandler  profileHandler  =   ProfileHandler.getInstance();

                UserInfo        userInfo        =   profileHandler.getUser();

                if ( userInfo.isMnet() )            {

                    if ( userInfo.hasLandlines() ) {profileHandler.setProvisioningStatus(ProvisioningStatus.PROVISIONED);}
                    else                            {profileHandler.setProvisioningStatus(ProvisioningStatus.CREATE_LANDLINE);}

                    // The next activity is started with the ACTION_SKIP_CONSISTENCY_CHECK string.
                    launchNextActivity("ACTION_SKIP_CONSISTENCY_CHECK");

                    return; // go on
                }
                else                                {actionErrorCode = R.string.generic_error;}
            }
            else    {actionErrorCode = rc;}
        }
        catch(Throwable t)  {Logger.loge(this, "onUserUpdated():%s", StackTraceUtil.printStackTrace(t));}

        onError("onUserUpdated",actionErrorCode);
    }
}
