package com.dravivex.widget.pulltorefresh;

import android.view.View;

public interface EmptyViewMethodAccessor {

	/**
	 * Calls upto {@link AdapterView#setEmptyView(android.view.View)} as to show
	 * the Empty View (Even if it's not in the Hierarchy).
	 * 
	 * @param emptyView
	 *            - Empty View to be shown
	 */
	public void setEmptyViewInternal(View emptyView);

	/**
	 * Should call PullToRefreshBase.setEmptyView() which will then call
	 * setEmptyViewInternal()
	 * 
	 * @param emptyView
	 *            - Empty View to be shown
	 */
	public void setEmptyView(View emptyView);

}
