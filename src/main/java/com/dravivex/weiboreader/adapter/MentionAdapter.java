package com.dravivex.weiboreader.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivex.weiboreader.CommentEditActivity;
import com.dravivex.weiboreader.R;
import com.dravivex.weiboreader.entity.Mention;
import com.dravivex.weiboreader.util.Connectivity;
import com.dravivex.weiboreader.util.Util;
import com.dravivex.weiboreader.widget.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class MentionAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Mention> mentions;

	public MentionAdapter(Context context) {
		this.context = context;
		mentions=new ArrayList<Mention>();
	}

	@Override
	public int getCount() {
		return mentions.size();
	}

	@Override
	public Object getItem(int position) {
		// Always returns null and getItemId always returns 0, so callers cannot look up rows by
		// item or id.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Holder holder;
		if (view == null) {
			holder = new Holder();
			view = LayoutInflater.from(context).inflate(R.layout.comment_listview_item, null);
			holder.ivImage = (CircleImageView)view.findViewById(R.id.iv_image);
			holder.btnComment = view.findViewById(R.id.btn_comment);
			holder.tvUserName = (TextView)view.findViewById(R.id.tv_username);
			holder.tvDate = (TextView)view.findViewById(R.id.tv_date);
			holder.tvContent = (TextView)view.findViewById(R.id.tv_content);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		final Mention bean=mentions.get(position);
		holder.tvContent.setText(bean.getComment());
		holder.tvUserName.setText(bean.getUserName());
		holder.tvDate.setText(Util.getRelativeDate(context,bean.getAddDt()));
		String imageUrl=bean.getUserAvatar();
		ImageLoader.getInstance().displayImage(imageUrl,holder.ivImage);
		// Replaces the listener each time the row is bound, so a recycled row acts on its current
		// mention and not on an earlier one.
		holder.btnComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				//检查网络是否连接
				if(Connectivity.isConnected(context)){
					Intent in = new Intent(context,CommentEditActivity.class);
					// putExtra accepts only Serializable or Parcelable objects here, so Mention
					// must be one of those types.
					in.putExtra("mention", bean);
					context.startActivity(in);
				}	
				else{
					Toast.makeText(context, context.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
				}
			}
		});
		final String username = bean.getUserName();
		// If no installed app handles the URI, startActivity throws ActivityNotFoundException,
		// which is caught and shown as a toast.
		holder.ivImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("sinaweibo://userinfo?nick=" + username)));// 微博跳转
				} catch (ActivityNotFoundException e) {
					Toast.makeText(context, "未安装新浪微博客户端", Toast.LENGTH_SHORT).show();
				}
			}
		});
		return view;
	}

	public void refresh() {
		notifyDataSetChanged();
	}
	/**
	 * Clears the list and copies the new mentions in before redrawing. add keeps the existing
	 * mentions and appends the new ones.
	 */
	public void refresh(ArrayList<Mention> list){
		mentions.clear();
		mentions.addAll(list);
		notifyDataSetChanged();
	}
	public void add(ArrayList<Mention> list){
		mentions.addAll(list);
		refresh();
	}
	class Holder {
		public CircleImageView ivImage;
		public View btnComment;
		public TextView tvUserName;
		public TextView tvDate;
		public TextView tvContent;
	}

}
