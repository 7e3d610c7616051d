package it.rentaria.mtalk.activity.provisioning;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.oauth.LoginStatus;
import it.rentaria.commons.utils.ApiLevel;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.commons.widget.UnleakedWebView;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.base.ActivitySocialSignInProvisioningBase;
import it.rentaria.mtalk.bean.ProvisioningStatus;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.mtalk.protocol.api.API;

public class ActivityProvisioningLogin extends ActivitySocialSignInProvisioningBase implements View.OnClickListener {

	public View getRootView() {
		return findViewById(R.id.v_root);
	}

	private UnleakedWebView mWebView;
	private TextView mCreateAccountInfo;
	private ProgressBar mProgressBar;

	protected Integer getNavigationBarColor() {
		return CommonUtils.getColor(R.color.white);
	}

	protected int getSocialLoginResId(boolean google) {
		// Only Google has a button id here; -1 means there is no button.
		return google ? R.id.v_google_login : -1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setLayout();

		String url = null;
		try {
			// If reading the URL or loading fails, the error is logged and the progress bar stays
			// visible.
			url = API.OAUTH_LOGIN_URL.getBaseURL();
			Logger.logd(this, "onCreate():loading url(%s)", url);
			mWebView.loadUrl(url);
		} catch (Throwable t) {
			Logger.logd(this, "onCreate():%s", StackTraceUtil.printStackTrace(t));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mWebView != null) {
			mWebView.release();
			// Clearing the field makes the null check skip a second release.
			mWebView = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Back does nothing while signing in; otherwise the status goes back to ENTRY_POINT before
		// moving on.
		if (!isSigningIn()) {
			ProfileHandler.getInstance().setProvisioningStatus(ProvisioningStatus.ENTRY_POINT);
			launchNextActivity();
		}
	}

	private void setLayout() {

		final Typeface robotoRegular = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR, this);

		mProgressBar = findViewById(R.id.pb_content_loader);
		mProgressBar.setVisibility(View.VISIBLE);

		mWebView = findViewById(R.id.wv_content);

		WebSettings settings = mWebView.getSettings();
		settings.setSavePassword(false);
		settings.setSaveFormData(false);
		settings.setSupportZoom(false);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		mWebView.setLongClickable(false);
		// Hidden until onPageFinished reveals it.
		mWebView.setVisibility(View.GONE);
		mWebView.clearCache(true);
		mWebView.clearFormData();
		mWebView.clearHistory();
		mWebView.clearSslPreferences();
		mWebView.setVerticalScrollBarEnabled(false);

		// start from a clean session: drop cookies and web storage
		CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(Application.getInstance());
		cookieSyncMngr.startSync();
		CookieManager cookieManager = CookieManager.getInstance();
		// Lollipop and later use removeAllCookies with flush; older levels use removeAllCookie.
		if (ApiLevel.supports(Build.VERSION_CODES.LOLLIPOP)) {
			cookieManager.removeAllCookies(null);
			cookieManager.flush();
		} else {
			cookieManager.removeAllCookie();
		}
		cookieManager.removeSessionCookie();
		cookieSyncMngr.stopSync();
		cookieSyncMngr.sync();

		WebStorage.getInstance().deleteAllData();

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				String decodedUrl = Uri.decode(url);
				Logger.logd(this, "shouldOverrideUrlLoading():decodedUrl(%s)", decodedUrl);

				// the OAuth redirect carries the auth code after '='
				if (CommonUtils.isNotEmpty(decodedUrl) && decodedUrl.startsWith("http://localhost/?code=")) {
					String authCode = decodedUrl.substring(decodedUrl.indexOf("=") + 1);
					if (CommonUtils.isEmpty(authCode)) {
						onMnetLoginError("Unexpected auth code");
					} else {
						login("shouldOverrideUrlLoading", authCode);
					}
					// Returning true stops the WebView from loading the localhost redirect.
					return true;
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Logger.logd(this, "onPageFinished():decodedUrl(%s)", url);
				super.onPageFinished(view, url);
				// Whenever the WebView is hidden and a page with a non-empty URL finishes, the
				// progress bar is swapped for the WebView.
				if ((mWebView.getVisibility() == View.GONE) && CommonUtils.isNotEmpty(url)) {
					mProgressBar.setVisibility(View.GONE);
					mWebView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Logger.loge(this, "onReceivedError():url(%s)", failingUrl);
				// Any load error shows a toast with the error code and takes the Back path, which
				// is ignored while signing in.
				onMnetLoginError(String.format(getString(R.string.webview_loading_error_format), errorCode));
			}
		});

		mCreateAccountInfo = findViewById(R.id.tv_create_account_info);
		mCreateAccountInfo.setOnClickListener(this);
		mCreateAccountInfo.setText(R.string.provisioning_create_account_info);
		mCreateAccountInfo.setTextColor(CommonUtils.getColor(R.color.provisioning_text_color));
		mCreateAccountInfo.setEnabled(true);
		mCreateAccountInfo.setTypeface(robotoRegular);
	}

	private void onMnetLoginError(String message) {
		mProgressBar.setVisibility(View.GONE);
		CommonUtils.showToast(message, Gravity.BOTTOM, true);
		onBackPressed();
	}

	@Override
	protected void onRootViewLayoutComplete() throws Throwable {
		super.onRootViewLayoutComplete();

		adjustLayout();
	}

	@Override
	protected void onSignInStart() {
		super.onSignInStart();
		mWebView.setEnabled(false);
		mCreateAccountInfo.setEnabled(false);
	}

	@Override
	protected void onSignInStop(int httpStatusCode) {
		super.onSignInStop(httpStatusCode);
		// Status 0 keeps the controls disabled; onLoginComplete passes 0 on purpose.
		if (httpStatusCode != 0) {
			mWebView.setEnabled(true);
			mCreateAccountInfo.setEnabled(true);
		}
	}

	@Override
	public void onLoginComplete(LoginStatus loginStatus, Object extra) {
		// Passing 0 keeps the controls disabled before they are hidden below.
		onSignInStop(0);
		mWebView.setVisibility(View.GONE);
		setSocialLoginVisible(false);
		mCreateAccountInfo.setVisibility(View.GONE);
		super.onLoginComplete(loginStatus, extra);
	}

	@Override
	public void onUserUpdated(int httpStatusCode) {
		// Only status 0 is handled here. Unless the user is provisioned, the login controls are
		// shown again.
		if (httpStatusCode == 0) {
			// Controls come back only for a user who is still not provisioned after the update.
			if (!ProfileHandler.getInstance().isProvisioned()) {
				mWebView.setVisibility(View.VISIBLE);
				setSocialLoginVisible(true);
				mWebView.setEnabled(true);
				mCreateAccountInfo.setVisibility(View.VISIBLE);
			}
		}
		super.onUserUpdated(httpStatusCode);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_create_account_info: {
				launchBrowser(getString(R.string.help_center_create_account_info), false);
				break;
			}
		}
	}

	@Override
	protected void onLoginStart() {
		// super.onLoginStart is not called; this shows a loading dialog and disables controls
		// through onSignInStart instead.
		showProgressDialog(R.string.loading);
		onSignInStart();
	}	
	
	private void adjustLayout() {

	}

	protected int getLayoutId() {
		return R.layout.activity_provisioning_login;
	}

	protected boolean isHeaderBackVisible() {
		return true;
	}

	protected boolean isHeaderHelpVisible() {
		return true;
	}

}
