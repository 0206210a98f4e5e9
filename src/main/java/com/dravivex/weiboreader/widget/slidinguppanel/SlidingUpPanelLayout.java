/*
 * Keeps the panel's position as a slide offset from 0 to 1 and derives the panel's top from it, so
 * layout, drags, expandPanel and collapsePanel all move the panel through setSlideOffset. A drag
 * that starts on the drag view is taken from the children once it passes the touch slop. On
 * release the panel snaps and a state is set. Listeners hear every offset change and every state
 * change. The first two children are read by index.
 */
package com.dravivex.weiboreader.widget.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * The first child is the main content, the second the panel. Collapsed, only the panel's drag view
 * shows at the bottom and the content fills the rest; expanded, the panel covers the whole layout.
 * Dragging the drag view moves the panel, releasing snaps it open or shut, and a tap toggles it.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public interface PanelSlideListener {
        /** slideOffset runs from 0 (collapsed) to 1 (expanded). */
        public void onPanelSlide(View panel, float slideOffset);

        public void onPanelCollapsed(View panel);

        public void onPanelExpanded(View panel);

        public void onPanelAnchored(View panel);

        public void onPanelHidden(View panel);
    }

    /**
     * Only collapsed, expanded and anchored are ever set; onPanelHidden is never called from this
     * class.
     */
    private static final int COLLAPSED = 0, EXPANDED = 1, ANCHORED = 2;

    private final int mTouchSlop;
    private View mDragView;
    private PanelSlideListener mPanelSlideListener;
    /**
     * How far a release or a tap opens the panel; the default of 1.0 opens it fully, so the state
     * becomes expanded.
     */
    private float mAnchorPoint = 1.0f;
    private float mSlideOffset;
    private int mState = COLLAPSED;
    /** Height of the panel part that shows while collapsed: the drag view's height. */
    private int mPanelHeight;
    private boolean mTouchOnDragView;
    private boolean mIsDragging;
    private float mInitialMotionY;
    private float mInitialSlideOffset;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDragView(View dragView) {
        mDragView = dragView;
        requestLayout();
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        mPanelSlideListener = listener;
    }

    public void setAnchorPoint(float anchorPoint) {
        mAnchorPoint = anchorPoint;
    }

    public boolean isPanelExpanded() {
        return mState != COLLAPSED;
    }

    /** Slides the panel to anchorOffset: 1.0 expands it fully, less leaves it anchored there. */
    public void expandPanel(float anchorOffset) {
        setSlideOffset(anchorOffset);
        // An offset of 1.0 or more means expanded; anything less, including 0, is reported as
        // anchored.
        setState(anchorOffset >= 1.0f ? EXPANDED : ANCHORED);
    }

    public void collapsePanel() {
        setSlideOffset(0);
        setState(COLLAPSED);
    }

    private void setState(int state) {
        if (state == mState) {
            return;
        }
        mState = state;
        if (mPanelSlideListener != null) {
            View panel = getChildAt(1);
            if (state == EXPANDED) {
                mPanelSlideListener.onPanelExpanded(panel);
            } else if (state == ANCHORED) {
                mPanelSlideListener.onPanelAnchored(panel);
            } else {
                mPanelSlideListener.onPanelCollapsed(panel);
            }
        }
    }

    private void setSlideOffset(float slideOffset) {
        mSlideOffset = Math.max(0, Math.min(1, slideOffset));
        View panel = getChildAt(1);
        // Moves the already laid-out panel by the difference between its current top and its
        // wanted top instead of laying it out again.
        panel.offsetTopAndBottom(getPanelTop() - panel.getTop());
        invalidate();
        if (mPanelSlideListener != null) {
            mPanelSlideListener.onPanelSlide(panel, mSlideOffset);
        }
    }

    private int getPanelTop() {
        // Collapsed, the top is the height minus the drag view's height, leaving only the drag
        // view showing; expanded, it is 0. With a height of 1000, a drag view of 100 and an offset
        // of 0.25, the top is 900 × 0.75 = 675.
        return (int) ((getHeight() - mPanelHeight) * (1 - mSlideOffset));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // The panel is measured first, at the layout's full size, because the drag view inside it
        // needs its height before the content can be sized.
        getChildAt(1).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        mPanelHeight = mDragView == null ? 0 : mDragView.getMeasuredHeight();
        getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height - mPanelHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Content ends where the collapsed panel begins, so a collapsed panel never covers it.
        getChildAt(0).layout(0, 0, r - l, b - t - mPanelHeight);
        int top = getPanelTop();
        getChildAt(1).layout(0, top, r - l, top + b - t);
    }

    private boolean isDragViewUnder(float x, float y) {
        if (mDragView == null || !mDragView.isShown()) {
            return false;
        }
        // Compares screen positions because the drag view may sit deep inside the panel, where its
        // own left and top are relative to another parent.
        int[] viewLocation = new int[2];
        int[] parentLocation = new int[2];
        mDragView.getLocationOnScreen(viewLocation);
        getLocationOnScreen(parentLocation);
        float screenX = parentLocation[0] + x;
        float screenY = parentLocation[1] + y;
        return screenX >= viewLocation[0] && screenX < viewLocation[0] + mDragView.getWidth()
                && screenY >= viewLocation[1] && screenY < viewLocation[1] + mDragView.getHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mTouchOnDragView = isDragViewUnder(ev.getX(), ev.getY());
            mIsDragging = false;
            mInitialMotionY = ev.getY();
            mInitialSlideOffset = mSlideOffset;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && mTouchOnDragView
                && Math.abs(ev.getY() - mInitialMotionY) > mTouchSlop) {
            mIsDragging = true;
        }
        // Once this is true, the rest of the gesture goes to onTouchEvent, and the child that had
        // it gets a cancel.
        return mIsDragging;
    }

    /** Gets the touches that start on the drag view and that no child took, or that a drag took over. */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The down is claimed only on the drag view, so other touches are left to the
                // parent.
                return mTouchOnDragView;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getY() - mInitialMotionY) > mTouchSlop) {
                    mIsDragging = true;
                }
                if (mIsDragging) {
                    // Moving the finger over the full travel (height minus drag view height)
                    // changes the offset by 1. With 900 px of travel, moving 450 px up from offset
                    // 0 gives 0.5.
                    setSlideOffset(mInitialSlideOffset - (ev.getY() - mInitialMotionY) / (getHeight() - mPanelHeight));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel without a drag does nothing; an up without a drag is a tap.
                if (mIsDragging || ev.getAction() == MotionEvent.ACTION_UP) {
                    // A drag snaps to the nearer end; a tap toggles.
                    boolean open = mIsDragging ? mSlideOffset > mAnchorPoint / 2 : !isPanelExpanded();
                    if (open) {
                        expandPanel(mAnchorPoint);
                    } else {
                        collapsePanel();
                    }
                }
                mIsDragging = false;
                break;
        }
        return true;
    }
}
