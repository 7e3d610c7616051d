/*
 * Base activity that reports a view to the registered analytics manager on every start and can log
 * its lifecycle callbacks. Subclasses decide through isLifecycleDebugEnabled whether each callback
 * is written. Each log line carries an identity hash, so separate instances of the same activity
 * can be told apart.
 */
package it.rentaria.analytics;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import it.rentaria.commons.utils.FontsCache;
import it.rentaria.commons.utils.Logger;

/**
 * Activity abstract class with Google Analytics default behaviour automatically taken care.
 */
public abstract class GAActivityBase extends AppCompatActivity
{
	private static final String LOG_FORMAT = "[LIFECYCLE].%s(%d)";

	private int mInstanceId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Until onCreate runs, the instance id in log output is -1.
		mInstanceId = System.identityHashCode(this);
		log("onCreate");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		FontsCache.getInstance().onReferrerDestroyed(this);

		log("onDestroy");
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Runs on each start, not once per creation, so returning to the activity counts as a new
		// view. Nothing happens while no manager has been constructed.
		GoogleAnalyticsManagerBase.handleViewChanged(this);
		log("onStart");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		log("onStop");
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		log("onNewIntent");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		log("onActivityResult");
	}

	private void log(String method)
	{
		if (isLifecycleDebugEnabled())
		{
			Logger.logd(this, String.format(LOG_FORMAT, method, mInstanceId));
		}
	}

	protected abstract boolean isLifecycleDebugEnabled();
}
