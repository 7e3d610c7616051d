package it.rentaria.mtalk.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.TextViewCompat;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.base.ActivityProvisionedBase;
import it.rentaria.mtalk.adapter.NetworkFilterAdapter;
import it.rentaria.mtalk.bean.MtalkInfo;
import it.rentaria.mtalk.bean.NetworkFilter;
import it.rentaria.mtalk.bean.UriPreferences;
import it.rentaria.mtalk.bean.UserInfo;
import it.rentaria.mtalk.dialog.InputDialogListener;
import it.rentaria.mtalk.protocol.CDRHandler;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.mtalk.utils.MtalkUtils;

/**
 * This activity allows a user to set preferences for incoming calls of
 * a landline. Data saved refer to an instance of UriPreferences.
 */
public class ActivityCustomize extends ActivityProvisionedBase implements View.OnClickListener, TextWatcher {
    //*********************************************************** CLASS *********************************************************************//
    private static final int        REQUEST_CODE_RINGTONE_PICKER        = 1;                    // request code for Ringtone Picker activity
	public  static       String     INTENT_EXTRA_LANDLINE   			= "LANDLINE";           // identifier of the intent extra used to pass the landline to customize
    //******************************************************** INSTANCE *********************************************************************//
    private TextView                mNetworkFilterSublabel;
    private UriPreferences          mUriPrefs;
    private MtalkInfo               mMtalkInfo;
    private int                     mLeftOffset;
    private int                     mVerticalOffset;
    private int                     mOptionTextSize;
    private EditText                mLabel;
    private TextView                mRingtoneTitle;
    private View                    mSmartFeatures;
    private boolean                 mIsSmartUser;

    @Override
    public View getRootView() {
        return findViewById(R.id.v_root);
    }

    //-- implements TextWatcher
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    /**
     * Stores the edited label in the uri preferences.
     *
     *
     * @param s     updated content of the label input text.
     */
    @Override
    public void afterTextChanged(Editable s) {
        //-- get the current value
        final String label=mLabel.getText().toString();
        // This runs on every keystroke. Each edit saves the label at once and notifies CDRHandler,
        // and there is no separate save step.
        mUriPrefs.setLabel(label);
        //-- triggers a contacts change so the updated label is picked up
        CDRHandler.getInstance().onContactsChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //-- setup layout
        setLayout();
    }

