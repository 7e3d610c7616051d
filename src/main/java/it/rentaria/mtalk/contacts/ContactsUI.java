/*
 * Runs a contacts list screen, or a favourites editor when the mode flag is set, inside a
 * provisioned activity. setLayout wires the header, search box, list and a permissions
 * placeholder, registers with the favourites and contacts singletons, and attaches a
 * ContactsAdapter. Edits in the search box refresh the adapter, and filter-completion callbacks
 * scroll the list to the top and switch the header into search mode. Scroll-state changes turn
 * fast-scroll on at once and turn it off later through the main-thread handler. setLayout must run
 * before any callback; cleanup unregisters both listeners, cancels a pending filter and drops the
 * adapter and activity references.
 */
package it.rentaria.mtalk.contacts;

import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.commons.widget.ObservedListView;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityContactDetails;
import it.rentaria.mtalk.activity.base.ActivityProvisionedBase;
import it.rentaria.mtalk.adapter.ContactsAdapter;
import it.rentaria.mtalk.bean.ActivityRequestCode;
import it.rentaria.mtalk.bean.ContactDetail;
import it.rentaria.mtalk.protocol.FavouritesHandler;
import it.rentaria.mtalk.protocol.PermissionsManager;

/**
 * One object serves as the click, text, item, scroll, contacts, filter and favourites callback, so
 * all of them share the fields below.
 */
public class ContactsUI implements ContactsManager.ContactsManagerListener, View.OnClickListener, ContactsFilterTask.ContactsFilterListener, ContactsFilter.ContactsFilterSource, TextWatcher, AdapterView.OnItemClickListener, AbsListView.OnScrollListener, FavouritesHandler.FavouritesListener {

    private ActivityProvisionedBase mActivity;

    /**
     * The header state that is wanted, not the one on screen; setHeader compares it with the real
     * visibility, and its animation listeners check it again so a later toggle cancels a stale
     * animation.
     */
    private boolean mHeaderSearchMode = false;
    /**
     * Starts true and is refreshed on each filter completion; it decides whether scrolling may
     * show fast-scroll and whether cancelling the search fades the list.
     */
    private boolean mHasEmptyFilter = true;
    /**
     * Lets onScrollStateChanged act only on idle/moving transitions, not on every state report.
     */
    private boolean mIsScrolling = false;
    /**
     * Set when contact details open; onFragmentResume consumes it to skip one adapter refresh.
     */
    private boolean mIsShowingContactDetails = false;
    private final boolean mEditFavouritesMode;
    /**
     * Set just before deleteAll so the resulting onFavouritesChanged reloads the list even while
     * the activity is visible.
     */
    private boolean mDeletingAllFavourites = false;

    private ObservedListView mContactsList;
    private EditText mSearchEditText;
    private View mSearchContainer;
    private View mHeaderActions;
    private View mDeleteFavourites;
    private View mNoContacts;

    private ContactsAdapter mContactsAdapter;

    /**
     * Only stores its arguments; every view field stays null until setLayout runs.
     */
    public ContactsUI(ActivityProvisionedBase activity, boolean isEditFavourites) {
        mActivity = activity;
        mEditFavouritesMode = isEditFavourites;
    }

    /**
     * Throws from the view and font lookups, but exceptions from listener registration and adapter
     * setup are caught and ignored, so the placeholder step at the end runs either way.
     */
    public void setLayout(View root_view) throws Throwable {
        final Typeface fontTitle = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR, mActivity);

        View header = root_view.findViewById(R.id.v_header);

        ImageView iv_icon_left = header.findViewById(R.id.iv_back);
        TextView tv_header_title = header.findViewById(R.id.tv_title);
        tv_header_title.setTypeface(fontTitle);

        mHeaderActions = header.findViewById(R.id.v_header_actions);
        mDeleteFavourites = mHeaderActions.findViewById(R.id.iv_delete);
        ImageView iv_search_contacts = mHeaderActions.findViewById(R.id.iv_search);
        iv_search_contacts.setOnClickListener(this);

