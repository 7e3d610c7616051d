/*
 * Stand-in for the operator's HTTP servers (OAuth/accounts, talk, talk2, website and web pages):
 * one JDK HttpServer on 127.0.0.1 at the `port` of src/main/assets/api_environment.properties,
 * each server under its own path prefix (/accounts, /talk, /talk2, /website, /web, /my). It keeps
 * accounts, tokens, validation sessions, landlines, push tokens, calls, persistent data and pings in
 * memory, seeded from stubs/server/accounts.json, and answers from that state with the shapes the
 * app reads: every API answer, errors included, is HTTP 200 with a JSON body. /_test/... plays the
 * phone's side: its SMS inbox, calls to a landline, the pings received, and an expired token, a
 * deactivated account or a changed credit; /_test/uploads reads the support reports received.
 */
package it.rentaria.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All the mutable state below is read and changed only while this object's monitor is held: handle
 * runs dispatch inside synchronized (this) and reset is synchronized, so the HttpServer's threads
 * apply one request's changes at a time.
 */
public class ReplacementServer {
	/**
	 * Both paths are relative, so the JVM's working directory must be the one that holds
	 * src/main/assets and stubs/server.
	 */
	private static final String ENVIRONMENT_FILE = "src/main/assets/api_environment.properties";
	private static final String DATA_FILE = "stubs/server/accounts.json";
	/**
	 * Lifetime of an access token, also sent as expires_in; accessToken turns it into 3,600,000
	 * ms.
	 */
	private static final int ACCESS_TOKEN_SECONDS = 3600;
	/**
	 * Authorization codes from newCode stay usable for 600,000 ms.
	 */
	private static final long CODE_MS = 10 * 60 * 1000L;
	/**
	 * Validation sessions stay usable for 900,000 ms from their creation, after which session()
	 * drops them.
	 */
	private static final long SESSION_MS = 15 * 60 * 1000L;
	/**
	 * A call starts at CAUSE_CREATED and moves to CAUSE_REJECTED on a KO push acknowledgement; a
	 * landline number whose stato is STATO_SUSPENDED refuses calls until validationAction sets it
	 * to STATO_ACTIVE.
	 */
	private static final int CAUSE_REJECTED = 4, CAUSE_CREATED = 7, STATO_ACTIVE = 2, STATO_SUSPENDED = 8;
	/**
	 * Matched against the part after the server prefix: "api/v1/info/user" gives group 1
	 * "info/user". The version number is dropped, so every version reaches the same handler.
	 */
	private static final Pattern API_PATH = Pattern.compile("(?:api|openapi)/v\\d+/(.*)");
	/**
	 * Routes whose last segment is a parameter: "voip/cli/123" gives group 1 "voip/cli" and group
	 * 2 "123"; api() applies it to the route without its server prefix.
	 */
	private static final Pattern PATH_PARAM = Pattern.compile("(voip/(?:cli|deviations|read_user_config|read_persistent_data|save_persistent_data))/([^/]+)");
	/**
	 * Regex and title pairs that dispatch tries in order for GET requests. The last entry catches
	 * any other page under website, web or my, so the more specific entries must stay before it.
	 */
	private static final String[][] PAGES = {
			{"website/legal/contratto_embed\\.html", "Service conditions"},
			{"website/[a-z]+/mobile/recharge/?", "Buy credit"},
			{"website/[a-z]+/mobile/upgrade/?", "Upgrade your free number"},
			{"website/[a-z]+/mobile/free_smart/?", "Get a free number"},
			{"website/[a-z]+/mobile/smart/?", "Get a smart number"},
			{"website/[a-z]+/voip/numeri/?", "Number settings"},
			{"web/mtalk-rates/?", "Rates"},
			{"my/consensi/?", "Communication preferences"},
			{"(website|web|my)/.*", "Information"}};

	/**
	 * Set by start only once the HTTP server is running.
	 */
	private static ReplacementServer sInstance;

	private final int mPort;
	/** Client ids, and "id secret" pairs. */
	private final Set<String> mClients = new HashSet<>();
	/**
	 * Appended to SMS texts meant for the SMS Retriever; reset reads it from the data file.
	 */
	private String mAppHash;
	/**
	 * Comune objects from the data file; comuni() filters them by prefisso, name, postcode and
	 * codice_istat.
	 */
	private JSONArray mComuni;
	/**
	 * Accounts are shared by reference: grants, sessions, web sessions and calls hold the same
	 * JSONObject. Handlers compare accounts with == and change them in place, so they must not be
	 * copied.
	 */
	private final List<JSONObject> mAccounts = new ArrayList<>();
	/**
	 * Authorization codes, single use: accessToken removes the entry before it checks it.
	 */
	private final Map<String, Grant> mCodes = new HashMap<>();
	/**
	 * Access token to grant; auth checks expiresAt, and /_test/expire can move it into the past.
	 */
	private final Map<String, Grant> mAccessTokens = new HashMap<>();
	/**
	 * Refresh tokens never expire (Long.MAX_VALUE) and are single use; each one names the access
	 * token issued with it, so a refresh can revoke that token.
	 */
	private final Map<String, Grant> mRefreshTokens = new HashMap<>();
	/**
	 * One-time tokens from sso/get-token, removed by /accounts/sso-login when used.
	 */
	private final Map<String, JSONObject> mSsoTokens = new HashMap<>();
	/**
	 * Value of the sso cookie to its signed-in account, read by page().
	 */
	private final Map<String, JSONObject> mWebSessions = new HashMap<>();
	/**
	 * Validation sessions by guid; session() removes an expired one when it is next looked up.
	 */
	private final Map<String, Session> mSessions = new HashMap<>();
	/**
	 * Texts sent to a phone number or e-mail address (session.value), emptied when /_test/sms
	 * reads them.
	 */
	private final Map<String, List<String>> mInboxes = new HashMap<>();
	/**
	 * Push token value to its data; a token is listed on each landline uri in its uris set.
	 */
	private final Map<String, PushToken> mPushTokens = new HashMap<>();
	/**
	 * Calls by id, made by /_test/call and kept until reset.
	 */
	private final Map<String, Call> mCalls = new HashMap<>();
	/**
	 * Bodies of save_persistent_data by path parameter; read_persistent_data gives an empty object
	 * for an unknown key.
	 */
	private final Map<String, JSONObject> mPersistentData = new HashMap<>();
	/** Bodies posted to /talk/ping, the URL a ping push gives. */
	private final List<String> mPings = new ArrayList<>();
	/** The support reports received (upload_log), as text. */
	private final List<String> mUploads = new ArrayList<>();
	/**
	 * Draws the six-digit PINs in sendPin.
	 */
	private final SecureRandom mRandom = new SecureRandom();
	/**
	 * Next numeric id for new accounts and landline uris. Each use takes the next value, and reset
	 * leaves it as it is, so ids keep rising across resets.
	 */
	private int mNextId = 2001;

	/** A code or access token of an account; a refresh token's grant names its access token. */
	private static final class Grant {
		final JSONObject account;
		/**
		 * Epoch milliseconds; not final so that /_test/expire can move it into the past.
		 */
		long expiresAt;
		/**
		 * Set only on refresh-token grants.
		 */
		String accessToken;

		Grant(JSONObject account, long expiresAt) {
			this.account = account;
			this.expiresAt = expiresAt;
		}
	}

