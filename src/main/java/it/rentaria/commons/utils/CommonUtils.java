package it.rentaria.commons.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.LocaleList;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.Patterns;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.AnimRes;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import it.rentaria.commons.Application;
import it.rentaria.commons.R;
import it.rentaria.commons.api.APITransactionBase;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntityHC4;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDeleteHC4;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBaseHC4;
import org.apache.http.client.methods.HttpGetHC4;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPostHC4;
import org.apache.http.client.methods.HttpPutHC4;
import org.apache.http.client.methods.HttpRequestBaseHC4;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntityHC4;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtilsHC4;
import it.rentaria.commons.widget.CompatToast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Classe generica di supporto, con metodi di utilità generale
 * */
public abstract class CommonUtils
{
    /* private section */
    private static final int ALARM_TIME_TYPE = AlarmManager.ELAPSED_REALTIME_WAKEUP;

    /**
     * Expand and collapse durations scale with height in dp at SPEED ms per dp, then are clamped
     * between MIN and MAX.
     */
    private static final long EXPANDING_COLLAPSING_ANIMATION_DURATION_MIN_MS = 200;
    private static final long EXPANDING_COLLAPSING_ANIMATION_DURATION_MAX_MS = 400;
    private static final long EXPANDING_COLLAPSING_ANIMATION_DURATION_SPEED_MS_DP = 6;

    private static final Pattern mRegExEmail = Patterns.EMAIL_ADDRESS;
    /**
     * Each of these characters is replaced by '.' in validateFilename.
     */
    private static final char[] mFilenameReservedChars = new char[] { '?', ':', '"', '*', '|', '/', '\\', '<', '>' };

    /**
     * Used by validateName: first and last characters are neither whitespace nor digit, with no
     * digits in between.
     */
    private static final Pattern PATTERN_NOT_EMPTY_STRING_WITHOUT_DIGITS = Pattern.compile("^[^\\s\\d]+\\D*[^\\s\\d]$");
    /**
     * Used by validateAddress: at least two characters, with the first and last not whitespace.
     */
    private static final Pattern PATTERN_NOT_EMPTY_STRING_WITH_DIGITS = Pattern.compile("^\\S+.*\\S$");

    private static final Pattern PATTERN_NAME = Pattern.compile("^\\d{5}$");
    private static final Pattern PATTERN_POST_CODE = Pattern.compile("^\\d{5}$");
    private static final Pattern PATTERN_ISTAT_CODE = Pattern.compile("^\\d{6}$");

    /**
     * Strips everything but digits from an MCC/MNC string.
     */
    private static final Pattern PATTERN_NON_DIGIT = Pattern.compile("\\D+");

    /**
     * Exactly six ASCII digits. The email pin uses the same pattern.
     */
    private static final Pattern PATTERN_VALIDATION_PIN_SMS = Pattern.compile("^\\d{6}$");
    private static final Pattern PATTERN_VALIDATION_PIN_EMAIL = PATTERN_VALIDATION_PIN_SMS;
    private static final Pattern PATTERN_VALIDATION_PASSWORD = Pattern.compile("^\\S{8,}$");

    private static final Pattern PATTERN_NOT_EMPTY_STRING_STARTING_WITH_NO_DIGIT = Pattern.compile("^[a-zA-Z].*$");

    /**
     * This is the text "null" that JSONObject.NULL produces; org.json getString() returns it for a
     * JSON null.
     */
    private static final String mJsonNullValue = JSONObject.NULL.toString();
    /**
     * This generator is shared across callers; java.util.Random is thread-safe.
     */
    private static final Random mRandom = new Random();
    private static final SparseIntArray mColors = new SparseIntArray();

    /**
     * The quotes make SimpleDateFormat treat T as a literal character, not a pattern letter.
     */
    private static final String PLATFORM_TIMESTAMP_SEPARATOR_DEFAULT = "'T'";
    private static final String PLATFORM_TIMESTAMP_SEPARATOR_WHITESPACE = " ";

    /**
     * These formatters are shared and built once, with the default locale and time zone in force
     * when the class loads. Only main-thread callers may use them. Other threads build a fresh
     * instance per call, which picks up the locale at call time, so the two paths can differ after
     * a locale change.
     */
    private static final DateFormat mLocalizedTimestampFormatExtended = getLocalizedTimestampFormatExtended();
    private static final DateFormat mLocalizedTimestampFormatShort = getLocalizedTimestampFormatShort();
    private static final DateFormat mLocalizedTimestampFormatSimple = getLocalizedTimestampFormatSimple();
    private static final DateFormat mLocalizedTimestampFormatHoursMinutes = getLocalizedTimestampFormatHoursMinutes();
    private static final DateFormat mLocalizedTimestampFormaDayOfWeek = getLocalizedTimestampFormatDayOfWeek();
    private static final DateFormat mLocalizedTimestampFormaDayMonth = getLocalizedTimestampFormatDayMonth();

    /**
     * The Italian locale is fixed so the server timestamp pattern does not depend on device
     * settings. With the default separator the pattern reads yyyy-MM-dd'T'HH:mm:ss.
     */
    private static final DateFormat mPlatformTimestampFormatDefaultSeparator =
            getPlatformTimestampFormat(PLATFORM_TIMESTAMP_SEPARATOR_DEFAULT);

    private static final DateFormat mPlatformTimestampFormatWhitespaceSeparator =
            getPlatformTimestampFormat(PLATFORM_TIMESTAMP_SEPARATOR_WHITESPACE);

    /**
     * Touched only on the main thread, through showToastSafe().
     */
    private static Toast mToast = null;

    /* public section */
    public static final String CHROME_PACKAGE_NAME = "com.android.chrome";
    public static final String YOU_TUBE_MUSIC_PACKAGE_NAME = "com.google.android.apps.youtube.music";
    public static final String LANGUAGE_IT = "it";
    public static final String LANGUAGE_EN = "en";

    public static final int ALARM_TYPE_NORMAL = 0; // per unici eventi alla fine del quale l'app dovrebbe essere sveglia.
    public static final int ALARM_TYPE_CLOCK = 1; // per "sveglie" dell'utente.
    public static final int ALARM_TYPE_IDLE = 2; // per eventi schedulati che non devono far uscire il device dallo stato di idle.

    public enum HttpMethod {
        GET, POST, PUT, PATCH, DELETE
    }

    public enum WindowFeature {
        DISMISS_KEYGUARD, SHOW_WHEN_LOCKED, TURN_SCREEN_ON, KEEP_SCREEN_ON
    }

    /**
     * Version name and code of the installed package. On API 28 and later the code is the lower 32
     * bits of the long version code.
     */
    public static class PackageInformation {

        private String mVersionName;
        private int mVersionCode;

        PackageInformation(String versionName, int versionCode) {
            mVersionName = versionName;
            mVersionCode = versionCode;
        }

        public String getVersionName() {
            return mVersionName;
        }

        public int getVersionCode() {
            return mVersionCode;
        }
    }

    /**
     * enforce che il metodo {@code methodName} di classe {@code clazz} SIA invocato nel main thread altrimenti
     * viene lanciata una eccezione.
     * @param clazz: la classe da cui viene invocato il metodo.
     * @param methodName: il nome del metodo. Da utilizzare generalmente all'interno del metodo che si vuole "protetto" usando una macro del tipo Thread.currentThread().getStackTrace()[1].getMethodName().
     * */
    public static void enforceMainThread (Class<?> clazz, String methodName) throws Throwable {

        enforceCallingThread(clazz, methodName, true);
    }

    /**
     * enforce che il metodo {@code methodName} di classe {@code clazz} NON SIA invocato nel main thread altrimenti
     * viene lanciata una eccezione.
     * @param clazz: la classe da cui viene invocato il metodo.
     * @param methodName: il nome del metodo. Da utilizzare generalmente all'interno del metodo che si vuole "protetto" usando una macro del tipo Thread.currentThread().getStackTrace()[1].getMethodName().
     * */
    public static void enforceNotMainThread (Class<?> clazz, String methodName) throws Throwable {

        enforceCallingThread(clazz, methodName, false);
    }

    /**
     * enforce che il metodo {@code methodName} di classe {@code clazz} SIA OPPURE NON SIA invocato nel main thread altrimenti
     * viene lanciata una eccezione.
     * @param clazz: la classe da cui viene invocato il metodo.
     * @param methodName: il nome del metodo. Da utilizzare generalmente all'interno del metodo che si vuole "protetto" usando una macro del tipo Thread.currentThread().getStackTrace()[1].getMethodName().
     * */
    private static void enforceCallingThread (Class<?> clazz, String methodName, boolean isMainThread) throws Throwable {

        if ((isMainThread && !isCurrentThreadMain())
                ||
                (!isMainThread && isCurrentThreadMain())) {

            throw new IllegalStateException(String.format("%s.%s:unable to invoke %s out of main thread", clazz.getSimpleName(), methodName, methodName));
        }
    }

    /**
     * Metodo che fornisce la lingua corrente
     * */
    public static String getCurrentLanguage() {

        // Read from a string resource, so the value follows the locale-qualified resources
        // selected for the application's current configuration.
        return Application.getInstance().getString(R.string.current_language);
    }

    /**
     * Metodo che verifica se la lingua corrente è italiano
     * */
    public static boolean isCurrentLanguageItalian() {

        return equals(getCurrentLanguage(), LANGUAGE_IT);
    }

    /**
     * Metodo che, risalendo al package di installazione, fornisce il version name e il version code dell'app installata in corso.
     * */
    public static PackageInformation getCurrentPackageVersionNameAndCode() throws Throwable {

        // Example of the 32-bit reduction: a long version code of 0x0000000200000007 becomes 7,
        // because the upper 32 bits are dropped.
        Application application = Application.getInstance();
        PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);