        if (mEditFavouritesMode) {
            iv_icon_left.setVisibility(View.VISIBLE);
            iv_icon_left.setOnClickListener(this);

            tv_header_title.setText(R.string.call_favourites);
            // The delete-all icon is shown only when favourites exist; onFavouritesChanged keeps
            // it in step afterwards.
            mDeleteFavourites.setVisibility(FavouritesHandler.getInstance().getFavourites().isEmpty() ? View.GONE : View.VISIBLE);
            mDeleteFavourites.setOnClickListener(this);
        }
        else {
            iv_icon_left.setVisibility(View.GONE);

            tv_header_title.setText(R.string.contacts);
            // Without the back icon the title would touch the edge, so it gets the header padding
            // dimension on its left.
            float paddingLeft = mActivity.getResources().getDimension(R.dimen.header_padding);
            CommonUtils.setViewPaddingLeft(tv_header_title, (int) paddingLeft);

            mDeleteFavourites.setVisibility(View.GONE);
        }

        mSearchContainer = root_view.findViewById(R.id.v_search_container);
        mSearchEditText = mSearchContainer.findViewById(R.id.et_input);
        mSearchEditText.setTypeface(fontTitle);
        mSearchEditText.setHint(R.string.contacts_search_hint);
        // The text is cleared before the watcher is added, so this reset does not trigger an
        // adapter refresh.
        mSearchEditText.setText(null);
        mSearchEditText.addTextChangedListener(this);
        View iv_search_cancel = mSearchContainer.findViewById(R.id.iv_find_cancel);
        iv_search_cancel.setOnClickListener(this);
        // Starting hidden is what lets the first setHeader call in search mode run the slide-in.
        mSearchContainer.setVisibility(View.GONE);

        mContactsList = root_view.findViewById(R.id.lv_contacts_list);
        mContactsList.setFooterDividersEnabled(false);
        mContactsList.setOnItemClickListener(this);
        mContactsList.setOnScrollListener(this);

        // "No Contacts" View
        mNoContacts = root_view.findViewById(R.id.v_no_contacts);
        CommonUtils.selectableViewBackground(mNoContacts, true);
        mNoContacts.setOnClickListener(this);
        TextView tv_contacts_permissions = mNoContacts.findViewById(R.id.tv_no_contacts);
        final Typeface fontInput = FontsCache.getInstance().getFont(FontsCache.FontId.RALEWAY_REGULAR, mActivity);
        tv_contacts_permissions.setTypeface(fontInput);

