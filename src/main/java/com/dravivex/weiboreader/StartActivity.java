/*
 * Launch screen that first registers or logs in with the app's own server, then either opens
 * MainActivity or offers Weibo login. onCreate calls initUserData: it registers when no usable key
 * is stored and logs in otherwise. registerHandler saves the new key and goes on to userLogin, and
 * both handlers start over when the server returns code 401. Unless the fromAccount extra is set,
 * the login button stays hidden and a message delayed by 3 seconds lets mHandler choose: a stored
 * valid Weibo token opens MainActivity, otherwise the button fades in. The Weibo login path ends
 * by posting message 1 to that same handler, which passes isFirstBind on to MainActivity.
 */
package com.dravivex.weiboreader;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.dravivex.weiboreader.base.MApplication;
import com.dravivex.weiboreader.common.HttpRequestHelper;
import com.dravivex.weiboreader.common.Preferences;
import com.dravivex.weiboreader.entity.Account;
import com.dravivex.weiboreader.entity.Action;
import com.dravivex.weiboreader.util.AccessTokenKeeper;
import com.dravivex.weiboreader.util.Connectivity;
import com.dravivex.weiboreader.util.Constants;
import com.dravivex.weiboreader.util.DirUtil;
import com.dravivex.weiboreader.util.DownloadAppService;
import com.dravivex.weiboreader.util.Util;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.User;
import com.sina.weibo.sdk.utils.LogUtil;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends Activity {
	/** 微博 Web 授权类，提供登录等功能 */
	private WeiboAuth mWeiboAuth;
	/** 显示认证后的信息，如 AccessToken */
	private Oauth2AccessToken mAccessToken;
	/** 注意：SsoHandler 仅当 SDK 支持 SSO 时有效 */
	private SsoHandler mSsoHandler;
	
	private Dialog loadingDialog;
	
	/**
	 * 微博应用的 AppKey
	 */
	private static final String appKey = "YOUR_APP_KEY";
	
	/**
	 * 接收Token时需要验证此与绑定应用里的回调地址一致
	 */
	private static final String redirectUrl = "http://api.reader-app.example/sina/callback";
	/**
	 * 申请AccessToken时需要一次申请所有需要的授权
	 */
	public static final String scope = "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write";
	
	/**
	 * Hidden at start in automatic mode. It is shown by mHandler when no valid token is stored, or
	 * by loginHandler when the server reports an expired authorization.
	 */
	private View btnGoLogin;
	
	private RequestListener mListener = new RequestListener() {
		
		@Override
		public void onComplete(String response) {
			
			if(!TextUtils.isEmpty(response)) {
				
				User user = User.parse(response);
				
				if(user != null){
					
					Preferences.setUserInfo(user.screen_name, user.avatar_hd);
					
					login(user);
					
				}else {
					Toast.makeText(context, response, Toast.LENGTH_LONG).show();
				}
			}
		}
		
		@Override
		public void onWeiboException(WeiboException e) {
			LogUtil.e("TAG", e.getMessage());
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	};
	
	
	private StartActivity context;
	/**
	 * Retry counters that start at 1 and are checked with count < 3. Three register failures in a
	 * row go 1→2 (retry), 2→3 (retry), then 3 gives the network error toast: three attempts in
	 * all. A 401 reply also uses up one count.
	 */
	private int regCount = 1;
	private int loginCount = 1;
	/**
	 * Taken from the fromAccount intent extra. When true, the button shows at once and no
	 * automatic jump is scheduled.
	 */
	private boolean isFromAccount = false;
	/**
	 * Stays false unless a Weibo login reads it from the server Account; it is forwarded to
	 * MainActivity under Constants.IS_FIRST_BIND.
	 */
	private boolean isFirstBind = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		setContentView(R.layout.activity_splash);
		isFromAccount = getIntent().getBooleanExtra("fromAccount", false);
		
		// The server handshake is asynchronous, so it runs alongside the 3 second delay set below
		// rather than before it.
		initUserData();
		
		loadingDialog = Util.createLoadingDialog(context, "正在登录..");
		
		mWeiboAuth = new WeiboAuth(context, appKey, redirectUrl, scope);
		
		btnGoLogin = findViewById(R.id.btn_go_login);
		btnGoLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSsoHandler = new SsoHandler(context, mWeiboAuth);
				mSsoHandler.authorize(new AuthListener());
				
			}
		});
		if(!isFromAccount){
			btnGoLogin.setVisibility(View.INVISIBLE);
			// Message 0 fires after 3000 ms; onDestroy removes it so a closed screen does not act
			// on it.
			mHandler.sendEmptyMessageDelayed(0, 3000);
		}else{
			//普通模式登录
			btnGoLogin.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * msg.what is never read, so message 0 from onCreate and message 1 from login are treated
	 * alike. The choice rests only on the token that AccessTokenKeeper has stored.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(context);
			// With no valid session the button fades in, and onAnimationEnd sets it visible again
			// once the animation ends.
			if(!accessToken.isSessionValid()){
				btnGoLogin.setVisibility(View.VISIBLE);
				Animation animation =  AnimationUtils.loadAnimation(context, R.anim.alpha_in);
				btnGoLogin.startAnimation(animation);
				animation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						btnGoLogin.setVisibility(View.VISIBLE);
						
					}
				});
			}else{
				// Opens the main screen with the current isFirstBind and removes this one from the
				// back stack.
				Intent intent = new Intent(context, MainActivity.class);
				intent.putExtra(Constants.IS_FIRST_BIND, isFirstBind);
				startActivity(intent);
				finish();
			}
		}
	};
	
	
	
	/**
	 * 微博认证授权回调类。
	 * 1. SSO 授权时，需要在 {@link #onActivityResult} 中调用 {@link SsoHandler#authorizeCallBack} 后，
	 *    该回调才会被执行。
	 * 2. 非 SSO 授权时，当授权结束后，该回调就会被执行。
	 * 当授权成功后，请保存该 access_token、expires_in、uid 等信息到 SharedPreferences 中。
	 */
	class AuthListener implements WeiboAuthListener {
		
		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			// Same token handling as the splash login: a valid session is saved and used to fetch
			// the profile. Otherwise a failure toast shows, with the code added when present.
			if (mAccessToken.isSessionValid()) {
				
				// 保存 Token 到 SharedPreferences
				AccessTokenKeeper.writeAccessToken(context, mAccessToken);

				UsersAPI mUsersAPI = new UsersAPI(mAccessToken);
				// A non-numeric uid would throw NumberFormatException here.
				long uid = Long.parseLong(mAccessToken.getUid());
				mUsersAPI.show(uid, mListener);
				
			} else {
				String code = values.getString("code");
				String message = "授权失败！";
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		public void onCancel() {
			loadingDialog.dismiss();
			Toast.makeText(context, "授权取消！", Toast.LENGTH_LONG).show();
		}
		
		@Override
		public void onWeiboException(WeiboException e) {
			loadingDialog.dismiss();
			Toast.makeText(context, "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 当 SSO 授权 Activity 退出时，该函数被调用。
	 * 
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		  // SSO 授权回调
        // 重要：发起 SSO 登陆的 Activity 必须重写 onActivityResult
        if (mSsoHandler != null) {
            // Passes the SSO result to the handler from the last button tap, which then calls
            // AuthListener.
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
	}
	private void login(User user) {
		loadingDialog.show();
		try{
			// Sends the Weibo user id and the token that AuthListener stored; the reply is parsed
			// as a Message for the result flag and again as an Account.
			HttpRequestHelper.getInstance(context).loginSinaWeibo(user.id, mAccessToken.getToken(), new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] data) {
					String response = new String(data);
					try {
						com.dravivex.weiboreader.entity.Message msg = new com.dravivex.weiboreader.entity.Message(new JSONObject(response));
						if(msg.isResult()){
							Toast.makeText(context, getString(R.string.login_success),Toast.LENGTH_SHORT).show();
							Account account = new Account(new JSONObject(response));
							
							// Read before message 1 is posted, so mHandler passes the value from
							// this login to MainActivity.
							isFirstBind = account.isFirstBind();
							
							
							
							HotFragment.needRefresh = true;
							NewFragment.needRefresh = true;
							loadingDialog.dismiss();
							// mHandler finds the token written in AuthListener and opens
							// MainActivity. finish() right after closes this screen in either
							// case.
							mHandler.sendEmptyMessage(1);
							finish();
						}else{
							loadingDialog.dismiss();
							Toast.makeText(context, getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						loadingDialog.dismiss();
						Toast.makeText(context, getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] data,
						Throwable error) {
					loadingDialog.dismiss();
					Toast.makeText(context, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Budget shared by every logout attempt: a false result goes 3→2 (retry), 2→1 (retry), 1→0
	 * (stop), so at most three calls in all.
	 */
	int retry = 3;
	private void initUserData(){
		// An empty key, or the value "none" that the 401 branches write, leads to a new
		// registration; any other stored key goes straight to login.
		if("none".equals(Preferences.getKey())||TextUtils.isEmpty(Preferences.getKey())){
			
			try {
				// Errors thrown while starting the request are only logged, and no retry counter
				// changes.
				HttpRequestHelper.getInstance(context).register(Connectivity.getConnectionMode(context), registerHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			
			userLogin();
		}
		
		
	}
	
	/**
	 * 自动登录服务器，如果登录失败。这再次注册
	 */
	private void userLogin(){
		try {
			// Logs in with the connection mode and an empty second argument; replies go to
			// loginHandler.
			HttpRequestHelper.getInstance(context).login(Connectivity.getConnectionMode(context), "", loginHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void logout(){
		Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(context);
		// Uses the uid of the stored token. On a true result the local token is cleared. onFailure
		// is empty, so network errors end the attempt without a retry.
		HttpRequestHelper.getInstance(context).logoutSinaWeibo(accessToken.getUid(), new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] data) {
				String response = new String(data);
				try {
					com.dravivex.weiboreader.entity.Message msg = new com.dravivex.weiboreader.entity.Message(new JSONObject(response));
					if(msg.isResult()){
						new Account(new JSONObject(response));
						AccessTokenKeeper.clear(context);
						
					}else{
						retry--;
						if(retry>0){
							logout();//重试退出
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] data,
					Throwable error) {

				
			}
		});
	}
	
	
	/**
	 * 注册帐号并保存key
	 */
	private AsyncHttpResponseHandler registerHandler = new AsyncHttpResponseHandler(){
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
			// Retries by calling initUserData again while regCount is below 3, and shows the
			// network error toast once it reaches 3.
			if(regCount<3){
				regCount++;
				initUserData();
			}else{
				Toast.makeText(context, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] data) {
			String response = new String(data);
			try {
				Account account = new Account(new JSONObject(response));
				// A 401 code while regCount is below 3 writes "none" as the key and runs
				// initUserData again, which registers again.
				if(account!=null&&"401".equals(account.getMsg().getCode())&&regCount<3){
					regCount++;
					Preferences.setKey("none");//如果登录失败，则清空本地key
					initUserData();
				}else{
					// A 401 that comes once regCount has reached 3 also ends here, so whatever
					// getKeys returns is stored then.
					Preferences.setKey(account.getKeys());
					//帐号注册成功后开始登录
					userLogin();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	
	};
	
	/**
	 * 登录服务器
	 */
	private AsyncHttpResponseHandler loginHandler = new AsyncHttpResponseHandler(){
		// Login failures are ignored, so the launch flow then rests only on mHandler's timed token
		// check.
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {

			
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] data) {
			String response = new String(data);
			try {
				Account account = new Account(new JSONObject(response));
				// Only the first action in the list is used. A null or empty list skips to the 401
				// check below.
				if(account.getAction()!=null&&account.getAction().getActions()!=null&&account.getAction().getActions().size()>0){
					Action action = account.getAction().getActions().get(0);
					// Action 10 runs checkUpdate here only when no valid Weibo token is stored;
					// with a valid token it sets MApplication.needCheckUpdate instead.
					if(action.getAction() == 10){
						//检测版本
						Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(context);
						if(!accessToken.isSessionValid()){
							//普通模式登录，更新APP
							checkUpdate();
						}else{
							//微博授权模式登录
							MApplication.needCheckUpdate = true;
						}
					}else if(action.getAction() == 5){
						//检测用户授权是否失效
						Toast.makeText(context, "您的新浪微博授权已过期，请重新登录！", Toast.LENGTH_LONG).show();
						// Once logout succeeds the stored token is cleared, so a later token check
						// finds no valid session.
						logout();
						//显示登录按钮
						btnGoLogin.setVisibility(View.VISIBLE);
						Animation animation =  AnimationUtils.loadAnimation(context, R.anim.alpha_in);
						btnGoLogin.startAnimation(animation);
						animation.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
								
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
								
								
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								btnGoLogin.setVisibility(View.VISIBLE);
								
							}
						});
					}
				}
				// Runs after any action handling, whatever the action was. A 401 below the
				// loginCount limit resets the key and starts over through initUserData, as in
				// registration.
				if(account!=null&&"401".equals(account.getMsg().getCode())&&loginCount<3){
					loginCount++;
					Preferences.setKey("none");//如果登录失败，则清空本地key
					initUserData();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	
	};
	
	/**
	 * 检测版本更新
	 */
	private void checkUpdate(){
		try{
			// The request body has id 0, an encoded empty name, the installed version name and os
			// 1.
			JSONObject json = new JSONObject();
			json.put("id", 0);
			json.put("name", HttpRequestHelper.encode(""));
			json.put("ver", Util.getAppVersionName(context));
			json.put("os", 1);
			
			// Failures are ignored; a reply passes its raw body to doUpdate.
			HttpRequestHelper.getInstance(context).checkUpdate(json.toString(), new AsyncHttpResponseHandler(){

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] data,
						Throwable error) {

					
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] data) {
					String content = new String(data);
					
					doUpdate(content);
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Acts only when the result flag is true and data is present. getString and getBoolean throw
	 * JSONException for a missing key, which is logged and no dialog is shown.
	 */
	private void doUpdate(String content){
		try {
			com.dravivex.weiboreader.entity.Message msg = new com.dravivex.weiboreader.entity.Message(new JSONObject(content));
			if(msg.isResult()&&msg.getData()!=null){
				String message = msg.getData().getString("update_message");
				boolean forced  = msg.getData().getBoolean("force_update");
				// Final so the click listener below can capture it.
				final String apkUrl = msg.getData().getString("download_url");
				//先删除已经存在的FILE
				DownloadAppService.delFile(DirUtil.getStoragePath(DirUtil.CACHE_PATH)+File.separator+"app_update.apk");
				// Starts DownloadAppService with apkName app_update.apk, the same file name
				// deleted just above, and the download URL.
				DialogInterface.OnClickListener mDownloadApk = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//启动升级任务
						Intent i = new Intent(context,DownloadAppService.class);
						i.putExtra("apkName","app_update.apk");
						i.putExtra("apkUrl",apkUrl);
						context.startService(i);
					}
				};
				// force_update true picks Util.createForceDialog and false picks
				// Util.createDialog; both get the same message and download listener.
				if(forced){
					//强制升级
					Dialog dialog = Util.createForceDialog(context,message,mDownloadApk);
					dialog.show();
				}else{
					Dialog dialog = Util.createDialog(context,message,mDownloadApk);
					dialog.show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes only message 0, the delayed automatic check scheduled in onCreate.
		mHandler.removeMessages(0);
	}

	Dialog exitDialog;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back shows an exit confirm dialog and consumes the event. Confirming finishes the
		// activity, kills the process and calls System.exit.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			exitDialog = Util.createConfrmDialog(context, "退出应用？",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
					
					android.os.Process.killProcess(android.os.Process.myPid());    //获取PID 
					System.exit(0);   //常规java、c#的标准退出法，返回值为0代表正常退出
				}
			});
			exitDialog.show();
	       return true;
		}else {
	        return super.onKeyDown(keyCode, event);
	    }
	}
}
