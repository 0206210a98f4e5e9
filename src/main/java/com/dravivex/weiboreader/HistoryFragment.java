/*
 * Shows the user's reading history in a pull-to-refresh list with load-more paging and an empty
 * panel that retries when tapped. Every load goes through getArticles, which does nothing when
 * offline or while a request is pending (isLoading), and otherwise passes the shared page to the
 * history request. isRefresh is set by the listener that triggered the load; its value when the
 * request is sent decides whether the response replaces or appends rows. Other code can set the
 * static needRefresh so that the next onResume reloads, or can call refresh directly.
 */
package com.dravivex.weiboreader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dravivex.weiboreader.adapter.ArticleAdapter;
import com.dravivex.weiboreader.common.HttpRequestHelper;
import com.dravivex.weiboreader.entity.Article;
import com.dravivex.weiboreader.entity.Page;
import com.dravivex.weiboreader.util.Connectivity;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

/**
 * 历史消息主界面
 */
@SuppressLint("ValidFragment")
public class HistoryFragment extends Fragment {

	private ArticleAdapter adapter;// ListView 的适配器
	private PullToRefreshListView lv;// ListView
	private Context context;// 上下文
	private View loading;
	private View footer;// 底部布局
	/**
	 * Static, so it is shared by all instances and can be set without a reference to this
	 * fragment; onResume clears it after reloading.
	 */
	public static boolean needRefresh = false;// 是否需要刷新
	private Page<Article> page = new Page<Article>();
	private boolean isRefresh = true;// 是否顶部刷新
	/**
	 * Set before a request and cleared in both callbacks, so a second load started while one is
	 * pending is dropped.
	 */
	private boolean isLoading = false;
	private View nodata;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept in a field because onCreateView and the callbacks need it, for example to build the
		// adapter and show toasts.
		context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_hot, null);
		footer = inflater.inflate(R.layout.listview_loadmore_view, null);// 底部溢屏布局
		// The footer stays hidden until load-more starts and is hidden again on success.
		footer.setVisibility(View.GONE);
		loading = view.findViewById(R.id.loading);
		lv = (PullToRefreshListView) view.findViewById(R.id.lv_article);
		lv.setVisibility(View.GONE);
		adapter = new ArticleAdapter(context);
		adapter.isHistory(true);
		lv.getRefreshableView().addFooterView(footer);
		lv.setAdapter(adapter);
		nodata=view.findViewById(R.id.nodata);
		nodata.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Retries only when the current page holds no items; a tap while rows are present
				// does nothing.
				if(page!=null&&page.getList().size()==0){
					nodata.setVisibility(View.GONE);
					loading.setVisibility(View.VISIBLE);
					page.initPage();
					getArticles();
				}
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter index is the position minus 1, so position 1 opens article 0; the
				// detail screen receives an empty user id.
				Article article = (Article) adapter.getItem(position - 1);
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
				// When there are no more pages, reaching the end does nothing and shows no toast.
				if (page.hasMore()) {
					isRefresh = false;
					footer.setVisibility(View.VISIBLE);
					getArticles();
				}

			}
		});

		getArticles();
		return view;
	}

	private void getArticles() {
		// The offline check runs before the isLoading guard, so it stops the refresh animation
		// even while a request is pending.
		if (!Connectivity.isConnected(context)) {
			loading.setVisibility(View.GONE);
			footer.setVisibility(View.GONE);
			lv.onRefreshComplete();
			lv.setVisibility(View.VISIBLE);
			Toast.makeText(context, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			return;
		}
		if (isLoading) {
			return;
		}
		isLoading = true;
		final boolean replace = isRefresh;
		HttpRequestHelper.getInstance(context).getHistoryList(page, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
				String content = new String(bytes);
				isLoading = false;
				lv.onRefreshComplete();
				loading.setVisibility(View.GONE);
				if (footer != null) {
					footer.setVisibility(View.GONE);
				}
				// A parse failure leaves page and the rows as they were and says so.
				try {
					page.initPage(Article.getHistoryPage(content));
				} catch (Exception e) {
					e.printStackTrace();
					onFailure(statusCode, headers, bytes, e);
					return;
				}
				if (replace)
					adapter.refresh(page.getList());
				else
					adapter.add(page.getList());
				if (adapter.getCount() == 0)
					nodata.setVisibility(View.VISIBLE);
				lv.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				isLoading = false;
				lv.onRefreshComplete();
				lv.setVisibility(View.VISIBLE);
				loading.setVisibility(View.GONE);
				footer.setVisibility(View.GONE);
				Toast.makeText(context, getString(R.string.network_error), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * 刷新历史消息列表
	 */
	public void refresh() {
		// Reloads from the first page and replaces the rows.
		isRefresh = true;
		page.initPage();
		getArticles();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads only when a request can start now; otherwise the flag stays for the next resume.
		// It is cleared right after the async request is started, not when its response arrives.
		if (needRefresh && !isLoading && Connectivity.isConnected(context)) {
			refresh();
			needRefresh = false;
		}
	}

}
