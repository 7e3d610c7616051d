package it.rentaria.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the phone's task (registered in robolectric.properties): Robolectric's
 * finishAffinity finishes only the activity that calls it; on a phone it finishes the app's
 * activities of the task as well, as they share its affinity.
 */
@Implements(Activity.class)
public class TaskActivity extends ShadowActivity {
	@Implementation
	protected void finishAffinity() {
		super.finishAffinity();
		AppHost.finishTask();
	}
}
