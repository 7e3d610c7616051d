/*
 * Radio-list adapter for the speaker volume setting, with three rows (off, adaptive AGC and fixed
 * gain) whose positions are the ordinals of ItemsPosition. The constructor preselects a row from
 * the stored player AGC value: -1 means off, -3 means fixed gain, and any other value means
 * adaptive. The adaptive and fixed-gain rows each get a slider with a label that is refreshed when
 * a drag ends, and onRadioSelected enables only the selected row's slider. onOkPressed writes the
 * choice back as -1, as the negated dBFs level, or as -3 together with a speaker gain. Both slider
 * rows must be created by createViewForPosition before onRadioSelected or onOkPressed runs,
 * because those methods use the slider and label fields.
 */
package it.rentaria.mtalk.adapter;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityConfig;
import it.rentaria.mtalk.adapter.base.RadioAdapterBase;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.config.UserPreference;

public class SpeakerVolumeRadioAdapter extends RadioAdapterBase implements SeekBar.OnSeekBarChangeListener
{

    /**
     * Slider progress 0 to 31 maps to -31 to 0 dBFs through progress2dBFs and dBFs2Progress.
     */
    private final int AGC_SEEK_BAR_MAX_PROGRESS = 31; // -31 dBFs ... 0 dBFs
    private final float FIXED_GAIN_SEEK_BAR_RESOLUTION = 0.1f;
    private final float FIXED_GAIN_SEEK_BAR_MIN = 0.1f;
    private final float FIXED_GAIN_SEEK_BAR_MAX = 5.0f;
    /**
     * This is the number of 0.1 steps between the fixed-gain minimum and maximum, computed in
     * float and truncated by the int cast.
     */
    private final int FIXED_GAIN_SEEK_BAR_MAX_PROGRESS = (int) ((FIXED_GAIN_SEEK_BAR_MAX - FIXED_GAIN_SEEK_BAR_MIN) / FIXED_GAIN_SEEK_BAR_RESOLUTION);

    private SeekBar mAGCAdaptiveSeekBar;
    private TextView mAGCAdaptiveSeekBarLabel;
    private SeekBar mFixedGainSeekBar;
    private TextView mFixedGainSeekBarLabel;

    /**
     * Each constant's ordinal is its row position, and buildItems places the texts by ordinal, so
     * the order of the constants sets the order of the rows.
     */
    private enum ItemsPosition
    {
        OFF,
        ADAPTIVE_AGC,
        FIXED_GAIN
    }

    private ItemsPosition position2ItemsPosition(int _position)
    {
        // A position outside 0 to 2 makes the array lookup throw ArrayIndexOutOfBoundsException.
        return ItemsPosition.values()[_position];
    }

    private int itemsPosition2Position(ItemsPosition _itemsPosition)
    {
        return _itemsPosition.ordinal();
    }

