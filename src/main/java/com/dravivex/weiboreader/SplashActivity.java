/*
 * Signs the user in through the Weibo SDK, then registers that Weibo account with the app's own
 * server. A tap on the login button starts SSO authorization. AuthListener gets the result, in the
 * SSO case through onActivityResult, stores the token and asks UsersAPI for the user's profile.
 * mListener saves the name and avatar and calls login, which posts the Weibo id and token to the
 * server and, on success, sets the refresh flags on the Hot and New fragments and closes this
 * screen. mAccessToken and loadingDialog carry state across these asynchronous callbacks, so login
 * must only run after AuthListener has set the token.
 */
package com.dravivex.weiboreader;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.dravivex.weiboreader.base.BaseActivity;
import com.dravivex.weiboreader.common.HttpRequestHelper;
import com.dravivex.weiboreader.common.Preferences;
import com.dravivex.weiboreader.entity.Account;
import com.dravivex.weiboreader.entity.Message;
import com.dravivex.weiboreader.util.AccessTokenKeeper;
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

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
	/** 微博 Web 授权类，提供登录等功能 */
	private WeiboAuth mWeiboAuth;
	/** 显示认证后的信息，如 AccessToken */
	private Oauth2AccessToken mAccessToken;
	/** 注意：SsoHandler 仅当 SDK 支持 SSO 时有效 */
	private SsoHandler mSsoHandler;
	
	/**
	 * Created once in onCreate and shown only when login starts; every server reply path and the
	 * auth cancel and error callbacks dismiss it.
	 */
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
	 * Gets the profile request made in AuthListener.onComplete. A blank response is dropped
	 * without notice, one that User.parse cannot turn into a user is shown raw in a toast, and a
	 * parsed user is saved to Preferences before the server login.
	 */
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
	
	
	private Activity context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// The activity is kept in a field so the anonymous listeners below can build toasts and
		// dialogs with it.
		this.context = this;
		
		loadingDialog = Util.createLoadingDialog(context, "正在登录..");
		
		// Built once and reused by each SsoHandler created on a button tap.
		mWeiboAuth = new WeiboAuth(context, appKey, redirectUrl, scope);
		
		findViewById(R.id.btn_go_login).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new SsoHandler for each tap, stored in mSsoHandler so onActivityResult can
				// pass the SSO result to it.
				mSsoHandler = new SsoHandler(context, mWeiboAuth);
				mSsoHandler.authorize(new AuthListener());
				
			}
		});
	}
	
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
			// If the parsed token is not a valid session, the Bundle's code value, when present,
			// is added to the failure toast.
			if (mAccessToken.isSessionValid()) {
				
				// 保存 Token 到 SharedPreferences
				AccessTokenKeeper.writeAccessToken(context, mAccessToken);

				UsersAPI mUsersAPI = new UsersAPI(mAccessToken);
				// The uid text in the token is parsed as a long, so a non-numeric uid throws
				// NumberFormatException here.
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
            // The null check covers activity results that arrive before any login tap.
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
	}
	private void login(User user) {
		loadingDialog.show();
		try{
			// Sends the Weibo user id and the token string that AuthListener stored. The reply
			// body is parsed twice: once as Message for the result flag and once as Account.
			HttpRequestHelper.getInstance(context).loginSinaWeibo(user.id, mAccessToken.getToken(), new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] data) {
					String response = new String(data);
					try {
						Message msg = new Message(new JSONObject(response));
						if(msg.isResult()){
							Toast.makeText(context, getString(R.string.login_success),Toast.LENGTH_SHORT).show();
							// The Account built from the reply is not kept in any field here.
							new Account(new JSONObject(response));
							
							
							// Both fragments get needRefresh set before this screen finishes.
							HotFragment.needRefresh = true;
							NewFragment.needRefresh = true;
							loadingDialog.dismiss();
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

	Dialog exitDialog;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back shows a confirm dialog instead of leaving the screen, and returning true consumes
		// the key event; other keys go to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			exitDialog = Util.createConfrmDialog(context, "退出应用？",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Confirming finishes the activity and then ends the whole process.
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