	/**
	 * A validation session: context is the flow the client names, type and value are the channel
	 * and address the PIN went to, phone and email are what check-proxies checked, validated
	 * follows a right PIN, and done marks a session already used.
	 */
	private static final class Session {
		String guid, context, type, value, pin, phone, email;
		JSONObject account;
		boolean validated, done;
		long expiresAt;
	}

	/**
	 * created is kept when the same entry is saved again, while env, type and updated come from
	 * the latest save_token.
	 */
	private static final class PushToken {
		String env, type, created, updated;
		final Set<String> uris = new LinkedHashSet<>();
	}

	/**
	 * ack holds the result parameter of push_received, or null before it; cause starts at
	 * CAUSE_CREATED.
	 */
	private static final class Call {
		String id, caller, uri, sessionId, ack;
		JSONObject account;
		int cause = CAUSE_CREATED;
	}

	/**
	 * params holds the query parameters and then, for form bodies, the form fields; json is set
	 * only for application/json bodies.
	 */
	private static final class Request {
		String method, path, query, bearer, cookie, contentType, body;
		final Map<String, List<String>> params = new HashMap<>();
		JSONObject json;

		/**
		 * First value of a repeated name, so a query value wins over a form field with the same
		 * name; null when the name is absent.
		 */
		String param(String name) {
			List<String> values = params.get(name);
			return values == null || values.isEmpty() ? null : values.get(0);
		}
	}

	/**
	 * headers are set after Content-Type, so a header named Content-Type here would replace type.
	 */
	private static final class Response {
		final int status;
		final String type, body;
		final Map<String, String> headers = new HashMap<>();

		Response(int status, String type, String body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	/** An answer that ends a request early, e.g. a refused token; always HTTP 200. */
	private static final class ApiError extends Exception {
		final JSONObject body;

		/**
		 * Builds {"error": {"code": code, "message": message}}; the code lives only in the body
		 * and never becomes the HTTP status.
		 */
		ApiError(int code, String message) {
			super(message);
			body = new JSONObject();
			try {
				body.put("error", new JSONObject().put("code", code).put("message", message));
			} catch (JSONException e) {
				// JSONException is checked in org.json, so it is wrapped to keep it out of the
				// constructor's signature.
				throw new IllegalStateException(e);
			}
		}
	}

	/** Starts the server once per class loader and returns it; later calls return the same one. */
	public static synchronized ReplacementServer start() throws Exception {
		// sInstance is set only after a successful bind, so a failed start can be retried by a
		// later call.
		if (sInstance == null) {
			ReplacementServer server = new ReplacementServer();
			// Carries the starter thread's exception back to the caller, because a Runnable cannot
			// throw checked exceptions.
			Exception[] failure = new Exception[1];
			// Threads inherit the daemon flag: started from a daemon thread, the server's own
			// threads never keep the JVM alive.
			Thread starter = new Thread(() -> {
				try {
					HttpServer http = bind(server.mPort);
					http.createContext("/", server::handle);
					http.start();
				} catch (Exception e) {
					failure[0] = e;
				}
			});
			starter.setDaemon(true);
			starter.start();
			// join makes start return only after bind and http.start have finished or failed, so
			// callers can connect as soon as it returns.
			starter.join();
			if (failure[0] != null)
				throw failure[0];
			sInstance = server;
		}
		return sInstance;
	}

	/** The port may be held for a while by the server of another test JVM on this machine. */
	private static HttpServer bind(int port) throws Exception {
		// Retries every 250 ms for up to 120 s, and only on BindException; any other failure
		// propagates at once.
		for (long deadline = System.currentTimeMillis() + 120000;; Thread.sleep(250)) {
			try {
				// Backlog 0 leaves the system default.
				return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			} catch (BindException e) {
				if (System.currentTimeMillis() > deadline)
					throw e;
			}
		}
	}

	private ReplacementServer() throws Exception {
		Properties environment = new Properties();
		try (InputStream in = new FileInputStream(ENVIRONMENT_FILE)) {
			environment.load(in);
		}
		// A missing port key makes parseInt throw, and start fails with that exception.
		mPort = Integer.parseInt(environment.getProperty("port"));
		// For each key ending in .OAUTH_CLIENT_ID_MTALK_ANDROID, the id alone is added (checked by
		// authorize, sso-login and social/google) and so is "id secret" (checked by the token
		// endpoint and sso/get-token). The secret comes from the same key with _ID_ swapped for
		// _SECRET_.
		for (String key : environment.stringPropertyNames()) {
			if (key.endsWith(".OAUTH_CLIENT_ID_MTALK_ANDROID")) {
				mClients.add(environment.getProperty(key));
				mClients.add(environment.getProperty(key) + " " + environment.getProperty(key.replace("_ID_", "_SECRET_")));
			}
		}
		// Loads the accounts, the comuni and the app hash from the data file.
		reset();
	}

	/** Forgets everything and goes back to the data file's accounts, as a restarted server. */
	public synchronized void reset() throws Exception {
		// Clears every map of run-time state; mClients and mPort stay, and mNextId keeps counting.
		for (Map<?, ?> state : new Map<?, ?>[] {mCodes, mAccessTokens, mRefreshTokens, mSsoTokens, mWebSessions, mSessions, mInboxes,
				mPushTokens, mCalls, mPersistentData})
			state.clear();
		mPings.clear();
		mUploads.clear();
		// Re-reading the file gives fresh JSONObjects, so every change that earlier requests made
		// to accounts is dropped.
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
		mAppHash = data.getString("app_hash");
		mComuni = data.getJSONArray("comuni");
		mAccounts.clear();
		JSONArray accounts = data.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++)
			mAccounts.add(accounts.getJSONObject(i));
	}

	public int getPort() {
		return mPort;
	}

	// ---------------------------------------------------------------------------------------
	// HTTP plumbing

	private void handle(HttpExchange exchange) {
		Response response;
		// read runs outside the lock, so a slow request body does not hold up other requests; only
		// dispatch runs under it.
		try {
			Request request = read(exchange);
			synchronized (this) {
				response = dispatch(request);
			}
		} catch (Throwable t) {
			response = new Response(500, "text/plain; charset=utf-8", String.valueOf(t));
		}
		try {
			byte[] body = response.body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", response.type);
			for (Map.Entry<String, String> header : response.headers.entrySet())
				exchange.getResponseHeaders().set(header.getKey(), header.getValue());
			// -1 tells HttpServer that there is no body, while 0 would mean chunked; the 302
			// answers of authorize and sso-login have empty bodies.
			exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} catch (Throwable t) {
			exchange.close();
		}
	}

