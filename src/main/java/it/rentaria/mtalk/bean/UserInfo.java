/*
 * Turns a user JSON object into typed account data: providers, an active flag, E.164 mobile
 * numbers, roles split into Mnet, Mtalk and VoIP groups, and per-role detail objects read from
 * keys named after each role. The constructor validates the object and calls parse. Parse fills
 * the fields, runs parseRoleData for each Mnet and Mtalk role, then runs onUpdate to derive the
 * completeness flag. setRoleData later replaces one role's detail in the stored JSON and reruns
 * parseRoleData and onUpdate, so both paths change the same maps, landline counters and flags.
 * Push reachability queries read the global ApplicationConfig token and pass work to the landline
 * MtalkInfo objects.
 */
package it.rentaria.mtalk.bean;

import it.rentaria.commons.bean.Role;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.config.Constants;
import it.rentaria.mtalk.protocol.UserConfigHandler;
import it.rentaria.phonenumbers.PhoneNumbersUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserInfo {

    /**
     * Raw user document, kept so setRoleData can store updated role detail under the same keys
     * parse reads.
     */
    private JSONObject mJSON = null;

    private String mId;

    private String mUsername;

    private String mEmail;

    /**
     * Providers in input order; unknown names are logged and left out, so this list may be shorter
     * than the JSON array.
     */
    private final List<Provider> mProviders = new ArrayList<Provider>();

    private boolean mActive = false;

    /**
     * Only phones that converted to E.164, in input order, which getValidatedItalianMobileE164
     * relies on to pick the first Italian number.
     */
    private final List<String> mValidatedMobilesE164 = new ArrayList<String>();

    /**
     * Holds the Mnet role first, if any, then the Mtalk roles; VoIP and other roles are not
     * included, so parseRoleData never sees them.
     */
    private final List<Role> mRoles = new ArrayList<Role>();

    /**
     * First Mnet role found in the array; later Mnet roles are ignored.
     */
    private Role mMnetRole;

    private final List<Role> mMtalkRoles = new ArrayList<Role>();

    private final List<Role> mVoIPRoles = new ArrayList<Role>();

    /**
     * Cached size of mLandlineByUri, refreshed whenever a landline entry is stored.
     */
    private int mLandlines = 0;

    private MnetInfo mMnet;

    /**
     * Set true once any landline role that is not a free number is parsed; nothing in this class
     * resets it.
     */
    private boolean mHasSmartNumbers = false;

    private boolean mHasFreeNumbers = false;

    /**
     * Result of onUpdate; false while a Mnet or Mtalk role still lacks its detail object.
     */
    private boolean mHasCompleteData = false;


    /**
     * One MtalkInfo per Mtalk role that had detail data, keyed by the role id, which the code uses
     * as the URI.
     */
    private final Map<String, MtalkInfo> mMtalkByUri = new HashMap<String, MtalkInfo>();

    /**
     * Subset of mMtalkByUri whose MtalkInfo reports landlines.
     */
    private final Map<String, MtalkInfo> mLandlineByUri = new HashMap<String, MtalkInfo>();

    /**
     * Distinct country codes of all landline numbers, resolved with IT as the default region.
     */
    private final Set<String> mLandlinesCountryCodes = new HashSet<String>();

    @SuppressWarnings("unused")
    private UserInfo() {}

    /**
     * Throws IllegalArgumentException when checkData rejects the input; any Throwable from parse
     * propagates, so the caller gets either a parsed object or none.
     */
    public UserInfo(JSONObject json) throws Throwable {
        if (!checkData(json)) {
            throw new IllegalArgumentException("Invalida user JSONObject!");
        }
        mJSON = json;
        parse();
    }

    private boolean checkData(JSONObject json) {
        if (json == null)
            return false;
        // Only the presence of both keys is checked here; their contents are handled during parse.
        return json.has("roles") && json.has("phones");
    }

    private void parse() throws Throwable {
        final JSONArray providers = CommonUtils.getJSONArrayValue (mJSON, "providers");
        if (providers != null) {
            for (int px = 0; px < providers.length(); px++) {
                String provider = CommonUtils.getJSONStringValue (providers, px);
                if (CommonUtils.isNotEmpty(provider)) {
                    try {
                        // Names are upper-cased before valueOf, so the match ignores case and only
                        // names with no matching constant fail.
                        mProviders.add (Provider.valueOf(provider.toUpperCase()));
                    }
                    catch (Throwable ex) {
                        Logger.loge(this, "parse():unknown provider(%s)", provider);
                    }
                }
            }
        }

        mUsername = CommonUtils.getJSONStringValue (mJSON, "username");

        Integer active = CommonUtils.getJSONIntegerValue (mJSON, "active");
        // Only an integer exactly 1 counts as active; a missing value, 0 or 2 all give false.
        mActive = (active == null || active != 1) ? false : true;

        JSONArray numbers = CommonUtils.getJSONArrayValue (mJSON, "phones");
        if (numbers != null) {
            for (int nx = 0; nx < numbers.length(); nx++) {
                String number = CommonUtils.getJSONStringValue (numbers, nx);
                try {
                    // IT is the default region, so a number without a country prefix is read as
                    // Italian.
                    String e164 = PhoneNumbersUtils.getE164PhoneNumberByApiFormat (number, "IT");
                    mValidatedMobilesE164.add (e164);
                }
                catch (Throwable ex) {
                    // numbers that cannot be converted are skipped
                }
            }
        }

        JSONArray roles = CommonUtils.getJSONArrayValue (mJSON, "roles");
        Set<String> roleIds = new HashSet<String>();
        List<Role> nuRoles = new ArrayList<Role>();
        if (roles != null) {
            for (int rx = 0; rx < roles.length(); rx++) {
                JSONObject role = CommonUtils.getJSONObjectValue (roles, rx);
                if (role != null) {
                    Role nuRole = new Role (role);
                    // Each role goes to one branch: Mnet, Mtalk, or everything else, and the VoIP
                    // test is made only in the last branch.
                    if (nuRole.isMnet()) {
                        // Keeps the first Mnet role, because isMnet() turns true as soon as
                        // mMnetRole is set.
                        if (!isMnet()) {
                            mMnetRole = nuRole;
                        }
                    }
                    else if (nuRole.isMtalk()) {
                        nuRoles.add (nuRole);
                    }
                    else {
                        roleIds.add (nuRole.getId());
                        if (nuRole.isVoIP()) {
                            mVoIPRoles.add (nuRole);
                        }
                    }
                }
            }
        }
        // mRoles is built after the loop, so the Mnet role comes first wherever it appeared in the
        // array.
        mMtalkRoles.addAll (nuRoles);
        if (mMnetRole != null) {
            mRoles.add (mMnetRole);
        }
        mRoles.addAll (mMtalkRoles);

        mId = CommonUtils.getJSONStringValue (mJSON, "id");
        mEmail = CommonUtils.getJSONStringValue (mJSON, "email");

        // Role details need mRoles to be complete, and onUpdate must come last because it compares
        // the role counts with the parsed maps.
        for (Role role : mRoles) {
            parseRoleData (role);
        }

        onUpdate();
    }

    private void onUpdate() {


        boolean hasComplData = true;
        // Example: a user with two Mtalk roles whose JSON holds the detail key for only one gives
        // a map size of 1 against 2 roles, so the data is marked incomplete.
        if (isMnet()) {
            if (mMnet == null) {
                hasComplData = false;
            }
        }

        if (hasComplData && hasMtalks()) {
            if (mMtalkRoles.size() != mMtalkByUri.size()) {
                hasComplData = false;
            }
        }

        mHasCompleteData = hasComplData;

    }

    /**
     * Builds the JSON key for a role's detail; an Mtalk role with id abc gives mtalk_abc, and a
     * role that is neither Mnet nor Mtalk gives null.
     */
    private String getRoleJSONName(Role role) throws Throwable {
        String roleName = null;
        if (role.isMnet()) {
            roleName = String.format ("mnet_%s", role.getId());
        }
        else if (role.isMtalk()) {
            roleName = String.format ("mtalk_%s", role.getId());
        }
        return roleName;
    }

    private void parseRoleData(Role role) throws Throwable {

        String roleName = getRoleJSONName (role);

        if (role.isMnet()) {
            // A missing detail key leaves mMnet unchanged; if it is still null, onUpdate then
            // reports the data as incomplete.
            JSONObject mnetInfo = CommonUtils.getJSONObjectValue (mJSON, roleName);
            if (mnetInfo != null)
                mMnet = new MnetInfo (mnetInfo);
        }
        else
            if (role.isMtalk()) {
                JSONObject mtalkInfo = CommonUtils.getJSONObjectValue (mJSON, roleName);
                if (mtalkInfo != null) {
                    String uri = role.getId();
                    MtalkInfo mtalk = new MtalkInfo (uri, mtalkInfo);
                    // put replaces any entry for the same URI, so parsing again through
                    // setRoleData does not grow the map.
                    mMtalkByUri.put (uri, mtalk);

                    if (mtalk.hasLandlines()) {
                        mLandlineByUri.put (uri, mtalk);
                        // Taken from the map size rather than incremented, so parsing the same URI
                        // again keeps the count right.
                        mLandlines = mLandlineByUri.size();
                        if (mtalk.isFreeNumber()) {
                            mHasFreeNumbers = true;
                        }
                        else {
                            mHasSmartNumbers = true;
                        }
                        for (Landline l : mtalk.getLandlines()) {
                            // Codes go into a set, so several landlines in one country count as a
                            // single entry.
                            String cc = PhoneNumbersUtils.getCountryCodeFromNumber (l.getNumberE164(), "IT");
                            mLandlinesCountryCodes.add(cc);
                        }
                    }
                }
            }
    }

    /**
     * Accepts only a role of a kind the user already has: Mnet needs an existing Mnet role, and
     * Mtalk needs at least one Mtalk role. The detail is written into mJSON first, so
     * parseRoleData reads it from the same place parse did. Every failure is logged, never thrown.
     */
    public void setRoleData(Role role, JSONObject jsonRole) {
        try {
            Logger.logd (this, "setRoleData():trying to update role(%s)", role);

            boolean validRole = false, isMnet = false, isMtalk = false;
            if (role != null && jsonRole != null) {
                isMnet = role.isMnet(); isMtalk = role.isMtalk();
                validRole = isMnet ? isMnet() : isMtalk ? hasMtalks() : false;
            }

            String roleName = null;
            // The name is assigned inside the condition only for a valid role; a null name means
            // the role is neither Mnet nor Mtalk.
            if (!validRole || (roleName = getRoleJSONName (role)) == null) {
                Logger.loge (this, "setRoleData():unexpected condition while updating role(%s)", role);
                return;
            }

            mJSON.put (roleName, jsonRole);
            parseRoleData (role);
            onUpdate();

            Logger.logd (this,"setRoleData():role(%s) updated successfully", role);
        }
        catch (Throwable ex) {
            Logger.loge (this, "setRoleData():%s", StackTraceUtil.printStackTrace (ex));
        }
    }

    public Role getMnetRole() {
        return mMnetRole;
    }

    public List<Role> getMtalkRoles() {
        return mMtalkRoles;
    }

    public List<Role> getVoIPRoles() {
        return mVoIPRoles;
    }

    /**
     * Builds a new sorted list on each call, so callers may change it without touching the map.
     */
    public List<MtalkInfo> getLandlines() {
        List<MtalkInfo> landlines = new ArrayList<MtalkInfo> (mLandlineByUri.values());
        Collections.sort (landlines, new MtalkInfo.MtalkInfoComparator());
        return landlines;
    }

    public MtalkInfo getLandlineByUri(String uri) {
        return mLandlineByUri.get (uri);
    }

    public Set<String> getFreeNumbersUris() throws Throwable {
        Set<String> uris = new HashSet<String>();
        for (String uri : mLandlineByUri.keySet()) {
            if (mLandlineByUri.get (uri).isFreeNumber()) {
                uris.add (uri);
            }
        }
        return uris;
    }

    /**
     * Returns the map's own key set view, not a copy, so it reflects landlines stored later.
     */
    public Set<String> getLandlineUris() throws Throwable {
        return mLandlineByUri.keySet();
    }

    public Set<String> getSmartNumbersUris() throws Throwable {
        Set<String> uris = new HashSet<String>();
        for (String uri : mLandlineByUri.keySet()) {
            if (mLandlineByUri.get (uri).isSmartNumber()) {
                uris.add (uri);
            }
        }
        return uris;
    }

    public Collection<String>getUris() {
        return mMtalkByUri.keySet();
    }


    /**
     * An empty token yields an empty set; the loop walks the sorted list but the result is a
     * HashSet, so that order is not kept.
     */
    public Set<String> getEnabledUris(String token) {
        Set<String> enabledUris = new HashSet<String>();
        if (CommonUtils.isNotEmpty (token)) {
            for (MtalkInfo landline : getLandlines()) {
                if (landline.getPushTokens().contains(token)) {
                    enabledUris.add (landline.getUri());
                }
            }
        }
        return enabledUris;
    }

    public void onPushReachabilityChanged(Set<String> reachableUris, String unreachableToken) {
        // Each landline updates itself in sorted order before the combined state is logged.
        for (MtalkInfo landline : getLandlines()) {
            landline.onPushReachabilityChanged (reachableUris, unreachableToken);
        }
        Logger.logd(this, "onPushReachabilityChanged():=>%s", dumpPushReachability());
    }


    public JSONObject getJSON() {
        return mJSON;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getId() {
        return mId;
    }

    public boolean isActive() {
        return mActive;
    }

    public String getEmail() {
        return mEmail;
    }

    public List<Provider> getProviders() {
        return mProviders;
    }

    public boolean isMnet() {
        return mMnetRole != null;
    }

    public boolean hasMtalks() {
        return mMtalkRoles.size() > 0;
    }


    public boolean hasLandlines() {
        return mLandlines > 0;
    }

    public boolean hasMultipleLandlines() {
        return mLandlines > 1;
    }

    public boolean hasSingleFreeNumber() {
        // True only with exactly one landline URI and a free number seen.
        return mLandlines == 1 && mHasFreeNumbers;
    }


    public boolean isSmartUser() {
        // The customization check comes from a global handler rather than this user's data, and
        // the constant can force the result to true.
        boolean smart = (Constants.FORCE_SMART_FEATURES_ENABLED || hasSmartNumbers() ||
                         UserConfigHandler.getInstance().hasUriCustomizations());
        return smart;
    }

    public boolean hasSmartNumbers() {
        return mHasSmartNumbers;
    }

    public boolean hasFreeNumbers() {
        return mHasFreeNumbers;
    }

    public boolean hasCompleteData() {
        return mHasCompleteData;
    }

    public MnetInfo getMnetInfo() {
        return mMnet;
    }

    public List<String> getValidatedMobilesE164() {
        return mValidatedMobilesE164;
    }

    public String getValidatedItalianMobileE164() {
        // Returns the first +39 number in input order, or null when there is none.
        for (String number : mValidatedMobilesE164) {
            if (number.startsWith("+39"))
                return number;
        }
        return null;
    }

    public boolean hasValidatedItalianMobile() {
        return getValidatedItalianMobileE164() != null;
    }

    public boolean hasSingleCountryLandlines() {
        // Needs exactly one distinct country code; a user without landlines has zero and gets
        // false.
        return mLandlinesCountryCodes.size() == 1;
    }


    @Override
    public String toString() {
        StringBuilder rolesDump = new StringBuilder();
        for (int rx = 0; rx < mRoles.size(); rx++) {
            rolesDump.append(String.format("\n\t%s", mRoles.get(rx)));
        }

        StringBuilder mtalksDump = new StringBuilder();
        for (MtalkInfo mtalk : mMtalkByUri.values()) {
            mtalksDump.append(mtalk.toString());
        }

        return String.format (
                             "\nmProviders(%s)"+
                             "\nmUsername(%s)"+
                             "\nmActive(%b)"+
                             "\nmValidatedMobilesE164(%s)"+
                             "\nhasValidatedItalianMobile(%b)"+
                             "\nmRoles(%d):%s"+
                             "\nmId(%s)"+
                             "\nmEmail(%s)"+
                             "\nmHasCompleteData(%b)"+
                             "\nmMnet:%s"+
                             "\nhasLandlines(%b)"+
                             "\npushReachability(%s)"+
                             "\nmVoIPRoles(%d)"+
                             "\nmTalks(%d):%s",
                             mProviders,
                             mUsername,
                             mActive,
                             mValidatedMobilesE164,
                             hasValidatedItalianMobile(),
                             mRoles.size(), rolesDump,
                             mId,
                             mEmail,
                             mHasCompleteData,
                             mMnet,
                             hasLandlines(),
                             dumpPushReachability(),
                             mVoIPRoles.size(),
                             mMtalkRoles.size(), mtalksDump);
    }

    public String dumpPushReachability() {
        // The push token comes from ApplicationConfig, so the result depends on global
        // configuration as well as this user.
        ApplicationConfig config = ApplicationConfig.getInstance();
        return String.format ("[enablingUris(%s),enabledUris(%s)]",
                              config.getEnablingUris(),
                              getEnabledUris (config.getPushToken()));
    }

    public MtalkInfo getFreeNumber() {
        // With several free numbers, the one returned depends on HashMap iteration order.
        for (MtalkInfo mti : mLandlineByUri.values()) {
            if (mti.isFreeNumber()) {
                return mti;
            }
        }
        return null;
    }

}
