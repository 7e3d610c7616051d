/*
 * Builds a fixed list for an input dialog from the ItemInfo array a subclass returns, and puts a
 * separator row before every item. The constructor copies each item's payload object into mData
 * and inflates every row up front into mViews, so getView only hands back prebuilt views.
 * Positions map to data by parity: even positions are separators and odd ones hold item
 * position/2. getItem, isEnabled and buildView all rely on that mapping through
 * positionToDataIndex. Thumbnails shown in rows are registered with ThumbnailsHandler under this
 * adapter and are released when the data set is invalidated.
 */
package it.rentaria.mtalk.adapter.base;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.rentaria.commons.adapter.AdapterBase;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.commons.utils.ThumbnailsCache;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.protocol.ThumbnailsHandler;

public abstract class InputDialogAdapterBase<T> extends AdapterBase<T>
{
    /**
     * Payload objects of the items, in ItemInfo order; it stays null when there were no items or
     * construction failed, and getCount then returns 0.
     */
    private Object[]    mData;
    /**
     * One prebuilt row per adapter position, separators included, so its length is twice the item
     * count.
     */
    private View[]      mViews;
    //
    public static class ItemInfo
    {
        /**
         * Holds everything buildView needs for one row. A title color, subtitle color or title
         * drawable id of -1 keeps the layout default. leftIconLayoutParams must be non-null
         * because buildView reads its width.
         */
        public ItemInfo(Object object,
                        Object leftIconSource, LinearLayout.LayoutParams leftIconLayoutParams, int leftIconVisibility,
                        CharSequence title, int titleColor, CharSequence subtitle,
                        int subtitleColor, boolean subtitleSingleLine,
                        boolean selected,
                        int titleLeftDrawableResId)
        {
            mObject                 = object;
            mLeftIconSource         = leftIconSource;
            mLeftIconLayoutParams   = leftIconLayoutParams;
            mLeftIconVisibility     = leftIconVisibility;
            mTitle                  = title;
            mTitleColor             = titleColor;
            mTitleLeftDrawableResId = titleLeftDrawableResId;
            mSubTitle               = subtitle;
            mSubtitleColor          = subtitleColor;
            mSubtitleSingleLine     = subtitleSingleLine;
            mSelected               = selected;
        }
        //
        private Object                  mObject;
        /**
         * Either an Integer drawable resource id or a ThumbnailsCache.PersonalData; any other
         * value leaves the icon without an image.
         */
        private Object                  mLeftIconSource;
        private LinearLayout.LayoutParams
                                        mLeftIconLayoutParams;
        private int                     mLeftIconVisibility;
        private CharSequence            mTitle;
        private int                     mTitleColor;
        private int                     mTitleLeftDrawableResId;
        private CharSequence            mSubTitle;
        private int                     mSubtitleColor;
        private boolean                 mSubtitleSingleLine;
        private boolean                 mSelected;
    };
    //
    protected abstract ItemInfo[] getItemsInfo() throws Throwable;
    //
    public InputDialogAdapterBase(Activity activity, T source)
    {
        super(activity, source);
        //
        try
        {
            // getItemsInfo is called only here, so rows are built once during construction and are
            // not rebuilt by any later call in this class.
            ItemInfo [] itemsInfo = getItemsInfo();
            //
            int itemCount = ((itemsInfo != null && itemsInfo.length > 0) ? itemsInfo.length : 0);
            //
            if (itemCount > 0)
            {
                // Only the payloads are kept; the rest of each ItemInfo is used by buildView below
                // and is not stored.
                mData = new Object[itemCount];
                //
                for (int i = 0; i < itemCount; i++)
                    mData[i] = itemsInfo[i].mObject;
                //
                mViews = new View[getCount()];
                //
                for (int i = 0; i < mViews.length; i++)
                    mViews[i] = buildView(i, itemsInfo);
            }
        }
        catch(Throwable throwable)
        {
            // Any failure, whether in the subclass or while inflating, leaves the adapter empty
            // rather than half built, because a null mData makes getCount return 0.
            mData  = null;
            mViews = null;
            //
            Logger.loge(this, "setData():%s", StackTraceUtil.printStackTrace(throwable));
        }
    }
    
