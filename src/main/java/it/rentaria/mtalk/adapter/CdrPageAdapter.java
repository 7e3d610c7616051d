/*
 * Drives a ViewPager with one page per PageId value. Each page holds a ListView backed by its own
 * CdrAdapter, plus a placeholder view shown when that list is empty. Pages, lists, placeholders
 * and adapters live in parallel arrays indexed by page ordinal. instantiateItem fills a slot
 * (inflate, wire the list, create the adapter), and destroyItem invalidates the adapter and clears
 * the slot. mCurrentPage, set by onPageSelected, picks the slot that the click, long-click and
 * tutorial handlers read, and notifyDataSetInvalidated empties every slot and drops the activity
 * reference.
 */
package it.rentaria.mtalk.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.base.ActivityProvisionedBase;
import it.rentaria.mtalk.bean.CDR;
import it.rentaria.mtalk.protocol.CDRHandler;
import it.rentaria.mtalk.protocol.CallManager;

/**
 * View adapter for the calls related view pages
 *
 */
public class CdrPageAdapter extends PagerAdapter
                            implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener
{
    /**
     * The order of the constants fixes page positions: All is page 0 and Missed is page 1, and
     * getCount equals the number of constants.
     */
    public enum PageId
    {
        All,
        Missed
    }

    /**
     * Index of the selected page, which stays 0 (All) until onPageSelected is called.
     */
    private int mCurrentPage = 0;
	private ActivityProvisionedBase mActivity;
	private final CdrAdapter[] mAdapters;
	private final View[] mPages;
	private final View[] mNoDataViews;
    private final ListView[] mLists;

	/**
	 * The array sizes follow getCount, so adding a PageId constant grows every per-page slot.
	 */
	public CdrPageAdapter(ActivityProvisionedBase activity)
    {
		mActivity = activity;
		mAdapters = new CdrAdapter[getCount()];
		mPages = new View[mAdapters.length];
		mLists = new ListView[mAdapters.length];
        mNoDataViews = new View[mAdapters.length];
	}

    /**
     * Gets current adapter (i.e. the one associated to the current tab)
     *
     * @return the current adapter
     */
    public CdrAdapter getCurrentAdapter()
    {
        // Returns null when the current page has not been instantiated yet or has been destroyed.
        return mAdapters[mCurrentPage];
    }

    public ListView getCurrentList()
    {
        return mLists[mCurrentPage];
    }

