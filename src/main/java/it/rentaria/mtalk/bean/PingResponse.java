/*
 * Builds a text payload from the advanced config dump and the device/app info when the object is
 * created, then sends it as a UTF-8 HTTP POST to the given URL from the wrapper's doInBackground
 * hook and logs the response message. The payload is captured at construction, not when the task
 * runs. On completion the listener is told once and then the URL, payload and listener are
 * cleared. On cancellation they are cleared without telling the listener.
 */
package it.rentaria.mtalk.bean;

import it.rentaria.commons.compatibility.os.AsyncTaskWrapper;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.config.ApplicationConfig;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POST the advanced config dump and the device/app info to the given URL
 *
 */

@SuppressWarnings("unused")
public class PingResponse extends AsyncTaskWrapper<Void, Void, Void> {

    public interface PingResponseListener {
        void onPingResponseComplete(PingResponse t);
    }

    private String mUrl;
    private PingResponseListener mListener;
    private String mPayload;

    public PingResponse(String url, PingResponseListener listener) {
        mUrl = url;
        mListener = listener;
        try {
            // If building either dump throws, the payload falls back to the exception's message
            // instead of failing construction.
            mPayload = String.format("************** CONFIG_INFO **************\r\n%s*****************************************\r\n\r\n************** DEVICE_APP_INFO **************\r\n%s*****************************************", ApplicationConfig.getInstance().dumpAdvancedConfig(), ErrorReportSender.getDeviceAppInfo(false));
        } catch (Throwable t) {
            mPayload = t.getMessage();

        }
    }

    /**
     * Drops the URL, payload and listener so the finished task holds no references. Both
     * onPostExecute and onCancelled end here.
     */
    private void cleanup() {
        mUrl = null;
        mPayload = null;
        mListener = null;
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            // The listener receives this task before cleanup runs, so the URL and payload are
            // still set during the callback.
            if (mListener != null)
                mListener.onPingResponseComplete(this);
        } catch (Throwable t) {
            Logger.loge(this, "onPostExecute():%s", StackTraceUtil.printStackTrace(t));
        }
        cleanup();
    }

    @Override
    protected void onCancelled(Void result) {
        Logger.logd(this, "onCancelled()");
        cleanup();
    }

    @Override
    protected Void doInBackground(Void... params) {
        HttpURLConnection urlConnection = null;
        BufferedWriter wr = null;
        try {
            // Checked once before opening the connection. A cancel that arrives later does not
            // stop an upload already in progress.
            if (isCancelled())
                return null;

            URL url = new URL(mUrl);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("POST");
            // Output must be enabled before getOutputStream is called, or the body cannot be
            // written.
            urlConnection.setDoOutput(true);

            wr = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
            wr.write(mPayload);

            wr.flush();
            wr.close();

            // Asking for the response message makes the connection read the reply after the body
            // has been closed.
            Logger.logd(this, "doInBackground():responseMessage(%s)", urlConnection.getResponseMessage());

        } catch (Throwable t) {
            Logger.loge(this, "doInBackground():%s", StackTraceUtil.printStackTrace(t));
        } finally {
            // Runs even when an exception was thrown midway. Closing a writer that is already
            // closed has no effect, so the normal path is unharmed.
            if (wr != null) {
                try {
                    wr.close();
                } catch (Throwable t) {
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return null;
    }

}
