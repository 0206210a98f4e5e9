/*
 * Sends the user's feedback with an optional contact. The send menu item refuses empty content;
 * otherwise the feedback is posted behind a loading dialog. A true result toasts the server's
 * message and closes the screen; any other answer toasts the message and keeps the text.
 */
package com.dravivex.weiboreader;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.dravivex.weiboreader.base.BaseActivity;
import com.dravivex.weiboreader.common.HttpRequestHelper;
import com.dravivex.weiboreader.entity.Message;
import com.dravivex.weiboreader.util.Util;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {

	private EditText etContent;
	private EditText etContact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("意见反馈");
		setContentView(R.layout.activity_feedback);
		loadingDialog = Util.createLoadingDialog(context, "正在提交..");
		etContent = (EditText) findViewById(R.id.et_content);
		etContact = (EditText) findViewById(R.id.et_contact);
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
			// Content is trimmed before the check, so text made only of whitespace counts as empty
			// and is never sent.
			String content = etContent.getText().toString().trim();
			if (TextUtils.isEmpty(content)) {
				Toast.makeText(context, "请输入反馈内容", Toast.LENGTH_SHORT).show();
				break;
			}
			loadingDialog.show();
			// The contact is trimmed and may be empty; it is sent whether or not the user filled
			// it in.
			HttpRequestHelper.getInstance(context).feedback(content, etContact.getText().toString().trim(), new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					loadingDialog.dismiss();
					try {
						Message msg = new Message(new JSONObject(new String(responseBody)));
						// On a true result the server's message is toasted, or a default thank-you
						// when the message is empty, and the screen closes.
						if (msg.isResult()) {
							Toast.makeText(context, TextUtils.isEmpty(msg.getMsg()) ? "感谢您的反馈" : msg.getMsg(), Toast.LENGTH_SHORT).show();
							finish();
						} else {
							// On a false result the text stays in place so the user can edit it
							// and send again.
							Toast.makeText(context, msg.getMsg(), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						// If the reply cannot be parsed, the dialog is already gone, no toast
						// appears and the screen stays open.
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					loadingDialog.dismiss();
					Toast.makeText(context, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				}
			});
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		// Handled items, including a send refused for empty content, return true.
		return true;
	}

}
