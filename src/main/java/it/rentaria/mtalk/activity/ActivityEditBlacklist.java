/*
 * Shows and edits the list of blocked numbers. onCreate builds the screen and registers with the
 * BlacklistHandler singleton, and onDestroy unregisters. Header buttons, empty-state rows and list
 * rows all go through onClick. Add, delete, clear and import each pass a smart-user gate first and
 * then act on the handler. Import needs the app to hold the default dialer role: startImport
 * either runs a BlacklistImportTask at once or enables a dialer alias component and asks for the
 * role. onActivityResult then resumes the import with the policy carried in the request code, and
 * onImportComplete stores the results and disables the alias again.
 */
package it.rentaria.mtalk.activity;

import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.ApiLevel;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.PlatformUtils;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.base.ActivityProvisionedBase;
import it.rentaria.mtalk.adapter.BlacklistAdapter;
import it.rentaria.mtalk.bean.ActivityRequestCode;
import it.rentaria.mtalk.bean.BlacklistImportTask;
import it.rentaria.mtalk.bean.BlacklistItem;
import it.rentaria.mtalk.bean.UserInfo;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.dialog.InputDialogListener;
import it.rentaria.mtalk.dialog.MtalkAlertDialog;
import it.rentaria.mtalk.iptelephony.DeviceFeatures;
import it.rentaria.mtalk.protocol.BlacklistHandler;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.phonenumbers.PhoneNumbersUtils;

import java.util.List;

