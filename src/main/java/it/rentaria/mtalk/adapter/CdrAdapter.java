/*
 * Feeds one page of the call log into the shared row list. It loads either every call record or
 * only the missed ones from the CDR handler singleton, depending on the page id given at
 * construction. It registers itself as a change listener on that handler, reloads its list on each
 * reported change, and drops both the listener and the list when invalidated. Row decoration (call
 * icon, block and free badges, direction indicator) and swipe actions (delete, add contact, GSM
 * recall, block toggle) come from flags on each CDR record, and the recall and block actions are
 * gated on the user profile.
 */
package it.rentaria.mtalk.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.PlatformUtils;
import it.rentaria.commons.widget.SwipeLayout;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.base.ActivityProvisionedBase;
import it.rentaria.mtalk.adapter.base.ContactsAdapterBase;
import it.rentaria.mtalk.bean.ActivityRequestCode;
import it.rentaria.mtalk.bean.CDR;
import it.rentaria.mtalk.bean.CallEventIndicator;
import it.rentaria.mtalk.bean.UserInfo;
import it.rentaria.mtalk.protocol.BlacklistHandler;
import it.rentaria.mtalk.protocol.CDRHandler;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.phonenumbers.PhoneNumbersUtils;

import java.util.List;

/**
 * Adapter for the call log lists
 *
 */
public class CdrAdapter extends ContactsAdapterBase implements CDRHandler.CDRHandlerListener
{
    private CdrPageAdapter.PageId mPageId;
    /**
     * Package-private, so instances come from the page adapter. The listener is registered before
     * the first load so that later changes trigger a reload. A failure in either step is
     * swallowed, which leaves mItems null and the list empty.
     */
    CdrAdapter(Activity activity, CdrPageAdapter.PageId pageId)
    {
        super(activity);
        mPageId = pageId;
        try
        {
            CDRHandler.getInstance().registerListener(this);
        }
        catch (Throwable t)
        {
        }
        setData();
    }

    /**
     * Replaces mItems with a fresh list from the handler on each call. If the handler throws, the
     * previous list stays in place. A null page id fails the comparison with All and loads the
     * missed list.
     */
    private void setData()
    {
        try
        {
            CDRHandler cdrHandler = CDRHandler.getInstance();
            mItems = mPageId == CdrPageAdapter.PageId.All ? cdrHandler.getAll() : cdrHandler.getMissed();
        }
        catch (Throwable t)
        {
        }
    }

	/**
     * {@inheritDoc}
     */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
    {
		return super.getView(position, convertView, parent);
	}

    /**
     * Teardown clears the page id, stops listening for CDR changes and drops the list, so
     * getItemsCount reports 0 afterwards.
     */
    @Override
    protected void onNotifyDataSetInvalidated()
    {
        mPageId = null;
        try
        {
            CDRHandler.getInstance().unregisterListener(this);
        }
        catch (Throwable t)
        {
        }
        mItems = null;
    }

    /**
     * The list is reloaded before baseNotifyDataSetChanged, so the redraw sees the handler's
     * current data.
     */
    @Override
    protected void onNotifyDataSetChanged()
    {
        Logger.logd(this, "onNotifyDataSetChanged()");
        setData();
        baseNotifyDataSetChanged();
    }

    @Override
    protected boolean hasLeftSwipe()
    {
        return true;
    }

    @Override
    public void onStartOpen(SwipeLayout layout)
    {
    }

    @Override
    public void onHandRelease(SwipeLayout layout, float xvel, float yvel)
    {
    }

    @Override
    protected boolean hasRightSwipe()
    {
        return true;
    }

    @Override
    protected boolean hasDeleteAction(Object item)
    {
        return true;
    }

    /**
     * Offered only for callable, non-test records with no linked contact id, for example a call
     * from a number not yet saved.
     */
    @Override
    protected boolean hasAddAction(Object item)
    {
        CDR cdr = (CDR)item;
        return cdr.isCallable() && !cdr.isTest() && cdr.getFormattingData().getContactId() == null;
    }

    /**
     * Recall over the phone network is offered only for callable, non-test records whose remote is
     * not a full URI according to PhoneNumbersUtils.isFullUri.
     */
    @Override
    protected boolean hasGsmRecallAction(Object item)
    {
        CDR cdr = (CDR)item;
        return cdr.isCallable() && !cdr.isTest() && !PhoneNumbersUtils.isFullUri(cdr.getRemote());
    }

