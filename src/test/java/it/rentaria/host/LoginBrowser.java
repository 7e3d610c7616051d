package it.rentaria.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityDashboard;
import it.rentaria.mtalk.activity.provisioning.ActivityProvisioningEntryPoint;
import it.rentaria.mtalk.activity.provisioning.ActivityProvisioningLandlinesSelection;
import it.rentaria.mtalk.activity.provisioning.ActivityProvisioningLogin;
import it.rentaria.mtalk.activity.provisioning.ActivityProvisioningPersonalDataDisclaimer;
import it.rentaria.mtalk.activity.provisioning.ActivityProvisioningUserConsent;

/**
 * Robolectric's WebView loads no page: this plays the browser's part of the login WebView. It gets
 * the authorize form that the app loaded from the replacement server, posts the credentials, and
 * hands the redirect (or the form again) to the app's WebViewClient, as a WebView would.
 */
public final class LoginBrowser {
	private LoginBrowser() {
	}

	/**
	 * From a new install to the dashboard, as a user who allows everything: grants the permissions,
	 * launches the app, and goes on through the login page and the screens around it.
	 */
	public static ActivityDashboard signInToDashboard(String username, String password) throws Exception {
		grantAllPermissions();
		Activity screen = goOnUntil(AppHost.launch(), ActivityProvisioningLogin.class);
		return (ActivityDashboard) goOnUntil(signIn(screen, username, password), ActivityDashboard.class);
	}

	/**
	 * Goes on from the screen as a user who accepts everything (taps "Log in", accepts each consent
	 * and the personal-data disclaimer, keeps every landline ringing here) until a screen of the
	 * class is on top; fails on a screen it doesn't know.
	 */
	public static Activity goOnUntil(Activity screen, Class<? extends Activity> until) throws Exception {
		for (int step = 0; step < 12 && !until.isInstance(screen); step++) {
			if (screen instanceof ActivityProvisioningEntryPoint)
				screen.findViewById(R.id.v_login).performClick();
			else if (screen instanceof ActivityProvisioningUserConsent)
				screen.findViewById(R.id.sw_agree).performClick();
			else if (screen instanceof ActivityProvisioningPersonalDataDisclaimer)
				screen.findViewById(R.id.v_disclaimer_agree).findViewById(R.id.v_button).performClick();
			else if (screen instanceof ActivityProvisioningLandlinesSelection)
				screen.findViewById(R.id.v_goahead).performClick();
			else
				break;
			screen = AppHost.settle();
		}
		if (!until.isInstance(screen))
			throw new AssertionError("Stopped on " + screen + " before " + until.getSimpleName());
		return screen;
	}

	/** Signs in on the login screen and returns the screen that settles afterwards. */
	public static Activity signIn(Activity loginScreen, String username, String password) throws Exception {
		WebView webView = loginScreen.findViewById(R.id.wv_content);
		ShadowWebView shadow = shadowOf(webView);
		String page = shadow.getLastLoadedUrl();
		shadow.getWebViewClient().onPageFinished(webView, page);
		String form = ServerSide.send("GET", page, null);
		Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(form);
		action.find();
		HttpURLConnection post = ServerSide.request("POST", new URL(new URL(page), action.group(1).replace("&amp;", "&")).toString(),
				"username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"));
		String location = post.getHeaderField("Location");
		if (location != null)
			shadow.getWebViewClient().shouldOverrideUrlLoading(webView, location);
		else
			ServerSide.read(post);
		return AppHost.settle();
	}

	/** Grants every permission that the manifest asks for, as a user who allowed them all. */
	public static void grantAllPermissions() throws Exception {
		String[] permissions = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
				RuntimeEnvironment.getApplication().getPackageName(),
				android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
	}
}