    private boolean hasData()
    {
        return (mData != null && mData.length > 0);
    }
    
    /**
     * Maps an adapter position to an item index: odd positions give position/2, and even ones give
     * -1 for a separator. For two items, positions 0 and 2 are separators, position 1 maps to item
     * 0 and position 3 to item 1.
     */
    private int positionToDataIndex(int position)
    {
        int dataIndex = -1;
        //
        if (position % 2 != 0)
            dataIndex = position / 2;
        //
        return dataIndex;
    }
    
    /**
     * Inflates the row for one position, either the separator layout or an item row filled from
     * itemsInfo[dataIndex]. Rows are inflated with no parent, so the list attaches them when
     * getView returns them.
     */
    private View buildView(int position, ItemInfo[] itemsInfo)
    {
        View view = null;
        //
        // index del dato nella pos. indicata
        int dataIndex = positionToDataIndex(position);
        //

        LayoutInflater inflater = mActivity.getLayoutInflater();
        //
        if (dataIndex == -1) // inflo il layout separator
        {
            view = inflater.inflate(R.layout.input_dialog_list_item_separator, null, false);
        }
        else
        {
            ItemInfo itemInfo = itemsInfo[dataIndex];
            //
            view = inflater.inflate(R.layout.component_dashboard_item_content, null, false);
            //
            // icona sinistra
            ImageView ivLeftIcon = (ImageView)view.findViewById(R.id.iv_icon_left);
            // Visibility and size come from ItemInfo; a positive width switches the icon to
            // FIT_CENTER so the image scales into that box.
            ivLeftIcon.setVisibility(itemInfo.mLeftIconVisibility);
            ivLeftIcon.setLayoutParams(itemInfo.mLeftIconLayoutParams);
            if (itemInfo.mLeftIconLayoutParams.width > 0)
                ivLeftIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            //
            if (itemInfo.mLeftIconSource instanceof Integer) // resID
                ivLeftIcon.setImageResource((Integer)itemInfo.mLeftIconSource);
            else if (itemInfo.mLeftIconSource instanceof ThumbnailsCache.PersonalData)
            {
                try
                {
                    // The thumbnail is bound with this adapter as its owner so
                    // notifyDataSetInvalidated can release it. On success the icon is made visible
                    // even if ItemInfo hid it; on failure the icon keeps the visibility it already
                    // had.
                    ThumbnailsHandler.getInstance().setPersonalThumbnail((ThumbnailsCache.PersonalData)itemInfo.mLeftIconSource, this, ivLeftIcon, null);
                    ivLeftIcon.setVisibility(View.VISIBLE);
                }
                catch (Throwable throwable)
                {
                }
            }
            //
            Typeface boldtf   = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_BOLD,             mActivity);
            Typeface regulartf= FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR,          mActivity);
            Typeface condensedtf = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_CONDENSED,      mActivity);
            Typeface boldcondensedtf = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_BOLD_CONDENSED, mActivity);
            //
            TextView tvLabel   = (TextView)view.findViewById(R.id.tv_label);
            // When the icon is not visible, both title and subtitle are centered. A selected item
            // is marked only by the bold typefaces.
            boolean visibleIcon= (itemInfo.mLeftIconVisibility == View.VISIBLE);
            //
            // titolo
            if (itemInfo.mTitle != null)
            {
                // A title with no subtitle gets 5dp of extra padding on top and on bottom,
                // converted to pixels with the display density and added to the layout's own
                // padding.
                tvLabel.setVisibility(View.VISIBLE);
                //
                if (!visibleIcon)
                    tvLabel.setGravity(Gravity.CENTER);
                //
                tvLabel.setTypeface(itemInfo.mSelected ? boldtf : regulartf);
                //
                if (itemInfo.mTitleColor != -1)
                    tvLabel.setTextColor(CommonUtils.getColor(itemInfo.mTitleColor));
                //
                if (itemInfo.mTitleLeftDrawableResId != -1)
                {
                    // The gap between the title and its left drawable uses the
                    // action_bar_icon_offset dimension.
                    tvLabel.setCompoundDrawablePadding(mActivity.getResources().getDimensionPixelSize(R.dimen.action_bar_icon_offset));
                    tvLabel.setCompoundDrawablesWithIntrinsicBounds(itemInfo.mTitleLeftDrawableResId, 0, 0, 0);
                }
                //
                tvLabel.setText(itemInfo.mTitle);
                //
                if (itemInfo.mSubTitle == null)
                {
                    // dimen in pixel
                    int dimenInPixel = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, mActivity.getResources().getDisplayMetrics());
                    //
                    tvLabel.setPadding(tvLabel.getPaddingLeft(),
                                       tvLabel.getPaddingTop()   +dimenInPixel,
                                       tvLabel.getPaddingRight() ,
                                       tvLabel.getPaddingBottom()+dimenInPixel);
                }
            }
            else
                tvLabel.setVisibility(View.GONE);
            //
            // sottotitolo
            if (itemInfo.mSubTitle != null)
            {
                // The layout has two subtitle views: mSubtitleSingleLine picks tv_sublabel,
                // otherwise tv_sublabel_extended is used, and only the chosen one is made visible.
                TextView subtitleTextView = null;
                if (itemInfo.mSubtitleSingleLine)
                    subtitleTextView = (TextView)view.findViewById(R.id.tv_sublabel);
                else
                    subtitleTextView = (TextView)view.findViewById(R.id.tv_sublabel_extended);
                //
                subtitleTextView.setVisibility(View.VISIBLE);
                //
                if (!visibleIcon)
                    subtitleTextView.setGravity(Gravity.CENTER);
                //
                subtitleTextView.setTypeface(itemInfo.mSelected ? boldcondensedtf : condensedtf);
                //
                if (itemInfo.mSubtitleColor != -1)
                    subtitleTextView.setTextColor(CommonUtils.getColor(itemInfo.mSubtitleColor));
                //
                subtitleTextView.setText(itemInfo.mSubTitle);
            }
        }
        //
        return view;
    }
    
    /**
     * Errors from the release are swallowed so that the superclass notification still runs.
     */
    @Override
    public void notifyDataSetInvalidated()
    {
        // richiedo alla cache di rilasciare eventuali risorse bindate con questo adapter
        try{ ThumbnailsHandler.getInstance().onContextRelease(this); } catch (Throwable throwable){}
        //
        super.notifyDataSetInvalidated();
    }
    
    @Override
    public int getViewTypeCount()
    {
        // Every position is its own view type, matching getItemViewType, so the list never offers
        // one row's view for another position. The minimum of 1 covers an empty adapter, because
        // ListView does not accept zero view types.
        return Math.max(1, getCount());
    }
    
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    @Override
    public int getItemViewType(int position)
    {
        return position;
    }
    
    @Override
    public int getCount()
    {
        // Two positions per item: for three items the count is 6, with separators at 0, 2 and 4
        // and items at 1, 3 and 5.
        return (hasData()) ? mData.length*2 : 0;
    }
    
    /**
     * Separator positions return null, and item positions return the payload from ItemInfo.
     */
    @Override
    public Object getItem(int position)
    {
        // index del dato nella pos. indicata
        int dataIndex = positionToDataIndex(position);
        //
        return (dataIndex != -1) ? mData[dataIndex] : null;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Returns the row built in the constructor and ignores convertView, since every row
        // already exists. If mViews is null, the error is logged and null is returned.
        View view = null;
        //
        if (mViews == null)
            Logger.loge(this, "getView():unexpected null mViews");
        else
            view = mViews[position];
        //
        return view;
    }
    
    @Override
    public boolean isEnabled(int position)
    {
        // Only item rows respond to taps; separators at even positions are disabled, which is why
        // areAllItemsEnabled returns false.
        return (positionToDataIndex(position) != -1) ? true : false;
    }
    
    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }
    
    /**
     * The base class returns position 0; subclasses can override it.
     */
    public int getDefaultSelection()
    {
        return 0;
    }
}