	private static Request read(HttpExchange exchange) throws Exception {
		Request request = new Request();
		request.method = exchange.getRequestMethod();
		// The raw path is matched still percent-encoded; the raw query is decoded later by
		// parseForm.
		request.path = exchange.getRequestURI().getRawPath();
		request.query = exchange.getRequestURI().getRawQuery();
		request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		request.cookie = exchange.getRequestHeaders().getFirst("Cookie");
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		// Only "Bearer " in that exact case is read; any other scheme leaves bearer null, which
		// auth refuses.
		if (authorization != null && authorization.startsWith("Bearer "))
			request.bearer = authorization.substring(7).trim();
		// Query parameters go in first, so param() prefers them over form fields with the same
		// name.
		parseForm(request.query, request.params);
		byte[] body;
		try (InputStream in = exchange.getRequestBody()) {
			body = in.readAllBytes();
		}
		String type = request.contentType == null ? "" : request.contentType.toLowerCase(Locale.ROOT);
		// The raw text is always kept, since /talk/ping and upload_log store it as it is.
		String text = request.body = new String(body, StandardCharsets.UTF_8);
		// An empty JSON body becomes {}; a malformed body or one that is not an object throws, and
		// the request gets a 500.
		if (type.startsWith("application/json"))
			request.json = new JSONObject(text.isEmpty() ? "{}" : text);
		else if (type.startsWith("application/x-www-form-urlencoded"))
			parseForm(text, request.params);
		return request;
	}

