/*
 * Posts an invitation to the app on Sina Weibo. The text starts as the invite text, or as the
 * app-share text when the "isShareApp" extra is true, and can be edited under a 140-character
 * counter. A sent app share is counted on the server.
 */
package com.dravivex.weiboreader;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivex.weiboreader.base.BaseActivity;
import com.dravivex.weiboreader.common.HttpRequestHelper;
import com.dravivex.weiboreader.share.ShareUtil;
import com.dravivex.weiboreader.util.AccessTokenKeeper;
import com.dravivex.weiboreader.util.Util;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

public class AddFriendEditActivity extends BaseActivity {

	private EditText et;
	private TextView tvWordsCnt;
	/**
	 * Read once in onCreate and fixed afterwards; it picks the title, the heading, the prefilled
	 * text and whether a successful send is counted on the server.
	 */
	private boolean isShareApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// A missing extra gives false, so the screen starts in invite mode.
		isShareApp = getIntent().getBooleanExtra("isShareApp", false);
		setTitle(isShareApp ? "分享应用" : "邀请好友");
		setContentView(R.layout.edit_share);
		// Replaces the generic loading dialog that BaseActivity.onCreate built, which is why
		// super.onCreate runs first.
		loadingDialog = Util.createLoadingDialog(context, "正在发布..");
		((TextView) findViewById(R.id.tv_title)).setText(isShareApp ? "把易博阅读推荐给微博好友" : "邀请微博好友一起来易博阅读");
		findViewById(R.id.iv_share_img).setVisibility(View.GONE);
		et = (EditText) findViewById(R.id.et_comment);
		tvWordsCnt = (TextView) findViewById(R.id.tv_words_count);
		findViewById(R.id.ib_cancel_words).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirm dialog appears only when there is text to clear; on an empty field
				// the button does nothing.
				if (!TextUtils.isEmpty(et.getText().toString())) {
					Util.createConfrmDialog(context, getString(R.string.confirm_delete), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							et.setText("");
						}
					}).show();
				}
			}
		});
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The count comes from Util.charCount, where an ASCII character is half a unit and
				// any other character is a whole unit, rounded up. "abc" counts as 2 and leaves
				// 138, and 140 Chinese characters leave 0.
				int res = (int) (140 - Util.charCount(et.getText().toString()));
				tvWordsCnt.setText(String.valueOf(res));
				// The counter is grey above zero and red at zero or below, but sending is refused
				// only when the count is negative, so a count of exactly 0 can still be sent.
				tvWordsCnt.setTextColor(res > 0 ? 0xffcfcfcf : 0xffff0000);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Set after the watcher so the counter starts from the prefilled text.
		et.setText(isShareApp ? ShareUtil.shareAppToSinaWeiboStr : ShareUtil.shareToFriendsSinaWeiboStr);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.share, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_menu_send:
			// The limit check parses the counter's text instead of counting again, so it relies on
			// the watcher having run at least once, which the prefilling setText in onCreate
			// ensures.
			if (Integer.valueOf(tvWordsCnt.getText().toString()) < 0) {
				Toast.makeText(context, "字数超过限制!", Toast.LENGTH_SHORT).show();
				break;
			}
			loadingDialog.show();
			ShareUtil.shareToWeibo(context, et.getText().toString(), "", new RequestListener() {
				@Override
				public void onComplete(String response) {
					loadingDialog.dismiss();
					Toast.makeText(context, getString(R.string.send_success), Toast.LENGTH_SHORT).show();
					// Only an app share is counted, and only after Weibo accepts the post. The
					// counting call is fired and not awaited, and the screen closes straight away.
					if (isShareApp)
						HttpRequestHelper.getInstance(context).shareAppCount(AccessTokenKeeper.readAccessToken(context).getUid(), ShareUtil.TARGET_SINAWEIBAO);
					finish();
				}

				@Override
				public void onWeiboException(WeiboException e) {
					// On failure the screen and its text stay, so the user can send again.
					e.printStackTrace();
					loadingDialog.dismiss();
					Toast.makeText(context, getString(R.string.send_failed), Toast.LENGTH_SHORT).show();
				}
			});
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		// Handled items return true, including a send refused for length.
		return true;
	}

}
