/*
 * Click listener that scrolls the lv_article pull-to-refresh list of the clicked view's Activity
 * to a fixed position, 0 unless a position is given to the constructor.
 */
package com.dravivex.weiboreader;

import android.app.Activity;
import android.view.View;

import com.dravivex.widget.pulltorefresh.PullToRefreshListView;

/** 
 * 点击标题栏时将文章列表滚动到指定位置
 */
public class TitlebarOnClickListener implements View.OnClickListener{

	private int position = 0;
	public TitlebarOnClickListener() {
		
	}
	public TitlebarOnClickListener(int position) {
		this.position = position;
	}
	@Override
	public void onClick(View v) {
	
		PullToRefreshListView listview = (PullToRefreshListView)((Activity)v.getContext()).findViewById(R.id.lv_article);
		// Scrolls only when the list is found and has more than one child view; the view's context
		// must be an Activity for the cast above.
		if(listview!=null&&listview.getChildCount()>1){
			listview.getRefreshableView().setSelection(position);
		}
	}

}
