/*
 * Static helpers for the app's screens and platform glue: building list rows, validating phone
 * numbers, building and reading app-scheme URIs, scanning server error responses, showing prompts
 * for notifications, battery optimizations, missing permissions, audio troubleshooting and app
 * rating, creating audio effects, deciding on vibration and relaunching the app. Most prompt
 * helpers read an "ask again" flag from the ApplicationConfig singleton and clear it in their
 * click handlers when the user ticks the "do not show" checkbox, so that flag is state shared
 * between a call and its later clicks. The permission helpers use ActivityRequestCode ordinals
 * both to look up permission groups in PermissionsManager and as platform request codes, so a
 * request and its result must use the same enum value. Many methods catch Throwable and return
 * null or false instead of throwing, so callers must test the result.
 */
package it.rentaria.mtalk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.ApiLevel;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.PermissionsManagerBase;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.MtalkApplication;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityEntryPoint;
import it.rentaria.mtalk.activity.provisioning.ActivityProvisioningPermissionsRequest;
import it.rentaria.mtalk.bean.ActivityRequestCode;
import it.rentaria.mtalk.bean.MobileValidationAction;
import it.rentaria.mtalk.bean.UriPreferences;
import it.rentaria.mtalk.bean.UserInfo;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.config.Constants;
import it.rentaria.mtalk.dialog.AsyncDialog;
import it.rentaria.mtalk.dialog.MtalkAlertDialog;
import it.rentaria.mtalk.protocol.PermissionsManager;
import it.rentaria.mtalk.protocol.PowerHandler;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.phonenumbers.PhoneNumbersUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so it keeps no state of its own; anything that persists
 * between calls lives in ApplicationConfig, ProfileHandler or PermissionsManager.
 */
@SuppressWarnings({"WeakerAccess", "unused", "BooleanMethodIsAlwaysInverted", "SameParameterValue"})
public class MtalkUtils
{
    // Create a view for a selectable text item
    public static View buildSelectableTextItemView(Activity activity, CharSequence text,
                                                   boolean isSelected, int index,
                                                   boolean separatorEnabled,
                                                   View.OnClickListener onClickListener)
    {
        // Inflated with no parent, so the returned row is unattached and the caller must add it to
        // a container; layout params from the root of the XML take effect only once it is added.
        View v = activity.getLayoutInflater().inflate(R.layout.component_settings_item_no_content_autofit,
                null);

        // The top padding, the label area and the label separator are removed so the row shows
        // only its content line, like an item in a plain list.
        CommonUtils.setViewPaddingTop(v, 0);
        v.findViewById(R.id.v_label).setVisibility(View.GONE);
        v.findViewById(R.id.v_label_separator).setVisibility(View.GONE);

        View vContent = v.findViewById(R.id.v_content);
        CommonUtils.setViewPaddingTopLeftBottom(vContent, 0, 0, 0);
        // The row index is stored as the tag so one shared click listener can find out which row
        // was tapped by reading getTag() on the clicked view.
        vContent.setTag(index);

        // With a null listener no click handler is attached, so the row only displays text and the
        // selection mark.
        if (onClickListener != null)
            vContent.setOnClickListener(onClickListener);
        CommonUtils.selectableViewBackground(vContent, false);

        TextView tvLabel = vContent.findViewById(R.id.tv_label);
        tvLabel.setTypeface(FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR, activity));
        tvLabel.setText(text);
        tvLabel.setTextColor(CommonUtils.getColor(R.color.darkgray));

