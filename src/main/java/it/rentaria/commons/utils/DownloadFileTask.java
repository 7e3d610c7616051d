/*
 * Downloads one URL to a local file on a background thread and reports the outcome to a listener.
 * The constructor stores the request settings. doInBackground opens an HttpURLConnection and may
 * send If-Modified-Since and extra headers. On a 304 it keeps the existing file, on a 200 it
 * streams the body into the file, and on any other status or an exception it returns null.
 * onPostExecute passes the file, the 304 flag and the possibly updated last-modified time to the
 * listener, then cleanup drops every reference.
 */
package it.rentaria.commons.utils;

import it.rentaria.commons.compatibility.os.AsyncTaskWrapper;
import org.apache.http.Header;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class DownloadFileTask extends AsyncTaskWrapper<Void, Void, File>
{
    /**
     * Sentinel for an unknown last-modified time: no If-Modified-Since header is sent for it, and
     * it also replaces the 0 that getLastModified returns when the response has no Last-Modified
     * header.
     */
    public static final long LAST_MODIFIED_UNDEFINED = -1;

    /**
     * outFile is null on failure, notModified is true only for a 304, and outLastModified is the
     * value to pass back as lastModified on the next request for the same URL.
     */
    public interface DownloadFileTaskListener
    {
        void onDownloadFileComplete(
                File outFile,
                String url,
                boolean notModified,
                long outLastModified,
                Object opaqueData);
    }

    private String mUrl = null;
    private String mOutputPath = null;
    /**
     * If-Modified-Since time in milliseconds on input, overwritten on a 200 with the server's
     * Last-Modified so the listener receives the new value.
     */
    private long mLastModified;
    private boolean mForceDownloadOnEmptyOutFile;
    /**
     * Set only on a 304 and reset at the start of each doInBackground.
     */
    private boolean mNotModified;
    private List<Header> mAdditionalHeaders = null;
    private Object mOpaqueData = null;
    private DownloadFileTaskListener mListener = null;

    private DownloadFileTask()
    {
    }

    /**
     * lastModified may be LAST_MODIFIED_UNDEFINED to make the request unconditional;
     * additionalHeaders may be null, and opaqueData is handed back to the listener untouched.
     */
    public DownloadFileTask(final String url,
                            final String outputPath,
                            final long lastModified,
                            final boolean forceDownloadOnEmptyOutFile,
                            final List<Header> additionalHeaders,
                            final Object opaqueData,
                            final DownloadFileTaskListener listener)
    {
        mUrl = url;
        mOutputPath = outputPath;
        mLastModified = lastModified;
        mForceDownloadOnEmptyOutFile = forceDownloadOnEmptyOutFile;
        mAdditionalHeaders = additionalHeaders;
        mOpaqueData = opaqueData;
        mListener = listener;
    }

    @Override
    protected void onPreExecute()
    {
        Logger.logd(this, "onPreExecute():mUrl(%s) => mOutputPath(%s)", mUrl, mOutputPath);
    }

    @Override
    protected void onPostExecute(File result)
    {
        // Exceptions from the listener are swallowed so that cleanup below still runs.
        try
        {
            if (mListener != null)
                mListener.onDownloadFileComplete(result,
                        mUrl,
                        mNotModified,
                        mLastModified,
                        mOpaqueData);
        }
        catch (Throwable th)
        {
            // err, ignore it!
        }
        cleanup();
    }

    @Override
    protected File doInBackground(Void... params)
    {
        File rv = null;

        URL url = null;
        HttpURLConnection urlConnection = null;
        FileOutputStream fout = null;
        mNotModified = false;
        File outFile = null;
        BufferedInputStream bin = null;
        BufferedOutputStream bout = null;

        try
        {
            outFile = new File(mOutputPath);

            // A 304 would keep a zero-length file left by an earlier attempt, so the conditional
            // header is dropped to fetch the full body again.
            if (mForceDownloadOnEmptyOutFile)
            {
                if (outFile.exists() && outFile.length() == 0)
                {
                    mLastModified = LAST_MODIFIED_UNDEFINED;
                }
            }

            url = new URL(mUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            if (mLastModified != LAST_MODIFIED_UNDEFINED)
                urlConnection.setIfModifiedSince(mLastModified);

            if (mAdditionalHeaders != null)
                for (Header header : mAdditionalHeaders)
                {
                    urlConnection.setRequestProperty(header.getName(),
                            header.getValue());
                }

            // getResponseCode sends the request, so every request property must be set before this
            // line.
            int responseStatus = urlConnection.getResponseCode();

            // getInputStream throws for error statuses, and the error stream is taken instead so
            // that it can be closed in finally.
            try
            {
                bin = new BufferedInputStream(urlConnection.getInputStream());
            }
            catch (Throwable th)
            {
                bin = new BufferedInputStream(urlConnection.getErrorStream());
            }

            switch (responseStatus)
            {
                case HttpURLConnection.HTTP_NOT_MODIFIED:
                    Logger.logd(this, "doInBackground():NOT_MODIFIED");
                    mNotModified = true;
                    // The existing file is returned as it is, and mLastModified keeps the value
                    // passed in.
                    rv = outFile;
                    break;

                case HttpURLConnection.HTTP_OK:
                    Logger.logd(this,
                            "doInBackground():got 200 OK with contentType(%s) and contentLength(%d)",
                            urlConnection.getContentType(),
                            urlConnection.getContentLength());

                    // createNewFile leaves an existing file untouched; the FileOutputStream below
                    // truncates it before writing.
                    outFile.createNewFile();

                    if (!outFile.exists())
                    {
                        Logger.loge(this, "doInBackground():unexpected condition[exists]");
                        break;
                    }

                    // Example: a response without Last-Modified gives 0, which becomes -1, so the
                    // next request goes out without If-Modified-Since.
                    mLastModified = urlConnection.getLastModified();
                    if (mLastModified == 0)
                        mLastModified = LAST_MODIFIED_UNDEFINED;

                    fout = new FileOutputStream(outFile);
                    bout = new BufferedOutputStream(fout);
                    byte[] buffer = new byte[1024];

                    int len;
                    // Copies the body in 1024-byte chunks until read returns -1 at the end of the
                    // stream.
                    while ((len = bin.read(buffer)) != -1)
                    {
                        bout.write(buffer, 0, len);
                    }

                    rv = outFile;
                    break;

                // Any other status, for example 404 or 500, yields a null result and leaves the
                // file as it was.
                default:
                    Logger.loge(this,
                            "doInBackground():got responseStatusCode(%d)",
                            responseStatus);
                    break;
            }
        }
        catch (Exception ex)
        {
            Logger.loge(this, "doInBackground():%s",
                    StackTraceUtil.printStackTrace(ex));
            rv = null;
        }
        finally
        {
            // Flushing can write the last buffered bytes only now, so a failure here returns null
            // instead of a file that may be incomplete.
            try
            {
                if (bout != null)
                {
                    bout.flush();
                    bout.close();
                }
            }
            catch (Exception ex)
            {
                rv = null;
            }

            try
            {
                if (bin != null)
                    bin.close();

                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            catch (Exception ex)
            {
                // ignore
            }
        }

        return rv;
    }

    /**
     * Called after completion or cancellation, so the task no longer holds the listener, the
     * opaque data or the headers.
     */
    private void cleanup()
    {
        mUrl = null;
        mOutputPath = null;
        mListener = null;
        mOpaqueData = null;
        mAdditionalHeaders = null;
    }

    /**
     * On cancellation only the references are released; no listener call is made from here.
     */
    @Override
    protected void onCancelled(File result)
    {
        cleanup();
    }

}
