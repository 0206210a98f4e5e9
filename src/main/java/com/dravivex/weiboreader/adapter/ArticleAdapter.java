/*
 * Backs a list of articles, turning each Article into one recycled row that shows its title,
 * abstract, optional image, a colored type tag, and friend avatars or a single friend comment.
 * getView gets its views through a ViewHolder cached in the row's tag, then rebinds every field so
 * that a reused row does not keep the values of the article it showed before. The isHistory flag
 * switches the row between feed mode and history mode, where read coloring is skipped and read
 * dates and the source friend are shown. refresh, add, remove and setReaded change the backing
 * list and then call notifyDataSetChanged so that the list redraws.
 */
package com.dravivex.weiboreader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravivex.weiboreader.R;
import com.dravivex.weiboreader.entity.Article;
import com.dravivex.weiboreader.entity.Friend;
import com.dravivex.weiboreader.entity.Mention;
import com.dravivex.weiboreader.util.Util;
import com.dravivex.weiboreader.widget.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ArticleAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Shared by all getView calls and reassigned at the start of each one, so it only holds the
	 * holder of the row being bound at that moment.
	 */
	ViewHolder holder = null;

	private List<Article> articles;
	/**
	 * Holds one MentionAdapter for each article that has a non-null mention list, so its indexes
	 * do not match article positions when some articles have none.
	 */
	private ArrayList<MentionAdapter> adapters;
	private boolean isHistory = false;

	public ArticleAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		articles = new ArrayList<Article>();
		adapters = new ArrayList<MentionAdapter>();
	}

	class ViewHolder {
		private TextView title;
		private TextView content;
		private TextView tvCount;
		private TextView tvDate;
		private TextView tvFromUser;
		private TextView tvReadDate;
		private LinearLayout photolayout;
		private ImageView photo;
		private CircleImageView iv1, iv2, iv3, iv4;
		private View vMore;
		private TextView tvType;
		private TextView tvCommentDate;
		private TextView tvUserName;
		private TextView tvCommentContent;
		private ImageView ivUserIcon;
		private View vComment;
		private View vIcons;
	}

	@Override
	public int getCount() {
		return articles.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null instead of throwing for an out-of-range position. For example, with 3
		// articles, positions -1 and 3 both give null.
		return position < 0 || position > getCount() - 1 ? null : articles
				.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Inflates and looks up the child views only for a new row. A recycled row gets the same
		// views back from its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.article_list_item, parent,
					false);
			holder.title = (TextView) convertView
					.findViewById(R.id.tv_article_title);
			holder.content = (TextView) convertView
					.findViewById(R.id.tv_article_content);
			holder.tvCount = (TextView) convertView
					.findViewById(R.id.tv_article_date);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
			holder.tvFromUser = (TextView) convertView
					.findViewById(R.id.tv_from_user);
			holder.tvReadDate = (TextView) convertView
					.findViewById(R.id.tv_read_date);
			holder.photolayout = (LinearLayout) convertView
					.findViewById(R.id.ll_article_photo_frame);
			holder.photo = (ImageView) convertView
					.findViewById(R.id.iv_article_photo);
			holder.iv1 = (CircleImageView) convertView.findViewById(R.id.iv1);
			holder.iv2 = (CircleImageView) convertView.findViewById(R.id.iv2);
			holder.iv3 = (CircleImageView) convertView.findViewById(R.id.iv3);
			holder.iv4 = (CircleImageView) convertView.findViewById(R.id.iv4);
			holder.vMore = convertView.findViewById(R.id.v_more);
			holder.tvType = (TextView) convertView.findViewById(R.id.tv_type);
			holder.tvCommentDate = (TextView) convertView
					.findViewById(R.id.tv_comment_date);
			holder.tvUserName = (TextView) convertView
					.findViewById(R.id.tv_username);
			holder.tvCommentContent = (TextView) convertView
					.findViewById(R.id.tv_content);
			holder.ivUserIcon = (ImageView) convertView
					.findViewById(R.id.iv_image);
			holder.vComment = convertView.findViewById(R.id.v_ll_comment);
			holder.vIcons = convertView.findViewById(R.id.v_ll_icons);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Article art = articles.get(position);
		holder.title.setText(art.getTitle());
		// Read articles are greyed only outside history mode, because every row in history has
		// been read and would otherwise all be grey.
		if (art.isRead() && !isHistory) {
			holder.title
					.setTextColor(mContext.getResources().getColor(
							R.color.article_read));
			holder.content.setTextColor(mContext.getResources().getColor(
					R.color.article_read));
			holder.tvCommentContent.setTextColor(mContext.getResources()
					.getColor(R.color.article_read));
			holder.tvUserName
					.setTextColor(mContext.getResources().getColor(
							R.color.article_read));
		} else {
			holder.title.setTextColor(mContext.getResources().getColor(
					R.color.article_item_title));
			holder.content.setTextColor(mContext.getResources().getColor(
					R.color.article_item_summary));
			holder.tvCommentContent.setTextColor(mContext.getResources()
					.getColor(R.color.article_item_summary));
			holder.tvUserName.setTextColor(mContext.getResources().getColor(
					R.color.article_item_summary));
		}
		holder.tvCount.setText("" + art.getFriendCount());
		// History rows wrap the relative last-read date in fixed text before and after it, and
		// show the source friend only when a name is present.
		if (isHistory) {
			holder.tvDate.setVisibility(View.VISIBLE);
			holder.tvDate.setText("在" + Util.getRelativeDate(mContext,art.getDateLastRead())
					+ "阅读");
			if (!TextUtils.isEmpty(art.getFromFriendName())) {
				holder.tvFromUser.setVisibility(View.VISIBLE);
				holder.tvFromUser.setText("来自" + art.getFromFriendName());
			} else {
				holder.tvFromUser.setVisibility(View.GONE);
			}
		} else {
			holder.tvFromUser.setVisibility(View.GONE);
			holder.tvDate.setVisibility(View.GONE);
		}
		// Clears the image first so a recycled row does not show the previous article's picture
		// while ImageLoader fetches the new one.
		holder.photo.setImageResource(R.color.transparent);
		if (!TextUtils.isEmpty(art.getImageUrl())) {
			// Display the article image, and make it visible
			holder.photolayout.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(art.getImageUrl(), holder.photo);
		} else {
			// this article does not have an image
			holder.photolayout.setVisibility(View.GONE);
		}
		// The abstract is trimmed, so an abstract made only of whitespace hides the content view.
		if (!TextUtils.isEmpty(art.getArticleAbstract().trim())) {
			holder.content.setText(art.getArticleAbstract().trim());
			holder.content.setVisibility(View.VISIBLE);
		} else {
			holder.content.setVisibility(View.GONE);
		}

		Article.UrlType type = art.getUrlType();
		// A color code of 0 hides the tag. Codes 1 to 3 each set a fixed background. Any other
		// nonzero code sets no background, so the row keeps whatever background it already had.
		if (type.getColor() == 0) {
			holder.tvType.setVisibility(View.GONE);
		} else {
			holder.tvType.setVisibility(View.VISIBLE);
			holder.tvType.setText(type.getText());
			switch (type.getColor()) {
			case 1:
				holder.tvType.setBackgroundColor(Color.parseColor("#1c7efd"));
				break;
			case 2:
				holder.tvType.setBackgroundColor(Color.parseColor("#f41414"));
				break;
			case 3:
				holder.tvType.setBackgroundColor(Color.parseColor("#ff9600"));
				break;
			}
		}
		// The more indicator appears only when there are more friends than the four avatar slots.
		// For example, 6 friends shows it and 4 does not.
		if (art.getFriendCount() > 4) {
			holder.vMore.setVisibility(View.VISIBLE);
		} else {
			holder.vMore.setVisibility(View.GONE);
		}
		
		// All avatar views are cleared before binding, so slots that are not filled again stay
		// empty. For example, with 2 friends, iv3 and iv4 remain blank.
		if(art.getFriends()!=null){
			holder.iv1.setImageDrawable(null);
			holder.iv2.setImageDrawable(null);
			holder.iv3.setImageDrawable(null);
			holder.iv4.setImageDrawable(null);
			holder.ivUserIcon.setImageDrawable(null);
			// A single friend shows that friend's comment in place of the avatar row. This branch
			// expects getFriendMentions to hold at least one entry.
			if(art.getFriendCount()==1){
				holder.vIcons.setVisibility(View.GONE);
				holder.vComment.setVisibility(View.VISIBLE);
				Mention mention=art.getFriendMentions().get(0);
				ImageLoader.getInstance().displayImage(mention.getUserAvatar(), holder.ivUserIcon);
				holder.tvUserName.setText(mention.getUserName());
				holder.tvCommentContent.setText(mention.getComment());
				holder.tvCommentDate.setText(Util.getRelativeDate(mContext,mention.getAddDt()));
				if(isHistory){
					holder.tvReadDate.setVisibility(View.VISIBLE);
					holder.tvReadDate.setText("在" + Util.getRelativeDate(mContext,art.getDateLastRead())
							+ "阅读");
				}else{
					holder.tvReadDate.setVisibility(View.GONE);
				}
			}else{
				holder.tvReadDate.setVisibility(View.GONE);
				holder.vIcons.setVisibility(View.VISIBLE);
				// With several friends, the first mention still fills the comment views and up to
				// four friend avatars fill the icons. This needs getFriends to hold at least
				// min(count, 4) entries.
				Mention m=art.getFriendMentions().get(0);
				ImageLoader.getInstance().displayImage(m.getUserAvatar(), holder.ivUserIcon);
				holder.tvUserName.setText(m.getUserName());
				holder.tvCommentContent.setText(m.getComment());
				holder.tvCommentDate.setText(Util.getRelativeDate(mContext,m.getAddDt()));
				int iconCount;
				if (art.getFriendCount() >= 4) {
					iconCount = 4;
				} else {
					iconCount = art.getFriendCount();
				}
				for(int i=0;i<iconCount;i++){
					Friend friend=art.getFriends().get(i);
					if(i==0){
						ImageLoader.getInstance().displayImage(friend.getUserAvatar(), holder.iv1);
					}
					if(i==1){
						ImageLoader.getInstance().displayImage(friend.getUserAvatar(), holder.iv2);
					}
					if(i==2){
						ImageLoader.getInstance().displayImage(friend.getUserAvatar(), holder.iv3);
					}
					if(i==3){
						ImageLoader.getInstance().displayImage(friend.getUserAvatar(), holder.iv4);
					}
				}
			
			}
		}

		return convertView;
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	/**
	 * Copies the given items into the adapter's own list, so later changes to the caller's list
	 * are not seen. It also rebuilds the per-article MentionAdapters.
	 */
	public void refresh(List<Article> list) {
		articles.clear();
		articles.addAll(list);
		adapters.clear();
		for (int i = 0; i < articles.size(); i++) {
			Article article = articles.get(i);
			if (article.getFriendMentions() != null) {
				MentionAdapter adapter = new MentionAdapter(mContext);
				adapter.refresh(article.getFriendMentions());
				adapters.add(adapter);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Marks the article as read and redraws the list. The row changes color only when not in
	 * history mode.
	 */
	public void setReaded(int position) {
		Article atc = articles.get(position);
		atc.setRead(true);
		refresh();
	}

	public void add(List<Article> list) {
		articles.addAll(list);
		refresh();
	}

	public void remove(int position) {
		articles.remove(position);
		refresh();
	}

	/**
	 * Returns the live backing list. Changes made through it are not shown until refresh() is
	 * called.
	 */
	public List<Article> getArticles() {
		return articles;
	}

	/**
	 * Only sets the flag and does not redraw, so it takes effect the next time getView runs, or
	 * after a refresh() call.
	 */
	public void isHistory(boolean is) {
		isHistory = is;
	}

}
