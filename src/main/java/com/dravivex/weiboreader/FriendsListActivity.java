/*
 * Lists the user's friends from a single request made in onCreate and opens a friend's page when a
 * row is tapped. getFriends sends the request with the shared page, and the response replaces or
 * appends adapter rows. The adapter's count then decides whether the empty panel or the list is
 * shown. The options menu offers up navigation and a screen for adding a friend.
 */
package com.dravivex.weiboreader;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dravivex.weiboreader.adapter.FriendsListAdapter;
import com.dravivex.weiboreader.base.BaseActivity;
import com.dravivex.weiboreader.common.HttpRequestHelper;
import com.dravivex.weiboreader.entity.Friend;
import com.dravivex.weiboreader.entity.Page;
import com.dravivex.weiboreader.util.Connectivity;
import com.dravivex.weiboreader.util.Util;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public class FriendsListActivity extends BaseActivity {

	private FriendsListAdapter adapter;
	/**
	 * Paging state read when the request is built and updated in place by initPage from the
	 * response.
	 */
	Page<Friend> page;
	private ListView lv;
	private View noData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		android.app.ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		page = new Page<Friend>();
		loadingDialog = Util.createLoadingDialog(context, "加载中..");
		setContentView(R.layout.friends_activity);
		setTitle("好友资讯");
		adapter = new FriendsListAdapter(context);
		lv = (ListView) findViewById(R.id.lv_friends);
		lv.addFooterView(footer);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// No header is added, so the click position is used directly as the adapter index.
				Friend friend = (Friend) adapter.getItem(position);
				Intent intent = new Intent(context, FriendPageActivity.class);
				// The key "friend" must match the one FriendPageActivity reads with
				// getSerializableExtra.
				intent.putExtra("friend", friend);
				startActivity(intent);
			}
		});
		noData = findViewById(R.id.nodata);
		getFriends();
	}

	/**
	 * Only onCreate calls this, and no refresh or load-more listener is set, so this screen
	 * requests only once.
	 */
	private void getFriends() {
		// Offline: shows a toast, closes the dialog and returns without a request.
		if (!Connectivity.isConnected(context)) {
			Toast.makeText(context, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			loadingDialog.dismiss();
			lv.setVisibility(View.VISIBLE);
			return;
		}
		if (page.getCurrentPage() == 0) {
			loadStart(false);
		} else {
			loadStart(false);
		}
		HttpRequestHelper.getInstance(context).getFriendsList(page, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
				loadEnd();
				try {
					page.initPage(Friend.getPage(new String(bytes)));
					// Page 1 replaces the rows; any other page is appended.
					if (page.getCurrentPage() == 1)
						adapter.refresh(page.getList());
					else
						adapter.add(page.getList());
					// Visibility depends on the adapter's total count, not on the size of the page
					// just parsed.
					if (adapter.getCount() == 0) {
						noData.setVisibility(View.VISIBLE);
						lv.setVisibility(View.GONE);
					} else {
						noData.setVisibility(View.GONE);
						lv.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// On failure, the list and empty panel keep whatever visibility they already had.
				loadEnd();
				Toast.makeText(context, getString(R.string.network_error), Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.friends, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_add_friend:
			startActivity(new Intent(context, AddFriendEditActivity.class));
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		// Both handled items break to here and report the event as consumed.
		return true;
	}

}
