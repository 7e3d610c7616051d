/*
 * Lets the user view and edit the call divert settings of one landline, chosen by the landline URI
 * carried in the launching intent. setLayout styles the rows once, and setData copies the stored
 * divert into mWorkingDivert. Each tap, text edit or seek-bar move changes that copy and calls
 * updateUI, which redraws the rows and ends in onChange to decide whether Save is enabled. Save
 * sends the copy in a Deviations request. A reply with result OK starts a profile refresh, and
 * onUserUpdated then reloads the data from the refreshed profile. Users without smart features,
 * and free numbers, get an upgrade dialog in place of the locked edits.
 */
package it.rentaria.mtalk.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.TextViewCompat;

import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.base.ActivityProvisionedBase;
import it.rentaria.mtalk.bean.Divert;
import it.rentaria.mtalk.bean.MtalkInfo;
import it.rentaria.mtalk.bean.UriPreferences;
import it.rentaria.mtalk.bean.UserInfo;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.mtalk.protocol.api.oauth.Deviations;
import it.rentaria.phonenumbers.PhoneNumbersUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Acts as its own listener for row clicks, text edits in both inputs, the ringing-time seek bar,
 * the divert request reply and the profile refresh reply.
 */
public class ActivityDivert extends ActivityProvisionedBase implements View.OnClickListener, TextWatcher,
        SeekBar.OnSeekBarChangeListener, Deviations.DeviationsListener, ProfileHandler.UserUpdatedListener {
    /**
     * While this is false, the delivery email row is never typed into: tapping it while it is
     * visible opens a notice dialog that leads to changeVoicemailEmail.
     */
    private static final boolean EMAIL_IS_EDITABLE = false;

    /**
     * Intent extra key whose string value is the landline URI that setData passes to
     * getLandlineByUri.
     */
    public static String INTENT_EXTRA_LANDLINE = "LANDLINE";

    /**
     * Rows are indexed by Divert.Type ordinal and hold the row view id and its label. The row
     * order must follow the enum declaration order, with one row per constant, or
     * addDivertTypeItem picks the wrong row or goes out of bounds.
     */
    private static final int[][] DIVERT_INFO = new int[][]{
            {R.id.v_divert_type_off, R.string.settings_divert_off},
            {R.id.v_divert_type_voicemail, R.string.settings_divert_voicemail},
            {R.id.v_divert_type_number, R.string.settings_divert_number}
    };

    private int mVerticalOffset;
    private int mLeftOffset;
    /**
     * Natural height of the divert-off row once its padding is added. setLayout measures it and
     * reuses it as the fixed height of the edit, switch and ringing-time rows.
     */
    private int mOptionItemHeight;
    private int mOptionTextSize;
    private int mOptionTextColor;

    private MtalkInfo mMtalkInfo;

    /**
     * Taken from the landline. When true, the busy, unregistered, unanswered and ringing-time rows
     * are greyed and their taps open the upgrade dialog.
     */
    private boolean mIsFreeNumber;
    /**
     * When false, the smart-features notice is shown and Save is hidden. The divert type, input
     * and unconditioned rows then open the upgrade dialog through checkForSmartUser.
     */
    private boolean mIsSmartUser;
    private boolean mHasSingleCountryLandlines;

    private View mSmartFeatures;
    private TextView mNumberLabel;
    private TextView mNumber;
    private TextView mSubtTitle;

    private TextView mSave;

    /**
     * Holds one selection icon per Divert.Type, added in values() order, so a list index equals
     * the type ordinal that updateUI compares against.
     */
    private final List<View> mDivertTypeFlags = new ArrayList<>();

    private View mContainerDeliveryEmail;
    private EditText mDeliveryEmail;

    private View mContainerToNumber;
    private EditText mToNumber;

    private View mContainerUnconditioned;
    private SwitchCompat mUnconditioned;

    private View mContainerDivertOptions;
    private TextView mDivertOptions;

    private View mContainerAdvancedOptions;

    private View mContainerBusy;
    private SwitchCompat mBusy;

    private View mContainerUnregistered;
    private SwitchCompat mUnregistered;

    private View mContainerUnanswered;
    private TextView mUnansweredLabel;
    private SwitchCompat mUnanswered;

    private View mContainerRingingTime;
    private SeekBar mRingingTime;

    /**
     * Editable copy of the landline's stored divert. All edits go here, and onChange compares it
     * with the stored one to tell whether anything changed.
     */
    private Divert mWorkingDivert;

    @Override
    public View getRootView()
    {
        return findViewById(R.id.v_root);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout();
        setData();
    }

    /**
     * Builds and styles the static rows once. Order matters: mOptionItemHeight is only known after
     * the divert type rows are padded, and the edit and switch rows set up below read it.
     */
    private void setLayout()
    {
        Typeface regular = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR, this);
        Typeface medium = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_MEDIUM, this);
        Typeface condensed = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_CONDENSED, this);

        View v = findViewById(R.id.v_header);

        mLeftOffset = (int) getResources().getDimension(R.dimen.settings_left_offet);
        mVerticalOffset = (int) getResources().getDimension(R.dimen.settings_vertical_offset);
        mOptionTextSize = CommonUtils.getDimensionInSp(this, R.dimen.action_item_label_text_size);
        mOptionTextColor = CommonUtils.getColor(R.color.gray);

        View back = v.findViewById(R.id.iv_back);
        back.setClickable(true);
        back.setOnClickListener(this);

        ((TextView)v.findViewById(R.id.tv_title)).setTypeface(regular);

        mSmartFeatures = findViewById(R.id.v_smart_features);
        TextView description = (TextView)mSmartFeatures.findViewById(R.id.tv_description);
        description.setTypeface(regular);
        description.setText(CommonUtils.getHtmlFormattedText(R.string.settings_smart_features_description_divert));

        mNumberLabel = (TextView) findViewById(R.id.tv_number_label);
        mNumberLabel.setTypeface(regular);
        mNumber = (TextView) findViewById(R.id.tv_number);
        mNumber.setTypeface(medium);
        mSubtTitle = (TextView) findViewById(R.id.tv_subtitle);
        mSubtTitle.setTypeface(condensed);

        setLabel(getRootView(), R.id.v_divert_type_label, R.string.settings_divert_label, medium);
        for (Divert.Type divertType : Divert.Type.values())
            mDivertTypeFlags.add(addDivertTypeItem(divertType, regular));
        // adjust mOptionItemHeight after addDivertTypeItem()
        View off = findViewById(R.id.v_divert_type_off);
        // measure(0,0) passes UNSPECIFIED specs, so the row reports the height that its content
        // and the padding just added need.
        off.measure(0,0);
        mOptionItemHeight = off.getMeasuredHeight();
        mContainerDivertOptions = findViewById(R.id.v_divert_options);
        mDivertOptions = setLabel(mContainerDivertOptions, R.id.v_divert_options_label, R.string.constants_empty,
                medium);

        mContainerDeliveryEmail = findViewById(R.id.v_delivery_email);
        mDeliveryEmail = setEditTextItem(mContainerDeliveryEmail, R.string.settings_divert_delivery_email_label,
                regular, CommonUtils.getTextInputTypeEmail());
        mDeliveryEmail.setHint(R.string.setting_divert_delivery_mail_hint);

        mContainerToNumber = findViewById(R.id.v_to_number);
        mToNumber = setEditTextItem(mContainerToNumber, R.string.settings_divert_to_number_label,
                regular, CommonUtils.getTextInputTypePhone());
        mToNumber.setHint(R.string.setting_divert_to_number_hint);
        mContainerUnconditioned = findViewById(R.id.v_divert_unconditioned);
        mUnconditioned = setSwitchItem(mContainerUnconditioned, R.string.settings_divert_unconditioned_label, regular);

        mContainerAdvancedOptions = findViewById(R.id.v_divert_options_advanced);
        mContainerBusy = findViewById(R.id.v_divert_busy);
        mBusy = setSwitchItem(mContainerBusy, R.string.settings_divert_busy_label, regular);

        mContainerUnregistered = findViewById(R.id.v_divert_unregistered);
        mUnregistered = setSwitchItem(mContainerUnregistered, R.string.settings_divert_unregistered_label,
                regular);

        mContainerUnanswered = findViewById(R.id.v_divert_unanswer);
        mUnanswered =  setSwitchItem(mContainerUnanswered, R.string.constants_empty,
                regular);
        mUnansweredLabel = (TextView) mContainerUnanswered.findViewById(R.id.tv_label);

        mContainerRingingTime = findViewById(R.id.v_divert_ringing_time);
        mContainerRingingTime.setOnClickListener(this);
        CommonUtils.setViewPaddingLeftRight(mContainerRingingTime, mLeftOffset * 2, mLeftOffset * 2);
        // The two ends of the seek bar show the seconds for progress 0 and 55, that is 5 and 60.
        setSeekLabel(mContainerRingingTime, R.id.tv_seek_bar_label_left, regular).setText(String.format("%d″ ",
                seekBarProgressToValue(0)));
        setSeekLabel(mContainerRingingTime, R.id.tv_seek_bar_label_right, regular).setText(String.format("%d″ ",
                seekBarProgressToValue(55)));
        mRingingTime = findViewById(R.id.sb_ringing_time);
        // Progress 0..55 maps through seekBarProgressToValue to 5..60 seconds.
        mRingingTime.setMax(55); // min as 5 sec

        mSave = (TextView)findViewById(R.id.v_save);
        mSave.setOnClickListener(this);
        setupRoundedButton(mSave, R.drawable.ripple_bigroundedrect_mtalk_red, R.color.white, R.string.save, medium);
        CommonUtils.setViewPaddingTopBottom(mSave, mVerticalOffset, mVerticalOffset);
    }

    /**
     * Styles the tv_label inside the child with the given id as a section header. It returns the
     * label so callers can change its text later, as updateUI does with mDivertOptions.
     */
    private TextView setLabel(View container, int id, int labelRes, Typeface typeface)
    {
        View v = container.findViewById(id);
        CommonUtils.setViewPaddingTopLeftBottom(v, mVerticalOffset, mLeftOffset, mVerticalOffset / 2);
        TextView labelView = (TextView) v.findViewById(R.id.tv_label);
        labelView.setTypeface(typeface);
        labelView.setText(labelRes);
        labelView.setTextColor(CommonUtils.getColor(R.color.action_item_label_color));
        labelView.setTextSize(mOptionTextSize);
        return labelView;
    }

    /**
     * Styles a label-plus-input row at the fixed option height. Both the row and the input send
     * clicks to onClick, where both inputs share the et_input id and the branch is chosen by which
     * row is visible.
     */
    private EditText setEditTextItem(View itemView, int labelId, Typeface typeface, int inputType)
    {
        itemView.setOnClickListener(this);
        itemView.getLayoutParams().height = mOptionItemHeight;
        CommonUtils.setViewPaddingLeftRight(itemView, mLeftOffset * 2, mLeftOffset);
        TextView labelView = itemView.findViewById(R.id.tv_label);
        labelView.setTypeface(typeface);
        labelView.setText(labelId);
        labelView.setTextSize(mOptionTextSize);
        labelView.setTextColor(mOptionTextColor);
        EditText editText = itemView.findViewById(R.id.et_input);
        editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        editText.setInputType(inputType);
        editText.setTextSize(mOptionTextSize);
        editText.setSingleLine();
        editText.setTextColor(mOptionTextColor);
        CommonUtils.setViewPaddingLeftRight(editText, mLeftOffset, mLeftOffset);
        editText.setHintTextColor(CommonUtils.getColor(R.color.hint_color));
        editText.setTypeface(typeface);
        editText.setOnClickListener(this);
        editText.setSingleLine(true);
        editText.setEllipsize(TextUtils.TruncateAt.END);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Returning false leaves the Done action to the default editor handling.
        editText.setOnEditorActionListener((v, actionId, event) -> false);

        return editText;
    }

    /**
     * Wires one divert type row and tags it with its type so onClick can read it back. It returns
     * the right-hand check icon, which updateUI shows only for the selected type.
     */
    private ImageView addDivertTypeItem(Divert.Type divertType, Typeface typeface)
    {
        int[] info = DIVERT_INFO[divertType.ordinal()];
        View view = findViewById(info[0]);
        view.setClickable(true);
        view.setTag(divertType);
        view.setOnClickListener(this);
        CommonUtils.selectableViewBackground(view, false);
        CommonUtils.setViewPaddingTopLeftBottom(view, view.getPaddingTop() + mVerticalOffset, mLeftOffset * 2,
                view.getPaddingBottom() + mVerticalOffset);
        TextView labelView = view.findViewById(R.id.tv_label);
        labelView.setTypeface(typeface);
        labelView.setText(info[1]);
        labelView.setTextColor(mOptionTextColor);
        labelView.setTextSize(mOptionTextSize);

        view.findViewById(R.id.tv_sublabel).setVisibility(View.GONE);

        ImageView selected = view.findViewById(R.id.iv_right_icon);
        selected.setImageResource(R.mipmap.selected_item);

        return selected;
    }

    /**
     * Turns a generic row into a switch row. The switch gets no listener of its own: taps on the
     * row go to onClick, and updateUI sets the checked state from mWorkingDivert.
     */
    private SwitchCompat setSwitchItem(View itemView, int labelId, Typeface typeface)
    {
        itemView.setClickable(true);
        itemView.setOnClickListener(this);
        itemView.getLayoutParams().height = mOptionItemHeight;
        CommonUtils.selectableViewBackground(itemView, false);
        itemView.setPadding(mLeftOffset * 2, 0, mLeftOffset, 0);
        TextView labelView = itemView.findViewById(R.id.tv_label);
        labelView.setTypeface(typeface);
        labelView.setText(labelId);
        labelView.setTextColor(mOptionTextColor);
        labelView.setTextSize(mOptionTextSize);

        itemView.findViewById(R.id.tv_sublabel).setVisibility(View.GONE);
        itemView.findViewById(R.id.iv_right_icon).setVisibility(View.GONE);
        SwitchCompat sw = itemView.findViewById(R.id.sw_enable);
        sw.setVisibility(View.VISIBLE);
        CommonUtils.setViewPaddingLeft(sw, sw.getPaddingLeft() + mLeftOffset);
        return sw;
    }

    private TextView setSeekLabel(View container, int id, Typeface typeface)
    {
        TextView labelView = container.findViewById(id);
        labelView.setTypeface(typeface);
        labelView.setTextColor(mOptionTextColor);
        labelView.setTextSize(mOptionTextSize);
        return labelView;
    }

    /**
     * Reloads everything from the profile. It finds the landline by the intent's URI, copies its
     * divert into mWorkingDivert, and redraws with a null source, which sets each container's
     * visibility directly without animation. Any failure is swallowed and leaves the earlier field
     * values in place.
     */
    private void setData()
    {
        try {
            UserInfo userInfo = ProfileHandler.getInstance().getUser();
            mMtalkInfo = userInfo.getLandlineByUri(getIntent().getStringExtra(INTENT_EXTRA_LANDLINE));
            Divert divert = mMtalkInfo.getDivert();
            // Working on a copy leaves the stored divert untouched, so onChange can compare
            // against it.
            mWorkingDivert = new Divert(divert);
            // For types other than TO_NUMBER, the number field is prefilled with the diversion
            // number that save() stored, so switching to TO_NUMBER shows the last number used.
            if (mWorkingDivert.getType() != Divert.Type.TO_NUMBER) {
                mWorkingDivert.setToNumber(new UriPreferences(mMtalkInfo.getUri()).getDiversionNumberE164());
            }
            mIsFreeNumber = mMtalkInfo.isFreeNumber();
            mIsSmartUser = userInfo.isSmartUser();
            mHasSingleCountryLandlines = userInfo.hasSingleCountryLandlines();
        }
        catch (Throwable ignore) {}
        updateUI(null);
    }

    /**
     * Tells updateUI what triggered it. Null means a full load; DIVERT_TYPE and
     * UNCONDITIONED_SWITCH come from those taps; OTHER comes from the remaining rows and the seek
     * bar. For the matching source, updateUI leaves alone the containers that onClick animates
     * with expand or collapse.
     */
    private enum UpdateSource {
        DIVERT_TYPE,
        UNCONDITIONED_SWITCH,
        OTHER
    }

    /**
     * Redraws every row from mWorkingDivert and the user flags, then calls onChange. It sets
     * container visibility directly only when updateSource allows it; otherwise onClick animates
     * the container after this returns. A break inside the switch only skips that step, and
     * onChange still runs.
     */
    private void updateUI(UpdateSource updateSource)
    {
        if (mIsSmartUser) {
            mSmartFeatures.setVisibility(View.GONE);
            // For both kinds of user the email input never takes focus; its taps go to onClick.
            mContainerDeliveryEmail.setClickable(true);
            mDeliveryEmail.setFocusable(false);
            mDeliveryEmail.setFocusableInTouchMode(false);
            mToNumber.setFocusable(true);
            mToNumber.setFocusableInTouchMode(true);
            mContainerUnconditioned.setBackgroundResource(R.drawable.ripple_rect_white);
            mSave.setVisibility(View.VISIBLE);
        }
        else {
            mSmartFeatures.setVisibility(View.VISIBLE);
            mContainerDeliveryEmail.setClickable(true);
            mDeliveryEmail.setFocusable(false);
            mDeliveryEmail.setFocusableInTouchMode(false);
            // Users without smart features cannot type a number. Their taps reach onClick and open
            // the upgrade dialog.
            mToNumber.setFocusable(false);
            mToNumber.setFocusableInTouchMode(false);
            mContainerUnconditioned.setBackgroundResource(R.drawable.ripple_rect_veryverylightgray);
            mSave.setVisibility(View.GONE);
        }
        mNumberLabel.setText(mMtalkInfo.getFormattedLandlineLabelResId());
        if (mIsFreeNumber) {
            mContainerBusy.setBackgroundResource(R.drawable.ripple_rect_veryverylightgray);
            mContainerUnregistered.setBackgroundResource(R.drawable.ripple_rect_veryverylightgray);
            mContainerUnanswered.setBackgroundResource(R.drawable.ripple_rect_veryverylightgray);
            mContainerRingingTime.setBackgroundResource(R.drawable.ripple_rect_veryverylightgray);
            // The row is made clickable while the seek bar is disabled, so a tap still reaches
            // onClick and shows the upgrade dialog.
            mContainerRingingTime.setClickable(true);
            mRingingTime.setEnabled(false);
        }
        else {
            mContainerBusy.setBackgroundResource(R.drawable.ripple_rect_white);
            mContainerUnregistered.setBackgroundResource(R.drawable.ripple_rect_white);
            mContainerUnanswered.setBackgroundResource(R.drawable.ripple_rect_white);
            mContainerRingingTime.setBackgroundResource(R.drawable.ripple_rect_white);
            mContainerRingingTime.setClickable(false);
            mRingingTime.setEnabled(true);
        }
        mNumber.setText(mMtalkInfo.getPrimaryLandline().getDisplayName(mHasSingleCountryLandlines));

        if (mMtalkInfo.isSmartNumberBusiness() || mMtalkInfo.isSmartNumberPro()) {
            mSubtTitle.setText(R.string.divert_subtitle_smartnumberx);
            mSubtTitle.setVisibility(View.VISIBLE);
        }
        else
            mSubtTitle.setVisibility(View.GONE);

        Divert.Type divertType = mWorkingDivert.getType();
        // INVISIBLE, unlike GONE, keeps the space of the unselected icons in the layout.
        for (int i = 0; i < mDivertTypeFlags.size(); i++)
            mDivertTypeFlags.get(i).setVisibility(divertType.ordinal() == i ? View.VISIBLE : View.INVISIBLE);
        switch (mWorkingDivert.getType()) {
            case DISABLED:
                // On a type tap that selects DISABLED the containers stay as they are, because
                // onClick collapses the options container with an animation.
                if (updateSource == null) {
                    mContainerDivertOptions.setVisibility(View.GONE);
                    mContainerAdvancedOptions.setVisibility(View.GONE);
                    mContainerRingingTime.setVisibility(View.GONE);
                }
                break;

            default: // non disabled
                if (updateSource == null)
                    mContainerDivertOptions.setVisibility(View.VISIBLE);
                if (divertType == Divert.Type.TO_VOICEMAIL) {
                    mDivertOptions.setText(R.string.settings_divert_options_label_voicemail);
                    mContainerDeliveryEmail.setVisibility(View.VISIBLE);
                    // The watcher is detached while the text is set, so afterTextChanged does not
                    // write the same value back and rerun onChange.
                    mDeliveryEmail.removeTextChangedListener(this);
                    mDeliveryEmail.setText(mWorkingDivert.getDeliveryEmail());
                    mDeliveryEmail.addTextChangedListener(this);
                    mContainerToNumber.setVisibility(View.GONE);
                }
                else {
                    // to number
                    mDivertOptions.setText(R.string.settings_divert_options_label_number);
                    mContainerDeliveryEmail.setVisibility(View.GONE);
                    mContainerToNumber.setVisibility(View.VISIBLE);
                    mToNumber.removeTextChangedListener(this);
                    mToNumber.setText(mWorkingDivert.getFormattedToNumber());
                    mToNumber.addTextChangedListener(this);
                }

                if (mWorkingDivert.getUnconditioned()) {
                    mUnconditioned.setChecked(true);
                    // For UNCONDITIONED_SWITCH and OTHER, the advanced container is left to
                    // onClick, which collapses it, or is already hidden.
                    if (updateSource != null && !CommonUtils.equals(updateSource, UpdateSource.DIVERT_TYPE))
                        break;
                    mContainerAdvancedOptions.setVisibility(View.GONE);
                }
                else {
                    mUnconditioned.setChecked(false);
                    // For UNCONDITIONED_SWITCH, onClick expands it with an animation instead.
                    if (updateSource == null || CommonUtils.equals(updateSource, UpdateSource.DIVERT_TYPE))
                        mContainerAdvancedOptions.setVisibility(View.VISIBLE);
                    mBusy.setChecked(mWorkingDivert.getOnBusy());
                    mUnregistered.setChecked(mWorkingDivert.getOnUnregistered());
                    mUnanswered.setChecked(mWorkingDivert.getOnNoAnswer());
                    // Detaching the listener stops setProgress from calling onProgressChanged,
                    // which would call updateUI again.
                    mRingingTime.setOnSeekBarChangeListener(null);
                    mRingingTime.setProgress(valueToSeekBarProgress(mWorkingDivert.getRingingTime()));
                    mRingingTime.setOnSeekBarChangeListener(this);
                    // With no-answer on and a ringing time of 30, the label is the format string
                    // filled with 30. With no-answer off, it is the plain label.
                    mUnansweredLabel.setText(mWorkingDivert.getOnNoAnswer() ? String.format(
                            getString(R.string.settings_divert_unanswer_label_format), mWorkingDivert.getRingingTime())
                            : getString(R.string.settings_divert_unanswer_label));
                    mContainerRingingTime.getLayoutParams().height = mOptionItemHeight;
                    // Only a full load, a type change or the unconditioned toggle set the ringing
                    // row's visibility here. For the unanswered toggle, onClick animates it.
                    if (updateSource != null && !CommonUtils.equals(updateSource, UpdateSource.UNCONDITIONED_SWITCH) &&
                            !CommonUtils.equals(updateSource, UpdateSource.DIVERT_TYPE))
                        break;
                    mContainerRingingTime.setVisibility(mWorkingDivert.getOnNoAnswer() ? View.VISIBLE : View.GONE);
                }
        }
        onChange();
    }

    /**
     * Inverse of seekBarProgressToValue, clamped so that values below 5, such as an unset 0, map
     * to progress 0. Example: 30 seconds gives progress 25.
     */
    private int valueToSeekBarProgress(int value)
    {
        return Math.max(0, value - 5);
    }

    /**
     * Progress 0..55 becomes 5..60 seconds; progress 25 gives 30.
     */
    private int seekBarProgressToValue(int progress)
    {
        return progress + 5;
    }

    /**
     * Enables Save only when three things hold: the current type's input is valid, the type is
     * DISABLED or at least one divert condition is set, and mWorkingDivert differs from the stored
     * divert. For example, TO_NUMBER with a valid number but with unconditioned, busy,
     * unregistered and no-answer all off keeps Save disabled. An invalid input also gets an error
     * icon on its field.
     */
    private void onChange()
    {
        boolean valid;
        switch (mWorkingDivert.getType()) {
            case DISABLED:
                valid = true;
                break;
            case TO_VOICEMAIL:
                valid = CommonUtils.validateEmail(mWorkingDivert.getDeliveryEmail(), false);
                mDeliveryEmail.setCompoundDrawablesWithIntrinsicBounds(
                        valid ? 0 : R.mipmap.check_error_small, 0, 0, 0);
                break;
            case TO_NUMBER:
                // Numbers are checked as Italian numbers, and SIP URIs are rejected.
                valid = !PhoneNumbersUtils.isSipUri(mWorkingDivert.getToNumber()) &&
                        PhoneNumbersUtils.isValidPhoneNumber(mWorkingDivert.getToNumber(), Locale.ITALY.getCountry());
                mToNumber.setCompoundDrawablesWithIntrinsicBounds(
                        valid ? 0 : R.mipmap.check_error_small, 0, 0, 0);
                break;
            default:
                valid = false;
                break;
        }
        // Both operands are plain booleans, so & gives the same result as && except that it does
        // not short-circuit.
        mSave.setEnabled(valid & (mWorkingDivert.getType() == Divert.Type.DISABLED ||
                mWorkingDivert.getUnconditioned() || mWorkingDivert.getOnBusy() || mWorkingDivert.getOnUnregistered() ||
                mWorkingDivert.getOnNoAnswer()) && CommonUtils.doesNotEqual(mMtalkInfo.getDivert(), mWorkingDivert));
    }

    /**
     * Reruns setData, so the rows are rebuilt from the current profile.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setData();
    }

    /**
     * Besides the base cleanup, drops this activity as a pending profile-refresh listener;
     * failures are ignored.
     */
    @Override
    protected void cleanPendingTask()
    {
        super.cleanPendingTask();
        try {
            ProfileHandler.getInstance().refreshUserCancel(this);
        }
        catch (Throwable ignore) {}
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_divert;
    }

    @Override
    protected Integer getNavigationBarColor() {
        return null;
    }

    @Override
    protected boolean isActionBarVisible() {
        return true;
    }

    /**
     * Auto-sizing of the description waits until the root layout is done.
     */
    @Override
    protected void onRootViewLayoutComplete() throws Throwable
    {
        super.onRootViewLayoutComplete();
        adjustLayout();
    }

    /**
     * Lets the smart-features description shrink in 1 sp steps, from its current size down to the
     * minimum text size.
     */
    private void adjustLayout()
    {
        int autoSizeMinTextSize = CommonUtils.getDimensionInSp(this, R.dimen.min_text_size);
        TextView description = mSmartFeatures.findViewById(R.id.tv_description);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(description,
                autoSizeMinTextSize, CommonUtils.getTextViewTextSizeSp(description), 1, TypedValue.COMPLEX_UNIT_SP);
    }

    /**
     * Returns false and shows the upgrade dialog for users without smart features; callers leave
     * the click handling when it returns false.
     */
    private boolean checkForSmartUser()
    {
        if (!mIsSmartUser) {
            showUpgradeDialog(mMtalkInfo);
            return false;
        }
        return true;
    }

    /**
     * The same gate for free numbers, used by the busy, unregistered, no-answer and ringing-time
     * rows.
     */
    private boolean checkForSmartNumber()
    {
        if (mIsFreeNumber) {
            showUpgradeDialog(mMtalkInfo);
            return false;
        }
        return true;
    }

    /**
     * Routes every row tap. Each branch first passes its gate, then changes mWorkingDivert, calls
     * updateUI with its source, and finally animates the containers that updateUI left alone.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.v_divert_type_off:
            case R.id.v_divert_type_voicemail:
            case R.id.v_divert_type_number:
                if (!checkForSmartUser()) break;
                Divert.Type divertType = (Divert.Type)view.getTag();
                // Tapping the type that is already selected does nothing.
                if (!CommonUtils.doesNotEqual(mWorkingDivert.getType(), divertType)) break;
                mWorkingDivert.setType(divertType);
                // Defaults the conditions before updateUI, so the new type can be saved at once.
                checkAdvancedOptions();
                updateUI(UpdateSource.DIVERT_TYPE);
                // The options container expands only when it was hidden, that is when leaving
                // DISABLED; switching between voicemail and number keeps it open.
                if (view.getId() == R.id.v_divert_type_off)
                    CommonUtils.collapse(mContainerDivertOptions);
                else if (mContainerDivertOptions.getVisibility() == View.GONE)
                    CommonUtils.expand(mContainerDivertOptions);
                break;
            // The two inputs share the et_input id, so the branch depends on which input row is
            // visible. The email row opens the change-email notice; otherwise the number input
            // gets focus and the keyboard.
            case R.id.et_input:
            case R.id.v_delivery_email:
            case R.id.v_to_number:
                if (!checkForSmartUser()) break;
                if (!EMAIL_IS_EDITABLE) {
                    if (mContainerDeliveryEmail.getVisibility() == View.VISIBLE) {
                        showMessageDialog(CommonUtils.getHtmlFormattedText(R.string.settings_change_email_notice),
                                getString(R.string.proceed), (dialog, which) -> changeVoicemailEmail(mMtalkInfo), null,
                                null, getString(R.string.cancel), (dialog, which) -> {}, true);
                        break;
                    }
                }
                mToNumber.requestFocus();
                setVirtualKeyboardVisibility(mToNumber, true);
                break;
            case R.id.v_divert_unconditioned:
                if (!checkForSmartUser()) break;
                mWorkingDivert.setUnconditioned(!mWorkingDivert.getUnconditioned());
                updateUI(UpdateSource.UNCONDITIONED_SWITCH);
                if (mWorkingDivert.getUnconditioned())
                    CommonUtils.collapse(mContainerAdvancedOptions);
                else
                    CommonUtils.expand(mContainerAdvancedOptions);
                break;
            case R.id.v_divert_busy:
                if (!checkForSmartNumber()) break;
                mWorkingDivert.setOnBusy(!mWorkingDivert.getOnBusy());
                updateUI(UpdateSource.OTHER);
                break;
            case R.id.v_divert_unregistered:
                if (!checkForSmartNumber()) break;
                mWorkingDivert.setOnUnregistered(!mWorkingDivert.getOnUnregistered());
                updateUI(UpdateSource.OTHER);
                break;
            case R.id.v_divert_unanswer:
                if (!checkForSmartNumber()) break;
                boolean onNoAnswer = !mWorkingDivert.getOnNoAnswer();
                // A ringing time of 0 is below the 5 second minimum, so turning no-answer on sets
                // it to 30.
                if (onNoAnswer && (mWorkingDivert.getRingingTime() == 0))
                    mWorkingDivert.setRingingTime(30);
                mWorkingDivert.setOnNoAnswer(onNoAnswer);
                updateUI(UpdateSource.OTHER);
                if (mWorkingDivert.getOnNoAnswer()) {
                    // The row height is set back to the option height before the expand animation.
                    mContainerRingingTime.getLayoutParams().height = mOptionItemHeight;
                    CommonUtils.expand(mContainerRingingTime);
                }
                else
                    CommonUtils.collapse(mContainerRingingTime);
                break;
            // This row is only clickable for free numbers, where the gate shows the upgrade
            // dialog; otherwise the seek bar takes the input.
            case R.id.v_divert_ringing_time:
                if (!checkForSmartNumber()) break;
                break;
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.v_save:
                save();
                break;
        }
    }

    /**
     * When an active type has no condition set, turns on busy, unregistered and no-answer with a
     * 30 second ringing time. Example: going from DISABLED with all flags off to TO_VOICEMAIL
     * turns all three on. An unconditioned divert, or one with any flag already set, is left
     * unchanged.
     */
    private void checkAdvancedOptions()
    {
        if (CommonUtils.doesNotEqual(mWorkingDivert.getType(), Divert.Type.DISABLED) &&
                !mWorkingDivert.getUnconditioned() &&
                !mWorkingDivert.getOnBusy() && !mWorkingDivert.getOnUnregistered() && !mWorkingDivert.getOnNoAnswer()) {
            mWorkingDivert.setOnBusy(true);
            mWorkingDivert.setOnUnregistered(true);
            mWorkingDivert.setOnNoAnswer(true);
            mWorkingDivert.setRingingTime(30);
        }
    }

    /**
     * Hides the keyboard, moves focus to the root view, shows progress and starts the Deviations
     * request with this activity as listener. The reply arrives in onDeviationsComplete.
     */
    private void save()
    {
        try {
            setVirtualKeyboardVisibility(null, false);
            getRootView().requestFocus();
            // Save stays unclickable while the request runs. It is made clickable again in
            // onUserUpdated(), when the server refuses, or when setting up the request throws.
            mSave.setClickable(false);
            showProgressDialog(R.string.loading);
            // The E164 form of the number is stored per landline before sending, and setData reads
            // it back to prefill the number for the other divert types.
            if (mWorkingDivert.getType() == Divert.Type.TO_NUMBER)
                new UriPreferences(mMtalkInfo.getUri()).setDiversionNumberE164(
                        PhoneNumbersUtils.getE164PhoneNumber(mWorkingDivert.getToNumber(), Locale.ITALY.getCountry()));
            // Kept in mPendingTask until onDeviationsComplete clears it.
            mPendingTask = new Deviations(mMtalkInfo.getUri(), mWorkingDivert, this);
        }
        catch (Throwable ignore) {
            mSave.setClickable(true);
            CommonUtils.showToast(R.string.settings_change_error, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, true);
        }
    }

    @Override
    public void onBackPressed()
    {
        // An enabled Save means there is a valid unsaved change, so leaving asks for confirmation
        // first; OK runs the normal back handling.
        if (mSave.isEnabled()) {
            setVirtualKeyboardVisibility(null, false);
            showMessageDialog(CommonUtils.getHtmlFormattedText(R.string.discard_changes_question_ignore),
                    getString(R.string.ok), (dialog, which) -> ActivityDivert.super.onBackPressed(), null,
                    null, getString(R.string.cancel), (dialog, which) -> { }, true);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Both inputs share this watcher, and the Editable's identity tells which field changed. Each
     * change goes into mWorkingDivert and revalidates without a full redraw.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (s == mDeliveryEmail.getEditableText()) {
            mWorkingDivert.setDeliveryEmail(s.toString());
            onChange();
        }
        if (s == mToNumber.getEditableText()) {
            mWorkingDivert.setToNumber(s.toString());
            onChange();
        }
    }

    /**
     * Changes made by updateUI do not arrive here, because it detaches this listener first. The
     * redraw refreshes the no-answer label with the new seconds.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        mWorkingDivert.setRingingTime(seekBarProgressToValue(progress));
        updateUI(UpdateSource.OTHER);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    /**
     * A result of OK starts a profile refresh and returns, leaving the progress dialog and the
     * unclickable Save for onUserUpdated. Any other result, or an exception, falls through to
     * dismiss the dialog, make Save clickable again and show an error toast.
     */
    @Override
    public void onDeviationsComplete(JSONObject object, Divert divert, APITransactionBase error)
    {
        try {
            mPendingTask = null;
            if (CommonUtils.equals("OK", CommonUtils.getJSONStringValue(object, "result"))) {
                Logger.logd(this, "onDeviationsComplete()=>OK");
                ProfileHandler.getInstance().refreshUser(this);
                return;
            }
            Logger.loge(this, "onDeviationsComplete()=>KO");
        }
        catch (Throwable e) {
            Logger.loge(this, "onDeviationsComplete():%s", StackTraceUtil.printStackTrace(e));
        }
        dismissProgressDialog();
        mSave.setClickable(true);
        CommonUtils.showToast(R.string.settings_change_error, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, true);
    }

    /**
     * A lead code of 0 means the refresh worked, and setData rebuilds the working copy from the
     * refreshed divert. Any other code is shown as a toast.
     */
    @Override
    public void onUserUpdated(int leadCode)
    {
        dismissProgressDialog();
        mSave.setClickable(true);
        boolean success = (leadCode == 0);
        Logger.logd(this, "onUserUpdated():success(%b)", success);
        if (success) setData();
        else showHtmlFormattedToast(leadCode, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, true);
    }
}
