/*
 * Runs a ContactsFilter over a list of contacts on a background thread and hands the matches, with
 * optional section headers, to a listener. The constructor takes the list from ContactsManager:
 * detailed contacts for keypad filters and aggregate contacts for text filters. doInBackground
 * filters the list, and onPostExecute passes the output and the caller's opaque object to the
 * listener. Both the post-execute and the cancel paths then clear every reference.
 */
package it.rentaria.mtalk.contacts;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.bean.ContactDetail;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactsFilterTask extends ContactsAsyncTask
{
	public static interface  ContactsFilterListener
	{
		void   onContactsFilterComplete(ContactsFilter cf,ContactsFilterOutput filtered,Object opaque);
	}

	public static class ContactsFilterOutput
	{
		private List<ContactDetail>			mContactsDetailsList;
		private ContactsFilter.SectionInfo	mSectionsInfoList[];
		
		private ContactsFilterOutput()
		{
			super();
		}
		
		/**
		 * A null section list becomes an empty array, so outputs built here always have a section
		 * array.
		 */
		public ContactsFilterOutput(List<ContactDetail> contactsDetailsList , List<ContactsFilter.SectionInfo> sectionsInfoList)
		{
			super();
			mContactsDetailsList = contactsDetailsList;
			if ( sectionsInfoList == null )
				mSectionsInfoList = new ContactsFilter.SectionInfo[0];
			else
			{
				mSectionsInfoList = new ContactsFilter.SectionInfo[sectionsInfoList.size()];
				sectionsInfoList.toArray(mSectionsInfoList);
			}
		}
		
		public List<ContactDetail>	getContactDetailsList()
		{
			return mContactsDetailsList;
		}
		
		public ContactsFilter.SectionInfo[] getSectionsInfo()
		{
			return mSectionsInfoList;
		}
	}

	private List<ContactDetail>			   mWorkingContacts = null;
	private ContactsFilterTask.ContactsFilterListener	mListener		 = null;
	private ContactsFilter				   mFilter			 = null;
	private Object						   mOpaqueData		 = null;

	private ContactsFilterTask()
	{
		super();
	}

	public ContactsFilterTask(ContactsFilter cf,ContactsFilterTask.ContactsFilterListener listener,Object opaque)
	{
		super();
		mFilter = cf;
		mListener = listener;
		mOpaqueData = opaque;
		try
		{
			// If loading the contacts throws, the error is logged and the list stays null. The
			// background loop then fails, the failure is caught, and the listener receives a null
			// output.
			mWorkingContacts = mFilter.isPhoneKeyboardFilter() ? 
					ContactsManager.getInstance().getContactsDetails() :  
					ContactsManager.getInstance().getAggregateContacts();
		}
		catch (Throwable t)
		{
			Logger.loge(this,"init():%s",StackTraceUtil.printStackTrace(t));
		}
	}

	private void cleanup()
	{
		mListener = null;
		mFilter = null;
		mOpaqueData = null;
		mWorkingContacts = null;
	}

	public ContactsFilter getFilter()
	{
		return mFilter;
	}

	@Override
	protected void onPreExecute()
	{
		if ( Application.getInstance().isDeveloperMode() )
			Logger.logd(this,"onPreExecute():mFilter(%s)",mFilter);
	}

	@Override
	protected void onPostExecute(Object result)
	{
        try
        {
        	if ( mListener != null )
        		mListener.onContactsFilterComplete(mFilter,(ContactsFilterTask.ContactsFilterOutput)result,mOpaqueData);
        }
        catch (Throwable t)
        {
        	Logger.loge(this,"onPostExecute():%s",StackTraceUtil.printStackTrace(t));
        }
		// Cleanup runs after the listener, so getFilter returns null once the result has been
		// delivered.
		cleanup();
	}

    @Override
    protected void onCancelled(Object result)
    {
        cleanup();
    }
    
	@SuppressWarnings("boxing")
	@Override
	protected Object	doInBackground(Void... params)
	{
        try
        {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
			List<ContactDetail>						filtered = new ArrayList<ContactDetail>();
			// Sections are built only for filters that report them, which are empty text filters.
			// Those accept every contact, so itemIndex, which counts all contacts, equals each
			// contact's position in the filtered list.
			List<ContactsFilter.SectionInfo>			sections = mFilter.hasSections() ? new ArrayList<ContactsFilter.SectionInfo>() : null;
			Set<String>	 sectionTitlesSet = new HashSet<String>();
			int 					itemIndex = 0;
			for (ContactDetail cd : mWorkingContacts)
			{
            	// Cancellation is checked before each contact and yields a null result.
            	if ( this.isCancelled() )
            		return null;
				if ( mFilter.matches(cd) )
				{
					if ( sections != null )
					{
						String sectionTitle = cd.getSectionTitle();
						// Only the first contact seen with a given title becomes a header. A title
						// that reappears later, even after other titles, adds no new section.
						if ( sectionTitlesSet.contains(sectionTitle) )
							cd.setHeader(false);
						else
						{
							sectionTitlesSet.add(sectionTitle);
							sections.add(new ContactsFilter.SectionInfo(sectionTitle, itemIndex));
							cd.setHeader(true);
						}
					}
					else
						cd.setHeader(false);
					filtered.add(cd);
				}
				itemIndex++;
			}
			return new ContactsFilterTask.ContactsFilterOutput(filtered,sections);
		}
		catch (Throwable t)
		{
			Logger.loge(this,"doInBackground():%s",StackTraceUtil.printStackTrace(t));
			return null;
		}
	}
}