        View vRight = vContent.findViewById(R.id.v_right);
        ImageView ivIcon = vRight.findViewById(R.id.iv_icon_right);
        ivIcon.setImageResource(R.mipmap.selected_item);
        // INVISIBLE rather than GONE keeps the icon's space, so labels of selected and unselected
        // rows stay aligned.
        ivIcon.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);

        // Callers pass false for the last row of a list so it does not end with a trailing
        // separator line.
        if (!separatorEnabled)
        {
            View separatorView = v.findViewById(R.id.v_content_separator);
            separatorView.setVisibility(View.GONE);
        }

        return v;
    }

    // An empty or null number returns the caller's default instead of failing, so an optional
    // field can pass by giving true; anything else is checked as a mobile number with the fixed
    // region "IT".
    public static boolean validateMobile(String mobileE164, boolean defaultValueIfEmpty)
    {
        if (CommonUtils.isEmpty(mobileE164))
            return defaultValueIfEmpty;
        return PhoneNumbersUtils.isValidMobile(mobileE164, "IT");
    }

    // Same shape as validateMobile: empty input yields the caller's default, otherwise the number
    // is checked as a landline with region "IT".
    public static boolean validateLandline(String landlineE164, boolean defaultValueIfEmpty)
    {
        if (CommonUtils.isEmpty(landlineE164))
            return defaultValueIfEmpty;
        return PhoneNumbersUtils.isValidLandline(landlineE164, "IT");
    }

    // Looks for an error with code 'exhausted_pool' in the response
    public static boolean hasExhaustedPoolError(JSONObject responseJSONObject)
    {
        // A response with no "errors" array returns false; otherwise each entry's "code" is
        // compared in order. Example: errors [{"code":"x"},{"code":"exhausted_pool"}] returns true
        // on the second entry without looking further.
        JSONArray errorsJSONArray = CommonUtils.getJSONArrayValue(responseJSONObject, "errors");
        if (errorsJSONArray != null)
            for (int i = 0; i < errorsJSONArray.length(); ++i)
            {
                JSONObject errorJSONObject = CommonUtils.getJSONObjectValue(errorsJSONArray, i);
                String errorCodeStr = CommonUtils.getJSONStringValue(errorJSONObject, "code");
                if (CommonUtils.equals("exhausted_pool", errorCodeStr))
                    return true;
            }
        return false;
    }

    // The OK action has an empty listener, so pressing it only dismisses the snackbar; the colour
    // and bold label give every snackbar of the app the same look.
    public static Snackbar showSnackbar(View parentView, CharSequence message)
    {
        return CommonUtils.showSnackbar(parentView, message,
                CommonUtils.getBoldText(R.string.ok),
                CommonUtils.getColor(R.color.mtalk_red_dark),
                v -> {} );
    }

    // Builds "<scheme>://authority?k1=v1&k2=v2" from alternating key/value arguments, with the
    // scheme taken from the url_type_scheme string. Returns null when the authority is empty, when
    // the argument count is odd, or when any key or value is empty. Example: authority "open" with
    // ("id","5") gives "<scheme>://open?id=5"; ("id") alone is one argument, odd, so null is
    // returned.
    public static Uri buildActionUri(String authority, String... queryParams)
    {
        try
        {
            if (CommonUtils.isNotEmpty(authority) && queryParams.length % 2 == 0)
            {
                Uri.Builder builder = new Uri.Builder();
                builder.scheme(Application.getInstance().getString(R.string.url_type_scheme));
                builder.authority(authority);
                for (int i = 0; i < queryParams.length; i += 2)
                {
                    String key = queryParams[i];
                    String value = queryParams[i + 1];
                    if (CommonUtils.isEmpty(key) || CommonUtils.isEmpty(value))
                        throw new Throwable("Invalid queryParams");
                    builder.appendQueryParameter(key, value);
                }
                Uri uri = builder.build();
                return uri;
            }
        }
        catch (Throwable t)
        {
            Logger.logw(null, "MtalkUtils.buildActionUri():%s", StackTraceUtil.printStackTrace(t));
        }
        return null;
    }

    // Decoding a query value turns a literal '+' into a space, so a number written as "+123"
    // unencoded comes back as " 123"; only that first character is turned back into '+'. When the
    // key is missing the value is null, startsWith throws, and the catch returns null.
    public static String getE164QueryParamOrNull(Uri uri, String key)
    {
        try
        {
            // NB: a leading ' ' is turned back into '+'
            String value = getQueryParamOrNull(uri, key);
            if (value.startsWith(" "))
                value = String.format("+%s", value.substring(1));
            return value;
        }
        catch (Throwable t)
        {
        }
        return null;
    }

    // Any exception, such as a null uri or an opaque uri without a query part, is swallowed and
    // reported as null, the same as a missing key.
    public static String getQueryParamOrNull(Uri uri, String key)
    {
        try
        {
            return uri.getQueryParameter(key);
        }
        catch (Throwable t)
        {
        }
        return null;
    }

    // Returns true only when the prompt is shown, meaning notifications are off and asking is
    // still allowed; it returns false when notifications are on, asking was turned off, or
    // anything throws. The result tells the caller whether a dialog is now in front of the
    // activity.
    public static boolean checkForNotificationsEnabled(Activity activity)
    {
        try
        {
            ApplicationConfig config = ApplicationConfig.getInstance();
            if (!CommonUtils.areNotificationsEnabled() && config.getAskForNotificationsEnabled())
            {
                DialogInterface.OnClickListener onYesClickListener = (dialog, which) ->
                {
                    try
                    {
                        // Both buttons read the checkbox, so ticking "do not show anymore" stops
                        // future prompts whether the user goes to the settings or not; the Yes
                        // button also opens the app's notification settings under the
                        // NotificationsSettings ordinal.
                        boolean dontShowAgain = ((MtalkAlertDialog) dialog).isCheckedOnClick();
                        if (dontShowAgain)
                            config.setAskForNotificationsEnabled(false);
                        CommonUtils.showAppNotificationsSettings(activity,
                                ActivityRequestCode.NotificationsSettings.ordinal());
                    }
                    catch (Throwable ignored)
                    {
                    }
                };
                DialogInterface.OnClickListener onNoClickListener = (dialog, which) ->
                {
                    try
                    {
                        boolean dontShowAgain = ((MtalkAlertDialog) dialog).isCheckedOnClick();
                        if (dontShowAgain)
                            config.setAskForNotificationsEnabled(false);
                    }
                    catch (Throwable ignored)
                    {
                    }
                };
                // Message
                MtalkAlertDialog dialog = new MtalkAlertDialog(activity, onYesClickListener, onNoClickListener);
                dialog.setTitle(CommonUtils.getHtmlFormattedText(R.string.notifications_warning_header));
                dialog.hideHeaderTitle();
                dialog.setMessage(CommonUtils.getHtmlFormattedText(R.string.notifications_warning_message));
                dialog.setOkButtonLabel(CommonUtils.getBoldText(R.string.ok));
                dialog.showCheckBox(false, R.string.do_not_show_anymore);
                dialog.setCancelable(false);    // NB: forces to select one of the two options
                dialog.show();
                return true;
            }
        }
        catch (Throwable t)
        {
        }
        return false;
    }

    // Returns true as soon as the dialog is posted to the main thread, before it appears, and
    // false when the activity is finishing, optimizations are already ignored, asking is turned
    // off, or anything throws. The fallback runnable is only run if opening the system request
    // fails inside the OK handler.
    public static boolean checkForBatteryOptimizations(Activity activity, Runnable manualBackgroundProcessingRunnable)
    {
        try
        {
            ApplicationConfig config = ApplicationConfig.getInstance();
            if (!activity.isFinishing() && !PowerHandler.getInstance().isIgnoringBatteryOptimizations() &&
                    config.getAskForIgnoringBatteryOptimizations())
            {
                // NB: the dialog is shown from the main thread
                Application.getInstance().getMainThreadHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            DialogInterface.OnClickListener onYesClickListener = new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    try
                                    {
                                        boolean dontShowAgain = ((MtalkAlertDialog) dialog).isCheckedOnClick();
                                        if (dontShowAgain)
                                            config.setAskForIgnoringBatteryOptimizations(false);
                                        // This throws when the system request cannot be started,
                                        // and the catch below then runs the caller's fallback, if
                                        // one was given, so background work can still be set up by
                                        // hand.
                                        showIgnoreBatteryOptimizationsRequest(activity);
                                    }
                                    catch (Throwable throwable)
                                    {
                                        Logger.loge(this, "onClick():%s", StackTraceUtil.printStackTrace(throwable));
                                        if (manualBackgroundProcessingRunnable != null)
                                            manualBackgroundProcessingRunnable.run();
                                    }
                                }
                            };
                            // Checked again because the activity can finish between posting the
                            // runnable and running it on the main thread; showing a dialog on a
                            // finishing activity is skipped.
                            if (!activity.isFinishing())
                            {
                                // Message
                                MtalkAlertDialog dialog = new MtalkAlertDialog(activity, onYesClickListener, null);
                                // The message format receives the help center FAQ string as its
                                // single argument and is then rendered as HTML.
                                dialog.setMessage(CommonUtils.getHtmlFormattedText(
                                        String.format(activity.getString(R.string.battery_optimizations_message_format),
                                                activity.getString(R.string.help_center_faq))));
                                dialog.setOkButtonLabel(CommonUtils.getBoldText(R.string.proceed_to_allow_or_deny));
                                dialog.setOkButtonAutoSizeText();
                                dialog.showCheckBox(false, R.string.do_not_show_anymore);
                                dialog.setCancelable(false);    // NB: forces to select one of the two options
                                dialog.hideCancelButton();      // NB: forces to select one of the two options
                                dialog.show();
                            }
                        }
                        catch (Throwable t)
                        {
                        }
                    }
                });
                return true;
            }
        }
        catch (Throwable t)
        {
        }
        return false;
    }

    // Asks the system to exempt this package, given as a "package:" data URI, from battery
    // optimizations; the result comes back under the PermissionIgnoreBatteryOptimizations ordinal.
    // Failures are thrown to the caller, which checkForBatteryOptimizations relies on to run its
    // fallback.
    public static void showIgnoreBatteryOptimizationsRequest(Activity activity) throws Throwable
    {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        CommonUtils.startActivityForResult(activity, intent,
                ActivityRequestCode.PermissionIgnoreBatteryOptimizations.ordinal());
    }

    // Returns true at once when every permission of the group is already granted. Otherwise it
    // starts the system request and returns false; the answer arrives later in the activity's
    // permission callback under the same ordinal, where onRequestPermissionsResult can be called
    // with the same enum value.
    public static boolean checkPermissionsGroup(Activity activity, ActivityRequestCode activityRequestCode)
    {
        String[] neededPermissions = PermissionsManager.getInstance().getPermissionsGroupInfo(activityRequestCode.ordinal()).
                getPermissions();
        boolean arePermissionsGranted = PermissionsManager.arePermissionsGranted(neededPermissions);
        if (arePermissionsGranted)
            return true;
        ActivityCompat.requestPermissions(activity, neededPermissions, activityRequestCode.ordinal());
        return false;
    }

    public static boolean onRequestPermissionsResult(Activity activity,
                                                     ActivityRequestCode requestPermissionActivityRequestCode)
    {
        // Wraps the single code in a set so both overloads share one check and one dialog.
        Set<Integer> allActivityRequestCodes = new HashSet<>();
        allActivityRequestCodes.add(requestPermissionActivityRequestCode.ordinal());
        return onRequestPermissionsResult(activity, allActivityRequestCodes);
    }

    // Checks the current grant state of each requested group instead of reading the callback's
    // grant results, and returns true only when all of them are granted. An empty set logs and
    // returns false; otherwise it shows a dialog listing the missing groups and returns false.
    public static boolean onRequestPermissionsResult(Activity activity, Set<Integer> allActivityRequestCodes)
    {
        if (allActivityRequestCodes.isEmpty())
        {
            Logger.logd(activity, "onRequestPermissionsResult():unexpected empty requestCodes");
            return false;
        }

        // Is any permissions is NOT granted?
        List<PermissionsManagerBase.PermissionsGroupInfo> notGrantedInfos = new ArrayList<>();
        {
            PermissionsManager permissionsManager = PermissionsManager.getInstance();
            for (Integer activityRequestcode : allActivityRequestCodes)
            {
                // Each code is an ActivityRequestCode ordinal, so it has to map to a group that
                // PermissionsManager knows about.
                PermissionsManagerBase.PermissionsGroupInfo info = permissionsManager.getPermissionsGroupInfo(activityRequestcode);
                boolean granted = PermissionsManager.arePermissionsGranted(info.getPermissions());
                if (!granted)
                    notGrantedInfos.add(info);
            }
        }

        // OK?
        if (notGrantedInfos.isEmpty())
        {
            Logger.logd(activity, "onRequestPermissionsResult():PERMISSIONS GRANTED!");
            return true;
        }

        // KO
        {
            Logger.logw(activity, "onRequestPermissionsResult():PERMISSIONS NOT GRANTED!");
            StringBuilder permissionsNotGrantedLabels = new StringBuilder();
            // Joins the labels of the missing groups as quoted, comma-separated text. Example:
            // groups labelled A and B give "'A', 'B'"; a single group gives "'A'" and selects the
            // singular title and message.
            for (int i = 0; i < notGrantedInfos.size(); ++i)
            {
                PermissionsManagerBase.PermissionsGroupInfo notGranted = notGrantedInfos.get(i);
                String permissionsNotGrantedLabel = activity.getString(notGranted.getTextResIdLabel());
                permissionsNotGrantedLabels.append(String.format("'%s'", permissionsNotGrantedLabel));
                if (i < notGrantedInfos.size() - 1)
                    permissionsNotGrantedLabels.append(", ");
            }

            // Not currently granted?
            final boolean singlePermission = (notGrantedInfos.size() == 1);
            if (!activity.isFinishing())
            {
                // When the dialog sits on the provisioning permissions screen, every way out
                // (proceed, cancel and dismiss) sets RESULT_OK and finishes the task's activities,
                // so that screen closes whichever choice is made.
                final boolean isProvisioningRequestActivity = activity instanceof ActivityProvisioningPermissionsRequest;
                DialogInterface.OnClickListener onYesClickListener = (dialog, which) ->
                {
                    // Proceed opens the app's system info page, where the user can grant the
                    // missing permissions by hand.
                    CommonUtils.showApplicationInfoActivity(activity);
                    if (isProvisioningRequestActivity)
                    {
                        activity.setResult(Activity.RESULT_OK);
                        activity.finishAffinity();
                    }
                };
                DialogInterface.OnClickListener onNoClickListener = (dialog, which) ->
                {
                    if (isProvisioningRequestActivity)
                    {
                        activity.setResult(Activity.RESULT_OK);
                        activity.finishAffinity();
                    }
                };
                // Message
                MtalkAlertDialog dialog = new MtalkAlertDialog(activity, onYesClickListener, onNoClickListener);
                dialog.setTitle(Application.getInstance().getString(singlePermission ?
                        R.string.permissions_missing_header_single :
                        R.string.permissions_missing_header_multiple));
                dialog.hideHeaderTitle();
                // The format receives two arguments: the joined labels and the help center
                // security permissions string.
                dialog.setMessage(CommonUtils.getHtmlFormattedText(
                        String.format(activity.getString(singlePermission ?
                                        R.string.permissions_missing_text_single_format :
                                        R.string.permissions_missing_text_multiple_format),
                                permissionsNotGrantedLabels,
                                activity.getString(R.string.help_center_security_permissions))
                ));
                dialog.setOkButtonLabel(CommonUtils.getBoldText(R.string.proceed));
                dialog.setCancelButtonLabel(R.string.cancel);
                // Unlike the other prompts here, this one can be cancelled; a back-press closes it
                // through the dismiss listener, which performs the same provisioning exit.
                dialog.setCancelable(true);
                dialog.setOnDismissListener(dismissedDialog ->
                {
                    if (isProvisioningRequestActivity)
                    {
                        try
                        {
                            activity.setResult(Activity.RESULT_OK);
                            activity.finishAffinity();
                        }
                        catch (Throwable ignored)
                        {
                        }
                    }
                });
                dialog.show();
            }
        }

        return false;
    }

    // Prefixes '+' to the stored provisioning mobile, so a stored "123" becomes "+123".
    public static String getProvisioningMobileE164()
    {
        return String.format("+%s", ApplicationConfig.getInstance().getProvisioningMobile());
    }

    // Checks are made in order: a Mnet user without a validated Italian mobile gives
    // ADDING_TO_MNET; otherwise a stored provisioning email gives ADDING_TO_SOCIAL_SIGN_IN;
    // otherwise STANDALONE. The label is used only in the error log, and null is returned when
    // anything throws.
    public static MobileValidationAction getMobileValidationAction(String mobileLabel)
    {
        ApplicationConfig config = ApplicationConfig.getInstance();
        try
        {
            // Mnet user without a validated Italian mobile?
            UserInfo user = ProfileHandler.getInstance().getUser();
            if (user != null && user.isMnet() && !user.hasValidatedItalianMobile())
                return user.hasValidatedItalianMobile() ? MobileValidationAction.NONE : MobileValidationAction.ADDING_TO_MNET;
            // Social sign-in?
            if (CommonUtils.isNotEmpty(config.getProvisioningEmail()))
                return MobileValidationAction.ADDING_TO_SOCIAL_SIGN_IN;
            // Standalone
            return MobileValidationAction.STANDALONE;
        }
        catch (Throwable t)
        {
            Logger.loge(null, "MtalkUtils.getMobileValidationAction(%s):%s", mobileLabel, StackTraceUtil.printStackTrace(t));
        }
        return null;
    }

    // Returns the label of the stored outgoing-call URI preference; when none is stored, or when
    // parsing it throws, the "always ask" string is returned instead.
    public static String getOutgoingCallUriPrefLabel()
    {
        try
        {
            ApplicationConfig config = ApplicationConfig.getInstance();
            String uriPrefStr = config.getOutgoingCallURI();
            if (CommonUtils.isNotEmpty(uriPrefStr))
            {
                UriPreferences uriPreferences = new UriPreferences(uriPrefStr);
                String label = uriPreferences.getLabel();
                return label;
            }
        }
        catch (Throwable t)
        {
            Logger.loge(null, "getOutgoingCallUriPrefLabel():%s", StackTraceUtil.printStackTrace(t));
        }
        return Application.getInstance().getString(R.string.call_as_always_ask);
    }

    // type names a static field of AudioEffect, such as "EFFECT_TYPE_AEC". From Jelly Bean on, the
    // matching platform factory is used and its result is returned as is; the factories return
    // null when the device lacks the effect. Older platforms build the effect by reflection.
    public static AudioEffect createAudioEffect(String type, int audioSession)
    {
        if (ApiLevel.supports(Build.VERSION_CODES.JELLY_BEAN))
        {
            try
            {
                if (type.equals("EFFECT_TYPE_AEC"))
                {
                    return AcousticEchoCanceler.create(audioSession);
                }
                if (type.equals("EFFECT_TYPE_AGC"))
                {
                    return AutomaticGainControl.create(audioSession);
                }
                if (type.equals("EFFECT_TYPE_NS"))
                {
                    return NoiseSuppressor.create(audioSession);
                }
            }
            catch (Exception e)
            {
                Logger.loge(null, "MtalkUtils.createAudioEffect():exception(%s)", e.getMessage());
            }
            catch (Error r)
            {
                Logger.loge(null, "MtalkUtils.createAudioEffect():error(%s)", r.getMessage());
            }
            // Reached for a type string that matches none of the three names, or after a caught
            // exception or error; in both cases no effect is created.
            return null;
        }

        // Older platforms: build the effect through the AudioEffect constructor by reflection
        int priority = Constants.AUDIO_EFFECT_PRIORITY;
        try
        {
            // The type string must be the exact name of a UUID field of AudioEffect; any other
            // name throws NoSuchFieldException, which is logged, and null is returned.
            Field effectTypeField = AudioEffect.class.getDeclaredField(type);
            Field effectTypeNullField = AudioEffect.class.getDeclaredField("EFFECT_TYPE_NULL");

            UUID effectType = (UUID) effectTypeField.get(null);
            UUID effectTypeNull = (UUID) effectTypeNullField.get(null);

            // The constructor is looked up with Integer.TYPE because its priority and session
            // parameters are primitive ints; EFFECT_TYPE_NULL is passed as the second UUID so no
            // specific implementation is requested.
            return (AudioEffect) AudioEffect.class.getConstructor(UUID.class, UUID.class, Integer.TYPE, Integer.TYPE)
                    .newInstance(effectType, effectTypeNull, priority, audioSession);
        }
        catch (Exception e)
        {
            Logger.loge(null, "MtalkUtils.createAudioEffect():exception(%s)", e.getMessage());
        }
        catch (Error r)
        {
            Logger.loge(null, "MtalkUtils.createAudioEffect():error(%s)", r.getMessage());
        }
        return null;
    }

    // Shows the troubleshooting prompt after the rate-app delay, but only while the config flag
    // still allows it; a null context returns at once. Both buttons apply the checkbox, and the
    // yes button also opens the troubleshooting URL.
    public static void audioTroubleshooting(Context context)
    {
        if (context == null)
            return;
        try
        {
            ApplicationConfig config = ApplicationConfig.getInstance();
            if (config.getAskForAudioTroubleshooting())
            {
                Logger.logd(null, "MtalkUtils.audioTroubleshooting(): showing dialog");
                AsyncDialog.DialogInfo dialogInfo = new AsyncDialog.DialogInfo(
                        context.getString(R.string.app_name),
                        context.getString(R.string.audio_troubleshooting),
                        AsyncDialog.DialogType.INFO_DIALOG,
                        new Pair<>(context.getString(R.string.close),
                                (DialogInterface.OnClickListener) (dialog, which) ->
                                {
                                    try
                                    {
                                        boolean dontShowAgain = false;
                                        MtalkAlertDialog thisDialog = (MtalkAlertDialog) dialog;
                                        // isCheckedOnClick can return null, which is treated as
                                        // unticked; unboxing it directly would throw.
                                        if (thisDialog != null && thisDialog.isCheckedOnClick() != null)
                                            dontShowAgain = thisDialog.isCheckedOnClick();
                                        if (dontShowAgain)
                                            config.setAskForAudioTroubleshooting(false);
                                    }
                                    catch (Throwable ignored)
                                    {
                                    }
                                }),
                        null,
                        new Pair<>(context.getString(R.string.audio_troubleshooting_yes),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        try
                                        {
                                            boolean dontShowAgain = false;
                                            MtalkAlertDialog thisDialog = (MtalkAlertDialog) dialog;
                                            if (thisDialog != null && thisDialog.isCheckedOnClick() != null)
                                                dontShowAgain = thisDialog.isCheckedOnClick();
                                            if (dontShowAgain)
                                                config.setAskForAudioTroubleshooting(false);
                                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(Application.getInstance().getString(R.string.audio_troubleshooting_url)));
                                            // The page opens in whatever app handles ACTION_VIEW
                                            // for that URL; a failure to start it is swallowed,
                                            // after the flag has already been updated.
                                            CommonUtils.startActivityWithAnimation(context, intent, R.anim.slide_in_left, 0);
                                        }
                                        catch (Throwable ignored)
                                        {
                                        }
                                    }
                                }));
                dialogInfo.setCheckBoxText(context.getString(R.string.do_not_show_anymore));
                AsyncDialog.show(context, dialogInfo, Constants.RATE_APP_DIALOG_DELAY_MS);
            }
        }
        catch (Throwable t)
        {
        }
    }

    // A stored value of 0 means the user may still be asked; any other value stops the prompt.
    // While it is 0, the dialog appears only when
    // CommonUtils.getRandomInt(RATE_APP_STATISTICAL_RATIO) returns 0, otherwise the skip is
    // logged, so repeated calls only show it sometimes.
    public static void rateApp(Context context)
    {
        if (context == null)
            return;
        try
        {
            ApplicationConfig config = ApplicationConfig.getInstance();
            final int askForRateAppPref = config.getAskForRateApp();
            Logger.logd(null, "MtalkUtils.rateApp():askForRateAppPref(%d)", askForRateAppPref);
            if (askForRateAppPref != 0)
            {
                Logger.logd(null, "MtalkUtils.rateApp(): don't showing dialog as askForRateAppPref=" + askForRateAppPref);
            }
            else
            {
                int randomInt = CommonUtils.getRandomInt(Constants.RATE_APP_STATISTICAL_RATIO);
                if (randomInt == 0)
                {
                    Logger.logd(null, "MtalkUtils.rateApp():askForRateAppPref showing dialog");
                    AsyncDialog.DialogInfo dialogInfo = new AsyncDialog.DialogInfo(
                            context.getString(R.string.app_name),
                            context.getString(R.string.rate_app),
                            AsyncDialog.DialogType.INFO_DIALOG,
                            new Pair<>(context.getString(R.string.rate_app_no),
                                    (DialogInterface.OnClickListener) (dialog, which) ->
                                    {
                                        try
                                        {
                                            boolean dontShowAgain = false;
                                            MtalkAlertDialog thisDialog = (MtalkAlertDialog) dialog;
                                            if (thisDialog != null && thisDialog.isCheckedOnClick() != null)
                                                dontShowAgain = thisDialog.isCheckedOnClick();
                                            Logger.logd(null, "MtalkUtils.rateApp():askForRateAppPref(%d):NO:dontShowAgain(%b)",
                                                    askForRateAppPref, dontShowAgain);
                                            // 2 is stored only when No is pressed with the
                                            // checkbox ticked; an unticked No keeps 0, so a later
                                            // call may ask again.
                                            if (dontShowAgain)
                                                config.setAskForRateApp(2);
                                        }
                                        catch (Throwable t)
                                        {
                                            Logger.loge(null, "MtalkUtils.rateApp():askForRateAppPref:NO:%s", StackTraceUtil.printStackTrace(t));
                                        }
                                    }),
                            null,
                            new Pair<>(context.getString(R.string.rate_app_yes),
                                    (DialogInterface.OnClickListener) (dialog, which) ->
                                    {
                                        try
                                        {
                                            Logger.logd(null, "MtalkUtils.rateApp():askForRateAppPref(%d):YES", askForRateAppPref);
                                            // 1 is stored before the store is opened, so even a
                                            // failed launch stops future prompts.
                                            config.setAskForRateApp(1);

                                            // The market: scheme with the package name opens the
                                            // app's page in a store app; when no app handles it,
                                            // the exception is logged.
                                            String target = String.format("market://details?id=%s",
                                                    MtalkApplication.getInstance().getPackageName());
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse(target));
                                            CommonUtils.startActivityWithAnimation(context, intent, R.anim.slide_in_left, 0);
                                        }
                                        catch (Throwable t)
                                        {
                                            Logger.loge(null, "MtalkUtils.rateApp():askForRateAppPref:YES:%s", StackTraceUtil.printStackTrace(t));
                                        }
                                    }));
                    dialogInfo.setCheckBoxText(context.getString(R.string.do_not_ask_anymore_for_this_version));
                    AsyncDialog.show(context, dialogInfo, Constants.RATE_APP_DIALOG_DELAY_MS);
                }
                else
                {
                    Logger.logd(null, "MtalkUtils.rateApp():askForRateAppPref(%d):rate app but skip due to randomInt(%d)",
                            askForRateAppPref, randomInt);
                }
            }
        }
        catch (Throwable t)
        {
        }
    }

    // Decides from the vibration preference and the ringer state. Value 0 follows the system:
    // vibrate if AudioManager says so for the ringer, if the ringer mode is vibrate, or, from
    // KitKat on, if the ringer mode is normal. 1 always vibrates, 6 vibrates only when the ring
    // volume is 0, 7 only when it is not 0, and any other value never vibrates.
    public static boolean shouldVibrate(Context context)
    {
        boolean vibrate = false;

        int vibrationConfigValue = ApplicationConfig.getInstance().getVibrationOnIncomingCall();
        // There is no null check or catch here, so a null context or a failing service lookup
        // throws to the caller.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();

        Logger.logd(null, "MtalkUtils.shouldVibrate():vibratePref(%d),ringerMode(%d)",
                vibrationConfigValue, ringerMode);

        switch (vibrationConfigValue)
        {
            case 0:
                // Automatic: follow the audio manager and the ringer mode
                boolean vibrateAutoAudioManagerShouldVibrate = audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
                Logger.logd(null, "MtalkUtils.shouldVibrate():PREF_AUTO:audioManagerShouldVibrate(%b)",
                        vibrateAutoAudioManagerShouldVibrate);
                // Example from KitKat on: ringer mode normal gives true; ringer mode silent gives
                // true only when AudioManager's own check says to vibrate.
                vibrate = vibrateAutoAudioManagerShouldVibrate ||
                        (ringerMode == AudioManager.RINGER_MODE_VIBRATE) ||
                        (ApiLevel.supports(Build.VERSION_CODES.KITKAT) && (ringerMode == AudioManager.RINGER_MODE_NORMAL));
                break;
            case 1:
                vibrate = true;
                break;
            case 6:
                vibrate = audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0;
                break;
            case 7:
                vibrate = audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0;
                break;
            default:
                break;
        }
        return vibrate;
    }

    // Restarts at ActivityEntryPoint as a launcher intent in a new task, clearing the current
    // task, so the user cannot go back to earlier screens. Only the data URI of the given intent
    // is carried over, not its action or extras.
    public static void launchApp(Activity activity, Intent appEntryPointIntent)
    {
        Intent intent = new Intent(activity, ActivityEntryPoint.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (appEntryPointIntent != null)
            intent.setData(appEntryPointIntent.getData());
        CommonUtils.startActivity(activity, intent);
    }

    // Returns the platform's default ringtone URI constant, with null as the fallback if reading
    // it throws.
    public static Uri getDefaultRingtoneUri()
    {
        try
        {
            Uri defaultRingtoneUri = Settings.System.DEFAULT_RINGTONE_URI;
            return defaultRingtoneUri;
        }
        catch (Throwable t)
        {
        }
        return null;
    }

    // Same pattern for the default notification sound URI: the platform constant, or null if
    // reading it throws.
    public static Uri getDefaultNotificationUri()
    {
        try
        {
            Uri defaultNotificationUri = Settings.System.DEFAULT_NOTIFICATION_URI;
            return defaultNotificationUri;
        }
        catch (Throwable t)
        {
        }
        return null;
    }
}