    /**
     * Sets the layout and loads the data related to the current landlines.
     */
    private void setLayout() {
        boolean    singleLandline=false;
        UserInfo userInfo=null;
        try {
            //-- external uri accessed
            final String externalUri=getIntent().getStringExtra(INTENT_EXTRA_LANDLINE);
            //-- user info
            userInfo=ProfileHandler.getInstance().getUser();
            //-- get the endpoint to edit...
            mMtalkInfo=userInfo.getLandlineByUri(externalUri);
            mIsSmartUser=userInfo.isSmartUser();
            //-- load current uri preferences
            mUriPrefs=new UriPreferences(externalUri);
        }
        catch (final Throwable ignored) {}
        // Any failure in the block above is swallowed, and only these two nulls are checked. A
        // missing user or landline finishes the activity before any view is set up.
        if (userInfo==null || mMtalkInfo==null) {
            Logger.loge(this,"setLayout():unexpected condition as either userInfo or mTalkInfo is empty!");
            finish();
        }
        else {
            // This is passed to getDisplayName, so the title is formatted according to whether the
            // user's landlines are all in a single country.
            singleLandline=userInfo.hasSingleCountryLandlines();
            //-- create font once for all labels
            final Typeface robotoRegularFont=FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR,this);
            final Typeface labelFont=FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_MEDIUM,this);
            final Typeface customizeFont=FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_CONDENSED,this);
            //-- section header
            final View headerSection=findViewById(R.id.v_header);
            //-- offsets
            mLeftOffset=(int)getResources().getDimension(R.dimen.settings_left_offet);
            mVerticalOffset=(int)getResources().getDimension(R.dimen.settings_vertical_offset);
            mOptionTextSize=CommonUtils.getDimensionInSp(this,R.dimen.action_item_label_text_size);
            final int gray=CommonUtils.getColor(R.color.gray);
            //-- back icon
            final View backIconHolder=headerSection.findViewById(R.id.iv_back);
            backIconHolder.setClickable(true);
            backIconHolder.setOnClickListener(this);
            //-- view holding title
            final TextView title=(TextView)headerSection.findViewById(R.id.tv_title);
            title.setTypeface(robotoRegularFont);
            //-- title showing the landline being customized
            title.setText(String.format(getString(R.string.settings_customize_title_format), mMtalkInfo.getPrimaryLandline().getDisplayName(singleLandline)));
            mSmartFeatures=findViewById(R.id.v_smart_features);
            //-- label section
            setLabel(getRootView(),R.id.v_customize_label,R.string.settings_customize_label,labelFont);
            //-- custom label section
            final View labelSection=findViewById(R.id.v_uri_label);
            // The label section gets twice the left offset on both sides, for example 24 px each
            // for a 12 px offset.
            CommonUtils.setViewPaddingLeftRight(labelSection,mLeftOffset*2,mLeftOffset*2);
            //-- we don't need the left label showed
            final TextView label=(TextView)labelSection.findViewById(R.id.tv_label);
            label.setVisibility(View.GONE);
            //-- edit text for editing
            mLabel=(EditText)labelSection.findViewById(R.id.et_input);
            mLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            mLabel.setInputType(CommonUtils.getTextInputType());
            mLabel.setTextSize(mOptionTextSize);
            mLabel.setHintTextColor(CommonUtils.getColor(R.color.hint_color));
            mLabel.setTextColor(gray);
            mLabel.setTypeface(robotoRegularFont);
            mLabel.setOnClickListener(this);
            mLabel.setSingleLine(true);
            // The filter caps input at 20 characters. Filters also apply to setText, so a longer
            // stored label shows truncated to 20 without being saved, since the watcher is not yet
            // attached.
            mLabel.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
            mLabel.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mLabel.setOnEditorActionListener((v,actionId, event) -> {
                if (actionId==EditorInfo.IME_ACTION_DONE) {
                    //-- let the default handling close the keyboard
                    return false;
                }
                return false;
            });
            //-- set approproate label to show
            mLabel.setText(mUriPrefs.getLabel());
            mLabel.setHint(mUriPrefs.getDefaultLabel());
            // The listener is added only after the initial setText and setHint, so loading the
            // stored label does not write it back or trigger a contacts change.
            mLabel.addTextChangedListener(this);
            setLabel(getRootView(),R.id.v_customize_ringtone,R.string.settings_customize_ringtone,labelFont);
            //-- uri label description
            final TextView uriLabelDescription=(TextView)findViewById(R.id.tv_uri_label_description);
            uriLabelDescription.setTypeface(robotoRegularFont);
            CommonUtils.setViewPaddingLeft(uriLabelDescription,mLeftOffset*2);
            //-- ringtone selection
		 	final View ringtoneSelectionHolder=findViewById(R.id.v_ringtone_selection);
		 	ringtoneSelectionHolder.setClickable(true);
		 	ringtoneSelectionHolder.setOnClickListener(this);
		 	ringtoneSelectionHolder.setBackgroundResource(R.drawable.ripple_rect_white);
			CommonUtils.setViewPaddingTopBottom(ringtoneSelectionHolder,ringtoneSelectionHolder.getPaddingTop()+mVerticalOffset,ringtoneSelectionHolder.getPaddingBottom()+mVerticalOffset);
		 	//-- text label view holder
		 	mRingtoneTitle=(TextView)ringtoneSelectionHolder.findViewById(R.id.tv_label);
            mRingtoneTitle.setTypeface(robotoRegularFont);
		 	mRingtoneTitle.setText(mUriPrefs.getRingtoneTitle());
		 	mRingtoneTitle.setTextColor(gray);
		    mRingtoneTitle.setSingleLine(true);
		 	mRingtoneTitle.setEllipsize(TextUtils.TruncateAt.END);
            mRingtoneTitle.setHorizontallyScrolling(false);
		 	mRingtoneTitle.setTextSize(mOptionTextSize);
		 	//-- hide sub label view
		 	ringtoneSelectionHolder.findViewById(R.id.tv_sublabel).setVisibility(View.GONE);
		 	//-- hide right icon
		 	ringtoneSelectionHolder.findViewById(R.id.iv_right_icon).setVisibility(View.GONE);
            // The ringtone row is measured only after its padding, text and hidden children are
            // set, so the measured height matches what is drawn. Passing UNSPECIFIED as the spec
            // asks for the natural height with no bound.
            ringtoneSelectionHolder.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);
		 	//-- need to make the custom label section has the same height of ringtone selection section
            labelSection.getLayoutParams().height=ringtoneSelectionHolder.getMeasuredHeight();
            //-- network filter
            setLabel(getRootView(),R.id.v_network_filter,R.string.settings_network_filter,labelFont);
            // This adds a double vertical offset above the network filter header, on top of the
            // padding setLabel set just before.
            CommonUtils.setViewPaddingTop(findViewById(R.id.v_network_filter),findViewById(R.id.v_network_filter).getPaddingTop()+mVerticalOffset*2);
            final View networkFilterSection=findViewById(R.id.v_receive_on);
            networkFilterSection.setClickable(true);
            networkFilterSection.setOnClickListener(this);
            networkFilterSection.setBackgroundResource(R.drawable.ripple_rect_white);
            CommonUtils.setViewPaddingTopBottom(networkFilterSection,networkFilterSection.getPaddingTop()+mVerticalOffset,networkFilterSection.getPaddingBottom()+mVerticalOffset);
            //-- text label view holder
            final TextView networkFilterTextLabel=(TextView)networkFilterSection.findViewById(R.id.tv_label);
            networkFilterTextLabel.setSingleLine();
            networkFilterTextLabel.setEllipsize(TextUtils.TruncateAt.END);
            networkFilterTextLabel.setText(R.string.settings_network_filter_label);
            networkFilterTextLabel.setTypeface(robotoRegularFont);
            //-- sub label view holder showing the current network filter
            mNetworkFilterSublabel=(TextView)networkFilterSection.findViewById(R.id.tv_sublabel);
            mNetworkFilterSublabel.setText(mUriPrefs.getNetworkFilter().getLabel());
            mNetworkFilterSublabel.setTypeface(customizeFont);
            mNetworkFilterSublabel.setVisibility(View.VISIBLE);
            mNetworkFilterSublabel.setSingleLine();
            mNetworkFilterSublabel.setTextColor(gray);
            mNetworkFilterSublabel.setEllipsize(TextUtils.TruncateAt.END);
            //-- hide right icon
            networkFilterSection.findViewById(R.id.iv_right_icon).setVisibility(View.GONE);
		    if (mIsSmartUser)
                mSmartFeatures.setVisibility(View.GONE);
            else {
                final TextView description=(TextView)mSmartFeatures.findViewById(R.id.tv_description);
                description.setTypeface(robotoRegularFont);
                description.setText(CommonUtils.getHtmlFormattedText(R.string.settings_smart_features_description_customize));
                mSmartFeatures.setVisibility(View.VISIBLE);
                //-- non smart user cannot edit the label, a click on the section shows the upgrade dialog
                mLabel.setFocusable(false);
                mLabel.setFocusableInTouchMode(false);
                labelSection.setBackgroundResource(R.drawable.ripple_rect_white);
                labelSection.setClickable(true);
                labelSection.setOnClickListener(this);
            }
        }
    }

    @Override
    protected void onRootViewLayoutComplete() throws Throwable {
        super.onRootViewLayoutComplete();
        adjustLayout();
    }

    private void adjustLayout() {
        //-- in case of smart features text (available for non smart user) we set a means to allow text to be resized at best
        // fitting the local language and edit-text width.
        if (mSmartFeatures.getVisibility()==View.VISIBLE) {
            final int sizeSteps=1;
            //-- multi-lines size text
            final TextView text=(TextView)mSmartFeatures.findViewById(R.id.tv_description);
            final int minTextSizeInSp=CommonUtils.getDimensionInSp(this,R.dimen.min_text_size);
            // The text can shrink from its current size down to min_text_size in 1 sp steps. For
            // example, with 16 sp and a minimum of 12 sp, it tries 16, 15, 14, 13 and 12.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(text,minTextSizeInSp,CommonUtils.getTextViewTextSizeSp(text),sizeSteps,TypedValue.COMPLEX_UNIT_SP);
        }
    }

    //-- checks if the user is a smart user in which case it's ok to continue editing or show upgrade dialog otherwise.
    private boolean checkForSmartUser() {
		// This returns false after showing the upgrade dialog, so callers run the smart-only
		// action only on true.
		if (!mIsSmartUser) {
            showUpgradeDialog(mMtalkInfo);
			return false;
        }
		return true;
	}

	//-- OnClickListener
    @Override
    public void onClick(View view) {
    	switch (view.getId()) {
			//-- back
			case R.id.iv_back:
                onBackPressed();
				break;
			//-- ringtone selection
		 	case R.id.v_ringtone_selection:
			 	if (checkForSmartUser())
	 				showRingtonePicker();
			 	break;
            case R.id.v_receive_on:
                if (checkForSmartUser())
                    selectNetworkFilter();
                break;
            //-- custom label
            case R.id.v_uri_label: // label section view
            case R.id.et_input: // editext
                //-- non smart users get the upgrade dialog
                checkForSmartUser();
                break;
		 	default:
            	break;
    	}
    }

    private void selectNetworkFilter() {
        try {
            showInputDialog(getString(R.string.settings_network_filter_label),null,new NetworkFilterAdapter(this,mUriPrefs.getNetworkFilter()),new InputDialogListener() {
                @Override
                public void onInput(Object param) {
                    try {
                        final NetworkFilter networkFilter=(NetworkFilter)param;
                        // The preference is saved before the sublabel changes, so if saving
                        // throws, the sublabel keeps showing the previous filter and a toast
                        // reports the error.
                        mUriPrefs.setNetworkFilter(networkFilter);
                        mNetworkFilterSublabel.setText(networkFilter.getLabel());

                  }
                    catch (final Throwable t) {
                        dismissProgressDialog();
                        CommonUtils.showToast(R.string.settings_change_error,Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,true);
                    }
                }

                @Override
                public void onCancel() {}

                @Override
                public void onDismiss() {}
            });
        }
        catch (final Throwable ignored) {}
    }

    /**
     * Manually sets a label.
     *
     *
     * @param root      root view containing the section portion
     * @param id        identifier of the section portion
     * @param idText    identifier of the label
     * @param labelFont font used for the label
     * @return          the view holder actually displaying the text.
     */
    private TextView setLabel(final View root,final int id,final int idText,final Typeface labelFont) {
        final View sectionHolder=root.findViewById(id);
        // The section gets a full vertical offset on top and half on the bottom, for example 16 px
        // and 8 px. Integer division rounds an odd offset down, so 15 gives 7.
        CommonUtils.setViewPaddingTopLeftBottom(sectionHolder,mVerticalOffset,mLeftOffset,mVerticalOffset/2);
        final TextView text=(TextView)sectionHolder.findViewById(R.id.tv_label);
        text.setTypeface(labelFont);
        text.setText(idText);
        text.setTextColor(CommonUtils.getColor(R.color.action_item_label_color));
        // mOptionTextSize is in sp, which matches setTextSize's default unit.
        text.setTextSize(mOptionTextSize);
        return text;
    }

    /**
     * Displays the ringtone picker application to let the user choose the desired ringtone.
     */
    private void showRingtonePicker() {
        try {
            //-- get currently set ringtone
            final Uri defaultRingtoneUri=mUriPrefs.getRingtone();
            final String title=getString(R.string.settings_customize_select_ringtone);
            final Intent ringtonePickerIntent=new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,MtalkUtils.getDefaultRingtoneUri());
            ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_INCLUDE_DRM,true);
            ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,true);
            ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,true);
            ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_RINGTONE);
            ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,title);
            // The existing URI preselects the landline's current ringtone. The default URI is what
            // the picker's "default" entry stands for.
            ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,defaultRingtoneUri);
            CommonUtils.startActivityForResult(this,ringtonePickerIntent,REQUEST_CODE_RINGTONE_PICKER);
        }
        catch (final Throwable t) {
            Logger.loge(this,"showRingtonePicker():%s",StackTraceUtil.printStackTrace(t));
        }
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        Logger.logd(this,"onActivityResult():requestCode(%d),resultCode(%d)",requestCode,resultCode);
        if (resultCode==Activity.RESULT_OK) {
            //-- ringtone picker
        	final Uri ringtoneUri=(Uri)data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        	mUriPrefs.setRingtone(ringtoneUri);
        	mRingtoneTitle.setText(mUriPrefs.getRingtoneTitle());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_customize;
    }

    @Override
    @Nullable
    protected Integer getNavigationBarColor() {
        return null;
    }

    @Override
    protected boolean isActionBarVisible() {
        return true;
    }
}
