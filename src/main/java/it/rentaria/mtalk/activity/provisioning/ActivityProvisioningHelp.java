/*
 * Help screen shown during provisioning, with the header back button visible, the header help
 * button hidden and a white navigation bar. A HelpUtils created in onCreate is handed each new
 * intent and is told when the activity finishes; the null checks cover calls made before onCreate
 * has created it.
 */
package it.rentaria.mtalk.activity.provisioning;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.base.ActivityHelpedProvisioningBase;
import it.rentaria.mtalk.bean.HelpUtils;

public class ActivityProvisioningHelp extends ActivityHelpedProvisioningBase
{
    private HelpUtils mHelpUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mHelpUtils = new HelpUtils(this);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        if(mHelpUtils != null)
            mHelpUtils.onNewIntent(intent);
    }

    @Override
    protected boolean isHeaderBackVisible()
    {
        return true;
    }

    @Override
    protected boolean isHeaderHelpVisible()
    {
        return false;
    }

    @Override
    public View getRootView()
    {
        return findViewById(R.id.v_root);
    }

    @Override
    protected Integer getNavigationBarColor()
    {
        return CommonUtils.getColor(R.color.white);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_provisioning_help;
    }

    @Override
    public void finish()
    {
        super.finish();

        // Called after super.finish(), so the base class's finishing steps run before HelpUtils is
        // notified.
        if(mHelpUtils != null)
            mHelpUtils.onActivityFinish();
    }
}
