/*
 * Shows a list of friends, one row per friend with a name and a round avatar loaded by
 * ImageLoader. Rows are recycled through a Holder kept in the view tag. The refresh overloads
 * replace the friend list and the add overloads append to it, and both ask the list to redraw.
 */
package com.dravivex.weiboreader.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravivex.weiboreader.R;
import com.dravivex.weiboreader.entity.Friend;
import com.dravivex.weiboreader.widget.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class FriendsListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Friend> friends;

	public FriendsListAdapter(Context context) {
		this.context = context;
		friends=new ArrayList<Friend>();
	}

	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public Object getItem(int position) {
		// Has no bounds check, so an out-of-range position throws IndexOutOfBoundsException.
		return friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final Holder holder;
		if (view == null) {
			holder = new Holder();
			// Inflating with a null parent means the item layout's own root layout parameters are
			// not applied.
			view = LayoutInflater.from(context).inflate(
					R.layout.friends_listview_item, null);
			holder.ivAvatar = (CircleImageView) view
					.findViewById(R.id.iv_avatar);
			holder.tvUserName = (TextView) view.findViewById(R.id.tv_user_name);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		Friend bean = friends.get(position);
		holder.tvUserName.setText(bean.getUserName());
		String imageUrl=bean.getUserAvatar();
		// The listener is called when loading ends and sets the loaded bitmap on the holder's
		// avatar. The other callbacks do nothing.
		ImageLoader.getInstance().displayImage(imageUrl,holder.ivAvatar,new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				holder.ivAvatar.setImageBitmap(loadedImage);
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		});
		return view;
	}

	public void refresh() {
		notifyDataSetChanged();
	}
	/**
	 * An ArrayList argument selects this overload, which does the same thing as the List version
	 * below: it clears the list, copies the new items in, then redraws.
	 */
	public void refresh(ArrayList<Friend> list){
		friends.clear();
		friends.addAll(list);
		notifyDataSetChanged();
	}
	public void refresh(List<Friend> list){
		friends.clear();
		friends.addAll(list);
		notifyDataSetChanged();
	}
	/**
	 * Appends items to the end and redraws. Existing rows are kept.
	 */
	public void add(ArrayList<Friend> list){
		friends.addAll(list);
		refresh();
	}
	public void add(List<Friend> list){
		friends.addAll(list);
		refresh();
	}
	class Holder {
		public CircleImageView ivAvatar;
		public TextView tvUserName;
	}

}