	/** Lenient: a key without '=' has an empty value, and a value that doesn't decode stays raw. */
	private static void parseForm(String text, Map<String, List<String>> params) {
		if (text == null || text.isEmpty())
			return;
		// Example: "a=1&b&a=x%20y" gives a = ["1", "x y"] and b = [""].
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			params.computeIfAbsent(name, k -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}

	private static Response json(JSONObject body) {
		return new Response(200, "application/json; charset=utf-8", body.toString());
	}

	/**
	 * title is escaped here, but content is inserted as given, so callers must escape any request
	 * text they put in it.
	 */
	private static Response html(int status, String title, String content) {
		return new Response(status, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
				+ "</title></head><body><h1>" + escape(title) + "</h1>" + content + "</body></html>");
	}

	private static String escape(String text) {
		// & must be replaced first, or the & of the other entities would be escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private Response dispatch(Request request) throws Exception {
		// Limit 3 splits "/accounts/api/v1/info/user" into "", "accounts" and "api/v1/info/user";
		// the empty first element comes from the leading slash.
		String[] parts = request.path.split("/", 3);
		String server = parts.length > 1 ? parts[1] : "";
		String rest = parts.length > 2 ? parts[2] : "";
		try {
			Matcher api = API_PATH.matcher(rest);
			// Under web and my an API-shaped path is not treated as an API call and falls through
			// to the page list.
			if (api.matches() && !server.equals("web") && !server.equals("my"))
				return json(api(server + "/" + api.group(1), request));
			// Exact matches only; for example a trailing slash on /talk/ping misses its case and
			// falls through.
			switch (server + "/" + rest) {
			case "accounts/oauth/authorize":
				return authorize(request);
			case "accounts/oauth/access_token":
				return json(accessToken(request));
			case "accounts/sso-login":
				return ssoLogin(request);
			case "accounts/validate-email":
				return validateEmail(request);
			case "talk/ping":
				// Any method is accepted; the body is only stored for /_test/pings.
				mPings.add(request.body);
				return json(ok());
			}
			// phoneSide throws ApiError for an action it does not know, so such paths answer 200
			// with an error body, not 404.
			if (server.equals("_test"))
				return json(phoneSide(rest, request));
			// Only GET reaches the pages; other methods on page paths get 404.
			if (request.method.equals("GET"))
				for (String[] page : PAGES)
					if ((server + "/" + rest).matches(page[0]))
						return page(page[1], request);
		} catch (ApiError e) {
			return json(e.body);
		}
		// Only a route that matches nothing gets a real HTTP 404.
		return new Response(404, "text/plain; charset=utf-8", "Not found: " + request.path);
	}

	// ---------------------------------------------------------------------------------------
	// OAuth: authorize form, token endpoint, SSO hand-off

	private Response authorize(Request request) throws Exception {
		String clientId = request.param("client_id");
		// A missing or unknown client_id gets 400, since contains(null) is false.
		if (!mClients.contains(clientId))
			return html(400, "Unknown client", "<p>The application is not known.</p>");
		String error = "";
		if (request.method.equals("POST")) {
			// The login name is tried as a username first, then as an e-mail; findAccount ignores
			// case for both.
			JSONObject account = findAccount("username", request.param("username"));
			if (account == null)
				account = findAccount("email", request.param("username"));
			// The password must match exactly; on success a single-use code is issued that lasts
			// 10 minutes.
			if (account != null && account.getString("password").equals(request.param("password"))) {
				String code = newCode(account);
				String redirect = request.param("redirect_uri") == null ? "http://localhost/" : request.param("redirect_uri");
				Response response = new Response(302, "text/plain; charset=utf-8", "");
				// code is appended with & when redirect_uri already has a query, and with ?
				// otherwise.
				response.headers.put("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
				return response;
			}
			error = "<p class=\"error\">Wrong username or password.</p>";
		}
		// The form posts back to the same URL with the original query, so client_id and
		// redirect_uri come through the POST while the body adds username and password.
		return html(200, "Log in", error + "<form method=\"post\" action=\"/accounts/oauth/authorize?" + escape(request.query)
				+ "\"><p><label>Username <input name=\"username\"></label></p><p><label>Password <input name=\"password\" type=\"password\"></label></p>"
				+ "<p><button type=\"submit\">Log in</button></p></form>");
	}

	private JSONObject accessToken(Request request) throws Exception {
		// The client must send the "id secret" pair as client_id and client_secret.
		if (!mClients.contains(request.param("client_id") + " " + request.param("client_secret")))
			throw new ApiError(401, "Invalid client");
		JSONObject account;
		if ("authorization_code".equals(request.param("grant_type"))) {
			// The code is removed before it is checked, so an expired code is used up too and a
			// second try gets the same error.
			Grant code = mCodes.remove(request.param("code"));
			if (code == null || code.expiresAt < System.currentTimeMillis())
				throw new ApiError(401, "Bad token: unknown code");
			account = code.account;
		} else if ("refresh_token".equals(request.param("grant_type"))) {
			Grant refresh = mRefreshTokens.remove(request.param("refresh_token"));
			if (refresh == null)
				throw new ApiError(401, "Bad token: unknown refresh token");
			// A refresh revokes the access token issued with it, so only the newest pair works.
			mAccessTokens.remove(refresh.accessToken);
			account = refresh.account;
		} else {
			throw new ApiError(400, "Unsupported grant type");
		}
		// active defaults to 1, so an account without the field is active; this check comes after
		// the code or refresh token has been used up.
		if (account.optInt("active", 1) != 1)
			throw new ApiError(401, "Inactive user");
		String accessToken = newToken(), refreshToken = newToken();
		// For example, a token issued at time t expires at t + 3,600,000 ms.
		mAccessTokens.put(accessToken, new Grant(account, System.currentTimeMillis() + ACCESS_TOKEN_SECONDS * 1000L));
		Grant refresh = new Grant(account, Long.MAX_VALUE);
		refresh.accessToken = accessToken;
		mRefreshTokens.put(refreshToken, refresh);
		return new JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken)
				.put("expires_in", ACCESS_TOKEN_SECONDS).put("token_type", "Bearer");
	}

	private Response ssoLogin(Request request) throws Exception {
		// The token is removed first, so a failed attempt (unknown client or missing redirect)
		// uses it up as well.
		JSONObject account = mSsoTokens.remove(request.param("token"));
		String redirect = request.param("redirect_uri");
		if (account == null || !mClients.contains(request.param("client_id")) || redirect == null)
			return html(403, "Sign-in failed", "<p>The sign-in link is not valid any more.</p>");
		String session = newToken();
		mWebSessions.put(session, account);
		Response response = new Response(302, "text/plain; charset=utf-8", "");
		// Path=/ sends the cookie with every prefix, so the /website, /web and /my pages all see
		// the session.
		response.headers.put("Set-Cookie", "sso=" + session + "; Path=/");
		response.headers.put("Location", redirect);
		return response;
	}

	private Response page(String title, Request request) throws Exception {
		// Finds sso= at the start of the cookie header or after a semicolon: "a=1; sso=abc" gives
		// abc.
		Matcher session = Pattern.compile("(?:^|;\\s*)sso=([^;]+)").matcher(request.cookie == null ? "" : request.cookie);
		JSONObject account = session.find() ? mWebSessions.get(session.group(1)) : null;
		return html(200, title, "<p>" + escape(request.path) + "</p>"
				+ (account == null ? "" : "<p>Signed in as " + escape(account.getString("username")) + "</p>"));
	}

	private Response validateEmail(Request request) throws Exception {
		Session session = mSessions.get(request.param("guid"));
		// A session from send-light-validation has no account and gets 404 here; mSessions is read
		// directly, without session()'s expiry check.
		if (session == null || session.pin == null || !session.pin.equals(request.param("code")) || session.account == null)
			return html(404, "Link not valid", "<p>The confirmation link is not valid any more.</p>");
		// Marks the account, since socialGoogle and check-proxies read email_validated there.
		session.account.put("email_validated", true);
		session.done = true;
		return html(200, "E-mail confirmed", "<p>" + escape(session.email) + " is confirmed.</p>");
	}

	// ---------------------------------------------------------------------------------------
	// API endpoints

	private JSONObject api(String route, Request request) throws Exception {
		String pathParam = null;
		// route is "server/rest", and the pattern is tried on rest: "talk/voip/cli/555" becomes
		// route "talk/voip/cli" with pathParam "555", percent-decoded.
		Matcher withParam = PATH_PARAM.matcher(route.substring(route.indexOf('/') + 1));
		if (withParam.matches()) {
			route = route.substring(0, route.indexOf('/') + 1) + withParam.group(1);
			pathParam = decode(withParam.group(2));
		}
		switch (route) {
		case "accounts/info/user":
			return user(auth(request));
		case "accounts/info/mnet": {
			JSONObject account = auth(request);
			if (!account.has("mnet"))
				throw new ApiError(404, "Not an mnet user");
			return account.getJSONObject("mnet");
		}
		case "talk/voip/info":
			return info(auth(request));
		case "accounts/mnet/profile":
			return mnetProfile(auth(request), request.json == null ? new JSONObject() : request.json);
		case "accounts/mnet/consent":
			return consent(auth(request), request.json == null ? new JSONObject() : request.json);
		case "talk/voip/save_token":
			return saveToken(auth(request), request);
		case "talk/voip/balance":
			// An account without a balance object makes getJSONObject throw, and the request gets
			// a 500.
			return ok().put("data", auth(request).getJSONObject("balance"));
		// The trailing slash is part of the route, because API_PATH keeps all that follows vN/.
		case "website/carts/":
			return carts(auth(request), request);
		case "talk/voip/cli":
			return setCli(auth(request), pathParam, request);
		case "talk/voip/deviations":
			return deviations(auth(request), pathParam, request);
		case "talk/voip/read_user_config": {
			JSONObject account = auth(request);
			// Only the caller's own id may be read; with no path parameter, pathParam is null and
			// the answer is 403 as well.
			if (!account.getString("id").equals(pathParam))
				throw new ApiError(403, "Not your user config");
			return ok().put("data", new JSONObject().put("mnet", new JSONObject().put(pathParam,
					new JSONObject().put("user_config", account.getJSONObject("user_config")))));
		}
		case "talk/voip/get_call_status": {
			Call call = call(request.param("call_id"));
			// Accounts are compared by reference, so a call of another account answers the same
			// 404 as an unknown id.
			if (call.account != auth(request))
				throw new ApiError(404, "Call not found");
			return ok().put("data", new JSONObject().put("cause", call.cause));
		}
		case "talk/voip/push_received": {
			// No bearer is needed here; the call id alone selects the call. A KO rejects only a
			// call still at CAUSE_CREATED, so a cause set by /_test/call_end is kept.
			Call call = call(request.param("call_id"));
			call.ack = request.param("result");
			if ("KO".equals(request.param("result")) && call.cause == CAUSE_CREATED)
				call.cause = CAUSE_REJECTED;
			return ok();
		}
		case "talk/voip/read_persistent_data":
			return ok().put("data", mPersistentData.getOrDefault(pathParam, new JSONObject()));
		case "talk/voip/save_persistent_data":
			if (request.json == null)
				throw new ApiError(400, "JSON body expected");
			// The whole body replaces what was stored; nothing is merged.
			mPersistentData.put(pathParam, request.json);
			return ok().put("data", request.json);
		case "talk2/voip/upload_log":
			if (request.contentType == null || !request.contentType.startsWith("multipart/form-data"))
				throw new ApiError(400, "Multipart body expected");
			// The multipart body is stored as received text and is not parsed.
			mUploads.add(request.body);
			return ok();
		case "website/comuni/":
			// Any of prefisso, name, cap and codice_istat may be left out; comuni() treats a
			// missing one as no filter.
			return new JSONObject().put("success", true).put("comuni", comuni(request.param("prefisso"), request.param("name"),
					request.param("cap"), request.param("codice_istat")));
		case "accounts/users/check-proxies":
			return checkProxies(request);
		case "accounts/users/send-light-validation":
			return sendLightValidation(request);
		case "accounts/users/send-validation":
			return sendValidation(request);
		case "accounts/users/check-validation":
			return checkValidation(request);
		case "accounts/users/validation-action":
			return validationAction(request);
		case "accounts/sso/get-token": {
			JSONObject account = auth(request);
			// Both a valid bearer and the client pair are needed; the token then opens one web
			// session through sso-login.
			if (!mClients.contains(request.param("client_id") + " " + request.param("client_secret")))
				throw new ApiError(401, "Invalid client");
			String token = newToken();
			mSsoTokens.put(token, account);
			return new JSONObject().put("token", token);
		}
		case "accounts/social/google":
			return socialGoogle(request.json == null ? new JSONObject() : request.json);
		}
		throw new ApiError(404, "Unknown endpoint " + route);
	}

	/** The account of the bearer token, or the §4.4 refusal: Bad token, Expired token, Inactive user. */
	private JSONObject auth(Request request) throws ApiError {
		// The checks run in order (unknown token, then expiry, then account state), so an expired
		// token of a deactivated account answers Expired token.
		Grant grant = request.bearer == null ? null : mAccessTokens.get(request.bearer);
		if (grant == null)
			throw new ApiError(401, "Bad token");
		if (grant.expiresAt < System.currentTimeMillis())
			throw new ApiError(401, "Expired token");
		if (grant.account.optInt("active", 1) != 1)
			throw new ApiError(401, "Inactive user");
		return grant.account;
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("result", "OK");
	}

	private JSONObject user(JSONObject account) throws JSONException {
		// roles is copied through toString so that the stored array is not changed; each landline
		// uri under mtalk is then added as a role of type mtalk.
		JSONArray roles = new JSONArray(account.getJSONArray("roles").toString());
		for (Iterator<String> uris = account.getJSONObject("mtalk").keys(); uris.hasNext();)
			roles.put(new JSONObject().put("id", uris.next()).put("type", "mtalk"));
		// email defaults to "" and active to 1 when absent; providers and phones must be present
		// or the request gets a 500.
		return new JSONObject().put("id", account.getString("id")).put("username", account.getString("username"))
				.put("email", account.optString("email", "")).put("active", account.optInt("active", 1))
				.put("providers", account.getJSONArray("providers")).put("phones", account.getJSONArray("phones")).put("roles", roles);
	}

	private JSONObject info(JSONObject account) throws JSONException {
		JSONObject mtalk = new JSONObject();
		JSONObject landlines = account.getJSONObject("mtalk");
		for (Iterator<String> uris = landlines.keys(); uris.hasNext();) {
			String uri = uris.next();
			// Each landline is copied before tokens is added, so the stored account never gets a
			// tokens key.
			mtalk.put(uri, new JSONObject(landlines.getJSONObject(uri).toString()).put("tokens", tokensOf(uri)));
		}
		return ok().put("data", new JSONObject().put("mtalk", mtalk));
	}

	/** {env: {token: push-token object}} of the push tokens enabled on a landline uri. */
	private JSONObject tokensOf(String uri) throws JSONException {
		JSONObject tokens = new JSONObject();
		for (Map.Entry<String, PushToken> entry : mPushTokens.entrySet()) {
			PushToken token = entry.getValue();
			if (token.uris.contains(uri)) {
				if (!tokens.has(token.env))
					tokens.put(token.env, new JSONObject());
				// A token listed on several uris appears under each of them, each time with that
				// uri.
				tokens.getJSONObject(token.env).put(entry.getKey(), new JSONObject().put("env", token.env).put("type", token.type)
						.put("creation_date", token.created).put("update_date", token.updated).put("uri", uri));
			}
		}
		return tokens;
	}

	private JSONObject saveToken(JSONObject account, Request request) throws Exception {
		String value = request.param("token");
		if (value == null || value.isEmpty() || request.param("env") == null)
			throw new ApiError(400, "Missing token");
		// old_token is removed first. If the new value already exists, its entry is used; if not,
		// the old token's entry, creation date included, is stored under the new value. Example:
		// old_token A and an unknown token B leave A's data under B.
		PushToken token = mPushTokens.remove(request.param("old_token"));
		if (mPushTokens.containsKey(value))
			token = mPushTokens.get(value);
		if (token == null) {
			token = new PushToken();
			token.created = now();
		}
		token.env = request.param("env");
		token.type = request.param("type");
		token.updated = now();
		// uris are replaced, not merged: only uri parameters naming this account's landlines are
		// kept, so a save without uri takes the token off every landline.
		token.uris.clear();
		JSONObject landlines = account.getJSONObject("mtalk");
		for (String uri : request.params.getOrDefault("uri", new ArrayList<>()))
			if (landlines.has(uri))
				token.uris.add(uri);
		mPushTokens.put(value, token);
		// Answers only the tokens of each landline, without the other landline fields that info
		// gives.
		JSONObject mtalk = new JSONObject();
		for (Iterator<String> uris = landlines.keys(); uris.hasNext();) {
			String uri = uris.next();
			mtalk.put(uri, new JSONObject().put("tokens", tokensOf(uri)));
		}
		return ok().put("data", new JSONObject().put("mtalk", mtalk));
	}

	private JSONObject landline(JSONObject account, String uri) throws Exception {
		// A null uri is looked up as "", so it gets 404 like an unknown one.
		JSONObject landline = account.getJSONObject("mtalk").optJSONObject(uri == null ? "" : uri);
		if (landline == null)
			throw new ApiError(404, "Unknown uri " + uri);
		return landline;
	}

	private JSONObject setCli(JSONObject account, String uri, Request request) throws Exception {
		JSONObject landline = landline(account, uri);
		// show_cli=0 hides the number and leaves cli as it was.
		if ("0".equals(request.param("show_cli"))) {
			landline.put("show_cli", "0");
			return ok();
		}
		// A leading + is dropped on both sides, and a cli without 39 in front also matches an
		// allowed number that has it: cli "0612345" matches allowed "+390612345", and the stored
		// cli becomes "390612345".
		String cli = request.param("cli") == null ? "" : request.param("cli").replaceFirst("^\\+", "");
		JSONArray allowed = landline.getJSONArray("allowed_cli");
		for (int i = 0; i < allowed.length(); i++) {
			String number = allowed.getString(i).replaceFirst("^\\+", "");
			if (!cli.isEmpty() && (number.equals(cli) || number.equals("39" + cli))) {
				landline.put("cli", number).put("show_cli", "1");
				return ok();
			}
		}
		throw new ApiError(400, "CLI not allowed");
	}

	private JSONObject deviations(JSONObject account, String uri, Request request) throws Exception {
		JSONObject landline = landline(account, uri);
		// Without incondizionato the divert is removed and the other parameters are ignored.
		if (request.param("incondizionato") == null) {
			landline.remove("deviazione");
			return ok();
		}
		String number = request.param("numero");
		boolean toVoicemail = "1".equals(request.param("segreteria"));
		if (!toVoicemail && (number == null || number.isEmpty()))
			throw new ApiError(400, "Divert target missing");
		// Diverting to one of the landline's own numbers is refused; the target is compared
		// without its leading +.
		if (!toVoicemail && landline.getJSONObject("numbers").has(number.replaceFirst("^\\+", "")))
			throw new ApiError(400, "Divert to the landline itself");
		// incondizionato and ringing_time must be integers, or parseInt throws and the request
		// gets a 500.
		JSONObject divert = new JSONObject().put("incondizionato", Integer.parseInt(request.param("incondizionato")))
				.put("segreteria", toVoicemail ? "1" : "0");
		// Flags that are not sent are stored as "0".
		for (String flag : new String[] {"occupato", "non_registrato", "non_risposto"})
			divert.put(flag, request.param(flag) == null ? "0" : request.param(flag));
		if (request.param("ringing_time") != null)
			divert.put("ringing_time", Integer.parseInt(request.param("ringing_time")));
		if (!toVoicemail)
			divert.put("numero", number);
		landline.put("deviazione", divert);
		return ok();
	}

	private JSONObject mnetProfile(JSONObject account, JSONObject body) throws Exception {
		JSONObject mnet = account.optJSONObject("mnet");
		if (mnet == null)
			throw new ApiError(404, "Not an mnet user");
		// With istat_code, comune (case aside) and postcode must match the first comune that has
		// that code; otherwise nothing is saved and validation is KO. A non-numeric code makes
		// comuni() throw, giving a 500.
		if (body.has("istat_code")) {
			JSONArray found = comuni(null, null, null, body.getString("istat_code"));
			JSONObject comune = found.length() == 0 ? null : found.getJSONObject(0);
			if (comune == null || !comune.getString("name").equalsIgnoreCase(body.optString("comune"))
					|| !comune.getString("postcode").equals(body.optString("postcode")))
				return ok().put("validation", "KO");
		}
		// Client field names map to stored mnet keys, for example first_name to nome and postcode
		// to cap.
		String[][] fields = {{"first_name", "nome"}, {"last_name", "cognome"}, {"business_name", "azienda"}, {"address", "indirizzo"},
				{"postcode", "cap"}, {"comune", "localita"}, {"provincia", "provincia"}, {"istat_code", "istat_code"}, {"cf", "cf"},
				{"pi", "pi"}};
		for (String[] field : fields)
			if (body.has(field[0]))
				mnet.put(field[1], body.getString(field[0]));
		// These three are read with getInt, so a value that is not a number throws and the request
		// gets a 500.
		for (String field : new String[] {"account_type", "latest_contract", "unfair_terms"})
			if (body.has(field))
				mnet.put(field, body.getInt(field));
		return ok().put("validation", "OK");
	}

	private JSONObject consent(JSONObject account, JSONObject body) throws Exception {
		JSONObject mnet = account.optJSONObject("mnet");
		if (mnet == null)
			throw new ApiError(404, "Not an mnet user");
		JSONObject consents = mnet.optJSONObject("consents");
		if (consents == null)
			mnet.put("consents", consents = new JSONObject());
		// mtalk-promo sets all four promo consents to the same value; mtalk-social sets socialads.
		if (body.has("mtalk-promo"))
			for (String key : new String[] {"promo-cell", "promo-email", "promo-SMS", "promo-push"})
				consents.put(key, body.getInt("mtalk-promo"));
		if (body.has("mtalk-social"))
			consents.put("socialads", body.getInt("mtalk-social"));
		return ok();
	}

	/** The upgrade gives an mnet account without landlines a free number, suspended until a mobile is validated. */
	private JSONObject carts(JSONObject account, Request request) throws Exception {
		JSONObject landlines = account.getJSONObject("mtalk");
		// Any other request, or an account without mnet or with a landline already, answers
		// success false and upgraded 0.
		if (!"upgrade".equals(request.param("type")) || !account.has("mnet") || landlines.length() > 0)
			return new JSONObject().put("success", false).put("upgraded", 0);
		// mNextId is used for the uri and then, already incremented, for the number: with mNextId
		// 2001, the uri is 6002001 and the number is 390690002002.
		String uri = String.valueOf(6000000 + mNextId++);
		String number = String.format("39069%07d", mNextId);
		// The new number is in pool FREE with stato STATO_SUSPENDED, so /_test/call refuses it
		// until an add-phone validation activates it.
		landlines.put(uri, new JSONObject().put("allowed_cli", new JSONArray().put(number)).put("cli", number).put("show_cli", "1")
				.put("numbers", new JSONObject().put(number, new JSONObject().put("pool", "FREE").put("prefisso", "06")
						.put("source", "app").put("stato", STATO_SUSPENDED)))
				.put("delivery_email", account.optString("email", "")));
		return new JSONObject().put("success", true).put("upgraded", 1);
	}

	private JSONArray comuni(String areaCode, String name, String postcode, String istatCode) throws JSONException {
		JSONArray found = new JSONArray();
		for (int i = 0; i < mComuni.length(); i++) {
			JSONObject comune = mComuni.getJSONObject(i);
			// A null or empty filter matches every comune. name is a case-insensitive prefix, and
			// istat codes are compared as integers, so "007" equals "7"; a non-numeric code
			// throws.
			if ((areaCode == null || areaCode.isEmpty() || comune.getString("prefisso").equals(areaCode))
					&& (name == null || comune.getString("name").toLowerCase(Locale.ITALIAN).startsWith(name.toLowerCase(Locale.ITALIAN)))
					&& (postcode == null || postcode.isEmpty() || comune.getString("postcode").equals(postcode))
					&& (istatCode == null || istatCode.isEmpty() || Integer.parseInt(comune.getString("codice_istat")) == Integer.parseInt(istatCode)))
				found.put(comune);
		}
		return found;
	}

	private JSONObject socialGoogle(JSONObject body) throws Exception {
		String token = body.optString("token");
		// The token must be "google:" followed by an e-mail; what follows those 7 characters is
		// looked up as an e-mail, case aside.
		if (!mClients.contains(body.optString("client_id")) || !token.startsWith("google:"))
			throw new ApiError(401, "Bad token");
		JSONObject account = findAccount("email", token.substring(7));
		if (account == null)
			throw new ApiError(404, "No account for this Google user");
		// Only a validated e-mail signs in; the answer carries a code for the token endpoint.
		if (!account.optBoolean("email_validated"))
			throw new ApiError(403, "E-mail recorded but not validated");
		return new JSONObject().put("auth_code", newCode(account));
	}

	// ---------------------------------------------------------------------------------------
	// Validation sessions: SMS / e-mail PINs, legacy passwords

	private Session session(String guid) throws ApiError {
		Session session = guid == null ? null : mSessions.get(guid);
		// An expired session is removed here and answers the same as an unknown guid.
		if (session == null || session.expiresAt < System.currentTimeMillis()) {
			mSessions.remove(guid);
			throw new ApiError(404, "Session not found");
		}
		return session;
	}

	private Session newSession(String context, JSONObject account) {
		Session session = new Session();
		session.context = context;
		session.account = account;
		session.expiresAt = System.currentTimeMillis() + SESSION_MS;
		session.guid = newToken();
		// The session starts with no PIN, type or value; sendPin or the caller fills them.
		mSessions.put(session.guid, session);
		return session;
	}

	private JSONObject checkProxies(Request request) throws Exception {
		String context = request.param("context"), phone = request.param("phone"), email = request.param("email");
		if (context == null || context.isEmpty())
			throw new ApiError(400, "Missing context");
		// Only mtalk.create-user.app may be called without a bearer; account is then null, so any
		// owner of the phone or e-mail counts as another user.
		JSONObject account = context.equals("mtalk.create-user.app") && (request.bearer == null || request.bearer.isEmpty()) ? null
				: auth(request);
		int conflict = 0;
		JSONObject result = new JSONObject();
		if (phone != null && !phone.isEmpty()) {
			JSONObject owner = findAccount("phones", phone);
			// Phone states are NEW (no owner), ALREADY (this account) and conflict (another
			// account); any owner, this account included, sets conflict to 1.
			String state = owner == null ? "NEW" : owner == account ? "ALREADY" : "conflict";
			conflict |= owner == null ? 0 : 1;
			result.put("phone", state);
		}
		if (email != null && !email.isEmpty()) {
			JSONObject owner = findAccount("email", email);
			String state;
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				state = "NOT VALID";
			else if (owner != null && owner != account)
				state = "EXISTS";
			else
				state = owner != null && owner.optBoolean("email_validated") ? "VALIDATED" : "NEW";
			conflict |= state.equals("NEW") || state.equals("VALIDATED") ? 0 : 1;
			result.put("email", state);
		}
		// A guid is issued only when there is no conflict, and the session keeps the phone and
		// e-mail checked, which send-validation then requires.
		if (conflict == 0) {
			Session session = newSession(context, account);
			session.phone = phone;
			session.email = email;
			result.put("guid", session.guid);
		}
		return result.put("conflict", conflict);
	}

	private JSONObject sendLightValidation(Request request) throws Exception {
		String type = request.param("type"), value = request.param("value");
		if (value == null || value.isEmpty() || !("phone".equals(type) || "email".equals(type) || "password".equals(type)))
			throw new ApiError(400, "Missing type or value");
		// The session has no account and takes the context as sent, even null.
		Session session = newSession(request.param("context"), null);
		session.type = type;
		session.value = value;
		// A password session sends nothing; check-validation compares the code with the password
		// of the account whose username is the value.
		if (!type.equals("password"))
			sendPin(session, "1".equals(request.param("androidotp")));
		return new JSONObject().put("sent", "OK").put("guid", session.guid);
	}

	private JSONObject sendValidation(Request request) throws Exception {
		// A bearer, when sent, must be valid, but it is not compared with the session's account
		// here; check-validation does that.
		if (request.bearer != null && !request.bearer.isEmpty())
			auth(request);
		Session session = session(request.param("guid"));
		String type = request.param("type"), value = request.param("value");
		// value must equal the phone or e-mail that check-proxies recorded, matching the type
		// sent.
		if (!("phone".equals(type) && value != null && value.equals(session.phone)) && !("email".equals(type) && value != null && value.equals(session.email)))
			throw new ApiError(400, "Value not checked in this session");
		session.type = type;
		session.value = value;
		sendPin(session, "1".equals(request.param("androidotp")));
		return new JSONObject().put("sent", "OK");
	}

	private void sendPin(Session session, boolean smsRetriever) {
		// Zero-padded to six digits: 4217 becomes "004217".
		session.pin = String.format("%06d", mRandom.nextInt(1000000));
		String text;
		// E-mail texts carry a confirmation link to this server's /accounts/validate-email with
		// the guid and PIN; SMS texts for the SMS Retriever start with "<#> " and end with a line
		// holding the app hash.
		if (session.type.equals("email"))
			text = "Your confirmation code is " + session.pin + ". Confirm your e-mail address at http://127.0.0.1:" + mPort
					+ "/accounts/validate-email?guid=" + session.guid + "&code=" + session.pin;
		else
			text = (smsRetriever ? "<#> " : "") + "Your verification code is " + session.pin + (smsRetriever ? "\n" + mAppHash : "");
		// Filed under session.value, the address the PIN went to, which /_test/sms reads as its to
		// parameter.
		mInboxes.computeIfAbsent(session.value, k -> new ArrayList<>()).add(text);
	}

	private JSONObject checkValidation(Request request) throws Exception {
		Session session = session(request.param("guid"));
		// A used or validated session answers OK with ALREADY VALIDATED without checking the code.
		if (session.done || session.validated)
			return new JSONObject().put("validated", "OK").put("status", "ALREADY VALIDATED");
		String code = request.param("code");
		JSONObject account;
		if ("password".equals(session.type)) {
			account = findAccount("username", session.value);
			if (account == null || !account.getString("password").equals(code))
				return new JSONObject().put("validated", "KO");
		} else {
			// The code and the value must both match; a mismatch answers KO and leaves the session
			// open for another try.
			if (session.pin == null || !session.pin.equals(code) || !session.value.equals(request.param("value")))
				return new JSONObject().put("validated", "KO");
			// The account is looked up by the validated phone or e-mail and may be null.
			account = findAccount(session.type.equals("phone") ? "phones" : "email", session.value);
		}
		// The login and clean-password contexts end here with a sign-in code; other contexts only
		// become validated, for validation-action to use.
		if (session.context != null && (session.context.equals("mtalk.login.app") || session.context.equals("mtalk.clean-password.app"))) {
			if (account == null) {
				// A mobile nobody registered signs in as a new bare identity, which has no roles yet.
				account = new JSONObject().put("username", session.value).put("password", newToken()).put("id", String.valueOf(mNextId++))
						.put("active", 1).put("providers", new JSONArray()).put("phones", new JSONArray().put(session.value))
						.put("roles", new JSONArray()).put("mtalk", new JSONObject()).put("balance", new JSONObject());
				mAccounts.add(account);
			}
			session.done = true;
			return new JSONObject().put("validated", "OK").put("status", "LOGIN GRANTED").put("auth_code", newCode(account));
		}
		// With a bearer, the caller must own the session; a session with a null account then
		// always gets 403.
		if (request.bearer != null && !request.bearer.isEmpty() && auth(request) != session.account)
			throw new ApiError(403, "Session of another user");
		session.validated = true;
		return new JSONObject().put("validated", "OK").put("status", "READY");
	}

	private JSONObject validationAction(Request request) throws Exception {
		JSONObject body = request.json == null ? new JSONObject() : request.json;
		// Unlike the other validation calls, this one reads the guid from the JSON body.
		Session session = session(body.optString("guid", null));
		if (session.done)
			throw new ApiError(400, "Session already used");
		if (!session.validated)
			throw new ApiError(400, "Session not validated");
		if ("mtalk.add-phone.app".equals(session.context)) {
			JSONObject account = auth(request);
			if (account != session.account)
				throw new ApiError(403, "Session of another user");
			account.getJSONArray("phones").put(session.value);
			// A validated mobile lifts the suspension of the account's free numbers.
			JSONObject landlines = account.getJSONObject("mtalk");
			for (Iterator<String> uris = landlines.keys(); uris.hasNext();) {
				JSONObject numbers = landlines.getJSONObject(uris.next()).getJSONObject("numbers");
				for (Iterator<String> keys = numbers.keys(); keys.hasNext();) {
					JSONObject number = numbers.getJSONObject(keys.next());
					if (number.getString("pool").equals("FREE") && number.getInt("stato") == STATO_SUSPENDED)
						number.put("stato", STATO_ACTIVE);
				}
			}
			session.done = true;
			return new JSONObject().put("result", "PHONE ADDED");
		}
		if ("mtalk.create-user.app".equals(session.context)) {
			// An email in the body wins over the one check-proxies recorded.
			String email = body.optString("email", session.email);
			// findAccount ignores case, so an e-mail that differs only in case counts as
			// registered.
			if (findAccount("email", email) != null)
				throw new ApiError(400, "E-mail already registered");
			String id = String.valueOf(mNextId++);
			// mtalk-promo 1 turns all four promo consents on; any other value, or none, turns them
			// off.
			boolean promo = body.optInt("mtalk-promo") == 1;
			JSONObject mnet = new JSONObject().put("account_type", body.optInt("account_type")).put("userid", id).put("email", email)
					.put("nazionalita", "IT").put("lingua", body.optString("lang", "it")).put("document", 0)
					.put("latest_contract", body.optInt("latest_contract")).put("unfair_terms", body.optInt("unfair_terms"))
					.put("consents", new JSONObject().put("promo-cell", promo ? 1 : 0).put("promo-email", promo ? 1 : 0)
							.put("promo-SMS", promo ? 1 : 0).put("promo-push", promo ? 1 : 0).put("socialads", body.optInt("mtalk-social")));
			String[][] fields = {{"first_name", "nome"}, {"last_name", "cognome"}, {"business_name", "azienda"}, {"address", "indirizzo"},
					{"postcode", "cap"}, {"comune", "localita"}, {"provincia", "provincia"}, {"istat_code", "istat_code"}, {"cf", "cf"},
					{"pi", "pi"}};
			for (String[] field : fields)
				if (body.has(field[0]))
					mnet.put(field[1], body.get(field[0]).toString());
			// The new account uses its e-mail as username, starts with the e-mail not validated,
			// one phone (the session's), an mnet role, a zero balance and no landlines.
			JSONObject account = new JSONObject().put("username", email).put("password", body.optString("password")).put("id", id)
					.put("email", email).put("email_validated", false).put("active", 1).put("providers", new JSONArray())
					.put("phones", new JSONArray().put(session.phone)).put("mnet", mnet).put("mtalk", new JSONObject())
					.put("roles", new JSONArray().put(new JSONObject().put("id", id).put("type", "mnet")))
					.put("balance", new JSONObject().put("mnet", new JSONObject().put(id, new JSONObject().put("balance", "0.00")
							.put("text", "Credito").put("html", "<b>0,00 &euro;</b>").put("timestamp", now()))))
					.put("user_config", new JSONObject().put("global", new JSONObject().put("uri_customization", false)));
			mAccounts.add(account);
			session.done = true;
			return new JSONObject().put("user", user(account)).put("auth_code", newCode(account));
		}
		throw new ApiError(400, "Nothing to do for this session");
	}

	// ---------------------------------------------------------------------------------------
	// The phone's side (/_test/...)

	private JSONObject phoneSide(String action, Request request) throws Exception {
		switch (action) {
		case "sms": {
			// Reading the inbox empties it, as a phone that has received its texts.
			List<String> messages = mInboxes.remove(request.param("to"));
			return new JSONObject().put("messages", new JSONArray(messages == null ? new ArrayList<>() : messages));
		}
		case "call":
			return placeCall(request.param("from"), request.param("to"), request.param("proxy_port"));
		case "call_state": {
			Call call = call(request.param("call_id"));
			// ack is JSON null until the app calls push_received.
			return new JSONObject().put("ack", call.ack == null ? JSONObject.NULL : call.ack).put("cause", call.cause);
		}
		case "pings":
			return drained("pings", mPings);
		case "call_end": {
			Call call = call(request.param("call_id"));
			// The given cause is stored (a non-number gives a 500) and sent back with event_id 1
			// as the push data for the hang-up.
			call.cause = Integer.parseInt(request.param("cause"));
			JSONObject data = pushData(call, 1).put("cause", String.valueOf(call.cause));
			return new JSONObject().put("tokens", pushTokensOf(call.uri)).put("data", data);
		}
		case "expire": {
			// Moves every access token of the user 1 ms into the past; refresh tokens stay valid,
			// so a refresh still works.
			JSONObject account = knownAccount(request.param("username"));
			for (Grant grant : mAccessTokens.values())
				if (grant.account == account)
					grant.expiresAt = System.currentTimeMillis() - 1;
			return ok();
		}
		case "uploads":
			return drained("uploads", mUploads);
		case "deactivate":
			// active 0 makes auth and the token endpoint refuse the account; its tokens stay
			// stored.
			knownAccount(request.param("username")).put("active", 0);
			return ok();
		case "balance": {
			// The operator's books change the user's credit, as a purchase on the web does.
			JSONObject mnet = knownAccount(request.param("username")).getJSONObject("balance").getJSONObject("mnet");
			String balance = request.param("balance");
			// Updates the entry that keys() yields first under balance.mnet: balance "12.50" is
			// shown as <b>12,50 &euro;</b>.
			mnet.getJSONObject(mnet.keys().next()).put("balance", balance).put("html", "<b>" + balance.replace('.', ',') + " &euro;</b>")
					.put("timestamp", now());
			return ok();
		}
		}
		throw new ApiError(404, "Unknown phone-side action " + action);
	}

	/** The list under the key; reading it empties it, as the one who has received them. */
	private static JSONObject drained(String key, List<String> received) throws Exception {
		// The JSONArray is built from the list before clear, so the answer keeps the items.
		JSONObject answer = new JSONObject().put(key, new JSONArray(received));
		received.clear();
		return answer;
	}

	private JSONObject placeCall(String from, String to, String proxyPort) throws Exception {
		// Searches each account's landlines for one whose numbers hold the dialled number; the
		// first match is used.
		for (JSONObject account : mAccounts) {
			JSONObject landlines = account.getJSONObject("mtalk");
			for (Iterator<String> uris = landlines.keys(); uris.hasNext();) {
				String uri = uris.next();
				JSONObject number = landlines.getJSONObject(uri).getJSONObject("numbers").optJSONObject(to == null ? "" : to);
				if (number != null) {
					// Only STATO_ACTIVE numbers take calls; a suspended free number answers 409 in
					// the body.
					if (number.getInt("stato") != STATO_ACTIVE)
						throw new ApiError(409, "Landline not active");
					Call call = new Call();
					call.id = newToken();
					call.sessionId = newToken();
					// A missing or empty caller becomes anonymous.
					call.caller = from == null || from.isEmpty() ? "anonymous" : from;
					call.uri = uri;
					call.account = account;
					mCalls.put(call.id, call);
					// The push data for a new call (event_id 0) adds the local proxy; proxy_port
					// defaults to 5060.
					JSONObject data = pushData(call, 0).put("proxy_fqdn", "localhost").put("proxy_ipv4", "127.0.0.1")
							.put("proxy_ipv6", "::1").put("proxy_port", proxyPort == null ? "5060" : proxyPort).put("proxy_transport", "udp");
					// The caller of /_test/call gets the push tokens and the data; the server
					// sends no push itself.
					return new JSONObject().put("tokens", pushTokensOf(uri)).put("data", data);
				}
			}
		}
		throw new ApiError(404, "Unknown landline " + to);
	}

	private static JSONObject pushData(Call call, int eventId) throws JSONException {
		// timestamp is in whole seconds, and every value is a string.
		return new JSONObject().put("event_id", String.valueOf(eventId)).put("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
				.put("call_id", call.id).put("caller", call.caller).put("recipient_uri", call.uri).put("session_id", call.sessionId);
	}

	private JSONArray pushTokensOf(String uri) {
		JSONArray tokens = new JSONArray();
		for (Map.Entry<String, PushToken> entry : mPushTokens.entrySet())
			if (entry.getValue().uris.contains(uri))
				tokens.put(entry.getKey());
		return tokens;
	}

	// ---------------------------------------------------------------------------------------
	// State helpers

	private Call call(String id) throws ApiError {
		Call call = id == null ? null : mCalls.get(id);
		if (call == null)
			throw new ApiError(404, "Call not found");
		return call;
	}

	/** The account whose field is the value (case aside), or whose array field holds it. */
	private JSONObject findAccount(String field, String value) throws JSONException {
		for (JSONObject account : mAccounts) {
			// An array field such as phones matches exact elements only, with case counting; a
			// plain field matches ignoring case. A null value matches nothing.
			JSONArray values = account.optJSONArray(field);
			if (values == null && value != null && value.equalsIgnoreCase(account.optString(field, null)))
				return account;
			for (int i = 0; values != null && i < values.length(); i++)
				if (values.getString(i).equals(value))
					return account;
		}
		return null;
	}

	private JSONObject knownAccount(String username) throws Exception {
		JSONObject account = findAccount("username", username);
		if (account == null)
			throw new ApiError(404, "Unknown user " + username);
		return account;
	}

	private String newCode(JSONObject account) {
		// Single use, valid for 10 minutes, and exchanged at the token endpoint.
		String code = newToken();
		mCodes.put(code, new Grant(account, System.currentTimeMillis() + CODE_MS));
		return code;
	}

	private static String newToken() {
		// 32 hex characters: a random UUID without its dashes.
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String now() {
		// Local time without zone or milliseconds.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ITALIAN).format(new Date());
	}
}
