/*
 * Shows a pull-to-refresh list of hot articles for a chosen time window and loads them page by
 * page over HTTP. Pulling down, tapping the no-data view, changing the window, resuming with
 * needRefresh set, or calling refresh() all lead to getArticles. getArticles lets only one request
 * run at a time and turns the server's result code into exactly one visible view: the list, the
 * no-data view, or the first-time waiting view. Result code 201 starts a poll through the handler
 * every five seconds. A long press on a row offers link feedback and, in some cases, adding to the
 * blacklist.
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.dravivex.weiboreader.adapter.ArticleAdapter;
import com.dravivex.weiboreader.common.HttpRequestHelper;
import com.dravivex.weiboreader.common.Preferences;
import com.dravivex.weiboreader.entity.Article;
import com.dravivex.weiboreader.entity.Friend;
import com.dravivex.weiboreader.entity.LinkFeedbackMenu;
import com.dravivex.weiboreader.entity.Page;
import com.dravivex.weiboreader.share.ShareUtil;
import com.dravivex.weiboreader.util.Connectivity;
import com.dravivex.weiboreader.util.Constants;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import java.util.ArrayList;

import org.apache.http.Header;

@SuppressLint("ValidFragment")
public class HotFragment extends Fragment {
	private PullToRefreshListView lv;//列表
	private Page<Article> page = new Page<Article>();
	/**
	 * When true, the next successful response replaces the adapter contents; when false it is
	 * appended.
	 */
	private boolean isRefresh = true;
	/**
	 * Blocks overlapping requests; both response callbacks clear it.
	 */
	private boolean isLoading = false;
	private ArticleAdapter adapter;
	private View footer;//底部加载更多
	private View nodata;//无数据
	private View loading;//加载
	/**
	 * The time window sent with each request; changeWhen replaces it.
	 */
	private String when = Constants.WHEN_24H;
	private View firstNodata;//第一次无数据
	/**
	 * Set when the server answered 201, so that a later non-201 answer can trigger the one-time
	 * share.
	 */
	private boolean hasInto201 = false;
	private ImageView ivErrorTip;
	private ImageView ivUserIcon;
	private CheckBox cbShareToFrient;
	private boolean isFirstBind;
	/**
	 * Static flag checked in onResume, which reloads from the first page and then clears it.
	 */
	public static boolean needRefresh = false;
	private Context context;
	/**
	 * Filled asynchronously by initMenu; left unchanged if that request fails.
	 */
	private ArrayList<LinkFeedbackMenu> menus;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		// Defaults to false when the launching intent lacks the extra.
		isFirstBind = getActivity().getIntent().getBooleanExtra(Constants.IS_FIRST_BIND, false);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_hot, null);
		// Inflated on its own and added as the list footer below; stays hidden except while more
		// items load.
		footer = inflater.inflate(R.layout.listview_loadmore_view, null);
		footer.setVisibility(View.GONE);
		cbShareToFrient = (CheckBox) view.findViewById(R.id.cb_share_to_friends);
        loading = view.findViewById(R.id.loading);
        firstNodata = view.findViewById(R.id.nodata_201);//第一次无数据
        ivUserIcon = (ImageView) view.findViewById(R.id.iv_user_icon);
        
		nodata = view.findViewById(R.id.nodata);//无数据
		nodata.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(page != null){
					// Retries only if the last result was not "000" or came back empty; isRefresh
					// keeps its previous value.
					if(!"000".equals(page.getResultCode()) || page.getList().size() == 0){
						nodata.setVisibility(View.GONE);
						loading.setVisibility(View.VISIBLE);
						page.initPage();
						getArticles();
					}
				}
			}
		});
		ivErrorTip = (ImageView) view.findViewById(R.id.iv_error_tip);
        lv = (PullToRefreshListView) view.findViewById(R.id.lv_article);
        // Hidden until a "000" response with items arrives.
        lv.setVisibility(View.GONE);
        adapter = new ArticleAdapter(context);
        lv.getRefreshableView().addFooterView(footer);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Subtracts one to turn the ListView position into an adapter index; a null item
				// is ignored.
				Article article = (Article) adapter.getItem(position - 1);
				if(article == null) return;
				// Marks the row as read before opening the detail screen.
				adapter.setReaded(position - 1);
				Intent intent = DetailActivity.createIntent(context, "", article);
				startActivity(intent);
			}
		});
        lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				isRefresh = true;
				// Resets paging to the first page; with isRefresh true, the response replaces the
				// list.
				page.initPage();
				getArticles();
			}
		});
        lv.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// With more pages, isRefresh is set false so the next page is appended under the
				// visible footer.
				if(page.hasMore()){
					isRefresh = false;
					footer.setVisibility(View.VISIBLE);
					getArticles();
				}else {
					Toast.makeText(context, R.string.no_more_data_tip, Toast.LENGTH_SHORT).show();
				}
			}
		});
        // The menu is registered on the inner ListView, so menuInfo positions count its rows.
        registerForContextMenu(lv.getRefreshableView());
        initMenu();
		return view;
	}
    private void initMenu() {
    	// Fetched once each time the view is created.
    	HttpRequestHelper.getInstance(context).getLinkFeedbackMenu(new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				menus = LinkFeedbackMenu.getMenus(new String(arg2));
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
			}
		});
	}
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v,
    		ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	// Rows without an item, such as the footer, get no menu.
    	if(lv.getRefreshableView().getItemAtPosition(info.position) == null) return;
        // The list position goes in the order field so onContextItemSelected can find the article
        // again through item.getOrder().
        menu.add(0, 0,info.position, "反馈链接错误");
        Article article = (Article) lv.getRefreshableView().getItemAtPosition(info.position);
        ArrayList<Friend> list = article.getFriends();
        // The blacklist entry is hidden only when the article's single friend is the signed-in
        // user.
        if(list.size() != 1 || !list.get(0).getUserName().equals(Preferences.getSnsUserName())){
        	menu.add(0, 1,info.position, "添加至黑名单");
        }
        menu.setHeaderTitle("操作");
    }
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Group 0 with item ids 0 and 1 match the entries added in onCreateContextMenu.
		if(item.getGroupId() == 0){
			switch (item.getItemId()) {
			case 0:
				Article article = (Article) lv.getRefreshableView().getItemAtPosition(item.getOrder());
				Intent errorLinkIntent = new Intent(context, ErrorLinkCommitActivity.class);
				errorLinkIntent.putExtra("url", article.getOriginalUrl());
				startActivity(errorLinkIntent);
				break;
			case 1:
				Article article1 = (Article) lv.getRefreshableView().getItemAtPosition(item.getOrder());
				Intent blackListIntent = new Intent(context, AddUserToBlackListActivity.class);
				blackListIntent.putExtra("newsid", article1.getId());
				// The friends ArrayList travels as a Serializable extra.
				blackListIntent.putExtra("users", article1.getFriends());
				startActivity(blackListIntent);
				
				break;
			default:
				break;
			}
		}
		return super.onContextItemSelected(item);
	}
	private void getArticles(){
		// When offline, this stops the spinner and the pull indicator and shows a toast, and no
		// request is sent.
		if (!Connectivity.isConnected(context)) {
            loading.setVisibility(View.GONE);
            lv.onRefreshComplete();
            lv.setVisibility(View.VISIBLE);
            Toast.makeText(context, getString(R.string.no_network),
                Toast.LENGTH_SHORT).show();
            return;
        }
		if(!isLoading){
			isLoading = true;
			// Captures the mode at send time, so a later change to isRefresh does not affect this
			// response.
			final boolean refresh = isRefresh;
			HttpRequestHelper.getInstance(context).getArticleList(Constants.TYPE_HOT,when,page, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2,
						Throwable arg3) {
					isLoading = false;
					lv.onRefreshComplete();
					loading.setVisibility(View.GONE);
					if(footer != null)
					    footer.setVisibility(View.GONE);
					firstNodata.setVisibility(View.GONE);
					// If items are already shown, they stay and a toast appears; otherwise the
					// error view shows the 202 image.
					if(adapter.getCount() > 0){
						Toast.makeText(context, getString(R.string.network_error), Toast.LENGTH_LONG).show();
					}else {
						lv.setVisibility(View.GONE);
						firstNodata.setVisibility(View.GONE);
						nodata.setVisibility(View.VISIBLE);
						ivErrorTip.setImageResource(R.drawable.error_code_202);
					}
				}

				@Override
				public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				    String content = new String(arg2);
					isLoading = false;
					lv.onRefreshComplete();
					loading.setVisibility(View.GONE);
					if(footer != null)
					    footer.setVisibility(View.GONE);
					try {
                        // Replaces the page state with the parsed response, including the result
                        // code and the list.
                        page.initPage(Article.getPage(content));
                        String resultCode = page.getResultCode();
                        // Cancels any pending 201 poll; the 201 branch schedules it again.
                        handler.removeMessages(0);
                        firstNodata.setVisibility(View.GONE);
                        nodata.setVisibility(View.GONE);
                        // Hides all three views so that the branch below reveals just one.
                        lv.setVisibility(View.GONE);
                        // Shares only once: after a 201 phase ends with a different code, for a
                        // first-bind user who checked the box. The share callbacks are ignored and
                        // hasInto201 is cleared.
                        if(hasInto201 && !resultCode.equals("201") && isFirstBind && cbShareToFrient.isChecked()){
							ShareUtil.shareToWeibo(context, "微博新玩法！用【易博阅读】看新浪微博，只看到关注人推荐的资讯，没有口水、没有重复、没有广告。体验一个没有噪音的微博世界，顿时感觉高大上了有木有！推荐下载 http://www.reader-app.example/download/", "", new RequestListener() {
								
								@Override
								public void onWeiboException(WeiboException arg0) {
									
								}
								
								@Override
								public void onComplete(String arg0) {
									
								}
							});
							hasInto201 = false;
						}
						if("000".equals(resultCode)){
						    if(page.getList().size() > 0){
						        lv.setVisibility(View.VISIBLE);
						    }else{
						        nodata.setVisibility(View.VISIBLE);
						        ivErrorTip.setImageResource(R.drawable.error_no_data);
						    }
                        }else if("201".equals(resultCode)){
                            // The user's avatar is shown on the waiting view, and a handler
                            // message polls again after five seconds.
                            hasInto201 = true;
                            firstNodata.setVisibility(View.VISIBLE);
                            ImageLoader.getInstance().displayImage(Preferences.getUserAvatar(), ivUserIcon);
                            handler.sendEmptyMessageDelayed(0, 5000);
                        }else if("202".equals(resultCode)){
                            nodata.setVisibility(View.VISIBLE);
                            ivErrorTip.setImageResource(R.drawable.error_code_202);
                        }else if("203".equals(resultCode)){
                            nodata.setVisibility(View.VISIBLE);
                            ivErrorTip.setImageResource(R.drawable.error_code_203);
                        }else if("204".equals(resultCode)){
                            nodata.setVisibility(View.VISIBLE);
                            ivErrorTip.setImageResource(R.drawable.error_code_204);
                        }else{
                            // An unknown code is turned into an exception so the catch block
                            // handles it like a failure.
                            throw new Exception("resultcode " + resultCode);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Parse errors land here as well; the list stays visible if it has items,
                        // and then the failure path runs.
                        if(adapter.getCount() > 0)
                            lv.setVisibility(View.VISIBLE);
                        onFailure(arg0, arg1, arg2, e);
                        return;
                    }
					// Reached for every handled code, not only "000", so the adapter always gets
					// the new page list.
					if(refresh){
						adapter.refresh(page.getList());
					}else{
						adapter.add(page.getList());
					}
					
				}
			});
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops any pending poll so getArticles does not run after the fragment is destroyed.
		handler.removeMessages(0);
	}
	/**
	 * Poll budget that is decremented before it is checked: starting from 10, nine polls run and
	 * the tenth message shows the error and resets the budget to 10.
	 */
	int retryTimes = 10;
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			retryTimes--;
			if(retryTimes > 0){
				getArticles();
				// Removing first keeps at most one pending poll message.
				handler.removeMessages(0);
				handler.sendEmptyMessageDelayed(0, 5000);
			}else {
				firstNodata.setVisibility(View.GONE);
				nodata.setVisibility(View.VISIBLE);
				ivErrorTip.setImageResource(R.drawable.error_code_202);
				handler.removeMessages(0);
				retryTimes = 10;
			}
		};
	};
	/**
	 * Fetches using the current page and isRefresh as they stand.
	 */
	public void refresh() {
		getArticles();
	}
	public void setPostion() {
		// Scrolls back to the top row.
		lv.getRefreshableView().setSelection(0);
	}
	public void changeWhen(String when){
		this.when = when;
		// Shows the refresh indicator and restarts paging at the first page for the new window.
		lv.setRefreshing();
		page.initPage();
		getArticles();
	}
	@Override
	public void onResume() {
		super.onResume();
		if(needRefresh){
			nodata.setVisibility(View.GONE);
			firstNodata.setVisibility(View.GONE);
			loading.setVisibility(View.VISIBLE);
        	page.initPage();
        	// Gives the adapter the reset page's list before the fetch, then clears the flag so
        	// this runs once per request.
        	adapter.refresh(page.getList());
            getArticles();
            needRefresh = false;
        }
	}
}
