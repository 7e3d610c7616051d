/*
 * Drives the dashboard's call screen: a header with the outgoing-line selector and a rotating
 * credit display, a favourites strip, and a dial pad that slides up over a filtered contacts list.
 * Key presses go to the shared KeyboardHandler singleton. updateKeyboard then redraws the typed
 * number and the dial button, and asks the ContactsAdapter to refresh against a filter built from
 * that same keyboard input. Opening the pad sets mIsShowingKeyboard, swaps favourites for contacts
 * through showContacts and animates the pad through updateUI. Closing it goes through
 * closeKeyboard, and clearing the search also wipes the input and slides the header back. The
 * balance, favourites and contacts singletons call back into listener methods registered in
 * onViewCreating and released in onViewDestroyed, which also cancels the pending credit-rotation
 * callback; setLayout must run first because it finds and caches every view the other methods
 * touch.
 */
package it.rentaria.mtalk.fragment;

import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.ApiLevel;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.PlatformUtils;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityContactDetails;
import it.rentaria.mtalk.activity.ActivityDashboard;
import it.rentaria.mtalk.activity.ActivityEditFavourites;
import it.rentaria.mtalk.adapter.ContactsAdapter;
import it.rentaria.mtalk.adapter.OutgoingCallURIAdapter;
import it.rentaria.mtalk.bean.ActivityRequestCode;
import it.rentaria.mtalk.bean.BalanceDetail;
import it.rentaria.mtalk.bean.BalanceInfo;
import it.rentaria.mtalk.bean.ContactDetail;
import it.rentaria.mtalk.bean.DashboardFragment;
import it.rentaria.mtalk.bean.Favourite;
import it.rentaria.mtalk.bean.KeyboardHandler;
import it.rentaria.mtalk.bean.Landline;
import it.rentaria.mtalk.bean.MtalkInfo;
import it.rentaria.mtalk.bean.UserInfo;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.contacts.ContactsFilter;
import it.rentaria.mtalk.contacts.ContactsFilterTask;
import it.rentaria.mtalk.contacts.ContactsManager;
import it.rentaria.mtalk.dialog.InputDialogListener;
import it.rentaria.mtalk.fragment.base.FragmentBase;
import it.rentaria.mtalk.protocol.BalanceHandler;
import it.rentaria.mtalk.protocol.CallManager;
import it.rentaria.mtalk.protocol.FavouritesHandler;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.mtalk.protocol.ThumbnailsHandler;
import it.rentaria.mtalk.utils.MtalkUtils;
import it.rentaria.phonenumbers.PhoneNumbersUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is the click and long-click listener for its own views and the callback target for
 * the balance, favourites and contacts singletons. It is also handed twice to the ContactsAdapter
 * it creates in updateUI.
 */
public class FragmentCall extends FragmentBase implements View.OnClickListener, View.OnLongClickListener, FavouritesHandler.FavouritesListener, AdapterView.OnItemClickListener, ContactsManager.ContactsManagerListener, ContactsFilterTask.ContactsFilterListener, ContactsFilter.ContactsFilterSource, BalanceHandler.BalanceUpdatedListener {

    /**
     * The pad slides for 400 ms. The keyboard-button, test-call and dial scale animations each
     * last half of that, 200 ms. The favourites/contacts cross-fade runs for 250 ms.
     */
    private final static int KEYBOARD_TRANSLATE_ANIMATION_MS = 400, CONTACTS_CROSS_FADE_ANIMATION_MS = 250;

    /**
     * Each credit entry stays on screen for 2000 ms, and the credit icon cross-fades over 400 ms.
     * CREDIT_CYCLES sets how many times the mnet balance is inserted into the rotation built by
     * setCreditInfo.
     */
    private final static int CREDIT_DETAIL_SHOWER_INTERVAL_MS = 2000, CREDIT_CYCLES = 2, CREDIT_CROSS_FADE_ANIMATION_MS = 400;

    /**
     * These views are all resolved once in setLayout. mPopupMenuView is inflated there once and
     * then reused as the content of the lazily built paste popup.
     */
    private View mLogo,mCallAsContainer,mContactsContainer,mSearchDelete,mFavouritesContainer,mKeyboardContainer,mDialContainer,mTestCall,mKeyboardDisplay,mKeyboardBackspace,mWelcomeCallHint,mKeyboardButton,mHeaderContainer,mPopupMenuView;

    /**
     * Single flag for whether the pad is up. updateUI, getKeyboardAnimation, the fling detector,
     * onDispatchTouchEvent and onBackPressed all read it, so it must be set before updateUI runs.
     */
    private boolean mIsShowingKeyboard = false;

    private TextView mCallAs,mCreditInfo,mSearchResult,mTypedNumber,mKeyboardHint;

    private ImageView mCreditIcon,mDial;

    private ListView mContactsList;

    private ContactsAdapter mContactsAdapter;

    private ViewGroup mFavouritesList;

    private Animation mAnimationKeyboardIn, mAnimationKeyboardOut;

    private GestureDetectorCompat mKeyboardGestureDetector;

    private PopupWindow mPopupMenu;

    /**
     * Last balance snapshot shown. setCreditInfo rebuilds the rotation only when the handler's
     * current balance differs from it, and onViewDestroyed nulls it so the next view rebuilds.
     */
    private BalanceInfo mBalanceInfo;

    /**
     * Queue of credit entries consumed from the front by setNextCreditDetail, one entry per tick.
     */
    private final List<BalanceDetail> mBalanceDetails = new ArrayList<>();

    /**
     * Posted on the main-thread handler to advance the rotation. It passes false so entries after
     * the first cross-fade their icon. It is removed before every rebuild and on destroy, so only
     * one chain of posts is alive.
     */
    private final Runnable mCreditDetailShower = () -> setNextCreditDetail(false);

    /**
     * mCreditIconLastResId of 0 means no icon has been set yet, so the first one is applied
     * without a cross-fade. mHeaderContainerHeight is both the header height and how far
     * showContacts slides it. mMaxCallAsWidth caps the call-as label width.
     */
    private int mCreditIconLastResId, mHeaderContainerHeight, mMaxCallAsWidth;

    /**
     * Registers the fragment with its base class under the Call dashboard slot.
     */
    public FragmentCall() {
        super(DashboardFragment.Call);
    }

