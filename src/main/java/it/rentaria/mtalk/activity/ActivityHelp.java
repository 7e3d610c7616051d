/*
 * Shows the help screen. The header title is set in the cached regular Roboto font, and the header
 * back icon goes through the normal back handling. A HelpUtils helper is created in onCreate and
 * is told when the activity finishes.
 */
package it.rentaria.mtalk.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.rentaria.commons.utils.FontsCache;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.base.ActivityBase;
import it.rentaria.mtalk.bean.HelpUtils;

public class ActivityHelp extends ActivityBase implements View.OnClickListener {
	private HelpUtils mHelpUtils;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_help;
	}

	@Override
	protected boolean isActionBarVisible() {
		return false;
	}

	@Override
	protected Integer getNavigationBarColor() {
		return null;
	}

	@Override
	public View getRootView() {
		return findViewById(R.id.v_root);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Typeface font = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR, this);
		View viewHeader = findViewById(R.id.v_header);

		ImageView imageBack = (ImageView)viewHeader.findViewById(R.id.iv_back);
		imageBack.setClickable(true);
		imageBack.setOnClickListener(this);

		TextView textTitle = (TextView)viewHeader.findViewById(R.id.tv_title);
		textTitle.setTypeface(font);

		// The helper is created last, so finish() can run while it is still null.
		mHelpUtils = new HelpUtils(this);
	}

	@Override
	public void finish() {
		super.finish();
		// This guards the case where finish() runs before onCreate has created the helper.
		if (mHelpUtils != null) {
			mHelpUtils.onActivityFinish();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_back) {
			// Tapping the header back icon behaves exactly like the system back key.
			onBackPressed();
		}
	}
}
