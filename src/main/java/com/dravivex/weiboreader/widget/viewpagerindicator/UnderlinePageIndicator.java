/*
 * Draws one rectangle per page whose left edge tracks the current page plus its scroll fraction.
 * The page state is pushed in by the pager's change callbacks, which are also forwarded to a
 * separate listener. Each change resets the paint to full opacity through showLine, and with
 * fading on, that restarts a timed chain that lowers the alpha step by step. setViewPager must
 * come before setCurrentItem, which uses the pager.
 */
package com.dravivex.weiboreader.widget.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a line under the current page, 1/count of the width wide, that follows the pager's scroll.
 * With fading on, the line fades out after a pause once the pager stops moving.
 */
public class UnderlinePageIndicator extends View implements PageIndicator {
    /**
     * Wait in ms after the last change before fading starts. After that, alpha drops by FADE_STEP
     * every FADE_FRAME_DELAY ms, so from 255 it takes 13 steps to reach 0, the last one 360 ms
     * after the first.
     */
    private static final int FADE_DELAY = 300;
    private static final int FADE_FRAME_DELAY = 30;
    private static final int FADE_STEP = 20;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mFades = true;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mScrollState;
    private int mCurrentPage;
    private float mPositionOffset;

    private final Runnable mFadeRunnable = new Runnable() {
        @Override
        public void run() {
            // Turning fading off stops the chain at its next run; setFades also removes any
            // pending run through showLine.
            if (mFades) {
                mPaint.setAlpha(Math.max(mPaint.getAlpha() - FADE_STEP, 0));
                invalidate();
                if (mPaint.getAlpha() > 0) {
                    postDelayed(this, FADE_FRAME_DELAY);
                }
            }
        }
    };

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0xFF33B5E5);
    }

    public void setFades(boolean fades) {
        mFades = fades;
        showLine();
    }

    public void setSelectedColor(int selectedColor) {
        mPaint.setColor(selectedColor);
        showLine();
    }

    /** Shows the line at full opacity and, when fading, starts the fade after a pause. */
    private void showLine() {
        // Removing the pending run first keeps a single fade chain alive however often the line is
        // shown.
        removeCallbacks(mFadeRunnable);
        mPaint.setAlpha(255);
        if (mFades) {
            postDelayed(mFadeRunnable, FADE_DELAY);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mViewPager == null || mViewPager.getAdapter() == null || mViewPager.getAdapter().getCount() == 0) {
            return;
        }
        // With 3 pages in a 300 px wide area each segment is 100 px; on page 1, scrolled 0.5
        // toward page 2, it starts at the left padding plus 150.
        float pageWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) mViewPager.getAdapter().getCount();
        float left = getPaddingLeft() + pageWidth * (mCurrentPage + mPositionOffset);
        canvas.drawRect(left, getPaddingTop(), left + pageWidth, getHeight() - getPaddingBottom(), mPaint);
    }

    @Override
    public void setViewPager(ViewPager view) {
        mViewPager = view;
        // Takes the pager's one page change listener slot; other listeners must go through
        // setOnPageChangeListener.
        mViewPager.setOnPageChangeListener(this);
        mCurrentPage = view.getCurrentItem();
        showLine();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        mPositionOffset = 0;
        showLine();
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the page at the left of the visible area, and positionOffset is the fraction
        // scrolled past it, so the line moves smoothly between pages.
        mCurrentPage = position;
        mPositionOffset = positionOffset;
        showLine();
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // While the pager moves, onPageScrolled places the line; only a jump without scrolling is taken here.
        if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
            mCurrentPage = position;
            mPositionOffset = 0;
            showLine();
        }
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Kept so onPageSelected can tell a jump from a scroll.
        mScrollState = state;
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