    @Override
    protected void setLayout(View contentView) {
        ActivityDashboard dashboard;

        // The three typefaces are fetched once and reused for every label below; dashboard is
        // assigned inline and reused for the next two lookups.
        Typeface robotoRegular = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR, dashboard = getDashboard()), robotoCondensed = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_CONDENSED, dashboard), robotoMedium = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_MEDIUM, dashboard);
        KeyboardHandler keyboard = KeyboardHandler.getInstance();
        (mHeaderContainer = (contentView.findViewById(R.id.v_header_container))).measure(0,0);mHeaderContainerHeight = mHeaderContainer.getMeasuredHeight();
        mLogo = mHeaderContainer.findViewById(R.id.iv_logo);
        (mCallAsContainer = mHeaderContainer.findViewById(R.id.v_call_as_container)).setOnClickListener(this);((mCallAs = mCallAsContainer.findViewById(R.id.tv_call_as))).setTypeface(robotoRegular);
        // Enabling CHANGING transitions lets the credit container animate its own size when the
        // text width changes between rotated entries.
        View creditContainer = mHeaderContainer.findViewById(R.id.v_credit_container);((ViewGroup)creditContainer).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);creditContainer.setOnClickListener(this);
        // The credit container is given the full header height so its touch area and background
        // cover the header's height.
        creditContainer.getLayoutParams().height = mHeaderContainerHeight;CommonUtils.selectableViewBackground(creditContainer,false);
        (mCreditInfo = creditContainer.findViewById(R.id.tv_credit_info)).setTypeface(robotoRegular);(mCreditIcon = creditContainer.findViewById(R.id.iv_credit_icon)).getLayoutParams().width  = mCreditIcon.getMeasuredWidth();
        // Cap for the call-as label: half of the width left beside the logo, minus the container
        // padding, the icon and the label padding. For example, a 1080 px screen with a 200 px
        // logo gives 440, and minus 32 padding, a 48 icon and 16 text padding leaves 344 px.
        mMaxCallAsWidth = (PlatformUtils.getDisplaySize().getWidth() - mLogo.getMeasuredWidth()) / 2 - mCallAsContainer.getPaddingLeft() - mCallAsContainer.getPaddingRight() - ((View)mCallAsContainer.findViewById(R.id.iv_call_as)).getMeasuredWidth() - mCallAs.getPaddingLeft() - mCallAs.getPaddingRight();
        // Giving the call-as container the header height makes its clickable area span the whole
        // header height.
        ViewGroup.LayoutParams callAsLayoutParams = mCallAsContainer.getLayoutParams();callAsLayoutParams.height = mHeaderContainerHeight;mCallAsContainer.setLayoutParams(callAsLayoutParams);
        // The search result label shows the filter count set in onContactsFilterComplete. The
        // delete icon routes to the iv_search_delete case of onClick.
        View searchContainer = (mContactsContainer = contentView.findViewById(R.id.v_contacts_container)).findViewById(R.id.v_search_container);((mSearchResult = searchContainer.findViewById(R.id.tv_search_result))).setTypeface(robotoRegular);CommonUtils.selectableViewBackground(mSearchDelete = searchContainer.findViewById(R.id.iv_search_delete), false);mSearchDelete.setOnClickListener(this);
        (mContactsList = mContactsContainer.findViewById(R.id.lv_contacts_list)).setFooterDividersEnabled(false);mContactsList.setOverscrollFooter(new ColorDrawable(Color.TRANSPARENT));mContactsList.setOnItemClickListener(this);
        ((TextView)(mFavouritesContainer = contentView.findViewById(R.id.v_favourites)).findViewById(R.id.tv_favourites)).setTypeface(robotoRegular);
        // The test-call item reuses the rounded-item layout and is given a fixed avatar and label
        // instead of a favourite.
        mFavouritesList = mFavouritesContainer.findViewById(R.id.v_favourites_list);((View)(mTestCall = mFavouritesContainer.findViewById(R.id.v_test_call))).setOnClickListener(this);
        ((ImageView) mTestCall.findViewById(R.id.iv_avatar)).setImageResource(R.mipmap.test_call);
        // The test-call shortcut is shown only when ApplicationConfig enables it, and is otherwise
        // GONE so it takes no space.
        TextView testCallLabel = mTestCall.findViewById(R.id.tv_label);testCallLabel.setTypeface(robotoRegular);testCallLabel.setText(R.string.call_test);mTestCall.setVisibility(ApplicationConfig.getInstance().getShowTestCallShortcut()?View.VISIBLE:View.GONE);
        ((TextView)(mWelcomeCallHint = contentView.findViewById(R.id.v_welcome_call_hint)).findViewById(R.id.tv_welcome)).setTypeface(robotoMedium);
        TextView welcomeDescription = mWelcomeCallHint.findViewById(R.id.tv_welcome_description);welcomeDescription.setTypeface(robotoRegular);welcomeDescription.setText(CommonUtils.getHtmlFormattedText(R.string.call_welcome_description));
        (mKeyboardButton = contentView.findViewById(R.id.v_keyboard_button)).setOnClickListener(this);mKeyboardButton.measure(0,0);
        int keyboardButtonHeight = mKeyboardButton.getMeasuredHeight();mTestCall.measure(0,0);
        int testCallHeight = mTestCall.getMeasuredHeight();
        // Margin that centres the test-call item on the floating keyboard button. For example, a
        // 168 px button, a 120 px item and 8 px of container padding give (48/2)-8 = 16 px. A
        // result of zero or less leaves the layout's own margin untouched.
        int bottomMargin = ((keyboardButtonHeight - testCallHeight) / 2) - mFavouritesContainer.getPaddingBottom();
        if (bottomMargin > 0) {
            ((ViewGroup.MarginLayoutParams) mTestCall.getLayoutParams()).bottomMargin = bottomMargin;
        }
        mKeyboardContainer = contentView.findViewById(R.id.v_keyboard);
        // Only a downward fling (first Y above second Y) while the pad is up closes it. If the
        // search then has no results, it also clears the search through the delete path. Any
        // exception is swallowed and the fling is reported as unhandled.
        mKeyboardGestureDetector = new GestureDetectorCompat(getDashboard(), new GestureDetector.SimpleOnGestureListener() {
            public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                try {
                    if (event1.getY() < event2.getY() && mIsShowingKeyboard) {
                        closeKeyboard();
                        if (hasEmptySearchResult()) {
                            onClick(mSearchDelete);
                        }
                        return true;
                    }
                } catch (Throwable ignored) {
                }
                return false;
            }
        });
        int keyboardKeys=keyboard.getKeysCount();
        // Wires every key the handler reports. The tag holds the key's index in the handler's
        // order, so the keys' tags run from 0 up to the key count minus 1.
        for (int index=0;index<keyboardKeys;index++) {
            View keyView;
            (keyView = mKeyboardContainer.findViewById(keyboard.getKeyViewResId(index))).setTag(index);
            CommonUtils.selectableViewBackground(keyView, true);
            keyView.setOnClickListener(this);
            // Long-press is attached only to keys the handler marks. onLongClick itself acts only
            // on the zero key and backspace.
            if (keyboard.hasLongClick(index)) {
                keyView.setOnLongClickListener(this);
            }
            ((TextView)keyView.findViewById(R.id.tv_label)).setTypeface(robotoMedium);((TextView)keyView.findViewById(R.id.tv_label)).setText(keyboard.getKeyLabel(index));
            ((TextView)keyView.findViewById(R.id.tv_sublabel)).setTypeface(robotoCondensed);((TextView)keyView.findViewById(R.id.tv_sublabel)).setText(keyboard.getKeySubLabel(index));
        }
        // Backspace is tagged -1, outside the key index range, and always gets both click and
        // long-click listeners.
        CommonUtils.selectableViewBackground(mKeyboardBackspace = mKeyboardContainer.findViewById(R.id.iv_backspace), true);mKeyboardBackspace.setTag(-1);
        mKeyboardBackspace.setOnClickListener(this);mKeyboardBackspace.setOnLongClickListener(this);mKeyboardBackspace.measure(0,0);
        ((TextView)(mKeyboardHint = mKeyboardContainer.findViewById(R.id.tv_keyboard_hint))).setTypeface(robotoRegular);
        mKeyboardDisplay = mKeyboardContainer.findViewById(R.id.v_keyboard_display);(mTypedNumber = mKeyboardContainer.findViewById(R.id.tv_typed_number)).setTypeface(robotoRegular);
        ((ViewGroup.MarginLayoutParams)mTypedNumber.getLayoutParams()).leftMargin = mKeyboardBackspace.getMeasuredWidth();
        // A long-press on the number or the hint toggles the paste popup: the first press shows it
        // if the clipboard has text, and the next dismisses it. Returning true consumes the press
        // either way.
        View.OnLongClickListener showPopupMenuOnLongClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                try {
                    if (!dismissPopupMenu()) {
                        showPopupMenuIfNeeded(mKeyboardDisplay);
                    }
                } catch (Throwable throwable) {
                    Logger.loge(this, "onLongClick():%s", StackTraceUtil.printStackTrace(throwable));
                }
                return true;
            }
        };
        mTypedNumber.setOnLongClickListener(showPopupMenuOnLongClick);mKeyboardHint.setOnLongClickListener(showPopupMenuOnLongClick);
        (mDialContainer = mKeyboardContainer.findViewById(R.id.v_dial_container)).setOnClickListener(this);mDialContainer.setClickable(true);
        mDial = mDialContainer.findViewById(R.id.iv_dial);
        (mPopupMenuView = getLayoutInflater().inflate(R.layout.action_popup,(ViewGroup)contentView,false)).setOnTouchListener((v,m)->{dismissPopupMenu();return false;});
        ((TextView)mPopupMenuView.findViewById(R.id.action1)).setText(getString(R.string.paste).toUpperCase());((TextView)mPopupMenuView.findViewById(R.id.action1)).setOnClickListener(v->{dismissPopupMenu();paste();});
        // Favourites are built last because they need mFavouritesList, which is resolved above.
        setFavourites();
    }

    /**
     * Rebuilds the strip from scratch on every call, so repeated change notifications never
     * duplicate items. The add button is always last. If a favourite fails to inflate, the error
     * is logged and the strip keeps the items added so far, without the add button.
     */
    private void setFavourites() {
        try {
            mFavouritesList.removeAllViews();
            List<Favourite> favourites = FavouritesHandler.getInstance().getFavourites();
            Logger.logd(this, "setFavourites():favourites(%s)", favourites.size());
            Typeface robotoRegular = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR, getDashboard());
            for (Favourite favourite : favourites) {
                addFavourite(favourite, robotoRegular);
            }
            // Add a "+" button
            addPlusItem();
        } catch (Throwable throwable) {
            Logger.logd(this, "setFavourites():%s", StackTraceUtil.printStackTrace(throwable));
        }
    }

    private void addPlusItem() {
        // The add button's click is told apart in onClick by its root id,
        // v_component_add_favourite.
        View favouriteComponent = LayoutInflater.from(getContext()).inflate(R.layout.component_add_favourite, mFavouritesList, false);
        favouriteComponent.setOnClickListener(this);
        mFavouritesList.addView(favouriteComponent);
    }

    /**
     * Each item carries its Favourite as a tag, which the v_component_rounded_item case of onClick
     * reads to open contact details. The avatar is loaded by contact id, with no fallback given.
     */
    private void addFavourite(Favourite favourite, Typeface robotoRegular) throws Throwable {
        View favouriteComponent = LayoutInflater.from(getContext()).inflate(R.layout.component_rounded_item, mFavouritesList, false);
        ContactDetail cd = favourite.getContactDetail();
        ThumbnailsHandler.getInstance().setContactThumbnail(cd.getContactId(), getDashboard(), ((ImageView) favouriteComponent.findViewById(R.id.iv_avatar)), null);
        TextView label = favouriteComponent.findViewById(R.id.tv_label);
        label.setTypeface(robotoRegular);
        label.setText(cd.getDisplayName());
        favouriteComponent.setTag(favourite);
        favouriteComponent.setOnClickListener(this);
        mFavouritesList.addView(favouriteComponent);
    }

    /**
     * Returns true only when a popup was actually showing and got dismissed. The long-press
     * listener uses that result to choose between hiding and showing.
     */
    private boolean dismissPopupMenu() {
        try {
            if (mPopupMenu != null && mPopupMenu.isShowing()) {
                mPopupMenu.dismiss();
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * A clipboard read error counts as empty and just dismisses any popup. The window is built
     * once and its content is measured with unspecified specs so its height is known for
     * placement. A popup already on screen is left where it is.
     */
    private void showPopupMenuIfNeeded(View anchorView) throws Exception {
        boolean shouldShow = false;
        try {
            String clipBoardContent = CommonUtils.getTextFromClipboard(getDashboard());
            shouldShow = CommonUtils.isNotEmpty(clipBoardContent);
        } catch (Throwable throwable) {
            Logger.loge(this, "paste():%s", StackTraceUtil.printStackTrace(throwable));
        }
        if (!shouldShow) {
            dismissPopupMenu();
        } else {
            if (mPopupMenu == null) {
                mPopupMenu = new PopupWindow(getDashboard());
                mPopupMenu.setTouchable(true);
                mPopupMenu.setOutsideTouchable(true);
                mPopupMenu.setFocusable(false);
                mPopupMenu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                mPopupMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                mPopupMenu.setContentView(mPopupMenuView);
                mPopupMenu.setBackgroundDrawable(null);
                int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                mPopupMenuView.measure(widthSpec, widthSpec);
            } else if (mPopupMenu.isShowing()) {
                return;
            }
            // Showing the popup menu on the left of the invoking view
            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);
            // yOffset centres the popup vertically on the anchor, and xOffset moves it right by
            // the same amount. For example, a 120 px anchor and a 48 px popup give yOffset 36 and
            // xOffset 36, so an anchor at (0,1500) puts the popup at (36,1536).
            int yOffset = (anchorView.getMeasuredHeight() - mPopupMenuView.getMeasuredHeight()) / 2, xOffset = Math.abs(yOffset), menuX = location[0] + xOffset, menuY = location[1] + yOffset, gravity = Gravity.NO_GRAVITY;
            mPopupMenu.showAtLocation(anchorView, gravity, menuX, menuY);
        }
    }

    /**
     * The clipboard text is normalised by PhoneNumbersUtils. Only a non-empty result is handed to
     * the keyboard, followed by a full redraw including the contacts list. Errors are logged and
     * the input is left unchanged.
     */
    private void paste() {
        try {
            String originalNumber = CommonUtils.getTextFromClipboard(getDashboard());
            if (CommonUtils.isNotEmpty(originalNumber)) {
                String preProcessedNumber = PhoneNumbersUtils.preProcessNumber(originalNumber);
                Logger.logd(this, "paste():preProcessedNumber(%s)", preProcessedNumber);
                if (CommonUtils.isNotEmpty(preProcessedNumber)) {
                    KeyboardHandler.getInstance().onPaste(preProcessedNumber);
                    updateKeyboard(true);
                }
            }
        } catch (Throwable throwable) {
            Logger.loge(this, "paste():%s", StackTraceUtil.printStackTrace(throwable));
        }
    }

    /**
     * Redraws the typed number and swaps the dial button between its active and inactive look
     * based on isDialEnabled. With updateContacts true, it also switches between the number
     * display and the hint and refreshes the contacts list. Both display and hint use INVISIBLE,
     * so the row keeps its size.
     */
    private void updateKeyboard(boolean updateContacts) {
        try {
            KeyboardHandler keyboard = KeyboardHandler.getInstance();
            mTypedNumber.setText(keyboard.getTextToDisplay(true));
            if (keyboard.isDialEnabled()) {
                mDialContainer.setBackgroundResource(R.drawable.ripple_circle_white);
                mDial.setImageResource(R.mipmap.dial_on);
            } else {
                mDialContainer.setBackgroundResource(0);
                mDial.setImageResource(R.mipmap.dial_off);
            }
            if (updateContacts) {
                Logger.logd(this, "updateKeyboard():updating mContactsAdapter");
                if (KeyboardHandler.getInstance().hasInput()) {
                    mKeyboardDisplay.setVisibility(View.VISIBLE);
                    mKeyboardHint.setVisibility(View.INVISIBLE);
                } else {
                    mKeyboardDisplay.setVisibility(View.INVISIBLE);
                    mKeyboardHint.setVisibility(View.VISIBLE);
                }
                mContactsAdapter.notifyDataSetChanged();
            }
        } catch (Throwable throwable) {
            Logger.loge(this, "updateKeyboard():%s", StackTraceUtil.printStackTrace(throwable));
        }
    }

    /**
     * True when the filter reports empty or the adapter has no rows. A null filter together with a
     * null adapter gives false.
     */
    private boolean hasEmptySearchResult() {
        ContactsFilter filter = getContactsFilter();
        return (filter != null && filter.isEmpty()) || (mContactsAdapter != null && mContactsAdapter.getCount() == 0);
    }

    /**
     * Clears the flag before updateUI so the out animation is picked. The typed input and the
     * contacts/favourites swap are left as they are; callers that need a full reset follow with
     * the search-delete path.
     */
    private void closeKeyboard() {
        mIsShowingKeyboard = false;
        dismissPopupMenu();
        updateUI(false);
    }

    /**
     * The two early returns make repeated calls harmless, so only a real change of state starts
     * the header slide and cross-fade. The containers are passed to crossFadeViews in swapped
     * order for the two directions.
     */
    private void showContacts(boolean show, int animDuration) {
        if (show && mContactsContainer.getVisibility() == View.VISIBLE) {
            return;
        }
        if (!show && mContactsContainer.getVisibility() == View.GONE) {
            return;
        }
        int yFrom = 0, yTo = 0;
        View fromView = null, toView = null;
        if (show) {
            yFrom = 0;
            yTo = -mHeaderContainerHeight;
            fromView = mContactsContainer;
            toView = mFavouritesContainer;
        } else {
            yFrom = -mHeaderContainerHeight;
            yTo = 0;
            fromView = mFavouritesContainer;
            toView = mContactsContainer;
        }
        // Animates the header's top margin. Showing slides it from 0 to minus its height, so with
        // a 168 px header it moves from 0 to -168 over 400 ms and decelerates. Hiding reverses
        // that and rechecks the welcome hint on every frame, because the hint depends on the
        // contacts container being GONE.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(yFrom, yTo);
        valueAnimator.addUpdateListener(a -> {
            int animatedValue = (int) a.getAnimatedValue();
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mHeaderContainer.getLayoutParams();
            params.topMargin = animatedValue;
            mHeaderContainer.setLayoutParams(params);
            if (!show) {
                setWelcomeCallHintVisibility();
            }
        });
        valueAnimator.setDuration(animDuration);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        CommonUtils.crossFadeViews(fromView, toView, CONTACTS_CROSS_FADE_ANIMATION_MS);
        valueAnimator.start();
    }

    /**
     * One in and one out animation are cached. A reused one is reset and given start time -1 so it
     * restarts on the next frame. Which one is returned depends on mIsShowingKeyboard at call
     * time.
     */
    private Animation getKeyboardAnimation() {
        if (mIsShowingKeyboard && mAnimationKeyboardIn != null) {
            mAnimationKeyboardIn.reset();
            mAnimationKeyboardIn.setStartTime(-1L);
            return mAnimationKeyboardIn;
        }
        if (!mIsShowingKeyboard && mAnimationKeyboardOut != null) {
            mAnimationKeyboardOut.reset();
            mAnimationKeyboardOut.setStartTime(-1L);
            return mAnimationKeyboardOut;
        }
        // Slides vertically by whole parent heights: in goes from 1 (one parent height below) to
        // 0, and out from 0 to 1. No fill-after, because updateUI sets the final visibility
        // itself.
        TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0F, Animation.ABSOLUTE, 0F, Animation.RELATIVE_TO_PARENT, (mIsShowingKeyboard) ? 1F : 0F, Animation.RELATIVE_TO_PARENT, (mIsShowingKeyboard) ? 0F : 1F);
        animation.setDuration(KEYBOARD_TRANSLATE_ANIMATION_MS);
        animation.setFillAfter(false);
        // No keyboard button scale animation on API level 23
        ScaleAnimation keyboardButtonScaleAnimation = null;
        if (ApiLevel.get() != 23) {
            keyboardButtonScaleAnimation = new ScaleAnimation((mIsShowingKeyboard) ? 1F : 0F, (mIsShowingKeyboard) ? 0F : 1F, (mIsShowingKeyboard) ? 1F : 0F, (mIsShowingKeyboard) ? 0F : 1F, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        if (keyboardButtonScaleAnimation != null) {
            keyboardButtonScaleAnimation.setFillAfter(true);
            keyboardButtonScaleAnimation.setDuration(KEYBOARD_TRANSLATE_ANIMATION_MS / 2);
        }
        // The test-call item shrinks from 1 to 0 when the pad opens and grows back when it closes,
        // pivoting on its centre; fill-after keeps the end scale.
        ScaleAnimation testCallScaleAnimation = new ScaleAnimation((mIsShowingKeyboard) ? 1F : 0F, (mIsShowingKeyboard) ? 0F : 1F, (mIsShowingKeyboard) ? 1F : 0F, (mIsShowingKeyboard) ? 0F : 1F, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        testCallScaleAnimation.setFillAfter(true);
        testCallScaleAnimation.setDuration(KEYBOARD_TRANSLATE_ANIMATION_MS / 2);
        ScaleAnimation dialButtonScaleAnimation = null;
        // The dial button is scaled only when the pad opens, growing from 0 to 1; on close it
        // simply leaves with the sliding pad.
        if (mIsShowingKeyboard) {
            dialButtonScaleAnimation = new ScaleAnimation(0F, 1F, 0F, 1F, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        if (dialButtonScaleAnimation != null) {
            dialButtonScaleAnimation.setFillAfter(true);
            dialButtonScaleAnimation.setDuration(KEYBOARD_TRANSLATE_ANIMATION_MS / 2);
        }
        final ScaleAnimation keyboardButtonScaleAnimationFinal = keyboardButtonScaleAnimation, testCallScaleAnimationFinal = testCallScaleAnimation;
        final ScaleAnimation dialButtonFinal = dialButtonScaleAnimation;
        // Starts the secondary animations with the slide. Opening shrinks the keyboard button and
        // test call at once, over 0 to 200 ms. Closing delays them 200 ms, so they regrow while
        // the slide ends at 400 ms. The dial button starts at 300 ms and finishes at 500 ms.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (keyboardButtonScaleAnimationFinal != null) {
                    keyboardButtonScaleAnimationFinal.reset();
                    keyboardButtonScaleAnimationFinal.setStartTime(-1L);
                    keyboardButtonScaleAnimationFinal.setStartOffset((mIsShowingKeyboard) ? 0 : KEYBOARD_TRANSLATE_ANIMATION_MS / 2);
                    mKeyboardButton.startAnimation(keyboardButtonScaleAnimationFinal);
                }
                // The test-call animation is skipped when the shortcut is disabled, so a hidden
                // item is never scaled.
                if (mTestCall.getVisibility() == View.VISIBLE) {
                    testCallScaleAnimationFinal.reset();
                    testCallScaleAnimationFinal.setStartTime(-1L);
                    testCallScaleAnimationFinal.setStartOffset((mIsShowingKeyboard) ? 0 : KEYBOARD_TRANSLATE_ANIMATION_MS / 2);
                    mTestCall.startAnimation(testCallScaleAnimationFinal);
                }
                if (dialButtonFinal != null) {
                    dialButtonFinal.reset();
                    dialButtonFinal.setStartTime(-1L);
                    dialButtonFinal.setStartOffset((KEYBOARD_TRANSLATE_ANIMATION_MS / 2) + 100);
                    mDial.startAnimation(dialButtonFinal);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Drops the hardware layer that updateUI turns on just before starting the
                // animation.
                mKeyboardContainer.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        // Cached per direction; the listener reads mIsShowingKeyboard when each run starts, so
        // reused animations still pick the right offsets.
        if (mIsShowingKeyboard) {
            mAnimationKeyboardIn = animation;
        } else {
            mAnimationKeyboardOut = animation;
        }
        return animation;
    }

    /**
     * Gives every key the same size: the tallest measured height, and the widest measured width
     * grown by twice min(1.2 × width, (container − 3 × width) / 6). For example, 100 px keys in a
     * 720 px container give (720−300)/6 = 70, so each key becomes 240 and three keys fill exactly
     * 720. In a 1080 px container the 1.2 cap wins, giving 340.
     */
    private void adjustKeyboardLayout() {
        try {
            KeyboardHandler keyboard = KeyboardHandler.getInstance();
            int keysCount = keyboard.getKeysCount();
            int maxWidth = 0, maxHeight = 0;
            for (int index = 0; index < keysCount; index++) {
                View keyView = mKeyboardContainer.findViewById(keyboard.getKeyViewResId(index));
                maxWidth = Math.max(maxWidth, keyView.getMeasuredWidth());
                maxHeight = Math.max(maxHeight, keyView.getMeasuredHeight());
            }
            maxWidth += Math.min((int) (maxWidth * 1.2), ((mKeyboardContainer.getMeasuredWidth() - (maxWidth * 3)) / 6)) * 2;
            for (int index = 0; index < keysCount; index++) {
                View keyView = mKeyboardContainer.findViewById(keyboard.getKeyViewResId(index));
                ViewGroup.LayoutParams layoutParams = keyView.getLayoutParams();
                layoutParams.width = maxWidth;
                layoutParams.height = maxHeight;
                keyView.setLayoutParams(layoutParams);
            }
        } catch (Throwable throwable) {
            Logger.loge(this, "adjustKeyboardLayout():%s", StackTraceUtil.printStackTrace(throwable));
        }
    }

    @Override
    protected void adjustLayout() {
        // The base class's layout pass delegates entirely to the key sizing above.
        adjustKeyboardLayout();
    }

    @Override
    protected void onViewCreating() {
        try {
            // Registers with the balance, favourites and contacts singletons; onViewDestroyed
            // unregisters all three. A failure here is swallowed.
            BalanceHandler.getInstance().registerListener(this);
            FavouritesHandler.getInstance().registerListener(this);
            ContactsManager.getInstance().registerListener(this);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter exists only after updateUI has run, so a resume before that is skipped.
        // setCreditInfo(false) rebuilds only when the balance changed, and updateKeyboard(false)
        // leaves the contact list alone.
        if (mContactsAdapter != null) {
            mContactsAdapter.notifyDataSetChanged();
            setCreditInfo(false);
            updateKeyboard(false);
        }
    }

    @Override
    public void updateUI(boolean credit) {
        try {
            if (credit) {
                setCreditInfo(true);
            }
            if (mContactsAdapter == null) {
                mContactsAdapter = new ContactsAdapter(getDashboard(), false, this, this);
                mContactsList.setAdapter(mContactsAdapter);
            }
            KeyboardHandler.getInstance().onKeyboardVisibilityChanged(getDashboard(), mIsShowingKeyboard);
            if (mIsShowingKeyboard) {
                updateKeyboard(false);
                // Visibility is changed, and the hardware-layered animation attached, only when
                // the pad's state actually differs. Repeated updateUI calls therefore do not
                // replay the slide.
                if (mKeyboardContainer.getVisibility() != View.VISIBLE) {
                    mKeyboardContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    mKeyboardContainer.setAnimation(getKeyboardAnimation());
                    mKeyboardContainer.setVisibility(View.VISIBLE);
                }
            } else {
                if (mKeyboardContainer.getVisibility() != View.INVISIBLE) {
                    mKeyboardContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    mKeyboardContainer.setAnimation(getKeyboardAnimation());
                    mKeyboardContainer.setVisibility(View.INVISIBLE);
                }
            }
            setCallAsLabel();
            UserInfo user = ProfileHandler.getInstance().getUser();
            // The call-as selector is clickable and gets a ripple background only for users with
            // more than one landline; otherwise its background is cleared.
            if (user.hasMultipleLandlines()) {
                mCallAsContainer.setClickable(true);
                CommonUtils.selectableViewBackground(mCallAsContainer, false);
            } else {
                mCallAsContainer.setClickable(false);
                mCallAsContainer.setBackgroundResource(0);
            }
            setWelcomeCallHintVisibility();
        } catch (Throwable error) {
            Logger.loge(this, "refreshUI():%s", StackTraceUtil.printStackTrace(error));
        }
    }

    private void setWelcomeCallHintVisibility() {
        // The hint is shown only when all of these hold: pad closed, no favourites, contacts
        // hidden, a bonus of exactly 3600, free numbers, and a single landline. Any exception
        // leaves it GONE.
        int visibility = View.GONE;
        try {
            BalanceDetail bonus = (mBalanceInfo != null) ? mBalanceInfo.getBonus(false) : null;
            UserInfo user = ProfileHandler.getInstance().getUser();
            if (!mIsShowingKeyboard && FavouritesHandler.getInstance().getFavourites().isEmpty() && mContactsContainer.getVisibility() == View.GONE && bonus != null && bonus.getValue() == 3600F && user.hasFreeNumbers() && !user.hasMultipleLandlines()) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
        } catch (Throwable throwable) {
            Logger.loge(this, "setWelcomeCallHintVisibility():%s", StackTraceUtil.printStackTrace(throwable));
        }
        mWelcomeCallHint.setVisibility(visibility);
    }

    private void setCallAsLabel() {
        String uri = MtalkUtils.getOutgoingCallUriPrefLabel();
        String currentText = (CommonUtils.isEmpty(mCallAs.getText())) ? null : mCallAs.getText().toString();
        // The label is touched only when its text changes. Width is reset to WRAP_CONTENT and then
        // capped at mMaxCallAsWidth when the measured text is wider; with a 344 px cap, a label
        // measuring 400 px is laid out at 344.
        if (currentText == null || CommonUtils.doesNotEqual(currentText, uri)) {
            // Label has changed: resize the text view, capped at the maximum width
            ViewGroup.LayoutParams layoutParams = mCallAs.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            mCallAs.setLayoutParams(layoutParams);
            if (mCallAs.getPaint().measureText(uri) > mMaxCallAsWidth) {
                layoutParams.width = mMaxCallAsWidth;
                mCallAs.setLayoutParams(layoutParams);
            }
            mCallAs.setText(uri);
        }
    }

    @Override
    protected void onViewDestroyed() {
        try {
            // Stops the credit rotation and clears the balance snapshot so the next view rebuilds
            // it. The shared KeyboardHandler is reset so typed input does not carry into a new
            // view. Then the contact filter is cancelled and all three listeners are released.
            Application.getInstance().getMainThreadHandler().removeCallbacks(mCreditDetailShower);
            mBalanceInfo = null;
            if (mContactsAdapter != null) {
                mContactsAdapter.notifyDataSetInvalidated();
                mContactsAdapter = null;
            }
            mIsShowingKeyboard = false;
            KeyboardHandler keyboard = KeyboardHandler.getInstance();
            keyboard.reset();
            keyboard.onKeyboardVisibilityChanged(getDashboard(), false);
            dismissPopupMenu();
            FavouritesHandler.getInstance().unregisterListener(this);
            ContactsManager.getInstance().applyFilterCancel();
            ContactsManager.getInstance().unregisterListener(this);
            BalanceHandler.getInstance().unregisterListener(this);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id. Favourite items and the add button are told apart by their layout
        // root ids.
        switch (view.getId()) {
            case R.id.v_component_add_favourite:
                try {
                    getDashboard().openActivityForResult(ActivityEditFavourites.class, false, ActivityRequestCode.EditFavourites.ordinal(), 0);
                } catch (Throwable throwable) {
                    Logger.logd(this, "onClick(ActivityContactDetails):%s", StackTraceUtil.printStackTrace(throwable));
                }
                break;
            case R.id.v_component_rounded_item:
                try {
                    Favourite favourite = (Favourite) view.getTag();
                    ContactDetail cd = favourite.getContactDetail();
                    getDashboard().openActivityForResult(ActivityContactDetails.class, false, ActivityRequestCode.ContactDetails.ordinal(), 0, "CONTACT_DETAIL", cd.toJSON().toString());
                } catch (Throwable throwable) {
                    Logger.logd(this, "onClick(ActivityContactDetails):%s", StackTraceUtil.printStackTrace(throwable));
                }
                break;
            // Clearing the search closes the pad, runs the backspace long-press path to wipe the
            // input, then slides the header back and restores the favourites.
            case R.id.iv_search_delete:
                closeKeyboard();
                onLongClick(mKeyboardBackspace);
                showContacts(false, KEYBOARD_TRANSLATE_ANIMATION_MS);
                break;
            case R.id.v_test_call:
                getDashboard().makeTestCall();
                break;
            case R.id.v_key_one:
            case R.id.v_key_two:
            case R.id.v_key_three:
            case R.id.v_key_four:
            case R.id.v_key_five:
            case R.id.v_key_six:
            case R.id.v_key_seven:
            case R.id.v_key_eight:
            case R.id.v_key_nine:
            case R.id.v_key_star:
            case R.id.v_key_zero:
            case R.id.v_key_hash:
            case R.id.iv_backspace:
                // Digit, star, hash and backspace presses go to the handler, which reports whether
                // anything changed; the screen is redrawn only in that case.
                if (KeyboardHandler.getInstance().onKeyPressed(view)) {
                    updateKeyboard(true);
                }
                break;
            case R.id.v_keyboard_button:
                // The flag is set before showContacts and updateUI so both pick the opening
                // direction.
                mIsShowingKeyboard = true;
                showContacts(true, KEYBOARD_TRANSLATE_ANIMATION_MS);
                updateUI(false);
                break;
            case R.id.v_call_as_container:
                setOutgoingCallURI();
                break;
            case R.id.v_credit_container:
                getDashboard().showCreditDialog(mBalanceInfo);
                break;
            case R.id.v_dial_container:
                try {
                    // When dialing is enabled, the number is saved as last dialed and then dialed
                    // with its CLI preference. On an empty pad, a tap recalls the last dialed
                    // number and redraws only if one came back, so the next tap dials it.
                    KeyboardHandler keyboard = KeyboardHandler.getInstance();
                    if (keyboard.isDialEnabled()) {
                        keyboard.saveLastDialedNumber();
                        CallManager.getInstance().dial(getDashboard(), keyboard.getNumberToDialAndCLIPref());
                    } else {
                        if (!keyboard.hasInput()) {
                            keyboard.restoreLastDialedNumber();
                            if (keyboard.hasInput()) {
                                updateKeyboard(true);
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
                break;
        }
    }

    @Override
    public void onFavouritesChanged() {
        try {
            // Skipped while the activity is finishing; otherwise the strip is rebuilt and the
            // welcome hint rechecked, since it depends on favourites being empty.
            if (!getDashboard().isFinishing()) {
                setFavourites();
                setWelcomeCallHintVisibility();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Acts only on zero and backspace, and consumes those long-presses even when the handler
        // reports no change. Every other view returns false.
        switch (view.getId()) {
            case R.id.v_key_zero:
            case R.id.iv_backspace:
                if (KeyboardHandler.getInstance().onLongClick(view)) {
                    updateKeyboard(true);
                }
                return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        try {
            // The tapped row's ContactDetail is dialed directly through CallManager; errors are
            // logged.
            ContactDetail cd = (ContactDetail) mContactsAdapter.getItem(position);
            CallManager.getInstance().dial(getDashboard(), cd);
        } catch (Throwable throwable) {
            Logger.loge(this, "onItemClick():%s", StackTraceUtil.printStackTrace(throwable));
        }
    }

    @Override
    public void onContactsChanged() {
        try {
            if (mContactsAdapter != null) {
                Logger.logd(this, "onContactsChanged():updating mContactsAdapter");
                // Any running filter is cancelled before the list is refreshed against the new
                // contact data.
                ContactsManager.getInstance().applyFilterCancel();
                mContactsAdapter.notifyDataSetChanged();
            }
        } catch (Throwable throwable) {
            Logger.loge(this, "onContactsChanged():%s", StackTraceUtil.printStackTrace(throwable));
        }
    }

    @Override
    public void onContactsFilterComplete(ContactsFilter filter, ContactsFilterTask.ContactsFilterOutput output, Object arg) {
        // A null output counts as zero matches, and the count is formatted into the search result
        // label.
        int foundItems = (output == null) ? 0 : output.getContactDetailsList().size();
        Logger.logd(this, "onContactsFilterComplete():found(%d)", foundItems);
        mSearchResult.setText(String.format(getString(R.string.call_search_results_format), foundItems));
    }

    @Override
    public ContactsFilter getContactsFilter() {
        try {
            // A fresh filter is built from the current keyboard input on every call. An error
            // yields null, which hasEmptySearchResult treats as no filter.
            return ContactsFilter.fromPhoneKeyboardInput();
        } catch (Throwable throwable) {
            Logger.loge(this, "getContactsFilter():%s", StackTraceUtil.printStackTrace(throwable));
        }
        return null;
    }

    @Override
    public boolean onDispatchTouchEvent(MotionEvent event) {
        try {
            // Acts only while the pad is up. Touches at or below the pad's top go to the fling
            // detector. A down event above it that misses the search-delete icon closes the pad,
            // leaving taps on the icon to its own click handler. The event is always passed on to
            // the base class.
            if (mIsShowingKeyboard) {
                int[] location = new int[2];
                mKeyboardContainer.getLocationOnScreen(location);
                int keyboardTop = location[1], y = (int) event.getY();
                if (y >= keyboardTop) { // Pressed inside the keyboard area
                    mKeyboardGestureDetector.onTouchEvent(event);
                } else { // Finger pressed outside the keyboard area
                    int x = (int) event.getX();
                    Rect rect = new Rect();
                    mSearchDelete.getDrawingRect(rect);
                    mSearchDelete.getLocationOnScreen(location);
                    rect.offset(location[0], location[1]);
                    if (!rect.contains(x, y) && event.getAction() == MotionEvent.ACTION_DOWN) { // Close the keyboard and present the contacts view
                        closeKeyboard();
                        if (hasEmptySearchResult()) {
                            onClick(mSearchDelete);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return super.onDispatchTouchEvent(event);
    }

    @Override
    public boolean onBackPressed() {
        // Back closes the pad first and consumes the press, resetting the search when it found
        // nothing; only with the pad closed does back reach the base class.
        if (mIsShowingKeyboard) {
            closeKeyboard();
            if (hasEmptySearchResult()) {
                onClick(mSearchDelete);
            }
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    private void setOutgoingCallURI() {
        try {
            ActivityDashboard activityDashboard = getDashboard();
            // Lists the user's landlines in a dialog. A chosen entry's URI is stored, and a null
            // selection stores null, before the label is refreshed. A storage error shows a toast,
            // and cancel or dismiss leave the setting unchanged.
            List<MtalkInfo> outgoingCallUris = ProfileHandler.getInstance().getUser().getLandlines();
            activityDashboard.showInputDialog(getString(R.string.call_as_title), getString(R.string.call_as_details), new OutgoingCallURIAdapter(getActivity(), outgoingCallUris), new InputDialogListener() {

                @Override
                public void onInput(Object contextData) {
                    try {
                        MtalkInfo inputData = (MtalkInfo) contextData;
                        ApplicationConfig.getInstance().setOutgoingCallURI((inputData == null) ? null : inputData.getUri());
                        FragmentCall.this.setCallAsLabel();
                    } catch (Throwable throwable) {
                        CommonUtils.showToast(R.string.settings_change_error, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, true);
                    }
                }

                @Override
                public void onCancel() {
                    // No-op
                }

                @Override
                public void onDismiss() {
                    // No-op
                }
            });
        } catch (Throwable ignored) {
        }
    }

    // BalanceHandler.BalanceUpdatedListener

    @Override
    public void onBalanceUpdated() {
        // Balance changes cross-fade the credit icon rather than forcing it. The welcome hint is
        // rechecked because it depends on the bonus value.
        setCreditInfo(false);
        setWelcomeCallHintVisibility();
    }

    // Private methods

    private void setCreditInfo(boolean force) {
        // The rotation is rebuilt only when the balance differs from the cached one. Clearing the
        // queue and removing the pending callback first keeps a single chain of posts alive.
        try {
            BalanceInfo balanceInfo = BalanceHandler.getInstance().getBalance();
            if (CommonUtils.doesNotEqual(mBalanceInfo, balanceInfo)) {
                mBalanceInfo = balanceInfo;
                mBalanceDetails.clear();
                Application.getInstance().getMainThreadHandler().removeCallbacks(mCreditDetailShower);
                BalanceDetail bonus = mBalanceInfo.getBonus(false), bonusTMNet = mBalanceInfo.getMnetBalance(), flat = mBalanceInfo.getFlat();
                List<BalanceDetail> details = new ArrayList<>(), smartNumbers = new ArrayList<>();
                if (bonus != null) {
                    details.add(bonus);
                }
                if (flat != null) {
                    details.add(flat);
                }
                // For each landline URI, the first matching smart-number tier supplies its detail.
                // A lookup error ends the loop but keeps details already collected, and null
                // details are filtered out below.
                try {
                    UserInfo user = ProfileHandler.getInstance().getUser();
                    for (String smartNumberMTalk : user.getLandlineUris()) {
                        Landline landline = user.getLandlineByUri(smartNumberMTalk).getPrimaryLandline();
                        if (landline.isSmartNumberPro1()) {
                            smartNumbers.add(mBalanceInfo.getSmartNumberPro1(smartNumberMTalk));
                        } else if (landline.isSmartNumberPro2()) {
                            smartNumbers.add(mBalanceInfo.getSmartNumberPro2(smartNumberMTalk));
                        } else if (landline.isSmartNumberPro3()) {
                            smartNumbers.add(mBalanceInfo.getSmartNumberPro3(smartNumberMTalk));
                        }
                    }
                } catch (Throwable ignored) {
                }
                for (BalanceDetail smartNumber : smartNumbers) {
                    if (smartNumber != null) {
                        details.add(smartNumber);
                    }
                }
                // Builds the rotation shown in the credit area: the bonus, flat and smart-number
                // details, then the mnet balance, repeated CREDIT_CYCLES times, then those details
                // once more. With bonus and flat alone that is 8 entries (bonus, flat, mnet, bonus, flat,
                // mnet, bonus, flat); at 2000 ms each, the rotation runs about 16 s and stops with
                // flat left on screen.
                for (int index = 0; index < CREDIT_CYCLES; index++) {
                    mBalanceDetails.addAll(details);
                    mBalanceDetails.add(bonusTMNet);
                }
                mBalanceDetails.addAll(details);
                setNextCreditDetail(force);
            }
        } catch (Throwable throwable) {
            Logger.loge(this, "setCreditInfo():%s", StackTraceUtil.printStackTrace(throwable));
        }
    }

    private void setNextCreditDetail(boolean force) {
        // Pops the head entry, shows its text and icon, then reposts itself after 2000 ms. An
        // empty queue stops the chain and leaves the last entry on screen. force applies only to
        // this first call; reposts pass false.
        if (mBalanceDetails.isEmpty()) {
            return;
        }
        BalanceDetail detail = mBalanceDetails.remove(0);
        mCreditInfo.setText(detail.getDisplayableValue());
        setCreditIcon(detail.getIconResId(), force);
        Application.getInstance().getMainThreadHandler().postDelayed(mCreditDetailShower, CREDIT_DETAIL_SHOWER_INTERVAL_MS);
    }

    private void setCreditIcon(int resId, boolean force) {
        // The first icon, or a forced one, is set directly. Later ones cross-fade over 400 ms from
        // the previous resource, even when the same resource repeats.
        if (force || mCreditIconLastResId == 0) {
            mCreditIcon.setImageResource(resId);
        } else {
            // Cross-fade the drawables on credit icon ImageView...
            Resources resources = getResources();
            Drawable[] drawables = {ResourcesCompat.getDrawable(resources, mCreditIconLastResId, null), ResourcesCompat.getDrawable(resources, resId, null)};
            TransitionDrawable crossfader = new TransitionDrawable(drawables);
            crossfader.setCrossFadeEnabled(true);
            mCreditIcon.setImageDrawable(crossfader);
            crossfader.startTransition(CREDIT_CROSS_FADE_ANIMATION_MS);
        }
        mCreditIconLastResId = resId;
    }

}
