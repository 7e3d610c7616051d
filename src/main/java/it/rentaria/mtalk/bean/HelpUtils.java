/*
 * Builds and runs a help/contact form inside a host activity: topic rows with a checkmark, a
 * contact email field, a message field and a send button, plus a confirmation panel shown after a
 * successful send. The constructor first wires the views in setLayout, then fills them from the
 * launching intent in setData; onNewIntent refills them later. Edits to the email field
 * re-validate it and enable or disable sending. Sending goes through the inherited sendReport,
 * with the email, topic label and message supplied by the overridden getters and progress reported
 * through onReportSending and onReportSent. Every callback is guarded by isNotAlive, which becomes
 * true once onActivityFinish clears the activity.
 */
package it.rentaria.mtalk.bean;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.ErrorReportSenderBase;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.commons.utils.FontsCache.FontId;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.base.ActivityBase;

/**
 * One instance serves as click, text and focus listener for all of its form views; onClick tells
 * the topic rows and the send button apart by view id.
 */
public class HelpUtils extends ErrorReportSender
		implements OnClickListener, TextWatcher, OnFocusChangeListener {

	///
	/// INNER CLASSES
	///

	public static enum Topic {
		/**
		 * Declaration order matters: each ordinal indexes mTopicSelectors and is stored as the
		 * row's click tag, and the first constant's row hides its label separator.
		 */
		ACCOUNT_CREATE {
			public int getLabelResId() {
				return R.string.help_topic_create_account;
			}
			public int getViewId() {
				return R.id.v_topic_account_create;
			}
		},
		CREDIT {
			public int getLabelResId() {
				return R.string.help_topic_credit_info;
			}
			public int getViewId() {
				return R.id.v_topic_credit;
			}
		},
		ACCOUNT_INFO {
			public int getLabelResId() {
				return R.string.help_topic_account_info;
			}
			public int getViewId() {
				return R.id.v_topic_account_info;
			}
		},
		CALL_ISSUES {
			public int getLabelResId() {
				return R.string.help_topic_call_issues;
			}
			public int getViewId() {
				return R.id.v_topic_call_issues;
			}
		},
		TIPS {
			public int getLabelResId() {
				return R.string.help_topic_tips;
			}
			public int getViewId() {
				return R.id.v_topic_tips;
			}
		},
		OTHER {
			public int getLabelResId() {
				return R.string.help_topic_other;
			}
			public int getViewId() {
				return R.id.v_topic_other;
			}
		};

		/**
		 * Every constant overrides both methods, so these bodies run only if a constant is added
		 * without its own overrides.
		 */
		public int getViewId() {
			throw new AssertionError();
		}
		public int getLabelResId() {
			throw new AssertionError();
		}
	}
	
	///
	/// PUBLIC CONSTANTS
	///

	public static final String INTENT_EXTRA_TOPIC = "TOPIC";

	public static final String INTENT_EXTRA_MESSAGE = "MSG";

	public static final String INTENT_EXTRA_EMAIL = "EMAIL";

	///
	/// PRIVATE MEMBERS
	///
	
	private ScrollView mFormContainer;
	private View mResultContainer;

	private TextView mSend;
	
	/**
	 * Set to null by onActivityFinish, after which isNotAlive turns every callback into a no-op.
	 */
	private ActivityBase mActivity;

	/**
	 * Shows the error icon when the typed email is invalid.
	 */
	private TextView mContactEmailLabel;
	private EditText mContactEmail;

	private EditText mMessage;
	
	/**
	 * One checkmark per Topic, indexed by ordinal; mSelectedTopic is the index of the one
	 * currently visible.
	 */
	private ImageView[] mTopicSelectors;
	private int mSelectedTopic;

	///
	/// PRIVATE METHODS
	///

	private void setData(Intent intent) {
		// Example: a TOPIC extra of "CREDIT" selects ordinal 1, and a missing extra selects OTHER,
		// ordinal 5. A value that is not an exact constant name makes valueOf throw
		// IllegalArgumentException.
		selectTopic((intent.hasExtra(INTENT_EXTRA_TOPIC)
				? Topic.valueOf(intent.getStringExtra(INTENT_EXTRA_TOPIC))
				: Topic.OTHER).ordinal());
		mMessage.setText(intent.getStringExtra(INTENT_EXTRA_MESSAGE));
		mContactEmail.setText(intent.getStringExtra(INTENT_EXTRA_EMAIL));
		// Recomputes the error icon and send state once both fields hold the intent's values.
		onChange();
	}

	/**
	 * Must run before setData, since it assigns mMessage, mContactEmail, mContactEmailLabel and
	 * every mTopicSelectors entry that setData and onChange read.
	 */
	private void setLayout() {
		final View content = mActivity.findViewById(R.id.v_content);
		mFormContainer = (ScrollView)content.findViewById(R.id.v_form);
		mResultContainer = content.findViewById(R.id.v_result);

		final Resources resources = mActivity.getResources();
		final Typeface robotoRegular = FontsCache.getInstance()
				.getFont(FontId.ROBOTO_REGULAR, this);
		final Typeface robotoMedium = FontsCache.getInstance()
				.getFont(FontId.ROBOTO_MEDIUM, this);
		final Typeface ralewayBold = FontsCache.getInstance()
				.getFont(FontId.RALEWAY_BOLD, this);
		final Typeface ralewayMedium = FontsCache.getInstance()
				.getFont(FontId.RALEWAY_MEDIUM, this);

		final int itemsPadding = (int)resources
				.getDimension(R.dimen.setting_item_padding);

		TextView tvLabel;
		View iv;
		
		tvLabel = (TextView)mFormContainer
				.findViewById(R.id.v_topic_subject).findViewById(R.id.tv_label);
		CommonUtils.setViewPaddingTop(tvLabel, 0);
		tvLabel.setTypeface(ralewayBold);
		tvLabel.setTextColor(CommonUtils.getColor(R.color.gray));
		tvLabel.setTextSize(CommonUtils
				.getDimensionInSp(mActivity, R.dimen.action_bar_text_size));
		tvLabel.setText(mActivity.getString(R.string.help_topic_subject)
				.toUpperCase());
		CommonUtils.setViewPaddingBottom(tvLabel, (int)resources
				.getDimension(R.dimen.large_divider_height));

		Topic[] topics = Topic.values();
		for (int i = 0; i < topics.length; ++i) {
			Topic topic = topics[i];
			final View topicView = mFormContainer.findViewById(topic.getViewId());
			CommonUtils.setViewPaddingTop(topicView, 0);
			topicView.findViewById(R.id.v_label).setVisibility(View.GONE);
			if (i == 0) {
				topicView.findViewById(R.id.v_label_separator).setVisibility(View.GONE);
			}
			iv = topicView.findViewById(R.id.v_content);
			CommonUtils.setViewPaddingLeft(iv, itemsPadding);
			iv.setOnClickListener(this);
			// the tag holds the topic index read back on click
			iv.setTag(Integer.valueOf(i));
			CommonUtils.selectableViewBackground(iv, false);
			tvLabel = (TextView)iv.findViewById(R.id.tv_label);
			tvLabel.setTypeface(robotoRegular);
			tvLabel.setText(topic.getLabelResId());
			tvLabel.setTextColor(CommonUtils.getColor(R.color.gray));
			tvLabel.setCompoundDrawablePadding(resources
					.getDimensionPixelSize(R.dimen.action_bar_icon_offset));
			// INVISIBLE rather than GONE keeps each checkmark's space, so toggling the selection
			// does not shift the row text.
			mTopicSelectors[i] = (ImageView)iv.findViewById(R.id.iv_icon_right);
			mTopicSelectors[i].setImageResource(R.mipmap.selected_item);
			mTopicSelectors[i].setVisibility(View.INVISIBLE);
			CommonUtils.setViewPaddingRight(iv.findViewById(R.id.v_right), itemsPadding);
			iv = topicView.findViewById(R.id.v_content_separator);
			iv.setVisibility(View.GONE);
		}

		final View emailView = mFormContainer.findViewById(R.id.v_email);
		CommonUtils.setViewPaddingTop(emailView, itemsPadding);
		tvLabel = (TextView)emailView.findViewById(R.id.v_label).findViewById(R.id.tv_label);
		CommonUtils.setViewPaddingTop(tvLabel, 0);
		tvLabel.setTypeface(ralewayBold);
		tvLabel.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
		tvLabel.setTextColor(CommonUtils.getColor(R.color.gray));
		tvLabel.setTextSize(CommonUtils
				.getDimensionInSp(mActivity, R.dimen.action_bar_text_size));
		tvLabel.setText(mActivity.getString(R.string.help_mail_label)
				.toUpperCase());
		mContactEmailLabel = tvLabel;
		CommonUtils.setViewPaddingBottom(tvLabel, (int)resources
				.getDimension(R.dimen.large_divider_height));
		emailView.findViewById(R.id.v_label_separator).setVisibility(View.GONE);
		iv = emailView.findViewById(R.id.v_content);
		// The container's original top padding is read before it is zeroed, then applied to the
		// EditText's top and bottom so the field keeps its height.
		final int edittextPadding = iv.getPaddingTop();
		CommonUtils.setViewPaddingTopLeftBottom(iv, 0, itemsPadding, 0);
		tvLabel = (TextView)iv.findViewById(R.id.tv_label);
		tvLabel.setVisibility(View.GONE);
		EditText et = (EditText)iv.findViewById(R.id.et_input);
		CommonUtils.setViewPaddingTopBottom(et, edittextPadding, edittextPadding);
		et.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		et.setTypeface(robotoRegular);
		et.setHint(R.string.help_mail_hint);
		et.setHintTextColor(CommonUtils.getColor(R.color.hint_color));
		et.setInputType(CommonUtils.getTextInputTypeEmail());
		mContactEmail = et;
		// The same watcher could receive other editables; afterTextChanged reacts only to this
		// field's.
		et.addTextChangedListener(this);
		mActivity.initEditText(et);
		iv = emailView.findViewById(R.id.v_content_separator);
		iv.setVisibility(View.GONE);

		iv = mFormContainer.findViewById(R.id.v_message_label);
		CommonUtils.setViewPaddingTop(iv, itemsPadding);
		tvLabel = (TextView)iv.findViewById(R.id.tv_label);
		CommonUtils.setViewPaddingTop(tvLabel, 0);
		tvLabel.setTypeface(ralewayBold);
		tvLabel.setTextColor(CommonUtils.getColor(R.color.gray));
		tvLabel.setTextSize(CommonUtils
				.getDimensionInSp(mActivity, R.dimen.action_bar_text_size));
		tvLabel.setText(mActivity.getString(R.string.help_message_label)
				.toUpperCase());
		CommonUtils.setViewPaddingBottom(tvLabel, (int)resources
				.getDimension(R.dimen.large_divider_height));

		et = mMessage = (EditText)mFormContainer.findViewById(R.id.et_message);
		et.setLines(6);
		et.setTypeface(robotoRegular);
		et.setHintTextColor(CommonUtils.getColor(R.color.hint_color));
		mActivity.initEditText(et);
		// Focus on the message field triggers the scroll-to-bottom logic in onFocusChange.
		et.setOnFocusChangeListener(this);

		mSend = (TextView)mFormContainer.findViewById(R.id.v_send);
		mSend.setOnClickListener(this);
		mActivity.setupRoundedButton(mSend,
				R.drawable.ripple_bigroundedrect_mtalk_red,
				R.color.white, R.string.send, robotoMedium);

		tvLabel = (TextView)mResultContainer.findViewById(R.id.tv_confirmation);
		tvLabel.setTypeface(ralewayMedium);
		tvLabel.setText(CommonUtils.getHtmlFormattedText(R.string.help_report_confirmation));
		
		// Initial state: form visible, confirmation hidden until a send reports SENT.
		mFormContainer.setVisibility(View.VISIBLE);
		mResultContainer.setVisibility(View.GONE);
	}

	/**
	 * Send is enabled exactly when validateEmail returns true; the error icon appears only for
	 * non-empty text that fails validation, so an empty field shows no icon.
	 */
	private void onChange() {
		final String email = getUserEmail();
		final boolean validInputs = CommonUtils.validateEmail(email, false);
		mContactEmailLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 
				validInputs || CommonUtils.isEmpty(email) ? 0 : R.mipmap.check_error_small, 0);
		mSend.setEnabled(validInputs);
	}

	/**
	 * Hides the old checkmark before showing the new one; an index outside 0 to 5 throws after the
	 * old one is already hidden.
	 */
	private void selectTopic(int which) {
		mTopicSelectors[mSelectedTopic].setVisibility(View.INVISIBLE);
		mSelectedTopic = which;
		mTopicSelectors[mSelectedTopic].setVisibility(View.VISIBLE);
	}

	///
	/// PUBLIC METHODS
	///

	private HelpUtils() { }
	
	/**
	 * The array is sized before setLayout fills it, and mSelectedTopic starts at 0 so the first
	 * selectTopic call has a valid entry to hide.
	 */
	public HelpUtils(ActivityBase activity) {
		mActivity = activity;
		mTopicSelectors = new ImageView[Topic.values().length];
		mSelectedTopic = 0;
		setLayout();
		setData(activity.getIntent());
	}

	/**
	 * Refills topic, message and email from a new intent unless the activity is finishing or
	 * released.
	 */
	public void onNewIntent(Intent intent) {
		if (isNotAlive()) {
			return;
		}

		setData(intent);
	}
		
	///
	/// PROTECTED METHODS
	///

	@Override
	protected String getUserEmail() {
		return CommonUtils.getEditTextInput(mContactEmail);
	}

	@Override
	protected String getTopic() {
		// Reports the localized label of the selected topic, not the enum name.
		return Application.getInstance().getString(Topic.values()[mSelectedTopic].getLabelResId());
	}

	@Override
	protected String getUserComment() {
		return CommonUtils.getEditTextInput(mMessage);
	}

	@Override
	protected void onReportSending() throws Throwable {
		if (isNotAlive()) {
			return;
		}

		mActivity.showProgressDialog(null, null, null, true);
	}

	@Override
	protected void onReportSent(ErrorReportSenderBase.SendingResult result) throws Throwable {
		if (isNotAlive()) {
			return;
		}

		// Send is re-enabled for every result; on SENT the form is hidden anyway.
		mActivity.dismissProgressDialog();
		mSend.setEnabled(true);

		// message stays null only for SENT, so a toast appears only on failure; any result besides
		// the three named cases gets the generic error text.
		String message = null;
		switch (result) {
		case SENT:
			mFormContainer.setVisibility(View.GONE);
			mResultContainer.setVisibility(View.VISIBLE);
			break;
			
		case ERROR_NETWORK:
			message = mActivity.getString(R.string.help_report_sending_error_network);
			break;
			
		case ERROR_MAINTENANCE:
			message = mActivity.getString(R.string.help_report_sending_error_maintenance);
			break;
			
		default:
			message = mActivity.getString(R.string.help_report_sending_error_generic);
			break;
		}
			
		if (message != null) {
			CommonUtils.showToast(message, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, true);
		}
	}

	///
	/// OVERRIDE METHODS
	///

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) { }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { }

	@Override
	public void afterTextChanged(Editable s) {
		// Only edits to the contact email re-validate; the message field has no watcher.
		if (s == mContactEmail.getEditableText()) {
			onChange();
		}
	}

	@Override
	public void onClick(View v) {
		if (isNotAlive()) {
			return;
		}

		final int id = v.getId();
		if (id == R.id.v_content) {
			// The tag is the Integer index set in setLayout, unboxed here into a selection.
			selectTopic((Integer)v.getTag());
		} else if (id == R.id.v_send) {
			// Disabled so a second tap cannot start another send while one is under way; it is
			// re-enabled here if sending throws, otherwise by onReportSent.
			mSend.setEnabled(false);
			try {
				mActivity.setVirtualKeyboardVisibility(null, false);
				sendReport();
			} catch (Throwable t) {
				mSend.setEnabled(true);
			}
		}
	}

	@Override
	public void onFocusChange(View target, boolean hasFocus) {
		if (isNotAlive()) {
			return;
		}

		if (hasFocus) {
			// The listener goes on the window's decor view so it fires on the next layout pass of
			// the whole window.
			final ViewTreeObserver obs = mActivity.getWindow()
					.getDecorView().getViewTreeObserver();
			
			// scroll to the bottom once the layout settles (e.g. keyboard shown)
			obs.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					// Posting defers the scroll until the current layout completes, and removing
					// the listener right after keeps it to one scroll per focus gain.
					mFormContainer.post(() ->
						mFormContainer.fullScroll(View.FOCUS_DOWN));

					obs.removeOnGlobalLayoutListener(this);
				}
			});
		}
	}

	/**
	 * Dismisses any progress dialog and drops the activity reference; later callbacks then return
	 * early through isNotAlive.
	 */
	public void onActivityFinish() {
		if (mActivity != null) {
			mActivity.dismissProgressDialog();
			mActivity = null;
		}
	}

	/**
	 * True once the activity was released by onActivityFinish or is finishing, so no view or
	 * dialog work runs on it.
	 */
	private boolean isNotAlive() {
		return mActivity == null || mActivity.isFinishing();
	}
}