    /**
     * Opens the add-contact screen pre-filled with the remote. The third argument tells whether
     * the number validates as an Italian mobile. The result returns to the activity under the
     * AddContact ordinal as request code.
     */
    @Override
    protected void onAddAction(Object item) throws Throwable
    {
        try
        {
            String remote = ((CDR)item).getRemote();
            CommonUtils.addContactForResult(mActivity, remote, PhoneNumbersUtils.isValidMobile(remote, "IT"), ActivityRequestCode.AddContact.ordinal());
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Users without the smart flag get the upgrade dialog, showing their free number, instead of a
     * call. Otherwise the remote is converted to E.164 with IT as the default region before the
     * telephony call starts. Any error, including a failed cast of the activity, is swallowed.
     */
    @Override
    protected void onGsmRecallAction(Object item) throws Throwable
    {
        try
        {
            UserInfo user = ProfileHandler.getInstance().getUser();
            if (!user.isSmartUser())
            {
                ((ActivityProvisionedBase)mActivity).showUpgradeDialog(user.getFreeNumber());
            }
            else
                PlatformUtils.startTelephonyCall(mActivity, PhoneNumbersUtils.getE164PhoneNumber(((CDR)item).getRemote(), "IT"), null);
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Unlike the other actions, a failure here propagates through the throws clause.
     */
    @Override
    protected void onDeleteAction(Object item) throws Throwable
    {
        CDRHandler.getInstance().deleteCDR((CDR)item);
    }

    /**
     * Only incoming records can be blocked, which also limits isItemBlocked and the block badge to
     * incoming rows.
     */
    @Override
    protected boolean hasBlockAction(Object item)
    {
        return ((CDR)item).isIncoming();
    }

    /**
     * Short-circuits on hasBlockAction, so the blacklist is consulted only for incoming records.
     * Any exception yields false.
     */
    @Override
    protected boolean isItemBlocked(Object item)
    {
        boolean isItemBlocked = false;
        try
        {
            CDR item0 = (CDR)item;
            isItemBlocked = hasBlockAction(item) && BlacklistHandler.getInstance().isBlocked(item0.getRemote());
        }
        catch (Throwable t)
        {
        }
        return isItemBlocked;
    }

    /**
     * Toggles the remote in the blacklist: it is removed if already blocked and added otherwise.
     * The same smart-user gate as GSM recall applies.
     */
    @Override
    protected void onBlockAction(Object item) throws Throwable
    {
        try
        {
            UserInfo user = ProfileHandler.getInstance().getUser();
            if (!user.isSmartUser())
            {
                ((ActivityProvisionedBase)mActivity).showUpgradeDialog(user.getFreeNumber());
            }
            else
            {
                CDR item0 = (CDR)item;
                BlacklistHandler blacklistHandler = BlacklistHandler.getInstance();
                String remote = item0.getRemote();
                if (blacklistHandler.isBlocked(remote))
                    blacklistHandler.deleteNumber(remote);
                else
                    blacklistHandler.addNumber(remote);
            }
        }
        catch (Throwable t)
        {
        }
    }

    @Override
    protected String getHeader(Object item)
    {
        return null;
    }

    @Override
    protected int getItemsCount()
    {
        return mItems == null ? 0 : mItems.size();
    }

    /**
     * There is no bounds or null check, so callers must stay below getItemsCount, which is 0 while
     * mItems is null.
     */
    @Override
    protected Object getItemByIndex(int idx)
    {
        return mItems.get(idx);
    }

    @Override
    protected FormattingData getFormattingData(Object rowData)
    {
        return ((CDR)rowData).getFormattingData();
    }

    @Override
    protected boolean isSectionHeader(Object rowData)
    {
        return ((CDR)rowData).isSectionHeader();
    }

    @Override
    protected int getRightIconResId(Object rowData)
    {
        return ((CDR)rowData).isCallable() ? R.mipmap.item_call : -1;
    }

    /**
     * Returns the small block badge for incoming rows whose number is blacklisted, and -1
     * otherwise.
     */
    @Override
    protected int getTopRightThumbnailOverlayResId(Object item)
    {
        try
        {
            if (isItemBlocked(item))
                return R.mipmap.item_block_small;
        }
        catch (Throwable t)
        {
        }
        return -1;
    }

    @Override
    protected int getBottomRightThumbnailOverlayResId(Object item)
    {
        try
        {
            if (((CDR)item).isFree())
                return R.mipmap.item_logo_small;
        }
        catch (Throwable t)
        {
        }
        return -1;
    }

    @Override
    protected int getRightOffset()
    {
        return 0;
    }

    @Override
    protected boolean isRead(Object rowData)
    {
        return ((CDR)rowData).getSeen();
    }

    /**
     * The order of the checks sets priority. A record that is both missed and blacklist-blocked
     * shows as missed, and a blocked incoming call shows as blocked. Anything matching none of the
     * first four checks is outgoing.
     */
    @Override
    protected CallEventIndicator getCallEventIndicator(Object item)
    {
        CDR cdr = (CDR)item;
        if (cdr.isMissed())
            return CallEventIndicator.MISSED;
        else if (cdr.isBlockedByBlacklist())
            return CallEventIndicator.BLOCKED_BLACKLIST;
        else if (cdr.isBlockedByNetworkFilter())
            return CallEventIndicator.BLOCKED_NETWORK_FILTER;
        else if (cdr.isIncoming())
            return CallEventIndicator.INCOMING;
        else
            return CallEventIndicator.OUTGOING;
    }

    @Override
    protected boolean isRightIconClickable(Object item)
    {
        // onRightIconClick does nothing here: a tap on the call icon is left to the row.
        return false;
    }

    @Override
    protected void onRightIconClick(Object item, ImageView riconImg) throws Throwable
    {
    }

    private List<CDR> mItems;

    /**
     * This is the listener callback registered in the constructor, and it routes a handler change
     * through notifyDataSetChanged.
     */
    @Override
    public void onCdrChanged()
    {
        notifyDataSetChanged();
    }
}
