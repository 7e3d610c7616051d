/*
 * Builds a settings screen as a vertical list of rows, one per ItemsPosition constant, and writes
 * each change straight to ApplicationConfig. setLayout loads dimensions and the text table, then
 * createViews inflates a row for every ordinal in order, so a row's child index in the container
 * equals its constant's ordinal. Rows that isHidden rejects get a placeholder, which keeps that
 * match. Each visible row is a section label, a dialog row whose tag holds its sub-label TextView,
 * or a switch row whose tag holds its SwitchCompat. Clicks reach onItemClick, which reads the tag,
 * stores the new value and refreshes the row in place; a full reset rebuilds every row from the
 * stored values.
 */
package it.rentaria.mtalk.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.ApiLevel;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.commons.utils.Logger;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.base.ActivityProvisionedBase;
import it.rentaria.mtalk.adapter.AECAdapter;
import it.rentaria.mtalk.adapter.HomeTabAdapter;
import it.rentaria.mtalk.adapter.KeypadTonesAdapter;
import it.rentaria.mtalk.adapter.MicVolumeRadioAdapter;
import it.rentaria.mtalk.adapter.NoiseSuppressionAdapter;
import it.rentaria.mtalk.adapter.ObfuscationPolicyAdapter;
import it.rentaria.mtalk.adapter.OutgoingCallURIAdapter;
import it.rentaria.mtalk.adapter.SpeakerVolumeRadioAdapter;
import it.rentaria.mtalk.adapter.VibrationAdapter;
import it.rentaria.mtalk.bean.AECSettings;
import it.rentaria.mtalk.bean.ActivityRequestCode;
import it.rentaria.mtalk.bean.DashboardFragment;
import it.rentaria.mtalk.bean.MtalkInfo;
import it.rentaria.mtalk.bean.NoiseSuppressionSettings;
import it.rentaria.mtalk.bean.ObfuscationPolicy;
import it.rentaria.mtalk.bean.UserInfo;
import it.rentaria.mtalk.bean.VolumeSettings;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.config.UserPreference;
import it.rentaria.mtalk.contacts.NativeContactsIntegrationHandler;
import it.rentaria.mtalk.dialog.InputDialogListener;
import it.rentaria.mtalk.dialog.MtalkRadioButtonsDialog;
import it.rentaria.mtalk.protocol.PermissionsManager;
import it.rentaria.mtalk.protocol.ProfileHandler;

import java.util.List;

/**
 * Activity that contains the application settings.
 */

public class ActivityConfig extends ActivityProvisionedBase implements View.OnClickListener {

    // ==============================
    // PRIVATE CLASSES
    // ==============================

    private static class ItemTag {

        /**
         * Ordinal of the row's ItemsPosition constant, which is also the row's child index in
         * mSettingsContainer.
         */
        private final int mPosition;
        /**
         * The SwitchCompat for switch rows or the sub-label TextView for dialog rows; onItemClick
         * casts it back according to the row's constant, so the two kinds must not be mixed up.
         */
        private final Object mOpaqueData;

        /**
         * Built only inside createActionItem, so only clickable rows carry a tag; labels and
         * hidden placeholders have none.
         */
        private ItemTag(final int position, final Object opaqueData) {

            mPosition = position;
            mOpaqueData = opaqueData;
        }

        /**
         * Read by onItemClick to turn the clicked row back into its constant through
         * position2ItemsPosition.
         */
        public int getPosition() {

            return mPosition;
        }

        /**
         * Callers cast this without checking, so it must match the row kind chosen in
         * createViewForPosition.
         */
        public Object getOpaqueData() {

            return mOpaqueData;
        }
    }

    // ==============================
    // ENUMERATION
    // ==============================

    private enum ItemsPosition {

        /**
         * Declaration order is the on-screen order, and the ordinal serves as the row position and
         * the child index everywhere. Adding a constant needs a text in buildItems and a case in
         * createViewForPosition, since a constant with no case leaves the view null and
         * ViewGroup.addView rejects a null child; switch rows also need cases in
         * getSwitchItemInitialValue and onItemClick. APP_BEHAVIOUR_LABEL has ordinal 0 and so is
         * the only label with no top divider.
         */
        APP_BEHAVIOUR_LABEL,
        APP_BEHAVIOUR_KEYPAD_TONES_POLICY,
        APP_BEHAVIOUR_KEEP_SCREEN_ON_INCALL,
        APP_BEHAVIOUR_PHONEBOOK_INTEGRATION,
        APP_BEHAVIOUR_TEST_CALL_SHORTCUT,
        APP_BEHAVIOUR_HOME_TAB,

        OUTGOING_CALL_LABEL,
        OUTGOING_CALL_IDENTITY,

        INCOMING_CALL_LABEL,
        INCOMING_CALL_DISABLE_DRAGGING,
        INCOMING_CALL_FULL_SCREEN_NOTIFICATION,
        INCOMING_CALL_POWER_KEY_DETECTION,
        INCOMING_CALL_FACE_DOWN_DETECTION,
        INCOMING_CALL_USE_VIBRATION,

        VOIP_LABEL,
        VOIP_USE_SYSTEM_NAME_SERVERS,
        VOIP_USE_RFC2833,

        AUDIO_LABEL,
        AUDIO_MIC_VOLUME,
        AUDIO_MIC_NS,
        AUDIO_MIC_AEC,
        AUDIO_MIC_CLOCK,
        AUDIO_SPEAKER_VOLUME,
        AUDIO_OBFUSCATION_POLICY,
        AUDIO_BLUETOOTH_SUPPORT,
        AUDIO_BLUETOOTH_REINIT_STREAM_ON_SCO_CHANGES,

        SUPPORT_LABEL,
        SUPPORT_USE_DETAILED_LOG,
        SUPPORT_RESTORE_DEFAULT,
        SUPPORT_RESTORE_DIALOG_PREFERENCES
    }

    // ==============================
    // PRIVATE FIELDS
    // ==============================

    // Items.
    private String[]                mItemsText;

    // Positions.
    private int                     mPhonebookIntegrationItemPosition;
    /**
     * Ordinals cached in setLayout before createViews, because isHidden compares each position
     * against them while rows are built.
     */
    private int                     mOutgoingCallLabelItemPosition;
    private int                     mOutgoingCallIdentityItemPosition;

    // Settings related.
    private ViewGroup               mSettingsContainer;
    /**
     * Label text size in sp from getDimensionInSp; TextView.setTextSize with a plain number reads
     * it as sp.
     */
    private int                     mOptionTextSize;
    private int                     mLeftOffset;
    private int                     mVerticalOffset;