    // Public constructor.
    public SpeakerVolumeRadioAdapter(ActivityConfig _activityConfig)
    {
        super(_activityConfig);

        int playerApAgc = ApplicationConfig.getInstance().getPlayerApAgc();
        // Only -1 and -3 are special values; any other value, including other negative values,
        // selects the adaptive row.
        switch (playerApAgc)
        {
            case -1: // No gain control.
            {
                setSelected(itemsPosition2Position(ItemsPosition.OFF));
            }
            break;

            case -3: // Fixed gain.
            {
                setSelected(itemsPosition2Position(ItemsPosition.FIXED_GAIN));
            }
            break;

            default:
            {
                setSelected(itemsPosition2Position(ItemsPosition.ADAPTIVE_AGC));
            }
            break;
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see it.rentaria.mtalk.adapter.base.RadioAdapterBase#buildItems()
     */
    @Override
    protected void buildItems()
    {
        mItemsText = new String[ItemsPosition.values().length];

        // The off row's text comes from UserPreference.prefDesc(2) rather than from a string
        // resource.
        mItemsText[itemsPosition2Position(ItemsPosition.OFF)] = UserPreference.prefDesc(2);
        mItemsText[itemsPosition2Position(ItemsPosition.ADAPTIVE_AGC)] = mActivity.getString(R.string.settings_adaptive_agc);
        mItemsText[itemsPosition2Position(ItemsPosition.FIXED_GAIN)] = mActivity.getString(R.string.settings_fixed_gain);
    }

    /*
     * (non-Javadoc)
     *
     * @see it.rentaria.mtalk.adapter.base.RadioAdapterBase#createViewForPosition(int)
     */
    @Override
    protected View createViewForPosition(int _position)
    {
        View view = null;

        ItemsPosition itemPosition = position2ItemsPosition(_position);
        switch (itemPosition)
        {
            case ADAPTIVE_AGC:
            {
                // Both slider rows inflate the same layout, and each call replaces the stored
                // slider and label fields with the new views.
                View rootView = View.inflate(mActivity, R.layout.list_item_radio_wslider, null);
                mAGCAdaptiveSeekBar = (SeekBar) rootView.findViewById(R.id.sb_selection);
                mAGCAdaptiveSeekBar.setMax(AGC_SEEK_BAR_MAX_PROGRESS);
                mAGCAdaptiveSeekBar.setOnSeekBarChangeListener(this);
                mAGCAdaptiveSeekBarLabel = (TextView) rootView.findViewById(R.id.tv_seek_bar_label);

                // The stored value is the level as a positive number: a stored 12 becomes -12 dBFs
                // and progress 19. Any negative stored value (off, fixed gain or another negative)
                // starts the slider at -6 dBFs, which is progress 25.
                int aec = ApplicationConfig.getInstance().getPlayerApAgc();
                if (aec < 0)
                {
                    aec = -6; // Default level when adaptive AGC is not configured.
                }
                else
                {
                    aec *= -1;
                }
                int progress = dBFs2Progress(aec);
                mAGCAdaptiveSeekBar.setProgress(progress);
                updateSeekBarLabel(mAGCAdaptiveSeekBar);
                view = rootView;
            }
            break;

            case FIXED_GAIN:
            {
                View rootView = View.inflate(mActivity, R.layout.list_item_radio_wslider, null);
                mFixedGainSeekBar = (SeekBar) rootView.findViewById(R.id.sb_selection);
                mFixedGainSeekBar.setMax(FIXED_GAIN_SEEK_BAR_MAX_PROGRESS);
                mFixedGainSeekBar.setOnSeekBarChangeListener(this);
                mFixedGainSeekBarLabel = (TextView) rootView.findViewById(R.id.tv_seek_bar_label);

                float gain = ApplicationConfig.getInstance().getSpeakerGain();
                // The gain is rounded to the nearest step, and a gain below 0.1 gives negative
                // progress. For example, 1.0x gives progress 9.
                int progress = fixedGain2Progress(gain);
                mFixedGainSeekBar.setProgress(progress);
                updateSeekBarLabel(mFixedGainSeekBar);
                view = rootView;
            }
            break;

            default:
            {
                // The off row has no slider and uses the base class view.
                view = super.createViewForPosition(_position);
            }
        }

        return view;
    }

    private void updateSeekBarLabel(SeekBar _seekBar)
    {
        // The slider is identified by reference, so a SeekBar that is neither of the two stored
        // ones leaves both labels unchanged.
        if (_seekBar == mAGCAdaptiveSeekBar)
        {
            int progress = mAGCAdaptiveSeekBar.getProgress();
            int value = progress2dBFs(progress);
            mAGCAdaptiveSeekBarLabel.setText(String.format("%d dBFs", value));
        }
        else if (_seekBar == mFixedGainSeekBar)
        {
            int progress = mFixedGainSeekBar.getProgress();
            float value = progress2FixedGain(progress);
            // For example, progress 9 gives 9 * 0.1 + 0.1 = 1.0, shown as "1.0 x".
            mFixedGainSeekBarLabel.setText(String.format("%2.1f x", value));
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see it.rentaria.mtalk.adapter.base.RadioAdapterBase#getTitle()
     */
    @Override
    public String getTitle()
    {
        return mActivity.getString(R.string.settings_speaker_volume);
    }

    /*
     * (non-Javadoc)
     *
     * @see it.rentaria.mtalk.adapter.base.RadioAdapterBase#getSubTitleForPosition(int)
     */
    @Override
    protected String getSubTitleForPosition(int _position)
    {
        String subText = null;
        ItemsPosition itemPosition = position2ItemsPosition(_position);
        switch (itemPosition)
        {
            case OFF:
            {
                subText = mActivity.getString(R.string.settings_no_control);
            }
            break;

            case ADAPTIVE_AGC:
            {
                subText = mActivity.getString(R.string.settings_adaptive_agc_subtext);
            }
            break;

            case FIXED_GAIN:
            {
                subText = mActivity.getString(R.string.settings_fixed_gain_subtext);
            }
            break;

            // Every ItemsPosition constant has its own case above, so this branch returns null
            // only for a constant without one.
            default:
            {
                return null;
            }
        }

        return subText;
    }

    /*
     * (non-Javadoc)
     *
     * @see it.rentaria.mtalk.adapter.base.RadioAdapterBase#onRadioSelected(int)
     */
    @Override
    public void onRadioSelected(int _index)
    {
        // Each case uses both slider fields and both label fields, so both slider rows must
        // already exist when a radio button is selected.
        ItemsPosition itemPosition = position2ItemsPosition(_index);
        switch (itemPosition)
        {
            case OFF:
            {
                mAGCAdaptiveSeekBar.setEnabled(false);
                mFixedGainSeekBar.setEnabled(false);
                mAGCAdaptiveSeekBarLabel.setVisibility(View.GONE);
                mFixedGainSeekBarLabel.setVisibility(View.GONE);
            }
            break;

            case ADAPTIVE_AGC:
            {
                mAGCAdaptiveSeekBar.setEnabled(true);
                mFixedGainSeekBar.setEnabled(false);
                mAGCAdaptiveSeekBarLabel.setVisibility(View.VISIBLE);
                mFixedGainSeekBarLabel.setVisibility(View.GONE);

            }
            break;

            case FIXED_GAIN:
            {
                mAGCAdaptiveSeekBar.setEnabled(false);
                mFixedGainSeekBar.setEnabled(true);
                mAGCAdaptiveSeekBarLabel.setVisibility(View.GONE);
                mFixedGainSeekBarLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see it.rentaria.mtalk.adapter.base.RadioAdapterBase#onOkPressed()
     */
    @Override
    public void onOkPressed()
    {
        // The row to save is the one currently selected in the base adapter, and the slider values
        // are read only for that row.
        ItemsPosition itemPosition = position2ItemsPosition(getSelected());
        switch (itemPosition)
        {
            case OFF:
            {
                ApplicationConfig.getInstance().setPlayerApAgc(-1);
            }
            break;

            case ADAPTIVE_AGC:
            {
                int progress = mAGCAdaptiveSeekBar.getProgress();
                int aec = progress2dBFs(progress);
                // The level is stored as a positive number: progress 19 gives -12 dBFs and is
                // stored as 12, and progress 31 is stored as 0.
                ApplicationConfig.getInstance().setPlayerApAgc(aec * -1);
            }
            break;

            case FIXED_GAIN:
            {
                // -3 only marks that fixed gain is chosen; the gain itself is saved separately as
                // the speaker gain.
                ApplicationConfig.getInstance().setPlayerApAgc(-3);

                int progress = mFixedGainSeekBar.getProgress();
                float gain = progress2FixedGain(progress);
                ApplicationConfig.getInstance().setSpeakerGain(gain);
            }
            break;

            default:
            {
                return;
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean)
     */
    @Override
    public void onProgressChanged(SeekBar _seekBar, int _progress, boolean _fromUser)
    {
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar)
     */
    @Override
    public void onStartTrackingTouch(SeekBar _seekBar)
    {
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)
     */
    @Override
    public void onStopTrackingTouch(SeekBar _seekBar)
    {
        // onProgressChanged is empty, so the label changes only when the user lifts off the
        // slider, not while dragging.
        updateSeekBarLabel(_seekBar);
    }

    private int dBFs2Progress(int _dbfs)
    {
        // This reverses progress2dBFs; for example, -6 dBFs gives progress 25.
        return _dbfs + 31;
    }

    private int fixedGain2Progress(float _fixedGain)
    {
        // The result is rounded to the nearest 0.1 step above the minimum; for example, a gain of
        // 1.0 gives (1.0 - 0.1) / 0.1, about 9, so progress 9.
        return Math.round((_fixedGain - FIXED_GAIN_SEEK_BAR_MIN) / FIXED_GAIN_SEEK_BAR_RESOLUTION);
    }

    private float progress2FixedGain(int _progress)
    {
        // Progress 0 gives the minimum gain of 0.1, and each step adds 0.1.
        return (_progress * FIXED_GAIN_SEEK_BAR_RESOLUTION) + FIXED_GAIN_SEEK_BAR_MIN;
    }

    private int progress2dBFs(int _progress)
    {
        return _progress - 31;
    }

}
