/*
 * Launch activity that reads the intent it was started or reused with and forwards to the next
 * activity. With the user provisioned, the needed permissions granted and a data URI present, it
 * dials a number taken from a tel: or content: URI, or else passes the URI on. Otherwise it does a
 * plain launch. Numbers from tel: URIs come from the platform helper and numbers from content URIs
 * from a contacts data row; both are converted to E.164 with the "IT" region. It finishes itself
 * afterwards, on both first launch and onNewIntent.
 */
package it.rentaria.mtalk.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.View;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.base.ActivityBase;
import it.rentaria.mtalk.contacts.integration.NativeContactsLinker;
import it.rentaria.mtalk.protocol.PermissionsManager;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.mtalk.utils.MtalkUtils;
import it.rentaria.phonenumbers.PhoneNumbersUtils;

public class ActivityEntryPoint extends ActivityBase {

    @Override
    public View getRootView() {
        return findViewById(R.id.v_root);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        goAhead();
    }

    private void goAhead() {
        Intent intent=getIntent();
        if(!checkLaunchingIntent(intent)) {
            launchNextActivity(R.anim.fade_in_1000,0);
        }
        // The action is cleared once handled. finishAffinity then closes this activity and those
        // below it in the task, unless the activity is already finishing.
        intent.setAction(null);
        if(!isFinishing()) finishAffinity();
    }

    /**
     * Forwards a "call" action URI that carries the number. An empty or null number is logged and
     * returns false, so the caller falls back to passing the raw URI.
     */
    private boolean dial(String number) {
        if(CommonUtils.isNotEmpty(number)) {
            if(Application.getInstance().isDeveloperMode()) Logger.logd(this,"dial():number(%s)",number);
            launchNextActivity(R.anim.fade_in_1000,0,"ACTION_SKIP_CONSISTENCY_CHECK_OPEN",MtalkUtils.buildActionUri("call","number",number));
            return true;
        } else Logger.loge(this,"dial():number(%s)",number);
        return false;
    }

    /**
     * Returns true when it has already launched something, so goAhead skips the default launch.
     * The data URI is read only when the user is provisioned. If a tel: or content: number cannot
     * be extracted, the URI itself is forwarded and true is still returned.
     */
    private boolean checkLaunchingIntent(Intent intent) {
        if(intent!=null) {
            boolean isProvisioned=ProfileHandler.getInstance().isProvisioned();
            boolean hasNeedfulPermissions=PermissionsManager.getInstance().hasAllNeedfulPermissions();
            Uri uri=(isProvisioned ? intent.getData() : null);
            Bundle extras=intent.getExtras();
            if(Application.getInstance().isDeveloperMode()) {
                Logger.logd(this,"checkLaunchingIntent():uri(%s)",uri);
                if(extras!=null) {
                    for(String key : extras.keySet()) {
                        Logger.logd(this,"checkLaunchingIntent():key(%s):value(%s)",key,extras.get(key));
                    }
                }
            }
            if(isProvisioned&&hasNeedfulPermissions&&uri!=null) {
                if(CommonUtils.equals("tel",uri.getScheme())) {
                    if(dial(getNumberFromDialerIntent(intent))) {
                        return true;
                    }
                } else if(CommonUtils.equals("content",uri.getScheme())) {
                    if(dial(getNumberFromContactAppUri(uri))) {
                        return true;
                    }
                }
                launchNextActivity(R.anim.fade_in_1000,0,"ACTION_SKIP_CONSISTENCY_CHECK_OPEN",uri);
                return true;
            }
        }
        return false;
    }

    /**
     * The number is preprocessed before E.164 conversion. Any exception is logged and gives null,
     * which makes dial fall back.
     */
    private String getNumberFromDialerIntent(Intent intent) {
        try {
            String number=PhoneNumberUtils.getNumberFromIntent(intent,this);
            if(CommonUtils.isNotEmpty(number)) {
                return PhoneNumbersUtils.getE164PhoneNumber(PhoneNumbersUtils.preProcessNumber(number),
                        "IT");
            }
        } catch(Throwable throwable) {
            Logger.loge(this,"getNumberFromDialerIntent():%s",StackTraceUtil.printStackTrace(throwable));
        }
        return null;
    }

    /**
     * Queries the given URI for the DATA2 column, keeping only rows whose MIME type is the sync
     * account's. Only the first matching row is used. No row, a null cursor or an error gives
     * null, and the cursor is always closed in finally.
     */
    private String getNumberFromContactAppUri(Uri uri) {
        Cursor cursor=null;
        try {
            String[] fields=new String[] {
            ContactsContract.Data.DATA2
            };
            String selection=String.format("%s = ?",
            ContactsContract.Data.MIMETYPE);
            String[] selectionArgs=new String[] {
            NativeContactsLinker.mSyncAccountMimeType
            };
            cursor=getContentResolver().query(uri,fields,selection,selectionArgs,null);
            if(cursor!=null&&cursor.moveToNext()) {
                return PhoneNumbersUtils.getE164PhoneNumber(cursor.getString(0),
                        "IT");
            }
        } catch(Throwable throwable) {
            Logger.loge(this,"getNumberFromContactAppUri():%s",StackTraceUtil.printStackTrace(throwable));
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }
        return null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        goAhead();
    }

    private void test() {
        try {
            Intent intent=new Intent(this,ActivityDashboard.class);
            intent.setAction("INTENT_ACTION_TEST");
            CommonUtils.startActivityWithAnimation(this,intent,R.anim.fade_in_1000,0);
            finishAffinity();
        } catch(Throwable throwable) {
            Logger.loge(this,"test():%s",StackTraceUtil.printStackTrace(throwable));
        }
    }

    @Override
    protected Integer getNavigationBarColor() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_entry_point;
    }

    @Override
    protected boolean isActionBarVisible() {
        return false;
    }
}