public class ActivityEditBlacklist extends ActivityProvisionedBase implements BlacklistHandler.BlacklistListener,View.OnClickListener
    ,BlacklistImportTask.BlacklistImportTaskListener {

    @Override
    public View getRootView() {
        return findViewById(R.id.v_root);
    }

    /**
     * Computed once, when the class loads: import needs API level 24 or higher and telephony
     * hardware. It decides whether the import icon and the sync row are wired or hidden, and
     * whether adjustLayout includes the sync row.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static final boolean mImportSupported=ApiLevel.supports(24)&&DeviceFeatures.hasTelephony;

    private ListView mList;
    private BlacklistAdapter mAdapter;
    private View mDelete;
    private View mNoItems;
    /**
     * Holds the running import task. doImport sets it, onImportComplete clears it, and startImport
     * calls cleanPendingTask before each new import.
     */
    private BlacklistImportTask mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout();
        try {
            // Registration follows setLayout, so mAdapter already exists when change callbacks
            // arrive. If registration throws, the error is swallowed and this screen gets no
            // change notifications.
            BlacklistHandler.getInstance().registerListener(this);
        } catch(Throwable ignored) {}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any input dialog still open from addBlockedNumber, then drops the listener
        // registered in onCreate.
        dismissInputDialog();
        try {
            BlacklistHandler.getInstance().unregisterListener(this);
        } catch(Throwable ignored) {}
    }

    /**
     * Wires the header icons, shows the smart-features banner only to non-smart users, and
     * attaches the list adapter. It then styles the three empty-state rows (sync, call log, add).
     * Each row reuses one row layout with a label, a sublabel that is hidden here, and a left icon
     * that is shown with an icon resource.
     */
    private void setLayout() {
        Typeface robotoRegular=FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR,this);
        Typeface robotoMedium=FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_MEDIUM,this);
        View header=findViewById(R.id.v_header);
        header.findViewById(R.id.iv_back).setOnClickListener(this);
        ((TextView)header.findViewById(R.id.tv_title)).setTypeface(robotoRegular);
        View headerActions=header.findViewById(R.id.v_header_actions);
        if(mImportSupported) {
            headerActions.findViewById(R.id.iv_import).setOnClickListener(this);
        } else {
            headerActions.findViewById(R.id.iv_import).setVisibility(View.GONE);
        }
        headerActions.findViewById(R.id.iv_add).setOnClickListener(this);
        mDelete=headerActions.findViewById(R.id.iv_delete);
        mDelete.setOnClickListener(this);
        View smartFeatures=findViewById(R.id.v_smart_features);
        try {
            // If the profile lookup throws, the banner keeps the visibility set in the layout
            // file. The no-items label padding further down depends on that visibility.
            if(ProfileHandler.getInstance().getUser().isSmartUser()) {
                smartFeatures.setVisibility(View.GONE);
            } else {
                smartFeatures.setVisibility(View.VISIBLE);
                TextView description=(TextView)smartFeatures.findViewById(R.id.tv_description);
                description.setTypeface(robotoRegular);
                description.setText(CommonUtils.getHtmlFormattedText(R.string.settings_smart_features_description_blacklist));
            }
        } catch(Throwable ignored) {
        }
        mList=(ListView)findViewById(R.id.lv_blacklist);
        mAdapter=new BlacklistAdapter(this);
        mList.setAdapter(mAdapter);
        // margin is added to each row's left padding and used as the bottom margin of the
        // clickable rows. iconMargin separates each left icon from its label.
        int margin=(int)getResources().getDimension(R.dimen.settings_left_offet);
        int iconMargin=(int)getResources().getDimension(R.dimen.header_padding);
        mNoItems=findViewById(R.id.v_no_items);
        View labelNoItems=mNoItems.findViewById(R.id.v_label_no_blocked_numbers);
        // When the banner is hidden, the empty-state label gets a header-sized top padding.
        if(smartFeatures.getVisibility()==View.GONE) {
            CommonUtils.setViewPaddingTop(labelNoItems,(int)getResources().getDimension(R.dimen.header_padding));
        }
        TextView textView=(TextView)labelNoItems.findViewById(R.id.tv_label);
        textView.setTypeface(robotoMedium);
        textView.setAllCaps(false);
        textView.setText(R.string.blacklist_no_items);
        View labelInfo=mNoItems.findViewById(R.id.v_label_info);
        CommonUtils.setViewPaddingTop(labelInfo,(int)getResources().getDimension(R.dimen.header_double_padding));
        textView=(TextView)labelInfo.findViewById(R.id.tv_label);
        textView.setTextColor(CommonUtils.getColor(R.color.gray));
        textView.setAllCaps(false);
        textView.setTypeface(robotoMedium);
        textView.setText(R.string.blacklist_no_items_info);
        View sync=mNoItems.findViewById(R.id.v_sync);
        // The sync row is clickable only when import is supported. Otherwise it is GONE, and
        // adjustLayout leaves it out of the height matching.
        if(mImportSupported) {
            sync.setClickable(true);
            sync.setOnClickListener(this);
            ((ViewGroup.MarginLayoutParams)sync.getLayoutParams()).bottomMargin=margin;
            CommonUtils.selectableViewBackground(sync,false);
            CommonUtils.setViewPaddingLeft(sync,sync.getPaddingLeft()+margin);
            textView=(TextView)sync.findViewById(R.id.tv_label);
            textView.setTypeface(robotoRegular);
            textView.setTextColor(CommonUtils.getColor(R.color.gray));
            textView.setText(R.string.blacklist_sync);
            textView.setSingleLine(false);
            textView=(TextView)sync.findViewById(R.id.tv_sublabel);
            textView.setVisibility(View.GONE);
            ImageView icon=(ImageView)sync.findViewById(R.id.iv_left_icon);
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(R.mipmap.sync_black);
            CommonUtils.setViewPaddingRight(icon,iconMargin);
        } else {
            sync.setVisibility(View.GONE);
        }
        // The call-log row gets the same text and icon styling as the others, but no click
        // listener or selectable background is set on it here.
        View callLog=mNoItems.findViewById(R.id.v_call_log);
        CommonUtils.setViewPaddingLeft(callLog,callLog.getPaddingLeft()+margin);
        textView=(TextView)callLog.findViewById(R.id.tv_label);
        textView.setTypeface(robotoRegular);
        textView.setTextColor(CommonUtils.getColor(R.color.gray));
        textView.setSingleLine(false);
        textView.setText(R.string.blacklist_call_log);
        textView=(TextView)callLog.findViewById(R.id.tv_sublabel);
        textView.setVisibility(View.GONE);
        ImageView icon=(ImageView)callLog.findViewById(R.id.iv_left_icon);
        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(R.mipmap.call_log_black);
        CommonUtils.setViewPaddingRight(icon,iconMargin);
        View add=mNoItems.findViewById(R.id.v_add);
        add.setClickable(true);
        add.setOnClickListener(this);
        ((ViewGroup.MarginLayoutParams)add.getLayoutParams()).bottomMargin=margin;
        CommonUtils.selectableViewBackground(add,false);
        CommonUtils.setViewPaddingLeft(add,add.getPaddingLeft()+margin);
        textView=(TextView)add.findViewById(R.id.tv_label);
        textView.setTypeface(robotoRegular);
        textView.setTextColor(CommonUtils.getColor(R.color.gray));
        textView.setText(R.string.blacklist_add);
        textView.setSingleLine(false);
        textView=(TextView)add.findViewById(R.id.tv_sublabel);
        textView.setVisibility(View.GONE);
        icon=(ImageView)add.findViewById(R.id.iv_left_icon);
        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(R.mipmap.add_black);
        CommonUtils.setViewPaddingRight(icon,iconMargin);
    }

    @Override
    protected void onRootViewLayoutComplete() throws Throwable {
        super.onRootViewLayoutComplete();
        adjustLayout();
    }

    /**
     * Gives every empty-state row the height of the tallest one. For example, heights of 120, 96
     * and 144 px all become 144. When import is unsupported, slot 0 is null and is skipped in both
     * passes.
     */
    private void adjustLayout() {
        int maxHeight=0;
        View[] views=new View[3];
        views[0]=(!mImportSupported ? null : mNoItems.findViewById(R.id.v_sync));
        views[1]=mNoItems.findViewById(R.id.v_add);
        views[2]=mNoItems.findViewById(R.id.v_call_log);
        for(int i=0;i<views.length;i++) {
            if(views[i]==null) continue;
            maxHeight=Math.max(maxHeight,views[i].getHeight());
        }
        for(int i=0;i<views.length;i++) {
            if(views[i]==null) continue;
            ViewGroup.LayoutParams params=views[i].getLayoutParams();
            params.height=maxHeight;
            views[i].setLayoutParams(params);
        }
    }

    /**
     * Cross-fades over 100 ms between the empty panel and the list, only when the shown state has
     * to change. The delete icon is hidden while the list is empty and shown once it has items.
     * repeated calls in the same state do nothing.
     */
    private void updateUI() {
        if(mAdapter.isEmpty()) {
            if(mNoItems.getVisibility()!=View.VISIBLE) {
                CommonUtils.crossFadeViews(mNoItems,mList,100,View.GONE);
                mDelete.setVisibility(View.GONE);
            }
        } else if(mNoItems.getVisibility()==View.VISIBLE) {
            CommonUtils.crossFadeViews(mList,mNoItems,100,View.GONE);
            mDelete.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBlacklistChanged() {
        // Only refreshes the adapter's rows; the switch between the empty panel and the list goes
        // through updateUI.
        if(mAdapter!=null) {
            mAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onClick(View view) {
        // iv_import and v_sync both start an import, and iv_add and v_add both open the add
        // dialog. A click on a list row (v_blacklist_item) asks to delete that row's number; the
        // adapter is built with this activity.
        switch(view.getId()) {
            case R.id.iv_back: {
                onBackPressed();
            }
            break;
            case R.id.iv_import:
            case R.id.v_sync: {
                importBlacklist();
            }
            break;
            case R.id.iv_delete: {
                clearBlacklist();
            }
            break;
            case R.id.iv_add:
            case R.id.v_add: {
                addBlockedNumber();
            }
            break;
            case R.id.v_blacklist_item: {
                deleteBlockedNumber(view);
            }
            break;
        }
    }

    /**
     * Finds the clicked row's position through the adapter and reads its number before the dialog
     * opens, so the OK listener deletes that exact number. The prompt shows the number formatted
     * for the "IT" region. The list refreshes later through onBlacklistChanged, and Cancel does
     * nothing.
     */
    private void deleteBlockedNumber(View view) {
        if(checkForSmartUser()) return;
        int position=mAdapter.getViewPosition(view);
        final String number=mAdapter.getBlockedNumber(position);
        DialogInterface.OnClickListener onClickListenerOk=new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                try {
                    BlacklistHandler.getInstance().deleteNumber(number);
                } catch(Throwable ignored) {
                }
            }
        };
        DialogInterface.OnClickListener onClickListenerCancel=new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
            }
        };
        showMessageDialog(String.format(
            getString(R.string.blacklist_delete_number_format),
            PhoneNumbersUtils.getFormattedPhoneNumber(number,"IT")
        ),getString(R.string.ok),onClickListenerOk,null,null,getString(R.string.cancel),onClickListenerCancel,true);
    }

    /**
     * Input that fails validation for the "IT" region is dropped without any message. Valid input
     * is stored in E.164 form, so the same number typed with or without a prefix is saved the same
     * way. Dismiss and cancel do nothing.
     */
    private void addBlockedNumber() {
        if(checkForSmartUser()) return;
        showInputDialog(getString(R.string.blacklist_add_number),getString(R.string.blacklist_add_number_subtext),null,
            new InputDialogListener() {
                @Override
                public void onInput(Object number) {
                    try {
                        String num=(String)number;
                        if(PhoneNumbersUtils.isValidPhoneNumber(num,"IT")) {
                            BlacklistHandler.getInstance().addNumber(PhoneNumbersUtils.getE164PhoneNumber(
                                num,"IT"
                            ));
                        }
                    } catch(Throwable ignored) {
                    }
                }

                @Override
                public void onDismiss() {
                }

                @Override
                public void onCancel() {
                }
            }
        );
    }

    /**
     * Returns true, after showing the upgrade dialog with the user's free number, when the user is
     * not a smart user, and callers then stop. If the profile lookup throws, it returns false and
     * the action goes ahead.
     */
    private boolean checkForSmartUser() {
        try {
            UserInfo userInfo=ProfileHandler.getInstance().getUser();
            if(!userInfo.isSmartUser()) {
                showUpgradeDialog(userInfo.getFreeNumber());
                return true;
            }
        } catch(Throwable ignored) {
        }
        return false;
    }

    private void importBlacklist() {
        if(checkForSmartUser()) return;
        // The explanation dialog keeps appearing until the user ticks the "do not show anymore"
        // box and presses proceed. Cancel leaves the setting unchanged and starts nothing.
        if(ApplicationConfig.getInstance().getShowImportBlacklistDetails()) {
            DialogInterface.OnClickListener onClickListenerCopy=new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,int which) {
                    if(((MtalkAlertDialog)dialog).isCheckedOnClick()) {
                        ApplicationConfig.getInstance().setShowImportBlacklistDetails(false);
                    }
                    // Imports started from this screen always use the Copy policy; Sync is reached
                    // only through the Sync request code in onActivityResult.
                    startImport(BlacklistHandler.ImportPolicy.Copy);
                }
            };
            DialogInterface.OnClickListener onClickListenerCancel=new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,int which) {
                }
            };
            showMessageDialog(
                CommonUtils.getHtmlFormattedText(R.string.blacklist_import_details),getString(R.string.proceed),
                onClickListenerCopy,null,null,getString(R.string.cancel),
                onClickListenerCancel,getString(R.string.do_not_show_anymore),true
            );
        } else {
            startImport(BlacklistHandler.ImportPolicy.Copy);
        }
    }

    /**
     * Any pending task is cleaned first. If the app is already the default dialer, the import runs
     * now; otherwise it resumes in onActivityResult after the role request.
     */
    private void startImport(BlacklistHandler.ImportPolicy importPolicy) {
        cleanPendingTask();
        if(PlatformUtils.isDefaultDialer()) {
            doImport(importPolicy);
        } else {
            setAppAsDefaultDialer(true,importPolicy);
        }
    }

    /**
     * The progress dialog shown here stays up until onImportComplete dismisses it. The task runs
     * through parallelRun and reports back to this activity as its listener, with null user data.
     */
    private void doImport(BlacklistHandler.ImportPolicy importPolicy) {
        showProgressDialog(R.string.loading);
        mTask=new BlacklistImportTask(this,importPolicy,null);
        mTask.parallelRun();
    }

    private void clearBlacklist() {
        if(checkForSmartUser()) return;
        DialogInterface.OnClickListener onClickListenerOk=new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                try {
                    BlacklistHandler.getInstance().clear();
                } catch(Throwable ignored) {
                }
            }
        };
        DialogInterface.OnClickListener onClickListenerCancel=new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
            }
        };
        showMessageDialog(getString(R.string.blacklist_clear),getString(R.string.ok),onClickListenerOk,null,null,
            getString(R.string.cancel),onClickListenerCancel,true
        );
    }

    @Override
    public void onImportComplete(List<BlacklistItem> result,Object userData) {
        mTask=null;
        dismissProgressDialog();
        if(result!=null) {
            Logger.logd(this,"onImportComplete():result(%s)",result.size());
            try {
                BlacklistHandler.getInstance().addAll(result);
            } catch(Throwable ignored) { }
        }
        setAppAsDefaultDialer(false,null);
        CommonUtils.showToast(R.string.blacklist_import_ok,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL,true);
    }

    /**
     * Enables or disables the manifest alias component named in the string, through
     * PackageManager. DONT_KILL_APP keeps the app process running while the component state
     * changes.
     */
    private void setDialerComponentEnabled(boolean enable) {
        Context context=Application.getInstance().getApplicationContext();
        ComponentName aliasName=new ComponentName(context,"it.rentaria.mtalk.activity.NativeTelephonyAlias");
        int value=(enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        int flags=PackageManager.DONT_KILL_APP;
        context.getPackageManager().setComponentEnabledSetting(aliasName,value,flags);
    }

    /**
     * With enable false, it only disables the alias and returns; no dialog is shown and
     * importPolicy is unused. With enable true, it enables the alias first, then asks for the
     * dialer role: through RoleManager on API 29+, and through the TelecomManager
     * change-default-dialer intent with this package name below that. Any exception is logged and
     * nothing is started.
     */
    private void setAppAsDefaultDialer(boolean enable,BlacklistHandler.ImportPolicy importPolicy) {
        try {
            Intent intent=null;
            String extra=null;
            if(ApiLevel.supports(29)) {
                RoleManager roleMgr=(RoleManager)getSystemService(ROLE_SERVICE);
                if(!enable) {
                    setDialerComponentEnabled(false);
                    return;
                }
                setDialerComponentEnabled(true);
                intent=roleMgr.createRequestRoleIntent(RoleManager.ROLE_DIALER);
            } else {
                if(!enable) {
                    setDialerComponentEnabled(false);
                    return;
                }
                setDialerComponentEnabled(true);
                intent=new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
                extra=TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME;
                intent.putExtra(extra,getPackageName());
            }
            // The policy is carried in the request code: Sync maps to SetDefaultDialerSync's
            // ordinal, and Copy or null maps to SetDefaultDialerCopy's ordinal. onActivityResult
            // maps it back.
            int request=(importPolicy==BlacklistHandler.ImportPolicy.Sync ? ActivityRequestCode.SetDefaultDialerSync.ordinal()
                : ActivityRequestCode.SetDefaultDialerCopy.ordinal());
            startActivityForResult(intent,request);
        } catch(Throwable throwable) {
            Logger.loge(this,"setAppAsDefaultDialer():%s",StackTraceUtil.printStackTrace(throwable));
        }
    }

    /**
     * The role outcome is judged by asking PlatformUtils.isDefaultDialer, not by resultCode. If
     * the role was granted, the import resumes with the policy decoded from requestCode. If not,
     * the alias is disabled and an error toast is shown.
     */
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        if(requestCode==ActivityRequestCode.SetDefaultDialerSync.ordinal()
                ||requestCode==ActivityRequestCode.SetDefaultDialerCopy.ordinal()) {
            if(PlatformUtils.isDefaultDialer()) {
                doImport(requestCode==ActivityRequestCode.SetDefaultDialerSync.ordinal() ? BlacklistHandler.ImportPolicy.Sync
                    : BlacklistHandler.ImportPolicy.Copy);
            } else {
                setAppAsDefaultDialer(false,null);
                CommonUtils.showToast(R.string.blacklist_import_error,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL,true);
            }
        }
    }

    /**
     * Public hook that refreshes the switch between the empty panel and the list; it is not called
     * from this class.
     */
    public void onBlockedNumberFormatterComplete() {
        updateUI();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_blacklist;
    }

    @Override
    protected boolean isActionBarVisible() {
        return true;
    }

    @Override
    protected Integer getNavigationBarColor() {
        return null;
    }

    @Override
    protected boolean skipProfileRefresh() {
        return true;
    }
}
