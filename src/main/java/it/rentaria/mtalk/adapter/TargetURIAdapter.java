/*
 * Builds the rows of a selection dialog for picking a target URI: one row for each MtalkInfo given
 * to the constructor, titled with its primary landline's display name. Unlike the outgoing call
 * list, it has no extra row and never marks a row as selected.
 */
package it.rentaria.mtalk.adapter;

import android.app.Activity;
import android.widget.LinearLayout;

import it.rentaria.mtalk.R;
import it.rentaria.mtalk.adapter.base.InputDialogAdapterBase;
import it.rentaria.mtalk.bean.MtalkInfo;
import it.rentaria.mtalk.protocol.ProfileHandler;

import java.util.ArrayList;
import java.util.List;

public class TargetURIAdapter extends InputDialogAdapterBase<List<MtalkInfo>>
{

    public TargetURIAdapter(Activity _activity, List<MtalkInfo> _mtalkInfoEntityList)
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
        // There is exactly one row for each entry; an empty list gives an empty array.
        ItemInfo[] itemsInfo = new ItemInfo[originalNumberOfItems];

        // One LayoutParams instance, with its right margin taken from a dimension resource, is
        // shared by every row.
        LinearLayout.LayoutParams descLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        descLayoutParams.rightMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.dashboard_item_horizontal_margin);

        // The single-country flag is read once and passed to the display-name call for every
        // entry.
        boolean hasSingleCountryNumber = ProfileHandler.getInstance().getUser().hasSingleCountryLandlines();
        for (int i = 0; i < originalNumberOfItems; i++)
        {
            MtalkInfo mtalkInfo = mtalkInfoList.get(i);
            // The MtalkInfo is the row's opaque data, and every row starts unselected.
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
                false, // boolean selected,
                -1  // resImageUnselected int extraItemComponentResourceId
                );
        }

        return itemsInfo;
    }

}
