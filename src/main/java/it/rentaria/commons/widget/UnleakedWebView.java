package it.rentaria.commons.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.ApiLevel;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;

/**
 * Extension of web view built on the application context, so that it does not
 * keep a reference to the activity.
 * <p>
 * Call release() when the activity is about to be destroyed: it sets web chrome
 * and web view client to null, clears the history and loads a blank page.
 */
public class UnleakedWebView extends WebView {
    //-------------------------------------------------------
    // Constants
    //-------------------------------------------------------
    private static final String BLANK_CONTENT = "about:blank";
    //-------------------------------------------------------
    // Member variables
    //-------------------------------------------------------
    private int mInstanceId = -1;
    /**
     * Off unless setDebugEnabled(true) is called. Only release() logs with it after construction.
     */
    private boolean mDebug;
    //-------------------------------------------------------
    // Constructor
    //-------------------------------------------------------
    /**
     * Constructor.
     */
    public UnleakedWebView() {
        // The context argument is always ignored in favour of the application context, so the view
        // never holds the activity.
        super(Application.getInstance());
        init();
    }

    /**
     * Constructor.
     */
    public UnleakedWebView(Context context) {
        super(Application.getInstance());
        init();
    }

    /**
     * Constructor.
     */
    public UnleakedWebView(Context context, AttributeSet attrs) {
        super(Application.getInstance(), attrs);
        init();
    }

    /**
     * Constructor.
     */
    public UnleakedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(Application.getInstance(), attrs, defStyle);
        init();
    }

    /**
     * Constructor.
     */
    public UnleakedWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(Application.getInstance(), attrs, defStyle, privateBrowsing);
        init();
    }
    //-------------------------------------------------------
    // Public methods
    //-------------------------------------------------------
    /**
     * Release method to call in order to release all resource and avoid activity leaks.
     */
    public void release() {
        try {
            // Clients are cleared first, so loading the blank page calls back neither of them and
            // their references are dropped.
            setWebChromeClient(null);
            setWebViewClient(null);
            clearHistory();
            // Replaces the current page so its content stops running.
            loadUrl(BLANK_CONTENT);
            if (mDebug)
                Logger.logMemoryDebug(this, "release():mInstanceId(%d)", mInstanceId);
        } catch (Throwable t) {
            // Errors are only logged, so release() never throws to the caller.
            Logger.loge(this, "release():mInstanceId(%d):%s", mInstanceId, StackTraceUtil.printStackTrace(t));
        }
    }

    /**
     * Sets the background transparent on web view (being supported).
     */
    public void setBackgroundTransparent() {
        setBackgroundColor(0x00000000);
        if (ApiLevel.supports(Build.VERSION_CODES.HONEYCOMB)) {
            // setLayerType exists only from Honeycomb on, so older devices get just the
            // transparent color.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Sets debug mode enabled or not
     */
    public void setDebugEnabled(boolean debug) {
        mDebug = debug;
    }
    //-------------------------------------------------------
    // Private methods
    //-------------------------------------------------------
    /**
     * Initializes class.
     */
    private void init() {
        try {
            // Identity hash used only to match init and release lines in debug logs. It is not
            // guaranteed unique.
            mInstanceId = System.identityHashCode(this);
            mDebug = false;
            if (mDebug)
                Logger.logMemoryDebug(this, "init():mInstanceId(%d)", mInstanceId);
        } catch (Throwable t) {
        }
    }

}
