package it.rentaria.analytics;

import androidx.fragment.app.Fragment;

/**
 * Fragment abstract class with Google Analytics default behaviour automatically taken care.
 */
public abstract class GAFragmentBase extends Fragment
{
	/**
	 * This is not a lifecycle callback. Subclasses must call it themselves to report a screen
	 * view.
	 */
	protected void onFragmentStart()
	{
		GoogleAnalyticsManagerBase.handleViewChanged(this);
	}
}
