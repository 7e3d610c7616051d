package it.rentaria.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import it.rentaria.mtalk.R;

/**
 * Robolectric's WebView loads no page: this plays the browser's part of the login WebView. It gets
 * the authorize form that the app loaded from the replacement server, posts the credentials, and
 * hands the redirect (or the form again) to the app's WebViewClient, as a WebView would.
 */
public final class LoginBrowser {
	private LoginBrowser() {
	}

	/** Signs in on the login screen and returns the screen that settles afterwards. */
	public static Activity signIn(Activity loginScreen, String username, String password) throws Exception {
		WebView webView = loginScreen.findViewById(R.id.wv_content);
		ShadowWebView shadow = shadowOf(webView);
		String page = shadow.getLastLoadedUrl();
		shadow.getWebViewClient().onPageFinished(webView, page);
		String form = read((HttpURLConnection) new URL(page).openConnection());
		Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(form);
		action.find();
		HttpURLConnection post = (HttpURLConnection) new URL(new URL(page), action.group(1).replace("&amp;", "&")).openConnection();
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write(("username=" + URLEncoder.encode(username, "UTF-8") + "&password="
					+ URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		String location = post.getHeaderField("Location");
		if (location != null)
			shadow.getWebViewClient().shouldOverrideUrlLoading(webView, location);
		else
			read(post);
		return AppHost.settle();
	}

	/** Grants every permission that the manifest asks for, as a user who allowed them all. */
	public static void grantAllPermissions() throws Exception {
		String[] permissions = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
				RuntimeEnvironment.getApplication().getPackageName(),
				android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
	}

	private static String read(HttpURLConnection connection) throws Exception {
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}
}
