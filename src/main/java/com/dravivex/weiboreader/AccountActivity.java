/*
 * Manages the Sina Weibo account screen: it shows the logged-in user's name and avatar or a login
 * prompt, depending on the stored access token, and lets the user toggle two content filters and
 * log in or out. Login runs in three steps: SsoHandler authorization, whose result returns through
 * onActivityResult; AuthListener, which saves the token and asks UsersAPI for the profile; and
 * mListener, which stores the profile and calls login to register the token with the backend
 * through HttpRequestHelper. Logout asks the backend first and, on success, clears the token and
 * restarts at StartActivity. The shared fields mAccessToken, loadingDialog and isLoading link
 * these callbacks.
 */
package com.dravivex.weiboreader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivex.weiboreader.base.MApplication;
import com.dravivex.weiboreader.common.HttpRequestHelper;
import com.dravivex.weiboreader.common.Preferences;
import com.dravivex.weiboreader.entity.Account;
import com.dravivex.weiboreader.entity.Message;
import com.dravivex.weiboreader.util.AccessTokenKeeper;
import com.dravivex.weiboreader.util.Util;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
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

@SuppressLint("HandlerLeak")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AccountActivity extends Activity implements View.OnClickListener {
	private ImageView ivUserIcon;
	private TextView tvUserName;
	private Button btnLogout;
	private View loginView;
	private View loginedView;
	
	private CheckBox cbEBusiness;
	private CheckBox cbVideo;
	
	/**
	 * Created once in onCreate; only login() shows it, and whichever callback ends the flow
	 * dismisses it, including the authorization failure paths.
	 */
	private Dialog loadingDialog;
	/**
	 * Read from AccessTokenKeeper at creation and replaced in AuthListener.onComplete; the
	 * checkbox listeners send its uid when saving settings.
	 */
	private Oauth2AccessToken mAccessToken;
	private Activity context;
	/**
	 * Guards the logout button so a second tap while a request is pending sends nothing; every
	 * logout callback path resets it to false.
	 */
	private boolean isLoading = false;
	
	/** 微博 Web 授权类，提供登陆等功能 */
	private WeiboAuth mWeiboAuth;
	/**
	 * Stays null until the login button is pressed, so onActivityResult forwards results only
	 * after that.
	 */
	private SsoHandler mSsoHandler;
	
    private static final String appKey = "YOUR_APP_KEY";
    private static final String redirectUrl = "http://api.newsapp.example/sina/callback";
    /**
     * A comma-separated permission list passed to WeiboAuth in onCreate; it is public, so other
     * classes can request the same scope.
     */
    public  static final String scope = "email,"
            + "direct_messages_read,direct_messages_write,"
            + "friendships_groups_read,friendships_groups_write,"
            + "statuses_to_me_read,follow_app_official_microblog,"
            + "invitation_write";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
				
		context = AccountActivity.this;
		loadingDialog = Util.createLoadingDialog(context, "正在登录..");
		mAccessToken = AccessTokenKeeper.readAccessToken(context);
		ivUserIcon = (ImageView)findViewById(R.id.iv_user_icon);
		tvUserName = (TextView)findViewById(R.id.tv_username);
		btnLogout = (Button)findViewById(R.id.btn_logout);
		loginedView = findViewById(R.id.ll_showuser);
		loginView = findViewById(R.id.ll_login_tip);
		// Both panels start hidden, and the token check near the end of onCreate then makes
		// exactly one of them visible.
		loginedView.setVisibility(View.GONE);
		loginView.setVisibility(View.GONE);
		
		cbEBusiness = (CheckBox)findViewById(R.id.cb_ebussiness);
		cbVideo = (CheckBox)findViewById(R.id.cb_video);
				
		btnLogout.setOnClickListener(this);
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.ll_black_user).setOnClickListener(this);
		findViewById(R.id.ll_black_site).setOnClickListener(this);
		
		// A checked box means hide: it is checked when the preference says that article type is
		// not shown. The boxes are set before their listeners are attached, so this initial state
		// sends no request.
		if (Preferences.isShowShopArticle()) {
			cbEBusiness.setChecked(false);
		} else {
			cbEBusiness.setChecked(true);
		}
		if (Preferences.isShowVieoArticle()) {
			cbVideo.setChecked(false);
		} else {
			cbVideo.setChecked(true);
		}
		
		cbVideo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
				// The new value is stored before the request, so it stays even if the call fails
				// or returns a false result; a true result writes the same value again. Example:
				// checking the box stores show-video false and sends (uid, true, current business
				// box state).
				Preferences.setShowVideoArticle(!isChecked);
				HttpRequestHelper.getInstance(context).saveUserConfig(mAccessToken.getUid(), isChecked, !Preferences.isShowShopArticle(), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String data = new String(responseBody);
						try {
							Message msg = new Message(new JSONObject(data));
							if (msg.isResult()) {
								Preferences.setShowVideoArticle(!isChecked);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
					}
				});
				
			}
		});
		
		cbEBusiness.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
				Preferences.setShowBusinessArticle(!isChecked);
				// Mirrors the video listener: the second argument comes from the stored video
				// preference, so both flags reach the server on every change.
				HttpRequestHelper.getInstance(context).saveUserConfig(mAccessToken.getUid(), !Preferences.isShowVieoArticle(), isChecked, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String data = new String(responseBody);
						try {
							Message msg = new Message(new JSONObject(data));
							if (msg.isResult()) {
								Preferences.setShowBusinessArticle(!isChecked);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
					}
				});
				
			}
		});
		
		// Only a valid session shows the user panel, and only then is the avatar tap handler
		// attached.
		if (mAccessToken.isSessionValid()) {
			tvUserName.setText(Preferences.getUserName());
			ImageLoader.getInstance().displayImage(Preferences.getUserAvatar(), ivUserIcon);
			loginedView.setVisibility(View.VISIBLE);
			ivUserIcon.setOnClickListener(this);
		} else {
			loginView.setVisibility(View.VISIBLE);
		}
		
		// Built here but used only when the login button wraps it in an SsoHandler.
		mWeiboAuth = new WeiboAuth(context, appKey, redirectUrl, scope);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// SSO 授权回调
        if (mSsoHandler != null) {
            // The SSO login returns through this activity's result, so without this forwarding
            // AuthListener would never be called.
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_user_icon:
				try {
					// The nickname is the one Preferences saved after login; when no Weibo client
					// handles the scheme, a toast is shown instead.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("sinaweibo://userinfo?nick="+Preferences.getUserName())));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(context, "未安装新浪微博客户端", Toast.LENGTH_SHORT).show();
				}
			break;
		
			case R.id.btn_logout:
				if (!isLoading) {
					isLoading = true;
					// Takes the uid from the token currently stored by AccessTokenKeeper rather
					// than from mAccessToken.
					HttpRequestHelper.getInstance(context).logoutSinaWeibo(AccessTokenKeeper.readAccessToken(context).getUid(), new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							String data = new String(responseBody);
							try {
								Message msg = new Message(new JSONObject(data));
								if (msg.isResult()) {
									isLoading = false;
									// The Account built from the response is not kept.
									new Account(new JSONObject(data));
									// Clears the saved token and flags both feed fragments to
									// reload, then reopens StartActivity with fromAccount set and
									// finishes both the main activity and this one.
									AccessTokenKeeper.clear(context);
									HotFragment.needRefresh = true;
									NewFragment.needRefresh = true;
									Intent i = new Intent(context, StartActivity.class) ;
									i.putExtra("fromAccount", true);
									startActivity(i);
									MApplication.mainActivity.finish();
									finish();
								} else {
									isLoading = false;
									Toast.makeText(context, getString(R.string.logout_failed), Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								isLoading = false;
								Toast.makeText(context, getString(R.string.logout_failed), Toast.LENGTH_SHORT).show();
							}
						}
						
						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							// A network failure only re-enables the button; no message is shown.
							isLoading = false;
						}
					});
				}
			break;
			
			case R.id.ll_black_site :
				startActivity(new Intent(context, BlackUserActivity.class)) ;
			break;
			
			case R.id.ll_black_user :
				startActivity(new Intent(context, BlackUserActivity.class)) ;
			break;
			
			case R.id.btn_login :
				// Creates a fresh SsoHandler on each tap and keeps the reference for
				// onActivityResult.
				mSsoHandler = new SsoHandler(context, mWeiboAuth);
				mSsoHandler.authorize(new AuthListener());
			break;
		}
		
	}	
	/**
	 * Receives the authorization result: a valid token is saved and used to fetch the profile, and
	 * any other outcome shows a toast and dismisses the loading dialog.
	 */
	class AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            // 从 Bundle 中解析 Token
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            if (mAccessToken.isSessionValid()) {
                AccessTokenKeeper.writeAccessToken(context, mAccessToken);
                

                // 获取用户信息
				UsersAPI mUsersAPI = new UsersAPI(mAccessToken);
				// The uid arrives as a string; Long.parseLong throws NumberFormatException if it
				// is not numeric.
				long uid = Long.parseLong(mAccessToken.getUid());
				mUsersAPI.show(uid, mListener);
				btnLogout.setVisibility(View.VISIBLE);
            } else {
                // When the token is invalid, the bundle's code value, if present, is appended to
                // the failure message on a new line.
                String code = values.getString("code");
                String message = "授权失败！";
                if (!TextUtils.isEmpty(code)) {
                    message = message + "\nObtained the code: " + code;
                }
                
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                loadingDialog.dismiss();
            }
            
        }

        @Override
        public void onCancel() {
            Toast.makeText(context, "授权取消！", Toast.LENGTH_LONG).show();          
            loadingDialog.dismiss();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(context, "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
            loadingDialog.dismiss();
        }
    }
	
	
	/**
     * 微博 OpenAPI 回调接口。
     */
    private RequestListener mListener = new RequestListener() {
        @Override
        public void onComplete(String response) {
            // An empty response is ignored without any message; a response that does not parse to
            // a User is shown raw in a toast.
            if (!TextUtils.isEmpty(response)) {
      
                // 调用 User#parse 将JSON串解析成User对象
                User user = User.parse(response);
                if (user != null) {
                   tvUserName.setText(user.screen_name);
                   ImageLoader.getInstance().displayImage(user.avatar_hd, ivUserIcon);
                   // Name and avatar are saved so the next onCreate can show them without another
                   // API call.
                   Preferences.setUserInfo(user.screen_name, user.avatar_hd);
                   login(user);
                } else {
                    Toast.makeText(context, response, Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
        	LogUtil.e("TAG", e.getMessage());
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            loadingDialog.dismiss();
        }
    };
    
    /**
     * Both fragment refresh flags are set before the request, so they stay set even if the backend
     * login fails.
     */
    private void login(User user) {
    	HotFragment.needRefresh = true;
		NewFragment.needRefresh = true;
    	loadingDialog.show();
    	try {
			HttpRequestHelper.getInstance(context).loginSinaWeibo(user.id, mAccessToken.getToken(), new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					loadingDialog.dismiss();
					String data = new String(responseBody);
					try {
						Message msg = new Message(new JSONObject(data));
						if (msg.isResult()) {
							Toast.makeText(context, getString(R.string.login_success), Toast.LENGTH_SHORT).show();
							// As in logout, the Account instance is not kept.
							new Account(new JSONObject(data));
							
							// When a box's state differs from the new value, setChecked fires the
							// listeners set in onCreate, which store the preference and send
							// saveUserConfig.
							if (Preferences.isShowShopArticle()) {
								cbEBusiness.setChecked(false);
							} else {
								cbEBusiness.setChecked(true);
							}
							if (Preferences.isShowVieoArticle()) {
								cbVideo.setChecked(false);
							} else {
								cbVideo.setChecked(true);
							}
							
							loginedView.setVisibility(View.VISIBLE);
							loginView.setVisibility(View.GONE);
							// The activity closes right after a successful login, so the panel
							// switch above is visible only until it finishes.
							finish();
						} else {
							// A false result keeps the activity open with the loading dialog
							// already dismissed, so the user can press login again.
							Toast.makeText(context, getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					// A failure only logs the error and dismisses the dialog; the user sees no
					// message.
					System.out.println("error is :"+error.getMessage());
					loadingDialog.dismiss();
				}});
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	
}
