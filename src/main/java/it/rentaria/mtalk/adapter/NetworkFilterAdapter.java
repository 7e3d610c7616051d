package it.rentaria.mtalk.adapter;

import android.app.Activity;
import android.widget.LinearLayout;

import it.rentaria.mtalk.R;
import it.rentaria.mtalk.adapter.base.InputDialogAdapterBase;
import it.rentaria.mtalk.bean.NetworkFilter;

/**
 * Lists every NetworkFilter value. The one identical to the constructor's initial value starts
 * checked.
 */
public class NetworkFilterAdapter extends InputDialogAdapterBase {


    public NetworkFilterAdapter(Activity activity, NetworkFilter initValue) {
        super(activity, initValue);
    }

    @Override
    protected ItemInfo[] getItemsInfo() throws Throwable {

        final NetworkFilter[] filters = NetworkFilter.values();
        ItemInfo[] infos = new ItemInfo[filters.length];
        // All rows share this one LayoutParams instance.
        LinearLayout.LayoutParams middleLineParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        middleLineParams.rightMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.dashboard_item_horizontal_margin);

        boolean width_100 = true;
        for (int i = 0; i < filters.length; i++) {
            NetworkFilter filter = filters[i];
            // The comparison is by identity. A null initial value, or one that is not a
            // NetworkFilter, leaves no row checked.
            boolean checked = mInitOpaqueData == filter;
            infos[i] = new ItemInfo(
                    filter,
                    R.mipmap.selected_item,
                    middleLineParams,
                    4,
                    filter.getLabel(),
                    R.color.mtalk_red,
                    null,
                    R.color.mtalk_red_dimmed_low,
                    width_100,
                    checked,
                    -1);
        }
        return infos;
    }
}
