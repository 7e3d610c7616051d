/*
 * Builds a four-row radio list for microphone level control: off, native AGC, adaptive AGC with a
 * dBFs slider, and fixed gain with a multiplier slider. The constructor reads the stored AGC code
 * to preselect a row. createViewForPosition inflates the slider rows and caches their seek bars
 * and labels in fields. onRadioSelected then enables only the chosen row's slider, and onOkPressed
 * writes the mode, level or gain back to ApplicationConfig. The seek bar fields are shared by view
 * creation, selection and OK, so the slider rows must be built before the other two run.
 */
package it.rentaria.mtalk.adapter;

import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityConfig;
import it.rentaria.mtalk.adapter.base.RadioAdapterBase;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.config.UserPreference;
import it.rentaria.mtalk.iptelephony.DeviceFeatures;

public class MicVolumeRadioAdapter extends RadioAdapterBase implements SeekBar.OnSeekBarChangeListener {

    /**
     * The adaptive slider spans progress 0..31, which maps to -31..0 dBFs by subtracting 31.
     */
    private final int AGC_SEEK_BAR_MAX_PROGRESS = 31;
    private final float FIXED_GAIN_SEEK_BAR_RESOLUTION = 0.1f;
    private final float FIXED_GAIN_SEEK_BAR_MIN = 0.1f;
    private final float FIXED_GAIN_SEEK_BAR_MAX = 5f;
    /**
     * With steps of 0.1 starting at 0.1, progress 49 reaches 0.1 + 49 × 0.1 = 5.0, the top of the
     * gain range.
     */
    private final int FIXED_GAIN_SEEK_BAR_MAX_PROGRESS = 49;


    /**
     * These are set only when the slider rows are inflated. onRadioSelected and onOkPressed
     * dereference them without a check.
     */
    private SeekBar mAGCAdaptiveSeekBar;
    private SeekBar mFixedGainSeekBar;
    private TextView mAGCAdaptiveSeekBarLabel;
    private TextView mFixedGainSeekBarLabel;


    public MicVolumeRadioAdapter(ActivityConfig activityConfig) {
        super(activityConfig);
        // -1: off, -2: native AGC, -3: fixed gain, otherwise adaptive AGC target level
        switch (ApplicationConfig.getInstance().getSamplerApAgc()) {
            case -1:
                setSelected(itemsPosition2Position(ItemsPosition.OFF));
                break;
            case -2:
                setSelected(itemsPosition2Position(ItemsPosition.NATIVE_AGC));
                break;
            case -3:
                setSelected(itemsPosition2Position(ItemsPosition.FIXED_GAIN));
                break;
            // Any other stored value, including 0, is treated as an adaptive target level.
            default:
                setSelected(itemsPosition2Position(ItemsPosition.ADAPTIVE_AGC));
        }
    }

    /**
     * Declaration order is the row order, because positions are enum ordinals.
     */
    private enum ItemsPosition {
        OFF,
        NATIVE_AGC,
        ADAPTIVE_AGC,
        FIXED_GAIN,
        ;
    }


    /**
     * A position outside 0..3 throws ArrayIndexOutOfBoundsException.
     */
    private ItemsPosition position2ItemsPosition(int pos) {
        return ItemsPosition.values()[pos];
    }

    private int itemsPosition2Position(ItemsPosition ip) {
        return ip.ordinal();
    }

    @Override
    protected void buildItems() {
        mItemsText = new String[ItemsPosition.values().length];
        mItemsText[itemsPosition2Position(ItemsPosition.OFF)] = UserPreference.prefDesc(2);
        mItemsText[itemsPosition2Position(ItemsPosition.NATIVE_AGC)] = mActivity.getString(R.string.settings_native_agc);
        mItemsText[itemsPosition2Position(ItemsPosition.ADAPTIVE_AGC)] = mActivity.getString(R.string.settings_adaptive_agc);
        mItemsText[itemsPosition2Position(ItemsPosition.FIXED_GAIN)] = mActivity.getString(R.string.settings_fixed_gain);
    }

