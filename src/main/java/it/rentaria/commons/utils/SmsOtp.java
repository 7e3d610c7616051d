/*
 * Waits for one OTP text message through the SMS Retriever API and reports to a listener either
 * the first run of digits in it, or null on timeout. startMonitoring keeps a single active watch
 * in static state and replaces any earlier one. The watch registers mReceiver for
 * SMS_RETRIEVED_ACTION and runs itself as a thread that waits out the timeout. onSmsReceived and
 * the timeout both end in onMonitoringComplete, which runs the listener on the main thread, then
 * unregisters the receiver, interrupts the thread and clears the static state. Entry points that
 * touch the static state synchronize on SmsOtp.class.
 */
package it.rentaria.commons.utils;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import it.rentaria.commons.Application;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsOtp extends Thread
{
    /**
     * Matches the first run of one or more digits anywhere in the message.
     */
    private static final String SMS_OTP_PATTERN = "\\d+";
    
    public interface SmsOtpListener
    {
        void OnSmsOtpComplete(@Nullable String pOtp);
    }
    
    /**
     * The single active watch, or null when there is none; replaced by startMonitoring and cleared
     * on stop or completion.
     */
    private static SmsOtp mCurrentInstance;
    private int mTimeoutMs;
    private SmsOtpReceiver mReceiver;
    private SmsOtpListener mListener;
    /**
     * Hash code of the object that started the current watch, 0 when there is none; stopMonitoring
     * compares against it.
     */
    private static int mCaller = 0;
    
    private SmsOtp()
    {
        mTimeoutMs = 0;
        mReceiver = null;
    }
    
    private SmsOtp(@NonNull SmsOtpListener pListener,int pTimeoutMs)
    {
        mReceiver = null;
        mListener = pListener;
        mTimeoutMs = pTimeoutMs;
        mReceiver = new SmsOtpReceiver();
    }
    
   /**
    * Returns 0 when a watch was started. Returns -1 when the device lacks telephony, the timeout
    * is not positive, an argument is null, or starting threw. An earlier watch is stopped first,
    * so its listener is not called later.
    */
   public synchronized static int startMonitoring(@NonNull Object pCaller,@NonNull SmsOtpListener pListener,int pTimeoutMs)
   {
       boolean isSMSCapable = PlatformUtils.isTelephonyCapable(Application.getInstance());
       Logger.logd(null, "SmsOtp.startMonitoring():isSMSCapable(%b)", isSMSCapable);
    
       if(pCaller != null && pTimeoutMs > 0 && pListener != null && isSMSCapable)
       {
           try
           {
               if(mCurrentInstance != null)
               {
                   mCurrentInstance.stopMonitor();
                   mCurrentInstance = null;
                   mCaller = 0;
               }
        
               mCurrentInstance = new SmsOtp(pListener,pTimeoutMs);
               mCaller = pCaller.hashCode();
               mCurrentInstance.startMonitor();
        
               return 0;
           }
           catch (Throwable pThrowable)
           {
               // Undoes a partial start, such as a registered receiver, before -1 is returned.
               if(mCurrentInstance != null)
                   mCurrentInstance.stopMonitor();
        
               Logger.loge(null, "SmsOtp.startMonitoring():%s",StackTraceUtil.printStackTrace(pThrowable));
           }
       }
    
       return -1;
    }
    
    public synchronized static void stopMonitoring(@NonNull Object pCaller)
    {
        // Check if the caller is the real caller
        if(pCaller == null || pCaller.hashCode() != mCaller) return;
        
        Logger.logd(null, "SmsOtp.stopMonitoring()");
    
        if(mCurrentInstance != null)
        {
            mCurrentInstance.stopMonitor();
            mCurrentInstance = null;
            mCaller = 0;
        }
    }
    
    private void startMonitor() throws Throwable
    {
        Logger.logd(this, "startMonitor()");
    
        // Start the SMS Retriever; the Task<Void> succeeds if it was able to start
        Task<Void> theTask = SmsRetriever.getClient(Application.getInstance()).startSmsRetriever();
        if(theTask == null) throw new Throwable("Unable to startSmsRetriever");
    
        // Listen for success/failure of the start Task
        theTask.addOnSuccessListener((Void pVoid) -> Logger.logd(this,"startMonitor()=>OK"));
        theTask.addOnFailureListener(new OnFailureListener()
            {
                @Override
                public void onFailure(@NonNull Exception e)
                {
                    Logger.loge(this,"startMonitor()=>KO");
                }
            });
    
        // Exported: the broadcast comes from Google Play services, outside the app.
        if(ApiLevel.supports(Build.VERSION_CODES.TIRAMISU)) Application.getInstance().registerReceiver(mReceiver,new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),Context.RECEIVER_EXPORTED);
        else Application.getInstance().registerReceiver(mReceiver,new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION));
        
        // Starts run() on this thread, which begins the timeout countdown.
        start();
    }
    
    private void stopMonitor()
    {
        Logger.logd(this, "stopMonitor()");
        // Interrupting makes the pending wait in run() throw, so the timeout path is skipped for a
        // stopped watch.
        interrupt();
        
        try
        {
            Application.getInstance().unregisterReceiver(mReceiver);
        }
        catch(Throwable pThrowable)
        {
            Logger.loge(this, "stopMonitor():%s", StackTraceUtil.printStackTrace(pThrowable));
        }
    
        mReceiver = null;
        mListener = null;
    }
    
    @Override
    public void run()
    {
        try
        {
            // Ends after mTimeoutMs milliseconds, or early with InterruptedException when
            // stopMonitor interrupts; the exception skips onMonitoringTimeout.
            synchronized(this) { wait(mTimeoutMs); }
            onMonitoringTimeout(this);
        }
        catch(Throwable pThrowable) { }

        Logger.logd(this, "run():exit");
    }
    
    @Nullable
    private static String parseSms(@NonNull String pSms)
    {
        try
        {
            Pattern thePattern = Pattern.compile(SMS_OTP_PATTERN);
            Matcher theMatcher = thePattern.matcher(pSms);
            // Example: "Code 4821, valid 5 min" yields "4821"; a message with no digits yields
            // null.
            if(theMatcher.find()) return theMatcher.group();
        }
        catch(Throwable pThrowable) { }
    
        return null;
    }
    
    synchronized static void onSmsReceived(@NonNull String pMessage)
    {
        Logger.logd(null, "SmsOtp.onOtpReceived()");
        // A message that arrives with no active watch is dropped.
        if(mCurrentInstance != null) onMonitoringComplete(parseSms(pMessage));
    }
    
    private synchronized static void onMonitoringTimeout(SmsOtp pInstance)
    {
        // A timer of a watch that was replaced or stopped meanwhile completes nothing.
        if(pInstance != mCurrentInstance) return;
        Logger.loge(null, "SmsOtp.onMonitoringTimeout()");
        onMonitoringComplete(null);
    }
    
    private static void onMonitoringComplete(@Nullable String pOtp)
    {
        // The listener must run on the main thread; from any other thread the work is posted there
        // and this call returns at once.
        if(!CommonUtils.isCurrentThreadMain())
        {
            // Captured on this thread while the caller still holds the class lock.
            final SmsOtp theInstance = mCurrentInstance;
            CommonUtils.Callable theCallable = new CommonUtils.Callable(null,"onMonitoringComplete()")
            {
                @Override
                public Object run()
                {
                    synchronized(SmsOtp.class)
                    {
                        // Only the watch that was active when this was posted may complete.
                        if(theInstance == null || mCurrentInstance != theInstance) return null;
                        // On the main thread this re-enters the method and takes the direct path
                        // below.
                        try{ onMonitoringComplete(pOtp); }
                        catch(Throwable pThrowable) { }
                    }
        
                    return null;
                }
            };
    
            CommonUtils.runMethodOnMainThread(theCallable);
    
            return;
        }
        
        try
        {
            // A throwing listener is logged and does not stop the cleanup that follows.
            mCurrentInstance.mListener.OnSmsOtpComplete(pOtp);
        }
        catch(Throwable pThrowable)
        {
            Logger.loge(null, "SmsOtp.onMonitoringComplete():%s", StackTraceUtil.printStackTrace(pThrowable));
        }
    
        // Unregisters the receiver, interrupts the timeout thread and clears the static state
        // after the listener has run.
        if(mCurrentInstance != null)
        {
            mCurrentInstance.stopMonitor();
            mCurrentInstance = null;
            mCaller = 0;
        }
    }
    
    private static String getSignatureHash(@NonNull String pPackageName,@NonNull Signature pSignature) throws Throwable
    {
        final String separator =  " ";
        final int hashedBytes = 9;
        final int base64Bytes = 11;
        final String utf8 = "UTF-8";
        final String SHA = "SHA-256";
        
        String appInfo = String.format("%s%s%s",pPackageName,separator,pSignature.toCharsString());
        MessageDigest messageDigest = MessageDigest.getInstance(SHA);
        messageDigest.update(appInfo.getBytes(Charset.forName(utf8)));
        
        byte[] hashSignature = Arrays.copyOfRange(messageDigest.digest(), 0, hashedBytes);
        String base64Hash = Base64.encodeToString(hashSignature, Base64.NO_PADDING | Base64.NO_WRAP);
        
        return base64Hash.substring(0, base64Bytes);
    }
}
