/*
 * Wraps a view made by the subclass and drives a header inside it through three states: pull,
 * release and refreshing. setHeader shows the header by a negative top padding, updates its text
 * and progress, and calls showHeader when any part should show. A downward drag starts only when
 * the subclass reports the view at its top and no refresh is running. Moves then set the header
 * height to half the drag, and release either refreshes or collapses the header.
 */
package com.dravivex.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新控件：包住一个可刷新的视图，在其顶部放一个下拉头部；在顶部下拉超过头部高度后松开即刷新。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		public void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnLastItemVisibleListener {
		public void onLastItemVisible();
	}

	/**
	 * REFRESHING blocks new pulls until onRefreshComplete resets the state.
	 */
	private static final int PULL_TO_REFRESH = 0, RELEASE_TO_REFRESH = 1, REFRESHING = 2;

	/** 下拉头部，由子类放到可刷新视图的最上面 */
	protected final LinearLayout mHeaderLayout;
	private final TextView mHeaderText;
	private final ProgressBar mHeaderProgress;
	private final int mHeaderHeight;
	private final int mTouchSlop;
	private final T mRefreshableView;
	private int mState;
	private boolean mIsBeingDragged;
	private float mInitialMotionY;
	private OnRefreshListener<T> mOnRefreshListener;
	protected OnLastItemVisibleListener mOnLastItemVisibleListener;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		float density = getResources().getDisplayMetrics().density;
		// 60 dp in pixels: the header's full height, and the pull past which a release refreshes.
		mHeaderHeight = (int) (60 * density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 头部内容高度固定，收起时用负的 paddingTop 把它藏起来
		mHeaderLayout = new LinearLayout(context);
		mHeaderLayout.setGravity(Gravity.CENTER);
		mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mHeaderLayout.addView(mHeaderProgress);
		mHeaderText = new TextView(context);
		mHeaderText.setGravity(Gravity.CENTER_VERTICAL);
		mHeaderText.setPadding((int) (10 * density), 0, 0, 0);
		mHeaderLayout.addView(mHeaderText, new LayoutParams(LayoutParams.WRAP_CONTENT, mHeaderHeight));
		// A height of 0 keeps showHeader from being called while the refreshable view does not
		// exist yet.
		setHeader(0, PULL_TO_REFRESH);
		// The subclass must place mHeaderLayout inside the view it returns; this class adds only
		// that view.
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** 创建可刷新的视图，并把 mHeaderLayout 放在它的顶部 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** 可刷新的视图是否已滚到顶部 */
	protected abstract boolean isReadyForPull();

	/** 把收起时滚出视野的头部滚回可见 */
	protected abstract void showHeader();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mOnLastItemVisibleListener = listener;
	}

	/** 显示正在刷新，并像下拉松开一样立即回调 onRefresh */
	public void setRefreshing() {
		setHeader(mHeaderHeight, REFRESHING);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		}
	}

	/** 刷新结束，收起头部 */
	public void onRefreshComplete() {
		setHeader(0, PULL_TO_REFRESH);
	}

	private void setHeader(int visibleHeight, int state) {
		mState = state;
		// The padding is the visible height minus the full height. 0 gives -mHeaderHeight and
		// hides the header; mHeaderHeight gives 0 and shows it in full; more than that adds space
		// above it.
		mHeaderLayout.setPadding(0, visibleHeight - mHeaderHeight, 0, 0);
		if (visibleHeight > 0) {
			showHeader();
		}
		mHeaderProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		mHeaderText.setText(state == REFRESHING ? "正在刷新..." : state == RELEASE_TO_REFRESH ? "松开刷新" : "下拉刷新");
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mInitialMotionY = ev.getY();
			mIsBeingDragged = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && mState != REFRESHING
				&& ev.getY() - mInitialMotionY > mTouchSlop && isReadyForPull()) {
			mIsBeingDragged = true;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mIsBeingDragged) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// The header follows at half the finger's travel. With density 2 the header is 120 px,
			// so a pull of more than 240 px switches the text to release.
			int height = Math.max(0, (int) (ev.getY() - mInitialMotionY) / 2);
			setHeader(height, height > mHeaderHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			// A cancel never refreshes, even past the threshold.
			if (mState == RELEASE_TO_REFRESH && ev.getAction() == MotionEvent.ACTION_UP) {
				setRefreshing();
			} else {
				onRefreshComplete();
			}
			break;
		}
		return true;
	}
}
