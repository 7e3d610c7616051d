/*
 * Offers the keypad tone policy codes 0, 1 and 2 as dialog items, with labels and detail text from
 * UserPreference, and checks the code equal to the policy stored in ApplicationConfig. The initial
 * value passed to the base class is null, so the selection comes from the config alone.
 */
package it.rentaria.mtalk.adapter;

import android.app.Activity;
import android.widget.LinearLayout;

import it.rentaria.mtalk.R;
import it.rentaria.mtalk.adapter.base.InputDialogAdapterBase;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.config.UserPreference;

public class KeypadTonesAdapter extends InputDialogAdapterBase {


    public KeypadTonesAdapter(Activity activity) {
        super(activity, null);
    }

    @Override
    protected ItemInfo[] getItemsInfo() throws Throwable {
        // Each code serves both as the item's data and as the key for its label and detail text. A
        // stored policy outside this set leaves every item unchecked.
        int[] policies = new int[] {0, 1, 2};

        ItemInfo[] infos = new ItemInfo[policies.length];
        // One LayoutParams object is shared by all three items.
        LinearLayout.LayoutParams middleLineParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        middleLineParams.rightMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.dashboard_item_horizontal_margin);

        boolean width_100 = true;
        for (int i = 0; i < policies.length; i++) {
            int policy = policies[i];
            boolean checked = ApplicationConfig.getInstance().getKeypadTonesPolicy() == policy;
            infos[i] = new ItemInfo(
                    policy,
                    R.mipmap.selected_item,
                    middleLineParams,
                    4,
                    UserPreference.prefDesc(policy),
                    R.color.mtalk_red,
                    UserPreference.prefDescDetail(policy),
                    R.color.mtalk_red_dimmed_low,
                    width_100,
                    checked,
                    -1);
        }
        return infos;
    }
}
