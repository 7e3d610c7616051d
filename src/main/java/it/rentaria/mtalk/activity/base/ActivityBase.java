/*
 * Abstract activity base: it inflates the subclass layout, tracks soft-keyboard visibility through
 * a global layout listener, and holds at most one message dialog, input dialog, progress dialog
 * and snackbar at a time, dismissing the previous one before showing a new one and all four in
 * onDestroy. On creation it can run a consistency check that refreshes the user profile and
 * realigns the stored ProvisioningStatus, which may call launchNextActivity. launchNextActivity
 * maps the provisioning status, pending consents and missing permissions or authorizations to the
 * next screen, starts it and finishes the task affinity. It also opens Chrome or an
 * SSO-authenticated page and records these in flags that onStart clears.
 */
package it.rentaria.mtalk.activity.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APIEnvironmentBase;
import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.api.oauth.LoginStatus;
import it.rentaria.commons.api.oauth.OAuthUtils;
import it.rentaria.commons.utils.ApiLevel;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.PlatformUtils;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityDashboard;
import it.rentaria.mtalk.activity.ActivityEntryPoint;
import it.rentaria.mtalk.activity.ActivityHelp;
import it.rentaria.mtalk.activity.provisioning.ActivityProvisioningEntryPoint;
import it.rentaria.mtalk.activity.provisioning.ActivityProvisioningHelp;
import it.rentaria.mtalk.activity.provisioning.ActivityProvisioningInputPhone;
import it.rentaria.mtalk.activity.provisioning.ActivityProvisioningLogin;
import it.rentaria.mtalk.activity.provisioning.ActivityProvisioningUserConsent;
import it.rentaria.mtalk.adapter.base.InputDialogAdapterBase;
import it.rentaria.mtalk.bean.ActivityRequestCode;
import it.rentaria.mtalk.bean.ProvisioningStatus;
import it.rentaria.mtalk.bean.UserInfo;
import it.rentaria.mtalk.config.Constants;
import it.rentaria.mtalk.dialog.InputDialogListener;
import it.rentaria.mtalk.dialog.MtalkAlertDialog;
import it.rentaria.mtalk.dialog.MtalkInputDialog;
import it.rentaria.mtalk.dialog.MtalkProgressDialog;
import it.rentaria.mtalk.protocol.LoginHandler;
import it.rentaria.mtalk.protocol.PermissionsManager;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.mtalk.protocol.UserConsentsHandler;
import it.rentaria.mtalk.protocol.api.API;
import it.rentaria.mtalk.protocol.api.APIEnvironment;
import it.rentaria.mtalk.protocol.api.oauth.GetSSOToken;
import it.rentaria.mtalk.utils.MtalkUtils;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class ActivityBase extends ActivityCommonBase implements ViewTreeObserver.OnGlobalLayoutListener, GetSSOToken.GetSSOTokenListener
{
  /**
   * onCreate and onStart match this value as a prefix of the intent action, while
   * launchNextActivity and buildActivityIntent set or compare it as the exact action; an activity
   * started with it skips both the consistency check and the missing-permissions redirect.
   */
  public static final String INTENT_ACTION_SKIP_CONSISTENCY_CHECK_PREFIX     = "ACTION_SKIP_CONSISTENCY_CHECK";
  
  /**
   * An intent with exactly this action sets mTestMode, which also skips the consistency check and
   * the permissions redirect in onStart.
   */
  protected static final String INTENT_ACTION_TEST                            = "INTENT_ACTION_TEST";
  
  /**
   * Default transition pair used by launchNextActivity, openActivity, openActivityForResult and
   * launchBrowser when the caller gives none.
   */
  protected static final int mDefaultEnterAnimation                           = R.anim.slide_in_left;
  
  protected static final int mDefaultExitAnimation                            = R.anim.fade_out_500;
  
  protected ActionBar mActionBar;
  /**
   * Only one message dialog is kept; showMessageDialog dismisses and replaces it, and
   * dismissMessageDialog nulls it.
   */
  private MtalkAlertDialog mMessageDialog;
  /**
   * Holds the dialog returned by MtalkInputDialog.show so it can be dismissed before a new one or
   * on destroy.
   */
  private Dialog mInputDialog;
  private Dialog mProgressDialog;
  /**
   * Only one snackbar is kept; showSnackbar dismisses it before showing another, and onDestroy
   * dismisses it.
   */
  private Snackbar mSnackbar;
  
  /**
   * Message and cancelability of the progress dialog currently shown; showProgressDialog compares
   * against them to avoid recreating an identical dialog, and dismissProgressDialog resets them.
   */
  private boolean mLastProgressDialogCancellable                              = false;
  private CharSequence mLastProgressDialogMessage;
  
  /**
   * When true, onStart does not redirect for missing permissions; set by subclasses through
   * setShowingPermissions.
   */
  private boolean mShowingPermissions;
  
  /**
   * Set only while a profile refresh started by checkProvisioningStatusConsistencySafe is in
   * flight; the refresh callback and onDestroy null it, and onDestroy also cancels the refresh
   * through it.
   */
  private ProfileHandler.UserUpdatedListener mUserUpdatedListener             = null;
  
  /**
   * True between onStart and onStop.
   */
  private boolean mIsVisible                                                  = false;
  /**
   * Last keyboard state computed in onGlobalLayout; onSoftKeyboardVisibilityChanged fires only
   * when the new value differs from this one.
   */
  private boolean mIsSoftKeyboardShowing                                      = false;
  /**
   * Derived from the launching intent's flags in setNoHistoryFlag and recomputed on each
   * onNewIntent.
   */
  private boolean mNoHistory                                                  = false;
  /**
   * Set when a browser is launched and cleared on the next onStart, so it reads true only while
   * this activity has handed the screen to the browser.
   */
  private boolean mIsShowingWebView                                           = false;
  /**
   * Set by showHelp and cleared when onActivityResult receives the Help request code.
   */
  private boolean mIsShowingHelp                                              = false;
  /**
   * Set while an SSO web page is being opened; cleared on the next onStart or if opening fails.
   */
  private boolean mIsShowingAuthenticatedWebView                              = false;
  
  private boolean mTestMode;
  
  /**
   * Network transaction owned by this activity; cleanPendingTask cancels it, and
   * onGetSSOTokenComplete nulls it once the result arrives.
   */
  protected APITransactionBase mPendingTask;
  
  /**
   * Fetched lazily on the first call to setVirtualKeyboardVisibility and then reused.
   */
  private InputMethodManager mInputMethodManager;
  
  
  protected boolean isTestMode()
  {
    return mTestMode;
  }
  
  public boolean isVisible()
  {
    return mIsVisible;
  }
  
  protected boolean isShowingWebView()
  {
    return mIsShowingWebView;
  }
  
  protected boolean isShowingHelp()
  {
    return mIsShowingHelp;
  }
  
  /**
   * The cursor stays hidden until the first touch, when mEditTextCursorTouchListener turns it on.
   */
  public void initEditText(EditText editText)
  {
    editText.setCursorVisible(false);
    editText.setOnTouchListener(mEditTextCursorTouchListener);
  }
  
  /**
   * Clearing focus before disabling keeps a disabled field from holding focus and a visible
   * cursor.
   */
  public void disableEditText(EditText editText)
  {
    editText.clearFocus();
    editText.setCursorVisible(false);
    editText.setEnabled(false);
  }
  
  protected void showEditTextInput(EditText editText)
  {
    editText.requestFocus();
    editText.setCursorVisible(true);
    setVirtualKeyboardVisibility(editText,true);
  }
  
  /**
   * The watcher is detached during setText so a value set from code does not trigger it, then
   * reattached; with a null watcher the text is simply set.
   */
  protected void setEditTextValue(EditText editText,String value,TextWatcher textWatcher)
  {
    if(textWatcher != null)
      editText.removeTextChangedListener(textWatcher);
    editText.setText(value);
    if(textWatcher != null)
      editText.addTextChangedListener(textWatcher);
  }
  
  /**
   * Returns false so the touch is not consumed and the EditText still takes focus and places the
   * cursor after it is made visible here.
   */
  protected View.OnTouchListener mEditTextCursorTouchListener                 = (v,event) ->
                                                                              {
                                                                                // if the editText hasn't the cursor visible
                                                                                // then return touch not consumed as we want the user regain the focus in editText
                                                                                EditText editText = (EditText)v;
                                                                                if(!editText.isCursorVisible())
                                                                                  editText.setCursorVisible(true);
                                                                                return false;
                                                                              };
  
  /**
   * Called on every layout pass once onRootViewLayoutComplete registers it; exceptions are
   * swallowed so a layout pass cannot crash the activity, and nothing runs while the activity is
   * finishing.
   */
  @Override
  public void onGlobalLayout()
  {
    try
    {
      if(!isFinishing())
      {
        Rect rect = new Rect();
        View rootView = getRootView();
        // rect receives the visible part of the window; its bottom moves up when the keyboard
        // covers the screen.
        rootView.getWindowVisibleDisplayFrame(rect);
        int screenHeight = rootView.getRootView().getHeight();
        // the soft keyboard is considered visible when it covers more than 15% of the screen
        boolean isSoftKeyboardShowing = screenHeight - rect.bottom > screenHeight * 0.15;
        // Only a change of state notifies subclasses, so repeated layout passes with the keyboard
        // open fire the hook once.
        if(isSoftKeyboardShowing != mIsSoftKeyboardShowing)
        {
          mIsSoftKeyboardShowing = isSoftKeyboardShowing;
          onSoftKeyboardVisibilityChanged();
        }
      }
    }
    catch(Throwable t)
    {}
  }
  
  /**
   * Root of the content view; used for keyboard measurement, the layout listener, snackbars and
   * status-bar checks, so it must be available from onCreate onward.
   */
  protected abstract View getRootView();
  
  /**
   * Returning null leaves the navigation bar colour unchanged.
   */
  protected abstract Integer getNavigationBarColor();
  
  protected abstract boolean isActionBarVisible();
  
  protected abstract int getLayoutId();
  
  
  /**
   * Hides the keyboard before finishing, using the window token, so no EditText is needed.
   */
  @Override
  public void finish()
  {
    setVirtualKeyboardVisibility(null,false);
    super.finish();
  }
  
  protected void setShowingPermissions(boolean show)
  {
    mShowingPermissions = show;
  }
  
  protected boolean isShowingPermissions()
  {
    return mShowingPermissions;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // The layout must be set before getSupportActionBar and getRootView are used below.
    super.onCreate(savedInstanceState);
    
    setContentView(getLayoutId());
    mActionBar = getSupportActionBar();
    setActionBarVisibility(isActionBarVisible());
    setNavigationBarColor();
    setNoHistoryFlag();
    
    Intent intent = getIntent();
    String action = intent != null ? intent.getAction() : null;
    // Test mode is decided only from the exact action, before the consistency-check decision reads
    // it.
    mTestMode = CommonUtils.equals(action,INTENT_ACTION_TEST);
    // By Java precedence the check runs when the action is empty, or when it is not ACTION_MAIN,
    // does not start with the skip prefix and test mode is off; a launcher start with ACTION_MAIN
    // therefore skips it.
    if(!skipProfileRefresh())
      if(!CommonUtils.isNotEmpty(action) || !action.equals(Intent.ACTION_MAIN)
          && !action.startsWith(INTENT_ACTION_SKIP_CONSISTENCY_CHECK_PREFIX) && !mTestMode)
      {
        // Clearing the action means that a later onCreate with the same intent, such as after
        // recreation, does not start the check again.
        intent.setAction(null);
        try
        {
          checkProvisioningStatusConsistencySafe();
        }
        catch(Throwable t)
        {}
      }
    
    // Posting to the root view defers onRootViewLayoutComplete until the view is attached and laid
    // out, so the global layout listener is added after the first layout.
    getRootView().post(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          onRootViewLayoutComplete();
        }
        catch(Throwable t)
        {
          Logger.loge(this,"onCreate().run():%s",StackTraceUtil.printStackTrace(t));
        }
      }
    });
  }
  
  /**
   * Bit test of the window flags: true only when FLAG_FULLSCREEN is set.
   */
  protected boolean isInFullScreenMode()
  {
    return(getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
  }
  
  private void setNoHistoryFlag()
  {
    Intent intent = getIntent();
    if(intent != null)
    {
      int flags = intent.getFlags();
      // Either excluding from recents or the no-history flag counts as no history.
      mNoHistory = (flags & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) == Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
          || (flags & Intent.FLAG_ACTIVITY_NO_HISTORY) == Intent.FLAG_ACTIVITY_NO_HISTORY;
    }
    if(Application.getInstance().isDeveloperMode())
      Logger.logd(this,"setNoHistoryFlag(%b)",mNoHistory);
  }
  
  protected boolean hasActionBar()
  {
    return mActionBar != null;
  }
  
  /**
   * Subclasses that override this must call super, or keyboard tracking through onGlobalLayout
   * never starts.
   */
  protected void onRootViewLayoutComplete() throws Throwable
  {
    getRootView().getViewTreeObserver().addOnGlobalLayoutListener(this);
  }
  
  @SuppressWarnings("deprecation")
  @Override
  protected void onDestroy()
  {
    try
    {
      // removeOnGlobalLayoutListener exists from Jelly Bean; older releases use the deprecated
      // spelling; failures are ignored because the listener may never have been added.
      if(ApiLevel.supports(Build.VERSION_CODES.JELLY_BEAN))
        getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
      else
        getRootView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }
    catch(Throwable t)
    {}
    
    super.onDestroy();
    
    // Cancels any SSO token request still running so its callback does not target a destroyed
    // activity.
    cleanPendingTask();
    
    if(mUserUpdatedListener != null)
    {
      try
      {
        ProfileHandler.getInstance().refreshUserCancel(mUserUpdatedListener);
      }
      catch(Throwable t)
      {}
      
      mUserUpdatedListener = null;
    }
    
    dismissMessageDialog();
    dismissInputDialog();
    dismissProgressDialog();
    dismissSnackbar();
    
    // Tells the font cache that this activity no longer references its fonts.
    FontsCache.getInstance().onReferrerDestroyed(this);
  }
  
  protected boolean isShowingAuthenticatedWebView()
  {
    return mIsShowingAuthenticatedWebView;
  }
  
  /**
   * Requires a login; without it the thrown Throwable is caught, logged and the flag reset, so no
   * page opens.
   */
  protected void openAuthenticatedWebView(String baseUri)
  {
    try
    {
      LoginHandler loginHandler = LoginHandler.getInstance();
      if(loginHandler.hasLoginSafe(this,"openAuthenticatedWebView"))
      {
        mIsShowingAuthenticatedWebView = true;
        
        // A previous request is cancelled before starting the new one, so only one token request
        // is held in mPendingTask.
        cleanPendingTask();
        
        // Cancelling the progress dialog cancels the token request.
        showProgressDialog(R.string.loading,di ->
        {
          try
          {
            cleanPendingTask();
          }
          catch(Throwable t0)
          {}
        },null);
        
        // This activity implements GetSSOTokenListener and is passed with baseUri;
        // onGetSSOTokenComplete treats its second argument as this redirect URI string.
        mPendingTask = new GetSSOToken(this,baseUri);
      }
      else
        throw new Throwable("Unable to open authenticated web view as app is not logged in!");
    }
    catch(Throwable t)
    {
      Logger.loge(this,"openAuthenticatedWebView():%s",StackTraceUtil.printStackTrace(t));
      mIsShowingAuthenticatedWebView = false;
    }
  }
  
  /**
   * Exceptions thrown while a key event is dispatched are swallowed and the event is reported as
   * not handled.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    try
    {
      return super.dispatchKeyEvent(event);
    }
    catch(Throwable t)
    {
      return false;
    }
  }
  
  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    // Replacing the stored intent makes later getIntent calls, including the no-history check, see
    // the new intent.
    setIntent(intent);
    setNoHistoryFlag();
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    
    mIsVisible = true;
    
    // Returning to the foreground means any browser or web page opened earlier has been left, so
    // both flags are cleared.
    if(mIsShowingWebView)
      mIsShowingWebView = false;
    if(mIsShowingAuthenticatedWebView)
      mIsShowingAuthenticatedWebView = false;
    
    Intent intent = getIntent();
    String action = intent != null ? intent.getAction() : null;
    
    // Reached when the action is empty, or does not start with the skip prefix outside test mode,
    // no permissions or consents screen is showing, the status needs permissions and some are
    // missing; launchNextActivity then routes to the screen that asks for them and finishes this
    // one.
    if((!CommonUtils.isNotEmpty(action) || !action.startsWith(INTENT_ACTION_SKIP_CONSISTENCY_CHECK_PREFIX) && !mTestMode)
        && !mShowingPermissions && !UserConsentsHandler.getInstance().isShowingConsents()
        && ProfileHandler.getInstance().getProvisioningStatus().needsPermissions()
        && !PermissionsManager.getInstance().hasNeedfulPermissionsAndAuthorizations())
    {
      Logger.logw(this,"onStart():finishing due to missing needfull permissions");
      launchNextActivity();
    }
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    
    mIsVisible = false;
  }
  
  protected boolean isSoftKeyboardShowing()
  {
    return mIsSoftKeyboardShowing;
  }
  
  /**
   * Hook called on the main thread from onGlobalLayout whenever isSoftKeyboardShowing changes.
   */
  protected void onSoftKeyboardVisibilityChanged()
  {}
  
  /**
   * Subclasses return true to skip the consistency check in onCreate.
   */
  protected boolean skipProfileRefresh()
  {
    return false;
  }
  
  /**
   * Content needs this offset only when it is drawn under the status bar.
   */
  public int getStatusBarOffset()
  {
    if(hasOverlaidStatusBar())
      return getStatusBarHeight();
    else
      return 0;
  }
  
  /**
   * The top of the visible display frame equals the space taken by the status bar; it reads 0 when
   * the bar is hidden or the window is not laid out yet.
   */
  public int getStatusBarHeight()
  {
    Rect rect = new Rect();
    getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
    return rect.top;
  }
  
  public boolean hasOverlaidStatusBar()
  {
    // When the root view is at least as tall as the whole display, content extends under the
    // status bar.
    return PlatformUtils.getDisplaySize().getHeight() <= getRootView().getHeight();
  }
  
  private void setActionBarVisibility(boolean visible)
  {
    try
    {
      if(hasActionBar())
      {
        if(visible)
          mActionBar.show();
        else
          mActionBar.hide();
      }
    }
    catch(Throwable t)
    {}
  }
  
  
  
  /**
   * Every overload without a target class ends in the five-argument version, which picks the
   * target from the provisioning status; overloads with a class go straight to the six-argument
   * version.
   */
  protected final void launchNextActivity()
  {
    launchNextActivity(mDefaultEnterAnimation,mDefaultExitAnimation,null,0,null);
  }
  
  protected void launchNextActivity(Class<?> nextActivity)
  {
    launchNextActivity(nextActivity,mDefaultEnterAnimation,mDefaultExitAnimation,null,0,null);
  }
  
  protected void launchNextActivity(Class<?> nextActivity,String action)
  {
    launchNextActivity(nextActivity,mDefaultEnterAnimation,mDefaultExitAnimation,action,0,null);
  }
  
  protected final void launchNextActivity(int enterAnimation,int exitAnimation)
  {
    launchNextActivity(enterAnimation,exitAnimation,null,0,null);
  }
  
  protected final void launchNextActivity(String action)
  {
    launchNextActivity(mDefaultEnterAnimation,mDefaultExitAnimation,action,0,null);
  }
  
  protected final void launchNextActivity(int enterAnimation,int exitAnimation,String action)
  {
    launchNextActivity(enterAnimation,exitAnimation,action,0,null);
  }
  
  protected final void launchNextActivity(int enterAnimation,int exitAnimation,String action,Uri data)
  {
    launchNextActivity(enterAnimation,exitAnimation,action,0,data);
  }
  
  protected final void launchNextActivity(int enterAnimation,int exitAnimation,String action,int flags,Uri data)
  {
    ProfileHandler profileHandler = ProfileHandler.getInstance();
    ProvisioningStatus provisioningStatus = profileHandler.getProvisioningStatus();
    
    Logger.logd(this,"launchNextActivity():provisioningStatus(%s),uri(%s)",provisioningStatus,data);
    
    int enterAnim = enterAnimation;
    int exitAnim = exitAnimation;
    // The related activity is the default target; the switch below may replace it and the
    // animations.
    Class<?> nextActivity = provisioningStatus.getRelatedActivity();
    switch(provisioningStatus)
    {
      // ENTRY_POINT and WELCOME ignore consents and permissions and use a fade-in entry with the
      // given exit animation.
      case ENTRY_POINT:
        nextActivity = provisioningStatus.getRelatedActivity();
        enterAnim = R.anim.fade_in_800;
        break;
      
      case WELCOME:
        nextActivity = provisioningStatus.getRelatedActivity();
        enterAnim = R.anim.fade_in_800;
        break;
      
      default:
        UserConsentsHandler userConsentsHandler = UserConsentsHandler.getInstance();
        // Pending consents take priority over permissions and authorizations.
        if(userConsentsHandler.checkForShowingConsents(profileHandler.isProvisioned()))
        {
          Logger.logd(this,"launchNextActivity():showingConsents as %s",userConsentsHandler.dump());
          nextActivity = ActivityProvisioningUserConsent.class;
        }
        else if(provisioningStatus.needsPermissions())
        {
          Class<?> permissionsActivity = PermissionsManager.getInstance().checkForNeedfulPermissionsAndAuthorizations();
          // The permissions screen is skipped only when the status leads to the dashboard and the
          // action is exactly the skip prefix; in every other case a non-null permissions activity
          // is used.
          if(permissionsActivity != null && (CommonUtils.doesNotEqual(provisioningStatus.getRelatedActivity(),ActivityDashboard.class)
              || CommonUtils.doesNotEqual(action,INTENT_ACTION_SKIP_CONSISTENCY_CHECK_PREFIX)))
          {
            nextActivity = permissionsActivity;
            // When coming from ActivityEntryPoint the caller's animations are kept; from other
            // screens a top-left disappearing transition is used.
            if(this instanceof ActivityEntryPoint)
            {
              enterAnim = enterAnimation;
              exitAnim = exitAnimation;
            }
            else
            {
              enterAnim = R.anim.disappear_top_left_in;
              exitAnim = R.anim.disappear_top_left_out;
            }
          }
          else
          {
            enterAnim = enterAnimation;
            exitAnim = exitAnimation;
          }
        }
        else
        {
          // When the status needs no permissions, a needed authorization screen can still replace
          // the related activity; null means none is needed.
          nextActivity = PermissionsManager.getInstance().checkForNeedfulAuthorizations();
          if(nextActivity != null)
            if(this instanceof ActivityEntryPoint)
            {
              enterAnim = enterAnimation;
              exitAnim = exitAnimation;
            }
            else
            {
              enterAnim = R.anim.disappear_top_left_in;
              exitAnim = R.anim.disappear_top_left_out;
            }
          else
          {
            nextActivity = provisioningStatus.getRelatedActivity();
            enterAnim = enterAnimation;
            exitAnim = exitAnimation;
          }
        }
        break;
    }
    
    // The dashboard is started in a new task with the old task cleared, so Back cannot return to
    // provisioning screens; other targets get only the caller's flags.
    launchNextActivity(nextActivity,enterAnim,exitAnim,action,CommonUtils.equals(nextActivity,ActivityDashboard.class)
        ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | flags : flags,data);
  }
  
  protected void launchNextActivity(Class<?> nextActivity,int enterAnimation,int exitAnimation,String action,int flags,Uri data)
  {
    try
    {
      Intent intent;
      // Login goes to the phone input screen in login mode when mobile login is forced or the API
      // level is below O_MR1.
      if(CommonUtils.equals(nextActivity,ActivityProvisioningLogin.class)
          && (Constants.FORCE_MOBILE_LOGIN || ApiLevel.doesNotSupport(Build.VERSION_CODES.O_MR1)))
      {
        intent = new Intent(this,ActivityProvisioningInputPhone.class);
        intent.putExtra("LOGIN_MODE",true);
      }
      else
        intent = new Intent(this,nextActivity);
      
      if(CommonUtils.isNotEmpty(action))
        intent.setAction(action);
      
      if(data != null)
        intent.setData(data);
      
      // Animation is used when either resource id is non-zero; 0 for both keeps the system
      // default.
      boolean useAnimation = enterAnimation != 0 || exitAnimation != 0;
      
      intent.addFlags(flags);
      if(useAnimation)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      CommonUtils.startActivity(this,intent);
      // Finishes this activity and every activity below it in the same affinity, so the new screen
      // becomes the only one left.
      finishAffinity();
      
      if(useAnimation)
        overridePendingTransition(enterAnimation,exitAnimation);
    }
    catch(Throwable t)
    {
      Logger.loge(this,"launchNextActivity:%s",StackTraceUtil.printStackTrace(t));
    }
  }
  
  protected final void showHtmlFormattedToast(int htmlStringResourceId,int duration,boolean centeredText)
  {
    CharSequence message = CommonUtils.getHtmlFormattedText(htmlStringResourceId);
    // The maintenance error is shown as a cancelable dialog instead of a toast; every other
    // message becomes a toast.
    if(htmlStringResourceId == R.string.maintenance_mode_error)
      showMessageDialog(message,true);
    else
      CommonUtils.showToast(message,duration,centeredText);
  }
  
  public final boolean isMessageDialogShowing()
  {
    return mMessageDialog != null && mMessageDialog.isShowing();
  }
  
  public final void showMessageDialog(int stringResourceId,boolean isCancelable)
  {
    showMessageDialog(getString(stringResourceId),null,null,null,null,null,null,null,isCancelable);
  }
  
  public final void showMessageDialog(CharSequence message,boolean isCancelable)
  {
    showMessageDialog(message,null,null,null,null,null,null,null,isCancelable);
  }
  
  public final void showMessageDialog(CharSequence message,CharSequence okLabel,DialogInterface.OnClickListener okListener,
                                      CharSequence neutralLabel,DialogInterface.OnClickListener neutralListener,CharSequence cancelLabel,
                                      DialogInterface.OnClickListener cancelListener,boolean isCancelable)
  {
    showMessageDialog(message,okLabel,okListener,neutralLabel,neutralListener,cancelLabel,cancelListener,null,isCancelable);
  }
  
  public final void showMessageDialog(CharSequence message,CharSequence okLabel,DialogInterface.OnClickListener okListener,
                                      CharSequence neutralLabel,DialogInterface.OnClickListener neutralListener,CharSequence cancelLabel,
                                      DialogInterface.OnClickListener cancelListener,CharSequence checkBoxLabel,boolean isCancelable)
  {
    try
    {
      // The previous dialog is dismissed first so only one message dialog exists; nothing is shown
      // when the activity is finishing.
      dismissMessageDialog();
      
      if(isNotReadyToShowDialog())
        return;
      
      mMessageDialog = new MtalkAlertDialog(this,okListener,neutralListener,cancelListener);
      mMessageDialog.setMessage(message);
      // With a non-empty message the title is hidden, so the message alone fills the dialog.
      if(CommonUtils.isNotEmpty(message))
        mMessageDialog.hideTitle();
      mMessageDialog.setCancelable(isCancelable);
      // Without a cancel listener the cancel button is hidden, so one-button dialogs need only an
      // ok listener, which may be null.
      if(cancelListener == null)
        mMessageDialog.hideCancelButton();
      if(okLabel != null)
        mMessageDialog.setOkButtonLabel(okLabel);
      if(neutralLabel != null)
      {
        mMessageDialog.showNeutralButton();
        mMessageDialog.setNeutralButtonLabel(neutralLabel);
      }
      if(cancelLabel != null)
        mMessageDialog.setCancelButtonLabel(cancelLabel);
      // Subclasses react to any dismissal through onMessageDialogDismiss.
      mMessageDialog.setOnDismissListener(dialog -> onMessageDialogDismiss());
      if(CommonUtils.isNotEmpty(checkBoxLabel))
        mMessageDialog.showCheckBox(false,checkBoxLabel);
      
      mMessageDialog.show();
    }
    catch(Throwable t)
    {
      Logger.loge(this,"showMessageDialog():%s",StackTraceUtil.printStackTrace(t));
    }
  }
  
  protected void onMessageDialogDismiss()
  {}
  
  public final void dismissMessageDialog()
  {
    try
    {
      // Nulling the field even when the dialog was not showing lets isMessageDialogShowing report
      // false afterwards.
      if(mMessageDialog != null)
      {
        if(mMessageDialog.isShowing())
          mMessageDialog.dismiss();
        mMessageDialog = null;
      }
    }
    catch(Throwable t)
    {}
  }
  
  public final void showInputDialog(CharSequence title,CharSequence message,InputDialogAdapterBase adapter,
                                    InputDialogListener listener)
  {
    try
    {
      dismissInputDialog();
      
      if(isNotReadyToShowDialog())
        return;
      
      mInputDialog = MtalkInputDialog.show(this,title,message,adapter,listener);
    }
    catch(Throwable t)
    {
      Logger.loge(this,"showMessageDialog():%s",StackTraceUtil.printStackTrace(t));
    }
  }
  
  public final void dismissInputDialog()
  {
    try
    {
      if(mInputDialog != null)
      {
        if(mInputDialog.isShowing())
          mInputDialog.dismiss();
        mInputDialog = null;
      }
    }
    catch(Throwable t)
    {}
  }
  
  public final void showProgressDialog(int messagesResourceId)
  {
    showProgressDialog(getString(messagesResourceId),null,null,false);
  }
  
  public final void showProgressDialog(int messagesResourceId,DialogInterface.OnCancelListener cancelListener,DialogInterface.OnDismissListener dismissListener)
  {
    showProgressDialog(getString(messagesResourceId),cancelListener,dismissListener,true);
  }
  
  public void showProgressDialog(CharSequence message,DialogInterface.OnCancelListener cancelListener,
                                 DialogInterface.OnDismissListener dismissListener,boolean isCancelable)
  {
    // An identical dialog, same message and cancelability and still showing, is kept as it is; a
    // call with only different listeners also keeps the old dialog with its old listeners.
    if(mProgressDialog == null || !mProgressDialog.isShowing()
        || !CommonUtils.equals(message,mLastProgressDialogMessage) || mLastProgressDialogCancellable != isCancelable)
    {
      dismissProgressDialog();
      
      if(isNotReadyToShowDialog())
        return;
      
      try
      {
        mProgressDialog = MtalkProgressDialog.createDialog(this,message,cancelListener,dismissListener);
        mProgressDialog.setCancelable(isCancelable);
        // The compared state is stored only after creation succeeds, so a failed creation leaves
        // the reset values from dismissProgressDialog.
        mLastProgressDialogMessage = message;
        mLastProgressDialogCancellable = isCancelable;
        mProgressDialog.show();
      }
      catch(Throwable t)
      {
        Logger.loge(this,"showProgressDialog():%s",StackTraceUtil.printStackTrace(t));
      }
    }
  }
  
  public void dismissProgressDialog()
  {
    try
    {
      if(mProgressDialog != null)
        mProgressDialog.dismiss();
    }
    catch(Throwable t)
    {}
    // State is reset even if dismiss throws, so the next showProgressDialog always creates a new
    // dialog.
    mProgressDialog = null;
    mLastProgressDialogCancellable = false;
    mLastProgressDialogMessage = null;
  }
  
  public final boolean isProgressDialogShowing()
  {
    return mProgressDialog != null && mProgressDialog.isShowing();
  }
  
  public final void showSnackbar(CharSequence message,boolean needTopBorder)
  {
    dismissSnackbar();
    
    // The old snackbar is dismissed even when no new one is shown because the activity is
    // finishing.
    if(isNotReadyToShowDialog())
      return;
    
    // This overload delegates to CommonUtils with the border option, while the one-argument
    // overload uses MtalkUtils.
    mSnackbar = CommonUtils.showSnackbar(getRootView(),message,needTopBorder);
  }
  
  public final void showSnackbar(CharSequence message)
  {
    dismissSnackbar();
    
    if(isNotReadyToShowDialog())
      return;
    
    mSnackbar = MtalkUtils.showSnackbar(getRootView(),message);
  }
  
  public final void dismissSnackbar()
  {
    if(mSnackbar != null)
    {
      mSnackbar.dismiss();
      mSnackbar = null;
    }
  }
  
  /**
   * The only condition checked is whether the activity is finishing.
   */
  protected final boolean isNotReadyToShowDialog()
  {
    return isFinishing();
  }
  
  public final void setVirtualKeyboardVisibility(EditText editText,boolean visible)
  {
    try
    {
      // Lazy lookup so the service is fetched once and reused for both show and hide.
      if(mInputMethodManager == null)
        mInputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
      
      CommonUtils.Callable callable = visible ? new CommonUtils.Callable(this,"setVirtualKeyboardVisibility()") {
                                                  @Override
                                                  public Object run() throws Throwable
                                                  {
                                                    try
                                                    {
                                                      // SHOW_IMPLICIT asks for the keyboard for the given
                                                      // field; failures are ignored.
                                                      mInputMethodManager.showSoftInput(editText,InputMethodManager.SHOW_IMPLICIT);
                                                    }
                                                    catch(Throwable t)
                                                    {}
                                                    return null;
                                                  }
                                                }
        : new CommonUtils.Callable(this,"setVirtualKeyboardVisibility()") {
                                                @Override
                                                public Object run() throws Throwable
                                                {
                                                  try
                                                  {
                                                    // Hiding uses the decor view's window token, so
                                                    // editText may be null when visible is false.
                                                    mInputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(),
                                                                                                0);
                                                  }
                                                  catch(Throwable t)
                                                  {}
                                                  return null;
                                                }
                                              };
    
    // Both paths run on the main thread, so this can be called from background callbacks.
    CommonUtils.runMethodOnMainThread(callable);
    }
    catch(Throwable t)
    {
      Logger.loge(this,"setVirtualKeyboardVisibility():%s",StackTraceUtil.printStackTrace(t));
    }
  }
  
  /**
   * GRANT and CANCELLED leave messageId 0 and show nothing; ERROR_UNAUTHORIZED gets a message id
   * but is also not shown; any other status shows its message.
   */
  protected void onLoginComplete(LoginStatus loginStatus,DialogInterface.OnClickListener errorListener)
  {
    int messageId = 0;
    switch(loginStatus)
    {
      case GRANT:
      case CANCELLED:
        break;
      
      case ERROR_MAINTENANCE:
        messageId = R.string.maintenance_mode_error;
        break;
      
      case ERROR_UNAUTHORIZED:
        messageId = R.string.oauth_unauthorized_user;
        break;
      
      case ERROR_INACTIVE_USER:
        messageId = R.string.oauth_inactive_user;
        break;
      
      case ERROR_NETWORK:
        messageId = R.string.server_error;
        break;
      
      default:
        messageId = R.string.generic_error;
        break;
    }
    
    // The progress dialog is dismissed for every status before any message appears.
    dismissProgressDialog();
    
    if(messageId != 0 && messageId != R.string.oauth_unauthorized_user)
    {
      // Without an error listener the message is cancelable; with one the dialog cannot be
      // cancelled and its ok button calls the listener.
      if(errorListener == null)
        showMessageDialog(CommonUtils.getHtmlFormattedText(messageId),true);
      else
        showMessageDialog(CommonUtils.getHtmlFormattedText(messageId),getString(R.string.ok),errorListener,null,null,null,null,false);
    }
  }
  
  protected final void checkProvisioningStatusConsistencySafe() throws Throwable
  {
    ProfileHandler profileHandler = ProfileHandler.getInstance();
    LoginHandler loginHandler = LoginHandler.getInstance();
    
    // A logged-in user triggers an asynchronous profile refresh; otherwise the status is aligned
    // at once as logged out and completion is reported.
    if(loginHandler.hasLoginSafe(this,"checkProvisioningStatusConsistency()"))
    {
      mUserUpdatedListener = new ProfileHandler.UserUpdatedListener() {
        
        @Override
        public void onUserUpdated(int result)
        {
          Logger.logd(this,"checkProvisioningStatusConsistency():onUserUpdated():errorResourceId(%d)",result);
          
          // The field is cleared first so onDestroy does not try to cancel a refresh that has
          // already finished.
          mUserUpdatedListener = null;
          dismissProgressDialog();
          
          try
          {
            // A result of 0 counts as success and triggers alignment with fresh user data; any
            // other value is only logged, and onConsistencyCheckComplete runs in both cases.
            if(result == 0)
              alignProvisioningStatusIfNeeded(true);
            else
              Logger.loge(this,"checkProvisioningStatusConsistency():got error");
          }
          catch(Throwable t)
          {}
          
          onConsistencyCheckComplete();
        }
      };
      
      try
      {
        profileHandler.refreshUser(mUserUpdatedListener);
        
        // The refresh starts before the dialog is shown; cancelling the dialog cancels the
        // refresh, reports completion and finishes the task affinity, closing the app screens.
        showProgressDialog(getString(R.string.loading),di ->
        {
          try
          {
            profileHandler.refreshUserCancel(mUserUpdatedListener);
            onConsistencyCheckComplete();
            finishAffinity();
          }
          catch(Throwable t)
          {}
        },null,true);
      }
      catch(Throwable t)
      {
        Logger.loge(this,"checkProvisioningStatusConsistency():%s",StackTraceUtil.printStackTrace(t));
      }
    }
    else
    {
      Logger.loge(this,"checkProvisioningStatusConsistency():user is not logged in!");
      // With isLogged false, alignment treats the user as absent, so only the stored status
      // decides.
      alignProvisioningStatusIfNeeded(false);
      onConsistencyCheckComplete();
    }
  }
  
  protected void onConsistencyCheckComplete()
  {}
  
  /**
   * Example: a logged-in user whose user info reports isMnet true, with no landlines and no
   * validated Italian mobile or document, gives INPUT_PHONE; if the stored status differs it is
   * saved and launchNextActivity routes to that screen with the skip action.
   */
  protected void alignProvisioningStatusIfNeeded(boolean isLogged) throws Throwable
  {
    ProfileHandler profileHandler = ProfileHandler.getInstance();
    
    UserInfo user = isLogged ? profileHandler.getUser() : null;
    boolean isMnet = user != null && user.isMnet();
    boolean hasLandlines = isMnet && user.hasLandlines();
    ProvisioningStatus currentProvisioningStatus = profileHandler.getProvisioningStatus();
    
    Logger.logd(this,"alignProvisioningStatusIfNeeded():isLogged(%s),isMnet(%b),hasLandlines(%b),currentProvisioningStatus(%s)",
                isLogged,isMnet,hasLandlines,currentProvisioningStatus);
    
    ProvisioningStatus newProvisioningStatus;
    // Landlines imply PROVISIONED; otherwise Mnet users go to CREATE_LANDLINE when they have a
    // validated Italian mobile or a document, else to INPUT_PHONE.
    if(hasLandlines)
      newProvisioningStatus = ProvisioningStatus.PROVISIONED;
    else if(isMnet)
      if(user.hasValidatedItalianMobile() || user.getMnetInfo().hasDocument())
        newProvisioningStatus = ProvisioningStatus.CREATE_LANDLINE;
      else
        newProvisioningStatus = ProvisioningStatus.INPUT_PHONE;
    else
    {
      // Without Mnet data the stored status is kept, except statuses that need Mnet fall back to
      // ENTRY_POINT and WAITING_FOR_SMS_CODE becomes INPUT_SMS_CODE.
      newProvisioningStatus = currentProvisioningStatus;
      if(currentProvisioningStatus.needsMnet())
        newProvisioningStatus = ProvisioningStatus.ENTRY_POINT;
      else if(currentProvisioningStatus == ProvisioningStatus.WAITING_FOR_SMS_CODE)
        newProvisioningStatus = ProvisioningStatus.INPUT_SMS_CODE;
    }
    
    if(newProvisioningStatus != currentProvisioningStatus)
    {
      Logger.logd(this,"alignProvisioningStatusIfNeeded():align %s => %s",currentProvisioningStatus,newProvisioningStatus);
      profileHandler.setProvisioningStatus(newProvisioningStatus);
      
      // The skip action keeps the next activity from running the consistency check again.
      launchNextActivity(INTENT_ACTION_SKIP_CONSISTENCY_CHECK_PREFIX);
    }
    else if(CommonUtils.equals(getClass(),ActivityProvisioningEntryPoint.class) && currentProvisioningStatus == ProvisioningStatus.PROVISIONED)
    {
      Logger.logd(this,"alignProvisioningStatusIfNeeded():align activity to provisioned status");
      launchNextActivity(INTENT_ACTION_SKIP_CONSISTENCY_CHECK_PREFIX);
    }
  }
  
  public final void launchBrowser(String uri,boolean forceChrome)
  {
    Uri data = Uri.parse(uri);
    // The full URI is logged only in developer mode.
    if(Application.getInstance().isDeveloperMode())
      Logger.logd(this,"launchBrowser():opening %s",data.toString());
    launchBrowser(data,forceChrome);
  }
  
  public final void launchBrowser(Uri uri,boolean forceChrome)
  {
    boolean isChromeInstalled = CommonUtils.isChromeInstalled();
    // When Chrome is required but missing, a dialog offers to download it from the app store
    // instead of opening the page.
    if(!isChromeInstalled && forceChrome)
    {
      DialogInterface.OnClickListener onPositiveButtonClick = (di,which) -> CommonUtils.downloadPackageByAppStore(this,"com.android.chrome");
      DialogInterface.OnClickListener onNegativeButtonClick = (di,which) -> {};
      showMessageDialog(CommonUtils.getHtmlFormattedText(R.string.dashboard_browser_warning),CommonUtils.getBoldText(R.string.dashboard_download_chrome),
                        onPositiveButtonClick,null,null,getString(R.string.cancel),onNegativeButtonClick,true);
    }
    else
    {
      // Set before starting the browser so that subclasses can tell the screen was handed to it;
      // onStart clears it on return.
      mIsShowingWebView = true;
      Intent browserIntent = new Intent(Intent.ACTION_VIEW,uri);
      // Chrome is pinned when installed even if forceChrome is false; otherwise any app handling
      // ACTION_VIEW can open the URI.
      if(isChromeInstalled)
        browserIntent.setPackage("com.android.chrome");
      CommonUtils.startActivityWithAnimation(this,browserIntent,mDefaultEnterAnimation,0);
    }
  }
  
  protected void setStatusBarColor(int color)
  {
    // Status bar colours exist only from Lollipop; the colour is written only when it differs from
    // the current one.
    if(ApiLevel.supports(Build.VERSION_CODES.LOLLIPOP))
    {
      Window window = getWindow();
      if(window.getStatusBarColor() != color)
        window.setStatusBarColor(color);
    }
  }
  
  protected void setNavigationBarColor()
  {
    try
    {
      if(ApiLevel.supports(Build.VERSION_CODES.LOLLIPOP))
      {
        Integer color = getNavigationBarColor();
        if(color != null)
          getWindow().setNavigationBarColor(color.intValue());
      }
    }
    catch(Throwable t)
    {}
  }
  
  protected void setStatusBarAsLight(boolean isLight)
  {
    if(ApiLevel.supports(Build.VERSION_CODES.M))
    {
      Window window = getWindow();
      View decor = window.getDecorView();
      int flags = decor.getSystemUiVisibility();
      // Sets or clears only the light status bar bit, keeping the other system UI flags as they
      // are.
      decor.setSystemUiVisibility(isLight ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
  }
  
  protected boolean isNetworkConnectionAvailable()
  {
    boolean isNetworkConnectionAvailable = CommonUtils.isNetworkConnectionAvailable();
    // Shows the no-connection dialog as a side effect, so callers only need to check the result.
    if(!isNetworkConnectionAvailable)
      showMessageDialog(this.getString(R.string.no_internet_connection),true);
    return isNetworkConnectionAvailable;
  }
  
  /**
   * Both builders set the skip action so the opened screen does not run the consistency check; an
   * extra is added only with a non-empty name and non-null value.
   */
  private Intent buildActivityIntent(Class<? extends ActivityBase> activity,boolean fadeAnimation,String name,Serializable value)
  {
    Intent intent = new Intent(this,activity);
    intent.setAction(INTENT_ACTION_SKIP_CONSISTENCY_CHECK_PREFIX);
    if(CommonUtils.isNotEmpty(name) && value != null)
      intent.putExtra(name,value);
    // With fadeAnimation the system transition is suppressed and the activity is started without a
    // custom pair.
    if(fadeAnimation)
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    return intent;
  }
  
  private Intent buildActivityIntent(Class<? extends ActivityBase> activity,boolean fadeAnimation,String... namesValues)
  {
    Intent intent = new Intent(this,activity);
    intent.setAction(INTENT_ACTION_SKIP_CONSISTENCY_CHECK_PREFIX);
    // Arguments are read as name, value pairs: ("a","1","b","2") adds extras a and b; an odd
    // count, for example three, adds none.
    if(namesValues != null && namesValues.length % 2 == 0)
      for(int i = 0;i < namesValues.length;i = i + 2)
        intent.putExtra(namesValues[i],namesValues[i + 1]);
    if(fadeAnimation)
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    return intent;
  }
  
  public void openActivity(Class<? extends ActivityBase> activity,boolean fadeAnimation,String... namesValues)
  {
    Intent intent = buildActivityIntent(activity,fadeAnimation,namesValues);
    if(fadeAnimation)
      CommonUtils.startActivity(this,intent);
    else
      CommonUtils.startActivityWithAnimation(this,intent,mDefaultEnterAnimation,mDefaultExitAnimation);
  }
  
  /**
   * A non-zero flags value is added to the intent's flags; 0 adds nothing.
   */
  public void openActivityForResult(Class<? extends ActivityBase> activity,boolean fadeAnimation,int requestCode,int flags,
                                    String... namesValues)
  {
    Intent intent = buildActivityIntent(activity,fadeAnimation,namesValues);
    if(flags != 0)
      intent.addFlags(flags);
    if(fadeAnimation)
      CommonUtils.startActivityForResult(this,intent,requestCode);
    else
      CommonUtils.startActivityForResultWithAnimation(this,intent,requestCode,mDefaultEnterAnimation,mDefaultExitAnimation);
  }

  /*
   * helper method to setup a Button as a rounded pill button (small button)
   */
  public void setupRoundedButton(TextView button,int backgroundResourceId,int textColorResourceId,int textResourceId,Typeface typeface)
  {
    setupRoundedButton(button,backgroundResourceId,textColorResourceId,textResourceId,typeface,1.0f,1.0f);
  }
  
  /*
   * helper method to setup a Button as a rounded pill button (large button)
   */
  public void setupLargeRoundedButton(TextView button,int backgroundResourceId,int textColorResourceId,int textResourceId,Typeface typeface)
  {
    // Densities above HDPI widen the horizontal padding by 1.5; LDPI, MDPI and HDPI fall back to
    // the plain button with factor 1.
    PlatformUtils.DeviceDensity deviceDensity = PlatformUtils.getDeviceDensity();
    if(!CommonUtils.equals(deviceDensity,PlatformUtils.DeviceDensity.LDPI)
        && !CommonUtils.equals(deviceDensity,PlatformUtils.DeviceDensity.MDPI)
        && !CommonUtils.equals(deviceDensity,PlatformUtils.DeviceDensity.HDPI))
      setupRoundedButton(button,backgroundResourceId,textColorResourceId,textResourceId,typeface,1.5f,1f);
    else
      setupRoundedButton(button,backgroundResourceId,textColorResourceId,textResourceId,typeface);
  }
  
  /*
   * helper method to setup a Button as a rounded pill button (largest button)
   */
  public void setupLargestRoundedButton(TextView button,int backgroundResourceId,int textColorResourceId,int textResourceId,Typeface typeface)
  {
    // Above HDPI the horizontal padding grows by 1.8; lower densities use the plain button.
    PlatformUtils.DeviceDensity deviceDensity = PlatformUtils.getDeviceDensity();
    if(!CommonUtils.equals(deviceDensity,PlatformUtils.DeviceDensity.LDPI)
        && !CommonUtils.equals(deviceDensity,PlatformUtils.DeviceDensity.MDPI)
        && !CommonUtils.equals(deviceDensity,PlatformUtils.DeviceDensity.HDPI))
      setupRoundedButton(button,backgroundResourceId,textColorResourceId,textResourceId,typeface,1.8f,1f);
    else
      setupRoundedButton(button,backgroundResourceId,textColorResourceId,textResourceId,typeface);
  }
  
  /*
   * helper method to setup a Button as a rounded pill button (big button)
   */
  public void setupBigRoundedButton(TextView button,int backgroundResourceId,int textColorResourceId,int textResourceId,Typeface typeface)
  {
    // Above HDPI the horizontal padding grows by 2.5 and the vertical by 1.2; lower densities use
    // the plain button.
    PlatformUtils.DeviceDensity deviceDensity = PlatformUtils.getDeviceDensity();
    if(!CommonUtils.equals(deviceDensity,PlatformUtils.DeviceDensity.LDPI)
        && !CommonUtils.equals(deviceDensity,PlatformUtils.DeviceDensity.MDPI)
        && !CommonUtils.equals(deviceDensity,PlatformUtils.DeviceDensity.HDPI))
      setupRoundedButton(button,backgroundResourceId,textColorResourceId,textResourceId,typeface,2.5f,1.2f);
    else
      setupRoundedButton(button,backgroundResourceId,textColorResourceId,textResourceId,typeface);
  }
  
  private void setupRoundedButton(TextView button,int backgroundResourceId,int textColorResourceId,int textResourceId,Typeface typeface,
      float widthFactor,float heightFactor)
  {
    button.setBackgroundResource(backgroundResourceId);
    button.setTypeface(typeface);
    button.setText(textResourceId);
    button.setTextColor(CommonUtils.getColor(textColorResourceId));
    // Padding is scaled only for factors above 1, so the default 1.0 keeps the layout padding.
    // Example: left padding 20 with factor 1.5 sets both left and right to 30.
    if(widthFactor > 1f)
    {
      int padding = (int)(button.getPaddingLeft() * widthFactor);
      CommonUtils.setViewPaddingLeftRight(button,padding,padding);
    }
    if(heightFactor > 1f)
    {
      // The top padding is the base for both vertical sides, so an unequal bottom padding is
      // replaced by the scaled top value.
      int padding = (int)(button.getPaddingTop() * heightFactor);
      CommonUtils.setViewPaddingTopBottom(button,padding,padding);
    }
  }
  
  public void showHelp(String... namesValues)
  {
    setVirtualKeyboardVisibility(null,false);
    mIsShowingHelp = true;
    // Provisioning screens open the provisioning help; all others open the general help. The
    // request code is the Help ordinal, which onActivityResult maps back to clear mIsShowingHelp.
    openActivityForResult(this instanceof ActivityProvisioningBase ? ActivityProvisioningHelp.class : ActivityHelp.class,
                          false,ActivityRequestCode.Help.ordinal(),0,namesValues);
  }
  
  protected boolean isLaunchedByHistory()
  {
    Intent intent = getIntent();
    return intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
  }
  
  @Override
  protected void onActivityResult(int requestCode,int resultCode,Intent data)
  {
    super.onActivityResult(requestCode,resultCode,data);
    try
    {
      ActivityRequestCode[] activityRequestCodeValues = ActivityRequestCode.values();
      // Request codes are enum ordinals; values outside the enum range, such as codes from other
      // callers, are ignored.
      if(requestCode >= 0 && requestCode < activityRequestCodeValues.length)
      {
        ActivityRequestCode activityRequestCode = activityRequestCodeValues[requestCode];
        switch(activityRequestCode)
        {
          case Help:
            mIsShowingHelp = false;
            break;
          
          default:
            break;
        }
      }
    }
    catch(Throwable t)
    {}
  }
  
  @SuppressWarnings("unused")
  public void addNumber()
  {
    try
    {
      LoginHandler loginHandler = LoginHandler.getInstance();
      UserInfo userInfo;
      // Logged-in Mnet users get an SSO-authenticated page whose URL format depends on whether
      // they have free numbers; everyone else gets the public page in the browser, with the
      // current language filled into the format.
      if(loginHandler.hasLoginSafe(this,"addNumber") && (userInfo = ProfileHandler.getInstance().getUser()) != null && userInfo.isMnet())
        openAuthenticatedWebView(String.format((userInfo.hasFreeNumbers() ? API.WEB_GET_NUMBER_FORMAT_SMART : API.WEB_GET_NUMBER_FORMAT_FREE_SMART).getBaseURL(),
                                               CommonUtils.getCurrentLanguage()));
      else
        launchBrowser(String.format(API.WEB_GET_NUMBER_FORMAT_SMART.getBaseURL(),CommonUtils.getCurrentLanguage()),false);
    }
    catch(Throwable t)
    {}
  }
  
  /**
   * cancel(true) asks the task to stop even if running; the field is nulled so a second call does
   * nothing.
   */
  protected void cleanPendingTask()
  {
    if(mPendingTask != null)
    {
      mPendingTask.cancel(true);
      mPendingTask = null;
    }
  }
  
  @Override
  public void onGetSSOTokenComplete(JSONObject response,Object obj_redirectUri)
  {
    try
    {
      // The task has finished, so it is dropped before any further step, and cleanPendingTask will
      // not cancel it.
      mPendingTask = null;
      
      dismissProgressDialog();
      
      boolean success = !OAuthUtils.hasError(response);
      Logger.logd(this,"onGetSSOTokenComplete():success(%b)",success);
      if(success)
      {
        String token = CommonUtils.getJSONStringValue(response,"token");
        if(CommonUtils.isNotEmpty(token))
        {
          // The redirect URI gets a force_login parameter set to the current time in milliseconds,
          // so each request carries a different value.
          Uri.Builder builder = Uri.parse((String)obj_redirectUri).buildUpon();
          builder.appendQueryParameter("force_login",Long.valueOf(System.currentTimeMillis()).toString());
          
          Uri redirectUri = builder.build();
          
          // The SSO login URL carries the client id from the API environment, the one-time token
          // and the redirect URI; the browser opens it and is redirected after login.
          builder = Uri.parse(API.OAUTH_SSO_LOGIN.getBaseURL()).buildUpon();
          builder.appendQueryParameter("client_id",
                                       APIEnvironment.getInstance().getStringParam(APIEnvironmentBase.Key.OAUTH_CLIENT_ID_MTALK_ANDROID));
          builder.appendQueryParameter("token",token);
          builder.appendQueryParameter("redirect_uri",redirectUri.toString());
          
          Uri uriToOpen = builder.build();
          if(Application.getInstance().isDeveloperMode())
            Logger.logd(this,"onGetSSOTokenComplete():opening sso login with redirect uri(%s)",redirectUri);
          
          launchBrowser(uriToOpen,false);
          
          // Only a successful response with a non-empty token returns here; an error, an empty
          // token or an exception falls through to the error dialog.
          return;
        }
      }
    }
    catch(Throwable t)
    {
      Logger.loge(this,"onGetSSOTokenComplete():%s",StackTraceUtil.printStackTrace(t));
    }
    
    // The maintenance message is shown when the response reports maintenance mode; every other
    // failure shows the server error.
    showMessageDialog(CommonUtils.getHtmlFormattedText(OAuthUtils.isMaintenanceMode(response) ? R.string.maintenance_mode_error : R.string.server_error),
                      true);
  }

}
