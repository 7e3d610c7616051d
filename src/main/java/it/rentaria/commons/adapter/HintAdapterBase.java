/*
 * Turns a subclass's data into a list of hint rows, with a separator after each row. Even
 * positions show data and odd positions show separators; the final separator uses a hidden layout.
 * The subclass supplies data through hasData, getDataCount, getDataItem and
 * getDataFormattedContent. It loads the data in setData, which runs from the constructor and on
 * every notifyDataSetChanged, and releases it in cleanup on notifyDataSetInvalidated. Each content
 * row shows a formatted pair: a prefix, hidden when null, and a suffix.
 */
package it.rentaria.commons.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.rentaria.commons.R;
import it.rentaria.commons.utils.FontsCache;

public abstract class HintAdapterBase extends AdapterBase
    {
    /**
     * Passed in as the opaque init data; subclasses read their data from the array it returns when
     * setData runs.
     */
    public interface DataSource
        {
        Object[] getData();
        }

//----------------------------------------------------------

    private enum ViewType { CONTENT,
                            MIDDLE_SEPARATOR,
                            HIDDEN_SEPARATOR }

//----------------------------------------------------------

    static class ViewHolder
        {
        TextView mSuffix;
        TextView mPrefix;

        /**
         * Records the view type the holder was built for. Separator holders carry only this, with
         * both text views left null.
         */
        final ViewType mType;

//----------------------------------------------------------

        private ViewHolder(ViewType pType)
            {
            mType = pType;
            }
        }

//----------------------------------------------------------

    public HintAdapterBase(Activity pActivity,
                           DataSource pDataSource)
        {
        super(pActivity, pDataSource);

        // This call runs before any subclass field initializers. A subclass must not give initial
        // values to fields that setData assigns, or those values would be overwritten.
        setData();
        }

//----------------------------------------------------------

    protected abstract boolean hasData();

//----------------------------------------------------------

    protected abstract void setData();

//----------------------------------------------------------

    protected abstract void cleanup();

//----------------------------------------------------------

    protected abstract int getDataCount();

//----------------------------------------------------------

    protected abstract Object getDataItem(int pDataIndex);

//----------------------------------------------------------

    protected abstract Pair<CharSequence, CharSequence> getDataFormattedContent(int pDataIndex);

//----------------------------------------------------------

    // Even positions hold data items, odd positions hold separators
    private int positionToDataIndex(int pPosition)
        {
        // For example, position 4 gives index 2, and position 3 gives -1, which marks a separator.
        int vRetValue = -1;

        if (pPosition % 2 == 0)
            {
            vRetValue = pPosition / 2;
            }

        return vRetValue;
        }

//----------------------------------------------------------

    private boolean isLastPosition(int pPosition)
        {
        // With a count of 2n, the last position 2n-1 is always odd, so it is always a separator.
        return pPosition == this.getCount() - 1;
        }

//----------------------------------------------------------

    @Override
    public void notifyDataSetInvalidated()
        {
        // Subclass data is released first; AdapterBase then drops the activity and the init data
        // before observers are notified.
        cleanup();
        super.notifyDataSetInvalidated();
        }

//----------------------------------------------------------

    @Override
    public void notifyDataSetChanged()
        {
        // Data is reloaded before observers are notified, so getCount and getView already see the
        // new set.
        setData();
        super.notifyDataSetChanged();
        }

//----------------------------------------------------------

    @Override
    public int getCount()
        {
        // Each item takes two positions. For example, 3 items give 6 positions: content at 0, 2
        // and 4, middle separators at 1 and 3, and the hidden separator at 5. Without data the
        // list is empty and getDataCount is not called.
        return (hasData()) ? getDataCount() * 2 : 0;
        }

//----------------------------------------------------------

    @Override
    public int getViewTypeCount()
        {
        // Must equal the number of distinct values getItemViewType returns (the ordinals 0 to 2),
        // so the list recycles views only within the same type.
        return ViewType.values().length;
        }

//----------------------------------------------------------

    @Override
    public Object getItem(int pPosition)
        {
        Object vRetValue;
        int    vDataIndex;

        vDataIndex = positionToDataIndex(pPosition);

        // Separator positions have no item, so null is returned for them.
        if (vDataIndex == -1)
            vRetValue = null;
        else
            vRetValue = getDataItem(vDataIndex);

        return vRetValue;
        }

//----------------------------------------------------------

    @Override
    public long getItemId(int pPosition)
        {
        // Positions double as ids, so an id names a slot, not a particular item, across data
        // changes.
        return pPosition;
        }

//----------------------------------------------------------

    @Override
    public int getItemViewType(int pPosition)
        {
        int vViewTypeIntCode;

        // Content comes first; among the separator positions, only the final one gets the hidden
        // type.
        if (positionToDataIndex(pPosition) != -1)
            vViewTypeIntCode = ViewType.CONTENT.ordinal();
        else
            if (isLastPosition(pPosition))
                vViewTypeIntCode = ViewType.HIDDEN_SEPARATOR.ordinal();
            else
                vViewTypeIntCode = ViewType.MIDDLE_SEPARATOR.ordinal();

        return vViewTypeIntCode;
        }

//----------------------------------------------------------

    @Override
    public View getView(int          pPosition,
                        View         pResultView,
                        ViewGroup    pParent)
        {
        View                vResultView;
        final HintAdapterBase.ViewType vViewType;
        final Object        vDataItem;
        final boolean       vExistsResultView;

        ViewHolder          vViewHolder;
        Pair<CharSequence, CharSequence>       vFormattedContent;
        LayoutInflater      vInflater;

        vViewType = HintAdapterBase.ViewType.values()[getItemViewType(pPosition)];

        vDataItem = getItem(pPosition);

        vExistsResultView = (pResultView != null);

        // The list passes back a view of the same type as this position, so its tag holds a holder
        // built for that type.
        if (vExistsResultView)
            {
            vViewHolder = (ViewHolder) pResultView.getTag();
            vResultView = pResultView;
            }
        else
            {
            vViewHolder = null;
            vResultView = null;
            }

        vInflater = mActivity.getLayoutInflater();

        // Separators need no binding, so a recycled separator view is returned unchanged.
        if (vDataItem == null)
            {
            if (!vExistsResultView)
                {
                //
                // We need to create a new resultView
                //
                vResultView = vInflater.inflate( (vViewType == ViewType.HIDDEN_SEPARATOR)
                                                    ? R.layout.list_item_hidden_separator
                                                    : R.layout.hint_list_item_separator,
                                                pParent,
                                                false);

                vResultView.setTag(new ViewHolder(vViewType));
                }
            }
        else
            {
            // Retrieve data
            vFormattedContent = getDataFormattedContent(positionToDataIndex(pPosition));

            if (!vExistsResultView)
                {
                //
                // We need to create a new resultView
                //
                vResultView = vInflater.inflate(R.layout.hint_list_item,
                                                pParent,
                                                false);

                // The font and the text views are looked up only when a view is inflated; recycled
                // rows reuse the holder.
                final Typeface vTypeface = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_CONDENSED, mActivity);

                vViewHolder = new ViewHolder(vViewType);

                vViewHolder.mPrefix = vResultView.findViewById(R.id.tv_prefix);
                vViewHolder.mPrefix.setTypeface(vTypeface);

                vViewHolder.mSuffix = vResultView.findViewById(R.id.tv_suffix);
                vViewHolder.mSuffix.setTypeface(vTypeface);

                vResultView.setTag(vViewHolder);
                }

            // Visibility is set in both branches because a recycled row may still have its prefix
            // hidden.
            if (vFormattedContent.first == null)
                vViewHolder.mPrefix.setVisibility(View.GONE);
            else
                {
                vViewHolder.mPrefix.setVisibility(View.VISIBLE);
                vViewHolder.mPrefix.setText(vFormattedContent.first);
                }

            vViewHolder.mSuffix.setText(vFormattedContent.second);
            }

        return vResultView;
        }

//----------------------------------------------------------

    @Override
    public boolean isEnabled(int pPosition)
        {
        // Only content rows are enabled; separator positions give -1 and are disabled.
        return positionToDataIndex(pPosition) != -1;
        }

//----------------------------------------------------------

    @Override
    public boolean areAllItemsEnabled()
        {
        // Returning false makes the list ask isEnabled for each position, so separators cannot be
        // clicked.
        return false;
        }

//----------------------------------------------------------
    }
