/*
 * Builds five fixed rows for choosing how the phone vibrates on an incoming call. Each row carries
 * an int preference value as its opaque data, with its title and detail text taken from
 * UserPreference. A row is marked selected when its value equals the vibration setting stored in
 * ApplicationConfig.
 */
package it.rentaria.mtalk.adapter;

import android.app.Activity;
import android.widget.LinearLayout;

import it.rentaria.mtalk.R;
import it.rentaria.mtalk.adapter.base.InputDialogAdapterBase;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.config.UserPreference;

public class VibrationAdapter extends InputDialogAdapterBase<Void>
{

    public VibrationAdapter(Activity _activity)
    {
        // No initial data is passed, because the rows come from the fixed table in getItemsInfo.
        super(_activity, null);
    }

    @Override
    protected ItemInfo[] getItemsInfo()
    {
        // This count must equal the length of preferenceType, because the loop is bounded by this
        // count and not by the array's length.
        int numberOfItems = 5;
        int[] preferenceType = { // Vibration preference values, in display order.
            0,
            6,
            7,
            1,
            2
        };

        ItemInfo[] itemsInfo = new ItemInfo[numberOfItems];

        LinearLayout.LayoutParams descLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        descLayoutParams.rightMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.dashboard_item_horizontal_margin);
        for (int i = 0; i < numberOfItems; i++)
        {
            // The setting is read again on each pass, and if the stored value is not one of the
            // five in the table, no row is selected.
            boolean isSelected = ApplicationConfig.getInstance().getVibrationOnIncomingCall() == preferenceType[i];
            // The int value is boxed to an Integer to become the row's opaque data.
            itemsInfo[i] = new ItemInfo(
                preferenceType[i],  // opaqueData
                R.mipmap.selected_item,  // int resImageSelected
                descLayoutParams,  // LayoutParams arrowLayoutParams
                0x04,  // int extraItemVisibility
                UserPreference.prefDesc(preferenceType[i]), // String title
                R.color.mtalk_red,  // int titleTextColor,
                UserPreference.prefDescDetail(preferenceType[i]),  // String text
                R.color.mtalk_red_dimmed_low,  // int textColor,
                true, // boolean bold,
                isSelected, // boolean selected,
                -1  // resImageUnselected int extraItemComponentResourceId
                );
        }

        return itemsInfo;
    }

}
