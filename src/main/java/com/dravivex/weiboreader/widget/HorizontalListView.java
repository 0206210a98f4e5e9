/*
 * Lays out one view per adapter item in a single left-to-right row, shifted left by a scroll
 * offset. Adapter changes only mark a rebuild. The next layout then recreates every item view,
 * measures each one, clamps the offset and places the views. A gesture detector sees every touch:
 * drags change the offset and ask for a new layout, and taps hit-test the children.
 */
package com.dravivex.weiboreader.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * 横向列表：把 adapter 的各项从左到右排成一行，横向拖动滚动；点中某项回调 OnItemClickListener，
 * 点在项外回调 OnClickListener。
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/** 向左滚过的像素 */
	private int mOffset;
	/** 数据变了，下次布局时重建子视图 */
	private boolean mRebuild;
	private OnClickListener mOnClickListener;
	private final GestureDetector mGesture;

	/**
	 * Both change and invalidation only schedule a rebuild for the next onLayout; no child is
	 * touched here.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mRebuild = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true claims the down event so the detector goes on to report scrolls
				// and taps.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// 横向拖动时不让外层（如滑动面板）抢走触摸
				getParent().requestDisallowInterceptTouchEvent(true);
				// distanceX is the finger's move since the last scroll event and is positive when
				// moving left, so dragging left raises the offset and shows later items; onLayout
				// clamps it.
				mOffset += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Child index i doubles as the adapter position, because onLayout adds one child
				// per item in adapter order.
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()
							&& e.getY() >= child.getTop() && e.getY() < child.getBottom()) {
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				if (mOnClickListener != null) {
					mOnClickListener.onClick(HorizontalListView.this);
				}
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		// A new adapter starts scrolled back to its first item.
		mOffset = 0;
		mObserver.onChanged();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/** AdapterView 的 setOnClickListener 会抛异常，这里自己保存 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		mOnClickListener = l;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mRebuild) {
			mRebuild = false;
			// Children come from getView with no convertView, so every rebuild drops the old views
			// and makes all of them anew.
			removeAllViewsInLayout();
			int count = mAdapter == null ? 0 : mAdapter.getCount();
			for (int i = 0; i < count; i++) {
				View child = mAdapter.getView(i, null, this);
				LayoutParams lp = child.getLayoutParams();
				if (lp == null) {
					lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				}
				addViewInLayout(child, -1, lp, true);
			}
		}
		int height = bottom - top;
		int totalWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = child.getLayoutParams();
			// Width is unspecified so each item takes its own width; height is bounded by the
			// row's height through the item's layout params.
			child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.width),
					getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), 0, lp.height));
			totalWidth += child.getMeasuredWidth();
		}
		// The offset stays between 0 and the width that overflows the row: items 300 px wide in a
		// 200 px row allow 0 to 100. If the items fit, totalWidth minus width is negative and the
		// offset becomes 0.
		mOffset = Math.max(0, Math.min(mOffset, totalWidth - (right - left)));
		int x = -mOffset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int childTop = (height - child.getMeasuredHeight()) / 2;
			child.layout(x, childTop, x + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// The detector sees every event even when a child handled it, so a tap on a clickable
		// child also reaches onSingleTapUp.
		return mGesture.onTouchEvent(ev) || handled;
	}
}
