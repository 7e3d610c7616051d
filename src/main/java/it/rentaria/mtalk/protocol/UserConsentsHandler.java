/*
 * Keeps local consent values in step with the Mnet profile data in both directions, on top of
 * UserConsentsHandlerBase. Consent values are stored as integers through PersistentDataHandler,
 * while whether each of the four consent types has been shown is stored as a ShowingStatus ordinal
 * in ApplicationConfig. alignLocalConsentsIfNeeded pulls the server-side state into local consents
 * when they differ. alignRemoteConsentsIfNeeded builds the map of values to send back for consents
 * the user has been shown. Both swallow any error: the local one then changes nothing more, and
 * the remote one returns whatever map it had built so far.
 */
package it.rentaria.mtalk.protocol;

import android.util.Pair;

import it.rentaria.commons.Application;
import it.rentaria.commons.bean.Consent;
import it.rentaria.commons.bean.Consent.Type;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.UserConsentsHandlerBase;
import it.rentaria.mtalk.bean.MnetInfo;
import it.rentaria.mtalk.bean.UserInfo;
import it.rentaria.mtalk.config.ApplicationConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static it.rentaria.commons.bean.Consent.Type.PRIVACY_POLICY_EXTERNAL_MARKETING;
import static it.rentaria.commons.bean.Consent.Type.PRIVACY_POLICY_INTERNAL_MARKETING;
import static it.rentaria.commons.bean.Consent.Type.SERVICE_CONDITION_OVERALL;
import static it.rentaria.commons.bean.Consent.Type.SERVICE_CONDITION_SPECIFIC;

public class UserConsentsHandler extends UserConsentsHandlerBase {
    // == SINGLETON ==============================================================================================================================
    // region SINGLETON

    private static class SingletonHolder { public static final UserConsentsHandler INSTANCE = new UserConsentsHandler(); }
    public static UserConsentsHandler getInstance() {
        return UserConsentsHandler.SingletonHolder.INSTANCE;
    }

    // endregion SINGLETON

    // == PERSISTENT DATA LAYER ==================================================================================================================
    // region PERSISTENT DATA LAYER

    @Override
    protected int getPersistentValue(final String key, final int defaultValue) throws Throwable {
        // Keys and defaults come from the base class; values are kept as plain integers in
        // PersistentDataHandler.
        return PersistentDataHandler.getInstance().getValue(key, defaultValue);
    }

    @Override
    protected void setPersistentValue(final String key, final int value) throws Throwable {
        PersistentDataHandler.getInstance().setValue(key, value);
    }

    @Override
    protected void setPersistentValues(Map<String, Integer> consents) throws Throwable {
        // All entries go to PersistentDataHandler in a single setValues call.
        PersistentDataHandler.getInstance().setValues(consents);
    }

    // endregion

    // == LOCAL LOGIC ============================================================================================================================
    // region LOCAL LOGIC

