/*
 * Runs a provisioning screen that either shows a personal-data disclaimer or walks the user
 * through the permission groups still missing, depending on the Mode the subclass returns.
 * onCreate reads the mode and launch extra, builds the layout, and fills mRemainingRequests
 * through setDataAndCheckForExit; goAhead then either finishes or moves on (disclaimer) or starts
 * the permission queue. doGoAhead removes one request code at a time and posts a runnable that
 * asks the system for it. onRequestPermissionsResult and onActivityResult come back here, refresh
 * the icons and call doGoAhead(true) to continue. When the queue is empty,
 * MtalkUtils.onRequestPermissionsResult decides whether to finish or reset, and mQueueRunning
 * blocks a second queue from starting while one is running.
 */
package it.rentaria.mtalk.activity.base;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.oauth.LoginHandlerBase;
import it.rentaria.commons.utils.ApiLevel;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.CrashMonitor;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.PermissionsManagerBase;
import it.rentaria.commons.utils.PlatformUtils;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.commons.widget.UnleakedWebView;
import it.rentaria.mtalk.MtalkApplication;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.analytics.FirebaseAnalyticsManager;
import it.rentaria.mtalk.bean.ActivityRequestCode;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.protocol.PermissionsManager;
import it.rentaria.mtalk.protocol.PowerHandler;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.mtalk.protocol.api.API;
import it.rentaria.mtalk.utils.MtalkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class ActivityProvisioningMissingPermissionsBase extends ActivityProvisioningBase
    implements View.OnClickListener
{
    /**
     * Read with getStringExtra and Boolean.parseBoolean, so the extra must be put as a String:
     * "true" in any letter case gives true, and any other value or a missing extra gives false.
     */
    public static final String EXTRA_LAUNCHED_FOR_RESULT = "LAUNCHED_FOR_RESULT";

    /**
     * Used twice: once as the pause before the queue starts automatically in
     * PERMISSIONS_PROVISIONING mode, and again between one request's result and the next request
     * when doGoAhead runs with recursive set.
     */
    private static final int NEXT_PERMISSION_REQUEST_DELAY_MS = 300;

    /**
     * DISCLAIMER shows only the disclaimer container; PERMISSIONS_PROVISIONING hides both
     * containers and starts the queue by itself; PERMISSIONS_PROVISIONED shows the permission
     * icons and waits for the proceed button.
     */
    public enum Mode
    {
         DISCLAIMER
        ,PERMISSIONS_PROVISIONING
        ,PERMISSIONS_PROVISIONED
    }

    /**
     * Queue of requests still to ask, consumed from the front by doGoAhead and rebuilt by
     * setDataAndCheckForExit; it stays empty in DISCLAIMER mode.
     */
    private final List<ActivityRequestCode> mRemainingRequests = new ArrayList<>();
    private Mode mMode;
    private UnleakedWebView mWebView;
    private ProgressBar mProgressBar;

    private View mContainerPermissions;
    private TextView mContainerPermissionsDescription;
    private ImageView mIconPhone;
    private ImageView mIconContacts;
    private ImageView mIconMicrophone;
    private ImageView mIconBluetooth;
    private ImageView mIconNotifications;
    private TextView mLabelPhone;
    private TextView mLabelContacts;
    private TextView mLabelMicrophone;
    private TextView mLabelBluetooth;
    private TextView mLabelNotifications;
    private TextView mDisclaimerRequest;
    private TextView mMoreInfo;
    private View mGoAhead;
    /**
     * True for LDPI through XHDPI; it shrinks button padding, the action-buttons bottom margin and
     * the disclaimer button text size.
     */
    private boolean mHasLowDensity;

    private View mContainerDisclaimer;
    private TextView mDisclaimerTitle;
    private TextView mDisclaimerDontAgree;
    private TextView mDisclaimerAgree;
    private boolean mLaunchedForResult;
    /**
     * Set by goAhead and cleared only when an empty queue fails the final permission check, so
     * proceed clicks and onStart calls made mid-queue return early.
     */
    private boolean mQueueRunning;

    @Override
    public View getRootView()
    {
        return findViewById(R.id.v_root);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be read before setLayout, which picks the visible container from it, and before
        // setDataAndCheckForExit, which branches on it.
        mMode = getMode();

        setShowingPermissions(true);

        PlatformUtils.DeviceDensity deviceDensity = PlatformUtils.getDeviceDensity();
        mHasLowDensity =
            CommonUtils.equals(deviceDensity, PlatformUtils.DeviceDensity.LDPI)
            || CommonUtils.equals(deviceDensity, PlatformUtils.DeviceDensity.MDPI)
            || CommonUtils.equals(deviceDensity, PlatformUtils.DeviceDensity.HDPI)
            || CommonUtils.equals(deviceDensity, PlatformUtils.DeviceDensity.XHDPI)
            ;

        Intent intent = getIntent();
        mLaunchedForResult =
            intent.hasExtra(EXTRA_LAUNCHED_FOR_RESULT)
            ? Boolean.parseBoolean(intent.getStringExtra(EXTRA_LAUNCHED_FOR_RESULT))
            : false
            ;

        setLayout();

        // Returns true when there is nothing left to do, either because the disclaimer is already
        // accepted or because no request is pending; goAhead then finishes or moves on
        // immediately.
        if (setDataAndCheckForExit())
        {
            Logger.logw(this, "onCreate():Unexpected condition because mRemainingRequests is EMPTY!");
            goAhead();
        }

        Logger.logd(this, "onCreate():mLaunchedForResult(%b)", mLaunchedForResult);

        // Starts the queue without user input, 300 ms after creation. If goAhead above already
        // started it, mQueueRunning makes this call return; if that earlier run already failed its
        // final check and cleared the flag, this call runs the check again.
        if (mMode == Mode.PERMISSIONS_PROVISIONING)
        {
            Application.getInstance().getMainThreadHandler().postDelayed(() -> goAhead(), NEXT_PERMISSION_REQUEST_DELAY_MS);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        mWebView.release();
    }

    protected abstract Mode getMode();

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_provisioning_missing_permissions;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Icons are refreshed on every start, including returns from system settings screens, so
        // they show grants made outside the app.
        refreshUI();

        // Skipped when an earlier goAhead already called finish. buildTasks here is only a test
        // and does not refill mRemainingRequests.
        if (!isFinishing())
        {
            if (
            ((mMode == Mode.DISCLAIMER) && ApplicationConfig.getInstance().getPersonalDataDisclaimerAccepted())
            ||
            ((mMode !=  Mode.DISCLAIMER) && buildTasks().isEmpty())
            )
            {
                goAhead();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        Logger.logd(this, "onNewIntent()");

        super.onNewIntent(intent);

        // A new intent rebuilds the queue from the current grant state instead of keeping the old
        // one.
        if (setDataAndCheckForExit())
        {
            Logger.logw(this, "onNewIntent():unexpected condition because mRemainingRequests is EMPTY!");
            goAhead();
        }
        else
        {
            refreshUI();
        }
    }

    /**
     * Builds the ordered list of missing requests: needful groups in the set's iteration order,
     * then notifications, then contacts, then the battery-optimization entry. Contacts or
     * notifications appear twice if they are also among the needful keys and not granted.
     */
    private List<ActivityRequestCode> buildTasks()
    {
        List<ActivityRequestCode> tasks = new ArrayList<>();

        Set<Integer> needfulPermissions =  PermissionsManager.getInstance().getNeedfulPermissionsGroupsKeys();

        ActivityRequestCode requestCode;
        for (Integer item : needfulPermissions)
        {
            // Keys are taken as ActivityRequestCode ordinals; a key outside the enum's range
            // throws ArrayIndexOutOfBoundsException.
            requestCode = ActivityRequestCode.values()[item];

            if (!PermissionsManager.isPermissionsGroupGranted(requestCode.ordinal()))
            {
                tasks.add(requestCode);
            }
        }

        if (!PermissionsManagerBase.isPermissionsGroupGranted(ActivityRequestCode.PermissionsNotifications.ordinal()))
        {
            tasks.add(ActivityRequestCode.PermissionsNotifications);
        }

        if (!PermissionsManagerBase.isPermissionsGroupGranted(ActivityRequestCode.PermissionContacts.ordinal()))
        {
            tasks.add(ActivityRequestCode.PermissionContacts);
        }

        // The battery-optimization entry is only added alongside at least one other missing item,
        // never on its own.
        if (!tasks.isEmpty())
        {
            if (isBackgroundItemNeeded() && !PowerHandler.getInstance().isIgnoringBatteryOptimizations())
            {
                tasks.add(ActivityRequestCode.PermissionIgnoreBatteryOptimizations);
            }
        }

        return tasks;
    }
    private boolean isBackgroundItemNeeded()
    {
        // Requires API 23 (M) or higher and the configuration flag to be on; if either is false
        // the battery item is never queued.
        return
        ApiLevel.supports(Build.VERSION_CODES.M)
        && ApplicationConfig.getInstance().getAskForIgnoringBatteryOptimizations()
        ;
    }

    private boolean isCallLogsItemNeeded()
    {
        return PermissionsManager.hasPermissionsGroupCallLog();
    }
    private boolean setDataAndCheckForExit()
    {
        boolean exit;

        if (mMode == Mode.DISCLAIMER)
        {
            if (ApplicationConfig.getInstance().getPersonalDataDisclaimerAccepted())
            {
                exit = true;
                Logger.logw(this, "setDataAndCheckForExit():exit as app already as personal data disclaimer accepted");
            }
            else
            {
                exit = false;
            }
        }
        else
        {
            // Clearing before addAll replaces any leftover entries from an earlier run, so a
            // request is not queued twice across rebuilds.
            mRemainingRequests.clear();
            mRemainingRequests.addAll(buildTasks());

            exit = mRemainingRequests.isEmpty();

            if (exit)
            {
                Logger.logw(this, "setDataAndCheckForExit():exit as app already has all needfull permissions!");
            }
        }

        return exit;
    }

    private void setLayout()
    {
        Typeface robotoRegular = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR, this);
        Typeface robotoLight = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_LIGHT, this);
        Typeface ralewayBold = FontsCache.getInstance().getFont(FontsCache.FontId.RALEWAY_BOLD, this);

        mContainerPermissions = findViewById(R.id.v_permissions);
        mContainerPermissionsDescription = (TextView) mContainerPermissions.findViewById(R.id.tv_description);
        mContainerPermissionsDescription.setTypeface(robotoLight);

        // Each call binds one group row's icon and label; the returned views are kept for
        // refreshUI and for the label alignment done after layout.
        Pair<ImageView, TextView> pair = setPermissionsGroupLayout(
            mContainerPermissions.findViewById(R.id.v_permissions_group_phone)
            ,ActivityRequestCode.PermissionPhone
            );
        mIconPhone = pair.first;
        mLabelPhone = pair.second;

        pair = setPermissionsGroupLayout(
            mContainerPermissions.findViewById(R.id.v_permissions_group_contacts)
            ,ActivityRequestCode.PermissionContacts
            );
        mIconContacts = pair.first;
        mLabelContacts = pair.second;

        pair = setPermissionsGroupLayout(
            mContainerPermissions.findViewById(R.id.v_permissions_group_microphone)
            ,ActivityRequestCode.PermissionMicrophone
            );
        mIconMicrophone = pair.first;
        mLabelMicrophone = pair.second;

        pair = setPermissionsGroupLayout(
            mContainerPermissions.findViewById(R.id.v_permissions_group_bluetooth)
            ,ActivityRequestCode.PermissionsBluetooth
            );
        mIconBluetooth = pair.first;
        mLabelBluetooth = pair.second;

        pair = setPermissionsGroupLayout(
            mContainerPermissions.findViewById(R.id.v_permissions_group_notifications)
            ,ActivityRequestCode.PermissionsNotifications
            );
        mIconNotifications = pair.first;
        mLabelNotifications = pair.second;

        TextView textViewConnectMtalk = (TextView) mContainerPermissions.findViewById(R.id.tv_connect_mtalk);
        textViewConnectMtalk.setTypeface(robotoLight);

        // On high vertical-density devices, the logo's top margin is copied from its bottom
        // margin, the phone and notifications rows' parents get a 20 dp top margin, the connect
        // icon is unscaled, and the proceed label uses the larger tips size.
        if (PlatformUtils.isHighYDensityDevice())
        {
            textViewConnectMtalk.setTextSize(CommonUtils.getDimensionInSp(this, R.dimen.subtitle_text_size));

            View view = findViewById(R.id.iv_logo_mtalk);
            ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            layoutParams.topMargin = layoutParams.bottomMargin;

            int topMargin = (int) CommonUtils.dpToPx(this, 20);

            view = mContainerPermissions.findViewById(R.id.v_permissions_group_phone);
            ViewParent parent = view.getParent();
            CommonUtils.setViewLayoutMarginTop((View) parent, topMargin);

            view = mContainerPermissions.findViewById(R.id.v_permissions_group_notifications);
            parent = view.getParent();
            CommonUtils.setViewLayoutMarginTop((View) parent, topMargin);

            view = mContainerPermissions.findViewById(R.id.iv_connect_mtalk);
            view.setScaleX(1f);
            view.setScaleY(1f);

            int rightMargin = ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).rightMargin;
            // Both top and bottom margins take the icon's right margin, so the vertical spacing
            // matches the horizontal spacing.
            CommonUtils.setViewLayoutMarginTopBottom(view, rightMargin, rightMargin);

            // The first element is the inner v_button view that holds the click listener, so
            // enabling or disabling mGoAhead toggles the clickable area.
            mGoAhead = setButton(R.id.v_proceed, getText(R.string.proceed), R.dimen.tips_max_text_size).first;
        }
        else
        {
            mGoAhead = setButton(R.id.v_proceed, getText(R.string.proceed), R.dimen.bottom_action_text_size).first;
        }

        mMoreInfo = (TextView) mContainerPermissions.findViewById(R.id.tv_more_info);
        mMoreInfo.setOnClickListener(this);
        mMoreInfo.setTypeface(robotoRegular);
        mMoreInfo.setText(R.string.activity_missing_permissions_more_info);
        // Padding and top margin are both zeroed so the link sits directly under the content above
        // it.
        CommonUtils.setViewPaddingTop(mMoreInfo, 0);
        ((ViewGroup.MarginLayoutParams) mMoreInfo.getLayoutParams()).topMargin = 0;

        mContainerDisclaimer = findViewById(R.id.v_disclaimer);
        mDisclaimerTitle = (TextView) mContainerDisclaimer.findViewById(R.id.tv_disclaimer_title);
        mDisclaimerTitle.setTypeface(ralewayBold);
        mDisclaimerTitle.setText(R.string.activity_missing_permissions_disclaimer_title);

        mProgressBar = mContainerDisclaimer.findViewById(R.id.pb_content_loader);
        // The spinner stays visible and the web view stays hidden until onPageFinished swaps them.
        mProgressBar.setVisibility(View.VISIBLE);

        TextView textView = findViewById(R.id.tv_disclaimer);
        textView.setOnClickListener(this);
        textView.setText(R.string.provisioning_welcome_disclaimer);
        textView.setEnabled(true);
        textView.setTypeface(robotoRegular);

        mWebView = (UnleakedWebView) mContainerDisclaimer.findViewById(R.id.wv_content);
        String url = getString(R.string.activity_missing_permissions_disclaimer_url);

        WebSettings settings = mWebView.getSettings();
        // Password and form saving, zoom and JavaScript are off, and long clicks are disabled for
        // the disclaimer page.
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setSupportZoom(false);
        settings.setJavaScriptEnabled(false);
        mWebView.setLongClickable(false);

        mWebView.setVisibility(View.GONE);
        // Every navigation from inside the page is handed to launchBrowser, and returning true
        // stops the WebView from loading it. The two overloads cover the request-object callback
        // and the older string callback.
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                launchBrowser(request.getUrl(), false);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                launchBrowser(url, false);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                try
                {
                    mProgressBar.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                }
                catch (Throwable th)
                {
                }
            }
        });
        mWebView.loadUrl(url);

        mDisclaimerRequest = mContainerDisclaimer.findViewById(R.id.tv_disclaimer_request);
        mDisclaimerRequest.setTypeface(robotoLight);

        // Low-density screens get the small size; otherwise Italian gets disclaimer_text_size and
        // all other languages get daytime_text_size. For example, an Italian XXHDPI device gets
        // disclaimer_text_size.
        final int textSizeResId =
            mHasLowDensity
            ? R.dimen.common_text_size_small
            : CommonUtils.isCurrentLanguageItalian()
            ? R.dimen.disclaimer_text_size
            : R.dimen.daytime_text_size
            ;

        // The second element is the label, kept so both disclaimer buttons can be given equal
        // widths after layout.
        mDisclaimerDontAgree = setButton(R.id.v_disclaimer_dontagree, getText(R.string.dont_accept), textSizeResId).second;

        mDisclaimerAgree = setButton(R.id.v_disclaimer_agree, CommonUtils.getBoldText(R.string.accept), textSizeResId).second;

        switch(mMode)
        {
            case DISCLAIMER:

                mContainerPermissions.setVisibility(View.GONE);
                mContainerDisclaimer.setVisibility(View.VISIBLE);
                break;

            case PERMISSIONS_PROVISIONING:

                mContainerPermissions.setVisibility(View.GONE);
                mContainerDisclaimer.setVisibility(View.GONE);
                break;

            case PERMISSIONS_PROVISIONED:

                mContainerPermissions.setVisibility(View.VISIBLE);
                mContainerDisclaimer.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The id is an outer button container; both tv_goahead and v_button are looked up inside it.
     * Low density cuts the label parent's horizontal padding to 75%, for example 40 px to 30 px.
     * The outer id is stored as the tag because all three buttons share the v_button id, and
     * onClick reads the tag to tell them apart.
     */
    private Pair<View, TextView> setButton(int id, CharSequence text, int textSizeDimenResId)
    {
        View v = findViewById(id);

        TextView textView = v.findViewById(R.id.tv_goahead);

        if (mHasLowDensity)
        {
            View ll = (View) textView.getParent();
            int padding= (int) (ll.getPaddingLeft() * 0.75f);
            CommonUtils.setViewPaddingLeftRight(ll, padding, padding);
        }

        textView.setTextColor(CommonUtils.getColor(R.color.provisioning_text_color));
        textView.setTypeface(FontsCache.getInstance().getFont(FontsCache.FontId.RALEWAY_MEDIUM, this));
        CommonUtils.setTextSizeByDimension(textView, textSizeDimenResId);
        textView.setText(text);

        v = v.findViewById(R.id.v_button);

        int padding = (int) CommonUtils.dpToPx(this, 12);
        CommonUtils.setViewPaddingTopBottom(v, padding, padding);

        // The background, listener, tag and enabled state are set on the inner v_button view,
        // which is returned as the pair's first element.
        v.setBackgroundResource(R.drawable.ripple_roundedrect_white_gray_border);
        v.setOnClickListener(this);
        v.setTag(id);
        v.setEnabled(true);

        return new Pair<>(v, textView);
    }

    /**
     * Runs once real sizes are known: low density quarters the action buttons' bottom margin, for
     * example 48 px to 12 px. It then aligns the button widths and the label heights and text
     * sizes, and turns on auto-sizing from min_text_size up to each view's current size in 1 sp
     * steps.
     */
    @Override
    protected void onRootViewLayoutComplete() throws Throwable
    {
        super.onRootViewLayoutComplete();

        if (mHasLowDensity)
        {
            View container = findViewById(R.id.v_action_buttons);
            ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) container.getLayoutParams();
            layoutParams.bottomMargin /= 4;
            container.setLayoutParams(layoutParams);
        }

        int min = CommonUtils.getDimensionInSp(this, R.dimen.min_text_size);

        CommonUtils.alignViewsWidth(mDisclaimerDontAgree, mDisclaimerAgree);
        CommonUtils.alignViewsHeight(mLabelPhone, mLabelContacts, mLabelMicrophone, mLabelBluetooth, mLabelNotifications);
        CommonUtils.alignTextSize(mLabelPhone, mLabelContacts, mLabelMicrophone, mLabelBluetooth, mLabelNotifications);

        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            mDisclaimerRequest
            ,min
            ,CommonUtils.getTextViewTextSizeSp(mDisclaimerRequest)
            ,1
            ,TypedValue.COMPLEX_UNIT_SP
            );

        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            mContainerPermissionsDescription
            ,min
            ,CommonUtils.getTextViewTextSizeSp(mContainerPermissionsDescription)
            ,1
            ,TypedValue.COMPLEX_UNIT_SP
            );

        refreshUI();
    }

    private Pair<ImageView, TextView> setPermissionsGroupLayout(View container, ActivityRequestCode reqCode)
    {
        ImageView imageView = container.findViewById(R.id.iv_icon);
        if (PlatformUtils.isHighYDensityDevice())
        {
            imageView.setScaleX(1f);
            imageView.setScaleY(1f);
        }

        TextView textView = container.findViewById(R.id.tv_label);

        textView.setTypeface(FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_LIGHT, this));
        // The label text comes from the group info looked up by the request code's ordinal, the
        // same key used for grant checks.
        textView.setText(
            PermissionsManager
                .getInstance()
                .getPermissionsGroupInfo(reqCode.ordinal())
                .getTextResIdLabel()
                );

        return new Pair<>(imageView, textView);
    }

    /**
     * Sets each of the five icons to its on or off image according to
     * PermissionsManager.isPermissionsGroupGranted for that group's ordinal.
     */
    private void refreshUI()
    {
        mIconPhone.setImageResource(
            PermissionsManager.isPermissionsGroupGranted(ActivityRequestCode.PermissionPhone.ordinal())
            ? R.mipmap.permissions_group_phone_on
            : R.mipmap.permissions_group_phone_off
            );

        mIconContacts.setImageResource(
            PermissionsManager.isPermissionsGroupGranted(ActivityRequestCode.PermissionContacts.ordinal())
            ? R.mipmap.permissions_group_contacts_on
            : R.mipmap.permissions_group_contacts_off
            );

        mIconMicrophone.setImageResource(
            PermissionsManager.isPermissionsGroupGranted(ActivityRequestCode.PermissionMicrophone.ordinal())
            ? R.mipmap.permissions_group_microphone_on
            : R.mipmap.permissions_group_microphone_off
            );

        mIconBluetooth.setImageResource(
            PermissionsManager.isPermissionsGroupGranted(ActivityRequestCode.PermissionsBluetooth.ordinal())
            ? R.mipmap.permissions_group_bluetooth_on
            : R.mipmap.permissions_group_bluetooth_off
            );

        mIconNotifications.setImageResource(
            PermissionsManager.isPermissionsGroupGranted(ActivityRequestCode.PermissionsNotifications.ordinal())
            ? R.mipmap.permissions_group_notifications_on
            : R.mipmap.permissions_group_notifications_off
            );
    }

    /**
     * In DISCLAIMER mode, returns RESULT_OK to the caller or launches the next screen. Otherwise
     * it starts the queue once, disabling proceed and more-info until the final check fails and
     * re-enables them.
     */
    private void goAhead()
    {
        if (mMode == Mode.DISCLAIMER)
        {
            if (mLaunchedForResult)
            {
                setResult(RESULT_OK);
                finish();
            }
            else
            {
                launchNextActivity("ACTION_SKIP_CONSISTENCY_CHECK");
            }
        }
        else
        {
            if (mQueueRunning)
            {
                return;
            }
            mQueueRunning = true;

            mGoAhead.setEnabled(false);
            mMoreInfo.setClickable(false);
            doGoAhead(false);
        }
    }

    /**
     * The recursive flag is true only when called from a result callback; it adds a 300 ms delay
     * before the next request and a 500 ms delay before the final navigation. Calls after an
     * already-granted or failed request pass false and continue at once.
     */
    private void doGoAhead(boolean recursive)
    {
        if (mRemainingRequests.isEmpty())
        {
            // With the queue empty, the helper's verdict over the needful groups decides the
            // outcome: on true, the event is logged, the application is notified, and the screen
            // finishes with RESULT_OK or launches the next one with the top-left animation.
            if (MtalkUtils.onRequestPermissionsResult(this, PermissionsManager.getInstance().getNeedfulPermissionsGroupsKeys()))
            {
                FirebaseAnalyticsManager.getInstance().onProvisioningEvent("permissions_got");

                MtalkApplication app = MtalkApplication.getInstance();
                app.onNeedfulPermissionsGot();

                if (mLaunchedForResult)
                {
                    setResult(RESULT_OK);
                    finish();
                }
                else if (recursive)
                {
                    app.getMainThreadHandler().postDelayed(
                        () ->
                        {
                            launchNextActivity(
                                R.anim.disappear_top_left_in, R.anim.disappear_top_left_out
                                ,"ACTION_SKIP_CONSISTENCY_CHECK"
                                );
                        }
                    ,500);
                }
                else
                {
                    launchNextActivity(
                        R.anim.disappear_top_left_in, R.anim.disappear_top_left_out
                        ,"ACTION_SKIP_CONSISTENCY_CHECK"
                        );
                }
            }
            else
            {
                // Clearing the flag lets goAhead start a new queue. Outside
                // PERMISSIONS_PROVISIONING, the queue is rebuilt from what is still missing and
                // both controls are re-enabled so the user can retry.
                mQueueRunning = false;

                if (mMode ==  Mode.PERMISSIONS_PROVISIONING)
                {
                    // nothing to do while provisioning
                }
                else
                {
                    setDataAndCheckForExit();

                    mGoAhead.setEnabled(true);
                    mMoreInfo.setClickable(true);
                }
            }
        }
        else
        {
            Runnable runnable = null;
            // The head is removed before asking, so each request is asked once per run whatever
            // the user answers; the next step depends on the result callback.
            final ActivityRequestCode reqCode = mRemainingRequests.remove(0);

            switch (reqCode)
            {
                case PermissionPhone:
                case PermissionContacts:
                case PermissionMicrophone:
                case PermissionsBluetooth:

                    // If the group already passes checkPermissionsGroup, the chain continues at
                    // once. Otherwise it resumes only when onRequestPermissionsResult calls
                    // doGoAhead again.
                    runnable = () ->
                    {
                        if (MtalkUtils.checkPermissionsGroup(this, reqCode))
                        {
                            Logger.logw(this, "unexpected condition as %s is already grant!", reqCode);

                            refreshUI();
                            doGoAhead(false);
                        }
                    };
                    break;

                case PermissionsNotifications:
                    // From API 33 (TIRAMISU), notifications go through the same permission-group
                    // path. Below that, the app notification settings open with the ordinal as
                    // request code, so onActivityResult continues the chain; if opening them
                    // throws, the item is skipped.
                    runnable =
(
    ApiLevel.supports(Build.VERSION_CODES.TIRAMISU)
    ?
    () ->
    {
        if (MtalkUtils.checkPermissionsGroup(this, reqCode))
        {
            Logger.logw(this, "unexpected condition as %s is already grant!", reqCode);

            refreshUI();
            doGoAhead(false);
        }
    }
    :
    () ->
    {
        try
        {
            CommonUtils.showAppNotificationsSettings(this, reqCode.ordinal());
        }
        catch (Throwable th)
        {
            refreshUI();
            doGoAhead(false);
        }
    }
);
                    break;

                case PermissionIgnoreBatteryOptimizations:

                    // Any failure to show the battery-optimization request skips the item and
                    // moves on, so one unsupported screen does not stall the queue.
                    runnable =
                        () ->
                        {
                            try
                            {
                                MtalkUtils.showIgnoreBatteryOptimizationsRequest(this);
                            }
                            catch (Throwable th)
                            {
                                refreshUI();
                                doGoAhead(false);
                            }
                        };
                    break;
            }

            // The delay is 300 ms after a result callback and 0 ms for the first request or an
            // immediate continuation.
            Application
                .getInstance()
                .getMainThreadHandler()
                .postDelayed(runnable, (recursive ? NEXT_PERMISSION_REQUEST_DELAY_MS : 0))
                ;
        }
    }

    /**
     * When launched for result, back does nothing. In disclaimer mode, leaving by back first
     * invalidates the current user, and any failure from that is ignored.
     */
    @Override
    public void onBackPressed()
    {
        if (!mLaunchedForResult)
        {
            if (mMode == Mode.DISCLAIMER)
            {
                try
                {
                    ProfileHandler.getInstance().invalidateUser(LoginHandlerBase.LogoutReason.None);
                }
                catch (Throwable th)
                {
                }
            }

            super.onBackPressed();
        }
    }

    /**
     * Any Throwable from a click is logged instead of propagating. Buttons are told apart by the
     * container id stored as the tag in setButton.
     */
    @Override
    public void onClick(View v)
    {
        try
        {
            switch (v.getId())
            {
                case R.id.tv_more_info:

                    FirebaseAnalyticsManager.getInstance().onProvisioningEvent("permissions_details");
                    launchBrowser(getString(R.string.help_center_security_permissions), false);
                    break;

                case R.id.tv_disclaimer:

                    try
                    {
                        launchBrowser(API.WEB_PRIVACY_POLICY.getBaseURL(), false);
                    }
                    catch (Throwable th)
                    {
                    }
                    break;

                case R.id.v_button:

                    switch ((int) v.getTag())
                    {
                        case R.id.v_disclaimer_agree:

                            ApplicationConfig config = ApplicationConfig.getInstance();
                            // The acceptance is stored before goAhead runs, so later onStart and
                            // setDataAndCheckForExit checks treat the disclaimer as done.
                            config.setPersonalDataDisclaimerAccepted(true);
                            CrashMonitor.setProvisioningMobile(config.getProvisioningMobile());
                            CrashMonitor.setProvisioningEmail(config.getProvisioningEmail());

                            goAhead();
                            break;

                        case R.id.v_disclaimer_dontagree:

                            // OK closes the dialog and keeps the user here; cancel goes through
                            // onBackPressed, which in DISCLAIMER mode invalidates the user unless
                            // launched for result.
                            showMessageDialog(
                                getString(R.string.activity_missing_permissions_dont_agree_message)
                                , getString(R.string.ok), (dialog, which) -> { }
                                , null, null
                                , getString(R.string.cancel), (dialog, which) -> onBackPressed()
                                , true
                            );
                            break;

                        case R.id.v_proceed:

                            goAhead();
                            break;
                    }
                    break;
            }
        }
        catch(Throwable th)
        {
            Logger.loge(this, "onClick():%s", StackTraceUtil.printStackTrace(th));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The request code is mapped back to the enum by ordinal, matching how requests are
        // issued, as with reqCode.ordinal() for notification settings; a code outside the enum's
        // range throws.
        ActivityRequestCode requestCodeEx = ActivityRequestCode.values()[requestCode];
        Logger.logd(this, "onRequestPermissionsResult(%s)", requestCodeEx);

        refreshUI();
        doGoAhead(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Settings screens opened for a result come back here and continue the queue exactly like
        // a permission dialog result.
        ActivityRequestCode requestCodeEx = ActivityRequestCode.values()[requestCode];
        Logger.logd(this, "onRequestPermissionsResult(%s)", requestCodeEx);

        refreshUI();
        doGoAhead(true);
    }
}
