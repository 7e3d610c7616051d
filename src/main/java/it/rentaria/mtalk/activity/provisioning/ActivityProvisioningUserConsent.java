/*
 * Shows pending user-consent requests one at a time during provisioning and records each answer
 * with UserConsentsHandler. onCreate takes the pending types from the handler, and updateUI takes
 * them off the front of that list one by one. Turning the switch on grants the current consent and
 * the skip text denies it; both call updateUI again, which animates the request panel out and the
 * next one in. When the list is empty the panel slides away, and for Mnet users the values that
 * need aligning are sent as MnetProfile and Consent tasks. Their listener callbacks count down
 * mConsentsTasks, and the last one launches the next provisioning activity.
 */
package it.rentaria.mtalk.activity.provisioning;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.TextViewCompat;

import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.bean.Consent.ShowingStatus;
import it.rentaria.commons.bean.Consent.Type;
import it.rentaria.commons.bean.Consent.Value;
import it.rentaria.commons.bean.ProvisioningType;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.commons.utils.FontsCache.FontId;
import it.rentaria.commons.utils.Logger;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.base.ActivityProvisioningBase;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.mtalk.protocol.UserConsentsHandler;
import it.rentaria.mtalk.protocol.api.API;
import it.rentaria.mtalk.protocol.api.oauth.Consent;
import it.rentaria.mtalk.protocol.api.oauth.MnetProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The activity to show the provisioning user consent.
 *
 * @see ApplicationConfig
 */