        // il version code long viene ridotto ai 32 bit meno significativi.
        return ApiLevel.supports(Build.VERSION_CODES.P) ?
                new PackageInformation(packageInfo.versionName, (int)(0x00000000FFFFFFFFL&packageInfo.getLongVersionCode())) :
                new PackageInformation(packageInfo.versionName, packageInfo.versionCode);
    }

    /**
     * Metodo usato per controllare se su device è presente l'applicazione chrome
     */
    public static boolean isChromeInstalled() {

        try {

            Intent intent = new Intent();

            // True only if the package in CHROME_PACKAGE_NAME has an activity that resolves a VIEW
            // intent for a web URL. Any failure gives false.
            intent.setPackage(CHROME_PACKAGE_NAME);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.google.com"));

            return !Application.getInstance().getPackageManager().queryIntentActivities(intent, 0).isEmpty();

        } catch(Throwable t) {

            // nothing
        }

        return false;
    }

    /**
     * Metodo usato per aprire l'activity di sistema con le info delle app
     * */
    public static void showApplicationInfoActivity(Activity activity) {

        try {

            // Opens this app's details page. If that fails, the generic application list is opened
            // instead, and a failure there is ignored.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            startActivity(activity, intent);

        } catch (Throwable tDetailSetting) {

            try {

                startActivity(activity, new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));

            } catch (Throwable tManageSetting) {

            }
        }
    }

    /**
     * Metodo per validare un indirizzo email secondo il pattern standard generale (CommonUtils.mRegExEmail).
     * */
    public static boolean isValidEmailPattern (String email) {

        // Null or empty input is rejected before the pattern is tried.
        return isNotEmpty(email) ? mRegExEmail.matcher(email).matches() : false;
    }

    /**
     * Metodo che fornisce l'elenco di indirizzi email validi associati ai vari account del device
     * */
    public static List<String> getDeviceEmailAccounts () {

        List<String> deviceEmailAccounts = new ArrayList<>();

        try {
            //AccountManager.get recupero account associati al device
            Account[] arrAccount = AccountManager.get(Application.getInstance()).getAccounts();

            //Get account
            for (Account account : arrAccount) {

                String accountEmail = account.name;

                // Only account names that look like email addresses are kept, each once, in
                // AccountManager order. On failure the names collected so far are returned.
                if (isValidEmailPattern(accountEmail) && !deviceEmailAccounts.contains(accountEmail)) {

                    deviceEmailAccounts.add(accountEmail);
                }
            }

        } catch (Throwable t) {

            Logger.loge(null, "CommonUtils:checkForLocalAccounts():%s", StackTraceUtil.printStackTrace(t));
        }

        return deviceEmailAccounts;
    }

    /**
     * Metodo identifica se e' accesa la connessione di rete.
     * */
    public static boolean isNetworkConnectionAvailable (){

        try {

            ConnectivityManager connService = (ConnectivityManager) Application.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connService != null) {

                NetworkInfo networkInfo = connService.getActiveNetworkInfo();
                // Connected means a default network exists and reports isConnected(). Any failure
                // counts as no connection.
                return networkInfo != null && networkInfo.isConnected();
            }

            return false;

        } catch (Throwable t) {

            return false;
        }
    }
    /**
     * Fornisce la ConnectivityType corrente
     * */
    public static ConnectivityInfo.ConnectivityType getCurrentConnectivityType (){

        // Stays UNKNOWN when there is no connected network or the lookup fails.
        ConnectivityInfo.ConnectivityType ret = ConnectivityInfo.ConnectivityType.UNKNOWN;

        try {

            ConnectivityManager connService = (ConnectivityManager) Application.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connService != null) {

                NetworkInfo networkInfo = connService.getActiveNetworkInfo();

                if (networkInfo != null && networkInfo.isConnected()) {

                    ret = ConnectivityInfo.isNetworkWiFi(networkInfo.getType()) ? ConnectivityInfo.ConnectivityType.WIFI :

                            // type = 0 per poter comunque considerare le GPRS come lente
                            ConnectivityInfo.isNetworkFast(0, networkInfo.getSubtype()) ? ConnectivityInfo.ConnectivityType.MOBILE_FAST : ConnectivityInfo.ConnectivityType.MOBILE_SLOW;
                }
            }

        } catch (Throwable e) {

        }

        return ret;
    }
    /**
     * Metodo che fornisce il Top Padding dovuto allo schermo notched. Nel caso il dispositivo
     * non sia notched restituisce 0.
     * */
    public static int getTopDisplayNotchPadding(Activity activity) {

        try {

            if (ApiLevel.supports(Build.VERSION_CODES.P)) {

                // getRootWindowInsets() is null before the view is attached. The resulting
                // exception is caught and 0 is returned.
                DisplayCutout displayCutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();

                if (displayCutout != null) {

                    List<Rect> boundingRects = displayCutout.getBoundingRects();

                    if (!boundingRects.isEmpty()) {

                        // Sorting by top edge, then tallest first, makes index 0 the topmost
                        // cutout.
                        Collections.sort(boundingRects, new BoundingRectComparator<Rect>());
                        return boundingRects.get(0).height();
                    }
                }
            }

        } catch (Throwable ignore) {

            // nothing
        }

        return 0;
    }
    /**
     * Metodo che permette di settare il padding top di una View a runtime
     **/
    public static void setViewPaddingTop(View view, int value) {

        // The other three paddings are kept as they are; values are in pixels.
        view.setPadding(view.getPaddingLeft(), value, view.getPaddingRight(), view.getPaddingBottom());
    }
    /**
     * Metodo che permette di settare il padding bottom di una View a runtime
     **/
    public static void setViewPaddingBottom(View view, int value) {

        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), value);
    }

    /**
     * Metodo che permette di settare il padding left di una View a runtime
     * */
    public static void setViewPaddingLeft (View view, int value) {

        view.setPadding(value, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
    }

    /**
     * Metodo che permette di settare il padding right di una View a runtime
     * */
    public static void setViewPaddingRight(View view, int value) {

        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), value, view.getPaddingBottom());
    }

    /**
     * Metodo che permette di settare il padding top e bottom di una View a runtime
     **/
    public static void setViewPaddingTopBottom(View view, int valueTop, int valueBottom) {

        view.setPadding(view.getPaddingLeft(), valueTop, view.getPaddingRight(), valueBottom);
    }

    /**
     * Metodo che permette di settare il padding top e left di una View a runtime
     * */
    public static void setViewPaddingTopLeft (View view, int valueTop, int valueLeft) {

        view.setPadding(valueLeft, valueTop, view.getPaddingRight(), view.getPaddingBottom());
    }

    /**
     * Metodo che permette di settare il padding top, left e bottom di una View a runtime
     * */
    public static void setViewPaddingTopLeftBottom (View view, int valueTop, int valueLeft, int valueBottom) {

        view.setPadding(valueLeft, valueTop, view.getPaddingRight(), valueBottom);
    }

    /**
     * Metodo che permette di settare il padding left e right di una View a runtime
     * */
    public static void setViewPaddingLeftRight (View view, int valueLeft, int valueRight) {

        view.setPadding(valueLeft, view.getPaddingTop(), valueRight, view.getPaddingBottom());
    }

    /**
     * Metodo che permette di settare il padding left, right e bottom di una View a runtime
     * */
    public static void setViewPaddingLeftRightBottom (View view, int valueLeft, int valueRight, int valueBottom) {

        view.setPadding(valueLeft, view.getPaddingTop(), valueRight, valueBottom);
    }

    /**
     * Metodo che permette di settare il padding top e right di una View a runtime
     * */
    public static void setViewPaddingTopRight(View view, int valueTop, int valueRight) {

        view.setPadding(view.getPaddingLeft(), valueTop, valueRight, view.getPaddingBottom());
    }

    /**
     * Metodo che permette di settare il margin bottom di una View a runtime
     * */
    public static void setViewLayoutMarginBottom(View view, int bottom) {

        // Requires MarginLayoutParams, otherwise ClassCastException. setLayoutParams() then
        // requests a new layout.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        layoutParams.bottomMargin = bottom;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Metodo che permette di settare il margin top e bottom di una View a runtime
     **/
    public static void setViewLayoutMarginTopBottom(View view, int top, int bottom) {

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        layoutParams.topMargin = top;
        layoutParams.bottomMargin = bottom;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Metodo che permette di settare il margin left e right di una View a runtime
     **/
    public static void setViewLayoutMarginLeftRight(View view, int left, int right) {

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        layoutParams.leftMargin = left;
        layoutParams.rightMargin = right;
        view.setLayoutParams(layoutParams);
    }

	/**
     * Metodo che permette di settare il margin top di una View a runtime
     * */
    public static void setViewLayoutMarginTop (View view, int top) {

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        layoutParams.topMargin = top;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Metodo per applicare il layout di dimensioni generiche
     * */
    public static void setDialogLayoutParams(Activity activity, int resIdDimension, ViewGroup.LayoutParams layoutParams){

        try {

            WindowManager windowManager = activity.getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            int screenWidth = display.getWidth();

            int widthPadding;

            if (PlatformUtils.isPhone()) {

                // On phones the margin on each side comes from the given dimension resource.
                widthPadding = activity.getResources().getDimensionPixelSize(resIdDimension);

            } else {

                // Tablets keep a sixth of the screen width on each side. Example: 1200 px wide
                // gives padding 200 and width 800. The division is integer.
                widthPadding = 1*(screenWidth/6); // 1/6 della larghezza schermata
            }

            // Only the width is set; the height in layoutParams is left untouched.
            layoutParams.width = screenWidth - (widthPadding*2);

        } catch (Throwable t) {
            Logger.loge(null, "CommonsUtils.setDialogLayoutParams():%s", StackTraceUtil.printStackTrace(t));
        }
    }
    /**
     * Rende una view selezionabile (ripple)
     * */
    public static void selectableViewBackground (View view, boolean useBorderLess) {

        try {

            //per agire sul padding
            int paddingTop = view.getPaddingTop();
            int paddingLeft = view.getPaddingLeft();
            int paddingBottom = view.getPaddingBottom();
            int paddingRight = view.getPaddingRight();

            // The borderless ripple attribute is used only on API 21 and later; otherwise the
            // bounded one is used.
            int[] rippleAttr = {
                    useBorderLess && ApiLevel.supports(Build.VERSION_CODES.LOLLIPOP) ? android.R.attr.selectableItemBackgroundBorderless : android.R.attr.selectableItemBackground
            };

            // The attribute is resolved against the application theme, not the theme of the view's
            // own context.
            TypedArray a = Application.getInstance().obtainStyledAttributes(rippleAttr);
            int rippleFromStyle = a.getResourceId(0, 0);
            view.setClickable(true);
            view.setFocusable(true);

            //NB : setta padding a zero e poi ripristina i valori originali
            view.setBackgroundResource(rippleFromStyle);
            // The TypedArray is recycled only after the resource id has been read and applied.
            a.recycle();

            //ripristina padding originale
            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        } catch (Throwable t) {

            Logger.loge(null, "CommonUtils.selectableViewBackground():%s", StackTraceUtil.printStackTrace(t));
        }
    }

    /**
     * Metodo che codifica (URL encoding UTF-8, spazi come %20) un parametro
     * utile alla costruzione degli URI per l'accesso alle API.
     * */
    public static String encodeAPIParam (String input) {

        // URLEncoder encodes a space as '+', which is then turned into %20. A literal '+' in the
        // input is already %2B at that point, so it is not affected. Example: "a b+c" becomes
        // "a%20b%2Bc". On failure, including null input, the input is returned unchanged.
        try {

            input = URLEncoder.encode(input, "UTF-8").replace("+", "%20");

        } catch (Throwable e) {
        }

        return input;
    }

    /**
     * metodo che torna un CloseableHttpClient
     */
    private static CloseableHttpClient httpGetClient () throws Throwable {

        return HttpClients.createSystem();
    }

    /**
     * Snapshot of an HTTP response: the status line parts and the body decoded as UTF-8. Instances
     * are created only through the private build() factories.
     */
    public static class HttpResponseInfo {

        private String mProtocolVersion;
        private int mStatusCode;
        private String mReasonPhrase;
        private String mContent;

        public String getProtocolVersion() {
            return mProtocolVersion;
        }

        public int getStatusCode() {
            return mStatusCode;
        }

        public String getReasonPhrase() {
            return mReasonPhrase;
        }

        public String getContent() {
            return mContent;
        }

        private HttpResponseInfo () {

        }

        /**
         * The status fields are filled first. If reading the entity fails or is interrupted, the
         * status is still returned with mContent null.
         */
        private static HttpResponseInfo build (Object caller, String logPrefix, HttpResponse response) throws Throwable {

            HttpResponseInfo responseInfo = new HttpResponseInfo();

            StatusLine statusLine = response.getStatusLine();
            HttpEntity responseEntity = response.getEntity();

            responseInfo.mProtocolVersion = statusLine.getProtocolVersion().toString();
            responseInfo.mStatusCode = statusLine.getStatusCode();
            responseInfo.mReasonPhrase = statusLine.getReasonPhrase();
            responseInfo.mContent = null;

            try {

                // consume() runs only after a successful read. Otherwise the entity is released
                // when the caller closes the response.
                responseInfo.mContent = EntityUtilsHC4.toString(responseEntity, "UTF-8");
                EntityUtilsHC4.consume(responseEntity);

            } catch (InterruptedIOException e) {

                Logger.loge(caller, "%s:MNetUtils.HttpResponseInfo.build():interrupted", logPrefix);

            } catch (Throwable t) {

                Logger.loge(caller, "%s:MNetUtils.HttpResponseInfo.build():%s", logPrefix, StackTraceUtil.printStackTrace(t));
            }

            return responseInfo;
        }

        private static HttpResponseInfo build (Object caller, String logPrefix, HttpURLConnection connection) throws Throwable {

            HttpResponseInfo responseInfo = new HttpResponseInfo();
            BufferedInputStream bufferedInputStream = null;

            // On this path the protocol version is always left null; only the status code and
            // message come from the connection.
            responseInfo.mProtocolVersion = null;
            responseInfo.mStatusCode = connection.getResponseCode();
            responseInfo.mReasonPhrase = connection.getResponseMessage();
            responseInfo.mContent = null;

            try {

                try {

                    // getInputStream() throws for error status codes. The error stream is read
                    // instead, so an error body ends up in mContent.
                    bufferedInputStream = new BufferedInputStream(connection.getInputStream());

                } catch (Throwable fromInputStream) {

                    // get error content
                    bufferedInputStream = new BufferedInputStream(connection.getErrorStream());
                }

                // If getErrorStream() also returned null, the first read fails. That failure is
                // logged, mContent stays null, and the status fields are still filled.
                ByteArrayBuffer rawContent = new ByteArrayBuffer(4096);

                byte[] buffer = new byte[1024];
                int lengthRead;

                while ((lengthRead = bufferedInputStream.read(buffer)) != -1) {

                    rawContent.append(buffer, 0, lengthRead);
                }

                // Bytes are collected first and decoded once, so a multi-byte UTF-8 character
                // split across two reads still decodes correctly.
                responseInfo.mContent = new String(rawContent.toByteArray(), "UTF-8");

            } catch (InterruptedIOException e) {

                // interruzione: contenuto non disponibile, nessun log

            } catch (Throwable t) {

                Logger.loge(caller, "%s:MNetUtils.HttpResponseInfo.build():%s", logPrefix, StackTraceUtil.printStackTrace(t));

            } finally {

                if(bufferedInputStream != null) {
                    try  {
                        bufferedInputStream.close();
                    } catch(Throwable t) {
                    }
                }
            }

            return responseInfo;
        }
    }

    /**
     * Metodo che permette di eseguire una connessione http con il metodo richiesto, attraverso HttpClients.createSystem().
     * */
    public static HttpResponseInfo httpGetResponse (Object caller, String logPrefix, String url, Object params, List<Header> headers, HttpMethod httpMethod, boolean showLog) throws Throwable {

        CloseableHttpClient httpClient = null;
        CloseableHttpResponse httpResponse = null;

        try {

            httpClient = httpGetClient();

            HttpRequestBaseHC4 httpRequestBase = null;

            switch(httpMethod) {

                case GET:
                    httpRequestBase = new HttpGetHC4(url);
                    break;

                case POST:
                    httpRequestBase = new HttpPostHC4(url);
                    break;

                case PUT:
                    httpRequestBase = new HttpPutHC4(url);
                    break;

                case PATCH:
                    httpRequestBase = new HttpPatch(url);
                    break;

                case DELETE:
                    httpRequestBase = new HttpDeleteHC4(url);
                    break;

                default:
                    throw new IllegalArgumentException(String.format("Unexpected http method %s", httpMethod));
            }

            // For request classes that carry a body, params must be an HttpEntity or null. For the
            // others it must be a List<NameValuePair> or null, which is appended to the query
            // string. Any other type fails the cast, and the exception is logged and rethrown.
            if(httpRequestBase instanceof HttpEntityEnclosingRequestBaseHC4) {

                HttpEntity entity = (HttpEntity)params;

                if(entity != null) {
                    ((HttpEntityEnclosingRequestBaseHC4)httpRequestBase).setEntity(entity);
                }
            } else {

                List<NameValuePair> nameValuePairs = (List<NameValuePair>)params;

                if(nameValuePairs != null) {

                    // append "encoded" parameters to uri
                    URIBuilder uriBuilder = new URIBuilder(url);
                    uriBuilder.addParameters(nameValuePairs);
                    httpRequestBase.setURI(uriBuilder.build());
                }
            }

            if(headers != null) {
            	
            	for(Header header : headers) {
            		
            		httpRequestBase.addHeader(header);
            	}
            }

            // Request details are logged only when the caller is an APITransactionBase with debug
            // enabled and showLog is set.
            if(caller instanceof APITransactionBase) {

                boolean isBaseAPI = ((APITransactionBase)caller).isDebugEnabled();

                if (isBaseAPI) {

                    String paramsLog = null;

                    if (params != null) {

                        // il contenuto viene letto come UTF-8
                        try {

                            // Only an HttpEntity is read for the log, as UTF-8. Any other params
                            // object, or a failed read, falls back to toString().
                            if(params instanceof HttpEntity) {

                                ByteArrayOutputStream result = new ByteArrayOutputStream();
                                byte[] buffer = new byte[1024];
                                int length;

                                InputStream content = ((HttpEntity) params).getContent();

                                while ((length = content.read(buffer)) != -1) {

                                    result.write(buffer, 0, length);
                                }

                                paramsLog = result.toString("UTF-8");
                            }

                        } catch (Throwable t) {
                        }

                        if (paramsLog == null) {
                            paramsLog = params.toString();
                        }
                    }

                    if(showLog) {
                        Logger.logd(caller, "%s:calling API:\n\turl(%s)\n\tmethod(%s)\n\tparams(%s)\n\tadditionalHeaders(%s)", logPrefix, url, httpMethod, paramsLog, headers);
                    }
                }
            }

            httpResponse = httpClient.execute(httpRequestBase);
            // The whole body is read inside build() before the finally block closes the response
            // and the client. The returned object never depends on the open connection.
            return HttpResponseInfo.build(caller, logPrefix, httpResponse);

        } catch (Throwable t) {

            // Every failure is logged here and rethrown unchanged.
            Logger.loge(caller, "%s:MNetUtils.httpGetResponse():%s", logPrefix, StackTraceUtil.printStackTrace(t));
            throw t;

        } finally {

            if (httpResponse != null) {
                try {
                    httpResponse.close();
                } catch (Throwable t) {
                }
            }

            if(httpClient != null) {
                try {
                    httpClient.close();
                } catch (Throwable t) {
                }
            }
        }
    }

    public static HttpResponseInfo httpGetResponseUsingUrlConnection (Object caller, String logPrefix, String url, Object params, List<Header> headers, HttpMethod httpMethod, boolean showLog) throws Throwable {

        HttpURLConnection connection = null;

        try {

            if(caller instanceof APITransactionBase) {

                boolean isBaseAPI = ((APITransactionBase)caller).isDebugEnabled();

                if (isBaseAPI) {

                    String paramsLog = null;

                    if (params != null) {

                        // il contenuto viene letto come UTF-8
                        try {

                            if(params instanceof HttpEntity) {

                                ByteArrayOutputStream result = new ByteArrayOutputStream();
                                byte[] buffer = new byte[1024];
                                int length;

                                InputStream content = ((HttpEntity) params).getContent();

                                while ((length = content.read(buffer)) != -1) {

                                    result.write(buffer, 0, length);
                                }

                                paramsLog = result.toString("UTF-8");
                            }

                        } catch (Throwable t) {
                        }

                        if (paramsLog == null) {
                            paramsLog = params.toString();
                        }
                    }

                    if(showLog) {
                        Logger.logd(caller, "%s:calling API:\n\turl(%s)\n\tmethod(%s)\n\tparams(%s)\n\tadditionalHeaders(%s)", logPrefix, url, httpMethod, paramsLog, headers);
                    }
                }
            }

            boolean outputExpected;

            // Only GET puts params into the query string. POST, PUT, PATCH and DELETE send params
            // as an HttpEntity body, so for them params must be an HttpEntity or null.
            switch(httpMethod) {

                case GET:

                    outputExpected = false;
                    URIBuilder uriBuilder = new URIBuilder(url);
                    List<NameValuePair> nameValuePairs = (List<NameValuePair>)params;

                    if(nameValuePairs != null) {

                        // append "encoded" parameters to uri
                        uriBuilder.addParameters(nameValuePairs);
                    }

                    URL realUrl = new URL(uriBuilder.build().toString());
                    connection = (HttpURLConnection)realUrl.openConnection();
                    break;

                case POST:
                case PUT:
                case PATCH:
                case DELETE:

                    outputExpected = true;
                    realUrl = new URL(url);
                    connection = (HttpURLConnection)realUrl.openConnection();
                    break;

                default:

                    throw new IllegalArgumentException(String.format("Unexpected http method %s", httpMethod));
            }

            // Every request property and the streaming mode are set before the output stream is
            // opened or the response is read. HttpURLConnection rejects them once connected.
            connection.setRequestMethod(httpMethod.toString());
            connection.setDoInput(true);
            connection.setDoOutput(outputExpected);
            // HttpURLConnection follows redirects only within the same protocol. A redirect
            // between http and https is returned as the response.
            connection.setInstanceFollowRedirects(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept-Encoding", "identity"); // # Disable gzip
            connection.setRequestProperty("Accept", "*/*");

            if(headers != null) {

                for(Header header : headers) {

                    connection.setRequestProperty(header.getName(), header.getValue());
                }
            }

            if(outputExpected) {

                // This is set after the caller's headers, so it replaces any Content-Type passed
                // in headers.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                HttpEntity entity = (HttpEntity)params;

                if(entity != null) {

                    BufferedInputStream inputstream = new BufferedInputStream(entity.getContent());

                    // must be set before the output stream is opened.
                    connection.setFixedLengthStreamingMode(inputstream.available());

                    BufferedOutputStream outputstream = new BufferedOutputStream(connection.getOutputStream());

                    byte[] buffer = new byte[1024];
                    int length;

                    while ((length = inputstream.read(buffer)) != -1) {

                        outputstream.write(buffer, 0, length);
                    }

                    outputstream.flush();
                    outputstream.close();

                } else {

                    // With no entity the body is declared as zero bytes.
                    connection.setFixedLengthStreamingMode(0);
                }
            }

            // The body is read here, before disconnect() runs in finally.
            return HttpResponseInfo.build(caller, logPrefix, connection);

        } catch (InterruptedIOException e) {

            Logger.loge(caller, "%s:MNetUtils.httpGetResponseUsingUrlConnection():interrupted", logPrefix);
            // An interruption is logged without a stack trace and rethrown.
            throw e;

        } catch (Throwable t) {

            Logger.loge(caller, "%s:MNetUtils.httpGetResponseUsingUrlConnection():%s", logPrefix, StackTraceUtil.printStackTrace(t));
            throw t;

        } finally {

            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * Crea un entry valore per costruire la stringa dei parametri.
     * 
     * @param name
     * @param value
     * */
    public static NameValuePair httpCreateNameValueParam(String name, String value) throws Throwable {

        BasicNameValuePair ret = null;

        // The name must be non-null; the value may be null.
        if (name != null) {

            ret = new BasicNameValuePair(name, value);

        } else {

            throw new IllegalArgumentException();
        }

        return ret;
    }

    /**
     * Crea una lista di entry (valore, dato come array di stringhe: chiave-valore)
     * 
     * @param params
     * */
    public static List<NameValuePair> httpCreateNameValueParamsList(String... params) throws Throwable {

        // params(chiave:valore, chiave:valore,...)
        int len;

        // Arguments alternate key and value. A null array or an odd count throws
        // IllegalArgumentException. Example: ("a", "1", "b", "2") gives [a=1, b=2]. Unlike
        // httpCreateNameValueParam, keys are not checked for null here.
        if (params == null || ((len = params.length) % 2) != 0) {

            throw new IllegalArgumentException();
        }

        List<NameValuePair> paramsList = new ArrayList<>();

        for (int i = 0; i < len; i += 2) {

            paramsList.add(new BasicNameValuePair(params[i], params[i + 1]));
        }

        return paramsList;
    }

    /**
     * Crea un multi part entity
     */
    public static MultipartEntityBuilder httpCreateMultipartEntityBuilder(String... extraParams) throws Throwable  {

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        // A null extraParams adds no text parts. Otherwise the key/value pairing and the odd-count
        // rule of httpCreateNameValueParamsList apply.
        if(extraParams != null) {

            int len;

            // params(chiave:valore, chiave:valore,..)
            if (((len = extraParams.length) % 2) != 0) {

                throw new IllegalArgumentException();
            }

            for (int i = 0; i < len; i += 2) {

                builder.addTextBody(extraParams[i], extraParams[i + 1]);
            }
        }

        return builder;
    }

    /**
     * Crea un urlencoded form entity a partire da un elenco di NameValuePair
     * */
    public static HttpEntity httpCreateUrlEncodedFormEntity (List<NameValuePair> nameValuePairs) throws Throwable {

        // Form fields are percent-encoded as UTF-8.
        return new UrlEncodedFormEntityHC4(nameValuePairs, "UTF-8");
    }

    /**
     * Crea un entity JSON a partire da un JSONObject
     * */
    public static HttpEntity httpCreateJSONEntity (JSONObject jsonObject) throws Throwable {

        // The content type is application/json and the body is the compact toString() of the
        // object.
        return new StringEntityHC4(jsonObject.toString(), ContentType.APPLICATION_JSON);
    }

    /**
     * access to <code>getLocales</code>, supported from API >= 24.
     * */
    public static Locale getConfigurationDefaultLocale (Configuration configuration) {

        return (ApiLevel.supports(Build.VERSION_CODES.N)) ? getConfigurationDefaultLocaleNewAPI(configuration) : getConfigurationDefaultLocaleOlderAPI(configuration);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Locale getConfigurationDefaultLocaleNewAPI (Configuration configuration) {

        LocaleList locales = configuration.getLocales();
        // On API 24 and later the first entry of the locale list is the default.
        return locales.get(0);
    }

    @SuppressWarnings("deprecation")
    private static Locale getConfigurationDefaultLocaleOlderAPI (Configuration configuration) {

        return configuration.locale;
    }

    /**
     * access to <code>setLocales</code>, supported from API >= 24.
     * */
    public static void setConfigurationDefaultLocale (Configuration configuration, Locale locale) {

        if (ApiLevel.supports(Build.VERSION_CODES.N)) {

            setConfigurationDefaultLocaleNewAPI(configuration, locale);

        } else {

            setConfigurationDefaultLocaleOlderAPI(configuration, locale);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static void setConfigurationDefaultLocaleNewAPI (Configuration configuration, Locale locale) {

        // Replaces the whole locale list with this single locale.
        configuration.setLocales(new LocaleList(locale));
    }

    @SuppressWarnings("deprecation")
    private static void setConfigurationDefaultLocaleOlderAPI (Configuration configuration, Locale locale) {

        configuration.locale = locale;
    }

    /**
     * Crea una Resource custom
     * */
    public static Resources createResources (AssetManager assets, DisplayMetrics metrics, Configuration config) {

        return new Resources(assets, metrics, config);
    }

    /**
     * Legge il contenuto testuale di un asset.
     * */
    public static String getStringFromAsset (String assetName) {

        return getStringFromStream(assetName, true);
    }

    /**
     * Metodo che torna il contenuto testuale (righe concatenate) di un asset o di un file
     * */
    public static String getStringFromStream(String path, boolean isAsset) {

        BufferedReader reader = null;
        String ret = null;

        try {

            // With isAsset true the path is opened from the app assets; otherwise it is opened as
            // a file path. Text is decoded as UTF-8.
            reader = new BufferedReader(new InputStreamReader(isAsset ? Application.getInstance().getAssets().open(path) : new FileInputStream(path), "UTF-8"));

            StringBuilder builder = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {

                // readLine() drops line terminators and lines are joined with nothing in between,
                // so "a\nb" comes back as "ab".
                builder.append(line);
            }

            ret = builder.toString();

        } catch (Throwable t) {

            Logger.loge(null, "MnetUtils.getStringFromAsset():%s", StackTraceUtil.printStackTrace(t));

        } finally {

            try {

                if (reader != null) {

                    reader.close();
                }

            } catch (Throwable t) {
            }
        }

        // Returns null on any failure; an empty source gives an empty string.
        return ret;
    }

    /**
	 * Metodo che verifica che esista almeno un'activity in grado di gestire l'intent
	 */
    public static boolean canHandleIntent (Context context, Intent intent) {

		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
		
		//intent non disponibile se la lista è vuota
		return list.size() > 0;
    }

    /**
     * Crea la directory per gli artefatti.
     *
     * @param filesPath: cartella in cui creare e salvare i file.
     * @param asTemp: se true, e se l'external storage è montato, la cartella viene creata in
     * getExternalFilesDir; altrimenti viene creata in internal storage (getDir).
     *
     * @return l'oggetto File (null in caso di errore nella creazione), e un flag
     * che indica se il ritorno è relativo a internal storage (true), oppure su external (false).
     * */
    public static Pair<File, Boolean> createOutputFolder(String filesPath, boolean asTemp) {
        
        Application app = Application.getInstance();

        File outputFolder = null;
        boolean internalStorage = true;

        try {

            String externalStorageState = Environment.getExternalStorageState();

            // External storage is used only when asTemp is set and the volume is mounted.
            if (asTemp && Environment.MEDIA_MOUNTED.equals(externalStorageState)) {

                // If getExternalFilesDir() returns null, this line throws before internalStorage
                // changes, so the result is (null, true).
                outputFolder = new File(app.getExternalFilesDir(null).getAbsolutePath() + "/" + filesPath);
                internalStorage = false;
                // The result of mkdirs() is not checked; an existing folder is kept.
                outputFolder.mkdirs();

            } else {

                // getDir() creates the folder if needed, named with an "app_" prefix inside the
                // app data directory.
                outputFolder = app.getDir(filesPath, Context.MODE_PRIVATE);
                internalStorage = true;
            }
            
        } catch (Throwable t) {
            
            // at this point something went wrong
            Logger.loge(null, "createTempOutputFolder():%s", StackTraceUtil.printStackTrace(t));
        }
    
        return new Pair<>(outputFolder, internalStorage);
    }

    /**
     * Delete all files in the specified directory (if <param>file</param> is a directory) or
     * the  specified file (if <param>file</param> is a file) - with or without deleting the folder.
     *
     * @param file - directory to be deleted or file to be deleted
     * @param deleteFolder - <code>true</code> if folder has to be deleted too
     * */
    public static void deleteFolderContent(File file, boolean deleteFolder) {

        if(file == null) {
            return;
        }

        try {

            if (file.isDirectory()) {

                // list() returns null on an I/O error. The resulting exception is swallowed and
                // deletion stops there.
                String[] children = file.list();
                int n = children.length;

                for (int i = 0; i < n; i++) {

                    // Children are always removed together with their own folders. deleteFolder
                    // applies only to the top-level directory.
                    deleteFolderContent(new File(file, children[i]), true);
                }

                // The directory is now empty so delete if
                if (deleteFolder) {

                    file.delete();
                }

            } else {

                file.delete();
            }
            
        } catch (Throwable t) {
        }
    }

    /**
     * Replace reserved chars in name with '.'
     **/
    public static String validateFilename(String name) {

        if (isNotEmpty(name)) {

            // Example: "a/b:c?" becomes "a.b.c.". Null or empty names are returned unchanged.
            for (char c : mFilenameReservedChars) {

                name = name.replace(c, '.');
            }
        }

        return name;
    }

    /**
     * Copia il contenuto associato all'uri nel File destination.
     *
     * @param contentUri: uri del contenuto da copiare.
     * @param destination: File destinazione.
     * @return true se l'operazione è andata a buon fine, false altrimenti.
     * */
    public static boolean copyContentUriToFile (Uri contentUri, File destination) {

        boolean result = false;

        BufferedInputStream inputContent = null;
        BufferedOutputStream pickEntryContent = null;

        try {

            if (!destination.exists()) {

                destination.createNewFile();
            }

            // FileOutputStream truncates an existing destination before the copy.
            inputContent = new BufferedInputStream(Application.getInstance().getContentResolver().openInputStream(contentUri));
            pickEntryContent = new BufferedOutputStream(new FileOutputStream(destination));

            byte buffer[] = new byte[4096];
            int bytesReaded;

            while ((bytesReaded = inputContent.read(buffer)) != -1) {

                pickEntryContent.write(buffer, 0, bytesReaded);
            }

            // Returns true only when the whole stream has been copied and flushed. Any failure is
            // logged and false is returned.
            pickEntryContent.flush();
            result = true;

        } catch (Throwable t) {

            Logger.loge(null, "CommonUtils.copyContentUriToFile():%s", StackTraceUtil.printStackTrace(t));

        } finally {

            try {

                if (inputContent != null) {

                    inputContent.close();
                }

                if (pickEntryContent != null) {

                    pickEntryContent.flush();
                    pickEntryContent.close();
                }

            } catch (Throwable t) {
            }
        }

        return result;
    }

    /**
     * Metodo per riprodurre un suono con android.media.MediaPlayer.
     * Dati:
     *
     * int soundId: R.raw.my_sound_id (il file deve stare dentro res/raw).
     * */
    public static void playSound (final Context context, int soundId) {

        MediaPlayer mediaPlayer = null;

        try {

            mediaPlayer = new MediaPlayer();

            mediaPlayer.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId));

            // Each call creates its own player, which is released in this listener once playback
            // ends.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {

                    mp.release();
                }
            });

            // prepare() is synchronous and runs on the calling thread.
            mediaPlayer.prepare();

            mediaPlayer.start();

        } catch (Throwable t) {

            if (mediaPlayer != null) {
                mediaPlayer.release();
            }

            Logger.loge(context, "prepare() failed");
        }
    }

    /**
     * Verifica che due instanti siano lo stesso giorno.
     */
    public static boolean areTheSameDay(long instant1, long instant2) {

        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(instant1);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(instant2);

        return areTheSameDay(calendar1, calendar2);
    }

    /**
     * Verifica che due instanti siano lo stesso giorno.
     */
    public static boolean areTheSameDay(Calendar day1, Calendar day2) {

        // Each calendar's fields are read in its own time zone, so two instants are compared by
        // local date.
        return day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR) &&
                day1.get(Calendar.MONTH) == day2.get(Calendar.MONTH) &&
                day1.get(Calendar.DAY_OF_MONTH) == day2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Verifica se la data richiesta è compresa nella settimana precedente la data di riferimento.
     */
    public static boolean isInWeekAgo(Calendar day, Calendar reference) {

        // A day after the reference is never in range.
        if (day.getTimeInMillis() > reference.getTimeInMillis()) {

            return false;
        }

        if (areTheSameDay(day, reference)) {

            return true;
        }

        Calendar tempDay = Calendar.getInstance();
        tempDay.setTimeInMillis(reference.getTimeInMillis());

        // The reference day plus the six days before it are accepted, seven calendar days in all.
        // Example: with a Wednesday reference, the previous Thursday through that Wednesday match.
        int n = 7;

        // dal giorno precedente alla data di riferimento
        for (int i = 1; i < n; i++) {

            tempDay.add(Calendar.DAY_OF_MONTH, -1);

            if (areTheSameDay(tempDay, day)) {

                return true;
            }
        }

        return false;
    }

    /**
     * Metodo che verifica se il sistema sta utilizzando un formato di visualizzazione orario a 24 ore.
     */
    public static boolean is24HourFormat() {

        try {

            return android.text.format.DateFormat.is24HourFormat(Application.getInstance());

        } catch (Throwable t) {
        }

        // Defaults to 24-hour when the setting cannot be read.
        return true;
    }

    /**
     * Check if date is today
     *
     * @param date the date, not altered, not null.
     * @return true if the date is today, false otherwise.
     * @throws IllegalArgumentException if the date is <code>null</code>
     */
    public static boolean isToday (Calendar date) throws IllegalArgumentException {

        Calendar today = Calendar.getInstance();

        if (date == null) {

            throw new IllegalArgumentException("The date must not be null");
        }

        // ERA, YEAR and DAY_OF_YEAR together identify a calendar day, each read in its calendar's
        // own time zone.
        return (date.get(Calendar.ERA) == today.get(Calendar.ERA) && date.get(Calendar.YEAR) == today.get(Calendar.YEAR) && date.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Check if date is yesterday
     *
     * @param date the date, not altered, not null.
     * @return true if the date is yesterday, false otherwise.
     * @throws IllegalArgumentException if the date is <code>null</code>
     */
    public static boolean isYesterday (Calendar date) throws IllegalArgumentException {

        Calendar yesterday = Calendar.getInstance();
        // add() moves back across month and year boundaries, so the first day of a year yields the
        // last day of the previous one.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);

        if (date == null) {

            throw new IllegalArgumentException("The date must not be null");
        }

        return (date.get(Calendar.ERA) == yesterday.get(Calendar.ERA) && date.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) && date.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Metodo che fornisce la stringa esadecimale ("0xNN,0xNN,...") associata a un array di byte
     * (ad esempio un hash MD5).
     */
    public static String bytesArrayToHexString(byte[] hash) {

        StringBuilder sb = new StringBuilder();

        for (int i = 0, n = hash.length, nm1 = n - 1; i < n; i++) {

            // Each byte is formatted as unsigned, two uppercase hex digits. Example: {0x0A,
            // (byte)0xFF} gives "0x0A,0xFF". An empty array gives an empty string.
            sb.append(String.format("0x%02X", hash[i]));

            if (i < nm1) {

                sb.append(",");
            }
        }

        return sb.toString();
    }

    @SuppressWarnings("deprecation")
    private static Spanned fromHtml (String source) {

        // On API 24 and later, FROM_HTML_MODE_LEGACY parses the same way as the older
        // single-argument call.
        return ApiLevel.supports(Build.VERSION_CODES.N) ? fromHtmlNewAPI(source) : fromHtmlOlderAPI(source);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Spanned fromHtmlNewAPI (String source) {

        return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
    }

    @SuppressWarnings("deprecation")
    private static Spanned fromHtmlOlderAPI (String source) {

        return Html.fromHtml(source);
    }

    /**
     * Metodo safe per la gestione del reperimento dei colori associati alle risorse
     * */
    public static int getColor(int colorResId) {

        // NB: non permette a più thread di consultare quello che è il colore.
        // N.B.: il meccanismo è pensato per pochi colori.
        synchronized(mColors) {

            // -1 is the marker for "not cached". A color whose int value is -1 (opaque white,
            // 0xFFFFFFFF) is therefore never served from the cache and is resolved again on every
            // call.
            int color = mColors.get(colorResId, -1);

            if (color == -1) {

                Resources resources = Application.getInstance().getResources();
                color = ApiLevel.supports(Build.VERSION_CODES.M) ? getColorNewAPI(resources, colorResId) : getColorOlderAPI(resources, colorResId);
                // Cached values live for the whole process. A later configuration change that
                // would resolve the same resource to another color is not reflected.
                mColors.put(colorResId, color);
            }

            return color;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static int getColorNewAPI (Resources resources, int colorResId) {

        return resources.getColor(colorResId, null);
    }

    @SuppressWarnings({"deprecation", "OverrideOnly"})
    private static int getColorOlderAPI (Resources resources, int colorResId) {

        return resources.getColor(colorResId);
    }

    /**
     * Metodo che legge una stringa html dalle resources (passata come resource id)
     * e la setta a runtime, nella TextView passata come input.
     * NB: Setta automaticamente le righe (setLines), in base al n. di '<br>' (html) della stringa.
     * */
    public static void setHtmlFormattedTextAndLines (TextView textView, int stringResId) {

        String source = Application.getInstance().getString(stringResId);
        // Only the exact text "<br>" is counted, so "<br/>" or "<BR>" add no lines. Example:
        // "a<br>b<br>c" sets 3 lines.
        int rows = 1 + StringUtils.countMatches(source, "<br>");
        textView.setLines(rows);
        textView.setText(getHtmlFormattedText(source));
    }

    /**
     * Servizio che accetta in input un resources id e fornisce la stringa potenzialmente formattata, in CharSequence
     * */
    public static CharSequence getHtmlFormattedText (int resId) {

        return getHtmlFormattedText(Application.getInstance().getString(resId));
    }

    /**
     * Servizio che accetta in input una stringa da formattare in html e fornisce
     * la stringa potenzialmente formattata, in CharSequence
     * */
    public static CharSequence getHtmlFormattedText (String source) {

        try {

            // Empty or null input is returned as is. On a parse failure the unformatted source is
            // returned.
            if (isEmpty(source)) {

                return source;
            }

            return fromHtml(source);

        } catch (Throwable t) {

            Logger.loge(null, "MnetUtils.getHtmlFormattedText():%s", StackTraceUtil.printStackTrace(t));
        }

        return source;
    }

    /**
     * One run of text with optional underline, bold and color, turned into HTML markup by
     * getHtmlFormattingString().
     */
    public static class FormatRule {

        private String mString;
        private boolean mUnderlined;
        private boolean mBold;
        private String mHexColor;

        private FormatRule() {

        }

        public FormatRule(String string, boolean underlined, boolean bold, String hexColor) {

            mString = string;
            mUnderlined = underlined;
            mBold = bold;
            mHexColor = hexColor;
        }

        private boolean hasFormattingRules() {

            return (mUnderlined || mBold || isNotEmpty(mHexColor));
        }

        /**
         * The nesting order is fixed: underline innermost, then bold, then the font tag. The text
         * is HTML-escaped exactly once, by whichever tag is applied first. Example: ("a<b", true,
         * true, "#FF0000") gives <font color="#FF0000"><b><u>a&lt;b</u></b></font>. mHexColor is
         * inserted without escaping.
         */
        public String getHtmlFormattingString() {

            // With no formatting rule the raw string is returned unescaped. Any markup in it is
            // later parsed as HTML by getHtmlFormattedText(FormatRule...).
            if(isEmpty(mString) || !hasFormattingRules()) {
                return mString;
            }

            String textToFormat = mString;

            boolean alreadyEscaped = false;

            if(mUnderlined) {

                textToFormat = String.format("<u>%s</u>", StringEscapeUtils.escapeHtml4(textToFormat));
                alreadyEscaped = true;
            }

            if(mBold) {

                textToFormat = String.format("<b>%s</b>", alreadyEscaped ? textToFormat : StringEscapeUtils.escapeHtml4(textToFormat));
                alreadyEscaped = true;
            }

            if(isNotEmpty(mHexColor)) {

                textToFormat = String.format("<font color=\"%s\">%s</font>", mHexColor, alreadyEscaped ? textToFormat : StringEscapeUtils.escapeHtml4(textToFormat));
            }

            return textToFormat;
        }

        @Override
        public String toString() {
            return getHtmlFormattingString();
        }
    }

    /**
     * Servizio che accetta in input una serie di rules di formattazioni e fornisce la stringa potenzialmente formattata, in HTML,
     * CHE DEVE ESSERE NECESSARIAMENTE DISPLAYATA COME HTML.
     * Le stringhe formattate delle singole rules vengono concatenate nell'ordine ricevuto.
     * */
    public static CharSequence getHtmlFormattedText (FormatRule... formatRules) {

        try {

            // Null or empty input gives null, not an empty string, and so does any failure.
            if (formatRules == null || formatRules.length == 0) {

                return null;
            }

            StringBuilder stringBuilder = new StringBuilder();
            FormatRule formatRule;

            for (int i = 0, n = formatRules.length; i < n; i++) {

                // Null entries are skipped. The remaining fragments are joined with no separator
                // and parsed once as HTML.
                if ((formatRule = formatRules[i]) != null) {

                    stringBuilder.append(formatRule.getHtmlFormattingString());
                }
            }

            return fromHtml(stringBuilder.toString());

        } catch (Throwable t) {

            Logger.loge(null, "MnetUtils.getHtmlFormattedText():%s", StackTraceUtil.printStackTrace(t));
        }

        return null;
    }

    /**
     * Servizio simile a {@code getHtmlFormattedText(FormatRule... formatRules)}, nel caso di una sola regola.
     * */
    public static CharSequence getHtmlFormattedText (String string, boolean underlined, boolean bold, String hexColor) {

        return getHtmlFormattedText(new FormatRule(string, underlined, bold, hexColor));
    }

    /**
     * Servizio che accetta in input un resources id e fornisce la stringa in bold, in CharSequence
     * */
    public static CharSequence getBoldText (int resId) {

        return getBoldText(Application.getInstance().getString(resId));
    }

    /**
     * Servizio che accetta in input una stringa da mandare in bold e fornisce
     * la stringa potenzialmente formattata, in CharSequence
     * */
    public static CharSequence getBoldText (String source) {

        return getHtmlFormattedText(source, false, true, null);
    }

    /**
     * Servizio che accetta in input un resources id e fornisce la stringa underlined, in CharSequence
     * */
    public static CharSequence getUnderlinedText (int resId) {

        return getUnderlinedText(Application.getInstance().getString(resId));
    }

    /**
     * Servizio che accetta in input una stringa da mandare in underlined e fornisce
     * la stringa potenzialmente formattata, in CharSequence
     * */
    public static CharSequence getUnderlinedText (String source) {

        return getHtmlFormattedText(source, true, false, null);
    }

    /**
     * Metodo che rende maiuscola la prima lettera identificata dal parametro
     * di input. Se questo è nullo o vuoto restituisce il valore così come è stato inviato.
     *
     * @param str:
     *            la stringa a cui applicare il metodo.
     * */
    public static String capitalize (String str) {

        if (isEmpty(str)) {

            return str;
        }

        // Only the first character changes, and toUpperCase() uses the default locale. Example:
        // "ieri" becomes "Ieri".
        return String.format("%s%s", str.substring(0, 1).toUpperCase(), str.substring(1));
    }

    /**
     * Metodo che rende interamente maiuscola la stringa passata come input.
     *
     * @param str:
     *            la stringa a cui applicare il metodo.
     * */
    public static String uppercase (String str) {

        if (isEmpty(str)) {

            return str;
        }

        return str.toUpperCase();
    }

    /**
     * Metodo che allinea la textsize dei textview passati come input, alla textsize piu piccola tra questi.
     *
     * @param textViews
     */
    public static void alignTextSize(TextView... textViews) {

        // At least two views are needed. Sizes are compared and set in pixels.
        if(textViews != null && textViews.length > 1) {

            float min = textViews[0].getTextSize();

            for(int i=1; i < textViews.length; i++) {

                min = Math.min(min, textViews[i].getTextSize());
            }

            for (TextView textView : textViews) {

                if (textView.getTextSize() != min) {

                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, min);
                }
            }

        }
    }

    /**
     * Metodo che allinea la larghezza delle views passate come input, alla larghezza
     * più grande tra quelle delle views passate.
     *
     * @param views
     */
    public static int alignViewsWidth(View... views) {

        // With fewer than two views nothing changes and 0 is returned. Each view must already have
        // layout params.
        if(views != null && views.length > 1) {

            int max = 0;

            for (View view : views) {

                // measure(0, 0) passes UNSPECIFIED specs, so each view reports its natural width
                // regardless of the parent.
                view.measure(0, 0);
                max = Math.max(max, view.getMeasuredWidth());
            }

            for (View view : views) {

                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = max;
                view.setLayoutParams(layoutParams);
            }

            return max;
        }

        return 0;
    }

    /**
     * Metodo che allinea l'altezza delle views passate come input, all'altezza
     * più grande di quella delle views passate.
     *
     * @param views
     */
    public static int alignViewsHeight(View... views) {

        if(views != null && views.length > 1) {

            int max = 0;

            for (View view : views) {

                // Uses the same UNSPECIFIED measure as alignViewsWidth, applied to heights.
                view.measure(0, 0);
                max = Math.max(max, view.getMeasuredHeight());
            }

            for (View view : views) {

                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = max;
                view.setLayoutParams(layoutParams);
            }

            return max;
        }

        return 0;
    }

    /**
     * Metodo che ritorna l'altezza completa di un ListView con heigh wrap_content (totale da riempire) nel caso l'utente volesse gestire autonomamente lo scroll
     * Bisogna passare la ListView popolata di dati o lo scroll per quel view non funzionerà correttamente
     *
     * @param listView
     * @return
     */
    public static int getListViewFullHeight(ListView listView) {

        // The list must already have an adapter.
        ListAdapter adapter = listView.getAdapter();
        int totalHeight = 0;

        for (int i = 0; i < adapter.getCount(); i++) {

            // Each item is built fresh with no convertView. Only item heights are summed; dividers
            // and list padding are not included.
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            totalHeight += item.getMeasuredHeight();
        }
        return totalHeight;
    }

    /**
     * Metodo che setta la text size, presa dalla risorsa, della textView passata come input
     * con l'ausilio del metodo setTextSize contenuto in TextView
     * */
    public static void setTextSizeByDimension(TextView textView, int resId) {

        // getDimensionPixelSize() rounds to whole pixels. The size is then applied in px, so it is
        // not scaled a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getContext().getResources().getDimensionPixelSize(resId));
    }

    /**
     * Returns the text size of the text view in sp.
     * */
    public static int getTextViewTextSizeSp(TextView textView) {

        return pxToSp(textView.getContext(), textView.getTextSize());
    }

    /**
     * Try to return the equivalent desired sp size to px size.
     * */
    public static int pxToSp(Context context, float px) {

        Resources resources = context.getResources();
        // scaledDensity includes the user font scale, and the result is truncated. Example: 43 px
        // at scaledDensity 3 gives 14.
        return (int)(px / resources.getDisplayMetrics().scaledDensity);
    }

    /**
     * Converts a size in sp to px.
     * */
    public static float spToPx(Context context, int sp) {

        Resources resources = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.getDisplayMetrics());
    }

    /**
     * Converts a size in dp to px.
     * */
    public static float dpToPx(Context context, int dp) {

        Resources resources = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /**
     * Return the specified dimension (dimen resource file) already
     * converted in sp
     * */
    public static int getDimensionInSp(Context context, int dimenResId) {

        Resources resources = context.getResources();
        // getDimension() keeps the fractional pixel value, which is truncated only after the
        // division.
        return pxToSp(context, resources.getDimension(dimenResId));
    }

    private static DateFormat getLocalizedTimestampFormatExtended() {

        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss,SSS", Locale.getDefault());
    }

    private static DateFormat getLocalizedTimestampFormatShort() {

        return new SimpleDateFormat("dd.MM.yyyy_HH.mm.ss", Locale.getDefault());
    }

    private static DateFormat getLocalizedTimestampFormatSimple() {

        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    }

    private static DateFormat getLocalizedTimestampFormatHoursMinutes() {

        return new SimpleDateFormat("HH:mm", Locale.getDefault());
    }

    private static DateFormat getLocalizedTimestampFormatDayOfWeek() {

        return new SimpleDateFormat("E", Locale.getDefault());
    }

    private static DateFormat getLocalizedTimestampFormatDayMonth() {

        return new SimpleDateFormat("dd/MM", Locale.getDefault());
    }

    private static DateFormat getPlatformTimestampFormat(String dateAndTimeSeparator) {

        return new SimpleDateFormat(String.format("yyyy-MM-dd%sHH:mm:ss", dateAndTimeSeparator), Locale.ITALIAN);
    }

    public static String getSimpleLocalizedFormattedDate(Date date) {

        // A null date gives an empty string.
        if(date == null) {
            return "";
        }

        // SimpleDateFormat keeps mutable state. The shared instance is therefore used only on the
        // main thread, and any other thread gets a new instance.
        DateFormat dateFormat = isCurrentThreadMain() ? mLocalizedTimestampFormatSimple : getLocalizedTimestampFormatSimple();
        return dateFormat.format(date);
    }

    public static String getLocalizedFormattedDate(Date date, boolean extended) {

        if(date == null) {
            return "";
        }

        DateFormat dateFormat;
        boolean currentThreadIsMain = isCurrentThreadMain();

        if (extended) {

            dateFormat = currentThreadIsMain ? mLocalizedTimestampFormatExtended : getLocalizedTimestampFormatExtended();

        } else {

            dateFormat = currentThreadIsMain ? mLocalizedTimestampFormatShort : getLocalizedTimestampFormatShort();
        }

        return dateFormat.format(date);
    }

    public static String getLocalizedFormattedTime(long time, boolean extended) {

        // A negative time is returned as its plain number instead of a date.
        if (time < 0) {

            return Long.toString(time);
        }

        return getLocalizedFormattedDate(new Date(time), extended);
    }

    public static String getLocalizedFormattedTimeHourMinutes(long time) {

        if (time < 0) {

            return Long.toString(time);
        }

        DateFormat dateFormat = isCurrentThreadMain() ? mLocalizedTimestampFormatHoursMinutes : getLocalizedTimestampFormatHoursMinutes();
        return dateFormat.format(new Date(time));
    }

    public static Date parsePlatformDate(String serverDate) throws Throwable {

        DateFormat dateFormat = isCurrentThreadMain() ? mPlatformTimestampFormatDefaultSeparator :
                getPlatformTimestampFormat(PLATFORM_TIMESTAMP_SEPARATOR_DEFAULT);

       // DateFormat.parse(String) may stop before the end of the text, so characters after the
       // seconds are ignored. Text that does not start with the pattern throws ParseException to
       // the caller.
       return dateFormat.parse(serverDate);
    }

    public static String getPlatformFormattedDate(Date date) {

        DateFormat dateFormat = isCurrentThreadMain() ? mPlatformTimestampFormatDefaultSeparator :
                getPlatformTimestampFormat(PLATFORM_TIMESTAMP_SEPARATOR_DEFAULT);

        return dateFormat.format(date);
    }

    public static String getPlatformFormattedTime(long date) {

        return getPlatformFormattedDate(new Date(date));
    }

    /**
     * Da UTC in millisecondi, elaborato in:
     *      - <hh:mm>, in caso di data futura
     *      - oggi, <hh:mm>, in caso di data di oggi
     *      - ieri, <hh:mm>, in caso di data di ieri
     *      - <giorno della settimana>, <hh:mm>, per le date da 2 a 6 giorni prima di oggi
     *      - <dd/MM>, <hh:mm>, per le date precedenti.
     * Il separatore è "<br>" se {@code formatColumns} è true, ", " altrimenti.
     * */
    public static CharSequence getLocalizedFormattedEventDateTime(long utcMillis, boolean formatColumns) {

        Context context = Application.getInstance();

        Calendar now = Calendar.getInstance();

        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(utcMillis);

        Date dateDate = date.getTime();

        boolean currentThreadIsMain = isCurrentThreadMain();
        DateFormat localizedTimestampFormatHoursMinutes = currentThreadIsMain ? mLocalizedTimestampFormatHoursMinutes : getLocalizedTimestampFormatHoursMinutes();
        String dateTime = localizedTimestampFormatHoursMinutes.format(dateDate);
        // The separator is inserted into HTML source, so "<br>" becomes a line break after
        // parsing.
        String separator = formatColumns ? "<br>" : ", ";

        // A future instant returns the plain time text, not HTML.
        if (now.before(date)) {

            // in teoria non succede
            return dateTime;

        } else if (areTheSameDay(now, date)) {

            return getHtmlFormattedText(String.format("%s%s%s", context.getString(R.string.today), separator, dateTime));

        } else {

            Calendar dayBeforeNow = Calendar.getInstance();
            dayBeforeNow.add(Calendar.DAY_OF_MONTH, -1);

            if (areTheSameDay(dayBeforeNow, date)) {

                return getHtmlFormattedText(String.format("%s%s%s", context.getString(R.string.yesterday), separator, dateTime));
            }

            // This loop covers two to six days ago. Anything older falls through to the day/month
            // form.
            int n = -2; // dal giorno prima di ieri
            int r = -6; // fino ad una settimana dall'attuale

            for (int i = n; i >= r; i--) {

                Calendar pastDay = Calendar.getInstance();
                pastDay.add(Calendar.DAY_OF_MONTH, i);

                if (areTheSameDay(pastDay, date)) {

                    String dayInWeek = (currentThreadIsMain ? mLocalizedTimestampFormaDayOfWeek : getLocalizedTimestampFormatDayOfWeek()).format(dateDate);
                    // capitalize() uppercases only the first letter of the locale's weekday name.
                    return getHtmlFormattedText(String.format("%s%s%s", capitalize(dayInWeek), separator, dateTime));
                }
            }

            DateFormat localizedTimestampFormatDayMonth = currentThreadIsMain ? mLocalizedTimestampFormaDayMonth : getLocalizedTimestampFormatDayMonth();
            String dayMonth = localizedTimestampFormatDayMonth.format(dateDate);
            return getHtmlFormattedText(String.format("%s%s%s", capitalize(dayMonth), separator, dateTime));
        }
    }

    public static DayOfWeek getToday() {

        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so index 0 stands for Sunday.
        // DayOfWeek must therefore declare seven constants, starting from the Sunday one.
        return DayOfWeek.values()[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * Formatta una durata in secondi in un formato con ore, minuti e secondi divisi, e indicando le unità di misura.
     * Possibilità di stampare un formato con dei ":" (a mo' di orologio).
     * @param duration: durata in secondi da convertire in stringa formattata.
     * @param clock: se true visualizza un formato "h:m:s".
     * */
    public static String getFormattedDuration(int duration, boolean clock) {

        // A zero or negative duration prints "--:--" in clock form and an empty string otherwise.
        if (duration <= 0) {

            return clock ? "--:--" : "";
        }

        final int secondsInHour = 3600;
        final int secondsInMinute = 60;

        // Example: 3725 s is 1 h, 2 m, 5 s, shown as "01:02:05" in clock form and "1h2m5s"
        // otherwise. 65 s gives "01:05" and "1m5s".
        final int hours = duration/secondsInHour;
        final int minutes = (duration - hours*secondsInHour)/secondsInMinute;
        final int seconds = duration - hours*secondsInHour - minutes*secondsInMinute;

        if (clock) {

            // Hours are capped at 99 only in the clock form.
            return String.format("%s%02d:%02d", (hours > 0) ? String.format("%02d:", Math.min(99, hours)) : "", minutes, seconds);

        } else {

            return String.format("%s%s%s",
                    (hours > 0) ? String.format("%dh", hours) : "",
                    (hours > 0 || minutes > 0) ? String.format("%dm", minutes) : "",
                    String.format("%ds", seconds));
        }
    }

    /**
     * Metodo di supporto per schedulazioni di alarm retro compatibili con la versione minima di api supportata.
     * */
    public static void submitAlarm(long delayMillis, PendingIntent pendingIntent, int alarmType) throws Throwable {

        // If the alarm service is null, the overload below throws NullPointerException to the
        // caller.
        submitAlarm((AlarmManager)Application.getInstance().getSystemService(Context.ALARM_SERVICE), delayMillis, pendingIntent, alarmType);
    }

    /**
     * Metodo di supporto per schedulazioni di alarm retro compatibili con la versione minima di api supportata.
     * */
    public static void submitAlarm(AlarmManager alarmManager, long delayMillis, PendingIntent pendingIntent, int alarmType) throws Throwable {

        // NORMAL and IDLE use the elapsed-realtime clock with wakeup, so wall-clock changes do not
        // move them. CLOCK needs a wall-clock trigger time for AlarmClockInfo. In every case
        // delayMillis counts from this call, so 60000 fires about one minute later.
        switch (alarmType) {
            case ALARM_TYPE_NORMAL:

                if (ApiLevel.supports(Build.VERSION_CODES.KITKAT)) {

                    // From API 31 exact alarms need the exact-alarm permission. Without it an
                    // inexact set() is used, which the system may defer.
                    if (ApiLevel.doesNotSupport(Build.VERSION_CODES.S) ||
                            PermissionsManagerBase.isPermissionGranted("android.permission.SCHEDULE_EXACT_ALARM")) {

                        alarmManager.setExact(ALARM_TIME_TYPE, SystemClock.elapsedRealtime() + delayMillis, pendingIntent);

                    } else {

                        alarmManager.set(ALARM_TIME_TYPE, SystemClock.elapsedRealtime() + delayMillis, pendingIntent);
                    }

                } else {

                    alarmManager.set(ALARM_TIME_TYPE, SystemClock.elapsedRealtime() + delayMillis, pendingIntent);
                }

                break;

            case ALARM_TYPE_CLOCK:

                if (ApiLevel.supports(Build.VERSION_CODES.LOLLIPOP)) {

                    if (ApiLevel.doesNotSupport(Build.VERSION_CODES.S) ||
                            PermissionsManagerBase.isPermissionGranted("android.permission.SCHEDULE_EXACT_ALARM")) {

                        // No show intent is given to AlarmClockInfo.
                        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + delayMillis, null), pendingIntent);

                    } else {

                        alarmManager.set(ALARM_TIME_TYPE, SystemClock.elapsedRealtime() + delayMillis, pendingIntent);
                    }

                } else {

                    // Below API 21 nothing is scheduled for this type; only the error is logged.
                    Logger.loge(null, "CommonUtils.submitAlarm():ALARM_TYPE_CLOCK not supported");
                }

                break;

            case ALARM_TYPE_IDLE:

                if (ApiLevel.supports(Build.VERSION_CODES.M)) {

                    if (ApiLevel.doesNotSupport(Build.VERSION_CODES.S) ||
                            PermissionsManagerBase.isPermissionGranted("android.permission.SCHEDULE_EXACT_ALARM")) {

                        alarmManager.setExactAndAllowWhileIdle(ALARM_TIME_TYPE, SystemClock.elapsedRealtime() + delayMillis, pendingIntent);

                    } else {

                        alarmManager.set(ALARM_TIME_TYPE, SystemClock.elapsedRealtime() + delayMillis, pendingIntent);
                    }

                } else {

                    // degrado ad un alarm normale
                    alarmManager.set(ALARM_TIME_TYPE, SystemClock.elapsedRealtime() + delayMillis, pendingIntent);
                    Logger.logw(null, "CommonUtils.submitAlarm():ALARM_TYPE_IDLE not supported");
                }

                break;

            default:

                // An unknown type schedules nothing and does not throw.
                Logger.loge(null, "CommonUtils.submitAlarm():unknown alarmType(%d)", alarmType);
                break;
        }
    }

    /**
     * Compatibilità per cancel alarm.
     * */
    public static void cancelAlarm (PendingIntent intent) {

        try {

            cancelAlarm((AlarmManager)Application.getInstance().getSystemService(Context.ALARM_SERVICE), intent);

        } catch (Throwable t) {

            Logger.loge(null, "CommonsUtils.cancelAlarm(.):%s", StackTraceUtil.printStackTrace(t));
        }
    }

    /**
     * Compatibilità per cancel alarm.
     * */
    public static void cancelAlarm (AlarmManager alarmManager, PendingIntent intent) {

        try {

            // This cancels alarms whose PendingIntent matches this one. Failures are logged, never
            // thrown.
            alarmManager.cancel(intent);

        } catch (Throwable t) {

            Logger.loge(null, "CommonsUtils.cancelAlarm(.,.):%s", StackTraceUtil.printStackTrace(t));
        }
    }

    /**
     * Replace all the occurrences in {@code input} matching by
     * {@code regex} regular expression with {@code replacement}.
     * */
    public static String replaceAll(String input, Pattern regex, String replacement) {

        try {

            if (isNotEmpty(input)) {

                input = regex.matcher(input).replaceAll(replacement);
            }

        } catch (Throwable t) {
            // nothing
        }

        return input;
    }

    /**
     * Ritorna true se l'applicazione è stata installata su external storage.
     * */
    public static boolean isAppInstalledOnExternalStorage() {

        boolean installedOnExternalStorage = false;

        try {

            Application app = Application.getInstance();
            PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;

            // Any lookup failure gives false.
            if (applicationInfo != null && (applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {

                installedOnExternalStorage = true;
            }

        } catch (Throwable t) {

            // nothing
        }

        return installedOnExternalStorage;
    }

    /**
     * Check if 2 object are equals, securely (taking into account nullable data, too).
     * */
    public static boolean equals(Object obj1, Object obj2) {

        // Two nulls are equal; a null and a non-null are not, in either order.
        return ((obj1 == null && obj2 == null) || (obj1 != null && obj1.equals (obj2)));
    }

    /**
     * Check if 2 object are not equals, securely (taking into account nullable data, too).
     * */
    public static boolean doesNotEqual(Object obj1, Object obj2) {

        return !equals(obj1, obj2);
    }

    /**
     * Check if a char sequence is null or empty.
     * */
    public static boolean isEmpty(CharSequence str) {

        return TextUtils.isEmpty(str);
    }

    /**
     * Check if a char sequence is not null and not empty
     * */
    public static boolean isNotEmpty(CharSequence str) {

        return !isEmpty(str);
    }

    /**
     * Trim a string remaing safe against nullable string.
     * */
    public static String trim(String str) {

        // Null and empty strings are returned as is.
        if (isEmpty(str)) {

            return str;
        }

        return str.trim();
    }

    /**
     * Checks if a String is null, empty ("") or whitespace only.
     * */
    public static boolean isBlank(CharSequence str) {

        if (isEmpty(str)) {

            return true;
        }

        for (int i = 0, n = str.length(); i < n; i++) {

            // Character.isWhitespace() does not count the no-break space, so a string made only of
            // U+00A0 is not blank.
            if (!Character.isWhitespace(str.charAt(i))) {

                return false;
            }
        }

        return true;
    }

    /**
     * Checks if a String is not null, not empty ("") and not whitespace only.
     * */
    public static boolean isNotBlank(CharSequence str) {

        return !isBlank(str);
    }


    /**
     * Conversion to lower case, and removal of all not letter chars.
     * */
    public static String getLowerCaseOnlyChars(String str) {

        if (isEmpty(str)) {

            return str;
        }

        // After lowercasing, only a–z and à, è, ì, ò, ù are kept. Other accented letters, digits
        // and spaces are removed. Example: "Città 2!" becomes "città".
        return str.toLowerCase().replaceAll("[^a-zàèìòù]", "");
    }

    /**
     * Returns a hash code for non-<code>null</code> object. If the object is
     * <code>null</code>, returns zero.
     *
     * @param obj
     *            an object for which the hash code is to be calculated
     * @return a hash code value for a non-<code>null</code> object, 0 otherwise
     * */
    public static int getObjectId(Object obj) {

        // This is identity-based, not equals-based. Equal objects may get different values and
        // distinct objects may share one. Null gives 0.
        return System.identityHashCode(obj);
    }

    /**
     * Metodo che fornisce eventuale contenuto testuale presente nella clipboard.
     * */
    @SuppressWarnings("deprecation")
    public static String getTextFromClipboard(Context context) throws Throwable {

        String ret = null;

        // Below API 11 the older text-only clipboard service is used.
        if (ApiLevel.doesNotSupport(Build.VERSION_CODES.HONEYCOMB)) {

            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

            if (clipboard.hasText()) {

                ret = clipboard.getText().toString();
            }

        } else {

            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

            if (clipboard.hasPrimaryClip()) {

                ClipData clipData = clipboard.getPrimaryClip();

                if (clipData.getItemCount() > 0) {

                    // Only the first item is read. coerceToText() also turns URI or intent items
                    // into text.
                    ret = clipData.getItemAt(0).coerceToText(context).toString();
                }
            }
        }

        return ret;
    }

    /**
     * Metodo che permette di condividere del testo tramite Intents e un chooser
     * */
    public static void shareText (Context context, String subject, String extraText, CharSequence chooserTitle) {

        try {

            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.setType("text/plain");

            // An empty subject or text is left out of the intent.
            if (isNotEmpty(subject)) {

                shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            if (isNotEmpty(extraText)) {

            	shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
            }

            // A chooser is shown only when a title is given; otherwise the system resolves the
            // send intent directly.
            Intent intent = isEmpty(chooserTitle) ? shareIntent : Intent.createChooser(shareIntent, chooserTitle);
            startActivity(context, intent);

        } catch (Throwable t) {

            Logger.loge(null, "CommonUtils.shareText():%s", StackTraceUtil.printStackTrace(t));
        }
    }

    /**
     * Aggiunge un contatto con il numero di telefono passato come input.
     *
     * @param context
     * @param number
     * @param mobile: se true lo aggiunge come cellulare altrimenti come fisso.
     */
    public static void addContact(Context context, String number, boolean mobile) {

        try {

            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, mobile ? ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE : ContactsContract.CommonDataKinds.Phone.TYPE_MAIN);
            startActivity(context, intent);

        } catch (Throwable t) {

            Logger.loge(null, "CommonUtils.addContact():%s", StackTraceUtil.printStackTrace(t));
        }
    }

    /**
     * Aggiunge un contatto con il numero di telefono passato come input.
     *
     * @param activity
     * @param number
     * @param mobile: se true lo aggiunge come cellulare altrimenti come fisso.
     * @param requestCode richiesto per la startActivityForResult
     */
    public static void addContactForResult (Activity activity, String number, boolean mobile, int requestCode) {

        try {

            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, mobile ? ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE : ContactsContract.CommonDataKinds.Phone.TYPE_MAIN);
            startActivityForResult(activity, intent, requestCode);

        } catch (Throwable t) {

            Logger.loge(null, "CommonUtils.addContactForResult():%s", StackTraceUtil.printStackTrace(t));
        }
    }

    /**
     * Edita il contatto.
     *
     * @param activity
     * @param contactId
     * @param editRequestCode
     */
    public static void editContactForResult(Activity activity, Long contactId, int editRequestCode) {

        Intent editContactIntent = new Intent(Intent.ACTION_VIEW);
        editContactIntent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId)));

        try {

            startActivityForResult(activity, editContactIntent, editRequestCode);

        } catch (Exception e) {

            Logger.loge(null, "CommonUtils.editContactForResult():%s", StackTraceUtil.printStackTrace(e));
        }
    }

    /**
     * Start an activity, propagating any exception. {@code Intent.FLAG_ACTIVITY_NEW_TASK} is always added;
     * if the context is not an activity, {@code Intent.FLAG_ACTIVITY_REORDER_TO_FRONT} and
     * {@code Intent.FLAG_FROM_BACKGROUND} are added too.
     * */
    public static void startActivityWithException(Context context, Intent intent) throws Throwable {

        // The intent is modified in place, so flags accumulate if the caller reuses it. NEW_TASK
        // is added even for an Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (context instanceof Activity) {

            context.startActivity(intent);

        } else {

            // avvio da contesto non-activity
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_FROM_BACKGROUND);
            context.startActivity(intent);
        }
    }

    /**
     * Safety start an activity
     * */
    public static void startActivity(Context context, Intent intent) {

        try {

            startActivityWithException(context, intent);

        } catch (Throwable t) {

            Logger.loge(null, "CommonUtils.startActivity():%s", StackTraceUtil.printStackTrace(t));
        }
    }

    /**
     * Start an activity for result.
     * */
    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {

        try {

            // brings the activity to front if already running
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Flags are added to the caller's intent in place. Failures, including having no
            // handler, are only logged.
            activity.startActivityForResult(intent, requestCode);

        } catch (Throwable t) {

            Logger.loge(null, "CommonUtils.startActivityForResult():%s", StackTraceUtil.printStackTrace(t));
        }
    }

    /**
     * Start an activity with custom animations, applied only if the context is an Activity instance.
     * <p>
     * Passing 0 for both animations applies no custom animation.
     * */
    public static void startActivityWithAnimation (Context context, Intent intent, @AnimRes int entryAnim, @AnimRes int exitAnim) {

        boolean applyAnimations = (entryAnim != 0 || exitAnim != 0);

        try {

            if (applyAnimations) {

                // NO_ANIMATION suppresses the default transition, so only the override below is
                // visible. With a non-Activity context no override is applied, so the start has no
                // animation at all.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }

            startActivity(context, intent);

            if (applyAnimations && context instanceof Activity) {

                ((Activity)context).overridePendingTransition(entryAnim, exitAnim);
            }

        } catch (Throwable t) {

            Logger.loge(null, "CommonUtils.startActivityWithAnimation():%s", StackTraceUtil.printStackTrace(t));
        }
    }

    /**
     * Start an activity for result with custom animation (after started)
     * */
    public static void startActivityForResultWithAnimation (Activity activity, Intent intent, int requestCode, @AnimRes int entryAnim, @AnimRes int exitAnim) {

        boolean applyAnimations = (entryAnim != 0 || exitAnim != 0);

        try {

            if (applyAnimations) {

                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }

            startActivityForResult(activity, intent, requestCode);

            // overridePendingTransition() takes effect only when called right after the start
            // call.
            if (applyAnimations) {

                activity.overridePendingTransition(entryAnim, exitAnim);
            }

        } catch (Throwable t) {

            Logger.loge(null, "CommonUtils.startActivityForResultWithAnimation():%s", StackTraceUtil.printStackTrace(t));
        }
    }

    /**
     * Avvia un service: dopo due tentativi falliti con startService, ricorre a
     * ContextCompat.startForegroundService.
     * */
    public static void startService(Context context, Intent intent) {

        try {

            context.startService(intent);

        } catch (Throwable t1) {

            Logger.loge(null, "startService():attempt_1:error(%s)", t1.getMessage());

            try {

                context.startService(intent);

            } catch (Throwable t2) {

                Logger.loge(null, "startService():attempt_2:error(%s)", t2.getMessage());

                // This third attempt is not caught, so its failure reaches the caller. A service
                // started this way must call startForeground() soon after it starts.
                ContextCompat.startForegroundService(context, intent);
            }
        }
    }

    /**
     * Download an application by specified package using the default app store
     * */
    public static void downloadPackageByAppStore (Context context, String packageName) {

        try {

            // The market scheme is tried first. If nothing handles it, the web page for the same
            // package is opened through startActivity, which only logs failures.
            startActivityWithException(context, new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("market://details?id=%s", packageName))));

        } catch (Throwable t) {

            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://play.google.com/store/apps/details?id=%s", packageName))));
        }
    }

    public static int getRandomInt() {

        return mRandom.nextInt();
    }

    public static int getRandomInt(int range) {

        // range must be positive, or nextInt() throws IllegalArgumentException. The result is in
        // [0, range).
        return mRandom.nextInt(range);
    }

    /**
     * Ritorna true se la stringa passata come richiesta contiene il null JSON value,
     * oppure la stringa passata è null.
     * */
    private static boolean isJSONNullValue(String value) {

        // A field holding the literal string "null" cannot be told apart from JSON null, so it is
        // also treated as null.
        return (value == null ? true : mJsonNullValue.equals(value));
    }

    /**
     * Copia l'elenco delle chiavi dell'oggetto {@code jsonObject} nell'oggetto
     * ritornato da questa funzione.
     * <p>
     * Nel caso di {@code jsonObject} null, restituisce null, altrimenti un oggetto
     * (con l'elenco delle chiavi), oppure un oggetto vuoto nel caso di oggetto vuoto ({@code length()} =
     * 0).
     * */
    public static JSONObject getJSONObjectCopy(JSONObject jsonObject) throws Throwable {

        JSONObject copyObject;

        if (jsonObject == null) {

            copyObject = null;

        } else {

            if (jsonObject.length() > 0) {

                String[] names = new String[jsonObject.length()];

                int i = 0;

                for (Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {

                    names[i] = keys.next();
                    i++;
                }

                // Copies the listed mappings one level deep only. Nested JSONObject and JSONArray
                // values are shared with the source.
                copyObject = new JSONObject(jsonObject, names);

            } else {

                copyObject = new JSONObject();
            }
        }

        return copyObject;
    }

    /**
     * Effettua il merge tra due JSONObject. Le chiavi e i valori di {@code objectToMerge}
     * andranno a sostituire le chiavi e i valori eventualmente già presenti in
     * {@code jsonOrigin}.
     * <p>
     * Nel caso di uno dei due oggetti null, restituisce una copia dell'altro oggetto.
     * */
    public static JSONObject mergeJSONObjects(JSONObject jsonOrigin, JSONObject objectToMerge) throws Throwable {

        // Keys in objectToMerge overwrite keys with the same name, and nested objects are
        // replaced, not merged. Example: {"a":1,"b":2} merged with {"b":3} gives {"a":1,"b":3}.
        // Two nulls give null.
        if (jsonOrigin == null) {

            return getJSONObjectCopy(objectToMerge);

        } else if (objectToMerge == null) {

            return getJSONObjectCopy(jsonOrigin);
        }

        JSONObject jsonDestination = getJSONObjectCopy(jsonOrigin);

        for (Iterator<String> keys = objectToMerge.keys(); keys.hasNext(); ) {

            String key = keys.next();
            // put() writes into the copy, so jsonOrigin's own key set is never modified.
            jsonDestination.put(key, objectToMerge.get(key));
        }

        return jsonDestination;
    }

    /**
     * Metodo safe per il reperimento di un oggetto json.
     * */
    public static JSONObject getJSONObjectValue(JSONObject jsonObj, String name) {

        JSONObject object = null;

        if(jsonObj != null && name != null) {

            try {
                object = jsonObj.getJSONObject(name);
            } catch (Throwable e) {
            }
        }

        return object;
    }

    /**
     * Metodo safe per il reperimento di un oggetto json.
     * */
    public static JSONObject getJSONObjectValue(JSONArray jsonArr, int position) {

        JSONObject object = null;

        try {

            // The position is range-checked before access, so an out-of-range index gives null
            // instead of an exception.
            if(jsonArr != null && position >= 0 && position < jsonArr.length()) {

                object = jsonArr.getJSONObject(position);
            }

        } catch (Throwable e) {
        }

        return object;
    }

    /**
     * Metodo safe per il reperimento di un JSONArray.
     * */
    public static JSONArray getJSONArrayValue(JSONObject jsonObj, String name) {

        JSONArray array = null;

        if(jsonObj != null && name != null) {

            try {
                array = jsonObj.getJSONArray(name);
            } catch (Throwable e) {
            }
        }

        return array;
    }

    /**
     * Metodo safe per il reperimento di un JSONArray.
     * */
    public static JSONArray getJSONArrayValue(JSONArray jsonArr, int position) {

        JSONArray array = null;

        try {

            if(jsonArr != null && position >= 0 && position < jsonArr.length()) {

                array = jsonArr.getJSONArray(position);
            }

        } catch (Throwable e) {
        }

        return array;
    }

    /**
     * Metodo safe sulle stringhe del JSON.
     *
     * se il campo del JSON esiste ma è null, lasciamo passare il null in maniera trasparente.
     * */
    public static String getJSONStringValue(JSONObject jsonObj, String name) {

        String value = null;

        if(jsonObj != null && name != null) {

            try  {
                // getString() also turns numbers and booleans into text. A missing key throws,
                // which yields null.
                String jsonValue = jsonObj.getString(name);

                // campo assente oppure presente con valore null: in entrambi i casi passo null.
                value = isJSONNullValue(jsonValue) ? null : jsonValue;

            } catch(Throwable e) {
            }
        }

        return value;
    }

    /**
     * Metodo safe sulle stringhe del JSON.
     *
     * se il campo del JSON esiste ma è null, lasciamo passare il null in maniera trasparente.
     * */
    public static String getJSONStringValue(JSONArray jsonArr, int position) {

        String value = null;

        try {

            if(jsonArr != null && position >= 0 && position < jsonArr.length()) {
                String jsonValue = jsonArr.getString(position);

                // valore null: passo null.
                value = isJSONNullValue(jsonValue) ? null : jsonValue;
            }

        } catch (Throwable e) {
        }

        return value;
    }

    /**
     * Metodo safe sugli Integer del JSON.
     * */
    public static Integer getJSONIntegerValue(JSONObject jsonObj, String name) {

        Integer value = null;

        if(jsonObj != null && name != null) {

            try {
                // Missing keys, and values org.json cannot coerce to int, yield null rather than
                // an exception.
                value = jsonObj.getInt(name);
            } catch(Throwable e) {
            }
        }

        return value;
    }

    /**
     * Metodo safe sugli Integer del JSON.
     * */
    public static Integer getJSONIntegerValue(JSONArray jsonArr, int position) {

        Integer value = null;

        try {

            if(jsonArr != null && position >= 0 && position < jsonArr.length()) {

                value = jsonArr.getInt(position);
            }

        } catch (Throwable e) {
        }

        return value;
    }

    /**
     * Metodo safe su Long del JSON.
     * */
    public static Long getJSONLongValue(JSONObject jsonObj, String name) {

        Long value = null;

        if(jsonObj != null && name != null) {

            try {
                value = jsonObj.getLong(name);
            } catch(Throwable e) {
            }
        }

        return value;
    }

    /**
     * Metodo safe su Long del JSON.
     * */
    public static Long getJSONLongValue(JSONArray jsonArr, int position) {

        Long value = null;

        try {

            if(jsonArr != null && position >= 0 && position < jsonArr.length()) {

                value = jsonArr.getLong(position);
            }

        } catch (Throwable e) {
        }

        return value;
    }

    /**
     * Metodo safe sui Boolean del JSON.
     * */
    public static Boolean getJSONBooleanValue(JSONObject jsonObj, String name) {

        Boolean value = null;

        if(jsonObj != null && name != null) {

            try {

                value = jsonObj.getBoolean(name);

            } catch (Throwable e) {
            }
        }

        return value;
    }

    /**
     * Metodo safe sui Float del JSON.
     * */
    public static Float getJSONFloatValue(JSONObject jsonObj, String name) {

        Float value = null;

        if(jsonObj != null && name != null) {

            try {

                // The value is read as text and then parsed, so both 1.5 and "1.5" work. A JSON
                // null reads as "null", fails parseFloat and yields null.
                String jsonValue = jsonObj.getString(name);
                value = Float.parseFloat(jsonValue);

            } catch (Throwable e) {
            }
        }

        return value;
    }

    /**
     * Metodo che fornisce la stringa associata a un jsonObject e al campo passati
     * in input. Rispetto ad un metodo "safe" quale {@code getJSONStringValue} il metodo
     * in questione lancia una IllegalArgumentException "unboxing", in maniera potenzialmente
     * Fatale
     * */
    public static String getNotNullStringFromJSON(JSONObject jsonObject, String fieldName, String logFieldName) throws Throwable {

        String value = getJSONStringValue(jsonObject, fieldName);

        // Missing, JSON null and unreadable values all throw, with logFieldName in the message.
        if (value == null) {

            throw new IllegalArgumentException(String.format("Error unboxing %s", logFieldName));
        }

        return value;
    }

    /**
     * Metodo che fornisce il Long associato a un jsonObject e al campo passati
     * in input. Rispetto ad un metodo "safe" quale {@code getJSONLongValue} il metodo
     * in questione lancia una IllegalArgumentException "unboxing", in maniera potenzialmente
     * Fatale
     * */
    public static Long getNotNullLongFromJSON(JSONObject jsonObject, String fieldName, String logFieldName) throws Throwable {

        Long value = getJSONLongValue(jsonObject, fieldName);

        if (value == null) {

            throw new IllegalArgumentException(String.format("Error unboxing %s", logFieldName));
        }

        return value;
    }

    /**
     * Metodo che fornisce il Boolean associato a un jsonObject e al campo passati
     * in input. Rispetto ad un metodo "safe" quale {@code getJSONBooleanValue} il metodo
     * in questione lancia una IllegalArgumentException "unboxing", in maniera potenzialmente
     * Fatale
     * */
    public static Boolean getNotNullBooleanFromJSON(JSONObject jsonObject, String fieldName, String logFieldName) throws Throwable {

        Boolean value = getJSONBooleanValue(jsonObject, fieldName);

        if (value == null) {

            throw new IllegalArgumentException(String.format("Error unboxing %s", logFieldName));
        }

        return value;
    }

    /**
     * Cross fade tra due views
     * */
    public static void crossFadeViews(View showingView, View hidingView, int duration) {

        // The hidden view ends up GONE unless the four-argument overload is used.
        crossFadeViews(showingView, hidingView, duration, View.GONE);
    }

    /**
     * Cross fade tra due views
     * */
    public static void crossFadeViews(final View showingView, final View hidingView, int duration, final int hidingTargetVisibility) {

        // The hiding view fades out with acceleration and the showing view fades in with
        // deceleration, over the same duration. Both use a hardware layer while running.
        Animation hidingViewAnimation = createFadeAnimation(false, duration);
        hidingViewAnimation.setRepeatCount(0);
        // fillAfter keeps the final alpha applied until clearAnimation() runs.
        hidingViewAnimation.setFillAfter(true);
        hidingViewAnimation.setFillBefore(false);

        hidingViewAnimation.setInterpolator(new AccelerateInterpolator());
        hidingViewAnimation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation anim) {
            }

            public void onAnimationRepeat(Animation anim) {
            }

            public void onAnimationEnd(Animation anim) {

                hidingView.setVisibility(hidingTargetVisibility);

                // Cleanup is posted so it runs after the animation callback returns, not while the
                // animation is still finishing.
                hidingView.post(() -> {

                    hidingView.clearAnimation();
                    hidingView.setLayerType(View.LAYER_TYPE_NONE, null);
                });
            }
        });

        Animation showingViewAnimation = createFadeAnimation(true, duration);
        showingViewAnimation.setRepeatCount(0);
        showingViewAnimation.setFillAfter(true);
        showingViewAnimation.setFillBefore(false);

        showingViewAnimation.setInterpolator(new DecelerateInterpolator());

        showingViewAnimation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation anim) {
            }

            public void onAnimationRepeat(Animation anim) {
            }

            public void onAnimationEnd(Animation anim) {

                showingView.post(() -> {

                    showingView.clearAnimation();
                    showingView.setLayerType(View.LAYER_TYPE_NONE, null);
                });
            }
        });

        hidingView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        hidingView.startAnimation(hidingViewAnimation);

        showingView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // setAnimation() starts the fade on the next draw. Visibility is set in a post, so the
        // view appears after the hiding animation has already started.
        showingView.setAnimation(showingViewAnimation);
        showingView.post(() ->  showingView.setVisibility(View.VISIBLE));
    }


    /**
     * Alpha goes from 0 to 1 when fadeIn is set and from 1 to 0 otherwise. The duration is in
     * milliseconds.
     */
    public static Animation createFadeAnimation(boolean fadeIn, int duration) {

        Animation mFadeInAnimation;

        if (fadeIn) {
            mFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        } else {
            mFadeInAnimation = new AlphaAnimation(1.0f, 0.0f);
        }
        mFadeInAnimation.setDuration(duration);

        return mFadeInAnimation;
    }

    private static long getExpandCollapseDuration(Context context, int heightPx) {

        // Duration is 6 ms per dp of height, clamped to 200–400 ms. Example: 150 px at density 3
        // is 50 dp, giving 300 ms. 20 dp gives 120 ms, raised to 200. 100 dp gives 600 ms, cut to
        // 400.
        long duration = (long)(EXPANDING_COLLAPSING_ANIMATION_DURATION_SPEED_MS_DP * heightPx / context.getResources().getDisplayMetrics().density);
        duration = Math.max(EXPANDING_COLLAPSING_ANIMATION_DURATION_MIN_MS, duration);
        duration = Math.min(EXPANDING_COLLAPSING_ANIMATION_DURATION_MAX_MS, duration);

        return duration;
    }

    /**
     * Animates the view from zero to its full height while fading it in. The returned animation
     * has not started yet; it is started from the first pre-draw.
     */
    public static Animation expand(final View view) {

        // The original height is kept because it may be MATCH_PARENT or WRAP_CONTENT (negative
        // values). It is put back when the animation ends.
        final int initialLayoutParamHeight = view.getLayoutParams().height;
        final VerticalExpandingAnimation animation = new VerticalExpandingAnimation(view);
        animation.setFillAfter(false);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation a) {
            }

            // Restoring the original layout height, for example WRAP_CONTENT, lets later content
            // changes resize the view normally.
            public void onAnimationEnd(Animation a) {

                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = initialLayoutParamHeight;
                view.setLayoutParams(layoutParams);
            }

            public void onAnimationRepeat(Animation a) {
            }
        });

        // al primo pre-draw misura la view, ne azzera l'altezza e avvia l'animazione
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {

                // The listener is removed first so it runs only once, even if the layout requested
                // below triggers another pre-draw.
                view.getViewTreeObserver().removeOnPreDrawListener(this);

                // apply a safe measure
                view.measure(0, 0);

                // A negative layout height means no fixed size, so the measured height becomes the
                // target. Otherwise the fixed height is used.
                int height = (initialLayoutParamHeight < 0) ? view.getMeasuredHeight() : initialLayoutParamHeight;
                view.getLayoutParams().height = 0;
                view.requestLayout();

                // Set how long the animation should last, depending on the final height
                // and the animation speed
                long duration = getExpandCollapseDuration(view.getContext(), height);

                // And start the animation...
                animation.setDuration(duration);
                animation.setTargetHeight(height);
                view.startAnimation(animation);

                // Returning false skips this frame, so the view is never drawn once at full height
                // before the animation starts from zero.
                return false;
            }
        });

        // Visibility is set after the listener is registered. The listener fires on the next draw
        // pass.
        view.setVisibility(View.VISIBLE);
        return animation;
    }

    public static void setViewHeight(View view, int height) {

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }

    public static Animation collapse(final View view) {

        // apply a safe measure (fa si che getMeasuredHeight ritorni l'altezza effettiva della view)
        view.measure(0, 0);

        // measure(0, 0) passes UNSPECIFIED width and height, so this is the height the content
        // wants regardless of the parent's constraints.
        final int initialHeight = view.getMeasuredHeight();

        // Set how long the animation should last, depending on the initial height
        long duration = getExpandCollapseDuration(view.getContext(), initialHeight);

        // And start the animation...
        Animation anim = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                if (interpolatedTime == 1) {

                    // On the last frame the view is hidden and reset to WRAP_CONTENT with full
                    // alpha, ready for a later expand().
                    view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    view.setAlpha(1);
                    view.setVisibility(View.GONE);
                    view.requestLayout();

                } else {

                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    // Example: an initial 300 px at interpolated time 0.5 gives 150 px and alpha
                    // 0.5.
                    layoutParams.height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.setAlpha(1 - interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        anim.setDuration(duration);
        anim.setFillAfter(false);
        anim.setInterpolator(new DecelerateInterpolator());
        view.startAnimation(anim);
        return anim;
    }

    /**
     * Grows the target view's height from 0 to mTargetHeight and its alpha from 0 to 1. Example: a
     * 200 px target at interpolated time 0.25 gives 50 px and alpha 0.25.
     */
    private static class VerticalExpandingAnimation extends Animation {

        private int mTargetHeight = 0;
        private View mTargetView;

        private VerticalExpandingAnimation(View targetView) {
            mTargetView = targetView;
        }

        private void setTargetHeight(int targetHeight) {
            mTargetHeight = targetHeight;
        }

        public void cancel() {
            super.cancel();
            // Dropping the view turns any later applyTransformation call into a no-op.
            mTargetView = null;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

            if (mTargetView == null) {

                return;
            }

            if (interpolatedTime == 1) {

                mTargetView.getLayoutParams().height = mTargetHeight;
                mTargetView.setAlpha(1);
                mTargetView.requestLayout();
                // The view is released after the final frame, so repeated end frames do not touch
                // it again.
                mTargetView = null;

            } else {

                mTargetView.getLayoutParams().height = (int) (mTargetHeight * interpolatedTime);
                mTargetView.setAlpha(interpolatedTime);
                mTargetView.requestLayout();
            }
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * Ritorna l'id thread
     *
     * @return
     */
    public static long getCurrentThreadId() {

        return Thread.currentThread().getId();
    }

    /**
     * Metodo che verifica se l'esecuzione avviene nello main thread.
     * */
    public static boolean isCurrentThreadMain () {

        // Compares the current thread id with the main-thread id recorded by Application.
        return Application.getInstance().getMainThreadId() == getCurrentThreadId();
    }

    /**
     * Esegue la callable nel main thread (tramite post sull'handler del main thread),
     * loggando eventuali errori e invocando cleanup() al termine.
     * */
    public static void runMethodOnMainThread(final Callable callable) {

        // The callable is always posted, even from the main thread, so it runs after the current
        // message.
        Application.getInstance().getMainThreadHandler().post(new Runnable() {

            @Override
            public void run() {

                try {

                    callable.run();

                } catch (Throwable t) {

                    // nothing more
                    Logger.loge(callable.getCaller(), String.format("%s:run():%s", callable.getContextDesctiption(), StackTraceUtil.printStackTrace(t)));
                }

                // cleanup() runs after the error log, so the log still sees caller and
                // description, and it runs whether run() threw or not.
                callable.cleanup();
            }
        });
    }

    /**
     * Esegue la callable nel main thread dopo {@code delayMs} millisecondi (tramite postDelayed
     * sull'handler del main thread), loggando eventuali errori e invocando cleanup() al termine.
     * I valori di input di tipo {@link CommonUtils.Callable} servono a tenere traccia più facilmente
     * della schedula del task.
     * */
    public static void runMethodOnMainThreadDelayed(final Callable callable, int delayMs) {

        // delayMs is counted on the uptime clock, so time spent in deep sleep does not count
        // toward it.
        Application.getInstance().getMainThreadHandler().postDelayed(new Runnable() {

            @Override
            public void run() {

                try {

                    callable.run();

                } catch (Throwable t) {

                    // nothing more
                    Logger.loge(callable.getCaller(), String.format("%s:run():%s", callable.getContextDesctiption(), StackTraceUtil.printStackTrace(t)));
                }

                callable.cleanup();
            }
        }, delayMs);
    }

    /**
     * Metodo per schedulare l'esecuzione di un metodo nel main thread e attenderne il risultato
     * in maniera bloccante (sincronizzazione tramite Semaphore).
     *
     * In caso di errore restituisce {@code input}.
     * */
    public static Object runMethodOnMainThreadAndWaitForResult(final Callable callable, final Object input) {

        try {

            // se già nel main thread eseguo direttamente, evitando il deadlock dell'attesa.
            if (isCurrentThreadMain()) {

                // On this path cleanup() is never called. If run() throws here, the outer catch
                // logs it and input is returned.
                return callable.run();

            } else {

                // asyncResult starts out holding input. If run() throws on the main thread, or the
                // wait below is interrupted, the caller gets input back rather than a partial
                // result.
                final Object[] asyncResult = new Object[] { input };

                final Semaphore sync = new Semaphore(0);

                Application.getInstance().getMainThreadHandler().post(new Runnable() {

                    @Override
                    public void run() {

                        try {

                            asyncResult[0] = callable.run();

                        } catch (Throwable t) {

                            // nothing more
                            Logger.loge(callable.getCaller(), "CommonUtils:runMethodOnMainThreadAndWaitForResult():run():%s", StackTraceUtil.printStackTrace(t));
                        }

                        // sblocca sempre il thread in attesa, anche in caso di errore
                        sync.release();
                        // This runs after release(), so the waiting thread may already be
                        // returning while caller and description are being cleared.
                        callable.cleanup();
                    }
                });

                try {

                    // The semaphore starts with zero permits, so this blocks until the posted
                    // runnable releases it. If the wait is interrupted, it logs and returns
                    // asyncResult[0] as it stands, usually still input.
                    sync.acquire();

                } catch (Throwable t) {

                    Logger.loge(callable.getCaller(), "CommonUtils:runMethodOnMainThreadAndWaitForResult():%s", StackTraceUtil.printStackTrace(t));
                }

                return asyncResult[0];
            }

        } catch (Throwable t) {

            Logger.loge(callable.getCaller(),"CommonUtils:runMethodOnMainThreadAndWaitForResult():%s", StackTraceUtil.printStackTrace(t));
        }

        return input;
    }

    /**
     * Task wrapper for the main-thread helpers. Caller and description serve only for logging and
     * are cleared by cleanup(), which the helpers call after run().
     */
    public static abstract class Callable {

        private Object mCaller;
        private String mContextDesctiption;

        private Callable() {
        }

        public Callable(Object caller, String description) {

            mCaller = caller;
            mContextDesctiption = description;
        }

        public Object getCaller() {

            return mCaller;
        }

        public String getContextDesctiption() {

            return mContextDesctiption;
        }

        public void cleanup() {

            // Dropping the caller reference keeps a finished task from holding it reachable.
            mCaller = null;
            mContextDesctiption = null;
        }

        public abstract Object run() throws Throwable;
    }

    /**
     * Genera l'hash di tipo MD5 (32 chars) dell'input,
     * a partire dalla stringa di input
     * */
    public static String md5 (String source) {

        return doHash(source, "MD5");
    }

    /**
     * Genera un hash di un tipo a scelta, in formato esadecimale
     */
    private static String doHash (String source, String hashType) {

        String md5 = null;

        try {

            // A null or empty source gives null, as does an unknown algorithm name. Output is
            // lowercase hex, two characters per byte, which is 32 for MD5.
            if (isNotEmpty(source)) {

                MessageDigest digest = MessageDigest.getInstance(hashType);
                // getBytes() uses the default charset, so the same text hashes the same only where
                // that charset matches.
                digest.update(source.getBytes());
                byte byte_data[] = digest.digest();

                StringBuilder sb = new StringBuilder();

                for (byte byte_char : byte_data) {

                    sb.append(String.format("%02x", byte_char));
                }

                md5 = sb.toString();
            }

        } catch (Throwable e) {
            Logger.loge(null, "doHash(%s):%s", hashType, StackTraceUtil.printStackTrace(e));
        }

        return md5;
    }

    /**
     * Mostra un Toast in safe modo.
     */
    public static void showToast (final CharSequence message, final int gravity, final boolean longToast) {

        final Application appInstance = Application.getInstance();

        // Toasts are created and shown only on the main thread; other threads post the call there.
        if (isCurrentThreadMain()) {

            showToastSafe(appInstance, message, gravity, longToast);

        } else {

            appInstance.getMainThreadHandler().post(() -> showToastSafe(appInstance, message, gravity, longToast));
        }
    }

    /**
     * Mostra un Toast in safe modo.
     * Consiglio quando si usa modalità avanzate di Toast (text colorate con markup html),
     * di usare il charsequence come input.
     */
    public static void showToast (final int messageResId, final int gravity, final boolean longToast) {

        showToast(Application.getInstance().getString(messageResId), gravity, longToast);
    }

    private static void showToastSafe (Context context, CharSequence message, int gravity, boolean longToast) {

        try {

            // Only one toast is kept. The previous one is cancelled, so a new message replaces it
            // instead of queuing behind it.
            if (mToast != null) {

                mToast.cancel();
                mToast = null;
            }

            mToast = CompatToast.normal(context, message, ((longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)));
            mToast.setGravity(gravity, 0, 0);
            mToast.show();

        } catch (Throwable t) {
            // nothing more
        }
    }

    /**
     * Mostra una SnackBar (Design support library) con durata indefinita e un'azione.
     */
    public static Snackbar showSnackbar (View view, CharSequence message, CharSequence actionName, int actionColor, View.OnClickListener actionOnClickListener) {

        // With indefinite duration the snackbar stays until its action is pressed or it is
        // dismissed or replaced.
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(actionName, actionOnClickListener);
        snackbar.setActionTextColor(actionColor);
        snackbar.show();
        return snackbar;
    }

    /**
     * Mostra una SnackBar (Design support library) con il testo specificato, con durata corta / lunga.
     */
    public static Snackbar showSnackbar (View view, CharSequence message, boolean isLongDuration) {

        Snackbar snackbar = Snackbar.make(view, message, isLongDuration ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
        snackbar.show();
        return snackbar;
    }

    /**
     * Verifica se è concesso l'accesso alla notification policy (modifica delle impostazioni del dnd).
     * Sotto API 23 restituisce sempre true.
     * */
    public static boolean isNotificationPolicyAccessGranted() {

        return ApiLevel.supports(Build.VERSION_CODES.M) ? ((NotificationManager)Application.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted() : true;
    }

    /**
     * Verifica se le notifiche dell'app sono abilitate.
     */
    public static boolean areNotificationsEnabled() {

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(Application.getInstance());
        return notificationManagerCompat.areNotificationsEnabled();
    }

    /**
     * Mostra le impostazioni di notifica dell'applicazione.
     * */
    public static void showAppNotificationsSettings(Activity activity, int requestCode) {

        try {

            Intent intent = new Intent();

            if (ApiLevel.supports(Build.VERSION_CODES.O)) {

                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());

            } else if (ApiLevel.supports(Build.VERSION_CODES.LOLLIPOP)) {

                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", activity.getPackageName());
                intent.putExtra("app_uid", activity.getApplicationInfo().uid);

            } else {

                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse(String.format("package:%s", activity.getPackageName())));
            }

            // Failures, including having no matching settings screen, are ignored.
            activity.startActivityForResult(intent, requestCode);

        } catch (Throwable ignore) {
        }
    }

    /**
     * Metodo che effettua il reperimento di un channel group, a seconda dei livelli di api.
     * */
    @TargetApi(Build.VERSION_CODES.O)
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static NotificationChannelGroup getNotificationChannelGroup(NotificationManager notificationManager, String id) {

        // A direct lookup exists from API 28. On API 26–27 the groups are scanned by id.
        if (ApiLevel.supports(Build.VERSION_CODES.P)) {

            return notificationManager.getNotificationChannelGroup(id);

        } else {

            List<NotificationChannelGroup> notificationChannelGroups = notificationManager.getNotificationChannelGroups();

            if (notificationChannelGroups != null) {

                for (NotificationChannelGroup candidate : notificationChannelGroups) {

                    if (equals(candidate.getId(), id)) {

                        return candidate;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Metodo per la creazione di un notification channel group, solo per api levels maggiori o uguali a 26.
     * */
    @TargetApi(Build.VERSION_CODES.O)
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createNotificationChannelGroup(NotificationManager notificationManager, String groupId, CharSequence channelGroupName) {

        // nessuna operazione se il gruppo esiste già
        if (getNotificationChannelGroup(notificationManager, groupId) != null) {

            return ;
        }

        NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup(groupId, channelGroupName);
        notificationManager.createNotificationChannelGroup(notificationChannelGroup);
    }

    /**
     * Metodo per creare una versione arricchita di un Notifification Channel.
     * */
    @TargetApi(Build.VERSION_CODES.O)
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createNotificationChannel(NotificationManager notificationManager, String id, CharSequence channelName,
                                                 String channelGrpId,
                                                 int importance,
                                                 boolean silent,
                                                 boolean showBadge) {

        // nessuna operazione se il canale esiste già
        if (notificationManager.getNotificationChannel(id) != null) {

            return ;
        }

        // Because of the early return, an existing channel is never updated by later calls.
        // Changing importance or sound needs a new id or a delete first.
        NotificationChannel notificationChannel = new NotificationChannel(id, channelName, importance);
        notificationChannel.setShowBadge(showBadge);

        if (isNotEmpty(channelGrpId)) {

            notificationChannel.setGroup(channelGrpId);
        }

        if (silent) {

            // setSound(null, null) removes the channel sound.
            notificationChannel.setSound(null, null);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
        }

        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Metodo per eliminare dei notification channel gia esistenti.
     * */
    @TargetApi(Build.VERSION_CODES.O)
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void deleteNotificationChannel(NotificationManager notificationManager, String id) {

        // nessuna operazione se il canale non esiste
        if (notificationManager.getNotificationChannel(id) == null) {

            return ;
        }

        notificationManager.deleteNotificationChannel(id);
    }

    /**
     * Metodo che valuta se il dnd di sistema sia attivo:
     * - da API 23: con interruption filter diverso da INTERRUPTION_FILTER_ALL.
     * */
    public static boolean isDndEnabled () {

        // Any filter other than ALL counts as enabled, including UNKNOWN. Below API 23 the result
        // is false.
        return ApiLevel.supports(Build.VERSION_CODES.M) && ((NotificationManager) Application.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL;
    }

    /**
     * Verifica se il processo dell'app sia "on foreground" (importance IMPORTANCE_FOREGROUND).
     * */
    public static boolean isAppInForeground (Context context) {

        try {

            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {

                // Only the process whose name equals the package name is checked, so secondary
                // processes never count. A null process list throws inside the try and gives
                // false.
                if (equals(appProcess.processName, context.getPackageName()) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {

                    return true;
                }
            }

        } catch (Throwable t) {

            Logger.loge(null, "CommonUtils.isAppInForeground():%s", StackTraceUtil.printStackTrace(t));
        }

        return false;
    }

    /**
     * Metodo per la manipolazione dei windowFeature.
     * */
    public static void setWindowFeatures (Activity activity, List<CommonUtils.WindowFeature> windowFeatures) {

        if (windowFeatures == null || windowFeatures.size() == 0 || activity == null) {

            return ;
        }

        List<CommonUtils.WindowFeature> toBeProcessed = new ArrayList<>(windowFeatures);

        // Features are applied in a fixed order: TURN_SCREEN_ON, DISMISS_KEYGUARD,
        // SHOW_WHEN_LOCKED, KEEP_SCREEN_ON, whatever the order of the list.
        if (toBeProcessed.contains(CommonUtils.WindowFeature.TURN_SCREEN_ON)) {

            setWindowFeature(activity, CommonUtils.WindowFeature.TURN_SCREEN_ON);
            toBeProcessed.remove(CommonUtils.WindowFeature.TURN_SCREEN_ON);
        }

        if (toBeProcessed.contains(CommonUtils.WindowFeature.DISMISS_KEYGUARD)) {

            setWindowFeature(activity, CommonUtils.WindowFeature.DISMISS_KEYGUARD);
            toBeProcessed.remove(CommonUtils.WindowFeature.DISMISS_KEYGUARD);
        }

        if (toBeProcessed.contains(CommonUtils.WindowFeature.SHOW_WHEN_LOCKED)) {

            setWindowFeature(activity, CommonUtils.WindowFeature.SHOW_WHEN_LOCKED);
            toBeProcessed.remove(CommonUtils.WindowFeature.SHOW_WHEN_LOCKED);
        }

        if (toBeProcessed.contains(CommonUtils.WindowFeature.KEEP_SCREEN_ON)) {

            setWindowFeature(activity, CommonUtils.WindowFeature.KEEP_SCREEN_ON);
            toBeProcessed.remove(CommonUtils.WindowFeature.KEEP_SCREEN_ON);
        }

        // eventuali feature rimanenti
        for (CommonUtils.WindowFeature windowFeature : toBeProcessed) {

            // remove() takes only the first occurrence, so a duplicate entry is applied a second
            // time here. Null entries are ignored by setWindowFeature().
            setWindowFeature(activity, windowFeature);
        }
    }

    /**
     * Metodo per la manipolazione dei windowFeature.
     * */
    private static void setWindowFeature (Activity activity, CommonUtils.WindowFeature windowFeature) {

        if (windowFeature == null || activity == null) {

            return ;
        }

        try {

            switch (windowFeature) {

                case DISMISS_KEYGUARD:

                    if (ApiLevel.doesNotSupport(Build.VERSION_CODES.O)) {

                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

                    } else {

                        KeyguardManager keyguardManager = (KeyguardManager)activity.getSystemService(Context.KEYGUARD_SERVICE);

                        Logger.logd(activity, "setWindowFeature.requestDismissKeyguard()");
                        // From API 26 dismissal is requested asynchronously, and the callbacks
                        // only log the outcome.
                        keyguardManager.requestDismissKeyguard(activity, new KeyguardManager.KeyguardDismissCallback() {

                            public void onDismissError() {
                                super.onDismissError();
                                Logger.loge(activity, "setWindowFeature.onDismissError()");
                            }

                            public void onDismissSucceeded() {
                                super.onDismissSucceeded();
                                Logger.logd(activity, "setWindowFeature.onDismissSucceeded()");
                            }

                            public void onDismissCancelled() {
                                super.onDismissCancelled();
                                Logger.logd(activity, "setWindowFeature.onDismissCancelled()");
                            }
                        });
                    }

                    break;

                case KEEP_SCREEN_ON:

                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;

                case SHOW_WHEN_LOCKED:

                    if (ApiLevel.doesNotSupport(Build.VERSION_CODES.O_MR1)) {

                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

                    } else {

                        // From API 27 these are activity attributes rather than window flags.
                        activity.setShowWhenLocked(true);
                    }

                    break;

                case TURN_SCREEN_ON:

                    if (ApiLevel.doesNotSupport(Build.VERSION_CODES.O_MR1)) {

                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

                    } else {

                        activity.setTurnScreenOn(true);
                    }

                    break;

                default:

                    break;
            }

        } catch (Throwable t) {

            Logger.loge(activity, ".setWindowFeature():%s", StackTraceUtil.printStackTrace(t));
        }
    }

    /**
     * Metodo per la manipolazione dei windowFeature.
     * */
    public static void clearWindowFeature (Activity activity, WindowFeature windowFeature) {

        if (windowFeature == null || activity == null) {

            return ;
        }

        try {

            switch (windowFeature) {

                case DISMISS_KEYGUARD:

                    // On API 26 and later dismissal is a one-shot request with no flag to clear,
                    // so nothing is done.
                    if (ApiLevel.doesNotSupport(Build.VERSION_CODES.O)) {

                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    }

                    break;

                case KEEP_SCREEN_ON:

                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;

                case SHOW_WHEN_LOCKED:

                    if (ApiLevel.doesNotSupport(Build.VERSION_CODES.O_MR1)) {

                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

                    } else {

                        activity.setShowWhenLocked(false);
                    }

                    break;

                case TURN_SCREEN_ON:

                    if (ApiLevel.doesNotSupport(Build.VERSION_CODES.O_MR1)) {

                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

                    } else {

                        activity.setTurnScreenOn(false);
                    }

                    break;

                default:

                    break;
            }

        } catch (Throwable t) {

            Logger.loge(null, "CommonUtils.setWindowFeature():%s", StackTraceUtil.printStackTrace(t));
        }
    }

    /**
     * Recupera l'input da un EditText.
     * */
    public static String getEditTextInput (EditText editText) {

        String realValue = editText.getText().toString();
        // Empty text is returned as null.
        return isEmpty(realValue) ? null : realValue;
    }

    /**
     * Valida il pin di verifica restituito dalla verifica di un numero di telefono.
     * */
    public static boolean validateSmsPin (String input) {

        return input != null && PATTERN_VALIDATION_PIN_SMS.matcher(input).matches();
    }

    /**
     * Valida il pin di verifica restituito dalla verifica di un indirizzo email.
     * */
    public static boolean validateEmailPin (String input) {

        return input != null && PATTERN_VALIDATION_PIN_EMAIL.matcher(input).matches();
    }

    /**
     * Valida la password.
     * */
    public static boolean validatePassword (String input, boolean nullOrEmptyIsOk) {

        if (isEmpty(input)) {

            return nullOrEmptyIsOk;
        }

        // Requires at least eight characters and no whitespace anywhere, so a space inside the
        // password fails.
        return PATTERN_VALIDATION_PASSWORD.matcher(input).matches();
    }

    /**
     * Valida il nome di una persona.
     * */
    public static boolean validateName (String input, boolean nullOrEmptyIsOk) {

        if (isEmpty(input)) {

            return nullOrEmptyIsOk;

        } else {

            // Validator: Nome
            // ( Numero minimo di caratteri: 3,
            //   Numero massimo di caratteri: Illimitato,
            //   Caratteri permessi: tutti tranne le cifre, senza spazi iniziali o finali )
            int NAME_MIN_LENGTH = 3;
            // The pattern needs first and last characters that are neither digit nor space, and no
            // digits anywhere; inner spaces are allowed. Example: "Ann" passes, "Al" is too short,
            // and " Ann" and "Ann2" fail.
            return (PATTERN_NOT_EMPTY_STRING_WITHOUT_DIGITS.matcher(input).matches() && input.length() >= NAME_MIN_LENGTH);
        }
    }

    /**
     * Valida un nome di una ditta.
     * */
    public static boolean validateBusinessName (String input, boolean nullOrEmptyIsOk) {

        return CommonUtils.validateAddress(input, nullOrEmptyIsOk);
    }

    /**
     * Valida un indirizzo di una ditta o persona.
     * */
    public static boolean validateAddress (String input, boolean nullOrEmptyIsOk) {

        if (isEmpty(input)) {

            return nullOrEmptyIsOk;

        } else {

            // Validator: Indirizzo, Ragione sociale
            // ( Numero minimo di caratteri: 4,
            //   Numero massimo di caratteri: Illimitato,
            //   Caratteri permessi: qualsiasi, senza spazi iniziali o finali )
            int ADDRESS_MIN_LENGTH = 4;
            // Requires at least four characters with no leading or trailing whitespace; digits are
            // allowed. '.' does not match line breaks, so multi-line input fails.
            return (PATTERN_NOT_EMPTY_STRING_WITH_DIGITS.matcher(input).matches() && input.length() >= ADDRESS_MIN_LENGTH);
        }
    }

    /**
     * Valida un indirizzo email.
     * */
    public static boolean validateEmail (String input, boolean nullOrEmptyIsOk) {

        if (isEmpty(input)) {

            return nullOrEmptyIsOk;

        } else {

            return CommonUtils.isValidEmailPattern(input);
        }
    }

    /**
     * Valida un codice ISTAT (es: località)
     * */
    public static boolean validateIstatCode (String input, boolean nullOrEmptyIsOk) {

        if (isEmpty(input)) {

            return nullOrEmptyIsOk;

        } else {

            // Validator: codice ISTAT
            // ( Numero fisso di caratteri: 6,
            //   Caratteri permessi: numerici )
            return PATTERN_ISTAT_CODE.matcher(input).matches();
        }
    }

    /**
     * Valida un post code
     * */
    public static boolean validatePostCode (String input, boolean nullOrEmptyIsOk) {

        if (isEmpty(input)) {

            return nullOrEmptyIsOk;

        } else {

            // Validator: CAP
            // ( Numero fisso di caratteri: 5,
            //   Caratteri permessi: numerici )
            return PATTERN_POST_CODE.matcher(input).matches();
        }
    }

    /**
     * Verifica che il codice fiscale passato come input rispetti l'algoritmo di verifica nazionale.
     * */
    public static boolean validateTaxCode (String input, boolean nullOrEmptyIsOk) {

        if (isEmpty(input)) {

            return nullOrEmptyIsOk;

        } else {

            // The input is uppercased with the default locale before the check, so lowercase input
            // is accepted.
            return TaxUtils.validateTaxCodeSafe(LocaleUtils.toUpperCaseUsingRootLocale(input));
        }
    }

    /**
     * Verifica che la P.VA passata come input rispetti l'algoritmo di verifica nazionale.
     * */
    public static boolean validateVatCode (String input, boolean nullOrEmptyIsOk) {

        if (isEmpty(input)) {

            return nullOrEmptyIsOk;

        } else {

            return TaxUtils.validateVatCodeSafe(input);
        }
    }

    /**
     * Effettua una verifica relativamente all'input, verificando che non sia vuoto, e che inizi con una lettera
     * alfabetica.
     * */
    public static boolean isNotEmptyStringStartingWithLetter (String input) {

        // True only when the first character is an ASCII letter. A leading digit, accented letter
        // or space gives false, and a line break anywhere fails the match. Null input throws
        // NullPointerException.
        return PATTERN_NOT_EMPTY_STRING_STARTING_WITH_NO_DIGIT.matcher(input).matches();
    }

    /** Dato il codice mcc mnc ricevuto, restituisce il nome corrispondente dell'operatore mobile italiano
     *  Cifre non numeriche vengono eliminate dalla stringa mcc mnc
     *  @note
     *  -> Le ultime due cifre dopo il prefisso 222 indicano il gestore selezionato
     */
    public static String getItalianMobileOperatorByMccMnc (String mccMnc) {

        String ret = null;

        try {

            if (isNotEmpty(mccMnc)) {

                // elimina i caratteri non numerici
                mccMnc = PATTERN_NON_DIGIT.matcher(mccMnc).replaceAll("");

                // Only codes beginning with 222 are mapped, and the last two digits of the whole
                // digit string pick the entry. Example: "222 01" becomes "22201" and maps case 1.
                // "222" alone passes the check and reads "22", which has no entry.
                if (isNotEmpty(mccMnc) && mccMnc.length() >= 2 && mccMnc.startsWith("222")) {

                    // prendi ultime 2 cifre
                    int operatorValue = Integer.parseInt(mccMnc.substring(mccMnc.length()-2));

                    // A value without a case leaves ret null.
                    switch (operatorValue) {

                        case 1:
                            ret = "TIM";
                            break;

                        case 2:
                            ret= "Elsacom";
                            break;

                        case 4:
                            ret = "Intermatica";
                            break;

                        case 5:
                            ret = "Telespazio";
                            break;

                        case 6:
                            ret = "Vodafone";
                            break;

                        case 7:
                            ret = "KenaMobile";
                            break;

                        case 8:
                            ret = "Fastweb";
                            break;

                        case 10:
                            ret = "Vodafone";
                            break;

                        case 30:
                            ret = "RFI";
                            break;

                        case 33:
                            ret = "PosteMobile";
                            break;

                        case 34:
                            ret = "BTItalia";
                            break;

                        case 35:
                            ret = "Lycamobile";
                            break;

                        case 36:
                            ret = "DigiMobil";
                            break;

                        case 37:
                            ret = "3Italia";
                            break;

                        case 38:
                            ret = "LINKEM";
                            break;

                        case 39:
                            ret = "SMSItalia";
                            break;

                        case 43:
                            ret = "TIM";
                            break;

                        case 44:
                            ret = "Wind";
                            break;

                        case 77:
                            ret = "IPSE2000";
                            break;

                        case 88:
                            ret = "Wind";
                            break;

                        case 98:
                            ret = "BLU";
                            break;

                        case 99:
                            ret = "3Italia";
                            break;

                        case 48:
                            ret = "TIM";
                            break;

                        case 49:
                            ret = "WelcomeItalia";
                            break;

                        case 50:
                            ret = "Iliad";
                            break;
                    }
                }
            }

        } catch (Throwable t) {

            // nessuna operazione correlata.
        }

        return ret;
    }

    public static boolean areEqualsSet (Set<?> source, Set<?> destination) {

        boolean result;

        // Equal sizes, plus every element of source being contained in destination, is enough for
        // set equality. Null sets throw.
        if (source.size() != destination.size()) {

            result = false;

        } else {

            result = true;

            for (Object object : source) {

                if (!destination.contains(object)) {

                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Metodo che, a partire da API 31, aggiunge {@code PendingIntent.FLAG_MUTABLE} ai flag del pending intent
     * (da API 31 è obbligatorio specificarne la mutabilità).
     * */
    public static int getPendingIntentFlags (int flags) {

        if (ApiLevel.supports(Build.VERSION_CODES.S)) {

            return flags | PendingIntent.FLAG_MUTABLE;

        } else {

            return flags;
        }
    }

    /**
     * An unknown type gives null.
     */
    public static String getAlarmTypeDescription (int alarmType) {

        String alarmTypeDescription;

        switch (alarmType) {
            case ALARM_TYPE_NORMAL:

                alarmTypeDescription = "ALARM_TYPE_NORMAL";
                break;

            case ALARM_TYPE_CLOCK:

                alarmTypeDescription = "ALARM_TYPE_CLOCK";
                break;

            case ALARM_TYPE_IDLE:

                alarmTypeDescription = "ALARM_TYPE_IDLE";
                break;

            default:

                alarmTypeDescription = null;
                break;
        }

        return alarmTypeDescription;
    }

    public static int getTextInputType () {

        return InputType.TYPE_CLASS_TEXT;
    }

    public static int getTextInputTypeNumber () {

        return InputType.TYPE_CLASS_NUMBER;
    }

    public static int getTextInputTypeCapChars () {

        return InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    }

    public static int getTextInputTypeCapSentences () {

        return InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
    }

    public static int getTextInputTypeCapWords () {

        return InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    }

    public static int getTextInputTypePhone () {

        return InputType.TYPE_CLASS_PHONE|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    }

    public static int getTextInputTypeEmail () {

        return InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    }

    public static int getTextInputTypePassword (boolean hidden) {

        return hidden ?
                InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS :
                InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    }

    /**
     * Metodo che converte un double in intero limitandolo all'intervallo [lower, upper]:
     * valori oltre i limiti vengono riportati al limite, gli altri troncati.
     * */
    public static int normalizeIntValue (double orig, int lower, int upper) {

        // Example: in [0, 10], 3.9 gives 3, -2.5 gives 0 and 12 gives 10. NaN fails both checks
        // and the cast turns it into 0, even when 0 lies outside [lower, upper].
        if (orig > upper) {

            return upper;
        }

        if (orig < lower) {

            return lower;
        }

        return (int)orig;
    }

    /**
     * Orders Rects by ascending top, breaking ties by descending height. A non-Rect argument is
     * logged and compared as equal.
     */
    private static class BoundingRectComparator <T> implements Comparator<T> {

        @Override
        public int compare (T o1, T o2) {

            int result = 0;

            try {

                Rect rect1 = (Rect)o1;
                Rect rect2 = (Rect)o2;

                if (rect1.top < rect2.top) {

                    result = -1;

                } else if (rect1.top > rect2.top) {

                    result = 1;

                } else {

                    if (rect1.height() > rect2.height()) {

                        result = -1;

                    } else if (rect1.height() < rect2.height()) {

                        result = 1;

                    } else {

                        result = 0;
                    }
                }

            } catch (Throwable t) {

                Logger.loge(this, "compare():%s", StackTraceUtil.printStackTrace(t));
            }

            return result;
        }
    }
}
