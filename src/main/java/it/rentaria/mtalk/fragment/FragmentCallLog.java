/*
 * Shows the call log as a two-page pager (all calls and missed calls) with a tab strip, a sliding
 * highlight and a delete button. FragmentBase fixes the order of the steps. setLayout binds the
 * views, creates or refreshes the CdrPageAdapter and registers with the CDR and blacklist
 * handlers. adjustLayout runs once the tab sizes are known: it picks the start page and only then
 * listens for page changes. onViewDestroyed drops the adapter and unregisters, and handler
 * callbacks and page changes all lead to the adapter and to updateDeleteAction, which ties the
 * delete button to the current page's list.
 */
package it.rentaria.mtalk.fragment;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.adapter.CdrPageAdapter;
import it.rentaria.mtalk.bean.CDR;
import it.rentaria.mtalk.bean.DashboardFragment;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.fragment.base.FragmentBase;
import it.rentaria.mtalk.protocol.BlacklistHandler;
import it.rentaria.mtalk.protocol.CDRHandler;

import java.util.List;

public class FragmentCallLog
        extends FragmentBase
        implements
        View.OnClickListener,
        ViewPager.OnPageChangeListener,
        CDRHandler.CDRHandlerListener,
        BlacklistHandler.BlacklistListener
{

    private View mDeleteRecents;
    private TextView mSelectorAll;
    private TextView mSelectorMissed;
    private View mSelectorOverlay;
    private View mSelectorHighlight;
    /**
     * Selected and unselected tabs both read the white color resource, so the bold typeface set in
     * updateSelectorsSafe is what marks the active tab.
     */
    private int mTabSelectedColor;
    private int mTabUnselectedColor;
    private ViewPager mPager;
    /**
     * Null before the first setLayout and again after onViewDestroyed; handler callbacks and the
     * delayed tutorial check test for null because they can arrive outside that window.
     */
    private CdrPageAdapter mPagerAdapter;

    public FragmentCallLog() {
        super(DashboardFragment.CallLog);
    }

    @Override
    protected void setLayout(View root)
    {
        Typeface headerFont = FontsCache.getInstance().getFont( FontsCache.FontId.ROBOTO_REGULAR, getDashboard() );

        View titleWrapper = root.findViewById( R.id.v_header );
        TextView title = titleWrapper.findViewById( R.id.tv_title );
        title.setTypeface( headerFont );

        mDeleteRecents = titleWrapper.findViewById( R.id.iv_delete );
        mDeleteRecents.setOnClickListener( this );

        View selectors = root.findViewById( R.id.v_selector );

        mSelectorAll = selectors.findViewById( R.id.tv_selector_all );
        mSelectorAll.setTypeface( headerFont );
        mSelectorAll.setOnClickListener( this );
        CommonUtils.selectableViewBackground( mSelectorAll, false );

        mSelectorMissed = selectors.findViewById( R.id.tv_selector_missed );
        mSelectorMissed.setTypeface( headerFont );
        CommonUtils.selectableViewBackground( mSelectorMissed, false );
        mSelectorMissed.setOnClickListener( this );

        mSelectorOverlay = selectors.findViewById( R.id.v_selector_overlay );
        mSelectorHighlight = selectors.findViewById( R.id.v_selector_highlight );
        mTabSelectedColor = CommonUtils.getColor( R.color.white );
        mTabUnselectedColor = CommonUtils.getColor( R.color.white );

        mPager = root.findViewById( R.id.v_pager );

        try {

            // An adapter that is still present is only asked to reload; otherwise a new one is
            // created and set on the pager.
            if ( mPagerAdapter == null )
            {
                mPagerAdapter = new CdrPageAdapter( getDashboard() );
                mPager.setAdapter( mPagerAdapter );
            }
            else
            {
                mPagerAdapter.onCDRChanged();
            }

            // Registration comes after the adapter exists, so onCdrChanged and onBlacklistChanged
            // find it to refresh; onViewDestroyed undoes both registrations.
            CDRHandler.getInstance().registerListener( this );
            BlacklistHandler.getInstance().registerListener( this );

        } catch (Throwable t) {

            Logger.loge(this, "onViewCreating():%s", StackTraceUtil.printStackTrace(t));
        }
    }

    @Override
    protected void onViewCreating()
    {

    }

    @Override
    protected void onViewDestroyed()
    {
        try {
            if ( mPagerAdapter != null )
            {
                // Invalidating and then nulling the adapter makes later handler callbacks and the
                // delayed tutorial check skip it.
                mPagerAdapter.notifyDataSetInvalidated();
                mPagerAdapter = null;
            }

            CDRHandler.getInstance().unregisterListener( this );
            BlacklistHandler.getInstance().unregisterListener( this );

        } catch (Throwable ignored) {}
    }

    @Override
    protected void adjustLayout()
    {
        // Runs once after the first layout pass, when the tab widths are real. The highlight is
        // sized to one tab, and the overlay gets one tab's width and height and starts one tab to
        // the right, over the second tab.
        ViewGroup.MarginLayoutParams selectorLp = ( ViewGroup.MarginLayoutParams )
                mSelectorHighlight.getLayoutParams();
        selectorLp.width = mSelectorAll.getWidth();
        mSelectorHighlight.setLayoutParams( selectorLp );

        selectorLp = ( ViewGroup.MarginLayoutParams )
                mSelectorOverlay.getLayoutParams();
        selectorLp.leftMargin = selectorLp.width = mSelectorAll.getWidth();
        selectorLp.height = mSelectorAll.getHeight();
        mSelectorOverlay.setLayoutParams( selectorLp );

        // open the missed calls page when there are unread events
        int pageToSelect = CdrPageAdapter.PageId.All.ordinal();
        try {
            // Any unread event switches the start page to Missed; if the handler throws, the All
            // page stays.
            int unreadEvents = CDRHandler.getInstance().getUnreadEvents();
            if ( unreadEvents > 0 )
                pageToSelect = CdrPageAdapter.PageId.Missed.ordinal();
        } catch ( Throwable ignored ) {}
        int toSet = pageToSelect;

        // The page change listener is added only further down, so this initial selection does not
        // reach this fragment's onPageSelected. The adapter notice, the tab styling and the delete
        // button update are therefore done here by hand, and unread events are not cleared.
        mPager.setCurrentItem( toSet );
        try {
            mPagerAdapter.onPageSelected( toSet );
        } catch ( Throwable ignored ) {}
        updateSelectorsSafe( toSet );
        updateDeleteAction();

        // Places the highlight and the overlay for the start page, since no scroll callback has
        // fired yet.
        onPageScrolled( pageToSelect, 0.0f, 0 );
        mPager.addOnPageChangeListener( this );
        checkForTutorial( toSet );
    }

    @Override
    public void onClick(View v)
    {
        switch ( v.getId() )
        {
            case R.id.tv_selector_all:

                // Each tab moves the pager, with animation, only when the other page is current;
                // onPageSelected then restyles the tabs.
                if ( mPager.getCurrentItem() == CdrPageAdapter.PageId.Missed.ordinal() )
                    mPager.setCurrentItem( CdrPageAdapter.PageId.All.ordinal(), true );

                break;

            case R.id.tv_selector_missed:

                if ( mPager.getCurrentItem() == CdrPageAdapter.PageId.All.ordinal() )
                    mPager.setCurrentItem( CdrPageAdapter.PageId.Missed.ordinal(), true );

                break;

            case R.id.iv_delete:

                // The current index is mapped back through PageId, so the confirmation text and
                // the action both follow the visible page.
                boolean deleteAll = CdrPageAdapter.PageId.values()[ mPager.getCurrentItem() ] == CdrPageAdapter.PageId.All;

                getDashboard().showMessageDialog(
                        getDashboard().getString( deleteAll ? R.string.call_log_confirmation_delete_all : R.string.call_log_confirmation_delete_missed ),
                        getDashboard().getString( R.string.ok ),
                        ( dialog, which ) -> {
                            // Runs only on the OK button, because the cancel listener does
                            // nothing. Errors from the handler are swallowed.
                            try
                            {
                                if ( deleteAll )
                                    CDRHandler.getInstance().reset();
                                else
                                    CDRHandler.getInstance().deleteMissedCalls();
                            }
                            catch ( Throwable ignored ) {}
                        },
                        null,
                        null,
                        getDashboard().getString( R.string.cancel ),
                        ( dialogInterface, btn ) -> {},
                        true
                );

                break;
        }
    }

    @Override
    public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
    {
        int selectorWidth = mSelectorAll.getWidth();
        // The highlight offset is the page position plus the swipe fraction, in tab widths,
        // clamped to 0..one tab width. With tabs 200 px wide, position 0 at offset 0.5 gives 100,
        // and position 1 at offset 0 gives 200, the clamp's maximum.
        int leftMargin = Math.min( Math.max( 0, ( position * selectorWidth ) + ( int )( positionOffset * selectorWidth ) ), selectorWidth );

        ViewGroup.MarginLayoutParams selectorLp = ( ViewGroup.MarginLayoutParams )
                mSelectorHighlight.getLayoutParams();
        selectorLp.leftMargin = leftMargin;
        mSelectorHighlight.setLayoutParams( selectorLp );

        selectorLp = ( ViewGroup.MarginLayoutParams )
                mSelectorOverlay.getLayoutParams();
        // The overlay moves in the opposite direction: 200 - 100 = 100 mid-swipe, and 0 once the
        // missed page is reached.
        selectorLp.leftMargin = ( selectorWidth - leftMargin );
        mSelectorOverlay.setLayoutParams( selectorLp );
    }

    @Override
    public void onPageSelected( int position )
    {
        try {

            if ( mPagerAdapter != null )
                mPagerAdapter.onPageSelected( position );
            updateSelectorsSafe( position );
            updateDeleteAction();

            // Selecting the All page also clears the dashboard's unread events, which adjustLayout
            // reads to choose the start page.
            if ( position == CdrPageAdapter.PageId.All.ordinal() )
                getDashboard().clearUnreadEvents();

        } catch ( Throwable ignored ) {}
    }

    @Override
    public void onPageScrollStateChanged( int state )
    {

    }

    private void updateSelectorsSafe( int position )
    {
        // Position 0 makes the all tab bold; any other position makes the missed tab bold.
        if ( position == 0 )
        {
            mSelectorAll.setTypeface( FontsCache.getInstance().getFont( FontsCache.FontId.ROBOTO_BOLD, getDashboard() ) );
            mSelectorAll.setTextColor( mTabSelectedColor );

            mSelectorMissed.setTypeface( FontsCache.getInstance().getFont( FontsCache.FontId.ROBOTO_REGULAR, getDashboard() ) );
            mSelectorMissed.setTextColor( mTabUnselectedColor );
        }
        else
        {
            mSelectorAll.setTypeface( FontsCache.getInstance().getFont( FontsCache.FontId.ROBOTO_REGULAR, getDashboard() ) );
            mSelectorAll.setTextColor( mTabUnselectedColor );

            mSelectorMissed.setTypeface( FontsCache.getInstance().getFont( FontsCache.FontId.ROBOTO_BOLD, getDashboard() ) );
            mSelectorMissed.setTextColor( mTabSelectedColor );
        }
    }

    @Override
    public void updateUI(boolean reload)
    {

    }

    private void updateDeleteAction()
    {
        try {

            // Checks the list behind the current page. INVISIBLE hides the button but keeps its
            // space in the header.
            List<CDR> cdr = mPager.getCurrentItem() == CdrPageAdapter.PageId.All.ordinal() ? CDRHandler.getInstance().getAll() : CDRHandler.getInstance().getMissed();
            mDeleteRecents.setVisibility( cdr.isEmpty() ? View.INVISIBLE : View.VISIBLE );

        } catch (Throwable ignored) {}
    }

    @Override
    public void onCdrChanged()
    {
        try {

            // Updates the delete button first, then makes the adapter reload.
            updateDeleteAction();
            Logger.logd( this, "onCdrChanged()" );

            if ( mPagerAdapter != null )
                mPagerAdapter.onCDRChanged();

        } catch ( Throwable t ) {
            Logger.loge(this, "onCdrChanged():%s", StackTraceUtil.printStackTrace(t));
        }
    }

    @Override
    public void onBlacklistChanged()
    {
        try {

            Logger.logd( this, "onBlacklistChanged()" );

            // Only the adapter reloads here; the delete button's visibility is not rechecked.
            if ( mPagerAdapter != null )
                mPagerAdapter.onCDRChanged();

        } catch ( Throwable t ) {
            Logger.loge(this, "onBlacklistChanged():%s", StackTraceUtil.printStackTrace(t));
        }
    }

    public boolean isMissedPageSelected()
    {
        // False before setLayout has bound the pager.
        return mPager != null && ( mPager.getCurrentItem() == CdrPageAdapter.PageId.Missed.ordinal() );
    }

    private void checkForTutorial( int position )
    {
        // The tutorial appears only on the All page, and only until the configuration records it
        // as shown.
        if ( position != CdrPageAdapter.PageId.All.ordinal() || ApplicationConfig.getInstance().getCDRTutorialShown() )
            return;

        // Posted to the main thread with a 500 ms delay. By then the view may be gone, which is
        // why the adapter is checked for null.
        Application.getInstance().getMainThreadHandler().postDelayed(
                () -> {

                    if ( mPagerAdapter != null )
                        mPagerAdapter.checkForTutorial();
                },
                500
        );
    }
}
