package it.rentaria.mtalk.activity.provisioning;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.base.ActivityProvisioningMissingPermissionsBase;

/**
 * This Activity lets the User see those permissions that were not accepted before and are needed by mTalk to
 * work fully after provisioning
 */
public class ActivityProvisioningMissingPermissions extends ActivityProvisioningMissingPermissionsBase
{
    /**
     * The shared base screen picks its content from this mode; this subclass shows permissions
     * still missing after provisioning.
     */
    @Override
    protected Mode getMode()
    {
        return Mode.PERMISSIONS_PROVISIONED;
    }

    @Override
    protected Integer getNavigationBarColor()
    {
        return CommonUtils.getColor(R.color.white);
    }

}