    @Override
    protected View createViewForPosition(int position) {
        View v;
        switch (position2ItemsPosition(position)) {
            case ADAPTIVE_AGC:
                v = View.inflate(mActivity, R.layout.list_item_radio_wslider, null);
                mAGCAdaptiveSeekBar = (SeekBar) v.findViewById(R.id.sb_selection);
                mAGCAdaptiveSeekBar.setMax(AGC_SEEK_BAR_MAX_PROGRESS);
                mAGCAdaptiveSeekBar.setOnSeekBarChangeListener(this);
                mAGCAdaptiveSeekBarLabel = (TextView) v.findViewById(R.id.tv_seek_bar_label);
                // The stored level is positive and is negated into dBFs; any mode code gives -6
                // dBFs instead. Example: a stored 12 becomes -12 dBFs and progress 19, while a
                // stored -3 shows progress 25.
                int target_level_dbfs = ApplicationConfig.getInstance().getSamplerApAgc();
                if (target_level_dbfs < 0) target_level_dbfs = -6; else target_level_dbfs *= -1;
                mAGCAdaptiveSeekBar.setProgress(dBFs2Progress(target_level_dbfs));
                updateSeekBarLabel(mAGCAdaptiveSeekBar);
                return v;
            case FIXED_GAIN:
                v = View.inflate(mActivity, R.layout.list_item_radio_wslider, null);
                mFixedGainSeekBar = (SeekBar) v.findViewById(R.id.sb_selection);
                mFixedGainSeekBar.setMax(FIXED_GAIN_SEEK_BAR_MAX_PROGRESS);
                mFixedGainSeekBar.setOnSeekBarChangeListener(this);
                mFixedGainSeekBarLabel = (TextView) v.findViewById(R.id.tv_seek_bar_label);
                // Example: a stored gain of 1.0 gives progress round(0.9 / 0.1) = 9, which is
                // labelled 1.0 x.
                float fixed_gain = ApplicationConfig.getInstance().getMicGain();
                // The gain is rounded to the nearest step. Gains below 0.1 give negative progress and gains
                // above 5.0 exceed the max; SeekBar clamps both into 0..49.
                mFixedGainSeekBar.setProgress(fixedGain2Progress(fixed_gain));
                updateSeekBarLabel(mFixedGainSeekBar);
                return v;
            case NATIVE_AGC:
                v = super.createViewForPosition(position);
                RadioButton radio = (RadioButton) v.findViewById(R.id.rb_check);
                // On a device without AGC the radio is hidden and the whole row disabled. The
                // subtitle then reports the mode as unavailable.
                if (DeviceFeatures.hasAGC) {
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
     * Labels are refreshed only here, at view creation and when a drag ends. Because
     * onProgressChanged is empty, a label does not follow the thumb during a drag.
     */
    private void updateSeekBarLabel(SeekBar seekBar) {
        if (seekBar == mAGCAdaptiveSeekBar) {
            int progress = progress2dBFs(mAGCAdaptiveSeekBar.getProgress());
            mAGCAdaptiveSeekBarLabel.setText(String.format("%d dBFs", progress));
        } else if (seekBar == mFixedGainSeekBar) {
            float progress = progress2FixedGain(mFixedGainSeekBar.getProgress());
            // Example: progress 9 gives 9 × 0.1 + 0.1 = 1.0 and formats as "1.0 x".
            mFixedGainSeekBarLabel.setText(String.format("%2.1f x", progress));
        }
    }

    @Override
    public String getTitle() {
        return mActivity.getString(R.string.settings_mic_volume);
    }

    @Override
    protected String getSubTitleForPosition(int position) {
        switch (position2ItemsPosition(position)) {
            case OFF:
                return mActivity.getString(R.string.settings_no_control);
            case NATIVE_AGC:
                return DeviceFeatures.hasAGC
                        ? UserPreference.prefDesc(16)
                        : mActivity.getString(R.string.settings_unavailable_on_device);
            case ADAPTIVE_AGC:
                return mActivity.getString(R.string.settings_adaptive_agc_subtext);
            case FIXED_GAIN:
                return mActivity.getString(R.string.settings_fixed_gain_subtext);
        }
        return null;
    }

    @Override
    public void onRadioSelected(int position) {
        // Enables only the chosen mode's slider and shows only its label. Both seek bars are
        // dereferenced here, so both slider rows must already exist.
        switch (position2ItemsPosition(position)) {
            case ADAPTIVE_AGC:
                mAGCAdaptiveSeekBar.setEnabled(true);
                mFixedGainSeekBar.setEnabled(false);
                mAGCAdaptiveSeekBarLabel.setVisibility(View.VISIBLE);
                mFixedGainSeekBarLabel.setVisibility(View.GONE);
                break;
            case FIXED_GAIN:
                mFixedGainSeekBar.setEnabled(true);
                mAGCAdaptiveSeekBar.setEnabled(false);
                mAGCAdaptiveSeekBarLabel.setVisibility(View.GONE);
                mFixedGainSeekBarLabel.setVisibility(View.VISIBLE);
                break;
            case NATIVE_AGC:
                /* falls through */
            case OFF:
                mAGCAdaptiveSeekBar.setEnabled(false);
                mFixedGainSeekBar.setEnabled(false);
                mAGCAdaptiveSeekBarLabel.setVisibility(View.GONE);
                mFixedGainSeekBarLabel.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onOkPressed() {
        // Writes the mode code back to ApplicationConfig. Only FIXED_GAIN also writes the mic
        // gain, so the other modes keep the last saved gain.
        ItemsPosition pos = position2ItemsPosition(getSelected());

        switch (pos) {
            case NATIVE_AGC:
                ApplicationConfig.getInstance().setSamplerApAgc(-2);
                break;
            case ADAPTIVE_AGC:
                int newAdaptiveAgcLevel = progress2dBFs(mAGCAdaptiveSeekBar.getProgress());
                // The level is negated so that the stored value is positive. Example: progress 25
                // gives -6 dBFs and stores 6, which the constructor maps back to ADAPTIVE_AGC.
                ApplicationConfig.getInstance().setSamplerApAgc(newAdaptiveAgcLevel * -1);
                break;
            case FIXED_GAIN:
                ApplicationConfig.getInstance().setSamplerApAgc(-3);
                float fixedGainLevel = progress2FixedGain(mFixedGainSeekBar.getProgress());
                ApplicationConfig.getInstance().setMicGain(fixedGainLevel);
                break;
            case OFF:
                ApplicationConfig.getInstance().setSamplerApAgc(-1);
                break;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        updateSeekBarLabel(seekBar);
    }

    /**
     * Inverse of progress2dBFs: -31 dBFs maps to progress 0 and 0 dBFs to progress 31. A stored
     * level above 31 yields a negative progress, which SeekBar clamps to 0.
     */
    private int dBFs2Progress(int dbfs) {
        return dbfs + 31;
    }

    /**
     * Inverse of progress2FixedGain, rounded to the nearest 0.1 step so that float error such as
     * 8.9999 still gives 9.
     */
    private int fixedGain2Progress(float gain) {
        return Math.round((gain - FIXED_GAIN_SEEK_BAR_MIN) / FIXED_GAIN_SEEK_BAR_RESOLUTION);
    }

    private float progress2FixedGain(int progress) {
        return progress * FIXED_GAIN_SEEK_BAR_RESOLUTION + FIXED_GAIN_SEEK_BAR_MIN;
    }

    private int progress2dBFs(int progress) {
        return progress - 31;
    }

    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

    @Override public void onStartTrackingTouch(SeekBar seekBar) {}


}
