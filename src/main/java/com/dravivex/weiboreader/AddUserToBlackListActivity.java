/*
 * Blocks friends who mentioned an article. The "users" extra lists the article's friends in a
 * multiple-choice list; the send menu item refuses an empty choice, otherwise adds each checked
 * friend to the block list for the "newsid" article. When every answer is in, the server's last
 * message is toasted, both article lists are marked for refresh and the screen closes.
 */
package com.dravivex.weiboreader;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dravivex.weiboreader.base.BaseActivity;
import com.dravivex.weiboreader.common.HttpRequestHelper;
import com.dravivex.weiboreader.entity.Friend;
import com.dravivex.weiboreader.entity.Message;
import com.dravivex.weiboreader.util.Util;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class AddUserToBlackListActivity extends BaseActivity {

	private ArrayList<Friend> users;
	private String newsId;
	private ListView lv;
	/** Requests sent and not yet answered. */
	private int pending;
	private String lastMsg;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("添加至黑名单");
		loadingDialog = Util.createLoadingDialog(context, "正在提交..");
		newsId = getIntent().getStringExtra("newsid");
		users = (ArrayList<Friend>) getIntent().getSerializableExtra("users");
		ArrayList<String> names = new ArrayList<String>();
		for (Friend friend : users)
			names.add(friend.getUserName());
		lv = new ListView(context);
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// checked_single_item is a CheckedTextView, so the list checks the rows itself.
		lv.setAdapter(new ArrayAdapter<String>(context, R.layout.checked_single_item, R.id.cb_item, names));
		setContentView(lv);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.feedback, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_menu_send:
			ArrayList<Friend> checked = new ArrayList<Friend>();
			for (int i = 0; i < users.size(); i++)
				if (lv.isItemChecked(i))
					checked.add(users.get(i));
			if (checked.isEmpty()) {
				Toast.makeText(context, "请选择要屏蔽的用户", Toast.LENGTH_SHORT).show();
				break;
			}
			loadingDialog.show();
			pending = checked.size();
			for (Friend friend : checked) {
				HttpRequestHelper.getInstance(context).addUserToBlackList(friend.getUserId(), friend.getUserName(), newsId, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							lastMsg = new Message(new JSONObject(new String(responseBody))).getMsg();
						} catch (Exception e) {
							e.printStackTrace();
						}
						answered();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						lastMsg = getString(R.string.network_error);
						answered();
					}
				});
			}
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void answered() {
		if (--pending > 0)
			return;
		loadingDialog.dismiss();
		Toast.makeText(context, lastMsg, Toast.LENGTH_SHORT).show();
		HotFragment.needRefresh = true;
		NewFragment.needRefresh = true;
		finish();
	}

}
