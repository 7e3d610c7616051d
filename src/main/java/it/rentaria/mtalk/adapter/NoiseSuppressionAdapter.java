/*
 * Builds a three-row radio list for microphone noise suppression: native NS, a software level
 * chosen on a 0..3 slider, and off. The constructor maps the stored NS code to a row.
 * createViewForPosition inflates the slider row and caches its seek bar and label. onRadioSelected
 * enables the slider only for the level row, and onOkPressed stores -2, the slider level, or -1.
 * Rows whose feature the device lacks have their radio hidden and are disabled, and their
 * subtitles say so.
 */
package it.rentaria.mtalk.adapter;

import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityConfig;
import it.rentaria.mtalk.adapter.base.RadioAdapterBase;
import it.rentaria.mtalk.bean.NoiseSuppressionSettings;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.config.UserPreference;
import it.rentaria.mtalk.iptelephony.DeviceFeatures;

public class NoiseSuppressionAdapter extends RadioAdapterBase implements SeekBar.OnSeekBarChangeListener {

    /**
     * Noise suppression levels run 0..3 on the slider and are stored as they are.
     */
    private final int NS_SEEK_BAR_MAX_PROGRESS = 3;

    /**
     * These are set only when the ON row is inflated. onRadioSelected, onOkPressed and
     * updateSeekBarLabel use them without a check.
     */
    private SeekBar mNSLevelSeekBar;
    private TextView mNSLevelSeekBarLabel;


    public NoiseSuppressionAdapter(ActivityConfig activityConfig) {
        super(activityConfig);
        // -1: off, -2: native NS, otherwise NS level
        switch (ApplicationConfig.getInstance().getSamplerApNs()) {
            case -1:
                setSelected(itemsPosition2Position(ItemsPosition.OFF));
                break;
            case -2:
                setSelected(itemsPosition2Position(ItemsPosition.NATIVE_NS));
                break;
            // Any other stored value, including 0, selects the level row.
            default:
                setSelected(itemsPosition2Position(ItemsPosition.ON));
        }
    }

    /**
     * Declaration order sets the row order: native first, then the level slider, then off.
     */
    private enum ItemsPosition {
        NATIVE_NS,
        ON,
        OFF,
        ;
    }

    private ItemsPosition position2ItemsPosition(int pos) {
        return ItemsPosition.values()[pos];
    }

    private int itemsPosition2Position(ItemsPosition ip) {
        return ip.ordinal();
    }

    @Override
    protected void buildItems() {
        mItemsText = new String[ItemsPosition.values().length];
        mItemsText[itemsPosition2Position(ItemsPosition.NATIVE_NS)] = mActivity.getString(R.string.settings_native_ns);
        mItemsText[itemsPosition2Position(ItemsPosition.ON)] = UserPreference.prefDesc(1);
        mItemsText[itemsPosition2Position(ItemsPosition.OFF)] = UserPreference.prefDesc(2);
    }

    @Override
    protected View createViewForPosition(int position) {
        View v;
        switch (position2ItemsPosition(position)) {
            case ON:
                v = View.inflate(mActivity, R.layout.list_item_radio_wslider, null);
                mNSLevelSeekBar = (SeekBar) v.findViewById(R.id.sb_selection);
                mNSLevelSeekBar.setMax(NS_SEEK_BAR_MAX_PROGRESS);
                mNSLevelSeekBar.setOnSeekBarChangeListener(this);
                mNSLevelSeekBarLabel = (TextView) v.findViewById(R.id.tv_seek_bar_label);
                int ns_level = ApplicationConfig.getInstance().getSamplerApNs();
                // The off and native codes show level 0. A stored level above 3 is clamped to 3 by
                // SeekBar.
                if (ns_level < 0) ns_level = 0;
                mNSLevelSeekBar.setProgress(ns_level);
                updateSeekBarLabel();

                RadioButton radio = (RadioButton) v.findViewById(R.id.rb_check);
                    // When complex processing is unsupported, the level row's radio is hidden and
                    // the row disabled, and getSubTitleForPosition reports it as unavailable.
                    if (DeviceFeatures.supportsComplexProcessing()) {
                    radio.setVisibility(View.VISIBLE);
                    radio.setEnabled(true);
                    v.setEnabled(true);
                } else {
                    radio.setVisibility(View.GONE);
                    radio.setEnabled(false);
                    v.setEnabled(false);
                }
                return v;
            case NATIVE_NS:
                v = super.createViewForPosition(position);
                // This reuses the radio variable declared in the ON case, because every case
                // shares one switch-block scope; it is assigned fresh here.
                radio = (RadioButton) v.findViewById(R.id.rb_check);
                if (DeviceFeatures.hasNS) {
                    radio.setVisibility(View.VISIBLE);
                    radio.setEnabled(true);
                    v.setEnabled(true);
                } else {
                    radio.setVisibility(View.GONE);
                    radio.setEnabled(false);
                    v.setEnabled(false);
                }
                return v;
            default:
                return super.createViewForPosition(position);
        }
    }

    /**
     * The text comes from NoiseSuppressionSettings, keyed by the current progress. It is refreshed
     * only at view creation and when a drag ends.
     */
    private void updateSeekBarLabel() {
        mNSLevelSeekBarLabel.setText(NoiseSuppressionSettings.prefDesc(mNSLevelSeekBar.getProgress()));
    }

    @Override
    public String getTitle() {
        return mActivity.getString(R.string.settings_mic_ns);
    }

    @Override
    protected String getSubTitleForPosition(int position) {
        switch (position2ItemsPosition(position)) {
            case OFF:
                return mActivity.getString(R.string.settings_no_control);
            case NATIVE_NS:
                return DeviceFeatures.hasNS
                        ? UserPreference.prefDesc(16)
                        : mActivity.getString(R.string.settings_unavailable_on_device);
            case ON:
                return DeviceFeatures.supportsComplexProcessing()
                        ? mActivity.getString(R.string.settings_ns_subtext)
                        : mActivity.getString(R.string.settings_unavailable_on_device);
        }
        return null;
    }

    @Override
    public void onRadioSelected(int position) {
        // Every row dereferences the slider, so the ON row must have been created before any
        // selection.
        switch (position2ItemsPosition(position)) {
            case ON:
                mNSLevelSeekBar.setEnabled(true);
                mNSLevelSeekBarLabel.setVisibility(View.VISIBLE);
                break;
            default:
                mNSLevelSeekBar.setEnabled(false);
                mNSLevelSeekBarLabel.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onOkPressed() {
        ItemsPosition pos = position2ItemsPosition(getSelected());

        switch (pos) {
            case NATIVE_NS:
                ApplicationConfig.getInstance().setSamplerApNs(-2);
                break;
            case ON:
                // The slider progress, 0..3, is stored directly as the level, which the
                // constructor later maps back to ON.
                ApplicationConfig.getInstance().setSamplerApNs(mNSLevelSeekBar.getProgress());
                break;
            case OFF:
                ApplicationConfig.getInstance().setSamplerApNs(-1);
                break;
        }
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        updateSeekBarLabel();
    }

    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

}
