/*
 * Builds and uploads an error report that the user asked for, while subclasses supply the user
 * data, the settings and the result callback. sendReport runs on the main thread and captures the
 * user fields. It then either starts ErrorReportBuilder, which writes a text file in the "reports"
 * folder off the main thread, or goes straight to ReportSender with no file. That file holds
 * logcat output when personal data is allowed, then the user comment and the custom data.
 * ReportSender runs on the main thread through its handler and creates an UploadLog with this
 * object as the listener. onUploadLogComplete turns the JSON reply into a SendingResult for
 * onReportSent.
 */
package it.rentaria.commons.utils;

import android.util.Pair;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.UploadLog;
import it.rentaria.commons.api.oauth.OAuthUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public abstract class ErrorReportSenderBase implements UploadLog.UploadLogListener
{
    /**
     * Captured by sendReport and read later by ReportSender, so they hold the values of the latest
     * request.
     */
    protected String mUserId;
    protected String mUserEmail;
    protected boolean mPersonalDataAllowed;

    /**
     * logcat flags: -d dumps the current buffer and exits, and -v time puts a timestamp on each
     * line.
     */
    private static final String LOG_CAT_INVOCATION_HEADER = "logcat -d -v time";
    /**
     * Followed by the report file path, so logcat writes into the same file that the user comment
     * is later appended to.
     */
    private static final String LOG_CAT_INVOCATION_OPTION_OUTPUT =
            " -f ";
    /**
     * Rotation size, in kilobytes, for the -f output file.
     */
    private static final String LOG_CAT_INVOCATION_OPTION_LOGS_ROTATION =
            " -r 4096";
    /**
     * Filter spec that keeps every priority for the DEBUG tag, for the Logger tag and for that tag
     * with "jni" appended, and silences all other tags with *:S.
     */
    private static final String LOG_CAT_INVOCATION_TRAILER = String.format(" DEBUG:V %s:V %sjni:V *:S", 
            Logger.getTag(),
            Logger.getTag());

    public enum SendingResult
    {
        SENT,
        ERROR_NETWORK,
        ERROR_MAINTENANCE,
        ERROR_GENERIC
    }

    /**
     * Must be called on the main thread, or IllegalAccessException is thrown before anything is
     * captured. The hooks getUserId, getUserEmail, personalDataAllowed, onReportSending and
     * getUserComment then run in that order on the calling thread.
     */
    public void sendReport() throws Throwable
    {
        checkCallingThread("sendReport()");

        mUserId = getUserId();
        mUserEmail = getUserEmail();
        mPersonalDataAllowed = personalDataAllowed();

        onReportSending();

        String userComment = getUserComment();
        Logger.logd(this, "sendReport():userComment:%s", userComment);

        CrashMonitor
                .logThrowable(new Throwable("User requested"));

        if (uploadLogFile())
        {
            // build the report file in the background,
            // then send it from the main thread
            new ErrorReportBuilder(userComment)
                    .start();
        }
        else
        {
            // send the report without a log file
            Application.getInstance()
                    .getMainThreadHandler()
                    .post(new ReportSender(null, null, userComment));
        }
    }

    @Override
    public void onUploadLogComplete(final JSONObject json)
    {
        // With no error the result is SENT. With an error, a null reply gives ERROR_NETWORK, a
        // maintenance reply gives ERROR_MAINTENANCE, and anything else gives ERROR_GENERIC.
        SendingResult sendingResult = (OAuthUtils.hasError(json) ?
                SendingResult.ERROR_GENERIC :
                SendingResult.SENT);
        if (sendingResult != SendingResult.SENT)
        {
            if (json == null)
                sendingResult = SendingResult.ERROR_NETWORK;
            else if (OAuthUtils.isMaintenanceMode(json))
                sendingResult = SendingResult.ERROR_MAINTENANCE;
        }

        Logger.logd(this,
                "onUploadLogComplete():sendingResult(%s)",
                sendingResult);

        // Exceptions from the subclass callback are swallowed so they do not reach the code that
        // invoked this listener.
        try
        {
            onReportSent(sendingResult);
        }
        catch (Throwable th)
        {
            // ignore exception
        }
    }

    private void checkCallingThread(final String caller) throws Throwable
    {
        if (!CommonUtils.isCurrentThreadMain())
        {
            throw new IllegalAccessException(String.format("Unable to run %s out of main thread!", caller));
        }
    }

    protected abstract String getUserId();
    protected abstract String getUserEmail();
    protected abstract String getUserComment();
    protected abstract String getDeviceId();
    protected abstract String getSubject();
    protected abstract String getBaseUrl() throws Throwable;
    protected abstract boolean isDebugEnabled();
    protected abstract boolean personalDataAllowed();
    /**
     * Called on the main thread in ErrorReportBuilder's constructor. The returned list is read by
     * the two methods below on the builder thread and is cleared at the end of its run, so it
     * should not be shared with other code.
     */
    protected abstract List<Object> getErrorBuilderParams() throws Throwable;
    protected abstract String getErrorBuilderFilenamePrefix(final List<Object> params) throws Throwable;
    protected abstract String getCustomData(final List<Object> params);

    /**
     * When this returns false, no file is built and the report carries only the user comment and
     * the captured user data.
     */
    protected abstract boolean uploadLogFile();

    protected abstract void onReportSending()
            throws Throwable;

    protected abstract void onReportSent(final SendingResult result)
            throws Throwable;


    /**
     * Constructed on the main thread, so getErrorBuilderParams runs there, while run() and the
     * filename and custom-data hooks run on this new thread.
     */
    private class ErrorReportBuilder extends Thread
    {
        private List<Object> mParams;
        private String mUserComment;

        private ErrorReportBuilder(final String userComment)
                throws Throwable
        {
            super();
            checkCallingThread("ErrorReportBuilder()");
            mParams = getErrorBuilderParams();
            mUserComment = userComment;
        }

        @Override
        public void run()
        {
            FileWriter fw = null;
            BufferedWriter bw = null;

            try
            {
                final Application app = Application.getInstance();
                // The boolean in the returned pair tells whether the folder is on internal
                // storage; it is only logged.
                final Pair<File, Boolean> outputFolderAndFlag = CommonUtils.createOutputFolder("reports",
                        true);
                File outputFolder = outputFolderAndFlag.first;
                boolean usingInternalStorage = outputFolderAndFlag.second;
                // Earlier reports are removed so that the folder holds only the file written here.
                CommonUtils.deleteFolderContent(outputFolder, false);
                String outputFolderName = outputFolder.getAbsolutePath();
                Logger.logd(this,
                        "run():outputFolder(%s),usingInternalStorage(%b)",
                        outputFolderName,
                        usingInternalStorage);

                final String filename = outputFolderName + File.separator
                        + getErrorBuilderFilenamePrefix(mParams)
                        + "_" + CommonUtils.getLocalizedFormattedDate(new Date(), false)
                        + ".txt";

                Logger.logd(this, "run():dumping on file(%s)", filename);

                // Without consent no logcat output is collected, and the file starts with the user
                // comment.
                if (mPersonalDataAllowed)
                {
                    try
                    {
                        StringBuilder sb = new StringBuilder(LOG_CAT_INVOCATION_HEADER);

                        // log rotation option only below API 19
                        if (ApiLevel.doesNotSupport(19))
                            sb.append(LOG_CAT_INVOCATION_OPTION_LOGS_ROTATION);

                        sb.append(LOG_CAT_INVOCATION_OPTION_OUTPUT)
                          .append(filename)
                          .append(LOG_CAT_INVOCATION_TRAILER);

                        String logCatInvocation = sb.toString();
                        Logger.logd(this, "run():%s", logCatInvocation);

                        // waitFor lets logcat finish writing the file before it is opened for
                        // appending below; a failure here only skips the logs.
                        Process proc = Runtime.getRuntime().exec(logCatInvocation);
                        proc.waitFor();

                        Logger.logd(this, "run():System logs retrieved");
                    }
                    catch (Throwable th)
                    {
                        Logger.loge(this,
                                "run():Error retrieving system logs:%s",
                                StackTraceUtil.printStackTrace(th));
                    }
                }

                // Opened in append mode so the logcat dump written earlier stays at the start of
                // the file.
                fw = new FileWriter(filename, true);
                bw = new BufferedWriter(fw);

                bw.write(String.format("\r\n******** USER COMMENT *********************************************************************************************************\r\n%s\r\n*******************************************************************************************************************************\r\n\r\n",
                        mUserComment));

                final String customData = getCustomData(mParams);
                if (CommonUtils.isNotEmpty(customData))
                    bw.write(customData);

                // closing buffer writer 
                bw.close();

                // closing filewriter
                fw.close();

                // Strips the folder path and leaves only the file name; for example,
                // /x/reports/crash_d.txt becomes crash_d.txt, which is sent together with the full
                // path.
                final String reportData = filename.replace(outputFolderName + "/", "");
                // send dump data through handler
                app.getMainThreadHandler().post(new ReportSender(reportData, filename, mUserComment));
            }
            catch (Throwable th)
            {
                // On any failure nothing is posted, so no upload starts and onReportSent is not
                // called for this request.
                Logger.loge(this,
                        "send():unable to dump CrashReportData:%s",
                        StackTraceUtil.printStackTrace(th));
            }
            finally
            {
                try
                {
                    if (bw != null)
                        bw.close();
                }
                catch (Throwable th)
                {
                    // ignore exception
                }

                try
                {
                    if (fw != null)
                        fw.close();
                }
                catch (Throwable th)
                {
                    // ignore exception
                }
            }

            // Runs after the try block whether or not the build succeeded, emptying the list the
            // subclass supplied.
            mParams.clear();

            mUserComment = null;
        }
    }

    /**
     * Main-thread step that starts the upload; reportName and filename are both null when no log
     * file was built.
     */
    private class ReportSender implements Runnable
    {
        private String mReportName;
        private String mFilename;
        private String mUserComment;

        private ReportSender(final String reportName,
                             final String filename,
                             final String userComment)
                throws Throwable
        {
            mReportName = reportName;
            mFilename = filename;
            mUserComment = userComment;
        }

        @Override
        public void run()
        {
            try
            {
                // Both paths from sendReport post this through the main thread handler, so the
                // check passes for each of them.
                checkCallingThread("Sender.run()");

                // getDeviceId, getSubject, getBaseUrl and isDebugEnabled are read at send time; if
                // any of them throws, the error is logged and no result callback follows.
                new UploadLog(mReportName,
                        mFilename,
                        mUserComment,
                        mUserId,
                        mUserEmail,
                        getDeviceId(),
                        getSubject(),
                        getBaseUrl(),
                        isDebugEnabled(),
                        ErrorReportSenderBase.this);
            }
            catch (Throwable th)
            {
                Logger.loge(this,
                        "run():%s",
                        StackTraceUtil.printStackTrace(th));
            }

            mReportName = null;
            mFilename = null;
            mUserComment = null;
        }
    }
}
