/*
 * Backs a list of contact-style rows in which each row can be a section header or a swipeable item
 * that reveals add, block, GSM-recall and delete actions. Subclasses supply the data and every
 * per-item decision through the abstract hooks. getView inflates a row once, stores a ViewHolder
 * as the tag of the row and of its clickable parts, and rebinds it on every call. Clicks go
 * through onClick to the subclass action hooks. The swipe callbacks disable the row's top layout
 * and animate its right icon while the row is dragged. They re-enable it through delayed tasks
 * keyed by position in mSwipeCleanerTasks, and every data change cancels those tasks. Delete takes
 * two taps: the first arms a confirmation state, and closing or rebinding the row disarms it.
 */
package it.rentaria.mtalk.adapter.base;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import it.rentaria.commons.Application;
import it.rentaria.commons.adapter.AdapterBase;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.commons.widget.SwipeLayout;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.bean.CallEventIndicator;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.protocol.ThumbnailsHandler;

import java.util.ArrayList;
import java.util.List;

public abstract class ContactsAdapterBase
        extends AdapterBase
        implements View.OnClickListener,
                   SwipeLayout.SwipeListener {
    /**
     * Delay before a row whose swipe has returned to offset 0 gets its top layout re-enabled. A
     * new drag within this window cancels the re-enable.
     */
    private static final int mSwipeCleanerTaskDelayMs = 100;

    /**
     * Both flags are read once while the adapter is constructed. Each row inflated later gets its
     * drag edges from them, and each bind uses them to decide which edges can be enabled.
     */
    private final boolean mHasLeftSwipe = hasLeftSwipe();
    private final boolean mHasRightSwipe = hasRightSwipe();
    /**
     * Maps a list position to its pending re-enable runnable on the main handler. It holds at most
     * one task per position, and both notify methods empty it.
     */
    private final SparseArray<Runnable> mSwipeCleanerTasks = new SparseArray<>();

    protected ContactsAdapterBase(Activity activity) {
        super(activity, null);
    }

    /**
     * The ordinals of these constants are the values returned by getItemViewType, so
     * getViewTypeCount reports 2.
     */
    private enum ViewType {
        CONTENT,
        HEADER
    }

    /**
     * One instance is created per inflated row. It is set as the tag of the row view, and on
     * content rows also as the tag of each action view and of the right icon, so click and swipe
     * callbacks can reach mPosition and the child views.
     */
    static class ViewHolder {
        ViewType mType;
        int mPosition;
        SwipeLayout mSwipeLayout;

        TextView mHeader;

        View mActionAdd;
        View mActionBlock;
        ImageView mActionBlockIcon;
        TextView mActionBlockLabel;
        View mActionDelete;
        ImageView mActionDeleteIcon;
        TextView mActionDeleteLabel;
        View mActionGsmRecall;
        /**
         * Holds the delete icon currently shown, either the off or the on drawable. onClick reads
         * it as the armed/unarmed state of the two-tap delete.
         */
        int mActionDeleteDrawableResId;
        /**
         * The one-shot close listener currently registered by smoothCloseSwipeLayoutAndDoAction.
         * It is kept here so a newer action can remove an older pending one.
         */
        SwipeLayout.SwipeListener mCloseActionListener;

        ImageView mContactThumbnail;
        ImageView mIconOverlayBr;
        ImageView mIconOverlayTr;
        TextView mDisplayNameLabel;
        TextView mDisplayName;
        TextView mDisplayNameDescription;
        ImageView mIconRight;
        View mIconSeen;

        private ViewHolder(ViewType type) {
            mType = type;
        }
    }

    /**
     * Per-item text and contact id returned by getFormattingData and read by getView for both
     * header and content rows. A contact id of -1000 selects a bundled thumbnail instead of a
     * ThumbnailsHandler lookup.
     */
    public static class FormattingData {
        String mDisplayNameLabel;
        CharSequence mDisplayName;
        CharSequence mDisplayNameDescription;
        Long mContactId;

        public FormattingData() {
        }

        public void setDisplayNameLabel(String displayNameLabel) {
            mDisplayNameLabel = displayNameLabel;
        }

        public void setDisplayName(CharSequence displayName) {
            mDisplayName = displayName;
        }

        public void setDisplayNameDescription(CharSequence displayNameDescription) {
            mDisplayNameDescription = displayNameDescription;
        }

        public void setContactId(Long contactId) {
            mContactId = contactId;
        }

        public String getDisplayNameLabel() {
            return mDisplayNameLabel;
        }

        public CharSequence getDisplayName() {
            return mDisplayName;
        }

        public CharSequence getDisplayNameDescription() {
            return mDisplayNameDescription;
        }

        public Long getContactId() {
            return mContactId;
        }
    }

    /**
     * Removes every pending re-enable runnable from the main handler before emptying the map. This
     * means a task scheduled for an old position cannot act on a row after the data has changed.
     */
    private void clearSwipeCleanerTasks() {
        Handler mainHandler = Application.getInstance().getMainThreadHandler();

        for (int i = 0; i < mSwipeCleanerTasks.size(); i++) {
            mainHandler.removeCallbacks(mSwipeCleanerTasks.get(mSwipeCleanerTasks.keyAt(i)));
        }
        mSwipeCleanerTasks.clear();
    }

    /**
     * This is the only route to the framework's notifyDataSetChanged. The final override below
     * hands off to onNotifyDataSetChanged and never calls super, so a subclass must call this
     * method for the list to refresh.
     */
    protected void baseNotifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Order matters: pending swipe tasks are cancelled, the subclass hook runs, and thumbnail
     * state tied to this adapter is released. Only then is the framework notified. Errors from the
     * thumbnail release are swallowed so the framework call still happens.
     */
    @Override
    public final void notifyDataSetInvalidated() {
        clearSwipeCleanerTasks();
        onNotifyDataSetInvalidated();
        try {
            ThumbnailsHandler.getInstance().onContextRelease(this);
        } catch (Throwable th) {
            // ignore
        }
        super.notifyDataSetInvalidated();
    }

    /**
     * The framework is not notified here. The subclass hook decides when to call
     * baseNotifyDataSetChanged.
     */
    @Override
    public final void notifyDataSetChanged() {
        Logger.logd(this, "notifyDataSetChanged()");
        clearSwipeCleanerTasks();
        onNotifyDataSetChanged();
    };

    @Override
    public final int getCount() {
        if (hasData()) {
            return getItemsCount();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return getItemByIndex(position);
    }

    /**
     * The id is just the position, so ids do not stay with an item when the data changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return ViewType.values().length;
    }

    /**
     * Headers and content rows use different layouts, so this keeps the list from handing a header
     * view to the content branch or the other way round.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);

        if (isSectionHeader(item)) {
            return ViewType.HEADER.ordinal();
        } else {
            return ViewType.CONTENT.ordinal();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        // Because recycling is per view type, a non-null convertView here always carries a
        // ViewHolder built by the same branch below.
        ViewType viewType = ViewType.values()[getItemViewType(position)];
        boolean reusingView = convertView != null;
        boolean sectionHeader = isSectionHeader(item);
        ViewHolder holder = reusingView ? (ViewHolder) convertView.getTag() : null;

        LayoutInflater inflater = mActivity.getLayoutInflater();

        // getFormattingData is called for headers too, and its result is read unconditionally, so
        // it must not return null.
        FormattingData formattingData = getFormattingData(item);

        // For headers the root of the inflated layout is the TextView itself, and
        // holder.mDisplayName is reused to hold it.
        if (sectionHeader) {
            if (!reusingView) {
                convertView = inflater.inflate(R.layout.cdr_list_header, parent, false);

                Typeface robotoRegular =
                        FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR, mActivity);

                holder = new ViewHolder(viewType);
                holder.mDisplayName = (TextView) convertView;
                holder.mDisplayName.setTypeface(robotoRegular);
                convertView.setTag(holder);
            }
            holder.mPosition = position;
            holder.mDisplayName.setText(formattingData.getDisplayName());
        } else {
            boolean read = isRead(item);
            String header = getHeader(item);
            CallEventIndicator indicator =
                    getCallEventIndicator(item);
            int bottomRightThumbnailOverlayResId = getBottomRightThumbnailOverlayResId(item);
            int topRightThumbnailOverlayResId = getTopRightThumbnailOverlayResId(item);
            int rightIconResId = getRightIconResId(item);
            // A result of -1 means no right icon. The icon is clickable only when it is valid and
            // the subclass allows clicks; for example, resId 7 with isRightIconClickable false
            // shows the icon without a click handler.
            boolean validIcon = rightIconResId != -1;
            boolean showRightIcon = validIcon && isRightIconClickable(item);
            boolean showAddAction = hasAddAction(item);
            boolean showBlockAction = hasBlockAction(item);
            boolean showGsmRecallAction = hasGsmRecallAction(item);
            boolean showDeleteAction = hasDeleteAction(item);
            // When all four actions are absent, swiping is disabled below on whichever edges are
            // configured.
            boolean hasSlideAction = showAddAction
                                     || showBlockAction
                                     || showGsmRecallAction
                                     || showDeleteAction;

            if (!reusingView) {
                convertView = inflater.inflate(R.layout.contacts_list_item, parent, false);

                Typeface robotoCondensed =
                        FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_CONDENSED, mActivity);
                Typeface robotoRegular =
                        FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR, mActivity);
                Typeface robotoBold =
                        FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_BOLD, mActivity);

                holder = new ViewHolder(viewType);

                // The root of the item layout is the SwipeLayout. Setting the holder as the tag of
                // convertView therefore also lets swipe callbacks get the holder from the layout.
                holder.mSwipeLayout = (SwipeLayout) convertView;
                holder.mSwipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
                holder.mSwipeLayout.setTopSwipeEnabled(false);
                holder.mSwipeLayout.setBottomSwipeEnabled(false);

                // BottomView
                View bottomContainer = convertView.findViewById(R.id.v_bottom_container);

                // Both edges, when enabled, reveal the same bottom container.
                holder.mSwipeLayout.clearDragEdge();
                if (mHasLeftSwipe) {
                    holder.mSwipeLayout.addDrag(SwipeLayout.DragEdge.Left, bottomContainer);
                }
                if (mHasRightSwipe) {
                    holder.mSwipeLayout.addDrag(SwipeLayout.DragEdge.Right, bottomContainer);
                }

                // The adapter is a listener on every row, which drives onUpdate and onClose below.
                holder.mSwipeLayout.addSwipeListener(this);

                // -- Add
                holder.mActionAdd = bottomContainer.findViewById(R.id.v_add);

                ImageView ivIcon = holder.mActionAdd.findViewById(R.id.iv_action_icon);
                ivIcon.setImageResource(R.mipmap.contact_item_add);

                TextView tvLabel = holder.mActionAdd.findViewById(R.id.tv_action_label);
                tvLabel.setTypeface(robotoCondensed);
                tvLabel.setText(R.string.add);

                // Click listeners are attached once per inflated view. The tag they rely on is
                // refreshed on each bind.
                holder.mActionAdd.setOnClickListener(this);

                // ### Block
                holder.mActionBlock = bottomContainer.findViewById(R.id.v_block);

                holder.mActionBlockIcon = holder.mActionBlock.findViewById(R.id.iv_action_icon);
                holder.mActionBlockLabel = holder.mActionBlock.findViewById(R.id.tv_action_label);
                holder.mActionBlockLabel.setTypeface(robotoCondensed);

                holder.mActionBlock.setOnClickListener(this);

                // -- Gsm Recall
                holder.mActionGsmRecall = bottomContainer.findViewById(R.id.v_gsm_recall);

                ImageView ivGRIcon = holder.mActionGsmRecall.findViewById(R.id.iv_action_icon);
                ivGRIcon.setImageResource(R.mipmap.contact_item_gsm_recall);

                TextView tvGRLabel = holder.mActionGsmRecall.findViewById(R.id.tv_action_label);
                tvGRLabel.setTypeface(robotoCondensed);
                tvGRLabel.setText(R.string.gsm);

                holder.mActionGsmRecall.setOnClickListener(this);

                // ### Delete
                holder.mActionDelete = bottomContainer.findViewById(R.id.v_delete);

                holder.mActionDeleteIcon = holder.mActionDelete.findViewById(R.id.iv_action_icon);
                holder.mActionDeleteLabel =
                        holder.mActionDelete.findViewById(R.id.tv_action_label);
                holder.mActionDeleteLabel.setTypeface(robotoCondensed);

                holder.mActionDelete.setOnClickListener(this);

                // Content
                View topContainer = convertView.findViewById(R.id.v_top_container);

                // Extend the right padding of the content by the subclass-provided offset.
                View v_content = topContainer.findViewById(R.id.v_content);
                // This runs only at inflation, so a recycled row keeps the extra padding without
                // it being added a second time.
                CommonUtils.setViewPaddingRight(v_content,
                                                v_content.getPaddingRight() + getRightOffset());

                // ### Header
                holder.mHeader = topContainer.findViewById(R.id.tv_header);
                holder.mHeader.setTypeface(robotoBold);

                holder.mContactThumbnail = topContainer.findViewById(R.id.iv_contact);
                holder.mIconOverlayTr = topContainer.findViewById(R.id.iv_icon_overlay_tr);
                holder.mIconOverlayBr = topContainer.findViewById(R.id.iv_icon_overlay_br);

                holder.mDisplayNameLabel = topContainer.findViewById(R.id.tv_label);
                holder.mDisplayNameLabel.setTypeface(robotoCondensed);

                holder.mDisplayName = topContainer.findViewById(R.id.tv_displayname);
                holder.mDisplayName.setTypeface(robotoRegular);

                holder.mDisplayNameDescription = topContainer.findViewById(R.id.tv_description);
                holder.mDisplayNameDescription.setTypeface(robotoRegular);

                holder.mIconRight = topContainer.findViewById(R.id.iv_icon_right);
                holder.mIconRight.setOnClickListener(this);

                holder.mIconSeen = topContainer.findViewById(R.id.iv_icon_seen);

                convertView.setTag(holder);
            }
            // Sync Model and View
            //
            // # SwipeLayout
            holder.mSwipeLayout.setEnabled(true);
            holder.mSwipeLayout.clearAnimation();
            Animation iconAnimation = holder.mIconRight.getAnimation();
            if (iconAnimation != null) {
                iconAnimation.setAnimationListener(null);
            }
            holder.mIconRight.clearAnimation();
            // Closes the row so a recycled view does not show the previous item's actions
            // revealed.
            holder.mSwipeLayout.close();
            // Only edges enabled at construction are touched, and each is allowed to swipe only
            // when this item has at least one action.
            if (mHasLeftSwipe) {
                holder.mSwipeLayout.setLeftSwipeEnabled(hasSlideAction);
            }
            if (mHasRightSwipe) {
                holder.mSwipeLayout.setRightSwipeEnabled(hasSlideAction);
            }
            holder.mPosition = position;

            // # Actions
            // ## Add
            holder.mActionAdd.setTag(holder);
            holder.mActionAdd.setVisibility(showAddAction
                                            ? View.VISIBLE
                                            : View.GONE);

            // ## Block
            holder.mActionBlock.setTag(holder);
            if (showBlockAction) {
                holder.mActionBlock.setVisibility(View.VISIBLE);

                // The same button switches between block and unblock depending on the item's
                // current state.
                boolean blockedContact = isItemBlocked(item);

                if (blockedContact) {
                    holder.mActionBlockIcon.setImageResource(R.mipmap.contact_item_unblock);
                    holder.mActionBlockLabel.setText(R.string.unblock);
                } else {
                    holder.mActionBlockIcon.setImageResource(R.mipmap.contact_item_block);
                    holder.mActionBlockLabel.setText(R.string.block);
                }
            } else {
                holder.mActionBlock.setVisibility(View.GONE);
            }

            // ## Gsm Recall
            holder.mActionGsmRecall.setTag(holder);
            holder.mActionGsmRecall.setVisibility(showGsmRecallAction
                                                  ? View.VISIBLE
                                                  : View.GONE);

            // ## Delete
            holder.mActionDelete.setTag(holder);
            if (showDeleteAction) {
                holder.mActionDelete.setVisibility(View.VISIBLE);
                // Every bind shows delete in its unarmed state, which discards any confirmation
                // left over from a previous item.
                setDeleteAction(holder, false);
            } else {
                holder.mActionDelete.setVisibility(View.GONE);
            }

            // # Header
            holder.mHeader.setText(header);
            // Three states: a null header hides the view and removes its space, an empty one keeps
            // the space but shows nothing, and any other text is shown. For example, "" gives
            // INVISIBLE.
            holder.mHeader.setVisibility(header == null
                                         ? View.GONE
                                         : CommonUtils.isEmpty(header)
                                           ? View.INVISIBLE
                                           : View.VISIBLE);

            // # Content
            // ## Thumbnail
            try {
                // The recycled ImageView is detached from ThumbnailsHandler before a new thumbnail
                // is requested. Failures are ignored so binding continues.
                ThumbnailsHandler.getInstance().removeWaitingImageView(holder.mContactThumbnail);
            } catch (Throwable th) {
                // ignore
            }
            holder.mContactThumbnail.setVisibility(View.VISIBLE);

            try {
                Long contactId = formattingData.getContactId();

                // Any id other than -1000, including null, goes to ThumbnailsHandler with this
                // adapter as context. That context is released in notifyDataSetInvalidated.
                if (contactId != null && contactId == -1000) {
                    // Operatore test
                    holder.mContactThumbnail.setImageResource(R.mipmap.test_call_contact);
                } else {
                    ThumbnailsHandler.getInstance().setContactThumbnail(contactId, this,
                                                                        holder.mContactThumbnail,
                                                                        null);
                }
            } catch (Throwable th) {
                Logger.loge(this, "getView():%s", StackTraceUtil.printStackTrace(th));
            }

            // ## Icon overlay (Bottom Right)
            if (bottomRightThumbnailOverlayResId == -1) {
                holder.mIconOverlayBr.setVisibility(View.GONE);
            } else {
                holder.mIconOverlayBr.setImageResource(bottomRightThumbnailOverlayResId);
                holder.mIconOverlayBr.setVisibility(View.VISIBLE);
            }

            // ## Icon overlay (Top Right)
            if (topRightThumbnailOverlayResId == -1) {
                holder.mIconOverlayTr.setVisibility(View.GONE);
            } else {
                holder.mIconOverlayTr.setImageResource(topRightThumbnailOverlayResId);
                holder.mIconOverlayTr.setVisibility(View.VISIBLE);
            }

            // ## Label
            if (CommonUtils.isEmpty(formattingData.getDisplayNameLabel())) {
                holder.mDisplayNameLabel.setVisibility(View.GONE);
            } else {
                holder.mDisplayNameLabel.setText(formattingData.getDisplayNameLabel());
                holder.mDisplayNameLabel.setVisibility(View.VISIBLE);
            }

            // ## Display Name
            // ## Display Name Description
            if (indicator == CallEventIndicator.NONE) {
                holder.mDisplayNameDescription.setCompoundDrawablesWithIntrinsicBounds(0,
                                                                                       0,
                                                                                       0,
                                                                                       0);
                holder.mDisplayNameDescription.setCompoundDrawablePadding(0);
            } else {
                holder.mDisplayNameDescription.setCompoundDrawablesWithIntrinsicBounds(
                        indicator.getIndicatorResId(),
                        0,
                        0, 0);

                holder.mDisplayNameDescription.setCompoundDrawablePadding(
                        (int) mActivity.getResources().getDimension(
                                R.dimen.header_quarter_padding));
            }
            CharSequence displayName = formattingData.getDisplayName();

            holder.mDisplayName.setText(displayName);

            if (CommonUtils.isEmpty(formattingData.getDisplayNameDescription())) {
                holder.mDisplayNameDescription.setVisibility(View.GONE);
            } else {
                holder.mDisplayNameDescription.setText(formattingData.getDisplayNameDescription());
                holder.mDisplayNameDescription.setVisibility(View.VISIBLE);
            }

            // ## Icon Right
            if (!validIcon) {
                holder.mIconRight.setVisibility(View.GONE);
                holder.mIconRight.setClickable(false);
            } else {
                holder.mIconRight.setVisibility(View.VISIBLE);
                holder.mIconRight.setImageResource(rightIconResId);
                if (showRightIcon) {
                    CommonUtils.selectableViewBackground(holder.mIconRight, true);
                    holder.mIconRight.setClickable(true);
                    holder.mIconRight.setTag(holder);
                } else {
                    holder.mIconRight.setBackgroundResource(0);
                    holder.mIconRight.setClickable(false);
                }
            }

            // ## Icon Seen (if not read)
            holder.mIconSeen.setVisibility(read
                                           ? View.GONE
                                           : View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Returns false because section headers are disabled through isEnabled below.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isSectionHeader(getItem(position));
    }

    /**
     * The task runs only after the row finishes closing. Any earlier pending listener on this
     * holder is removed first, so only the latest action can fire. The new listener removes itself
     * without running the task if the row opens, starts to open, or reports topRightCorner during
     * an update. If the close completes, onClose removes the listener and runs the task.
     */
    private void smoothCloseSwipeLayoutAndDoAction(final SwipeLayout swipeLayout,
                                                   final Runnable task) {
        final ViewHolder holder = (ViewHolder) swipeLayout.getTag();
        if (holder.mCloseActionListener != null) {
            swipeLayout.removeSwipeListener(holder.mCloseActionListener);
        }
        holder.mCloseActionListener = new SwipeLayout.SwipeListener() {
            @Override
            public void onClose(SwipeLayout layout) {
                swipeLayout.removeSwipeListener(this);

                task.run();
            }

            @Override
            public void onHandRelease(SwipeLayout layout,
                                      float xvel,
                                      float yvel) {
                Logger.logd(this, "onHandRelease");
            }

            @Override
            public void onOpen(SwipeLayout layout) {
                swipeLayout.removeSwipeListener(this);
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
                // ignore
            }

            @Override
            public void onStartOpen(SwipeLayout layout) {
                swipeLayout.removeSwipeListener(this);
            }

            @Override
            public void onUpdate(SwipeLayout layout,
                                 int leftOffset,
                                 int topOffset,
                                 boolean topRightCorner) {
                if (topRightCorner == true) {
                    swipeLayout.removeSwipeListener(this);
                }
            }
        };
        swipeLayout.addSwipeListener(holder.mCloseActionListener);

        // The listener is registered before the animated close starts, so the onClose event it
        // waits for cannot be missed.
        swipeLayout.close(true, true);
    }

    /**
     * Dispatches on the id of the clicked view. The right icon acts at once, add, GSM-recall and
     * block act after the row has closed, and delete uses a two-tap confirmation. Any Throwable is
     * logged rather than propagated.
     */
    @Override
    public void onClick(View v) {
        try {
            final int viewId = v.getId();

            switch (viewId) {
                case R.id.iv_icon_right:
                    ContactsAdapterBase.ViewHolder holder = (ViewHolder) v.getTag();
                    final Object item = getItem(holder.mPosition);

                    onRightIconClick(item, (ImageView) v);
                    break;

                case R.id.v_add:
                case R.id.v_gsm_recall:
                case R.id.v_block:
                    // The holder variable declared in the first case stays in scope for every
                    // later case of the switch, so it is only reassigned here.
                    holder = (ViewHolder) v.getTag();
                    final Object item2 = getItem(holder.mPosition);

                    smoothCloseSwipeLayoutAndDoAction(holder.mSwipeLayout, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // viewId is captured as final, which lets the single runnable
                                // choose among the three actions when it runs after the close.
                                if (viewId == R.id.v_add) {
                                    onAddAction(item2);
                                } else if (viewId == R.id.v_gsm_recall) {
                                    onGsmRecallAction(item2);
                                } else {
                                    onBlockAction(item2);
                                }
                            } catch (Throwable th) {
                                Logger.loge(this, "run():%s", StackTraceUtil.printStackTrace(th));
                            }
                        }
                    });
                    break;

                case R.id.v_delete:
                    holder = (ViewHolder) v.getTag();

                    // The first tap only arms the button by switching it to the confirm icon and
                    // label. A second tap while armed calls onDeleteAction without closing the
                    // row. onClose and the next bind disarm it again.
                    if (holder.mActionDeleteDrawableResId == R.mipmap.contact_item_delete_on) {
                        final Object item3 = getItem(holder.mPosition);

                        onDeleteAction(item3);
                    } else {
                        setDeleteAction(holder, true);
                    }
                    break;
            }

        } catch (Throwable th) {
            Logger.loge(this, "onClick():%s", StackTraceUtil.printStackTrace(th));
        }
    }

    /**
     * The stored drawable id is both the icon shown and the state flag that onClick compares
     * against.
     */
    private void setDeleteAction(ViewHolder holder, boolean confirmation) {
        if (confirmation) {
            holder.mActionDeleteDrawableResId = R.mipmap.contact_item_delete_on;
            holder.mActionDeleteLabel.setText(R.string.deleting_confirm);
        } else {
            holder.mActionDeleteDrawableResId = R.mipmap.contact_item_delete_off;
            holder.mActionDeleteLabel.setText(R.string.delete);
        }
        holder.mActionDeleteIcon.setImageResource(holder.mActionDeleteDrawableResId);
    }

    /**
     * Does nothing when the layout is already in the requested state. Otherwise it flips the
     * enabled flag and, when the right icon is not GONE, scales the icon about its centre over 200
     * ms: from 0 to 1 when enabling, from 1 to 0 when disabling. When the animation ends, the icon
     * is set VISIBLE or INVISIBLE and the animation is cleared. Enabling attaches the animation
     * with setAnimation and makes the icon visible, while disabling starts it at once.
     */
    private void setTopLayoutEnabled(final SwipeLayout swipeLayout,
                                     final boolean enabled) {
        try {
            if (swipeLayout.isEnabled() == enabled) {
                return;
            }
            Logger.logd(this, "setTopLayoutEnabled(%s)", enabled);
            swipeLayout.setEnabled(enabled);

            final ViewHolder holder = (ViewHolder) swipeLayout.getTag();

            // The enabled flag has already changed at this point, so a row without a right icon
            // still gets its top layout toggled.
            if (holder.mIconRight.getVisibility() == View.GONE) {
                return;
            }

            ScaleAnimation scaleAnimation =
                    new ScaleAnimation(enabled
                                       ? 0.0f
                                       : 1.0f,
                                       enabled
                                       ? 1.0f
                                       : 0.0f,
                                       enabled
                                       ? 0.0f
                                       : 1.0f,
                                       enabled
                                       ? 1.0f
                                       : 0.0f,
                                       Animation.RELATIVE_TO_SELF,
                                       0.5f,
                                       Animation.RELATIVE_TO_SELF,
                                       0.5f);

            scaleAnimation.setDuration(200);
            scaleAnimation.setFillAfter(true);
            scaleAnimation.setRepeatCount(0);
            scaleAnimation.setInterpolator(new DecelerateInterpolator());

            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    holder.mIconRight.setVisibility(enabled
                                                    ? View.VISIBLE
                                                    : View.INVISIBLE);
                    holder.mIconRight.clearAnimation();
                }

                public void onAnimationRepeat(Animation animation) {
                    // ignore
                }

                public void onAnimationStart(Animation animation) {
                    // ignore
                }
            });

            if (enabled) {
                holder.mIconRight.setAnimation(scaleAnimation);
                holder.mIconRight.setVisibility(View.VISIBLE);
            } else {
                holder.mIconRight.startAnimation(scaleAnimation);
            }
        } catch (Throwable th) {
            // ignore
        }
    }

    /**
     * While the row is displaced, any pending re-enable for its position is cancelled and the top
     * layout is disabled. When the offset returns to 0 on a disabled layout, one re-enable is
     * scheduled after mSwipeCleanerTaskDelayMs. Trace: offsets 30, 10, 0 disable once (the second
     * call is a no-op) and then schedule. A new drag within 100 ms cancels that task, and an
     * offset of 0 on an enabled layout does nothing.
     */
    @Override
    public void onUpdate(final SwipeLayout layout,
                         int leftOffset,
                         int topOffset,
                         boolean topRightCorner) {
        final ViewHolder holder = (ViewHolder) layout.getTag();
        final int position = holder.mPosition;

        Runnable swipeLayoutListenerCleaner = mSwipeCleanerTasks.get(position);
        boolean cleaningTaskScheduled = swipeLayoutListenerCleaner != null;

        if (leftOffset == 0 && !layout.isEnabled()) {
            if (cleaningTaskScheduled) {
                return;
            }
            Runnable swipeLayoutListenerCleanerTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Re-enable the top layout once the swipe is back at rest.
                        setTopLayoutEnabled(layout, true);
                        // The map entry is removed only when the task has run, so the scheduled
                        // check above blocks duplicate tasks until then.
                        mSwipeCleanerTasks.remove(position);
                    } catch (Throwable th) {
                        // ignore
                    }
                }
            };

            Application.getInstance().getMainThreadHandler()
                       .postDelayed(swipeLayoutListenerCleanerTask, mSwipeCleanerTaskDelayMs);
            mSwipeCleanerTasks.put(position, swipeLayoutListenerCleanerTask);
            return;
        }

        if (leftOffset != 0) {
            if (cleaningTaskScheduled) {
                Application.getInstance().getMainThreadHandler()
                           .removeCallbacks(swipeLayoutListenerCleaner);
                mSwipeCleanerTasks.remove(position);
            }
            setTopLayoutEnabled(layout, false);
        }
    }

    @Override
    public void onStartOpen(SwipeLayout layout) {
        // ignore
    }

    @Override
    public void onOpen(SwipeLayout layout) {
        // ignore
    }

    @Override
    public void onStartClose(SwipeLayout layout) {
        // ignore
    }

    /**
     * Disarms a pending delete confirmation whenever the row closes, so reopening the row shows
     * the plain delete action.
     */
    @Override
    public void onClose(SwipeLayout layout) {
        ViewHolder holder = (ViewHolder) layout.getTag();

        if (holder.mActionDelete.getVisibility() == View.VISIBLE) {
            setDeleteAction(holder, false);
        }
    }

    @Override
    public void onHandRelease(SwipeLayout layout,
                              float xvel,
                              float yvel) {
        // ignore
    }

    /**
     * True for the last row counted by getCount; for example, with 5 rows only position 4 matches.
     */
    protected boolean isLastPosition(int position) {
        return position == getCount() - 1;
    }

    protected boolean hasData() {
        return getItemsCount() > 0;
    }

    /**
     * The raw item count that getCount and hasData are based on. Positions passed to
     * getItemByIndex range from 0 up to this count minus 1.
     */
    protected abstract int getItemsCount();

    protected abstract Object getItemByIndex(int itemIndex);

    /**
     * Called from notifyDataSetChanged in place of the framework call. The implementation must
     * call baseNotifyDataSetChanged when the list should redraw.
     */
    protected abstract void onNotifyDataSetChanged();

    protected abstract void onNotifyDataSetInvalidated();

    protected abstract FormattingData getFormattingData(Object itemByIndex);

    /**
     * Returning null removes the header from the layout, while returning an empty string keeps its
     * space blank.
     */
    protected abstract String getHeader(Object itemByIndex);

    protected abstract int getRightOffset();

    /**
     * Returning -1 hides the right icon. The two overlay hooks below use -1 the same way.
     */
    protected abstract int getRightIconResId(Object itemByIndex);

    protected abstract CallEventIndicator
            getCallEventIndicator(Object itemByIndex);

    protected abstract int getTopRightThumbnailOverlayResId(Object itemByIndex);

    protected abstract int getBottomRightThumbnailOverlayResId(Object itemByIndex);

    protected abstract boolean isRead(Object itemByIndex);

    protected abstract boolean isRightIconClickable(Object itemByIndex);

    protected abstract boolean isSectionHeader(Object itemByIndex);

    /**
     * The two swipe-edge hooks are called during construction of this base class, before any
     * subclass field initialisers have run.
     */
    protected abstract boolean hasLeftSwipe();

    protected abstract boolean hasRightSwipe();

    protected abstract boolean hasAddAction(Object itemByIndex);

    protected abstract boolean hasBlockAction(Object itemByIndex);

    protected abstract boolean hasGsmRecallAction(Object itemByIndex);

    protected abstract boolean hasDeleteAction(Object itemByIndex);

    protected abstract boolean isItemBlocked(Object itemByIndex);

    /**
     * Exceptions thrown by these action hooks are caught and logged by onClick or by the runnable
     * it schedules.
     */
    protected abstract void onAddAction(Object itemByIndex)
            throws Throwable;

    protected abstract void onBlockAction(Object itemByIndex)
            throws Throwable;

    protected abstract void onGsmRecallAction(Object itemByIndex)
            throws Throwable;

    protected abstract void onDeleteAction(Object itemByIndex)
            throws Throwable;

    protected abstract void onRightIconClick(Object itemByIndex,
                                             ImageView imageView)
            throws Throwable;

    /**
     * Runs a demonstration on the row view v, which must carry a ViewHolder tag. The row opens to
     * the left, closes 300 ms after opening, reopens 300 ms after the first close, and closes
     * again. On the second close the list of remaining ticks is empty, so the listener removes
     * itself and the tutorial is recorded as shown. The one element added below is what allows
     * exactly two open/close cycles.
     */
    public void showTutorial(View v) {
        try {
            final List<Object> remainingTicks = new ArrayList<Object>();

            remainingTicks.add(new Object());

            ViewHolder holder = (ViewHolder) v.getTag();
            final SwipeLayout swipeLayout = holder.mSwipeLayout;

            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onClose(final SwipeLayout layout) {
                    if (remainingTicks.isEmpty()) {
                        layout.removeSwipeListener(this);
                        ApplicationConfig.getInstance().setCDRTutorialShown(true);
                    } else {
                        // Consumes the single tick, so the next onClose finds the list empty and
                        // ends the sequence.
                        remainingTicks.remove(0);
                        Application.getInstance().getMainThreadHandler()
                                   .postDelayed(new Runnable() {
                                       @Override
                                       public void run() {
                                           layout.open(true, SwipeLayout.DragEdge.Left);
                                       }
                                   }, 300);
                    }
                }

                @Override
                public void onHandRelease(SwipeLayout layout,
                                          float xvel,
                                          float yvel) {
                    // ignore
                }

                @Override
                public void onOpen(final SwipeLayout layout) {
                    // Each open is followed by an animated close after 300 ms, which leads back
                    // into onClose above.
                    Application.getInstance().getMainThreadHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            layout.close(true);

                        }
                    }, 300);
                }

                @Override
                public void onStartClose(SwipeLayout layout) {
                    // ignore
                }

                @Override
                public void onStartOpen(SwipeLayout layout) {
                    // ignore
                }

                @Override
                public void onUpdate(SwipeLayout layout,
                                     int leftOffset,
                                     int topOffset,
                                     boolean topRightCorner) {
                    // ignore
                }
            });
            // Starts the first cycle. Any failure, including a view without a ViewHolder tag, is
            // silently ignored.
            swipeLayout.open(true, SwipeLayout.DragEdge.Left);
        } catch (Throwable th) {
            // ignore
        }
    }
}
