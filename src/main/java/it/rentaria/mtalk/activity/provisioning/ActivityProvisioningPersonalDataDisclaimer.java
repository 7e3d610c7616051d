/*
 * Reuses the shared provisioning permissions screen in its disclaimer mode and asks for a white
 * navigation bar; the base class reads both overrides to set up the screen.
 */
package it.rentaria.mtalk.activity.provisioning;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.base.ActivityProvisioningMissingPermissionsBase;

/**
 * This Activity shows the personal data disclaimer
 */
public class ActivityProvisioningPersonalDataDisclaimer extends ActivityProvisioningMissingPermissionsBase
{
    @Override
    protected Mode getMode()
    {
        return Mode.DISCLAIMER;
    }

    @Override
    protected Integer getNavigationBarColor()
    {
        return CommonUtils.getColor(R.color.white);
    }

}
