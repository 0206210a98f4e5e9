/*
 * Gives its subclasses a context, a ready-made loading dialog and a hidden load-more footer, all
 * created in onCreate, so a subclass must call super.onCreate before touching any of them.
 * loadStart and loadEnd bracket a request: a first load blocks with the dialog, a paging load
 * shows the footer, and loadEnd hides both whichever one was shown.
 */
package com.dravivex.weiboreader.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.dravivex.weiboreader.R;
import com.dravivex.weiboreader.util.Util;

/**
 * 带加载对话框和“加载更多”底部视图的Activity基类
 */
public class BaseActivity extends Activity {
	protected Context context;
	protected Dialog loadingDialog;
	/** 列表底部加载更多，默认隐藏 */
	protected View footer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The context is the activity itself, which is what the dialogs and toasts need.
		context = this;
		loadingDialog = Util.createLoadingDialog(this, "加载中..");
		// The footer is inflated with no parent and is not attached here; it shows only once a
		// subclass adds it to a list.
		footer = LayoutInflater.from(this).inflate(R.layout.listview_loadmore_view, null);
		footer.setVisibility(View.GONE);
	}

	/**
	 * 开始加载：加载更多时显示底部视图，否则显示加载对话框
	 */
	protected void loadStart(boolean more) {
		if (more) {
			footer.setVisibility(View.VISIBLE);
		} else {
			loadingDialog.show();
		}
	}

	protected void loadEnd() {
		loadingDialog.dismiss();
		footer.setVisibility(View.GONE);
	}

	protected void showToastCenter(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
