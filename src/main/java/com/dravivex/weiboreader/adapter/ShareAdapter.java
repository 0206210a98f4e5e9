/*
 * Builds grid cells for a share picker, each one a centred TextView built in code that draws the
 * item's icon above its name. The adapter keeps the list it is given by reference, so changes to
 * that list appear after notifyDataSetChanged. Each cell's text and icon are set again on every
 * call.
 */
package com.dravivex.weiboreader.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravivex.weiboreader.entity.ShowShare;

import java.util.ArrayList;

/**
 * 分享弹窗的网格项：图标在上，名称在下
 */
public class ShareAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<ShowShare> items;

	public ShareAdapter(Context context, ArrayList<ShowShare> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// The cast assumes any view handed back for reuse is a TextView this adapter created.
		TextView tv = (TextView) view;
		if (tv == null) {
			tv = new TextView(context);
			tv.setGravity(Gravity.CENTER);
			// Eight density-independent pixels are converted to pixels. At a density of 2.0 that
			// gives 16 px above and below, and 8 px between the icon and the text.
			int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
			tv.setPadding(0, pad, 0, pad);
			tv.setCompoundDrawablePadding(pad / 2);
		}
		ShowShare item = items.get(position);
		tv.setText(item.getName());
		// The icon is a drawable resource id placed on top. It is set on every call, so a reused
		// cell shows its new item's icon.
		tv.setCompoundDrawablesWithIntrinsicBounds(0, item.getIcon(), 0, 0);
		return tv;
	}
}
