/*
 * Shows one article in a WebView under a sliding panel that lists friends and their mentions, with
 * action-bar controls to switch between the article page and a server-built reading view, and a
 * popup for sharing. onCreate reads the Article and user id from the launching intent built by
 * createIntent, reports the read, wires up the panel, both lists and the WebView, then loads the
 * article URL. Load progress goes from the WebChromeClient into the mProgress field and is applied
 * to the progress bar by mHandler on the main thread. Opening the panel can be deferred through
 * mLayoutHandler. The activity's lifecycle callbacks are forwarded to the WebView, which is
 * destroyed before the activity.
 */
package com.dravivex.weiboreader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivex.weiboreader.adapter.FriendsListAdapter;
import com.dravivex.weiboreader.adapter.MentionAdapter;
import com.dravivex.weiboreader.common.HttpRequestHelper;
import com.dravivex.weiboreader.common.Preferences;
import com.dravivex.weiboreader.entity.Article;
import com.dravivex.weiboreader.entity.ShowShare;
import com.dravivex.weiboreader.share.ShareEditActivity;
import com.dravivex.weiboreader.share.ShareUtil;
import com.dravivex.weiboreader.util.AccessTokenKeeper;
import com.dravivex.weiboreader.util.Constants;
import com.dravivex.weiboreader.util.Util;
import com.dravivex.weiboreader.widget.HorizontalListView;
import com.dravivex.weiboreader.widget.slidinguppanel.SlidingUpPanelLayout;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DetailActivity extends Activity implements View.OnClickListener {
    protected static final String TAG = "DetailActivity";
    private WebView web;
    private SlidingUpPanelLayout mLayout;
    private Context context;
    private Article article;
    private View dragView;
    /**
     * Latest load percentage (0–100), written by onProgressChanged and read by mHandler; the value
     * travels through this field, not through the message.
     */
    private int mProgress;
    private ProgressBar mProgressBar;
    /**
     * Share popup, built on the first share tap and reused afterwards; shareItems is the list it
     * was built from, so a popup position maps back to an item.
     */
    private PopupWindow popupWindow;
    /**
     * One-time tip anchored to the read menu item; any page touch, click or read toggle dismisses
     * it.
     */
    private PopupWindow readTipPop;
    private ArrayList<ShowShare> shareItems;
    /**
     * True while the reading view is loaded; it decides which URL and icon the next read toggle
     * uses.
     */
    private boolean isRead = false;
    private String userId;

    /**
     * onCreate reads the extras back under the same keys "article" and "userId", using
     * getSerializableExtra for the Article.
     */
    public static Intent createIntent(Context context, String userId, Article article) {
        Intent intent = new Intent(context, DetailActivity.class);
        intent.putExtra("article", article);
        intent.putExtra("userId", userId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        article = (Article) getIntent().getSerializableExtra("article");
        userId = getIntent().getStringExtra("userId");
        // Reports the read on every onCreate, so an activity that is recreated reports it again.
        HttpRequestHelper.getInstance(context).countRead(userId, article.getId());
        // The action bar shows a custom view holding the article's original URL; setTitle("")
        // blanks the default title.
        View actionbarLayout = LayoutInflater.from(this).inflate(R.layout.view_edittext, null);
        TextView tvUrl = (TextView) actionbarLayout.findViewById(R.id.et_url);
        tvUrl.setText(article.getOriginalUrl());
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(actionbarLayout, layoutParams);
        actionBar.setDisplayHomeAsUpEnabled(true);
        this.setTitle("");
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_detail);
        web = (WebView) findViewById(R.id.webview);
        if (article != null) {
            mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
            dragView = findViewById(R.id.ll_view);
            // Only dragView starts a drag of the panel.
            mLayout.setDragView(dragView);
            mLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {

                }

                @Override
                public void onPanelHidden(View panel) {

                }

                @Override
                public void onPanelExpanded(View panel) {
                    dragView.setBackgroundResource(R.drawable.btn_comment_down);
                }

                @Override
                public void onPanelCollapsed(View panel) {
                    // The tip is shown once, only for articles with reading enabled; setting the
                    // preference right after makes later collapses skip it.
                    if (Preferences.isFirstIntoDetail() && article.isEnableReadit()) {
                        readTipPop = Util.showReadTip(context);
                        readTipPop.showAsDropDown(findViewById(R.id.menu_readit));
                        Preferences.setIsFirstIntoDetail();
                    }
                }

                @Override
                public void onPanelAnchored(View panel) {

                }
            });
            // Posts a message that makes mLayoutHandler open the panel fully 300 ms after
            // creation.
            if (Preferences.isShowArtComment()) {
                mLayoutHandler.sendEmptyMessageDelayed(0, 300);
            }
            HorizontalListView lv = (HorizontalListView) findViewById(R.id.hl_friends);
            FriendsListAdapter adapter = new FriendsListAdapter(context);
            lv.setAdapter(adapter);
            // Tapping any friend sets the anchor to 1.0 and expands to that offset, which opens
            // the panel all the way.
            adapter.refresh(article.getFriends());
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (mLayout != null) {
                        mLayout.setAnchorPoint(1.0f);
                        mLayout.expandPanel(1.0f);
                        dragView.setBackgroundResource(R.drawable.btn_comment_down);
                    }
                }
            });
            lv.setOnClickListener(this);
            ListView lvComment = (ListView) findViewById(R.id.lv_comment);
            MentionAdapter mentionAdapter = new MentionAdapter(context);
            lvComment.setAdapter(mentionAdapter);
            mentionAdapter.refresh(article.getFriendMentions());
            // Tapping a mention collapses the panel.
            lvComment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    mLayout.setAnchorPoint(1.0f);
                    mLayout.collapsePanel();
                }
            });
            TextView tvCount = (TextView) findViewById(R.id.tv_count);
            // Concatenating with "" turns the mention count into text, e.g. 3 becomes "3". Tapping
            // this label or the bottom bar opens the panel through onClick.
            tvCount.setText(article.getFriendMentions().size() + "");
            findViewById(R.id.ll_bottom).setOnClickListener(this);
            tvCount.setOnClickListener(this);
        } else {
            findViewById(R.id.hl_friends).setVisibility(View.GONE);
        }

        findViewById(R.id.btn_share).setOnClickListener(this);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        WebSettings webSettings = web.getSettings();
        // JavaScript and plugins are enabled, and overview mode fits the page to the view's width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setPluginsEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        web.setEnabled(true);
        web.requestFocus();
        web.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Any touch collapses an open panel and dismisses the tip; returning false lets the
        // WebView still handle the touch for scrolling and links.
        web.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent arg1) {
                if (mLayout.isPanelExpanded()) {
                    mLayout.collapsePanel();
                }
                if (readTipPop != null) {
                    readTipPop.dismiss();
                }
                return false;
            }
        });
        web.setWebViewClient(new WebViewClient() {

            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            public void onReceivedHttpAuthRequest(WebView view,
                                                  HttpAuthHandler handler, String host, String realm) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            // Every navigation is loaded in this WebView, and returning true stops the system from
            // handing the URL to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // Runs on each progress step; mHandler then applies the value, e.g. 35 sets the bar to
            // 35.
            public void onProgressChanged(WebView view, int newProgress) {
                mProgress = newProgress;
                mHandler.sendEmptyMessage(0);
            }

            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A title equal to either fixed error-page title shows a network-error toast and
                // hides the page. Any other title shows the page again, so a later successful load
                // restores it.
                if ("找不到网页".equals(title) || "Webpage not available".equals(title)) {
                    Toast.makeText(context, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    web.setVisibility(View.GONE);
                } else {
                    web.setVisibility(View.VISIBLE);
                }
            }
        });

        web.loadUrl(article.getUrl());

    }

    @SuppressLint("HandlerLeak")
    Handler mLayoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mLayout != null) {
                mLayout.setAnchorPoint(1.0f);
                mLayout.expandPanel(1.0f);
            }
        }
    };
    /**
     * Message 0 copies mProgress into the bar and hides the bar at 100. Only the read toggle makes
     * it visible again.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    mProgressBar.setProgress(mProgress);
                    if (mProgress == 100) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                    break;

                default:
                    break;
            }
        }
    };


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's back/forward history in the saved-state bundle.
        web.saveState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The WebView is paused and resumed together with the activity.
        web.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        web.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any load still in progress is stopped when the activity is no longer visible.
        web.stopLoading();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy.
        web.destroy();
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu holding menu_readit is inflated only when reading is enabled, so the read
        // toggle exists only for such articles.
        if (article.isEnableReadit()) {
            getMenuInflater().inflate(R.menu.detail, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean onKeyDown;
        // While the panel is expanded, any key collapses it and the key is consumed. Otherwise
        // default handling applies, and Back then finishes the activity.
        if (mLayout.isPanelExpanded()) {
            mLayout.collapsePanel();
            onKeyDown = true;
        } else {
            onKeyDown = super.onKeyDown(keyCode, event);
        }
        return onKeyDown;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean onOptionsItemSelected = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_readit:
                // The bar is shown again because a new page starts loading; mHandler hides it once
                // progress reaches 100.
                mProgressBar.setVisibility(View.VISIBLE);
                if (readTipPop != null) {
                    readTipPop.dismiss();
                }

                if (!isRead) {
                    // The reading view is loaded from a URL built from userId and the article id,
                    // with a "keys" header from preferences and a "ver" header with the app
                    // version name. If isRead is false, this loads the reading view, sets the web
                    // icon and sets isRead to true; the next tap reloads article.getUrl(),
                    // restores the read icon and sets isRead back to false.
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("keys", Preferences.getKey());
                    headers.put("ver", Util.getAppVersionName(context));
                    web.loadUrl(HttpRequestHelper.getInstance(context).getReadItUrl(userId, article.getId()), headers);
                    Toast.makeText(context, getString(R.string.readit_mode), Toast.LENGTH_SHORT).show();
                    isRead = true;
                    item.setIcon(R.drawable.web);

                } else {
                    Toast.makeText(context, getString(R.string.web_mode), Toast.LENGTH_SHORT).show();
                    web.loadUrl(article.getUrl());
                    item.setIcon(R.drawable.ic_readit);
                    isRead = false;
                }
                break;

            default:
                onOptionsItemSelected = super.onOptionsItemSelected(item);
                break;
        }
        return onOptionsItemSelected;
    }

    @Override
    public void onClick(View view) {
        // Any handled click first dismisses the read tip.
        if (readTipPop != null) {
            readTipPop.dismiss();
        }
        switch (view.getId()) {
            case R.id.btn_share:
                // The popup and its item list are built together once, so their positions stay in
                // step.
                if (popupWindow == null) {
                    shareItems = ShareUtil.getShowShareItem(context);
                    popupWindow = ShareUtil.doShare(context, shareItemClickListener, shareItems);
                }

                popupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;

            case R.id.ll_bottom:
            case R.id.tv_count:
            case R.id.hl_friends:
                // The bottom bar, the count and the friends strip all open the panel fully.
                mLayout.setAnchorPoint(1.0f);
                mLayout.expandPanel(1.0f);
                break;
            default:
                break;
        }

    }

    /**
     * Short toast centred on screen; the copy-link share action uses it.
     */
    protected void showToastCenter(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * position indexes shareItems, the list the popup was built from, and the item's type code
     * picks the action. 1 opens the share editor with the article. 3 and 4 send the share through
     * ShareUtil and report it under "weixin" or "weixintimeline" with the stored token's uid. 7
     * reports "pocket", then targets the first of two installed packages. 8 copies the share link.
     * 9 builds a new-note intent. 12 opens the share link in a viewer. The popup is dismissed
     * after every item, unknown types included.
     */
    AdapterView.OnItemClickListener shareItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(context);
            ShowShare showShare = shareItems.get(position);
            switch (showShare.getType()) {
                case Constants.SHARE_SINA_WEIBO:
                    Intent intent = new Intent(context, ShareEditActivity.class);
                    intent.putExtra("article", article);
                    startActivity(intent);
                    break;
                case Constants.SHARE_WEIXIN:
                    // Type 3 passes the app name as the title and the article title as the text;
                    // type 4 passes the article title for both.
                    ShareUtil.shareToWechat(context, getString(R.string.app_name),
                            article.getTitle(), article.getShareLink(), article.getImageUrl());
                    HttpRequestHelper.getInstance(context).shareCount(accessToken.getUid(), article.getId(), ShareUtil.TARGET_WEICHAT);
                    break;
                case Constants.SHARE_WEIXIN_CIRCLE:
                    ShareUtil.shareWechatMoments(context, article.getTitle(),
                            article.getTitle(), article.getShareLink(), article.getImageUrl());
                    HttpRequestHelper.getInstance(context).shareCount(accessToken.getUid(), article.getId(), ShareUtil.TARGET_WEICHATMOMENTS);
                    break;
                case Constants.SHARE_POCKET:
                    HttpRequestHelper.getInstance(context).shareCount(accessToken.getUid(), article.getId(), "pocket");
                    Intent piIntent = new Intent();
                    ComponentName componentName = null;
                    // The first installed package of the two wins, and the original URL goes in
                    // EXTRA_TEXT.
                    if (ShareUtil.validateApp(context, "com.ideashower.readitlater.pro")) {
                        componentName = new ComponentName("com.ideashower.readitlater.pro", "com.ideashower.readitlater.activity.AddActivity");
                    } else if (ShareUtil.validateApp(context, "com.pocket.cn")) {
                        componentName = new ComponentName("com.pocket.cn", "com.ideashower.readitlater.activity.AddActivity");
                    }
                    piIntent.setComponent(componentName);
                    piIntent.putExtra(Intent.EXTRA_TEXT, article.getOriginalUrl());
                    startActivity(piIntent);
                    break;
                case Constants.SHARE_COPY:
                    showToastCenter(getString(R.string.copy_success));
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(article.getShareLink());
                    break;
                case Constants.SHARE_EVERNOTE:
                    Intent intentEvernote = new Intent();
                    ComponentName cnEvernote = null;
                    if (ShareUtil.validateApp(context, "com.evernote")) {
                        cnEvernote = new ComponentName("com.evernote", "com.evernote.note.composer.NewNoteAloneActivity");
                    } else if (ShareUtil.validateApp(context, "com.evernote.world")) {
                        cnEvernote = new ComponentName("com.evernote.world", "com.evernote.note.composer.NewNoteAloneActivity");
                    }
                    intentEvernote.setComponent(cnEvernote);
                    intentEvernote.putExtra(Intent.EXTRA_TITLE, article.getTitle());
                    // The abstract is converted from HTML to styled text before it is placed in
                    // the note body.
                    intentEvernote.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(article.getArticleAbstract()));
                    startActivity(intentEvernote);
                    break;
                case Constants.SHARE_EXPLORER:
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(article.getShareLink());
                    i.setData(uri);
                    startActivity(i);
                    break;

                default:
                    break;
            }
            dismissPopupWindow();
        }
    };

    /**
     * Dismisses the popup only while it is showing.
     */
    private void dismissPopupWindow() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