public class ActivityProvisioningUserConsent extends ActivityProvisioningBase
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, MnetProfile.MnetProfileListener,
        it.rentaria.mtalk.protocol.api.oauth.Consent.ConsentListener {
    /**
     * The resources for the articles descriptions: id, label, description
     */
    @SuppressWarnings({"PointlessBooleanExpression", "ConstantConditions"})
    private static final Object[][] ARTICLES_DESCRIPTIONS = {
            // Article 1
            {
                    R.id.v_article_1,
                    R.string.provisioning_user_consent_service_condition_article_1_label,
                    R.string.provisioning_user_consent_service_condition_article_1_description
            },
            // Article 2
            {
                    R.id.v_article_2,
                    R.string.provisioning_user_consent_service_condition_article_2_label,
                    R.string.provisioning_user_consent_service_condition_article_2_description
            },
            // Article 3
            {
                    R.id.v_article_3,
                    R.string.provisioning_user_consent_service_condition_article_3_label,
                    R.string.provisioning_user_consent_service_condition_article_3_description
            },
            // Article 4
            {
                    R.id.v_article_4,
                    R.string.provisioning_user_consent_service_condition_article_4_label,
                    R.string.provisioning_user_consent_service_condition_article_4_description
            },
            // Article 5
            {
                    R.id.v_article_5,
                    R.string.provisioning_user_consent_service_condition_article_5_label,
                    R.string.provisioning_user_consent_service_condition_article_5_description
            },
            // Article 6
            {
                    R.id.v_article_6,
                    R.string.provisioning_user_consent_service_condition_article_6_label,
                    R.string.provisioning_user_consent_service_condition_article_6_description
            }
    };

    private View mHeaderContainer;
    private ImageView mHeader;
    private TextView mTitle;
    private TextView mDescription;
    private TextView mDisclaimer;
    private ImageView mLogo;
    private View mRequestContainer;
    private TextView mRequest;
    private View mArticles;
    private SwitchCompat mSwitcher;
    private TextView mIgnore;

    /**
     * Resource id of the header image now shown; -1 means nothing is shown yet. updateUI compares
     * the next row's image with it, so two requests that share an image keep the header in place
     * instead of reloading and re-animating it.
     */
    private int mCurrentHeaderResId = -1;
    /**
     * Request text now shown; -1 means the first request, which slides in directly instead of
     * first sliding the previous one out.
     */
    private int mCurrentRequestResId = -1;

    /**
     * Queue of consent types still to show, consumed from index 0 by updateUI.
     */
    private List<Type> mConsentsToAsk;
    /**
     * Type of the request on screen, or Type.ANY once the queue is exhausted; onClick and the
     * switch listener act on it.
     */
    private Type mConsentType;
    /**
     * Remote alignment tasks still pending. Each completion callback removes one entry, and the
     * callback that empties the list continues the flow; onDestroy cancels whatever is left.
     */
    private final List<APITransactionBase> mConsentsTasks = new ArrayList<>();

    /**
     * Rows are looked up by Type.ordinal(), so row order must follow the declaration order of
     * Type's constants. Columns: header image, title, description, disclaimer, request text, and
     * skip text, where null hides the skip option.
     */
    private final Object[][] CONSENT_DESCRIPTIONS = buildConsentsDescriptions();

    @SuppressWarnings({"PointlessBooleanExpression", "ConstantConditions"})
    private Object[][] buildConsentsDescriptions() {
        int serviceConditionDescription;
        // Read once, when the activity instance is built: LOGIN provisioning gets the login
        // wording for the service-condition description, any other type gets the new-account
        // wording.
        if (CommonUtils.equals(ApplicationConfig.getInstance().getProvisioningType(), ProvisioningType.LOGIN)) {
            serviceConditionDescription = R.string.provisioning_user_consent_service_condition_description_login;
        } else {
            serviceConditionDescription = R.string.provisioning_user_consent_service_condition_description_new_account;
        }

        // The two service-condition rows have null skip text, so those requests can only be
        // granted; the two privacy-policy rows can also be skipped, which records DENIED.
        return new Object[][]{
                // Service Condition - Request 1
                {
                        R.mipmap.provisioning_user_consent_service_condition,
                        R.string.provisioning_user_consent_service_condition_title,
                        serviceConditionDescription,
                        R.string.provisioning_user_consent_service_condition_disclaimer,
                        R.string.provisioning_user_consent_service_condition_request1,
                        null
                },
                // Service Condition - Request 2
                {
                        R.mipmap.provisioning_user_consent_service_condition,
                        R.string.provisioning_user_consent_service_condition_title,
                        serviceConditionDescription,
                        R.string.provisioning_user_consent_service_condition_disclaimer,
                        R.string.provisioning_user_consent_service_condition_request2,
                        null
                },
                // Privacy Policy - Request 1
                {
                        R.mipmap.provisioning_user_consent_privacy_policy,
                        R.string.provisioning_user_consent_privacy_policy_title,
                        R.string.provisioning_user_consent_privacy_policy_description,
                        R.string.provisioning_user_consent_privacy_policy_disclaimer,
                        R.string.provisioning_user_consent_privacy_policy_request1,
                        R.string.provisioning_user_consent_skip,
                },
                // Privacy Policy - Request 2
                {
                        R.mipmap.provisioning_user_consent_privacy_policy,
                        R.string.provisioning_user_consent_privacy_policy_title,
                        R.string.provisioning_user_consent_privacy_policy_description,
                        R.string.provisioning_user_consent_privacy_policy_disclaimer,
                        R.string.provisioning_user_consent_privacy_policy_request2,
                        R.string.provisioning_user_consent_skip,
                }
        };
    }

    @Override
    protected Integer getNavigationBarColor() {
        return CommonUtils.getColor(R.color.provisioning_background_color);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_provisioning_user_consent;
    }

    @Override
    public View getRootView() {
        return findViewById(R.id.v_root);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setLayout();

        // Must run after setLayout, because updateUI writes straight into the views it finds.
        mConsentsToAsk = UserConsentsHandler.getInstance().getConsentsToAsk();
        updateUI();

        // Tells the handler that consents are on screen; onDestroy and onAllRequiredConsentsShown
        // clear the flag.
        UserConsentsHandler.getInstance().setShowingConsents(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling pending tasks means their listener callbacks are not expected to reach a
        // destroyed activity.
        for (APITransactionBase task : mConsentsTasks) {
            task.cancel(true);
        }
        mConsentsTasks.clear();

        UserConsentsHandler.getInstance().setShowingConsents(false);
    }

    private void setLayout() {
        // Raleway goes to the header texts, condensed Roboto to the request and articles, and
        // regular Roboto to the skip text.
        Typeface t1 = FontsCache.getInstance().getFont(FontId.RALEWAY_MEDIUM, this);
        Typeface t2 = FontsCache.getInstance().getFont(FontId.ROBOTO_CONDENSED, this);
        Typeface t3 = FontsCache.getInstance().getFont(FontId.ROBOTO_REGULAR, this);

        mLogo = findViewById(R.id.iv_logo);
        // Stays invisible until adjustLayout can size it from the measured header, then fades in.
        mLogo.setVisibility(View.INVISIBLE);

        mHeaderContainer = findViewById(R.id.v_header_container);
        mHeader = mHeaderContainer.findViewById(R.id.iv_header);

        mTitle = findViewById(R.id.tv_title);
        mTitle.setTypeface(t1);

        mDescription = findViewById(R.id.tv_description);
        mDescription.setTypeface(t1);

        mDisclaimer = findViewById(R.id.tv_disclaimer);
        mDisclaimer.setOnClickListener(this);
        // Zeroes the disclaimer's vertical margins before its size is set.
        ViewGroup.MarginLayoutParams paramsConsentFooter = (ViewGroup.MarginLayoutParams) mDisclaimer.getLayoutParams();
        paramsConsentFooter.topMargin = 0;
        paramsConsentFooter.bottomMargin = 0;
        mDisclaimer.setLayoutParams(paramsConsentFooter);
        mDisclaimer.setTextColor(CommonUtils.getColor(R.color.provisioning_text_color));
        mDisclaimer.setEnabled(true);
        CommonUtils.setTextSizeByDimension(mDisclaimer, R.dimen.consent_disclaimer_text_size);
        mDisclaimer.setTypeface(t1);
        mDisclaimer.setEllipsize(TextUtils.TruncateAt.END);

        mRequestContainer = findViewById(R.id.v_request_container);

        mRequest = mRequestContainer.findViewById(R.id.tv_request);
        mRequest.setTypeface(t2);

        mArticles = mRequestContainer.findViewById(R.id.v_articles);
        // Each article row supplies a container view id plus label and description strings; the
        // same view ids are looked up again in setArticlesVisible.
        for (Object[] article : ARTICLES_DESCRIPTIONS) {
            View borderlessButton = mArticles.findViewById((Integer) article[0]);

            TextView label = borderlessButton.findViewById(R.id.tv_label);
            label.setTypeface(t2);
            label.setText((Integer) article[1]);

            TextView description = borderlessButton.findViewById(R.id.tv_description);
            description.setTypeface(t2);
            description.setText((Integer) article[2]);
        }

        mSwitcher = mRequestContainer.findViewById(R.id.sw_agree);
        // The listener is attached once here; updateUI detaches and reattaches it whenever it
        // resets the switch.
        mSwitcher.setOnCheckedChangeListener(this);

        mIgnore = mRequestContainer.findViewById(R.id.tv_ignore);
        mIgnore.setOnClickListener(this);
        ViewGroup.MarginLayoutParams paramsIgnore = (ViewGroup.MarginLayoutParams) mIgnore.getLayoutParams();
        mIgnore.setLayoutParams(paramsIgnore);
        mIgnore.setTextColor(CommonUtils.getColor(R.color.provisioning_text_color));
        mIgnore.setEnabled(true);
        mIgnore.setEllipsize(TextUtils.TruncateAt.END);
        CommonUtils.setTextSizeByDimension(mIgnore, R.dimen.tips_max_text_size);
        // Converts 10 dp to pixels for the skip text's top margin; at density 2.0 that is 20 px.
        int defaultMargin_10 = (int) CommonUtils.dpToPx(this, 10);
        CommonUtils.setViewLayoutMarginTop(mIgnore, defaultMargin_10);
        mIgnore.setTypeface(t3);
    }

    private void updateUI() {
        // An empty queue turns into Type.ANY, the marker for the end of the sequence.
        if (mConsentsToAsk.isEmpty()) {
            mConsentType = Type.ANY;
        } else {
            mConsentType = mConsentsToAsk.remove(0);
        }

        if (mConsentType == Type.ANY) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.overshoot_out_to_left);
            // Keeps the panel in its off-screen end state, so it does not jump back while the next
            // activity starts.
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The animation can end after the activity has begun finishing; continuing
                    // then would start alignment tasks or navigation twice.
                    if (isFinishing()) {
                        return;
                    }

                    onAllRequiredConsentsShown();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mRequestContainer.startAnimation(animation);
            return;
        }

        // Only reached for real types, because ANY returns above and has no row.
        Object[] info = CONSENT_DESCRIPTIONS[mConsentType.ordinal()];

        int headerResId = (int) info[0];
        // Title, description and disclaimer change only together with the header image; afterwards
        // the texts are re-fitted because their new length can need another size.
        if (headerResId != mCurrentHeaderResId) {
            mHeader.setImageResource(headerResId);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
            mHeaderContainer.startAnimation(animation);
            mCurrentHeaderResId = headerResId;

            mTitle.setText((int) info[1]);
            CommonUtils.setHtmlFormattedTextAndLines(mDescription, (int) info[2]);
            mDisclaimer.setText((int) info[3]);

            autoFitHeaderTexts();
        }

        final Type consentType = mConsentType;
        final int requestResId = (int) info[4];
        // Kept as Object because a null cell means the skip option is hidden.
        final Object skipTextResId = info[5];

        // First request: setAnimation lets the slide-in start when the panel is next drawn, and
        // the texts are set at once because there is nothing to slide out.
        if (mCurrentRequestResId == -1) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.overshoot_in_from_right);
            mRequestContainer.setAnimation(animation);
            mRequest.setText(CommonUtils.getHtmlFormattedText(requestResId));
            setArticlesVisible(mConsentType == Type.SERVICE_CONDITION_SPECIFIC);
            setSkipVisible(skipTextResId);
        } else {
            // Later requests: the old content slides out and is swapped inside onAnimationEnd, so
            // the new text never shows during the exit.
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.overshoot_out_to_left);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (isFinishing()) {
                        return;
                    }

                    // A newer consent has been requested in the meantime.
                    if (consentType != mConsentType) {
                        return;
                    }

                    mRequest.setText(CommonUtils.getHtmlFormattedText(requestResId));
                    setArticlesVisible(mConsentType == Type.SERVICE_CONDITION_SPECIFIC);

                    // Detaching first keeps setChecked(false) from reaching onCheckedChanged,
                    // which would otherwise grant the new consent at once.
                    mSwitcher.setOnCheckedChangeListener(null);
                    mSwitcher.setChecked(false);
                    // Undoes the setClickable(false) done when the previous answer was given, so
                    // the new request accepts input again.
                    mSwitcher.setClickable(true);
                    mSwitcher.setOnCheckedChangeListener(ActivityProvisioningUserConsent.this);

                    // Plays the entry animation on the panel that now holds the new request.
                    animation = AnimationUtils.loadAnimation(ActivityProvisioningUserConsent.this, R.anim.overshoot_in_from_right);
                    mRequestContainer.startAnimation(animation);

                    setSkipVisible(skipTextResId);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mRequestContainer.startAnimation(animation);
        }
        // Set at once rather than when the animation ends, so a request that follows quickly is
        // already treated as a replacement and goes through the slide-out branch.
        mCurrentRequestResId = requestResId;
    }

    private void onAllRequiredConsentsShown() {
        try {
            UserConsentsHandler consentsHandler = UserConsentsHandler.getInstance();
            // The sequence is over, so the flag is cleared before any network work begins.
            consentsHandler.setShowingConsents(false);

            Logger.logd(this, "onAllRequiredConsentsShown()\n%s", consentsHandler.dump());

            // Only Mnet users have remote consents to align; all other users go straight to
            // goAhead.
            if (ProfileHandler.getInstance().getUser().isMnet()) {
                Map<Type, Value> ocValuesToAlign = consentsHandler.alignRemoteConsentsIfNeeded();

                Value consentValue = ocValuesToAlign.get(Type.SERVICE_CONDITION_OVERALL);
                // Use the Service Condition as flag to align both Overall and Specific conditions.
                if (consentValue != null) {
                    Logger.logd(this, "onAllRequiredConsentsShown():alignServiceConditions");

                    // Both remote flags are sent as 1, together, to align the overall and the
                    // specific service conditions.
                    JSONObject params = new JSONObject();
                    params.put("latest_contract", 1);
                    params.put("unfair_terms", 1);

                    mConsentsTasks.add(new MnetProfile(params, this));
                }
                consentValue = ocValuesToAlign.get(Type.PRIVACY_POLICY_INTERNAL_MARKETING);
                if (consentValue != null) {
                    Logger.logd(this, "onAllRequiredConsentsShown():alignMnetConsents");

                    consentValue = ocValuesToAlign.get(Type.PRIVACY_POLICY_INTERNAL_MARKETING);
                    Value consentValue2 = ocValuesToAlign.get(Type.PRIVACY_POLICY_EXTERNAL_MARKETING);
                    // Sends the internal and external marketing values together; the external one
                    // can be null if the handler returned no value for it.
                    mConsentsTasks.add(new Consent(consentValue, consentValue2, this));
                }

                // With tasks queued, navigation waits for their callbacks behind a progress
                // dialog; with none, the code falls through to goAhead.
                if (!mConsentsTasks.isEmpty()) {
                    showProgressDialog(R.string.loading);
                    return;
                }
            }
        } catch (Throwable e) {
            // Any failure, whether JSON building or handler access, dismisses a dialog that might
            // be showing and still moves on, so provisioning is not blocked.
            dismissProgressDialog();
        }

        goAhead();
    }

    private void goAhead() {
        // The action string is passed unchanged to launchNextActivity.
        launchNextActivity("ACTION_SKIP_CONSISTENCY_CHECK");
    }

    private void setSkipVisible(Object skipTextResId) {
        // Null hides the skip text entirely; otherwise the given string resource is shown.
        if (skipTextResId == null) {
            mIgnore.setVisibility(View.GONE);
        } else {
            mIgnore.setText((int) skipTextResId);
            mIgnore.setVisibility(View.VISIBLE);
        }
    }

    private void setArticlesVisible(boolean visible) {
        mArticles.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            // Posting defers the work until the just-shown rows have been measured, since
            // getMeasuredWidth is 0 before that.
            mArticles.post(() -> {
                // Every label is given the widest label's width so the descriptions line up; with
                // widths 80, 120 and 95 px, all three become 120 px.
                int labelWidth = 0;
                for (Object[] o : ARTICLES_DESCRIPTIONS) {
                    TextView label = mArticles.findViewById((Integer) o[0]).findViewById(R.id.tv_label);
                    labelWidth = Math.max(labelWidth, label.getMeasuredWidth());
                }

                for (Object[] o : ARTICLES_DESCRIPTIONS) {
                    TextView label = mArticles.findViewById((Integer) o[0]).findViewById(R.id.tv_label);
                    ViewGroup.LayoutParams params = label.getLayoutParams();
                    params.width = labelWidth;
                    label.setLayoutParams(params);
                }
            });
        }
    }

    @Override
    protected void onRootViewLayoutComplete() throws Throwable {
        // Called once the root view has been laid out, so measured sizes used below are valid.
        super.onRootViewLayoutComplete();

        adjustLayout();
    }

    private void adjustLayout() {
        ViewGroup.LayoutParams params = mLogo.getLayoutParams();
        // The logo takes 15% of the header container's height; a 400 px header gives a 60 px logo.
        params.height = (int) (mHeaderContainer.getMeasuredHeight() * 0.15f);
        mLogo.setLayoutParams(params);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in_800);
        mLogo.setAnimation(animation);
        mLogo.setVisibility(View.VISIBLE);

        autoFitHeaderTexts();
    }

    private void autoFitHeaderTexts() {
        int minTextSize = CommonUtils.getDimensionInSp(this, R.dimen.min_text_size);
        // Auto-size runs in 1 sp steps between the minimum and the current size. The upper bound
        // is raised to at least minimum + 1 because the range must not be empty: with a minimum of
        // 12 sp and a current size of 10 sp, the range becomes 12 to 13 sp.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                mTitle,
                minTextSize,
                Math.max(minTextSize + 1, CommonUtils.getTextViewTextSizeSp(mTitle)),
                1, TypedValue.COMPLEX_UNIT_SP);

        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                mDescription,
                minTextSize,
                Math.max(minTextSize + 1, CommonUtils.getTextViewTextSizeSp(mDescription)),
                1, TypedValue.COMPLEX_UNIT_SP);

        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                mDisclaimer,
                minTextSize,
                Math.max(minTextSize + 1, CommonUtils.getTextViewTextSizeSp(mDisclaimer)),
                1, TypedValue.COMPLEX_UNIT_SP);

        // Align Disclaimer and Skip text sizes
        CommonUtils.alignTextSize(mDisclaimer, mIgnore);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_disclaimer:
                try {
                    // Both service-condition types open the service-conditions page; every other
                    // type, privacy policy included, opens the privacy-policy page.
                    API api = (mConsentType == Type.SERVICE_CONDITION_OVERALL || mConsentType == Type.SERVICE_CONDITION_SPECIFIC)
                            ? API.WEB_SERVICE_CONDITIONS
                            : API.WEB_PRIVACY_POLICY;
                    launchBrowser(api.getBaseURL(), false);
                } catch (Throwable e) {
                    // Ignore
                }
                break;
            case R.id.tv_ignore:
                // The switch stays unclickable while a granted or skipped request animates out,
                // so the current type already belongs to a consent the user has not seen yet.
                if (!mSwitcher.isClickable()) {
                    break;
                }
                mSwitcher.setClickable(false);
                // Skipping records DENIED and marks the type as shown before the next request is
                // pulled.
                setConsent(mConsentType, Value.DENIED);
                showNextConsent();
                break;
        }
    }

    private void showNextConsent() {
        updateUI();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Any change of the switch, on or off, records GRANTED; making it unclickable blocks a
        // second answer until updateUI resets it for the next request.
        mSwitcher.setClickable(false);
        setConsent(mConsentType, Value.GRANTED);
        showNextConsent();
    }

    /**
     * Stores the answer together with SHOWN status, so the handler holds both the value and the
     * fact that the request was seen.
     */
    private void setConsent(Type type, Value value) {
        UserConsentsHandler consentHandler = UserConsentsHandler.getInstance();
        consentHandler.setConsent(type, value);
        consentHandler.setShownStatus(type, ShowingStatus.SHOWN);
    }

    private void onConsentsChangesComplete() {
        Logger.logd(this, "onConsentsChangesComplete():%s", UserConsentsHandler.getInstance().dump());
        goAhead();
    }

    // Consent.ConsentListener.

    @Override
    public void onConsentComplete(JSONObject result) {
        // Removes one entry as a countdown; which task finished is not tracked, only how many are
        // left.
        mConsentsTasks.remove(0);

        Logger.logd(this, "onConsentComplete():consentsChangesCompleted(%b),result(%s)", mConsentsTasks.isEmpty(), result);

        UserConsentsHandler consentsHandler = UserConsentsHandler.getInstance();
        // After a successful marketing alignment, neither privacy-policy request is asked again.
        consentsHandler.setShownStatus(Type.PRIVACY_POLICY_INTERNAL_MARKETING, ShowingStatus.DONT_SHOW_ANYMORE);
        consentsHandler.setShownStatus(Type.PRIVACY_POLICY_EXTERNAL_MARKETING, ShowingStatus.DONT_SHOW_ANYMORE);

        if (mConsentsTasks.isEmpty()) {
            onConsentsChangesComplete();
        }
    }

    // MnetProfile.MnetProfileListener.

    @Override
    public void onMnetProfileComplete(JSONObject params, JSONObject result, APITransactionBase task) {
        // Same countdown as onConsentComplete; whichever of the two callbacks arrives last calls
        // onConsentsChangesComplete.
        mConsentsTasks.remove(0);

        Logger.logd(this, "onMnetProfileComplete():consentsChangesCompleted(%b),result(%s)", mConsentsTasks.isEmpty(), result);

        UserConsentsHandler consentsHandler = UserConsentsHandler.getInstance();
        // After the profile update, both service-condition requests are marked as never to be
        // shown again.
        consentsHandler.setShownStatus(Type.SERVICE_CONDITION_OVERALL, ShowingStatus.DONT_SHOW_ANYMORE);
        consentsHandler.setShownStatus(Type.SERVICE_CONDITION_SPECIFIC, ShowingStatus.DONT_SHOW_ANYMORE);

        if (mConsentsTasks.isEmpty()) {
            onConsentsChangesComplete();
        }
    }
}
