/*
 * Guards against a double tap on the block action. The row is opened in code, then the block
 * button is tapped twice before the host runs the row's closing and any pending work. Exactly one
 * block must result, so the row ends up blocked: the overlay is shown and the label offers to
 * unblock. A second block carried out would have toggled the number back.
 */
package it.rentaria.mtalk.adapter;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.commons.widget.SwipeLayout;
import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.Phone;
import it.rentaria.host.Push;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityDashboard;

@RunWith(RobolectricTestRunner.class)
public class CdrAdapterBlockTwiceTest {
	@Test
	public void tappingBlockTwiceWhileTheRowClosesBlocksTheNumberOnce() throws Throwable {
		ActivityDashboard dashboard = LoginBrowser.signInToDashboard("mario", "mario-pass");
		Push.missedCall("393471112222", "390612345678");
		dashboard.findViewById(R.id.tab_call_log).performClick();
		AppHost.settle();
		ListView missed = ((ViewPager) dashboard.findViewById(R.id.v_pager)).getChildAt(1).findViewById(R.id.lv_recents);

		View row = missed.getChildAt(1);
		((SwipeLayout) row).open(true, SwipeLayout.DragEdge.Left);
		AppHost.settle();
		// The second tap lands before the row has slid shut.
		Phone.tap(row.findViewById(R.id.v_block));
		// There is no settle between the two taps, so both reach the button before the row has
		// slid shut.
		Phone.tap(row.findViewById(R.id.v_block));
		AppHost.settle();

		// The row is looked up again because the list may have rebound its views after the block.
		row = missed.getChildAt(1);
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_icon_overlay_tr).getVisibility());
		TextView action = row.findViewById(R.id.v_block).findViewById(R.id.tv_action_label);
		assertEquals(dashboard.getString(R.string.unblock), action.getText().toString());
	}
}
