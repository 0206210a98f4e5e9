/*
 * Shows the app's about screen with its version name and five tappable rows: two open
 * BrowserActivity with a page URI from HttpRequestHelper and a title extra, one opens the store
 * listing for this package, one opens FeedbackActivity, and one runs an update check. The update
 * check posts a JSON body through HttpRequestHelper.checkUpdate. Its response handler passes the
 * body to doUpdate, which parses it into a Message. If the server reports an update, doUpdate
 * deletes any cached app_update.apk and shows a dialog whose button starts DownloadAppService with
 * the file name and download URL.
 */
package com.dravivex.weiboreader;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivex.weiboreader.common.HttpRequestHelper;
import com.dravivex.weiboreader.entity.Message;
import com.dravivex.weiboreader.util.DirUtil;
import com.dravivex.weiboreader.util.DownloadAppService;
import com.dravivex.weiboreader.util.Util;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends Activity implements View.OnClickListener {
	/**
	 * Holds this activity so anonymous handlers and dialog listeners, where this would mean the
	 * inner object, can use it as a Context; it is set in onCreate before any click can reach
	 * checkUpdate.
	 */
	private Activity mActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mActivity = this;
		setContentView(R.layout.activity_about);
		findViewById(R.id.ll_about).setOnClickListener(this);
		findViewById(R.id.ll_feedback).setOnClickListener(this);
		findViewById(R.id.ll_help).setOnClickListener(this);
		findViewById(R.id.ll_checkupdate).setOnClickListener(this);
		findViewById(R.id.ll_rate).setOnClickListener(this);
		
		TextView tvVersion = (TextView) findViewById(R.id.tv_version);
		tvVersion.setText("版本号:" + Util.getAppVersionName(this));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home, the up arrow enabled in onCreate, just finishes the activity and reports the item
		// as handled; every other item returns the superclass result.
		boolean isSelect = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
			break;
		default:
			isSelect = super.onOptionsItemSelected(item);
		}
		
		return isSelect;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_about:
				startActivity(new Intent(this, BrowserActivity.class).setData(HttpRequestHelper.getInstance(this).getAboutPage()).putExtra("title", "关于"));
			break;
		
			case R.id.ll_help:
				startActivity(new Intent(this, BrowserActivity.class).setData(HttpRequestHelper.getInstance(this).getHelpPage()).putExtra("title", "帮助"));
			break;
			
			case R.id.ll_rate :
				try {
					// The market scheme resolves only when a store app is installed; otherwise
					// startActivity throws ActivityNotFoundException and a short toast is shown
					// instead.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, "未安装应用市场", Toast.LENGTH_SHORT).show();
				}
			break;
			
			case R.id.ll_checkupdate :
				checkUpdate();
			break;
			
			case R.id.ll_feedback :
				startActivity(new Intent(this, FeedbackActivity.class));
			break;
		}
	}
	
	private void checkUpdate() {
		try {
			// The request body carries id, name, ver (the installed version name) and os; put can
			// throw JSONException, which the broad catch below only logs, so in that case no
			// request is sent.
			JSONObject obj = new JSONObject();
			obj.put("id", 0);
			obj.put("name", HttpRequestHelper.encode(""));
			obj.put("ver", Util.getAppVersionName(mActivity));
			obj.put("os", 1);
			
			HttpRequestHelper.getInstance(mActivity).checkUpdate(obj.toString(), new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					// The body is decoded with the platform default charset; a body that is not
					// JSON ends in doUpdate's JSONException catch, and the user sees nothing.
					String data = new String(responseBody);
					doUpdate(data);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					// A network failure only shows a toast and is not retried.
					Toast.makeText(mActivity, getString(R.string.network_error), Toast.LENGTH_LONG).show();
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void doUpdate(String data) {
		try {
			final Message msg = new Message(new JSONObject(data));
			// There are three outcomes: a true result with data shows a dialog, a true result with
			// null data does nothing, and a false result shows the server's msg in a toast.
			if (msg.isResult()) {
				if (msg.getData() != null) {
					// getString and getBoolean throw JSONException when a key is missing, which
					// skips the dialog and only logs the trace.
					String info = msg.getData().getString("update_message");
					boolean forceUpdate = msg.getData().getBoolean("force_update");
					final String apkUrl = msg.getData().getString("download_url");
					
					// Deletes an earlier app_update.apk from the cache directory before offering
					// the new download, which the service is given under the same name below.
					DownloadAppService.delFile(DirUtil.getStoragePath(DirUtil.CACHE_PATH)+ File.separator + "app_update.apk");
					if (forceUpdate) {
						// Both branches start the same download intent; they differ only in
						// whether Util builds the forced dialog or the normal one.
						Dialog dialog = Util.createForceDialog(mActivity, info, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								Intent i = new Intent(mActivity, DownloadAppService.class);
								i.putExtra("apkName", "app_update.apk");
								i.putExtra("apkUrl", apkUrl);
								mActivity.startService(i);
							}
						});
						dialog.show();
						
					} else {
						Dialog dialog = Util.createDialog(mActivity, info, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								Intent i = new Intent(mActivity,DownloadAppService.class);
								i.putExtra("apkName", "app_update.apk");
								i.putExtra("apkUrl", apkUrl);
								mActivity.startService(i);
							}
						});
						dialog.show();
					}
				}
			} else {
				Toast.makeText(mActivity, msg.getMsg(), Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
