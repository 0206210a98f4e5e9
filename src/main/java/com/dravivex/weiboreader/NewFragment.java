/*
 * Shows a paged pull-to-refresh list of articles fetched with Constants.TYPE_NEW and the current
 * when filter, and switches between the list, a loading view and two empty-state views depending
 * on each response. Every fetch goes through getArticles, which passes the shared page object to
 * HttpRequestHelper and on success either refreshes or appends adapter contents according to
 * isRefresh. Pull-down, nodata taps, changeWhen and onResume reset page before fetching, while
 * reaching the last item appends when page.hasMore() is true. A "201" result code starts a Handler
 * loop that refetches every five seconds until retryTimes runs out, and onDestroy cancels any
 * pending retry.
 */
package com.dravivex.weiboreader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.dravivex.weiboreader.adapter.ArticleAdapter;
import com.dravivex.weiboreader.common.HttpRequestHelper;
import com.dravivex.weiboreader.common.Preferences;
import com.dravivex.weiboreader.entity.Article;
import com.dravivex.weiboreader.entity.LinkFeedbackMenu;
import com.dravivex.weiboreader.entity.Page;
import com.dravivex.weiboreader.util.Connectivity;
import com.dravivex.weiboreader.util.Constants;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.Header;

@SuppressLint("ValidFragment")
public class NewFragment extends Fragment {

	private Context context;

	private View footer;
	private PullToRefreshListView lv;
	private ArticleAdapter adapter;
	private View loading, nodata, firstNodata;
	private ImageView ivUserIcon, ivErrorTip;
	
	/**
	 * Paging state shared by every request: initPage() resets it before a fresh load, and
	 * initPage(Article.getPage(...)) loads each response into it, so its list and result code
	 * describe the latest parsed response.
	 */
	private Page<Article> page = new Page<Article>();
	/**
	 * True when the next response should go to adapter.refresh, false when it should go to
	 * adapter.add; only the pull-down and last-item listeners change it.
	 */
	private boolean isRefresh = true;
	/**
	 * Set while a request is outstanding so getArticles ignores new calls until onSuccess or
	 * onFailure clears it.
	 */
	private boolean isLoading = false;
	/**
	 * Filter value sent with every article request; changeWhen replaces it.
	 */
	private String when = "";
	private boolean showTip = false;
	
