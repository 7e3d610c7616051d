/*
 * Builds the rows of a selection dialog for choosing the outgoing call URI: one row for each
 * MtalkInfo given to the constructor, plus a final "always ask" row. Each entry row is titled with
 * its primary landline's display name and carries the MtalkInfo as its opaque data. A row is shown
 * as selected when its URI matches the configured outgoing call URI, and the final row is selected
 * when no URI is configured (null). The base class supplies mInitOpaqueData and mActivity and uses
 * the returned array.
 */
package it.rentaria.mtalk.adapter;

import android.app.Activity;
import android.widget.LinearLayout;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.adapter.base.InputDialogAdapterBase;
import it.rentaria.mtalk.bean.MtalkInfo;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.protocol.ProfileHandler;

import java.util.ArrayList;
import java.util.List;

public class OutgoingCallURIAdapter extends InputDialogAdapterBase<List<MtalkInfo>>
{

    public OutgoingCallURIAdapter(Activity _activity, List<MtalkInfo> _mtalkInfoEntityList)
    {
        super(_activity, _mtalkInfoEntityList);
    }

    @Override
    protected ItemInfo[] getItemsInfo() throws Throwable
    {
        List<MtalkInfo> mtalkInfoList = mInitOpaqueData;

        // The rows are built from this copy, so its size and its elements are read from the same
        // list.
        mtalkInfoList = new ArrayList(mtalkInfoList); // Make a temporary copy.

        int originalNumberOfItems = mtalkInfoList.size();
        // The array has one more slot than there are entries, kept for the "always ask" row; with
        // 3 entries the rows are at indices 0 to 2 and the extra row is at index 3.
        ItemInfo[] itemsInfo = new ItemInfo[originalNumberOfItems + 1];

        // One LayoutParams instance, with its right margin taken from a dimension resource, is
        // shared by every row, including the final one.
        LinearLayout.LayoutParams descLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        descLayoutParams.rightMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.dashboard_item_horizontal_margin);

        // These are read once, before the loop; the URI is compared against every entry and the
        // country flag is passed to every title.
        String outgoingCallUri = ApplicationConfig.getInstance().getOutgoingCallURI();
        boolean hasSingleCountryNumber = ProfileHandler.getInstance().getUser().hasSingleCountryLandlines();
        for (int i = 0; i < originalNumberOfItems; i++)
        {
            MtalkInfo mtalkInfo = mtalkInfoList.get(i);
            // An entry row is marked selected when this URI comparison reports a match.
            boolean isSelected = CommonUtils.equals(outgoingCallUri, mtalkInfo.getUri());
            itemsInfo[i] = new ItemInfo(
                mtalkInfo,  // opaqueData
                R.mipmap.selected_item,  // int resImageSelected
                descLayoutParams,  // LayoutParams arrowLayoutParams
                0x04,  // int extraItemVisibility
                mtalkInfo.getPrimaryLandline().getDisplayName(hasSingleCountryNumber), // String title
                R.color.mtalk_red,  // int titleTextColor,
                null,  // String text
                R.color.mtalk_red_dimmed_low,  // int textColor,
                true, // boolean bold,
                isSelected, // boolean selected,
                -1  // resImageUnselected int extraItemComponentResourceId
                );
        }

        // Null opaque data sets this row apart from the entry rows, and it is selected only when
        // no outgoing call URI is configured.
        itemsInfo[originalNumberOfItems] = new ItemInfo(
            null,  // opaqueData
            R.mipmap.selected_item,  // int resImageSelected
            descLayoutParams,  // LayoutParams arrowLayoutParams
            0x04,  // int extraItemVisibility
            mActivity.getString(R.string.call_as_always_ask), // String title
            R.color.mtalk_red,  // int titleTextColor,
            null,  // String text
            R.color.mtalk_red_dimmed_low,  // int textColor,
            true, // boolean bold,
            outgoingCallUri == null, // boolean selected,
            -1  // resImageUnselected int extraItemComponentResourceId
            );

        return itemsInfo;
    }

}
