/*
 * Lets the user repost a weibo described by the Mention passed in the intent. onCreate builds the
 * views, wires a clear button and a remaining-character counter, then fetches the weibo's JSON to
 * fill a preview image, the original text and a prefilled repost text. The send menu item reads
 * the counter back from tvWordsCnt to block overlong text, then posts the repost behind a loading
 * dialog. Success closes the screen, and failure keeps it open with the text intact.
 */
package com.dravivex.weiboreader;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivex.weiboreader.base.BaseActivity;
import com.dravivex.weiboreader.common.HttpRequestHelper;
import com.dravivex.weiboreader.entity.Mention;
import com.dravivex.weiboreader.util.Util;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于转发评论的编辑界面
 * 
 */
public class CommentEditActivity extends BaseActivity {

	/**
	 * Holds this activity so the anonymous listeners can use it for dialogs and toasts.
	 */
	private Context context;

	// 转发的目标
	private Mention mention;
	// 显示评论微博的图片
	private ImageView iv;
	// 显示评论微博的文字
	private TextView tvTitle;
	// 输入转发内容的EditText
	private EditText et;
	// 显示剩余字数
	private TextView tvWordsCnt;

	/**
	 * Created once in onCreate, shown just before the repost request and dismissed in both of its
	 * callbacks.
	 */
	private Dialog loadingDialog;

	/**
	 * Reassigned with a new confirm dialog on every clear-button click that finds text.
	 */
	Dialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("转发到新浪微博");
		this.context = this;
		setContentView(R.layout.edit_comment);
		loadingDialog = Util.createLoadingDialog(this, "正在发布..");
		// Must be present: getWeiboInfo and the send action call its methods without a null check.
		mention = (Mention) getIntent().getSerializableExtra("mention");

		iv = (ImageView) findViewById(R.id.iv_share_img);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		et = (EditText) findViewById(R.id.et_comment);
		tvWordsCnt = (TextView) findViewById(R.id.tv_words_count);
		// 取消按钮
		View btnCancelWords = findViewById(R.id.ib_cancel_words);

		btnCancelWords.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// Clicking with an empty field does nothing, so confirmation is only asked when
				// there is text to lose.
				if (!TextUtils.isEmpty(et.getText().toString())) {

					dialog = Util.createConfrmDialog(context, getString(R.string.confirm_delete),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									et.setText("");
								}
							});
					dialog.show();
				}
			}
		});

		et.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Remaining = 140 minus Util.charCount, so a count of 150 shows -10. The colour
				// turns red at 0 and below, but sending is only refused below 0.
				int res = (int) (140 - Util.charCount(et.getText().toString()));
				tvWordsCnt.setText(String.valueOf(res));
				tvWordsCnt.setTextColor(res > 0 ? 0xffcfcfcf : 0xffff0000);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Called last so the views and the text watcher exist before the response sets any text.
		getWeiboInfo();
	}

	private void getWeiboInfo() {
		HttpRequestHelper.getInstance(context).getWeiboInfo(mention.getWeiboId(),
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {

							JSONObject json = new JSONObject(new String(arg2));
							// finish() does not end this method, so parsing below still runs on
							// the same JSON.
							if (!json.isNull("error_code")) {
								if (json.getString("error_code").equals("20101")) {
									showToastCenter("获取微博失败，或该微博不存在");
									finish();
								}
							}

							// A retweeted_status means the target is itself a repost. The preview
							// shows the original, and the edit box is prefilled with the
							// reposter's text in the form "//@name:text".
							if (!json.isNull("retweeted_status")) {

								JSONObject status = json.getJSONObject("retweeted_status");

								// 获取图片
								if (!status.isNull("thumbnail_pic")) {
									String picUrl = status.getString("thumbnail_pic");
									ImageLoader.getInstance().displayImage(picUrl, iv);
									iv.setVisibility(View.VISIBLE);
								} else {
									iv.setVisibility(View.GONE);
									
								// When the original has no thumbnail, the preview falls back to a
								// picture from the outer weibo.
								if(!json.isNull("bmiddle_pic")){
								String picUrl = json.getString("thumbnail_pic");
								ImageLoader.getInstance().displayImage(picUrl, iv);
								iv.setVisibility(View.VISIBLE);	
								}else{iv.setVisibility(View.GONE);}
									
									
									
								}

								// 获取评论内容作为转发内容
								String postText = json.getString("text");
								// setText fires onTextChanged, so the counter immediately reflects
								// the prefilled text.
								et.setText("//@" + mention.getUserName() + ":" + postText);
								// 获取原微博
								tvTitle.setText(status.getString("text"));

							} else {

								// A plain weibo only fills the title and image. The edit box stays
								// empty for the user to write in.
								String postText = json.getString("text");
								tvTitle.setText(postText);

								if (!json.isNull("bmiddle_pic")) {
									String picUrl = json.getString("thumbnail_pic");
									ImageLoader.getInstance().displayImage(picUrl, iv);
									iv.setVisibility(View.VISIBLE);
								} else {
									iv.setVisibility(View.GONE);
								}
							}

						} catch (JSONException e) {
							// Parse errors are only logged, and any views already set keep their
							// values.
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
						// The failure body may be null. Only a JSON body with error 20101 closes
						// the screen, and other failures leave the preview unfilled.
						if (arg2 != null) {
							try {

								JSONObject json = new JSONObject(new String(arg2));
								if (!json.isNull("error_code")) {
									if (json.getString("error_code").equals("20101")) {
										showToastCenter("获取微博失败，或该微博不存在");
										finish();
									}
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.share, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here return true, and only unknown items are delegated to the superclass.
		boolean doSuper = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.action_menu_send:
				
				// Relies on the displayed counter instead of recounting, so a negative number
				// means the text exceeds 140.
				if (Integer.valueOf(tvWordsCnt.getText().toString()) < 0) {
					Toast.makeText(context, "字数超过限制!", Toast.LENGTH_SHORT).show();
					break;
				}
				loadingDialog.show();
				HttpRequestHelper.getInstance(context).repostWeibo(mention.getWeiboId(), et.getText().toString(),
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
								Toast.makeText(context, getString(R.string.send_success), Toast.LENGTH_SHORT).show();
								loadingDialog.dismiss();
								// Closing only on success leaves the typed text in place for a
								// retry after failure.
								finish();
							}

							@Override
							public void onFailure(int arg0, Header[] arg1, byte[] arg2,
									Throwable arg3) {
								loadingDialog.dismiss();
								Toast.makeText(context, getString(R.string.send_failed), Toast.LENGTH_SHORT).show();
							}
						});
				break;
			default:
				doSuper = super.onOptionsItemSelected(item);
				break;
		}
		return doSuper;
	}
}