	/**
	 * Filled asynchronously by initMenu and stays null if that request fails.
	 */
	private ArrayList<LinkFeedbackMenu> menus;
	/**
	 * Static flag that any code can set so the next onResume clears the list and reloads from a
	 * reset page.
	 */
	public static boolean needRefresh = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_hot, null);
		// The footer is added to the list once and is only made visible while an append request is
		// running.
		footer = inflater.inflate(R.layout.listview_loadmore_view, null);
		footer.setVisibility(View.GONE);

		// 隐藏分享到朋友按钮
		View v = view.findViewById(R.id.v_share_to_friends);
		v.setVisibility(View.GONE);

		loading = view.findViewById(R.id.loading);
		nodata = view.findViewById(R.id.nodata);
		firstNodata = view.findViewById(R.id.nodata_201);
		ivUserIcon = (ImageView) view.findViewById(R.id.iv_user_icon);

		nodata.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores taps when the last response was "000" with data; otherwise restarts from
				// a reset page with the loading view showing.
				if (page == null
						|| ("000".equals(page.getResultCode()) && page.getList()
								.size() != 0)) {
					return;
				}
				nodata.setVisibility(View.GONE);
				loading.setVisibility(View.VISIBLE);
				page.initPage();
				getArticles();
			}
		});
		
		ivErrorTip = (ImageView) view.findViewById(R.id.iv_error_tip);

		lv = (PullToRefreshListView) view.findViewById(R.id.lv_article);
		// The list stays hidden until a response decides which view to show.
		lv.setVisibility(View.GONE);
		adapter = new ArticleAdapter(context);

		lv.getRefreshableView().addFooterView(footer);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Subtracts one from the list position to get the adapter index used for both the
				// lookup and the read mark.
				Article article = (Article) adapter.getItem(position - 1);
				if (article == null)
					return;
				// 设置此文已读
				adapter.setReaded(position - 1);

				Intent intent = DetailActivity.createIntent(context, "", article);
				startActivity(intent);
			}
		});

		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				isRefresh = true;
				page.initPage();
				getArticles();
			}
		});

		lv.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// When more pages exist, switches to append mode and shows the footer; otherwise
				// only a toast appears.
				if (page.hasMore()) {
					isRefresh = false;
					footer.setVisibility(View.VISIBLE);
					getArticles();
				} else {
					Toast.makeText(context, R.string.no_more_data_tip,
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		registerForContextMenu(lv.getRefreshableView());
		
		initMenu();
		getArticles();
		return view;
	}
	
	private void initMenu() {
		HttpRequestHelper.getInstance(context).getLinkFeedbackMenu(
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						menus = LinkFeedbackMenu.getMenus(new String(
								responseBody));
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
					}
				});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Positions that map to no item get no menu.
		if (lv.getRefreshableView().getItemAtPosition(info.position) == null)
			return;

		// The list position is stored as the item's order so onContextItemSelected can find the
		// same article again through item.getOrder().
		menu.add(1, 0, info.position, "反馈链接错误");

		// Add to the black list menu
		Article article = (Article) lv.getRefreshableView()
				.getItemAtPosition(info.position);
		// The blacklist entry appears only when the article has friends and the first friend's
		// user name differs from Preferences.getSnsUserName().
		if (article != null && article.getFriends().size() != 0
				&& !Preferences.getSnsUserName().equals(article.getFriends().get(0).getUserName()))
			menu.add(1, 1, info.position, "添加至黑名单");

		menu.setHeaderTitle("操作");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Both entries from onCreateContextMenu use group 1; item id 0 is link feedback and 1 is
		// the blacklist.
		if (item.getGroupId() == 1) {
			Intent intent = null;
			
			switch (item.getItemId()) {
			case 0:
				Article linkArticle = (Article) lv.getRefreshableView()
						.getItemAtPosition(item.getOrder());
				intent = new Intent(context, ErrorLinkCommitActivity.class);
				intent.putExtra("url", linkArticle.getOriginalUrl());
				startActivity(intent);
				break;
			case 1:
				// Add user into black list
				Article article = (Article) lv.getRefreshableView()
						.getItemAtPosition(item.getOrder());
				intent = new Intent(context, AddUserToBlackListActivity.class);
				intent.putExtra("newsid", article.getId());
				intent.putExtra("users", article.getFriends());
				startActivity(intent);
				break;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * 获取文章列表
	 */
	private void getArticles() {
		// 无网络连接 显示网络异常
		if (!Connectivity.isConnected(context)) {
			loading.setVisibility(View.GONE);
			lv.onRefreshComplete();
			lv.setVisibility(View.VISIBLE);
			Toast.makeText(context, getString(R.string.no_network),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// Drops overlapping calls, since the retry Handler and the list listeners may all call in
		// while a request is pending.
		if (isLoading) {
			return;
		}
		isLoading = true;
		// Snapshot of isRefresh, so a later change by a list listener cannot alter how this
		// response is merged.
		final boolean refresh = isRefresh;

		HttpRequestHelper.getInstance(context).getArticleList(Constants.TYPE_NEW, when, page,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int code, Header[] headers,
							byte[] responseBody) {
						String content = new String(responseBody);
						isLoading = false;

						lv.onRefreshComplete();
						loading.setVisibility(View.GONE);
						if (footer != null)
							footer.setVisibility(View.GONE);

						try {
							// A parse failure here jumps straight to the catch block.
							page.initPage(Article.getPage(content));
							String resultCode = page.getResultCode();
							
							// Cancels any queued retry before the branches below decide whether to
							// schedule a new one, so a successful non-"201" response ends the
							// retry loop.
							handler.removeMessages(0);
							firstNodata.setVisibility(View.GONE);
							nodata.setVisibility(View.GONE);
							// All state views are hidden first, then each known result code makes
							// one of them visible again.
							lv.setVisibility(View.GONE);

							if ("000".equals(resultCode)) {
								if (page.getList().size() > 0) {
									lv.setVisibility(View.VISIBLE);
								} else {
									nodata.setVisibility(View.VISIBLE);
									ivErrorTip.setImageResource(R.drawable.error_no_data);
								}
							} else if ("201".equals(resultCode)) {
								firstNodata.setVisibility(View.VISIBLE);

								ImageLoader.getInstance().displayImage(
										Preferences.getUserAvatar(), ivUserIcon);

								// Starts or continues the retry loop: handleMessage runs five
								// seconds later.
								handler.sendEmptyMessageDelayed(0, 5 * 1000);
							} else if ("202".equals(resultCode)) {
								nodata.setVisibility(View.VISIBLE);
								ivErrorTip.setImageResource(R.drawable.error_code_202);
							} else if ("203".equals(resultCode)) {
								nodata.setVisibility(View.VISIBLE);
								ivErrorTip.setImageResource(R.drawable.error_code_203);
							} else if ("204".equals(resultCode)) {
								nodata.setVisibility(View.VISIBLE);
								ivErrorTip.setImageResource(R.drawable.error_code_204);
							} else {
								// Any other code is routed to the catch block and handled as a
								// failure.
								throw new Exception("resultcode " + resultCode);
							}
							
						} catch (Exception e) {
							e.printStackTrace();
							if (adapter.getCount() > 0)
								lv.setVisibility(View.VISIBLE);
							// Calls onFailure directly, which picks the error view; returning
							// skips the adapter update, so the old rows stay.
							onFailure(code, headers, responseBody, e);
							return;
						}
						
						// Reached for every code that did not throw, so "201" to "204" also pass
						// page.getList() to the adapter.
						if (refresh) {
							adapter.refresh(page.getList());
						} else {
							adapter.add(page.getList());
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						isLoading = false;
						lv.onRefreshComplete();
						loading.setVisibility(View.GONE);
						if (footer != null)
							footer.setVisibility(View.GONE);
						firstNodata.setVisibility(View.GONE);

						// With rows already shown, only a toast reports the error; an empty list
						// instead gets the nodata view with the error_code_202 image.
						if (adapter.getCount() > 0) {
							Toast.makeText(context,
									getString(R.string.network_error),
									Toast.LENGTH_LONG).show();
						} else {
							lv.setVisibility(View.GONE);
							firstNodata.setVisibility(View.GONE);
							nodata.setVisibility(View.VISIBLE);
							ivErrorTip.setImageResource(R.drawable.error_code_202);
						}
					}
				});
	}
	
	/**
	 * 结果码为 201 时每 5 秒重新获取，次数用完后显示错误提示
	 */
	int retryTimes = 10;
	/**
	 * Each message decrements retryTimes: starting from 10, the messages that bring it to 9 down
	 * to 1 refetch and reschedule, and the one that brings it to 0 shows the nodata view with the
	 * error_code_202 image and resets the count to 10. A "201" that never clears therefore gets
	 * nine refetches before the error appears.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			retryTimes--;
			if (retryTimes > 0) {
				getArticles();
				
				// Replaces any queued message so only one retry is pending; onSuccess does the
				// same before rescheduling on "201".
				handler.removeMessages(0);
				handler.sendEmptyMessageDelayed(0, 5 * 1000);
			} else {
				firstNodata.setVisibility(View.GONE);
				nodata.setVisibility(View.VISIBLE);
				ivErrorTip.setImageResource(R.drawable.error_code_202);
				
				handler.removeMessages(0);
				retryTimes = 10;
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops a queued retry from calling getArticles after the fragment is destroyed.
		handler.removeMessages(0);
	}

	/**
	 * Refetches with the current page state and merge mode, without resetting either.
	 */
	public void refresh() {
		getArticles();
	}

	public void setPostion() {
		lv.getRefreshableView().setSelection(0);
	}

	/**
	 * Stores the new filter, shows the refreshing indicator and restarts from a reset page.
	 */
	public void changeWhen(String when) {
		this.when = when;
		lv.setRefreshing();
		page.initPage();
		getArticles();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (needRefresh) {
			nodata.setVisibility(View.GONE);
			firstNodata.setVisibility(View.GONE);
			
			loading.setVisibility(View.VISIBLE);
			page.initPage();
			// Hands the freshly reset page's list to the adapter before fetching, so old rows
			// disappear while loading.
			adapter.refresh(page.getList());
			getArticles();
			
			needRefresh = false;
		}
	}
}
