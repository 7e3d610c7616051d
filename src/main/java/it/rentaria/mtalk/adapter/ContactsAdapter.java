/*
 * Shows contact search results in the shared row list. Data arrives asynchronously through
 * ContactsManager.applyFilter, and its completion callback stores the filtered contacts and
 * section table, redraws, then forwards the result to an outer listener. The same section table
 * backs the SectionIndexer methods. Three flags shape each row: whether a phone-keyboard filter is
 * used (fixed at construction), whether the last filter was non-empty, and whether favourites are
 * being edited. Together they choose the headers, the number text, the right icon and whether
 * tapping it toggles a favourite, while no swipe, delete, add, recall or block action applies.
 */
package it.rentaria.mtalk.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;

import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.adapter.base.ContactsAdapterBase;
import it.rentaria.mtalk.bean.CallEventIndicator;
import it.rentaria.mtalk.bean.ContactDetail;
import it.rentaria.mtalk.contacts.ContactsFilter;
import it.rentaria.mtalk.contacts.ContactsFilter.ContactsFilterSource;
import it.rentaria.mtalk.contacts.ContactsFilter.SectionInfo;
import it.rentaria.mtalk.contacts.ContactsFilterTask.ContactsFilterListener;
import it.rentaria.mtalk.contacts.ContactsFilterTask.ContactsFilterOutput;
import it.rentaria.mtalk.contacts.ContactsManager;
import it.rentaria.mtalk.protocol.FavouritesHandler;

import java.util.Arrays;
import java.util.List;

/**
 * Adapter for the contacts lists menus
 *
 */
