/*
 * Presents the policy codes 0, 1 and 2 as dialog items and checks the code equal to the policy
 * read from ApplicationConfig. Each item is labelled by the imported policy bean's prefDesc and
 * has no detail text. The base class gets null as its initial value.
 */
package it.rentaria.mtalk.adapter;

import android.app.Activity;
import android.widget.LinearLayout;

import it.rentaria.mtalk.R;
import it.rentaria.mtalk.adapter.base.InputDialogAdapterBase;
import it.rentaria.mtalk.bean.ObfuscationPolicy;
import it.rentaria.mtalk.config.ApplicationConfig;

public class ObfuscationPolicyAdapter extends InputDialogAdapterBase {


    public ObfuscationPolicyAdapter(Activity activity) {
        super(activity, null);
    }

    @Override
    protected ItemInfo[] getItemsInfo() throws Throwable {
        // Each code is both the item's data and the key for its label. A stored value outside 0..2
        // leaves every item unchecked.
        int[] policies = new int[] {0, 1, 2};

        ItemInfo[] infos = new ItemInfo[policies.length];
        LinearLayout.LayoutParams middleLineParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        middleLineParams.rightMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.dashboard_item_horizontal_margin);

        boolean width_100 = true;
        for (int i = 0; i < policies.length; i++) {
            int policy = policies[i];
            // The config is read again for every item rather than once before the loop.
            boolean checked = ApplicationConfig.getInstance().getObfuscationPolicy() == policy;
            infos[i] = new ItemInfo(
                    policy,
                    R.mipmap.selected_item,
                    middleLineParams,
                    4,
                    ObfuscationPolicy.prefDesc(policy),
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
