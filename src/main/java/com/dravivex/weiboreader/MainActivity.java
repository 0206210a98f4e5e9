/*
 * Runs the two-tab home screen: a ViewPager with hot and new fragments, a RadioGroup of tab titles
 * and an underline indicator that follow each other, plus two action-bar spinners that choose a
 * time window for the current tab. The `type` field is set whenever a page is selected, and it
 * decides which fragment gets spinner choices and tab re-clicks through MainFragmentAdapter.
 * onCreate can start an update check and also fetches user config over HTTP. An update reply can
 * open a dialog that starts DownloadAppService. The options menu opens other screens or a share
 * popup that is built once and reused.
 */
package com.dravivex.weiboreader;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.dravivex.weiboreader.base.MApplication;
import com.dravivex.weiboreader.common.HttpRequestHelper;
import com.dravivex.weiboreader.entity.Message;
import com.dravivex.weiboreader.entity.NewsFilter;
import com.dravivex.weiboreader.entity.ShowShare;
import com.dravivex.weiboreader.share.ShareUtil;
import com.dravivex.weiboreader.util.AccessTokenKeeper;
import com.dravivex.weiboreader.util.Constants;
import com.dravivex.weiboreader.util.DirUtil;
import com.dravivex.weiboreader.util.DownloadAppService;
import com.dravivex.weiboreader.util.Util;
import com.dravivex.weiboreader.widget.viewpagerindicator.UnderlinePageIndicator;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Honeycomb is the target level because getActionBar, ActionBar.LayoutParams and
 * ArrayAdapter.addAll used below need it.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainActivity extends FragmentActivity implements View.OnClickListener {
	private MainFragmentAdapter adapter;
	private UnderlinePageIndicator mIndicator;
	private ViewPager pager;
	private RadioGroup rgTitle;
	private Spinner mActionbarSpinnerHot, mActionbarSpinnerNew;
	private ActionBar actionBar;
	private PopupWindow popupWindow ;
	private ArrayList<ShowShare> shareItems;
	private Context context;
	private PopupWindow readTipPop;
	Dialog exitDialog;
	
	/**
	 * Current tab: TYPE_HOT for page 0, TYPE_NEW for page 1. Only onPageSelected writes it; the
	 * tab-click listeners and the spinner listener read it.
	 */
	private int type=Constants.TYPE_HOT;
	/**
	 * Tab type seen at the last tab click. When a click finds it equal to `type`, the tab already
	 * shown was tapped again and that fragment's setPostion runs; otherwise the click only records
	 * the new type.
	 */
	private int preType=Constants.TYPE_HOT;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		context = this;

		actionBar = this.getActionBar();

		actionBar.show();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setHomeButtonEnabled(false);

		// The application-wide flag decides whether the network update check runs at all.
		if (MApplication.needCheckUpdate)
			checkUpdate();
		
		// Must come after actionBar is set, because initSpinner installs the spinners as the
		// action bar's custom view.
		initSpinner();
		mIndicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
		pager = (ViewPager) findViewById(R.id.pager);
		rgTitle=(RadioGroup) findViewById(R.id.rg_title);

		adapter = new MainFragmentAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		
		findViewById(R.id.rb_hot).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicking a different tab first fires onCheckedChanged, which moves the pager and
				// updates `type`, so only a repeat tap on the current tab reaches setPostion.
				if(preType==type){
					adapter.setPostion(type);
				}else{
					preType=type;
				}
			}
		});
		findViewById(R.id.rb_new).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(preType==type){
					adapter.setPostion(type);
				}else{
					preType=type;
				}
			}
		});
		rgTitle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Child index is taken as the page index, so the radio buttons must be
				// RadioButtons laid out in page order. The checked one gets the pressed color and
				// moves the pager; the others get the default color.
				for(int i =0;i<group.getChildCount();i++){
					RadioButton rb=(RadioButton) group.getChildAt(i);
					if(rb.getId()==checkedId){
						rb.setTextColor(getResources().getColor(R.color.home_tab_text_color_press));
						pager.setCurrentItem(i);
					}else{
						rb.setTextColor(getResources().getColor(R.color.home_tab_text_color_default));
					}
				}				
			}
		});

		// Bind the title indicator to the adapter
		mIndicator.setViewPager(pager);
		mIndicator.setFades(false);
		mIndicator.setSelectedColor(getResources().getColor(R.color.home_tab_text_color_press));
		// The listener goes on the indicator, not the pager, because the indicator is bound to the
		// pager and passes page changes on.
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Keeps the title tabs in step when the user swipes. Checking the button calls
				// setCurrentItem with the page already shown.
				RadioButton rb=(RadioButton) rgTitle.getChildAt(position);
				rb.setChecked(true);
				// Hides both spinners, then shows only the one for the selected page. For example,
				// position 1 sets TYPE_NEW and shows the new spinner.
				mActionbarSpinnerHot.setVisibility(View.GONE);
				mActionbarSpinnerNew.setVisibility(View.GONE);
				if(position==0){
					type=Constants.TYPE_HOT;
					mActionbarSpinnerHot.setVisibility(View.VISIBLE);
				}else{
					type=Constants.TYPE_NEW;
					mActionbarSpinnerNew.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		// Requested once the views are set up; the reply is handled asynchronously.
		getUserConfig();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed and opens a new confirmation dialog on each press.
		// Confirming finishes the activity and ends the process. Other keys go to super.
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitDialog=Util.createConfrmDialog(context, "退出应用？", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
				}
			});
			exitDialog.show();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private void initSpinner() {
		// Inflated with no parent; the layout params are given later, when the view becomes the
		// action bar's custom view.
		View actionbarLayout = LayoutInflater.from(this).inflate(
				R.layout.when_menu, null);
		// spinner
		mActionbarSpinnerHot = (Spinner) actionbarLayout
				.findViewById(R.id.action_bar_spinner);
		mActionbarSpinnerNew = (Spinner) actionbarLayout
				.findViewById(R.id.action_bar_spinner_new);

		// The array entries are compared literally in SpinnerItemSelectedListener, so this text
		// and those literals must match exactly.
		String[] mItems = getResources().getStringArray(R.array.spinner_menu_new);
		ArrayAdapter<String> adapterNew = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_dropdown_item);
		adapterNew.addAll(mItems);
		adapterNew.notifyDataSetChanged();

		String[] mItemsHot  = getResources().getStringArray(R.array.spinner_menu_hot);
		ArrayAdapter<String> adapterHot = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_dropdown_item);
		adapterHot.addAll(mItemsHot);
		adapterHot.notifyDataSetChanged();

		mActionbarSpinnerHot.setAdapter(adapterHot);
		// One listener class serves both spinners. It tells them apart by the current `type`, not
		// by which spinner fired.
		mActionbarSpinnerHot.setOnItemSelectedListener(new SpinnerItemSelectedListener());

		mActionbarSpinnerNew.setAdapter(adapterNew);
		mActionbarSpinnerNew.setOnItemSelectedListener(new SpinnerItemSelectedListener());

		actionBar.setDisplayShowCustomEnabled(true);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT, 
				ActionBar.LayoutParams.MATCH_PARENT);
		// WRAP_CONTENT width with right gravity places the spinners at the right end of the action
		// bar.
		params.gravity =  Gravity.RIGHT;
		actionBar.setCustomView(actionbarLayout, params);

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean flag = true;
		switch (id) {
		case R.id.action_account_manage:
			// Stores this activity in an application-wide static before AccountActivity opens.
			MApplication.mainActivity = this;
			startActivity(new Intent(context, AccountActivity.class));
			break;

		case R.id.action_friends:
			startActivity(new Intent(context, FriendsListActivity.class));
			break;
		case R.id.action_read_history:
			// check whether logged in
			Oauth2AccessToken token = AccessTokenKeeper.readAccessToken(context);

			// The history screen opens only when the stored token has a valid session; otherwise a
			// toast asks the user to log in.
			if (token.isSessionValid()) {
				startActivity(new Intent(context, HistoryActivity.class));
			} else {
				Toast.makeText(context, getString(R.string.pls_login_weibo), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.action_share:
			// shareItems and the popup are built together, so the click positions in
			// shareItemClickListener index the same list the popup shows.
			if (popupWindow == null) {
				shareItems = ShareUtil.getShowAppShareItem(context);
				popupWindow = ShareUtil.doShare(context, shareItemClickListener, shareItems);
			}
			popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.action_setting:
			startActivity(new Intent(context, SettingActivity.class));
			break;
		case R.id.action_about:
			startActivity(new Intent(this,AboutActivity.class));
			break;
		default:
			// Unknown ids go to super, and its result is returned.
			flag = super.onOptionsItemSelected(item);
			break;
		}
		return flag;
	}
	
	private void dismissPopupWindow() {
		if (popupWindow != null && popupWindow.isShowing())
			popupWindow.dismiss();
	}

	/**
	 * `position` indexes shareItems. The Weibo choice opens AddFriendEditActivity flagged as an
	 * app share. Each WeChat choice shares a page through ShareUtil, then reports a share count to
	 * the server with the stored token's uid and the target.
	 */
	AdapterView.OnItemClickListener shareItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> paramAdapterView, View paramView,
				int position, long paramLong) {
			Oauth2AccessToken token = AccessTokenKeeper.readAccessToken(context);
			ShowShare ss = shareItems.get(position);
			//判断用户点击了哪一个分享渠道
			switch (ss.getType()) {
			case Constants.SHARE_SINA_WEIBO:
				Intent intent = new Intent(context,AddFriendEditActivity.class);
				intent.putExtra("isShareApp", true);
				startActivity(intent);
				break;
			case Constants.SHARE_WEIXIN:
				ShareUtil.shareToWechat(context,"换个姿势看微博","不要让机器算法来“猜你喜欢”了，用【微览】＋新浪微博关注来创造自己的每日新闻。","http://www.app-maker.example/reader/","");
				HttpRequestHelper.getInstance(context).shareAppCount(token.getUid(), ShareUtil.TARGET_WEICHAT);
				break;
			case Constants.SHARE_WEIXIN_CIRCLE:
				ShareUtil.shareWechatMoments(context,ShareUtil.shareAppToWeichatMetionStr,ShareUtil.shareAppToWeichatMetionStr,"http://www.app-maker.example/reader/","");
				HttpRequestHelper.getInstance(context).shareAppCount(token.getUid(), ShareUtil.TARGET_WEICHATMOMENTS);
				break;
			default:
				break;
			}
			
			// Runs after every item, including unknown types, so the popup always closes on a
			// pick.
			dismissPopupWindow();
		}
	};

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
			// Calls setOptionalIconsVisible on the framework's MenuBuilder by reflection so
			// overflow items show their icons. Any failure is ignored and the menu stays as it is.
			if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
				try {
					Method m = menu.getClass().getDeclaredMethod(
							"setOptionalIconsVisible", boolean.class);
					m.setAccessible(true);
					m.invoke(menu, true);
				} catch (Exception e) {
				}
			}
		}
		return super.onMenuOpened(featureId, menu);
	}

	/**
	 * Sends a JSON request with id 0, an encoded empty name, the app version name and os 1.
	 * Network failure is silently ignored; errors while building the request are printed.
	 */
	private void checkUpdate() {
		try {
			JSONObject obj = new JSONObject();
			obj.put("id", 0);
			obj.put("name", HttpRequestHelper.encode(""));
			obj.put("ver", Util.getAppVersionName(context));
			obj.put("os", 1);

			HttpRequestHelper.getInstance(context).checkUpdate(
					obj.toString(), new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int arg0, Header[] arg1,
								byte[] arg2) {
							// Decodes the reply with the platform default charset.
							String content = new String(arg2);
							doUpdate(content);
						}

						@Override
						public void onFailure(int arg0, Header[] arg1,
								byte[] arg2, Throwable arg3) {
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void doUpdate(String content) {
		try {
			Message msg = new Message(new JSONObject(content));
			// Goes on only when the reply reports success and has data. A missing update_message,
			// force_update or download_url key throws a JSONException, which the catch below
			// prints.
			if (msg.isResult() && msg.getData() != null) {
				String text=msg.getData().getString("update_message");
				boolean forceUpdate=msg.getData().getBoolean("force_update");
				final String apkUrl=msg.getData().getString("download_url");
				// Removes any earlier cached app_update.apk before offering the download, because
				// the service is told to save under that same name.
				DownloadAppService.delFile(DirUtil.getStoragePath(DirUtil.CACHE_PATH) + File.separator + "app_update.apk");
				// The forced and normal dialogs start the same download service with the same
				// extras; they differ only in which Util dialog builder is used.
				if(forceUpdate){
					Dialog dialog=Util.createForceDialog(context, text, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(context, DownloadAppService.class);
							i.putExtra("apkName", "app_update.apk");
							i.putExtra("apkUrl", apkUrl);
							context.startService(i);
						}
					});
					dialog.show();
				}else{
					Dialog dialog=Util.createDialog(context, text, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(context, DownloadAppService.class);
							i.putExtra("apkName", "app_update.apk");
							i.putExtra("apkUrl", apkUrl);
							context.startService(i);
						}
					});
					dialog.show();
				}
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void getUserConfig(){
		HttpRequestHelper.getInstance(context).getUserConfig(new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					Message msg = new Message(new JSONObject(new String(arg2)));
					// The instance is not kept; the reply data is only passed to its constructor.
					new NewsFilter(msg.getData());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				
			}
		});
	}

	/**
	 * Turns the selected label into a WHEN constant for the current tab and passes it to the
	 * adapter. A label with no match for that tab does nothing. For example, with TYPE_NEW "8小时内"
	 * gives WHEN_8H, while with TYPE_HOT the same label matches no branch.
	 */
	private class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			String when = parent.getItemAtPosition(position).toString();

			if(type==Constants.TYPE_HOT){
				if (when.equals("今天"))
					adapter.changeWhen(type,Constants.WHEN_TODAY);
				if (when.equals("24小时内"))
					adapter.changeWhen(type,Constants.WHEN_24H);
				if (when.equals("48小时内"))
					adapter.changeWhen(type,Constants.WHEN_48H);
				if (when.equals("昨天"))
					adapter.changeWhen(type,Constants.WHEN_YESTERDAY);
				if (when.equals("最近两天"))
					adapter.changeWhen(type,Constants.WHEN_2D);
				if (when.equals("最近一周"))
					adapter.changeWhen(type,Constants.WHEN_WEEK);
			}
			
			if(type==Constants.TYPE_NEW){
				if (when.equals("今天"))
					adapter.changeWhen(type,Constants.WHEN_TODAY);
				if (when.equals("24小时内"))
					adapter.changeWhen(type,Constants.WHEN_24H);
				if (when.equals("8小时内"))
					adapter.changeWhen(type,Constants.WHEN_8H);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}
	
}