    /**
     * @inheritDoc
     */
    @Override
    public void alignLocalConsentsIfNeeded() {
        try {
            // Skipping while the consents are on screen keeps this alignment from overwriting
            // choices the user is making in that view.
            if (isShowingConsents()) {
                Logger.logi(this, "alignLocalConsentsIfNeeded():skip as we're showing consents!");
                return;
            }

            final ProfileHandler mProfile = ProfileHandler.getInstance();
            final UserInfo mUser = mProfile.getUser();

            // Only a provisioned profile is aligned; if reading the user or its Mnet info throws,
            // the catch below ends the method with nothing changed.
            if (mProfile.isProvisioned()) {
                final MnetInfo mnet = mUser.getMnetInfo();

                // The latest-contract and unfair-terms flags are read only for the log below and
                // play no part in the alignment decision.
                final boolean mnetHasLatestContract = mnet.hasLatestContract();
                final boolean mnetHasUnfairTerms = mnet.hasUnfairTerms();
                final boolean mnetHasServiceConditionsAccepted = mnet.hasServiceConditionsAccepted();
                // Internal marketing counts as granted only when all four channels equal 1; e.g.
                // phone 1, SMS 1, email 0, push 1 gives false and so maps to DENIED.
                final boolean mnetHasInternalMarketing = mnet.getPromoPhone() == 1 && mnet.getPromoSMS() == 1 && mnet.getPromoEmail() == 1 && mnet.getPromoPush() == 1;
                // External marketing depends only on the social promo flag.
                final boolean mnetHasExternalMarketing = mnet.getPromoSocial() == 1;

                // Service conditions trigger alignment whenever Mnet has not accepted them, even
                // if the local values already say DENIED.
                final boolean alignServiceConditions = !mnetHasServiceConditionsAccepted;
                // A marketing consent needs aligning when its local value differs from what Mnet
                // implies; e.g. local GRANTED with mnetHasInternalMarketing false gives true.
                final boolean alignInternalMarketing = CommonUtils.doesNotEqual(getConsent(PRIVACY_POLICY_INTERNAL_MARKETING), mnetHasInternalMarketing ? Consent.Value.GRANTED : Consent.Value.DENIED);
                final boolean alignExternalMarketing = CommonUtils.doesNotEqual(getConsent(PRIVACY_POLICY_EXTERNAL_MARKETING), mnetHasExternalMarketing ? Consent.Value.GRANTED : Consent.Value.DENIED);

                boolean alignmentNeeded = alignServiceConditions || alignInternalMarketing || alignExternalMarketing;

                Logger.logd(this,
                        "alignLocalConsentsIfNeeded():" +
                                "\n\tmnetHasLatestContract(%b)" +
                                "\n\tmnetHasUnfairTerms(%b)" +
                                "\n\tmnetHasInternalMarketing(%b)" +
                                "\n\tmnetHasExternalMarketing(%b)" +
                                "\n\talignServiceConditions(%b)" +
                                "\n\talignInternalMarketing(%b)" +
                                "\n\talignExternalMarketing(%b)%s" +
                                "\n\t=>alignmentNeeded(%s)",
                        mnetHasLatestContract,
                        mnetHasUnfairTerms,
                        mnetHasInternalMarketing,
                        mnetHasExternalMarketing,
                        alignServiceConditions,
                        alignInternalMarketing,
                        alignExternalMarketing, dump(), alignmentNeeded
                );

                if (alignmentNeeded) {
                    Logger.logd(this, "alignLocalConsentsIfNeeded():alignmentNeeded");

                    final List<Pair<Type, Consent.Value>> consents = new ArrayList<>();

                    // Both service-condition types are always written together, so even when only
                    // a marketing consent differs they are rewritten, as GRANTED if Mnet has
                    // accepted.
                    if (alignServiceConditions) {
                        consents.add(new Pair<>(SERVICE_CONDITION_OVERALL, Consent.Value.DENIED));
                        consents.add(new Pair<>(SERVICE_CONDITION_SPECIFIC, Consent.Value.DENIED));
                    } else {
                        consents.add(new Pair<>(SERVICE_CONDITION_OVERALL, Consent.Value.GRANTED));
                        consents.add(new Pair<>(SERVICE_CONDITION_SPECIFIC, Consent.Value.GRANTED));
                    }

                    // Marketing consents are added only when they differ, so unchanged ones are
                    // not rewritten.
                    if (alignInternalMarketing) {
                        consents.add(new Pair<>(PRIVACY_POLICY_INTERNAL_MARKETING, mnetHasInternalMarketing ? Consent.Value.GRANTED : Consent.Value.DENIED));
                    }

                    if (alignExternalMarketing) {
                        consents.add(new Pair<>(PRIVACY_POLICY_EXTERNAL_MARKETING, mnetHasExternalMarketing ? Consent.Value.GRANTED : Consent.Value.DENIED));
                    }

                    // The whole list is handed to the base class's setConsents in one call.
                    setConsents(consents);
                }
            } else if (Application.getInstance().isDeveloperMode()) {
                // This log appears only in developer mode; otherwise an unprovisioned profile
                // returns silently.
                Logger.logi(this, "alignLocalConsentsIfNeeded():skip as we either not provisioned or have not mnet info!");
            }
        } catch (Throwable ignore) {
            // nothing to do
        }
    }

    // endregion

    // == REMOTE LOGIC ===========================================================================================================================
    // region REMOTE LOGIC

