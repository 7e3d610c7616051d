/*
 * Shows a list of radio-button rows, one per string in mItemsText, keeps exactly one row checked
 * and reports each change through onRadioSelected. The subclass fills mItemsText in buildItems,
 * which the constructor calls, and supplies the title and subtitle texts. All rows are built at
 * once on the first getView and reused for every later call. Row taps, radio taps and setSelected
 * all go through one shared listener, which reads the row index from the radio's tag.
 */
package it.rentaria.mtalk.adapter.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityConfig;

public abstract class RadioAdapterBase extends BaseAdapter 
{
    protected String []         mItemsText;
    private   View[]            mViews;
    protected ActivityConfig    mActivity;
    /**
     * Index of the checked row; it starts at 0 and is used to index mRadios once the views exist,
     * so it must be below getCount.
     */
    private   int               mSelected;
    /**
     * Stays null until preloadViews runs; setSelected uses it to tell whether the rows exist yet.
     */
    private   RadioButton []    mRadios;
    //
    public abstract void    onRadioSelected(int idx);
    //
    public RadioAdapterBase(ActivityConfig activity)
    {
        mActivity = activity;
        
        // buildItems must set mItemsText, because getCount reads its length.
        buildItems();
    }
    
    /**
     * Before the rows exist, only the index is stored and preloadViews applies it later.
     * Afterwards, the shared listener updates the checks and calls onRadioSelected right away.
     */
    public void setSelected(int position)
    {
        mSelected = position;
        //
        if (mRadios != null)
            mRadioOnClickListener.onClick(mRadios[position]);
    }
    
    public int getSelected()
    {
        return mSelected;
    }
    
    @Override
    public int getViewTypeCount() 
    {
        // One view type per row, because each row is a fixed prebuilt view.
        return getCount();
    }
    
    @Override
    public int getItemViewType(int position) 
    {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        // All rows are created on the first call, and convertView is never used.
        if (mViews == null)
            preloadViews();
        
        return mViews[position];
    }
    
    @Override
    public long getItemId(int position) 
    {
        return position;
    }
    
    @Override
    public Object getItem(int position) 
    {
        return getTitleForPosition(position);
    }
    
    @Override
    public int getCount() 
    {
        return mItemsText.length;
    }
    
    protected View createViewForPosition(int position)
    {
        return View.inflate(mActivity, R.layout.list_item_radio, null);
    }
    
    protected String getTitleForPosition(int position)
    {
        return mItemsText[position];
    }
    
    @Override
    public void notifyDataSetInvalidated()
    {
        // Clears the references to the activity and the item texts after observers have been
        // notified.
        super.notifyDataSetInvalidated();
        //
        mActivity = null;
        mItemsText = null;
    }
    
    protected abstract String getSubTitleForPosition(int position);
    protected abstract void   buildItems();
    public    abstract String getTitle();
    public    abstract void   onOkPressed();
    //
    private   final View.OnClickListener mRadioOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // findViewById also matches the view itself, so this finds the radio whether the tap
            // came on the row or on the radio button.
            final RadioButton radio = (RadioButton)view.findViewById(R.id.rb_check);
            // The tag set in preloadViews holds the row index. Each radio is then checked or
            // unchecked so that only this row stays selected.
            mSelected = (Integer)radio.getTag();
            //
            for (int i = 0; i < mRadios.length; i++)
                mRadios[i].setChecked((i == mSelected));
            //
            onRadioSelected(mSelected);
        }
    };
    
    /**
     * Builds every row and its radio in one pass. It then replays a click on the row at mSelected,
     * which checks that row and fires onRadioSelected for the initial selection.
     */
    private void preloadViews()
    {
        int count  = getCount();
        
        mViews     = new View[count];
        mRadios    = new RadioButton[count];
        //
        FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR, mActivity);
        //
        for (int i = 0; i < count; i++)
        {
            View     view          = createViewForPosition(i);
            TextView tvRadioText   = (TextView)view.findViewById(R.id.tv_radio_text);
            TextView tvRadioSubtitle=(TextView)view.findViewById(R.id.tv_radio_subtitle);
            RadioButton radio      = (RadioButton)view.findViewById(R.id.rb_check);
            //
            radio.setTag(Integer.valueOf(i));
            //
            mRadios[i] = radio;
            //
            view.setOnClickListener(mRadioOnClickListener);
            // Row and radio share one listener, so a tap anywhere on the row selects it.
            radio.setOnClickListener(mRadioOnClickListener);
            //
            tvRadioText.setText(getTitleForPosition(i));
            // When CommonUtils.isEmpty reports the subtitle as empty, its view is hidden and the
            // row shows only the title.
            String subTile = getSubTitleForPosition(i);
            //
            if (CommonUtils.isEmpty(subTile))
                tvRadioSubtitle.setVisibility(View.GONE);
            else
            {
                tvRadioSubtitle.setVisibility(View.VISIBLE);
                tvRadioSubtitle.setText(subTile);
            }
            //
            mViews[i] = view;
        }
        //
        mRadioOnClickListener.onClick(mRadios[mSelected]);
    }
}
