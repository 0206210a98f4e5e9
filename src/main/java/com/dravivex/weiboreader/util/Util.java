/*
 * Static helpers used across the app: dialog builders that the caller must show, a read-mode tip
 * popup, relative date text, the app version, a per-install UUID, object serialization to a file,
 * conversion of a bitmap to PNG bytes, Weibo-style character counting and an APK install intent.
 * Only the UUID keeps state, and it is stored through Preferences.
 */
package com.dravivex.weiboreader.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dravivex.weiboreader.common.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * 通用工具方法
 */
public class Util {
	private static final String TAG = "Util";

	/**
	 * 加载中对话框（未显示）
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(msg);
		return dialog;
	}

	/**
	 * 确认对话框：确定执行listener，取消关闭
	 */
	public static Dialog createConfrmDialog(Context context, String msg, DialogInterface.OnClickListener listener) {
		// The cancel button has no listener, so tapping it simply dismisses the dialog.
		return new AlertDialog.Builder(context).setMessage(msg)
				.setPositiveButton("确定", listener)
				.setNegativeButton("取消", null).create();
	}

	/**
	 * 版本更新对话框：立即更新执行listener，以后再说关闭
	 */
	public static Dialog createDialog(Context context, String msg, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context).setTitle("版本更新").setMessage(msg)
				.setPositiveButton("立即更新", listener)
				.setNegativeButton("以后再说", null).create();
	}

	/**
	 * 强制更新对话框：只能更新
	 */
	public static Dialog createForceDialog(Context context, String msg, DialogInterface.OnClickListener listener) {
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle("版本更新").setMessage(msg)
				.setPositiveButton("立即更新", listener).setCancelable(false).create();
		// Together with setCancelable(false), which blocks the back key, this blocks outside taps,
		// so the update button is the only way out.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * 阅读模式提示（未显示）
	 */
	public static PopupWindow showReadTip(Context context) {
		TextView tv = new TextView(context);
		tv.setText("点击这里切换到阅读模式");
		tv.setTextColor(Color.WHITE);
		tv.setBackgroundColor(0xcc000000);
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		tv.setPadding(pad, pad, pad, pad);
		PopupWindow pop = new PopupWindow(tv, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		pop.setOutsideTouchable(true);
		// A background drawable must be set for outside touches to dismiss the popup; a
		// transparent one keeps the look.
		pop.setBackgroundDrawable(new ColorDrawable(0x00000000));
		return pop;
	}

	/**
	 * 相对时间：刚刚、N分钟前、N小时前、昨天，否则日期
	 */
	public static String getRelativeDate(Context context, Date date) {
		if (date == null) {
			return "";
		}
		// A date in the future gives a negative difference and shows "刚刚". Integer division rounds
		// down, so 90 minutes, or 5,400,000 ms, shows as 1小时前.
		long diff = System.currentTimeMillis() - date.getTime();
		if (diff < 60 * 1000L) {
			return "刚刚";
		}
		if (diff < 60 * 60 * 1000L) {
			return diff / (60 * 1000L) + "分钟前";
		}
		if (diff < 24 * 60 * 60 * 1000L) {
			return diff / (60 * 60 * 1000L) + "小时前";
		}
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Past 24 hours, the date is checked against yesterday's calendar day, with the year
		// compared too so that Dec 31 and Jan 1 compare correctly. At 23:00, something from 25
		// hours earlier falls on yesterday and shows 昨天.
		if (cal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
				&& cal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
			return "昨天";
		}
		// The format uses the default locale and time zone.
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 设备唯一标识，首次生成后保存
	 */
	public static String getUUID(Context context) {
		String uuid = Preferences.getUUID();
		// The stored value "none" triggers a new random id, which is saved so every later call
		// returns the same id.
		if ("none".equals(uuid)) {
			uuid = UUID.randomUUID().toString();
			Preferences.saveUUID(uuid);
		}
		return uuid;
	}

	/**
	 * 对象序列化到文件
	 */
	public static void serializationOfObject(Object obj, File file) {
		// Parent directories are created first. The result of mkdirs is ignored, so a failure to
		// create them shows up as an IOException when the file is opened.
		file.getParentFile().mkdirs();
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			out.writeObject(obj);
			out.close();
		} catch (IOException e) {
			// Errors are only logged, so the caller cannot tell whether the write succeeded.
			Log.e(TAG, "serialization failed: " + file, e);
		}
	}

	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 has no effect. The bytes are taken before any
		// recycle frees the bitmap.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}

	/**
	 * 微博字数：全角字符算1，半角字符算0.5，向上取整
	 */
	public static long charCount(String s) {
		long half = 0;
		for (int i = 0; i < s.length(); i++) {
			// Characters below 128 add one half-unit and all others add two; the total is then
			// halved, rounding up. "ab中" gives 1+1+2 = 4, so 2, and "abc" gives 3, so also 2.
			half += s.charAt(i) < 128 ? 1 : 2;
		}
		return (half + 1) / 2;
	}

	/**
	 * 安装APK
	 */
	public static void installPkgByFile(Context context, String dir, String name) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(dir, name)), "application/vnd.android.package-archive");
		// FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