    /**
     * @inheritDoc
     */
    @Override
    public Map<Type, Consent.Value> alignRemoteConsentsIfNeeded() {
        // Created before the try so the caller gets an empty map, not null, for non-Mnet users or
        // when an error stops the work early.
        final Map<Type, Consent.Value> consents = new HashMap<>();
        try {
            // Only Mnet users send anything back; every other user gets the empty map.
            if (ProfileHandler.getInstance().getUser().isMnet()) {
                final UserConsentsHandler instance = UserConsentsHandler.getInstance();

                // Inspect showed consents
                final boolean serviceConditionOverallShown = instance.wasConsentShown(SERVICE_CONDITION_OVERALL);
                final boolean serviceConditionSpecificShown = instance.wasConsentShown(SERVICE_CONDITION_SPECIFIC);
                final boolean internalMarketingShown = instance.wasConsentShown(PRIVACY_POLICY_INTERNAL_MARKETING);
                final boolean externalMarketingShown = instance.wasConsentShown(PRIVACY_POLICY_EXTERNAL_MARKETING);

                // Retrieve marketing consent values to send just in case of need
                final Consent.Value internalMarketingValue = instance.getConsent(PRIVACY_POLICY_INTERNAL_MARKETING);
                final Consent.Value externalMarketingValue = instance.getConsent(PRIVACY_POLICY_EXTERNAL_MARKETING);

                // Align to Mnet if the consents were shown
                final boolean alignMnetConsents = internalMarketingShown || externalMarketingShown;
                // Showing either service condition is enough to send both as GRANTED; e.g. overall
                // shown and specific not shown still puts both entries.
                final boolean alignServiceConditions = serviceConditionOverallShown || serviceConditionSpecificShown;
                final boolean alignmentNeeded = alignMnetConsents || alignServiceConditions;

                Logger.logd(this,
                        "alignRemoteConsentsIfNeeded():" +
                                "\n\tserviceConditionOverallShown(%b)" +
                                "\n\tserviceConditionSpecificShown(%b)" +
                                "\n\tinternalMarketingShown(%b)" +
                                "\n\texternalMarketingShown(%b)" +
                                "\n\talignMnetConsents(%b)" +
                                "\n\talignServiceConditions(%b)" +
                                "\n\t=>alignmentNeeded(%s)",
                        serviceConditionOverallShown,
                        serviceConditionSpecificShown,
                        internalMarketingShown,
                        externalMarketingShown,
                        alignMnetConsents,
                        alignServiceConditions,
                        alignmentNeeded
                );

                // Align applying consents
                if (alignServiceConditions) {
                    consents.put(SERVICE_CONDITION_OVERALL, Consent.Value.GRANTED);
                    consents.put(SERVICE_CONDITION_SPECIFIC, Consent.Value.GRANTED);
                }

                if (alignMnetConsents) {
                    // The values sent are the current local ones, and both go together when either
                    // was shown; e.g. if only internal marketing was shown, external is still sent
                    // with its local value.
                    consents.put(PRIVACY_POLICY_INTERNAL_MARKETING, internalMarketingValue);
                    consents.put(PRIVACY_POLICY_EXTERNAL_MARKETING, externalMarketingValue);
                }
            }
        } catch (Throwable ignore) {
            // nothing to do
        }
        return consents;
    }

    // endregion

    // region SHOWN CONSENTS HANDLING

    @Override
    public Consent.ShowingStatus getShownStatus(Type type) {
        switch (type) {
            case SERVICE_CONDITION_OVERALL:
                // The stored integer is used as an index into ShowingStatus.values(), so it has to
                // be an ordinal written by setShownStatus.
                return Consent.ShowingStatus.values()[ApplicationConfig.getInstance().getServiceConditionOverallConsentViewShown()];

            case SERVICE_CONDITION_SPECIFIC:
                return Consent.ShowingStatus.values()[ApplicationConfig.getInstance().getServiceConditionSpecificConsentViewShown()];

            case PRIVACY_POLICY_INTERNAL_MARKETING:
                return Consent.ShowingStatus.values()[ApplicationConfig.getInstance().getInternalMarketingConsentViewShown()];

            case PRIVACY_POLICY_EXTERNAL_MARKETING:
                return Consent.ShowingStatus.values()[ApplicationConfig.getInstance().getExternalMarketingConsentViewShown()];
        }
        // Reached only for a type not listed above, which is reported as NOT_SHOWN.
        return Consent.ShowingStatus.NOT_SHOWN;
    }

    @Override
    public void setShownStatus(Type type, Consent.ShowingStatus status) {
        // Types other than these four are ignored and nothing is stored.
        switch (type) {
            case SERVICE_CONDITION_OVERALL:
                // The ordinal is stored, so reordering the ShowingStatus constants would change
                // the meaning of values already saved.
                ApplicationConfig.getInstance().setServiceConditionOverallConsentViewShown(status.ordinal());
                break;

            case SERVICE_CONDITION_SPECIFIC:
                ApplicationConfig.getInstance().setServiceConditionSpecificConsentViewShown(status.ordinal());
                break;

            case PRIVACY_POLICY_INTERNAL_MARKETING:
                ApplicationConfig.getInstance().setInternalMarketingConsentViewShown(status.ordinal());
                break;

            case PRIVACY_POLICY_EXTERNAL_MARKETING:
                ApplicationConfig.getInstance().setExternalMarketingConsentViewShown(status.ordinal());
                break;
        }
    }

    // endregion SHOWN CONSENTS HANDLING

    @Override
    protected void onLocalConsentsUpdated() {
    }
}
