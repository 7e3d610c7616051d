package it.rentaria.commons.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Row whose surface view (the last child) slides sideways to reveal the bottom view that addDrag
 * bound to that edge: dragging the surface right opens the Left edge, dragging it left opens the
 * Right one. Taps and long presses on the row reach the AdapterView that holds it, as its item
 * clicks.
 */
public class SwipeLayout extends FrameLayout {

    public enum DragEdge {
        Left,
        Right
    }

    /**
     * LayDown: the bottom view waits in place under the surface. PullOut: it moves in beside the
     * surface.
     */
    public enum ShowMode {
        LayDown,
        PullOut
    }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        /**
         * Called on every move of the surface, with its offsets from its place at rest; opening is
         * true while it moves away from rest.
         */
        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset, boolean opening);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private enum Status {
        Close,
        Middle,
        Open
    }

    private final Map<DragEdge, View> mDragEdges = new EnumMap<>(DragEdge.class);
    private final List<SwipeListener> mSwipeListeners = new CopyOnWriteArrayList<>();
    private final ViewDragHelper mDragHelper;
    private final GestureDetector mGestureDetector;
    private ShowMode mShowMode = ShowMode.LayDown;
    private boolean mSwipeEnabled = true;
    private boolean mLeftSwipeEnabled = true;
    private boolean mRightSwipeEnabled = true;
    /**
     * The edge being opened, null at rest.
     */
    private DragEdge mCurrentDragEdge;
    private Status mStatus = Status.Close;
    private int mRestLeft;
    private int mRestTop;
    /**
     * True while this layout itself got the gesture's down event, so the gesture may be a tap.
     */
    private boolean mTapGesture;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDragHelper = ViewDragHelper.create(this, mDragCallback);
        mGestureDetector = new GestureDetector(context, mGestureListener);
    }

    public void setShowMode(ShowMode showMode) {
        mShowMode = showMode;
        requestLayout();
    }

    public void clearDragEdge() {
        mDragEdges.clear();
    }

    /**
     * Binds one of this layout's children as the view that the edge reveals.
     */
    public void addDrag(DragEdge dragEdge, View bottomView) {
        mDragEdges.put(dragEdge, bottomView);
        requestLayout();
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    public void setLeftSwipeEnabled(boolean enabled) {
        mLeftSwipeEnabled = enabled;
    }

    public void setRightSwipeEnabled(boolean enabled) {
        mRightSwipeEnabled = enabled;
    }

    /**
     * The layout swipes sideways only, so there is no top swipe to enable.
     */
    public void setTopSwipeEnabled(boolean enabled) {
    }

    /**
     * The layout swipes sideways only, so there is no bottom swipe to enable.
     */
    public void setBottomSwipeEnabled(boolean enabled) {
    }

    public void addSwipeListener(SwipeListener listener) {
        mSwipeListeners.add(listener);
    }

    public void removeSwipeListener(SwipeListener listener) {
        mSwipeListeners.remove(listener);
    }

    public void open(boolean smooth, DragEdge dragEdge) {
        if (getSurfaceView() != null && mDragEdges.containsKey(dragEdge)) {
            mCurrentDragEdge = dragEdge;
            moveSurface(mRestLeft + getOpenOffset(dragEdge), smooth, true);
        }
    }

    public void close() {
        close(true, true);
    }

    public void close(boolean smooth) {
        close(smooth, true);
    }

    /**
     * A smooth close animates and notifies as it goes, onClose last. notify only matters to a
     * close without animation.
     */
    public void close(boolean smooth, boolean notify) {
        if (getSurfaceView() != null) {
            moveSurface(mRestLeft, smooth, notify);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View surface = getSurfaceView();
        int offset = (surface != null) ? surface.getLeft() - mRestLeft : 0;
        super.onLayout(changed, left, top, right, bottom);
        if (surface != null) {
            mRestLeft = surface.getLeft();
            mRestTop = surface.getTop();
            // A new layout keeps the surface where it was dragged to.
            surface.offsetLeftAndRight(offset);
            layoutBottomViews();
        }
    }

    @Override
    public void computeScroll() {
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mSwipeEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mTapGesture = false;
        }
        // Also records the down event that onTouchEvent then leaves out, so that a drag starts
        // only past the touch slop.
        boolean intercept = mDragHelper.shouldInterceptTouchEvent(ev);
        if (intercept) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mSwipeEnabled) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mTapGesture = true;
        }
        if (mTapGesture) {
            mGestureDetector.onTouchEvent(ev);
        }
        if (action != MotionEvent.ACTION_DOWN) {
            mDragHelper.processTouchEvent(ev);
        }
        if (mDragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    private View getSurfaceView() {
        return (getChildCount() > 0) ? getChildAt(getChildCount() - 1) : null;
    }

    private boolean isSwipeEnabled(DragEdge dragEdge) {
        return mSwipeEnabled
               && mDragEdges.containsKey(dragEdge)
               && (dragEdge == DragEdge.Left ? mLeftSwipeEnabled : mRightSwipeEnabled);
    }

    /**
     * The surface's offset when the edge is open: the width of its bottom view, to the right for
     * Left.
     */
    private int getOpenOffset(DragEdge dragEdge) {
        int width = mDragEdges.get(dragEdge).getMeasuredWidth();
        return (dragEdge == DragEdge.Left) ? width : -width;
    }

    private void moveSurface(int left, boolean smooth, boolean notify) {
        View surface = getSurfaceView();
        if (smooth) {
            if (mDragHelper.smoothSlideViewTo(surface, left, mRestTop)) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
            return;
        }
        mDragHelper.abort();
        int dx = left - surface.getLeft();
        surface.offsetLeftAndRight(dx);
        if (notify) {
            dispatchSwipeEvent(dx);
        } else {
            mStatus = (left == mRestLeft) ? Status.Close : Status.Open;
            if (mStatus == Status.Close) {
                mCurrentDragEdge = null;
            }
        }
        layoutBottomViews();
        invalidate();
    }

    /**
     * The bottom view of the edge being opened is laid out last, as the same view may serve both
     * edges. Any other sits beside the surface, so out of sight while the surface is at rest.
     */
    private void layoutBottomViews() {
        View surface = getSurfaceView();
        for (Map.Entry<DragEdge, View> entry : mDragEdges.entrySet()) {
            if (entry.getKey() != mCurrentDragEdge) {
                layoutBottomView(entry.getKey(), entry.getValue(), surface);
            }
        }
        View current = (mCurrentDragEdge != null) ? mDragEdges.get(mCurrentDragEdge) : null;
        if (current != null) {
            layoutBottomView(mCurrentDragEdge, current, surface);
        }
    }

    private void layoutBottomView(DragEdge dragEdge, View bottomView, View surface) {
        int width = bottomView.getMeasuredWidth();
        boolean pullOut = (mShowMode == ShowMode.PullOut) || (dragEdge != mCurrentDragEdge);
        int left;
        if (dragEdge == DragEdge.Left) {
            left = pullOut ? surface.getLeft() - width : mRestLeft;
        } else {
            left = pullOut ? surface.getRight() : mRestLeft + surface.getWidth() - width;
        }
        bottomView.layout(left, bottomView.getTop(), left + width, bottomView.getBottom());
    }

    /**
     * onUpdate, then the status change if any: onStartOpen leaving Close, onStartClose leaving
     * Open, onOpen or onClose on reaching them.
     */
    private void dispatchSwipeEvent(int dx) {
        View surface = getSurfaceView();
        int offset = surface.getLeft() - mRestLeft;
        boolean opening = Math.abs(offset) > Math.abs(offset - dx);
        Status status = Status.Middle;
        if (offset == 0) {
            status = Status.Close;
        } else if (mCurrentDragEdge != null && offset == getOpenOffset(mCurrentDragEdge)) {
            status = Status.Open;
        }
        Status previous = mStatus;
        mStatus = status;
        if (status == Status.Close) {
            mCurrentDragEdge = null;
        }
        for (SwipeListener listener : mSwipeListeners) {
            listener.onUpdate(this, offset, surface.getTop() - mRestTop, opening);
            if (status != previous) {
                if (previous == Status.Close) {
                    listener.onStartOpen(this);
                } else if (previous == Status.Open) {
                    listener.onStartClose(this);
                }
                if (status == Status.Open) {
                    listener.onOpen(this);
                } else if (status == Status.Close) {
                    listener.onClose(this);
                }
            }
        }
    }

    private AdapterView<?> getAdapterView() {
        return (getParent() instanceof AdapterView) ? (AdapterView<?>) getParent() : null;
    }

    private final ViewDragHelper.Callback mDragCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return mSwipeEnabled && child == getSurfaceView();
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            if (child.getLeft() == mRestLeft) {
                // From rest, the direction of the drag picks the edge.
                DragEdge dragEdge = (dx > 0) ? DragEdge.Left : DragEdge.Right;
                mCurrentDragEdge = isSwipeEnabled(dragEdge) ? dragEdge : null;
            }
            if (mCurrentDragEdge == null) {
                return mRestLeft;
            }
            int open = mRestLeft + getOpenOffset(mCurrentDragEdge);
            return Math.max(Math.min(mRestLeft, open), Math.min(left, Math.max(mRestLeft, open)));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return mRestTop;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            dispatchSwipeEvent(dx);
            layoutBottomViews();
            invalidate();
        }

        /**
         * Opens on a fling toward open, closes on one toward rest, and otherwise opens past half
         * way.
         */
        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            for (SwipeListener listener : mSwipeListeners) {
                listener.onHandRelease(SwipeLayout.this, xvel, yvel);
            }
            int left = mRestLeft;
            if (mCurrentDragEdge != null) {
                int openOffset = getOpenOffset(mCurrentDragEdge);
                float velocityTowardOpen = Math.signum(openOffset) * xvel;
                boolean open = (velocityTowardOpen > mDragHelper.getMinVelocity())
                               || (velocityTowardOpen >= -mDragHelper.getMinVelocity()
                                   && Math.abs(releasedChild.getLeft() - mRestLeft) * 2 > Math.abs(openOffset));
                if (open) {
                    left += openOffset;
                }
            }
            if (mDragHelper.settleCapturedViewAt(left, mRestTop)) {
                ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
            }
        }
    };

    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            AdapterView<?> adapterView = getAdapterView();
            int position = (adapterView != null) ? adapterView.getPositionForView(SwipeLayout.this) : AdapterView.INVALID_POSITION;
            if (position != AdapterView.INVALID_POSITION) {
                adapterView.performItemClick(SwipeLayout.this, position, adapterView.getItemIdAtPosition(position));
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            AdapterView<?> adapterView = getAdapterView();
            int position = (adapterView != null) ? adapterView.getPositionForView(SwipeLayout.this) : AdapterView.INVALID_POSITION;
            if (position != AdapterView.INVALID_POSITION && adapterView.getOnItemLongClickListener() != null) {
                adapterView.getOnItemLongClickListener().onItemLongClick(adapterView, SwipeLayout.this, position, adapterView.getItemIdAtPosition(position));
            }
        }
    };
}