public class ContactsAdapter extends ContactsAdapterBase
                             implements ContactsFilterListener, SectionIndexer
{
	/**
	 * Null until the first filter completes and again after a failed one, which getItemsCount
	 * reports as 0.
	 */
	private List<ContactDetail> mFilteredContacts;
	/**
	 * getSectionForPosition binary-searches this table, which requires it to be sorted in
	 * SectionInfo's natural order. It is null under the same conditions as the contact list.
	 */
	private SectionInfo[] mFilteredSections;
    /**
     * True when the last completed filter was non-empty, which switches names and numbers to their
     * filter-formatted forms.
     */
    private boolean mHasFilter = false;
    private final boolean mEditFavouritesMode;
    private ContactsFilterSource mContactsFilterSource;
    private ContactsFilterListener mContactsFilterListener;
    /**
     * Read once from the filter source. It suppresses headers, shows call icons instead of stars,
     * and sets the right offset to half the header padding.
     */
    final boolean mHasKeyboardFilter;
    private final int mRightOffset;

	public ContactsAdapter(Activity activity,
                           boolean isEditFavouritesMode,
                           ContactsFilterSource contactsFilterSource,
                           ContactsFilterListener contactsFilterListener)
    {
		super(activity);
        mEditFavouritesMode = isEditFavouritesMode;
        mContactsFilterSource = contactsFilterSource;
        mContactsFilterListener = contactsFilterListener;
        mHasKeyboardFilter = mContactsFilterSource.getContactsFilter().isPhoneKeyboardFilter();
        mRightOffset = mHasKeyboardFilter ? (int)activity.getResources().getDimension(R.dimen.header_half_padding) : 0;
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
     * Cancels any pending filter run and drops both references, so a later onNotifyDataSetChanged
     * only logs the resulting exception.
     */
    @Override
    protected void onNotifyDataSetInvalidated()
    {
        try
        {
            ContactsManager.getInstance().applyFilterCancel();
        }
        catch (Throwable t)
        {
        }
        mContactsFilterListener = null;
        mContactsFilterSource = null;
    }

	@Override
	protected boolean hasLeftSwipe()
    {
		return false;
	}

	@Override
	protected boolean hasRightSwipe()
    {
		return false;
	}

	@Override
	protected boolean hasDeleteAction(Object item)
    {
		return false;
	}

	@Override
	protected boolean hasAddAction(Object item)
    {
		return false;
	}

	@Override
	protected boolean hasGsmRecallAction(Object item)
    {
		return false;
	}

    /**
     * Starts a filter run with this adapter as callback. The list changes only when
     * onContactsFilterComplete arrives, not here.
     */
    @Override
    protected void onNotifyDataSetChanged()
    {
        try
        {
            ContactsManager.getInstance().applyFilter(mContactsFilterSource.getContactsFilter(), this);
        }
        catch (Throwable t)
        {
            Logger.loge(this, "notifyDataSetChanged():%s", StackTraceUtil.printStackTrace(t));
        }
    }

	@Override
	protected boolean hasBlockAction(Object item)
    {
		return false;
	}

	@Override
	protected boolean isItemBlocked(Object item)
    {
		return false;
	}


	@Override
	protected void onAddAction(Object item) throws Throwable
    {
	}

	@Override
	protected void onGsmRecallAction(Object item) throws Throwable
    {
	}

	@Override
	protected void onDeleteAction(Object item) throws Throwable
    {
	}

    @Override
    protected void onBlockAction(Object item) throws Throwable
    {
    }

    @Override
    protected boolean isSectionHeader(Object rowData)
    {
		return false;
	}

	@Override
	protected int getItemsCount()
    {
		return mFilteredContacts != null ? mFilteredContacts.size() : 0;
	}

	@Override
	protected Object getItemByIndex(int idx)
    {
		return mFilteredContacts.get(idx);
	}

	/**
	 * Lists with a keyboard filter have no headers and return null. Otherwise a contact flagged
	 * with a header gives its section title, and every other contact gives an empty string.
	 */
	@Override
	protected String getHeader(Object item)
    {
        if (mHasKeyboardFilter)
            return null;
        ContactDetail contact = (ContactDetail)item;
        return contact.hasHeader() ? contact.getSectionTitle() : "";
	}

	/**
	 * Builds a new FormattingData on each call. With a keyboard filter, a contact whose
	 * filter-formatted number is null falls back to its plain formatted number.
	 */
	@Override
	protected FormattingData getFormattingData(Object item)
    {
        ContactDetail contact = (ContactDetail)item;
        FormattingData formattingData = new FormattingData();
        formattingData.setDisplayName(contact.getFormattedDisplayName(mHasFilter));
        CharSequence formattedNumber = contact.getFormattedNumber(mHasFilter);
        formattingData.setDisplayNameDescription(mHasKeyboardFilter && formattedNumber == null ? contact.getFormattedNumber() : formattedNumber);
        formattingData.setContactId(contact.getContactId());
		return formattingData;
	}

    @Override
    protected CallEventIndicator getCallEventIndicator(Object rowData)
    {
        return CallEventIndicator.NONE;
    }

    /**
     * Shows a favourite star only with no keyboard filter and either no active filter or edit
     * mode. For example, a typed name search outside edit mode shows the call icon.
     */
    @Override
    protected int getRightIconResId(Object item)
    {
        ContactDetail contact = (ContactDetail)item;
        return !mHasKeyboardFilter && (!mHasFilter || mEditFavouritesMode) ?
               (contact.isFavourite() ? R.mipmap.item_favourite_on : R.mipmap.item_favourite_off) :
                R.mipmap.item_call;
    }

    @Override
    protected boolean isRead(Object rowData)
    {
        return true;
    }

    /**
     * The star can be tapped only in the plain, unfiltered list outside edit mode. In edit mode
     * the star is shown but this adapter does not make it clickable.
     */
    @Override
    protected boolean isRightIconClickable(Object item)
    {
        return !mHasKeyboardFilter && !mEditFavouritesMode && !mHasFilter;
    }

    @Override
    protected int getTopRightThumbnailOverlayResId(Object item)
    {
        return -1;
    }

    @Override
    protected int getBottomRightThumbnailOverlayResId(Object item)
    {
        return -1;
    }

    @Override
    protected int getRightOffset()
    {
        return mRightOffset;
    }

    /**
     * Reads the favourite state before toggling and sets the opposite icon on the row's view
     * directly, without reloading the list.
     */
    @Override
    public void onRightIconClick(Object item, ImageView riconImg) throws Throwable
    {
        ContactDetail contact = (ContactDetail)item;
        boolean wasFavourite = contact.isFavourite();
        FavouritesHandler.getInstance().toggleFavourite(contact);
        riconImg.setImageResource(wasFavourite ? R.mipmap.item_favourite_off : R.mipmap.item_favourite_on);
    }

    @Override
    public void onContactsFilterComplete(ContactsFilter contactsFilter,
                                         ContactsFilterOutput contactsFilterOutput,
                                         Object clientData)
    {

        // A null output marks a failed run: both tables become null, so the list shows empty,
        // while mHasFilter still follows the filter. The outer listener is called after
        // baseNotifyDataSetChanged.
        boolean hasFailed = contactsFilterOutput == null;
        mHasFilter = !contactsFilter.isEmpty();
        mFilteredContacts = hasFailed ? null : contactsFilterOutput.getContactDetailsList();
		mFilteredSections = hasFailed ? null :contactsFilterOutput.getSectionsInfo();
		baseNotifyDataSetChanged();
        if (mContactsFilterListener != null)
            mContactsFilterListener.onContactsFilterComplete(contactsFilter, contactsFilterOutput, clientData);
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public int getPositionForSection(int sectionIndex)
    {
		// Indices out of range map to position 0; any other index maps to the first item index
		// stored for that section.
		return sectionIndex < 0 || sectionIndex >= mFilteredSections.length ? 0 :
               mFilteredSections[sectionIndex].getFirstItemIndex();
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public int getSectionForPosition(int position)
    {
		ContactDetail contact = (ContactDetail)getItem(position);
		// Builds a probe SectionInfo from the row's title with index -1. Arrays.binarySearch
		// returns a negative value when no equal entry exists.
		return Arrays.binarySearch(mFilteredSections, new SectionInfo(contact.getSectionTitle(), -1));
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public Object[] getSections()
    {
		// Returns the internal array itself, which is null before the first completed filter.
		return mFilteredSections;
	}
}
