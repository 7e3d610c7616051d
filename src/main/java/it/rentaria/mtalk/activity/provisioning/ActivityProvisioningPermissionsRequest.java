package it.rentaria.mtalk.activity.provisioning;

import it.rentaria.mtalk.activity.base.ActivityProvisioningMissingPermissionsBase;

/**
 * This Activity lets the User grant the permissions mTalk needs during provisioning
 */
public class ActivityProvisioningPermissionsRequest extends ActivityProvisioningMissingPermissionsBase
{
    @Override
    protected Mode getMode()
    {
        return Mode.PERMISSIONS_PROVISIONING;
    }

    @Override
    protected Integer getNavigationBarColor()
    {
        // Integer rather than int so this screen can return null, unlike the white used by the
        // sibling screens.
        return null;
    }

}