    /**
     * The AUDIO_BLUETOOTH_REINIT_STREAM_ON_SCO_CHANGES row, kept so toggling
     * AUDIO_BLUETOOTH_SUPPORT can grow or shrink it; reassigned each time createViews rebuilds the
     * rows.
     */
    private View                    mBluetoothReInitStream;

    // ==============================
    // PUBLIC METHODS
    // ==============================

    @Override
    public View getRootView() {

        return findViewById(R.id.v_root);
    }

    // ==============================
    // PROTECTED METHODS
    // ==============================

    @Override
    protected int getLayoutId() {

        return R.layout.activity_config;
    }

    @Override
    protected boolean isActionBarVisible() {

        return true;
    }

    @Override
    protected boolean skipProfileRefresh() {

        return true;
    }
    
    @Override
    protected Integer getNavigationBarColor() {
        
        return null;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Builds all rows during creation, so onResume and later clicks find them already in
        // mSettingsContainer.
        setLayout();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Drops the rows after the base class teardown; the container reference was filled in
        // setLayout.
        mSettingsContainer.removeAllViews();
    }

    @Override
    protected void onRootViewLayoutComplete() throws Throwable {

        super.onRootViewLayoutComplete();

        // adjustLayout has an empty body, so only the base class handling has any effect here.
        adjustLayout();
    }

    @Override
    protected void onResume() {

        // Runs on every resume, so a contacts permission granted or revoked while the screen was
        // in the background shows up in the phonebook switch.
        super.onResume();

        // Refresh phonebook integration switch depending on contacts permissions.
        updatePhonebookIntegrationUI();
    }

    // ==============================
    // PUBLIC METHODS
    // ==============================

    @Override
    public void onClick(final View view) {

        // Only the header back arrow uses iv_back; every other view registered with this listener
        // is a row from createActionItem and so carries an ItemTag.
        if (view.getId() == R.id.iv_back) {
            onBackPressed();
        } else {
            onItemClick(view);
        }
    }

    // ==============================
    // PRIVATE METHODS
    // ==============================

    private ItemsPosition position2ItemsPosition(final int position) {

        // Maps a row index to its constant; an index below 0 or at or above the constant count
        // throws ArrayIndexOutOfBoundsException. values() returns a fresh array on each call.
        return ItemsPosition.values()[position];
    }

    /**
     * Inverse of position2ItemsPosition; for example OUTGOING_CALL_LABEL maps to 6 and
     * OUTGOING_CALL_IDENTITY to 7.
     */
    private int itemsPosition2Position(final ItemsPosition itemsPosition) {

        return itemsPosition.ordinal();
    }

    /**
     * Order matters here: offsets, text size and mItemsText must exist before createViews reads
     * them, the cached ordinals must be set before isHidden runs, and mSettingsContainer must be
     * assigned before createViews clears and fills it.
     */
    private void setLayout() {

        // Load settings offsets.
        mLeftOffset = (int) getResources().getDimension(R.dimen.settings_left_offet);
        // getDimension returns pixels as a float; the int cast drops the fraction, so 16.5 becomes
        // 16.
        mVerticalOffset = (int) getResources().getDimension(R.dimen.settings_vertical_offset);

        // Get text size.
        mOptionTextSize = CommonUtils.getDimensionInSp(ActivityConfig.this, R.dimen.action_item_label_text_size);

        // Build text.
        buildItems();

        // Check for optional items.
        mPhonebookIntegrationItemPosition = itemsPosition2Position(ItemsPosition.APP_BEHAVIOUR_PHONEBOOK_INTEGRATION);
        // Both outgoing call rows share one landline check in isHidden, so either both show or
        // both are replaced by placeholders.
        mOutgoingCallLabelItemPosition = itemsPosition2Position(ItemsPosition.OUTGOING_CALL_LABEL);
        mOutgoingCallIdentityItemPosition = itemsPosition2Position(ItemsPosition.OUTGOING_CALL_IDENTITY);

        // Create header.
        final View vHeader = findViewById(R.id.v_header);
        // The back arrow routes to onClick, where its id sends it to onBackPressed instead of
        // onItemClick.
        final View vBack = vHeader.findViewById(R.id.iv_back);
        vBack.setClickable(true);
        vBack.setOnClickListener(this);
        final TextView tvActionBarTitle = (TextView) vHeader.findViewById(R.id.tv_title);
        // Only the title font is set here; the title text itself comes from the layout.
        tvActionBarTitle.setTypeface(FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR,
                                                                      ActivityConfig.this));

        // Save settings container.
        mSettingsContainer = (ViewGroup) findViewById(R.id.v_settings_container);

