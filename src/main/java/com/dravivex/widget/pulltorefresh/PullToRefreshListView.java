/*
 * Supplies a ListView with the pull header as its first, unselectable header view, and uses the
 * list's scroll callback to tell the last-item listener when the end of the list is reached.
 */
package com.dravivex.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 下拉刷新的 ListView：下拉头部是 ListView 的第一个 HeaderView，所以点击的 position 要减 1。
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements AbsListView.OnScrollListener {

	private boolean mLastItemVisible;
	private int mLastTotalCount;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context);
		listView.addHeaderView(mHeaderLayout, null, false);
		// The list's one scroll listener slot is taken here for the last-item check.
		listView.setOnScrollListener(this);
		return listView;
	}

	@Override
	protected boolean isReadyForPull() {
		ListView listView = getRefreshableView();
		View first = listView.getChildAt(0);
		// 收起的下拉头部高度为0，不算可见：到顶时第一个可见的可能是第1项
		return listView.getFirstVisiblePosition() <= 1
				&& (first == null || first.getTop() >= listView.getPaddingTop());
	}

	@Override
	protected void showHeader() {
		// Position 0 is the header view, so selecting it scrolls the list to show the header.
		getRefreshableView().setSelection(0);
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		ListView listView = (ListView) view;
		// 有数据且滚到了最后一项；每到一次底部（或底部因加载而后移）只回调一次
		boolean lastItemVisible = totalItemCount > listView.getHeaderViewsCount() + listView.getFooterViewsCount()
				&& firstVisibleItem + visibleItemCount >= totalItemCount - 1;
		// With 20 rows this fires on reaching the end but not again while the end stays in view.
		// It fires again once loading makes it 30 rows with the end still showing.
		if (lastItemVisible && (!mLastItemVisible || totalItemCount != mLastTotalCount)
				&& mOnLastItemVisibleListener != null) {
			mOnLastItemVisibleListener.onLastItemVisible();
		}
		mLastItemVisible = lastItemVisible;
		mLastTotalCount = totalItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