    /**
     * Notify the current page (i.e. the one associated to the current tab)
     *
     * @param curPage index of the selected page
     * @throws Throwable thrown on exception
     */
	public void onPageSelected(final int curPage) throws Throwable
    {
        // Must run on the main thread. Only an existing adapter is reloaded; a page not yet
        // instantiated gets its data when instantiateItem creates it.
        CommonUtils.enforceMainThread(getClass(), "onPageSelected");
		mCurrentPage = curPage;
		CdrAdapter adapter = mAdapters[curPage];
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public boolean isViewFromObject(View view, Object object)
    {
		// instantiateItem returns the page view itself as the key object, so identity comparison
		// is enough.
		return view == object;
	}

    public void notifyDataSetInvalidated() throws Throwable
    {
        // Releases the fonts cached for this referrer, then invalidates and clears every slot,
        // including slots that have no adapter.
        CommonUtils.enforceMainThread(getClass(), "notifyDataSetInvalidated");
        FontsCache.getInstance().onReferrerDestroyed(this);
        for (int idx = 0; idx < getCount(); ++idx)
        {
            CdrAdapter adapter = mAdapters[idx];
            if (adapter != null)
            {
                adapter.notifyDataSetInvalidated();
                mAdapters[idx] = null;
            }
            mLists[idx] = null;
            mNoDataViews[idx] = null;
            mPages[idx] = null;
        }
        mActivity = null;
    }

    /**
     * {@inheritDoc}
     */
	@Override
	public int getCount()
    {
		return PageId.values().length;
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
    {
		// Clearing the slot means later clicks, refreshes and getCurrentAdapter see no adapter for
		// this page until it is instantiated again.
		container.removeView((View)object);
        if (Application.getInstance().isDeveloperMode())
        {
            Logger.logd(this, "destroyItem(%s)", PageId.values()[position]);
        }
		CdrAdapter adapter = mAdapters[position];
		if (adapter != null)
        {
			adapter.notifyDataSetInvalidated();
            mAdapters[position] = null;
        }
        mLists[position] = null;
        mNoDataViews[position] = null;
		mPages[position] = null;
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public Object instantiateItem(ViewGroup container, int position)
    {
		final LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PageId pageId = PageId.values()[position];
        if (Application.getInstance().isDeveloperMode())
        {
            Logger.logd(this, "instantiateItem(%s)", pageId);
        }
        // The order matters here. layoutPage must store the ListView before refreshPage sets the
        // adapter on it, and passing true makes refreshPage build the adapter for the empty slot.
        mPages[position] = inflater.inflate(R.layout.component_cdr_page, container, false);

        layoutPage(pageId);
        refreshPage(pageId, true);
        container.addView(mPages[position], new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return mPages[position];
	}

    /**
     * Returns -1 in the default branch, but both current constants are handled, so it is not
     * reached.
     */
    private int getNoCdrImageResId(PageId pageId)
    {
        switch (pageId)
        {
            case All:
            {
                return R.mipmap.no_cdr;
            }
            case Missed:
            {
                return R.mipmap.no_missed;
            }
            default:
                return -1;
        }
    }

    private int getNoCdrTextResId(PageId pageId)
    {
        switch (pageId)
        {
            case All:
            {
                return R.string.call_log_no_data_all;
            }
            case Missed:
            {
                return R.string.call_log_no_data_missed;
            }
            default:
                return -1;
        }
    }

    /**
     * Looks up the list and placeholder in the newly inflated page and stores them by ordinal.
     * Every page's list reports clicks to this object, which then resolves the row through
     * mCurrentPage.
     */
    private void layoutPage(PageId pageId)
    {
        int pageIndex = pageId.ordinal();
        mLists[pageIndex] = (ListView)mPages[pageIndex].findViewById(R.id.lv_recents);
        mLists[pageIndex].setFooterDividersEnabled(false);
        mLists[pageIndex].setOnItemClickListener(this);
        mLists[pageIndex].setOnItemLongClickListener(this);
        mNoDataViews[pageIndex] = (View)mPages[pageIndex].findViewById(R.id.v_no_cdr);
        ((ImageView)mNoDataViews[pageIndex].findViewById(R.id.iv_no_cdr)).setImageResource(getNoCdrImageResId(pageId));
        TextView noCdrTv = ((TextView)mNoDataViews[pageIndex].findViewById(R.id.tv_no_cdr));
        noCdrTv.setText(CommonUtils.getHtmlFormattedText(getNoCdrTextResId(pageId)));
        noCdrTv.setTypeface(FontsCache.getInstance().getFont(FontsCache.FontId.RALEWAY_REGULAR, this));
    }

    /**
     * An existing adapter is told to reload, and a missing one is created only when
     * createAdapterIfDoesNotExist is true. The list and placeholder then swap visibility by the
     * adapter's count; for example, 0 records hides the list and shows the no-data view. A page
     * with no adapter is left as it is.
     */
    private void refreshPage(PageId pageId, boolean createAdapterIfDoesNotExist)
    {
        final int pageIndex = pageId.ordinal();
        if (Application.getInstance().isDeveloperMode())
        {
            Logger.logd(this, "refreshPage(%s):hasAdapter(%s),createAdapterIfDoesNotExist(%s)",
                       pageId,
                       mAdapters[pageIndex] != null,
                       createAdapterIfDoesNotExist);
        }
        CdrAdapter adapter = mAdapters[pageIndex];
        if (adapter == null)
        {
            if (createAdapterIfDoesNotExist)
            {
                mAdapters[pageIndex] = new CdrAdapter(mActivity, pageId);
                mLists[pageIndex].setAdapter(mAdapters[pageIndex]);
            }
        }
        else
            adapter.notifyDataSetChanged();
        adapter = mAdapters[pageIndex];
        if (adapter != null)
        {
            boolean hasData = adapter.getCount() > 0;
            if (hasData)
            {
                mLists[pageIndex].setVisibility(View.VISIBLE);
                mNoDataViews[pageIndex].setVisibility(View.GONE);
            }
            else
            {
                mLists[pageIndex].setVisibility(View.GONE);
                mNoDataViews[pageIndex].setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Passes false, so a CDR change never creates adapters for pages that are not instantiated.
     */
    public void onCDRChanged()
    {
        for (PageId pageId : PageId.values())
            refreshPage(pageId, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id)
    {
        // Rows that are not callable are ignored. A missed call is reported to the handler as
        // recalled before dialling. Dial errors are logged, and any other error, such as a null
        // adapter on the current page, is swallowed.
        try
        {
            CDR cdr = (CDR)mAdapters[mCurrentPage].getItem(position);
            if (!cdr.isCallable())
                return;
            if (cdr.isMissed())
            {
                CDRHandler.getInstance().onMissedCallRecall(cdr);
            }

            Logger.logd(this, "onClick():calling %s", cdr.getRemote());
            try
            {
                CallManager.getInstance().dial(mActivity, cdr);
            }
            catch (Throwable t)
            {
                Logger.loge(this, "onItemClick():%s", StackTraceUtil.printStackTrace(t));
            }
        }
        catch (Throwable t)
        {
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id)
    {
        // Copies the number of a callable, non-test record to the clipboard and consumes the event
        // by returning true. Any other row, or any failure, returns false so the list's default
        // handling still applies.
        try
        {
            CDR cdr = (CDR)mAdapters[mCurrentPage].getItem(position);
            if (cdr.isCallable() && !cdr.isTest())
            {
                ClipboardManager clipboardManager = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("phoneNumber", cdr.getRemote());
                clipboardManager.setPrimaryClip(clip);
                CommonUtils.showToast(R.string.call_log_phone_number_copied_to_clipboard, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, true);
                return true;
            }
        }
        catch (Throwable t)
        {
        }
        return false;
    }

    public void checkForTutorial()
    {
        try
        {
            // The tutorial is shown only on the All page with at least two records, and only while
            // the list is at the top with a second row laid out. It is then anchored on child 1,
            // the second visible row.
            if (mCurrentPage == PageId.All.ordinal() &&
                getCurrentAdapter() != null &&
                getCurrentAdapter().getCount() > 1)
            {
                ListView listView = mLists[mCurrentPage];
                if (listView.getFirstVisiblePosition() == 0 && listView.getLastVisiblePosition() >= 1)
                    getCurrentAdapter().showTutorial(listView.getChildAt(1));
            }
        }
        catch (Throwable t)
        {
        }
    }
}
