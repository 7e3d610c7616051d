package it.rentaria.commons.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewClientCompat extends WebViewClient {
    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // outdated method, executed only if next one is not
        return ApiLevel.supports(Build.VERSION_CODES.N) || onUrlLoading(view, url);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        try {
            return ApiLevel.doesNotSupport(Build.VERSION_CODES.N) || onUrlLoading(view, request.getUrl().toString());
        } catch (Throwable t) {
            Logger.loge(this, "shouldOverrideUrlLoading(WebResourceRequest):%s", StackTraceUtil.printStackTrace(t));
            // On any error the load is blocked.
            return true;
        }
    }

    /**
     * Give any derivated class ability to control loading URLs
     *
     * @return false to allow default action
     */
    public boolean onUrlLoading(WebView view, String url) {
        // By default every navigation is blocked; override and return false to let the WebView
        // load the URL.
        return true;
    }
}
