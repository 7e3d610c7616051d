/*
 * Lists every DashboardFragment value as a selectable dialog item and checks the one equal to the
 * home tab stored in ApplicationConfig. The base class receives null as its initial value, so the
 * checked state comes only from the config lookup made for each item.
 */
package it.rentaria.mtalk.adapter;

import android.app.Activity;
import android.widget.LinearLayout;

import it.rentaria.mtalk.R;
import it.rentaria.mtalk.adapter.base.InputDialogAdapterBase;
import it.rentaria.mtalk.bean.DashboardFragment;
import it.rentaria.mtalk.config.ApplicationConfig;

public class HomeTabAdapter extends InputDialogAdapterBase {

    public HomeTabAdapter(Activity activity) {
        super(activity, null);
    }

    @Override
    protected ItemInfo[] getItemsInfo() throws Throwable {

        // There is one item per enum constant, in declaration order. If the stored home tab
        // matches no constant, no item is checked.
        DashboardFragment[] all = DashboardFragment.values();
        ItemInfo[] infos = new ItemInfo[all.length];
        // A single LayoutParams instance is shared by every item. Its right margin comes from a
        // dimension resource.
        LinearLayout.LayoutParams middleLineParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        middleLineParams.rightMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.dashboard_item_horizontal_margin);

        boolean width_100 = true;
        for (int i = 0; i < all.length; i++) {
            DashboardFragment fragmenttype = all[i];
            boolean checked = ApplicationConfig.getInstance().getHomeTab() == fragmenttype;
            infos[i] = new ItemInfo(
                    fragmenttype,
                    R.mipmap.selected_item,
                    middleLineParams,
                    4,
                    fragmenttype.getLabel(),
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
