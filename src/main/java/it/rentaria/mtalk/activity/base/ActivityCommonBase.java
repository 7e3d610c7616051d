package it.rentaria.mtalk.activity.base;

import it.rentaria.analytics.GAActivityBase;
import it.rentaria.mtalk.config.Constants;

/**
 * Abstract base class for common activities.
 * Lifecycle debugging is driven by {@link Constants#DEBUG_ACTIVITY_LIFECYCLE}.
 */
public abstract class ActivityCommonBase extends GAActivityBase {

    /**
     * Subclasses share this one switch; overriding again changes it for a single activity only.
     */
    @Override
    protected boolean isLifecycleDebugEnabled() {
        return Constants.DEBUG_ACTIVITY_LIFECYCLE;
    }
}
