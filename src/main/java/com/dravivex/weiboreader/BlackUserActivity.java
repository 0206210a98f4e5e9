/*
 * Lists the user's block list with each blocked user's name and avatar. Tapping a row asks for
 * confirmation and then removes that user; the list reloads after the server answers. An empty
 * list shows the empty panel instead.
 */
package com.dravivex.weiboreader;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivex.weiboreader.base.BaseActivity;
import com.dravivex.weiboreader.common.HttpRequestHelper;
import com.dravivex.weiboreader.entity.BlackUser;
import com.dravivex.weiboreader.entity.Message;
import com.dravivex.weiboreader.util.Util;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class BlackUserActivity extends BaseActivity {

	/**
	 * It starts empty so the adapter can report zero rows before the first load. Each load
	 * replaces the reference, and the adapter reads this field on every call, so it always sees
	 * the current list.
	 */
	private ArrayList<BlackUser> users = new ArrayList<BlackUser>();
	private BlackUserAdapter adapter;
	private ListView lv;
	private View noData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("黑名单");
		setContentView(R.layout.friends_activity);
		noData = findViewById(R.id.nodata);
		lv = (ListView) findViewById(R.id.lv_friends);
		adapter = new BlackUserAdapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position indexes users directly because the list has no header and the
				// adapter's rows map one to one onto users.
				final BlackUser user = users.get(position);
				Dialog dialog = Util.createConfrmDialog(context, "确定将" + user.getTargetUserName() + "移出黑名单？", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						remove(user);
					}
				});
				dialog.show();
			}
		});
		// The list loads once at creation. After that it reloads only when a removal succeeds.
		getBlackList();
	}

	private void getBlackList() {
		// Passing false shows the blocking dialog rather than the footer, since this is always a
		// full reload.
		loadStart(false);
		HttpRequestHelper.getInstance(context).getBlackList(new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				loadEnd();
				try {
					// If the body fails to parse, the old list and the current visibility stay as
					// they were, and only the stack trace is printed.
					users = BlackUser.getUsers(new String(responseBody));
					adapter.notifyDataSetChanged();
					// Exactly one of the empty panel and the list is visible after a successful
					// load.
					noData.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
					lv.setVisibility(users.isEmpty() ? View.GONE : View.VISIBLE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				loadEnd();
				Toast.makeText(context, getString(R.string.network_error), Toast.LENGTH_LONG).show();
			}
		});
	}

	private void remove(BlackUser user) {
		// No loading dialog is shown while a removal runs. A network failure only toasts, and the
		// list is left unchanged.
		HttpRequestHelper.getInstance(context).removeUserToBlackList(user.getTargetUserId(), user.getTargetUserName(), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					Message msg = new Message(new JSONObject(new String(responseBody)));
					Toast.makeText(context, msg.getMsg(), Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The reload sits outside the try, so it runs even when the reply cannot be parsed
				// and whatever result the server reported.
				getBlackList();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(context, getString(R.string.network_error), Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Rows from friends_listview_item, reading the activity's current users list.
	 */
	class BlackUserAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id because users carries no stable key for the
			// adapter.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A recycled row is reused as is. The name and avatar are set on every call so that a
			// reused row does not keep the previous user.
			if (view == null)
				view = LayoutInflater.from(context).inflate(R.layout.friends_listview_item, null);
			BlackUser user = users.get(position);
			((TextView) view.findViewById(R.id.tv_user_name)).setText(user.getTargetUserName());
			// The avatar loads asynchronously into the row's ImageView.
			ImageLoader.getInstance().displayImage(user.getTargetUserAvatar(), (ImageView) view.findViewById(R.id.iv_avatar));
			return view;
		}
	}

}
