/*
 * Caches whether the system contacts sort order and display order settings are set to their
 * primary value, and tells registered listeners when either one changes. A lazily created
 * singleton reads both settings when it is built and registers itself as a content observer on
 * both Settings.System URIs. onChange rereads both values, then notifies each listener in
 * registration order. onShutdown removes the content observer registration.
 */
package it.rentaria.commons.contacts;

import android.database.ContentObserver;
import android.provider.Settings;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;

import java.util.ArrayList;

public class ContactsPreferences extends ContentObserver
{
	private final String	SORT_ORDER_SETTINGS_KEY		= "android.contacts.SORT_ORDER";
	private final int		SORT_ORDER_PRIMARY			= 1;
	private final int		SORT_ORDER_ALTERNATIVE		= 2;

	private final String	DISPLAY_ORDER_SETTINGS_KEY	= "android.contacts.DISPLAY_ORDER";
	private final int		DISPLAY_ORDER_PRIMARY		= 1;
	private final int		DISPLAY_ORDER_ALTERNATIVE	= 2;

	/**
	 * Both flags are true when the setting is primary (1), missing, unreadable, or outside 1 to 2.
	 * They are false only for the alternative value (2).
	 */
	private boolean			mIsContactsSortOrderDefault		= true;
	private boolean			mIsContactsDisplayOrderDefault	= true;

	private ContactsPreferences()
	{
		super(Application.getInstance().getMainThreadHandler());
		// Field initializers run before this constructor body, so the null initializer on
		// mObservers does not overwrite this list.
		mObservers = new ArrayList<ContactsPreferencesObserver>();
		// The initial values are read before registering, so the getters return real values as
		// soon as the instance exists.
		setContactsPreferences();
		
		try
		{
			// Passing false watches only these exact URIs. If registration fails, the error is
			// logged and the instance keeps the values it read once.
			Application.getInstance().getContentResolver().registerContentObserver(Settings.System.getUriFor(SORT_ORDER_SETTINGS_KEY), false, this);
			Application.getInstance().getContentResolver().registerContentObserver(Settings.System.getUriFor(DISPLAY_ORDER_SETTINGS_KEY), false, this);
		}
		catch (Exception e)
		{
			Logger.loge(this, "ContactsPreferences():%s", StackTraceUtil.printStackTrace(e));
		}
	}

	public static ContactsPreferences getInstance()
	{
		return SingletonHolder.INSTANCE;
	}

	private static class SingletonHolder
	{
		/**
		 * Built on the first getInstance call; class initialization creates it only once.
		 */
		public static final ContactsPreferences	INSTANCE	= new ContactsPreferences();
	}

	public interface ContactsPreferencesObserver
	{
		public void onContactsPreferencesChanged();
	}

	private ArrayList<ContactsPreferencesObserver>	mObservers	= null;

	/**
	 * There is no duplicate check, so an observer added twice is notified twice. Each unregister
	 * call removes one occurrence.
	 */
	public void registerObserver(ContactsPreferencesObserver observer)
	{
		mObservers.add(observer);
	}

	public void unregisterObserver(ContactsPreferencesObserver observer)
	{
		mObservers.remove(observer);
	}

	public void onShutdown()
	{
		try
		{
			// One call removes both URI registrations, because both were made with this same
			// observer. Any failure is ignored.
			Application.getInstance().getContentResolver().unregisterContentObserver(this);
		}
		catch (Exception e)
		{
		};
	}

	private void setContactsPreferences()
	{
		// Resetting first means a setting that later disappears or becomes invalid reverts to the
		// default instead of keeping the old value.
		mIsContactsSortOrderDefault = true;
		mIsContactsDisplayOrderDefault = true;

		try
		{
			int nVal = Settings.System.getInt(Application.getInstance().getContentResolver(), SORT_ORDER_SETTINGS_KEY);
			// Example: 2 sets the flag to false, while 0 or 3 leaves it true.
			if (nVal == SORT_ORDER_PRIMARY || nVal == SORT_ORDER_ALTERNATIVE)
			{
				mIsContactsSortOrderDefault = (nVal == SORT_ORDER_PRIMARY);
			}
		}
		catch (Exception e)
		{
			// Settings.System.getInt without a default value throws when the key is absent, which
			// lands here.
			Logger.loge(this, "setContactsOSPreferencesAvailability():SORT_ORDER_SETTINGS_KEY not found");
		}

		try
		{
			int nVal = Settings.System.getInt(Application.getInstance().getContentResolver(), DISPLAY_ORDER_SETTINGS_KEY);
			if (nVal == DISPLAY_ORDER_PRIMARY || nVal == DISPLAY_ORDER_ALTERNATIVE)
			{
				mIsContactsDisplayOrderDefault = (nVal == DISPLAY_ORDER_PRIMARY);
			}
		}
		catch (Exception e)
		{
			Logger.loge(this, "setContactsOSPreferencesAvailability():DISPLAY_ORDER_SETTINGS_KEY not found");
		}

		Logger.logd(this,
			"setContactsOSPreferencesAvailability():mIsContactsSortOrderDefault(%b),mIsContactsDisplayOrderDefault(%b)",
			mIsContactsSortOrderDefault,
			mIsContactsDisplayOrderDefault);
	}

	@Override
	public void onChange(boolean selfChange)
	{
		super.onChange(selfChange);
		try
		{
			Logger.logd(this, "onChange()");
			setContactsPreferences();
			// An exception from any observer is logged and stops notification of the observers
			// after it.
			for (ContactsPreferencesObserver observer : mObservers)
			{
				observer.onContactsPreferencesChanged();
			}
		}
		catch (Exception e)
		{
			Logger.loge(this, "onChange():%s", StackTraceUtil.printStackTrace(e));
		}
	};

	public boolean isContactsSortOrderDefault()
	{
		return mIsContactsSortOrderDefault;
	}

	public boolean isContactsDisplayOrderDefault()
	{
		return mIsContactsDisplayOrderDefault;
	}
}