        // Create activity.
        createViews();
    }

    private void buildItems() {

        // One entry per constant, indexed by ordinal; every entry is filled below, so
        // createLabelItem and createActionItem never read a null text for a visible row.
        mItemsText = new String[ItemsPosition.values().length];

        mItemsText[itemsPosition2Position(ItemsPosition.APP_BEHAVIOUR_LABEL)] = getString(R.string.settings_app_behaviour);
        mItemsText[itemsPosition2Position(ItemsPosition.APP_BEHAVIOUR_KEYPAD_TONES_POLICY)] =
                getString(R.string.settings_app_behaviour_keypad_tones_policy);
        mItemsText[itemsPosition2Position(ItemsPosition.APP_BEHAVIOUR_KEEP_SCREEN_ON_INCALL)] =
                getString(R.string.settings_app_behaviour_keep_screen_on);
        mItemsText[itemsPosition2Position(ItemsPosition.APP_BEHAVIOUR_PHONEBOOK_INTEGRATION)] =
                getString(R.string.settings_app_behaviour_phonebook_integration);
        mItemsText[itemsPosition2Position(ItemsPosition.APP_BEHAVIOUR_TEST_CALL_SHORTCUT)] =
                getString(R.string.settings_app_behaviour_test_call_shortcut);
        mItemsText[itemsPosition2Position(ItemsPosition.APP_BEHAVIOUR_HOME_TAB)] =
                getString(R.string.settings_app_behaviour_home_tab);
        
        mItemsText[itemsPosition2Position(ItemsPosition.OUTGOING_CALL_LABEL)] =
                getString(R.string.settings_outgoing_call);
        mItemsText[itemsPosition2Position(ItemsPosition.OUTGOING_CALL_IDENTITY)] =
                getString(R.string.call_as_title);

        mItemsText[itemsPosition2Position(ItemsPosition.INCOMING_CALL_LABEL)] = getString(R.string.settings_incoming_call);
        mItemsText[itemsPosition2Position(ItemsPosition.INCOMING_CALL_DISABLE_DRAGGING)] =
                getString(R.string.settings_incoming_call_disable_dragging);
        mItemsText[itemsPosition2Position(ItemsPosition.INCOMING_CALL_FULL_SCREEN_NOTIFICATION)] =
                getString(R.string.settings_incoming_call_fullscreen_notification);
        mItemsText[itemsPosition2Position(ItemsPosition.INCOMING_CALL_POWER_KEY_DETECTION)] =
                getString(R.string.settings_incoming_call_power_key_detection);
        mItemsText[itemsPosition2Position(ItemsPosition.INCOMING_CALL_FACE_DOWN_DETECTION)] =
                getString(R.string.settings_incoming_call_face_down_detection);
        mItemsText[itemsPosition2Position(ItemsPosition.INCOMING_CALL_USE_VIBRATION)] =
                getString(R.string.settings_incoming_call_use_vibration);

        mItemsText[itemsPosition2Position(ItemsPosition.VOIP_LABEL)] = getString(R.string.settings_voip);
        mItemsText[itemsPosition2Position(ItemsPosition.VOIP_USE_SYSTEM_NAME_SERVERS)] =
                getString(R.string.settings_voip_use_system_name_servers);
        mItemsText[itemsPosition2Position(ItemsPosition.VOIP_USE_RFC2833)] =
                getString(R.string.settings_voip_use_rfc2833);

        mItemsText[itemsPosition2Position(ItemsPosition.AUDIO_LABEL)] = getString(R.string.settings_audio);
        mItemsText[itemsPosition2Position(ItemsPosition.AUDIO_MIC_VOLUME)] = getString(R.string.settings_mic_volume);
        mItemsText[itemsPosition2Position(ItemsPosition.AUDIO_MIC_NS)] = getString(R.string.settings_mic_ns);
        mItemsText[itemsPosition2Position(ItemsPosition.AUDIO_MIC_AEC)] = getString(R.string.settings_mic_aec);
        mItemsText[itemsPosition2Position(ItemsPosition.AUDIO_MIC_CLOCK)] = getString(R.string.settings_mic_clock);
        mItemsText[itemsPosition2Position(ItemsPosition.AUDIO_SPEAKER_VOLUME)] = getString(R.string.settings_speaker_volume);
        mItemsText[itemsPosition2Position(ItemsPosition.AUDIO_OBFUSCATION_POLICY)] =
                getString(R.string.settings_obfuscation_policy);
        mItemsText[itemsPosition2Position(ItemsPosition.AUDIO_BLUETOOTH_SUPPORT)] =
                getString(R.string.settings_bluetooth_support);
        mItemsText[itemsPosition2Position(ItemsPosition.AUDIO_BLUETOOTH_REINIT_STREAM_ON_SCO_CHANGES)] =
                getString(R.string.settings_bluetooth_reinit_on_sco_changes);

        mItemsText[itemsPosition2Position(ItemsPosition.SUPPORT_LABEL)] = getString(R.string.settings_support);
        mItemsText[itemsPosition2Position(ItemsPosition.SUPPORT_USE_DETAILED_LOG)] =
                getString(R.string.settings_support_use_detailed_log);
        mItemsText[itemsPosition2Position(ItemsPosition.SUPPORT_RESTORE_DEFAULT)] =
                getString(R.string.settings_support_restore_default);
        mItemsText[itemsPosition2Position(ItemsPosition.SUPPORT_RESTORE_DIALOG_PREFERENCES)] =
                getString(R.string.settings_support_restore_dialog_preferences);
    }

    /**
     * Removing the old children first lets this run again, as restoreDefault does, without
     * doubling the rows; because exactly one view is added per ordinal in order,
     * getChildAt(ordinal) later returns the row for that constant.
     */
    private void createViews() {

        // Clean.
        mSettingsContainer.removeAllViews();

        // Create views.
        for (int i = 0; i < ItemsPosition.values().length; ++i) {
            // Add item.
            mSettingsContainer.addView(createViewForPosition(i, mSettingsContainer));
        }
    }

    /**
     * True only for the phonebook row when ApiLevel.supports(18) is false, and for the two
     * outgoing call rows when hasMultipleLandlines() is false. If loading the profile throws, the
     * outgoing call rows stay visible. Every other position yields false.
     */
    private boolean isHidden(final int position) {

        // Check for hidden item.
        if (mPhonebookIntegrationItemPosition == position) {
            // Check for hidden depending on API level.
            if (!ApiLevel.supports(18)) {
                return true;
            }
        } else if ((mOutgoingCallLabelItemPosition == position) || (mOutgoingCallIdentityItemPosition == position)) {
            // Check for landlines number.
            try {
                // Load user info.
                final UserInfo userInfo = ProfileHandler.getInstance().getUser();
                // Check for multiple landlines.
                return (!userInfo.hasMultipleLandlines());
            } catch (Throwable e) {
                return false; // Leave it as it is.
            }
        }

        return false;
    }

    /**
     * Each constant has a case below, so a visible row always gets a view; a hidden row still
     * yields a placeholder, so the returned view is never null and indexes stay aligned.
     */
    private View createViewForPosition(final int position, final ViewGroup root) {

        View view = null;

        // A hidden row skips every case below, including the extra bookkeeping for the Bluetooth
        // and phonebook rows, so mBluetoothReInitStream is assigned only when that row is built.
        if (isHidden(position)) {
            view = createHiddenItem(root);
        } else {
            // Prepare view.
            final ItemsPosition itemsPosition = position2ItemsPosition(position);
            switch (itemsPosition) {
            // Section headers: not clickable, not enabled and carrying no tag.
            case APP_BEHAVIOUR_LABEL:
            case OUTGOING_CALL_LABEL:
            case INCOMING_CALL_LABEL:
            case VOIP_LABEL:
            case SUPPORT_LABEL:
            case AUDIO_LABEL:
                view = createLabelItem(position, root);
                break;

            // Rows that open a chooser or a confirmation; the tag keeps the sub-label so the new
            // choice can be shown without rebuilding the row.
            case APP_BEHAVIOUR_KEYPAD_TONES_POLICY:
            case APP_BEHAVIOUR_HOME_TAB:
            case OUTGOING_CALL_IDENTITY:
            case INCOMING_CALL_USE_VIBRATION:
            case SUPPORT_RESTORE_DEFAULT:
            case SUPPORT_RESTORE_DIALOG_PREFERENCES:
            case AUDIO_MIC_VOLUME:
            case AUDIO_MIC_NS:
            case AUDIO_MIC_AEC:
            case AUDIO_SPEAKER_VOLUME:
            case AUDIO_OBFUSCATION_POLICY:
                view = createActionItem(position, root);
                break;

            // Rows flipped by a click anywhere on the row; the tag keeps the switch.
            case APP_BEHAVIOUR_KEEP_SCREEN_ON_INCALL:
            case APP_BEHAVIOUR_TEST_CALL_SHORTCUT:
            case INCOMING_CALL_DISABLE_DRAGGING:
            case INCOMING_CALL_FULL_SCREEN_NOTIFICATION:
            case INCOMING_CALL_POWER_KEY_DETECTION:
            case INCOMING_CALL_FACE_DOWN_DETECTION:
            case VOIP_USE_SYSTEM_NAME_SERVERS:
            case VOIP_USE_RFC2833:
            case SUPPORT_USE_DETAILED_LOG:
            case AUDIO_MIC_CLOCK:
            case AUDIO_BLUETOOTH_SUPPORT:
                view = createSwitchItem(position, root);
                break;
                
            // Same switch row as above, but its reference is kept and its height depends on
            // whether Bluetooth support is on.
            case AUDIO_BLUETOOTH_REINIT_STREAM_ON_SCO_CHANGES:
                view = createSwitchItem(position, root);
                // Save view.
                mBluetoothReInitStream = view;
                // Check for no visible view (when disabled).
                if (!ApplicationConfig.getInstance().getUseBluetoothAudioDevice()) {
                    // The layout params come from inflating with the container as root, so they
                    // exist before attachment; a height of 0 keeps the row, and so its index,
                    // while it takes no space until AUDIO_BLUETOOTH_SUPPORT is turned on.
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    lp.height = 0;
                }
                break;
                
            // The switch shows only with contacts read/write permission; the row itself stays
            // clickable so a click can ask for the permission.
            case APP_BEHAVIOUR_PHONEBOOK_INTEGRATION:
                view = createSwitchItem(position, root);
                // Check permissions.
                ((SwitchCompat) ((ItemTag) view.getTag()).getOpaqueData()).
                        setVisibility((!PermissionsManager.getInstance().hasReadWriteContactsPermissions()) ?
                                      View.INVISIBLE : View.VISIBLE);
                break;
            }
        }

        return view;
    }

    /**
     * Header row for a section: mLeftOffset padding on both sides and mVerticalOffset on top, with
     * no bottom padding. The divider above it is hidden only at position 0, so the first section
     * has no line above it while later ones, such as OUTGOING_CALL_LABEL at 6, do.
     */
    private View createLabelItem(final int position, final ViewGroup root) {
        // Load item view.
        final View view = LayoutInflater.from(ActivityConfig.this).inflate(R.layout.component_settings_label,
                                                                           root,
                                                                           false);

        // Set item padding.
        view.setPadding(mLeftOffset, mVerticalOffset, mLeftOffset, 0);
        // Manage top divider.
        view.findViewById(R.id.v_top_divider).setVisibility((position == 0) ? View.GONE : View.VISIBLE);

        // Get label view.
        final View vLabel = view.findViewById(R.id.v_label);
        CommonUtils.setViewPaddingLeftRightBottom(vLabel, 0, 0, 0);
        final TextView tvLabel = (TextView) vLabel.findViewById(R.id.tv_label);
        // The text comes from mItemsText by ordinal, which buildItems filled before createViews
        // ran.
        tvLabel.setText(mItemsText[position]);
        tvLabel.setTypeface(FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_MEDIUM, ActivityConfig.this));
        tvLabel.setTextColor(CommonUtils.getColor(R.color.action_item_label_color));
        tvLabel.setTextSize(mOptionTextSize);

        // Set no event for label items.
        view.setClickable(false);
        // Also no click listener is set, so label rows never reach onItemClick.
        view.setEnabled(false);

        return view;
    }

    /**
     * Placeholder for rows that isHidden rejects; it keeps the container's child count equal to
     * the constant count so getChildAt by ordinal still finds the right row.
     */
    private View createHiddenItem(final ViewGroup root) {
        return LayoutInflater.from(ActivityConfig.this).inflate(R.layout.component_hidden_item,
                root,
                false);
    }

    /**
     * Shared builder for dialog rows and switch rows. The sub-label holds either the current value
     * or a fixed explanation from getItemSubText, and a click anywhere on the row goes to onClick
     * and on to onItemClick with this row's tag.
     */
    private View createActionItem(final int position, final ViewGroup root, final boolean addSwitch) {

        // Load item view.
        final View view = LayoutInflater.from(ActivityConfig.this).inflate(R.layout.component_action_item, root, false);
        // Halves the right padding with integer division, so 15 px becomes 7.
        CommonUtils.setViewPaddingRight(view, view.getPaddingRight() / 2);
        // Do not allow selection.
        CommonUtils.selectableViewBackground(view, false);

        // Check for sublabel.
        final TextView tvSubLabel = (TextView) view.findViewById(R.id.tv_sublabel);
        // Null comes back for constants with no sub-text, for example the restore rows and the
        // keep-screen-on switch.
        final String subLabel = getItemSubText(position, tvSubLabel);
        int labelSubheight;
        if (CommonUtils.isEmpty(subLabel)) {
            // With no sub-label, the empty sub-label is measured with unspecified specs (0, 0) to
            // get its natural height before it is set to GONE; that height is then applied to the
            // main label below.
            tvSubLabel.measure(0, 0);
            labelSubheight = tvSubLabel.getMeasuredHeight();
            tvSubLabel.setVisibility(View.GONE);
        } else {
            tvSubLabel.setText(subLabel);
            tvSubLabel.setTypeface(FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_CONDENSED, ActivityConfig.this));
            tvSubLabel.setVisibility(View.VISIBLE);
            tvSubLabel.setSingleLine();
            tvSubLabel.setTextColor(CommonUtils.getColor(R.color.lightgray));
            tvSubLabel.setEllipsize(TextUtils.TruncateAt.END);
            // WRAP_CONTENT is a negative constant, which layout params read as wrap rather than as
            // a pixel height.
            labelSubheight = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // Set label.
        final TextView tvLabel = (TextView) view.findViewById(R.id.tv_label);
        tvLabel.setSingleLine();
        tvLabel.setEllipsize(TextUtils.TruncateAt.END);
        tvLabel.setText(mItemsText[position]);
        // The main label is single line and ellipsized at the end, so a long translation is cut
        // rather than wrapped.
        tvLabel.setTypeface(FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR, ActivityConfig.this));
        // Set height.
        tvLabel.getLayoutParams().height = labelSubheight;

        // Hide right icon (not used).
        view.findViewById(R.id.iv_right_icon).setVisibility(View.INVISIBLE);

        // Every action row layout has the switch; dialog rows keep it INVISIBLE, which still
        // reserves its space in the layout.
        final SwitchCompat swEnabled = (SwitchCompat) view.findViewById(R.id.sw_enable);
        // Switch rows get their starting state from getSwitchItemInitialValue, which logs and
        // yields false for a constant it does not handle.
        if (addSwitch) {
            // The switch is toggled through a click on the whole item.
            swEnabled.setClickable(false);
            // Adjust visibility.
            swEnabled.setVisibility(View.VISIBLE);
            // Set initial switch value.
            swEnabled.setChecked(getSwitchItemInitialValue(position));

            // Set sublabel/switch.
            view.setTag(new ItemTag(position, swEnabled));
        } else {
            // Hide switch.
            swEnabled.setVisibility(View.INVISIBLE);

            // Keep sublabel view for later updates.
            view.setTag(new ItemTag(position, view.findViewById(R.id.tv_sublabel)));
        }

        // Set on click listener for whole item.
        view.setClickable(true);
        view.setOnClickListener(this);

        // Done.
        return view;
    }

    /**
     * Used for rows backed by a boolean in ApplicationConfig.
     */
    private View createSwitchItem(final int position, final ViewGroup root) {

        // Create item.
        return createActionItem(position, root, true);
    }

    /**
     * Used for rows that open a chooser or confirmation when clicked.
     */
    private View createActionItem(final int position, final ViewGroup root) {

        // Create item.
        return createActionItem(position, root, false);
    }

    /**
     * Yields the sub-label text for a row: the stored value described through prefDesc or getLabel
     * for dialog rows, a fixed string for most switch rows, and null for every other constant,
     * which makes createActionItem hide the sub-label. AUDIO_MIC_CLOCK, AUDIO_BLUETOOTH_SUPPORT,
     * APP_BEHAVIOUR_KEEP_SCREEN_ON_INCALL and both SUPPORT_RESTORE rows fall to the default.
     */
    private String getItemSubText(final int position, final TextView sublabel) {

        final ItemsPosition itemsPosition = position2ItemsPosition(position);
        switch (itemsPosition) {
        // Cases up to the separator below read the current stored value, so reopening the screen
        // shows the latest choice.
        case APP_BEHAVIOUR_KEYPAD_TONES_POLICY:
            return UserPreference.prefDesc(ApplicationConfig.getInstance().getKeypadTonesPolicy());

        case APP_BEHAVIOUR_HOME_TAB:
            return ApplicationConfig.getInstance().getHomeTab().getLabel();
            
        case OUTGOING_CALL_IDENTITY:
            return getCallAsLabel();

        case INCOMING_CALL_USE_VIBRATION:
            return UserPreference.prefDesc(ApplicationConfig.getInstance().getVibrationOnIncomingCall());

        case AUDIO_MIC_VOLUME:
            return VolumeSettings.prefDesc(ApplicationConfig.getInstance().getSamplerApAgc(), true);

        case AUDIO_MIC_NS:
            return NoiseSuppressionSettings.prefDesc();

        case AUDIO_MIC_AEC:
            return AECSettings.prefDesc();

        case AUDIO_SPEAKER_VOLUME:
            return VolumeSettings.prefDesc(ApplicationConfig.getInstance().getPlayerApAgc(), false);

        case AUDIO_OBFUSCATION_POLICY:
            return ObfuscationPolicy.prefDesc(ApplicationConfig.getInstance().getObfuscationPolicy());

        // ================================================================
        // Static strings.
        // ================================================================

        case APP_BEHAVIOUR_TEST_CALL_SHORTCUT:
            // From here on the text depends only on resources, not on stored settings.
            return getString(R.string.settings_app_behaviour_test_call_shortcut_subtext);

        case INCOMING_CALL_DISABLE_DRAGGING:
            return getString(R.string.settings_incoming_call_disable_dragging_subtext);

        case INCOMING_CALL_FULL_SCREEN_NOTIFICATION:
            return getString(R.string.settings_incoming_call_fullscreen_notification_subtext);

        case INCOMING_CALL_POWER_KEY_DETECTION:
            return getString(R.string.settings_incoming_call_power_key_detection_subtext);

        case INCOMING_CALL_FACE_DOWN_DETECTION:
            return getString(R.string.settings_incoming_call_face_down_detection_subtext);

        case VOIP_USE_SYSTEM_NAME_SERVERS:
            return getString(R.string.settings_voip_use_system_name_servers_subtext);

        case VOIP_USE_RFC2833:
            return getString(R.string.settings_voip_use_rfc2833_subtext);

        case SUPPORT_USE_DETAILED_LOG:
            return getString(R.string.settings_support_use_detailed_log_subtext);

        case AUDIO_BLUETOOTH_REINIT_STREAM_ON_SCO_CHANGES:
            return getString(R.string.settings_bluetooth_reinit_on_sco_changes_subtext);

        case APP_BEHAVIOUR_PHONEBOOK_INTEGRATION:
            return getString(R.string.settings_app_behaviour_phonebook_integration_subtext);

        default:
            // Nothing to manage...
            return null;
        }
    }
    
    /**
     * Resolves a label for the stored outgoing call URI through the user's landlines. The URI must
     * pass CommonUtils.isNotEmpty before the lookup; if getLandlineByUri returns null, the chained
     * call throws and is caught. In every case not returned by the lookup, the "always ask" string
     * is used.
     */
    private String getCallAsLabel() {
        
        try {
            // Get uri.
            final String uri = ApplicationConfig.getInstance().getOutgoingCallURI();
            // Check for possible alias.
            if (CommonUtils.isNotEmpty(uri)) {
                // Get user info.
                final UserInfo userInfo = ProfileHandler.getInstance().getUser();
                // Return selected landline that has an alias.
                return userInfo.getLandlineByUri(uri).getPrimaryLandline().
                        
                        getDisplayName(userInfo.hasSingleCountryLandlines());
            }
        } catch (Throwable e) {
            // Nothing to do.
        }
        
        // By default return the "always ask" label.
        return Application.getInstance().getString(R.string.call_as_always_ask);
    }

    /**
     * Reads the stored boolean for each switch row; only createActionItem with addSwitch true
     * calls it, so the default branch signals a constant built as a switch row without a case
     * here.
     */
    private boolean getSwitchItemInitialValue(final int position) {

        final ItemsPosition itemsPosition = position2ItemsPosition(position);
        switch (itemsPosition) {
        case APP_BEHAVIOUR_KEEP_SCREEN_ON_INCALL:
            return ApplicationConfig.getInstance().getKeepScreenOnWhileInCall();

        case APP_BEHAVIOUR_TEST_CALL_SHORTCUT:
            return ApplicationConfig.getInstance().getShowTestCallShortcut();

        case INCOMING_CALL_DISABLE_DRAGGING:
            return ApplicationConfig.getInstance().getIncomingCallDisableDragging();

        case INCOMING_CALL_FULL_SCREEN_NOTIFICATION:
            return ApplicationConfig.getInstance().getIncomingCallShowFullscreenNotification();

        case INCOMING_CALL_POWER_KEY_DETECTION:
            return ApplicationConfig.getInstance().getSoundsPowerKeyDetection();

        case INCOMING_CALL_FACE_DOWN_DETECTION:
            return ApplicationConfig.getInstance().getSoundsFaceDownDetection();

        case VOIP_USE_SYSTEM_NAME_SERVERS:
            return ApplicationConfig.getInstance().getUseSystemNameServers();

        case VOIP_USE_RFC2833:
            return ApplicationConfig.getInstance().getUseRFC2833();

        case SUPPORT_USE_DETAILED_LOG:
            return ApplicationConfig.getInstance().getUseDetailedLog();

        case AUDIO_MIC_CLOCK:
            return ApplicationConfig.getInstance().getSamplerClock();
            
        case AUDIO_BLUETOOTH_SUPPORT:
            return ApplicationConfig.getInstance().getUseBluetoothAudioDevice();

        case AUDIO_BLUETOOTH_REINIT_STREAM_ON_SCO_CHANGES:
            return ApplicationConfig.getInstance().getBluetoothReInitStreamsOnSCOChanges();
            
        case APP_BEHAVIOUR_PHONEBOOK_INTEGRATION:
            return ApplicationConfig.getInstance().getPhonebookIntegration();

        default:
            Logger.loge(this, "getSwitchItemInitialValue():unexpected itemsPosition(%s)", itemsPosition);
        }

        // Reached only through the logged default case; the row then starts unchecked.
        return false;
    }

    /**
     * Dispatches a row click by the constant in its ItemTag. Dialog rows cast the opaque data to
     * the sub-label TextView and switch rows hand the tag to onSwitchItemClicked, so a constant
     * built as the other row kind fails its cast here.
     */
    private void onItemClick(final View view) {

        // Load info from tag...
        final ItemTag itemTag = (ItemTag) view.getTag();

        // Check if we have to start click action for position.
        final ItemsPosition position = position2ItemsPosition(itemTag.getPosition());
        switch (position) {
        case APP_BEHAVIOUR_KEYPAD_TONES_POLICY:
            setKeypadTonesPolicy((TextView) itemTag.getOpaqueData());
            break;

        case APP_BEHAVIOUR_HOME_TAB:
            setHomeTab((TextView) itemTag.getOpaqueData());
            break;
            
        case OUTGOING_CALL_IDENTITY:
            try {
                // Load user landlines.
                final UserInfo userInfo = ProfileHandler.getInstance().getUser();
                // With exactly one landline there is nothing to choose, and the break leaves the
                // whole switch statement; any failure loading the profile is swallowed by the
                // outer catch.
                final List<MtalkInfo> landlines = userInfo.getLandlines();

                // Manage multiple landlines.
                if (landlines.size() == 1) {
                    // Ignore....
                    break;
                }

                // Prepare and show dialog.
                final TextView subLabel = (TextView) itemTag.getOpaqueData();
                showInputDialog(getString(R.string.call_as_title),
                                getString(R.string.call_as_details),
                                new OutgoingCallURIAdapter(ActivityConfig.this, landlines),
                                new InputDialogListener() {

                                    @Override
                                    public void onInput(final Object data) {

                                        try {
                                            // Check if we have an URI
                                            final MtalkInfo info = (MtalkInfo) data;
                                            // A null selection stores a null URI; the sub-label is
                                            // then rebuilt through getCallAsLabel rather than from
                                            // the chosen entry, so it shows the same text a fresh
                                            // screen would.
                                            final String uri = (info == null) ? null : info.getUri();
                                            ApplicationConfig.getInstance().setOutgoingCallURI(uri);
                                            subLabel.setText(getCallAsLabel());
                                        } catch (Throwable e) {
                                            // Something goes wrong...
                                            CommonUtils.showToast(R.string.settings_change_error,
                                                                  Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM,
                                                                  true);
                                        }
                                    }

                                    @Override
                                    public void onCancel() {
                                        // Nothing to do...
                                    }

                                    @Override
                                    public void onDismiss() {
                                        // Nothing to do...
                                    }
                                });
            } catch (Throwable e) {
                // Nothing to do...
            }
            break;

        case INCOMING_CALL_USE_VIBRATION:
            setIncomingCallVibration((TextView) itemTag.getOpaqueData());
            break;

        // Both support rows share restoreDefault; the flag is true only for
        // SUPPORT_RESTORE_DEFAULT.
        case SUPPORT_RESTORE_DEFAULT:
        case SUPPORT_RESTORE_DIALOG_PREFERENCES:
            restoreDefault((position == ItemsPosition.SUPPORT_RESTORE_DEFAULT) ? true : false);
            break;

        case AUDIO_MIC_VOLUME: {
            final TextView textView = (TextView) itemTag.getOpaqueData();
            // The callback rereads the value from ApplicationConfig rather than receiving it, so
            // the sub-label shows whatever the dialog stored.
            new MtalkRadioButtonsDialog(ActivityConfig.this, new MicVolumeRadioAdapter(ActivityConfig.this),
                                    (dialog) -> {
                        // Refresh sub-label.
                        textView.setText(VolumeSettings.prefDesc(ApplicationConfig.getInstance().getSamplerApAgc(), true));
                    }).show();
            break;
        }

        case AUDIO_MIC_NS: {
            final TextView textView = (TextView) itemTag.getOpaqueData();
            // Like the volume rows, the sub-label is refreshed from the stored noise suppression
            // value after the dialog's callback fires.
            new MtalkRadioButtonsDialog(ActivityConfig.this, new NoiseSuppressionAdapter(ActivityConfig.this),
                                    (dialog) -> {
                        // Refresh sub-label.
                        textView.setText(NoiseSuppressionSettings.prefDesc(ApplicationConfig.getInstance().getSamplerApNs()));
                    }).show();
            break;
        }

        case AUDIO_MIC_AEC:
            setAEC((TextView) itemTag.getOpaqueData());
            break;

        case AUDIO_SPEAKER_VOLUME: {
            final TextView textView = (TextView) itemTag.getOpaqueData();
            new MtalkRadioButtonsDialog(ActivityConfig.this, new SpeakerVolumeRadioAdapter(ActivityConfig.this),
                                    (dialog) -> {
                        // Refresh sub-label.
                        textView.setText(VolumeSettings.prefDesc(ApplicationConfig.getInstance().getPlayerApAgc(), false));
                    }).show();
            break;
        }

        case AUDIO_OBFUSCATION_POLICY:
            setObfuscationPolicy((TextView) itemTag.getOpaqueData());
            break;

        // Each switch case flips the switch first and stores the new state, so the row and the
        // stored value change together; a checked switch becomes unchecked and false is saved.
        case APP_BEHAVIOUR_KEEP_SCREEN_ON_INCALL:
            // Cycle on switch and adjust value.
            ApplicationConfig.getInstance().setKeepScreenOnWhileInCall(onSwitchItemClicked(itemTag));
            break;

        case APP_BEHAVIOUR_TEST_CALL_SHORTCUT:
            // Cycle on switch and adjust value.
            ApplicationConfig.getInstance().setShowTestCallShortcut(onSwitchItemClicked(itemTag));
            break;

        case INCOMING_CALL_DISABLE_DRAGGING:
            // Cycle on switch and adjust value.
            ApplicationConfig.getInstance().setIncomingCallDisableDragging(onSwitchItemClicked(itemTag));
            break;

        case INCOMING_CALL_FULL_SCREEN_NOTIFICATION:
            // Cycle on switch and adjust value.
            ApplicationConfig.getInstance().setIncomingCallShowFullscreenNotification(onSwitchItemClicked(itemTag));
            break;

        case INCOMING_CALL_POWER_KEY_DETECTION:
            // Cycle on switch and adjust value.
            ApplicationConfig.getInstance().setSoundsPowerKeyDetection(onSwitchItemClicked(itemTag));
            break;

        case INCOMING_CALL_FACE_DOWN_DETECTION:
            // Cycle on switch and adjust value.
            ApplicationConfig.getInstance().setSoundsFaceDownDetection(onSwitchItemClicked(itemTag));
            break;

        case VOIP_USE_SYSTEM_NAME_SERVERS:
            // Cycle on switch and adjust value.
            ApplicationConfig.getInstance().setUseSystemNameServers(onSwitchItemClicked(itemTag));
            break;

        case VOIP_USE_RFC2833:
            // Cycle on switch and adjust value.
            ApplicationConfig.getInstance().setUseRFC2833(onSwitchItemClicked(itemTag));
            break;

        case SUPPORT_USE_DETAILED_LOG:
            // Cycle on switch and adjust value.
            ApplicationConfig.getInstance().setUseDetailedLog(onSwitchItemClicked(itemTag));
            break;

        case AUDIO_MIC_CLOCK:
            // Cycle on switch and adjust value.
            ApplicationConfig.getInstance().setSamplerClock(onSwitchItemClicked(itemTag));
            break;
            
        case AUDIO_BLUETOOTH_SUPPORT:
            // Cycle on switch and adjust value.
            ApplicationConfig config = ApplicationConfig.getInstance();
            // Stores the new state, then reads it back from the config to choose between growing
            // and shrinking the dependent row.
            config.setUseBluetoothAudioDevice(onSwitchItemClicked(itemTag));
            // Manage visibility.
            if (config.getUseBluetoothAudioDevice()) {
                // That row may have been given height 0 in createViewForPosition, so its height is
                // set back to WRAP_CONTENT before CommonUtils.expand runs.
                ViewGroup.LayoutParams lp = mBluetoothReInitStream.getLayoutParams();
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                mBluetoothReInitStream.setLayoutParams(lp);
                CommonUtils.expand(mBluetoothReInitStream);
            } else {
                CommonUtils.collapse(mBluetoothReInitStream);
            }
            break;

        case AUDIO_BLUETOOTH_REINIT_STREAM_ON_SCO_CHANGES:
            // Cycle on switch and adjust value.
            ApplicationConfig.getInstance().setBluetoothReInitStreamsOnSCOChanges(onSwitchItemClicked(itemTag));
            break;

        // Handled apart because the switch may only be flipped once contacts permissions exist.
        case APP_BEHAVIOUR_PHONEBOOK_INTEGRATION:
            // Manage phonebook integration.
            setPhonebookIntegration(itemTag);
            break;
            
        default:
            // Nothing to do...
            break;
        }
    }

    /**
     * Flips the row's switch and returns its new checked state for the caller to store; no
     * ApplicationConfig write happens here.
     */
    private boolean onSwitchItemClicked(final ItemTag itemTag) {

        // Cycle on switch and adjust value.
        final SwitchCompat sw = (SwitchCompat) itemTag.getOpaqueData();
        sw.setChecked(!sw.isChecked());

        return sw.isChecked();
    }

    /**
     * Asks for confirmation first; only the listener passed with the OK label changes anything,
     * while the cancel listener does nothing.
     */
    private void restoreDefault(final boolean isDefault) {

        showMessageDialog((isDefault) ? getString(R.string.settings_restore_default_question) :
                                        getString(R.string.settings_restore_dialog_preferences_question),
                          getString(R.string.ok),
                          (dialog, which) -> {
                              // A full reset rebuilds all rows through createViews so every
                              // sub-label and switch shows the restored values and
                              // mBluetoothReInitStream points at the new row; native contacts
                              // integration is then checked again, with failures ignored. The
                              // other branch only resets the ask-for preferences and leaves the
                              // rows untouched.
                              if (isDefault) {
                                  // Restore default settings.
                                  ApplicationConfig.getInstance().resetDefaultSettings();

                                  // Refresh.
                                  createViews();

                                  // Perform a check for integration.
                                  try {
                                      NativeContactsIntegrationHandler.getInstance().checkForIntegration();
                                  } catch (Throwable e) {
                                      // Ignore...
                                  }
                              } else {
                                  // Restore dialog preferences.
                                  ApplicationConfig.getInstance().resetAskForPreferences();
                              }
                          },
                          null, null, getString(R.string.cancel),
                          (dialog, which) -> {
                              // Nothing to do.
                          },
                          true);
    }

    /**
     * Opens a chooser for the AEC setting. The chosen Integer is saved with setSamplerApAec and
     * described on the sub-label; a wrong data type or a failing save ends in an error toast, and
     * a failure opening the dialog is swallowed.
     */
    private void setAEC(final TextView subLabel) {

        try {
            // Show dialog.
            showInputDialog(getString(R.string.settings_mic_aec), null, new AECAdapter(ActivityConfig.this),
                            new InputDialogListener() {

                                @Override
                                public void onInput(final Object data) {

                                    try {
                                        // Save value and refresh UI values.
                                        final int aec = ((Integer) data).intValue();
                                        ApplicationConfig.getInstance().setSamplerApAec(aec);
                                        subLabel.setText(AECSettings.prefDesc(aec));
                                    } catch (Throwable e) {
                                        // Close progress dialog.
                                        dismissProgressDialog();

                                        // Something goes wrong...
                                        CommonUtils.showToast(R.string.settings_change_error,
                                                              Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, true);
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    // Nothing to do...
                                }

                                @Override
                                public void onDismiss() {
                                    // Nothing to do...
                                }
                            });
        } catch (Throwable e) {
            // Nothing to do...
        }
    }

    /**
     * Same pattern as setAEC for the keypad tones policy: the chosen Integer is saved and
     * described through UserPreference.prefDesc.
     */
    private void setKeypadTonesPolicy(final TextView subLabel) {

        try {
            // Show dialog.
            showInputDialog(getString(R.string.settings_app_behaviour_keypad_tones_policy), null,
                            new KeypadTonesAdapter(ActivityConfig.this),
                            new InputDialogListener() {

                                @Override
                                public void onInput(final Object data) {

                                    try {
                                        // Save value and refresh UI values.
                                        final int policy = ((Integer) data).intValue();
                                        ApplicationConfig.getInstance().setKeypadTonesPolicy(policy);
                                        subLabel.setText(UserPreference.prefDesc(policy));
                                    } catch (Throwable e) {
                                        // Close progress dialog.
                                        dismissProgressDialog();

                                        // Something goes wrong...
                                        CommonUtils.showToast(R.string.settings_change_error,
                                                              Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, true);
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    // Nothing to do...
                                }

                                @Override
                                public void onDismiss() {
                                    // Nothing to do...
                                }
                            });
        } catch (Throwable e) {
            // Nothing to do...
        }
    }
    
    /**
     * Here the dialog hands back a DashboardFragment rather than an Integer; it is saved as the
     * home tab and its own label becomes the sub-label, matching what getItemSubText shows on a
     * fresh screen.
     */
    private void setHomeTab(final TextView subLabel) {

        try {
            // Show dialog.
            showInputDialog(getString(R.string.settings_app_behaviour_home_tab), null,
                            new HomeTabAdapter(ActivityConfig.this),
                            new InputDialogListener() {

                                @Override
                                public void onInput(final Object data) {

                                    try {
                                        // Save value and refresh UI values.
                                        final DashboardFragment dashboardFragment = (DashboardFragment) data;
                                        ApplicationConfig.getInstance().setHomeTab(dashboardFragment);
                                        subLabel.setText(dashboardFragment.getLabel());
                                    } catch (Throwable e) {
                                        // Close progress dialog.
                                        dismissProgressDialog();

                                        // Something goes wrong...
                                        CommonUtils.showToast(R.string.settings_change_error,
                                                              Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, true);
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    // Nothing to do...
                                }

                                @Override
                                public void onDismiss() {
                                    // Nothing to do...
                                }
                            });
        } catch (Throwable e) {
            // Nothing to do...
        }
    }

    /**
     * Same pattern for vibration on incoming calls; the Integer choice is saved and described
     * through UserPreference.prefDesc, like the keypad tones policy.
     */
    private void setIncomingCallVibration(final TextView subLabel) {

        try {
            // Show dialog.
            showInputDialog(getString(R.string.settings_incoming_call_use_vibration), null,
                            new VibrationAdapter(ActivityConfig.this),
                            new InputDialogListener() {

                                @Override
                                public void onInput(final Object data) {

                                    try {
                                        // Save value and refresh UI values.
                                        final int policy = ((Integer) data).intValue();
                                        ApplicationConfig.getInstance().setVibrationOnIncomingCall(policy);
                                        subLabel.setText(UserPreference.prefDesc(policy));
                                    } catch (Throwable e) {
                                        // Close progress dialog.
                                        dismissProgressDialog();

                                        // Something goes wrong...
                                        CommonUtils.showToast(R.string.settings_change_error,
                                                              Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, true);
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    // Nothing to do...
                                }

                                @Override
                                public void onDismiss() {
                                    // Nothing to do...
                                }
                            });
        } catch (Throwable e) {
            // Nothing to do...
        }
    }

    /**
     * Same pattern for the AUDIO policy row: the Integer choice is saved and the sub-label is
     * rewritten with that policy's prefDesc text.
     */
    private void setObfuscationPolicy(final TextView subLabel) {

        try {
            // Show dialog.
            showInputDialog(getString(R.string.settings_obfuscation_policy), null,
                            new ObfuscationPolicyAdapter(ActivityConfig.this),
                            new InputDialogListener() {

                                @Override
                                public void onInput(final Object data) {

                                    try {
                                        // Save value and refresh UI values.
                                        final int policy = ((Integer) data).intValue();
                                        ApplicationConfig.getInstance().setObfuscationPolicy(policy);
                                        subLabel.setText(ObfuscationPolicy.prefDesc(policy));
                                    } catch (Throwable e) {
                                        // Close progress dialog.
                                        dismissProgressDialog();

                                        // Something goes wrong...
                                        CommonUtils.showToast(R.string.settings_change_error,
                                                              Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, true);
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    // Nothing to do...
                                }

                                @Override
                                public void onDismiss() {
                                    // Nothing to do...
                                }
                            });
        } catch (Throwable e) {
            // Nothing to do...
        }
    }

    /**
     * With permission, shows the switch, flips and stores it, and rechecks contacts integration
     * with errors ignored. Without permission, hides the switch and asks for access with
     * ActivityRequestCode.PermissionsPhonebookIntegration; the stored setting is left unchanged,
     * and onResume shows the switch again once access exists.
     */
    private void setPhonebookIntegration(final ItemTag itemTag) {

        // Load switch and adjust visibility.
        final SwitchCompat swEnabled = ((SwitchCompat) itemTag.getOpaqueData());

        // Check permissions.
        if (PermissionsManager.getInstance().hasReadWriteContactsPermissions()) {
            // Set visibility.
            swEnabled.setVisibility(View.VISIBLE);

            // Cycle on switch and adjust value.
            ApplicationConfig.getInstance().setPhonebookIntegration(onSwitchItemClicked(itemTag));
            
            // Perform a check for integration.
            try {
                NativeContactsIntegrationHandler.getInstance().checkForIntegration();
            } catch (Throwable e) {
                // Ignore...
            }
        } else {
            // Set visibility.
            swEnabled.setVisibility(View.INVISIBLE);

            // Show permissions request.
            showPermissionsRequest(ActivityRequestCode.PermissionsPhonebookIntegration);
        }
    }

    /**
     * Finds the phonebook row by using its ordinal as the child index, which holds because
     * createViews adds rows in ordinal order. Where isHidden placed a placeholder, the tag is null
     * and the resulting exception is swallowed, so nothing is updated.
     */
    private void updatePhonebookIntegrationUI() {

        try {
            // Load active permissions
            final boolean hasReadWriteContactsPermissions =
                    PermissionsManager.getInstance().hasReadWriteContactsPermissions();

            // Load item tag.
            final ItemTag itemTag =
                    (ItemTag) mSettingsContainer.getChildAt(mPhonebookIntegrationItemPosition).getTag();

            // Update component.
            final SwitchCompat swEnabled = ((SwitchCompat) itemTag.getOpaqueData());
            swEnabled.setVisibility(hasReadWriteContactsPermissions? View.VISIBLE : View.INVISIBLE);
        } catch (Throwable e) {
            // Ignore...
        }
    }
    
    /**
     * Empty hook called from onRootViewLayoutComplete once the root view is laid out.
     */
    private void adjustLayout() {

        // Nothing to do...
    }
}
