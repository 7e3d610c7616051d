/*
 * Handles one SMS Retriever broadcast: it ignores other actions, reads the Status extra, and on
 * SUCCESS forwards the message text to SmsOtp.onSmsReceived. Any exception on the way is only
 * logged.
 */
package it.rentaria.commons.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Receives the SMS Retriever broadcast and hands a retrieved message to SmsOtp. A timeout needs
 * nothing here: SmsOtp's own thread reports it.
 */
public class SmsOtpReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context pContext, Intent pIntent)
    {
        try
        {
            if(!SmsRetriever.SMS_RETRIEVED_ACTION.equals(pIntent.getAction())) return;

            Bundle theExtras = pIntent.getExtras();
            // A missing extra leaves theStatus null, so the next line throws and the catch only
            // logs it.
            Status theStatus = (Status) theExtras.get(SmsRetriever.EXTRA_STATUS);
            Logger.logd(this, "onReceive():status(%d)", theStatus.getStatusCode());

            // Any other status code is only logged above and forwards nothing.
            if(theStatus.getStatusCode() == CommonStatusCodes.SUCCESS)
                SmsOtp.onSmsReceived(theExtras.getString(SmsRetriever.EXTRA_SMS_MESSAGE));
        }
        catch(Throwable pThrowable)
        {
            Logger.loge(this, "onReceive():%s", StackTraceUtil.printStackTrace(pThrowable));
        }
    }
}