        // Both listeners are registered before the adapter exists; callbacks that arrive early
        // find mContactsAdapter null and skip the refresh.
        try {
            FavouritesHandler.getInstance().registerListener(this);

            ContactsManager.getInstance().registerListener(this);

            mContactsAdapter = new ContactsAdapter(mActivity, mEditFavouritesMode, this, this);
            mContactsList.setAdapter(mContactsAdapter);
            mContactsAdapter.notifyDataSetChanged();

            setHeader();
        } catch (Throwable e) {
        }
        // Passing true picks the first-layout branch, which sets placeholder and list visibility
        // from the current permission.
        setNoContactsVisibility(true);
    }

    /**
     * Unregisters first so no contacts callback arrives during teardown, then cancels any pending
     * filter and invalidates the adapter; any failure is ignored.
     */
    public void cleanup() {
        try {
            ContactsManager contactManager = ContactsManager.getInstance();
            contactManager.unregisterListener(this);
            contactManager.applyFilterCancel();
            if (mContactsAdapter != null) {
                mContactsAdapter.notifyDataSetInvalidated();
                mContactsAdapter = null;
            }

            FavouritesHandler.getInstance().unregisterListener(this);

            mActivity = null;
        } catch (Throwable ignored) {}
    }

    /**
     * Runs one of two transitions. Entering search hides the actions at once, slides the search
     * box in, then focuses it and opens the keyboard. Leaving search closes the keyboard, slides
     * the box out and fades the actions in. Because each branch checks the real visibility, a
     * repeated call is a no-op.
     */
    private void setHeader() {
        try {
            if (mHeaderSearchMode && mSearchContainer.getVisibility() != View.VISIBLE) {
                mHeaderActions.setVisibility(View.GONE);

                Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.set_slide_in_right_alpha);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The mode can flip back before the slide-in starts; cancelling here stops
                        // a search box from appearing after the user has left search.
                        if (!mHeaderSearchMode) {
                            animation.cancel();
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (mHeaderSearchMode) {
                            mSearchContainer.requestFocus();

                            mActivity.setVirtualKeyboardVisibility(mSearchEditText, true);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                // setAnimation with VISIBLE starts the slide-in on the next draw, while the
                // slide-out below uses startAnimation because the box stays visible until it ends.
                mSearchContainer.setAnimation(anim);
                mSearchContainer.setVisibility(View.VISIBLE);
            }
            else if (!mHeaderSearchMode && mHeaderActions.getVisibility() != View.VISIBLE) {
                mActivity.setVirtualKeyboardVisibility(mSearchEditText, false);

                Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.set_slide_out_right_alpha);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (mHeaderSearchMode) {
                            animation.cancel();
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (!mHeaderSearchMode) {
                            // GONE is applied only when the slide-out ends, so the animation stays
                            // visible, and only if search mode was not re-entered meanwhile.
                            mSearchContainer.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                Animation anim2 = AnimationUtils.loadAnimation(mActivity, R.anim.fade_in_800);
                mHeaderActions.setAnimation(anim2);
                mHeaderActions.setVisibility(View.VISIBLE);

                mSearchContainer.startAnimation(anim);
            }
        }
        catch (Throwable e) {
            Logger.loge(this, "refreshActionBar():%s", StackTraceUtil.printStackTrace(e));
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Any click first dismisses an open snackbar.
            mActivity.dismissSnackbar();

            switch (v.getId()) {
                case R.id.iv_back:
                    mActivity.onBackPressed();
                    break;
                case R.id.iv_search:
                    mHeaderSearchMode = true;
                    setHeader();
                    break;
                case R.id.iv_find_cancel:
                    // Fades the list only when a filter was in effect, because clearing the text
                    // then changes the rows shown.
                    if (!mHasEmptyFilter) {
                        Animation anim = CommonUtils.createFadeAnimation(true, 700);
                        mContactsList.setAnimation(anim);
                    }

                    // Clearing the text fires afterTextChanged, which refreshes the adapter before
                    // the header slides back.
                    mSearchEditText.setText(null);
                    mHeaderSearchMode = false;
                    setHeader();
                    break;
                case R.id.v_no_contacts:
                    // A click on the placeholder asks for the contacts permission under the
                    // ContactsUI request code.
                    mActivity.showPermissionsRequest(ActivityRequestCode.PermissionsContactsUI);
                    break;
                case R.id.iv_delete:
                    mActivity.showMessageDialog(
                        CommonUtils.getHtmlFormattedText(R.string.call_delete_all_favourites)
                        , mActivity.getString(R.string.ok)
                        , (dialog, which) -> {
                            try {
                                // The flag goes up before deleteAll so the favourites callback it
                                // causes takes the reload path.
                                mDeletingAllFavourites = true;
                                FavouritesHandler.getInstance().deleteAll();
                            } catch (Throwable e) {
                            }
                        }
                        , null
                        , null
                        , mActivity.getString(R.string.cancel)
                        , (dialog, which) -> {
                            /* nothing to do */
                        }
                        , true
                    );
                    break;
            }
        } catch (Throwable e) {
            Logger.loge(this, "onClick():%s", StackTraceUtil.printStackTrace(e));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		// do nothing
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		// do nothing
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (mContactsAdapter != null) {
            Logger.logd(this, "afterTextChanged():updating mContactsAdapter");
            mContactsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onContactsChanged() {
        try {
            setNoContactsVisibility(false);

            if (mContactsAdapter != null) {
                Logger.logd(this, "onContactsChanged():updating mContactsAdapter");
                ContactsManager.getInstance().applyFilterCancel();
                mContactsAdapter.notifyDataSetChanged();
            }
        }
        catch (Throwable e) {
            Logger.loge(this, "onContactsChanged():%s", StackTraceUtil.printStackTrace(e));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            mActivity.dismissSnackbar();

            mActivity.setVirtualKeyboardVisibility(mSearchEditText, false);

            if (mEditFavouritesMode) {
                mContactsAdapter.onRightIconClick(
                        mContactsAdapter.getItem(position)
                        , (ImageView) view.findViewById(R.id.iv_icon_right)
                );
            }
            else {
                // Marks that details are showing, so returning from them skips a refresh.
                mIsShowingContactDetails = true;
                mActivity.openActivityForResult(
                        ActivityContactDetails.class
                        , false
                        , ActivityRequestCode.ContactDetails.ordinal()
                        , 0
                        , "CONTACT_DETAIL"
                        , ((ContactDetail) mContactsAdapter.getItem(position)).toJSON().toString()
                );
            }
        } catch (Throwable e) {
            Logger.loge(this, "onItemClick():%s", StackTraceUtil.printStackTrace(e));
        }
    }

    /**
     * On first layout the permission alone decides what shows; INVISIBLE rather than GONE keeps
     * header actions taking space while hidden. Later calls only act when the placeholder is on
     * screen and the permission is now granted, cross-fading the list in over 300 ms.
     */
    private void setNoContactsVisibility(boolean isOnCreate) {
        if (isOnCreate) {
            if (PermissionsManager.getInstance().hasReadContactsPermissions()) {
                mNoContacts.setVisibility(View.GONE);
                mContactsList.setVisibility(View.VISIBLE);

                mHeaderActions.setVisibility(View.VISIBLE);
            }
            else {
                // request user to enable contacts permissions
                mNoContacts.setVisibility(View.VISIBLE);
                mContactsList.setVisibility(View.GONE);

                mHeaderActions.setVisibility(View.INVISIBLE);
            }
        }
        else if (mNoContacts.getVisibility() == View.VISIBLE) {
            if (PermissionsManager.getInstance().hasReadContactsPermissions()) {
                CommonUtils.crossFadeViews(mContactsList, mNoContacts, 300, View.GONE);
                mHeaderActions.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onContactsFilterComplete(ContactsFilter filter, ContactsFilterTask.ContactsFilterOutput result, Object extra1) {
        mHasEmptyFilter = filter.isEmpty();
        if (mContactsAdapter.isEmpty() == false) {
            if (mHasEmptyFilter) {
                mContactsList.setSelection(0);
            }
            else {
                mContactsList.smoothScrollToPosition(0);
            }
        }
        if (!mHasEmptyFilter) {
            mContactsList.setFastScrollEnabled(false);
            if (!mHeaderSearchMode) {
                mHeaderSearchMode = true;
                setHeader();
            }
        }
    }

    @Override
    public ContactsFilter getContactsFilter() {
        try {
            return ContactsFilter.fromTextInput(
                    mSearchEditText.getText()
            );
        }
        catch (Throwable e) {
            Logger.loge(this, "getContactsFilter():%s", StackTraceUtil.printStackTrace(e));
            return null;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && mIsScrolling) {
            mIsScrolling = false;
            if (mHasEmptyFilter) {
                setFastScrollEnabled(false);
            }
        }
        else if (scrollState != SCROLL_STATE_IDLE && !mIsScrolling) {
            mIsScrolling = true;
            if (mHasEmptyFilter) {
                setFastScrollEnabled(true);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // nothing to do
    }

    /**
     * While the list reports a touch it re-posts itself after each scrollbar fade delay, so the
     * fast-scroll thumb is not removed under the finger.
     */
    private final Runnable mFastScrollDisabler = new Runnable() {
        @Override
        public void run() {
            if (mContactsList.isTouching()) {
                Logger.logd(this, "FAST SCROLL => DELAY OFF");
                Application.getInstance().getMainThreadHandler().postDelayed(
                        this
                        , mContactsList.getScrollBarDefaultDelayBeforeFade()
                );
            }
            else {
                Logger.logd(this, "FAST SCROLL => OFF");
                mContactsList.setFastScrollEnabled(false);
            }
        }
    };

    /**
     * Pending disablers are removed first, so enabling is not undone by an earlier post and
     * repeated disables do not stack.
     */
    private void setFastScrollEnabled(boolean enabled) {
        Handler h = Application.getInstance().getMainThreadHandler();
        h.removeCallbacks(mFastScrollDisabler);
        if (enabled) {
            Logger.logd(this,"FAST SCROLL => ON");
            mContactsList.setFastScrollEnabled(true);
        }
        else {
            h.postDelayed(
                    mFastScrollDisabler
                    , mContactsList.getScrollBarDefaultDelayBeforeFade()
            );
        }
    }

    public void onCreate() {
        // do nothing
    }

    @Override
    public void onFavouritesChanged(){
        try {
            if (mActivity.isVisible() == false || mDeletingAllFavourites) {
                mDeletingAllFavourites = false;
                onContactsChanged();
            }

            if (mEditFavouritesMode){
                mDeleteFavourites.setVisibility(FavouritesHandler.getInstance().getFavourites().isEmpty() ? View.GONE : View.VISIBLE);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Coming back from contact details skips one refresh and clears the flag; any other resume
     * refreshes the adapter.
     */
    public void onFragmentResume() {
        if (mIsShowingContactDetails) {
            mIsShowingContactDetails = false;
        }
        else if (mContactsAdapter != null) {
            mContactsAdapter.notifyDataSetChanged();
        }
    }
}
