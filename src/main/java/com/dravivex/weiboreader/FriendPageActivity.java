/*
 * Shows one friend's profile header and a paged, pull-to-refresh list of that friend's articles,
 * taking the Friend from the launching intent's "friend" extra. onCreate builds the header and
 * list, wires the refresh, load-more and click listeners, then calls getArticles, which every load
 * goes through. getArticles sends an async request built from the shared page object. Its handler
 * re-initialises page from the response, chooses the list or the tip panel by result code, and
 * then replaces or appends adapter rows. loadingDialog, footer, context, loadStart and loadEnd are
 * inherited and are used here without being declared.
 */
package com.dravivex.weiboreader;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivex.weiboreader.adapter.ArticleAdapter;
import com.dravivex.weiboreader.base.BaseActivity;
import com.dravivex.weiboreader.common.HttpRequestHelper;
import com.dravivex.weiboreader.entity.Article;
import com.dravivex.weiboreader.entity.Friend;
import com.dravivex.weiboreader.entity.Page;
import com.dravivex.weiboreader.util.Connectivity;
import com.dravivex.weiboreader.util.DeviceUtil;
import com.dravivex.weiboreader.util.Util;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.Header;

public class FriendPageActivity extends BaseActivity {

	private ArticleAdapter adapter;
	private PullToRefreshListView lv;
	/**
	 * Paging state shared by the request builder and the response handler; initPage updates it in
	 * place and the field is never reassigned.
	 */
	private Page<Article> page;
	private Friend friend;
	private ImageView ivTip;
	/**
	 * Panel shown instead of the list when a result code or an empty page leaves nothing to list;
	 * ivTip inside it sets which image is displayed.
	 */
	View noOpen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_page_activity);
		setTitle("个人主页");
		android.app.ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		loadingDialog = Util.createLoadingDialog(context, "加载中..");
		loadingDialog.show();
		// friend must be present, because its name, avatar and id are read below and in the
		// listeners with no null check.
		friend = (Friend) getIntent().getSerializableExtra("friend");
		noOpen = findViewById(R.id.nodata);
		ivTip = (ImageView) findViewById(R.id.iv_error_tip);
		View header = LayoutInflater.from(context).inflate(R.layout.friend_page_header, null);
		TextView tvUserName = (TextView) header.findViewById(R.id.tv_user_name);
		tvUserName.setText(friend.getUserName());
		ImageView ivUserAvatar = (ImageView) header.findViewById(R.id.user_avatar);
		ImageLoader.getInstance().displayImage(friend.getUserAvatar(), ivUserAvatar);
		View vHeader = header.findViewById(R.id.v_header_bg);
		// The header background is 0.46875 of the screen width; for example, a 1080 px wide
		// display gives (int) 506.25 = 506 px.
		int height = (int) (0.46875 * new DeviceUtil(context).getDisplayWidth());
		setLayoutHeight(vHeader, height);
		setNoDataValues();
		page = new Page<Article>();
		lv = (PullToRefreshListView) findViewById(R.id.lv_article);
		lv.getRefreshableView().addFooterView(footer);
		lv.getRefreshableView().addHeaderView(header);
		lv.setVisibility(View.GONE);
		adapter = new ArticleAdapter(context);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 1 is treated as the profile header and article rows begin at 2, so
				// position 2 maps to adapter item 0 and is marked read.
				if (position > 1 && position - 2 < adapter.getCount()) {
					Article article = (Article) adapter.getItem(position - 2);
					adapter.setReaded(position - 2);
					Intent intent = DetailActivity.createIntent(context, friend.getUserId(), article);
					startActivity(intent);
				}
			}
		});
		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadStart(false);
				page.initPage();
				getArticles();
			}
		});
		lv.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// When there are no further pages, the user gets a toast and no request is sent.
				if (page.hasMore()) {
					getArticles();
				} else {
					Toast.makeText(context, R.string.no_more_data_tip, Toast.LENGTH_SHORT).show();
				}

			}
		});
		getArticles();
	}

	/**
	 * Only views whose parent is a FrameLayout are resized, because the layout params are cast to
	 * FrameLayout.LayoutParams; with any other parent the call does nothing.
	 */
	public static void setLayoutHeight(View view, int height) {
		if (view.getParent() instanceof FrameLayout) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
			lp.height = height;
			view.setLayoutParams(lp);
			view.requestLayout();
		}
	}

	/**
	 * Fills the name, avatar and background views found in the activity's own layout, not those in
	 * the list header inflated in onCreate, so both copies show the friend.
	 */
	private void setNoDataValues() {
		TextView tvUserName = (TextView) findViewById(R.id.tv_user_name);
		tvUserName.setText(friend.getUserName());
		ImageView ivUserAvatar = (ImageView) findViewById(R.id.user_avatar);
		ImageLoader.getInstance().displayImage(friend.getUserAvatar(), ivUserAvatar);
		View vHeader = findViewById(R.id.v_header_bg);
		int height = (int) (0.46875 * new DeviceUtil(context).getDisplayWidth());
		setLayoutHeight(vHeader, height);
	}

	private void getArticles() {
		// Offline: no request is sent, and the dialog is closed and the list revealed so the
		// screen is not left on the spinner.
		if (!Connectivity.isConnected(context)) {
			Toast.makeText(context, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			loadingDialog.dismiss();
			lv.setVisibility(View.VISIBLE);
			return;
		}
		// A current page of 0 starts loading with false and any later page with true.
		if (page.getCurrentPage() == 0) {
			loadStart(false);
		} else {
			loadStart(true);
		}
		HttpRequestHelper.getInstance(context).getFriendsArticles(page, friend.getUserId(), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
				String content = new String(bytes);
				// Indicators stop before parsing, so they end even if parsing throws.
				loadEnd();
				lv.onRefreshComplete();

				try {
					page.initPage(Article.getPage(content));
					String resultCode = page.getResultCode();
					if ("000".equals(resultCode)) {// 访问成功
						lv.setVisibility(View.VISIBLE);
						noOpen.setVisibility(View.GONE);
						// A successful code with zero items still shows the tip panel, using the
						// no_person_data image.
						if (page.getList().size() == 0) {
							loadingDialog.dismiss();
							lv.setVisibility(View.GONE);
							ivTip.setImageResource(R.drawable.no_person_data);
							noOpen.setVisibility(View.VISIBLE);
						}
					} else if ("211".equals(resultCode)) {
						// Code 211 hides the list and shows the not_open_tip image; codes other
						// than 000, 210 and 211 leave visibility unchanged.
						lv.setVisibility(View.GONE);
						noOpen.setVisibility(View.VISIBLE);
						loadingDialog.dismiss();
						ivTip.setImageResource(R.drawable.not_open_tip);
					} else if ("210".equals(resultCode)) {
						// Code 210 gives the same panel as an empty successful page.
						loadingDialog.dismiss();
						lv.setVisibility(View.GONE);
						ivTip.setImageResource(R.drawable.no_person_data);
						noOpen.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// This runs outside the try, so the adapter is updated even when parsing fails,
				// using whatever list page holds; page 1 replaces the rows and later pages append.
				if (page.getCurrentPage() == 1)
					adapter.refresh(page.getList());
				else
					adapter.add(page.getList());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Rows already loaded are kept; the list is revealed and a network error is
				// reported.
				lv.onRefreshComplete();
				loadEnd();
				lv.setVisibility(View.VISIBLE);
				Toast.makeText(context, getString(R.string.network_error), Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
